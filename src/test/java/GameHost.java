/*
 * Drives the game inside MicroEmulator's headless host from JUnit. start() launches the MIDlet
 * once, pauses it, and caches its canvas, the device key codes and an offscreen Graphics. All
 * other helpers reach into the game's classes by reflection through the MIDlet's class loader:
 * they read and write static fields and call methods by name. This lets tests step the game one
 * tick at a time and ask which panel is showing. Key helpers go through GameCanvas.keyPressed and
 * keyReleased just as the device would, and the wait helpers tick until a panel settles, failing
 * after a fixed number of ticks.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless host and plays it as a player does. */
final class GameHost {
  /**
   * These are the screen ids for the two panel types that have no command id of their own;
   * screen() returns them instead of a layerArgs entry.
   */
  static final int JUMP = -1;
  static final int LOADING = -8;
  static MIDlet midlet;
  /**
   * All game classes are looked up through this loader, so reflection reaches the same classes and
   * statics that the running MIDlet uses.
   */
  static ClassLoader loader;
  static Canvas canvas;
  /**
   * These are the device's own key codes for the game actions, read from the canvas so that
   * press() sends what this device would send.
   */
  static int up, down, left, right, fire;
  private static Graphics graphics;

  private GameHost() {
  }

  static synchronized void start() throws Exception {
    // A second call returns at once and keeps the one MIDlet that is already running.
    if (midlet != null) {
      return;
    }
    Headless.main(new String[] {"--appclasspath", "target/classes", "SkiJumpMidlet"});
    // Polls up to 200 times, 10 ms apart (about 2 s), for the bridge to report the MIDlet; if it
    // never appears, midlet stays null and the next line throws.
    for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; ++i) {
      Thread.sleep(10);
    }
    loader = midlet.getClass().getClassLoader();
    // the host pauses the MIDlet; from here on the test runs each tick itself
    call("SkiJumpMidlet", "pauseApp", midlet);
    // Waits 300 ms before touching state so that a tick already under way on the canvas thread can
    // finish.
    Thread.sleep(300);
    canvas = (Canvas) get("SkiJumpMidlet", "canvas");
    up = canvas.getKeyCode(Canvas.UP);
    down = canvas.getKeyCode(Canvas.DOWN);
    left = canvas.getKeyCode(Canvas.LEFT);
    right = canvas.getKeyCode(Canvas.RIGHT);
    fire = canvas.getKeyCode(Canvas.FIRE);
    // The 132x176 offscreen image gives paint() a Graphics to draw into on every tick.
    graphics = Image.createImage(132, 176).getGraphics();
  }

  static Class<?> type(String name) {
    try {
      // Initialises the class if needed; a missing class becomes an AssertionError, so callers
      // need not declare checked exceptions.
      return Class.forName(name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(String cls, String name) throws Exception {
    Field f = type(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String cls, String name) {
    try {
      // The null target works because every field read through this helper is static.
      return field(cls, name).get(null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(String cls, String name) {
    return ((Integer) get(cls, name)).intValue();
  }

  static int[] ints(String cls, String name) {
    // Returns the game's live array, so a test that writes into the result changes the game's
    // state.
    return (int[]) get(cls, name);
  }

  static void set(String cls, String name, Object value) {
    try {
      field(cls, name).set(null, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Calls a method by its name and number of arguments (an instance method takes the target first). */
  static Object call(String cls, String name, Object... args) {
    // Walks up the superclass chain and takes the first declared method whose name matches and
    // whose parameter count, plus one for an instance method's target, equals args.length.
    // Overloads with the same count are not told apart by type. For example, call("GameCanvas",
    // "keyPressed", canvas, 50) counts 1 + 1 = 2 and matches keyPressed(int).
    for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        boolean instance = !java.lang.reflect.Modifier.isStatic(m.getModifiers());
        int count = m.getParameterTypes().length + (instance ? 1 : 0);
        if (!m.getName().equals(name) || count != args.length) {
          continue;
        }
        try {
          m.setAccessible(true);
          if (instance) {
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            // args[0] is the receiver; the remaining arguments are the method's own.
            return m.invoke(args[0], rest);
          }
          return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
          // Rethrows the game's own exception as the cause, so the failure shows where it really
          // happened.
          throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }
    throw new AssertionError("no method " + cls + "." + name);
  }

  static Object game(String name, Object... args) {
    return call("SkiJumpGame", name, args);
  }

  static int gameInt(String name) {
    return getInt("SkiJumpGame", name);
  }

  /** One tick of the canvas thread: the game's tick, then a paint. */
  static void tick(int count) {
    // Paints after each tick in the same order as GameCanvas.run, so the drawing code runs against
    // every state the tests step through.
    for (int i = 0; i < count; ++i) {
      call("SkiJumpMidlet", "tick");
      call("SkiJumpMidlet", "paint", graphics);
    }
  }

  static void press(int keyCode) {
    // The release follows at once, so lastAction is 0 again before the next tick; hold() keeps a
    // key down across ticks instead.
    call("GameCanvas", "keyPressed", canvas, keyCode);
    call("GameCanvas", "keyReleased", canvas, keyCode);
  }

  static void hold(int keyCode, int ticks) {
    call("GameCanvas", "keyPressed", canvas, keyCode);
    tick(ticks);
    call("GameCanvas", "keyReleased", canvas, keyCode);
  }

  static void soft(int button) {
    press(button == 0 ? -6 : -7);
  }

  static int layer() {
    // Reads the panel index from layerIds[0]; screen() uses it to index the per-panel arrays.
    return ints("SkiJumpMidlet", "layerIds")[0];
  }

  /** The panel's command id, JUMP for the jump, LOADING for a loading screen. */
  static int screen() {
    int layer = layer();
    int type = ints("SkiJumpMidlet", "layerTypes")[layer];
    // Layer type 1 is the jump and type 8 a loading screen; every other type reports its layerArgs
    // entry, the panel's command id.
    return type == 1 ? JUMP : type == 8 ? LOADING : ints("SkiJumpMidlet", "layerArgs")[layer];
  }

  static boolean settled() {
    // A panel counts as ready for input only when no fade is running and no loading screen is
    // showing.
    return getInt("SkiJumpMidlet", "fadeLeft") == 0 && screen() != LOADING;
  }

  static void waitFor(int screen) {
    // Runs at most 400 ticks; the check comes before each tick, so a screen already showing costs
    // no ticks.
    for (int i = 0; i < 400; ++i) {
      if (settled() && screen() == screen) {
        return;
      }
      tick(1);
    }
    fail("expected screen " + screen + " but it is " + screen());
  }

  static void waitSettled() {
    for (int i = 0; i < 400 && !settled(); ++i) {
      tick(1);
    }
    assertTrue("the game never settles", settled());
  }

  static int menuValue() {
    int[] values = ints("SkiJumpMidlet", "menuValues");
    // The index goes through the game's own wrap with bounds 0 and values.length, so it lands on
    // the same entry the menu itself would use.
    return values[(int) (Integer) call("SkiJumpMidlet", "wrap", getInt("SkiJumpMidlet", "menuSelected"), 0, values.length)];
  }

  static String[] menuLabels() {
    return (String[]) get("SkiJumpMidlet", "menuLabels");
  }

  /** Moves down a menu to the entry of this value and selects it. */
  static void choose(int value) {
    // Takes at most 12 steps down with 8 ticks between presses; the assert fails if the value is
    // never reached.
    for (int i = 0; i < 12 && menuValue() != value; ++i) {
      press(down);
      tick(8);
    }
    assertTrue("no menu entry " + value, menuValue() == value);
    press(fire);
    tick(1);
  }

  static String selectorText() {
    String[] pages = (String[]) get("SkiJumpMidlet", "selectorValues");
    return pages[getInt("SkiJumpMidlet", "selectorIndex")];
  }

  static String[][] cells() {
    return (String[][]) get("SkiJumpMidlet", "roundCells");
  }

  static void untilState(int state, int ticks) {
    // States are compared with <, so a state that has already been passed counts as reached.
    for (int i = 0; i < ticks && (Integer) game("getState") < state; ++i) {
      tick(1);
    }
    assertTrue("jump state " + state + " not reached", (Integer) game("getState") >= state);
  }

  /** Plays the human's jump from the start to the return to the round; share is where in the take-off window fire is pressed. */
  static void jump(int share) {
    // Fire in state 1 starts the run early, and state 2 is the in-run where jumperX grows. The
    // take-off point sits share percent of the way from gateMin to gateMax; for example, gateMin
    // 100, gateMax 200 and share 80 give 180. The long cast keeps the product from overflowing.
    untilState(1, 100);
    press(fire);
    untilState(2, 10);
    int gateMin = gameInt("gateMin");
    int gateMax = gameInt("gateMax");
    int at = gateMin + (int) ((long) (gateMax - gateMin) * share / 100);
    // The loop stops early if the state leaves 2, so a run that ends before the point is not
    // waited on for all 600 ticks.
    for (int i = 0; i < 600 && gameInt("jumperX") < at && (Integer) game("getState") == 2; ++i) {
      tick(1);
    }
    press(fire);
    untilState(5, 1500);
    // Fire in state 5 leaves the finished jump.
    press(fire);
  }

  /** What a tournament showed: the hill intros, the round tables' sizes, the panels. */
  static final class Record {
    /**
     * Each intro is "title hill-name"; rounds holds orderQueue's length once per new round or
     * event, and screens lists every settled panel id in order.
     */
    final List<String> intros = new ArrayList<String>();
    final List<Integer> rounds = new ArrayList<Integer>();
    final List<Integer> screens = new ArrayList<Integer>();
    int humanJumps;
  }

  /** Plays on from the hill intro until the main menu. */
  static Record playTournament() {
    Record record = new Record();
    int lastRound = -1;
    int lastEvent = -1;
    // Handles at most 2000 panels; each step moves on one panel with soft button 0, unless it is
    // the human's jump.
    for (int step = 0; step < 2000; ++step) {
      waitSettled();
      int screen = screen();
      // Panel 1 is the main menu, where the tournament is over.
      if (screen == 1) {
        return record;
      }
      record.screens.add(screen);
      if (screen == JUMP) {
        ++record.humanJumps;
        jump(80);
        continue;
      }
      if (screen == 10) {
        record.intros.add(get("SkiJumpMidlet", "hillPickerTitle") + " "
            + game("getHillName", ints("SkiJumpMidlet", "hillPickerIndexes")[getInt("SkiJumpMidlet", "hillPickerSelected")]));
      }
      int round = gameInt("roundIndex");
      int event = gameInt("eventIndex");
      // Both panel 11 and panel 14 can show during a round; the lastRound/lastEvent pair records
      // each round once, whichever panel appears first.
      if ((screen == 11 || screen == 14) && (round != lastRound || event != lastEvent)) {
        record.rounds.add(ints("SkiJumpGame", "orderQueue").length);
        lastRound = round;
        lastEvent = event;
      }
      soft(0);
      tick(1);
    }
    fail("the tournament does not end");
    // fail throws, so this return only satisfies Java's rule that a value must be returned.
    return record;
  }
}
