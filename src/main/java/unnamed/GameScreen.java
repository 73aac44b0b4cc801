/*
 * Runs a tile-based action RPG on a 128 by 128 full-screen canvas. The constructor starts a worker
 * thread whose run loop calls tick about every 75 ms. Each tick advances gameTime by 50, reads the
 * key bitmask kept by keyPressed and keyReleased, updates actors, effects, dialogs and the camera,
 * then repaints through render. Byte-array script events loaded per stage drive dialogs and camera
 * pans in updateEvents; when no one-shot event is left, player data is saved, the next stage is
 * unlocked and play returns to the title. Resources come from records installed in the PIP_XYJ
 * store or from a packed file indexed by openResourceFile. Transitions are deferred through
 * pendingAction and fadeStep, so map loads and game over happen only after a fade has finished in
 * tick.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import launcher.GameMidlet;

public class GameScreen extends FullCanvas implements Runnable, CommandListener 
{
    /**
     * RGB colours chosen by a leading digit in drawText style 4. Item names begin with their
     * quality digit, so quality 0 draws black, 1 white, 2 blue, 3 yellow and 4 red.
     */
    public static final int[] TEXT_COLORS;
    /**
     * Price multiplier in percent, indexed by item quality (item[2]). getItemPrice applies it to
     * ITEM_PRICES, so a quality-3 item costs 150% of its base price and a quality-0 item 60%.
     */
    public static final short[] QUALITY_PRICE_PERCENT;
    /**
     * Equipped items in the 4-byte item layout. useItem puts types below 12 in slot 0, types 12 to
     * 16 in slot 1 and types 17 and above in slot 2; a null slot is empty.
     */
    public byte[][] equipSlots;
    /**
     * Names of resources installed in the PIP_XYJ store, read from its record 2; the name at index
     * i is stored in record i + 3. Null means nothing is installed, and loadResource then reads
     * only the packed file.
     */
    public static String[] storedResourceNames;
    public static final Random RANDOM;
    /**
     * Player base values: index 0 level, 1 maximum life, 2 maximum mana, 3 attack, 4 defense, 5
     * agility, 6 experience toward the next level. The player Actor holds the current values,
     * which resetPlayerStats rebuilds from these.
     */
    public short[] stats;
    /**
     * Bag of six slots, each null or a 4-byte item (type, value, quality, count). addItem fills
     * the first empty slot, and removeItem and useItem shift later slots down. Filled slots
     * therefore sit at the front, which saveUserData relies on when it writes only the first
     * countItems entries.
     */
    public static byte[][] items;
    /**
     * One flag per tile type, read from stage.r. getTileFlag returns it only for unoccupied tiles,
     * and findFreeTileNear looks for flag 1.
     */
    public byte[] tileFlags;
    /**
     * Tile images indexed by tile type. loadMap nulls every entry the current map never uses, and
     * tick swaps the entry at animTileIndex between the two animTileSprites frames.
     */
    public SpriteLoader[] tileSprites;
    public int animTileFrame;
    /**
     * The two frames of the animated tile. loadMap captures them before it drops unused tile
     * sprites, so they survive even if that tile type is absent from the map.
     */
    public SpriteLoader[] animTileSprites;
    public short mapHeight;
    public short mapWidth;
    public static String[] textTable;
    public String downloadPassword;
    /**
     * Percent applied to player damage in attack. Skills set it to their power value before
     * queueing hits. After those hits land, tick sets it back to 100, or to 150 while buff 3 is
     * active.
     */
    public int damagePercent;
    public static final Font BOLD_FONT;
    /**
     * Stage script loaded from GCFC. Each entry is a byte array laid out as updateEvents reads it,
     * and one-shot entries are removed as they fire.
     */
    public Vector events = new Vector(10, 1);
    /**
     * Counts splash fade-in ticks; drawTitle darkens the background by 0x20 per colour channel for
     * each step.
     */
    public int splashFadeStep;
    /**
     * Base mana cost per magic, indexed by magic number minus one; castMagic adds 2 for each rank
     * above the first.
     */
    public static final byte[] MAGIC_MP_COST;
    /**
     * Three entries used by the drawText digit styles; loadCommonSprites fills all three with one
     * shared chars Actor.
     */
    private static Actor[] digitSprites;
    /**
     * Message panel kept open while a network transfer runs (pendingAction 12). tick closes it and
     * shows the server text once SpriteLoader.statusMessage is set.
     */
    public MenuPanel statusDialog;
    /**
     * Stage number behind each row of the menu built by showStageMenu; onMenuSelect reads it back
     * when menuId is 2.
     */
    public byte[] stageChoices;
    private boolean running;
    /**
     * Script progress counter. It is 0 before any script runs, becomes 1 on the first playing
     * update and rises by one for each one-shot event consumed. Condition type 1 compares against
     * it, and it is saved with the game.
     */
    public int eventStep;
    /**
     * gameTime of the last skill, magic or attack input; tick restarts the music once 10000 of
     * gameTime pass without one.
     */
    public long lastActionTime;
    public Display display;

    //dialog
    public Vector dialogs;
    /**
     * 0 on the title and menus, 1 while a stage is played; 2 makes both tick and render return at
     * once.
     */
    public byte gameState;
    /**
     * Game clock in milliseconds, advanced by a fixed 50 per tick whatever the real elapsed time.
     * Delays, fades, regeneration and the music timer are all measured against it.
     */
    public long gameTime;
    /**
     * Short-lived visual Actors drawn over the map. tick animates them, removes dead ones and
     * trims the list to 29 when it grows past 30.
     */
    public Vector effects;
    public MenuPanel hudPanel;

    //settings
    public int difficulty;
    /**
     * Set to 0 when the game-over fade ends and to 1 after returnToMenu. tick waits for 0 before
     * it leaves for the title.
     */
    public int gameOverState;

    //graphics/resources
    public Actor weaponSprite;
    public Actor itemActor;
    public Actor magicSprite;
    public Actor npcSprite;
    public Actor skillSprite;
    public Actor arrowActor;
    public Actor buttonsActor;
    public SpriteLoader goldSprite;
    public Actor menuSprite;
    public SpriteLoader logoSprite;
    public Actor redSparkSprite;
    public Actor soulSprite;
    public Actor sparkSprite;
    public SpriteLoader splashSprite;
    /**
     * Index of the packed resource file, filled by openResourceFile. The three arrays share
     * positions: entry i has a name, a byte offset from the start of the file and a length.
     */
    private static short[] resourceLengths;
    private static String[] resourceNames;
    private static short[] resourceOffsets;
    /**
     * True while a matched script event is in progress. Repeatable events cannot fire again until
     * a pass of updateEvents matches nothing, and condition types 17 and 38 do not count down
     * while it is set.
     */
    public boolean eventRunning;
    /**
     * Index into startPoints telling loadMap where the player appears after changeLevel.
     */
    public byte startPointIndex;
    public int helpPage;
    public boolean blinkOn;
    public boolean introDone;
    public boolean fadeOut;
    public static final short[] ITEM_PRICES;
    public static final String[] ITEM_NAMES;

    //input
    public int keyState;
    public int introStep;
    /**
     * Learned rank per magic; 0 means not learned, and castMagic then does nothing.
     */
    public byte[] magicLevels;
    public long magicDuration;
    public static final String[] MAGIC_DESCRIPTIONS;
    public static final String[] MAGIC_NAMES;
    /**
     * Sleep length in seconds for magic 2, by rank.
     */
    public static final byte[] SLEEP_SECONDS;
    /**
     * Buff length in seconds for magics 0 and 6, by rank.
     */
    public static final byte[] BUFF_SECONDS;
    public long magicStartTime;
    public short mapPixelHeight;
    public short mapPixelWidth;
    /**
     * Tile types indexed [x][y], read column by column from the map resource.
     */
    public byte[][] tileMap;
    /**
     * Queued hits stored as alternating elements: a byte array of (tileX, tileY, hit count)
     * triples, then the attacking Actor. tick resolves the queue on its next pass.
     */
    public Vector pendingAttacks;
    /**
     * Exit tiles as (tileX, tileY, target level, start point index); updateEvents calls
     * changeLevel whenever the player stands on one.
     */
    public byte[][] mapExits;
    /**
     * Player start tiles; newGame uses entry 0, and level changes use startPointIndex.
     */
    public byte[][] startPoints;
    /**
     * Occupancy grid [tileX][tileY] holding actors and NPCs. It is used for hit tests, free-tile
     * checks, death cleanup and drawing order, and moveActorInGrid keeps it in step with movement.
     */
    public Actor[][] actorGrid;
    public MenuPanel pendingPanel;
    public MenuPanel activeMenu;
    /**
     * Camera as a pixel drawing offset computed by clampCamera. It is zero or negative on maps
     * wider or taller than the screen, and a positive centring margin on smaller ones.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Tile the script asked the camera to pan to, or -1. While it is set, updateEvents waits until
     * isCameraAt reports arrival.
     */
    public int focusTileX;
    public int focusTileY;
    /**
     * Set by tick whenever the scene should be redrawn. render clears it, so a repaint between
     * ticks paints only the dialogs.
     */
    public boolean needsRedraw;
    public boolean loading;
    private static int resourcePos;
    public byte selectedItem;
    public int quickMagic;
    /**
     * When true, updateCamera follows targetX and targetY instead of the player.
     */
    public boolean cameraFocused;
    public int targetX;
    public int targetY;
    /**
     * Marks that tick already restarted the idle music; any action input clears it.
     */
    public boolean idleMusicPlaying;
    private static String resourcePath;
    public int quickSkill;
    public int levelNumber;
    public Actor player;
    public short targetTileX;
    public short targetTileY;
    public static int shopType;
    public byte[][] npcPositions;
    public boolean gameOver;
    public boolean userSavePending;
    public TextField passwordField;
    public SpriteLoader pointerSprite;
    public int money;
    /**
     * Forward-only stream on the packed resource file, shared by loadResource calls. resourcePos
     * records how far it has been read, so a later resource can be reached by skipping instead of
     * reopening.
     */
    private static DataInputStream resourceStream;
    public MenuPanel currentDialog;
    public ChoiceGroup optionsGroup;
    /**
     * Three on/off options stored as bits 0 to 2 of the settings record. commandAction stops music
     * when flag 0 is off.
     */
    public static boolean[] soundFlags;
    /**
     * Shop stock filled by loadShopItems from GSIS; it holds at most six items.
     */
    public static byte[][] shopItems;
    public static byte[][] starterItems;
    /**
     * Set to 390 by magic 4 and lowered by one on every playing tick.
     */
    public int enemyHpTicks;
    public static final byte[] SKILL_MP_COST;
    /**
     * Learned rank per skill; 0 means not learned, and useSkill then does nothing.
     */
    public byte[] skillLevels;
    public static final String[] SKILL_DESCRIPTIONS;
    public static final String[] SKILL_NAMES;
    /**
     * Damage percent by rank: this one for skills 0 and 2, HEAVY for skill 1, SWEEP for skill 3.
     * useSkill stores the value in damagePercent.
     */
    public static final short[] LIGHT_SKILL_POWER;
    public static final short[] HEAVY_SKILL_POWER;
    public static final short[] SWEEP_SKILL_POWER;
    public static final Font SMALL_FONT;
    /**
     * Stage installed in PIP_XYJ, read from its record 1.
     */
    public byte stageNumber = 1;
    /**
     * Highest stage the player may pick, stored in XYJ_No. updateEvents raises it when the current
     * stage is finished.
     */
    public static byte unlockedStages = 1;
    public int fadeStep;
    /**
     * Request that tick carries out later. 10 loads the map chosen by changeLevel, 11 is game
     * over, 12 waits for a network result, 13 opens the stage menu, and 0 means none.
     */
    public byte pendingAction;
    public long actionTime;
    /**
     * Per actor type: minimum gold, maximum gold, drop threshold, then (item type, quality,
     * chance) triples, read from GUDS in loadMap.
     */
    public short[][] dropTables;
    /**
     * Sprites for each actor type on the current map; index 0 supplies the player's frames.
     */
    public Actor[] actorTypes;
    public Vector actors;
    public int reserved;
    public boolean delayActive;
    /**
     * Script pause. While delayActive, updateEvents returns until delayMillis of gameTime have
     * passed since delayStart.
     */
    public int delayMillis;
    public long delayStart;
    /**
     * gameTime of the last animated-tile frame swap; frames change every 300.
     */
    public long lastTileAnimTime;
    public int animTileIndex;
    /**
     * Tile types whose sprites animate; the first entry names the tileSprites slot that gets
     * swapped. startGame replaces this default with the GWS resource.
     */
    public static byte[] animatedTiles = {30, 31};

    static {
        starterItems = new byte[][]{{2, 50, 4, 1}, {5, 50, 2, 1}, {1, 25, 4, 1}, {4, 25, 2, 1}};
        shopItems = new byte[6][];
        ITEM_NAMES = new String[]{"\u91d1\u7b8d\u68d2", "\u5c0f\u7ea2\u74f6", "\u4e2d\u7ea2\u74f6", "\u5927\u7ea2\u74f6",
                "\u5c0f\u84dd\u74f6", "\u4e2d\u84dd\u74f6", "\u5927\u84dd\u74f6", "\u6843\u6728\u68cd",
                "\u9f50\u7709\u68cd", "\u9554\u94c1\u68cd", "\u72fc\u7259\u68d2", "\u719f\u94dc\u68cd", "\u5e03\u8863",
                "\u68c9\u888d", "\u517d\u76ae\u8863", "\u91d1\u7f15\u8863", "\u9713\u8679\u7fbd\u8863", "\u8349\u978b",
                "\u6728\u5c50", "\u5e06\u5e03\u978b", "\u6b65\u4e91\u978b", "\u6765\u53bb\u978b"};
        // Base price per item type; getItemPrice scales it by quality.
        ITEM_PRICES = new short[]{10000, 100, 200, 500, 125, 250, 500, 100, 300, 600, 1000, 1400, 160, 400, 800, 1200, 1800, 80,
                200, 400, 800, 1600};
        TEXT_COLORS = new int[]{0, 16777215, 255, 16776960, 16711680};
        QUALITY_PRICE_PERCENT = new short[]{60, 100, 120, 150, 100};
        storedResourceNames = null;
        MAGIC_NAMES = new String[]{"\u7b4b\u6597\u4e91", "\u96f7\u4e91\u53ec\u5524", "\u778c\u7761\u866b",
                "\u706b\u7130\u53ec\u5524", "\u706b\u773c\u91d1\u775b", "\u5206\u8eab\u53ec\u5524",
                "\u4e09\u5934\u516d\u81c2"};
        MAGIC_DESCRIPTIONS = new String[]{"\u52a0\u79fb\u52a8\u901f\u5ea6", "\u96f7\u7535\u534f\u52a9",
                "\u4ee4\u654c\u4eba\u7761\u7720", "\u706b\u7130\u534f\u52a9", "\u663e\u793a\u654c\u751f\u547d",
                "\u5206\u8eab\u534f\u52a9", "\u589e\u5927\u653b\u9632"};
        SKILL_NAMES = new String[]{"\u9739\u96f3\u4e09\u6253", "\u4e7e\u5764\u4e00\u51fb", "\u7075\u7280\u4e00\u6307",
                "\u6a2a\u626b\u5343\u519b"};
        SKILL_DESCRIPTIONS = new String[]{"\u4e00\u6b21\u4e09\u8fde\u51fb", "\u5168\u529b\u4e00\u51fb",
                "\u653b\u51fb\u4e00\u76f4\u7ebf", "\u5168\u65b9\u4f4d\u65a9\u6740"};
        SKILL_MP_COST = new byte[]{5, 6, 8, 10};
        LIGHT_SKILL_POWER = new short[]{70, 80, 90};
        HEAVY_SKILL_POWER = new short[]{200, 250, 280};
        SWEEP_SKILL_POWER = new short[]{130, 160, 180};
        MAGIC_MP_COST = new byte[]{3, 5, 5, 8, 6, 12, 10};
        SLEEP_SECONDS = new byte[]{5, 7, 9};
        BUFF_SECONDS = new byte[]{15, 20, 25};
        // Small plain system font for messages and numbers, and a medium bold one for style-1
        // text.
        SMALL_FONT = Font.getFont(0, 0, 8);
        BOLD_FONT = Font.getFont(0, 1, 0);
        digitSprites = new Actor[3];
        RANDOM = new Random(System.currentTimeMillis());
        // All three options start enabled until loadSettings reads the settings record.
        soundFlags = new boolean[]{true, true, true};
        resourceStream = null;
        resourcePos = 0;
    }

    /**
     * Builds the screen, loads settings and save data, checks the save version, installs stage
     * data if needed, loads shared sprites and starts the game thread. Any failure shows the error
     * form instead.
     */
    public GameScreen(MIDlet midlet)
    {
        enemyHpTicks = 0;
        equipSlots = null;
        startPointIndex = 0;
        stats = new short[8];
        userSavePending = true;
        difficulty = 4;
        magicLevels = new byte[7];
        skillLevels = new byte[4];
        damagePercent = 100;
        reserved = 2;
        lastActionTime = 0L;
        eventRunning = false;
        // MenuPanel reaches the game through this static link, so it is set before any panel can
        // be created.
        MenuPanel.game = this;
        running = true;
        keyState = 0;
        try
        {
            display = Display.getDisplay(midlet);
            // Indexes the packed resource file before anything calls loadResource.
            openResourceFile("/1.png");
            // Turns the backlight on at full brightness.
            DeviceControl.setLights(0, 100);

            loadSettings();

            pendingAttacks = new Vector();
            needsRedraw = false;
            player = null;
            actors = new Vector();
            dialogs = new Vector();
            effects = new Vector();
            introDone = false;
            fadeOut = false;
            loading = false;
            focusTileX = -1;
            focusTileY = -1;
            gameState = 0;
            eventStep = 0;
            delayActive = false;
            gameOver = false;
            logoSprite = new SpriteLoader("ms_logo.p");
            introStep = 0;

            //checks current game version
            loadUnlockedStages("XYJ_No");
            // Saves are accepted only with a Version record of exactly {0, 10}. Any other value,
            // or a missing record, wipes the saves and reinstalls stage data through resetSave.
            try {
                byte[] version = readRecord("Version", 1);
                if (version[0] != 0 || version[1] != 10) {
                    resetSave();
                }
            } catch (Exception e) {
                resetSave();
            }

            // Installs bundled stage data on first run, then reads the stage number.
            ensureStageData();

            loadCommonSprites();

            display.setCurrent(this);

            // Starts run, which drives tick on its own thread.
            new Thread(this).start();
        }
        catch (Exception e)
        {
            showError(e.toString());
        }
    }

    /**
     * Resolves one melee hit. The target must be alive, on a different side and not side 9, the
     * side buildActorGrid gives NPCs. checkHit decides whether the hit connects, and calcDamage
     * gives the base amount.
     */
    public void attack(Actor attacker, Actor target) {
        if (target.hp <= 0) {
            return;
        }
        if (attacker.side != target.side && target.side != 9) {
            if (checkHit(attacker.agility, attacker.level, target.agility, target.level)) {
                short damage = (short) calcDamage(attacker.attack, attacker.level, target.defense);
                // Critical chance out of 99: 3 by default, 0 when the player wears quality-3 body
                // or foot gear, 10 with a quality-3 weapon and 20 with item type 0 in hand.
                // Example: a base of 16 with type 0 in hand becomes 32 on a roll of 20 or less.
                int critChance = 3;
                if (target == player) {
                    for (int slot = 1; slot < 3; slot++) {
                        if (equipSlots[slot] != null && equipSlots[slot][2] == 3) {
                            critChance = 0;
                        }
                    }
                } else if (attacker == player) {
                    // hitting a sleeping enemy wakes it up
                    if (target.mode == 2) {
                        target.mode = 0;
                    }
                    if (equipSlots[0] != null && equipSlots[0][2] == 3) {
                        critChance = 10;
                    }
                    if (equipSlots[0] != null && equipSlots[0][0] == 0) {
                        critChance = 20;
                    }
                }
                if (rollDice(99, (byte) 1) <= critChance) {
                    damage = (short) (2 * damage);
                }
                if (attacker == player) {
                    // Only player hits are scaled by skill power: 20 damage at damagePercent 280
                    // becomes 56.
                    damage = (short) (damage * 1 * damagePercent / 100);
                }
                dealDamage(target, damage);
            }
        }
    }

    /**
     * Sums count rolls of 1 to sides. sides must be positive, or the modulo throws
     * ArithmeticException. Example: rollDice(6, 2) returns 2 to 12.
     */
    public static int rollDice(int sides, byte count) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.abs(RANDOM.nextInt()) % sides + 1;
        }
        return total;
    }

    /**
     * Runs one game step. It processes script events and deferred network or menu actions, then
     * the fade, the game-over wait or player input. Regeneration, queued hits, actor updates, tile
     * animation, camera and effects follow, and last the dialogs and a repaint.
     */
    public void tick() throws Exception {
        // run paces ticks at no less than 75 ms, so 1000 of gameTime takes at least 1.5 seconds of
        // real time.
        gameTime += 50L;
        if (gameState == 2) {
            return;
        }
        updateEvents();
        // While a transfer runs, the waiting panel is replaced by the server text once
        // SpriteLoader.statusMessage is set. Key 2048 pressed during a download is released
        // without effect.
        if (pendingAction == 12) {
            if (SpriteLoader.statusMessage != null) {
                statusDialog.close(true);
                statusDialog = MenuPanel.showMessage("\u670d\u52a1\u5668\u4fe1\u606f", SpriteLoader.statusMessage, -1, true);
                pendingAction = 0;
                loading = false;
            } else if (SpriteLoader.downloading && isKeyDown(2048)) {
                releaseKey(2048);
            }
        }
        // finishStage sets this, so the stage menu opens on the tick after the return to the
        // title.
        if (pendingAction == 13) {
            showStageMenu(null);
            pendingAction = 0;
        }
        // Gameplay and the intro advance only while no dialog is open; dialogs still update
        // further down.
        if (dialogs.size() == 0) {
            needsRedraw = true;
            if (gameState != 0) {
                // The fade lasts 16 ticks. When fadeStep passes 15, the pending map load or
                // game-over timer starts, so the load happens behind a fully covered screen.
                // Effects are cleared on each fade tick.
                if (fadeOut) {
                    fadeStep++;
                    if (fadeStep > 15) {
                        if (pendingAction == 10) {
                            loadMap(levelNumber, true);
                            buildActorGrid();
                            pendingAction = 0;
                        } else if (pendingAction == 11) {
                            gameOverState = 0;
                            actionTime = gameTime;
                        }
                        fadeOut = false;
                    } else {
                        effects.removeAllElements();
                        repaint();
                        serviceRepaints();
                    }
                    return;
                }
                // Game over: one second of gameTime after the fade, return to the title.
                if (pendingAction == 11) {
                    if (!fadeOut && gameOverState == 0 && gameTime - actionTime >= 1000L) {
                        returnToMenu();
                        gameOver = false;
                        pendingAction = 0;
                        gameOverState = 1;
                        return;
                    }
                } else if (pendingAction == 10) {
                    // A level change waits until no panel is pending, then starts the fade that
                    // leads to loadMap.
                    if (pendingPanel == null) {
                        fadeOut = true;
                        fadeStep = 0;
                    }
                } else {
                    // Horizontal and vertical keys are checked separately, so a diagonal press
                    // calls act twice in one tick. Potion and magic keys are released after use,
                    // so holding one fires only once.
                    if (isKeyDown(4)) {
                        player.act(4);
                    } else if (isKeyDown(8)) {
                        player.act(8);
                    }
                    if (isKeyDown(1)) {
                        player.act(1);
                    } else if (isKeyDown(2)) {
                        player.act(2);
                    } else if (isKeyDown(64)) {
                        usePotion(true);
                        releaseKey(64);
                    } else if (isKeyDown(128)) {
                        usePotion(false);
                        releaseKey(128);
                    } else if (isKeyDown(512) && quickMagic != 0) {
                        SpriteLoader.playSound(1, 1);
                        idleMusicPlaying = false;
                        lastActionTime = gameTime;
                        castMagic(quickMagic);
                        releaseKey(512);
                    }
                    // Fire or any unmapped key attacks, and takes precedence over the skill and
                    // menu keys in the same tick.
                    if (!isKeyDown(16) && !isKeyDown(4096)) {
                        if (isKeyDown(256) && quickSkill != 0) {
                            SpriteLoader.playSound(1, 1);
                            idleMusicPlaying = false;
                            lastActionTime = gameTime;
                            useSkill(quickSkill);
                            releaseKey(256);
                        } else if (isKeyDown(1024)) {
                            MenuPanel menu = new MenuPanel(MenuPanel.KIND_LIST, MenuPanel.ALIGN_RIGHT);
                            menu.setItems(getFieldMenuItems());
                            menu.open(MenuPanel.ANIM_SLIDE_RIGHT, 0, 12, null, 0);
                            releaseKey(1024);
                        }
                    } else {
                        idleMusicPlaying = false;
                        lastActionTime = gameTime;
                        player.act(5);
                        releaseKey(16);
                        releaseKey(4096);
                    }
                }
                // slow regeneration of life and mana
                if (gameTime / 25L % 300L == 0L && player.hp < stats[1]) {
                    player.hp++;
                }
                if (gameTime / 25L % 400L == 0L && player.mp < stats[2]) {
                    player.mp++;
                }
                // pending skill hits are stored as (tile list, attacker) pairs
                if (pendingAttacks.size() > 0) {
                    for (int i = 0; i < pendingAttacks.size(); i += 2) {
                        byte[] targets = (byte[]) pendingAttacks.elementAt(i);
                        for (int t = 0; t < targets.length; t += 3) {
                            if (getActorAt(targets[t], targets[t + 1]) != null) {
                                Actor attacker = (Actor) pendingAttacks.elementAt(i + 1);
                                // A hit count above 1 attacks the same tile repeatedly and lifts
                                // the newest effect 3 pixels per hit, so the damage numbers of a
                                // multi-hit stack upward.
                                for (int hit = 0; hit < targets[t + 2]; hit++) {
                                    attack(attacker, actorGrid[targets[t]][targets[t + 1]]);
                                    ((Actor) effects.lastElement()).pixelY -= 3 * hit;
                                }
                            }
                        }
                        pendingAttacks.removeElementAt(i + 1);
                        pendingAttacks.removeElementAt(i);
                    }
                    // Skills left damagePercent at their power value; reset it now that the queued
                    // hits have been resolved.
                    if (player.buff == 3) {
                        damagePercent = 150;
                    } else {
                        damagePercent = 100;
                    }
                }
                // After 10000 of gameTime without an action, music restarts once.
                if (gameTime - lastActionTime > 10000L && !idleMusicPlaying) {
                    SpriteLoader.playSound(0, 0);
                    idleMusicPlaying = true;
                }
                enemyHpTicks--;
                // The size is read once, so actors added during these updates are first updated on
                // the next tick.
                int size = actors.size();
                for (int i = 0; i < size; i++) {
                    ((Actor) actors.elementAt(i)).update();
                }
                // Every 300 of gameTime the animated tile's slot switches to the other of its two
                // frames.
                if (animTileSprites != null && gameTime - lastTileAnimTime >= 300L) {
                    animTileFrame = (animTileFrame + 1) % animTileSprites.length;
                    tileSprites[animTileIndex] = animTileSprites[animTileFrame];
                    lastTileAnimTime = gameTime;
                }
                updateCamera();
                // Trims the oldest effects: with 35 in the list, 6 are removed, leaving 29.
                if (effects.size() > 30) {
                    for (int count = effects.size(); count > 29; count--) {
                        effects.removeElementAt(0);
                    }
                }
                // Walks backwards so removing an expired effect does not skip the next one.
                for (int i = effects.size() - 1; i >= 0; i--) {
                    Actor effect = (Actor) effects.elementAt(i);
                    effect.animate();
                    if (!effect.alive) {
                        effects.removeElement(effect);
                    }
                }
            } else {
                updateIntro();
            }
        }
        // Dialogs update newest first, even while gameplay is held behind them.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ((MenuPanel) dialogs.elementAt(i)).update();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Advances the stage script once per tick. It honours a pending delay, starts the game-over
     * fade, and waits for the current dialog or camera pan. It then checks death and map exits,
     * fires at most one matching event and detects when the stage is complete.
     */
    public void updateEvents() {
        if (delayActive) {
            if (gameTime - delayStart < delayMillis) {
                return;
            }
            delayActive = false;
        }
        // On gameOver the fade with pendingAction 11 starts once; setting eventStep to 1 keeps it
        // from restarting.
        if (gameOver) {
            if (eventStep == 0) {
                fadeOut = true;
                fadeStep = 0;
                pendingAction = 11;
                eventStep = 1;
            }
            return;
        }
        if (gameState != 1) {
            return;
        }
        if (eventStep == 0) {
            eventStep++;
        }
        // The script waits while the dialog it opened has not reached state 3.
        if (currentDialog != null) {
            if (currentDialog.state != 3) {
                return;
            }
            currentDialog = null;
        } else if (focusTileX != -1) {
            if (!isCameraAt(focusTileX, focusTileY)) {
                return;
            }
            focusTileX = -1;
            focusTileY = -1;
            cameraFocused = false;
        }
        if (player.mode == 3) {
            onPlayerDied();
            return;
        }
        // Every exit under the player triggers changeLevel; if several match, the last one sets
        // the destination.
        for (int i = 0; i < mapExits.length; i++) {
            if (player.tileX == mapExits[i][0] && player.tileY == mapExits[i][1]) {
                changeLevel(mapExits[i][2], mapExits[i][3]);
            }
        }
        if (pendingAction != 0) {
            return;
        }
        if (dialogs.size() != 0) {
            return;
        }
        // pendingCount counts the one-shot events still in the list; matched records whether any
        // event's conditions held on this pass.
        int pendingCount = 0;
        boolean matched = false;
        int index = 0;
        // event layout: once flag, condition count, (type, value) pairs, then action type and its arguments
        while (index < events.size()) {
            byte[] event = (byte[]) events.elementAt(index);
            if (event[0] == 0) {
                pendingCount++;
            }
            boolean conditionsMet = true;
            // Conditions are combined with AND, and the first failure ends the check. Condition c
            // has its type at 2 + 2c and its value at 3 + 2c. With two conditions, the action type
            // therefore sits at index 6 and its arguments start at 7.
            for (int cond = 0; cond < event[1] && conditionsMet; cond++) {
                int pos = 2 + 2 * cond + 1;
                switch (event[pos - 1]) {
                    case 1:
                        conditionsMet = event[pos] == eventStep;
                        break;
                    case 2:
                        conditionsMet = event[pos] == levelNumber;
                        break;
                    case 3:
                        conditionsMet = isNearNpc(player.tileX, player.tileY, event[pos]);
                        break;
                    case 4:
                        {
                            // Type 4 passes with a chance of value percent: a value of 30 passes
                            // when the 1 to 100 roll is at most 30.
                            int roll = rollDice(100, (byte) 1);
                            conditionsMet = event[pos] >= roll;
                            break;
                        }
                    case 8:
                        // Type 8 takes the values of the three preceding condition pairs as kind,
                        // state and side for countActors, and passes when the count equals its own
                        // value.
                        conditionsMet = event[pos] == countActors(event[pos - 6], event[pos - 4], event[pos - 2]);
                        break;
                    case 9:
                        conditionsMet = event[pos] == player.kind;
                        break;
                    case 10:
                        conditionsMet = event[pos] == player.tileX;
                        break;
                    case 11:
                        conditionsMet = event[pos] == player.tileY;
                        break;
                    case 12:
                        conditionsMet = event[pos] == player.tileX;
                        break;
                    case 13:
                        conditionsMet = event[pos] == player.tileY;
                        break;
                    case 14:
                        conditionsMet = event[pos] >= player.hp;
                        break;
                    case 15:
                        conditionsMet = event[pos] <= player.hp;
                        break;
                    case 17:
                        conditionsMet = false;
                        // Type 17 stores the last level it saw in its own value byte. It therefore
                        // passes once per arrival on the level given by the preceding condition's
                        // value.
                        if (!eventRunning && event[pos] != levelNumber) {
                            event[pos] = (byte) levelNumber;
                            conditionsMet = event[pos - 2] == levelNumber;
                        }
                        break;
                    case 38:
                        conditionsMet = false;
                        // Type 38 is a use counter: each pass spends one, and the event leaves the
                        // list when the counter reaches zero.
                        if (!eventRunning && 0 < event[pos]) {
                            event[pos]--;
                            if (event[pos] <= 0) {
                                events.removeElement(event);
                            }
                            conditionsMet = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (conditionsMet) {
                matched = true;
                // One-shot events (flag 0) may start even while another event runs; repeatable
                // ones start only when none is running.
                if (!eventRunning || event[0] == 0) {
                    eventRunning = true;
                    int pos = 3 + 2 * event[1];
                    switch (event[pos - 1]) {
                        case 1:
                            // Action 1 opens a text panel from a text id and two layout bytes.
                            currentDialog = MenuPanel.createTextPanel(getText(event[pos]), event[pos + 1], event[pos + 2]);
                            break;
                        case 2:
                            {
                                // Action 2 shows a message with an empty title, or with no title
                                // when the first argument is 0. A nonzero third argument is passed
                                // times 10 as the panel duration, otherwise -1. The fourth
                                // argument selects modal.
                                String title = "";
                                if (event[pos] == 0) {
                                    title = null;
                                }
                                boolean modal;
                                if (event[pos + 3] == 0) {
                                    modal = false;
                                } else {
                                    modal = true;
                                }
                                if (event[pos + 2] != 0) {
                                    currentDialog = MenuPanel.showMessage(title, getText(event[pos + 1]), event[pos + 2] * 10, modal);
                                    break;
                                }
                                currentDialog = MenuPanel.showMessage(title, getText(event[pos + 1]), -1, modal);
                                break;
                            }
                        case 3:
                            // Action 3 pans the camera to a tile and holds the script until it
                            // arrives.
                            lockFocus(event[pos], event[pos + 1]);
                            break;
                        default:
                            break;
                    }
                    // Consuming a one-shot event raises eventStep, so the next type-1 condition in
                    // the sequence can match.
                    if (event[0] == 0) {
                        eventStep++;
                        events.removeElementAt(index);
                    }
                    // Only one event acts per tick.
                    break;
                }
            }
            index++;
        }
        if (!matched) {
            eventRunning = false;
        }
        // no one-shot events left: the stage is complete
        if (pendingCount == 0) {
            // Saves player data once, raises XYJ_No when this stage was the newest unlocked, then
            // leaves for the title. Record failures are ignored.
            try {
                if (userSavePending) {
                    userSavePending = false;
                    writeRecord("saveuser", saveUserData());
                }
                if (stageNumber >= unlockedStages) {
                    unlockedStages = (byte) (stageNumber + 1);
                    writeRecord("XYJ_No", new byte[]{unlockedStages});
                }
                finishStage();
            } catch (Exception e) {}
        }
    }

    /**
     * Draws the loading text, the fade, the title, or the map with its effects, then every dialog
     * on top. Without needsRedraw only the dialogs are painted.
     */
    public void render(Graphics graphics) {
        if (gameState == 2) {
            return;
        }
        if (loading) {
            drawLoading(graphics);
            return;
        }
        if (needsRedraw) {
            needsRedraw = false;
            if (fadeOut) {
                // A finished fade becomes the loading screen, except during game over, which keeps
                // the block fade.
                if (fadeStep >= 15 && pendingAction != 11) {
                    drawLoading(graphics);
                } else {
                    drawTransition(graphics, 0, fadeStep, 15, 0, null, 0, 0, 128, 128);
                }
                return;
            }
            if (gameState == 0) {
                drawTitle(graphics);
            } else {
                graphics.setClip(0, 0, 128, 128);
                // A map smaller than the 128-pixel screen is centred, so the border is filled with
                // black first.
                if (mapPixelWidth < 128 || mapPixelHeight < 128) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                }
                drawMap(graphics);
                graphics.setClip(0, 0, 128, 128);
                // Game over covers the map with black and centred text, and effects are not drawn.
                if (pendingAction == 11 && !fadeOut) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setFont(SMALL_FONT);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 128);
                    int textY = 64 - SMALL_FONT.getHeight() / 2;
                    graphics.setColor(-1);
                    graphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, textY, 17);
                }
                for (int i = 0; i < effects.size() && pendingAction != 11; i++) {
                    ((Actor) effects.elementAt(i)).draw(graphics, cameraX, cameraY);
                }
            }
        }
        for (int i = 0; i < dialogs.size(); i++) {
            ((MenuPanel) dialogs.elementAt(i)).paint(graphics);
        }
    }

    /**
     * Replaces the named store with records unpacked from data and deletes savegame as well, then
     * rereads the stage number from record 1 of PIP_XYJ. The store is closed even when adding
     * fails.
     */
    public void installRecords(String name, byte[] data, int offset) throws Exception {
        deleteRecordStore(name);
        deleteRecordStore("savegame");
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // records are stored as (2-byte length, payload) until a zero length
            int length = SpriteLoader.toUnsignedShort(data[offset], data[offset + 1]);
            // The first record is added even when its length is 0. Records continue until a zero
            // length, which data must contain before its end. Example: bytes 00 02 AA BB 00 00 add
            // one 2-byte record.
            do {
                store.addRecord(data, offset + 2, length);
                offset = offset + 2 + length;
                length = SpriteLoader.toUnsignedShort(data[offset], data[offset + 1]);
            } while (length != 0);
            // Drops the cached names so the next loadStoredResourceNames rereads record 2.
            storedResourceNames = null;
        } finally {
            store.closeRecordStore();
        }
        stageNumber = readRecord("PIP_XYJ", 1)[0];
    }

    /**
     * Splits a rectangle into a 4 by 4 grid whose cells grow from their centres over steps - 6
     * steps. Each column starts 2 steps after the one to its left. With a sprite the cells become
     * clip windows that reveal it, otherwise they are filled with color. Direction 1 shrinks the
     * cells instead.
     */
    public static void drawTransition(Graphics graphics, int color, int step, int steps, int direction, SpriteLoader sprite,
            int x, int y, int width, int height) {
        int cellWidth;
        int cellHeight;
        if (sprite != null) {
            cellWidth = sprite.width / 4 + 1;
            cellHeight = sprite.height / 4 + 1;
        } else {
            cellWidth = width / 4 + 1;
            cellHeight = height / 4 + 1;
        }
        int lastStep = steps - 6;
        graphics.setColor(color);
        for (int col = 0; col < 4; col++) {
            int progress = step - col * 2;
            if (progress < 0) {
                progress = 0;
            }
            int blockHeight;
            int blockWidth;
            // Example: steps 15 gives lastStep 9. At step 5, column 1 has progress 3, so a
            // 33-pixel cell of a 128-wide area shows an 11-pixel block inset by 11.
            if (progress >= lastStep) {
                blockHeight = cellHeight;
                blockWidth = cellWidth;
            } else {
                blockWidth = cellWidth * progress / lastStep;
                blockHeight = cellHeight * progress / lastStep;
            }
            if (direction == 1) {
                blockWidth = cellWidth - blockWidth;
                blockHeight = cellHeight - blockHeight;
            }
            int offsetX = (cellWidth - blockWidth) / 2;
            int offsetY = (cellHeight - blockHeight) / 2;
            int blockX = col * cellWidth + offsetX + x;
            for (int row = 0; row < 4; row++) {
                int blockY = row * cellHeight + offsetY + y;
                if (sprite == null) {
                    graphics.fillRect(blockX, blockY, blockWidth, blockHeight);
                } else {
                    // The clip stays at the last block when this returns.
                    graphics.setClip(blockX, blockY, blockWidth, blockHeight);
                    sprite.draw(graphics, x, y);
                }
            }
        }
    }

    /**
     * Loads the sprites used on every screen. storedResourceNames is read first, so any of them
     * can come from installed records.
     */
    public void loadCommonSprites() throws Exception {
        loadStoredResourceNames();
        arrowActor = new Actor("arrow");
        buttonsActor = new Actor("buttons");
        menuSprite = new Actor("menu");
        pointerSprite = new SpriteLoader("pointer.p");
        splashSprite = new SpriteLoader("splash.p");
        SpriteLoader.loadSounds();
        // One Actor serves all three digit styles.
        digitSprites[0] = new Actor("chars");
        digitSprites[1] = digitSprites[0];
        digitSprites[2] = digitSprites[0];
    }

    /**
     * Reads one record from an existing store. A missing store throws RecordStoreException, which
     * callers use to detect an absent save. The store is closed even when reading fails.
     */
    public static byte[] readRecord(String name, int recordId) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(recordId);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * GCFC layout: a short event count, then each event as a length byte followed by that many
     * bytes.
     */
    public void loadEvents() throws Exception {
        events.removeAllElements();
        DataInputStream stream = openStream(loadResource("GCFC"));
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            byte[] event = new byte[stream.readByte()];
            stream.read(event);
            events.addElement(event);
        }
        stream.close();
    }

    /**
     * GSIS layout: a skipped byte, an item count, then four bytes per item; the first gives the
     * type and the third the quality. Each item is built by createItem, so gear values are rolled
     * anew on every load. The count must not exceed six.
     */
    public void loadShopItems() throws Exception {
        DataInputStream stream = openStream(loadResource("GSIS"));
        stream.readByte();
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            byte itemType = stream.readByte();
            stream.readByte();
            byte quality = stream.readByte();
            stream.readByte();
            shopItems[i] = createItem(itemType, quality);
        }
        stream.close();
    }

    /**
     * Caches record 2 of PIP_XYJ: a short count, then UTF names. Any failure leaves the cache
     * null, so loadResource falls back to the packed file.
     */
    public void loadStoredResourceNames() throws Exception {
        if (storedResourceNames == null) {
            try {
                DataInputStream stream = openStream(readRecord("PIP_XYJ", 2));
                storedResourceNames = new String[stream.readShort()];
                for (int i = 0; i < storedResourceNames.length; i++) {
                    storedResourceNames[i] = stream.readUTF();
                }
                stream.close();
            } catch (Exception e) {
                storedResourceNames = null;
            }
        }
    }

    /**
     * Reads record 1 of the given store. When the store is missing, it is recreated holding the
     * current unlockedStages value.
     */
    public void loadUnlockedStages(String name) throws Exception {
        try {
            unlockedStages = readRecord(name, 1)[0];
        } catch (RecordStoreException e) {
            deleteRecordStore(name);
            writeRecord(name, new byte[]{unlockedStages});
        }
    }

    /**
     * Installs bundled stage data from /v.png on first run. The file has a 9-byte header whose
     * bytes 4 and 5 give the total size including the header, followed by length-prefixed records
     * for installRecords. Example: a size of 109 reads 100 data bytes.
     */
    public void ensureStageData() throws Exception {
        if (!recordStoreExists("PIP_XYJ")) {
            DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/v.png"));
            byte[] header = new byte[9];
            stream.read(header);
            byte[] data = new byte[SpriteLoader.toUnsignedShort(header[4], header[5]) - 9];
            stream.read(data);
            stream.close();
            installRecords("PIP_XYJ", data, 0);
        }
        stageNumber = readRecord("PIP_XYJ", 1)[0];
    }

    public boolean recordStoreExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Deletes all saves and the stage data, writes the accepted Version {0, 10}, recreates XYJ_No
     * with stage 1 unlocked and reinstalls PIP_XYJ.
     */
    public void resetSave() throws Exception {
        deleteRecordStore("savegame");
        deleteRecordStore("saveuser");
        deleteRecordStore("Version");
        writeRecord("Version", new byte[]{0, 10});
        // Set before loadUnlockedStages so the recreated XYJ_No holds 1.
        unlockedStages = 1;
        stageNumber = 1;
        deleteRecordStore("XYJ_No");
        loadUnlockedStages("XYJ_No");
        deleteRecordStore("PIP_XYJ");
        ensureStageData();
    }

    /**
     * Trims a freshly loaded script to a saved game. eventStep starts at 1 and rises by one per
     * consumed one-shot event, so eventStep - 1 entries are removed from the front. The result is
     * right only when those consumed events sit at the front of the list.
     */
    public void skipCompletedEvents() {
        for (int i = 1; i < eventStep; i++) {
            events.removeElementAt(0);
        }
    }

    public Actor spawnEffect(Actor sprite, int x, int y, int dx, int dy, int speed, int duration) {
        Actor effect = Actor.createEffect(sprite, dx, dy, speed, duration, (byte) 0);
        effect.setPosition(x, y);
        effects.addElement(effect);
        return effect;
    }

    /**
     * Stacks types below 7 onto a slot of the same type, capping the count at 120; other items
     * take the first empty slot. Returns false when no slot is free, and also when the item fills
     * the last slot. onEnemyKilled then shows its full-bag message.
     */
    public boolean addItem(byte[] item, byte[][] slots) {
        // potions stack onto an existing slot of the same type
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && item[0] < 7 && slots[i][0] == item[0]) {
                slots[i][3] += item[3];
                if (slots[i][3] > 120) {
                    slots[i][3] = 120;
                }
                return true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                if (i == slots.length - 1) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Health uses types 1 to 3 and mana types 4 to 6, picking the highest type held; createItem
     * gives those types restores of 25, 50 and 100 percent. Does nothing at maximum. Example:
     * holding types 4 and 5, a mana press uses type 5.
     */
    public void usePotion(boolean health) {
        byte[] potionSlots = {-1, -1, -1};
        int firstType = 1;
        if (health) {
            if (player.hp >= stats[1]) {
                return;
            }
        } else {
            if (player.mp >= stats[2]) {
                return;
            }
            firstType = 4;
        }
        for (byte slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot][0] >= firstType && items[slot][0] < firstType + 3) {
                potionSlots[items[slot][0] - firstType] = slot;
            }
        }
        // use the largest potion available
        for (int i = 2; i >= 0; i--) {
            if (potionSlots[i] != -1) {
                MenuPanel.showMessage(null, useItem(potionSlots[i]), 1000, true);
                break;
            }
        }
    }

    public boolean isKeyDown(int key) {
        return (keyState & key) != 0;
    }

    /**
     * Charges price times stack count. Capacity is judged by filled slots, so with six slots
     * filled even an item that could stack is refused.
     */
    public void buyItem(MenuPanel shop, int index) {
        int cost = getItemPrice(shop.items[index]) * shop.items[index][3];
        if (money - cost >= 0) {
            if (countItems(items) < 6) {
                // Result codes for the shop panel: 2 bought, 3 bag full, 4 not enough money.
                // messageTimer keeps the message up for 5 updates.
                shop.status = 2;
                money -= getItemPrice(shop.items[index]) * shop.items[index][3];
                addItem(new byte[]{shop.items[index][0], shop.items[index][1], shop.items[index][2], shop.items[index][3]}, items);
            } else {
                shop.status = 3;
            }
        } else {
            shop.status = 4;
        }
        shop.messageTimer = 5;
    }

    /**
     * Rebuilds attack, defense and agility from stats plus gear. Slot 0 adds its value to attack,
     * and item type 0 also adds 25 agility and skips the quality step. Slot 1 adds to defense,
     * slot 2 to agility. Example: base agility 25 with a quality-3 weapon of value 12 gives +12
     * attack and +5 agility.
     */
    public void applyEquipment() {
        player.attack = stats[3];
        player.defense = stats[4];
        player.agility = stats[5];
        for (int slot = 0; slot < equipSlots.length; slot++) {
            if (equipSlots[slot] != null) {
                switch (slot) {
                    case 0:
                        player.attack += equipSlots[slot][1];
                        if (equipSlots[slot][0] == 0) {
                            player.agility += 25;
                            continue;
                        }
                        break;
                    case 1:
                        player.defense += equipSlots[slot][1];
                        break;
                    case 2:
                        player.agility += equipSlots[slot][1];
                        break;
                    default:
                        break;
                }
                // quality 0 weakens and quality 3 strengthens a secondary stat
                switch (slot) {
                    case 0:
                    case 1:
                        // Each continue inside these switches moves on to the next slot of the
                        // outer loop.
                        switch (equipSlots[slot][2]) {
                            case 0:
                                player.agility -= (short) (stats[5] * 15 / 100);
                                continue;
                            case 3:
                                player.agility += (short) (stats[5] * 20 / 100);
                                continue;
                            default:
                                continue;
                        }
                    case 2:
                        switch (equipSlots[slot][2]) {
                            case 0:
                                player.defense -= (short) (stats[4] * 15 / 100);
                                continue;
                            case 3:
                                player.defense += (short) (stats[4] * 20 / 100);
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Compares with where clampCamera would place the camera for the tile's centre, so a pan
     * toward a tile near the map edge still ends.
     */
    public boolean isCameraAt(int tileX, int tileY) {
        return cameraX == clampCamera(tileX * 16 + 8, mapPixelWidth) && cameraY == clampCamera(tileY * 16 + 8, mapPixelHeight);
    }

    public void releaseKey(int key) {
        keyState &= ~key;
    }

    /**
     * Eases toward the focus target or the player, adding 8 to aim at the centre of the 16-pixel
     * tile.
     */
    private void updateCamera() {
        if (cameraFocused) {
            moveCameraToward(targetX + 8, targetY + 8);
        } else {
            moveCameraToward(player.pixelX + 8, player.pixelY + 8);
        }
    }

    /**
     * Drops map and sprite references, resets the script step and reloads the splash. gameState 0
     * sends tick down the intro path.
     */
    public void returnToMenu() throws Exception {
        gameState = 0;
        goldSprite = null;
        redSparkSprite = null;
        sparkSprite = null;
        soulSprite = null;
        itemActor = null;
        actorTypes = null;
        tileSprites = null;
        animTileSprites = null;
        eventStep = 0;
        actors = null;
        pendingAttacks = null;
        npcPositions = null;
        actorGrid = null;
        mapExits = null;
        startPoints = null;
        npcSprite = null;
        weaponSprite = null;
        hudPanel = null;
        magicSprite = null;
        skillSprite = null;
        if (effects != null) {
            effects.removeAllElements();
        }
        splashSprite = new SpriteLoader("splash.p");
    }

    public static void closeResourceStream() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Command priority serves as an id. 4 exits the MIDlet. 0 returns to the canvas. 2 applies the
     * options form and stops music when flag 0 is off. 3 reads the password field and starts a
     * user-data download, leaving pendingAction 12 so tick waits for the result.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command.getPriority() == 4) {
            ((MIDlet) GameMidlet.instance).notifyDestroyed();
        }
        if (command.getPriority() == 0) {
            display.setCurrent(this);
        } else if (command.getPriority() == 2) {
            applySettings();
            if (!soundFlags[0]) {
                stopMusic();
            }
            display.setCurrent(this);
        } else if (command.getPriority() == 3) {
            downloadPassword = "";
            if (passwordField != null) {
                downloadPassword = passwordField.getString();
            }
            display.setCurrent(this);
            repaint();
            serviceRepaints();
            // An empty password returns to the game without a download.
            if (!downloadPassword.equals("")) {
                loading = false;
                SpriteLoader.downloadUserData(downloadPassword);
                loading = false;
                pendingAction = 12;
                statusDialog = MenuPanel.showMessage("\u7cfb\u7edf\u4fe1\u606f", "\u4e0b\u8f7d\u4e2d,\u8bf7\u7a0d\u5019...", 3000000, true);
                loading = false;
            }
        }
    }

    /**
     * Reloads the events and the GAL text table, which is an int count followed by UTF strings;
     * getText indexes it with ids starting at 32.
     */
    public void loadStageTexts(byte state) throws Exception {
        loadStoredResourceNames();
        loadEvents();
        DataInputStream stream = openStream(loadResource("GAL"));
        textTable = new String[stream.readInt()];
        for (int i = 0; i < textTable.length; i++) {
            textTable[i] = stream.readUTF();
        }
        stream.close();
    }

    /**
     * Swallows every failure, including a store that does not exist.
     */
    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable e) {}
    }

    /**
     * Styles 1 to 3 draw text with a black shadow one pixel down and right: 1 bold white, 2 small
     * red, 3 small green. Style 4 colours by a leading digit. Other styles draw only the digit
     * characters with a digit sprite, subtracting 4 from styles above 4 to index digitSprites.
     * Other characters are skipped without advancing.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int style) {
        if (style == 1) {
            graphics.setFont(BOLD_FONT);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, 20);
            return;
        }
        if (style == 2) {
            graphics.setFont(SMALL_FONT);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 20);
            graphics.setColor(16711680);
            graphics.drawString(text, x, y, 20);
            return;
        }
        if (style == 3) {
            graphics.setFont(SMALL_FONT);
            graphics.setColor(0);
            graphics.drawString(text, x + 1, y + 1, 20);
            graphics.setColor(65280);
            graphics.drawString(text, x, y, 20);
            return;
        }
        if (style == 4) {
            // a leading digit selects the text colour
            graphics.setFont(SMALL_FONT);
            // A leading 0 to 4 picks a TEXT_COLORS entry and is removed; text starting with 3 is
            // drawn yellow (16776960). Any other first character leaves the text whole and black.
            // Empty text throws here.
            int colorIndex = text.charAt(0) - 48;
            int color = 0;
            if (colorIndex >= 0 && colorIndex < TEXT_COLORS.length) {
                text = text.substring(1);
                color = TEXT_COLORS[colorIndex];
            }
            graphics.setColor(color);
            graphics.drawString(text, x, y, 20);
            return;
        }
        if (style > 4) {
            style -= 4;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int digit = text.charAt(i) - 48;
            if (digit >= 0 && digit <= 9) {
                digitSprites[style].setFrame(digit);
                digitSprites[style].draw(graphics, x, y);
                x += digitSprites[style].getFrameWidth();
            }
        }
    }

    /**
     * Three phases on fadeStep. Phase 0 grows the logo in over 15 ticks and waits until gameTime
     * 1500. Phase 1 covers it with white blocks over 15 ticks, then starts music and drops the
     * logo. Phase 2 reveals the splash over 15 ticks, then toggles the blink flag each tick and
     * opens the main menu on any key.
     */
    public void updateIntro() {
        switch (introStep) {
            case 0:
                if (fadeStep < 15) {
                    fadeStep++;
                }
                if (gameTime >= 1500L) {
                    introStep = 1;
                    introDone = true;
                    fadeStep = 0;
                }
                break;
            case 1:
                if (fadeStep >= 15) {
                    SpriteLoader.playSound(0, 0);
                    logoSprite = null;
                    fadeStep = 0;
                    introStep++;
                    break;
                }
                fadeStep++;
                break;
            case 2:
                if (fadeStep < 15) {
                    fadeStep++;
                    splashFadeStep++;
                    break;
                }
                blinkOn = !blinkOn;
                if (keyState != 0 && introDone) {
                    MenuPanel menu = new MenuPanel(MenuPanel.KIND_LIST, 0);
                    menu.setItems(getMainMenuItems());
                    menu.open(MenuPanel.ANIM_FADE, 64, 64, null, MenuPanel.ANCHOR_CENTER);
                    keyState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example: attack 30, defense 20 and level 3 give 900 / 60 = 15 plus 1 to 4, so 16 to 19. A
     * defense of 0 throws ArithmeticException.
     */
    public int calcDamage(short attack, short level, short defense) {
        return attack * attack / (defense * 3) + rollDice(level + 1, (byte) 1);
    }

    public static DataInputStream openStream(byte[] data) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Awards experience by level gap. The full amount goes when the player is at most one level
     * above, (6 - gap) / 5 of it for gaps 2 to 5, and 1 beyond that; 50 experience at gap 3 gives
     * 30. Then either gold or an item roll follows.
     */
    public void onEnemyKilled(Actor enemy) {
        if (enemy.side != player.side) {
            int levelGap = player.level - enemy.level;
            int exp;
            if (levelGap <= 1) {
                exp = enemy.expValue;
            } else if (levelGap < 6) {
                exp = enemy.expValue * (6 - levelGap) / 5;
            } else {
                exp = 1;
            }
            stats[6] += exp;
            // drop table: min gold, max gold, drop threshold, then (type, quality, chance) triples
            short[] drops = dropTables[enemy.kind];
            // Above the threshold, an item roll walks the triples; if no chance matches, nothing
            // drops. Otherwise gold from min + 1 to max is added. The fixed table for type 0 has
            // threshold 110, above any roll, so it always gives 6 to 100 gold. max must exceed
            // min.
            if (rollDice(100, (byte) 1) > drops[2]) {
                int roll = rollDice(100, (byte) 1);
                for (int i = 3; i < drops.length; i += 3) {
                    // Each failed triple subtracts its chance. Example: a roll of 45 against
                    // chances 30 and 20 passes the first, drops to 15 and takes the second item.
                    if (roll <= drops[i + 2]) {
                        byte[] item = createItem(drops[i], drops[i + 1]);
                        // substring(1) strips the quality digit that getItemName puts in front.
                        Actor text = Actor.createText("\u53d1\u73b0" + getItemName(item).substring(1), 0,
                                -2, 0, 500, (byte) 3, 3);
                        text.setPosition(player.pixelX + cameraX, player.pixelY + cameraY - player.getFrameHeight());
                        effects.addElement(text);
                        if (!addItem(item, items)) {
                            MenuPanel.showMessage(null, "\u7269\u54c1\u5df2\u6ee1", 1000, true);
                        }
                        return;
                    }
                    roll -= drops[i + 2];
                }
                return;
            }
            money += drops[0] + rollDice(drops[1] - drops[0], (byte) 1);
        }
    }

    /**
     * Searches rings of growing Manhattan distance around the player for an unoccupied tile with
     * flag 1. Each x offset from -d to d is tried with the y offset below, then above. Returns the
     * player's own tile when nothing qualifies within radius. Example: at distance 1 the order is
     * (-1,0) twice, (0,1), (0,-1), then (1,0) twice.
     */
    public int[] findFreeTileNear(int radius) {
        int[] tile = {player.tileX, player.tileY};
        for (int distance = 1; distance <= radius; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                int dy = distance - Math.abs(dx);
                if (getTileFlag(tile[0] + dx, tile[1] + dy) == 1) {
                    tile[0] += dx;
                    tile[1] += dy;
                    return tile;
                }
                int oppositeDy = -dy;
                if (getTileFlag(tile[0] + dx, tile[1] + oppositeDy) == 1) {
                    tile[0] += dx;
                    tile[1] += oppositeDy;
                    return tile;
                }
            }
        }
        return tile;
    }

    /**
     * Turns a device key code into one keyState bit. Codes with no mapping and no standard game
     * action give 4096, which tick treats as attack.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return 2048;
            case -6:
                return 1024;
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                switch (super.getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 4;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 16;
                    default:
                        return 4096;
                }
        }
    }

    /**
     * Text ids start at 32, so ids below 32 give a negative index and throw; ids beyond the table
     * give a placeholder string.
     */
    public static String getText(int id) {
        if (id - 32 < textTable.length) {
            return textTable[id - 32];
        }
        return "?: " + id;
    }

    /**
     * Finds a resource by name, first among installed records, then in the packed file index. The
     * packed file is read as one forward-only stream. A resource at or after resourcePos is
     * reached by skipping; an earlier one reopens the file and skips from its start. An unknown
     * name returns null.
     */
    public static byte[] loadResource(String name) throws Exception {
        // resources installed into the record store take precedence over the packed file
        if (storedResourceNames != null) {
            for (int i = 0; i < storedResourceNames.length; i++) {
                if (name.equals(storedResourceNames[i])) {
                    return readRecord("PIP_XYJ", i + 3);
                }
            }
        }
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                if (resourceStream != null && resourcePos <= resourceOffsets[i]) {
                    resourceStream.skip(resourceOffsets[i] - resourcePos);
                } else {
                    closeResourceStream();
                    InputStream in = GameMidlet.instance.getClass().getResourceAsStream(resourcePath);
                    // While getResourceAsStream returns null, it is retried up to five times after
                    // a garbage collection and a 300 ms pause.
                    int retry = 0;
                    for (; retry < 5 && in == null; in = GameMidlet.instance.getClass()
                            .getResourceAsStream(resourcePath), retry++) {
                        System.gc();
                        sleep(300L);
                    }
                    resourceStream = new DataInputStream(in);
                    resourceStream.skip(resourceOffsets[i]);
                }
                byte[] data = new byte[resourceLengths[i]];
                resourceStream.readFully(data);
                // Records the position after this resource so the next request can continue from
                // here.
                resourcePos = resourceOffsets[i] + resourceLengths[i];
                return data;
            }
        }
        return null;
    }

    /**
     * Puts the quality digit in front of the name, which drawText style 4 turns into a colour.
     * Null gives the empty-slot label.
     */
    public static String getItemName(byte[] item) {
        if (item == null) {
            return "\u7a7a\u767d";
        }
        return item[2] + ITEM_NAMES[item[0]];
    }

    public byte countItems(byte[][] slots) {
        byte count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                count++;
            }
        }
        return count;
    }

    public Actor getActorAt(int tileX, int tileY) {
        if (tileX >= 0 && tileX < actorGrid.length) {
            if (tileY >= 0 && tileY < actorGrid[tileX].length) {
                return actorGrid[tileX][tileY];
            }
            return null;
        }
        return null;
    }

    public String[] getGameMenuItems() {
        return new String[]{"\u4fdd\u5b58\u8fdb\u5ea6", "\u529f\u80fd\u9009\u9879", "\u5e2e\u52a9\u5173\u4e8e"};
    }

    /**
     * With more than one stage unlocked, the main menu gains one entry after the third;
     * onMenuSelect sends it to showStageMenu.
     */
    public String[] getMainMenuItems() {
        if (unlockedStages > 1) {
            return new String[]{"\u897f\u5929\u53d6\u7ecf", "\u4ece\u96f6\u5f00\u59cb", "\u518d\u8e0f\u5f81\u9014",
                    "\u4e0b\u8f7d\u5173\u5361", "\u529f\u80fd\u8bbe\u7f6e", "\u5e2e\u52a9\u5173\u4e8e",
                    "\u79bb\u5f00\u6e38\u620f"};
        }
        return new String[]{"\u897f\u5929\u53d6\u7ecf", "\u4ece\u96f6\u5f00\u59cb", "\u518d\u8e0f\u5f81\u9014",
                "\u529f\u80fd\u8bbe\u7f6e", "\u5e2e\u52a9\u5173\u4e8e", "\u79bb\u5f00\u6e38\u620f"};
    }

    /**
     * Example: type 8 costs 300, so at quality 3 the price is 300 * 150 / 100 = 450.
     */
    public static int getItemPrice(byte[] item) {
        return ITEM_PRICES[item[0]] * QUALITY_PRICE_PERCENT[item[2]] / 100;
    }

    /**
     * Returns -1 outside the map or when the tile is occupied, otherwise the flag of its tile
     * type.
     */
    public byte getTileFlag(int tileX, int tileY) {
        if (tileX >= 0 && tileY >= 0 && tileX < tileMap.length && tileY < tileMap[tileX].length && actorGrid[tileX][tileY] == null) {
            return tileFlags[tileMap[tileX][tileY]];
        }
        return -1;
    }

    /**
     * On level 1, standing next to NPC 2 or 3 swaps the field menu for a two-entry shop menu and
     * records which shop in shopType. Otherwise the six-entry field menu is returned.
     */
    public String[] getFieldMenuItems() {
        if (levelNumber == 1 && isNearNpc(player.tileX, player.tileY, 2)) {
            shopType = 1;
            return new String[]{"\u4e70\u5165", "\u5356\u51fa"};
        }
        if (levelNumber == 1 && isNearNpc(player.tileX, player.tileY, 3)) {
            shopType = 2;
            return new String[]{"\u4e70\u5165", "\u5356\u51fa"};
        }
        return new String[]{"\u5c5e\u6027", "\u9053\u5177", "\u6cd5\u672f", "\u6b66\u6280", "\u529f\u80fd\u83dc\u5355",
                "\u56de\u4e3b\u83dc\u5355"};
    }

    /**
     * Lists current values against base values from stats and experience against expToNextLevel,
     * followed by the three equipped item names.
     */
    public String[] getStatusLines(Actor actor) {
        return new String[]{"\u547d:" + actor.hp + "/" + stats[1],
                "\u6c14:" + actor.mp + "/" + stats[2],
                "\u7ecf\u9a8c:", " " + stats[6] + "/" + expToNextLevel(),
                "\u653b\u51fb:", " " + actor.attack + "/" + stats[3],
                "\u9632\u5fa1:", " " + actor.defense + "/" + stats[4],
                "\u654f\u6377:", " " + actor.agility + "/" + stats[5],
                "\u624b  \u6301", getItemName(equipSlots[0]), "\u8eab  \u7a7f", getItemName(equipSlots[1]), "\u811a  \u5e26", getItemName(equipSlots[2])};
    }

    /**
     * Returns the drawing offset that puts the given pixel at the screen midpoint of 64, clamped
     * so nothing outside the map shows. Example: on a 320-pixel map, centre 40 gives 24, clamped
     * to 0; centre 300 gives -236, clamped to 128 - 320 = -192.
     */
    public int clampCamera(int center, short size) {
        int offset;
        if (size > 128) {
            offset = (short) (64 - center);
            if (offset > 0) {
                offset = 0;
            } else if (offset < 128 - size) {
                offset = (short) (128 - size);
            }
        } else {
            // maps smaller than the screen are centred
            offset = (128 - size) / 2;
        }
        return offset;
    }

    /**
     * Only records the destination and stops the music; tick fades out, then runs loadMap and
     * buildActorGrid.
     */
    public void changeLevel(byte levelNumber, byte startPointIndex) {
        SpriteLoader.stopSound(0);
        this.levelNumber = levelNumber;
        this.startPointIndex = startPointIndex;
        pendingAction = 10;
        actionTime = gameTime;
    }

    /**
     * Clears held keys so none stay pressed while the canvas is hidden.
     */
    public void hideNotify() {
        keyState = 0;
    }

    /**
     * Loads the stage script and texts. On first entry into play, it also reads the stage.r tile
     * flags (a short tile count, a skipped short, one byte per tile), the animated tile list and
     * the shop stock. A call during play only reloads texts and events.
     */
    public void startGame() throws Exception {
        loadStageTexts(gameState);
        stopMusic();
        if (gameState == 1) {
            return;
        }
        gameState = 1;
        startPointIndex = 0;
        enemyHpTicks = 0;
        focusTileX = -1;
        focusTileY = -1;
        delayActive = false;
        delayStart = 0L;
        Actor.setScreen(this);
        DataInputStream stream = openStream(loadResource("stage.r"));
        DataInputStream stageStream = new DataInputStream(stream);
        short tileCount = stageStream.readShort();
        stageStream.readShort();
        tileFlags = new byte[tileCount];
        for (byte tile = 0; tile < tileCount; tile++) {
            tileFlags[tile] = stageStream.readByte();
        }
        stageStream.close();
        // Closing the shared stream makes the next loadResource reopen the packed file from its
        // start.
        closeResourceStream();
        animatedTiles = loadResource("GWS");
        loadShopItems();
        hudPanel = new MenuPanel(MenuPanel.KIND_GOLD, MenuPanel.ALIGN_TOP | MenuPanel.ALIGN_RIGHT);
    }

    /**
     * Discards the previous map, then reads map_<level>.m in order. It holds int width and height,
     * tile bytes column by column, a skipped block of 4-byte entries, actor type ids, placed
     * actors with stats, exits, start points and NPC positions. With spawnActors false, placed
     * actors are skipped so a save can restore them.
     */
    public void loadMap(int level, boolean spawnActors) throws Exception {
        actorTypes = null;
        tileSprites = null;
        animTileSprites = null;
        actors = new Vector();
        pendingAttacks = new Vector();
        npcPositions = null;
        actorGrid = null;
        mapExits = null;
        startPoints = null;
        npcSprite = null;
        weaponSprite = null;
        goldSprite = null;
        redSparkSprite = null;
        sparkSprite = null;
        soulSprite = null;
        itemActor = null;
        if (player != null) {
            player.frames = null;
            // Entering level 1 resets an existing player to full values.
            if (level == 1) {
                resetPlayerStats();
            }
        }
        if (effects != null) {
            effects.removeAllElements();
        }
        tileMap = null;
        DataInputStream stream = openStream(loadResource("map_" + level + ".m"));
        mapWidth = (short) stream.readInt();
        mapHeight = (short) stream.readInt();
        tileMap = new byte[mapWidth][mapHeight];
        for (short x = 0; x < mapWidth; x++) {
            for (short y = 0; y < mapHeight; y++) {
                tileMap[x][y] = stream.readByte();
            }
        }
        tileSprites = new Actor("stage").frames;
        sleep(100L);
        // The animated frames are copied before unused tile sprites are released below, so they
        // survive even when their slot is nulled.
        animTileSprites = new SpriteLoader[2];
        animTileIndex = animatedTiles[0];
        for (int i = 0; i < animTileSprites.length; i++) {
            animTileSprites[i] = tileSprites[animatedTiles[i]];
        }
        // release tile sprites the map does not use
        boolean[] used = new boolean[tileSprites.length];
        for (short y = 0; y < mapHeight; y++) {
            for (short x = 0; x < mapWidth; x++) {
                used[tileMap[x][y]] = true;
            }
        }
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                tileSprites[i] = null;
            }
        }
        mapPixelWidth = (short) (mapWidth * 16);
        mapPixelHeight = (short) (mapHeight * 16);
        // Skips a block whose int count gives the number of 4-byte entries.
        stream.skip(stream.readInt() * 4);
        byte typeCount = stream.readByte();
        actorTypes = new Actor[typeCount];
        dropTables = new short[typeCount][];
        // GUDS holds a count byte, then per actor type one id byte and 15 shorts (30 bytes). mark
        // and reset rescan it from the first record for every type on this map. Index 0 gets a
        // fixed table, and a type with no matching record keeps a null table.
        DataInputStream dropStream = openStream(loadResource("GUDS"));
        byte dropCount = dropStream.readByte();
        dropStream.mark(0);
        dropTables[0] = new short[]{5, 100, 110};
        for (int i = 0; i < actorTypes.length; i++) {
            byte typeId = stream.readByte();
            actorTypes[i] = new Actor("c" + typeId);
            if (typeId > 0) {
                dropStream.reset();
                for (int entry = 1; entry <= dropCount; entry++) {
                    if (typeId == dropStream.readByte()) {
                        dropTables[i] = new short[]{dropStream.readShort(), dropStream.readShort(), dropStream.readShort(),
                                dropStream.readShort(), dropStream.readShort(), dropStream.readShort(), dropStream.readShort(),
                                dropStream.readShort(), dropStream.readShort(), dropStream.readShort(), dropStream.readShort(),
                                dropStream.readShort(), dropStream.readShort(), dropStream.readShort(), dropStream.readShort()};
                    } else {
                        dropStream.skipBytes(30);
                    }
                }
            }
        }
        dropStream.close();
        weaponSprite = new Actor("w1");
        goldSprite = new SpriteLoader("gold.p");
        redSparkSprite = new Actor("redspark");
        sparkSprite = new Actor("spark");
        soulSprite = new Actor("soul");
        itemActor = new Actor("item");
        int actorCount = stream.readInt();
        for (short s = 0; s < actorCount; s++) {
            byte kind = stream.readByte();
            byte side = stream.readByte();
            short x = stream.readShort();
            short y = stream.readShort();
            // Saved games restore actors themselves, so the seven stat shorts are read and
            // discarded.
            if (!spawnActors) {
                for (int i = 0; i < 7; i++) {
                    stream.readShort();
                }
            } else {
                // Positions in the file are pixels; dividing by 16 gives tiles.
                Actor actor = Actor.create(kind, side, x / 16, y / 16);
                actor.level = stream.readShort();
                actor.hp = stream.readShort();
                actor.mp = stream.readShort();
                actor.attack = stream.readShort();
                actor.defense = stream.readShort();
                actor.agility = stream.readShort();
                actor.expValue = stream.readShort();
                actor.maxHp = actor.hp;
            }
        }
        mapExits = new byte[stream.readByte()][4];
        for (int i = 0; i < mapExits.length; i++) {
            mapExits[i][0] = stream.readByte();
            mapExits[i][1] = stream.readByte();
            mapExits[i][2] = stream.readByte();
            mapExits[i][3] = stream.readByte();
        }
        startPoints = new byte[stream.readByte()][2];
        for (int i = 0; i < startPoints.length; i++) {
            startPoints[i][0] = stream.readByte();
            startPoints[i][1] = stream.readByte();
        }
        byte npcCount = stream.readByte();
        if (npcCount > 0) {
            npcPositions = new byte[npcCount][2];
            for (int i = 0; i < npcPositions.length; i++) {
                npcPositions[i][0] = stream.readByte();
                npcPositions[i][1] = stream.readByte();
            }
        }
        if (npcCount > 0) {
            npcSprite = new Actor("npc");
        }
        // startPointIndex must be within startPoints, or this access throws.
        byte startX = startPoints[startPointIndex][0];
        byte startY = startPoints[startPointIndex][1];
        if (spawnActors) {
            // With no player yet, initPlayer loads saveuser or creates a player at start point 0,
            // and resetPlayerStats then fills its values.
            if (player == null) {
                initPlayer();
                resetPlayerStats();
            } else {
                // An existing player keeps its stats, takes the type-0 frames of this map, rejoins
                // the actor list and stands at the chosen start point.
                player.frames = actorTypes[0].frames;
                actors.addElement(player);
                player.setPosition(startX * 16, startY * 16);
                player.tileX = (short) startX;
                player.tileY = (short) startY;
            }
        }
        stream.close();
        closeResourceStream();
        gameOver = false;
        if (spawnActors) {
            centerCamera(player.pixelX, player.pixelY);
        }
        SpriteLoader.playSound(0, 0);
    }

    /**
     * Resets base stats, money, bag and gear for a run, scaled by difficulty. At 4, life, mana,
     * attack, defense and agility are 30, 20, 25, 20, 25, with 200 money and 2 potions. At 8 the
     * stats double, money is 800 and potions 8. A readable saveuser then overwrites these and
     * creates the player.
     */
    public void initPlayer() {
        stats[0] = 1;
        stats[1] = (short) (30 * difficulty / 4);
        stats[2] = (short) (20 * difficulty / 4);
        stats[3] = (short) (25 * difficulty / 4);
        stats[4] = (short) (20 * difficulty / 4);
        stats[5] = (short) (25 * difficulty / 4);
        stats[6] = 0;
        stats[7] = 1;
        money = (short) (200 * (difficulty + difficulty / 8 * 8) / 4);
        userSavePending = true;
        items = new byte[6][];
        for (int i = 0; i < 6; i++) {
            items[i] = null;
        }
        items[0] = new byte[]{2, 50, 4, (byte) (2 * (difficulty + difficulty / 8 * 8) / 4)};
        // Starts with a type-7 weapon of value 1 and quality 1 in the hand slot.
        equipSlots = new byte[][]{{7, 1, 1, 1}, null, null};
        try {
            loadUserData(readRecord("saveuser", 1));
        } catch (Exception e) {
            // Without a readable saveuser, a fresh player is created at start point 0.
            player = Actor.create((byte) 0, (byte) 0, startPoints[0][0], startPoints[0][1]);
        }
    }

    /**
     * Rebuilds actorGrid from the actor list, walking backwards so that when two actors share a
     * tile the earlier one wins. An NPC is then placed for each npcPositions entry with x >= 0,
     * replacing whatever occupied that tile.
     */
    public void buildActorGrid() {
        actorGrid = new Actor[tileMap.length][tileMap[0].length];
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            actorGrid[actor.tileX][actor.tileY] = actor;
        }
        if (npcPositions != null) {
            for (int i = npcPositions.length - 1; i >= 0; i--) {
                if (npcPositions[i][0] >= 0) {
                    Actor npc = Actor.createNpc((byte) -1, (byte) 9, (byte) i, npcPositions[i][0], npcPositions[i][1]);
                    actorGrid[npcPositions[i][0]][npcPositions[i][1]] = npc;
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        keyState |= getGameAction(keyCode);
    }

    public void keyReleased(int keyCode) {
        releaseKey(getGameAction(keyCode));
    }

    /**
     * Levels up once when experience reaches expToNextLevel, keeping the remainder. Life grows by
     * 2 below level 15, 3 to 26, 5 to 36, 7 to 43, and 11 beyond; mana by 2, 3, 5, 8, 13. Example
     * at level 1 with 11 experience: life 30 becomes 32, attack +2, defense +3, agility +1.
     */
    public boolean tryLevelUp() {
        int remaining = stats[6] - expToNextLevel();
        if (remaining < 0) {
            return false;
        }
        stats[6] = (short) remaining;
        stats[1] += stats[0] < 27 ? stats[0] < 15 ? 2 : 3 : stats[0] < 44 ? stats[0] < 37 ? 5 : 7 : 11;
        stats[2] += stats[0] < 27 ? stats[0] < 15 ? 2 : 3 : stats[0] < 44 ? stats[0] < 37 ? 5 : 8 : 13;
        stats[3] = (short) (stats[3] + stats[1] * 4 / (48 + stats[0]));
        stats[4] = (short) (stats[4] + stats[1] * 3 / (29 + stats[0]));
        stats[5] = (short) (stats[5] + (stats[0] / 6 + 1));
        stats[7] += stats[0] % 2;
        stats[0]++;
        // Restores life and mana to the new maxima and reapplies gear.
        resetPlayerStats();
        MenuPanel.showMessage(null, "\u5b59\u609f\u7a7a\u5347\u7ea7\u4e86!", 500, true);
        return true;
    }

    /**
     * Reads a savegame written by saveGameState: the level, loaded without placed actors, then
     * each saved actor, the script step and the delay. Type-5 actors are read but not recreated.
     * The saved start is 0, the length is the time left, and gameTime restarts at 0, so the pause
     * resumes with its remaining time.
     */
    public void loadGameState(byte[] data) throws Exception {
        DataInputStream stream = openStream(data);
        levelNumber = stream.readByte();
        loadMap(levelNumber, false);
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            byte kind = stream.readByte();
            byte side = stream.readByte();
            byte level = stream.readByte();
            byte state = stream.readByte();
            short hp = stream.readShort();
            short mp = stream.readShort();
            short attack = stream.readShort();
            short defense = stream.readShort();
            short agility = stream.readShort();
            short expValue = stream.readShort();
            short tileX = stream.readShort();
            short tileY = stream.readShort();
            short pixelX = stream.readShort();
            short pixelY = stream.readShort();
            short maxHp = stream.readShort();
            // summons (kind 5) are not restored
            if (kind != 5) {
                Actor actor = Actor.create(kind, side, tileX, tileY);
                actor.level = (short) level;
                actor.hp = hp;
                actor.mp = mp;
                actor.attack = attack;
                actor.defense = defense;
                actor.agility = agility;
                actor.expValue = expValue;
                actor.pixelX = pixelX;
                actor.pixelY = pixelY;
                actor.maxHp = maxHp;
                actor.mode = state;
            }
        }
        eventStep = stream.readShort();
        delayStart = stream.readInt();
        delayMillis = stream.readInt();
        delayActive = stream.readByte() != 0;
        stream.close();
        gameTime = 0L;
        delayStart = 0L;
    }

    /**
     * Reads saveuser in the layout saveUserData writes. The fields are money, stats, player mode,
     * life, mana and tile, then the bag, each gear slot as length plus bytes, magic and skill
     * ranks and the two quick slots. equipSlots must already have three entries, as initPlayer
     * sets up.
     */
    public void loadUserData(byte[] data) throws Exception {
        DataInputStream stream = openStream(data);
        money = stream.readInt();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = stream.readShort();
        }
        byte state = stream.readByte();
        short hp = stream.readShort();
        short mp = stream.readShort();
        player = Actor.create((byte) 0, (byte) 0, stream.readShort(), stream.readShort());
        player.mode = state;
        player.hp = hp;
        player.mp = mp;
        byte itemCount = stream.readByte();
        items = new byte[6][];
        for (int i = 0; i < itemCount; i++) {
            items[i] = new byte[4];
            stream.read(items[i]);
        }
        for (int i = 0; i < equipSlots.length; i++) {
            byte length = stream.readByte();
            if (length == 0) {
                equipSlots[i] = null;
            } else {
                equipSlots[i] = new byte[length];
                stream.read(equipSlots[i]);
            }
        }
        stream.read(magicLevels);
        stream.read(skillLevels);
        quickMagic = stream.readByte();
        quickSkill = stream.readByte();
        stream.close();
        centerCamera(player.pixelX, player.pixelY);
    }

    public void drawLoading(Graphics graphics) {
        graphics.setFont(SMALL_FONT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u8d44\u6599\u8bfb\u53d6\u4e2d...", 64, (128 - SMALL_FONT.getHeight()) / 2, 17);
    }

    /**
     * Moves the camera part of the way toward the clamped target on each call; cameraStep sets how
     * far.
     */
    public void moveCameraToward(int x, int y) {
        int destX = clampCamera(x, mapPixelWidth);
        int destY = clampCamera(y, mapPixelHeight);
        int dx = destX - cameraX;
        int dy = destY - cameraY;
        cameraX += cameraStep(dx);
        cameraY += cameraStep(dy);
    }

    /**
     * Moves a quarter of the remaining distance, at least 1 and at most 8 pixels. Example: 40
     * pixels away moves 8 (a quarter would be 10), and 6 away moves 1.
     */
    public int cameraStep(int distance) {
        int step = Math.abs(distance) / 4;
        if (step < 1) {
            step = 1;
        } else if (step > 8) {
            step = 8;
        }
        return Actor.sign(distance) * step;
    }

    /**
     * Sets the pan target in pixels; updateCamera follows it while cameraFocused stays true.
     */
    public void focusOn(int tileX, int tileY) {
        targetTileX = (short) tileX;
        targetTileY = (short) tileY;
        cameraFocused = true;
        targetX = tileX * 16;
        targetY = tileY * 16;
    }

    /**
     * Jumps without easing, clamped like any other camera position.
     */
    public void centerCamera(int x, int y) {
        cameraX = (short) clampCamera(x, mapPixelWidth);
        cameraY = (short) clampCamera(y, mapPixelHeight);
    }

    /**
     * Also records the tile, so updateEvents holds the script until the camera arrives.
     */
    public void lockFocus(int focusTileX, int focusTileY) {
        this.focusTileX = focusTileX;
        this.focusTileY = focusTileY;
        focusOn(focusTileX, focusTileY);
    }

    /**
     * Font 1 measures bold text; any other value assumes one digit-sprite width per character.
     */
    public static int textWidth(byte font, String text) {
        if (font == 1) {
            return BOLD_FONT.stringWidth(text);
        }
        return digitSprites[0].getFrameWidth() * text.length();
    }

    /**
     * Level * 10 + level squared: 11 at level 1, 75 at level 5.
     */
    public int expToNextLevel() {
        return stats[0] * 10 + stats[0] * stats[0];
    }

    /**
     * Starts play at level 1. Ranks are cleared and the player nulled, so loadMap runs initPlayer.
     * The player is then placed at start point 0 and the grid is built.
     */
    public void newGame() throws Exception {
        magicLevels = new byte[7];
        skillLevels = new byte[4];
        player = null;
        splashSprite = null;
        levelNumber = 1;
        // repaint and serviceRepaints show the loading screen before the slow loads run.
        loading = true;
        repaint();
        serviceRepaints();
        startGame();
        loadMap(levelNumber, true);
        player.tileX = (short) startPoints[0][0];
        player.tileY = (short) startPoints[0][1];
        player.pixelX = (short) (startPoints[0][0] * 16);
        player.pixelY = (short) (startPoints[0][1] * 16);
        player.mode = 0;
        centerCamera(player.pixelX, player.pixelY);
        buildActorGrid();
        loading = false;
        pendingAction = 0;
    }

    // item layout: type, value, quality, count
    public static byte[] createItem(int type, int quality) {
        // Type 0 has value 100 and quality 3. Types 1 to 3 restore 25, 50 or 100 percent of life
        // with quality 4, and types 4 to 6 the same for mana with quality 2. Every item starts
        // with count 1.
        byte[] item = new byte[4];
        item[0] = (byte) type;
        item[3] = 1;
        if (type == 0) {
            item[1] = 100;
            item[2] = 3;
        } else if (type < 4) {
            item[1] = (byte) (25 * type + 25 * (type / 3));
            item[2] = 4;
        } else if (type < 7) {
            item[1] = (byte) (25 * (type - 4 + 1) + 25 * ((type - 4 + 1) / 3));
            item[2] = 2;
        } else {
            // Gear repeats in groups of five. Types 7 to 16 roll tier * 5 + 1..5 for tiers 0 to 2
            // and 15 + (tier - 3) * 10 + 1..10 above. Types 17 and up roll tier * 4 + 1..4, or 16
            // + 1..10 at tier 4.
            int tier = (type - 7) % 5;
            if (type < 17) {
                if (tier < 3) {
                    item[1] = (byte) (tier * 5 + rollDice(5, (byte) 1));
                } else {
                    item[1] = (byte) (15 + (tier - 3) * 10 + rollDice(10, (byte) 1));
                }
            } else if (tier < 4) {
                item[1] = (byte) (tier * 4 + rollDice(4, (byte) 1));
            } else {
                item[1] = (byte) (16 + rollDice(10, (byte) 1));
            }
            // Quality scales the roll: 0 to 51-60%, 2 to 121-150%, 3 to 201-250%, and 1 leaves it.
            // Example: type 10 is tier 3, so a roll of 7 gives 22; quality 3 with a bonus roll of
            // 30 gives 22 * 230 / 100 = 50.
            switch (quality) {
                case 0:
                    item[1] = (byte) (item[1] * (50 + rollDice(10, (byte) 1)) / 100);
                    break;
                case 2:
                    item[1] = (byte) (item[1] * (120 + rollDice(30, (byte) 1)) / 100);
                    break;
                case 3:
                    item[1] = (byte) (item[1] * (200 + rollDice(50, (byte) 1)) / 100);
                    break;
                default:
                    break;
            }
            // A value of 1 at quality 0 truncates to 0, so the value is raised to at least 1.
            if (item[1] <= 0) {
                item[1] = 1;
            }
            item[2] = (byte) quality;
        }
        return item;
    }

    /**
     * Clears the player's grid cell and the effects, pauses the script for 500 of gameTime and
     * starts the game-over fade. tick then waits a second and returns to the title.
     */
    public void onPlayerDied() {
        gameOver = true;
        eventStep = 0;
        startDelay(500);
        SpriteLoader.playSound(2, 1);
        actorGrid[player.tileX][player.tileY] = null;
        effects.removeAllElements();
        fadeOut = true;
        fadeStep = 0;
        pendingAction = 11;
        eventStep = 1;
    }

    public void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Draws a window of up to 9 by 9 tiles starting at the first visible column and row. The
     * actors in that window follow row by row, so lower rows overlap upper ones.
     */
    private void drawMap(Graphics graphics) {
        short firstCol = (short) (-cameraX / 16);
        short firstRow = (short) (-cameraY / 16);
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        short lastCol = (short) (firstCol + 8);
        short lastRow = (short) (firstRow + 8);
        if (lastCol >= mapWidth) {
            lastCol = (short) (mapWidth - 1);
        }
        if (lastRow >= mapHeight) {
            lastRow = (short) (mapHeight - 1);
        }
        // A negative camera means the map is scrolled, so only its remainder within one tile is
        // the start. Example: camera -37 starts at column 2 drawn from x -5. A positive camera is
        // the centring margin of a small map.
        int startX;
        if (cameraX < 0) {
            startX = cameraX % 16;
        } else {
            startX = cameraX;
        }
        int drawY;
        if (cameraY < 0) {
            drawY = cameraY % 16;
        } else {
            drawY = cameraY;
        }
        for (short row = firstRow; row <= lastRow; row++) {
            int drawX = startX;
            for (short col = firstCol; col <= lastCol; col++) {
                byte tile = tileMap[col][row];
                tileSprites[tile].draw(graphics, drawX, drawY);
                drawX += 16;
            }
            drawY += 16;
        }
        for (short row = firstRow; row <= lastRow; row++) {
            for (short col = firstCol; col <= lastCol; col++) {
                if (actorGrid[col][row] != null) {
                    Actor actor = actorGrid[col][row];
                    if (actor.mode == 3) {
                        // a dead actor leaves a rising soul and is removed
                        if (actor == player && actor.strategy != 1) {
                            continue;
                        }
                        // The soul rises 2 pixels per step from the actor's middle, and the dead
                        // actor is removed from both the list and the grid when its tile is drawn.
                        Actor soul = Actor.createEffect(soulSprite, 0, -2, 1, 300, (byte) 0);
                        soul.setPosition(actor.pixelX + (actor.getFrameWidth() - soul.getFrameWidth()) / 2, actor.pixelY - actor.getFrameHeight() / 2 + 3);
                        effects.addElement(soul);
                        actors.removeElement(actor);
                        actorGrid[col][row] = null;
                    } else {
                        actor.draw(graphics, cameraX - 2, cameraY - 21);
                    }
                }
            }
        }
    }

    /**
     * Builds display lines: the name, then the effect by type range. Quality 0 or 3 adds a penalty
     * or bonus line matching the adjustment in applyEquipment.
     */
    public static String[] getItemDescription(byte[] item) {
        Vector lines = new Vector();
        lines.addElement(getItemName(item));
        byte value = item[1];
        if (item[0] == 0) {
            lines.addElement("\u653b\u51fb+100");
            lines.addElement("\u654f\u6377+25");
            lines.addElement("20%\u6124\u51fb");
        } else if (item[0] < 4) {
            lines.addElement("\u8840+" + value + "%");
        } else if (item[0] < 7) {
            lines.addElement("\u6c14+" + value + "%");
        } else if (item[0] < 12) {
            lines.addElement("\u653b\u51fb+" + value);
            switch (item[2]) {
                case 0:
                    lines.addElement("\u654f\u6377-15%");
                    break;
                case 3:
                    lines.addElement("\u654f\u6377+20%");
                    lines.addElement("10%\u6124\u51fb");
                    break;
                default:
                    break;
            }
        } else if (item[0] < 17) {
            lines.addElement("\u9632\u5fa1+" + value);
            switch (item[2]) {
                case 0:
                    lines.addElement("\u654f\u6377-15%");
                    break;
                case 3:
                    lines.addElement("\u654f\u6377+20%");
                    lines.addElement("\u654c\u4eba\u4e0d\u4f1a");
                    lines.addElement("\u51fa\u73b0\u6124\u51fb");
                    break;
                default:
                    break;
            }
        } else {
            lines.addElement("\u654f\u6377+" + value);
            switch (item[2]) {
                case 0:
                    lines.addElement("\u9632\u5fa1-15%");
                    break;
                case 3:
                    lines.addElement("\u9632\u5fa1+20%");
                    lines.addElement("\u654c\u4eba\u4e0d\u4f1a");
                    lines.addElement("\u51fa\u73b0\u6124\u51fb");
                    break;
                default:
                    break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Icon frame by type: health types 1 to 3 map to frames 9, 8, 7, mana types 4 to 6 to 4, 3, 2,
     * and types 0 and 7 to 11 to 1.
     */
    public static int getItemIcon(byte[] item) {
        if (item[0] == 0) {
            return 1;
        }
        if (item[0] < 4) {
            return 6 + (4 - item[0]);
        }
        if (item[0] < 7) {
            return 1 + (7 - item[0]);
        }
        if (item[0] < 12) {
            return 1;
        }
        if (item[0] < 17) {
            return 5;
        }
        return 0;
    }

    /**
     * Wraps text to maxWidth by growing each line one character at a time, trimming it and
     * stepping back one character when it becomes too wide. A newline always ends a line and is
     * consumed. When even the first character is too wide, the line keeps that one character.
     * Example: with room for four characters, abcdefg gives abcd and efg.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        do {
            int end = lineStart;
            int newline = text.indexOf(10, end);
            do {
                int previousEnd = end;
                String previousLine = line;
                end++;
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(lineStart, end).trim();
                if (font.stringWidth(line) > maxWidth) {
                    if (previousEnd == lineStart) {
                        // a single word is too wide: cut it to fit
                        for (int cut = line.length() - 1; cut > 0; cut--) {
                            String part = line.substring(0, cut);
                            if (font.stringWidth(part) <= maxWidth) {
                                end = previousEnd + cut;
                                line = part;
                                break;
                            }
                        }
                        break;
                    }
                    end = previousEnd;
                    line = previousLine.toString();
                    break;
                }
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < length);
            lines.addElement(line);
            lineStart = end;
        } while (lineStart < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Lists every unlocked stage except the installed one. Example: 4 unlocked stages with stage 2
     * installed show stages 1, 3 and 4. With more than seven rows, scrollTop is moved so the
     * preselected row is visible.
     */
    private void showStageMenu(MenuPanel parent) {
        MenuPanel menu = new MenuPanel(MenuPanel.KIND_LIST, 0);
        String[] labels = new String[unlockedStages - 1];
        this.stageChoices = new byte[unlockedStages - 1];
        int stage = 0;
        // lists every unlocked stage except the installed one
        for (int i = 0; i < labels.length; i++) {
            stage++;
            if (i == stageNumber - 1) {
                stage++;
            }
            labels[i] = "\u7b2c" + stage + "\u5173";
            this.stageChoices[i] = (byte) stage;
        }
        menu.setItems(labels);
        menu.selected = stageNumber - 1;
        if (menu.selected > labels.length - 1) {
            menu.selected = labels.length - 1;
        }
        if (labels.length > 7) {
            menu.scrollTop += labels.length - 7;
            if (labels.length - menu.selected > 7) {
                int below = labels.length - menu.selected;
                menu.scrollTop -= below - 7;
            }
        }
        menu.open(MenuPanel.ANIM_FADE, 64, 64, parent, MenuPanel.ANCHOR_CENTER);
        menu.menuId = 2;
    }

    /**
     * Opening the current path returns at once; a new path rebuilds the index. The first short is
     * divided by 16 to give the entry count. Each entry has a 12-byte name, trimmed, then short
     * offset and length; a header of 480 gives 30 entries.
     */
    public static void openResourceFile(String path) throws Exception {
        if (path.equals(resourcePath)) {
            return;
        }
        closeResourceStream();
        resourceNames = null;
        resourceOffsets = null;
        resourceLengths = null;
        resourcePos = 0;
        resourcePath = path;
        InputStream in = GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        // index entries: 12-byte name, offset, length
        int count = stream.readShort() / 16;
        resourceNames = new String[count];
        resourceOffsets = new short[count];
        resourceLengths = new short[count];
        byte[] nameBytes = new byte[12];
        for (int i = 0; i < count; i++) {
            stream.readFully(nameBytes);
            resourceNames[i] = new String(nameBytes).trim();
            resourceOffsets[i] = stream.readShort();
            resourceLengths[i] = stream.readShort();
        }
        stream.close();
    }

    /**
     * Bit i of the settings byte sets flag i; a missing record keeps the defaults.
     */
    public static void loadSettings() {
        try {
            byte[] data = readRecord("settings", 1);
            for (int i = 0; i < 3; i++) {
                soundFlags[i] = (data[0] & 1 << i) != 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Removes one unit. When the count reaches zero, later slots shift down and the last slot
     * becomes null.
     */
    public void removeItem(byte[][] slots, byte index) {
        slots[index][3]--;
        if (slots[index][3] <= 0) {
            for (int i = index; i < slots.length - 1; i++) {
                slots[i] = slots[i + 1];
            }
            slots[slots.length - 1] = null;
        }
    }

    /**
     * Ticks while the canvas is shown, sleeping so each frame lasts at least 75 ms; while hidden
     * it polls every 15 ms. Any exception ends the loop and shows an error form.
     */
    public void run()
    {
        try {
            while (running) {
                long frameStart = System.currentTimeMillis();
                if (isShown()) {
                    tick();
                    int elapsed = (int) (System.currentTimeMillis() - frameStart);
                    if (elapsed < 75) {
                        sleep((long) (75 - elapsed));
                    }
                    continue;
                }
                sleep(15L);
            }
        } catch (Exception e) {
            showError("\u7531\u4e8e\u8d44\u6e90\u4e0d\u8db3,\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u8fdb\u5165,\u8c22\u8c22\u3002\n");
        }
    }

    /**
     * Writes the level, every actor except the player, the script step, a zero delay start, the
     * delay still left, the delay flag and two zero bytes. The count assumes the player is in the
     * actor list. Example: a 500 delay started at 1000 and saved at 1200 writes 300.
     */
    public byte[] saveGameState() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(levelNumber);
        out.writeByte(actors.size() - 1);
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor != player) {
                out.writeByte(actor.kind);
                out.writeByte(actor.side);
                out.writeByte(actor.level);
                out.writeByte(actor.mode);
                out.writeShort(actor.hp);
                out.writeShort(actor.mp);
                out.writeShort(actor.attack);
                out.writeShort(actor.defense);
                out.writeShort(actor.agility);
                out.writeShort(actor.expValue);
                out.writeShort(actor.tileX);
                out.writeShort(actor.tileY);
                out.writeShort(actor.pixelX);
                out.writeShort(actor.pixelY);
                out.writeShort(actor.maxHp);
            }
        }
        out.writeShort((short) eventStep);
        out.writeInt(0);
        long remaining = delayMillis - (gameTime - delayStart);
        if (remaining > 0L) {
            out.writeInt((int) remaining);
        } else {
            out.writeInt(0);
        }
        out.writeByte(delayActive ? 1 : 0);
        out.writeByte(0);
        out.writeByte(0);
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    /**
     * Writes the layout loadUserData reads. Only the first countItems bag slots are written, and a
     * null gear slot is written as length 0.
     */
    public byte[] saveUserData() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(money);
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        out.writeByte(player.mode);
        out.writeShort(player.hp);
        out.writeShort(player.mp);
        out.writeShort(player.tileX);
        out.writeShort(player.tileY);
        byte itemCount = countItems(items);
        out.writeByte(itemCount);
        for (int i = 0; i < itemCount; i++) {
            out.write(items[i]);
        }
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == null) {
                out.writeByte(0);
            } else {
                out.writeByte(equipSlots[i].length);
                out.write(equipSlots[i]);
            }
        }
        out.write(magicLevels);
        out.write(skillLevels);
        out.writeByte(quickMagic);
        out.writeByte(quickSkill);
        out.writeByte(0);
        out.writeByte(0);
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    /**
     * Each store holds one record: it is added as record 1 when the store is empty and overwritten
     * otherwise.
     */
    public static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Collects actors on the given side whose kind matches (-1 accepts any kind) and whose mode
     * passes the state test.
     */
    public Actor[] findActors(int kind, int state, byte side) {
        Vector found = new Vector();
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if ((kind == -1 || kind == actor.kind) && (state == -1 && state != 3 || state == actor.mode) && actor.side == side) {
                found.addElement(actor);
            }
        }
        Actor[] result = new Actor[found.size()];
        found.copyInto(result);
        return result;
    }

    public int countActors(int kind, int state, byte side) {
        return findActors(kind, state, side).length;
    }

    /**
     * Pays half the quality-adjusted price for one unit and removes it. The selection is then
     * clamped to the remaining items and the description panel refreshed. Example: an item priced
     * 450 sells for 225.
     */
    public void sellItem(MenuPanel shop, int index) {
        money += getItemPrice(items[index]) / 2;
        removeItem(items, (byte) index);
        shop.itemCount = countItems(items);
        if (shop.selected >= shop.itemCount) {
            shop.selected = shop.itemCount - 1;
        }
        if (shop.selected < 0) {
            return;
        }
        byte[] item = items[shop.selected];
        if (item != null) {
            shop.subMenu.lines = getItemDescription(item);
            shop.subMenu.selected = shop.selected;
            shop.subMenu.dirty = true;
            shop.subMenu.scrollTop = 0;
        }
    }

    /**
     * The old cell is cleared only if it still holds this actor, so another occupant there is
     * kept.
     */
    public void moveActorInGrid(Actor actor, short fromX, short fromY, short toX, short toY) {
        if (actorGrid[fromX][fromY] == actor) {
            actorGrid[fromX][fromY] = null;
        }
        actorGrid[toX][toY] = actor;
    }

    /**
     * Restores life and mana to their maxima and rebuilds combat values with gear; callers that
     * keep current life save and restore it around this.
     */
    public void resetPlayerStats() {
        player.level = stats[0];
        player.hp = stats[1];
        player.mp = stats[2];
        player.attack = stats[3];
        player.defense = stats[4];
        player.agility = stats[5];
        player.expValue = stats[6];
        player.maxHp = stats[1];
        applyEquipment();
    }

    /**
     * Copies the three checkbox states into soundFlags and writes the settings byte only when
     * something changed. Bit i holds flag i, so all three on is 7.
     */
    public void applySettings() {
        try {
            boolean changed = false;
            for (int i = 0; i < 3; i++) {
                boolean selected = optionsGroup.isSelected(i);
                if (selected != soundFlags[i]) {
                    soundFlags[i] = selected;
                    changed = true;
                }
            }
            optionsGroup = null;
            if (changed) {
                byte[] data = new byte[1];
                for (int i = 0; i < 3; i++) {
                    if (soundFlags[i]) {
                        data[0] |= 1 << i;
                    }
                }
                writeRecord("settings", data);
            }
        } catch (Exception e) {}
    }

    /**
     * Spawns six sparks and a floating number, vibrates for the player, then subtracts life. At
     * zero the target gets mode 3 and the death sound. Rewards go only when the target still
     * occupies its grid cell, and a level-up check follows.
     */
    public void dealDamage(Actor target, short damage) {
        for (int i = 0; i < 6; i++) {
            Actor spark = Actor.createEffect(null, rollDice(9, (byte) 1) - 5, rollDice(9, (byte) 1) - 5, 1, 500, (byte) 4);
            spark.setPosition(target.pixelX + cameraX, target.pixelY - target.getFrameHeight() / 2 + cameraY);
            effects.addElement(spark);
        }
        Actor text = Actor.createText("" + damage, 0, -2, 0, 500, (byte) 3, 0);
        text.setPosition(target.pixelX + cameraX, target.pixelY + cameraY - target.getFrameHeight() / 2);
        effects.addElement(text);
        if (target == player) {
            SpriteLoader.vibrate(200);
        }
        target.hp -= damage;
        if (target.hp <= 0) {
            target.hp = 0;
            target.mode = 3;
            SpriteLoader.playSound(4, 1);
            if (target == actorGrid[target.tileX][target.tileY]) {
                onEnemyKilled(target);
            }
            if (tryLevelUp()) {
                SpriteLoader.playSound(3, 1);
            }
        }
    }

    /**
     * Returns to the title and defers the stage menu to the next tick through pendingAction 13.
     */
    public void finishStage() throws Exception {
        returnToMenu();
        pendingAction = 13;
    }

    /**
     * Stops the game loop and shows the message with an exit command of priority 4, which
     * commandAction turns into notifyDestroyed.
     */
    public void showError(String message)
    {
        running = false;
        Form form = new Form("\u63d0\u793a");
        form.append(message);
        form.addCommand(new Command("\u9000\u51fa", 7, 4));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Draws the intro phase set by updateIntro: the logo revealed on white, the logo covered by
     * white blocks, then the splash revealed on a darkening background. After the reveal, the
     * splash is drawn with a blinking prompt while no dialog is open.
     */
    public void drawTitle(Graphics graphics) {
        if (introStep == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            drawTransition(graphics, 0, fadeStep, 15, 0, logoSprite, (128 - logoSprite.width) / 2, (128 - logoSprite.height) / 2, 0, 0);
        } else if (introStep == 1) {
            drawTransition(graphics, 16777215, fadeStep, 15, 0, null, (128 - logoSprite.width) / 2, (128 - logoSprite.height) / 2,
                    logoSprite.width, logoSprite.height);
        } else if (introStep == 2) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 128);
            if (fadeStep >= 15) {
                splashSprite.draw(graphics, (128 - splashSprite.width) / 2, (128 - splashSprite.height) / 2);
                graphics.setColor(16777215);
                if (blinkOn && dialogs.size() == 0) {
                    graphics.setFont(SMALL_FONT);
                    graphics.drawString("\u6309\u4efb\u610f\u952e", 64, 128 - SMALL_FONT.getHeight() - 10, 17);
                }
            } else {
                // Example: step 3 gives 0xFFFFFF - 3 * 0x202020 = 0x9F9F9F. From step 8 on the
                // channels would pass 0, so the fill stops.
                if (32 * splashFadeStep <= 255) {
                    graphics.setColor(16777215 - 2105376 * splashFadeStep);
                    graphics.fillRect(0, 0, 128, 128);
                } else {
                    graphics.setColor(16777215);
                }
                drawTransition(graphics, 16777215, fadeStep, 15, 0, splashSprite, (128 - splashSprite.width) / 2,
                        (128 - splashSprite.height) / 2, 0, 0);
                graphics.setClip(0, 0, 128, 128);
            }
        }
    }

    /**
     * Four sparks start at the corners around the player and move diagonally inward.
     */
    public void spawnMagicSparks() {
        spawnEffect(sparkSprite, player.pixelX - 24, player.pixelY - 32, 1, 1, 3, 50);
        spawnEffect(sparkSprite, player.pixelX + 24, player.pixelY - 32, -1, 1, 3, 50);
        spawnEffect(sparkSprite, player.pixelX - 24, player.pixelY + 14, 1, -1, 3, 50);
        spawnEffect(sparkSprite, player.pixelX + 24, player.pixelY + 14, -1, -1, 3, 50);
    }

    public void showNotify() {
        keyState = 0;
        needsRedraw = true;
    }

    /**
     * Same pattern around a target tile, in red.
     */
    public void spawnHitSparks(int tileX, int tileY) {
        spawnEffect(redSparkSprite, tileX * 16 - 12, tileY * 16 - 24, 1, 1, 3, 50);
        spawnEffect(redSparkSprite, tileX * 16 + 12, tileY * 16 - 24, -1, 1, 3, 50);
        spawnEffect(redSparkSprite, tileX * 16 - 12, tileY * 16 + 8, 1, -1, 3, 50);
        spawnEffect(redSparkSprite, tileX * 16 + 12, tileY * 16 + 8, -1, -1, 3, 50);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    public static void stopMusic() {
        SpriteLoader.stopSound(0);
    }

    /**
     * Dispatches a menu choice by its label or by the menu's menuId through three separate if
     * chains. closeMenu decides whether the source menu closes. keyState is cleared at the end so
     * the selecting key does not reach play.
     */
    public void onMenuSelect(int index, String item, MenuPanel menu) throws Exception {
        boolean closeMenu = true;
        if (item.equals("\u897f\u5929\u53d6\u7ecf")) {
            // Without a saveuser store, a difficulty choice opens first; with one, play starts
            // directly and initPlayer loads the saved player.
            if (!recordStoreExists("saveuser")) {
                MenuPanel choice = new MenuPanel(MenuPanel.KIND_LIST, 0);
                choice.setItems(new String[]{"\u5bb9\u6613", "\u56f0\u96be"});
                choice.open(MenuPanel.ANIM_FADE, 64, 64, menu, MenuPanel.ANCHOR_CENTER);
            } else {
                newGame();
            }
        } else if (item.equals("\u5bb9\u6613")) {
            // The first difficulty choice sets 8, doubling base stats; the second sets 4.
            difficulty = 8;
            newGame();
        } else if (item.equals("\u56f0\u96be")) {
            difficulty = 4;
            newGame();
        } else if (item.equals("\u4fdd\u5b58\u8fdb\u5ea6")) {
            // Saving writes both stores: map state to savegame and player data to saveuser.
            writeRecord("savegame", saveGameState());
            writeRecord("saveuser", saveUserData());
            MenuPanel.showMessage(null, "\u6e38\u620f\u5b58\u76d8\u6210\u529f", 1000, true);
            pendingAction = 0;
        } else if (item.equals("\u518d\u8e0f\u5f81\u9014")) {
            // Loading a game takes level and actors from savegame, then initPlayer reads saveuser.
            // Life and mana are kept across resetPlayerStats so the saved values survive. A
            // missing save restores the title instead.
            try {
                splashSprite = null;
                byte[] savedGame = readRecord("savegame", 1);
                loading = true;
                repaint();
                serviceRepaints();
                startGame();
                // startGame runs first so tile flags and texts exist. skipCompletedEvents then
                // trims the reloaded script to the saved step.
                loadGameState(savedGame);
                skipCompletedEvents();
                initPlayer();
                short hp = player.hp;
                short mp = player.mp;
                resetPlayerStats();
                player.hp = hp;
                player.mp = mp;
                buildActorGrid();
                MenuPanel.showMessage(null, "\u6e38\u620f\u8bfb\u76d8\u6210\u529f", 1000, true);
                loading = false;
            } catch (Exception e) {
                splashSprite = new SpriteLoader("splash.p");
                loading = false;
                gameState = 0;
                MenuPanel.showMessage(null, "\u6ca1\u6709\u5b58\u76d8\u6e38\u620f", 1000, true).parent = menu;
            }
            pendingAction = 0;
        } else if (item.equals("\u529f\u80fd\u8bbe\u7f6e")) {
            MenuPanel settings = new MenuPanel(MenuPanel.KIND_LIST, 0);
            settings.setItems(new String[]{"\u4e0a\u4f20\u8d44\u6599", "\u4e0b\u8f7d\u8d44\u6599", "\u529f\u80fd\u9009\u9879"});
            settings.open(MenuPanel.ANIM_FADE, 64, 64, menu, MenuPanel.ANCHOR_CENTER);
        } else if (item.equals("\u4e0a\u4f20\u8d44\u6599")) {
            try {
                // Upload sends saveuser and sets pendingAction 12, so tick replaces the waiting
                // panel with the server reply.
                byte[] userData = readRecord("saveuser", 1);
                SpriteLoader.updateSaveData(userData, 0, userData.length);
                loading = true;
                repaint();
                serviceRepaints();
                pendingAction = 12;
                statusDialog = MenuPanel.showMessage("\u7cfb\u7edf\u4fe1\u606f", "\u6570\u636e\u4e0a\u4f20\u4e2d,\u8bf7\u7a0d\u5019...", 3000000,
                        true);
                statusDialog.parent = menu;
                loading = false;
            } catch (Exception e) {
                loading = false;
                MenuPanel.showMessage(null, "\u65e0\u5b59\u609f\u7a7a\u6570\u636e", 1000, true).parent = menu;
            }
        }
        // A new chain starts here, so these checks also run after a branch above has matched.
        if (item.equals("\u4e0b\u8f7d\u8d44\u6599")) {
            Form form = new Form("\u4e0b\u8f7d\u8d44\u6599");
            // Six-character numeric field (constraint 2 is NUMERIC); commandAction reads it on
            // priority 3.
            passwordField = new TextField("\u8bf7\u8f93\u5165\u5bc6\u7801", "", 6, 2);
            form.append(passwordField);
            form.addCommand(new Command("\u786e\u5b9a", 1, 3));
            form.addCommand(new Command("\u8fd4\u56de", 2, 0));
            form.setCommandListener(this);
            display.setCurrent(form);
            closeMenu = true;
        } else if (item.equals("\u4e0b\u8f7d\u5173\u5361")) {
            showStageMenu(menu);
        } else if (menu.menuId == 2) {
            SpriteLoader.downloadLevel(this.stageChoices[index]);
            loading = true;
            repaint();
            serviceRepaints();
            pendingAction = 12;
            statusDialog = MenuPanel.showMessage("\u7cfb\u7edf\u4fe1\u606f", "\u5173\u5361\u4e0b\u8f7d\u4e2d,\u8bf7\u7a0d\u5019...", 3000000, true);
            statusDialog.parent = menu;
            loading = false;
        } else if (item.equals("\u4ece\u96f6\u5f00\u59cb")) {
            // Only asks for confirmation here, tagging the panel with menuId 3.
            MenuPanel confirm = MenuPanel.showMessage("\u7cfb\u7edf\u4fe1\u606f",
                    "\u6b64\u64cd\u4f5c\u5c06\u5220\u9664\u6240\u6709\u7528\u6237\u5b58\u6863\u8d44\u6599,\u662f\u5426\u7ee7\u7eed?",
                    -1, true);
            confirm.parent = menu;
            confirm.menuId = 3;
            closeMenu = true;
        } else if (item.equals("\u529f\u80fd\u9009\u9879")) {
            // Options form with three checkboxes (type 2 is MULTIPLE) preset from soundFlags; its
            // priority-2 command applies them.
            optionsGroup = new ChoiceGroup("", 2, new String[]{"\u97f3\u4e50", "\u97f3\u6548", "\u632f\u52a8"}, null);
            for (int i = 0; i < 3; i++) {
                optionsGroup.setSelectedIndex(i, soundFlags[i]);
            }
            Form form = new Form("\u529f\u80fd\u9009\u9879");
            form.append(optionsGroup);
            form.addCommand(new Command("\u786e\u5b9a", 1, 2));
            form.addCommand(new Command("\u8fd4\u56de", 2, 0));
            form.setCommandListener(this);
            display.setCurrent(form);
            closeMenu = false;
        } else if (item.equals("\u5e2e\u52a9\u5173\u4e8e")) {
            helpPage = 0;
            Form form = new Form("\u5e2e\u52a9\u5173\u4e8e");
            form.append("\u5173\u4e8e\u6e38\u620f\n\u6df7\u6c8c\u672a\u5206\u5929\u5730\u4e71\uff0c\u832b\u832b\u6e3a\u6e3a\u65e0\u4eba\u89c1\u3002\u4e00\u53ea\u77f3\u7334\u7a81\u7136\u964d\u4e34\uff0c\u5e26\u6765\u4e86\u4e00\u6bb5\u5386\u53f2\uff0c\u4e00\u6bb5\u4f20\u5947\u3002\u8fd9\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\u53ef\u4ee5\u8ba9\u73a9\u5bb6\u4ee5\u5b59\u609f\u7a7a\u7684\u89d2\u8272\u8fdb\u5165\u90a3\u4e2a\u795e\u8bdd\u65f6\u4ee3\u964d\u5996\u9664\u9b54\uff0c\u4fdd\u5510\u50e7\u897f\u5929\u53d6\u7ecf\uff0c\u4e66\u5199\u4e00\u6bb5\u4f20\u5947\u7684\u7ecf\u5386\u3002\n\n\u6e38\u620f\u89c4\u5219\n\u5728\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u88c5\u5907\u5404\u6837\u7684\u6b66\u5668\u53ca\u88c5\u7532\u6765\u589e\u5f3a\u81ea\u5df1\u7684\u5b9e\u529b\uff0c\u5145\u5206\u5229\u7528\u81ea\u5df1\u7684\u6b66\u6280\u4ee5\u53ca\u6cd5\u672f\uff0c\u4e00\u8def\u4fdd\u62a4\u5510\u50e7\u5b8c\u6210\u6700\u7ec8\u7684\u76ee\u6807\u3002\n\n\u6309\u952e\u8bf4\u660e\uff1a\n\u624b\u673a\u5de6\u8f6f\u952e\u4e3a\u786e\u8ba4\u952e\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\n\u624b\u673a\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de\u952e\uff0c\u8c03\u51fa\u83dc\u5355\u540e\u53ef\u8fd4\u56de\u4e0a\u7ea7\u9875\u9762\n\u624b\u673a\u65b9\u5411\u952e\u4ee5\u53ca\u6570\u5b572\u30014\u30016\u30018\u5206\u522b\u63a7\u5236\u4e3b\u89d2\u4e0a\u3001\u5de6\u3001\u53f3\u3001\u4e0b\u7684\u79fb\u52a8\u65b9\u5411\n\u624b\u673a\u62e8\u53f7\u952e\u4ee5\u53ca\u6570\u5b575\u952e\u4e3a\u666e\u901a\u653b\u51fb\u952e\n\u6570\u5b571\u952e\u4e3a\u4f7f\u7528\u7ea2\u8272\u8840\u74f6\u7684\u5feb\u6377\u952e\n\u6570\u5b573\u952e\u4e3a\u4f7f\u7528\u84dd\u8272\u8840\u74f6\u7684\u5feb\u6377\u952e\n\u6570\u5b577\u952e\u4e3a\u4f7f\u7528\u6b66\u6280\u7684\u5feb\u6377\u952e\n\u6570\u5b579\u952e\u4e3a\u4f7f\u7528\u6cd5\u672f\u7684\u5feb\u6377\u952e\n\u5728\u6b66\u6280\u53ca\u6cd5\u672f\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7528\u4e8e\u786e\u8ba4\u5c06\u54ea\u79cd\u6b66\u6280\u6216\u83dc\u5355\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\uff0c\u6570\u5b577\u7528\u4e8e\u6280\u80fd\u5347\u7ea7\n\n\u793a\u4f8b\u6e38\u620f\u516c\u53f8\uff0d\n\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u7b2c\n\u4e00\u95e8\u6237\nwww.game.examp\nle\n\u5ba2\u670d\u7535\u8bdd\uff1a010\uff0d\n55501234\nservice@game.ex\nample");
            form.addCommand(new Command("\u8fd4\u56de", 2, 0));
            form.setCommandListener(this);
            display.setCurrent(form);
            closeMenu = false;
        } else if (item.equals("\u79bb\u5f00\u6e38\u620f")) {
            ((MIDlet) GameMidlet.instance).notifyDestroyed();
        } else if (item.equals("\u56de\u4e3b\u83dc\u5355")) {
            MenuPanel confirm = MenuPanel.showMessage("\u7cfb\u7edf\u4fe1\u606f",
                    "\u6b64\u64cd\u4f5c\u5c06\u9000\u51fa\u6e38\u620f\u754c\u9762,\u662f\u5426\u7ee7\u7eed?", -1, true);
            confirm.parent = menu;
            confirm.menuId = 4;
            closeMenu = true;
        } else if (item.equals("\u529f\u80fd\u83dc\u5355")) {
            MenuPanel gameMenu = new MenuPanel(MenuPanel.KIND_LIST, 0);
            gameMenu.setItems(getGameMenuItems());
            gameMenu.open(MenuPanel.ANIM_FADE, 64, 64, menu, MenuPanel.ANCHOR_CENTER);
        } else if (item.equals("\u9053\u5177")) {
            if (countItems(items) > 0) {
                MenuPanel inventory = new MenuPanel(MenuPanel.KIND_GRID, MenuPanel.ALIGN_LEFT);
                inventory.open(MenuPanel.ANIM_SLIDE_LEFT, 0, 0, menu, 0);
                inventory.menuId = 11;
            } else {
                MenuPanel.showMessage(null, "\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!", 1000, true);
            }
        } else if (menu.menuId == 11) {
            selectedItem = (byte) index;
            String[] actions = {"\u88c5\u5907", "\u6254\u6389"};
            if (items[selectedItem][0] > 0 && items[selectedItem][0] < 7) {
                actions = new String[]{"\u4f7f\u7528"};
            }
            MenuPanel actionMenu = new MenuPanel(MenuPanel.KIND_LIST, MenuPanel.ALIGN_RIGHT);
            actionMenu.setItems(actions);
            actionMenu.open(MenuPanel.ANIM_SLIDE_RIGHT, 0, 24, menu, 0);
        } else if (item.equals("\u4f7f\u7528")) {
            MenuPanel.showMessage(null, useItem(selectedItem), 1000, true);
        } else if (item.equals("\u88c5\u5907")) {
            MenuPanel.showMessage(null, useItem(selectedItem), 1000, true);
            // applyEquipment runs again after useItem, which already called it for gear.
            applyEquipment();
        }
        // Third chain: dropping removes one unit of the selected item.
        if (item.equals("\u6254\u6389")) {
            MenuPanel.showMessage(null, "\u6254\u6389" + ITEM_NAMES[items[selectedItem][0]], 1000, true);
            removeItem(items, selectedItem);
        } else if (item.equals("\u5c5e\u6027")) {
            new MenuPanel(MenuPanel.KIND_PLAYER, 0).open(MenuPanel.ANIM_FADE, 0, 0, menu, 0);
        } else if (item.equals("\u6cd5\u672f")) {
            // The magic and skill sprites load only when their panels open.
            magicSprite = new Actor("magic");
            MenuPanel magicMenu = new MenuPanel(MenuPanel.KIND_MAGIC, MenuPanel.ALIGN_LEFT);
            magicMenu.open(MenuPanel.ANIM_SLIDE_LEFT, 0, 0, menu, 0);
            magicMenu.menuId = 12;
        } else if (menu.menuId == 12) {
            // Quick slots store the 1-based number that castMagic and useSkill subtract one from.
            quickMagic = index + 1;
            MenuPanel.showMessage(null,
                    "\u628a" + MAGIC_NAMES[index] + "\u8bbe\u7f6e\u4e3a\u5feb\u6377\u6cd5\u672f", 1000, true);
        } else if (item.equals("\u6b66\u6280")) {
            skillSprite = new Actor("skill");
            MenuPanel skillMenu = new MenuPanel(MenuPanel.KIND_SKILL, MenuPanel.ALIGN_LEFT);
            skillMenu.open(MenuPanel.ANIM_SLIDE_LEFT, 0, 0, menu, 0);
            skillMenu.menuId = 13;
        } else if (menu.menuId == 13) {
            quickSkill = index + 1;
            MenuPanel.showMessage(null,
                    "\u628a" + SKILL_NAMES[index] + "\u8bbe\u7f6e\u4e3a\u5feb\u6377\u6280\u80fd", 1000, true);
        } else if (item.equals("\u4e70\u5165")) {
            // The shop opens only while a bag slot is free.
            if (countItems(items) < 6) {
                new MenuPanel(MenuPanel.KIND_SHOP, MenuPanel.ALIGN_LEFT).open(MenuPanel.ANIM_SLIDE_LEFT, 0, 0, menu, 0);
            } else {
                MenuPanel.showMessage(null, "\u9053\u5177\u5df2\u6ee1!\u8bf7\u5148\u6574\u7406", 1000, true);
            }
        } else if (item.equals("\u5356\u51fa")) {
            if (countItems(items) > 0) {
                new MenuPanel(MenuPanel.KIND_ITEM_GRID, MenuPanel.ALIGN_LEFT).open(MenuPanel.ANIM_SLIDE_LEFT, 0, 0, menu, 0);
            } else {
                MenuPanel.showMessage(null, "\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!", 1000, true);
            }
        }
        keyState = 0;
        if (closeMenu) {
            menu.close(true);
        }
    }

    /**
     * True within one tile of NPC npcIndex in any direction, diagonals included; false when that
     * NPC does not exist.
     */
    public boolean isNearNpc(int tileX, int tileY, int npcIndex) {
        if (npcPositions != null && npcPositions.length > npcIndex) {
            byte npcX = npcPositions[npcIndex][0];
            byte npcY = npcPositions[npcIndex][1];
            return tileX >= npcX - 1 && tileX <= npcX + 1 && tileY >= npcY - 1 && tileY <= npcY + 1;
        }
        return false;
    }

    /**
     * Hits when a roll of 1 to range reaches threshold. Example: attacker agility 25 at level 1
     * gives range 100; a target with agility 20 at level 2 gives threshold 41, so 60 of 100 rolls
     * hit. range is raised to at least 110% of threshold plus 1.
     */
    public boolean checkHit(short agility, short level, short targetAgility, short targetLevel) {
        int threshold = targetAgility * targetLevel + 1;
        int range = (level + 1) * agility * (level + 1);
        if (range < threshold + threshold / 10 + 1) {
            range = threshold + threshold / 10 + 1;
        }
        return rollDice(range, (byte) 1) >= threshold;
    }

    /**
     * Potions add value percent of maximum life or mana, capped; maxHp 60 with a type-2 potion
     * gains 30. A potion's count is lowered in place, and the slot empties at count 1. Gear swaps
     * places with the equipped item, and an empty gear slot closes the bag gap.
     */
    public String useItem(byte index) {
        byte[] item = items[index];
        byte[] replacement = item;
        String message;
        if (item[0] > 0 && item[0] < 4) {
            if (item[3] == 1) {
                replacement = null;
            } else {
                replacement[3]--;
            }
            short oldHp = player.hp;
            player.hp += player.maxHp * item[1] / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            message = " \u751f\u547d+" + (player.hp - oldHp);
        } else if (item[0] >= 4 && item[0] < 7) {
            if (item[3] == 1) {
                replacement = null;
            } else {
                replacement[3]--;
            }
            short oldMp = player.mp;
            player.mp += stats[2] * item[1] / 100;
            if (player.mp > stats[2]) {
                player.mp = stats[2];
            }
            message = "\u6c14+" + (player.mp - oldMp);
        } else {
            // equipping swaps the item with the one in its slot
            if (item[0] < 12) {
                replacement = equipSlots[0];
                equipSlots[0] = item;
                message = ITEM_NAMES[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u624b\u4e0a";
            } else if (item[0] < 17) {
                replacement = equipSlots[1];
                equipSlots[1] = item;
                message = ITEM_NAMES[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u8eab\u4e0a";
            } else {
                replacement = equipSlots[2];
                equipSlots[2] = item;
                message = ITEM_NAMES[item[0]] + "\u5df2\u88c5\u5907\u4e8e\u811a\u4e0a";
            }
            applyEquipment();
        }
        if (replacement == null) {
            for (int i = index; i < 5; i++) {
                items[i] = items[i + 1];
            }
            items[5] = null;
            return message;
        }
        items[index] = replacement;
        return message;
    }

    /**
     * Takes a 1-based magic number. An unlearned magic does nothing; otherwise mana must cover the
     * base cost plus 2 per rank. Example: magic 3 at rank 2 costs 5 + 2 = 7. Magics 1, 3 and 5
     * summon, and are refused while a kind-5 actor already stands on side 0.
     */
    public void castMagic(int magic) {
        magic--;
        int rank = magicLevels[magic] - 1;
        if (rank == -1) {
            return;
        }
        if (player.mp < MAGIC_MP_COST[magic] + 2 * rank) {
            MenuPanel.showMessage(null, "\u6cd5\u529b\u503c\u4e0d\u591f", 1000, true);
            return;
        }
        // only one summon may be active at a time
        if (magic != 1 && magic != 3 && magic != 5 || countActors(5, -1, (byte) 0) <= 0) {
            player.mp -= MAGIC_MP_COST[magic] + 2 * rank;
            spawnMagicSparks();
            magicStartTime = gameTime;
            switch (magic) {
                case 0:
                    {
                        // Magic 0 raises the shared move speed and sets buff 1 for the rank's
                        // duration.
                        Actor.moveSpeed = 6;
                        magicDuration = BUFF_SECONDS[rank] * 1000;
                        player.buff = 1;
                        break;
                    }
                case 1:
                    {
                        // Summons appear on a free tile within distance 4. They take the grid cell
                        // only if it is empty, and scale their defense and life with rank.
                        int[] tile = findFreeTileNear(4);
                        Actor sprite = null;
                        try {
                            sprite = new Actor("thunder");
                        } catch (Exception e) {}
                        Actor summon = Actor.createSummon(sprite, (byte) 0, tile[0], tile[1]);
                        if (actorGrid[tile[0]][tile[1]] == null) {
                            actorGrid[tile[0]][tile[1]] = summon;
                        }
                        summon.strategy = 1;
                        summon.attack = (short) (stats[3] * 3 / 5);
                        summon.defense = (short) (stats[4] * (rank + 1));
                        summon.agility = (short) (stats[5] * 3 / 5);
                        summon.hp = (short) (stats[1] * (rank + 1));
                        summon.maxHp = summon.hp;
                        break;
                    }
                case 2:
                    {
                        // Magic 2 puts the found target in mode 2 (attack wakes it) with buff 4.
                        Actor target = player.findTarget(2);
                        if (target != null) {
                            target.mode = 2;
                            magicDuration = SLEEP_SECONDS[rank] * 1000;
                            target.buff = 4;
                        }
                        break;
                    }
                case 3:
                    {
                        int[] tile = findFreeTileNear(4);
                        Actor sprite = null;
                        try {
                            sprite = new Actor("fire");
                        } catch (Exception e) {}
                        Actor summon = Actor.createSummon(sprite, (byte) 0, tile[0], tile[1]);
                        if (actorGrid[tile[0]][tile[1]] == null) {
                            actorGrid[tile[0]][tile[1]] = summon;
                        }
                        summon.strategy = 1;
                        summon.attack = (short) (stats[3] * 4 / 5);
                        summon.defense = (short) (stats[4] * (rank + 1));
                        summon.agility = (short) (stats[5] * 4 / 5);
                        summon.hp = (short) (stats[1] * (rank + 1));
                        summon.maxHp = summon.hp;
                        break;
                    }
                case 4:
                    // Magic 4 starts the enemyHpTicks countdown at 390 ticks.
                    enemyHpTicks = 390;
                    break;
                case 5:
                    {
                        int[] tile = findFreeTileNear(4);
                        Actor summon = Actor.createSummon(actorTypes[0], (byte) 0, tile[0], tile[1]);
                        if (actorGrid[tile[0]][tile[1]] == null) {
                            actorGrid[tile[0]][tile[1]] = summon;
                        }
                        summon.strategy = 1;
                        summon.attack = stats[3];
                        summon.defense = (short) (stats[4] * (rank + 1));
                        summon.agility = (short) (stats[5] * 4 / 3);
                        summon.hp = (short) (stats[1] * (rank + 1));
                        summon.maxHp = summon.hp;
                        break;
                    }
                case 6:
                    // Magic 6 sets damagePercent to 150 and buff 3, which tick restores after each
                    // skill hit.
                    damagePercent = 150;
                    magicDuration = BUFF_SECONDS[rank] * 1000;
                    player.buff = 3;
                    break;
                default:
                    break;
            }
            return;
        }
        MenuPanel.showMessage(null, "\u4e0d\u80fd\u540c\u65f6\u53ec\u5524\u4e24\u4e2a!", 1000, true);
    }

    /**
     * Takes a 1-based skill number. An unlearned skill does nothing; otherwise mana must cover the
     * base cost plus 2 per rank. The chosen tiles are queued in pendingAttacks with the player as
     * attacker and resolved on the next tick at the skill's power.
     */
    public void useSkill(int skill) {
        skill--;
        int rank = skillLevels[skill] - 1;
        if (rank == -1) {
            return;
        }
        if (player.mp < SKILL_MP_COST[skill] + 2 * rank) {
            MenuPanel.showMessage(null, "\u6cd5\u529b\u503c\u4e0d\u591f", 1000, true);
            return;
        }
        player.mp -= SKILL_MP_COST[skill] + 2 * rank;
        // targets are stored as (tile x, tile y, hit count) triples
        switch (skill) {
            case 0:
                {
                    byte[] targets = new byte[3];
                    short tileX = player.tileX;
                    short tileY = player.tileY;
                    // Facing 0 targets the tile below, 2 above, 4 left and 6 right; any other
                    // facing leaves the target at tile (0, 0).
                    switch (player.facing) {
                        case 0:
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY + 1);
                            break;
                        case 2:
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY - 1);
                            break;
                        case 4:
                            targets[0] = (byte) (tileX - 1);
                            targets[1] = (byte) tileY;
                            break;
                        case 6:
                            targets[0] = (byte) (tileX + 1);
                            targets[1] = (byte) tileY;
                            break;
                        default:
                            break;
                    }
                    targets[2] = 3;
                    // Negative coordinates are raised to 0; skills 0 to 2 do not check the far map
                    // edge.
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i] < 0) {
                            targets[i] = 0;
                        }
                    }
                    spawnHitSparks(targets[0], targets[1]);
                    pendingAttacks.addElement(targets);
                    pendingAttacks.addElement(player);
                    damagePercent = LIGHT_SKILL_POWER[rank];
                    break;
                }
            case 1:
                {
                    byte[] targets = new byte[3];
                    short tileX = player.tileX;
                    short tileY = player.tileY;
                    switch (player.facing) {
                        case 0:
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY + 1);
                            break;
                        case 2:
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY - 1);
                            break;
                        case 4:
                            targets[0] = (byte) (tileX - 1);
                            targets[1] = (byte) tileY;
                            break;
                        case 6:
                            targets[0] = (byte) (tileX + 1);
                            targets[1] = (byte) tileY;
                            break;
                        default:
                            break;
                    }
                    targets[2] = 1;
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i] < 0) {
                            targets[i] = 0;
                        }
                    }
                    spawnHitSparks(targets[0], targets[1]);
                    pendingAttacks.addElement(targets);
                    pendingAttacks.addElement(player);
                    damagePercent = HEAVY_SKILL_POWER[rank];
                    break;
                }
            case 2:
                {
                    // Skill 2 hits the three tiles in a line ahead once each, and one red spark
                    // travels along that line.
                    byte[] targets = new byte[9];
                    short tileX = player.tileX;
                    short tileY = player.tileY;
                    int dx = 0;
                    int dy = 0;
                    switch (player.facing) {
                        case 0:
                            dy = 4;
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY + 1);
                            targets[2] = 1;
                            targets[3] = (byte) tileX;
                            targets[4] = (byte) (tileY + 2);
                            targets[5] = 1;
                            targets[6] = (byte) tileX;
                            targets[7] = (byte) (tileY + 3);
                            targets[8] = 1;
                            break;
                        case 2:
                            dy = -4;
                            targets[0] = (byte) tileX;
                            targets[1] = (byte) (tileY - 1);
                            targets[2] = 1;
                            targets[3] = (byte) tileX;
                            targets[4] = (byte) (tileY - 2);
                            targets[5] = 1;
                            targets[6] = (byte) tileX;
                            targets[7] = (byte) (tileY - 3);
                            targets[8] = 1;
                            break;
                        case 4:
                            dx = -4;
                            targets[0] = (byte) (tileX - 1);
                            targets[1] = (byte) tileY;
                            targets[2] = 1;
                            targets[3] = (byte) (tileX - 2);
                            targets[4] = (byte) tileY;
                            targets[5] = 1;
                            targets[6] = (byte) (tileX - 3);
                            targets[7] = (byte) tileY;
                            targets[8] = 1;
                            break;
                        case 6:
                            dx = 4;
                            targets[0] = (byte) (tileX + 1);
                            targets[1] = (byte) tileY;
                            targets[2] = 1;
                            targets[3] = (byte) (tileX + 2);
                            targets[4] = (byte) tileY;
                            targets[5] = 1;
                            targets[6] = (byte) (tileX + 3);
                            targets[7] = (byte) tileY;
                            targets[8] = 1;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < targets.length; i++) {
                        if (targets[i] < 0) {
                            targets[i] = 0;
                        }
                    }
                    spawnEffect(redSparkSprite, targets[0] * 16 - 8, targets[1] * 16 - 8, dx, dy, 3, 50);
                    pendingAttacks.addElement(targets);
                    pendingAttacks.addElement(player);
                    damagePercent = LIGHT_SKILL_POWER[rank];
                    break;
                }
            case 3:
                {
                    // Skill 3 hits the eight tiles up to two steps away in the four straight
                    // directions, each coordinate clamped into the map.
                    byte[] targets = new byte[24];
                    short tileX = player.tileX;
                    short tileY = player.tileY;
                    targets[0] = (byte) tileX;
                    targets[1] = (byte) (tileY - 1);
                    targets[2] = 1;
                    targets[3] = (byte) tileX;
                    targets[4] = (byte) (tileY - 2);
                    targets[5] = 1;
                    targets[6] = (byte) tileX;
                    targets[7] = (byte) (tileY + 1);
                    targets[8] = 1;
                    targets[9] = (byte) tileX;
                    targets[10] = (byte) (tileY + 2);
                    targets[11] = 1;
                    targets[12] = (byte) (tileX - 1);
                    targets[13] = (byte) tileY;
                    targets[14] = 1;
                    targets[15] = (byte) (tileX - 2);
                    targets[16] = (byte) tileY;
                    targets[17] = 1;
                    targets[18] = (byte) (tileX + 1);
                    targets[19] = (byte) tileY;
                    targets[20] = 1;
                    targets[21] = (byte) (tileX + 2);
                    targets[22] = (byte) tileY;
                    targets[23] = 1;
                    for (int i = 0; i < targets.length; i += 3) {
                        if (targets[i] < 0) {
                            targets[i] = 0;
                        }
                        if (targets[i] >= mapWidth) {
                            targets[i] = (byte) (mapWidth - 1);
                        }
                        if (targets[i + 1] < 0) {
                            targets[i + 1] = 0;
                        }
                        if (targets[i + 1] >= mapHeight) {
                            targets[i + 1] = (byte) (mapHeight - 1);
                        }
                    }
                    spawnEffect(redSparkSprite, player.tileX * 16 - 8, player.tileY * 16 - 8, 4, 0, 3, 50);
                    spawnEffect(redSparkSprite, player.tileX * 16 - 8, player.tileY * 16 - 8, -4, 0, 3, 50);
                    spawnEffect(redSparkSprite, player.tileX * 16 - 8, player.tileY * 16 - 8, 0, 4, 3, 50);
                    spawnEffect(redSparkSprite, player.tileX * 16 - 8, player.tileY * 16 - 8, 0, -4, 3, 50);
                    pendingAttacks.addElement(targets);
                    pendingAttacks.addElement(player);
                    damagePercent = SWEEP_SKILL_POWER[rank];
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Pauses updateEvents for delayMillis of gameTime starting now.
     */
    public void startDelay(int delayMillis) {
        delayActive = true;
        this.delayMillis = delayMillis;
        delayStart = gameTime;
    }
}
