/*
 * Runs the shell of a ski-jumping game on a 132 by 176 screen and hands play itself to
 * SkiJumpGame. The canvas calls paint, tick, handleKey and handlePointer, which reach the single
 * shown layer; switches on its type pick the draw, key, press and tick code for the game, menu,
 * button panel, text input, selector, table, hill picker, loading screen or text page. Menu items
 * and soft keys send (screen, command) pairs to dispatchCommand, which mostly starts a 12-tick
 * fade whose end builds the next layer. Asset loading runs through a queue of packed commands, one
 * per tick. Layers of one kind share static state, so only one of each can be in use at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SkiJumpMidlet extends MIDlet {
   /**
    * Set by the constructor and used by quitGame and vibrate to reach the MIDlet and its Display.
    */
   public static SkiJumpMidlet instance;
   public static GameCanvas canvas;
   /**
    * Only state 1 lets paint, tick, handleKey and handlePointer reach the layers; it is set at the
    * end of the first startApp, after the loading queue and loading screen exist.
    */
   public static int state;
   /**
    * A zero magic marks a slot as not loaded: ensureImage loads only then, and unloadImage resets
    * it. Image slots equal the resource ids 0 to 11.
    */
   private static int[] imageMetrics = new int[36]; // magic[12], width[12], height[12]
   private static Image[] images = new Image[12];
   /**
    * Type 0 means the slot is empty, -1 a platform Font, -3 a sprite font whose glyph sheet is the
    * sprite slot stored in the last quarter. Slots are the resource id minus 25.
    */
   private static int[] fontData = new int[8]; // type[2], spacing[2], baseline[2], glyph sprite[2]
   private static final byte[][] fontWidths = new byte[2][];
   private static final byte[][] fontCharMaps = new byte[2][];
   private static final Font[] fonts = new Font[2];
   /**
    * Per sound slot (resource id minus 30): 0 means not loaded, otherwise the code from
    * detectAudioType. ensurePlayer loads again while it is 0.
    */
   private static final byte[] playerTypes = new byte[3];
   private static final Object[] players = new Object[3];
   /**
    * Slot of the player last started by startLoopingPlayer, or -1 after it was stopped; starting a
    * player closes this one first.
    */
   private static int currentPlayer;
   /**
    * Per sequence file (resource id minus 23): a (frame count, offset into animData) pair for each
    * sequence, while animData holds the frame numbers themselves.
    */
   private static final short[][] animSeqs = new short[2][];
   private static final byte[][] animData = new byte[2][];
   /**
    * Width and height here are the logical cell size from the file header, used to place mirrored
    * and rotated frames, not the size of any single frame image.
    */
   private static final int[] spriteMetrics = new int[44]; // magic[11], width[11], height[11]
   /**
    * Four shorts per frame: image width, image height, then the signed x and y offsets read from
    * the file, which drawSprite subtracts from the draw point.
    */
   private static final short[][] spriteFrameData = new short[11][];
   /**
    * Chunk ids in file order; every chunk adds the same number of frames, so chunk k's frames
    * start at k times that count.
    */
   private static final int[][] spriteFrameChunks = new int[11][];
   private static final Image[][] spriteFrames = new Image[11][];
   /**
    * Columns and rows of each grid slot (resource id minus 5); setGridInfo divides the image size
    * by them, e.g. slot 6 (resource 11) is a strip of 7 cells in one row.
    */
   public static final int[] gridRows = {6, 1, 1, 1, 1, 1, 1};
   public static final int[] gridCols = {8, 2, 6, 10, 3, 3, 7};
   private static final int[] gridData = new int[42]; // magic[7], cols[7], rows[7], cellW[7], cellH[7], image[7]
   /**
    * Holds the one shown top layer; setLayerId releases the previous one when it is replaced.
    */
   private static int[] layerIds = new int[1];
   /**
    * Set when the shown layer is of type 1 or 8; drawLayers then leaves out the snow.
    */
   private static boolean skipBackground;
   private static boolean skipOverlay;
   /**
    * Set once by computeLayout from the font, icon strip and logo heights. The names do not all
    * match their use: panelWidth is the top y of the soft-key strip and panelMargin its height.
    */
   public static int margin;
   public static int headerHeight;
   public static int bodyTop;
   public static int footerTop;
   public static int bodyHeightTop;
   public static int bodyHeightBottom;
   public static int listHeight;
   public static int listAreaHeight;
   public static int panelWidth;
   public static int panelMargin;
   /**
    * Bevel colours of a menu row (top line, fill, bottom line) when fully highlighted, blended
    * toward the matching panelBottomColors entry as the highlight fades.
    */
   public static final int[] panelTopColors = {1530553, 279459, 145804};
   public static final int[] panelBottomColors = {611517, 611517, 611517};
   /**
    * One line per entry; together the two arrays make up 8 of headerHeight's pixels and the edge
    * lines of every panel band.
    */
   public static final int[] headerColors = {1530293, 3500727, 2711985, 1660330};
   public static final int[] footerColors = {411297, 477606, 544173, 543143};
   public static final int[] fillColors = {1599956, 1599956, 1599956, 1599956};
   /**
    * Edge colours drawn as vertical lines from both sides of a body band inward, blended toward
    * fillColors during fades.
    */
   public static final int[] bodyColors = {1336270, 1007046, 809154, 611517};
   /**
    * Positions and sizes of the 24 snow flakes, moved while they are drawn.
    */
   private static int[] snowX;
   private static int[] snowY;
   private static int[] snowSize;
   /**
    * Type of each of the 8 layer slots, 0 meaning free. layerArgs holds the screen id sent with
    * the layer's commands to dispatchCommand.
    */
   public static final int[] layerTypes = new int[8];
   public static final int[] layerArgs = new int[8];
   /**
    * 0 draws the dark loading screen, 1 the white splash with image 0; shared by all type-8
    * layers.
    */
   private static int screenMode;
   public static int visibleRows;
   /**
    * State of the single menu layer. menuSelected is an unwrapped index that may run past either
    * end, menuScrollTarget a 16.16 position eased toward it, and menuScrollPos the first row
    * drawn.
    */
   private static String[] menuLabels;
   private static int[] menuValues;
   private static int[] menuIcons;
   private static int menuSelected;
   private static int menuScrollPos;
   private static int menuScrollTarget;
   /**
    * Indexed by layer slot: entry 0 is the command of the left soft key, entry 1 that of the right
    * one, -1 meaning none.
    */
   private static int[][] buttonTargets = new int[8][2];
   private static boolean panelVisible;
   /**
    * The layer drawn inside each button panel, or -1.
    */
   private static int[] subLayerIds = new int[8];
   private static String textPageTitle;
   private static int[] textPageJumpers;
   private static boolean textPageFinal;
   private static boolean hillPickerWrap;
   private static int hillPickerSelected;
   private static String hillPickerTitle;
   private static String hillPickerInfo;
   private static int[] hillPickerIndexes;
   private static String hillPickerFormat;
   private static int hillPickerTarget;
   private static String hillPickerLine;
   private static String hillPickerDetail;
   private static int hillPickerMode;
   /**
    * Text colour by row style 0 to 2, plus 3 for rows at or after roundSplit. An entry with a
    * non-zero top byte, such as -1, makes the row pulse in drawRoundRows.
    */
   private static final int[] roundRowColors = {9022943, 16777215, -1, 5278681, 10929131, 10929131};
   private static final int[] roundStripeColors = {478898, 411297, 611517, 543914, 1072323, 1005755, 1138633, 89023};
   private static final int[] roundTintColors = {343445, 548053, 1004469, 1074133};
   /**
    * State of the single score table: roundScroll is the first row shown, roundSplit the first row
    * of the lower group, roundDirty asks for a new column layout at the next draw, and roundTick
    * drives the pulse.
    */
   private static int roundScroll;
   private static int roundRowsVisible;
   private static int roundColumns;
   private static int roundRows;
   private static int roundSplit;
   private static int[] roundColumnAlign;
   private static int[] roundColumnStart;
   private static int[] roundColumnWidths;
   private static String[] roundColumnTitles;
   private static String[][] roundCells;
   private static int[] roundRowStyles;
   private static boolean roundDirty;
   private static int roundTableWidth;
   private static int roundAlignRight;
   private static int roundRowHeight;
   private static String roundTitle;
   private static int roundTick;
   private static String[] selectorLabels;
   private static String[] selectorValues;
   private static String selectorTitle;
   private static int selectorIndex;
   private static int selectorTarget;
   private static int selectorPos;
   private static int selectorAlign;
   private static boolean selectorScrollable;
   /**
    * Multi-tap letters by digit key; repeated presses cycle through one entry, ending on the digit
    * itself and wrapping back to its first letter.
    */
   private static final String[] keypadLetters = {" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   private static int inputMaxLen;
   private static StringBuffer inputBuffer;
   private static int inputCursor;
   private static String inputTitle;
   private static int inputBlink;
   /**
    * Counts text-input ticks only; its bit 2 drives the cursor blink.
    */
   private static int frameCounter;
   private static int inputCommand;
   /**
    * fadeMode 0 is idle, 1 a fade-in and 2 a fade-out. fadeLeft counts ticks down, fadeMask
    * selects which drawing parts animate, and a finished fade-out runs fadeCommand for fadeScreen.
    */
   private static int fadeMask;
   private static int fadeDuration;
   private static int fadeScreen;
   private static int fadeCommand;
   private static int fadeMode;
   private static int fadeLeft;
   /**
    * Command values of the top menu items in label order; value 0 is left out when no game is
    * saved.
    */
   private static final int[] topMenuIds = {0, 2, 4, 5, 3, 6, 7, 10};
   private static final int[] gameMenuIds = {0, 3, 6, 10};
   private static final int[] optionIds = {21, 24};
   private static int topMenuId;
   private static int topMenuSel;
   private static int soundMenuId;
   private static int soundMenuSel;
   private static int playerSetupId;
   private static int modeMenuId;
   private static int modeMenuSel;
   private static int nameEntryId;
   private static int resultTableId;
   private static int rankTableId;
   private static int hillPickerId;
   private static int gameMenuId;
   private static int gameMenuSel;
   private static int playerEditIndex;
   /**
    * Resource id (not slot) of the current music track, or -1.
    */
   private static int currentMusicSlot = -1;
   private static int pendingSoundSlot = -1;
   private static boolean effectsEnabled;
   private static boolean musicPlaying;
   /**
    * Competition type of the saved game, or -1 when none is saved; it is the first value of the
    * save record.
    */
   public static int savedMode;
   private static int musicMode;
   private static int soundId;
   /**
    * Ring of queued loader commands: queueCommand writes at queueTail, processNextCommand reads at
    * queueHead, and the ring is empty when the two are equal.
    */
   private static int[] commandQueue = new int[64];
   private static int queueHead;
   private static int queueTail;
   /**
    * Progress of the current loading batch: queueLoad is the number pending when the last command
    * was queued, commandsThisFrame how many have run since; drawScreenLayer turns them into a bar.
    */
   public static int commandsThisFrame;
   public static int queueLoad;
   /**
    * Resource ids index this table. A path with a colon names an entry inside a packed file, read
    * by readResourceSlice; ids 25 and 26 are the fonts that loadSpecialResource builds by id.
    */
   private static final String[] resourcePaths = {"/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "", "", "/z", "/0", "/1", "/2:2", "/2:0", "/2:1", "/3", "/4"};
   public static boolean isSoundOn;
   public static boolean isVibrateOn;
   public static int playerCount;
   public static String[] playerNames = new String[4];
   public static int[] playerCountries = new int[4];
   /**
    * Laid-out state of the single message the selector shows: wrapped lines, box width and height
    * in pixels, a 16.16 scroll in lines, the alignment, and messageLineCount, which holds the
    * total text height in pixels.
    */
   public static int messageFont;
   public static int messageWidth;
   public static int messageHeight;
   public static String[] messageLines;
   public static int messageScroll;
   public static int messageAlign;
   public static int messageLineCount;
   /**
    * Tilemap set by setTilemap: the tileset grid slot, the map size in tiles and one byte per
    * tile.
    */
   private static int tileSetId;
   private static int tileCols;
   private static int tileRows;
   private static byte[] tileMap;
   private static Random random = new Random();

   public SkiJumpMidlet() {
      instance = this;
   }

   /**
    * The first call builds the canvas, lays out the screen, queues the startup loading and only
    * then sets state 1; later calls, after a pause, show the canvas again and resume it.
    */
   public final void startApp() {
      if(canvas == null) {
         canvas = new GameCanvas();
         // initScreen loads the base font, icon strip and logo at once, because every layer relies
         // on the layout values computeLayout derives from them.
         initScreen();
         queueStartup();
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
         setState(1);
      } else {
         Display.getDisplay(this).setCurrent(canvas);
         canvas.resume();
      }

   }

   public final void pauseApp() {
      if(canvas != null) {
         GameCanvas.pause();
      }

   }

   /**
    * Stops all sound before the MIDlet is torn down and reports itself destroyed.
    */
   private static void quitGame() {
      stopAllSounds();
      instance.destroyApp(false);
      instance.notifyDestroyed();
   }

   public final void destroyApp(boolean unconditional) {
      if(canvas != null) {
         canvas.stop();
      }

   }

   private static int getState() {
      return state;
   }

   private static void setState(int newState) {
      state = newState;
   }

   /**
    * The four canvas entry points below all do nothing until state 1.
    */
   public static final void paint(Graphics g) {
      switch(getState()) {
      case 1:
         drawLayers(g);
         break;
      default:
         break;
      }
   }

   public static final void handleKey(int key) {
      if(getState() == 1) {
         dispatchKey(key);
      }

   }

   public static final void tick() {
      if(getState() == 1) {
         tickLayers();
         playPendingSound();
      }

   }

   public static final void handlePointer(int key) {
      if(getState() == 1) {
         dispatchPress(key);
      }

   }

   /**
    * Writes the length, or -1 for null, then the elements from last to first; readStringArray also
    * fills from last to first, so a round trip keeps the order. Any exception is rethrown
    * unchecked.
    */
   public static final void writeStringArray(DataOutputStream stream, String[] values) {
      try {
         if(values == null) {
            stream.writeInt(-1);
            return;
         }

         stream.writeInt(values.length);
         int index = values.length;

         while(--index >= 0) {
            stream.writeUTF(values[index]);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Same layout as writeStringArray, with each element written as an int.
    */
   public static final void writeIntArray(DataOutputStream stream, int[] values) {
      try {
         if(values == null) {
            stream.writeInt(-1);
            return;
         }

         stream.writeInt(values.length);
         int index = values.length;

         while(--index >= 0) {
            stream.writeInt(values[index]);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * A negative count returns null, matching the -1 written for a null array.
    */
   public static final String[] readStringArray(DataInputStream stream) {
      try {
         int count;
         if((count = stream.readInt()) < 0) {
            return null;
         }

         String[] values = new String[count];
         int index = values.length;

         while(--index >= 0) {
            values[index] = stream.readUTF();
         }

         return values;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final int[] readIntArray(DataInputStream stream) {
      try {
         int count;
         if((count = stream.readInt()) < 0) {
            return null;
         }

         int[] values = new int[count];
         int index = values.length;

         while(--index >= 0) {
            values[index] = stream.readInt();
         }

         return values;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Copies the first min(source.length, length) items; a longer result is zero-filled, e.g. {1,
    * 2} with length 4 gives {1, 2, 0, 0}.
    */
   public static final int[] copyArray(int[] source, int length) {
      int[] copy = new int[length];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   public static final int[] copyArray(int[] source) {
      return copyArray(source, source.length);
   }

   public static final int[] fillArray(int[] values, int value) {
      int index = values.length;

      while(--index >= 0) {
         values[index] = value;
      }

      return values;
   }

   /**
    * Sorts item indexes in place, ascending by keys[item]: each outer pass swaps the smallest key
    * of items[outer..] into position outer. Example: items {0, 1, 2} with keys {5, 1, 3} end as
    * {1, 2, 0}, whose keys are 1, 3, 5.
    */
   public static final void sortByKey(int[] items, int[] keys) {
      int outer = items.length;

      while(--outer >= 0) {
         int inner = items.length;

         while(--inner > outer) {
            if(keys[items[outer]] > keys[items[inner]]) {
               int swap = items[outer];
               items[outer] = items[inner];
               items[inner] = swap;
            }
         }
      }
   }

   /**
    * Swaps from both ends toward the middle; with an odd length the middle element swaps with
    * itself.
    */
   public static final void reverseArray(int[] values) {
      int high = values.length - 1;

      for(int low = 0; high >= low; ++low, --high) {
         int swap = values[low];
         values[low] = values[high];
         values[high] = swap;
      }

   }

   /**
    * Scans upward with a strict test, so the first of equal minima wins; indexOfMax scans downward
    * and keeps the last of equal maxima. Both need a non-empty array.
    */
   public static final int indexOfMin(int[] values) {
      int best = 0;
      int bestValue = values[0];

      for(int index = 1; index < values.length; ++index) {
         if(values[index] < bestValue) {
            bestValue = values[index];
            best = index;
         }
      }

      return best;
   }

   public static final int indexOfMax(int[] values) {
      int best = values.length - 1;
      int bestValue = values[best];
      int index = best;

      while(--index >= 0) {
         if(values[index] > bestValue) {
            bestValue = values[index];
            best = index;
         }
      }

      return best;
   }

   /**
    * Swaps each index of [from, to) with a random index from the same range; values outside the
    * range stay put.
    */
   public static final void shuffleRange(int[] values, int from, int to) {
      for(int index = from; index < to; ++index) {
         int other = randomRange(from, to);
         int swap = values[index];
         values[index] = values[other];
         values[other] = swap;
      }

   }

   /**
    * Applies the anchor to the region's size itself and always passes top-left (20) to Graphics,
    * so centred, right and bottom anchors work for regions too.
    */
   private static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, transform, alignX(x, width, anchor), alignY(y, height, anchor), 20);
   }

   public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   private static final void loadImageBytes(int slot, byte[] data, int offset, int length) {
      images[slot] = createImage(data, offset, length);
      imageMetrics[12 + slot] = images[slot].getWidth();
      imageMetrics[24 + slot] = images[slot].getHeight();
   }

   /**
    * Reads the first four bytes as the format magic, then the rest, and puts the magic back in
    * front, since Image.createImage needs the whole encoded file.
    */
   private static final void loadImageStream(int slot, InputStream stream) throws IOException {
      imageMetrics[0 + slot] = readBigEndianInt(stream);
      byte[] body = readAllBytes(stream);
      byte[] data = new byte[4 + body.length];
      System.arraycopy(body, 0, data, 4, body.length);
      data[0] = (byte)((imageMetrics[0 + slot] & -16777216) >> 24);
      data[1] = (byte)((imageMetrics[0 + slot] & 16711680) >> 16);
      data[2] = (byte)((imageMetrics[0 + slot] & 65280) >> 8);
      data[3] = (byte)(imageMetrics[0 + slot] & 255);
      loadImageBytes(slot, data, 0, data.length);
   }

   /**
    * Failures are ignored and leave the slot as far as it was filled.
    */
   private static final void loadImageFile(int slot, int resource) {
      try {
         InputStream stream = openResourceStream(resource);
         loadImageStream(slot, stream);
         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Loads without the not-loaded check of ensureImage and returns the slot, which equals the
    * resource id.
    */
   private static int loadImageId(int resource) {
      int slot;
      loadImageFile(slot = resource - 0, resource);
      return slot;
   }

   /**
    * -1 is accepted and ignored.
    */
   private static void unloadImage(int slot) {
      if(slot != -1) {
         imageMetrics[0 + slot] = 0;
         images[slot] = null;
      }

   }

   public static final int getImageWidth(int slot) {
      return imageMetrics[12 + slot];
   }

   public static final int getImageHeight(int slot) {
      return imageMetrics[24 + slot];
   }

   private static Image getImage(int slot) {
      return images[slot];
   }

   // PNG, JPEG and unknown images are drawn directly, everything else as a region
   public static final void drawImageAt(int slot, Graphics g, int x, int y, int anchor) {
      if(imageMetrics[0 + slot] != -1991225785 && imageMetrics[0 + slot] != -2555936 && imageMetrics[0 + slot] != -1) {
         drawImageFrame(slot, g, 0, 0, imageMetrics[12 + slot], imageMetrics[24 + slot], x, y, anchor);
      } else {
         g.drawImage(getImage(slot), x, y, anchor);
      }

   }

   private static void drawImageFrame(int slot, Graphics g, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      drawImageSlice(slot, g, srcX, srcY, width, height, 0, x, y, anchor);
   }

   private static void drawImageSlice(int slot, Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      drawImageRegion(g, getImage(slot), srcX, srcY, width, height, transform, x, y, anchor);
   }

   /**
    * Loads on first use only; the returned slot indexes images and imageMetrics.
    */
   public static final int ensureImage(int resource) {
      int slot = resource - 0;
      if(imageMetrics[0 + slot] == 0) {
         loadImageFile(slot, resource);
      }

      return slot;
   }

   private static void releaseImage(int resource) {
      unloadImage(resource - 0);
   }

   /**
    * Spacing is the width of two spaces minus twice the width of one, i.e. any extra pair spacing
    * the platform adds.
    */
   private static void loadSystemFont(int slot, int face, int style, int size) {
      fonts[slot] = Font.getFont(face, style, size);
      fontData[2 + slot] = fonts[slot].stringWidth("  ") - 2 * fonts[slot].charWidth(' ');
      fontData[0 + slot] = -1;
      fontData[4 + slot] = fonts[slot].getBaselinePosition();
   }

   /**
    * Stores spacing, baseline and tables, loads the glyph sheet as a sprite and only then marks
    * the slot type -3.
    */
   private static void loadCustomFont(int slot, int glyphResource, int spacing, int baseline, byte[] widths, byte[] charMap) {
      fontData[2 + slot] = spacing;
      fontData[4 + slot] = baseline;
      fontWidths[slot] = widths;
      fontCharMaps[slot] = charMap;
      fontData[6 + slot] = loadAnimAt(glyphResource);
      fontData[0 + slot] = -3;
   }

   /**
    * A stream that opens means the resource is a file and nothing is loaded here; only when no
    * stream opens does loadSpecialResource build the font by resource id.
    */
   private static final void loadSpecialIfMissing(int slot, int resource) {
      try {
         InputStream stream;
         if((stream = openResourceStream(resource)) != null) {
            stream.close();
            return;
         }

         loadSpecialResource(slot, resource);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The type is read before it is cleared so a sprite font can release its glyph sheet too.
    */
   private static void releaseFontSlot(int slot) {
      int type = fontData[0 + slot];
      fontData[0 + slot] = 0;
      fonts[slot] = null;
      if(type == -3) {
         releaseAnim(fontData[6 + slot]);
      }

   }

   private static final int fontCharWidth(int slot) {
      return getAnimWidth(fontData[6 + slot]);
   }

   private static final int fontLineHeight(int slot) {
      return getAnimHeight(fontData[6 + slot]);
   }

   /**
    * Three cases by font type: platform fonts ask the Font; sprite fonts without a width table use
    * the cell width per character; with a table the width is the sum of glyph widths plus spacing
    * between each pair. Example: 'AB' with widths 5 and 6 and spacing 1 gives 1 + 5 + 6 = 12.
    * Characters without a glyph add no width but still count toward the spacing.
    */
   public static final int measureString(int slot, String text) {
      if(fontData[0 + slot] == -1) {
         return fonts[slot].stringWidth(text);
      } else if(fontWidths[slot] == null) {
         return text.length() * fontCharWidth(slot);
      } else {
         int width = (text.length() - 1) * fontData[2 + slot];
         int index = text.length();

         while(--index >= 0) {
            width += charWidth(slot, text.charAt(index));
         }

         return width;
      }
   }

   /**
    * Width of one character by the same three font cases; a character with no glyph is 0 wide.
    */
   private static int charWidth(int slot, char c) {
      if(fontData[0 + slot] == -1) {
         return fonts[slot].charWidth(c);
      } else if(fontWidths[slot] == null) {
         return fontCharWidth(slot);
      } else {
         int glyph;
         return (glyph = charIndex(slot, c)) != -1?fontWidths[slot][glyph]:0;
      }
   }

   public static final int getFontHeight(int slot) {
      return fontData[0 + slot] == -1?fonts[slot].getHeight():fontLineHeight(slot);
   }

   private static int fontSpacing(int slot) {
      return fontData[2 + slot];
   }

   private static int fontBaseline(int slot) {
      return fontData[4 + slot];
   }

   /**
    * Glyphs start at the space character: 'A' (65) becomes 33 without a map, or charMap[33] with
    * one. Characters below space, past the map or mapped to -1 have no glyph.
    */
   private static final int charIndex(int slot, char c) {
      int code = c - 32;
      if(fontCharMaps[slot] != null) {
         return code >= 0 && code < fontCharMaps[slot].length?fontCharMaps[slot][code]:-1;
      } else {
         return code >= 0?code:-1;
      }
   }

   /**
    * Graphics does not accept VCENTER for text, so for platform fonts that anchor becomes TOP
    * after moving y up by half the font height. Sprite fonts apply every anchor by hand and then
    * draw glyph by glyph from the top-left.
    */
   public static final void drawString(int slot, Graphics g, String text, int x, int y, int anchor) {
      if(fontData[0 + slot] == -1) {
         if((anchor & 2) != 0) {
            y -= getFontHeight(slot) >> 1;
            anchor = anchor & -3 | 16;
         }

         g.setFont(fonts[slot]);
         g.drawString(text, x, y, anchor);
      } else {
         if((anchor & 8) != 0) {
            x -= measureString(slot, text);
         } else if((anchor & 1) != 0) {
            x -= measureString(slot, text) >> 1;
         }

         if((anchor & 32) != 0) {
            y -= getFontHeight(slot);
         } else if((anchor & 64) != 0) {
            y -= fontBaseline(slot);
         } else if((anchor & 2) != 0) {
            y -= getFontHeight(slot) >> 1;
         }

         int length = text.length();

         for(int index = 0; index < length; ++index) {
            int glyph;
            // Characters without a glyph are skipped without moving x, unlike in measureString,
            // where they still add spacing.
            if((glyph = charIndex(slot, text.charAt(index))) != -1) {
               drawSprite(fontData[6 + slot], g, glyph, x, y);
               int next = x + fontData[2 + slot];
               if(fontWidths[slot] == null) {
                  x = next + fontCharWidth(slot);
               } else {
                  x = next + fontWidths[slot][glyph];
               }
            }
         }
      }

   }

   /**
    * Resource ids 25 and 26 map to slots 0 and 1; type 0 means not yet loaded.
    */
   public static final int ensureFont(int resource) {
      int slot = resource - 25;
      if(fontData[0 + slot] == 0) {
         loadSpecialIfMissing(slot, resource);
      }

      return slot;
   }

   private static void releaseFont(int resource) {
      releaseFontSlot(resource - 25);
   }

   /**
    * Reads four bytes, most significant first; a read at end of stream gives -1, which the mask
    * turns into 255 rather than an exception.
    */
   private static int readBigEndianInt(InputStream stream) throws IOException {
      return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
   }

   private static Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   /**
    * HCENTER (1) subtracts half the width and RIGHT (8) all of it; any other anchor keeps x as the
    * left edge. alignY does the same with VCENTER (2) and BOTTOM (32).
    */
   private static int alignX(int x, int width, int anchor) {
      if((anchor & 8) != 0) {
         x -= width;
      } else if((anchor & 1) != 0) {
         x -= width / 2;
      }

      return x;
   }

   private static int alignY(int y, int height, int anchor) {
      if((anchor & 32) != 0) {
         y -= height;
      } else if((anchor & 2) != 0) {
         y -= height / 2;
      }

      return y;
   }

   /**
    * Clears the low 15 bits of a 16.16 value, rounding down to a multiple of 0.5; the arithmetic
    * shift rounds negatives toward minus infinity, e.g. -1 becomes -32768.
    */
   public static final int floorToUnit(int value) {
      return value >> 15 << 15;
   }

   /**
    * 16.16 multiply done in 64 bits to avoid overflow: 2.0 (131072) times 1.5 (98304) gives
    * 196608, i.e. 3.0.
    */
   public static final int fixedMul(int a, int b) {
      return (int)((long)a * (long)b >> 16);
   }

   /**
    * 16.16 divide; b of 0 throws ArithmeticException.
    */
   public static final int fixedDiv(int a, int b) {
      return (int)(((long)a << 16) / b);
   }

   /**
    * t is 16.16 with 65536 meaning the full step: lerp(0, 100, 32768) is 50.
    */
   public static final int lerp(int from, int to, int t) {
      return from + (int)((long)(to - from) * (long)t >> 16);
   }

   /**
    * Prints the integer part, truncated toward zero, and when digits > 0 the fraction of the
    * absolute value scaled to that many digits and zero-padded. Example: 98304 with 1 digit gives
    * 1 and 10*32768/65536 = 5, so "1.5"; -98304 gives "-1.5".
    */
   public static final String toFixedString(int value, int digits) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(value / 65536);
      if(digits > 0) {
         int scale = 1;

         for(int index = 0; index < digits; ++index) {
            scale *= 10;
         }

         buffer.append('.').append(padLeft(Integer.toString(scale * (Math.abs(value) & 65535) / 65536), digits, '0'));
      }

      return buffer.toString();
   }

   /**
    * Opens a fresh resource stream for the Player, separate from the one used to detect the type;
    * failures leave the slot empty.
    */
   private static final void loadPlayer(int slot, int resource, String mimeType) {
      try {
         Player player = Manager.createPlayer(openResourceStream(resource), mimeType);
         players[slot] = player;
      } catch (Exception e) {
         return;
      }
   }

   // recognises MIDI, WAV and AMR headers
   private static byte detectAudioType(InputStream stream) throws IOException {
      int magic;
      if((magic = (new DataInputStream(stream)).readInt()) == 1297377380) {
         return 1;
      } else if(magic == 1380533830) {
         return 4;
      } else {
         return (byte)(magic == 589381965?6:0);
      }
   }

   /**
    * The stream is read only for its first four bytes and closed; an unknown format still stores
    * type 0, so the next ensurePlayer tries again.
    */
   private static void loadSoundFile(int slot, int resource) {
      try {
         InputStream stream = openResourceStream(resource);
         byte type = detectAudioType(stream);
         stream.close();
         if(type == 1) {
            loadPlayer(slot, resource, "audio/midi");
         } else if(type == 4) {
            loadPlayer(slot, resource, "audio/x-wav");
         } else if(type == 6) {
            loadPlayer(slot, resource, "audio/amr");
         }

         playerTypes[slot] = type;
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Stops, deallocates and closes the Player, ignoring errors, and clears the slot so
    * ensurePlayer loads it again.
    */
   private static void closePlayer(int slot) {
      if(players[slot] != null) {
         try {
            Player player;
            (player = (Player)players[slot]).stop();
            player.deallocate();
            player.close();
         } catch (Exception e) {
            ;
         }
      }

      players[slot] = null;
      playerTypes[slot] = 0;
   }

   /**
    * Keeps one Player alive at a time: the one last started is closed first, and the requested
    * slot is loaded again if that close cleared it (the same-slot case). The player is then
    * stopped, given the loop count (-1 loops forever in MMAPI) and started; every failure is
    * ignored.
    */
   private static final void startLoopingPlayer(int slot, int loopCount) {
      try {
         if(currentPlayer >= 0 && players[currentPlayer] != null) {
            closePlayer(currentPlayer);
            ensurePlayer(30 + slot);
            currentPlayer = -1;
         }

         try {
            ((Player)players[slot]).stop();
         } catch (Exception e) {
            ;
         }

         try {
            ((Player)players[slot]).setLoopCount(loopCount);
         } catch (Exception e) {
            ;
         }

         ((Player)players[slot]).start();
         currentPlayer = slot;
      } catch (Exception e) {
         ;
      }

   }

   private static void startPlayer(int slot, int loopCount) {
      startLoopingPlayer(slot, loopCount);
   }

   private static void playOnce(int slot) {
      startPlayer(slot, 1);
   }

   /**
    * Stops the player but keeps it loaded, and forgets it as the current one if it was.
    */
   private static void stopPlayerAt(int slot) {
      if(players[slot] != null) {
         try {
            ((Player)players[slot]).stop();
         } catch (Exception e) {
            ;
         }
      }

      if(currentPlayer == slot) {
         currentPlayer = -1;
      }

   }

   public static final void stopAllSounds() {
      int slot = 3;

      while(--slot >= 0) {
         stopPlayerAt(slot);
      }
   }

   /**
    * Resource ids 30 to 32 map to slots 0 to 2.
    */
   private static int ensurePlayer(int resource) {
      int slot = resource - 30;
      if(playerTypes[slot] == 0) {
         loadSoundFile(slot, resource);
      }

      return slot;
   }

   private static void releasePlayer(int resource) {
      closePlayer(resource - 30);
   }

   /**
    * File layout: sequence count, data length, then per sequence a (frame count, data offset) pair
    * of unsigned shorts, then the frame bytes.
    */
   private static final void loadAnimSeq(int slot, InputStream input) throws IOException {
      DataInputStream stream = new DataInputStream(input);
      animSeqs[slot] = new short[stream.readUnsignedShort() << 1];
      animData[slot] = new byte[stream.readUnsignedShort()];

      for(int index = 0; index < animSeqs[slot].length; ++index) {
         animSeqs[slot][index] = (short)stream.readUnsignedShort();
      }

      stream.readFully(animData[slot]);
   }

   private static final void loadAnimSeqFile(int slot, int resource) {
      try {
         InputStream stream = openResourceStream(resource);
         loadAnimSeq(slot, stream);
         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   private static void releaseAnimSeq(int slot) {
      animSeqs[slot] = null;
      animData[slot] = null;
   }

   /**
    * Sequence s keeps its length at index 2s and its start offset at 2s + 1, e.g. sequence 1 reads
    * animSeqs[2] and animSeqs[3].
    */
   public static final int getAnimSeqLength(int slot, int sequence) {
      return animSeqs[slot][sequence << 1];
   }

   /**
    * The data is a byte array, so frame numbers above 127 come back negative.
    */
   public static final int getAnimSeqFrame(int slot, int sequence, int index) {
      return animData[slot][animSeqs[slot][(sequence << 1) + 1] + index];
   }

   /**
    * Resource ids 23 and 24 map to slots 0 and 1; a null table means not yet loaded.
    */
   public static final int ensureAnimSeq(int resource) {
      int slot = resource - 23;
      if(animSeqs[slot] == null) {
         loadAnimSeqFile(slot, resource);
      }

      return slot;
   }

   private static void releaseAnimSeqAt(int resource) {
      releaseAnimSeq(resource - 23);
   }

   /**
    * Appends one chunk of count frames, growing the three per-slot arrays by copying. Per frame it
    * reads the x and y offset bytes and a length-prefixed encoded image, then records the decoded
    * image's size. Errors are rethrown unchecked.
    */
   private static final void readAnimFrames(int slot, DataInputStream stream, int count) {
      try {
         int imageBase = spriteFrames[slot] != null?spriteFrames[slot].length:0;
         int dataBase = spriteFrameData[slot] != null?spriteFrameData[slot].length:0;
         int chunkBase = spriteFrameChunks[slot] != null?spriteFrameChunks[slot].length:0;
         if(spriteFrames[slot] == null) {
            spriteFrames[slot] = new Image[count];
            spriteFrameData[slot] = new short[count << 2];
            spriteFrameChunks[slot] = new int[1];
         } else {
            Image[] frames = new Image[imageBase + count];
            System.arraycopy(spriteFrames[slot], 0, frames, 0, imageBase);
            spriteFrames[slot] = frames;
            short[] data = new short[dataBase + (count << 2)];
            System.arraycopy(spriteFrameData[slot], 0, data, 0, dataBase);
            spriteFrameData[slot] = data;
            int[] chunks = new int[chunkBase + 1];
            System.arraycopy(spriteFrameChunks[slot], 0, chunks, 0, chunkBase);
            spriteFrameChunks[slot] = chunks;
         }

         spriteFrameChunks[slot][chunkBase] = stream.readInt();

         for(int frame = 0; frame < count; ++frame) {
            spriteFrameData[slot][dataBase + (frame << 2) + 2] = stream.readByte();
            spriteFrameData[slot][dataBase + (frame << 2) + 3] = stream.readByte();
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            spriteFrames[slot][imageBase + frame] = createImage(bytes, 0, bytes.length);
            spriteFrameData[slot][dataBase + (frame << 2) + 0] = (short)spriteFrames[slot][imageBase + frame].getWidth();
            spriteFrameData[slot][dataBase + (frame << 2) + 1] = (short)spriteFrames[slot][imageBase + frame].getHeight();
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * After the magic the header gives frames per chunk, cell width and cell height. Chunks repeat
    * while the next int is the chunk marker; any other int ends the loop, and end of stream
    * throws, which loadAnimResource ignores, keeping the chunks read.
    */
   private static final void readAnimStream(int slot, InputStream input) throws IOException {
      DataInputStream stream = new DataInputStream(input);
      int frameCount = stream.readUnsignedShort();
      spriteMetrics[11 + slot] = stream.readUnsignedShort();
      spriteMetrics[22 + slot] = stream.readUnsignedShort();

      // each frame chunk starts with its own marker
      while(stream.readInt() == 1178878292) {
         readAnimFrames(slot, stream, frameCount);
      }

   }

   /**
    * Maps a frame to its copy in the chunk with id chunkId: with 16 frames in two chunks of ids
    * {0, 5}, frame 3 of chunk 5 is 3 + 1*16/2 = 11. With no matching chunk the frame comes back
    * unchanged.
    */
   private static final int findFrameOffset(int slot, int frame, int chunkId) {
      int chunk = spriteFrameChunks[slot].length;

      while(--chunk >= 0) {
         if(spriteFrameChunks[slot][chunk] == chunkId) {
            return frame + chunk * spriteFrames[slot].length / spriteFrameChunks[slot].length;
         }
      }

      return frame;
   }

   /**
    * Frames are read only when the magic matches the sprite format; the magic is stored either
    * way, so ensureAnim treats the slot as loaded.
    */
   private static final void loadAnimResource(int slot, int resource) {
      try {
         InputStream stream = openResourceStream(resource);
         spriteMetrics[0 + slot] = readBigEndianInt(stream);
         if(spriteMetrics[0 + slot] == 1397772851) {
            readAnimStream(slot, stream);
         }

         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   private static int loadAnimAt(int resource) {
      int slot;
      loadAnimResource(slot = resource - 12, resource);
      return slot;
   }

   private static void releaseAnim(int slot) {
      spriteMetrics[0 + slot] = 0;
      spriteFrameData[slot] = null;
      spriteFrames[slot] = null;
      spriteFrameChunks[slot] = null;
   }

   /**
    * With the sprite magic, the frame image is drawn with its stored offsets subtracted from the
    * point; otherwise drawSpriteFrame draws it with no transform.
    */
   public static final void drawSprite(int slot, Graphics g, int frame, int x, int y) {
      if(spriteMetrics[0 + slot] == 1397772851) {
         int left = x - spriteFrameData[slot][(frame << 2) + 2];
         int top = y - spriteFrameData[slot][(frame << 2) + 3];
         g.drawImage(spriteFrames[slot][frame], left, top, 20);
      } else {
         drawSpriteFrame(slot, g, frame, x, y, 0);
      }

   }

   /**
    * Transforms 5 and 6 (ROT90 and ROT270 in the MIDP Sprite numbering) are not applied at run
    * time: the frame is swapped for its pre-rotated copy in the chunk whose id is the transform,
    * and the position is corrected by the difference of offsets. Other transforms go to drawRegion
    * with offsets from computeFrameX and computeFrameY.
    */
   private static void drawSpriteFrame(int slot, Graphics g, int frame, int x, int y, int transform) {
      if(transform != 5 && transform != 6) {
         int left = x - computeFrameX(slot, frame, transform);
         int top = y - computeFrameY(slot, frame, transform);
         drawImageRegion(g, spriteFrames[slot][frame], 0, 0, spriteFrames[slot][frame].getWidth(), spriteFrames[slot][frame].getHeight(), transform, left, top, 20);
      } else {
         drawSpriteFrame(slot, g, findFrameOffset(slot, frame, transform), x - computeFrameX(slot, frame, transform) + getFrameOffsetX(slot, frame), y - computeFrameY(slot, frame, transform) + getFrameOffsetY(slot, frame), 0);
      }

   }

   private static final int getFrameOffsetX(int slot, int frame) {
      return spriteFrameData[slot][(frame << 2) + 2];
   }

   private static final int getFrameOffsetY(int slot, int frame) {
      return spriteFrameData[slot][(frame << 2) + 3];
   }

   /**
    * Under a horizontal flip the left offset is measured from the cell's right edge. Example: cell
    * width 32, a frame 20 wide at offset -2 covers x 2 to 22; flipped it covers 10 to 30, and -(32
    * - 20 - 2) = -10 puts its left edge at x + 10. Quarter turns take the other axis's offset.
    */
   private static int computeFrameX(int slot, int frame, int transform) {
      short offsetX = spriteFrameData[slot][(frame << 2) + 2];
      short offsetY = spriteFrameData[slot][(frame << 2) + 3];
      short width = spriteFrameData[slot][(frame << 2) + 0];
      short height = spriteFrameData[slot][(frame << 2) + 1];
      switch(transform) {
      case 2:
      case 3:
         return -(spriteMetrics[11 + slot] - width + offsetX);
      case 4:
      case 6:
         return offsetY;
      case 5:
      case 7:
         return -(spriteMetrics[22 + slot] - height + offsetY);
      default:
         return offsetX;
      }
   }

   /**
    * Same rule on the vertical axis: vertical flips measure from the cell bottom, quarter turns
    * take the x offset or its flipped form.
    */
   private static int computeFrameY(int slot, int frame, int transform) {
      short offsetX = spriteFrameData[slot][(frame << 2) + 2];
      short offsetY = spriteFrameData[slot][(frame << 2) + 3];
      short width = spriteFrameData[slot][(frame << 2) + 0];
      short height = spriteFrameData[slot][(frame << 2) + 1];
      switch(transform) {
      case 1:
      case 3:
         return -(spriteMetrics[22 + slot] - height + offsetY);
      case 4:
      case 5:
         return offsetX;
      case 6:
      case 7:
         return -(spriteMetrics[11 + slot] - width + offsetX);
      default:
         return offsetY;
      }
   }

   public static final int getAnimWidth(int slot) {
      return spriteMetrics[11 + slot];
   }

   public static final int getAnimHeight(int slot) {
      return spriteMetrics[22 + slot];
   }

   /**
    * Resource ids 12 to 22 map to slots 0 to 10; resource 12 is also the sprite font's glyph
    * sheet.
    */
   public static final int ensureAnim(int resource) {
      int slot = resource - 12;
      if(spriteMetrics[0 + slot] == 0) {
         loadAnimResource(slot, resource);
      }

      return slot;
   }

   private static void releaseAnimAt(int resource) {
      releaseAnim(resource - 12);
   }

   /**
    * Counts separators to size the array, so n separators always give n + 1 entries; a trailing
    * separator leaves the last entry null, e.g. "a\nb\n" gives {"a", "b", null}. Callers skip null
    * lines.
    */
   private static String[] splitString(String text, char separator) {
      int count = 1;
      int index = text.length();

      while(--index >= 0) {
         if(text.charAt(index) == separator) {
            ++count;
         }
      }

      String[] parts = new String[count];
      int start = 0;
      int part = 0;

      while(start < text.length()) {
         int end;
         if((end = text.indexOf(separator, start)) == -1) {
            parts[part] = text.substring(start);
            break;
         }

         parts[part] = text.substring(start, end);
         start = end + 1;
         ++part;
      }

      return parts;
   }

   /**
    * Greedy word wrap: skips whitespace, takes the next word and starts a new line when the word
    * plus one space and two spacings would pass maxWidth. A word wider than maxWidth on its own is
    * cut one character at a time until it fits, and the rest becomes the next word. Example with
    * maxWidth 50 and a gap of 4: words 30 and 25 wide need 59, so a newline goes before the
    * second.
    */
   private static final String wrapText(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());
      int spacing = fontSpacing(font);
      int lineWidth = 0;

      int end;
      for(int start = 0; start < text.length(); start = end) {
         while(start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1) {
            ++start;
         }

         if((end = indexOfAny(text, " \t\n\r", start)) == -1) {
            end = text.length();
         }

         String word;
         int wordWidth;
         while(true) {
            word = text.substring(start, end);
            if((wordWidth = measureString(font, word)) <= maxWidth) {
               break;
            }

            --end;
         }

         int gap = lineWidth > 0?charWidth(font, ' ') + 2 * spacing:0;
         if(lineWidth + gap + wordWidth > maxWidth) {
            buffer.append('\n');
            lineWidth = 0;
         }

         if(lineWidth > 0) {
            buffer.append(' ');
            lineWidth += gap;
         }

         buffer.append(word);
         lineWidth += wordWidth;
      }

      return buffer.toString();
   }

   /**
    * Wraps each newline-separated paragraph on its own and keeps the original newlines; since the
    * loop runs while start <= length, a text ending in a newline gets one more, empty paragraph.
    */
   private static String wrapParagraphs(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());

      int end;
      for(int start = 0; start <= text.length(); start = end + 1) {
         if((end = text.indexOf('\n', start)) == -1) {
            end = text.length();
         }

         buffer.append(wrapText(text.substring(start, end), font, maxWidth));
         if(end < text.length()) {
            buffer.append(text.charAt(end));
         }
      }

      return buffer.toString();
   }

   /**
    * Returns the earliest match past index 0 of any character of chars at or after from, or -1
    * when none is found.
    */
   private static int indexOfAny(String text, String chars, int from) {
      int first = text.length();
      int index = chars.length();

      while(--index >= 0) {
         int found;
         if((found = text.indexOf(chars.charAt(index), from)) > 0) {
            first = Math.min(found, first);
         }
      }

      if(first < text.length()) {
         return first;
      }

      return -1;
   }

   /**
    * Replaces every non-overlapping occurrence from left to right by recursing on the rest;
    * inserted text is not searched again.
    */
   private static String replaceAll(String text, String pattern, String replacement) {
      int index;
      return (index = text.indexOf(pattern)) < 0?text:(new StringBuffer()).append(text.substring(0, index)).append(replacement).append(replaceAll(text.substring(index + pattern.length()), pattern, replacement)).toString();
   }

   /**
    * Prepends padding up to width and never truncates: padLeft("7", 2, '0') is "07", while "123"
    * stays "123".
    */
   private static String padLeft(String text, int width, char padding) {
      StringBuffer buffer = new StringBuffer(width);
      int count = width - text.length();

      while(--count >= 0) {
         buffer.append(padding);
      }

      return buffer.append(text).toString();
   }

   /**
    * Collapses "%%" first, then replaces %n from the highest index down so that %10 is replaced
    * before %1 could take its prefix.
    */
   private static String formatPlaceholders(String format, String[] values) {
      String result = replaceAll(format, "%%", "%");
      int index = values.length;

      while(--index >= 0) {
         result = replaceAll(result, (new StringBuffer()).append("%").append(Integer.toString(index + 1)).toString(), values[index]);
      }

      return result;
   }

   public static final String formatOne(String format, String value) {
      return replaceAll(replaceAll(format, "%%", "%"), "%1", value);
   }

   private static String formatTwo(String format, String first, String second) {
      return replaceAll(replaceAll(replaceAll(format, "%%", "%"), "%1", first), "%2", second);
   }

   /**
    * Cell size is the image size divided by the column and row counts, e.g. a 70-pixel-wide strip
    * of 7 cells gives 10-pixel cells.
    */
   private static final void setGridInfo(int slot, int image, int cols, int rows) {
      gridData[35 + slot] = image;
      gridData[7 + slot] = cols;
      gridData[14 + slot] = rows;
      gridData[21 + slot] = getImageWidth(image) / cols;
      gridData[28 + slot] = getImageHeight(image) / rows;
   }

   /**
    * Grid resource r uses grid slot r - 5 and image slot r, so a grid and the image of the same id
    * share one Image.
    */
   private static final void loadGridFile(int slot, int resource) {
      try {
         InputStream stream = openResourceStream(resource);
         gridData[0 + slot] = readBigEndianInt(stream);
         stream.close();
         setGridInfo(slot, loadImageId(resource), gridCols[slot], gridRows[slot]);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Releasing a grid also frees the image it used.
    */
   private static void releaseGrid(int slot) {
      gridData[0 + slot] = 0;
      unloadImage(gridData[35 + slot]);
   }

   public static final int getCellWidth(int slot) {
      return gridData[21 + slot];
   }

   public static final int getCellHeight(int slot) {
      return gridData[28 + slot];
   }

   /**
    * Cells are numbered row by row: in a grid of 10 columns, cell 13 is column 3 of row 1.
    */
   public static final void drawGridCell(int slot, Graphics g, int cell, int x, int y) {
      int srcX = cell % gridData[7 + slot] * gridData[21 + slot];
      int srcY = cell / gridData[7 + slot] * gridData[28 + slot];
      drawImageFrame(gridData[35 + slot], g, srcX, srcY, gridData[21 + slot], gridData[28 + slot], x, y, 20);
   }

   public static final int ensureGrid(int resource) {
      int slot = resource - 5;
      if(gridData[0 + slot] == 0) {
         loadGridFile(slot, resource);
      }

      return slot;
   }

   private static void releaseGridAt(int resource) {
      releaseGrid(resource - 5);
   }

   private static void vibrate(int duration) {
      Display.getDisplay(instance).vibrate(duration);
   }

   // icon cell shown on a soft key for a command
   private static int commandIcon(int command) {
      // Results index the 7-cell icon strip of grid resource 11; any command not listed shows cell
      // 3.
      switch(command) {
      case 11:
         return 1;
      case 14:
         return 2;
      case 17:
         return 0;
      case 18:
         return 5;
      case 19:
         return 6;
      case 21:
      case 24:
      case 300:
         return 4;
      default:
         return 3;
      }
   }

   /**
    * Marks the single layer slot empty, then computes the layout, which loads its font, grid and
    * image, and seeds the snow.
    */
   private static void initScreen() {
      int slot = 1;

      while(--slot >= 0) {
         layerIds[0] = -1;
      }

      computeLayout();
      initParticles();
   }

   /**
    * Releasing the old layer first frees its slot and, for a panel, its sub layer.
    */
   private static final void setLayerId(int index, int layer) {
      if(layerIds[index] != -1) {
         releaseLayer(layerIds[index]);
      }

      layerIds[index] = layer;
   }

   /**
    * Replaces the shown layer, records whether the snow must be left out, and starts a fade-in of
    * the given length.
    */
   private static final void setLayerMode(int layer, int mask, int duration) {
      setLayerId(0, layer);
      skipBackground = layerTypes[layer] == 1;
      skipOverlay = layerTypes[layer] == 8;
      startFadeIn(mask, duration);
   }

   /**
    * A zero mask shows the layer at once; any other mask fades it in over 12 ticks.
    */
   private static void showLayer(int layer, int mask) {
      setLayerMode(layer, mask, mask != 0?12:0);
   }

   /**
    * Draws the layer, then the snow over it, then the fade grid over everything. The snow is white
    * blended 39321/65536 (about 0.6) toward the background colour 1599956, and further toward it
    * during a fade with mask bit 16.
    */
   private static void drawLayers(Graphics g) {
      for(int slot = 0; slot < 1; ++slot) {
         if(layerIds[0] != -1) {
            drawLayer(layerIds[0], g);
         }
      }

      if(!skipBackground && !skipOverlay && !isFading(32)) {
         int color = blendColor(16777215, 1599956, 39321);
         if(isFading(16)) {
            color = blendColor(color, 1599956, getFadeProgress());
         }

         drawParticles(g, color);
      }

      drawOverlay(g);
   }

   private static void drawOverlay(Graphics g) {
      if(isTransitioning()) {
         drawFadeGrid(g);
      }

   }

   /**
    * Ignored during any fade; otherwise the press goes to the shown layer's press handler.
    */
   private static void dispatchPress(int key) {
      if(!isTransitioning()) {
         int slot = 1;

         while(--slot >= 0 && (layerIds[0] == -1 || !layerHandlesPress(layerIds[0], key))) {
            ;
         }
      }

   }

   /**
    * Keys are ignored during any fade, so a screen cannot be left twice while it fades out.
    */
   private static void dispatchKey(int key) {
      if(!isTransitioning()) {
         int slot = 1;

         while(--slot >= 0) {
            if(layerIds[0] != -1) {
               dispatchLayerKey(layerIds[0], key);
            }
         }
      }

   }

   /**
    * The fade steps first, so a fade-out ending this tick has already built its next layer before
    * that layer is ticked.
    */
   private static void tickLayers() {
      stepFade();
      int slot = 1;

      while(--slot >= 0) {
         if(layerIds[0] != -1) {
            tickLayer(layerIds[0]);
         }
      }
   }

   private static void runCommand(int screen, int command) {
      dispatchCommand(screen, command);
   }

   /**
    * Example with a 12-pixel font and a 10-pixel icon strip: headerHeight = 12 + 4 + 4 = 20,
    * panelMargin = 10 + 4 + 2 + 4 = 20, the soft-key strip starts at y 156, and bodyHeightTop =
    * 176 - 20 - 20 = 136 with listHeight 128. visibleRows counts the rows of text plus 2 pixels
    * that fit in listAreaHeight.
    */
   private static void computeLayout() {
      int fontHeight = getFontHeight(ensureFont(25));
      int iconHeight = getCellHeight(ensureGrid(11));
      headerHeight = fontHeight + headerColors.length + footerColors.length;
      bodyTop = 0 + headerHeight;
      footerTop = 0 + getImageHeight(ensureImage(1));
      panelMargin = iconHeight + headerColors.length + 2 + 4;
      panelWidth = 176 - panelMargin;
      margin = panelMargin + 0;
      bodyHeightTop = 176 - bodyTop - margin;
      bodyHeightBottom = 176 - footerTop - margin;
      listHeight = bodyHeightTop - 8;
      listAreaHeight = bodyHeightBottom - 8;
      visibleRows = listAreaHeight / (fontHeight + 2);
   }

   /**
    * During a fade the icon first moves inward by up to one cell width over the first quarter of
    * the progress, then slides outward by up to 4 plus three cell widths, off the screen. A
    * fade-in runs the progress backwards, so the icon slides in and settles.
    */
   private static final void drawMenuIcon(Graphics g, int command, int x, int y, int anchor, boolean animate) {
      int grid;
      int cellWidth = getCellWidth(grid = ensureGrid(11));
      int progress = getFadeProgress();
      int slide = 0;
      if(animate && progress != 0) {
         if(progress < 16384) {
            slide = -lerp(0, cellWidth, 4 * progress);
         } else {
            slide = lerp(0, 4 + 3 * cellWidth, fixedDiv(progress - 16384, 49152));
         }
      }

      int left;
      if((anchor & 8) != 0) {
         left = x - (4 + cellWidth - slide);
      } else {
         left = x + (4 - slide);
      }

      if((anchor & 32) != 0) {
         y -= 2;
      }

      drawGridCell(grid, g, commandIcon(command), left, y - getCellHeight(grid));
   }

   /**
    * Side 8 puts the icon at the bottom-right corner (RIGHT | BOTTOM), side 4 at the bottom-left
    * (LEFT | BOTTOM); other sides draw nothing.
    */
   private static void drawScreenSlot(Graphics g, int command, int side) {
      if(side == 8) {
         drawMenuIcon(g, command, 132, 176, 40, true);
      } else if(side == 4) {
         drawMenuIcon(g, command, 0, 176, 36, true);
      }

   }

   /**
    * A band of header-colour lines, a fill and footer-colour lines, all blended toward the
    * background by progress; height must cover the eight edge lines.
    */
   private static void drawPanelBackground(Graphics g, int top, int height, int progress) {
      int middle = height - headerColors.length - footerColors.length;

      for(int line = 0; line < headerColors.length; ++line) {
         g.setColor(blendColor(headerColors[line], 1599956, progress));
         g.drawLine(1, top + line + 1, 130, top + line + 1);
      }

      g.setColor(blendColor(608418, 1599956, progress));
      g.fillRect(1, top + headerColors.length + 1, 130, middle);

      for(int line = 0; line < footerColors.length; ++line) {
         g.setColor(blendColor(footerColors[line], 1599956, progress));
         g.drawLine(1, top + headerColors.length + middle + line + 1, 130, top + headerColors.length + middle + line + 1);
      }

   }

   /**
    * highlight 0 gives the panelTopColors shades and 65536 the panelBottomColors ones; progress
    * then fades the result toward the background.
    */
   private static final void drawBevel(Graphics g, int x, int y, int width, int height, int highlight, int progress) {
      g.setColor(blendColor(blendColor(panelTopColors[0], panelBottomColors[0], highlight), 1599956, progress));
      g.drawLine(x, y, x + width - 1, y);
      g.setColor(blendColor(blendColor(panelTopColors[1], panelBottomColors[1], highlight), 1599956, progress));
      g.fillRect(x, y + 1, width, height - 2);
      g.setColor(blendColor(blendColor(panelTopColors[2], panelBottomColors[2], highlight), 1599956, progress));
      g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
   }

   /**
    * Staggers a fade across rows: each row waits row*step of the progress and then blends over
    * 2*step, where step = 65536/(rows + 1). With 3 rows at progress 32768, step is 16384, so row 0
    * is fully faded (65536) and row 1 half (32768). Returns 0 when no fade runs.
    */
   private static int computeAnimPhase(int row, int progress, int rows) {
      if(!isTransitioning()) {
         return 0;
      } else {
         int step = 65536 / (rows + 1);
         return lerp(0, 65536, clamp(fixedDiv(min(progress - (row == 0?2:1) * row * step, 2 * step), 2 * step), 0, 65536));
      }
   }

   /**
    * Draws count rows from list index first, wrapped, centred in the lower body. scroll is the
    * eased 16.16 position: the row at its integer part and the next one share the highlight by its
    * fraction, so the highlight slides between them.
    */
   private static void drawScrollList(Graphics g, String[] labels, int[] icons, int first, int count, int scroll, int progress) {
      int font;
      int fontHeight = getFontHeight(font = ensureFont(25));
      int top = footerTop + (bodyHeightBottom - (count * (fontHeight + 2) + (count + 1))) / 2;
      int current = (scroll >> 16) % labels.length;
      int next = (scroll + 65536 >> 16) % labels.length;
      int y = top;
      g.setColor(blendColor(477872, 1599956, computeAnimPhase(0, progress, count)));
      g.drawLine(0, y, 131, y);
      ++y;

      for(int row = first; row < first + count; ++row) {
         int index = wrap(row, 0, labels.length);
         int phase = computeAnimPhase(row - first, progress, count);
         int textColor = 8956637;
         int fraction = scroll % 65536;
         if(index == current) {
            textColor = blendColor(16777215, 8956637, fraction);
            drawBevel(g, 0, y, 132, fontHeight + 2, fraction, phase);
         } else if(index == next) {
            textColor = blendColor(16777215, 8956637, 65536 - fraction);
            drawBevel(g, 0, y, 132, fontHeight + 2, 65536 - fraction, phase);
         } else {
            drawBevel(g, 0, y, 132, fontHeight + 2, 65536, phase);
         }

         // Icons are hidden once the row is more than half faded; they sit left of the centred
         // label.
         if(icons != null && icons[index] != -1 && phase < 32768) {
            int grid = ensureGrid(8);
            int textWidth = measureString(font, labels[index]);
            drawGridCell(grid, g, icons[index], 0 + (132 - textWidth) / 2 - 1 - 3 * getCellWidth(grid) / 2, (y + 1 + y + fontHeight + 2 - getCellHeight(grid)) / 2);
         }

         g.setColor(blendColor(textColor, 1599956, phase));
         drawString(font, g, labels[index], 66, y + 1, 17);
         y += fontHeight + 2;
         g.setColor(blendColor(477872, 1599956, phase));
         g.drawLine(0, y, 131, y);
         ++y;
      }

   }

   private static void drawBodyBand(Graphics g, int x, int y, int width, int height, int progress) {
      drawGradientBars(g, x, y, width, height, bodyColors, fillColors, 611517, 1599956, progress);
   }

   /**
    * One vertical line per edge colour on each side, moving inward, then a fill between them; with
    * edgeTargets null the edges are not faded.
    */
   private static void drawGradientBars(Graphics g, int x, int y, int width, int height, int[] edgeColors, int[] edgeTargets, int fillColor, int fillTarget, int progress) {
      int innerWidth = width - 2 * edgeColors.length;

      for(int line = 0; line < edgeColors.length; ++line) {
         if(edgeTargets != null) {
            g.setColor(blendColor(edgeColors[line], edgeTargets[line], progress));
         } else {
            g.setColor(edgeColors[line]);
         }

         g.drawLine(x + line, y, x + line, y + height - 1);
         g.drawLine(x + (width - line - 1), y, x + (width - line - 1), y + height - 1);
      }

      g.setColor(blendColor(fillColor, fillTarget, progress));
      g.fillRect(x + edgeColors.length, y, innerWidth, height);
   }

   /**
    * Mask bit 64 keeps the title band unfaded while its text still fades.
    */
   private static void drawTitle(Graphics g, String title, int top, int progress) {
      drawPanelBackground(g, top, headerHeight, isFading(64)?0:progress);
      if(title != null) {
         int font;
         int fontHeight = getFontHeight(font = ensureFont(25));
         g.setColor(tintColor(16777215, progress));
         drawString(font, g, title, 66, top + (headerHeight - fontHeight) / 2, 17);
      }

   }

   /**
    * With mask bit 2 the logo slides up off the top as the fade progresses.
    */
   private static void drawLogo(Graphics g) {
      int image = ensureImage(1);
      int progress = isFading(2)?getFadeProgress():0;
      drawImageAt(image, g, 66, -lerp(0, getImageHeight(image), progress), 17);
   }

   /**
    * A bar inside a two-pixel frame: filled + 1 pixels get fillColor and the rest emptyColor, so
    * filled runs from 0 to width.
    */
   private static void drawFrameBar(Graphics g, int x, int y, int width, int height, int filled, int outerColor, int innerColor, int fillColor, int emptyColor) {
      g.setColor(outerColor);
      g.drawLine(x - 1, y - 2, x + width + 1, y - 2);
      g.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
      g.drawLine(x - 2, y, x - 2, y + height);
      g.drawLine(x + width + 2, y, x + width + 2, y + height);
      g.drawLine(x - 1, y - 1, x + width + 1, y - 1);
      g.drawLine(x - 1, y - 1, x - 1, y + height);
      g.setColor(innerColor);
      g.drawLine(x, y + height, x + width, y + height);
      g.drawLine(x + width + 1, y, x + width + 1, y + height);
      g.setColor(fillColor);
      g.fillRect(x, y, filled + 1, height);
      g.setColor(emptyColor);
      g.fillRect(x + filled + 1, y, width - filled, height);
   }

   /**
    * A 4-pixel rail at x 124 with the thumb spanning thumbTop to thumbBottom below top.
    */
   private static void drawSideRail(Graphics g, int top, int height, int thumbTop, int thumbBottom, int progress) {
      g.setColor(blendColor(1138633, 1599956, progress));
      g.fillRect(124, top, 4, height);
      g.setColor(blendColor(8955602, 1599956, progress));
      g.fillRect(124, top + thumbTop, 4, thumbBottom - thumbTop);
   }

   private static int tintColor(int color, int progress) {
      return blendColor(color, 1599956, progress);
   }

   /**
    * Flakes start anywhere on the screen with size 2 or 3.
    */
   private static void initParticles() {
      snowX = new int[24];
      snowY = new int[24];
      snowSize = new int[24];
      int index = snowX.length;

      while(--index >= 0) {
         snowX[index] = randomRange(0, 132);
         snowY[index] = randomRange(0, 176);
         snowSize[index] = randomRange(2, 4);
      }

   }

   /**
    * Moves the flakes while drawing them, so their speed follows the paint rate: even flakes fall
    * 1 pixel and odd ones 2 per paint, each shifting -1 to 1 sideways. A flake reaching the bottom
    * restarts at the top with a new x and size.
    */
   private static void drawParticles(Graphics g, int color) {
      g.setColor(color);
      int index = snowX.length;

      while(--index >= 0) {
         int speed = index % 2 == 0?1:2;
         int x = snowX[index] + randomRange(-1, 2);
         int y;
         if((y = snowY[index] + speed) >= 176) {
            x = randomRange(0, 132);
            y = 0;
            snowSize[index] = randomRange(2, 4);
         }

         g.fillRect(x, y, snowSize[index], snowSize[index]);
         snowX[index] = x;
         snowY[index] = y;
      }

   }

   /**
    * Takes the highest free slot of the 8 and resets its argument; with none free the loop ends at
    * -1, which is returned.
    */
   private static int allocateLayer(int type) {
      int layer = 8;

      while(--layer >= 0) {
         if(layerTypes[layer] == 0) {
            layerTypes[layer] = type;
            layerArgs[layer] = -1;
            break;
         }
      }

      return layer;
   }

   /**
    * A button panel releases its sub layer too.
    */
   private static void releaseLayer(int layer) {
      if(layerTypes[layer] == 3) {
         clearSubLayer(layer);
      }

      layerTypes[layer] = 0;
   }

   /**
    * This and the key, press and tick switches below route by layer type; a type missing from a
    * switch ignores that event.
    */
   private static void drawLayer(int layer, Graphics g) {
      switch(layerTypes[layer]) {
      case 1:
         drawGameLayer(g);
         return;
      case 2:
         drawMenuLayer(layer, g);
         return;
      case 3:
         drawButtonPanel(layer, g);
         return;
      case 4:
         drawTextInputLayer(layer, g);
         return;
      case 5:
         drawSelectorLayer(g);
         return;
      case 6:
         drawRoundTable(layer, g);
         return;
      case 7:
         drawHillPicker(g);
         return;
      case 8:
         drawScreenLayer(g);
         break;
      case 9:
         drawTextPage(g);
         return;
      default:
         break;
      }
   }

   private static void dispatchLayerKey(int layer, int key) {
      switch(layerTypes[layer]) {
      case 1:
         handleGameKey(key);
         return;
      case 2:
         handleMenuKey(layer, key);
         return;
      case 3:
         handleButtonKey(layer, key);
         return;
      case 4:
         handleDigitKey(key);
         return;
      case 5:
         handleSelectorKey(layer, key);
         return;
      case 7:
         handleHillPickerKey(layer, key);
         break;
      default:
         break;
      }
   }

   /**
    * Returns whether the press was used; types 1 to 5 handle presses.
    */
   private static boolean layerHandlesPress(int layer, int key) {
      switch(layerTypes[layer]) {
      case 1:
         return activateMenu();
      case 2:
         return confirmMenu(layer, key);
      case 3:
         return handleButtonPress(layer, key);
      case 4:
         return handleTextInputAction(layer, key);
      case 5:
         return handleSelectorPress(layer, key);
      default:
         return false;
      }
   }

   private static void tickLayer(int layer) {
      switch(layerTypes[layer]) {
      case 1:
         tickGameLayer();
         return;
      case 2:
         tickMenuScroll(layer);
         return;
      case 3:
         tickButtonPanel(layer);
         return;
      case 4:
         tickTextInput();
         return;
      case 5:
         tickSelector();
         return;
      case 6:
         scrollRoundTick();
         return;
      case 8:
         tickScreen();
         break;
      default:
         break;
      }
   }

   /**
    * Sends the command to dispatchCommand with the screen id stored when the layer was made.
    */
   private static void runLayerCommand(int layer, int command) {
      runCommand(layerArgs[layer], command);
   }

   private static int getLayerType(int layer) {
      return layerTypes[layer];
   }

   private static int allocateGameLayer() {
      return allocateLayer(1);
   }

   private static void drawGameLayer(Graphics g) {
      SkiJumpGame.drawGame(g);
      SkiJumpGame.drawResults(g);
   }

   private static void tickGameLayer() {
      if(!isTransitioning()) {
         SkiJumpGame.updateJump();
         SkiJumpGame.advanceTick();
      }

   }

   private static boolean activateMenu() {
      openGameMenu();
      return true;
   }

   private static void handleGameKey(int key) {
      SkiJumpGame.handleKeyPress(key);
   }

   /**
    * screenMode is shared, so every loading screen uses the mode of the latest one made.
    */
   private static int allocateScreen(int mode) {
      int layer = allocateLayer(8);
      screenMode = mode;
      return layer;
   }

   /**
    * The bar fills in proportion to commands run since the last one was queued: with 20 queued and
    * 10 run it is 10*102/20 = 51 of 102 pixels.
    */
   private static void drawScreenLayer(Graphics g) {
      int filled = queueLoad > 0?commandsThisFrame * 102 / queueLoad:0;
      if(screenMode == 0) {
         int progress = getFadeProgress();
         fillRectColor(g, 0, 0, 132, 176, 1599956);
         drawTitle(g, null, 0, progress);
         int panelProgress = isFading(8)?getFadeProgress():0;
         drawPanelBackground(g, panelWidth, panelMargin, panelProgress);
         int outerColor = blendColor(1530293, 1599956, progress);
         int innerColor = blendColor(872622, 1599956, progress);
         int fillColor = blendColor(3898062, 1599956, progress);
         int emptyColor = blendColor(411297, 1599956, progress);
         drawFrameBar(g, 15, 88, 102, panelMargin, filled, outerColor, innerColor, fillColor, emptyColor);
      } else if(screenMode == 1) {
         fillRectColor(g, 0, 0, 132, 176, 16777215);
         drawImageAt(ensureImage(0), g, 66, 88, 3);
         drawFrameBar(g, 15, 155, 102, 6, filled, 491968, 7785976, 173033, 16777215);
      }

   }

   /**
    * Runs one queued command per tick and none while a fade runs, so loading starts once the
    * screen has faded in.
    */
   private static void tickScreen() {
      if(!isTransitioning()) {
         processQueue();
      }
   }

   /**
    * Clears the shared menu state; items must be set with setMenuItems before the first draw or
    * tick.
    */
   private static int allocateMenu(int command) {
      menuLabels = null;
      menuValues = null;
      menuIcons = null;
      menuSelected = 0;
      menuScrollTarget = 0;
      menuScrollPos = 0;
      int layer = allocateLayer(2);
      layerArgs[layer] = command;
      return layer;
   }

   private static int menuVisibleCount() {
      return min(visibleRows, menuLabels.length);
   }

   private static void setMenuItems(String[] labels, int[] values) {
      menuLabels = labels;
      menuValues = values;
   }

   private static void setMenuIcons(int[] icons) {
      menuIcons = icons;
   }

   /**
    * Selects index clamped to the items, snaps the eased position onto it and moves the first
    * shown row down until the selection is no lower than the second-to-last visible row.
    */
   private static void scrollMenuTo(int layer, int index) {
      menuSelected = clamp(index, 0, menuValues.length - 1);
      menuScrollTarget = menuSelected << 16;

      while(menuScrollTarget > menuScrollPos + menuVisibleCount() - 2 << 16) {
         ++menuScrollPos;
      }

   }

   private static int selectedIndex() {
      return wrap(menuSelected, 0, menuValues.length);
   }

   private static void setMenuSelection(int index) {
      menuSelected = index;
   }

   /**
    * Selects the item holding value; nothing changes when no item does.
    */
   private static void selectMenuValue(int layer, int value) {
      int index = menuValues.length;

      while(--index >= 0) {
         if(menuValues[index] == value) {
            scrollMenuTo(layer, index);
            break;
         }
      }
   }

   private static void drawMenuLayer(int layer, Graphics g) {
      int progress = getFadeProgress();
      drawScrollList(g, menuLabels, menuIcons, menuScrollPos, menuVisibleCount(), wrap(menuScrollTarget, 0, menuValues.length << 16), progress);
      drawScreenSlot(g, menuValues[wrap(menuSelected, 0, menuValues.length)], 4);
   }

   /**
    * Action 16 confirms only once the scroll has settled, so a press during an eased move is
    * ignored; actions 1 and 2 step the unwrapped selection down or up by one.
    */
   private static void handleMenuKey(int layer, int key) {
      int action;
      if((action = GameCanvas.gameAction(key)) == 16) {
         if(menuScrollDirection() == 0) {
            confirmMenu(layer, 0);
         }
      } else if(action == 1) {
         setMenuSelection(menuSelected - 1);
      } else if(action == 2) {
         setMenuSelection(menuSelected + 1);
      }

   }

   /**
    * Only key 0 runs the selected item's value as a command for the screen stored in layerArgs.
    */
   private static boolean confirmMenu(int layer, int key) {
      if(key == 0) {
         runLayerCommand(layer, menuValues[wrap(menuSelected, 0, menuValues.length)]);
         return true;
      }

      return false;
   }

   /**
    * 1 when the eased position must grow, -1 when it must shrink, 0 when it equals the selection.
    */
   private static int menuScrollDirection() {
      int distance;
      if((distance = menuScrollTarget - (menuSelected << 16)) < 0) {
         return 1;
      } else {
         return distance > 0?-1:0;
      }
   }

   /**
    * Moves the eased position by 10878 (about 1/6 row) per tick and snaps when it lands within one
    * step of the target. From row 2 to 3 it takes 7 ticks: after 6 it is 196340, still short of
    * 196608, and the 7th reaches 207218, inside the snap window. The first shown row then follows
    * so the selection stays in view.
    */
   private static void tickMenuScroll(int layer) {
      if(menuScrollDirection() != 0) {
         if(menuScrollDirection() == 1) {
            if(inRange(menuScrollTarget += 10878, menuSelected << 16, (menuSelected << 16) + 10878)) {
               menuScrollTarget = menuSelected << 16;
            }

            // With one visible row the first shown row simply follows the eased position.
            if(menuVisibleCount() == 1) {
               menuScrollPos = menuScrollTarget >> 16;
               return;
            }

            while(menuScrollTarget > menuScrollPos + menuVisibleCount() - 2 << 16) {
               ++menuScrollPos;
            }
         } else if(menuScrollDirection() == -1) {
            if(inRange(menuScrollTarget -= 10878, (menuSelected << 16) - 10878, menuSelected << 16)) {
               menuScrollTarget = menuSelected << 16;
            }

            if(menuVisibleCount() == 1) {
               menuScrollPos = menuScrollTarget >> 16;
               return;
            }

            // Moving up, the first shown row backs off until the target sits at least one row
            // below it.
            while(menuScrollTarget >> 16 < menuScrollPos + 1) {
               --menuScrollPos;
            }
         }
      }

   }

   /**
    * Starts with no soft-key commands and no sub layer and shows the logo; command is the screen
    * id its buttons report to dispatchCommand.
    */
   private static int allocateButtonPanel(int command) {
      int layer = allocateLayer(3);
      int[] targets = buttonTargets[layer];
      buttonTargets[layer][1] = -1;
      targets[0] = -1;
      subLayerIds[layer] = -1;
      layerArgs[layer] = command;
      panelVisible = true;
      return layer;
   }

   private static void setPanelVisible(boolean visible) {
      panelVisible = visible;
   }

   private static void clearSubLayer(int layer) {
      if(subLayerIds[layer] != -1) {
         releaseLayer(subLayerIds[layer]);
         subLayerIds[layer] = -1;
      }

   }

   /**
    * Paints the whole background, then the logo, the soft-key strip, the sub layer and the two
    * soft-key icons in that order.
    */
   private static void drawButtonPanel(int layer, Graphics g) {
      fillRectColor(g, 0, 0, 132, 176, 1599956);
      if(panelVisible) {
         drawLogo(g);
      }

      int progress = isFading(8)?getFadeProgress():0;
      drawPanelBackground(g, panelWidth, panelMargin, progress);
      if(subLayerIds[layer] != -1) {
         drawLayer(subLayerIds[layer], g);
      }

      if(buttonTargets[layer][0] != -1) {
         drawScreenSlot(g, buttonTargets[layer][0], 4);
      }

      if(buttonTargets[layer][1] != -1) {
         drawScreenSlot(g, buttonTargets[layer][1], 8);
      }

   }

   /**
    * Fire presses the left soft key when there is no sub layer or it is of type 5 or above, so
    * those sub layers never see fire; menus and text input get every key.
    */
   private static void handleButtonKey(int layer, int key) {
      if(!isTransitioning()) {
         if(GameCanvas.gameAction(key) == 16 && (subLayerIds[layer] == -1 || getLayerType(subLayerIds[layer]) >= 5)) {
            handleButtonPress(layer, 0);
         } else if(subLayerIds[layer] != -1) {
            dispatchLayerKey(subLayerIds[layer], key);
         }
      }

   }

   private static void tickButtonPanel(int layer) {
      if(subLayerIds[layer] != -1) {
         tickLayer(subLayerIds[layer]);
      }

   }

   /**
    * The sub layer gets the press first; if it does not use it, the panel runs its command for
    * that key, 0 left and 1 right. Always reports the press as used.
    */
   private static boolean handleButtonPress(int layer, int key) {
      if(!isTransitioning()) {
         if(subLayerIds[layer] != -1 && layerHandlesPress(subLayerIds[layer], key)) {
            return true;
         }

         if(buttonTargets[layer][key] != -1) {
            runLayerCommand(layer, buttonTargets[layer][key]);
         }
      }

      return true;
   }

   private static void setButtonCommand(int layer, int button, int command) {
      buttonTargets[layer][button] = command;
   }

   /**
    * Any earlier sub layer is released so its slot becomes free again.
    */
   private static void setSubLayer(int layer, int subLayer) {
      if(subLayerIds[layer] != -1) {
         releaseLayer(subLayerIds[layer]);
         subLayerIds[layer] = -1;
      }

      subLayerIds[layer] = subLayer;
   }

   /**
    * Text page state is shared; only one page can be shown at a time.
    */
   private static int allocateTextPage(String title, int[] jumpers, boolean finalResult) {
      int layer = allocateLayer(9);
      textPageTitle = title;
      textPageJumpers = jumpers;
      textPageFinal = finalResult;
      return layer;
   }

   /**
    * Splits the body into equal rows, one per jumper, with the row's cell (0, 1, 2 and so on) from
    * grid 10 or 9 left of the centred name; the icons vanish past half the fade.
    */
   private static void drawTextPage(Graphics g) {
      int font = ensureFont(25);
      int grid = ensureGrid(textPageFinal?10:9);
      int progress = getFadeProgress();
      int lineColor = tintColor(477872, progress);
      drawTitle(g, textPageTitle, 0, progress);
      int y = bodyTop;
      drawBodyBand(g, 0, y, 132, bodyHeightTop, progress);
      g.setColor(lineColor);
      g.drawLine(0, y, 131, y);
      int count = textPageJumpers.length;
      int rowHeight = bodyHeightTop / count;
      int iconOffset = (rowHeight - getCellHeight(grid)) / 2;

      for(int row = 0; row < count; ++row) {
         String name = SkiJumpGame.getRivalName(textPageJumpers[row]);
         int x = (132 - measureString(font, name)) / 2;
         if(progress < 32768) {
            drawGridCell(grid, g, row, x - 3 * getCellWidth(grid) / 2, y + iconOffset);
         }

         g.setColor(tintColor(16777215, progress));
         drawString(font, g, name, x, y + rowHeight / 2, 6);
         y += rowHeight;
         g.setColor(lineColor);
         g.drawLine(0, y, 131, y);
      }

   }

   /**
    * hills are hill indexes for SkiJumpGame; selectHill must run before the first draw to fill the
    * texts.
    */
   private static int allocateHillPicker(int[] hills, String format, int mode, boolean browsable) {
      hillPickerIndexes = hills;
      hillPickerWrap = browsable;
      hillPickerFormat = format;
      hillPickerTarget = 0;
      hillPickerMode = mode;
      return allocateLayer(7);
   }

   private static void setHillTarget(int target) {
      hillPickerTarget = target;
   }

   /**
    * Two halves of the body: the hill name and size line centred in the upper one, the mode line
    * and optional detail in the lower one.
    */
   private static void drawHillPicker(Graphics g) {
      int font;
      int fontHeight = getFontHeight(font = ensureFont(25));
      int progress = getFadeProgress();
      drawTitle(g, hillPickerTitle, 0, progress);
      int y = bodyTop;
      drawBodyBand(g, 0, y, 132, bodyHeightTop, progress);
      g.setColor(tintColor(477872, progress));
      g.drawLine(0, y, 131, y);
      g.drawLine(0, y + bodyHeightTop / 2, 131, y + bodyHeightTop / 2);
      g.drawLine(0, y + bodyHeightTop, 131, y + bodyHeightTop);
      y += 4;
      int half;
      int textY = y + ((half = listHeight / 2) - 2 * fontHeight) / 2;
      g.setColor(tintColor(16777215, progress));
      drawString(font, g, SkiJumpGame.getHillName(hillPickerIndexes[hillPickerSelected]), 66, textY, 17);
      drawString(font, g, hillPickerInfo, 66, textY + fontHeight, 17);
      int lowerTop = bodyTop + 4 + half;
      boolean hasDetail = hillPickerDetail != null;
      int lineY = lowerTop + (half - fontHeight * (hasDetail?2:1)) / 2;
      drawString(font, g, hillPickerLine, 66, lineY, 17);
      int detailY = lineY + fontHeight;
      if(hasDetail) {
         drawString(font, g, hillPickerDetail, 66, detailY, 17);
      }

   }

   /**
    * Builds all texts for the chosen entry: mode 0 shows the record and its holder, mode 1 and
    * other modes a line with hillPickerTarget. The title fills %1 with the 1-based position and %2
    * with the count, e.g. 3 and 10 for the third of ten.
    */
   private static void selectHill(int index) {
      hillPickerSelected = index;
      int hill = hillPickerIndexes[index];
      hillPickerInfo = formatOne("Punkt K: %1m", toFixedString(SkiJumpGame.getHillSize(hill), 0));
      hillPickerDetail = null;
      if(hillPickerMode == 0) {
         hillPickerLine = formatOne("Rekord: %1m", toFixedString(SkiJumpGame.getHillRecordValue(hill), 0));
         hillPickerDetail = SkiJumpGame.getHillRecordName(hill);
      } else if(hillPickerMode == 1) {
         hillPickerLine = formatOne("Cel: %1m", toFixedString(hillPickerTarget, 0));
      } else {
         hillPickerLine = formatOne("WhiteJack: %1m", toFixedString(hillPickerTarget, 0));
      }

      hillPickerTitle = formatPlaceholders(hillPickerFormat, new String[]{Integer.toString(hillPickerSelected + 1), Integer.toString(hillPickerIndexes.length)});
      if(hillPickerWrap) {
         hillPickerTitle = (new StringBuffer()).append("< ").append(hillPickerTitle).append(" >").toString();
      }

   }

   /**
    * Only a browsable picker reacts: actions 4 and 8 step back and forward, wrapping at both ends.
    */
   private static void handleHillPickerKey(int layer, int key) {
      if(hillPickerWrap) {
         int action;
         if((action = GameCanvas.gameAction(key)) == 4) {
            selectHill(wrap(hillPickerSelected - 1, 0, hillPickerIndexes.length));
         } else if(action == 8) {
            selectHill(wrap(hillPickerSelected + 1, 0, hillPickerIndexes.length));
         }
      }

   }

   private static void clearRoundState() {
      roundColumnAlign = null;
      roundColumnStart = null;
      roundColumnWidths = null;
      roundColumnTitles = null;
      roundCells = null;
      roundRowStyles = null;
   }

   /**
    * roundRowsVisible is how many rows fit below the header row, e.g. listHeight 128 and a row
    * height of 13 give (128 - 1 - 13)/13 = 8.
    */
   private static int allocateRoundTable(String title, int columns) {
      roundTitle = title;
      roundAlignRight = 1;
      roundColumns = columns;
      roundRows = 0;
      roundSplit = 0;
      roundColumnStart = new int[columns];
      roundColumnWidths = new int[columns];
      roundColumnAlign = new int[columns];
      roundColumnTitles = new String[columns];
      roundRowHeight = getFontHeight(ensureFont(25)) + 1;
      roundRowsVisible = (listHeight - 1 - roundRowHeight) / roundRowHeight;
      roundDirty = true;
      return allocateLayer(6);
   }

   private static void setupRoundRows(int rows) {
      setupRoundTable(rows, rows + 1);
   }

   /**
    * split is the first row of the lower group; when it equals the row count it moves one further
    * so no split line is drawn under the last row. Must follow allocateRoundTable, which sets the
    * column count.
    */
   private static void setupRoundTable(int rows, int split) {
      roundRows = rows;
      roundSplit = split;
      if(rows == split) {
         ++roundSplit;
      }

      roundCells = new String[rows][roundColumns];
      roundRowStyles = new int[rows];
   }

   private static void setRoundCell(int row, int column, String text) {
      roundCells[row][column] = text;
      roundDirty = true;
   }

   private static void setRoundFlag(int row, int style) {
      roundRowStyles[row] = style;
   }

   private static void setRoundColumn(int column, String title, int align) {
      roundColumnAlign[column] = align;
      roundColumnTitles[column] = title;
   }

   /**
    * Each column is 4 pixels wider than its widest text, title included, and the spare width up to
    * roundTableWidth (117 when a rail is needed, else 124) is handed out. With roundAlignRight at
    * 1, as allocateRoundTable sets it, the odd columns get it; with 3 columns column 1 gets all,
    * e.g. widths 20, 50, 30 become 20, 74, 30.
    */
   private static final void layoutRoundTable() {
      roundTableWidth = roundRows > roundRowsVisible?117:124;
      int font = ensureFont(25);

      for(int column = 0; column < roundColumns; ++column) {
         roundColumnWidths[column] = 4 + measureString(font, roundColumnTitles[column]);

         for(int row = 0; row < roundRows; ++row) {
            if(roundCells[row][column] != null) {
               roundColumnWidths[column] = Math.max(roundColumnWidths[column], 4 + measureString(font, roundCells[row][column]));
            }
         }
      }

      if(roundColumns > 1) {
         int total = 0;
         int column = roundColumns;

         while(--column >= 0) {
            total += roundColumnWidths[column];
         }

         if(roundAlignRight == 0) {
            int extra = (roundTableWidth - total) / roundColumns;
            column = roundColumns;

            while(--column >= 0) {
               roundColumnWidths[column] += extra;
            }
         } else {
            int extra = (roundTableWidth - total) / (roundColumns / 2 % 2);

            for(column = 1; column < roundColumns; column += 2) {
               roundColumnWidths[column] += extra;
            }
         }
      }

      roundColumnStart[0] = 0;

      for(int column = 1; column < roundColumns; ++column) {
         roundColumnStart[column] = roundColumnStart[column - 1] + roundColumnWidths[column - 1];
      }

      roundDirty = false;
   }

   /**
    * RIGHT alignment (8) places the text 2 pixels in from the right edge, anything else 2 pixels
    * in from the left.
    */
   private static final void drawBarText(Graphics g, String text, int x, int y, int width, int align, int font, int color) {
      int textX;
      int anchor;
      if((align & 8) != 0) {
         textX = x + width - 2;
         anchor = 24;
      } else {
         textX = x + 2;
         anchor = 20;
      }

      g.setColor(color);
      drawString(font, g, text, textX, y, anchor);
   }

   /**
    * Draws the visible rows with stripes alternating by row and column, each followed by a 1-pixel
    * line; the line under row roundSplit - 1 uses its own colour to mark the split.
    */
   private static final void drawRoundRows(Graphics g, int x, int y, int progress) {
      int font = ensureFont(25);
      int first = roundScroll;
      int last = Math.min(roundRows, roundScroll + roundRowsVisible);
      int rowHeight = getFontHeight(font);

      for(int row = first; row < last; ++row) {
         int phase = computeAnimPhase(row - first, progress, roundRowsVisible);
         int lower = row < roundSplit?0:1;
         int stripe = row % 2 << 1;
         int textColor;
         // colours with alpha bits pulse
         if(((textColor = roundRowColors[roundRowStyles[row] + lower * 3]) & -16777216) != 0) {
            // A triangle wave over 12 ticks: at roundTick 3, |6 - 12| = 6 gives half the blend
            // (32768), at tick 0 the full 65536. MIDP setColor ignores the top byte, so the alpha
            // bits only act as the flag.
            textColor = blendColor(textColor, 611517, Math.abs(2 * roundTick % 24 - 12) * 65536 / 12);
         }

         for(int column = 0; column < roundColumns; ++column) {
            g.setColor(tintColor(roundStripeColors[stripe + column % 2], phase));
            int cellX = x + roundColumnStart[column];
            int cellWidth = roundColumnWidths[column];
            g.fillRect(cellX, y, cellWidth, rowHeight);
            if(roundCells[row][column] != null) {
               drawBarText(g, roundCells[row][column], cellX, y, cellWidth, roundColumnAlign[column], font, tintColor(textColor, phase));
            }
         }

         y += rowHeight;
         int lineColor = row == roundSplit - 1?11151182:roundTintColors[row % 2 + (lower << 1)];
         fillRectColor(g, x, y, roundTableWidth, 1, tintColor(lineColor, phase));
         ++y;
      }

   }

   /**
    * Lays out the columns again only after a cell changed, centres header and rows in the list
    * area, and adds a rail when not all rows fit, its thumb spanning the shown rows as a share of
    * all rows.
    */
   private static void drawRoundTable(int layer, Graphics g) {
      int font = ensureFont(25);
      if(roundDirty) {
         layoutRoundTable();
      }

      int progress = getFadeProgress();
      int y = bodyTop + 4 + 1 + (listHeight - 1 - roundRowHeight - min(roundRows, roundRowsVisible) * roundRowHeight) / 2;
      if(roundTitle != null) {
         drawTitle(g, roundTitle, 0, progress);
      }

      int white = tintColor(16777215, progress);

      for(int column = 0; column < roundColumns; ++column) {
         int cellX = 4 + roundColumnStart[column];
         int cellWidth = roundColumnWidths[column];
         g.setColor(tintColor(column % 2 == 0?410269:343445, progress));
         g.fillRect(cellX, y, cellWidth, roundRowHeight);
         drawBarText(g, roundColumnTitles[column], cellX, y, roundColumnWidths[column], roundColumnAlign[column], font, white);
      }

      fillRectColor(g, 4, y - 1, roundTableWidth, 1, tintColor(610742, progress));
      int rowsY = y + roundRowHeight;
      fillRectColor(g, 4, rowsY - 1, roundTableWidth, 1, tintColor(340855, progress));
      ++rowsY;
      drawRoundRows(g, 4, rowsY, progress);
      if(roundRows > roundRowsVisible) {
         int thumbTop = roundScroll * roundRowsVisible * roundRowHeight / roundRows;
         int thumbBottom = (roundScroll + roundRowsVisible) * roundRowsVisible * roundRowHeight / roundRows;
         drawSideRail(g, rowsY, roundRowsVisible * roundRowHeight, thumbTop, thumbBottom, progress);
      }

   }

   private static void scrollRoundTo(int row) {
      roundScroll = clamp(row, 0, Math.max(roundRows - roundRowsVisible, 0));
   }

   /**
    * Allows a lower limit than scrollRoundTo, rows minus 1.5 pages: with 20 rows and 8 visible the
    * first shown row is at most 8 instead of 12.
    */
   private static void scrollRoundToPage(int row) {
      roundScroll = clamp(row, 0, Math.max(roundRows - 3 * roundRowsVisible / 2, 0));
   }

   /**
    * Scrolls one row per tick while action 1 or 2 is held, as GameCanvas.lastAction reports, and
    * advances the pulse tick.
    */
   private static void scrollRoundTick() {
      ++roundTick;
      int action = GameCanvas.lastAction;
      int step = 0;
      if(action == 1) {
         step = -1;
      } else if(action == 2) {
         step = 1;
      }

      roundScroll = clamp(roundScroll + step, 0, Math.max(roundRows - roundRowsVisible, 0));
   }

   private static void clearSelectorState() {
      selectorLabels = null;
      selectorValues = null;
      selectorTitle = null;
      clearMessageLines();
   }

   private static int allocateSelector(String[] labels, String[] pages, String title) {
      return allocateSelector(labels, pages, title, 4);
   }

   /**
    * labels name the pages for tabs (null or a single label means none), pages holds the texts,
    * and align 4 draws left-aligned while anything else centres.
    */
   private static int allocateSelector(String[] labels, String[] pages, String title, int align) {
      int layer = allocateLayer(5);
      selectorLabels = labels;
      selectorValues = pages;
      selectorTitle = null;
      selectorAlign = align;
      selectorTitle = title;
      setSelectorIndex(0);
      return layer;
   }

   /**
    * Lays out the page at full width 124; if it is taller than the box, it is laid out again at
    * 117 to leave room for the rail. The scroll resets, and the box loses one line of height when
    * tabs are shown.
    */
   private static void setSelectorIndex(int index) {
      boolean tabbed = selectorLabels != null && selectorLabels.length > 1;
      selectorIndex = index;
      selectorPos = 0;
      selectorTarget = 0;
      int fontHeight = getFontHeight(ensureFont(25));
      int height = (selectorTitle != null?listHeight:listAreaHeight) - (tabbed?fontHeight:0);
      setMessageText(selectorValues[index], 124, height, selectorAlign);
      selectorScrollable = getVisibleScroll() < getMaxScroll();
      if(selectorScrollable) {
         setMessageText(selectorValues[index], 117, height, selectorAlign);
      }

   }

   /**
    * Without a title the text sits in the lower area under the logo; with tabs the band fills the
    * whole area, otherwise it is sized to the text and centred.
    */
   private static void drawSelectorLayer(Graphics g) {
      boolean tabbed;
      int tabHeight = (tabbed = selectorLabels != null && selectorLabels.length > 1)?getFontHeight(messageFont):0;
      int progress = getFadeProgress();
      int top = footerTop;
      int height = messageHeight + tabHeight + 8;
      int areaHeight = bodyHeightBottom;
      if(selectorTitle != null) {
         drawTitle(g, selectorTitle, 0, progress);
         top = bodyTop;
         areaHeight = bodyHeightTop;
      }

      if(tabbed) {
         if(selectorTitle != null) {
            height = bodyHeightTop;
         } else {
            height = bodyHeightBottom;
         }
      }

      int y = top + (areaHeight - height) / 2;
      drawBodyBand(g, 0, y, 132, height, progress);
      y += 4;
      g.setColor(tintColor(8956637, progress));
      if(tabbed) {
         String tab = (new StringBuffer()).append("< ").append(selectorLabels[selectorIndex]).append(" ").append(selectorIndex + 1).append("/").append(selectorLabels.length).append(" >").toString();
         drawString(messageFont, g, tab, 66, y, 17);
         y += tabHeight;
      }

      g.setColor(tintColor(16777215, progress));
      setScrollOffset(selectorPos);
      drawMessage(g, 4, y);
      if(selectorScrollable) {
         int thumbTop = selectorTarget * messageHeight / getMaxScroll();
         int thumbBottom = (selectorTarget + getVisibleScroll()) * messageHeight / getMaxScroll();
         drawSideRail(g, y, messageHeight, thumbTop, thumbBottom, progress);
      }

      if(tabbed) {
         drawScreenSlot(g, 14, 4);
      }

   }

   /**
    * A new line of scroll is taken only after the previous move ended; the position then eases
    * 16384 per tick, so one line takes 4 ticks. The limit is text height minus box height in
    * lines, e.g. 10 lines with 8 visible allow 2 (131072).
    */
   private static void tickSelector() {
      if(selectorScrollable && selectorPos == selectorTarget) {
         int limit = getMaxScroll() - getVisibleScroll();
         if(GameCanvas.lastAction == 1) {
            selectorTarget = clamp(selectorTarget - 65536, 0, limit);
         } else if(GameCanvas.lastAction == 2) {
            selectorTarget = clamp(selectorTarget + 65536, 0, limit);
         }
      }

      if(selectorPos < selectorTarget) {
         selectorPos = min(selectorPos + 16384, selectorTarget);
      } else if(selectorPos > selectorTarget) {
         selectorPos = max(selectorPos - 16384, selectorTarget);
      }

   }

   /**
    * Tabs change with actions 4 (back) and 8 or 16 (forward), wrapping at both ends; without tabs
    * keys do nothing.
    */
   private static void handleSelectorKey(int layer, int key) {
      int action = GameCanvas.gameAction(key);
      if(selectorLabels != null && selectorLabels.length > 1) {
         if(action == 4) {
            setSelectorIndex(wrap(selectorIndex - 1, 0, selectorValues.length));
         } else if(action == 8 || action == 16) {
            setSelectorIndex(wrap(selectorIndex + 1, 0, selectorValues.length));
         }
      }

   }

   /**
    * Key 0 turns to the next tab when there are tabs; otherwise the press is left to the panel.
    */
   private static boolean handleSelectorPress(int layer, int key) {
      if(key == 0 && selectorLabels != null && selectorLabels.length > 1) {
         setSelectorIndex(wrap(selectorIndex + 1, 0, selectorValues.length));
         return true;
      }

      return false;
   }

   /**
    * The cursor starts at the end of the given text so the first digit appends; confirmCommand
    * goes to command's screen when the text is confirmed.
    */
   private static int allocateTextInput(int maxLength, String title, String text, int command, int confirmCommand) {
      int layer = allocateLayer(4);
      inputMaxLen = maxLength;
      inputTitle = title;
      inputBuffer = new StringBuffer(text);
      inputCursor = inputBuffer.length();
      inputBlink = 0;
      inputCommand = confirmCommand;
      layerArgs[layer] = command;
      return layer;
   }

   /**
    * The box is sized for maxLength 'W' glyphs; the cursor block covers the character it is on, or
    * a space width at the end, and the soft-key icons show only when there is text.
    */
   private static void drawTextInputLayer(int layer, Graphics g) {
      int font;
      int fontHeight = getFontHeight(font = ensureFont(25));
      int height = 2 * fontHeight + 20;
      int y = footerTop + (listAreaHeight - height) / 2;
      int progress = isFading(1)?getFadeProgress():0;
      drawBodyBand(g, 0, y, 132, height, progress);
      y += 4;
      g.setColor(tintColor(16777215, progress));
      drawString(font, g, inputTitle, 66, y, 17);
      int boxY = y + (fontHeight + 4);
      int boxWidth = inputMaxLen * charWidth(font, 'W') + 8;
      fillRectColor(g, 66 - boxWidth / 2, boxY, boxWidth, fontHeight + 8, tintColor(544694, progress));
      g.setColor(tintColor(3500727, progress));
      g.drawRect(66 - boxWidth / 2, boxY, boxWidth, fontHeight + 8);
      boxY += 4;
      String text = getInputText();
      int textX = (132 - measureString(font, text)) / 2;
      g.setColor(tintColor(16777215, progress));
      drawString(font, g, text, textX, boxY, 20);
      int cursor = inputCursor;
      int cursorWidth = charWidth(font, cursor < text.length()?text.charAt(cursor):' ') + 1;
      int cursorX = textX + measureString(font, text.substring(0, cursor));
      if(isCursorVisible()) {
         fillRectColor(g, cursorX, boxY, cursorWidth, getFontHeight(font), tintColor(16777215, progress));
      }

      if(getInputText().length() > 0) {
         drawScreenSlot(g, 12, 4);
         drawScreenSlot(g, 18, 8);
      }

   }

   private static String getInputText() {
      return inputBuffer.toString();
   }

   /**
    * Multi-tap entry: at the end a digit appends its first letter and the cursor stays on it; the
    * same digit again cycles that letter, and a digit whose letters lack it appends a new letter
    * and moves onto it. Example: '2' gives "A", '2' again "B", then '3' gives "BD" with the cursor
    * on 'D'. Nothing is appended past maxLength.
    */
   private static final void appendInputChar(int key) {
      int digit = key - 48;
      if(inputCursor >= inputBuffer.length()) {
         if(inputBuffer.length() < inputMaxLen) {
            inputBuffer.append(keypadLetters[digit].charAt(0));
         }

      } else {
         for(int index = 0; index < keypadLetters[digit].length(); ++index) {
            if(keypadLetters[digit].charAt(index) == inputBuffer.charAt(inputCursor)) {
               inputBuffer.setCharAt(inputCursor, keypadLetters[digit].charAt(wrap(index + 1, 0, keypadLetters[digit].length())));
               return;
            }
         }

         if(inputBuffer.length() < inputMaxLen) {
            inputBuffer.append(keypadLetters[digit].charAt(0));
         }

         moveTextCursor();
      }
   }

   /**
    * Only key codes of '0' to '9' count, and each resets the idle count that commits the letter.
    */
   private static void handleDigitKey(int key) {
      if(key >= 48 && key <= 57) {
         appendInputChar(key);
         inputBlink = 0;
      }

   }

   /**
    * Key 0 confirms non-empty text and key 1 deletes; every press counts as used.
    */
   private static boolean handleTextInputAction(int layer, int key) {
      if(key == 0) {
         if(getInputText().length() > 0) {
            runLayerCommand(layer, inputCommand);
         }
      } else if(key == 1) {
         backspaceInput();
      }

      return true;
   }

   /**
    * After 12 ticks without a digit the cursor moves past the pending letter, so the same digit
    * then starts a new letter.
    */
   private static void tickTextInput() {
      ++frameCounter;
      if(++inputBlink > 12) {
         moveTextCursor();
      }

   }

   /**
    * Removes the pending letter under the cursor, or the last letter when the cursor is at the
    * end: "BD" with the cursor on 'D' becomes "B". An empty buffer stays empty.
    */
   private static final void backspaceInput() {
      if(inputCursor >= inputBuffer.length()) {
         inputCursor = Math.max(inputCursor - 1, 0);
      }

      inputBuffer.setLength(inputCursor);
   }

   private static final void moveTextCursor() {
      if(inputCursor < inputBuffer.length()) {
         ++inputCursor;
      }

   }

   /**
    * On for 4 counts, off for 4.
    */
   private static final boolean isCursorVisible() {
      return (frameCounter >> 2 & 1) != 0;
   }

   /**
    * Interpolates each RGB channel by t in 16.16 and keeps the top byte of from: t 0 returns from,
    * 65536 returns to, 32768 the midpoint.
    */
   public static final int blendColor(int from, int to, int t) {
      return from & -16777216 | lerp((from & 16711680) >> 16, (to & 16711680) >> 16, t) << 16 | lerp((from & 65280) >> 8, (to & 65280) >> 8, t) << 8 | lerp(from & 255, to & 255, t);
   }

   /**
    * Starts a 12-tick fade-out; when it ends, stepFade runs command for screen, which is how most
    * choices reach their next screen after the old one has faded.
    */
   public static final void startScreenFade(int screen, int command, int mask) {
      fadeMask = mask;
      fadeScreen = screen;
      fadeCommand = command;
      fadeDuration = 12;
      fadeLeft = 12;
      fadeMode = 2;
   }

   /**
    * A zero mask cancels any fade so the layer shows at once.
    */
   private static void startFadeIn(int mask, int duration) {
      if(mask != 0) {
         fadeMask = mask;
         fadeDuration = duration;
         fadeLeft = duration;
         fadeMode = 1;
      } else {
         fadeMask = mask;
         fadeDuration = 0;
         fadeLeft = 0;
         fadeMode = 0;
      }

   }

   /**
    * True during any fade; input and the game update wait meanwhile.
    */
   private static boolean isTransitioning() {
      return fadeLeft > 0;
   }

   public static final boolean isFading(int flag) {
      return fadeLeft > 0 && (fadeMask & flag) != 0;
   }

   /**
    * 0 means fully shown and 65536 fully faded to the background, in both directions: a 12-tick
    * fade-in starts at 65536 and falls by about 5461 each tick, while a fade-out rises from 0.
    */
   public static final int getFadeProgress() {
      if(fadeMode == 1) {
         return fadeLeft * 65536 / fadeDuration;
      } else {
         return fadeMode == 2?(fadeDuration - fadeLeft) * 65536 / fadeDuration:0;
      }
   }

   /**
    * fadeMode is cleared before the command runs, so the command may start a new fade.
    */
   private static void stepFade() {
      if(fadeMode != 0 && --fadeLeft == 0) {
         if(fadeMode == 2) {
            fadeMode = 0;
            runCommand(fadeScreen, fadeCommand);
         } else {
            fadeMode = 0;
         }
      }

   }

   /**
    * Covers the screen with 8 by 8 blocks that grow with progress, faster toward the bottom right:
    * the scale is progress times 1 + 2*row*col/64, capped at full. At progress 32768, block (0, 0)
    * is half size while (7, 7) gives 82944, capped to full.
    */
   private static void drawFadeGrid(Graphics g) {
      if((fadeMask & 32) != 0) {
         int progress = getFadeProgress();
         g.setColor(blendColor(16777215, 1599956, progress));

         for(int row = 0; row < 8; ++row) {
            for(int column = 0; column < 8; ++column) {
               int x = column * 132 / 8;
               int y = row * 176 / 8;
               int width = (column + 1) * 132 / 8 - x;
               int height = (row + 1) * 176 / 8 - y;
               int scale = min(progress + 2 * progress * (row * column) / 64, 65536);
               g.fillRect(x, y, width * scale / 65536, height * scale / 65536);
            }
         }
      }

   }

   /**
    * Points the tilemap at SkiJumpGame's terrain with grid 5 as tileset and shows the game layer.
    */
   public static final void showMainMenu(int mask) {
      setTilemap(SkiJumpGame.terrainWidth, SkiJumpGame.terrainHeight, ensureGrid(5), SkiJumpGame.terrainData, 132, 176);
      showLayer(allocateGameLayer(), mask);
   }

   /**
    * The panel's right soft key sends 11, which screen 21 treats like choosing to resume.
    */
   private static void showGameMenu(int mask) {
      String[] labels = {"Wznów", "Opcje", "Pomoc", "Główne Menu"};
      int panel = allocateButtonPanel(21);
      gameMenuId = allocateMenu(21);
      setMenuItems(labels, gameMenuIds);
      scrollMenuTo(gameMenuId, gameMenuSel);
      setSubLayer(panel, gameMenuId);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, mask);
   }

   /**
    * A text page of the given jumpers; the left soft key sends 14 to screen 16.
    */
   public static final void showPodium(int[] jumpers) {
      int panel = allocateButtonPanel(16);
      setPanelVisible(false);
      setSubLayer(panel, allocateTextPage("Podium", jumpers, false));
      setButtonCommand(panel, 0, 14);
      showLayer(panel, 1);
   }

   public static final void showFinalResult(int[] jumpers) {
      int panel = allocateButtonPanel(17);
      setPanelVisible(false);
      setSubLayer(panel, allocateTextPage("Wynik końcowy", jumpers, true));
      setButtonCommand(panel, 0, 14);
      showLayer(panel, 1);
   }

   /**
    * Leaves out the entry with value 0 when no game is saved; the count is lowered first so the
    * arrays fit exactly.
    */
   private static void showTopMenu(int mask) {
      String[] labels = {"Wznów", "Nowa gra", "Wyniki", "Rekordy", "Opcje", "Pomoc", "O programie", "Wyjście"};
      int visibleCount = topMenuIds.length;
      if(!hasSavedGame()) {
         --visibleCount;
      }

      String[] filtered = new String[visibleCount];
      int[] filteredValues = new int[visibleCount];
      int index = 0;

      for(int item = 0; item < labels.length; ++item) {
         if(topMenuIds[item] != 0 || hasSavedGame()) {
            filtered[index] = labels[item];
            filteredValues[index] = topMenuIds[item];
            ++index;
         }
      }

      int panel = allocateButtonPanel(1);
      topMenuId = allocateMenu(1);
      setMenuItems(filtered, filteredValues);
      scrollMenuTo(topMenuId, topMenuSel);
      setSubLayer(panel, topMenuId);
      setButtonCommand(panel, 1, 17);
      showLayer(panel, mask);
   }

   private static final String onOffLabel(boolean on) {
      return on?"wł.":"wył.";
   }

   /**
    * The loop walks both arrays from the end, so labels keep their order and pair with optionIds
    * 21 and 24.
    */
   private static final void buildAudioOptions() {
      String[] options = new String[]{formatOne("Dźwięk: %1", onOffLabel(isSoundOn)), formatOne("Wibra: %1", isVibrateOn?"wł.":"wył.")};
      int count = options.length;
      String[] visibleLabels = new String[count];
      int[] visibleIds = new int[count];
      int index = options.length;

      while(--index >= 0) {
         --count;
         visibleLabels[count] = options[index];
         visibleIds[count] = optionIds[index];
      }

      setMenuItems(visibleLabels, visibleIds);
   }

   private static void showSoundMenu(int mask) {
      int panel = allocateButtonPanel(2);
      soundMenuId = allocateMenu(2);
      buildAudioOptions();
      scrollMenuTo(soundMenuId, soundMenuSel);
      setSubLayer(panel, soundMenuId);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, mask);
   }

   /**
    * Nine tabbed help pages with key placeholders filled in by keyLabels; command is the screen to
    * report to, 3 from the top menu and 23 from the game menu.
    */
   private static void showHelpTopics(int command) {
      int panel = allocateButtonPanel(command);
      setPanelVisible(false);
      String[] labels = {"Sterowanie", "Fazy lotu", "Porady", "Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"};
      String[] bodies = {keyLabels("%L - lewo;\n%R - prawo;\n%F - odbicie i wybicie;\n%A - menu rozgrywki"), keyLabels("ODBICIE Z BELKI\n\nMasz 5 sekund na start (klawisz %F).\n\nWYBICIE Z PROGU\n\nWybij się (klawisz %F) jak najbliżej końca rozbiegu.\nIm bliżej progu się wybijesz, tym dalej skoczysz.\n\nLOT\n\nSteruj sylwetką skoczka (klawisze %R, %L). Utrzymaj punkt na wskaźniku (u góry ekranu) jak najbliżej środka by uzyskać wysokie noty za styl.\n\nLĄDOWANIE\n\nW chwili zetknięcia z ziemią punkt na wskaźniku musi znajdować się blisko środka."), keyLabels("Na starcie poczekaj na korzystny wiatr. Najlepszy to taki, który wiele od przodu z dołu, najgorszy to ten co wieje skoczkowi w plecy. Wiatr może znacznie wpłynąć na odległość twego skoku.\n\nWyczekaj z wybiciem do ostatniej chwili by uzyskać najwyższą prędkość na początku lotu."), keyLabels("Dwadzieścia konkursów, z których każdy składa się z eliminacji oraz dwóch rund.\nEliminacje przechodzi 25 a I. rundę 15 najlepszych zawodników.\n\nZwycięzcą całego pucharu jest skoczek, który zdobył na wszystkich skoczniach łącznie największą liczbę punktów."), keyLabels("Turniej Czterech Skoczni składa się z czterech konkursów. Różni się od pucharu tym, że w I. rundzie skoczkowie skaczą parami. Do II rundy przechodzą zwycięzcy par oraz trzech przegranych o najlepszym wyniku."), keyLabels("Dwa konkursy na wielkich skoczniach. Po I. rundzie pierwszego z nich nikt już nie odpada z konkursów. W drugim konkursie skaczą tylko skoczkowie którzy zakwalifikowali się do II. rundy w pierwszym konkursie."), keyLabels("Turniej składa się z 6 kolejnych skoków oddanych na tej samej skoczni. Po każdym odpada zawodnik z najsłabszym wynikiem."), keyLabels("Podczas trzech kolejnych skoków zawodnik powinien osiągnąć łączną odległość skoków jak najbliższą zadanej wartości, nazywanej WhiteJack. Przekroczenie tej wartości powoduje spadek na dno tabeli."), keyLabels("Podczas trzech kolejnych skoków należy skoczyć na odległość jak najbliższą zadanej wartości, zwanej celem. Wygrywa ten skoczek, który w jednej z trzech prób osiągnął odległość najbardziej zbliżoną do celu.")};
      setSubLayer(panel, allocateSelector(labels, bodies, "Pomoc"));
      setButtonCommand(panel, 1, 11);
      showLayer(panel, 1);
   }

   /**
    * The top three scores of one mode in a 3-column table; the panel's screen id 25 + mode lets
    * dispatchCommand step on to the next mode.
    */
   private static void showHillRanking(int mask, int mode) {
      int panel = allocateButtonPanel(25 + mode);
      setPanelVisible(false);
      int table = allocateRoundTable(tourName(mode), 3);
      setRoundColumn(0, "Poz.", 8);
      setRoundColumn(1, "Skoczek", 4);
      setRoundColumn(2, SkiJumpGame.getUnitName(mode), 8);
      setupRoundRows(3);

      for(int rank = 0; rank < 3; ++rank) {
         setRoundCell(rank, 0, padLeft(Integer.toString(rank + 1), 2, '0'));
         setRoundCell(rank, 1, SkiJumpGame.getScoreName(mode, rank));
         setRoundCell(rank, 2, toFixedString(SkiJumpGame.getScoreValue(mode, rank), 1));
      }

      scrollRoundTo(0);
      setSubLayer(panel, table);
      setButtonCommand(panel, 0, 14);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, mask);
   }

   /**
    * Browsable hill picker in mode 0, showing each hill's record; back returns to the top menu via
    * screen 12.
    */
   private static void showHillSelect() {
      int panel = allocateButtonPanel(12);
      setPanelVisible(false);
      hillPickerId = allocateHillPicker(SkiJumpGame.createHillIndexes(), "Skocznia %1/%2", 0, true);
      setSubLayer(panel, hillPickerId);
      selectHill(0);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, 1);
   }

   /**
    * Rebuilds the player setup items: Start (value 2), the player count (300) and one entry per
    * player (301 and up) with the player's country cell as icon, -1 meaning none.
    */
   private static final void showStartMenu() {
      int count = playerCount;
      String[] labels = new String[2 + count];
      int[] values = new int[2 + count];
      int[] icons = new int[2 + count];
      labels[0] = "Start";
      values[0] = 2;
      icons[0] = -1;
      labels[1] = formatPlaceholders("Liczba graczy: %1", new String[]{Integer.toString(playerCount)});
      values[1] = 300;
      icons[1] = -1;

      for(int player = 0; player < count; ++player) {
         labels[2 + player] = formatPlaceholders("Gracz %1: %2", new String[]{Integer.toString(player + 1), hasPlayerName(player)?playerNames[player]:"<brak>"});
         values[2 + player] = 301 + player;
         icons[2 + player] = playerCountries[player];
      }

      setMenuItems(labels, values);
      setMenuIcons(icons);
   }

   private static void showPlayerSetup() {
      int panel = allocateButtonPanel(7);
      playerSetupId = allocateMenu(7);
      showStartMenu();
      setSubLayer(panel, playerSetupId);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, 1);
   }

   /**
    * Two tabbed text pages reporting to screen 4, whose commands all return to the top menu.
    */
   private static void showAboutScreen() {
      int panel = allocateButtonPanel(4);
      setPanelVisible(false);
      setSubLayer(panel, allocateSelector(new String[]{"Strona", "Zespół"}, new String[]{"Skoki 2007: Powrót Mistrza 1.0.3\n\n(C) Przykładowe Studio Sp. z o. o. 2007. Wszelkie prawa zastrzeżone.\n\nwww.studio.example\n\nGra oparta na technologii GEM Sapphire (C) Przykładowe Studio Sp. z o. o. 2003-2007.\n\nKontakt w sprawach dystrybucji i licencji: sales@studio.example, w przypadku problemów technicznych: support@studio.example", "Projekt:\nAdam Nowak\n\nProgramowanie:\nKarol Lis\nJerzy Wolski\nMichał Sowa\n\nGrafika:\nPaweł Dąb\n\nDźwięk:\nRafał Kos\n\nPodziękowania:\nLeszek Bór\nOlaf Mróz"}, "O programie"));
      setButtonCommand(panel, 1, 11);
      showLayer(panel, 1);
   }

   /**
    * Edits the current player's name, at most 6 characters; confirming sends 12 to screen 8.
    */
   private static void showNameEntry() {
      int panel = allocateButtonPanel(8);
      nameEntryId = allocateTextInput(6, "Wprowadź ksywkę:", playerNames[playerEditIndex], 8, 12);
      setSubLayer(panel, nameEntryId);
      showLayer(panel, 1);
   }

   /**
    * Values 100 to 105 stand for competition types 0 to 5.
    */
   private static void showModeMenu(int mask) {
      int[] values = new int[6];
      String[] labels = new String[6];
      int index = 6;

      while(--index >= 0) {
         values[index] = 100 + index;
         labels[index] = tourName(index);
      }

      int panel = allocateButtonPanel(5);
      modeMenuId = allocateMenu(5);
      setMenuItems(labels, values);
      scrollMenuTo(modeMenuId, modeMenuSel);
      setSubLayer(panel, modeMenuId);
      setButtonCommand(panel, 1, 11);
      showLayer(panel, mask);
   }

   /**
    * Non-browsable picker over SkiJumpGame.hillSchedule, opened at the current event with the
    * target distance for its mode.
    */
   public static final void showTourMenu(int mask) {
      int panel = allocateButtonPanel(10);
      setPanelVisible(false);
      int picker = allocateHillPicker(SkiJumpGame.hillSchedule, SkiJumpGame.getTourName(), SkiJumpGame.getHillPickerMode(), false);
      setHillTarget(SkiJumpGame.getTargetDistance());
      selectHill(SkiJumpGame.eventIndex);
      setSubLayer(panel, picker);
      setButtonCommand(panel, 0, 14);
      setButtonCommand(panel, 1, 19);
      showLayer(panel, mask);
   }

   /**
    * Rows follow SkiJumpGame.orderQueue; rows from getQualifierCount on form the lower group, and
    * jumpers with getRivalActive 0 get style 1.
    */
   public static final void showScoreTable(int mask) {
      int panel = allocateButtonPanel(14);
      setPanelVisible(false);
      resultTableId = allocateRoundTable(SkiJumpGame.getResultsTitle(), 3);
      setRoundColumn(0, "Poz.", 8);
      setRoundColumn(1, "Skoczek", 4);
      setRoundColumn(2, SkiJumpGame.getCurrentUnitName(), 8);
      setupRoundTable(SkiJumpGame.orderQueue.length, SkiJumpGame.getQualifierCount());

      for(int position = 0; position < SkiJumpGame.orderQueue.length; ++position) {
         int jumper = SkiJumpGame.orderQueue[position];
         setRoundCell(position, 0, padLeft(Integer.toString(position + 1), 2, '0'));
         setRoundCell(position, 1, SkiJumpGame.getRivalName(jumper));
         setRoundCell(position, 2, SkiJumpGame.formatRoundScore(jumper));
         int style = 0;
         if(SkiJumpGame.getRivalActive(jumper) == 0) {
            style = 1;
         }

         setRoundFlag(position, style);
      }

      scrollRoundTo(0);
      setSubLayer(panel, resultTableId);
      setButtonCommand(panel, 0, 14);
      setButtonCommand(panel, 1, 19);
      showLayer(panel, mask);
   }

   /**
    * Only positions before competitorCursor show a score, the rest "?"; an inactive jumper at the
    * cursor gets the pulsing style 2, and the view scrolls to the cursor.
    */
   private static final void refreshScoreRows() {
      for(int position = 0; position < SkiJumpGame.orderQueue.length; ++position) {
         int jumper = SkiJumpGame.orderQueue[position];
         setRoundCell(position, 0, padLeft(Integer.toString(position + 1), 2, '0'));
         setRoundCell(position, 1, SkiJumpGame.getRivalName(jumper));
         int style = 0;
         if(SkiJumpGame.getRivalActive(jumper) == 0) {
            style = position == SkiJumpGame.competitorCursor?2:1;
         }

         setRoundFlag(position, style);
         setRoundCell(position, 2, position < SkiJumpGame.competitorCursor?SkiJumpGame.formatRoundScore(jumper):"?");
      }

      scrollRoundTo(SkiJumpGame.competitorCursor);
   }

   public static final void showRoundTable(int mask) {
      int panel = allocateButtonPanel(11);
      setPanelVisible(false);
      resultTableId = allocateRoundTable(SkiJumpGame.getRoundTitle(), 3);
      setRoundColumn(0, "Lp.", 8);
      setRoundColumn(1, "Skoczek", 4);
      setRoundColumn(2, SkiJumpGame.getCurrentUnitName(), 8);
      setupRoundRows(SkiJumpGame.orderQueue.length);
      refreshScoreRows();
      setSubLayer(panel, resultTableId);
      setButtonCommand(panel, 0, 14);
      setButtonCommand(panel, 1, 19);
      showLayer(panel, mask);
   }

   private static void refreshRankingRows() {
      for(int position = 0; position < SkiJumpGame.rankOrderTotal.length; ++position) {
         int jumper;
         if(SkiJumpGame.getRivalActive(jumper = SkiJumpGame.rankOrderTotal[position]) == 0) {
            setRoundFlag(position, 1);
         } else {
            setRoundFlag(position, 0);
         }

         setRoundCell(position, 0, padLeft(Integer.toString(position + 1), 2, '0'));
         setRoundCell(position, 1, SkiJumpGame.getRivalName(jumper));
         setRoundCell(position, 2, toFixedString(SkiJumpGame.totalScores[jumper], 1));
      }

   }

   /**
    * Scrolls with the page limit so the best human's row appears with rows below it.
    */
   public static final void showRankingTable(int mask) {
      int panel = allocateButtonPanel(9);
      setPanelVisible(false);
      rankTableId = allocateRoundTable("Klasyfikacja", 3);
      setRoundColumn(0, "Poz.", 8);
      setRoundColumn(1, "Skoczek", 4);
      setRoundColumn(2, "pkt", 8);
      setupRoundRows(SkiJumpGame.rankOrderTotal.length);
      refreshRankingRows();
      scrollRoundToPage(SkiJumpGame.getBestHumanRank());
      setSubLayer(panel, rankTableId);
      setButtonCommand(panel, 0, 14);
      setButtonCommand(panel, 1, 19);
      showLayer(panel, mask);
   }

   /**
    * One untabbed page; a non-null title hides the logo, and the left soft key sends 14.
    */
   public static final void showInfoMessage(int command, String title, String text, int mask) {
      int panel = allocateButtonPanel(command);
      if(title != null) {
         setPanelVisible(false);
      }

      setSubLayer(panel, allocateSelector(null, new String[]{text}, title, 1));
      setButtonCommand(panel, 0, 14);
      showLayer(panel, mask);
   }

   /**
    * Like showInfoMessage but with two soft keys: the left sends 16 and the right 17 to screen
    * command.
    */
   private static void showConfirm(int command, String title, String text, int mask) {
      int panel = allocateButtonPanel(command);
      if(title != null) {
         setPanelVisible(false);
      }

      setSubLayer(panel, allocateSelector(null, new String[]{text}, title, 1));
      setButtonCommand(panel, 0, 16);
      setButtonCommand(panel, 1, 17);
      showLayer(panel, mask);
   }

   private static void showResumePrompt() {
      showInfoMessage(18, "Wznowienie", formatTwo("Wznawiam zapamiętana grę:\nTryb: %1\nGraczy: %2", (new String[]{"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"})[savedMode], Integer.toString(playerCount)), 1);
   }

   private static void showNewGamePrompt() {
      showConfirm(19, "Nowa gra", formatTwo("Skasować stary zapis:\nTryb: %1\nGraczy: %2\ni zacząć nową grę?", (new String[]{"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"})[savedMode], Integer.toString(playerCount)), 1);
   }

   /**
    * Values 320 to 329 pick countries 0 to 9, each shown with its own cell as icon.
    */
   private static void showCountryMenu(int mask) {
      int[] values = new int[10];
      String[] labels = new String[10];
      int[] icons = new int[10];
      int index = 10;

      while(--index >= 0) {
         values[index] = 320 + index;
         labels[index] = SkiJumpGame.getCountryName(index);
         icons[index] = index;
      }

      int panel = allocateButtonPanel(20);
      int menu = allocateMenu(20);
      setMenuItems(labels, values);
      setMenuIcons(icons);
      setSubLayer(panel, menu);
      showLayer(panel, mask);
   }

   /**
    * Central router: screen is the id given when a layer was made, command a menu value or
    * soft-key command. Screen 24 is the target of startScreenFade, so its commands build the next
    * screen once a fade-out has ended; other screens react to their items, usually by starting
    * such a fade.
    */
   private static void dispatchCommand(int screen, int command) {
      if(screen == 24) {
         if(command == 410) {
            gameMenuSel = 0;
            showGameMenu(27);
         } else if(command == 415) {
            showGameMenu(1);
         } else if(command == 20) {
            showConfirm(0, null, "Włączyć dźwięk?", 26);
         } else if(command == 205) {
            queueNewGame();
         } else if(command == 411) {
            showConfirm(22, null, SkiJumpGame.getPauseMessage(), 1);
         } else if(command == 412) {
            showHelpTopics(23);
         } else if(command == 206) {
            resumeGame();
         } else if(command == 429) {
            SkiJumpGame.advanceRound();
         } else if(command == 401) {
            showHelpTopics(3);
         } else if(command == 402) {
            showAboutScreen();
         } else if(command == 403) {
            showTopMenu(1);
         } else if(command == 408) {
            showTopMenu(3);
         } else if(command == 404) {
            showModeMenu(1);
         } else if(command == 421) {
            showModeMenu(3);
         } else if(command == 416) {
            showPlayerSetup();
         } else if(command == 425) {
            showPlayerSetup();

            // Puts the selection on the first player still without a name, or on Start when all
            // have one.
            for(int player = 0; player < playerCount; ++player) {
               if(!hasPlayerName(player)) {
                  playerEditIndex = player;
                  scrollMenuTo(playerSetupId, 2 + player);
                  return;
               }
            }

            selectMenuValue(playerSetupId, 2);
         } else if(command == 417) {
            showNameEntry();
         } else if(command == 405) {
            showSoundMenu(1);
         } else if(command == 406) {
            showConfirm(13, null, "Opuścić grę?", 1);
         } else if(command == 409) {
            showResumePrompt();
         } else if(command == 420) {
            showNewGamePrompt();
         } else if(command == 426) {
            showCountryMenu(1);
         } else if(command == 414) {
            showHillSelect();
         } else if(command == 418) {
            showMainMenu(13);
         } else if(command == 430) {
            SkiJumpGame.startRound();
         } else if(command == 440) {
            queueGameStart();
         } else if(command == 441) {
            queueRestart();
         } else if(command == 432) {
            SkiJumpGame.showEliminations();
         } else if(command == 433) {
            SkiJumpGame.startHill();
         } else if(command == 437) {
            SkiJumpGame.nextHill();
         } else if(command == 439) {
            SkiJumpGame.saveTournamentResults();
         } else if(command == 434) {
            SkiJumpGame.startTournament();
         } else if(command == 436) {
            SkiJumpGame.advanceRoundStep();
         } else if(command == 435) {
            SkiJumpGame.resumeRound();
         } else if(command == 438) {
            SkiJumpGame.showTournamentEnd();
         } else if(command == 442) {
            queueHelpReset();
         } else if(command >= 460) {
            showHillRanking(65, command - 460);
         } else if(command >= 450) {
            showHillRanking(1, command - 450);
         }
      } else if(screen == 13) {
         if(command == 16) {
            quitGame();
         } else {
            startScreenFade(24, 403, 1);
         }
      } else if(screen == 0) {
         if(command == 16) {
            isSoundOn = true;
         } else {
            isSoundOn = false;
         }

         refreshAudio(isMenuMode());
         startScreenFade(24, 403, 1);
      } else if(screen == 18) {
         startScreenFade(24, 441, 1);
      } else if(screen == 19) {
         if(command == 16) {
            // Clearing the save removes the resume entry above, so the remembered position moves
            // up one to stay on the same item.
            --topMenuSel;
            clearSaveGame();
            startScreenFade(24, 421, 1);
         } else {
            startScreenFade(24, 408, 1);
         }
      } else if(screen == 1) {
         topMenuSel = selectedIndex();
         if(command == 2) {
            modeMenuSel = 0;
            startNewGame();
         } else if(command == 7) {
            startScreenFade(24, 402, 3);
         } else if(command == 3) {
            startScreenFade(24, 405, 1);
         } else if(command == 6) {
            startScreenFade(24, 401, 3);
         } else if(command == 4) {
            startScreenFade(24, 450, 3);
         } else if(command == 5) {
            startScreenFade(24, 414, 3);
         } else if(command == 0) {
            startScreenFade(24, 409, 3);
         } else if(command == 10 || command == 17) {
            startScreenFade(24, 406, 1);
         }
      } else if(screen == 2) {
         soundMenuSel = selectedIndex();
         if(command == 11) {
            saveSettings();
            soundMenuSel = 0;
            if(isMenuMode()) {
               startScreenFade(24, 403, 1);
            } else {
               startScreenFade(24, 415, 1);
            }
         } else if(command == 21) {
            toggleSound();
            buildAudioOptions();
         } else if(command == 24) {
            toggleVibration();
            buildAudioOptions();
            vibrate(100);
         }
      } else if(screen == 5) {
         if(command == 11) {
            startScreenFade(24, 403, 1);
         } else {
            SkiJumpGame.competitionType = command - 100;
            startScreenFade(24, 416, 1);
         }
      } else if(screen == 10) {
         if(command == 14) {
            startScreenFade(24, 430, 65);
         } else if(command == 19) {
            openGameMenu();
         }
      } else if(screen == 9) {
         if(command == 14) {
            startScreenFade(24, 437, 3);
         } else if(command == 19) {
            openGameMenu();
         }
      } else if(screen == 11) {
         if(command == 14) {
            startScreenFade(24, 436, 81);
         } else if(command == 19) {
            openGameMenu();
         }
      } else if(screen == 20) {
         setPlayerCountry(playerEditIndex, command - 320);
         startScreenFade(24, 425, 1);
      } else if(screen == 7) {
         // Start proceeds only when every player has a name; otherwise the selection jumps to the
         // first one without.
         if(command == 2) {
            for(int player = 0; player < playerCount; ++player) {
               if(!hasPlayerName(player)) {
                  scrollMenuTo(playerSetupId, 2 + player);
                  return;
               }
            }

            SkiJumpGame.initRivals(playerCount);
            savedMode = SkiJumpGame.competitionType;
            saveSettings();
            startScreenFade(24, 440, 3);
         } else if(command == 11) {
            startScreenFade(24, 404, 1);
         } else if(command == 300) {
            // wrap cycles 1 to 4: 4 + 1 becomes 1.
            playerCount = wrap(playerCount + 1, 1, 5);
            showStartMenu();
         } else if(command >= 301) {
            playerEditIndex = command - 301;
            startScreenFade(24, 417, 1);
         }
      } else if(screen == 3) {
         startScreenFade(24, 408, 1);
      } else if(screen == 23) {
         startScreenFade(24, 415, 1);
      } else if(screen == 8) {
         if(command == 12) {
            setPlayerName(playerEditIndex, getInputText());
            startScreenFade(24, 426, 1);
         }
      } else if(screen == 12) {
         startScreenFade(24, 408, 1);
      } else if(screen == 4) {
         startScreenFade(24, 408, 1);
      } else if(screen == 21) {
         gameMenuSel = selectedIndex();
         if(command == 11 || command == 0) {
            gameMenuSel = 0;
            startScreenFade(24, 206, 27);
         } else if(command == 3) {
            startScreenFade(24, 405, 1);
         } else if(command == 6) {
            startScreenFade(24, 412, 3);
         } else if(command == 10) {
            startScreenFade(24, 411, 1);
         }
      } else if(screen == 22) {
         if(command == 16) {
            saveProgress();
            startScreenFade(24, 205, 3);
         } else {
            startScreenFade(24, 415, 1);
         }
      } else if(screen == 14) {
         if(command == 14) {
            startScreenFade(24, 432, 65);
         } else if(command == 19) {
            openGameMenu();
         }
      } else if(screen == 16) {
         if(command == 14) {
            startScreenFade(24, 438, 1);
         } else if(command == 19) {
            openGameMenu();
         }
      } else if(screen == 17) {
         startScreenFade(24, 439, 1);
      } else if(screen == 15) {
         startScreenFade(24, 429, 65);
      } else if(screen >= 25) {
         if(command == 14) {
            startScreenFade(24, 460 + (screen - 25 + 1) % 3, 65);
         } else if(command == 11) {
            startScreenFade(24, 408, 1);
         }
      }

   }

   /**
    * Stops every player, then in either mode turns effects off and lets music follow isSoundOn.
    */
   private static void refreshAudio(boolean menuMode) {
      stopAllSounds();
      if(menuMode) {
         applyMusicState(false, isSoundOn);
      } else {
         applyMusicState(false, isSoundOn);
      }
   }

   private static final void applyMusicState(boolean effects, boolean music) {
      effectsEnabled = effects;
      musicPlaying = music;
      resumeMusic();
   }

   /**
    * A queued effect is dropped while music plays and played only when effects are on; either way
    * the request is cleared.
    */
   private static void playPendingSound() {
      if(pendingSoundSlot != -1) {
         if(currentMusicSlot != -1 && musicPlaying) {
            pendingSoundSlot = -1;
            return;
         }

         if(effectsEnabled) {
            playOnce(ensurePlayer(pendingSoundSlot));
         }

         pendingSoundSlot = -1;
      }

   }

   /**
    * Starts the current track looping when music is on, otherwise stops it; with no track nothing
    * happens.
    */
   public static final void resumeMusic() {
      if(currentMusicSlot != -1 && musicPlaying) {
         startPlayer(ensurePlayer(currentMusicSlot), -1);
      } else if(currentMusicSlot != -1) {
         stopPlayerAt(ensurePlayer(currentMusicSlot));
      }

   }

   public static final void vibrateIfEnabled() {
      if(isVibrateOn) {
         vibrate(100);
      }

   }

   /**
    * track is a resource id or -1. The old track stops when it changes, and the new one starts
    * looping only when music is on.
    */
   private static void setMusicTrack(int track) {
      if(currentMusicSlot != -1 && track != currentMusicSlot) {
         stopPlayerAt(ensurePlayer(currentMusicSlot));
      }

      if(currentMusicSlot != track) {
         currentMusicSlot = track;
         if(currentMusicSlot != -1 && musicPlaying) {
            startPlayer(ensurePlayer(currentMusicSlot), -1);
         }
      }

   }

   private static String tourName(int mode) {
      return (new String[]{"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"})[mode];
   }

   /**
    * Mode 0 picks one of the tracks 30 to 32 at random; mode 1 picks 31 or 32 by whether the
    * competition type is even or odd.
    */
   private static void setMusicMode(int mode) {
      musicMode = mode;
      if(musicMode == 0) {
         soundId = 30 + randomRange(0, 3);
      } else {
         soundId = 31 + SkiJumpGame.competitionType % 2;
      }

      refreshAudio(isMenuMode());
   }

   private static int currentSoundId() {
      return soundId;
   }

   private static boolean isMenuMode() {
      return musicMode == 0;
   }

   private static void openGameMenu() {
      SkiJumpGame.showPauseMenu();
   }

   private static void resumeGame() {
      SkiJumpGame.showPendingScreen();
   }

   private static boolean hasSavedGame() {
      return savedMode != -1;
   }

   /**
    * 2 vibrates for 100 ms whatever isVibrateOn says; other values do nothing.
    */
   public static final void handleCommandFeedback(int feedback) {
      switch(feedback) {
      case 0:
         return;
      case 2:
         vibrate(100);
         break;
      default:
         break;
      }
   }

   /**
    * With no saved game it goes straight to the mode menu, otherwise to the prompt about
    * overwriting the save.
    */
   private static void startNewGame() {
      if(savedMode == -1) {
         startScreenFade(24, 404, 1);
      } else {
         startScreenFade(24, 420, 3);
      }

   }

   /**
    * Replaces the key placeholders with the keypad keys 4, 6 and 5 and the soft-key word.
    */
   private static String keyLabels(String text) {
      return replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", "4"), "%R", "6"), "%F", "5"), "%A", "SOFTKEY");
   }

   private static boolean hasSaveRecord() {
      return savedMode != -1;
   }

   /**
    * Record layout: savedMode, then the game state only when a game is saved; readSaveGame mirrors
    * it.
    */
   private static void writeSaveGame(DataOutputStream stream) throws IOException {
      stream.writeInt(savedMode);
      if(savedMode != -1) {
         SkiJumpGame.saveState(stream);
      }

   }

   /**
    * Also sets the competition type before the game state is read.
    */
   private static void readSaveGame(DataInputStream stream) throws IOException {
      savedMode = stream.readInt();
      if(savedMode != -1) {
         SkiJumpGame.competitionType = savedMode;
         SkiJumpGame.loadState(stream);
      }

   }

   private static void saveProgress() {
      saveGame();
   }

   private static void clearSaveGame() {
      savedMode = -1;
      saveGame();
   }

   /**
    * Deletes record 1 and then the whole store, ignoring failures, so the store is rebuilt; a
    * saved game is written as the single record of the new store, which RMS numbers 1 and loadGame
    * reads.
    */
   private static void saveGame() {
      try {
         RecordStore store = null;

         try {
            (store = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

         RecordStore.deleteRecordStore("SaveGameStore");
      } catch (Exception e) {
         ;
      }

      if(hasSaveRecord()) {
         RecordStore store = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            writeSaveGame(stream = new DataOutputStream(bytes));
            stream.close();
            byte[] data = bytes.toByteArray();
            (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }
      }
   }

   /**
    * savedMode stays -1 when the store or record is missing; errors are caught.
    */
   private static void loadGame() {
      savedMode = -1;
      RecordStore store = null;

      try {
         byte[] record = (store = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
         DataInputStream stream;
         readSaveGame(stream = new DataInputStream(new ByteArrayInputStream(record)));
         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Queued zeros do nothing when run but each uses one tick, delaying the commands behind them.
    */
   private static void queueIdleTicks(int count) {
      while(--count >= 0) {
         queueCommand(0);
      }

   }

   // high 16 bits select the action, low 16 bits carry the resource id
   private static void queueCommand(int command) {
      // Each new command restarts the progress count: queueLoad becomes the number pending,
      // wrapped into 0 to 63, and commandsThisFrame goes back to 0.
      commandQueue[queueTail] = command;
      queueTail = (queueTail + 1) % 64;
      commandsThisFrame = 0;
      queueLoad = wrap(queueTail - queueHead, 0, 64);
   }

   private static void processQueue() {
      processNextCommand();
   }

   private static void showLayerScreen(int mode, int mask) {
      showLayer(allocateScreen(mode), mask);
   }

   /**
    * Runs the head command before moving the head, so commands it queues go behind the rest.
    */
   private static final void processNextCommand() {
      if(queueHead != queueTail) {
         executeCommand(commandQueue[queueHead]);
         ++commandsThisFrame;
         queueHead = (queueHead + 1) % 64;
      }
   }

   /**
    * Groups are an id times 65536: 1 ensures a font, 2 an image, 3 a sound, 4 a sequence file, 5 a
    * sprite, 6 a grid; 17 to 22 release them in that order; 23 selects music. Group 0 holds single
    * actions 1 to 11. Example: 327693 is 5*65536 + 13, which ensures sprite resource 13.
    */
   private static final void executeCommand(int command) {
      int group = command & -65536;
      int arg = command & 65535;
      if(command == 0) {
         return;
      }

      if(group == 131072) {
         ensureImage(arg);
      } else if(group == 196608) {
         ensurePlayer(arg);
      } else if(group == 327680) {
         ensureAnim(arg);
      } else if(group == 262144) {
         ensureAnimSeq(arg);
      } else if(group == 65536) {
         ensureFont(arg);
      } else if(group == 393216) {
         ensureGrid(arg);
      } else if(group == 1114112) {
         releaseFont(arg);
      } else if(group == 1179648) {
         releaseImage(arg);
      } else if(group == 1245184) {
         releasePlayer(arg);
      } else if(group == 1376256) {
         releaseAnimAt(arg);
      } else if(group == 1310720) {
         releaseAnimSeqAt(arg);
      } else if(group == 1441792) {
         releaseGridAt(arg);
      } else if(group == 1507328) {
         if(arg != -1) {
            ensurePlayer(arg);
            setMusicTrack(arg);
         }
      } else if(command == 1) {
         loadSettings();
         SkiJumpGame.loadHighScores();
         loadGame();
      } else if(command == 2) {
         releaseImage(0);
         startScreenFade(24, 20, 32);
      } else if(command == 3) {
         startScreenFade(24, 418, 9);
      } else if(command == 4) {
         SkiJumpGame.loadTrack();
         SkiJumpGame.resetJumpState();
      } else if(command == 5) {
         SkiJumpGame.clearTrack();
      } else if(command == 6) {
         ensureImage(SkiJumpGame.hillImage);
      } else if(command == 10) {
         startScreenFade(24, 435, 65);
      } else if(command == 7) {
         startScreenFade(24, 410, 3);
      } else if(command == 8) {
         startScreenFade(24, 408, 1);
      } else if(command == 9) {
         startScreenFade(24, 434, 67);
      } else if(command == 11) {
         startScreenFade(24, 206, 1);
      }
   }

   private static final void queueSoundCommand() {
      queueCommand(1507328 | currentSoundId());
   }

   private static final void stopCurrentSound() {
      setMusicTrack(-1);
      if(currentSoundId() != -1) {
         releasePlayer(currentSoundId());
      }

   }

   /**
    * Waits 12 idle ticks before switching the music.
    */
   private static final void queueFadeSound() {
      queueIdleTicks(12);
      queueCommand(1507328 | currentSoundId());
   }

   private static final void stopCurrentSoundAndFade() {
      setMusicTrack(-1);
      if(currentSoundId() != -1) {
         releasePlayer(currentSoundId());
      }

   }

   /**
    * Queues the game assets: sprite 13, font 26, grids 5 to 7, sprites 22 down to 14, sequence
    * files 23 and 24, the music, then action 6 for the hill image. queueEndCommands releases the
    * same set.
    */
   private static final void queueInitialCommands() {
      clearRoundState();
      clearSelectorState();
      queueCommand(327693);
      queueCommand(65562);
      queueCommand(393221);
      queueCommand(393222);
      queueCommand(393223);
      int resource = 23;

      while(--resource >= 14) {
         queueCommand(327680 | resource);
      }

      queueCommand(262167);
      queueCommand(262168);
      queueCommand(1507328 | currentSoundId());
      queueCommand(6);
   }

   /**
    * The releases are queued, but the music stop and SkiJumpGame.releaseResources run at once.
    */
   private static final void queueEndCommands() {
      queueCommand(1376269);
      queueCommand(1114138);
      queueCommand(1441797);
      queueCommand(1441798);
      queueCommand(1441799);
      queueCommand(1179648 | SkiJumpGame.hillImage);
      int resource = 23;

      while(--resource >= 14) {
         queueCommand(1376256 | resource);
      }

      queueCommand(1310743);
      queueCommand(1310744);
      queueCommand(5);
      setMusicTrack(-1);
      if(currentSoundId() != -1) {
         releasePlayer(currentSoundId());
      }

      SkiJumpGame.releaseResources();
   }

   /**
    * The startup batch: settings and saves, grid 8, the menu music, then action 2, while the white
    * splash loading screen shows without a fade.
    */
   private static void queueStartup() {
      setMusicMode(0);
      queueCommand(1);
      queueCommand(393224);
      queueSoundCommand();
      queueCommand(2);
      showLayerScreen(1, 0);
   }

   /**
    * Switches to game music behind a loading screen and ends with action 11, which fades to
    * command 206.
    */
   private static void queueRestart() {
      stopCurrentSound();
      System.gc();
      setMusicMode(1);
      queueFadeSound();
      queueCommand(11);
      showLayerScreen(0, 1);
   }

   /**
    * Like queueRestart but ends with action 9, which fades to command 434.
    */
   private static void queueGameStart() {
      stopCurrentSound();
      System.gc();
      setMusicMode(1);
      queueFadeSound();
      queueCommand(9);
      showLayerScreen(0, 1);
   }

   /**
    * Loads the track and game assets behind a loading screen, then action 3 fades into the game
    * layer via command 418.
    */
   public static final void queueMainMenu() {
      stopCurrentSoundAndFade();
      System.gc();
      queueCommand(4);
      queueInitialCommands();
      queueCommand(3);
      showLayerScreen(0, 65);
   }

   /**
    * Releases the game assets and ends with action 10, which fades to command 435.
    */
   private static void queueHelpReset() {
      queueEndCommands();
      System.gc();
      queueFadeSound();
      queueCommand(10);
      showLayerScreen(0, 1);
   }

   /**
    * Releases the game assets, returns to menu music and ends with action 8, which fades to the
    * top menu.
    */
   public static final void queueNewGame() {
      queueEndCommands();
      stopCurrentSoundAndFade();
      System.gc();
      setMusicMode(0);
      queueSoundCommand();
      queueCommand(8);
      showLayerScreen(0, 1);
   }

   /**
    * Reads 256 bytes at a time until read returns 0 or -1.
    */
   private static byte[] readAllBytes(InputStream stream) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];

      int read;
      while((read = stream.read(buffer, 0, 256)) > 0) {
         bytes.write(buffer, 0, read);
      }

      return bytes.toByteArray();
   }

   // packed resource: table of (offset, length) pairs followed by the data
   private static final byte[] readResourceSlice(String path, int index) throws IOException {
      DataInputStream stream;
      (stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(path))).skip(index << 2);
      // Entries are 4 bytes, so the table entry sits at 4*index; after it the stream is at 4*index
      // + 4, hence the second skip. Example: index 2 skips 8 bytes, reads bytes 8 to 11, then
      // skips offset - 12.
      int offset = stream.readUnsignedShort();
      int length = stream.readUnsignedShort();
      stream.skip(offset - (index << 2) - 4);
      byte[] data = new byte[length];
      stream.readFully(data);
      stream.close();
      return data;
   }

   /**
    * Returns null on any failure.
    */
   private static byte[] readResourceBytes(String path) {
      try {
         if(path.indexOf(':') != -1) {
            return readResourceSlice(path.substring(0, path.indexOf(':')), Integer.parseInt(path.substring(path.indexOf(':') + 1)));
         } else {
            InputStream stream = resourcePaths.getClass().getResourceAsStream(path);
            byte[] data = readAllBytes(stream);
            stream.close();
            return data;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * A packed entry comes back as an in-memory stream over its bytes; a plain path opens the
    * resource directly.
    */
   private static InputStream openResource(String path) {
      return path.indexOf(':') != -1?new ByteArrayInputStream(readResourceBytes(path)):resourcePaths.getClass().getResourceAsStream(path);
   }

   private static byte[] readResourceAt(int resource) {
      return readResourceBytes(resourcePaths[resource]);
   }

   public static final InputStream openResourceStream(int resource) {
      return openResource(resourcePaths[resource]);
   }

   /**
    * Resource 25 is a platform font (proportional, bold, small in MIDP Font constants); 26 a
    * sprite font with glyph sheet 12, no spacing, baseline 0, widths from resource 34 and the
    * character map from resource 33.
    */
   private static void loadSpecialResource(int slot, int resource) {
      if(resource == 25) {
         loadSystemFont(slot, 64, 1, 8);
      } else if(resource == 26) {
         loadCustomFont(slot, 12, 0, 0, readResourceAt(34), readResourceAt(33));
      }

   }

   private static void toggleSound() {
      isSoundOn = !isSoundOn;
      refreshAudio(isMenuMode());
   }

   private static void toggleVibration() {
      isVibrateOn = !isVibrateOn;
   }

   private static boolean hasPlayerName(int player) {
      return playerNames[player] != null && playerNames[player].length() > 0;
   }

   private static void setPlayerName(int player, String name) {
      playerNames[player] = name;
   }

   private static void setPlayerCountry(int player, int value) {
      playerCountries[player] = value;
   }

   /**
    * Sets defaults first; the record, when present, is read in the order saveSettings writes it:
    * vibrate flag, player count clamped to 1..4, then name and country for players 3 down to 0. A
    * failure part way keeps what was read, and sound always starts off since it is never stored.
    */
   private static void loadSettings() {
      isSoundOn = false;
      isVibrateOn = false;
      playerCount = 1;
      int player = 4;

      while(--player >= 0) {
         playerNames[player] = "";
         playerCountries[player] = -1;
      }

      RecordStore store = null;

      try {
         byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
         store.closeRecordStore();
         DataInputStream stream;
         isVibrateOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
         playerCount = clamp(stream.readInt(), 1, 4);
         player = 4;

         while(--player >= 0) {
            playerNames[player] = stream.readUTF();
            playerCountries[player] = stream.readInt();
         }
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * Updates record 1 when it exists and adds it otherwise.
    */
   private static void saveSettings() {
      RecordStore store = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream;
         (stream = new DataOutputStream(bytes)).writeBoolean(isVibrateOn);
         stream.writeInt(playerCount);
         int player = 4;

         while(--player >= 0) {
            stream.writeUTF(playerNames[player]);
            stream.writeInt(playerCountries[player]);
         }

         stream.close();
         byte[] data = bytes.toByteArray();
         if((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }
   }

   private static void clearMessageLines() {
      messageLines = null;
   }

   /**
    * Wraps the text to width, splits it into lines and makes the box the smaller of height and the
    * text height; the scroll resets.
    */
   private static void setMessageText(String text, int width, int height, int align) {
      messageWidth = width;
      messageFont = ensureFont(25);
      messageLines = splitString(wrapParagraphs(text, messageFont, width), '\n');
      messageHeight = min(height, messageLineCount = measureMessage());
      messageScroll = 0;
      messageAlign = align;
   }

   /**
    * Null lines from a trailing newline add no height.
    */
   private static final int measureMessage() {
      int height = 0;

      for(int line = 0; line < messageLines.length; ++line) {
         if(messageLines[line] != null) {
            height += getFontHeight(messageFont);
         }
      }

      return height;
   }

   private static void drawMessage(Graphics g, int x, int y) {
      drawMessageLines(g, x, y, true);
   }

   private static void drawMessageLines(Graphics g, int x, int y, boolean clip) {
      if(clip) {
         g.setClip(x, y, messageWidth, messageHeight);
      }

      int lineHeight = getFontHeight(messageFont);
      int firstLine = messageScroll >> 16;
      int drawY = y - (messageScroll - firstLine * 65536) * lineHeight / 65536;

      for(int line = firstLine; line < messageLines.length; ++line) {
         String text;
         if((text = messageLines[line]) != null) {
            if(messageAlign == 4) {
               drawString(messageFont, g, text, x, drawY, 20);
            } else {
               drawString(messageFont, g, text, x + messageWidth / 2, drawY, 17);
            }

            drawY += lineHeight;
         }
      }

      if(clip) {
         g.setClip(0, 0, 132, 176);
      }
   }

   /**
    * Text height in lines as 16.16, since messageLineCount holds pixels; getVisibleScroll does the
    * same for the box.
    */
   private static int getMaxScroll() {
      return messageLineCount * 65536 / getFontHeight(messageFont);
   }

   private static int getVisibleScroll() {
      return messageHeight * 65536 / getFontHeight(messageFont);
   }

   private static void setScrollOffset(int offset) {
      messageScroll = offset;
   }

   private static void setTilemap(int cols, int rows, int tileSet, byte[] map, int width, int height) {
      tileCols = cols;
      tileRows = rows;
      tileSetId = tileSet;
      tileMap = map;
   }

   public static final void clearTilemap() {
      tileMap = null;
   }

   /**
    * Draws only the tiles that cross the view rectangle, clamped to the map, which is stored row
    * by row with one unsigned byte per tile.
    */
   private static final void drawTilemapRegion(Graphics g, int x, int y, int viewX, int viewY, int width, int height) {
      int cellWidth = getCellWidth(tileSetId);
      int cellHeight = getCellHeight(tileSetId);
      int firstCol = Math.max(viewX / cellWidth, 0);
      int lastCol = Math.min((viewX + width - 1) / cellWidth, tileCols - 1);
      int firstRow = Math.max(viewY / cellHeight, 0);
      int lastRow = Math.min((viewY + height - 1) / cellHeight, tileRows - 1);
      int drawY = y + (firstRow * cellHeight - viewY);

      for(int row = firstRow; row <= lastRow; ++row) {
         int drawX = x + (firstCol * cellWidth - viewX);
         int offset = row * tileCols + firstCol;

         for(int col = firstCol; col <= lastCol; ++col) {
            int tile;
            // tile 0 is empty
            if((tile = tileMap[offset] & 255) != 0) {
               drawGridCell(tileSetId, g, tile - 1, drawX, drawY);
            }

            ++offset;
            drawX += cellWidth;
         }

         drawY += cellHeight;
      }
   }

   /**
    * Uses the clip as both screen position and view, so the map is drawn in screen coordinates,
    * limited to the clip.
    */
   public static final void drawTilemap(Graphics g) {
      drawTilemapRegion(g, g.getClipX(), g.getClipY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }

   /**
    * Wraps into [min, max): wrap(-1, 0, 4) gives 3 and wrap(5, 1, 5) gives 1.
    */
   public static final int wrap(int value, int min, int max) {
      int wrapped = min + (value - min) % (max - min);
      return wrapped >= min ? wrapped : wrapped + (max - min);
   }

   public static final int min(int a, int b) {
      return a < b ? a : b;
   }

   public static final int max(int a, int b) {
      return a > b ? a : b;
   }

   public static final int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(value, max));
   }

   /**
    * Closed intervals, so ranges that only touch at an end overlap.
    */
   private static boolean overlap(int a1, int a2, int b1, int b2) {
      return b1 >= a1 && b1 <= a2 || a1 >= b1 && a1 <= b2;
   }

   /**
    * Edges count: a box at x 0 of width 10 overlaps one starting at x 10.
    */
   public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      return overlap(ax, ax + aw, bx, bx + bw) && overlap(ay, ay + ah, by, by + bh);
   }

   private static boolean inRange(int value, int min, int max) {
      return value >= min && value <= max;
   }

   /**
    * The result lies in [min, max): the remainder is smaller than max - min in size, so abs never
    * sees Integer.MIN_VALUE.
    */
   public static final int randomRange(int min, int max) {
      return min + Math.abs(random.nextInt() % (max - min));
   }

   public static final boolean nextBoolean() {
      return (random.nextInt() & 1) == 1;
   }

   /**
    * Throws any Throwable, checked ones included, without declaring it, because the cast to T is
    * erased; the RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
