/*
 * Runs a chase game whose whole state lives in static fields. A tile map and up to 100 packed
 * entity records are read from a resource stream. The player circles a moving pivot and wears down
 * static entities by touching them, and a timed mode adds score, combos, items and wandering
 * enemies. allocate and initSine must have run before loadStage, startLevel and resetState,
 * because they create the buffers and the random generator the rest uses. After that,
 * update(delta) and paint(graphics) run each frame, and handleKey only sets flags that the next
 * update reads. Entity records pack x << 24 | y << 16 | kind << 8 | a low byte, with kind 255
 * marking a free slot, and positions of the player, pivot and enemies are pixels in 8.8 fixed
 * point.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one game at a time. Its methods pass data to each
 * other only through these fields.
 */
public class ChaseGame {
    // Per-stage tables: item drop chance, number of wandering enemies and level loss on a flash hit
    public static final int[] dropChances = { 30, 30, 25, 20, 15, 10, 10, 10, 10 };
    /**
     * resetStage indexes these three tables with stageIndex clamped to 8, so stages past the ninth
     * reuse the last column. enemyCounts stays within the six wandering-enemy slots that allocate
     * creates. flashLosses is taken from the orb count, or from the level when there are no orbs,
     * each time a shock wave reaches the pivot.
     */
    public static final int[] enemyCounts = { 0, 0, 1, 2, 2, 3, 4, 4, 5 };
    public static final int[] flashLosses = { 3, 3, 3, 3, 4, 4, 5, 5, 6 };

    // Per-stage time limits in seconds
    public static final int[] stageTimeLimits = {
        60, 60, 50,
        60, 60, 50,
        60, 60, 50,
        55, 55, 45,
        50, 50, 45,
        45, 45, 40,
        40, 40
    };

    // Rank names and score thresholds
    public static String[] rankNames;
    /**
     * update picks the highest index whose threshold the final score strictly exceeds, so 2000
     * points still gives index 0 while 2001 gives index 1. loadStrings fills rankNames with twenty
     * entries, one per threshold.
     */
    public static final int[] rankScores = {
        0, 2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000,
        20000, 23000, 26000, 28000, 30000, 32000, 34000, 38000, 44000, 50000
    };

    // Dialog and input state
    private static boolean inputPending;
    /**
     * True while a dialog covers play. handleKey then only flags the dismissal in inputPending,
     * and in mode 2 during phase 6 update runs only updateStage while it stays set.
     */
    private static boolean overlayShown;
    /**
     * When set, the next dismissal calls pollKeys so the soft keys of the current phase are
     * registered again. startLevel and every dismissing key set it.
     */
    private static boolean needsRefresh;

    // Hint dialogs already shown
    public static boolean[] hintShown = new boolean[4];

    // Map slots of the regular stages
    private static final int[] stageSlots = { 0, 1, 26, 2, 3 };

    // Entity kinds
    public static final int tileStart   = 0;
    /**
     * A kind is the byte at bits 8–15 of an entity record and the first byte of each record in the
     * map stream, where kind 0 carries the start record, typeShooter a spawner and typeHunter a
     * hunter group. Each kind also indexes spriteIds and spriteKinds directly and spriteSizes at
     * kind * 2.
     */
    public static final int tileFloor   = 1;
    public static final int tileWall    = 2;
    public static final int tileBridge  = 3;
    public static final int tileWater   = 4;
    public static final int tileCoin    = 5;
    public static final int tileTrap    = 6;
    public static final int tileSpring  = 7;
    public static final int tileBomb    = 8;
    public static final int tileGold    = 9;
    public static final int tileKey     = 10;
    public static final int tileGem     = 11;
    public static final int tileHeart   = 12;
    public static final int tileStar    = 13;
    public static final int tileFlag    = 14;
    public static final int tileArrow   = 15;
    public static final int tileRock    = 16;
    public static final int tileTree    = 17;
    /**
     * Kinds from typeShooter upwards are the moving entities. sortEntities leaves them among the
     * free slots at the front, collideAt removes them on first contact, and drawEntities centres
     * them and slides them along their direction. Other kinds loaded from the map become static
     * entities with health.
     */
    public static final int typeSentry  = 18;
    public static final int typeShooter = 19;
    public static final int typeHunter  = 20;

    /**
     * Each alias holds the value of the constant it names, so any comparison of kinds treats the
     * alias and the original as the same kind.
     */
    public static final int tileGround = tileFloor;
    public static final int tileLava   = tileWater;
    public static final int tileSpike  = tileCoin;
    public static final int tileRing   = tileKey;
    public static final int tileBeam   = tileArrow;
    public static final int typeBoss   = typeSentry;

    // Tile atlas metadata
    private static final int bufferLength = 10;
    /**
     * The atlas has stripCount rows of 12-pixel tiles with six tiles per row, because allocate
     * makes it 72 by 48 pixels. At most 24 tiles fit, so the tile-type images that loadMap stacks
     * into it must add up to at most four strips, the length of stripStart.
     */
    private static final int stripCount = 4;
    private static final int stripHeight = stripCount * 12;

    // Resource ids of the entity sprites, indexed by kind
    public static final int[] spriteIds = {
        -1, 65562, 65596, 65584, 65586, 65556, 65576, 65578, 65590, 65598,
        65582, 65564, 65648, 65580, 65588, 65558, 65560, 65592, 65594, 65566,
        65571
    };

    /**
     * Indexed by the tile-type bytes listed in a map's start record. loadMap stacks the listed
     * images into the atlas in that order.
     */
    private static final int[] tileImageIds = {
        65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550, 65551
    };

    // Width and height in tiles of each entity kind
    public static final int[] spriteSizes = {
        0, 0, 1, 1, 2, 1, 4, 1, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 3, 2,
        3, 3, 2, 2, 2, 2, 3, 3, 3, 3, 1, 1, 2, 1, 3, 1, 2, 2, 1, 1,
        1, 1
    };

    /**
     * One row per tile type and one entry per atlas tile of that type. loadMap stores base +
     * |entry| as the tile that a map cell turns into when the player enters it. A negative entry
     * also sets bit 12, which makes collideAt award 20 xp, plus 10 score in mode 2. For type 5 the
     * fifth tile, with entry -5, rewards the player and becomes that type's sixth tile.
     */
    private static final byte[][] frameOffsets = {
        { 5, 1, 2, 3, 4, 5 },
        { 5, 5, 5, 5, 5, 5 },
        { 5, 5, 5, 5, 5, 5 },
        { 5, 5, 5, 5, 5, 5 },
        { 5, 5, 5, 5, 5, 5 },
        { 0, 1, 2, 3, -5, 5 },
        { -5, -5, -5, -5, -5, 5 },
        { 5, -5, -5, -5, -5, 5 },
        { -5, -5, -5, -5, -5, 5 },
        { 5, -5, -5, -5, -5, 5 }
    };
    /**
     * For each tile type, the first number is the first atlas position j that gets an exit code,
     * and the rest are the codes for that tile and the ones after it. loadMap packs them into
     * tileBits for pickDirection. Type 1 gives tiles 0–4 the codes 1, 2, 6, 4 and 7 and leaves
     * tile 5 at 0. An empty row gives no tile of that type any exit.
     */
    private static final int[][] frameKeys = {
        {}, { 0, 1, 2, 6, 4, 7 }, { 0, 1, 2, 3, 5, 7 }, { 0, 1, 2, 6, 4, 7 },
        {}, { 4, 1 }, {}, {}, {}, {}
    };

    /**
     * Maps an entity kind to a column of spriteRanges and spriteDelays. loadMap reads that column
     * for the entity's starting health and delay byte, and drawEntities reads it for the full
     * health. Kind 5, for example, reads column 20, so it starts with 120 health and delay 70.
     */
    public static final int[] spriteKinds = {
        0, 6, 10, 13, 15, 20, 21, 21,
        23, 23, 23, 16, 17, 18, 19,
        2, 3, 4, 5,
        1, 1
    };

    /**
     * Four player body segments. level >> 1 (0 to 3) is the index of the last segment drawn and
     * animated, so segments are added at levels 2, 4 and 6.
     */
    private static final int[] playerImageIds = { 65675, 65673, 65677, 65679 };
    private static final int[] damageImageIds = { 65623, 65619 };
    private static final int[] effectImageIds = { 65651 };

    /**
     * Only column 0 is read here, and loadMap stores it as the low byte of each static entity
     * record. The table has rows for kinds 0 to 18. typeShooter and typeHunter take their own
     * branches in loadMap, so those two kinds never index it.
     */
    public static final int[][] spriteStats = {
        { 0, 0, 0 },
        { 70, 3, 1 },
        { 75, 6, 1 },
        { 80, 8, 1 },
        { 90, 7, 1 },
        { 40, 7, 1 },
        { 45, 5, 1 },
        { 50, 6, 1 },
        { 100, 0, 3 },
        { 150, 0, 3 },
        { 175, 0, 3 },
        { 100, 8, 2 },
        { 100, 10, 2 },
        { 100, 12, 2 },
        { 100, 16, 2 },
        { 5, 0, 0 },
        { 15, 0, 0 },
        { 45, 0, 0 },
        { 30, 0, 0 },
    };

    /**
     * Interval in ms between trail samples. drawSprites also divides by it to place body segments
     * between two consecutive samples.
     */
    private static final int sweepDuration = 250;

    /**
     * Indexed through spriteKinds. The value becomes the low byte of a static entity's
     * entityBounds word, which collideAt keeps across hits and sets to 0 when the entity is
     * destroyed.
     */
    private static final int[] spriteDelays = {
        0, 0, 25, 35, 90, 80, 25, 30,
        40, 45, 50, 55, 35, 110, 100, 110,
        50, 80, 100, 120, 70, 80, 90, 115
    };

    /**
     * Starting health of a static entity, stored in bits 8–15 of its entityBounds word. Every
     * value is below 256, so it fits that byte. drawEntities compares the remaining health with it
     * to choose a damage overlay.
     */
    public static final int[] spriteRanges = {
        0, 0, 80, 80, 120, 160, 80, 85,
        85, 85, 85, 85, 85, 120, 85, 85,
        130, 140, 140, 140, 120, 130, 120, 120
    };

    /**
     * Level i needs at least levelXp[i] xp, and updateLevel's scan stops at the first threshold
     * the xp does not reach. collideAt caps xp at levelXp[maxLevel], and every assignment of
     * maxLevel in this class keeps it at 7 or less, so the last entry is never reached.
     */
    private static final int[] levelXp = { 0, 0, 100, 220, 360, 520, 700, 900, 99999999 };
    /**
     * Base limit of the angular speed per level. boostSpeed is added on top while the speed item
     * runs, and updateLevel carries any surplus over the old limit into the new one.
     */
    private static final int[] speedLimits = { 35, 35, 40, 45, 50, 50, 55, 60, 70 };
    /**
     * Damage per hit in mode 2 is weaponPower[level] * 8, or * 16 while boostSpeed is set. Entries
     * exist for levels 0 to 7 only.
     */
    private static final int[] weaponPower = { 1, 1, 2, 3, 4, 5, 6, 8 };
    /**
     * Radius in pixels of the player's circle around the pivot. updateLevel rescales the pivot
     * distance by the ratio of two entries, so no entry may be zero.
     */
    private static final int[] orbitRadius = { 14, 14, 14, 14, 14, 14, 14, 14 };
    /**
     * The opposite of each direction: up 0 and down 1 swap, and left 2 and right 3 swap. This
     * matches the coordinate steps used by every direction switch in this class.
     */
    private static final int[] reverseDirs = { 1, 0, 3, 2 };

    /**
     * Indexed by a tile's 4-bit exit code, each row lists the directions in which a patrol may
     * leave that tile. Code 1 allows left and right, code 2 up and down, code 7 all four, and code
     * 0 none.
     */
    private static final int[][] tileExits = {
        {}, { 2, 3 }, { 0, 1 }, { 0, 2 }, { 0, 3 },
        { 2, 1 }, { 3, 1 }, { 0, 1, 2, 3 }, { 0, 1, 3 }, { 0, 1, 2 }, { 1, 2, 3 }, { 0, 2, 3 }
    };
    /**
     * There are three flyers because this array has three entries, matching the three x/y pairs of
     * dropTargets. loadSpritesExtra builds all of them from the data of flyerIds[2], so the -1
     * entries are never loaded.
     */
    private static final int[] flyerIds = { -1, -1, 65631 };
    /**
     * One marker sprite, shown where a static entity was destroyed or a falling enemy landed.
     */
    private static final int[] guardIds = { 65627 };

    /**
     * 256 entries per full turn with peaks of ±65536. A value times sin or cos, shifted right by
     * 16, gives that value scaled by the sine. With radii in 8.8 the code shifts by 8 instead.
     */
    private static int[] sineTable;
    /**
     * Created by initSine, and every random choice in the class goes through it via randomInt.
     */
    private static Random rng;

    // Game state
    public static int phase;
    /**
     * Mode 2 is the timed game with score, items and enemies that can end a stage. startLevel with
     * mode 1 keeps the player's position, level and xp. drawHud hides the timer in mode 3.
     */
    public static int mode;
    /**
     * Total ms played, used only as the time base for the wobble of the body segments.
     */
    private static int frameTicks = 0;
    /**
     * ms since startLevel. The first hint appears once it reaches one second.
     */
    private static int totalTicks;
    /**
     * Sum of the damage dealt since startLevel. collideAt grants 30 xp each time it grows more
     * than 10 past lastBonus.
     */
    private static int scoreAccum;
    private static int lastBonus;
    /**
     * Screen size in pixels, read from Platform in startLevel and used for camera clamping,
     * culling and the HUD.
     */
    public static int viewWidth, viewHeight;

    // Map
    private static byte[] mapData;
    /**
     * Map size in tiles after loadMap's padding, which makes the map larger in pixels than the
     * screen. The entity records store tile coordinates in single bytes.
     */
    private static int mapWidth, mapHeight;

    // Tile atlas
    private static Image tileSheet;
    /**
     * For each atlas row, the tile type whose image begins there, or 256 for the later rows of a
     * taller image.
     */
    private static int[] stripStart;
    /**
     * Number of tile types listed in the start record. loadMap's buffer for them holds
     * bufferLength (10) entries.
     */
    private static int spriteTypeCount;
    /**
     * Indexed by tile type: how many 12-pixel atlas rows that type's image fills.
     */
    private static int[] stripHeights;
    /**
     * Exit code of each atlas tile, packed as eight 4-bit codes per int. Tile n sits in tileBits[n
     * >> 3] at bit (n % 8) * 4, so tile 10 uses bits 8–11 of tileBits[1]. 25 ints cover 200 tiles.
     */
    private static int[] tileBits;
    /**
     * One word per atlas tile. The low byte is the tile a cell becomes when entered, the next bits
     * hold the tile type, and bit 12 marks a reward tile.
     */
    private static short[] tileFlags;

    // Sprite sets
    public static ResourceLoader[] damageSprites;
    /**
     * The marker sprite, restarted with setFrame(0) and drawn until it reports finished.
     */
    private static ResourceLoader[] markerSprites;

    // Simulation state
    private static int stepTimer;
    /**
     * Set to 100 after each hit on a static entity and counted down by collideAt. A new hit lands
     * only once it is negative, so hits come at most about every 100 ms.
     */
    private static int hitCooldown;
    /**
     * Twenty triples of (angle in table steps as 8.8, remaining life in ms, type), and a slot is
     * active while its life is positive. A type of 0 or below selects effectSprites[-type], and a
     * type above 0 selects the sprite of that entity kind.
     */
    private static int[] effectSlots;
    /**
     * Next slot to fill. It wraps, so a new effect overwrites the oldest one when all are busy.
     */
    private static int effectIndex;
    /**
     * Remaining stage time in ms. onKill and the time item add to it, and in mode 2 dropping below
     * zero ends the stage.
     */
    private static int timeLeft;
    /**
     * Fixed 100 slots, indexed in parallel with entityBounds. The loops that look for free or
     * moving records scan all 100.
     */
    public static int[] entities;
    /**
     * Next free slot while loadMap fills entities.
     */
    private static int entityCount;
    /**
     * Count of static entities loaded from the map. A timed stage is cleared when kills reaches
     * it.
     */
    private static int killGoal;
    /**
     * One sprite per entity kind. loadSprites loads only the kinds present in the map, plus
     * typeShooter.
     */
    private static ResourceLoader[] sprites;
    private static ResourceLoader[] effectSprites;
    /**
     * Parallel to entities and swapped with it wherever records move. Hunters keep their area here
     * as minX << 24 | minY << 16 | rangeX << 8 | rangeY. Static entities keep health << 8 | delay.
     */
    private static int[] entityBounds;
    /**
     * True while the action key is held. update flips the turn whenever turnDir does not match the
     * key: held gives a negative turnDir and released a positive one, so each press and each
     * release swing the curve once.
     */
    private static boolean actionHeld;

    // Player
    private static int playerW, playerH;
    /**
     * Body segment sprites, drawn and animated up to index level >> 1.
     */
    private static ResourceLoader[] playerSprites;
    private static ResourceLoader[] flyerSprites;
    /**
     * Angle around the pivot, with 65536 units per turn, kept in (-32768, 32768]. Its high byte
     * (angle >> 8) indexes sineTable.
     */
    private static int angle = 0;
    /**
     * Player centre in 8.8 fixed-point pixels. Shifting right by 8 gives whole pixels.
     */
    private static int playerX, playerY;
    /**
     * Centre of the player's circle, also in 8.8. reverse mirrors it through the player, and the
     * map edges push it back inside.
     */
    private static int pivotX, pivotY;
    /**
     * Player position at the end of the previous moveEntities, used to tell whether the player is
     * still moving outwards at a map edge.
     */
    private static int prevX, prevY;
    /**
     * Angular speed. Each frame turns angle by turnDir * speed * delta / 2 units.
     */
    private static int speed;
    /**
     * +1 or -1, the sense of rotation around the pivot.
     */
    private static int turnDir;
    /**
     * Highest level allowed. collideAt caps xp at its threshold and updateLevel caps the level.
     */
    private static int maxLevel;
    private static int level;
    /**
     * Experience. updateLevel turns it into a level through levelXp, and in mode 2 a negative
     * value ends the stage.
     */
    private static int xp;
    /**
     * Counts down the 50 ms between single increments of speed.
     */
    private static int speedTimer;
    /**
     * Pixel position of the marker sprite. startLevel parks it at -100, outside the map.
     */
    private static int markerX, markerY;
    /**
     * Tile x/y for each of the three flyers, where drawSprites shows them. startLevel's -10 places
     * them off the map.
     */
    private static int[] dropTargets;
    /**
     * Last grid cell the player occupied, so a cell's tile effect runs once on entry instead of on
     * every frame spent inside it.
     */
    private static int tileX, tileY;
    /**
     * 25 circular (x, y) samples of the player position in 8.8 fixed point, with each pair
     * starting at an even index.
     */
    private static int[] trail = new int[50];
    /**
     * Index of the oldest sample, which trackTrail overwrites next. drawSprites reads the newest
     * sample at trailHead - 2.
     */
    private static int trailHead;
    private static int trailTimer;
    /**
     * Map slot that loadStage reads from the map stream. nextStage and nextTimedStage set it.
     */
    private static int mapSlot;

    // Spawners and moving entities
    private static int[] spawners;
    /**
     * Number of spawners. Each entry in spawners is x << 24 | y << 16 | chance in percent.
     */
    private static int spawnerCount;
    /**
     * ms until the next spawn roll. The rolls happen once per second.
     */
    private static int spawnTimer;
    /**
     * Number of live shooters. Spawning pauses at 10.
     */
    private static int enemyCount;
    /**
     * ms left in the current shooter step, 1000 ms per tile. hunterStepTimer does the same for
     * hunters with 4000 ms.
     */
    private static int shooterStepTimer;
    private static int hunterStepTimer;

    // Score display
    private static ResourceLoader digitSprites;
    /**
     * One-shot flag from cheat key 3. The next collideAt treats every entity as touched and every
     * static one as destroyed, then clears it.
     */
    private static boolean instantKill;
    /**
     * Makes collideAt's outer proximity test pass for every entity. It is cleared at the end of
     * each collideAt call.
     */
    private static boolean forceHit;
    /**
     * Kind the pointer leads to outside mode 2. A value of 0 hides the pointer there.
     */
    private static int highlightType;

    // Map view cache
    public static Image mapCache;
    /**
     * Size of mapCache in tiles. It is one or two tiles larger than the screen, so a scroll by
     * part of a tile never shows an unfilled edge.
     */
    private static int chunkCols;
    private static int chunkRows;
    /**
     * Map column of the top-left tile that mapCache holds. chunkY is its row, and setTile redraws
     * a changed cell only inside this window.
     */
    private static int chunkX;
    private static int chunkY;
    /**
     * Camera top-left in world pixels, kept inside the map by clampCamera.
     */
    public static int camX, camY;

    // Timed stage state
    private static int totalScore;
    /**
     * Stage number counted from 0. It selects the per-stage tables, the map slot and the text of
     * the stage banner.
     */
    public static int stageIndex;
    private static int kills;
    /**
     * Accumulates ms. Every 200 ms it adds 4 xp during timed play.
     */
    private static int regenTimer;
    /**
     * Percent chance that a kill drops an item.
     */
    private static int dropChance;
    private static boolean skipRequested;
    private static boolean stageMessageShown;
    private static boolean introDone;

    // Shock wave of a wandering enemy
    private static int flashX, flashY;
    /**
     * Radius in pixels of the current shock wave, or -1 when there is none.
     */
    private static int flashRadius;
    /**
     * ms since the current wave was released.
     */
    private static int flashAge;
    /**
     * What one wave hit takes away, from the orbs or from the level.
     */
    private static int flashLoss;
    /**
     * Set once the wave has reached the pivot, so the same wave cannot hit again.
     */
    private static boolean flashHit;

    // Score popups
    private static int[] popupValues;
    /**
     * Popups live at world pixel positions for 1000 ms, and at most six exist at once.
     */
    private static int[] popupX, popupY;
    private static int[] popupAge;
    private static int popupCount;

    // Power-up items
    private static byte[] itemKinds;
    /**
     * Item tile coordinates stored in bytes. The item arrays exist only in mode 2, where
     * loadSpritesExtra allocates them.
     */
    private static byte[] itemX, itemY;
    /**
     * ms since each item was dropped.
     */
    private static int[] itemTimers;
    private static int itemCount;

    // Power-up state
    private static int powerLevel;
    /**
     * Shared angle of the orbiting orbs in table steps, from 0 to 254. powerLevel is the number of
     * orbs, from 0 to 3.
     */
    private static int powerPhase;
    /**
     * Collects ms so that the orbs advance and collide in 50 ms steps.
     */
    private static int powerTimer;
    /**
     * Extra speed limit, 45 while the speed item runs. boostTime is that item's remaining ms.
     */
    private static int boostSpeed;
    private static int boostTime;
    /**
     * Remaining ms of the alarm item. While it runs, shock waves do no harm, roaming enemies flee,
     * and enemies close to the pivot start to fall.
     */
    private static int alarmTimer;
    /**
     * Value of alarmTimer at the last blink toggle.
     */
    private static int alarmMax;
    /**
     * Flips between 0 and 1 every 100 ms while the alarm runs; the body is drawn only while it is
     * 1.
     */
    private static int alarmFlip;

    // Stage end bonus and combo
    private static int bonusTimer;
    /**
     * Bonus points for a cleared stage, 50 per whole second left. bonusTimer delays adding them by
     * 2 s.
     */
    private static int bonusPending;
    /**
     * Score multiplier for the next kill. It starts at 1 and rises by one per kill while
     * comboTimer stays positive.
     */
    private static int comboCount;
    /**
     * ms left in the combo window. comboMax is the window's full length, which the bar uses to
     * scale its fill.
     */
    private static int comboTimer;
    private static int comboMax;

    // Wandering enemies
    private static int pawnCount;
    /**
     * Enemy positions in 8.8 pixels. pawnCount of the six slots are in use.
     */
    private static int[] enemyX, enemyY;
    /**
     * Spawn points that a roaming enemy heads back to when it is far from the player.
     */
    private static int[] homeX, homeY;
    /**
     * Facing frame 0–3, selecting one of enemySprites.
     */
    private static byte[] enemyFrame;
    /**
     * Height above ground in 8.8 pixels. Enemies spawn 50 pixels up and come down only in state 3.
     */
    private static int[] enemyZ;
    /**
     * Charge progress in 8.8 pixels. Reaching 35 pixels releases a shock wave.
     */
    private static int[] enemyPhase;
    /**
     * 0 roaming, 2 charging, 1 running off sideways after its wave, 3 falling, 4 inactive.
     */
    private static byte[] enemyState;

    /**
     * Four facing frames, indexed by enemyFrame.
     */
    private static ResourceLoader[] enemySprites;
    private static ResourceLoader[] itemSprites;
    /**
     * Drawn on the ground under enemies in states 0 and 3.
     */
    private static ResourceLoader aliveSprite;
    /**
     * Drawn in states 0 and 2, offset by the enemy's height and charge progress.
     */
    private static ResourceLoader shadowSprite;

    // Texts
    private static String[] messages;
    /**
     * Intro text split into lines that fit the screen width less 12 pixels.
     */
    private static String[] introLines;
    /**
     * Scroll offset of the intro. updateStage advances it by delta, and paint replaces it with
     * what drawScrollingText returns.
     */
    private static int introPosition;

    /**
     * Set each frame when any enemy is within 42 pixels of the pivot on both axes. It triggers
     * hint 3.
     */
    private static boolean enemyNear;

    /**
     * Map slots for the timed stages. nextTimedStage repeats slots 2–4 once the list runs out.
     */
    public static final int[] timedSlots = { 0, 1, 2, 3, 4 };

    // Cheat code input
    private static int codeBuffer;
    /**
     * Set once the key sequence in codeBuffer matches. From then on key 0 opens the cheat dialog
     * during play.
     */
    public static boolean cheatUnlocked;
    /**
     * Makes the key that dismisses the cheat dialog choose a cheat.
     */
    public static boolean cheatPending;

    /**
     * Allocates runtime buffers and loads texts.
     */
    public static final void allocate() {

        // One slot per entity kind, so a kind indexes it directly.
        sprites = new ResourceLoader[spriteIds.length];

        // Six tiles wide and stripHeight tall. setTile, drawMapView and drawTileBlock find a
        // tile's source position by dividing its pixel offset by this width.
        tileSheet = Image.createImage(6 * 12, stripHeight);

        stripHeights = new int[bufferLength];

        // 100 slots, matching the fixed loops in loadMap, updateEnemies and collideAt.
        entities = new int[100];

        entityBounds = new int[100];

        spawners = new int[10];

        tileBits = new int[25];

        // One flag word per atlas tile, bufferLength * 20 = 200, the same count that tileBits
        // covers.
        tileFlags = new short[bufferLength * 20];

        // 20 effect slots of three ints each.
        effectSlots = new int[bufferLength * 6];

        // x/y pairs for the three flyers.
        dropTargets = new int[6];

        stripStart = new int[stripCount];

        // Six wandering-enemy slots. enemyCounts never asks for more than five.
        enemyX = new int[6];
        enemyY = new int[6];
        homeX = new int[6];
        homeY = new int[6];
        enemyFrame = new byte[6];
        enemyZ = new int[6];
        enemyPhase = new int[6];
        enemyState = new byte[6];

        // loadStrings needs Platform texts and the screen width to wrap the intro.
        loadStrings();
    }

    /**
     * Redraws the map cache and starts a new session unless the current one is kept.
     *
     * @param newMode target mode
     * @param keepState true when only the map view should be rebuilt
     */
    public static final void startLevel(int newMode, boolean keepState) {
        int src = 0;
        viewWidth = Platform.getWidth();
        viewHeight = Platform.getHeight();
        // createMapCache allocates only once. The loop then writes every map cell through setTile,
        // which redraws the cells inside the current cache window.
        createMapCache(viewWidth, viewHeight);

        for(int y = 0; y < mapHeight; ++y) {
            for(int x = 0; x < mapWidth; ++x) {
                setTile(x, y, mapData[src++]);
            }
        }

        // keepState only rebuilds the view. Positions, scores and timers stay as they are.
        if(keepState) {
            return;
        }

        mode = newMode;
        totalTicks = 0;
        // A negative radius means no shock wave.
        flashRadius = -1;

        // Records arrive in file order. Sorting gives the order that drawEntities relies on for
        // depth.
        sortEntities(entities, entityBounds);

        // Mode 1 keeps the player's position, level and xp from before. Other modes reset the
        // player, drop targets, effects and enemies.
        if(newMode != 1) {
            resetPlayer();
            enemyCount = 0;
            markerX = -100;
            markerY = -100;

            for(int i = 0; i < dropTargets.length; ++i) dropTargets[i] = -10;
            for(int i = 0; i < effectSlots.length; ++i) effectSlots[i] = 0;
            // State 4 is inactive. resetStage brings pawnCount of them back in mode 2.
            for(int i = 0; i < enemyState.length; ++i) enemyState[i] = 4;
        }

        scoreAccum = 0;
        lastBonus = 0;
        needsRefresh = true;
        // This runs after resetPlayer, so the stage's level and xp replace the level 1 that
        // resetPlayer set.
        if(newMode == 2) {
            resetStage();
        }
    }

    /**
     * Enters play, showing the intro text first on a fresh timed game.
     */
    public static final void resetState() {

        phase = 0;

        // The intro shows once per timed run, because resetStage clears introDone only on stage 0.
        // scrollEnd is cleared so that an earlier finished scroll does not end it at once.
        if(mode == 2 && !introDone) {
            phase = 7;
            DCWind.scrollEnd = false;
        }
    }

    /**
     * Advances one frame of delta ms and returns the phase. The phases set in this class are 0
     * play, 1 after soft key 9, 2 from openMenu, 3 failed stage, 4 cleared stage, 6 stage-end
     * dialog and 7 intro; phase 5 only changes how handleKey routes keys. Outside phase 0 the
     * world stands still, and only the timed-stage logic and the wandering enemies run.
     */
    public static final int update(int delta) {
        // handleKey only flags a dismissal. It is handled here, at the start of the next update.
        if(inputPending) {
            if(needsRefresh) {
                pollKeys();
            }
            inputPending = false;
            overlayShown = false;
            // On dismissing the stage-end dialog, a cleared stage first banks any pending bonus
            // and shows the score dialog again. The next dismissal, with bonusPending now 0, moves
            // on to phase 4. A stage that ended on time goes to phase 3. With 12 s left,
            // bonusPending is 600.
            if(mode == 2 && phase == 6) {
                if(timeLeft > 0 && kills >= killGoal) {
                    if(bonusPending >= 50) {
                        totalScore += bonusPending;
                        bonusPending = 0;
                        DCWind.showDialog(-1, -1, null, -1, 1);
                        DCWind.updateDialogText(Platform.format(messages[1], new String[] { "0", "" + totalScore }), false);
                        Menu.timer = 512;
                        overlayShown = true;
                    } else {
                        phase = 4;
                        powerLevel = 0;
                        powerPhase = 0;
                        powerTimer = 0;
                        boostSpeed = 0;
                        boostTime = 0;
                        alarmTimer = 0;
                    }
                } else {
                    resetPower();
                    phase = 3;
                }
                return phase;
            }
        }

        // While the stage-end dialog is open only updateStage runs, counting down to adding the
        // bonus, and the world stays frozen.
        if(overlayShown && mode == 2 && phase == 6) {
            updateStage(delta);
            return phase;
        }

        if(phase == 0) {
            frameTicks += delta;
            totalTicks += delta;

            // reverse(true) mirrors the circle, so the player keeps its heading but curves the
            // other way.
            if(turnDir >= 0 && actionHeld || turnDir < 0 && !actionHeld) {
                reverse(true);
            }

            // Collision uses the position from the end of the previous frame, before moveEntities
            // moves the player.
            boolean xpChanged = collideAt(delta, playerX >> 8, playerY >> 8);
            updateEnemies(delta);

            // Level and speed are recomputed only when collisions changed xp.
            if(xpChanged) {
                updateLevel();
            }
            moveEntities(delta);
            trackTrail(delta);

            // The camera follows after movement, so the frame is drawn around the new position.
            centerCamera();

            // Negative xp ends a timed stage as a failure.
            if(xp < 0 && mode == 2) {
                phase = 3;
            }

            timeLeft -= delta;
            // Only mode 2 runs out of time; elsewhere the timer stops at 0.
            if(timeLeft < 0 && mode != 2) {
                timeLeft = 0;
            }
            // When time runs out, the rank is the highest index whose threshold the score exceeds.
            // The dialog then waits for a key, and update moves on to phase 3 after it.
            if(timeLeft < 0 && mode == 2) {
                phase = 6;
                int best = 0;
                for(int i = 0; i < rankScores.length; i++) {
                    if(totalScore > rankScores[i]) {
                        best = i;
                    }
                }
                DCWind.showDialog(-1, -1, null, -1, 1);
                DCWind.updateDialogText(Platform.format(messages[0], new String[] { totalScore + "", rankNames[best] + "" }), false);
                overlayShown = true;
                return phase;
            }
        }

        if(mode == 2) {
            updateStage(delta);
        }

        // Enemies and their shock wave update in every phase, except on the paths where update
        // returned earlier.
        updateEnemyAI(delta);

        return phase;
    }

    /**
     * Keeps the active player centered in the current viewport after movement has been simulated.
     */
    private static final void centerCamera() {
        // The vertical target sits a quarter of the player height below centre. With a 208-pixel
        // view and playerH 24, camY = y - (208 + 12) / 2 = y - 110, which puts the player 6 pixels
        // below the middle.
        clampCamera((playerX >> 8) - (viewWidth >> 1), (playerY >> 8) - ((viewHeight + (playerH >> 1)) >> 1));
    }

    /**
     * Advances player movement, animation and bouncing off the map bounds.
     */
    private static final void moveEntities(int delta) {
        // Only the segments that are drawn, 0 to level >> 1, advance their animation.
        int frameIndex = level >> 1;
        for(int i = 0; i <= frameIndex; ++i) {
            playerSprites[i].update(delta);
        }
        // Top-left of the last drawn segment's sprite in pixels. Together with playerW and playerH
        // it forms the box tested against the map edges.
        int left = (playerX >> 8) - playerSprites[frameIndex].originX();
        int top = (playerY >> 8) - playerSprites[frameIndex].originY();

        for(int i = 0; i < flyerSprites.length; ++i) {
            if(!flyerSprites[i].isFinished()) {
                flyerSprites[i].update(delta);
            }
        }

        // At an edge the player is reversed only if it is still moving outwards. The pivot is
        // pushed inwards by delta << 5 until the body is back inside; that is delta / 8 pixels in
        // 8.8, or 5 pixels for a 40 ms frame.
        if(left < 0) {
            if(playerX < prevX) {
                reverse(false);
            }
            pivotX += delta << 5;
        } else if(left + playerW > mapWidth * 12) {

            if(playerX > prevX) {
                reverse(false);
            }
            pivotX -= delta << 5;
        }

        if(top < 0) {

            if(playerY < prevY) {
                reverse(false);
            }
            pivotY += delta << 5;
        } else if(top + playerH > mapHeight * 12) {

            if(playerY > prevY) {
                reverse(false);
            }
            pivotY -= delta << 5;
        }

        // These positions are compared with the next frame's to tell whether the player is still
        // moving outwards at an edge.
        prevX = playerX;
        prevY = playerY;

        speedTimer -= delta;

        // Speed rises by one every 50 ms up to the level limit. boostSpeed (45 while that item
        // runs) raises the limit.
        if(speed < speedLimits[level] + boostSpeed && speedTimer < 0) {
            ++speed;
            speedTimer = 50;
        }

        // The whole product is shifted. At speed 40 and a 50 ms frame the angle moves 1000 units,
        // about 5.5 degrees. The wrap below keeps the range that reverse expects.
        angle += turnDir * speed * delta >> 1;
        if(angle > 32768) {
            angle -= 65536;
        } else if(angle <= -32768) {
            angle += 65536;
        }

        // The player circles the pivot (pivotX, pivotY) at orbitRadius[level] pixels. Positions are
        // pixels << 8, and angle >> 8 picks one of 256 table steps. With 14 px, 14 * cos(0) >> 8 =
        // 14 * 65536 >> 8 = 3584, which is 14 px in 8.8.
        playerX = pivotX + (orbitRadius[level] * cos(angle >> 8) >> 8);
        playerY = pivotY + (orbitRadius[level] * sin(angle >> 8) >> 8);
    }

    /**
     * Records trail samples at a fixed interval for interpolation in rendering.
     */
    private static final void trackTrail(int delta) {

        // A sample is taken each time trailTimer runs out. The time still left in the interval is
        // what drawSprites interpolates with.
        trailTimer -= delta;

        if(trailTimer < 0) {

            trail[trailHead++] = playerX;
            trail[trailHead++] = playerY;
            // trailHead stays even and wraps to 0 after 25 pairs, so it always points at the
            // oldest sample.
            trailHead %= trail.length;
            trailTimer = sweepDuration;
        }
    }

    /**
     * Spawns new shooters, moves shooters and hunters, and advances effect animations.
     */
    private static final void updateEnemies(int delta) {

        spawnTimer -= delta;

        // Every second, while fewer than 10 shooters live, each spawner rolls its chance in
        // percent and, on success, places a shooter on its tile.
        if(enemyCount < 10 && spawnTimer < 0) {
            spawnTimer = 1000;

            for(int index = 0; index < spawnerCount; index++) {
                int info = spawners[index];
                int chance = (info >> 0) & 0xff;

                if(randomInt(100) < chance) {
                    // The new shooter takes the first free slot (kind 255) in entities.
                    int spawnSlot = 0;
                    for(int i = 0; i < 100; i++) {
                        int kind = (entities[i] >> 8) & 0xff;
                        if(kind == 255) {
                            spawnSlot = i;
                            break;
                        }
                    }

                    int sx = (info >> 24) & 0xff;
                    int sy = (info >> 16) & 0xff;
                    // Its first direction may be any exit of its tile, since there is no direction
                    // it came from.
                    entities[spawnSlot] = (sx << 24) | (sy << 16) | (typeShooter << 8)
                                        | (pickDirection(sx, sy, -1) << 0);
                    enemyCount++;
                    // Sorting again keeps free and moving records ahead of the static ones.
                    sortEntities(entities, entityBounds);
                }
            }
        }

        shooterStepTimer -= delta;
        hunterStepTimer -= delta;

        if(sprites[typeHunter] != null) {
            sprites[typeHunter].update(delta);
        }

        // Group 0 handles shooters and group 1 hunters with the same stepping code. A group steps
        // only when its own timer has run out, and the timer is reloaded before the step.
        for(int group = 0; group < 2; group++) {
            int timer = shooterStepTimer;
            int spawnType = typeShooter;
            if(group > 0) {
                timer = hunterStepTimer;
                spawnType = typeHunter;
            }

            if(timer < 0) {
                if(group == 0) {
                    shooterStepTimer = 1000;
                } else {
                    hunterStepTimer = 4000;
                }

                for(int i = 0; i < 100; i++) {
                    int entry = entities[i];
                    int kind = (entry >> 8) & 0xff;
                    if(kind == spawnType) {
                        int x = (entry >> 24) & 0xff;
                        int y = (entry >> 16) & 0xff;
                        int dir = (entry >> 0) & 0xff;
                        // The stored direction is applied first and then the next one is chosen on
                        // the new tile. The low byte therefore holds the step still to come, which
                        // drawEntities and collideAt use to show and test the entity ahead of
                        // time.
                        switch(dir) {
                        case 0: --y; break;
                        case 1: ++y; break;
                        case 2: --x; break;
                        case 3: ++x; break;
                        }
                        int nextDir;
                        if(group == 0) {
                            nextDir = pickDirection(x, y, dir);
                            // A shooter with no usable exit is removed by rewriting its kind to
                            // 255, which frees the slot.
                            if(nextDir < 0) {
                                kind = 255;
                                --enemyCount;
                            }
                        } else {
                            // Hunters draw a random step that keeps them inside their area.
                            nextDir = chooseMove(x, y, i);
                        }
                        entities[i] = (x << 24) | (y << 16) | (kind << 8) | (nextDir << 0);
                    }
                }

                sortEntities(entities, entityBounds);
            }
        }

        // The damage overlays animate even when none is drawn.
        for(int i = 0; i < damageSprites.length; ++i) {
            damageSprites[i].update(delta);
        }

        if(!markerSprites[0].isFinished()) {
            markerSprites[0].update(delta);
        }

        // Each active effect loses delta ms of life and turns by delta / 4 table steps (delta << 6
        // in 8.8). A 40 ms frame turns it 10 of 256 steps, and below 0 it wraps to step 255.
        boolean activeEffects = false;
        for(int i = 0; i < effectSlots.length / 3; i++) {
            if(effectSlots[i * 3 + 1] > 0) {
                activeEffects = true;
                effectSlots[i * 3 + 1] -= delta;
                effectSlots[i * 3 + 0] -= delta << 6;

                if(effectSlots[i * 3 + 0] < 0) {
                    effectSlots[i * 3 + 0] = 255 << 8;
                }
            }
        }

        // Effect sprites animate only while at least one effect is active.
        if(activeEffects) {
            for(int i = 0; i < effectSprites.length; i++) {
                effectSprites[i].update(delta);
            }
        }

    }

    /**
     * Chooses the next patrol direction from surrounding tile permissions.
     */
    private static int pickDirection(int x, int y, int from) {
        // Off the map there is no move. The -1 result also makes updateEnemies remove a shooter.
        if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }

        int count = 0;
        int mask = 0;
        int cell = tileAt(x, y);
        // Exit code of the tile at (x, y), taken from the packed nibble table.
        int exits = (tileBits[cell >> 3] >> ((cell % 8) * 4)) & 0xF;
        int[] dirs = tileExits[exits];
        // The way back is excluded so that a patrol does not turn around. With from = -1 every
        // exit is a candidate.
        int skipDir = from >= 0 ? reverseDirs[from] : -1;

        for(int i = 0; i < dirs.length; ++i) {
            int dir = dirs[i];
            if(dir == skipDir) {
                continue;
            }

            int neighbor = 0;
            switch(dir) {
            case 0: neighbor = tileAt(x, y - 1); break;
            case 1: neighbor = tileAt(x, y + 1); break;
            case 2: neighbor = tileAt(x - 1, y); break;
            case 3: neighbor = tileAt(x + 1, y); break;
            }

            // An exit counts only if the neighbour is on the map and has an exit code of its own.
            if(neighbor < 0) {
                continue;
            }

            int neighborExits = (tileBits[neighbor >> 3] >> ((neighbor % 8) * 4)) & 0xF;
            if(neighborExits > 0) {
                mask |= 1 << dir;
                ++count;
            }
        }

        // Picks the pick-th set bit of mask, counting from bit 0. With mask 1010 in binary (down
        // and right) and pick 1, the first pass stops at bit 1 and the second at bit 3, so the
        // result is right (3).
        int chosen = -1;
        if(count > 0) {
            int pick = randomInt(count);
            for(int i = 0, k = 0; i <= pick; ++i) {
                while(k <= 3) {
                    if((mask & 1) != 0) {
                        chosen = k++;
                        mask >>= 1;
                        break;
                    }
                    mask >>= 1;
                    ++k;
                }
            }
        }
        return chosen;
    }

    /**
     * Picks a random step for a hunter, turning back when it would leave its area.
     */
    private static int chooseMove(int x, int y, int index) {
        // The area comes from the hunter's entityBounds word: minX, minY and the ranges, all in
        // tiles.
        int bounds = entityBounds[index];
        int minX = (bounds >> 24) & 0xff;
        int minY = (bounds >> 16) & 0xff;
        int rangeX = (bounds >> 8) & 0xff;
        int rangeY = (bounds >> 0) & 0xff;
        // The step is only tested, not taken. If it would leave the area, the opposite direction
        // is returned. With minX 5 and rangeX 3, a hunter at x 7 that draws right (3) would reach
        // 8, outside 5–7, so it gets left (2).
        int dir = randomInt(4);
        switch(dir) {
        case 0: --y; break;
        case 1: ++y; break;
        case 2: --x; break;
        case 3: ++x; break;
        }
        if(x < minX || x >= minX + rangeX || y < minY || y >= minY + rangeY) {
            dir = reverseDirs[dir];
        }
        return dir;
    }

    /**
     * Clamps camera offset to level bounds.
     */
    private static void clampCamera(int cameraX, int cameraY) {
        // The early return after clamping to the top is enough because a padded map is taller than
        // the view, so y 0 cannot run past the bottom.
        camX = cameraX;
        camY = cameraY;
        if(camX < 0) {
            camX = 0;
        } else if(camX + viewWidth > mapWidth * 12) {
            camX = mapWidth * 12 - viewWidth;
        }
        if(camY < 0) {
            camY = 0;
            return;
        }
        if(camY + viewHeight > mapHeight * 12) {
            camY = mapHeight * 12 - viewHeight;
        }
    }

    /**
     * Applies the current tile effect and resolves entity collisions at the given pixel position.
     */
    private static final boolean collideAt(int delta, int px, int py) {

        // The position here is in whole pixels, not 8.8. The orbs call this method with their own
        // points.
        int gridX = px / 12;
        int gridY = py / 12;
        boolean updated = false;

        stepTimer -= delta;
        hitCooldown -= delta;

        // Tile effects apply once per cell entered.
        if(tileX != gridX || tileY != gridY) {

            int index = tileAt(gridX, gridY);
            if(index >= 0) {

                // The flags are indexed by atlas tile, which is what map cells store. A reward
                // tile (bit 12) gives 20 xp and an effect, plus 10 score in mode 2. Every entered
                // cell is rewritten to its low byte, the tile that loadMap linked it to.
                short flags = tileFlags[index];
                int specialFlag = (flags >> 12) & 1;
                int tileValue = flags & 0xff;

                if(specialFlag == 1) {

                    xp += 20;

                    spawnEffect(0);
                    updated = true;
                    if(mode == 2) {
                        totalScore += 10;
                    }
                }
                setTile(gridX, gridY, (byte) tileValue);
            }

            tileX = gridX;
            tileY = gridY;
        }

        for(int i = 0; i < entities.length; i++) {

            int entry = entities[i];
            int kind = (entry >> 8) & 0xff;

            if(kind != 255) {

                int tx = (entry >> 24) & 0xff;
                int ty = (entry >> 16) & 0xff;
                int width = spriteSizes[kind * 2 + 0];
                int height = spriteSizes[kind * 2 + 1];

                // A moving entity in the second half of its step interval is tested at the tile it
                // is heading to, matching where drawEntities shows it. That means under 500 of
                // 1000 ms for shooters and under 2000 of 4000 ms for hunters.
                if(kind == typeShooter && shooterStepTimer < 500 || kind == typeHunter && hunterStepTimer < 2000) {
                    switch(entry >> 0 & 255) {
                    case 0:
                    --ty;
                    break;
                    case 1:
                    ty += 1;
                    break;
                    case 2:
                    --tx;
                    break;
                    case 3:
                    tx += 1;
                    break;
                    }

                }

                // The outer test passes when the player's cell lies within one tile of the
                // entity's footprint, which extends width tiles right and height tiles up from its
                // anchor (tx, ty). A 2 × 2 entity at (10, 20) covers columns 10–11 and rows 19–20,
                // so cells in columns 9–12 and rows 18–21 pass.
                if(instantKill || forceHit || ty + 1 >= gridY && (ty - height + 1) - 1 <= gridY && tx - 1 <= gridX && (tx + width - 1) + 1 >= gridX) {

                    // A moving entity dies on the first exact contact with its footprint and frees
                    // its slot. A shooter also lowers the live count.
                    if(kind >= typeShooter) {

                        if(ty >= gridY && ty - height + 1 <= gridY && tx <= gridX && tx + width - 1 >= gridX) {

                            xp += 20;

                            // 65280 is 255 << 8, an empty record.
                            entities[i] = 65280;
                            spawnEffect(kind);

                            if(kind == typeShooter) {
                                --enemyCount;
                            }

                            updated = true;
                            if(mode == 2) totalScore += 20;
                        }

                    } else {

                        // For a static entity, the entityBounds word holds the delay in its low
                        // byte and the health above it.
                        int entryB = entityBounds[i];
                        int delay = (entryB >> 0) & 0xff;
                        int health = (entryB >> 8) & 0xff;

                        // Only exact contact with the footprint does damage. The outer test alone
                        // has no effect on static entities.
                        if(instantKill || ty >= gridY && ty - height + 1 <= gridY && tx <= gridX && tx + width - 1 >= gridX) {

                            if(hitCooldown < 0) {

                                int damage = 0;
                                if(mode == 2) {
                                    if(boostSpeed > 0) {
                                        damage = weaponPower[level] * 16;
                                    } else {
                                        damage = weaponPower[level] * 8;
                                    }
                                }

                                // Damage grows with the time since the last hit. hitCooldown is
                                // set to 100 and counts down, so 100 - hitCooldown is the elapsed
                                // ms, capped at 200. At level 4 without boost, 4 * 8 = 32 damage
                                // arriving 150 ms after the previous hit removes 48 health.
                                // Outside mode 2 damage is 0.
                                health -= (damage * Math.min(100 - hitCooldown, 200)) / 100;
                                // scoreAccum grows by the raw damage, before the time scaling.
                                scoreAccum += damage;
                                hitCooldown = 100;

                                // With 16 damage, every hit passes the 10-point step and grants 30
                                // xp. With 8 damage, every second hit does. Outside mode 2 the
                                // damage is 0 and no bonus comes.
                                if(scoreAccum - lastBonus > 10) {
                                    lastBonus = scoreAccum;
                                    xp += 30;
                                    updated = true;
                                    spawnEffect(0);
                                }

                                // A random flyer is sent to the hit cell, but only if it is idle,
                                // so a busy pick leaves the hit without a flyer.
                                int slot = randomInt(flyerSprites.length);

                                if(flyerSprites[slot].isFinished()) {
                                    dropTargets[slot * 2 + 0] = gridX;
                                    dropTargets[slot * 2 + 1] = gridY;
                                    flyerSprites[slot].setFrame(0);
                                }
                            }

                            // A destroyed entity bursts into two effects per footprint tile, gives
                            // 30 xp and plays a sound.
                            if(health < 0 || instantKill) {
                                int count = 2 * spriteSizes[kind * 2 + 0] * spriteSizes[kind * 2 + 1];
                                for(int k = 0; k < count; k++) {
                                    spawnEffect(0);
                                }

                                xp += 30;
                                updated = true;
                                // XOR clears the old kind and OR sets 255, so the slot becomes
                                // free while keeping its coordinates.
                                entities[i] = entry ^ (kind << 8) | (255 << 8);
                                health = 0;
                                delay = 0;
                                Platform.playSound(65537, 1);
                                // The marker goes to the centre of the footprint in pixels.
                                markerX = tx * 12 + (width * 12 >> 1);
                                markerY = (ty + 1) * 12 - (height * 12 >> 1);
                                markerSprites[0].setFrame(0);

                                if(mode == 2) {
                                    onKill(kind);
                                }
                            }

                        }

                        // The word is rebuilt from the possibly changed health and delay. A
                        // destroyed entity stores 0 for both.
                        entityBounds[i] = delay << 0 | health << 8;
                    }
                }
            }
        }
        // xp never rises above the threshold of maxLevel, so xp alone cannot carry the level past
        // it.
        if(xp > levelXp[maxLevel]) {
            xp = levelXp[maxLevel];
        }
        // The one-shot flags act on a single call only.
        instantKill = false;
        forceHit = false;

        return updated;
    }

    /**
     * Starts an orbiting burst effect in the next slot.
     */
    private static final void spawnEffect(int type) {
        // Random start angle and a life of 2571 ms. Over that life drawSprites swings the effect
        // out from the player and back.
        effectSlots[effectIndex * 3 + 0] = randomInt(256) << 8;
        effectSlots[effectIndex * 3 + 1] = 256 * 10 + 11;
        effectSlots[effectIndex * 3 + 2] = type;
        ++effectIndex;
        if(effectIndex >= effectSlots.length / 3) {
            effectIndex = 0;
        }
    }

    /**
     * Recomputes the current level and speed when xp crosses a threshold.
     */
    private static final void updateLevel() {
        int reference = level;
        // level becomes the highest index whose threshold xp reaches. The two zero entries make
        // level 1 the floor for non-negative xp. The cap at maxLevel (at most 7) keeps
        // speedLimits, weaponPower, orbitRadius and level >> 1 for playerSprites in range.
        for(int i = 0; i < levelXp.length && xp >= levelXp[i]; ++i) {
            level = i;
        }
        if(level > maxLevel) {
            level = maxLevel;
        }
        // When going up a level, any surplus over the old limit is kept: level 2 to 3 at speed 42
        // gives 45 + 2 = 47. Going down only clamps the speed to the new limit.
        if(reference != level) {
            if(reference < level) {
                speed = speedLimits[level] + (speed - speedLimits[reference]);
            } else if(speed > speedLimits[level]) {
                speed = speedLimits[level];
            }
            // The pivot's distance is rescaled to the new radius around the player's current
            // point, so the player does not jump. With every radius at 14 the pivot stays where it
            // is.
            pivotX = playerX + ((pivotX - playerX) * orbitRadius[level]) / orbitRadius[reference];
            pivotY = playerY + ((pivotY - playerY) * orbitRadius[level]) / orbitRadius[reference];
            updateBounds();
        }
    }

    /**
     * Recalculates player collision bounds based on the current level.
     */
    private static final void updateBounds() {
        // Width comes from the last drawn segment. Height runs from that segment's top to the
        // bottom of segment 0.
        int index = level >> 1;

        playerW = playerSprites[index].width();

        int top = -playerSprites[index].originY();
        int bottom = -playerSprites[0].originY() + playerSprites[0].height();
        playerH = bottom - top;
    }

    /**
     * Handles input routing, pause/menu transitions and cheats.
     */
    public static final void handleKey(int key, int event) {
        int action = Platform.keyAction(key);
        // While a dialog is shown, any key dismisses it through inputPending, which update handles
        // on its next call. In the cheat dialog, 1 raises maxLevel by one, 2 sets it to 7, and 3
        // arms instantKill in mode 2.
        if(overlayShown) {
            if(cheatPending) {
                if(key == '1') {
                    maxLevel++;
                    if(maxLevel > 7) {
                        maxLevel = 7;
                    }
                    // xp is set to the new cap's threshold so that updateLevel moves the level to
                    // maxLevel.
                    xp = levelXp[maxLevel];
                    updateLevel();
                } else if(key == '2') {
                    maxLevel = 7;
                    xp = levelXp[maxLevel];
                    updateLevel();
                } else if(key == '3' && mode == 2) {
                    instantKill = true;
                }
                cheatPending = false;
            }
            // The held action is dropped so the dismissing key does not keep steering.
            actionHeld = false;
            inputPending = true;
            needsRefresh = true;
            return;
        }
        // Event 0 and event 1 act as press and release for action 53, setting and clearing
        // actionHeld. Event 3 carries keys 9 and 14, the ones pollKeys registers as soft keys.
        if(event == 0) {
            if(phase == 5) {
                // In phase 5 keys reach the dialog widget only once Menu.timer has reached 512,
                // and action 53 then opens the menu.
                if(Menu.timer >= 512) {
                    DCWind.widgets[17].handleKey(key, event);
                    if(action == 53) {
                        openMenu();
                        return;
                    }
                }
            } else if(phase == 0) {
                if(cheatUnlocked && key == '0') {
                    DCWind.showDialog(176, -1, null, -1, 0);
                    Menu.timer = 512;
                    overlayShown = true;
                    cheatPending = true;
                }
                if(!cheatUnlocked) {
                    // Each key pushes its offset from '0', masked to four bits, into codeBuffer,
                    // which keeps the last eight keys, and the result is compared with a fixed
                    // value. Every key pressed during play shifts it, not only digits.
                    codeBuffer = ((key - '0') & 0xf) | (codeBuffer << 4);
                    if(codeBuffer == -1805413591) {
                        cheatUnlocked = true;
                        DCWind.showDialog(174, -1, null, -1, 0);
                        Menu.timer = 512;
                        overlayShown = true;
                    }
                }
                if(action == 53) {
                    actionHeld = true;
                    return;
                }
            }
        } else if(event == 1) {
            if(action == 53) {
                actionHeld = false;
                return;
            }
        } else if(event == 3) {
            if(phase == 0) {
                // Soft key 9 during play sets phase 1. Soft key 14 during the intro skips it at
                // the next updateStage.
                if(key == 9) {
                    phase = 1;
                    return;
                }
            } else if(phase == 7 && key == 14) {
                skipRequested = true;
            }
        }
    }

    /**
     * Forcefully releases the current input state.
     */
    public static final void clearHeld() {
        actionHeld = false;
    }

    /**
     * Frees the map and all sprite resources held by the game.
     */
    public static final void release() {

        // Frees what loadStage loaded. The null checks let it run before any loading.
        mapData = null;

        if(sprites != null) {
            for(int i = 0; i < sprites.length; ++i) {
                if(sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }

        // Nulling the arrays makes loadSpritesExtra load these sets again for the next stage.
        if(playerSprites != null) {
            for(int i = 0; i < playerImageIds.length; ++i) {
                playerSprites[i].release();
            }
            playerSprites = null;
        }

        if(flyerSprites != null) {
            for(int i = 0; i < flyerIds.length; ++i) {
                flyerSprites[i].release();
            }
            flyerSprites = null;
        }

        if(damageSprites != null) {
            for(int i = 0; i < damageImageIds.length; ++i) {
                damageSprites[i].release();
            }
            damageSprites = null;
        }

        if(markerSprites != null) {
            for(int i = 0; i < guardIds.length; ++i) {
                markerSprites[i].release();
            }
            markerSprites = null;
        }

        if(effectSprites != null) {
            for(int i = 0; i < effectImageIds.length; ++i) {
                effectSprites[i].release();
            }
            effectSprites = null;
        }

        if(digitSprites != null) {
            digitSprites.release();
            digitSprites = null;
        }

        if(enemySprites != null) {
            enemySprites[0].release();
            enemySprites[1].release();
            enemySprites[2].release();
            enemySprites[3].release();
            aliveSprite.release();
            shadowSprite.release();
            enemySprites = null;
        }

        if(itemSprites != null) {
            itemSprites[0].release();
            itemSprites[1].release();
            itemSprites[2].release();
            itemSprites[3].release();
            itemSprites[4].release();
            itemSprites = null;
        }

        // The mode 2 arrays go too. loadSpritesExtra recreates them together with itemSprites.
        popupValues = null;
        popupX = null;
        popupY = null;
        popupAge = null;
        itemKinds = null;
        itemX = null;
        itemY = null;
        itemTimers = null;

        System.gc();
    }

    /**
     * Reverses travel or turn direction after a boundary impact.
     */
    private static final void reverse(boolean flipTurn) {
        // Mirroring the pivot C through the player P and turning the angle by half a turn (32768)
        // keeps the player's point, since 2P - C + r·cos(a + π) = 2P - C - (P - C) = P. Flipping
        // turnDir as well keeps the heading and only changes which way the path curves. Without
        // the flip, as used at the map edges, the direction of travel reverses.
        pivotX = playerX + (playerX - pivotX);
        pivotY = playerY + (playerY - pivotY);

        if(flipTurn) {
            turnDir = -turnDir;
        }

        // Adding or subtracting according to the sign keeps the angle within (-32768, 32768].
        if(angle < 0) {
            angle += 32768;
            return;
        }
        angle -= 32768;
    }

    /** Loads the map slot and all dependent sprites for a level. */
    public static final boolean loadStage(int stage) {

        // The parameter also becomes mode, which loadSpritesExtra reads to decide whether to load
        // the item sprites.
        mode = stage;

        // The previous map's sprites are freed first, so only the kinds of the new map get loaded.
        for(int i = 0; i < sprites.length; ++i) {
            if(sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }

        System.gc();

        // The steps run in order because loadSprites reads the entities that loadMap fills. Any
        // false result stops loading and is passed on.
        if(!loadMap(Platform.openStream(65552), mapSlot)) {
            return false;
        }
        if(!loadSprites(entities)) {
            return false;
        }
        if(!loadSpritesExtra()) {
            return false;
        }

        return true;
    }

    /** Loads the sprites of all entity kinds present on the map. */
    private static boolean loadSprites(int[] entities) {

        // A true result from advanceLoading stops loading, and the method then reports failure.
        if(DCWind.advanceLoading(25)) {
            return false;
        }

        for(int i = 0; i < entities.length; ++i) {
            int kind = (entities[i] >> 8) & 255;

            // An extra progress step halfway through the 100 records.
            if(i == entities.length >> 1 && DCWind.advanceLoading(30)) {
                return false;
            }

            // One sprite per distinct kind present. Kinds whose id is -1 have none.
            if(kind != 255 && sprites[kind] == null && spriteIds[kind] != -1) {
                short[] data = ResourceLoader.load(spriteIds[kind]);
                sprites[kind] = new ResourceLoader(data, true);
            }

        }

        if(DCWind.advanceLoading(35)) {
            return false;
        }

        // Shooters appear later from spawners, so their sprite is loaded even when none is on the
        // map yet.
        if(sprites[typeShooter] == null) {
            short[] data = ResourceLoader.load(spriteIds[typeShooter]);
            sprites[typeShooter] = new ResourceLoader(data, true);
        }

        if(DCWind.advanceLoading(40)) {
            return false;
        }

        return true;
    }

    /** Loads player, effect, enemy, item and HUD sprite sets for gameplay. */
    private static boolean loadSpritesExtra() {
        short[] data = null;

        if(DCWind.advanceLoading(45)) {
            return false;
        }

        // These sets stay loaded between stages until release clears playerSprites.
        if(playerSprites == null) {

            playerSprites = new ResourceLoader[playerImageIds.length];

            for(int i = 0; i < playerImageIds.length; ++i) {
                data = ResourceLoader.load(playerImageIds[i]);
                playerSprites[i] = new ResourceLoader(data, true);
            }

            flyerSprites = new ResourceLoader[flyerIds.length];
            for(int i = 0; i < flyerIds.length; ++i) {
                // All three flyers share the data of flyerIds[2], which is loaded once when i is
                // 0.
                if(i == 0) {
                    data = ResourceLoader.load(flyerIds[2]);
                }
                flyerSprites[i] = new ResourceLoader(data, false);
            }

            if(damageSprites == null) {
                damageSprites = new ResourceLoader[damageImageIds.length];
                for(int i = 0; i < damageImageIds.length; ++i) {
                    damageSprites[i] = new ResourceLoader(ResourceLoader.load(damageImageIds[i]), true);
                }
            }

            if(DCWind.advanceLoading(55)) {
                return false;
            }

            markerSprites = new ResourceLoader[guardIds.length];
            for(int i = 0; i < guardIds.length; ++i) {
                markerSprites[i] = new ResourceLoader(ResourceLoader.load(guardIds[i]), false);
            }

            effectSprites = new ResourceLoader[effectImageIds.length];
            for(int i = 0; i < effectImageIds.length; ++i) {
                effectSprites[i] = new ResourceLoader(ResourceLoader.load(effectImageIds[i]), true);
            }

            digitSprites = new ResourceLoader(ResourceLoader.load(65602), true);
        }

        if(DCWind.advanceLoading(60)) {
            return false;
        }

        if(DCWind.advanceLoading(75)) {
            return false;
        }

        if(DCWind.advanceLoading(85)) {
            return false;
        }

        if(enemySprites == null) {
            enemySprites = new ResourceLoader[4];

            enemySprites[0] = new ResourceLoader(ResourceLoader.load(65636), true);
            enemySprites[1] = new ResourceLoader(ResourceLoader.load(65639), true);
            enemySprites[2] = new ResourceLoader(ResourceLoader.load(65645), true);
            enemySprites[3] = new ResourceLoader(ResourceLoader.load(65642), true);
            aliveSprite = new ResourceLoader(ResourceLoader.load(65669), true);
            shadowSprite = new ResourceLoader(ResourceLoader.load(65671), true);
        }
        if(DCWind.advanceLoading(90)) {
            return false;
        }

        // Items and popups exist only in the timed mode.
        if(mode == 2 && itemSprites == null) {
            itemSprites = new ResourceLoader[5];

            itemSprites[0] = new ResourceLoader(ResourceLoader.load(65661), true);
            itemSprites[1] = new ResourceLoader(ResourceLoader.load(65665), true);
            itemSprites[2] = new ResourceLoader(ResourceLoader.load(65654), true);
            itemSprites[3] = new ResourceLoader(ResourceLoader.load(65663), true);
            itemSprites[4] = new ResourceLoader(ResourceLoader.load(65667), true);

            popupValues = new int[6];
            popupX = new int[6];
            popupY = new int[6];
            popupAge = new int[6];
            itemKinds = new byte[15];
            itemX = new byte[15];
            itemY = new byte[15];
            itemTimers = new int[15];
        }
        if(DCWind.advanceLoading(95)) {
            return false;
        }

        if(DCWind.advanceLoading(100)) {
            return false;
        }

        return true;
    }

    /** Loads localized strings, rank names, and the intro text lines. */
    public static void loadStrings() {
        // Twenty names, one per rankScores threshold.
        rankNames = new String[] {
                Platform.text(136),
                Platform.text(137),
                Platform.text(138),
                Platform.text(139),
                Platform.text(140),
                Platform.text(141),
                Platform.text(142),
                Platform.text(143),
                Platform.text(144),
                Platform.text(145),
                Platform.text(146),
                Platform.text(147),
                Platform.text(148),
                Platform.text(149),
                Platform.text(150),
                Platform.text(151),
                Platform.text(152),
                Platform.text(153),
                Platform.text(154),
                Platform.text(155)
        };

        messages = new String[4];
        messages[0] = Platform.text(160);
        messages[1] = Platform.text(161);
        messages[2] = Platform.text(162);
        messages[3] = Platform.text(163);

        // Lines are wrapped to the screen width minus 12 pixels.
        introLines = Menu.wrapText(Platform.text(135), Menu.lineWidths, Platform.getWidth() - 12);
    }

    /**
     * Resets player level, orientation, xp and trail.
     */
    private static final void resetPlayer() {
        // The player starts at level 1 with the pivot orbitRadius[1] pixels to its left. At angle
        // 0 cos is at its peak, so the first moveEntities places the player exactly on its start
        // point.
        level = 1;
        angle = 0;
        turnDir = 1;
        xp = 0;
        pivotX = playerX - (orbitRadius[level] << 8);
        pivotY = playerY;
        updateBounds();

        // The whole trail starts at the start point, so the first trail drawn is made of
        // zero-length lines.
        int i = 0;
        while(i < trail.length) {
            trail[i++] = playerX;
            trail[i++] = playerY;
        }
        // Centring the camera here frames the start point before the first update runs.
        centerCamera();
    }

    /**
     * Orders entity records: moving entities first, static ones after them sorted for drawing.
     */
    private static void sortEntities(int[] entities, int[] bounds) {
        // First pass, a bubble sort: a static record swaps backwards past free slots and moving
        // records, and past a static record in a lower row. Static records therefore end up last,
        // in ascending row order. That order lets drawEntities draw lower rows later and insert
        // the player at the right depth.
        int t;
        boolean sorted = false;

        while(!sorted) {
            sorted = true;
            for(int i = 0; i < entities.length - 1; ++i) {
                int kind1 = (entities[i] >> 8) & 0xff;

                if(kind1 == 255 || kind1 >= typeShooter) {
                    continue;
                }
                int kind2 = (entities[i + 1] >> 8) & 0xff;

                if(kind2 == 255 || kind2 >= typeShooter
                        || ((entities[i] >> 16) & 0xff) > ((entities[i + 1] >> 16) & 0xff)) {
                    sorted = false;
                    t = entities[i];
                    entities[i] = entities[i + 1];
                    entities[i + 1] = t;

                    // entityBounds moves together with entities, so each health word or area word
                    // stays with its record.
                    if(bounds != null) {
                        t = bounds[i];
                        bounds[i] = bounds[i + 1];
                        bounds[i + 1] = t;
                    }
                }
            }
        }

        // After the first pass every record from start onwards is static, so spriteSizes below is
        // indexed only by static kinds. With no static record, start stays at the array length and
        // the second pass is skipped.
        int start = entities.length;
        for(int i = 0; i < entities.length; ++i) {
            int kind = (entities[i] >> 8) & 0xff;

            if(kind < typeShooter) {
                start = i;
                break;
            }
        }

        // Second pass: for position i it looks for the first later record whose right column is at
        // or past x1, left column at most x1 + 100, top row at most y1 and bottom row at least y1
        // - 100. Such a record is swapped to i and the same position is checked again. i advances
        // only when no later record matches.
        int i = start;
        while(i < entities.length - 1) {
            int x1 = (entities[i] >> 24) & 0xff;
            int y1 = (entities[i] >> 16) & 0xff;
            int x2 = x1 + 100;
            int y2 = y1 - 100;

            for(int j = i + 1; j < entities.length; ++j) {

                int kind = (entities[j] >> 8) & 0xff;

                int e1 = (entities[j] >> 24) & 0xff;
                int e2 = (entities[j] >> 16) & 0xff;
                int d1 = e1 + (spriteSizes[kind << 1] - 1);
                int d2 = e2 - (spriteSizes[(kind << 1) + 1] - 1);

                boolean overlap = x2 >= e1 && x1 <= d1 && y1 >= d2 && y2 <= e2;

                if(overlap) {
                    t = entities[i];
                    entities[i] = entities[j];
                    entities[j] = t;

                    if(bounds != null) {
                        t = bounds[i];
                        bounds[i] = bounds[j];
                        bounds[j] = t;
                    }
                    break;
                }
                if(j == entities.length - 1) {
                    ++i;
                }
            }
        }
    }

    /**
     * Advances to the next stage, cycling through the later map slots.
     */
    public static final void nextTimedStage() {
        stageIndex++;
        int slotIndex = stageIndex;
        if(stageIndex >= timedSlots.length) {
            // Past the end only slots 2–4 repeat. Stage 5 maps to slot 2, stage 7 to slot 4.
            slotIndex = ((stageIndex - 2) % (timedSlots.length - 2)) + 2;
        }
        mapSlot = timedSlots[slotIndex];
    }

    /**
     * Advances to the next regular stage and selects its map slot.
     */
    public static final void nextStage() {
        // Regular stages take their map slot directly from stageSlots at the new index.
        stageIndex++;
        mapSlot = stageSlots[stageIndex];
    }

    /** Renders the current gameplay scene and HUD overlays. */
    public static final void paint(Graphics graphics) {

        // During the intro only the panel and the scrolling text are drawn. drawScrollingText
        // returns the new scroll position.
        if(phase == 7) {
            graphics.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
            Menu.fillPanel(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 8088898, 12695675, 4);
            introPosition = DCWind.drawScrollingText(graphics, introLines, introPosition);
            return;
        }

        // The draw order sets the depth: map, items and ground marks, trail, entities with the
        // player inserted, then wave, popups and enemies on top. The HUD and pointer are left out
        // while the stage-end dialog is shown.
        drawMap(graphics);

        drawItems(graphics);

        drawTrail(graphics);

        drawEntities(entities, graphics, true);

        drawEnemies(graphics);

        if(phase != 6) {
            drawHud(graphics);
            drawPointer(graphics);
        }

    }

    /**
     * Draws the fading trail sampled behind the active player.
     */
    private static final void drawTrail(Graphics graphics) {
        // Drawing starts at trailHead, the oldest sample, and joins the 25 samples with 24 lines.
        // The colour runs from (191, 189, 114) at the oldest to (255, 255, 255) at i = 23, where
        // 64 * 23 / 23 adds the full 64.
        int tail = trailHead;
        int x1 = (trail[tail++] >> 8) - camX;
        int y1 = (trail[tail++] >> 8) - camY;
        tail %= trail.length;
        for(int i = 0, last = (trail.length >> 1) - 1; i < (trail.length >> 1) - 1; ++i) {
            int x = x1;
            int y = y1;
            x1 = (trail[tail++] >> 8) - camX;
            y1 = (trail[tail++] >> 8) - camY;
            tail %= trail.length;
            graphics.setColor(191 + (64 * i) / (last - 1), 189 + (66 * i) / (last - 1), 114 + (141 * i) / (last - 1));
            graphics.drawLine(x, y, x1, y1);
        }
    }

    /**
     * Draws the entities in order, inserting the player where it belongs in depth.
     */
    private static void drawEntities(int[] entities, Graphics graphics, boolean clip) {
        int playerDrawn = 0;

        int playerScreenY = (playerY >> 8) - camY;

        for(int i = 0; i < entities.length; ++i) {
            int entry = entities[i];
            int kind = (entry >> 8) & 0xff;

            // Free slots and kind 0 draw nothing.
            if(kind == 255 || kind < tileFloor) {
                continue;
            }

            // x is the left edge of the anchor tile and y the bottom edge of its row, because
            // footprints grow upwards from the anchor.
            int x = ((entry >> 24) & 0xff) * 12 - camX;
            int y = ((entry >> 16) & 0xff) * 12 + 12 - camY;

            if(kind == typeShooter || kind == typeHunter) {
                int range = 1000;
                int countdown = shooterStepTimer;
                if(kind == typeHunter) {
                    range = 4000;
                    countdown = hunterStepTimer;
                }
                // A moving entity slides up to 12 pixels towards its next tile as its step time
                // runs down. A shooter with 250 ms left is 12 * 750 / 1000 = 9 pixels along.
                int progress = 12 * (range - countdown) / range;
                switch((entry >> 0) & 0xff) {
                case 0:
                    y -= progress;
                    break;
                case 1:
                    y += progress;
                    break;
                case 2:
                    x -= progress;
                    break;
                case 3:
                    x += progress;
                    break;
                }
            }

            // Moving sprites are placed at the centre of their tile.
            if(kind >= typeShooter) {
                x += 6;
                y -= 6;
            } else {
                int top = y - spriteSizes[kind * 2 + 1] * 12;
                // The player is drawn just before the first static entity whose top edge is lower
                // on screen than the player. That entity and every later one cover the player.
                if(clip && playerDrawn == 0 && playerScreenY < top) {
                    drawSprites(graphics, true);
                    playerDrawn = 1;
                }
            }

            ResourceLoader sprite = sprites[kind];
            int bounds = entityBounds[i];
            int spriteWidth = sprite.width();
            int spriteHeight = sprite.height();
            int screenX = x - sprite.originX();
            int screenY = y - sprite.originY();
            // Sprites wholly off screen are skipped.
            boolean visible = screenX + spriteWidth - 1 >= 0 && screenX < viewWidth &&
                              screenY + spriteHeight - 1 >= 0 && screenY < viewHeight;

            if(!visible) {
                continue;
            }

            if(kind == typeShooter || kind == typeHunter) {
                sprite.setFrame((entry >> 0) & 0xff);
            }
            sprite.draw(graphics, x, y);

            if(mode != 1 && kind < typeShooter) {
                // Damage overlay chosen by the remaining health
                int detailCount = damageSprites.length + 2;
                // With damageSprites.length + 2 = 4 bands, the frame is 4 * lost / max - 2. At 120
                // max health, 50 left gives frame 0, 100 left gives -2 and no overlay, and 0 left
                // gives 2, clamped to the last frame, 1. The overlay is stamped on every tile of
                // the footprint.
                int health = (bounds >> 8) & 0xff;
                int healthMax = spriteRanges[spriteKinds[kind]];
                int detailFrame = detailCount * (healthMax - health) / healthMax - 2;

                if(detailFrame >= damageSprites.length) {
                    detailFrame = damageSprites.length - 1;
                }

                if(detailFrame >= 0) {
                    int cols = spriteSizes[kind * 2 + 0];
                    int rows = spriteSizes[kind * 2 + 1];
                    for(int row = 0; row < rows; ++row) {
                        for(int col = 0; col < cols; ++col) {
                            damageSprites[detailFrame].draw(graphics, x + col * 12, y - row * 12);
                        }
                    }
                }
            }
        }

        // If no static entity was drawn in front, the player's back pass is drawn after all
        // entities. The front pass always comes last.
        if(clip) {
            if(playerDrawn == 0) {
                drawSprites(graphics, true);
            }
            drawSprites(graphics, false);
        }
    }

    /**
     * Draws the player body segments, orbiting items and effects; the first pass draws the
     * parts behind the entities, the second the parts in front of them.
     */
    private static final void drawSprites(Graphics graphics, boolean flag) {

        int index1 = level >> 1;

        // The marker belongs to the back pass, behind the entities drawn after it.
        if(flag && !markerSprites[0].isFinished()) {
            int mx = markerX - camX;
            int my = markerY - camY;
            markerSprites[0].draw(graphics, mx, my);
        }

        // Effects are drawn in the front pass. The swing rises from 0 to 3000 and back as life
        // runs from 0 to 3000 ms, peaking at 1500 ms, where the radius equals the segment's width.
        // At the starting life of 2571 ms it is 858, about 29 % of the width.
        if(!flag) {

            for(int i = 0; i < effectSlots.length / 3; ++i) {
                int life = effectSlots[i * 3 + 1];
                if(life > 0) {
                    int effectAngle = effectSlots[i * 3 + 0];
                    int swing = Math.abs(Math.abs(life - 1500) - 1500) << 1;
                    int radius = (swing * playerSprites[index1].width()) / 3000;
                    int type = effectSlots[i * 3 + 2];
                    int ex = playerX + ((radius * cos(effectAngle >> 8)) >> 8);
                    int ey = playerY + ((radius * sin(effectAngle >> 8)) >> 8);
                    int sx = (ex >> 8) - camX;
                    int sy = (ey >> 8) - camY;

                    if(type <= 0) {
                        // Types of 0 and below use effectSprites, which has only index 0.
                        effectSprites[-type].draw(graphics, sx, sy);
                    } else {
                        sprites[type].draw(graphics, sx, sy);
                    }
                }
            }
        }

        int x = (playerX >> 8) - camX;
        int y = (playerY >> 8) - camY;
        // The segments follow the trail backwards from the newest sample. Each is placed between
        // two consecutive samples at sweep / sweepDuration, the share of the current interval
        // still to run.
        int trailIndex = trailHead - 2;
        int sweep = trailTimer;

        if(trailIndex < 0) {
            trailIndex = trail.length - 2;
        }
        int headX = trail[trailIndex];
        int headY = trail[trailIndex + 1];
        trailIndex -= 2;

        // Orbs are drawn only in the back pass and only in mode 2. One orb sits at offset 0, and
        // two or three are spread about half or a third of a turn apart. Each is about 21 pixels
        // out, 30 * 12 / 17 of the 65536 table scale. A second sprite trails 10 steps behind each
        // orb. updateStage runs collisions at the same points.
        if(flag && mode == 2 && powerLevel > 0) {
            int offset = 0;
            for(int i = 0; i < powerLevel; ++i) {
                if(powerLevel == 2) {
                    offset += 128;
                }
                if(powerLevel == 3) {
                    offset += 85;
                }
                int step = (powerPhase + offset) % 255;
                int d1 = x + ((cos(step) * 30 * 12 / 17) >> 16);
                int d2 = y + ((sin(step) * 30 * 12 / 17) >> 16);
                playerSprites[0].draw(graphics, d1, d2);

                int step2 = (step - 10) % 255;
                d1 = x + ((cos(step2) * 30 * 12 / 17) >> 16);
                d2 = y + ((sin(step2) * 30 * 12 / 17) >> 16);
                playerSprites[1].draw(graphics, d1, d2);
            }
        }

        for(int segment = 0; segment <= index1; ++segment) {
            // The back pass draws segments 0 and 1 and then stops. The front pass draws only
            // segments above 1. While the alarm runs, the body appears only when alarmFlip is 1,
            // so it blinks.
            if((flag || segment > 1) && (alarmTimer <= 0 || alarmFlip == 1)) {
                playerSprites[segment].draw(graphics, x, y);
            }

            if(flag && segment == 1) {
                break;
            }
            if(trailIndex < 0) {
                trailIndex = trail.length - 2;
            }
            int oldX = headX;
            int oldY = headY;
            headX = trail[trailIndex];
            headY = trail[trailIndex + 1];
            trailIndex -= 2;

            int wobbleX = 0;
            int wobbleY = 0;
            // From level 4 upwards the segments wobble, more at higher levels and more for
            // segments further back.
            int amplitude = level - 3;
            if(amplitude > 0) {
                wobbleX = (sin((frameTicks >> 2) + (segment << 4)) * segment >> 15) * amplitude >> 2;
                wobbleY = (sin((frameTicks >> 2) + (segment << 3)) * segment >> 16) * amplitude >> 2;
            }

            x = (oldX + (headX - oldX) * sweep / sweepDuration >> 8) - camX - wobbleX;
            y = (oldY + (headY - oldY) * sweep / sweepDuration >> 8) - camY - wobbleY;
        }

        // Flyers are drawn in the front pass at the centre of their target tile.
        if(!flag) {
            for(int i = 0; i < flyerSprites.length; ++i) {
                if(!flyerSprites[i].isFinished()) {
                    x = dropTargets[i * 2 + 0] * 12 + 6 - camX;
                    y = dropTargets[i * 2 + 1] * 12 + 6 - camY;
                    flyerSprites[i].draw(graphics, x, y);
                }
            }
        }
    }

    /** Draws the timer, the score and the combo bar. */
    private static final void drawHud(Graphics graphics) {
        // Seconds round up, so 1500 ms shows as 2 and the display reads 0 only when no time is
        // left.
        if(mode != 3) {
            drawTimer(graphics, (timeLeft + 999) / 1000);
        }

        if(mode == 2) {
            int gap = digitSprites.width();
            drawNumber(graphics, totalScore, viewWidth - gap - 4, gap, digitSprites);

            // The combo bar appears from a combo of 2. Its colour changes at random each frame,
            // and its fill is comboTimer / comboMax of the width.
            if(comboCount >= 2) {
                int[] comboColors = new int[] {
                        14800161,
                        5693729,
                        2220466,
                        14754133,
                        14770209
                };
                int comboTone = comboColors[randomInt(comboColors.length)];

                int barW = viewWidth * 3 / 5;
                int barH = Math.max(viewHeight >> 5, 4);
                int barX = ((viewWidth - barW) >> 1) - digitSprites.width();
                int barY = viewHeight - Math.max(viewHeight >> 4, 6);
                graphics.setColor(0);
                graphics.fillRect(barX, barY, barW, barH);
                graphics.setColor(comboTone);
                graphics.fillRect(barX + 1, barY + 1, (barW - 2) * comboTimer / comboMax, barH - 2);

                int numX = barX + (barW + 2);
                digitSprites.setFrame(14);
                digitSprites.draw(graphics, numX, barY);

                numX += digitSprites.width();

                // drawNumber right-aligns at x, so x moves 4 pixels right per extra digit to keep
                // the number's left edge just after the icon.
                int n = comboCount;
                while(n >= 10) {
                    n /= 10;
                    numX += 4;
                }
                drawNumber(graphics, comboCount, numX, barY, digitSprites);
            }
        }
    }

    /** Draws the remaining time as minutes and seconds, blinking in the last ten seconds. */
    private static void drawTimer(Graphics graphics, int seconds) {
        // In the last 10 seconds the timer is hidden whenever timeLeft % 200 exceeds 100, so it
        // blinks every 100 ms. Minutes and seconds are each two digits 4 pixels apart, with frame
        // 12 between them.
        if(seconds <= 10 && timeLeft % 200 > 100) {
            return;
        }

        int minutes = seconds / 60;
        int secs = seconds % 60;
        int x = digitSprites.width();
        int y = x;

        digitSprites.setFrame(13);
        digitSprites.draw(graphics, x, y);
        x += digitSprites.width();

        digitSprites.setFrame((minutes / 10) % 10);
        digitSprites.draw(graphics, x, y);
        x += 4;
        digitSprites.setFrame(minutes % 10);
        digitSprites.draw(graphics, x, y);
        x += 4;
        digitSprites.setFrame(12);
        digitSprites.draw(graphics, x, y);
        x += 4;
        digitSprites.setFrame((secs / 10) % 10);
        digitSprites.draw(graphics, x, y);
        x += 4;
        digitSprites.setFrame(secs % 10);
        digitSprites.draw(graphics, x, y);
    }

    /** Draws a number right-aligned at x, one digit frame per decimal place. */
    private static void drawNumber(Graphics graphics, int n, int x, int y, ResourceLoader si) {

        // Higher digits are drawn by recursion 4 pixels further left, so 305 draws 3 at x - 8, 0
        // at x - 4 and 5 at x. Zero draws a single 0.
        int top = n / 10;
        int bottom = n % 10;

        if(top > 0) drawNumber(graphics, top, x - 4, y, si);

        si.setFrame(bottom);
        si.draw(graphics, x, y);
    }

    /**
     * Clears pending keys and re-registers the keys of the timed mode.
     */
    public static final void pollKeys() {
        // Timed play shows soft key 9 and the intro soft key 14. The other modes get no soft keys.
        Platform.clearSoftKeys();
        if(mode == 2) {
            if(phase == 7) {
                Platform.showSoftKey(14, 0);
                return;
            }
            Platform.showSoftKey(9, 0);
        }
    }

    /**
     * Reads the current tile index at the given grid coordinates.
     *
     * @return the tile id at (x|y), or -1 when out of bounds.
     */
    private static int tileAt(int x, int y) {
        if(x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        return mapData[(y * mapWidth) + x] & 0xff;
    }

    /** Reads the map of the given slot, its entities and builds the tile atlas. */
    private static boolean loadMap(DataInputStream stream, int slot) {
        try {

            byte[] tiles = new byte[bufferLength];

            mapData = null;
            System.gc();

            // Header: one byte, then a table of 4-byte offsets. The slot's entry is read, and that
            // many bytes are skipped from just after it to reach the map.
            stream.read();
            stream.skip(slot << 2);
            stream.skip(stream.readInt());

            mapWidth = stream.read();
            mapHeight = stream.read();

            // A map narrower or lower than the screen plus one tile is centred inside a larger map
            // filled with tile 1. Every coordinate read afterwards is shifted by the same offsets.
            // A 176-pixel screen needs 15 columns, so an 11-column map gets offsetX 2.
            int minWidth = Platform.getWidth() / 12 + 1;
            int minHeight = Platform.getHeight() / 12 + 1;
            int rawWidth = mapWidth;
            int rawHeight = mapHeight;
            int offsetX = 0;
            int offsetY = 0;
            boolean pad = false;

            if(mapWidth < minWidth) {
                offsetX = (minWidth - mapWidth) >> 1;
                mapWidth = minWidth;
                pad = true;
            }
            if(mapHeight < minHeight) {
                offsetY = (minHeight - mapHeight) >> 1;
                mapHeight = minHeight;
                pad = true;
            }

            int count = mapWidth * mapHeight;
            mapData = new byte[count];

            if(pad) {
                for(int i = 0; i < mapData.length; ++i) {
                    mapData[i] = 1;
                }

                for(int y = 0; y < rawHeight; ++y) {
                    for(int x = 0; x < rawWidth; ++x) {
                        mapData[((y + offsetY) * mapWidth) + (x + offsetX)] = stream.readByte();
                    }
                }

            } else {
                stream.readFully(mapData, 0, count);
            }

            short limit = stream.readShort();

            entityCount = 0;
            killGoal = 0;
            // Every slot starts free.
            for(int i = 0; i < 100; ++i) {
                entities[i] = 255 << 8;
            }
            spawnerCount = 0;

            if(DCWind.advanceLoading(5)) {
                return false;
            }

            for(int i = 0; i < limit; ++i) {

                int kind = stream.read();

                // The start record lists the map's tile types and the player's start tile.
                if(kind == tileStart) {

                    spriteTypeCount = stream.read();

                    for(int x = 0; x < spriteTypeCount; x++) {
                        tiles[x] = (byte) stream.read();
                    }

                    // The player starts at the top-left corner of its start tile, in 8.8 pixels.
                    playerX = ((stream.readUnsignedByte() + offsetX) * 12) << 8;
                    playerY = ((stream.readUnsignedByte() + offsetY) * 12) << 8;

                } else if(kind == typeShooter) {

                    // A spawner record has x, y and chance bytes.
                    int value = (stream.readUnsignedByte() + offsetX) << 24
                            | (stream.readUnsignedByte() + offsetY) << 16
                            | (stream.readUnsignedByte() << 0);
                    spawners[spawnerCount] = value;
                    ++spawnerCount;

                } else if(kind == typeHunter) {

                    // A hunter group gives its area and a member count. Each member starts on a
                    // random tile in the area, so dx and dy must be positive for randomInt. All
                    // members share the same area word.
                    int x = stream.readUnsignedByte() + offsetX;
                    int y = stream.readUnsignedByte() + offsetY;
                    int dx = stream.readUnsignedByte();
                    int dy = stream.readUnsignedByte();
                    int n = stream.readUnsignedByte();

                    for(int k = 0; k < n; ++k) {
                        int nextX = x + randomInt(dx);
                        int nextY = y + randomInt(dy);
                        entityBounds[entityCount] = x << 24 | y << 16
                                | dx << 8 | dy << 0;
                        entities[entityCount] = nextX << 24 | nextY << 16
                                | kind << 8 | chooseMove(nextX, nextY, entityCount) << 0;
                        ++entityCount;
                    }

                } else {

                    // Every other kind becomes one static entity with full health and counts
                    // towards killGoal.
                    int sx = stream.readUnsignedByte() + offsetX;
                    int sy = stream.readUnsignedByte() + offsetY;
                    entities[entityCount] = sx << 24 | sy << 16 | kind << 8
                            | (spriteStats[kind][0] << 0);
                    entityBounds[entityCount] = spriteRanges[spriteKinds[kind]] << 8
                            | (spriteDelays[spriteKinds[kind]] << 0);
                    ++entityCount;

                    ++killGoal;
                }
            }

            stream.close();

            if(DCWind.advanceLoading(10)) {
                return false;
            }

            // Each listed type's image is drawn at the next free atlas row and takes height / 12
            // rows.
            Graphics graphics = tileSheet.getGraphics();

            int row = 0;
            for(int i = 0; i < spriteTypeCount; ++i) {
                byte type = tiles[i];

                stripStart[row] = type;
                Image image = Platform.loadImage(tileImageIds[type]);

                stripHeights[type] = image.getHeight() / 12;
                graphics.drawImage(image, 0, row * 12, Graphics.TOP | Graphics.LEFT);

                for(int h = 1; h < stripHeights[type]; ++h) {
                    stripStart[row + h] = 256;
                }

                row += stripHeights[type];
            }

            // Old exit codes are cleared because the new ones are ORed in.
            for(int i = 0; i < tileBits.length; i++) {
                tileBits[i] = 0;
            }

            int counter = 0;

            if(DCWind.advanceLoading(15)) {
                return false;
            }

            // Tiles are numbered in atlas order, six per strip. base is the type's first atlas
            // index, and frameOffsets are relative to it, so with a one-strip first type the
            // second type's tiles start at 6.
            for(int i = 0; i < spriteTypeCount; ++i) {
                byte type = tiles[i];

                int strips = stripHeights[type];
                int[] kindFrames = frameKeys[type];
                int firstKey = -1;

                if(kindFrames.length > 0) {
                    firstKey = kindFrames[0];
                }
                byte[] offsets = frameOffsets[type];
                int base = counter;
                int fl = 1;

                for(int j = 0; j < strips * 6; ++j) {

                    int code = 0;

                    if(firstKey >= 0 && j >= firstKey && fl < kindFrames.length) {
                        code = kindFrames[fl++];
                    }
                    tileBits[counter >> 3] = tileBits[counter >> 3] | (code << ((counter % 8) << 2));

                    byte off = offsets[j];
                    int flags = 0;
                    if(off < 0) {
                        flags = 1;
                    }
                    int id = (base + Math.abs(off)) | (type << 8) | (flags << 12);
                    tileFlags[counter] = (short) id;
                    ++counter;
                }
            }

            // Returns true unless the last progress step stops loading.
            if(!DCWind.advanceLoading(20)) {
                return true;
            }
            return false;

        } catch(IOException e) {
            return false;
        }
    }

    /** Creates the wrap-around map view cache covering the screen. */
    private static void createMapCache(int width, int height) {

        // One spare column, plus another when the width is not a multiple of 12. A 176-pixel
        // screen gives 14 + 1 + 1 = 16 columns, 192 pixels. Only the first call allocates, so
        // later calls keep that size.
        if(mapCache == null) {
            chunkCols = (width / 12) + 1;

            if(width % 12 != 0) {
                chunkCols++;
            }
            chunkRows = (height / 12) + 1;

            if(height % 12 != 0) {
                chunkRows++;
            }
            mapCache = Image.createImage(chunkCols * 12, chunkRows * 12);
        }
    }

    /**
     * Writes the cell and, if it lies inside the cached window, redraws it at its wrapped slot ((x
     * % chunkCols) * 12, (y % chunkRows) * 12). In a 72-pixel sheet, tile t starts at t * 12 % 72
     * across and t * 12 / 72 rows down, so tile 8 is at (24, 12).
     */
    private static void setTile(int x, int y, byte tile) {
        mapData[x + (y * mapWidth)] = tile;
        if(x >= chunkX && x < chunkX + chunkCols && y >= chunkY && y < chunkY + chunkRows) {
            int drawX = (x % chunkCols) * 12;
            int drawY = (y % chunkRows) * 12;
            Graphics graphics = mapCache.getGraphics();
            graphics.setClip(drawX, drawY, 12, 12);
            int ti = (tile & 0xff) * 12;
            int tx = drawX - ti % tileSheet.getWidth();
            int ty = drawY - ti / tileSheet.getWidth() * 12;
            graphics.drawImage(tileSheet, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The clip covers the whole view, because setTile and drawTileBlock leave the clip set to one
     * tile.
     */
    private static void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawMapView(graphics, 0, 0, viewWidth, viewHeight, camX, camY);
    }

    /**
     * The cache is a wrap-around window where map tile (c, r) always sits at slot (c % chunkCols,
     * r % chunkRows). Scrolling therefore redraws only newly exposed tiles, and the cache is drawn
     * in four copies to join at the wrap.
     */
    private static final void drawMapView(Graphics graphics, int screenX, int screenY,
                                          int screenWidth, int screenHeight, int worldX, int worldY) {
        int dc;
        int dr;
        int px;
        int py;
        int m;
        if(worldX < 0) {
            worldX = 0;
        } else {
            int maxX = (mapWidth * 12) - screenWidth;
            if(worldX > maxX) {
                worldX = maxX;
            }
        }
        if(worldY < 0) {
            worldY = 0;
        } else {
            int maxY = (mapHeight * 12) - screenHeight;
            if(worldY > maxY) {
                worldY = maxY;
            }
        }
        int worldCol = worldX / 12;
        int worldRow = worldY / 12;
        int modX = worldX - worldCol * 12;
        int modY = worldY - worldRow * 12;
        dc = worldCol - chunkX;
        dr = worldRow - chunkY;
        // A jump of more than one tile on either axis, or a chunkX of -1, redraws the whole cache
        // in four blocks split at the wrap column and row.
        if(chunkX == -1 || dc > 1 || dc < -1 || dr > 1 || dr < -1) {
            Graphics back = mapCache.getGraphics();
            int startX = worldX - modX;
            int startY = worldY - modY;
            px = startX % mapCache.getWidth();
            py = startY % mapCache.getHeight();
            int leftColumns = worldCol % chunkCols;
            int topRows = worldRow % chunkRows;
            int rightColumns = chunkCols - leftColumns;
            int bottomRows = chunkRows - topRows;
            drawTileBlock(back, px, py, worldCol, worldRow, rightColumns, bottomRows);
            drawTileBlock(back, px, py - topRows * 12, worldCol, worldRow + bottomRows, rightColumns, topRows);
            drawTileBlock(back, px - leftColumns * 12, py, worldCol + rightColumns, worldRow, leftColumns, bottomRows);
            drawTileBlock(back, px - leftColumns * 12, py - topRows * 12, worldCol + rightColumns, worldRow + bottomRows, leftColumns, topRows);
        } else {
            if(dc != 0 || dr != 0) {
                // Scrolled by one tile: redraw only the newly exposed column and row
                Graphics back = mapCache.getGraphics();
                // rowOffset holds the column to redraw: 0 after scrolling left, the last one after
                // scrolling right. columnOffset holds the row in the same way. A value of -1 means
                // nothing to redraw on that axis.
                int columnOffset = -1;
                int rowOffset = -1;
                if(worldCol < chunkX) {
                    rowOffset = 0;
                } else if(worldCol > chunkX) {
                    rowOffset = chunkCols - 1;
                }
                if(worldRow < chunkY) {
                    columnOffset = 0;
                } else if(worldRow > chunkY) {
                    columnOffset = chunkRows - 1;
                }
                if(rowOffset != -1) {
                    int column = (worldCol + rowOffset) % mapWidth;
                    px = worldX - modX + rowOffset * 12;
                    py = worldY - modY;
                    int startX = px % mapCache.getWidth();
                    int startY = py % mapCache.getHeight();
                    int index = column + (worldRow * mapWidth);
                    int viewRows = chunkRows;
                    // After the map's last row, the index wraps to the top of the same column.
                    if(worldRow + viewRows > mapHeight) {
                        viewRows = mapHeight - worldRow;
                    }
                    py = startY;
                    for(int row2 = 0; row2 < chunkRows; ++row2) {
                        back.setClip(startX, py, 12, 12);
                        m = (mapData[index] & 0xff) * 12;
                        int sx = m / tileSheet.getWidth();
                        int dx = startX - m + sx * tileSheet.getWidth();
                        int dy = py - sx * 12;
                        back.drawImage(tileSheet, dx, dy, Graphics.TOP | Graphics.LEFT);
                        index += mapWidth;
                        py += 12;
                        if(py >= mapCache.getHeight()) {
                            py = 0;
                        }
                        if(row2 == viewRows - 1) {
                            index %= mapWidth;
                        }
                    }
                }
                // Same update for a newly exposed row, wrapping the index back by one map row once
                // it passes the map's last column.
                if(columnOffset != -1) {
                    int row = (worldRow + columnOffset) % mapHeight;
                    px = worldX - modX;
                    py = worldY - modY + columnOffset * 12;
                    int startX = px % mapCache.getWidth();
                    int startY = py % mapCache.getHeight();
                    int index = worldCol + (row * mapWidth);
                    int viewColumns = chunkCols;
                    if(worldCol + viewColumns > mapWidth) {
                        viewColumns = mapWidth - worldCol;
                    }
                    px = startX;
                    for(int column2 = 0; column2 < chunkCols; ++column2) {
                        m = (mapData[index] & 0xff) * 12;
                        back.setClip(px, startY, 12, 12);
                        int sx = m / tileSheet.getWidth();
                        int dx = px - m + sx * tileSheet.getWidth();
                        back.drawImage(tileSheet, dx, startY - sx * 12, Graphics.TOP | Graphics.LEFT);
                        ++index;
                        px += 12;
                        if(px >= mapCache.getWidth()) {
                            px = 0;
                        }
                        if(column2 == viewColumns - 1) {
                            index -= mapWidth;
                        }
                    }
                }
            }
        }
        // The window is recorded so the next call can tell how far it scrolled.
        chunkX = worldCol;
        chunkY = worldRow;
        px = worldX - modX;
        py = worldY - modY;
        int startX = px % mapCache.getWidth();
        int startY = py % mapCache.getHeight();
        // Shifts the cache so the tile under worldX lands at screenX minus the sub-tile offset.
        // For worldX 130 and a 192-pixel cache, modX 10 and startX 120 give px -130, and the
        // second copy at 62 covers the rest of the screen.
        px = screenX - modX - startX;
        py = screenY - modY - startY;
        graphics.drawImage(mapCache, px, py, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapCache, px, py + mapCache.getHeight(), Graphics.TOP | Graphics.LEFT);
        int viewPx = px + mapCache.getWidth();
        graphics.drawImage(mapCache, viewPx, py, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapCache, viewPx, py + mapCache.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawTileBlock(Graphics graphics, int renderX, int renderY,
                                             int tileX, int tileY, int widthTiles, int heightTiles) {
        int tx;
        int ty;
        int m;
        int sx;
        int dx;
        int dy;
        // A block that would run past the map edge loses one tile on that axis.
        if(tileX + widthTiles > mapWidth) {
            --widthTiles;
        }
        if(tileY + heightTiles > mapHeight) {
            --heightTiles;
        }
        dy = renderY;
        int index = tileX + (tileY * mapWidth);
        for(int y = 0; y < heightTiles; ++y) {
            dx = renderX;
            int offset = index;
            for(int x = 0; x < widthTiles; ++x) {
                m = (mapData[offset] & 0xff) * 12;
                sx = m / tileSheet.getWidth();
                graphics.setClip(dx, dy, 12, 12);
                tx = dx - (m - sx * tileSheet.getWidth());
                ty = dy - sx * 12;
                graphics.drawImage(tileSheet, tx, ty, Graphics.TOP | Graphics.LEFT);
                dx += 12;
                ++offset;
            }
            dy += 12;
            index += mapWidth;
        }
    }

    /**
     * Draws an arrow at the screen edge pointing to the nearest target entity.
     */
    private static final void drawPointer(Graphics graphics) {

        // The pointer appears in mode 2 or when a highlight kind is set.
        if(mode != 2 && highlightType == 0) {
            return;
        }
        int best = 999999;
        int bestIdx = -1;
        int px = playerX >> 8;
        int py = playerY >> 8;
        // The nearest static target is found by approximate distance from the player to the
        // record's anchor tile corner. In mode 2 any static kind counts; elsewhere only
        // highlightType does.
        for(int scan = 0; scan < entities.length; ++scan) {

            int kind = (entities[scan] >> 8) & 0xff;

            if(kind == 255 || kind >= typeShooter || !(mode == 2 || kind == highlightType)) {
                continue;
            }

            int tx = ((entities[scan] >> 24) & 0xff) * 12 - px;
            int ty = ((entities[scan] >> 16) & 0xff) * 12 - py;

            int dist = approxDist(tx, ty);

            if(dist < best) {

                bestIdx = scan;
                best = dist;
            }
        }

        int targetX = px + 2;
        int targetY = py + 2;
        if(bestIdx != -1) {
            int kind = (entities[bestIdx] >> 8) & 0xff;
            int targetWidth = spriteSizes[kind * 2 + 0] * 12;
            int targetHeight = spriteSizes[kind * 2 + 1] * 12;
            targetX = ((entities[bestIdx] >> 24) & 0xff) * 12 + (targetWidth >> 1);
            targetY = ((entities[bestIdx] >> 16) & 0xff) * 12 + (targetHeight >> 1);
        }

        boolean offScreen = false;
        int dx = targetX - px;
        int dy = targetY - py;

        int vtx = (targetX - camX);
        int vty = (targetY - camY);
        int vpx = (playerX >> 8) - camX;
        int vpy = (playerY >> 8) - camY;

        // The target is projected onto the screen edge along the line from the player, using the
        // axis with the larger distance. offScreen records whether that clipping happened.
        if(Math.abs(dx) >= Math.abs(dy)) { // projecting x

            if(dx != 0) {

                if(vtx < 0) {
                    vty = vpy - ((vpx) * (vty - vpy) / (vtx - vpx));
                    vtx = 0;
                    offScreen = true;
                }

                if(vtx > viewWidth) {
                    vty = vpy + (((viewWidth - vpx) * (vty - vpy)) / (vtx - vpx));
                    vtx = viewWidth;
                    offScreen = true;
                }
            }
        } else { // projecting y

            if(dy != 0) {

                if(vty < 0) {
                    vtx = vpx - vpy * (vtx - vpx) / (vty - vpy);
                    vty = 0;
                    offScreen = true;
                }

                if(vty > viewHeight) {
                    vtx = vpx + ((viewHeight - vpy) * (vtx - vpx) / (vty - vpy));
                    vty = viewHeight;
                    offScreen = true;
                }
            }
        }

        int ox = Math.max(0, Math.min(vtx, viewWidth));
        int oy = Math.max(0, Math.min(vty, viewHeight));

        if(offScreen) {

            // The arrow's tip is at the edge point (ox, oy). Its back corners are 18 pixels back
            // along the direction and 9 pixels to each side, and the notch is 12 pixels back. dist
            // is non-zero here, because a clipped target cannot coincide with the player.
            int size = 9;
            int dist = approxDist(dx, dy);

            int perpX = dy;
            int perpY = -dx;

            int x1 = ox - (dx * 2 * size / dist) - (perpX * size / dist);
            int y1 = oy - (dy * 2 * size / dist) - (perpY * size / dist);

            int x2 = ox - (dx * 12 / dist);
            int y2 = oy - (dy * 12 / dist);

            int x3 = ox - (dx * 2 * size / dist) + (perpX * size / dist);
            int y3 = oy - (dy * 2 * size / dist) + (perpY * size / dist);

            graphics.setColor(16774656);
            DCWind.fillTriangle(graphics, ox, oy, x1, y1, x2, y2, viewHeight, viewWidth, 0);

            graphics.setColor(16774656);
            DCWind.fillTriangle(graphics, ox, oy, x3, y3, x2, y2, viewHeight, viewWidth, 0);

            graphics.setColor(6161926);
            graphics.drawLine(ox, oy, x1, y1);
            graphics.drawLine(x2, y2, x1, y1);
            graphics.drawLine(x2, y2, x3, y3);
            graphics.drawLine(ox, oy, x3, y3);
        }
    }

    /** Shows a hint dialog and marks it as shown. */
    private static void showHint(int hint, int text1, int text2, ResourceLoader icon, int text3) {
        // Setting hintShown keeps this hint from being offered again, and overlayShown makes play
        // wait for the dismissal.
        DCWind.showDialog(text1, text2, icon, text3, 0);
        hintShown[hint] = true;
        overlayShown = true;
    }

    private static void openMenu() {
        phase = 2;
    }

    /** Sets the entity kind the pointer leads to outside the timed mode. */
    public static void setHighlight(int kind) {
        highlightType = kind;
    }

    /** Builds a compact integer sine lookup table and seeds the random generator. */
    public static void initSine() {
        // A rotation recurrence: each step turns (s, c) by 804 / 32768, about 2π / 256, so 128
        // steps cover half a turn from s = 0 and c = 32768. Doubling s gives peaks of 65536, and
        // the second half is the first half negated.
        int s = 0, c = 0x8000;
        sineTable = new int[256];
        for(int i = 0; i < 128; i++) {
            sineTable[i] = s << 1;
            c -= (s * 804) >> 15;
            s += (c * 804) >> 15;
        }
        for(int i = 128; i < 256; i++) {
            sineTable[i] = -sineTable[i - 128];
        }
        rng = new Random(System.currentTimeMillis());
    }

    /**
     * Returns max + min * 53 / 128, about 0.41 of the smaller component; the shift applies to the
     * whole sum. For (30, 40) it gives 40 + 1590 >> 7 = 52, against a true 50.
     */
    private static int approxDist(int ax, int ay) {
        ax = Math.abs(ax);
        ay = Math.abs(ay);
        int min = Math.min(ax, ay);
        return Math.max(ax, ay) + ((min << 5) + (min << 4) + (min << 2) + min >> 7);
    }

    /**
     * The index wraps at 256, a full turn.
     */
    private static int sin(int x) {
        return sineTable[x & 0xff];
    }

    /**
     * 64 steps is a quarter turn.
     */
    private static int cos(int x) {
        return sineTable[(x + 64) & 0xff];
    }

    /**
     * range must be positive. The result is taken modulo range.
     */
    private static int randomInt(int range) {
        return Math.abs(rng.nextInt()) % range;
    }

    /** Resets per-stage counters, rewards, enemies, and timed state. */
    private static void resetStage() {
        boostSpeed = 0;
        boostTime = 0;

        // xp 900 reaches level 7's threshold, and the level is then capped at maxLevel: 4 on stage
        // 0 and 7 from stage 3 on. Speed starts at that level's own limit.
        xp = 900;
        maxLevel = 4 + stageIndex;
        if(maxLevel > 7) {
            maxLevel = 7;
        }
        level = maxLevel;
        speed = speedLimits[level];
        updateLevel();
        // Only stage 0 starts a new run, clearing the score and replaying the intro.
        if(stageIndex == 0) {
            totalScore = 0;
            introDone = false;
            introPosition = 0;
        }
        stageMessageShown = false;
        kills = 0;
        flashRadius = -1;
        comboCount = 1;
        regenTimer = 0;
        skipRequested = false;
        powerLevel = 0;
        powerPhase = 0;
        powerTimer = 0;
        alarmTimer = 0;
        // Stage 2 gets 50 s, and from stage 19 on every stage gets 40 s.
        timeLeft = 1000 * stageTimeLimits[Math.min(stageIndex, stageTimeLimits.length - 1)];
        int ti = stageIndex;
        if(ti >= dropChances.length) {
            ti = dropChances.length - 1;
        }
        dropChance = dropChances[ti];
        pawnCount = enemyCounts[ti];
        flashLoss = flashLosses[ti];
        popupCount = 0;
        itemCount = 0;
        // Spawning happens after resetPlayer has placed the player, so spawnEnemy keeps its
        // distance from the actual start point.
        for(int i = 0; i < pawnCount; i++) {
            spawnEnemy(i);
        }

    }

    /** Places one wandering enemy at a random position away from the player and the others. */
    private static void spawnEnemy(int i) {
        // Keeps drawing random positions until one is at least 144 pixels from the player and 60
        // pixels from every enemy placed before it. Home is the spawn point.
        boolean attempt = true;
        while(attempt) {
            attempt = false;
            homeX[i] = enemyX[i] = randomInt(mapWidth * 12) << 8;
            homeY[i] = enemyY[i] = randomInt(mapHeight * 12) << 8;
            if(approxDist((enemyX[i] >> 8) - (playerX >> 8), (enemyY[i] >> 8) - (playerY >> 8)) < 144) {
                attempt = true;
            }
            for(int j = 0; j < i; j++) {
                // This distance is taken on 8.8 values, hence 60 * 256.
                if(approxDist(enemyX[i] - enemyX[j], enemyY[i] - enemyY[j]) < 60 * 256) {
                    attempt = true;
                }
            }
        }
        // Each enemy starts 50 pixels up, roaming.
        enemyZ[i] = 50 * 256;
        enemyPhase[i] = 0;
        enemyState[i] = 0;
    }

    /** Draws the shock wave, time popups and the wandering enemies. */
    private static void drawEnemies(Graphics graphics) {
        int[] colors = { 4373969, 7657704, 12843007, 16054503 };
        // Four rings 4 pixels apart around the wave centre. drawArc takes the top-left of the
        // bounding box, hence the half-radius offset.
        if(flashRadius >= 0) {
            int half = flashRadius / 2;
            int wide = 4;
            for(int ring = 0; ring < 4; ring++) {
                graphics.setColor(colors[ring]);
                graphics.drawArc(flashX - camX - ring * wide - half, flashY - camY - ring * wide - half,
                                 flashRadius + (ring * wide << 1), flashRadius + (ring * wide << 1), 0, 360);
            }
        }
        if(mode == 2) {
            // Popups rise one pixel per 100 ms. Frames 13 and 10 come before the number, which is
            // right-aligned like the combo count.
            for(int i = 0; i < popupCount; i++) {
                int px = popupX[i] - camX;
                int py = popupY[i] - camY - popupAge[i] / 100;
                digitSprites.setFrame(13);
                digitSprites.draw(graphics, px, py);
                px += digitSprites.width();
                digitSprites.setFrame(10);
                digitSprites.draw(graphics, px, py);
                px += 4;
                int n = popupValues[i];
                while(n >= 10) {
                    n /= 10;
                    px += 4;
                }
                drawNumber(graphics, popupValues[i], px, py, digitSprites);
            }
        }
        for(int i = 0; i < pawnCount; i++) {
            if(enemyState[i] == 4) {
                continue;
            }
            int px = (enemyX[i] >> 8) - camX;
            int py = (enemyY[i] >> 8) - camY;
            if(enemyState[i] != 1 && enemyState[i] != 3) {
                shadowSprite.draw(graphics, px, py - (enemyZ[i] >> 8) + (enemyPhase[i] >> 8));
            }
            // The sprite is raised by the enemy's height.
            enemySprites[enemyFrame[i]].draw(graphics, px, py - (enemyZ[i] >> 8));
        }
    }

    /** Draws the dropped items and the ground marks of the wandering enemies. */
    private static void drawItems(Graphics graphics) {
        if(mode == 2) {
            for(int i = 0; i < itemCount; i++) {
                // Items are drawn only while updateStage allows pickup. After 8 s they are hidden
                // every other 200 ms.
                if(itemTimers[i] > 1000 && itemTimers[i] < 10000) {
                    int px = itemX[i] * 12 - camX;
                    int py = itemY[i] * 12 - camY;
                    if(itemTimers[i] < 8000 || (itemTimers[i] / 200) % 2 == 0) {
                        itemSprites[itemKinds[i]].draw(graphics, px, py);
                    }
                }
            }
        }
        for(int i = 0; i < pawnCount; i++) {
            // Ground marks belong to roaming and falling enemies.
            if(enemyState[i] == 0 || enemyState[i] == 3) {
                int px = (enemyX[i] >> 8) - camX;
                int py = (enemyY[i] >> 8) - camY;
                aliveSprite.draw(graphics, px, py);
            }
        }
    }

    /** Advances stage timers, power-ups, item pickups, dialogs, and end conditions. */
    private static void updateStage(int delta) {
        // The play part runs only in phase 0. Phase 7 handles the intro and phase 6 the
        // end-of-stage bonus.
        if(phase == 0) {

            if(!overlayShown) {
                // At most one hint appears per frame, and only with no overlay open. hintShown
                // keeps each one to a single showing.
                if(!hintShown[0] && totalTicks >= 1000) {
                    showHint(0, 156, -1, null, -1);
                } else if(!hintShown[1] && comboCount >= 2) {
                    showHint(1, 157, -1, null, -1);
                } else if(!hintShown[2] && itemCount > 0) {
                    showHint(2, 158, -1, null, -1);
                } else if(!hintShown[3] && enemyNear) {
                    showHint(3, 159, -1, null, -1);
                }
            }
            // The banner shows once per stage. Stages 0 and 1 are shown by number. Later ones show
            // (stageIndex - 2) / 3 + 1 and (stageIndex - 2) % 3 + 1, so stage 6 shows 2 and 2.
            if(!stageMessageShown) {
                String text;
                DCWind.showDialog(-1, -1, null, -1, 1);
                if(stageIndex < 2) {
                    text = Platform.format(messages[3], new String[]{stageIndex + 1 + ""});
                } else {
                    text = Platform.format(messages[2], new String[]{(stageIndex - 2) / 3 + 1 + "", (stageIndex - 2) % 3 + 1 + ""});
                }
                DCWind.updateDialogText(text, false);
                overlayShown = true;
                stageMessageShown = true;
            }

            // Every 50 ms the orbs turn 2 steps, and each orb runs collideAt at its own point. It
            // shares the player's hit cooldown and cell tracking. Any xp change then updates the
            // level.
            powerTimer += delta;
            if(powerTimer > 50) {
                powerTimer -= 50;
                powerPhase += 2;
                if(powerPhase >= 255) {
                    powerPhase = 0;
                }
                boolean touched = false;
                if(powerLevel > 0) {
                    int offset = 0;
                    for(int i = 0; i < powerLevel; i++) {
                        if(powerLevel == 2) {
                            offset += 128;
                        }
                        if(powerLevel == 3) {
                            offset += 85;
                        }
                        int orbitAngle = (powerPhase + offset) % 255;
                        int ax = (playerX >> 8) + ((cos(orbitAngle) * 30 * 12 / 17) >> 16);
                        int ay = (playerY >> 8) + ((sin(orbitAngle) * 30 * 12 / 17) >> 16);
                        if(collideAt(delta, ax, ay)) {
                            touched = true;
                        }
                    }
                }
                if(touched) {
                    updateLevel();
                }
            }

            // When the speed item runs out, the speed is cut back to the level's own limit.
            if(boostSpeed > 0) {
                if(boostTime > 0) {
                    boostTime -= delta;
                } else {
                    boostSpeed = 0;
                    if(speed > speedLimits[level]) {
                        speed = speedLimits[level];
                    }
                }
            }
            if(alarmTimer > 0) {
                alarmTimer -= delta;
                // The alarm blink toggles each time 100 ms have passed since the last toggle.
                if(alarmMax - alarmTimer > 100) {
                    alarmMax = alarmTimer;
                    alarmFlip = ++alarmFlip % 2;
                }
            }
            // A lapsed combo window resets the multiplier to 1.
            comboTimer -= delta;
            if(comboTimer < 0) {
                comboCount = 1;
                comboTimer = 0;
            }
            // This regeneration adds 20 xp per second.
            regenTimer += delta;
            if(regenTimer > 200) {
                regenTimer -= 200;
                xp += 4;
                updateLevel();
            }
            // Only the first expired popup is removed per frame; the rest wait for later frames.
            for(int i = 0; i < popupCount; i++) {
                popupAge[i] += delta;
                if(popupAge[i] > 1000) {
                    for(int k = i; k < popupCount - 1; k++) {
                        popupValues[k] = popupValues[k + 1];
                        popupX[k] = popupX[k + 1];
                        popupY[k] = popupY[k + 1];
                        popupAge[k] = popupAge[k + 1];
                    }
                    popupCount--;
                    break;
                }
            }
            for(int i = 0; i < itemSprites.length; i++) {
                itemSprites[i].update(delta);
            }
            for(int i = 0; i < itemCount; i++) {
                itemTimers[i] += delta;
                // Items can be seen and collected only from 1 s to 10 s after the drop, and they
                // blink after 8 s. At 10 s an item expires and is removed with no effect.
                if(itemTimers[i] > 1000) {
                    int dx = (itemX[i] * 12) - (playerX >> 8);
                    int dy = (itemY[i] * 12) - (playerY >> 8);
                    // Pickup needs the player within 8 pixels of the item's tile corner on both
                    // axes. Kind 0 adds 10 s, 1 adds an orb up to 3, 2 raises the speed limit by
                    // 45 for 10 s, 3 starts the 10 s alarm, and 4 sets xp to the cap.
                    if(itemTimers[i] >= 10000 || Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                        if(itemTimers[i] >= 10000) {
                            // An expired item is only removed.
                        } else if(itemKinds[i] == 0) {
                            timeLeft += 10000;
                        } else if(itemKinds[i] == 1) {
                            if(powerLevel < 3) {
                                powerLevel++;
                            }
                        } else if(itemKinds[i] == 2) {
                            boostSpeed = 45;
                            boostTime = 10000;
                        } else if(itemKinds[i] == 3) {
                            alarmTimer = 10000;
                            alarmMax = 10000;
                        } else if(itemKinds[i] == 4) {
                            xp = levelXp[maxLevel];
                            updateLevel();
                        }
                        for(int k = i; k < itemCount - 1; k++) {
                            itemKinds[k] = itemKinds[k + 1];
                            itemX[k] = itemX[k + 1];
                            itemY[k] = itemY[k + 1];
                            itemTimers[k] = itemTimers[k + 1];
                        }
                        itemCount--;
                    }
                }
            }

            return;
        }

        if(phase == 7) {
            introPosition += delta;
            // The intro ends on a skip request or when the scroll reports its end.
            if(skipRequested || DCWind.scrollEnd) {
                introDone = true;
                phase = 0;
                return;
            }
        } else if(phase == 6) {
            // After 2 s the bonus is added to the score and the dialog is updated. Without a bonus
            // of at least 50, the score dialog is simply shown.
            if(bonusPending >= 50) {
                bonusTimer += delta;
                if(bonusTimer > 2000) {
                    totalScore += bonusPending;
                    bonusPending = 0;
                    DCWind.updateDialogText(Platform.format(messages[1], new String[] { bonusPending / 50 + "", totalScore + "" }), true);
                    overlayShown = true;
                    return;
                }
            } else {
                DCWind.updateDialogText(Platform.format(messages[1], new String[] { "0", totalScore + "" }), false);
                overlayShown = true;
            }
        }
    }

    /** Updates the shock wave and the state machines and movement of the wandering enemies. */
    private static void updateEnemyAI(int delta) {
        if(flashRadius >= 0) {
            flashAge += delta;
            // The wave radius is flashAge * 12 / 128 px and it ends above 48 px, after about 512
            // ms. Distance is measured to the pivot (pivotX, pivotY).
            flashRadius = (flashAge * 12) >> 7;
            if(flashRadius > 48) {
                flashRadius = -1;
            }
            // Each wave hits at most once, and not while the alarm item runs. Orbs are lost first,
            // flashLoss per hit. Only without orbs does the level drop by flashLoss, never
            // below 1.
            if(!flashHit && approxDist(flashX - (pivotX >> 8), flashY - (pivotY >> 8)) <= flashRadius) {
                flashHit = true;
                if(alarmTimer <= 0) {
                    if(powerLevel > 0) {
                        powerLevel -= flashLoss;
                        if(powerLevel < 0) {
                            powerLevel = 0;
                        }
                    } else {
                        int lvl = level - flashLoss;
                        if(lvl < 1) {
                            lvl = 1;
                        }
                        xp = levelXp[lvl];
                        updateLevel();
                    }
                }
            }
        }
        // All four facing frames animate, whatever frame each enemy uses.
        for(int i = 0; i < 4; i++) {
            enemySprites[i].update(delta);
        }
        enemyNear = false;
        for(int i = 0; i < pawnCount; i++) {
            if(enemyState[i] == 4) {
                continue;
            }
            int mvx = 0;
            int mvy = 0;
            // Distances are measured to the pivot, not to the player's point on the circle.
            int dx = (enemyX[i] >> 8) - (pivotX >> 8);
            int dy = (enemyY[i] >> 8) - (pivotY >> 8);
            if(Math.abs(dx) < 42 && Math.abs(dy) < 42) {
                enemyNear = true;
            }
            // While the alarm runs, an enemy within 14 pixels starts to fall.
            if(enemyState[i] != 3 && alarmTimer > 0 && Math.abs(dx) < 14 && Math.abs(dy) < 14) {
                enemyState[i] = 3;
            }
            if(enemyState[i] == 0) {

                int sepX = 0, sepY = 0;
                // Without the alarm, a roaming enemy within 7 pixels starts to charge.
                if(alarmTimer <= 0 && Math.abs(dx) < 7 && Math.abs(dy) < 7) {
                    enemyState[i] = 2;
                }

                // Far from the player: head back towards the home position
                if(Math.abs(dx) + Math.abs(dy) > Platform.getWidth() + Platform.getHeight()) {
                    // The target becomes the home point, and dx and dy are now differences in 8.8
                    // units.
                    dx = enemyX[i] - homeX[i];
                    dy = enemyY[i] - homeY[i];
                }
                // Keep apart from other roaming enemies
                for(int j = 0; j < enemyX.length; j++) {
                    // Each roaming neighbour within 70 pixels (Manhattan) adds 100 / offset, which
                    // grows as they get closer. At 20 pixels it adds 5, and a zero offset sets
                    // 100.
                    if(i == j || enemyState[j] != 0) {
                        continue;
                    }
                    int ox = (enemyX[i] >> 8) - (enemyX[j] >> 8);
                    int oy = (enemyY[i] >> 8) - (enemyY[j] >> 8);
                    if(Math.abs(ox) + Math.abs(oy) < 70) {
                        if(ox != 0) {
                            sepX += 100 / ox;
                        } else {
                            sepX = 100;
                        }
                        if(oy != 0) {
                            sepY += 100 / oy;
                        } else {
                            sepY = 100;
                        }
                    }
                }
                // The enemy moves against the sign of mvx and mvy, since a positive value
                // subtracts the step. Plain dx and dy therefore lead it towards the pivot, and
                // with the alarm they lead it away. The separation term pushes it away from its
                // neighbours.
                if(alarmTimer > 0) {
                    mvx = -dx - sepX * 6;
                    mvy = -dy - sepY * 6;
                } else {
                    mvx = dx - sepX * 6;
                    mvy = dy - sepY * 6;
                }
            } else if(enemyState[i] == 2) {
                // The charge grows by 30 units (12 * 250 / 100) per ms, so 35 pixels take about
                // 299 ms. It then releases a wave at its position and leaves.
                enemyPhase[i] += delta * 12 * 250 / 100;
                if((enemyPhase[i] >> 8) >= 35) {
                    flashRadius = 0;
                    flashX = enemyX[i] >> 8;
                    flashY = enemyY[i] >> 8;
                    flashAge = 0;
                    flashHit = false;
                    enemyState[i] = 1;
                }
            } else if(enemyState[i] == 1) {
                // State 1 moves towards the nearer left or right edge, since a positive mvx lowers
                // x. Once 100 pixels past the map it roams again.
                if((enemyX[i] >> 8) < (mapWidth * 12 / 2)) {
                    mvx = 100;
                } else {
                    mvx = -100;
                }

                if((enemyX[i] >> 8) < -100 || (enemyX[i] >> 8) > mapWidth * 12 + 100) {
                    enemyState[i] = 0;
                    enemyPhase[i] = 0;
                }
            } else if(enemyState[i] == 3) {
                // Falls 3 units of 8.8 per ms, so 50 pixels take about 4.3 s. The frame cycles
                // faster below 25 pixels.
                enemyZ[i] -= delta * 3;
                if((enemyZ[i] >> 8) < 25) {
                    enemyFrame[i] = (byte) ((timeLeft / 100) % 4);
                } else {
                    enemyFrame[i] = (byte) ((timeLeft / 200) % 4);
                }
                if((enemyZ[i] >> 8) <= 0) {
                    // On landing, all three flyers are sent to its tile and the marker is shown.
                    // The enemy then moves 120 pixels outside the nearer side (-30720 is -120 <<
                    // 8) and roams again from 50 pixels up.
                    for(int k = 0; k < 3; k++) {
                        dropTargets[k * 2 + 0] = (enemyX[i] >> 8) / 12;
                        dropTargets[k * 2 + 1] = (enemyY[i] >> 8) / 12;
                        flyerSprites[k].setFrame(0);
                    }
                    markerX = (enemyX[i] >> 8) / 12 * 12 + 6;
                    markerY = ((enemyY[i] >> 8) / 12 + 1) * 12 - 6;
                    markerSprites[0].setFrame(0);
                    if(((enemyX[i] >> 8) / 12) > mapWidth / 2) {
                        enemyX[i] = (mapWidth * 12) + 10 * 12 << 8;
                    } else {
                        enemyX[i] = -30720;
                    }
                    enemyZ[i] = 50 * 256;
                    enemyState[i] = 0;
                }
            }
            // Charging and falling enemies do not move.
            if(enemyState[i] == 2 || enemyState[i] == 3) {
                continue;
            }
            // An axis moves only if its part exceeds half the other. With mvx 100 and mvy 30, only
            // x moves; comparable parts move diagonally, and a zero vector also moves diagonally.
            int stepX = Math.abs(mvx) > Math.abs(mvy) / 2 ? 1 : 0;
            int stepY = Math.abs(mvy) > Math.abs(mvx) / 2 ? 1 : 0;
            if(stepX == 0 && stepY == 0) {
                stepY = 1;
                stepX = 1;
            }
            // The step is 3 units of 8.8 per ms, about 11.7 pixels per second. A 40 ms frame moves
            // 120 units, under half a pixel.
            int enemySpeed = delta * 12 * 25 / 100;
            if(stepX != 0) {
                if(mvx < 0) {
                    enemyX[i] += enemySpeed;
                } else {
                    enemyX[i] -= enemySpeed;
                }
            }
            if(stepY != 0) {
                if(mvy < 0) {
                    enemyY[i] += enemySpeed;
                } else {
                    enemyY[i] -= enemySpeed;
                }
            }
            // The frame follows the quadrant of the movement vector. A zero part keeps the
            // previous frame.
            if(mvx < 0 && mvy > 0) {
                enemyFrame[i] = 0;
            } else if(mvx > 0 && mvy > 0) {
                enemyFrame[i] = 1;
            } else if(mvx < 0 && mvy < 0) {
                enemyFrame[i] = 3;
            } else if(mvx > 0 && mvy < 0) {
                enemyFrame[i] = 2;
            }
        }
    }

    /** Adds a bounded score/time popup at the requested world position. */
    private static void addPopup(int value, int x, int y) {
        // When all six are in use, the oldest at index 0 is dropped and the new popup goes last.
        if(popupCount >= 6) {
            for(int i = 0; i < popupCount - 1; i++) {
                popupValues[i] = popupValues[i + 1];
                popupX[i] = popupX[i + 1];
                popupY[i] = popupY[i + 1];
                popupAge[i] = popupAge[i + 1];
            }
            popupValues[5] = value;
            popupX[5] = x;
            popupY[5] = y;
            popupAge[5] = 0;
            return;
        }
        popupValues[popupCount] = value;
        popupX[popupCount] = x;
        popupY[popupCount] = y;
        popupAge[popupCount] = 0;
        popupCount++;
    }

    /** Applies kill rewards, combo increments, and possible item drops. */
    private static void onKill(int type) {
        // A 2 × 2 kind gives baseScore (4 + 1) >> 1 = 2, worth 20 points times the combo before
        // the combo rises.
        kills++;
        int baseScore = (spriteSizes[type * 2 + 0] * spriteSizes[type * 2 + 1] + 1) >> 1;
        totalScore += baseScore * 10 * comboCount;
        comboCount++;
        // The window shrinks by 300 ms per combo step, down to 1000 ms. At a combo of 3 it is 4100
        // ms.
        comboMax = 5000 - comboCount * 300;
        if(comboMax < 1000) {
            comboMax = 1000;
        }
        comboTimer = comboMax;
        // The time gain is 2 s for baseScore 2 on stage 0. On stage 3 it is (2000 - 1500) / 1000 =
        // 0, raised to the 1 s minimum.
        int gain = (baseScore * 1000 - stageIndex * 500) / 1000;
        if(gain <= 0) {
            gain = 1;
        }
        timeLeft += gain * 1000;
        addPopup(gain, playerX >> 8, playerY >> 8);
        // Clearing the stage opens the bonus dialog at once, worth 50 points per whole second
        // left.
        if(kills >= killGoal) {
            phase = 6;
            bonusPending = timeLeft / 1000;
            bonusPending *= 50;
            bonusTimer = 0;
            DCWind.showDialog(-1, -1, null, -1, 1);
            DCWind.updateDialogText(Platform.format(messages[1], new String[] { bonusPending / 50 + "", totalScore + "" }), true);
            overlayShown = true;
        }
        // An item drops on the player's tile, at most 15 at a time.
        if(randomInt(100) < dropChance && itemCount < 15) {
            itemKinds[itemCount] = (byte) randomInt(5);
            itemX[itemCount] = (byte) ((playerX >> 8) / 12);
            itemY[itemCount] = (byte) ((playerY >> 8) / 12);
            itemTimers[itemCount] = 0;
            itemCount++;
        }
    }

    /** Returns the total cumulative score shown in stages. */
    public static int getScore() {
        return totalScore;
    }

    /** Clears temporary power-up state between stages. */
    public static void resetPower() {
        // Clears the orbs, the speed item and the alarm; combo and score are left as they are.
        powerLevel = 0;
        powerPhase = 0;
        powerTimer = 0;
        boostSpeed = 0;
        boostTime = 0;
        alarmTimer = 0;
    }
}
