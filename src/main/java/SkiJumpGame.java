import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class SkiJumpGame {
  static {
    new Random();
  }

  // colors for hill backgrounds
  private static final int[] hillBackdropColors = {
      0x1869d4, 0xffffff, 0x1869d4, 0xffffff, 0x1869d4, 0xffffff};

  /** Hill whose data is loaded */
  public static int saveSlot = 0;

  /** Current hill image index */
  public static int hillIndex = 0;
  /** Width of the hill map in tiles */
  public static int terrainWidth = 0;
  /** Height of the hill map in tiles */
  public static int terrainHeight = 0;
  public static byte[] terrainData = null;

  /** Number of points defining the hill path */
  public static int profileCount = 0;
  /** An array of points defining this hill's path */
  public static int[] profile = null;
  public static int gateMin = 0;
  public static int gateMax = 0;

  /** Number of points defining the kickers */
  public static int trackCount = 0;
  /** An array of points defining the kickers */
  public static int[] track = null;

  /** Animation IDs for icons on the hill */
  private final static int[] iconIds = {14, 17, 15, 16, 18, 19, 20, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22};

  private static int pointCount = 0;
  /** Types of icons to display on the hill */
  private static int[] pointTypes = null;
  /** X coordinates for icons on the hill */
  private static int[] pointX = null;
  /** Y coordinates for icons on the hill */
  private static int[] pointY = null;

  /** Counter for animations */
  private static int tickCount;

  // default score table
  public static final int[] defaultScoreValues = new int[] {
      1000 << 16, 750 << 16, 500 << 16, 
      280 << 16, 160 << 16, 100 << 16, 
      150 << 16, 100 << 16, 80 << 16};

  public static final int[] defaultScoreFlags = new int[] {
      0, 0, 0};

  /** High score values */
  private final static int[] scoreValues = new int[9];
  /** High score type markers */
  private final static int[] scoreFlags = new int[9];
  /** High score names */
  private final static String[] scoreNames = new String[9];
  /** Flag indicating if high scores need to be saved */
  private static boolean scoresDirty;
  private static String[] recordNames;
  private static int[] recordValues;

  /** Current player index */
  public static int playerIndex = 0;
  /** Current hill index (values from 0-19) */
  public static int currentHill = 0;
  private static int landingX = 0;
  private static int landingBase = 0;
  /** Judge score weights for each balance bucket */
  private final static int[] placeWeights = new int[] {
      100, 70, 30, 10};
  /** Time remaining for jumps in milliseconds */
  private static int roundTimer = 0;
  private static int phaseTimer = 0;
  /** Current jump state */
  private static int state = 0;
  /** Time spent in the current jump state in milliseconds */
  public static int stateTicks = 0;
  private static boolean jumpFailed = false;
  private static int failPenalty = 0;
  private static boolean jumpPerfect = false;
  public static boolean newRecord = false;
  public static int styleBonus = 0;
  public static boolean telemarkPressed;
  public static int[] judgeScores = null;
  public static  int minJudgeIndex = 0;
  public static int maxJudgeIndex = 0;
  /** Jumper balance during flight, from -1<<16 to 1<<16 */
  public static int windSpeed = 0;
  private static int windAcceleration = 0;
  private static int windTarget = 0;
  private static int windSamples = 0;
  private static int windTotal;
  private static int[] windBucketCounts;
  public static int styleIndex = 0;
  private static int blinkTimer = 0;

  public static int windOffset = 0;
  /** X position of the jumper (takeoff at profileStart) */
  public static int jumperX;
  /** Y position of the jumper (start at top of profile) */
  public static int jumperY;
  /** Horizontal speed of the jumper */
  public static int jumperVelX;
  /** Vertical speed of the jumper */
  public static int jumperVelY;
  /** Country IDs for rookie opponents */
  private final static int[] rookieLineup = new int[] {
      0, 0, 0, 0, 0, 
      1, 1, 2, 2, 2, 
      2, 2, 3, 3, 3,
      3, 3, 4, 4, 5, 
      5, 5, 5, 6, 6, 
      7, 7, 8, 8, 9, 
      9, 6, 6, 5, 4};

  /** Skill indices for rookie opponents ranging from 0-4 */
  private final static int[] rivalSkillIndexes = new int[] {
      1, 3, 2, 3, 4, 3, 2, 2, 
      3, 0, 1, 4, 3, 0, 0, 
      1, 0, 3, 4, 1, 2, 2, 3, 
      4, 1, 4, 3, 1, 2, 4, 4, 
      0, 0, 0, 0};

  /** Jump speed for each skill level */
  private final static int[] skillSpeed = new int[] {
      38666, 41287, 44564, 47841, 51118};
  /** Jump style for each skill level */
  private final static int[] skillStyle = new int[] {
      3932, 3932, 3932, 3932, 3932};
  /** Jump balance for each skill level */
  private final static int[] skillBalance = new int[] {
      2621, 5242, 7864, 9830, 13107};

  /** Names of all competitors */
  private static String[] rivalNames;
  /** Country IDs for each rival and the player */
  private static int[] rivalCountry;
  private static int[] rivalActive;
  /** Skill type IDs for each rival and the player */
  private static int[] rivalType;

  /** Names of ski jumping hills */
  private final static String[] hillNames = new String[] {
      "Bischofshofen", "Le Mont", 
      "Harrachov I", "Harrachov II", 
      "Villach", "Innsbruck", 
      "Kulm", "Ramsau",
      "Garmisch - P.", "Oberstdorf I", 
      "Oberstdorf II", "Predazzo", 
      "Willingen", "Lillehammer", 
      "Winterberg", "Trondheim", 
      "Calgary", "Zakopane", 
      "Planica", "Engelberg"};

  /** K-Point distances of the ski jumping hills in 16.16 meters */
  private final static int[] hillDistances = new int[] {
      125 << 16, 90 << 16,
      185 << 16, 125 << 16,
      90 << 16, 120 << 16,
      185 << 16, 90 << 16, 
      115 << 16, 90 << 16, 
      120 << 16, 95 << 16, 
      130 << 16, 120 << 16, 
      81 << 16, 120 << 16, 
      89 << 16, 120 << 16, 
      185 << 16, 125 << 16};

  /** Base points assigned to each hill at the K-Point */
  private final static int[] hillBasePoints = new int[] {
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16, 
      60 << 16, 60 << 16};

  /** Points per meter from the K-Point in 16.16 */
  private final static int[] hillScaleFactors = new int[] {
      117964, 131072, 
      78643, 117964, 
      131072, 117964, 
      78643, 131072, 
      117964, 131072, 
      117964, 131072, 
      117964, 117964,
      131072, 117964, 
      131072, 117964, 
      78643, 117964};

  /** Resource IDs of the hill data */
  private final static int[] hillPoints = new int[] {
      28, 29,
      27, 28, 
      29, 28, 
      27, 29, 
      28, 29, 
      28, 29, 
      28, 28, 
      29, 28, 
      29, 28, 
      27, 28};
  /** Points awarded to the top 15 in a round */
  private final static int[] roundPointTable = new int[] {
      100, 80, 60, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 3, 1};

  /** Qualifier limits per round for each tournament type */
  private final static int[][] eliminationLimits = new int[][] {
      {35, 25, 15}, {35, 24, 15}, {35, 20, 15}};

  public final static int[] rookieLineupIds = new int[] {
      1, 3, 4, 6, 7, 12, 13, 14, 15, 16, 17, 19};
  public final static int[] juniorLineup = new int[] {
      0, 5, 8, 10};
  public final static int[] veteranLineup = new int[] {
      2, 18};

  public final static int[] roundSizes = new int[] {
      3, 3, 3, 6, 3, 3};
  private static int pendingAction = 0;
  public static int[] hillSchedule = null;
  public static int eventIndex = 0;
  public static int hillId = 0;
  private static int[] contestantIds = null;
  public static int[] totalScores = null;
  private static int[] distances = null;
  private static int[] styleScores = null;
  public static int[] cumulativeScores = null;
  public static int[] rankOrder = null;
  public static int[] rankOrderTotal = null;
  public static int roundIndex = 0;
  public static int competitorCursor = 0;
  public static int[] orderQueue = null;

  public static int[] eliminated = new int[4];
  public static int eliminatedCount = 0;
  public static int competitionType = 0;
  public static int[] judgeSlots = null;
  public static int qualifiedCount = 0;
  public static int targetDistance = 0;
  public static final void setSaveSlot(int saveSlotIndex) {
    saveSlot = saveSlotIndex;
  }

  public static final void clearTrack() {
    terrainData = null;
    profile = null;
    track = null;
    freePoints();
  }

  public static final void loadTrack() {
    try {
      DataInputStream in = new DataInputStream(
          Engine.openResourceStream(getHillPoints(saveSlot)));
      readTerrain(in);
      readProfile(in);
      readKickers(in);
      readTrackPoints(in);
      in.close();
      hillIndex = 2 + Engine.randomRange(0, 3);
    } catch (Exception e) {
    }
  }

  /** Reads terrain data from a stream. */
  private static final void readTerrain(DataInputStream in) throws IOException {
    terrainWidth = in.readUnsignedShort();
    terrainHeight = in.readUnsignedShort();
    terrainData = new byte[terrainWidth *  terrainHeight];
    in.readFully(terrainData);
  }

  /** Reads hill profile points from a stream. */
  private static final void readProfile(DataInputStream in) throws IOException {
    gateMin = in.readInt();
    gateMax = in.readInt();
    profileCount = in.readUnsignedShort();
    profile = new int[3 * profileCount];
    for (int i = 0; i < profileCount; ++i) {
      profile[3 * i + 2] = in.readUnsignedByte();
      profile[3 * i + 0] = in.readInt();
      profile[3 * i + 1] = in.readInt();
    }
  }

  /** Reads kicker points from a stream. */
  private static final void readKickers(DataInputStream in) throws IOException {
    trackCount = in.readUnsignedShort();
    track = new int[3 * trackCount];
    for (int i = 0; i < trackCount; ++i) {
      track[3 * i + 2] = in.readUnsignedByte();
      track[3 * i + 0] = in.readInt();
      track[3 * i + 1] = in.readInt();
    }
  }

  /** Reads additional track points (icons) from a stream. */
  private static final void readTrackPoints(DataInputStream in) throws IOException {
    int length = in.readUnsignedShort();
    allocatePoints(length);
    while (--length >= 0) {
      int type = in.readUnsignedByte();
      addPoint(in.readInt(), in.readInt(), type);
    }
  }

  /** Draws the hill background (sky and backdrop). */
  private static final void drawSky(Graphics g, int x, int y) {
    int imageId = Engine.ensureImage(hillIndex);
    int offsetY = (176 - Engine.getImageHeight(imageId)) / 2;
    // sky
    int colorBase = (hillIndex - 2) << 1;
    Engine.fillRect(g, 0, -y - 176, 132, 176 + offsetY,
        hillBackdropColors[colorBase]);
    // backdrop image
    x = Engine.wrap(-x, -Engine.getImageWidth(imageId), 0);

    while (x < 132) {
      Engine.drawImage(imageId, g, x, -y + offsetY, Graphics.TOP | Graphics.LEFT);
      x += Engine.getImageWidth(imageId);
    }
    // background
    offsetY += Engine.getImageHeight(imageId);
    Engine.fillRect(g, 0, -y + offsetY, 132, 2 * 176 - offsetY,
        hillBackdropColors[colorBase + 1]);
  }

  private static final void drawMarker(Graphics g, int feetX, int y, int index, int color) {
    g.setColor(color);
    int centerX = tileToPixelX(feetX + 0x00e666);
    int centerY = tileToPixelX(y - 0x00e666);
    int tipX = tileToPixelX(feetX - 0x012000 - (index << 16) / 0x0f);
    int tipY = tileToPixelX(y + 0x012000 - (index << 16) / 0x11);

    for (int i = 3; --i >= 0;) {
      g.drawLine(centerX + i, centerY - i, tipX - i, tipY + i);
    }
  }

  /** Draws the world scene and jumper. */
  public static final void drawScene(Graphics g, int offsetX, int offsetY) {
    int maxRangeX = terrainWidth * 16 - 132;
    int maxRangeY = terrainHeight * 16 - 176;
    int cameraX = Engine.fixedDiv(offsetX, maxRangeX);
    int cameraY = Engine.fixedDiv(offsetY, maxRangeY);
    cameraX = Engine.lerp(-66, 66, cameraX);
    cameraY = Engine.lerp(-44, 44, cameraY);
    
    // draw sky, hill visuals
    drawSky(g, cameraX,
        cameraY + (Engine.isKeyDown(4)
            ? -Engine.lerp(0, cameraY + 176,
                Engine.getBaseOffset())
            : 0));
    offsetY += Engine.isKeyDown(4)
        ? -Engine.lerp(0, offsetY + 176,
            Engine.getBaseOffset())
        : 0;
    g.translate(-offsetX, -offsetY);
    Engine.drawBackground(g);
    // draw distance markers
    for (int i = 0, x = track[0]; x < track[3]; x += 1 << 17, i++) {
      drawMarker(g, x, kickerHeightAt(x), i, 0xccdddd);
    }
    // draw hill size marker
    int x = distanceToTrackPos(getHillSize(currentHill));
    drawMarker(g, x, kickerHeightAt(x), (x - track[0]) / (1 << 17), 0xff0000);
    // draw hill record marker
    int recordX = distanceToTrackPos(getHillRecordValue(currentHill));
    if (recordX != x) {
      drawMarker(g, recordX, kickerHeightAt(recordX), (recordX - track[0]) / (1 << 17), 0x0000ff);
    }
    drawPoints(g);
    int animId = Engine.ensureAnim(13);
    int spriteId = Engine.ensureSprite(23);
    int spriteX = tileToPixelX(jumperX);
    int spriteY = tileToPixelY(jumperY);
    Engine.drawSprite(animId, g, Engine.getFrameIndex(spriteId, getPhase(), getStyleBonus()), spriteX - Engine.getAnimOffsetX(animId) / 2, spriteY - Engine.getAnimOffsetY(animId) / 2);
    g.translate(offsetX, offsetY);
  }

  public static final void advanceTick() {
    bumpTickCount();
  }

  /** Converts fixed-point tile X to pixel coordinate. */
  public static final int tileToPixelX(int px) {
    px *= 16;
    return px >> 16;
  }

  /** Converts fixed-point tile Y to pixel coordinate. */
  public static final int tileToPixelY(int py) {
    py *= 16;
    return py >> 16;
  }

  /** Returns hill profile height at the given X. */
  public static final int profileHeightAt(int x) {
    int index = 1;
    while (index < profileCount - 1 && x > profile[3 * index + 0]) {
      ++index;
    }
    int prevX = profile[3 * (index - 1) + 0];
    int prevY = profile[3 * (index - 1) + 1];
    int currX = profile[3 * (index + 0) + 0];
    int currY = profile[3 * (index + 0) + 1];
    int u = x - prevX;
    int v = currX - prevX;
    return Engine.lerp(prevY, currY, Engine.fixedDiv(u, v));
  }

  /** Returns the starting X of the hill profile. */
  public static final int profileStart() {
    return profile[3 * (0 + 0) + 0];
  }

  /** Returns the ending X of the hill profile. */
  public static final int profileEnd() {
    return profile[3 * (profileCount - 1 + 0) + 0];
  }

  /** Returns hill profile type at the given X. */
  public static final int profileTypeAt(int x) {
    int index = 1;
    while (index < profileCount - 1 && x > profile[3 * index + 0]) {
      ++index;
    }
    return profile[3 * (index - 1) + 2];
  }

  /** Returns kicker height at the given X. */
  public static final int kickerHeightAt(int x) {
    int index = 1;
    while (index < trackCount - 1 && x > track[3 * index + 0]) {
      ++index;
    }
    int prevX = track[3 * (index - 1) + 0];
    int prevY = track[3 * (index - 1) + 1];
    int currX = track[3 * (index + 0) + 0];
    int currY = track[3 * (index + 0) + 1];
    int u = x - prevX;
    int v = currX - prevX;
    return Engine.lerp(prevY, currY, Engine.fixedDiv(u, v));
  }

  /** Returns the ending X of the kicker track. */
  public static final int kickerEnd() {
    return track[3 * (trackCount - 1 + 0) + 0];
  }

  /** Returns kicker type at the given X. */
  public static final int kickerTypeAt(int x) {
    int index = 1;
    while (index < trackCount - 1 && x > track[3 * index + 0]) {
      ++index;
    }
    return track[3 * (index - 1) + 2];
  }

  /** Converts a landing X position to distance points. */
  public static final int distancePointsFor(int x) {
    int minDist = getHillSize(saveSlot) / 10;
    int maxDist = 4 * getHillSize(saveSlot) / 3;
    int px = track[0];
    int d = x - px;
    int u = track[3] - px;
    int a = Engine.fixedDiv(d, u);
    a = Engine.lerp(minDist, maxDist, a);
    return Math.max(a, 0);
  }

  /** Converts hill distance in meters to world X. */
  public static final int distanceToTrackPos(int distance) {
    int minDist = getHillSize(saveSlot) / 10;
    int maxDist = 4 * getHillSize(saveSlot) / 3;
    int a = distance - minDist;
    int u = maxDist - minDist;
    int b = Engine.fixedDiv(a, u);
    return Engine.lerp(track[0], track[3], b);
  }

  /** Returns the camera X for the jumper. */
  public static final int clampedJumperX() {
    return Engine.clamp(tileToPixelX(jumperX) - 132 / 2, 0,
        terrainWidth * 16 - 132);
  }

  /** Returns the camera Y for the jumper. */
  public static final int clampedJumperY() {
    return Engine.clamp(tileToPixelX(jumperY) - 176 / 2, 0,
        terrainHeight * 16 - 176);
  }

  /** Allocates arrays for additional track points and icons. */
  public static final void allocatePoints(int length) {
    pointTypes = new int[length];
    pointX = new int[length];
    pointY = new int[length];
    pointCount = 0;
  }

  /** Releases arrays for track points. */
  public static final void freePoints() {
    pointTypes = null;
    pointX = null;
    pointY = null;
  }

  /** Adds a point of the given type and position. */
  public static final void addPoint(int x, int y, int type) {
    pointTypes[pointCount] = type;
    pointX[pointCount] = tileToPixelX(x);
    pointY[pointCount] = tileToPixelY(y);
    ++pointCount;
  }

  /** Draws track points and icons on the hill. */
  public static final void drawPoints(Graphics g) {
    int startX = clampedJumperX();
    int startY = clampedJumperY();
    int typeCount = iconIds.length;
    for (int i = 0; i < pointCount; ++i) {
      int type = pointTypes[i];
      if (type >= typeCount) {
        continue;
      }
      int py = pointY[i];
      int px = pointX[i];
      int animId = Engine.ensureAnim(iconIds[type]);
      if (!Engine.overlaps(
          startX, startY, 132, 176, 
          px, py, 
          Engine.getAnimOffsetX(animId), Engine.getAnimOffsetY(animId))) {
        continue;
      }
      int frame = 0;
      if (type >= 10) {
        type -= 10;
        int spriteId = Engine.ensureSprite(24);
        frame = Engine.getFrameIndex(spriteId, type, tickCount % Engine.getFrameCount(spriteId, type));
      } else if (type >= 7) {
        frame = type - 7;
      }
      Engine.drawSprite(animId, g, frame, px, py);
    }
  }

  /** Advances the jump animation counter. */
  public static final void bumpTickCount() {
    ++tickCount;
  }

  /** Returns a high score value. */
  public static final int getScoreValue(int index, int pos) {
    return scoreValues[3 * index + pos];
  }

  /** Returns a high score name. */
  public static final String getScoreName(int index, int pos) {
    return scoreNames[3 * index + pos];
  }

  /** Finds the insertion index for a score (or -1 if not high). */
  public static final int findScoreSlot(int index, int score) {
    int a = 3 * index;
    for (int i = 0; i < 3; ++i) {
      if (score > scoreValues[a + i]) {
        return i;
      }
    }
    return -1;
  }

  /** Inserts a score into a high score list. */
  private static final void insertScore(int index, int score, String name, int flags, int pos) {
    int a = 3 * index + pos;
    int u = 3 * index + 3;
    while (--u > a) {
      scoreNames[u] = scoreNames[u - 1];
      scoreValues[u] = scoreValues[u - 1];
      scoreFlags[u] = scoreFlags[u - 1];
    }
    scoreNames[a] = name;
    scoreValues[a] = score;
    scoreFlags[a] = flags;
    scoresDirty = true;
  }

  /** Adds a score entry if it ranks. */
  public static final void addScore(int index, int score, String name, int flags) {
    int pos = findScoreSlot(index, score);
    if (pos != -1) {
      insertScore(index, score, name, flags, pos);
    }
  }

  public static final boolean updateRecord(int hillIndex, int value, String name) {
    if (value > recordValues[hillIndex]) {
      recordValues[hillIndex] = value;
      recordNames[hillIndex] = name;
      scoresDirty = true;
      saveHighScores();
      return true;
    }
    return false;
  }

  public static final int getRecordValue(int index) {
    return recordValues[index];
  }

  public static final String getRecordName(int index) {
    return recordNames[index];
  }

  public static final void loadHighScores() {
    boolean arrayLoaded = false;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("HighScoresStore", false);
      byte[] data = store.getRecord(1);
      DataInputStream in = new DataInputStream(
          new ByteArrayInputStream(data, 0, data.length));
      for (int i = 0; i < 9; ++i) {
        scoreNames[i] = in.readUTF();
        scoreValues[i] = in.readInt();
      }
      recordNames = new String[getHillCount()];
      recordValues = new int[getHillCount()];
      for (int i = 0; i < getHillCount(); ++i) {
        recordNames[i] = in.readUTF();
        recordValues[i] = in.readInt();
      }
      in.close();
      store.closeRecordStore();
      arrayLoaded = true;
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    if (!arrayLoaded) {
      String[] names = new String[] {"Adaś", "Anders", "Goldi"};
      System.arraycopy(defaultScoreValues, 0, scoreValues, 0, 9);
      for (int i = 3; --i >= 0; ) {
        System.arraycopy(names, 0, scoreNames, 3 * i, 3);
        System.arraycopy(defaultScoreFlags, 0, scoreFlags, 3 * i, 3);
      }
      recordNames = new String[getHillCount()];
      recordValues = new int[getHillCount()];
      for (int i = 0; i < getHillCount(); ++i) {
        recordNames[i] = names[i % 3];
        recordValues[i] = getHillSize(i);
      }
    }
  }

  public static final void markScoresSaved() {
    if (!scoresDirty) {
      scoresDirty = false;
    }
  }

  public static final void saveHighScores() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("HighScoresStore", true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      for (int i = 0; i < 9; ++i) {
        out.writeUTF(scoreNames[i]);
        out.writeInt(scoreValues[i]);
      }
      for (int i = 0; i < getHillCount(); ++i) {
        out.writeUTF(recordNames[i]);
        out.writeInt(recordValues[i]);
      }
      out.close();
      byte[] data = buffer.toByteArray();
      if (store.getNumRecords() >= 1) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }
      try {
        RecordStore.deleteRecordStore("HighScoresStore");
      } catch (Exception ex) {
      }
    }
  }

  private static final boolean isWindActive() {
    if ((getState() < 0 || getState() > 3) &&
        !(getState() == 4 && isSimpleMode())) {
      return false;
    }
    return true;
  }

  private static final int getCameraOffset() {
    if (getState() == 0) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16) * Engine.max(stateTicks - 1000, 0) / 1000, 1 << 16);
    } else if (isSimpleMode() && getState() == 4 ||
               !isSimpleMode() && getState() == 3) {
      return Engine.getBaseOffset() + Engine.min((1 << 16) * stateTicks / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final int getWindDisplay() {
    if (getState() == 2 || !isSimpleMode() && getState() == 3) {
      return styleBonus;
    }
    return windSpeed;
  }

  private static final boolean isScoreVisible() {
    if (getState() < 4 || getState() == 4 && stateTicks < 1000) {
      return true;
    }
    return false;
  }

  private static final int getLandingOffset() {
    if (getState() == 4) {
      return Engine.getBaseOffset() + Engine.min((1 << 16) * stateTicks / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isEarlyPhase() {
    if (getState() <= 2) {
      return true;
    }
    return false;
  }

  private static final int getCountdownOffset() {
    if (getState() == 2) {
      return Engine.getBaseOffset() + (1 << 16)
          * stateTicks
          / 1000;
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isLatePhase() {
    if (getState() >= 3) {
      return true;
    }
    return false;
  }

  private static final int getTelemarkOffset() {
    if (getState() == 3) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16)
          * stateTicks
          / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isTelemarkPhase() {
    if (getState() >= 4 && isSimpleMode()) {
      return true;
    }
    return false;
  }

  private static final int getFailOffset() {
    if (getState() == 4) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16)
          * stateTicks / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isFlightFinalPhase() {
    if (getState() >= 4 && isSimpleMode()) {
      return true;
    }
    return false;
  }

  private static final int getStyleOffset() {
    if (getState() == 4) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16)
          * stateTicks / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isPerfectLanding() {
    int current = getState();
    if ((current == 4 && stateTicks >= 1000 || current == 5)
        && newRecord) {
      return true;
    }
    return false;
  }

  private static final int getShowOffset() {
    if (getState() == 4) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16) * 
          Engine.max(0, stateTicks - 1000) / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  private static final boolean isJudgingPhase() {
    if (getState() >= 4 && isPerfectJump()
        && isSimpleMode()) {
      return true;
    }
    return false;
  }

  private static final int getSlideOffset() {
    if (getState() == 4) {
      return Engine.getBaseOffset() + (1 << 16) - Engine.min((1 << 16)
          * stateTicks
          / 1000, 1 << 16);
    }
    return Engine.getBaseOffset();
  }

  /** Draws a highlighted UI panel. */
  public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
    Engine.fillRect(g, x, y, width, height, 0x0646a1);
    Engine.fillRect(g, x + 2, y + 2, width - 4, 5, 0x1759b5);
    Engine.fillRect(g, x + 3, y + 3, width - 6, 3, 0x3e74c3);
  }

  /** Draws the jump HUD panels. */
  public static final void drawResults(Graphics g) {
    int fontId = Engine.ensureFont(26);
    int fontHeight = Engine.getFontHeight(fontId);
    int fontId2 = Engine.ensureFont(25);
    int fontHeight2 = Engine.getFontHeight(fontId2);
    int animId = Engine.ensureGrid(7);
    int rowHeight = Engine.max(Engine.getCellHeight(animId), fontHeight) + 4;
    int animId2 = Engine.ensureGrid(6);
    int labelWidth = Engine.getCellWidth(animId2)
        + 5 + 5
        + Engine.textWidth(fontId,
            Integer.toString(1) + "s");
    if (isWindActive()) {
      int barWidth = 132 - labelWidth - 3;
      int barHeight = rowHeight;
      int baseY = 1;
      int slideY = baseY
          - Engine.lerp(0, barHeight + 1,
              getCameraOffset());
      drawPanel(g, 1, slideY, barWidth, barHeight);
      int barX = 1 + 4;
      int barY = slideY + 4;
      Engine.fillRect(g, barX, barY,
          barWidth - 8,
          barHeight - 8, 0x0c49a0);
      int windValue = getWindDisplay();
      if (getState() > 2
          && (isSimpleMode() || getState() != 3)) {
        int markerX = Engine.lerp(0,
            (barWidth - 10), (windValue
                + (1 << 16)) / 2);
        int[] windColors = new int[] { 0x54d100, 0xffd800, 0xf70500, 0xd30000 };
        int windIndex = getWindBucket(windValue);
        int mixColor = Engine.blendColor(windColors[0],
            windColors[Engine.min(3, windIndex + 1)], Math.abs(windValue));
        Engine.fillRect(g, barX + 1, barY + 1,
            barWidth    - 10,
            barHeight - 10, mixColor);
        Engine.fillRect(g, barX + 1 + markerX - 3, barY + 1 - 2, 4 + 2, barHeight - 10 + 4, 0x0c49a0);
        Engine.fillRect(g, barX + 1 + markerX - 2, barY + 1 - 1, 2 + 2, barHeight - 10 + 2, 0xffffff);
      } else {
        Engine.fillRect(g, barX + 1, barY + 1, barWidth - 10, barHeight - 10, 0x356ab7);
        Engine.fillRect(g, barX + 1, barY + 1, 
            Engine.lerp(0, barWidth - 10, windValue), barHeight - 10,
            Engine.blendColor(0x54d100, 0xd30000, windValue));
      }
    }
    if (isPerfectLanding()) {
      int bannerHeight = fontHeight2 + 8;
      int baseY = 1;
      int slideY = baseY
          - Engine.lerp(0, bannerHeight,
              getShowOffset());
      int panelWidth = 132 - 2;
      drawPanel(g, 1, slideY, panelWidth, bannerHeight);
      int textX = 1 + 4;
      int textY = slideY + 4;
      Engine.fillRect(g, textX, textY, panelWidth - 8, bannerHeight - 8, 0x0c49a0);
      Engine.fillRect(g, textX + 1, textY + 1, panelWidth - 8 - 2, bannerHeight - 8 - 2, 0x356ab7);
      g.setColor(0xffffff);
      Engine.drawText(fontId2, g, "Rekord skoczni!",
          132 / 2, slideY + bannerHeight / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    if (isScoreVisible()) {
      int panelWidth = labelWidth;
      int baseX = 132 - 1;
      int slideX = baseX
          - Engine.lerp(panelWidth, 0,
              getLandingOffset());
      drawPanel(g, slideX, 1, panelWidth, rowHeight);
      String styleText = Engine.toFixedString(2 * windOffset, 1);
      int iconWidth = Engine.getCellWidth(animId);
      int textWidth = Engine.textWidth(fontId, styleText);
      int contentWidth = iconWidth + 2 + textWidth;
      int textX = slideX + (panelWidth - contentWidth) / 2;
      int iconY = 1 + 2;
      Engine.drawGridCell(animId, g, styleIndex,
          textX, iconY);
      int labelX = textX + iconWidth + 2;
      int labelY = iconY + (Engine.getCellHeight(animId) - fontHeight) / 2;
      Engine.drawText(fontId, g, styleText,
          labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }
    int baseY = 1 + rowHeight + 1;
    int barHeight = Engine.max(Engine.getCellHeight(animId2), fontHeight) + 4;
    int baseX;
    int slideX;
    if (isEarlyPhase()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - Engine.lerp(panelWidth, 0,
              getCountdownOffset());
      drawPanel(g, slideX, baseY, panelWidth, barHeight);
      int seconds = getAttemptsLeft();
      String timeText = Integer.toString(seconds) + "s";
      int contentWidth = Engine.getCellWidth(animId2) + 2
          + Engine.textWidth(fontId, timeText);
      int emptyWidth = panelWidth - contentWidth;
      int textX = slideX + emptyWidth / 2;
      int cellY = baseY + 2;
      int cellX = textX;
      Engine.drawGridCell(animId2, g, isInRunup() ? 0 : 1, cellX, cellY);
      int labelX = textX + Engine.getCellWidth(animId2) + 2;
      int labelY = cellY + (Engine.getCellHeight(animId2) - fontHeight) / 2;
      Engine.drawText(fontId, g, timeText, labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }
    int infoHeight = fontHeight + 4;
    baseY = 175 - infoHeight;
    if (isLatePhase()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - Engine.lerp(panelWidth, 0, getTelemarkOffset());
      drawPanel(g, slideX, baseY, panelWidth, infoHeight);
      String distanceText = Engine.toFixedString(getDisplayedScore(), 1) + "m";
      int textWidth = Engine.textWidth(fontId, distanceText);
      int textX = slideX + panelWidth - textWidth - 2;
      int textY = baseY + 2;
      Engine.drawText(fontId, g, distanceText, textX,
          textY, Graphics.LEFT | Graphics.TOP);
    }
    // panels are stacked upwards from the bottom edge
    int stackY = 175 - infoHeight - 1;
    int scoreHeight = fontHeight + 4;
    baseY = stackY - scoreHeight;
    if (isTelemarkPhase()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - Engine.lerp(panelWidth, 0,
              getFailOffset());
      drawPanel(g, slideX, baseY, panelWidth, scoreHeight);
      String scoreText = Engine.toFixedString(
          getDistancePoints(), 1) + "pt";
      int textWidth = Engine.textWidth(fontId, scoreText);
      int textX = slideX + panelWidth - textWidth - 2;
      int textY = baseY + 2;
      Engine.drawText(fontId, g, scoreText, textX,
          textY, Graphics.LEFT | Graphics.TOP);
    }
    stackY = stackY - scoreHeight - 1;
    int judgeGrid = Engine.ensureGrid(8);
    int judgeAreaHeight = fontHeight * 5 + 4;
    baseY = stackY - judgeAreaHeight;
    if (isFlightFinalPhase()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - Engine.lerp(panelWidth, 0,
              getStyleOffset());
      drawPanel(g, slideX, baseY, panelWidth, judgeAreaHeight);
      int judgeTextWidth = Engine.getCellWidth(judgeGrid) + 2 + Engine.textWidth(fontId, "00.0");
      int emptyWidth = panelWidth - judgeTextWidth;
      int textX = slideX + emptyWidth / 2;
      int cellY = baseY + 2;
      for (int i = 0; i < judgeScores.length; ++i) {
        Engine.drawGridCell(judgeGrid, g, judgeSlots[i],
            textX, cellY);
        int judgeX = textX + 2 + Engine.getCellWidth(judgeGrid);
        Engine.drawText(fontId, g, 
            Engine.toFixedString(judgeScores[i], 1),
            judgeX, cellY,
            Graphics.LEFT | Graphics.TOP);
        if (i == minJudgeIndex || i == maxJudgeIndex) {
          // hatch out the dropped highest and lowest scores
          g.setColor(0x0646a1);
          for (int y = fontHeight - 1; y >= 0; y -= 2) {
            g.drawLine(slideX + 2, cellY + y,
                slideX + panelWidth - 2 - 1,
                cellY + y);
          }
          for (int x = judgeTextWidth - 1; x >= 0; x -= 2) {
            g.drawLine(textX + x, cellY,
                textX + x, cellY + fontHeight - 1);
          }
        }
        cellY += fontHeight;
      }
    }
    if (isJudgingPhase()) {
      int bannerWidth = 132 - labelWidth - 3;
      int bannerHeight = fontHeight2 + 8;
      baseY = 175
          - Engine.lerp(bannerHeight, 0,
              getSlideOffset());
      drawPanel(g, 1, baseY, bannerWidth, bannerHeight);
      int textX = 1 + 4;
      int textY = baseY + 4;
      Engine.fillRect(g, textX, textY,
          bannerWidth - 8, bannerHeight - 8, 0x0c49a0);
      Engine.fillRect(g, textX + 1, textY + 1, 
          bannerWidth - 8 - 2,
          bannerHeight - 8 - 2, 0x356ab7);
      g.setColor(0xffffff);
      Engine.drawText(fontId2, g, "Telemark!",
          1 + bannerWidth / 2, baseY + bannerHeight / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /** Sets player index and current hill for a jump. */
  public static final void setPlayerHill(int index, int hillIndex) {
    playerIndex = index;
    currentHill = hillIndex;
    setSaveSlot(currentHill);
  }

  /** Computes approximate score for a distance. */
  public static final int calcHillScore(int distance) {
    int base = getHillBasePoints(currentHill);
    int baseDist = getHillSize(currentHill);
    int factor = getHillScaleFactor(currentHill);
    int dist = distance - baseDist;
    return base + Engine.fixedMul(dist, factor);
  }

  /** Returns total distance points for the landing. */
  public static final int getDistancePoints() {
    return landingBase + Math.max(calcHillScore(landingX), 0);
  }

  /** Sets landing X position and base score. */
  public static final void setLandingPos(int x, int base) {
    landingX = x;
    landingBase = base;
  }

  /** Records a jump result for leaderboard updates. */
  public static final void updateScore() {
    recordJumpResult(playerIndex, landingX, getDistancePoints());
  }

  public static int landingPos;
  public static int gravity;

  /** Natural logarithm in 16.16 fixed point. */
  private static int logFixed(int x) {
    if (x < 0) {
      return 0;
    } else if (x == 0) {
      return Integer.MIN_VALUE;
    } else {
      int k = 0;
      int m = x;
      while (m >= (2 << 16)) {
        m >>= 1;
        ++k;
      }
      int y = m - (1 << 16);
      int s = (int) ((((long) y << 32) / ((1 << 17) + y)) >> 16);
      int z = (int) ((long) s * s >> 16);
      int w = (int) ((long) z * z >> 16);
      int r = (int) ((w * ((w * ((w * 10036L >> 16) + 14563L) >> 16) + 26214L) >> 16)
          + (((w * ((w * ((w * 9697L >> 16) + 11916L) >> 16) + 18724L) >> 16) + 43689L) * z >> 16));
      return (int) (45425 * k + y - ((long) s * (y - r) >> 16));
    }
  }

  /** Returns a random value from 0 to 1 in 16.16 fixed point. */
  private static int randomUnit() {
    return (Engine.randomRange(0, 1000) << 16) / 1000;
  }

  /** Square root in 16.16 fixed point. */
  private static int sqrtFixed(int x) {
    int y = (x + (1 << 16)) >> 1;
    int i = 8;
    do {
      y = (int) ((y + ((((long) x << 32) / y) >> 16)) >> 1);
    } while (--i != 0);
    return y;
  }

  /** Returns a normally distributed value with mean a and deviation b. */
  private static int randomGaussian(int a, int b) {
    int u, v, s;
    do {
      u = ((2 * randomUnit()) - (1 << 16));
      v = ((2 * randomUnit()) - (1 << 16));
      s = Engine.fixedMul(u, u) + Engine.fixedMul(v, v);
    } while (s >= (1 << 16) || s == 0);
    return a + Engine.fixedMul(Engine.fixedMul(u, sqrtFixed(Engine.fixedDiv(-2 * logFixed(s), s))), b);
  }

  /** Starts a jump using the selected skill level. */
  public static final void startJump(int index, int hillIndex) {
    setPlayerHill(index, hillIndex);
    int speed = getRivalSpeed(index);
    int style = getRivalStyle(index);
    int balance = getRivalBalance(index);
    int d;
    if (competitionType == 5) {
      // Snajper
      int range = Engine.fixedMul(targetDistance, balance);
      d = targetDistance + Engine.randomRange(
          1 << 16, range);
    } else if (competitionType == 4) {
      // WhiteJack
      int e = targetDistance / 3;
      int range = Engine.fixedMul(e, balance);
      d = (e - range) + 2 * Engine.randomRange(
          (1 << 16), range);
    } else {
      d = Engine.clamp(randomGaussian(speed, style), 0, (1 << 16));
      d = Engine.lerp(
          getHillSize(currentHill) / 10, (4 * getHillSize(currentHill)) / 3, d);
    }

    int p = Engine.lerp(20 << 16, 60 << 16, Engine.clamp(randomGaussian(speed, style), 0, (1 << 16)));
    setLandingPos(Engine.floorToUnit(d), p);
    updateScore();
  }

  /** Resets jump state before a new jump. */
  public static final void resetJumpState() {
    judgeScores = new int[5];
    roundTimer = 5000;
    phaseTimer = 0;
    styleIndex = Engine.randomRange(0, 6);
    blinkTimer = 0;
    windOffset = Engine.randomRange(0, 1 << 16);
    jumpFailed = false;
    jumpPerfect = false;
    newRecord = false;
    windSpeed = 0;
    styleBonus = 0;
    telemarkPressed = false;
    windBucketCounts = new int[4];
    jumperX = profile[3 * 0 + 0];
    jumperY = profile[3 * 0 + 1];
    jumperVelY = 0;
    jumperVelX = 0;
    setState(0);
  }

  /** Returns wind bucket index from wind speed magnitude. */
  public static final int getWindBucket(int wind) {
    int mag = Math.abs(wind);
    if (mag >= (4 << 16) / 5) {
      return 3;
    } else if (mag >= (1 << 16) / 2) {
      return 2;
    } else if (mag >= (1 << 16) / 5) {
      return 1;
    } else {
      return 0;
    }
  }

  /** Returns the jumper animation phase. */
  public static final int getJumpPhaseType() {
    switch (state) {
    case 2: // onslope
      return 1;
    case 3: // flight
      return 2;
    case 4: // landing
      if (jumpFailed) {
        return 5;
      } else if (jumpPerfect && stateTicks < 1500) {
        if (kickerTypeAt(jumperX) == 0) {
          return 3;
        } else {
          return 4;
        }
      } else {
        return 4;
      }
    case 5:
      // slopeout
      if (jumpFailed) {
        return 5;
      }
      return 4;
    }
    return 0;
  }

  /** Returns the jumper animation phase. */
  public static final int getPhase() {
    return getJumpPhaseType();
  }

  /** Returns the animation frame for the current phase. */
  public static final int getStyleBonus() {
    switch (getJumpPhaseType()) {
    case 1: // onslope
      return profileTypeAt(jumperX);
    case 2: // flight
      return getWindBucket(windSpeed);
    case 3:
      return 0;
    case 4: // landing
      return kickerTypeAt(jumperX);
    case 5:
      // slopeout
      return Engine.wrap(failPenalty >> 16, 0, 3);
    }
    return 0;
  }

  /** Computes landing transition. */
  private static final void startLanding() {
    int landingDistance = getLandingScore();
    int u = distanceToTrackPos(landingDistance) - jumperX;
    landingPos = distanceToTrackPos(landingDistance);

    int v = Engine.fixedDiv(u, jumperVelX);
    int h = jumperY + Engine.fixedMul(jumperVelY, v);
    gravity = Engine.fixedDiv(Engine.fixedMul(2 << 16, kickerHeightAt(landingPos) - h - Engine.fixedMul(jumperVelY, v)), Engine.fixedMul(v, v));
    setState(3); // flight
  }

  /** Updates the animation and motion for the current jump state. */
  public static final void updateJump() {
    stateTicks += 83;
    ++frameCounter;
    switch (state) {
      case 0:
        updateWindTick();
        if (stateTicks >= 2000) {
          playSound(0);
          setState(1); // setup
          return;
        }
        break;
      case 1: // setup
        phaseTimer += 83;
        if (phaseTimer >= 1000) {
          phaseTimer -= 1000;
        }
        updateWindTick();
        roundTimer -= 83;
        if (stateTicks >= 5000) {
          startRun();
          return;
        }
        break;
      case 2: // onslope
      {
        if (!telemarkPressed) {
          int gateMin = SkiJumpGame.gateMin;
          int gateMax = SkiJumpGame.gateMax;
          int startXFrame = Engine.clamp(jumperX, gateMin, gateMax);
          int stylePercent = Engine.fixedDiv(startXFrame - gateMin, gateMax - gateMin);
          styleBonus = Engine.clamp(stylePercent
              + Engine.fixedMul(Engine.fixedMul(stylePercent, stylePercent), stylePercent), 0, 1 << 16);
        }
        int heightValue = Engine.fixedDiv(jumperX - profileStart(), profileEnd() - profileStart());
        jumperVelX = Engine.lerp((1 << 16) / 8, (2 << 16) / 6, Engine.clamp(6 * Engine.fixedMul(heightValue, Engine.fixedMul(heightValue, heightValue)), 0, 1 << 16));
        jumperX += jumperVelX;
        jumperY = profileHeightAt(jumperX);
        if (jumperX > profileEnd()) {
          startLanding();
          return;
        }
        break;
      }
      case 3: // flight
      {
        jumperX += jumperVelX;
        jumperVelY += gravity;
        jumperY += jumperVelY;
        if (isSimpleMode()) {
          if ((Input.keyState & 4) != 0) {
            windAcceleration -= 1536;
          } else if ((Input.keyState & 8) != 0) {
            windAcceleration += 1536;
          }
          if (frameCounter % 5 == 0) {
            if (Engine.randomRange(0, 2) == 0) {
              windTarget = -1 << 16;
            } else {
              windTarget = 1 << 16;
            }
          }
          if (windSpeed > windTarget) {
            windAcceleration -= Engine.randomRange(921, 1126);
          } else {
            windAcceleration += Engine.randomRange(921, 1126);
          }
          windAcceleration = Math.min(Math.max(windAcceleration, -3840), 3840);
          windSpeed = Math.min(Math.max(windSpeed + windAcceleration, -(1 << 16)), (1 << 16));
          windTotal += Math.abs(windSpeed);
          windSamples++;
        }
        int windIndex;
        windBucketCounts[windIndex = getWindBucket(windSpeed)]++;
        if (jumperY >= kickerHeightAt(jumperX)) {
          jumperY = kickerHeightAt(jumperX);
          landingPos = jumperX;
          if (isSimpleMode()) {
            jumpPerfect = windIndex == 0;
            jumpFailed = windIndex == 3;
          } else {
            jumpFailed = false;
            jumpPerfect = false;
          }
          if (jumpFailed) {
            playSound(2);
          } else if (updateRecord(currentHill, getDisplayedScore(), getRivalName(playerIndex))) {
            newRecord = true;
          }
          settleJudges(jumpFailed, jumpPerfect);
          setState(4);
          return;
        }
        break;
      }
      case 4: // landing
        jumperX += jumperVelX;
        jumperY = kickerHeightAt(jumperX);

        if (jumpFailed) {
          failPenalty += Engine.fixedMul(jumperVelX, 6 << 16);
        }
        if (jumperX > kickerEnd()) {
          setState(5);
        }
        break;
    }
  }

  /** Starts the onslope run. */
  public static final void startRun() {
    jumperVelX = 1 << 14;
    playSound(1);
    setState(2); // onslope
  }

  /** Returns true if the current jump was perfect. */
  public static final boolean isPerfectJump() {
    if (jumpPerfect && !jumpFailed) {
      return true;
    }
    return false;
  }

  public static final int getState() {
    return state;
  }

  private static final void setState(int state) {
    SkiJumpGame.state = state;
    stateTicks = 0;
    frameCounter = 0;
  }

  /** Returns the seconds left to start the run. */
  public static final int getAttemptsLeft() {
    return Engine.max((roundTimer + 999) / 1000, 0);
  }

  /** Returns true if the player is in the run-up. */
  public static final boolean isInRunup() {
    switch (state) {
      case 1:
        return true;
      case 2:
        if (roundTimer > 0) { // onslope
          return true;
        }
        return false;
    }
    return false;
  }

  /** Updates wind and icon animation for the run-up. */
  public static final void updateWindTick() {
    if (--blinkTimer < 0) {
      blinkTimer = Engine.randomRange(3, 16);
      int index = (Engine.randomBoolean() ? -1 : 1) + styleIndex;
      styleIndex = Engine.wrap(index, 0, 6);
    }
    if (Engine.randomRange(0, 6) == 0) {
      windOffset = Engine.clamp(
          Engine.randomRange(windOffset - 13107, windOffset + 13107), 0, (1 << 16));
    }
  }

  private static final void playSound(int id) {
    Engine.playSoundEffect(id);
  }

  public static int frameCounter = 0;

  /** Returns the displayed distance meters. */
  public static final int getDisplayedScore() {
    return Engine.floorToUnit(distancePointsFor(state != 4 && state != 5
            ? jumperX
            : landingPos));
  }

  /** Returns the sum of all judge scores excluding min/max. */
  public static final int getTotalJudgeScore() {
    int total = 0;
    for (int i = judgeScores.length; --i >= 0;) {
      if (i != minJudgeIndex && i != maxJudgeIndex) {
        total += judgeScores[i];
      }
    }
    return Engine.floorToUnit(total);
  }

  /** Computes judge scores. */
  public static final void settleJudges(boolean failed, boolean perfect) {
    Engine.resetJudges();
    for (int i = judgeScores.length; --i >= 0;) {
      judgeScores[i] = rollJudge(failed, perfect);
    }
    minJudgeIndex = Engine.indexOfMin(judgeScores);
    maxJudgeIndex = Engine.indexOfMax(judgeScores);
    setLandingPos(getDisplayedScore(), getTotalJudgeScore());
  }

  /** Rolls a single judge score with randomness. */
  public static final int rollJudge(boolean failed, boolean perfect) {
    int base = (18 << 16);
    if (failed) {
      base = (13 << 16);
    } else if (perfect) {
      base = (20 << 16);
    }
    int randomValue = base + Engine.randomRange(-10 * base, 5 * base) / 100
        + Engine.randomRange(0, 2) * (1 << 16) / 2;
    int value = 0;
    for (int i = windBucketCounts.length; --i >= 0;) {
      value += placeWeights[i] * windBucketCounts[i]
          * (1 << 16)
          / (frameCounter * 100);
    }
    value = Engine.fixedMul(value, randomValue);
    return Engine.clamp(Engine.floorToUnit(value), 0, (20 << 16));
  }

  /** Handles key presses during jump states. */
  public static final void handleKeyPress(int key) {
    int keyState = Input.getKeyState(key);
    boolean action = (keyState & 0x10) != 0;
    // setup
    if (state == 1) {
      if (action) {
        startRun();
      }
    } else if (state == 2) { // onslope
      if ((keyState & 0x10) != 0) {
        int gateMin = SkiJumpGame.gateMin;
        int gateMax = SkiJumpGame.gateMax;
        if (jumperX >= gateMin && jumperX <= gateMax) {
          telemarkPressed = true;
        }
      }
    } else if (state >= 4) { // landing
      if (action) {
        updateScore();
        Engine.showPopup(24, 442, 5);
      }
    }
  }

  /** Computes the landing distance from the take-off timing and wind. */
  public static final int getLandingScore() {
    int x = telemarkPressed ? styleBonus : 0;
    x = Engine.lerp(
        getHillSize(currentHill) / 10, (4 * getHillSize(currentHill)) / 3, x);
    int[] p = new int[] {
        90, 80, 85, 95, 95, 100, 100};

    x = Engine.lerp(x * p[0] / 100, x * p[styleIndex + 1] / 100, windOffset);
    return Engine.floorToUnit(x);
  }

  // country names
  private final static String countryNames[] = new String[] {
      "Austria", "Czechy", "Finlandia", "Japonia", "Niemcy", 
      "Norwegia", "Polska", "Rosja", "Słowenia", "Szwajcaria"};

  /** Returns country name by a country ID (0=Austria).  */
  public static final String getCountryName(int country) {
    return countryNames[country];
  }

  /** Initializes rival data (maximum 35 rivals including the player). */
  public static final void initRivals(int rookies) {
    final String[] names = new String[] {
        "B.Schreiber", "M.Kwoch", 
        "M.Fletner", "M.Hellwrath", 
        "T.Morgentern", "J.Panda", 
        "J.Matula", "J.Hipponen",
        "J.Ahomen", "R.Muslilainen", 
        "T.Kuru", "A.Klappi", 
        "N.Kazali", "A.Hitachi", 
        "Y.Siekano", "T.Okube", 
        "H.Pomada", "M.Schmied ", 
        "M.Uhrbann", "L.Brystol", 
        "S.Pottersen", "M.Salem", 
        "B.E.Rumoren", "A.Mładysz", 
        "S.Kula", "D.Vasizlew", 
        "D.Kornikow", "P.Panterka", 
        "R.Krajaniec", "A.Kitel", 
        "S.Szamman", "R.Tuleja", 
        "K.Długopilski", "D.Fourfang",
        "A.Mehr"};

    boolean useAll = competitionType < 3;
    rivalNames = new String[useAll ? 35 : 7];
    rivalActive = new int[useAll ? 35 : 7];
    rivalCountry = new int[useAll ? 35 : 7];
    rivalType = new int[useAll ? 35 : 7];
    int index = 0;
    for (int i = 0; i < rookies; ++i) {
      rivalActive[index] = 0;
      rivalNames[index] = Engine.playerNames[i];
      rivalCountry[index] = Engine.playerCountries[i];
      rivalType[index] = 0;
      ++index;
    }
    if (useAll) {
      // add remaining pre-defined rookie opponents
      for (int i = rivalNames.length - rookies; --i >= 0;) {
        rivalActive[index] = 1;
        rivalNames[index] = names[i];
        rivalCountry[index] = rookieLineup[i];
        rivalType[index] = rivalSkillIndexes[i];
        ++index;
      }
    } else {
      // add random rivals of specific skills (see rivalSkillIndexes)
      boolean[] used = new boolean[names.length];
      int[] indexes = new int[] {
          4, 3, 2, 2, 1, 0};
      for (int i = rivalNames.length - rookies; --i >= 0;) {
        int r;
        // find a rival of a specific skill type
        do {
          r = Engine.randomRange(0, names.length);
        } while (used[r] || indexes[i] != rivalSkillIndexes[r]);
        // retrieve a new rival
        used[r] = true;
        rivalActive[index] = 1;
        rivalNames[index] = names[r];
        rivalCountry[index] = rookieLineup[r];
        rivalType[index] = rivalSkillIndexes[r];
        ++index;
      }
    }
  }

  /** Returns a competitor's name. */
  public static final String getRivalName(int index) {
    return rivalNames[index];
  }

  /** Returns a competitor's country ID. */
  public static final int getRivalCountry(int index) {
    return rivalCountry[index];
  }

  /** Returns 0 for a human competitor, 1 for a computer one. */
  public static final int getRivalActive(int index) {
    return rivalActive[index];
  }

  /** Returns a competitor's jump speed. */
  public static final int getRivalSpeed(int index) {
    return skillSpeed[rivalType[index]];
  }

  /** Returns a competitor's jump style. */
  public static final int getRivalStyle(int index) {
    return skillStyle[rivalType[index]];
  }

  /** Returns a competitor's jump balance. */
  public static final int getRivalBalance(int index) {
    return skillBalance[rivalType[index]];
  }

  /** Saves rival-related data. */
  public static final void saveRivals(DataOutputStream out) {
    Engine.writeStringArray(out, rivalNames);
    Engine.writeIntArray(out, rivalCountry);
    Engine.writeIntArray(out, rivalActive);
    Engine.writeIntArray(out, rivalType);
  }

  /** Loads rival-related data. */
  public static final void loadRivals(DataInputStream in) {
    rivalNames = Engine.readStringArray(in);
    rivalCountry = Engine.readIntArray(in);
    rivalActive = Engine.readIntArray(in);
    rivalType = Engine.readIntArray(in);
  }

  /** Returns the total number of hills. */
  public static final int getHillCount() {
    return hillNames.length;
  }

  /** Creates indexes for all hills. */
  public static final int[] createHillIndexes() {
    int[] indexes = new int[hillNames.length];
    for (int i = indexes.length; --i >= 0;) {
      indexes[i] = i;
    }
    return indexes;
  }

  /** Returns the name of a hill. */
  public static final String getHillName(int index) {
    return hillNames[index];
  }

  /** Returns the distance at the K-Point. */
  public static final int getHillSize(int index) {
    return hillDistances[index];
  }

  /** Returns the base score at the K-Point. */
  public static final int getHillBasePoints(int index) {
    return hillBasePoints[index];
  }

  /** Returns the scale factor for meters beyond K-Point. */
  public static final int getHillScaleFactor(int index) {
    return hillScaleFactors[index];
  }

  /** Returns the name of the record jumper. */
  public static final String getHillRecordName(int index) {
    return getRecordName(index);
  }

  /** Returns the record jump distance in meters. */
  public static final int getHillRecordValue(int index) {
    return getRecordValue(index);
  }

  /** Returns the resource ID of a hill's data. */
  public static final int getHillPoints(int index) {
    return hillPoints[index];
  }

  public static final void releaseResources() {
    Engine.resetInput();
  }

  /** Draws the game screen. */
  public static final void drawGame(Graphics g) {
    int cameraX = clampedJumperX();
    int cameraY = clampedJumperY();
    drawScene(g, cameraX, cameraY);
  }

  /** Returns true for the modes with balance control during flight. */
  public static final boolean isSimpleMode() {
    if (competitionType < 4) {
      return true;
    } else {
      return false;
    }
  }

  /** Returns the rounds count for an event. */
  public static final int getRoundCount() {
    if (isSpecialFinal()) {
      return 5;
    }
    return roundSizes[competitionType];
  }

  public static final int getTargetDistance() {
    return targetDistance;
  }

  public static final String getTourName() {
    if(competitionType == 4) {
      return "WhiteJack";
    }
    if(competitionType == 5) {
      return "Snajper";
    }
    if(competitionType == 3) {
      return "Ciapa";
    }
    return "Konkurs %1/%2";
  }

  public static final String getPauseMessage() {
    if(pendingAction == 4) {
      return "Przerwanie gry w trakcie skoku spowoduje, że trzeba go będzie wykonać od nowa.";
    }
    return "Przerwać grę?";
  }

  /** Returns the total qualification limit. */
  public static final int getQualifierCount() {
    if (competitionType == 5) {
      return 7;
    } else if (competitionType == 4) {
      return qualifiedCount;
    }

    if (competitionType == 2 && eventIndex == 1) {
      return 15;
    }
    int count = roundSizes[competitionType];
    if (competitionType != 3) {
      --count;
    }
    return getQualifierLimit(Engine.min(roundIndex + 1, count));
  }

  /** Returns the current round qualification limit. */
  public static final int getRoundQualifiers() {
    return getQualifierLimit(roundIndex);
  }

  /** Returns the qualification limit for a round index. */
  public static final int getQualifierLimit(int roundIndex) {
    if (competitionType == 3) {
      return 7 - roundIndex;
    } else if (competitionType == 2) {
      if (eventIndex == 1) {
        return 15;
      }
      return eliminationLimits[competitionType][roundIndex];
    } else if (competitionType == 4) {
      return qualifiedCount;
    } else if (competitionType == 5) {
      return 7;
    } else {
      return eliminationLimits[competitionType][roundIndex];
    }
  }

  /** Returns the round title text. */
  public static final String getRoundTitle() {
    int displayIndex = roundIndex;
    if (isEliminationRound()) {
      if (roundIndex == 0) {
        return "Eliminacje";
      }
    } else if (!isSpecialFinal()) {
      ++displayIndex;
    }
    return Engine.formatText("Runda %1", Integer.toString(displayIndex));
  }

  /** Returns the results screen title. */
  public static final String getResultsTitle() {
    if (competitionType == 5) {
      return "Najlepszy wynik";
    }

    int displayIndex = roundIndex;
    if (isEliminationRound()) {
      if (roundIndex == 0) {
        return "Wynik eliminacji";
      }
    } else if (!isSpecialFinal()) {
      ++displayIndex;
    }
    return Engine.formatText("Wyniki rundy %1", Integer.toString(displayIndex));
  }

  /** Returns true if the round is elimination-based. */
  public static final boolean isEliminationRound() {
    if (!isSpecialFinal() && competitionType < 3) {
      return true;
    }
    return false;
  }

  public static final void setPendingAction(int action) {
    pendingAction = action;
  }

  /** Begins a tournament and shows the hill intro. */
  public static final void startTournament() {
    chooseHillLineup();
    initRoundArrays();
    eventIndex = 0;
    startHill();
  }

  private static final void chooseHillLineup() {
    if (competitionType == 0) {
      hillSchedule = rookieLineupIds;
    } else if (competitionType == 1) {
      hillSchedule = juniorLineup;
    } else if (competitionType == 2) {
      hillSchedule = veteranLineup;
    } else {
      hillSchedule = new int[] {
          Engine.randomRange(0, getHillCount())};
    }
  }

  public static final String getCurrentUnitName() {
    return getUnitName(competitionType);
  }

  /** Returns the score unit name for a tournament type. */
  public static final String getUnitName(int i) {
    if(i >= 4) {
      return "m";
    }
    return "pkt";
  }

  private static final void initRoundArrays() {
    int count = competitionType < 3 ? 35 : 7;
    contestantIds = new int[count];
    totalScores = new int[count];
    distances = new int[count];
    styleScores = new int[count];
    cumulativeScores = new int[count];
    for (int i = contestantIds.length; --i >= 0;) {
      contestantIds[i] = i;
    }
    Engine.shuffleRange(contestantIds, 0, contestantIds.length);
    rankOrderTotal = Engine.copyArray(contestantIds);
    rankOrder = Engine.copyArray(contestantIds);
  }

  /** Returns true if a human competitor has still to jump. */
  private static final boolean hasUnfinishedCompetitors() {
    for (int i = competitorCursor; i < orderQueue.length; ++i) {
      if (getRivalActive(orderQueue[i]) == 0) {
        return true;
      }
    }
    return false;
  }

  /** Starts a round and processes jumps or shows the table. */
  public static final void startRound() {
    prepareRoundOrder();
    processRoundStep();
  }

  /** Builds the jump order for the current round. */
  private static final void prepareRoundOrder() {
    if (competitionType == 5 || competitionType == 4) {
      orderQueue = Engine.copyArray(contestantIds);
      Engine.sortByValues(orderQueue, totalScores);
      Engine.reverseArray(orderQueue);
    } else if (roundIndex == 0) {
      orderQueue = Engine.copyArray(contestantIds);
      if (isEliminationRound()) {
        Engine.sortByValues(orderQueue, totalScores);
        Engine.reverseArray(orderQueue);
      }
      qualifiedCount = 7;
    } else if (competitionType == 4) {
      orderQueue = Engine.resizeArray(orderQueue, getQualifierCount());
    } else if (!isSpecialFinal() || roundIndex != 3) {
      orderQueue = Engine.resizeArray(orderQueue, getRoundQualifiers());
      Engine.reverseArray(orderQueue);
    }

    for (int i = 0; i < contestantIds.length; ++i) {
      distances[i] = 0;
      styleScores[i] = 0;
    }
    competitorCursor = 0;
  }

  /** Advances to the next competitor or shows round results. */
  public static final void processRoundStep() {
    while (competitorCursor < orderQueue.length) {
      int index = orderQueue[competitorCursor];
      if (getRivalActive(index) == 1) {
        startJump(index, hillId);
      } else {
        break;
      }
    }
    if (hasUnfinishedCompetitors()) {
      setPendingAction(2);
      Engine.showRoundTable(65);
    } else {
      sortRoundResults();
    }
  }

  /** Starts the next human jump or continues the round. */
  public static final void advanceRoundStep() {
    int index;
    if (competitorCursor < orderQueue.length) {
      index = orderQueue[competitorCursor];
      if (getRivalActive(index) == 0) {
        setPlayerHill(index, hillId);
        setPendingAction(4);
        Engine.showRoundResult();
      } else {
        processRoundStep();
      }
    } else {
      sortRoundResults();
    }
  }

  /** Resumes the round flow from a saved or paused state. */
  public static final void resumeRound() {
    markScoresSaved();
    processRoundStep();
  }

  public static final int getPrizeCount() {
    if (competitionType == 5) {
      return 1;
    } else if (competitionType == 4) {
      return 2;
    }
    return 0;
  }

  /** Sorts jump results by score. */
  public static final void sortRoundResults() {
    if (competitionType == 1) {
      if (roundIndex == 1) {
        final int size1 = 15;
        int[] nextQueue = new int[size1];
        int[] losers = new int[12];
        int i = 12;
        while (--i >= 0) {
          int a = orderQueue[11 - i];
          int b = orderQueue[12 + i];
          if (styleScores[a] > styleScores[b]) {
            nextQueue[i] = a;
            losers[i] = b;
          } else {
            nextQueue[i] = b;
            losers[i] = a;
          }
        }
        Engine.sortByValues(losers, styleScores);
        Engine.reverseArray(losers);
        System.arraycopy(losers, 0, nextQueue, 12, 3);
        Engine.sortByValues(nextQueue, styleScores);
        Engine.reverseArray(nextQueue);
        int[] nextQueue2 = Engine.resizeArray(nextQueue, 24);
        System.arraycopy(losers, 3, nextQueue2, size1, 9);
        orderQueue = Engine.copyArray(nextQueue2);
      } else {
        Engine.sortByValues(orderQueue, styleScores);
        Engine.reverseArray(orderQueue);
      }
    } else if (competitionType == 5) {
      Engine.sortByValues(orderQueue, styleScores);
    } else if (competitionType == 4) {
      int[] qualifies = new int[7];
      int[] others = new int[7];
      int qualifyCount = 0;
      int overCount = 0;
      int i = 7;
      while (--i >= 0) {
        int index = orderQueue[i];
        if (styleScores[index] > targetDistance) {
          others[overCount++] = index;
        } else {
          qualifies[qualifyCount++] = index;
        }
      }
      if (qualifyCount > 0) {
        int[] qualifiers = Engine.resizeArray(qualifies, qualifyCount);
        Engine.sortByValues(qualifiers, styleScores);
        Engine.reverseArray(qualifiers);
        qualifies = Engine.resizeArray(qualifiers, 7);
      }
      if (overCount > 0) {
        int[] extra = Engine.resizeArray(others, overCount);
        Engine.sortByValues(extra, styleScores);
        System.arraycopy(extra, 0, qualifies, qualifyCount, overCount);
      }
      orderQueue = Engine.copyArray(qualifies);
      qualifiedCount = qualifyCount;
    } else {
      Engine.sortByValues(orderQueue, styleScores);
      Engine.reverseArray(orderQueue);
    }
    setPendingAction(5);
    Engine.showScoreTable(65);
  }

  /** Builds the list of eliminated competitors. */
  public static final void showEliminations() {
    int limit;
    eliminatedCount = 0;
    limit = getQualifierCount();
    for (int i = orderQueue.length; --i >= limit;) {
      if (getRivalActive(orderQueue[i]) == 0) {
        eliminated[eliminatedCount++] = orderQueue[i];
      }
    }
    if (eliminatedCount <= 0 || competitionType == 4) {
      advanceRound();
      return;
    }
    StringBuffer list = new StringBuffer();
    int i = eliminatedCount;
    while (--i >= 0) {
      list.append(getRivalName(eliminated[i]));
      if (i != 0) {
        list.append('\n');
      }
    }
    Engine.showMessage(15, "Zbyt słaby wynik", Engine.formatText(
        eliminatedCount == 1
            ? "%1\nodpada z konkursu."
            : "%1\nodpadają z konkursu.",
        list.toString()), 65);
  }

  /** Advances to the next round. */
  public static final void advanceRound() {
    ++roundIndex;
    if (roundIndex < getRoundCount()) {
      startRound();
    } else {
      finishTournament();
    }
  }

  /** Shows the final tournament ranking. */
  public static final void showTournamentEnd() {
    setPendingAction(3);
    Engine.showRankingTable(1);
  }

  /** Finishes the competition on the current hill. */
  public static final void finishTournament() {
    updateOverallScores();
    if (competitionType >= 3) {
      nextHill();
      return;
    }
    for (int i = 2; i >= 0; --i) {
      if (getRivalActive(orderQueue[i]) == 0) {
        setPendingAction(6);
        int[] players = new int[] {
            orderQueue[0], orderQueue[1], orderQueue[2]};
        Engine.showQualifyTop(players);
        return;
      }
    }
    showTournamentEnd();
  }

  /** Records a jump from an arbitrary rival. */
  public static final void recordJumpResult(int index, int score, int distance) {
    distances[index] = score;
    styleScores[index] = distance;
    if (!isEliminationRound() || roundIndex != 0) {
      if (competitionType == 4) {
        cumulativeScores[index] += score;
        styleScores[index] = cumulativeScores[index];
      } else if (competitionType == 5) {
        int d = Math.abs(targetDistance - score);
        if (d < cumulativeScores[index]) {
          cumulativeScores[index] = d;
        }
        styleScores[index] = cumulativeScores[index];
      } else if (competitionType == 3) {
        cumulativeScores[index] += distance;
      } else {
        cumulativeScores[index] += distance;
        styleScores[index] = cumulativeScores[index];
      }
    }
    ++competitorCursor;
  }

  /** Formats a round score text for display. */
  public static final String formatRoundScore(int index) {
    return Engine.toFixedString(styleScores[index], 1);
  }

  /** Updates overall scores after a full event. */
  private static final void updateOverallScores() {
    if (competitionType == 4) {
      for (int i = 0; i < rankOrder.length; ++i) {
        int index = rankOrder[i];
        if (cumulativeScores[index] > targetDistance) {
          totalScores[index] = -(100 << 16);
        } else {
          totalScores[index] = cumulativeScores[index] - targetDistance;
        }
      }
      rankOrderTotal = Engine.copyArray(orderQueue);
    } else if (competitionType == 5) {
      rankOrderTotal = Engine.copyArray(orderQueue);
      totalScores = Engine.copyArray(cumulativeScores);
    } else {
      Engine.sortByValues(rankOrder, cumulativeScores);
      Engine.reverseArray(rankOrder);
      for (int i = 0; i < rankOrder.length; ++i) {
        int index = rankOrder[i];
        totalScores[index] += getRoundPoints(i);
      }
      Engine.sortByValues(rankOrderTotal, totalScores);
      Engine.reverseArray(rankOrderTotal);
    }
  }

  /** Advances to the next hill or finalizes the tournament. */
  public static final void nextHill() {
    ++eventIndex;
    if (eventIndex < hillSchedule.length) {
      startHill();
    } else {
      finishHillRound();
    }
  }

  /** Finalizes standings for the last hill. */
  public static final void finishHillRound() {
    Engine.selectedIndex = -1;
    if (competitionType >= 3) {
      saveTournamentResults();
      return;
    }
    for (int i = 2; i >= 0; --i) {
      if (getRivalActive(rankOrderTotal[i]) == 0) {
        setPendingAction(6);
        int[] players = new int[] {
            rankOrderTotal[0], rankOrderTotal[1], rankOrderTotal[2]};
        Engine.showFinalTop(players);
        return;
      }
    }
    int competitorCount = countRemainingCompetitors();
    Engine.showMessage(17, "Wynik końcowy",
        competitorCount < 2
            ? "Niestety twoje wyniki były zbyt słabe i nie znalazłeś się na podium."
            : "Niestety wasze wyniki były zbyt słabe i nie znaleźliście się na podium.",
        1);
  }

  private static final int countRemainingCompetitors() {
    int count = 0;
    for (int i = competitorCursor; i < orderQueue.length; ++i) {
      if (getRivalActive(orderQueue[i]) == 0) {
        ++count;
      }
    }
    return count;
  }

  /** Returns the overall rank of the best human competitor. */
  public static final int getLeaderIndex() {
    int i = -1;
    while (getRivalActive(rankOrderTotal[++i]) != 0) {
    }
    return i;
  }

  /** Saves tournament results into high scores. */
  public static final void saveTournamentResults() {
    if (competitionType <= 2) {
      for (int i = 0; i < contestantIds.length; ++i) {
        if (getRivalActive(i) != 0) {
          continue;
        }
        int score = totalScores[i];
        if (findScoreSlot(competitionType, score) >= 0) {
          addScore(competitionType, score, getRivalName(i), getRivalCountry(i));
        }
      }
    }
    saveHighScores();
    Engine.showResultScreen();
  }

  /** Returns true if the current event is the special final. */
  public static final boolean isSpecialFinal() {
    if (competitionType == 2 && eventIndex == 1) {
      return true;
    }
    return false;
  }

  /** Starts the competition on the scheduled hill and shows its intro. */
  public static final void startHill() {
    judgeSlots = new int[5];
    for (int i = 5; --i >= 0;) {
      judgeSlots[i] = i;
    }
    hillId = hillSchedule[eventIndex];
    if (isSpecialFinal()) {
      Engine.fillArray(cumulativeScores, 0);
    } else {
      roundIndex = 0;
      if (competitionType == 5) {
        Engine.fillArray(cumulativeScores, 100 << 16);
      } else {
        Engine.fillArray(cumulativeScores, 0);
      }
      targetDistance = 0;
      int hillSize = getHillSize(hillId);
      if (competitionType == 4) {
        targetDistance = (5 * hillSize) / 2 +
            (Engine.randomRange(0, hillSize >> 16) << 16);
      } else if (competitionType == 5) {
        targetDistance = (3 * hillSize) / 4 +
            (Engine.randomRange(0, (hillSize / 2) >> 16) << 16);
      }
    }
    setPendingAction(1);
    Engine.showHillIntro(65);
  }

  private static final int getRoundPoints(int place) {
    if (place < 15) {
      return roundPointTable[place] * (1 << 16);
    }
    return 0;
  }

  /** Shows the screen that belongs to the pending action again. */
  public static final void playRoundSound() {
    if (pendingAction == 1) {
      Engine.showHillIntro(3);
    } else if (pendingAction == 2) {
      Engine.showRoundTable(3);
    } else if (pendingAction == 3) {
      Engine.showRankingTable(3);
    } else if (pendingAction == 4) {
      Engine.showMainMenu(5);
    } else if (pendingAction == 5) {
      Engine.showScoreTable(1);
    }
  }

  /** Displays the in-event pause menu. */
  public static final void showPauseMenu() {
    Engine.showPopup(24, 410,
        pendingAction == 4
            ? 5
            : 1);
  }

  /** Saves all jump- and tournament-related state. */
  public static final void saveState(DataOutputStream out) throws IOException {
    saveRivals(out);

    if (pendingAction == 4) {
      pendingAction = 2;
    } else if (pendingAction == 6) {
      pendingAction = 5;
    }
    out.writeInt(pendingAction);
    Engine.writeIntArray(out, hillSchedule);
    out.writeInt(eventIndex);
    out.writeInt(hillId);
    Engine.writeIntArray(out, contestantIds);
    Engine.writeIntArray(out, totalScores);
    Engine.writeIntArray(out, distances);
    Engine.writeIntArray(out, styleScores);
    Engine.writeIntArray(out, cumulativeScores);
    Engine.writeIntArray(out, rankOrder);
    Engine.writeIntArray(out, rankOrderTotal);
    out.writeInt(roundIndex);
    out.writeInt(competitorCursor);
    Engine.writeIntArray(out, orderQueue);
    Engine.writeIntArray(out, eliminated);
    out.writeInt(eliminatedCount);
    Engine.writeIntArray(out, judgeSlots);
    out.writeInt(targetDistance);
    out.writeInt(qualifiedCount);
  }

  /** Loads all jump- and tournament-related state. */
  public static final void loadState(DataInputStream in) throws IOException {
    loadRivals(in);
    pendingAction = in.readInt();
    hillSchedule = Engine.readIntArray(in);
    eventIndex = in.readInt();
    hillId = in.readInt();
    contestantIds = Engine.readIntArray(in);
    totalScores = Engine.readIntArray(in);
    distances = Engine.readIntArray(in);
    styleScores = Engine.readIntArray(in);
    cumulativeScores = Engine.readIntArray(in);
    rankOrder = Engine.readIntArray(in);
    rankOrderTotal = Engine.readIntArray(in);
    roundIndex = in.readInt();
    competitorCursor = in.readInt();
    orderQueue = Engine.readIntArray(in);
    eliminated = Engine.readIntArray(in);
    eliminatedCount = in.readInt();
    judgeSlots = Engine.readIntArray(in);
    targetDistance = in.readInt();
    qualifiedCount = in.readInt();
  }
}
