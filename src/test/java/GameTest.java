/*
 * Plays the game end to end through GameHost, then checks single rules by setting the game's
 * statics directly. The a-tests run in name order and share one running MIDlet, so each starts at
 * the panel the previous one left, usually the main menu (panel 1). For example, a02 leaves the
 * hill intro of a new Puchar game that a03a plays out, and a05 leaves the saved game that a06
 * resumes. The b-tests build their own state but leave it in the game. z12 must run last because
 * answering yes to the exit question stops the canvas thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of jobs.md, played through the keys in the order a player meets them, then the rules the jobs rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  private static final String M = "SkiJumpMidlet";

  @BeforeClass
  public static void startGame() throws Exception {
    GameHost.start();
  }

  /**
   * Concatenates the given round sizes the given number of times; for example, repeat(2, 35, 25,
   * 15) gives 35, 25, 15, 35, 25, 15, the shape a Record's rounds takes over several hills.
   */
  private static List<Integer> repeat(int times, Integer... rounds) {
    List<Integer> all = new java.util.ArrayList<Integer>();
    for (int i = 0; i < times; ++i) {
      all.addAll(Arrays.asList(rounds));
    }
    return all;
  }

  /** From the main menu to the hill intro of a new game of this mode, with the players set up before. */
  private static void newGame(int mode) {
    // Value 2 on the main menu starts a new game. If panel 19 shows before the mode menu (5), soft
    // 0 accepts it. Mode values are 100 plus the mode's place in the mode labels, such as 103 for
    // Ciapa. Value 2 on the setup panel (7) is Start, which leads to the hill intro (10).
    GameHost.waitFor(1);
    GameHost.choose(2);
    GameHost.waitSettled();
    if (GameHost.screen() == 19) {
      GameHost.soft(0);
    }
    GameHost.waitFor(5);
    GameHost.choose(100 + mode);
    GameHost.waitFor(7);
    GameHost.choose(2);
    GameHost.waitFor(10);
  }

  @Test
  public void a01StartAsksForSoundThenShowsTheMainMenu() {
    // Panel 0 is the sound question; soft 0 answers it and turns isSoundOn on.
    GameHost.waitFor(0);
    assertEquals("Włączyć dźwięk?", GameHost.selectorText());
    GameHost.soft(0);
    GameHost.waitFor(1);
    assertTrue((Boolean) GameHost.get(M, "isSoundOn"));
    assertArrayEquals(new String[] {"Nowa gra", "Wyniki", "Rekordy", "Opcje", "Pomoc", "O programie", "Wyjście"},
        GameHost.menuLabels());
  }

  @Test
  public void a02NewGameSetupNamesThePlayersAndStarts() {
    // Value 2 opens the mode menu (5), value 100 picks Puchar, and panel 7 is the player setup.
    GameHost.choose(2);
    GameHost.waitFor(5);
    assertArrayEquals(new String[] {"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"}, GameHost.menuLabels());
    GameHost.choose(100);
    GameHost.waitFor(7);
    // Each soft 1 goes back one panel: from setup to modes, then from modes to the main menu.
    GameHost.soft(1);
    GameHost.waitFor(5);
    GameHost.soft(1);
    GameHost.waitFor(1);
    assertEquals("backing out of the setup leaves no saved game", "Nowa gra", GameHost.menuLabels()[0]);
    GameHost.choose(2);
    GameHost.waitFor(5);
    GameHost.choose(100);
    GameHost.waitFor(7);
    // Each choice of value 300 steps the player count 2, 3, 4 and then wraps back to 1.
    int[] counts = new int[4];
    for (int i = 0; i < 4; ++i) {
      GameHost.choose(300);
      counts[i] = GameHost.getInt(M, "playerCount");
    }
    assertArrayEquals(new int[] {2, 3, 4, 1}, counts);
    assertEquals("Gracz 1: <brak>", GameHost.menuLabels()[2]);

    // While a player has no name, Start does not begin the game; it moves the cursor to that
    // player's entry, value 301, and stays on panel 7.
    GameHost.choose(2);
    GameHost.tick(15);
    assertEquals("Start moves to the unnamed player", 7, GameHost.screen());
    assertEquals(301, GameHost.menuValue());

    GameHost.press(GameHost.fire);
    GameHost.waitFor(8);
    GameHost.soft(0);
    GameHost.tick(15);
    assertEquals("OK is refused while the nickname is empty", 8, GameHost.screen());
    // Key 2 pressed twice in quick succession cycles A to B, phone-keypad style, and soft 1 then
    // leaves the text empty. After 14 ticks with no key, the next key starts a new letter, so 2,
    // pause, 3, 3 gives AE.
    GameHost.press('2');
    GameHost.press('2');
    assertEquals("B", GameHost.call(M, "getInputText"));
    GameHost.soft(1);
    assertEquals("", GameHost.call(M, "getInputText"));
    GameHost.press('2');
    GameHost.tick(14);
    GameHost.press('3');
    GameHost.press('3');
    assertEquals("AE", GameHost.call(M, "getInputText"));
    // Soft 0 accepts the name and opens a ten-entry list (panel 20); choosing 326 there returns to
    // the setup, which now shows the name.
    GameHost.soft(0);
    GameHost.waitFor(20);
    assertEquals(10, GameHost.menuLabels().length);
    GameHost.choose(326);
    GameHost.waitFor(7);
    assertEquals("Gracz 1: AE", GameHost.menuLabels()[2]);
    GameHost.choose(2);
    GameHost.waitFor(10);

    // Start built the rivals: slot 0 holds the human with the typed name and country 6.
    assertEquals("AE", GameHost.game("getRivalName", 0));
    assertEquals(6, GameHost.game("getRivalCountry", 0));
    assertEquals(0, GameHost.game("getRivalActive", 0));
    // Overwriting the country in memory and then reloading shows that 6 comes back from saved
    // settings.
    GameHost.ints(M, "playerCountries")[0] = -1;
    GameHost.call(M, "loadSettings");
    assertEquals("the settings were saved", 6, GameHost.ints(M, "playerCountries")[0]);
  }

  @Test
  public void a03aPucharEliminatesThenTwoRoundsOnTwelveHills() {
    // Plays the Puchar game that a02 left: twelve hills with rounds of 35, 25 and 15, panel 9 once
    // per hill, panel 17 once, and at least one human jump per hill.
    assertEquals("Konkurs 1/12", GameHost.get(M, "hillPickerTitle"));
    GameHost.Record record = GameHost.playTournament();
    assertEquals(12, record.intros.size());
    assertEquals("Konkurs 3/12 Villach", record.intros.get(2));
    assertEquals(repeat(12, 35, 25, 15), record.rounds);
    assertEquals(12, Collections.frequency(record.screens, 9));
    assertEquals(1, Collections.frequency(record.screens, 17));
    assertTrue(record.humanJumps >= 12);
  }

  @Test
  public void a03bTcsJumpsInPairsOnFourHills() {
    // TCS plays four hills, and its middle round keeps 24 jumpers where Puchar keeps 25.
    newGame(1);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList("Konkurs 1/4 Bischofshofen", "Konkurs 2/4 Innsbruck", "Konkurs 3/4 Garmisch - P.",
        "Konkurs 4/4 Oberstdorf II"), record.intros);
    assertEquals(repeat(4, 35, 24, 15), record.rounds);
  }

  @Test
  public void a03cFlyingChampionshipEndsWithAFinal() {
    // The first hill gives 35, 20 and 15, the limits b04 lists for this mode; the two further 15s
    // belong to the second hill, where b04 shows the final keeps 15.
    newGame(2);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList("Konkurs 1/2 Harrachov I", "Konkurs 2/2 Planica"), record.intros);
    assertEquals(Arrays.asList(35, 20, 15, 15, 15), record.rounds);
  }

  @Test
  public void a03dCiapaDropsTheWeakestAfterEachJump() {
    // Ciapa is a single hill, and its field of seven shrinks by one every round down to two.
    newGame(3);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(1, record.intros.size());
    assertTrue(record.intros.get(0).startsWith("Ciapa "));
    assertEquals(Arrays.asList(7, 6, 5, 4, 3, 2), record.rounds);
  }

  @Test
  public void a03eWhiteJackHasThreeJumps() {
    newGame(4);
    // WhiteJack uses hillPickerMode 2; all seven stay through three rounds, and the single human
    // jumps once per round.
    assertEquals(2, GameHost.get(M, "hillPickerMode"));
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList(7, 7, 7), record.rounds);
    assertEquals(3, record.humanJumps);
  }

  @Test
  public void a03fSnajperHasThreeJumpsAtATarget() {
    newGame(5);
    // Snajper sets its target distance by the time the intro shows.
    assertEquals(1, GameHost.get(M, "hillPickerMode"));
    assertTrue(GameHost.gameInt("targetDistance") > 0);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList(7, 7, 7), record.rounds);
    assertEquals(3, record.humanJumps);
  }

  @Test
  public void a04JumpStartsItselfTakesOffLandsAndScores() {
    newGame(0);
    // Soft 0 leaves the intro for the round table (11), and soft 0 there opens the jump.
    GameHost.soft(0);
    GameHost.waitFor(11);
    GameHost.soft(0);
    GameHost.waitFor(GameHost.JUMP);
    // stateTicks counts ticks in the current state. Reaching state 2 within 70 ticks (about 5.8 s
    // at 83 ms a tick) without pressing anything shows the run starts on its own.
    GameHost.untilState(1, 40);
    assertTrue(GameHost.gameInt("stateTicks") < 200);
    GameHost.untilState(2, 70);
    assertTrue("the run starts by itself after 5 s", GameHost.gameInt("stateTicks") < 200);
    int gateMin = GameHost.gameInt("gateMin");
    // Fires halfway through the take-off window; b03 shows that this point gives a take-off power
    // of 0.625.
    while (GameHost.gameInt("jumperX") < gateMin + (GameHost.gameInt("gateMax") - gateMin) / 2) {
      GameHost.tick(1);
    }
    GameHost.press(GameHost.fire);
    assertTrue((Boolean) GameHost.get("SkiJumpGame", "takeoffPressed"));
    GameHost.untilState(3, 100);
    // keyPressed without keyReleased keeps right held through the flight, across the state
    // changes.
    GameHost.call("GameCanvas", "keyPressed", GameHost.canvas, GameHost.right);
    GameHost.untilState(4, 400);
    GameHost.call("GameCanvas", "keyReleased", GameHost.canvas, GameHost.right);
    assertTrue("right held through the flight tilts the style marker", GameHost.gameInt("balance") > 0);
    int[] notes = GameHost.ints("SkiJumpGame", "judgeScores");
    int sum = 0;
    for (int note : notes) {
      // Notes are 16.16 fixed point, so 20 << 16 is a note of 20.0.
      assertTrue(note >= 0 && note <= 20 << 16);
      sum += note;
    }
    int min = notes[GameHost.gameInt("minJudgeIndex")];
    int max = notes[GameHost.gameInt("maxJudgeIndex")];
    // The total leaves out the lowest and the highest of the five notes.
    assertEquals(sum - min - max, GameHost.game("getTotalJudgeScore"));
    int distance = (Integer) GameHost.game("getDisplayedDistance");
    int hill = GameHost.gameInt("currentHill");
    // The jump must beat a tenth of the hill size, which b03 shows is the distance with no
    // take-off.
    assertTrue(distance > (Integer) GameHost.game("getHillSize", hill) / 10);
    // The expected points are the middle three notes plus distance points floored at zero; they
    // are compared with the table cell as formatted by the game's own toFixedString to one
    // decimal.
    int points = sum - min - max + Math.max((Integer) GameHost.game("calcHillScore", distance), 0);
    GameHost.untilState(5, 400);
    GameHost.press(GameHost.fire);
    GameHost.waitFor(14);
    String[][] cells = GameHost.cells();
    String cell = null;
    // Column 1 holds the name and column 2 the points.
    for (String[] row : cells) {
      if (row[1].equals("AE")) {
        cell = row[2];
      }
    }
    assertEquals(GameHost.call(M, "toFixedString", points, 1), cell);
  }

  @Test
  public void a05GameMenuResumesOrQuitsToTheMainMenu() {
    // From the round table (14), soft 1 opens the in-game menu (21), and fire on its first entry
    // resumes.
    GameHost.soft(1);
    GameHost.waitFor(21);
    assertArrayEquals(new String[] {"Wznów", "Opcje", "Pomoc", "Główne Menu"}, GameHost.menuLabels());
    GameHost.press(GameHost.fire);
    GameHost.waitFor(14);
    // Soft 0 steps through the round's panels, at most 10 times, until the jump shows.
    for (int i = 0; i < 10 && GameHost.screen() != GameHost.JUMP; ++i) {
      GameHost.soft(0);
      GameHost.tick(1);
      GameHost.waitSettled();
    }
    assertEquals(GameHost.JUMP, GameHost.screen());
    // On the jump panel, soft 0 opens the in-game menu as well.
    GameHost.soft(0);
    GameHost.waitFor(21);
    // Value 10 quits after a confirmation (22); the main menu then leads with the resume entry
    // because a saved game exists.
    GameHost.choose(10);
    GameHost.waitFor(22);
    assertEquals("Przerwanie gry w trakcie skoku spowoduje, że trzeba go będzie wykonać od nowa.", GameHost.selectorText());
    GameHost.soft(0);
    GameHost.waitFor(1);
    assertEquals("Wznów", GameHost.menuLabels()[0]);
  }

  @Test
  public void a06ResumeGoesOnAtTheSavedScreenAlsoAfterARestart() {
    // Resume (value 0) shows the saved game's summary on panel 18, then returns to the round table
    // with the same competitorCursor.
    int cursor = GameHost.gameInt("competitorCursor");
    GameHost.choose(0);
    GameHost.waitFor(18);
    assertEquals("Wznawiam zapamiętana grę:\nTryb: Puchar\nGraczy: 1", GameHost.selectorText());
    GameHost.soft(0);
    GameHost.waitFor(11);
    assertEquals(cursor, GameHost.gameInt("competitorCursor"));
    GameHost.soft(0);
    GameHost.waitFor(GameHost.JUMP);
    GameHost.soft(1);
    GameHost.waitFor(21);
    GameHost.choose(10);
    GameHost.waitFor(22);
    GameHost.soft(0);

    // A Ciapa game started and quit at once takes the place of the saved Puchar game.
    newGame(3);
    GameHost.soft(1);
    GameHost.waitFor(21);
    GameHost.choose(10);
    GameHost.waitFor(22);
    GameHost.soft(0);
    GameHost.waitFor(1);
    // a new start of the program: what the first load command reads
    GameHost.set("SkiJumpGame", "competitionType", 0);
    GameHost.set(M, "savedMode", -1);
    // Command 1 runs the first load again; the resume summary after it must name Ciapa, so it was
    // read from storage.
    GameHost.call(M, "executeCommand", 1);
    GameHost.choose(0);
    GameHost.waitFor(18);
    assertTrue(GameHost.selectorText().contains("Tryb: Ciapa"));
    GameHost.soft(0);
    GameHost.waitFor(10);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList(7, 6, 5, 4, 3, 2), record.rounds);
    // Playing Ciapa to its end removes the resume entry from the main menu.
    assertFalse("a finished game is not offered again", "Wznów".equals(GameHost.menuLabels()[0]));
  }

  @Test
  public void a07HighScoreTablesTurnOver() {
    // Value 4 opens the score tables (25), three entries each. Soft 0 turns to the next table, and
    // after the three modes it wraps back to Puchar.
    GameHost.choose(4);
    GameHost.waitFor(25);
    String[] titles = new String[4];
    for (int i = 0; i < 4; ++i) {
      titles[i] = (String) GameHost.get(M, "roundTitle");
      assertEquals(3, GameHost.cells().length);
      GameHost.soft(0);
      GameHost.waitSettled();
    }
    assertArrayEquals(new String[] {"Puchar", "TCS", "MŚ w lotach", "Puchar"}, titles);
    // After four turns the TCS table shows again, so its first row must hold table 1's top name.
    assertEquals(GameHost.game("getScoreName", 1, 0), GameHost.cells()[0][1]);
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  @Test
  public void a08RecordsBrowseTheTwentyHills() {
    // Value 5 opens the hill records (12); right and left move through 20 hills, and left from
    // hill 1 wraps to hill 20.
    GameHost.choose(5);
    GameHost.waitFor(12);
    assertEquals("< Skocznia 1/20 >", GameHost.get(M, "hillPickerTitle"));
    GameHost.press(GameHost.right);
    assertEquals("< Skocznia 2/20 >", GameHost.get(M, "hillPickerTitle"));
    assertEquals("Punkt K: 90m", GameHost.get(M, "hillPickerInfo"));
    GameHost.press(GameHost.left);
    GameHost.press(GameHost.left);
    assertEquals("< Skocznia 20/20 >", GameHost.get(M, "hillPickerTitle"));
    assertEquals(GameHost.game("getHillRecordName", 19), GameHost.get(M, "hillPickerDetail"));
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  @Test
  public void a09OptionsToggleMusicAndVibrationAndKeepVibration() {
    // Value 3 opens options (2); choosing 24 and then 21 turns both settings on, and with sound on
    // the music plays.
    GameHost.choose(3);
    GameHost.waitFor(2);
    // the restart in a06 read the settings anew: both are off
    assertArrayEquals(new String[] {"Dźwięk: wył.", "Wibra: wył."}, GameHost.menuLabels());
    GameHost.choose(24);
    GameHost.choose(21);
    assertArrayEquals(new String[] {"Dźwięk: wł.", "Wibra: wł."}, GameHost.menuLabels());
    assertTrue((Boolean) GameHost.get(M, "musicPlaying"));
    GameHost.soft(1);
    GameHost.waitFor(1);
    // Clearing vibration in memory and then reloading shows that the on state was saved.
    GameHost.set(M, "isVibrateOn", false);
    GameHost.call(M, "loadSettings");
    assertTrue((Boolean) GameHost.get(M, "isVibrateOn"));
  }

  @Test
  public void a10HelpTurnsAndScrollsNinePages() {
    // Value 6 opens help (3), which has nine pages. Right goes from page 0 to 1, left twice goes 1
    // to 0 to 8, fire wraps 8 to 0, and soft 0 goes on to 1.
    GameHost.choose(6);
    GameHost.waitFor(3);
    assertEquals(9, ((String[]) GameHost.get(M, "selectorLabels")).length);
    int[] pages = new int[4];
    GameHost.press(GameHost.right);
    pages[0] = GameHost.getInt(M, "selectorIndex");
    GameHost.press(GameHost.left);
    GameHost.press(GameHost.left);
    pages[1] = GameHost.getInt(M, "selectorIndex");
    GameHost.press(GameHost.fire);
    pages[2] = GameHost.getInt(M, "selectorIndex");
    GameHost.soft(0);
    pages[3] = GameHost.getInt(M, "selectorIndex");
    assertArrayEquals(new int[] {1, 8, 0, 1}, pages);
    // Holding down for 10 ticks raises selectorTarget above 0.
    GameHost.hold(GameHost.down, 10);
    assertTrue("down scrolls a long page", GameHost.getInt(M, "selectorTarget") > 0);
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  @Test
  public void a11AboutHasTwoPages() {
    // Value 7 opens the about panel (4), whose two pages turn with right.
    GameHost.choose(7);
    GameHost.waitFor(4);
    assertTrue(GameHost.selectorText().startsWith("Skoki 2007: Powrót Mistrza 1.0.3"));
    GameHost.press(GameHost.right);
    assertTrue(GameHost.selectorText().startsWith("Projekt:"));
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  @Test
  public void a12ExitAsksAndNoReturnsToTheMenu() {
    // Value 10 asks the exit question on panel 13, and soft 1 answers no.
    GameHost.choose(10);
    GameHost.waitFor(13);
    assertEquals("Opuścić grę?", GameHost.selectorText());
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  @Test
  public void a13HostPauseStopsTheTicksUntilResumed() throws Exception {
    // Choosing options starts a fade. With the MIDlet paused, fadeLeft stays put for 400 ms.
    // startApp then lets the canvas thread run for 1.5 s, enough to reach panel 2, before pauseApp
    // stops it again.
    GameHost.choose(3);
    int fade = GameHost.getInt(M, "fadeLeft");
    Thread.sleep(400);
    assertEquals("no tick while paused", fade, GameHost.getInt(M, "fadeLeft"));
    GameHost.call(M, "startApp", GameHost.midlet);
    Thread.sleep(1500);
    GameHost.call(M, "pauseApp", GameHost.midlet);
    Thread.sleep(300);
    assertEquals("the game went on once resumed", 2, GameHost.screen());
    GameHost.waitSettled();
    GameHost.soft(1);
    GameHost.waitFor(1);
  }

  private static final String G = "SkiJumpGame";

  private static int[] sequence(int length) {
    // Builds the identity order 0 to length-1, used as the starting orderQueue before a sort.
    int[] values = new int[length];
    for (int i = 0; i < length; ++i) {
      values[i] = i;
    }
    return values;
  }

  /** A tournament of this mode with its rivals and arrays, as the players' Start makes it. */
  private static void tournament(int mode) {
    // Resets to the first round of the first event; the argument to initRivals is the number of
    // humans, as b07's two names show.
    GameHost.set(G, "competitionType", mode);
    GameHost.set(G, "roundIndex", 0);
    GameHost.set(G, "eventIndex", 0);
    GameHost.game("initRivals", 1);
    GameHost.game("initRoundArrays");
  }

  private static int fixed(double value) {
    // Converts to 16.16 fixed point; for example, 0.625 gives 40960 and 70.5 gives 4620288.
    return (int) Math.round(value * 65536);
  }

  @Test
  public void b01PointsForADistanceCountFromTheKPoint() {
    // On hill 1, a 90 m jump earns 60 points and each metre is worth 2 points either way: 95 m
    // gives 70 and 85 m gives 50.
    GameHost.game("setPlayerHill", 0, 1);
    assertEquals(60 << 16, GameHost.game("calcHillScore", 90 << 16));
    assertEquals(70 << 16, GameHost.game("calcHillScore", 95 << 16));
    assertEquals(50 << 16, GameHost.game("calcHillScore", 85 << 16));
    // A 10 m jump would be far below zero on distance, yet the 50 << 16 passed in comes back
    // unchanged.
    GameHost.game("setJumpResult", 10 << 16, 50 << 16);
    assertEquals("a short jump keeps its judges' points", 50 << 16, GameHost.game("getDistancePoints"));
    GameHost.game("setPlayerHill", 0, 2);
    // On hill 2, a 195 m jump earns 60 plus 786430 raw units, just under 12 points (786432).
    assertEquals((60 << 16) + 786430, GameHost.game("calcHillScore", 195 << 16));
  }

  @Test
  public void b02JudgesGiveFiveNotesAndTheMiddleThreeCount() {
    GameHost.set(M, "isVibrateOn", false);
    GameHost.game("setPlayerHill", 0, 1);
    GameHost.game("loadTrack");
    GameHost.game("resetJumpState");
    // All ten frames sit in balance bucket 0. The settleJudges arguments are (fall, telemark), as
    // the asserts read, so no fall with a telemark puts every note between 18 and 20.
    GameHost.set(G, "frameCounter", 10);
    GameHost.set(G, "balanceBucketCounts", new int[] {10, 0, 0, 0});
    GameHost.game("settleJudges", false, true);
    int[] telemark = GameHost.ints(G, "judgeScores").clone();
    int sum = 0;
    for (int note : telemark) {
      assertTrue(note >= fixed(18) && note <= fixed(20));
      sum += note;
    }
    int min = GameHost.gameInt("minJudgeIndex");
    int max = GameHost.gameInt("maxJudgeIndex");
    for (int note : telemark) {
      assertTrue(note >= telemark[min] && note <= telemark[max]);
    }
    assertEquals(sum - telemark[min] - telemark[max], GameHost.game("getTotalJudgeScore"));
    GameHost.game("settleJudges", true, false);
    for (int note : GameHost.ints(G, "judgeScores")) {
      assertTrue("a fall scores lower", note < fixed(15));
    }
    // All frames in bucket 3 push every note below 3.
    GameHost.set(G, "balanceBucketCounts", new int[] {0, 0, 0, 10});
    GameHost.game("settleJudges", false, false);
    for (int note : GameHost.ints(G, "judgeScores")) {
      assertTrue("a flight off balance scores lower", note < fixed(3));
    }
  }

  @Test
  public void b03TakeOffLaterInTheWindowJumpsFarther() {
    // In state 2 with the jumper one unit before gateMin, fire does nothing. At the window's
    // midpoint, updateJump sets the power to 0.625 within 2 raw units, and fire is then taken.
    GameHost.game("setPlayerHill", 0, 1);
    GameHost.game("loadTrack");
    GameHost.game("resetJumpState");
    int gateMin = GameHost.gameInt("gateMin");
    int gateMax = GameHost.gameInt("gateMax");
    GameHost.call(G, "setState", 2);
    GameHost.set(G, "jumperX", gateMin - 1);
    GameHost.game("handleKeyPress", GameHost.fire);
    assertFalse("fire before the window is no take-off", (Boolean) GameHost.get(G, "takeoffPressed"));
    GameHost.set(G, "jumperX", gateMin + (gateMax - gateMin) / 2);
    GameHost.game("updateJump");
    assertEquals(fixed(0.625), GameHost.gameInt("takeoffPower"), 2);
    GameHost.game("handleKeyPress", GameHost.fire);
    assertTrue((Boolean) GameHost.get(G, "takeoffPressed"));

    // With no wind, power 0.625 lands at 70.5 m and power 1.0 at 108 m. Wind strength 1.0 from
    // direction 4 adds 12 m, giving 120 m. Without a take-off the jump lands at only 9 m.
    GameHost.set(G, "windStrength", 0);
    assertEquals(fixed(70.5), GameHost.game("getLandingDistance"));
    GameHost.set(G, "takeoffPower", 1 << 16);
    assertEquals(fixed(108), GameHost.game("getLandingDistance"));
    GameHost.set(G, "windStrength", 1 << 16);
    GameHost.set(G, "windDirection", 4);
    assertEquals(fixed(120), GameHost.game("getLandingDistance"));
    GameHost.set(G, "takeoffPressed", false);
    assertEquals("no take-off: a tenth of K", fixed(9), GameHost.game("getLandingDistance"));
  }

  @Test
  public void b04QualifierLimitsPerModeAndRound() {
    // Rows are the modes in menu order and columns are rounds 0 to 2; WhiteJack's row {4, 4, 4}
    // matches the qualifiedCount set here.
    int[][] limits = {{35, 25, 15}, {35, 24, 15}, {35, 20, 15}, {7, 6, 5}, {4, 4, 4}, {7, 7, 7}};
    GameHost.set(G, "qualifiedCount", 4);
    GameHost.set(G, "eventIndex", 0);
    for (int mode = 0; mode < 6; ++mode) {
      GameHost.set(G, "competitionType", mode);
      for (int round = 0; round < 3; ++round) {
        assertEquals(limits[mode][round], GameHost.game("getQualifierLimit", round));
      }
    }
    GameHost.set(G, "competitionType", 3);
    // Ciapa keeps 7 minus the round, so round 5 keeps 2.
    assertEquals(2, GameHost.game("getQualifierLimit", 5));
    GameHost.set(G, "competitionType", 2);
    GameHost.set(G, "eventIndex", 1);
    assertEquals("the final keeps its 15", 15, GameHost.game("getQualifierLimit", 4));
    // Resets eventIndex so that later tests start at the first event.
    GameHost.set(G, "eventIndex", 0);
  }

  @Test
  public void b05RoundResultsSortPerMode() {
    tournament(0);
    int[] scores = GameHost.ints(G, "styleScores");
    for (int i = 0; i < 35; ++i) {
      // i * 13 % 35 is a permutation of 0 to 34, because 13 and 35 share no factor, so all scores
      // differ and the strict order check can hold.
      scores[i] = (i * 13 % 35) << 16;
    }
    GameHost.set(G, "orderQueue", sequence(35));
    GameHost.game("sortRoundResults");
    int[] queue = GameHost.ints(G, "orderQueue");
    for (int i = 1; i < 35; ++i) {
      assertTrue(scores[queue[i - 1]] > scores[queue[i]]);
    }

    tournament(1);
    // Indices 1 to 11 score 110 down to 100, indices 12 to 22 score 200 to 210, index 0 scores 1
    // and index 23 scores 2. The expected order puts 23 at place 14 despite its score of 2, ahead
    // of 4 at place 15.
    GameHost.set(G, "roundIndex", 1);
    scores = GameHost.ints(G, "styleScores");
    for (int i = 0; i < 11; ++i) {
      scores[11 - i] = (100 + i) << 16;
      scores[12 + i] = (200 + i) << 16;
    }
    scores[0] = 1 << 16;
    scores[23] = 2 << 16;
    GameHost.set(G, "orderQueue", sequence(24));
    GameHost.game("sortRoundResults");
    queue = GameHost.ints(G, "orderQueue");
    assertEquals(24, queue.length);
    assertEquals("a weak pair winner still goes on", 23, queue[14]);
    assertEquals("then the three best losers", Arrays.asList(1, 2, 3),
        Arrays.asList(queue[11], queue[12], queue[13]));
    assertEquals(4, queue[15]);

    tournament(4);
    // At or under the target, the closest comes first (100, 99, 90, 50 are indices 6, 2, 0, 4).
    // Past the target, the least past comes first (101, 120, 130 are indices 3, 1, 5).
    // qualifiedCount equals 4, the number not past the target.
    GameHost.set(G, "targetDistance", 100 << 16);
    int[] totals = {90, 120, 99, 101, 50, 130, 100};
    scores = GameHost.ints(G, "styleScores");
    for (int i = 0; i < 7; ++i) {
      scores[i] = totals[i] << 16;
    }
    GameHost.set(G, "orderQueue", sequence(7));
    GameHost.game("sortRoundResults");
    assertArrayEquals("closest under the target first, past it last", new int[] {6, 2, 0, 4, 3, 1, 5},
        GameHost.ints(G, "orderQueue"));
    assertEquals(4, GameHost.gameInt("qualifiedCount"));

    tournament(5);
    // Misses sort with the smallest first: 0, 1, 2, 3, 4, 5, 9 are indices 3, 1, 5, 2, 6, 0, 4.
    int[] misses = {5, 1, 3, 0, 9, 2, 4};
    scores = GameHost.ints(G, "styleScores");
    for (int i = 0; i < 7; ++i) {
      scores[i] = misses[i] << 16;
    }
    GameHost.set(G, "orderQueue", sequence(7));
    GameHost.game("sortRoundResults");
    assertArrayEquals(new int[] {3, 1, 5, 2, 6, 0, 4}, GameHost.ints(G, "orderQueue"));
  }

  @Test
  public void b06JumpsAddUpPerMode() {
    tournament(4);
    GameHost.set(G, "roundIndex", 1);
    // WhiteJack sums the distance argument, 30 + 40 = 70; the 99 passed with each jump does not
    // count.
    GameHost.game("recordJumpResult", 0, 30 << 16, 99 << 16);
    GameHost.game("recordJumpResult", 0, 40 << 16, 99 << 16);
    assertEquals("WhiteJack adds the distances", 70 << 16, GameHost.ints(G, "styleScores")[0]);

    tournament(5);
    // With a target of 100, the jumps miss by 10, 4 and 30, and the smallest miss, 4, is kept.
    GameHost.set(G, "targetDistance", 100 << 16);
    GameHost.call(M, "fillArray", GameHost.ints(G, "cumulativeScores"), 100 << 16);
    GameHost.game("recordJumpResult", 0, 90 << 16, 0);
    GameHost.game("recordJumpResult", 0, 104 << 16, 0);
    GameHost.game("recordJumpResult", 0, 130 << 16, 0);
    assertEquals("Snajper keeps the closest miss", 4 << 16, GameHost.ints(G, "styleScores")[0]);

    tournament(0);
    // In Puchar's round 0 nothing is added to cumulativeScores; from round 1 on, styleScores sums
    // the last argument, 100 + 110 = 210.
    GameHost.game("recordJumpResult", 0, 90 << 16, 100 << 16);
    assertEquals("eliminations do not count", 0, GameHost.ints(G, "cumulativeScores")[0]);
    GameHost.set(G, "roundIndex", 1);
    GameHost.game("recordJumpResult", 0, 90 << 16, 100 << 16);
    GameHost.game("recordJumpResult", 0, 90 << 16, 110 << 16);
    assertEquals(210 << 16, GameHost.ints(G, "styleScores")[0]);
  }

  @Test
  public void b07EliminatedHumansAreNamed() {
    // Swapping moves human 0 to place 30 of 35, and only that name is listed; also moving human 1
    // to place 33 lists both names with the plural text.
    GameHost.set(M, "playerNames", new String[] {"AE", "BO", "", ""});
    GameHost.set(G, "competitionType", 0);
    GameHost.game("initRivals", 2);
    GameHost.game("initRoundArrays");
    int[] queue = sequence(35);
    queue[0] = 30;
    queue[30] = 0;
    GameHost.set(G, "orderQueue", queue);
    GameHost.game("showEliminations");
    assertEquals("AE\nodpada z konkursu.", GameHost.selectorText());
    queue[1] = 33;
    queue[33] = 1;
    GameHost.game("showEliminations");
    assertEquals("AE\nBO\nodpadają z konkursu.", GameHost.selectorText());
  }

  @Test
  public void b08OverallPointsFollowThePlaces() {
    // In Puchar, places 1 to 15 earn 100, 80 and so on down to 1, and place 16 onward earns
    // nothing.
    tournament(0);
    int[] cumulative = GameHost.ints(G, "cumulativeScores");
    for (int i = 0; i < 35; ++i) {
      cumulative[i] = (200 - i) << 16;
    }
    GameHost.set(G, "rankOrder", sequence(35));
    GameHost.call(G, "updateOverallScores");
    int[] totals = GameHost.ints(G, "totalScores");
    assertEquals(100 << 16, totals[0]);
    assertEquals(80 << 16, totals[1]);
    assertEquals(1 << 16, totals[14]);
    assertEquals(0, totals[15]);
    assertEquals(0, GameHost.ints(G, "rankOrderTotal")[0]);

    // In WhiteJack, going past the target costs a flat -100, while falling short scores minus the
    // shortfall, so 95 gives -5.
    tournament(4);
    GameHost.set(G, "targetDistance", 100 << 16);
    GameHost.ints(G, "cumulativeScores")[0] = 101 << 16;
    GameHost.ints(G, "cumulativeScores")[1] = 95 << 16;
    GameHost.set(G, "orderQueue", sequence(7));
    GameHost.call(G, "updateOverallScores");
    assertEquals("past the WhiteJack", -(100 << 16), GameHost.ints(G, "totalScores")[0]);
    assertEquals(-(5 << 16), GameHost.ints(G, "totalScores")[1]);
  }

  @Test
  public void b09HighScoresTakeThePlaceAndAreSaved() {
    // Table 0 holds 1000, 750 and 500. A score of 2000 takes slot 0 and 800 takes slot 1, while
    // 500 only ties the last entry and gets -1. Adding 800 moves 750 down and drops 500.
    int[] values = (int[]) GameHost.get(G, "scoreValues");
    values[0] = 1000 << 16;
    values[1] = 750 << 16;
    values[2] = 500 << 16;
    assertEquals(0, GameHost.game("findScoreSlot", 0, 2000 << 16));
    assertEquals(1, GameHost.game("findScoreSlot", 0, 800 << 16));
    assertEquals(-1, GameHost.game("findScoreSlot", 0, 500 << 16));
    GameHost.game("addScore", 0, 800 << 16, "XY", 0);
    assertEquals(Arrays.asList(1000 << 16, 800 << 16, 750 << 16), Arrays.asList(values[0], values[1], values[2]));

    GameHost.set(M, "playerNames", new String[] {"AE", "", "", ""});
    tournament(0);
    // A total of 900 falls between 1000 and 800, so after clearing slot 1 in memory, the reload
    // brings AE back there from storage.
    GameHost.ints(G, "totalScores")[0] = 900 << 16;
    GameHost.game("saveTournamentResults");
    values[1] = 0;
    GameHost.game("loadHighScores");
    assertEquals("AE", GameHost.game("getScoreName", 0, 1));
    assertEquals(900 << 16, GameHost.game("getScoreValue", 0, 1));
    // Returns to the main menu so that z12 can start from it.
    GameHost.waitFor(1);
  }

  @Test
  public void b10HillRecordIsReplacedOnlyByALongerJump() {
    // An equal distance keeps the record, and one 1 m longer replaces it; the reload shows the new
    // holder was saved.
    int record = (Integer) GameHost.game("getHillRecordValue", 3);
    assertFalse((Boolean) GameHost.game("updateRecord", 3, record, "YY"));
    assertTrue((Boolean) GameHost.game("updateRecord", 3, record + (1 << 16), "ZZ"));
    GameHost.game("loadHighScores");
    assertEquals("ZZ", GameHost.game("getHillRecordName", 3));
    assertEquals(record + (1 << 16), GameHost.game("getHillRecordValue", 3));
  }

  @Test
  public void b11SavedGameReadsBackWithItsMode() throws Exception {
    // Saves a Ciapa game at cursor 2 with pendingAction 4, then loads it over a fresh Puchar game.
    // Mode, queue and cursor come back, and totalScores is sized for Ciapa's seven jumpers.
    tournament(3);
    GameHost.call(G, "chooseHillLineup");
    GameHost.set(G, "orderQueue", new int[] {6, 5, 4});
    GameHost.set(G, "competitorCursor", 2);
    GameHost.set(G, "pendingAction", 4);
    GameHost.set(M, "savedMode", 3);
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    GameHost.call(M, "writeSaveGame", new java.io.DataOutputStream(bytes));

    tournament(0);
    GameHost.set(G, "orderQueue", new int[0]);
    GameHost.set(G, "competitorCursor", 0);
    GameHost.call(M, "readSaveGame", new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(3, GameHost.gameInt("competitionType"));
    assertArrayEquals(new int[] {6, 5, 4}, GameHost.ints(G, "orderQueue"));
    assertEquals(2, GameHost.gameInt("competitorCursor"));
    assertEquals(7, GameHost.ints(G, "totalScores").length);
    assertEquals("a jump broken off is redone from the round table", 2, GameHost.gameInt("pendingAction"));
  }

  @Test
  public void z12ExitYesEndsTheMidlet() throws Exception {
    // The z prefix makes this sort after every b-test. Yes (soft 0) to the exit question ends the
    // canvas loop, which shows as running being false.
    GameHost.choose(10);
    GameHost.waitFor(13);
    GameHost.soft(0);
    GameHost.tick(1);
    java.lang.reflect.Field running = GameHost.type("GameCanvas").getDeclaredField("running");
    running.setAccessible(true);
    assertFalse(running.getBoolean(GameHost.canvas));
  }
}
