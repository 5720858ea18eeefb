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

/** One test a job of jobs.md, played through the keys in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
  private static final String M = "SkiJumpMidlet";

  @BeforeClass
  public static void startGame() throws Exception {
    GameHost.start();
  }

  private static List<Integer> repeat(int times, Integer... rounds) {
    List<Integer> all = new java.util.ArrayList<Integer>();
    for (int i = 0; i < times; ++i) {
      all.addAll(Arrays.asList(rounds));
    }
    return all;
  }

  /** From the main menu to the hill intro of a new game of this mode, with the players set up before. */
  private static void newGame(int mode) {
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
    GameHost.waitFor(0);
    assertEquals("Włączyć dźwięk?", GameHost.selectorText());
    GameHost.soft(0);
    GameHost.waitFor(1);
    assertTrue((Boolean) GameHost.get(M, "isSoundOn2"));
    assertArrayEquals(new String[] {"Nowa gra", "Wyniki", "Rekordy", "Opcje", "Pomoc", "O programie", "Wyjście"},
        GameHost.menuLabels());
  }

  @Test
  public void a02NewGameSetupNamesThePlayersAndStarts() {
    GameHost.choose(2);
    GameHost.waitFor(5);
    assertArrayEquals(new String[] {"Puchar", "TCS", "MŚ w lotach", "Ciapa", "WhiteJack", "Snajper"}, GameHost.menuLabels());
    GameHost.choose(100);
    GameHost.waitFor(7);
    int[] counts = new int[4];
    for (int i = 0; i < 4; ++i) {
      GameHost.choose(300);
      counts[i] = GameHost.getInt(M, "playerCount");
    }
    assertArrayEquals(new int[] {2, 3, 4, 1}, counts);
    assertEquals("Gracz 1: <brak>", GameHost.menuLabels()[2]);

    GameHost.choose(2);
    GameHost.tick(15);
    assertEquals("Start moves to the unnamed player", 7, GameHost.screen());
    assertEquals(301, GameHost.menuValue());

    GameHost.press(GameHost.fire);
    GameHost.waitFor(8);
    GameHost.soft(0);
    GameHost.tick(15);
    assertEquals("OK is refused while the nickname is empty", 8, GameHost.screen());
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
    GameHost.soft(0);
    GameHost.waitFor(20);
    assertEquals(10, GameHost.menuLabels().length);
    GameHost.choose(326);
    GameHost.waitFor(7);
    assertEquals("Gracz 1: AE", GameHost.menuLabels()[2]);
    GameHost.choose(2);
    GameHost.waitFor(10);

    assertEquals("AE", GameHost.game("getRivalName", 0));
    assertEquals(6, GameHost.game("getRivalCountry", 0));
    assertEquals(0, GameHost.game("getRivalActive", 0));
    GameHost.ints(M, "playerScores")[0] = -1;
    GameHost.call(M, "loadSettings");
    assertEquals("the settings were saved", 6, GameHost.ints(M, "playerScores")[0]);
  }

  @Test
  public void a03aPucharEliminatesThenTwoRoundsOnTwelveHills() {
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
    newGame(1);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList("Konkurs 1/4 Bischofshofen", "Konkurs 2/4 Innsbruck", "Konkurs 3/4 Garmisch - P.",
        "Konkurs 4/4 Oberstdorf II"), record.intros);
    assertEquals(repeat(4, 35, 24, 15), record.rounds);
  }

  @Test
  public void a03cFlyingChampionshipEndsWithAFinal() {
    newGame(2);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList("Konkurs 1/2 Harrachov I", "Konkurs 2/2 Planica"), record.intros);
    assertEquals(Arrays.asList(35, 20, 15, 15, 15), record.rounds);
  }

  @Test
  public void a03dCiapaDropsTheWeakestAfterEachJump() {
    newGame(3);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(1, record.intros.size());
    assertTrue(record.intros.get(0).startsWith("Ciapa "));
    assertEquals(Arrays.asList(7, 6, 5, 4, 3, 2), record.rounds);
  }

  @Test
  public void a03eWhiteJackHasThreeJumps() {
    newGame(4);
    assertEquals(2, GameHost.get(M, "hillPickerMode"));
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList(7, 7, 7), record.rounds);
    assertEquals(3, record.humanJumps);
  }

  @Test
  public void a03fSnajperHasThreeJumpsAtATarget() {
    newGame(5);
    assertEquals(1, GameHost.get(M, "hillPickerMode"));
    assertTrue(GameHost.gameInt("targetDistance") > 0);
    GameHost.Record record = GameHost.playTournament();
    assertEquals(Arrays.asList(7, 7, 7), record.rounds);
    assertEquals(3, record.humanJumps);
  }
}
