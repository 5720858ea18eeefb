/*
 * Runs a ski-jumping game and its tournaments through static state. Hill geometry comes from a
 * resource stream: tile bytes, a profile path the jumper slides down, a track surface the flight
 * ends on, and icon points. updateJump moves one jump through states 0 to 5, and drawScene and
 * drawResults draw the hill and the HUD from the same fields. Computer jumps are rolled in
 * startJump; a human jump comes from take-off timing, wind and flight balance. Tournaments run
 * startTournament, startHill, startRound, processRoundStep or advanceRoundStep, sortRoundResults,
 * showEliminations or advanceRound, then finishHill, with pendingAction naming the screen to show
 * or restore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so every caller shares one set of hill, jump and tournament fields.
 * Positions, distances and scores are mostly 16.16 fixed point.
 */
public abstract class SkiJumpGame {
  // colors for hill backgrounds
  private static final int[] hillBackdropColors = {
      0x1869d4, 0xffffff, 0x1869d4, 0xffffff, 0x1869d4, 0xffffff};

  /** Hill whose data is loaded */
  public static int loadedHill = 0;

  /** Current hill image index */
  public static int hillImage = 0;
  /** Width of the hill map in tiles */
  public static int terrainWidth = 0;
  /** Height of the hill map in tiles */
  public static int terrainHeight = 0;
  /**
   * Holds terrainWidth × terrainHeight bytes read straight from the resource; readTerrain fills it
   * and clearTrack drops it.
   */
  public static byte[] terrainData = null;

  /** Number of points defining the hill path */
  public static int profileCount = 0;
  /** An array of points defining this hill's path */
  public static int[] profile = null;
  /**
   * Lower and upper X of the take-off zone on the profile, in 16.16 tiles. takeoffPower grows with
   * the jumper's share of this zone, and handleKeyPress ignores a press outside it.
   */
  public static int gateMin = 0;
  public static int gateMax = 0;

  /** Number of points defining the kickers */
  public static int trackCount = 0;
  /** An array of points defining the kickers */
  public static int[] track = null;

  /** Animation IDs for icons on the hill */
  private final static int[] iconIds = {14, 17, 15, 16, 18, 19, 20, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22};

  /**
   * Next free slot for addPoint. allocatePoints resets it to 0, and it must stay below the
   * allocated length.
   */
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

  /**
   * Three zero flags, copied into each of the three high-score tables when no stored scores can be
   * read.
   */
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
  /**
   * Per-hill record holder names, indexed like hillNames. loadHighScores creates them, so it must
   * run before updateRecord or the record getters.
   */
  private static String[] recordNames;
  /**
   * Record distances in 16.16 meters. The defaults equal each hill's K-point, so a first record
   * must beat K.
   */
  private static int[] recordValues;

  /** Current player index */
  public static int playerIndex = 0;
  /** Current hill index (values from 0-19) */
  public static int currentHill = 0;
  /**
   * Landing distance in 16.16 meters, set by setJumpResult.
   */
  private static int jumpDistance = 0;
  /**
   * Judges' total for a human jump, or rolled points for a computer jump. getDistancePoints adds
   * these to the distance points.
   */
  private static int jumpPoints = 0;
  /** Judge score weights for each balance bucket */
  private final static int[] placeWeights = new int[] {
      100, 70, 30, 10};
  /** Time remaining for jumps in milliseconds */
  private static int roundTimer = 0;
  /**
   * Millisecond counter stepped by 83 in the setup state and brought back below 1000 each time it
   * passes it.
   */
  private static int phaseTimer = 0;
  /** Current jump state */
  private static int state = 0;
  /** Time spent in the current jump state in milliseconds */
  public static int stateTicks = 0;
  /**
   * Set at touchdown when the balance bucket is 3. It picks the fall animation and the low judge
   * base, and it skips the record check.
   */
  private static boolean jumpFailed = false;
  /**
   * Grows with horizontal speed while sliding after a fall. Its integer part, wrapped into 0..3,
   * picks the fall frame.
   */
  private static int failPenalty = 0;
  /**
   * Set at touchdown when the balance bucket is 0, in modes with balance control. It gives the
   * telemark animation and banner and the top judge base of 20.
   */
  private static boolean jumpPerfect = false;
  /**
   * Raised when the landing beat the hill record; it shows the record banner.
   */
  public static boolean newRecord = false;
  /**
   * Take-off strength from 0 to 1 in 16.16. It follows the jumper's place in the gate zone until
   * the press, then stays frozen for getLandingDistance.
   */
  public static int takeoffPower = 0;
  /**
   * True once action was pressed inside the gate zone. Without it, getLandingDistance uses power
   * 0, the shortest jump.
   */
  public static boolean takeoffPressed;
  /**
   * Five judge marks in 16.16 points; resetJumpState creates the array and settleJudges fills it.
   */
  public static int[] judgeScores = null;
  /**
   * Indices of the lowest and highest judge marks. Both are left out of the total and hatched on
   * the HUD.
   */
  public static  int minJudgeIndex = 0;
  public static int maxJudgeIndex = 0;
  /** Jumper balance during flight, from -1<<16 to 1<<16 */
  public static int balance = 0;
  /**
   * Balance change per tick, clamped to ±3840 (about ±0.06). Player keys and random drift act on
   * this, not on balance directly.
   */
  private static int balanceSpeed = 0;
  /**
   * Side the random drift pushes toward, -1 or +1 in 16.16; re-rolled every fifth flight tick.
   */
  private static int balanceTarget = 0;
  /**
   * Count and sum of |balance| over flight ticks with balance control.
   */
  private static int balanceSamples = 0;
  private static int balanceTotal;
  /**
   * Number of flight ticks spent in each balance bucket 0..3. rollJudge weights these counts.
   */
  private static int[] balanceBucketCounts;
  /**
   * Wind direction index. It is drawn as a wind grid cell and read as p[windDirection + 1] in
   * getLandingDistance, so it must stay below 6.
   */
  public static int windDirection = 0;
  /**
   * Ticks left before the wind direction steps; re-rolled once it drops below zero.
   */
  private static int blinkTimer = 0;

  /**
   * Wind strength from 0 to 1 in 16.16. getLandingDistance blends by it, and the HUD labels twice
   * this value.
   */
  public static int windStrength = 0;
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
  /**
   * 0 marks a human competitor and 1 a computer one. processRoundStep rolls jumps only for entries
   * with 1.
   */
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
  private final static int[] hillResources = new int[] {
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

  /**
   * Hill indices scheduled for competition type 0; types 1 and 2 use the next two arrays, and the
   * other types get one random hill.
   */
  public final static int[] cupHills = new int[] {
      1, 3, 4, 6, 7, 12, 13, 14, 15, 16, 17, 19};
  public final static int[] tcsHills = new int[] {
      0, 5, 8, 10};
  public final static int[] flyingHills = new int[] {
      2, 18};

  /**
   * Rounds per competition type 0..5; the special final overrides this with 5 in getRoundCount.
   * getQualifierCount also uses it as a cap.
   */
  public final static int[] roundSizes = new int[] {
      3, 3, 3, 6, 3, 3};
  /**
   * Screen to show or restore: 1 tour menu, 2 round table, 3 ranking, 4 a human jump under way, 5
   * score table, 6 podium.
   */
  private static int pendingAction = 0;
  /**
   * Hill indices of this tournament, walked by eventIndex.
   */
  public static int[] hillSchedule = null;
  /**
   * Position in hillSchedule; the value 1 with competition type 2 marks the special final.
   */
  public static int eventIndex = 0;
  /**
   * Hill index used by every jump of the current event.
   */
  public static int hillId = 0;
  /**
   * Competitor indices 0..count-1 in shuffled order. Every round's jump order starts from this.
   */
  private static int[] contestantIds = null;
  /**
   * Tournament total per competitor: round points in modes 0..3, the gap to the target in mode 4,
   * the copied best gap in mode 5.
   */
  public static int[] totalScores = null;
  /**
   * Landing distance of each competitor's latest jump; cleared when each round starts.
   */
  private static int[] distances = null;
  /**
   * Score shown for each competitor this round and used to sort the round. Depending on mode it
   * holds the jump points, the running total or the best gap.
   */
  private static int[] styleScores = null;
  /**
   * Per-event value carried across rounds: points in modes 0..3, summed distance in mode 4,
   * smallest gap to the target in mode 5.
   */
  public static int[] cumulativeScores = null;
  /**
   * Competitors ranked by cumulativeScores after an event; rankOrderTotal ranks them by
   * totalScores for the tournament.
   */
  public static int[] rankOrder = null;
  public static int[] rankOrderTotal = null;
  /**
   * Round within the current event. startHill does not reset it for the special final, so those
   * rounds continue from the previous event's value.
   */
  public static int roundIndex = 0;
  /**
   * Next position in orderQueue to jump; recordJumpResult advances it.
   */
  public static int competitorCursor = 0;
  /**
   * Jump order of the current round. sortRoundResults reorders it by result, and the next round
   * trims it to the qualifiers.
   */
  public static int[] orderQueue = null;

  /**
   * Humans knocked out this round; the array has room for four.
   */
  public static int[] eliminated = new int[4];
  public static int eliminatedCount = 0;
  /**
   * Competition mode 0..5. Modes 0 to 2 are multi-hill tournaments with 35 competitors; 3 to 5 are
   * single-hill games with 7, named Ciapa, WhiteJack and Snajper by getTourName.
   */
  public static int competitionType = 0;
  /**
   * Grid cell drawn beside each judge mark; startHill resets it to 0..4.
   */
  public static int[] judgeSlots = null;
  /**
   * In mode 4, how many competitors stayed at or under the target after the last sort.
   * prepareRoundOrder resets it to 7 on round 0.
   */
  public static int qualifiedCount = 0;
  /**
   * Distance goal in 16.16 meters for modes 4 and 5, rolled per hill by startHill; 0 in the other
   * modes.
   */
  public static int targetDistance = 0;
  /**
   * Picks the hill loadTrack reads, and whose K-point distanceAt and distanceToTrackPos scale by.
   */
  public static final void setLoadedHill(int hill) {
    loadedHill = hill;
  }

  /**
   * After this, no profile- or track-based method may run until loadTrack fills the arrays again.
   */
  public static final void clearTrack() {
    terrainData = null;
    profile = null;
    track = null;
    freePoints();
  }

  /**
   * Reads the resource sections in a fixed order: terrain, profile, track, icons. Any exception is
   * swallowed, keeping whatever was already read.
   */
  public static final void loadTrack() {
    try {
      DataInputStream in = new DataInputStream(
          SkiJumpMidlet.openResourceStream(getHillResource(loadedHill)));
      readTerrain(in);
      readProfile(in);
      readKickers(in);
      readTrackPoints(in);
      in.close();
      // Backdrop image ids start at 2. drawSky picks its colour pair from hillImage - 2, and
      // hillBackdropColors holds three pairs.
      hillImage = 2 + SkiJumpMidlet.randomRange(0, 3);
    } catch (Exception e) {
    }
  }

  /** Reads terrain data from a stream. */
  private static final void readTerrain(DataInputStream in) throws IOException {
    // Header is two unsigned 16-bit sizes, followed by width × height tile bytes.
    terrainWidth = in.readUnsignedShort();
    terrainHeight = in.readUnsignedShort();
    terrainData = new byte[terrainWidth *  terrainHeight];
    in.readFully(terrainData);
  }

  /** Reads hill profile points from a stream. */
  private static final void readProfile(DataInputStream in) throws IOException {
    // Section layout is two gate ints, a 16-bit count, then per point a type byte and X and Y
    // ints. Each point is stored as [x, y, type], so 3*i is X, 3*i+1 is Y and 3*i+2 is type.
    gateMin = in.readInt();
    gateMax = in.readInt();
    profileCount = in.readUnsignedShort();
    profile = new int[3 * profileCount];
    for (int i = 0; i < profileCount; ++i) {
      // The type precedes the coordinates in the stream but goes into the third slot.
      profile[3 * i + 2] = in.readUnsignedByte();
      profile[3 * i + 0] = in.readInt();
      profile[3 * i + 1] = in.readInt();
    }
  }

  /** Reads kicker points from a stream. */
  private static final void readKickers(DataInputStream in) throws IOException {
    // Same triple layout as the profile, without gate bounds. The first two X values, track[0] and
    // track[3], also define the meter scale in distanceAt.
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
    // Counts entries down while reading; each type byte precedes its X and Y ints.
    int length = in.readUnsignedShort();
    allocatePoints(length);
    while (--length >= 0) {
      int type = in.readUnsignedByte();
      // Java evaluates arguments left to right, so the first readInt is X and the second is Y.
      addPoint(in.readInt(), in.readInt(), type);
    }
  }

  /** Draws the hill background (sky and backdrop). */
  private static final void drawSky(Graphics g, int x, int y) {
    // The screen is 132×176 pixels. The backdrop image is centred vertically, and offsetY is the
    // gap above it.
    int imageId = SkiJumpMidlet.ensureImage(hillImage);
    int offsetY = (176 - SkiJumpMidlet.getImageHeight(imageId)) / 2;
    // sky
    int colorBase = (hillImage - 2) << 1;
    // Sky colour fills from a screen height above the view down to the image top, using the first
    // colour of the pair at (hillImage - 2) * 2.
    SkiJumpMidlet.fillRectColor(g, 0, -y - 176, 132, 176 + offsetY,
        hillBackdropColors[colorBase]);
    // backdrop image
    x = SkiJumpMidlet.wrap(-x, -SkiJumpMidlet.getImageWidth(imageId), 0);

    // x is wrapped to between -imageWidth and 0, so the first copy starts at or left of the screen
    // edge; copies repeat until the 132-pixel width is covered.
    while (x < 132) {
      SkiJumpMidlet.drawImageAt(imageId, g, x, -y + offsetY, Graphics.TOP | Graphics.LEFT);
      x += SkiJumpMidlet.getImageWidth(imageId);
    }
    // background
    offsetY += SkiJumpMidlet.getImageHeight(imageId);
    // The pair's second colour fills from the image bottom downward.
    SkiJumpMidlet.fillRectColor(g, 0, -y + offsetY, 132, 2 * 176 - offsetY,
        hillBackdropColors[colorBase + 1]);
  }

  /**
   * Draws a slanted, three-pixel-wide line from a point near the feet to a tip. The tip moves
   * index/15 tile left and index/17 tile up, so each marker down the slope leans slightly
   * differently.
   */
  private static final void drawMarker(Graphics g, int feetX, int y, int index, int color) {
    g.setColor(color);
    int centerX = tileToPixelX(feetX + 0x00e666);
    int centerY = tileToPixelX(y - 0x00e666);
    int tipX = tileToPixelX(feetX - 0x012000 - (index << 16) / 0x0f);
    int tipY = tileToPixelX(y + 0x012000 - (index << 16) / 0x11);

    // Three lines offset diagonally by 0 to 2 pixels give the stroke its width.
    for (int i = 3; --i >= 0;) {
      g.drawLine(centerX + i, centerY - i, tipX - i, tipY + i);
    }
  }

  /** Draws the world scene and jumper. */
  public static final void drawScene(Graphics g, int offsetX, int offsetY) {
    // Scroll range is map pixels minus the screen size. The camera's share of it sets a backdrop
    // parallax of -66..66 horizontally and -44..44 vertically; halfway gives 0.
    int maxRangeX = terrainWidth * 16 - 132;
    int maxRangeY = terrainHeight * 16 - 176;
    int cameraX = SkiJumpMidlet.fixedDiv(offsetX, maxRangeX);
    int cameraY = SkiJumpMidlet.fixedDiv(offsetY, maxRangeY);
    cameraX = SkiJumpMidlet.lerp(-66, 66, cameraX);
    cameraY = SkiJumpMidlet.lerp(-44, 44, cameraY);
    
    // draw sky, hill visuals
    drawSky(g, cameraX,
        cameraY + (SkiJumpMidlet.isFading(4)
            ? -SkiJumpMidlet.lerp(0, cameraY + 176,
                SkiJumpMidlet.getFadeProgress())
            : 0));
    // While fade 4 runs, the world slides up by up to a screen height plus the offset, in step
    // with the sky shift passed to drawSky above.
    offsetY += SkiJumpMidlet.isFading(4)
        ? -SkiJumpMidlet.lerp(0, offsetY + 176,
            SkiJumpMidlet.getFadeProgress())
        : 0;
    // World drawing uses map pixels relative to the camera. The translate is undone at the end, so
    // later HUD drawing is unaffected.
    g.translate(-offsetX, -offsetY);
    SkiJumpMidlet.drawTilemap(g);
    // draw distance markers
    for (int i = 0, x = track[0]; x < track[3]; x += 1 << 17, i++) {
      // Grey markers every 2 tiles (1 << 17) from track[0] to track[3], the stretch distanceAt
      // maps to meters.
      drawMarker(g, x, kickerHeightAt(x), i, 0xccdddd);
    }
    // draw hill size marker
    int x = distanceToTrackPos(getHillSize(currentHill));
    // Red marker at the K-point. Its index is the count of 2-tile steps from track[0], the same
    // index a grey marker there would have.
    drawMarker(g, x, kickerHeightAt(x), (x - track[0]) / (1 << 17), 0xff0000);
    // draw hill record marker
    int recordX = distanceToTrackPos(getHillRecordValue(currentHill));
    // The blue record marker is skipped when it lands on the K-point's X, as with the default
    // records, which equal K.
    if (recordX != x) {
      drawMarker(g, recordX, kickerHeightAt(recordX), (recordX - track[0]) / (1 << 17), 0x0000ff);
    }
    drawPoints(g);
    // The jumper sprite is centred on its position. Its frame comes from phase row getPhase() and
    // column getJumperFrame().
    int animId = SkiJumpMidlet.ensureAnim(13);
    int seqId = SkiJumpMidlet.ensureAnimSeq(23);
    int spriteX = tileToPixelX(jumperX);
    int spriteY = tileToPixelY(jumperY);
    SkiJumpMidlet.drawSprite(animId, g, SkiJumpMidlet.getAnimSeqFrame(seqId, getPhase(), getJumperFrame()), spriteX - SkiJumpMidlet.getAnimWidth(animId) / 2, spriteY - SkiJumpMidlet.getAnimHeight(animId) / 2);
    g.translate(offsetX, offsetY);
  }

  /**
   * Advances the counter that animates icons in drawPoints.
   */
  public static final void advanceTick() {
    bumpTickCount();
  }

  /** Converts fixed-point tile X to pixel coordinate. */
  public static final int tileToPixelX(int px) {
    // One tile is 16 pixels, so the 16.16 value is scaled by 16 and the fraction dropped. Example:
    // 0x28000 (2.5 tiles) gives 40.
    px *= 16;
    return px >> 16;
  }

  /** Converts fixed-point tile Y to pixel coordinate. */
  public static final int tileToPixelY(int py) {
    // Same formula as tileToPixelX; the camera code converts Y with either one.
    py *= 16;
    return py >> 16;
  }

  /** Returns hill profile height at the given X. */
  public static final int profileHeightAt(int x) {
    // Finds the first index from 1 whose X is not below x, stopping at the last point, then
    // interpolates Y across that segment. This needs at least two points. Example: points at X 0
    // and 4 with Y 0 and 2 give Y 0.5 at x = 1.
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
    return SkiJumpMidlet.lerp(prevY, currY, SkiJumpMidlet.fixedDiv(u, v));
  }

  /** Returns the starting X of the hill profile. */
  public static final int profileStart() {
    // First profile X; resetJumpState places the jumper here.
    return profile[3 * (0 + 0) + 0];
  }

  /** Returns the ending X of the hill profile. */
  public static final int profileEnd() {
    // Last profile X; passing it in the onslope state starts the flight.
    return profile[3 * (profileCount - 1 + 0) + 0];
  }

  /** Returns hill profile type at the given X. */
  public static final int profileTypeAt(int x) {
    // Same segment search as profileHeightAt, but returns the type stored on the segment's start
    // point. The onslope animation uses it as its frame.
    int index = 1;
    while (index < profileCount - 1 && x > profile[3 * index + 0]) {
      ++index;
    }
    return profile[3 * (index - 1) + 2];
  }

  /** Returns kicker height at the given X. */
  public static final int kickerHeightAt(int x) {
    // Interpolates along the track points with the same search and two-point minimum as
    // profileHeightAt. Flight ends when jumperY reaches this height.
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
    return SkiJumpMidlet.lerp(prevY, currY, SkiJumpMidlet.fixedDiv(u, v));
  }

  /** Returns the ending X of the kicker track. */
  public static final int kickerEnd() {
    // Passing this X while landing moves the jump to state 5.
    return track[3 * (trackCount - 1 + 0) + 0];
  }

  /** Returns kicker type at the given X. */
  public static final int kickerTypeAt(int x) {
    // Track segment type under x, read for the landing frame and the telemark pose.
    int index = 1;
    while (index < trackCount - 1 && x > track[3 * index + 0]) {
      ++index;
    }
    return track[3 * (index - 1) + 2];
  }

  /** Converts a landing X position to distance in meters. */
  public static final int distanceAt(int x) {
    // Maps X linearly to meters: track[0] is hillSize/10 and track[3] is 4/3 of hillSize, with
    // negatives clamped to 0. Example: on a 120 m hill, track[0] is 12 m, track[3] 160 m and
    // halfway 86 m.
    int minDist = getHillSize(loadedHill) / 10;
    int maxDist = 4 * getHillSize(loadedHill) / 3;
    int px = track[0];
    int d = x - px;
    int u = track[3] - px;
    int a = SkiJumpMidlet.fixedDiv(d, u);
    a = SkiJumpMidlet.lerp(minDist, maxDist, a);
    return Math.max(a, 0);
  }

  /** Converts hill distance in meters to world X. */
  public static final int distanceToTrackPos(int distance) {
    // Inverse of distanceAt on the same scale; for example, 86 m on a 120 m hill maps halfway
    // between track[0] and track[3].
    int minDist = getHillSize(loadedHill) / 10;
    int maxDist = 4 * getHillSize(loadedHill) / 3;
    int a = distance - minDist;
    int u = maxDist - minDist;
    int b = SkiJumpMidlet.fixedDiv(a, u);
    return SkiJumpMidlet.lerp(track[0], track[3], b);
  }

  /** Returns the camera X for the jumper. */
  public static final int clampedJumperX() {
    // Centres the 132-pixel view on the jumper and clamps it so the view never passes the map
    // edges.
    return SkiJumpMidlet.clamp(tileToPixelX(jumperX) - 132 / 2, 0,
        terrainWidth * 16 - 132);
  }

  /** Returns the camera Y for the jumper. */
  public static final int clampedJumperY() {
    // Same clamp for the 176-pixel height.
    return SkiJumpMidlet.clamp(tileToPixelX(jumperY) - 176 / 2, 0,
        terrainHeight * 16 - 176);
  }

  /** Allocates arrays for additional track points and icons. */
  public static final void allocatePoints(int length) {
    // Resets pointCount so addPoint fills from slot 0.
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
    // Positions are converted to pixels once here, so drawPoints can cull and draw without
    // converting.
    pointTypes[pointCount] = type;
    pointX[pointCount] = tileToPixelX(x);
    pointY[pointCount] = tileToPixelY(y);
    ++pointCount;
  }

  /** Draws track points and icons on the hill. */
  public static final void drawPoints(Graphics g) {
    // Camera rectangle at the jumper's clamped position. Icons whose sprite box misses it are
    // skipped.
    int startX = clampedJumperX();
    int startY = clampedJumperY();
    int typeCount = iconIds.length;
    for (int i = 0; i < pointCount; ++i) {
      int type = pointTypes[i];
      // Types with no iconIds entry are not drawn.
      if (type >= typeCount) {
        continue;
      }
      int py = pointY[i];
      int px = pointX[i];
      int animId = SkiJumpMidlet.ensureAnim(iconIds[type]);
      if (!SkiJumpMidlet.rectsOverlap(
          startX, startY, 132, 176, 
          px, py, 
          SkiJumpMidlet.getAnimWidth(animId), SkiJumpMidlet.getAnimHeight(animId))) {
        continue;
      }
      int frame = 0;
      // Types 10 and up animate: row type-10 of sequence 24 cycles with tickCount, so type 12 uses
      // row 2. Types 7 to 9 show fixed frames 0 to 2, and lower types frame 0.
      if (type >= 10) {
        type -= 10;
        int seqId = SkiJumpMidlet.ensureAnimSeq(24);
        frame = SkiJumpMidlet.getAnimSeqFrame(seqId, type, tickCount % SkiJumpMidlet.getAnimSeqLength(seqId, type));
      } else if (type >= 7) {
        frame = type - 7;
      }
      SkiJumpMidlet.drawSprite(animId, g, frame, px, py);
    }
  }

  /** Advances the jump animation counter. */
  public static final void bumpTickCount() {
    ++tickCount;
  }

  /** Returns a high score value. */
  public static final int getScoreValue(int index, int pos) {
    // Score tables are flat arrays: three tables, one per mode 0..2, of three ranked places each,
    // at 3*index+pos.
    return scoreValues[3 * index + pos];
  }

  /** Returns a high score name. */
  public static final String getScoreName(int index, int pos) {
    return scoreNames[3 * index + pos];
  }

  /** Finds the insertion index for a score (or -1 if not high). */
  public static final int findScoreSlot(int index, int score) {
    // Returns the first place the score strictly beats, so a tie goes below the existing entry.
    // Example: table 1000, 750, 500 with score 750 gives place 2.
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
    // Shifts entries down from the table's end to pos, dropping the third. Example: 1000, 750, 500
    // with 800 at pos 1 becomes 1000, 800, 750.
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

  /**
   * Replaces a hill record only with a strictly higher value, writes all scores at once, and
   * returns whether it replaced.
   */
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
      // Opening without create fails when the store does not exist, and the catch then falls
      // through to the defaults.
      store = RecordStore.openRecordStore("HighScoresStore", false);
      // Record 1 holds nine (UTF name, int value) pairs, then one pair per hill; scoreFlags are
      // not read.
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
      // store may still be null here; the close then throws and is ignored.
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    // Any read failure, including a record shorter than expected, restores the default tables and
    // sets each hill record to its K-point.
    if (!arrayLoaded) {
      String[] names = new String[] {"Adaś", "Anders", "Goldi"};
      System.arraycopy(defaultScoreValues, 0, scoreValues, 0, 9);
      // Each of the three tables gets the same three default names and zero flags; the values come
      // from defaultScoreValues.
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
    if (scoresDirty) {
      scoresDirty = false;
    }
  }

  /**
   * Writes the layout loadHighScores reads, replacing record 1 if present or adding it otherwise.
   */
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
      // On any failure the store is deleted, so the next load falls back to the defaults.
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

  /**
   * The gauge shows in states 0 to 3, and in state 4 only with balance control, where it shows
   * balance.
   */
  private static final boolean isGaugeVisible() {
    if ((getState() < 0 || getState() > 3) &&
        !(getState() == 4 && hasBalanceControl())) {
      return false;
    }
    return true;
  }

  /**
   * Slide values run in 16.16 from 0 (on screen) to 1 (off screen), plus the fade progress. In
   * state 0 the gauge slides in between 1 s and 2 s, so 1.5 s gives 0.5; afterwards it slides out
   * over one second.
   */
  private static final int getGaugeSlide() {
    if (getState() == 0) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16) * SkiJumpMidlet.max(stateTicks - 1000, 0) / 1000, 1 << 16);
    } else if (hasBalanceControl() && getState() == 4 ||
               !hasBalanceControl() && getState() == 3) {
      return SkiJumpMidlet.getFadeProgress() + SkiJumpMidlet.min((1 << 16) * stateTicks / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * Shows takeoffPower during the run, and in flight without balance control; otherwise shows
   * balance.
   */
  private static final int getGaugeValue() {
    if (getState() == 2 || !hasBalanceControl() && getState() == 3) {
      return takeoffPower;
    }
    return balance;
  }

  /**
   * The wind panel stays until one second into the landing and slides out over that second.
   */
  private static final boolean isWindPanelVisible() {
    if (getState() < 4 || getState() == 4 && stateTicks < 1000) {
      return true;
    }
    return false;
  }

  private static final int getWindPanelSlide() {
    if (getState() == 4) {
      return SkiJumpMidlet.getFadeProgress() + SkiJumpMidlet.min((1 << 16) * stateTicks / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * The timer shows until the run ends and slides out during the run.
   */
  private static final boolean isTimerVisible() {
    if (getState() <= 2) {
      return true;
    }
    return false;
  }

  private static final int getTimerSlide() {
    if (getState() == 2) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16)
          * stateTicks
          / 1000;
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * The distance panel appears in flight and slides in over the first flight second.
   */
  private static final boolean isDistanceVisible() {
    if (getState() >= 3) {
      return true;
    }
    return false;
  }

  private static final int getDistanceSlide() {
    if (getState() == 3) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16)
          * stateTicks
          / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * The points and judges panels exist only with balance control, from landing on, sliding in over
   * the first landing second.
   */
  private static final boolean isPointsVisible() {
    if (getState() >= 4 && hasBalanceControl()) {
      return true;
    }
    return false;
  }

  private static final int getPointsSlide() {
    if (getState() == 4) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16)
          * stateTicks / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  private static final boolean isJudgesVisible() {
    if (getState() >= 4 && hasBalanceControl()) {
      return true;
    }
    return false;
  }

  private static final int getJudgesSlide() {
    if (getState() == 4) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16)
          * stateTicks / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * The record banner waits one second into the landing, slides in over the next second, and stays
   * through state 5.
   */
  private static final boolean isRecordBannerVisible() {
    int current = getState();
    if ((current == 4 && stateTicks >= 1000 || current == 5)
        && newRecord) {
      return true;
    }
    return false;
  }

  private static final int getRecordBannerSlide() {
    if (getState() == 4) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16) * 
          SkiJumpMidlet.max(0, stateTicks - 1000) / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /**
   * The telemark banner needs a perfect, unfailed landing in a mode with balance control.
   */
  private static final boolean isTelemarkBannerVisible() {
    if (getState() >= 4 && isPerfectJump()
        && hasBalanceControl()) {
      return true;
    }
    return false;
  }

  private static final int getTelemarkBannerSlide() {
    if (getState() == 4) {
      return SkiJumpMidlet.getFadeProgress() + (1 << 16) - SkiJumpMidlet.min((1 << 16)
          * stateTicks
          / 1000, 1 << 16);
    }
    return SkiJumpMidlet.getFadeProgress();
  }

  /** Draws a highlighted UI panel. */
  public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
    // Three nested rectangles: the panel body and a lighter two-tone strip along its top.
    SkiJumpMidlet.fillRectColor(g, x, y, width, height, 0x0646a1);
    SkiJumpMidlet.fillRectColor(g, x + 2, y + 2, width - 4, 5, 0x1759b5);
    SkiJumpMidlet.fillRectColor(g, x + 3, y + 3, width - 6, 3, 0x3e74c3);
  }

  /** Draws the jump HUD panels. */
  public static final void drawResults(Graphics g) {
    // Layout is fixed to the 132×176 screen. The gauge and record banner sit top left, wind and
    // timer top right, and distance, points and judges stack up from the bottom right.
    int fontId = SkiJumpMidlet.ensureFont(26);
    int fontHeight = SkiJumpMidlet.getFontHeight(fontId);
    int bannerFont = SkiJumpMidlet.ensureFont(25);
    int bannerFontHeight = SkiJumpMidlet.getFontHeight(bannerFont);
    int windGrid = SkiJumpMidlet.ensureGrid(7);
    int rowHeight = SkiJumpMidlet.max(SkiJumpMidlet.getCellHeight(windGrid), fontHeight) + 4;
    int timerGrid = SkiJumpMidlet.ensureGrid(6);
    // Every right-hand panel shares this width: the timer icon, 10 pixels of padding and the width
    // of "1s".
    int labelWidth = SkiJumpMidlet.getCellWidth(timerGrid)
        + 5 + 5
        + SkiJumpMidlet.measureString(fontId,
            Integer.toString(1) + "s");
    if (isGaugeVisible()) {
      int barWidth = 132 - labelWidth - 3;
      int barHeight = rowHeight;
      int baseY = 1;
      // The gauge slides up off the top edge as its slide value goes to 1.
      int slideY = baseY
          - SkiJumpMidlet.lerp(0, barHeight + 1,
              getGaugeSlide());
      drawPanel(g, 1, slideY, barWidth, barHeight);
      int barX = 1 + 4;
      int barY = slideY + 4;
      SkiJumpMidlet.fillRectColor(g, barX, barY,
          barWidth - 8,
          barHeight - 8, 0x0c49a0);
      int gaugeValue = getGaugeValue();
      // Balance display: a white marker sits at (value + 1)/2 of the bar, so -0.5 puts it at a
      // quarter. The bar blends from green toward the next bucket's colour by |value|.
      if (getState() > 2
          && (hasBalanceControl() || getState() != 3)) {
        int markerX = SkiJumpMidlet.lerp(0,
            (barWidth - 10), (gaugeValue
                + (1 << 16)) / 2);
        int[] bucketColors = new int[] { 0x54d100, 0xffd800, 0xf70500, 0xd30000 };
        int bucket = getBalanceBucket(gaugeValue);
        int mixColor = SkiJumpMidlet.blendColor(bucketColors[0],
            bucketColors[SkiJumpMidlet.min(3, bucket + 1)], Math.abs(gaugeValue));
        SkiJumpMidlet.fillRectColor(g, barX + 1, barY + 1,
            barWidth    - 10,
            barHeight - 10, mixColor);
        SkiJumpMidlet.fillRectColor(g, barX + 1 + markerX - 3, barY + 1 - 2, 4 + 2, barHeight - 10 + 4, 0x0c49a0);
        SkiJumpMidlet.fillRectColor(g, barX + 1 + markerX - 2, barY + 1 - 1, 2 + 2, barHeight - 10 + 2, 0xffffff);
      } else {
        // Power display: the fill is takeoffPower of the bar width, and its colour blends from
        // green to red by the same fraction.
        SkiJumpMidlet.fillRectColor(g, barX + 1, barY + 1, barWidth - 10, barHeight - 10, 0x356ab7);
        SkiJumpMidlet.fillRectColor(g, barX + 1, barY + 1, 
            SkiJumpMidlet.lerp(0, barWidth - 10, gaugeValue), barHeight - 10,
            SkiJumpMidlet.blendColor(0x54d100, 0xd30000, gaugeValue));
      }
    }
    if (isRecordBannerVisible()) {
      int bannerHeight = bannerFontHeight + 8;
      int baseY = 1;
      // The record banner spans the screen width and slides up off the top edge.
      int slideY = baseY
          - SkiJumpMidlet.lerp(0, bannerHeight,
              getRecordBannerSlide());
      int panelWidth = 132 - 2;
      drawPanel(g, 1, slideY, panelWidth, bannerHeight);
      int textX = 1 + 4;
      int textY = slideY + 4;
      SkiJumpMidlet.fillRectColor(g, textX, textY, panelWidth - 8, bannerHeight - 8, 0x0c49a0);
      SkiJumpMidlet.fillRectColor(g, textX + 1, textY + 1, panelWidth - 8 - 2, bannerHeight - 8 - 2, 0x356ab7);
      g.setColor(0xffffff);
      SkiJumpMidlet.drawString(bannerFont, g, "Rekord skoczni!",
          132 / 2, slideY + bannerHeight / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    if (isWindPanelVisible()) {
      int panelWidth = labelWidth;
      int baseX = 132 - 1;
      // Right-hand panels sit against the right edge at slide 0 and move fully off screen at 1.
      int slideX = baseX
          - SkiJumpMidlet.lerp(panelWidth, 0,
              getWindPanelSlide());
      drawPanel(g, slideX, 1, panelWidth, rowHeight);
      // The label is toFixedString of twice windStrength.
      String windText = SkiJumpMidlet.toFixedString(2 * windStrength, 1);
      int iconWidth = SkiJumpMidlet.getCellWidth(windGrid);
      int textWidth = SkiJumpMidlet.measureString(fontId, windText);
      int contentWidth = iconWidth + 2 + textWidth;
      int textX = slideX + (panelWidth - contentWidth) / 2;
      int iconY = 1 + 2;
      SkiJumpMidlet.drawGridCell(windGrid, g, windDirection,
          textX, iconY);
      int labelX = textX + iconWidth + 2;
      int labelY = iconY + (SkiJumpMidlet.getCellHeight(windGrid) - fontHeight) / 2;
      SkiJumpMidlet.drawString(fontId, g, windText,
          labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }
    // The timer row sits just below the wind row.
    int baseY = 1 + rowHeight + 1;
    int barHeight = SkiJumpMidlet.max(SkiJumpMidlet.getCellHeight(timerGrid), fontHeight) + 4;
    int baseX;
    int slideX;
    if (isTimerVisible()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - SkiJumpMidlet.lerp(panelWidth, 0,
              getTimerSlide());
      drawPanel(g, slideX, baseY, panelWidth, barHeight);
      int seconds = getSecondsLeft();
      String timeText = Integer.toString(seconds) + "s";
      int contentWidth = SkiJumpMidlet.getCellWidth(timerGrid) + 2
          + SkiJumpMidlet.measureString(fontId, timeText);
      int emptyWidth = panelWidth - contentWidth;
      int textX = slideX + emptyWidth / 2;
      int cellY = baseY + 2;
      int cellX = textX;
      // Timer icon cell 0 while isInRunup holds, otherwise cell 1.
      SkiJumpMidlet.drawGridCell(timerGrid, g, isInRunup() ? 0 : 1, cellX, cellY);
      int labelX = textX + SkiJumpMidlet.getCellWidth(timerGrid) + 2;
      int labelY = cellY + (SkiJumpMidlet.getCellHeight(timerGrid) - fontHeight) / 2;
      SkiJumpMidlet.drawString(fontId, g, timeText, labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }
    int infoHeight = fontHeight + 4;
    // The distance panel rests on the bottom edge; the points and judges panels stack above it
    // with one-pixel gaps.
    baseY = 175 - infoHeight;
    if (isDistanceVisible()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - SkiJumpMidlet.lerp(panelWidth, 0, getDistanceSlide());
      drawPanel(g, slideX, baseY, panelWidth, infoHeight);
      String distanceText = SkiJumpMidlet.toFixedString(getDisplayedDistance(), 1) + "m";
      int textWidth = SkiJumpMidlet.measureString(fontId, distanceText);
      int textX = slideX + panelWidth - textWidth - 2;
      int textY = baseY + 2;
      SkiJumpMidlet.drawString(fontId, g, distanceText, textX,
          textY, Graphics.LEFT | Graphics.TOP);
    }
    // panels are stacked upwards from the bottom edge
    int stackY = 175 - infoHeight - 1;
    int scoreHeight = fontHeight + 4;
    baseY = stackY - scoreHeight;
    if (isPointsVisible()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - SkiJumpMidlet.lerp(panelWidth, 0,
              getPointsSlide());
      drawPanel(g, slideX, baseY, panelWidth, scoreHeight);
      String scoreText = SkiJumpMidlet.toFixedString(
          getDistancePoints(), 1) + "pt";
      int textWidth = SkiJumpMidlet.measureString(fontId, scoreText);
      int textX = slideX + panelWidth - textWidth - 2;
      int textY = baseY + 2;
      SkiJumpMidlet.drawString(fontId, g, scoreText, textX,
          textY, Graphics.LEFT | Graphics.TOP);
    }
    stackY = stackY - scoreHeight - 1;
    int judgeGrid = SkiJumpMidlet.ensureGrid(8);
    // Height for five judge rows, one font height each, plus padding.
    int judgeAreaHeight = fontHeight * 5 + 4;
    baseY = stackY - judgeAreaHeight;
    if (isJudgesVisible()) {
      int panelWidth = labelWidth;
      baseX = 132 - 1;
      slideX = baseX
          - SkiJumpMidlet.lerp(panelWidth, 0,
              getJudgesSlide());
      drawPanel(g, slideX, baseY, panelWidth, judgeAreaHeight);
      int judgeTextWidth = SkiJumpMidlet.getCellWidth(judgeGrid) + 2 + SkiJumpMidlet.measureString(fontId, "00.0");
      int emptyWidth = panelWidth - judgeTextWidth;
      int textX = slideX + emptyWidth / 2;
      int cellY = baseY + 2;
      // One row per judge: the grid cell from judgeSlots, then the mark. The lowest and highest
      // rows get horizontal and vertical hatching in the panel colour.
      for (int i = 0; i < judgeScores.length; ++i) {
        SkiJumpMidlet.drawGridCell(judgeGrid, g, judgeSlots[i],
            textX, cellY);
        int judgeX = textX + 2 + SkiJumpMidlet.getCellWidth(judgeGrid);
        SkiJumpMidlet.drawString(fontId, g, 
            SkiJumpMidlet.toFixedString(judgeScores[i], 1),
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
    if (isTelemarkBannerVisible()) {
      // The telemark banner fills the bottom-left area beside the right-hand panels and slides
      // down off the bottom edge.
      int bannerWidth = 132 - labelWidth - 3;
      int bannerHeight = bannerFontHeight + 8;
      baseY = 175
          - SkiJumpMidlet.lerp(bannerHeight, 0,
              getTelemarkBannerSlide());
      drawPanel(g, 1, baseY, bannerWidth, bannerHeight);
      int textX = 1 + 4;
      int textY = baseY + 4;
      SkiJumpMidlet.fillRectColor(g, textX, textY,
          bannerWidth - 8, bannerHeight - 8, 0x0c49a0);
      SkiJumpMidlet.fillRectColor(g, textX + 1, textY + 1, 
          bannerWidth - 8 - 2,
          bannerHeight - 8 - 2, 0x356ab7);
      g.setColor(0xffffff);
      SkiJumpMidlet.drawString(bannerFont, g, "Telemark!",
          1 + bannerWidth / 2, baseY + bannerHeight / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /** Sets player index and current hill for a jump. */
  public static final void setPlayerHill(int index, int hillIndex) {
    // Also sets the loaded hill, so distance conversions use this hill's K-point.
    playerIndex = index;
    currentHill = hillIndex;
    setLoadedHill(currentHill);
  }

  /** Computes approximate score for a distance. */
  public static final int calcHillScore(int distance) {
    // Points are base + (distance - K) × factor. Example, hill 0: K 125 m, base 60, factor
    // 117964/65536 = 1.8, so 130 m gives 60 + 5 × 1.8 = 69. Short jumps go negative.
    int base = getHillBasePoints(currentHill);
    int baseDist = getHillSize(currentHill);
    int factor = getHillScaleFactor(currentHill);
    int dist = distance - baseDist;
    return base + SkiJumpMidlet.fixedMul(dist, factor);
  }

  /** Returns total distance points for the landing. */
  public static final int getDistancePoints() {
    // Distance points are floored at 0 before the judges' points are added.
    return jumpPoints + Math.max(calcHillScore(jumpDistance), 0);
  }

  /** Sets the jump's distance and judges' points. */
  public static final void setJumpResult(int distance, int points) {
    jumpDistance = distance;
    jumpPoints = points;
  }

  /** Records a jump result for leaderboard updates. */
  public static final void updateScore() {
    // Stores the current competitor's distance and total into the round arrays and advances
    // competitorCursor.
    recordJumpResult(playerIndex, jumpDistance, getDistancePoints());
  }

  /**
   * Landing X: first the predicted spot from startLanding, then the actual touchdown X.
   */
  public static int landingPos;
  /**
   * Per-tick vertical acceleration during flight, solved in startLanding.
   */
  public static int gravity;

  /** Natural logarithm in 16.16 fixed point. */
  private static int logFixed(int x) {
    // Natural log in 16.16: negatives give 0 and zero gives Integer.MIN_VALUE. Larger inputs are
    // halved below 2, with k counting halvings, each worth ln 2 = 45425/65536.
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
      // s = y / (2 + y) in 16.16; the remaining log term is a polynomial in s², evaluated in long
      // arithmetic to avoid overflow.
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
    // Scales randomRange(0, 1000) to a 16.16 fraction of 1000.
    return (SkiJumpMidlet.randomRange(0, 1000) << 16) / 1000;
  }

  /** Square root in 16.16 fixed point. */
  private static int sqrtFixed(int x) {
    // Newton's method for √x: eight steps from (x + 1)/2, each averaging y with x/y in 16.16.
    int y = (x + (1 << 16)) >> 1;
    int i = 8;
    do {
      y = (int) ((y + ((((long) x << 32) / y) >> 16)) >> 1);
    } while (--i != 0);
    return y;
  }

  /** Returns a normally distributed value with mean a and deviation b. */
  private static int randomGaussian(int a, int b) {
    // Polar method: a point is drawn in the unit disc, rejecting s ≥ 1 and s = 0 where the log
    // fails. u × √(-2 ln s / s) is then a standard normal, scaled to mean a and spread b.
    int u, v, s;
    do {
      u = ((2 * randomUnit()) - (1 << 16));
      v = ((2 * randomUnit()) - (1 << 16));
      s = SkiJumpMidlet.fixedMul(u, u) + SkiJumpMidlet.fixedMul(v, v);
    } while (s >= (1 << 16) || s == 0);
    return a + SkiJumpMidlet.fixedMul(SkiJumpMidlet.fixedMul(u, sqrtFixed(SkiJumpMidlet.fixedDiv(-2 * logFixed(s), s))), b);
  }

  /** Starts a jump using the selected skill level. */
  public static final void startJump(int index, int hillIndex) {
    // Rolls a computer jump without physics, just a distance and points, then records them like a
    // human jump.
    setPlayerHill(index, hillIndex);
    int speed = getRivalSpeed(index);
    int style = getRivalStyle(index);
    int balance = getRivalBalance(index);
    int d;
    // Mode 5: the target plus randomRange(1 m, targetDistance × balance). Example: a 100 m target
    // with balance 13107 (0.2) gives a 20 m range.
    if (competitionType == 5) {
      // Snajper
      int range = SkiJumpMidlet.fixedMul(targetDistance, balance);
      d = targetDistance + SkiJumpMidlet.randomRange(
          1 << 16, range);
    } else if (competitionType == 4) {
      // WhiteJack
      int e = targetDistance / 3;
      // Mode 4: about a third of the target, as its three rounds' distances are summed. Example:
      // target 300 m, balance 0.2 gives e 100, range 20 and d = 80 + 2 × randomRange(1, 20).
      int range = SkiJumpMidlet.fixedMul(e, balance);
      d = (e - range) + 2 * SkiJumpMidlet.randomRange(
          (1 << 16), range);
    } else {
      // Other modes: a Gaussian with mean speed and deviation style, clamped to 0..1, then mapped
      // to hillSize/10..4/3 hillSize. Example: skill 0 (mean ≈ 0.59) on a 120 m hill gives about
      // 12 + 0.59 × 148 ≈ 99 m.
      d = SkiJumpMidlet.clamp(randomGaussian(speed, style), 0, (1 << 16));
      d = SkiJumpMidlet.lerp(
          getHillSize(currentHill) / 10, (4 * getHillSize(currentHill)) / 3, d);
    }

    // Points come from a second Gaussian mapped to 20..60; the distance is floored to whole units
    // before recording.
    int p = SkiJumpMidlet.lerp(20 << 16, 60 << 16, SkiJumpMidlet.clamp(randomGaussian(speed, style), 0, (1 << 16)));
    setJumpResult(SkiJumpMidlet.floorToUnit(d), p);
    updateScore();
  }

  /** Resets jump state before a new jump. */
  public static final void resetJumpState() {
    // Must follow loadTrack, since the jumper starts on the first profile point. Gives 5 s to
    // start the run and a fresh random wind.
    judgeScores = new int[5];
    roundTimer = 5000;
    phaseTimer = 0;
    windDirection = SkiJumpMidlet.randomRange(0, 6);
    blinkTimer = 0;
    windStrength = SkiJumpMidlet.randomRange(0, 1 << 16);
    jumpFailed = false;
    jumpPerfect = false;
    newRecord = false;
    balance = 0;
    takeoffPower = 0;
    takeoffPressed = false;
    balanceBucketCounts = new int[4];
    jumperX = profile[3 * 0 + 0];
    jumperY = profile[3 * 0 + 1];
    jumperVelY = 0;
    jumperVelX = 0;
    // setState also zeroes stateTicks and frameCounter.
    setState(0);
  }

  /** Returns balance bucket index from balance magnitude. */
  public static final int getBalanceBucket(int value) {
    // Buckets by |value|: below 0.2 is 0, below 0.5 is 1, below 0.8 is 2, otherwise 3. Example:
    // -0.6 gives 2.
    int mag = Math.abs(value);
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
    // Phase 0 in states 0 and 1; 1 onslope; 2 flight; 3 for the first 1.5 s of a perfect landing
    // on track type 0; 4 landing and slope-out; 5 a fall.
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
  public static final int getJumperFrame() {
    // Frame within the phase: the profile or track segment type, the balance bucket in flight, or
    // a 0..3 fall frame from failPenalty.
    switch (getJumpPhaseType()) {
    case 1: // onslope
      return profileTypeAt(jumperX);
    case 2: // flight
      return getBalanceBucket(balance);
    case 3:
      return 0;
    case 4: // landing
      return kickerTypeAt(jumperX);
    case 5:
      // slopeout
      return SkiJumpMidlet.wrap(failPenalty >> 16, 0, 3);
    }
    return 0;
  }

  /** Computes landing transition. */
  private static final void startLanding() {
    // Predicts the landing from take-off power and wind, then sets a constant gravity that brings
    // the jumper down to the track around there.
    int landingDistance = getLandingDistance();
    int u = distanceToTrackPos(landingDistance) - jumperX;
    landingPos = distanceToTrackPos(landingDistance);

    // v is the flight time in ticks at constant horizontal speed, so jumperVelX must not be 0.
    // jumperVelY is still 0 from resetJumpState, so gravity becomes 2 × (track height at
    // landingPos − jumperY) / v².
    int v = SkiJumpMidlet.fixedDiv(u, jumperVelX);
    int h = jumperY + SkiJumpMidlet.fixedMul(jumperVelY, v);
    gravity = SkiJumpMidlet.fixedDiv(SkiJumpMidlet.fixedMul(2 << 16, kickerHeightAt(landingPos) - h - SkiJumpMidlet.fixedMul(jumperVelY, v)), SkiJumpMidlet.fixedMul(v, v));
    setState(3); // flight
  }

  /** Updates the animation and motion for the current jump state. */
  public static final void updateJump() {
    // Each call is one 83 ms tick. frameCounter counts ticks since the last setState and divides
    // the judges' bucket counts.
    stateTicks += 83;
    ++frameCounter;
    switch (state) {
      case 0:
        updateWindTick();
        // State 0 lasts 2 s with the wind moving, then setup begins.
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
        // The run clock drains in setup; after 5 s in this state the run starts on its own.
        roundTimer -= 83;
        if (stateTicks >= 5000) {
          startRun();
          return;
        }
        break;
      case 2: // onslope
      {
        // Until the press, power is f + f³ clamped to 1, where f is the jumper's share of the gate
        // zone. Example: f 0.5 gives 0.625, f 1 gives 1.
        if (!takeoffPressed) {
          int startXFrame = SkiJumpMidlet.clamp(jumperX, gateMin, gateMax);
          int stylePercent = SkiJumpMidlet.fixedDiv(startXFrame - gateMin, gateMax - gateMin);
          takeoffPower = SkiJumpMidlet.clamp(stylePercent
              + SkiJumpMidlet.fixedMul(SkiJumpMidlet.fixedMul(stylePercent, stylePercent), stylePercent), 0, 1 << 16);
        }
        // Speed rises from 1/8 to 1/3 tile per tick with 6h³, where h is the share of the profile
        // covered. Top speed is reached once h passes about 0.55.
        int heightValue = SkiJumpMidlet.fixedDiv(jumperX - profileStart(), profileEnd() - profileStart());
        jumperVelX = SkiJumpMidlet.lerp((1 << 16) / 8, (2 << 16) / 6, SkiJumpMidlet.clamp(6 * SkiJumpMidlet.fixedMul(heightValue, SkiJumpMidlet.fixedMul(heightValue, heightValue)), 0, 1 << 16));
        jumperX += jumperVelX;
        jumperY = profileHeightAt(jumperX);
        // Leaving the profile end starts the flight at the speed reached so far.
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
        // Game action bits 4 and 8 push balanceSpeed by 1536 per tick one way or the other. A
        // random drift of 921..1126 toward balanceTarget works against them.
        if (hasBalanceControl()) {
          if ((GameCanvas.lastAction & 4) != 0) {
            balanceSpeed -= 1536;
          } else if ((GameCanvas.lastAction & 8) != 0) {
            balanceSpeed += 1536;
          }
          // Every fifth flight tick the drift picks a side again.
          if (frameCounter % 5 == 0) {
            if (SkiJumpMidlet.randomRange(0, 2) == 0) {
              balanceTarget = -1 << 16;
            } else {
              balanceTarget = 1 << 16;
            }
          }
          if (balance > balanceTarget) {
            balanceSpeed -= SkiJumpMidlet.randomRange(921, 1126);
          } else {
            balanceSpeed += SkiJumpMidlet.randomRange(921, 1126);
          }
          balanceSpeed = Math.min(Math.max(balanceSpeed, -3840), 3840);
          balance = Math.min(Math.max(balance + balanceSpeed, -(1 << 16)), (1 << 16));
          balanceTotal += Math.abs(balance);
          balanceSamples++;
        }
        int bucket;
        // Counted every tick, even without balance control, where balance stays 0 and every tick
        // falls in bucket 0.
        balanceBucketCounts[bucket = getBalanceBucket(balance)]++;
        // Touchdown snaps to the track and keeps the real X as landingPos. The bucket of this one
        // tick decides perfect (0) or failed (3).
        if (jumperY >= kickerHeightAt(jumperX)) {
          jumperY = kickerHeightAt(jumperX);
          landingPos = jumperX;
          if (hasBalanceControl()) {
            jumpPerfect = bucket == 0;
            jumpFailed = bucket == 3;
          } else {
            jumpFailed = false;
            jumpPerfect = false;
          }
          if (jumpFailed) {
            playSound(2);
          } else if (updateRecord(currentHill, getDisplayedDistance(), getRivalName(playerIndex))) {
            newRecord = true;
          }
          // Judges are rolled before setState(4) because setState zeroes frameCounter, which
          // rollJudge divides by.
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
          // During a fall, failPenalty grows by 6 × velX per tick to cycle the fall frames.
          failPenalty += SkiJumpMidlet.fixedMul(jumperVelX, 6 << 16);
        }
        if (jumperX > kickerEnd()) {
          setState(5);
        }
        break;
    }
  }

  /** Starts the onslope run. */
  public static final void startRun() {
    // Starts at 1/4 tile per tick; the onslope update replaces this speed on the next tick.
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

  /**
   * Each change restarts stateTicks and frameCounter, which the HUD slides and the judge weighting
   * rely on.
   */
  private static final void setState(int state) {
    SkiJumpGame.state = state;
    stateTicks = 0;
    frameCounter = 0;
  }

  /** Returns the seconds left to start the run. */
  public static final int getSecondsLeft() {
    // Rounds up and never goes negative: 4100 ms shows 5 s.
    return SkiJumpMidlet.max((roundTimer + 999) / 1000, 0);
  }

  /** Returns true if the player is in the run-up. */
  public static final boolean isInRunup() {
    // True in setup, and during the run while roundTimer is still positive; it picks the timer
    // icon.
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
    // After a wait drawn by randomRange(3, 16), the direction steps one way at random and wrap
    // keeps it in range. When randomRange(0, 6) is 0, strength moves by up to ±0.2 and is clamped
    // to 0..1.
    if (--blinkTimer < 0) {
      blinkTimer = SkiJumpMidlet.randomRange(3, 16);
      int index = (SkiJumpMidlet.nextBoolean() ? -1 : 1) + windDirection;
      windDirection = SkiJumpMidlet.wrap(index, 0, 6);
    }
    if (SkiJumpMidlet.randomRange(0, 6) == 0) {
      windStrength = SkiJumpMidlet.clamp(
          SkiJumpMidlet.randomRange(windStrength - 13107, windStrength + 13107), 0, (1 << 16));
    }
  }

  /**
   * Ids used here: 0 at setup start, 1 at run start, 2 on a fall.
   */
  private static final void playSound(int id) {
    SkiJumpMidlet.handleCommandFeedback(id);
  }

  /**
   * Ticks since the last setState, counted before the state switch in updateJump.
   */
  public static int frameCounter = 0;

  /** Returns the displayed distance meters. */
  public static final int getDisplayedDistance() {
    // Before touchdown the distance follows the jumper; in states 4 and 5 it is the stored landing
    // X.
    return SkiJumpMidlet.floorToUnit(distanceAt(state != 4 && state != 5
            ? jumperX
            : landingPos));
  }

  /** Returns the sum of all judge scores excluding min/max. */
  public static final int getTotalJudgeScore() {
    // Sum of the marks other than the lowest and highest, floored to whole units.
    int total = 0;
    for (int i = judgeScores.length; --i >= 0;) {
      if (i != minJudgeIndex && i != maxJudgeIndex) {
        total += judgeScores[i];
      }
    }
    return SkiJumpMidlet.floorToUnit(total);
  }

  /** Computes judge scores. */
  public static final void settleJudges(boolean failed, boolean perfect) {
    // Rolls all five marks, then stores the displayed distance and judge total as the jump result.
    SkiJumpMidlet.vibrateIfEnabled();
    for (int i = judgeScores.length; --i >= 0;) {
      judgeScores[i] = rollJudge(failed, perfect);
    }
    minJudgeIndex = SkiJumpMidlet.indexOfMin(judgeScores);
    maxJudgeIndex = SkiJumpMidlet.indexOfMax(judgeScores);
    setJumpResult(getDisplayedDistance(), getTotalJudgeScore());
  }

  /** Rolls a single judge score with randomness. */
  public static final int rollJudge(boolean failed, boolean perfect) {
    // Base mark is 18, 13 after a fall and 20 for a perfect landing. It is varied by -10 %..+5 %
    // and gets an extra 0 or 0.5.
    int base = (18 << 16);
    if (failed) {
      base = (13 << 16);
    } else if (perfect) {
      base = (20 << 16);
    }
    int randomValue = base + SkiJumpMidlet.randomRange(-10 * base, 5 * base) / 100
        + SkiJumpMidlet.randomRange(0, 2) * (1 << 16) / 2;
    int value = 0;
    // Quality factor from 0 to 1: each bucket's share of flight ticks, weighted 100, 70, 30 and 10
    // %. Example: half in bucket 0 and half in bucket 2 gives 0.65, so base 18 gives about 11.7,
    // floored to 11.
    for (int i = balanceBucketCounts.length; --i >= 0;) {
      value += placeWeights[i] * balanceBucketCounts[i]
          * (1 << 16)
          / (frameCounter * 100);
    }
    value = SkiJumpMidlet.fixedMul(value, randomValue);
    return SkiJumpMidlet.clamp(SkiJumpMidlet.floorToUnit(value), 0, (20 << 16));
  }

  /** Handles key presses during jump states. */
  public static final void handleKeyPress(int key) {
    // Bit 0x10 starts the run from setup. During the run it counts as take-off only inside the
    // gate zone, and after landing it records the jump and fades out.
    int keyState = GameCanvas.gameAction(key);
    boolean action = (keyState & 0x10) != 0;
    // setup
    if (state == 1) {
      if (action) {
        startRun();
      }
    } else if (state == 2) { // onslope
      if ((keyState & 0x10) != 0) {
        if (jumperX >= gateMin && jumperX <= gateMax) {
          takeoffPressed = true;
        }
      }
    } else if (state >= 4) { // landing
      if (action) {
        updateScore();
        SkiJumpMidlet.startScreenFade(24, 442, 5);
      }
    }
  }

  /** Computes the landing distance from the take-off timing and wind. */
  public static final int getLandingDistance() {
    // Without a press the power is 0, giving the shortest distance, hillSize/10.
    int x = takeoffPressed ? takeoffPower : 0;
    x = SkiJumpMidlet.lerp(
        getHillSize(currentHill) / 10, (4 * getHillSize(currentHill)) / 3, x);
    int[] p = new int[] {
        90, 80, 85, 95, 95, 100, 100};

    // Wind blends the distance between 90 % and the direction's factor by windStrength. Example:
    // 104.5 m, direction 4 (100 %), strength 0.5 gives midway between 94.05 and 104.5, 99.3,
    // floored to 99.
    x = SkiJumpMidlet.lerp(x * p[0] / 100, x * p[windDirection + 1] / 100, windStrength);
    return SkiJumpMidlet.floorToUnit(x);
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

    // Modes 0..2 fill 35 slots and others 7. Humans come first, with rivalActive 0 and skill type
    // 0.
    boolean useAll = competitionType < 3;
    rivalNames = new String[useAll ? 35 : 7];
    rivalActive = new int[useAll ? 35 : 7];
    rivalCountry = new int[useAll ? 35 : 7];
    rivalType = new int[useAll ? 35 : 7];
    int index = 0;
    for (int i = 0; i < rookies; ++i) {
      rivalActive[index] = 0;
      rivalNames[index] = SkiJumpMidlet.playerNames[i];
      rivalCountry[index] = SkiJumpMidlet.playerCountries[i];
      rivalType[index] = 0;
      ++index;
    }
    if (useAll) {
      // add remaining pre-defined rookie opponents
      for (int i = rivalNames.length - rookies; --i >= 0;) {
        // Remaining slots take built-in entries from index 34 - rookies down to 0, with country
        // and skill from the parallel tables at the same index.
        rivalActive[index] = 1;
        rivalNames[index] = names[i];
        rivalCountry[index] = rookieLineup[i];
        rivalType[index] = rivalSkillIndexes[i];
        ++index;
      }
    } else {
      // add random rivals of specific skills (see rivalSkillIndexes)
      boolean[] used = new boolean[names.length];
      // Required skill per computer slot, read as i counts down. With one human the slots get
      // skills 0, 1, 2, 2, 3, 4. The table has six entries, so this mode needs at least one human.
      int[] indexes = new int[] {
          4, 3, 2, 2, 1, 0};
      for (int i = rivalNames.length - rookies; --i >= 0;) {
        int r;
        // find a rival of a specific skill type
        do {
          r = SkiJumpMidlet.randomRange(0, names.length);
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
    // Write order must match loadRivals.
    SkiJumpMidlet.writeStringArray(out, rivalNames);
    SkiJumpMidlet.writeIntArray(out, rivalCountry);
    SkiJumpMidlet.writeIntArray(out, rivalActive);
    SkiJumpMidlet.writeIntArray(out, rivalType);
  }

  /** Loads rival-related data. */
  public static final void loadRivals(DataInputStream in) {
    rivalNames = SkiJumpMidlet.readStringArray(in);
    rivalCountry = SkiJumpMidlet.readIntArray(in);
    rivalActive = SkiJumpMidlet.readIntArray(in);
    rivalType = SkiJumpMidlet.readIntArray(in);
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
    // K-point in 16.16 meters. It is the default record and the basis for the meter scale, the
    // points and the targets.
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
  public static final int getHillResource(int index) {
    return hillResources[index];
  }

  public static final void releaseResources() {
    SkiJumpMidlet.clearTilemap();
  }

  /** Draws the game screen. */
  public static final void drawGame(Graphics g) {
    // The camera follows the jumper, clamped to the map.
    int cameraX = clampedJumperX();
    int cameraY = clampedJumperY();
    drawScene(g, cameraX, cameraY);
  }

  /** Returns true for the modes with balance control during flight. */
  public static final boolean hasBalanceControl() {
    // Modes 0..3 steer balance in flight and get judges, points and telemark; modes 4 and 5 score
    // by distance alone.
    if (competitionType < 4) {
      return true;
    } else {
      return false;
    }
  }

  /** Returns the rounds count for an event. */
  public static final int getRoundCount() {
    // The special final has 5 rounds. Because roundIndex carries over from the previous event, it
    // plays indices 3 and 4.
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

  /**
   * Mid-jump (pendingAction 4) the message warns the jump will be redone; saveState stores that
   * case as the round table.
   */
  public static final String getPauseMessage() {
    if(pendingAction == 4) {
      return "Przerwanie gry w trakcie skoku spowoduje, że trzeba go będzie wykonać od nowa.";
    }
    return "Przerwać grę?";
  }

  /** Returns the total qualification limit. */
  public static final int getQualifierCount() {
    // Number kept after the current round, used for eliminations. Modes 0..2 look one round ahead,
    // capped at roundSizes - 1, so mode 0 round 0 gives 25. Mode 3 at round 2 gives 7 - 3 = 4.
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
    return getQualifierLimit(SkiJumpMidlet.min(roundIndex + 1, count));
  }

  /** Returns the current round qualification limit. */
  public static final int getRoundQualifiers() {
    return getQualifierLimit(roundIndex);
  }

  /** Returns the qualification limit for a round index. */
  public static final int getQualifierLimit(int roundIndex) {
    // Mode 3 keeps one fewer per round from 7. Modes 0..2 read eliminationLimits[type][round],
    // except the special final at 15. Mode 4 keeps qualifiedCount and mode 5 all 7.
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
    // Elimination modes title round 0 as qualification and later rounds by their raw index, 1 and
    // 2. Other modes count from 1, and the special final keeps the carried-over index.
    int displayIndex = roundIndex;
    if (isEliminationRound()) {
      if (roundIndex == 0) {
        return "Eliminacje";
      }
    } else if (!isSpecialFinal()) {
      ++displayIndex;
    }
    return SkiJumpMidlet.formatOne("Runda %1", Integer.toString(displayIndex));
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
    return SkiJumpMidlet.formatOne("Wyniki rundy %1", Integer.toString(displayIndex));
  }

  /** Returns true if the round is elimination-based. */
  public static final boolean isEliminationRound() {
    // Rounds of modes 0..2 outside the special final. Round 0 there does not count into
    // cumulativeScores.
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
    // competitionType and the rivals must be set first, because array sizes and the schedule
    // depend on the mode.
    chooseHillLineup();
    initRoundArrays();
    eventIndex = 0;
    startHill();
  }

  private static final void chooseHillLineup() {
    if (competitionType == 0) {
      hillSchedule = cupHills;
    } else if (competitionType == 1) {
      hillSchedule = tcsHills;
    } else if (competitionType == 2) {
      hillSchedule = flyingHills;
    } else {
      // Modes 3..5 play one random hill.
      hillSchedule = new int[] {
          SkiJumpMidlet.randomRange(0, getHillCount())};
    }
  }

  public static final String getCurrentUnitName() {
    return getUnitName(competitionType);
  }

  /** Returns the score unit name for a tournament type. */
  public static final String getUnitName(int i) {
    // Modes 4 and 5 rank by meters, others by points.
    if(i >= 4) {
      return "m";
    }
    return "pkt";
  }

  private static final void initRoundArrays() {
    // Shuffled ids give a random first order, and both ranking lists start as copies of it.
    int count = competitionType < 3 ? 35 : 7;
    contestantIds = new int[count];
    totalScores = new int[count];
    distances = new int[count];
    styleScores = new int[count];
    cumulativeScores = new int[count];
    for (int i = contestantIds.length; --i >= 0;) {
      contestantIds[i] = i;
    }
    SkiJumpMidlet.shuffleRange(contestantIds, 0, contestantIds.length);
    rankOrderTotal = SkiJumpMidlet.copyArray(contestantIds);
    rankOrder = SkiJumpMidlet.copyArray(contestantIds);
  }

  /** Returns true if a human competitor has still to jump. */
  private static final boolean hasUnfinishedCompetitors() {
    // True when a human is still in orderQueue at or after the cursor.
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
    // Modes 4 and 5 sort all competitors by totalScores and reverse them before every round.
    if (competitionType == 5 || competitionType == 4) {
      orderQueue = SkiJumpMidlet.copyArray(contestantIds);
      SkiJumpMidlet.sortByKey(orderQueue, totalScores);
      SkiJumpMidlet.reverseArray(orderQueue);
    } else if (roundIndex == 0) {
      orderQueue = SkiJumpMidlet.copyArray(contestantIds);
      // Round 0: everyone jumps. Elimination modes order by tournament totals, reversed, and
      // qualifiedCount goes back to 7.
      if (isEliminationRound()) {
        SkiJumpMidlet.sortByKey(orderQueue, totalScores);
        SkiJumpMidlet.reverseArray(orderQueue);
      }
      qualifiedCount = 7;
    } else if (competitionType == 4) {
      orderQueue = SkiJumpMidlet.copyArray(orderQueue, getQualifierCount());
    } else if (!isSpecialFinal() || roundIndex != 3) {
      orderQueue = SkiJumpMidlet.copyArray(orderQueue, getRoundQualifiers());
      SkiJumpMidlet.reverseArray(orderQueue);
    }

    // Round arrays start at 0, so a competitor with no jump shows 0.
    for (int i = 0; i < contestantIds.length; ++i) {
      distances[i] = 0;
      styleScores[i] = 0;
    }
    competitorCursor = 0;
  }

  /** Advances to the next competitor or shows round results. */
  public static final void processRoundStep() {
    // Rolls computer jumps in queue order until the first human. Each startJump ends in
    // recordJumpResult, which moves the cursor forward.
    while (competitorCursor < orderQueue.length) {
      int index = orderQueue[competitorCursor];
      if (getRivalActive(index) == 1) {
        startJump(index, hillId);
      } else {
        break;
      }
    }
    // If a human is still to jump, the round table shows with pendingAction 2; otherwise the round
    // is sorted.
    if (hasUnfinishedCompetitors()) {
      setPendingAction(2);
      SkiJumpMidlet.showRoundTable(65);
    } else {
      sortRoundResults();
    }
  }

  /** Starts the next human jump or continues the round. */
  public static final void advanceRoundStep() {
    int index;
    // After the round table, a human at the cursor gets the hill set and the jump screen queued
    // (pendingAction 4). A computer turn goes back to rolling.
    if (competitorCursor < orderQueue.length) {
      index = orderQueue[competitorCursor];
      if (getRivalActive(index) == 0) {
        setPlayerHill(index, hillId);
        setPendingAction(4);
        SkiJumpMidlet.queueMainMenu();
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

  public static final int getHillPickerMode() {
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
      // Mode 1's second round pairs the 24 jumpers head to head: positions 11 and 12, 10 and 13,
      // up to 0 and 23. Each higher scorer goes on, ties going to the later position, plus the
      // three best losers, making 15. The other nine follow them.
      if (roundIndex == 1) {
        final int qualifierCount = 15;
        int[] nextQueue = new int[qualifierCount];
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
        SkiJumpMidlet.sortByKey(losers, styleScores);
        SkiJumpMidlet.reverseArray(losers);
        System.arraycopy(losers, 0, nextQueue, 12, 3);
        SkiJumpMidlet.sortByKey(nextQueue, styleScores);
        SkiJumpMidlet.reverseArray(nextQueue);
        int[] fullQueue = SkiJumpMidlet.copyArray(nextQueue, 24);
        System.arraycopy(losers, 3, fullQueue, qualifierCount, 9);
        orderQueue = SkiJumpMidlet.copyArray(fullQueue);
      } else {
        SkiJumpMidlet.sortByKey(orderQueue, styleScores);
        SkiJumpMidlet.reverseArray(orderQueue);
      }
    } else if (competitionType == 5) {
      // Mode 5 scores are gaps to the target; unlike the other modes, the sort is not reversed.
      SkiJumpMidlet.sortByKey(orderQueue, styleScores);
    } else if (competitionType == 4) {
      // Mode 4 reads the first 7 entries. Totals at or under the target come first, sorted and
      // reversed, then those over it in sort order; qualifiedCount is how many stayed under.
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
        int[] qualifiers = SkiJumpMidlet.copyArray(qualifies, qualifyCount);
        SkiJumpMidlet.sortByKey(qualifiers, styleScores);
        SkiJumpMidlet.reverseArray(qualifiers);
        qualifies = SkiJumpMidlet.copyArray(qualifiers, 7);
      }
      if (overCount > 0) {
        int[] extra = SkiJumpMidlet.copyArray(others, overCount);
        SkiJumpMidlet.sortByKey(extra, styleScores);
        System.arraycopy(extra, 0, qualifies, qualifyCount, overCount);
      }
      orderQueue = SkiJumpMidlet.copyArray(qualifies);
      qualifiedCount = qualifyCount;
    } else {
      SkiJumpMidlet.sortByKey(orderQueue, styleScores);
      SkiJumpMidlet.reverseArray(orderQueue);
    }
    // The score table follows every sort, with pendingAction 5.
    setPendingAction(5);
    SkiJumpMidlet.showScoreTable(65);
  }

  /** Builds the list of eliminated competitors. */
  public static final void showEliminations() {
    // Humans at positions from getQualifierCount onward are out. Mode 4, and rounds where no human
    // is out, move straight on.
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
    // Names are joined from the last collected to the first, one per line.
    StringBuffer list = new StringBuffer();
    int i = eliminatedCount;
    while (--i >= 0) {
      list.append(getRivalName(eliminated[i]));
      if (i != 0) {
        list.append('\n');
      }
    }
    // Picks the singular or plural wording by count.
    SkiJumpMidlet.showInfoMessage(15, "Zbyt słaby wynik", SkiJumpMidlet.formatOne(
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
      finishHill();
    }
  }

  /** Shows the final tournament ranking. */
  public static final void showTournamentEnd() {
    setPendingAction(3);
    SkiJumpMidlet.showRankingTable(1);
  }

  /** Finishes the competition on the current hill. */
  public static final void finishHill() {
    // Overall scores update first so later screens see the new order. Modes 3..5 move on directly;
    // others show a podium only if a human is in orderQueue's top three.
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
        SkiJumpMidlet.showPodium(players);
        return;
      }
    }
    showTournamentEnd();
  }

  /** Records a jump from an arbitrary rival. */
  public static final void recordJumpResult(int index, int distance, int points) {
    // Called once per jump. Round 0 of elimination modes only records the jump. Otherwise mode 4
    // adds the distance, mode 5 keeps the smallest gap to the target, and modes 0..3 add the
    // points; except in mode 3, the running value becomes the round score.
    distances[index] = distance;
    styleScores[index] = points;
    if (!isEliminationRound() || roundIndex != 0) {
      if (competitionType == 4) {
        cumulativeScores[index] += distance;
        styleScores[index] = cumulativeScores[index];
      } else if (competitionType == 5) {
        int d = Math.abs(targetDistance - distance);
        if (d < cumulativeScores[index]) {
          cumulativeScores[index] = d;
        }
        styleScores[index] = cumulativeScores[index];
      } else if (competitionType == 3) {
        cumulativeScores[index] += points;
      } else {
        cumulativeScores[index] += points;
        styleScores[index] = cumulativeScores[index];
      }
    }
    ++competitorCursor;
  }

  /** Formats a round score text for display. */
  public static final String formatRoundScore(int index) {
    return SkiJumpMidlet.toFixedString(styleScores[index], 1);
  }

  /** Updates overall scores after a full event. */
  private static final void updateOverallScores() {
    // Mode 4: a total over the target scores a fixed -100; otherwise the score is the non-positive
    // gap, so 290 m on a 300 m target gives -10.
    if (competitionType == 4) {
      for (int i = 0; i < rankOrder.length; ++i) {
        int index = rankOrder[i];
        if (cumulativeScores[index] > targetDistance) {
          totalScores[index] = -(100 << 16);
        } else {
          totalScores[index] = cumulativeScores[index] - targetDistance;
        }
      }
      rankOrderTotal = SkiJumpMidlet.copyArray(orderQueue);
    } else if (competitionType == 5) {
      rankOrderTotal = SkiJumpMidlet.copyArray(orderQueue);
      totalScores = SkiJumpMidlet.copyArray(cumulativeScores);
    } else {
      // Modes 0..3 rank the event by cumulative points and award round points by place, 100, 80,
      // 60 and so on to 15th; the tournament order follows the new totals.
      SkiJumpMidlet.sortByKey(rankOrder, cumulativeScores);
      SkiJumpMidlet.reverseArray(rankOrder);
      for (int i = 0; i < rankOrder.length; ++i) {
        int index = rankOrder[i];
        totalScores[index] += getRoundPoints(i);
      }
      SkiJumpMidlet.sortByKey(rankOrderTotal, totalScores);
      SkiJumpMidlet.reverseArray(rankOrderTotal);
    }
  }

  /** Advances to the next hill or finalizes the tournament. */
  public static final void nextHill() {
    ++eventIndex;
    if (eventIndex < hillSchedule.length) {
      startHill();
    } else {
      finishTournament();
    }
  }

  /** Finalizes standings for the last hill. */
  public static final void finishTournament() {
    // Modes 3..5 save and start a new game. Otherwise a podium shows if a human is in the overall
    // top three, else a message worded for one or several humans.
    SkiJumpMidlet.savedMode = -1;
    if (competitionType >= 3) {
      saveTournamentResults();
      return;
    }
    for (int i = 2; i >= 0; --i) {
      if (getRivalActive(rankOrderTotal[i]) == 0) {
        setPendingAction(6);
        int[] players = new int[] {
            rankOrderTotal[0], rankOrderTotal[1], rankOrderTotal[2]};
        SkiJumpMidlet.showFinalResult(players);
        return;
      }
    }
    int competitorCount = countHumanCompetitors();
    SkiJumpMidlet.showInfoMessage(17, "Wynik końcowy",
        competitorCount < 2
            ? "Niestety twoje wyniki były zbyt słabe i nie znalazłeś się na podium."
            : "Niestety wasze wyniki były zbyt słabe i nie znaleźliście się na podium.",
        1);
  }

  private static final int countHumanCompetitors() {
    int count = 0;
    for (int i = 0; i < orderQueue.length; ++i) {
      if (getRivalActive(orderQueue[i]) == 0) {
        ++count;
      }
    }
    return count;
  }

  /** Returns the overall rank of the best human competitor. */
  public static final int getBestHumanRank() {
    // Index of the first human in rankOrderTotal; it relies on a human being listed.
    int i = -1;
    while (getRivalActive(rankOrderTotal[++i]) != 0) {
    }
    return i;
  }

  /** Saves tournament results into high scores. */
  public static final void saveTournamentResults() {
    // Only modes 0..2 have high-score tables, indexed by mode. Each human's total is tried, with
    // the country id stored as the flag.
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
    SkiJumpMidlet.queueNewGame();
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
    // Judge icon cells reset to 0..4 for each hill.
    judgeSlots = new int[5];
    for (int i = 5; --i >= 0;) {
      judgeSlots[i] = i;
    }
    hillId = hillSchedule[eventIndex];
    // The special final keeps roundIndex and the target and only clears the event totals.
    if (isSpecialFinal()) {
      SkiJumpMidlet.fillArray(cumulativeScores, 0);
    } else {
      roundIndex = 0;
      if (competitionType == 5) {
        // Mode 5 starts each best gap at 100 m, so any closer jump replaces it.
        SkiJumpMidlet.fillArray(cumulativeScores, 100 << 16);
      } else {
        SkiJumpMidlet.fillArray(cumulativeScores, 0);
      }
      targetDistance = 0;
      int hillSize = getHillSize(hillId);
      if (competitionType == 4) {
        // Mode 4 target: 2.5 × K plus randomRange(0, K) whole meters; K 120 gives 300 m plus the
        // random part.
        targetDistance = (5 * hillSize) / 2 +
            (SkiJumpMidlet.randomRange(0, hillSize >> 16) << 16);
      } else if (competitionType == 5) {
        // Mode 5 target: 0.75 × K plus randomRange(0, K/2) whole meters; K 120 gives 90 m plus the
        // random part.
        targetDistance = (3 * hillSize) / 4 +
            (SkiJumpMidlet.randomRange(0, (hillSize / 2) >> 16) << 16);
      }
    }
    setPendingAction(1);
    SkiJumpMidlet.showTourMenu(65);
  }

  private static final int getRoundPoints(int place) {
    // Places 0..14 get the table value in 16.16, so place 0 gives 100 points; place 15 and beyond
    // get 0.
    if (place < 15) {
      return roundPointTable[place] * (1 << 16);
    }
    return 0;
  }

  /** Shows the screen that belongs to the pending action again. */
  public static final void showPendingScreen() {
    // Shows the screen again for pendingAction 1 to 5; 6 is not handled here.
    if (pendingAction == 1) {
      SkiJumpMidlet.showTourMenu(3);
    } else if (pendingAction == 2) {
      SkiJumpMidlet.showRoundTable(3);
    } else if (pendingAction == 3) {
      SkiJumpMidlet.showRankingTable(3);
    } else if (pendingAction == 4) {
      SkiJumpMidlet.showMainMenu(5);
    } else if (pendingAction == 5) {
      SkiJumpMidlet.showScoreTable(1);
    }
  }

  /** Displays the in-event pause menu. */
  public static final void showPauseMenu() {
    SkiJumpMidlet.startScreenFade(24, 410,
        pendingAction == 4
            ? 5
            : 1);
  }

  /** Saves all jump- and tournament-related state. */
  public static final void saveState(DataOutputStream out) throws IOException {
    saveRivals(out);

    // A jump under way is saved as the round table, so it restarts after loading, and a podium is
    // saved as the score table. The live pendingAction changes too.
    if (pendingAction == 4) {
      pendingAction = 2;
    } else if (pendingAction == 6) {
      pendingAction = 5;
    }
    // Field order here must match loadState exactly; nothing marks the layout.
    out.writeInt(pendingAction);
    SkiJumpMidlet.writeIntArray(out, hillSchedule);
    out.writeInt(eventIndex);
    out.writeInt(hillId);
    SkiJumpMidlet.writeIntArray(out, contestantIds);
    SkiJumpMidlet.writeIntArray(out, totalScores);
    SkiJumpMidlet.writeIntArray(out, distances);
    SkiJumpMidlet.writeIntArray(out, styleScores);
    SkiJumpMidlet.writeIntArray(out, cumulativeScores);
    SkiJumpMidlet.writeIntArray(out, rankOrder);
    SkiJumpMidlet.writeIntArray(out, rankOrderTotal);
    out.writeInt(roundIndex);
    out.writeInt(competitorCursor);
    SkiJumpMidlet.writeIntArray(out, orderQueue);
    SkiJumpMidlet.writeIntArray(out, eliminated);
    out.writeInt(eliminatedCount);
    SkiJumpMidlet.writeIntArray(out, judgeSlots);
    out.writeInt(targetDistance);
    out.writeInt(qualifiedCount);
  }

  /** Loads all jump- and tournament-related state. */
  public static final void loadState(DataInputStream in) throws IOException {
    // Reads in exactly saveState's order.
    loadRivals(in);
    pendingAction = in.readInt();
    hillSchedule = SkiJumpMidlet.readIntArray(in);
    eventIndex = in.readInt();
    hillId = in.readInt();
    contestantIds = SkiJumpMidlet.readIntArray(in);
    totalScores = SkiJumpMidlet.readIntArray(in);
    distances = SkiJumpMidlet.readIntArray(in);
    styleScores = SkiJumpMidlet.readIntArray(in);
    cumulativeScores = SkiJumpMidlet.readIntArray(in);
    rankOrder = SkiJumpMidlet.readIntArray(in);
    rankOrderTotal = SkiJumpMidlet.readIntArray(in);
    roundIndex = in.readInt();
    competitorCursor = in.readInt();
    orderQueue = SkiJumpMidlet.readIntArray(in);
    eliminated = SkiJumpMidlet.readIntArray(in);
    eliminatedCount = in.readInt();
    judgeSlots = SkiJumpMidlet.readIntArray(in);
    targetDistance = in.readInt();
    qualifiedCount = in.readInt();
  }
}
