/*
 * Runs a vertical-scrolling shooter on a full-screen canvas. A background thread requests a
 * repaint about every 60 ms, and paint dispatches on the static `state` byte to the routine for
 * the current screen, so game logic advances once per painted frame. Key presses are mapped by
 * mapKey to MIDP game actions or private codes, forwarded to the world during play, and then
 * applied by handleKey, which moves menu cursors and switches `state`. During play, updateGame
 * scrolls the background, spawns enemies and flyers from per-level tick schedules into fixed
 * pools, ticks the pools, the boss and the world, and advances `tick`. Images are cut from a
 * packed resource by loadPackedImage and drawn as sub-rectangles by drawSprite.
 */
package miretro;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Used only when the run loop ends, to destroy the application and notify the platform.
     */
    SkyMIDlet midlet;
    Thread gameThread;
    /**
     * Created in the constructor before any loadPackedImage call, because loadPackedImage locates
     * the resource through this object's class.
     */
    static Random random;
    /**
     * Index into `titleMenuItems`. LEFT and RIGHT wrap it, and selectTitleItem acts on it.
     */
    int titleIndex;
    /**
     * Index into `pauseMenuItems`. UP and DOWN wrap it, and selectPauseItem acts on it.
     */
    int pauseIndex;
    /**
     * True from keyPressed until keyReleased. The help and about pages scroll once per frame while
     * it is set.
     */
    boolean keyHeld;
    boolean loaded;
    boolean ready;
    /**
     * Copied from the score table at start-up. It decides whether the third ship can be chosen
     * directly, and it is passed along with every submitted score.
     */
    static boolean fullVersion;
    /**
     * Replaced on every paint. The static draw helpers render through it, so they only work while
     * a paint is running.
     */
    static Graphics graphics;
    static DirectGraphics directGraphics;
    static byte state;
    /**
     * The state that soft right returns to from the ranking, help and about screens.
     */
    static byte previousState;
    /**
     * The last key as mapped by mapKey. keyReleased does not change it, so a release is forwarded
     * with the code of the last press.
     */
    static int keyAction;
    static boolean exitRequested;
    static int screenWidth;
    static int screenHeight;
    /**
     * Counter shared by several screens: the loading delay, the result delay and the shop purchase
     * animation. Each of these screens resets it when it finishes.
     */
    static int frameCounter;
    /**
     * Counts splash frames first, then frames since the current level started. Spawn schedule rows
     * fire when their first column equals it.
     */
    static int tick;
    static PuzzleBoard world;
    static Image digitImage;
    /**
     * Five-slot pool for flyer waves, filled by spawnFlyers.
     */
    static Enemy[] projectiles;
    /**
     * Ten-slot pool for scheduled enemies, filled by spawnEnemies.
     */
    static Enemy[] enemies;
    static Enemy tempSprite;
    /**
     * Set once `tick` reaches `waveLimit`. After that the boss is updated every frame.
     */
    static boolean bossPhase;
    /**
     * Twenty-slot pool that is painted, moved and checked for pickups each frame.
     */
    static Sprite[] effects;
    static Boss boss;
    Image menuSheet;
    Image bgImage;
    Image background;
    Image spriteSheet;
    static Image shopBackground;
    static Image iconSheet;
    /**
     * The chosen ship, 0 to 2. It selects the per-ship counts, and it is passed to the world when
     * the world is first created.
     */
    int optionIndex;
    /**
     * Zero before the first level. updateLoading increments it before loading, so it is 1 to 3
     * during play.
     */
    static int level;
    /**
     * Vertical positions of two copies of the background, one screen height apart, that leapfrog
     * each other in scrollBackground.
     */
    int scrollOffsetA;
    int scrollOffsetB;
    static int scrollSpeed;
    int shopIndex;
    /**
     * Number of flyers launched so far in the current wave. The wave ends when it reaches the
     * projectile pool size.
     */
    int spawnCount;
    /**
     * Row where the scan of the enemy schedule starts. It is advanced to the last row that
     * matched.
     */
    int eventIndex;
    /**
     * Row where the scan of the flyer schedule starts. It is set to the row that started the
     * current wave.
     */
    int phaseIndex;
    boolean spawning;
    byte spawnType;
    /**
     * Five background decoration slots, allocated only for levels below 3. Each slot draws the
     * sprite frame with its own index.
     */
    short[] starX;
    short[] starY;
    boolean[] starActive;
    /**
     * Either `itemLabels` or `insufficientMessages`, both indexed by `shopIndex`. Moving the shop
     * cursor switches back to `itemLabels`.
     */
    static String[] currentLabels;
    /**
     * While set, pressed keys are not forwarded to the world, and updateGame slides the world
     * upward until the next level loads.
     */
    static boolean levelEnding;
    short[] spriteFrames;
    Image cachedImage;
    Image logoImage;
    Image menuIcons;
    int waveLimit;
    /**
     * Rows of {tick, type, x} for the current level, read by spawnEnemies.
     */
    short[][] enemySchedule;
    /**
     * Rows of {tick, type, …} for the current level. spawnFlyers takes the start x from the type
     * rather than from the row.
     */
    short[][] flyerSchedule;
    /**
     * While set, the shop draws the rising purchase marker, driven by `frameCounter`.
     */
    boolean purchaseFlash;
    
    /**
     * The order matches the cases 0 to 4 in selectPauseItem.
     */
    String[] pauseMenuItems = {"继续游戏", "主菜单", "游戏帮助", "关于我们", "游戏退出"};
    HighScores scoreTable;
    TextViewer helpPage;
    boolean confirmPending;
    Image confirmImage;
    TextViewer aboutPage;
    Image ammoImage;
    static boolean victory;
    final int frameDelayMs = 60;
    /**
     * Private codes that mapKey returns for raw key codes -6 and -7. They cannot collide with the
     * MIDP game actions that mapKey also returns.
     */
    final int keySoftLeft = 16773120;
    final int keySoftRight = 16773121;
    /**
     * The values that paint switches on. Each screen sets `state` to another value to move on.
     */
    final byte stateIntro = 0;
    static final byte stateTitle = 1;
    final byte stateGame = 2;
    final byte stateHelp = 3;
    final byte stateEmpty = 4;
    final byte stateLoading = 5;
    static final byte stateResult = 6;
    final byte stateRanking = 7;
    final byte stateShipChoice = 8;
    static final byte stateShop = 9;
    final byte statePauseMenu = 10;
    final byte stateAbout = 11;
    /**
     * The order matches the cases 0 to 4 in selectTitleItem. Only the selected label is drawn.
     */
    final String[] titleMenuItems = {"开始游戏", "排行榜", "游戏帮助", "关于我们", "游戏退出"};
    /**
     * Parallel to `insufficientMessages`, indexed by `shopIndex` in the order health, fire, ammo,
     * bomb, as buyShopItem handles them.
     */
    static final String[] itemLabels = {"生命:250", "火力:200", "弹药:50", "炸弹:150"};
    static final String[] insufficientMessages = {"钱不足250", "钱不足200", "钱不足50", "钱不足150"};
    final int colorBlack = 0;
    final int colorWhite = 16777215;
    final int colorBlue = 255;
    final int colorRed = 16711680;
    /**
     * Private codes returned by mapKey for the centre key and for the digit keys 1, 7, 3 and 9.
     */
    static final int keyFire = 16773126;
    static final int keyOne = 16773122;
    static final int keySeven = 16773123;
    static final int keyThree = 16773124;
    static final int keyNine = 16773125;
    /**
     * Score costs that buyShopItem deducts for each item.
     */
    final int lifePrice = 250;
    final int ammoPrice = 50;
    final int firePrice = 200;
    final int bombPrice = 150;
    static final byte weaponBasic = 2;
    static final byte weaponFire = 4;
    static final byte weaponBomb = 6;
    /**
     * Quadruples of source x, source y, width and height, read by drawSprite: 13 frames for the
     * ship-choice screen.
     */
    final short[] menuRects = {
        50, 0, 17, 13, 62, 37, 15, 13,
        57, 13, 18, 12, 50, 13, 3, 7,
        28, 0, 22, 22, 0, 0, 28, 28,
        31, 33, 30, 11, 0, 28, 37, 5,
        0, 33, 31, 11, 0, 44, 37, 5,
        37, 22, 20, 11, 37, 44, 25, 5,
        61, 25, 18, 12
    };
    /**
     * Five frames for the level 1 decoration slots. Slot i draws frame i.
     */
    final short[] frameTableA = {38, 0, 32, 40, 70, 0, 24, 40, 94, 18, 24, 16, 94, 0, 23, 18, 0, 0, 38, 34};
    /**
     * Five frames for the level 2 decoration slots.
     */
    final short[] frameTableB = {0, 75, 39, 19, 38, 44, 12, 10, 38, 54, 7, 6, 0, 44, 38, 31, 0, 0, 46, 44};
    /**
     * Per-ship counts, indexed by `optionIndex`, drawn as rows of pips spaced 5 pixels apart. For
     * example, ship 1 draws 7, 6 and 3 pips.
     */
    final int[] bulletCounts = {6, 7, 7};
    final int[] fireCounts = {7, 6, 8};
    final int[] bombCounts = {4, 3, 4};
    /**
     * Two frames, drawn at the two sides of the title label.
     */
    final short[] buttonRects = {0, 0, 10, 10, 10, 0, 10, 10};
    /**
     * Nine frames. drawShop reads raw entries as sizes: index 23 is the height of frame 5, and
     * indices 26 and 27 are the width and height of frame 6.
     */
    static final short[] iconRects = {
        0, 47, 9, 9, 9, 47, 9, 9,
        18, 47, 9, 9, 0, 56, 9, 9,
        16, 34, 13, 13, 0, 0, 28, 17,
        0, 17, 28, 17, 0, 34, 16, 13,
        9, 56, 7, 7
    };
    /**
     * Twelve frames. drawNumber uses frames 0 to 9 for the digits, so digit d is drawn from frame
     * d.
     */
    static final short[] digitRects = {
        9, 0, 8, 8, 80, 0, 4, 8,
        17, 0, 8, 8, 25, 0, 8, 8,
        0, 0, 9, 8, 33, 0, 8, 8,
        41, 0, 8, 8, 49, 0, 8, 8,
        57, 0, 8, 8, 65, 0, 8, 8,
        73, 0, 7, 8, 84, 0, 10, 7
    };
    /**
     * These are the `tick` values at which the bosses of levels 1..3 come.
     */
    final short[] waveLimits = {1100, 1300, 1350};
    /**
     * Rows are in non-decreasing tick order, which the forward scan from `eventIndex` relies on.
     * Rows that share a tick spawn in the same frame.
     */
    final short[][] level1Schedule = {
        {150, 0, 50}, {155, 0, 50}, {160, 0, 50},
        {180, 0, 100}, {185, 0, 100}, {190, 0, 100},
        {200, 100, 100}, {210, 107, 100},
        {280, 0, 40}, {285, 0, 40}, {290, 0, 40},
        {320, 0, 100}, {325, 0, 100}, {330, 0, 100},
        {340, 1, 40}, {345, 1, 40}, {350, 1, 40},
        {360, 1, 100}, {365, 1, 100}, {370, 1, 100},
        {400, 4, 70}, {550, 100, 80},
        {580, 0, 30}, {585, 0, 30}, {590, 0, 30},
        {620, 0, 120}, {625, 0, 100}, {630, 0, 100},
        {640, 1, 40}, {645, 1, 40}, {650, 1, 40},
        {680, 1, 100}, {685, 1, 100}, {690, 1, 100},
        {710, 100, 80},
        {850, 1, 60}, {855, 1, 60}, {860, 1, 60},
        {880, 1, 80}, {885, 1, 80}, {890, 1, 80},
        {1000, 107, 40}, {1200, 100, 80},
        {1250, 1, 40}, {1255, 1, 40}, {1260, 1, 40},
        {1300, 1, 80}, {1305, 1, 80}, {1310, 1, 80}
    };
    final short[][] level2Schedule = {
        {290, 0, 30}, {295, 0, 30}, {300, 0, 30},
        {310, 0, 90}, {315, 0, 90}, {320, 0, 90},
        {330, 101, 80},
        {380, 1, 40}, {385, 1, 40}, {390, 1, 40},
        {420, 1, 70}, {425, 1, 70}, {430, 1, 70},
        {460, 2, 30}, {470, 2, 30}, {480, 2, 30},
        {500, 2, 100}, {510, 2, 100}, {520, 2, 100},
        {540, 4, 70}, {541, 107, 50},
        {560, 0, 30}, {565, 0, 30}, {570, 0, 30},
        {580, 0, 100}, {585, 0, 100}, {590, 0, 100},
        {620, 1, 80}, {625, 1, 80},
        {660, 1, 100}, {665, 1, 100},
        {700, 101, 40},
        {980, 2, 50}, {990, 2, 50}, {1000, 2, 50},
        {1020, 2, 100}, {1030, 2, 100}, {1040, 2, 100},
        {1060, 4, 20}, {1090, 4, 60}, {1110, 4, 50},
        {1140, 4, 90}, {1142, 107, 80},
        {1220, 0, 30}, {1225, 0, 30}, {1230, 0, 30},
        {1250, 0, 110}, {1255, 0, 110}, {1260, 0, 110}
    };
    final short[][] level3Schedule = {
        {170, 1, 40}, {175, 1, 40}, {180, 1, 40},
        {240, 1, 100}, {245, 1, 100}, {250, 1, 100},
        {290, 3, 70}, {300, 3, 70}, {310, 3, 70},
        {310, 3, 90}, {320, 3, 90}, {330, 3, 90},
        {330, 102, 100}, {331, 107, 20},
        {380, 4, 10}, {410, 4, 10}, {420, 4, 100}, {450, 4, 100},
        {460, 3, 20}, {470, 3, 20}, {480, 3, 20},
        {500, 3, 100}, {510, 3, 100}, {520, 3, 100},
        {540, 4, 80},
        {620, 3, 30}, {630, 3, 30}, {640, 3, 30},
        {680, 3, 90}, {690, 3, 90}, {700, 3, 90}, {700, 102, 100},
        {760, 4, 80}, {820, 4, 90}, {880, 1, 70},
        {882, 107, 100}, {940, 1, 100},
        {980, 2, 50}, {990, 2, 50}, {1000, 2, 50},
        {1020, 2, 100}, {1030, 2, 100}, {1040, 2, 100},
        {1060, 4, 20}, {1090, 4, 100}, {1110, 4, 50}, {1140, 4, 70}
    };
    
    /**
     * Flyer rows use only types 5 and 6. Type 5 enters from x = -25 and type 6 from the right edge
     * of the screen.
     */
    final short[][] level1Flyers = {
        {30, 5, -25}, {100, 6, 128},
        {230, 5, -25}, {450, 5, -25}, {500, 6, 128},
        {750, 5, -25}, {800, 6, 128},
        {900, 5, -25}, {950, 6, 128}
    };
    final short[][] level2Flyers = {
        {30, 5, -25}, {100, 6, 128},
        {170, 5, -25}, {240, 6, 128},
        {760, 5, -25}, {820, 6, 128},
        {880, 5, -25}, {940, 6, 128}
    };
    final short[][] level3Flyers = {
        {30, 5, -25}, {100, 6, 128},
        {560, 5, -25}, {590, 6, 128},
        {1220, 5, -25}, {1250, 6, 128}
    };

    /**
     * Reads stored scores, sets the screen size and loads the shared images. The thread is started
     * last, after every field that paint reads has been set.
     */
    public GameScreen(SkyMIDlet skyMidlet) {
        scoreTable = new HighScores();
        scoreTable.load();
        fullVersion = scoreTable.vibrateEnabled;
        random = new Random();
        screenWidth = getWidth();
        screenHeight = getHeight();
        midlet = skyMidlet;
        ready = true;
        helpPage = new TextViewer("/help.txt", screenWidth, screenHeight);
        aboutPage = new TextViewer("/about.txt", screenWidth, screenHeight);
        digitImage = loadPackedImage("/r", 12969, 217);
        iconSheet = loadPackedImage("/r", 8930, 539);
        gameThread = new Thread(this);
        state = stateIntro;
        gameThread.start();
    }

    protected void paint(Graphics g) {
        // Both graphics handles are refreshed on each call, because the static helpers draw
        // through these fields.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Game logic runs inside paint, so the game advances once per repaint.
        switch (state) {
            case stateIntro:
                drawSplash();
                break;
            case stateTitle:
                drawTitle();
                break;
            case stateGame:
                updateGame();
                break;
            case stateHelp:
                drawHelp();
                break;
            case stateEmpty:
                drawEmpty();
                break;
            case stateLoading:
                updateLoading();
                break;
            case stateResult:
                updateResult();
                break;
            case stateRanking:
                drawRanking();
                break;
            case stateShipChoice:
                drawStartMenu();
                break;
            case stateShop:
                drawShop();
                break;
            case statePauseMenu:
                drawPauseMenu();
                break;
            case stateAbout:
                drawAboutScreen();
                break;
        }
    }

    /**
     * Unlike the help page, this page gets no scroll step from handleKey. It moves only here, one
     * step per frame while UP or DOWN is held.
     */
    public void drawAboutScreen() {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        aboutPage.paint(graphics);
        if (keyHeld) {
            if (keyAction == UP) {
                aboutPage.scrollUp();
            } else if (keyAction == DOWN) {
                aboutPage.scrollDown();
            }
        }
    }

    public void drawPauseMenu() {
        // Passing true for centring makes drawMenuBox ignore the position and centre the box on
        // the screen.
        drawMenuBox(graphics, pauseMenuItems, pauseIndex, 0, 0, screenWidth, screenHeight,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), colorBlack, colorWhite, colorBlue, colorRed, true);
    }

    /**
     * Images are loaded on first use, because resetGame drops the shop background between runs.
     * Item icons sit 15 pixels apart, and the cursor frame 4 is drawn 2 pixels up and to the left
     * of the selected icon.
     */
    public void drawShop() {
        if (shopBackground == null) {
            shopBackground = loadPackedImage("/r", 16801, 287);
        }
        if (iconSheet == null) {
            iconSheet = loadPackedImage("/r", 8930, 539);
        }
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int offsetX = 0;
        int offsetY = 0;
        graphics.setColor(colorBlack);
        graphics.drawImage(shopBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        for (int idx = 0; idx < 4; idx++) {
            drawSprite(iconSheet, idx, offsetX + 38 + idx * 15, offsetY + 20, iconRects);
        }
        drawSprite(iconSheet, 4, offsetX + 36 + shopIndex * 15, offsetY + 18, iconRects);
        graphics.setColor(colorBlue);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(currentLabels[shopIndex], offsetX + 36, offsetY + 37, 0);
        drawSprite(iconSheet, 0, offsetX + 35, offsetY + 56, iconRects);
        for (int idx = 0; idx < PuzzleBoard.health; idx++) {
            drawSprite(world.tilesImage, 4 + idx, offsetX + 45 + idx * 4, offsetY + 58, world.drawTable);
        }
        drawSprite(iconSheet, 1, offsetX + 35, offsetY + 67, iconRects);
        drawNumber(offsetX + 45, offsetY + 67, 10, false);
        // The fire level is shown as digit frame 10 followed by the level number.
        drawNumber(offsetX + 52, offsetY + 67, PuzzleBoard.level, true);
        drawSprite(world.tilesImage, 0, offsetX + 35, offsetY + 78, world.drawTable);
        world.drawBar(offsetX + 44, offsetY + 80);
        drawSprite(world.tilesImage, 13, offsetX + 37, offsetY + 89, world.drawTable);
        drawNumber(offsetX + 46, offsetY + 89, PuzzleBoard.score, true);
        drawSprite(iconSheet, 3, offsetX + 36, offsetY + 101, iconRects);
        for (int idx = 0; idx < PuzzleBoard.bombs; idx++) {
            drawSprite(world.tilesImage, 3, offsetX + 48 + idx * 7, 99, world.drawTable);
        }
        // The soft-key icons are anchored to the bottom-left and bottom-right corners, using the
        // sizes stored in `iconRects` for frames 5 and 6.
        drawSprite(iconSheet, 5, 0, screenHeight - iconRects[23], iconRects);
        drawSprite(iconSheet, 6, screenWidth - iconRects[26], screenHeight - iconRects[27], iconRects);
        // The marker rises 1 pixel per frame for 11 frames. For example, with shopIndex 1 it goes
        // from y = 61 at frame 0 to y = 51 at frame 10, and then the flash clears.
        if (purchaseFlash) {
            drawNumber(offsetX + 32, shopIndex * 11 + 50 - frameCounter, 10, false);
            drawNumber(offsetX + 40, shopIndex * 11 + 50 - frameCounter, 1, true);
            frameCounter++;
            if (frameCounter > 10) {
                frameCounter = 0;
                purchaseFlash = false;
            }
        }
    }

    /**
     * An item at its cap does nothing. A short balance swaps in `insufficientMessages` so the same
     * slot shows the shortfall text.
     */
    public void buyShopItem() {
        // The caps are health below 9, fire level below 2 and bombs below 6. Ammo needs a fire
        // level above 0. For example, with a score of 300 and health 3, buying health leaves a
        // score of 50 and health 4.
        switch (shopIndex) {
            case 0:
                if (PuzzleBoard.health < 9) {
                    if (PuzzleBoard.score < lifePrice) {
                        currentLabels = insufficientMessages;
                    } else {
                        PuzzleBoard.score -= lifePrice;
                        PuzzleBoard.health++;
                        purchaseFlash = true;
                        frameCounter = 0;
                    }
                }
                break;
            case 1:
                if (PuzzleBoard.level < 2) {
                    if (PuzzleBoard.score < firePrice) {
                        currentLabels = insufficientMessages;
                    } else {
                        PuzzleBoard.score -= firePrice;
                        PuzzleBoard.level++;
                        world.setLevel(PuzzleBoard.level);
                        purchaseFlash = true;
                        frameCounter = 0;
                    }
                }
                break;
            case 2:
                if (PuzzleBoard.level > 0) {
                    if (PuzzleBoard.score < ammoPrice) {
                        currentLabels = insufficientMessages;
                    } else if (PuzzleBoard.timeLeft < PuzzleBoard.moveInterval) {
                        PuzzleBoard.score -= ammoPrice;
                        PuzzleBoard.timeLeft = PuzzleBoard.moveInterval;
                    }
                }
                break;
            case 3:
                if (PuzzleBoard.bombs < 6) {
                    if (PuzzleBoard.score < bombPrice) {
                        currentLabels = insufficientMessages;
                    } else {
                        PuzzleBoard.score -= bombPrice;
                        PuzzleBoard.bombs++;
                        purchaseFlash = true;
                        frameCounter = 0;
                    }
                }
                break;
        }
    }

    /**
     * Loads its four images on first use. When a ship is chosen, handleKey drops three of them but
     * keeps `ammoImage`.
     */
    public void drawStartMenu() {
        if (menuSheet == null) {
            menuSheet = loadPackedImage("/r", 14147, 1045);
        }
        if (bgImage == null) {
            bgImage = loadPackedImage("/r", 15192, 1609);
        }
        if (confirmImage == null) {
            confirmImage = loadPackedImage("/r", 4261, 549);
        }
        if (ammoImage == null) {
            ammoImage = loadPackedImage("/r", 4810, 186);
        }
        graphics.drawImage(bgImage, 0, 0, 0);
        for (int row = 0; row < 3; row++) {
            drawSprite(menuSheet, 5, 14, 18 + row * 30, menuRects);
        }
        drawSprite(menuSheet, 0, 19, 56, menuRects);
        drawSprite(menuSheet, 2, 19, 27, menuRects);
        // The third ship's label frame depends on `fullVersion`.
        if (fullVersion) {
            drawSprite(menuSheet, 1, 20, 86, menuRects);
        } else {
            drawSprite(menuSheet, 12, 19, 87, menuRects);
        }
        // Every ship row except the selected one gets an overlay of frame 4.
        for (int row = 0; row < 3; row++) {
            if (row != optionIndex) {
                drawSprite(menuSheet, 4, 17, 21 + row * 30, menuRects);
            }
        }
        for (int row = 0; row < 3; row++) {
            drawSprite(menuSheet, 6 + (row << 1), 67, 26 + row * 28, menuRects);
            drawSprite(menuSheet, 3, 99, 28 + row * 28, menuRects);
        }
        // Pip rows sit at y = 44, 70 and 96, starting at x = 67. For ship 0 the first row runs x =
        // 67, 72, …, 92.
        for (int row = 0; row < bulletCounts[optionIndex]; row++) {
            graphics.drawImage(ammoImage, 67 + row * 5, 44, 0);
        }
        for (int row = 0; row < fireCounts[optionIndex]; row++) {
            graphics.drawImage(ammoImage, 67 + row * 5, 70, 0);
        }
        for (int row = 0; row < bombCounts[optionIndex]; row++) {
            graphics.drawImage(ammoImage, 67 + row * 5, 96, 0);
        }
        graphics.setColor(colorWhite);
        // The confirm overlay is drawn only after the confirm key is pressed on the third ship
        // without `fullVersion`. Moving the cursor clears it.
        if (optionIndex >= 2 && confirmPending) {
            graphics.setColor(colorWhite);
            graphics.fillRect(64, 16, 45, 96);
            graphics.drawImage(confirmImage, 78, 18, 0);
        }
    }

    /**
     * repaint only queues a paint, so the loop sets the pace rather than waiting for each frame.
     * Once `exitRequested` is set, the application is destroyed.
     */
    public void run() {
        while (!exitRequested) {
            repaint();
            waitFrame(frameDelayMs);
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * An interrupt ends the wait early, and the next frame is simply requested sooner.
     */
    public void waitFrame(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { }
    }

    /**
     * Reads the first five entries of `scoreTable.scores`, 20 pixels apart. The label at the
     * bottom right marks the soft-right key, which returns to `previousState`.
     */
    public void drawRanking() {
        graphics.setColor(colorWhite);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(colorBlack);
        graphics.drawString("排行板", screenWidth >> 1, 13, Graphics.HCENTER | Graphics.BASELINE);
        for (int i = 0; i < 5; i++) {
            graphics.drawString(
                "第" + (i + 1) + "名" + " ------------- " + scoreTable.scores[i],
                1,
                20 + i * 20,
                Graphics.TOP | Graphics.LEFT
            );
        }
        graphics.drawString("返回", screenWidth - 30, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The world receives the key before handleKey, so it sees the press in the state play was in.
     */
    public void keyPressed(int key) {
        keyHeld = true;
        keyAction = mapKey(key);
        if (state == stateGame && !levelEnding && world != null) {
            world.handleKey(keyAction, keyHeld);
        }
        handleKey();
    }

    /**
     * The release is forwarded even while the level is ending, so the world never keeps a key
     * marked as held.
     */
    public void keyReleased(int key) {
        keyHeld = false;
        if (state == stateGame && world != null) {
            world.handleKey(keyAction, keyHeld);
        }
    }

    /**
     * Shows the next level number for 21 frames. For example, coming from ship choice with level
     * 0, the screen shows 1 and level then becomes 1. The loads must run in this order:
     * initLevelObjects builds the boss from `level`, and loadLevelData indexes `waveLimits` with
     * it.
     */
    public void updateLoading() {
        if (frameCounter > 20) {
            level++;
            loadLevelAssets();
            initLevelObjects();
            loadLevelData();
            levelEnding = false;
            frameCounter = 0;
            tick = 0;
            eventIndex = 0;
            phaseIndex = 0;
            bossPhase = false;
            state = stateGame;
        } else {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setColor(colorBlack);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(colorWhite);
            graphics.drawString("第 " + (level + 1) + " 关", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("载入中......", screenWidth >> 1, screenHeight - 20, Graphics.HCENTER | Graphics.BASELINE);
            frameCounter++;
        }
    }

    public void loadLevelData() {
        // Needs `level` to be 1 to 3, because `waveLimits` has three entries. Any level other than
        // 1 or 2 takes the level 3 tables.
        waveLimit = waveLimits[level - 1];
        if (level == 1) {
            enemySchedule = level1Schedule;
            flyerSchedule = level1Flyers;
        } else if (level == 2) {
            enemySchedule = level2Schedule;
            flyerSchedule = level2Flyers;
        } else {
            enemySchedule = level3Schedule;
            flyerSchedule = level3Flyers;
        }
    }

    public void loadLevelAssets() {
        // Both references are cleared before loading, so the old images can be collected before
        // the new ones are allocated.
        background = null;
        spriteSheet = null;
        background = loadImage("/m" + level + ".png");
        // Level 3 gets no sprite sheet and no decoration arrays, which matches updateStars
        // skipping levels from 3 up.
        if (level == 1) {
            spriteSheet = loadPackedImage("/r", 10564, 1354);
            spriteFrames = frameTableA;
        } else if (level == 2) {
            spriteSheet = loadPackedImage("/r", 11918, 1051);
            spriteFrames = frameTableB;
        }
        scrollSpeed = 3;
        scrollOffsetA = 0;
        // The second background copy starts one screen above the first, so together they cover the
        // screen as both scroll down.
        scrollOffsetB = -screenHeight;
        if (level < 3) {
            starX = new short[5];
            starY = new short[5];
            starActive = new boolean[5];
        }
    }

    public void initLevelObjects() {
        // The world is built once per run with the chosen ship, and reset for every level.
        if (world == null) {
            world = new PuzzleBoard(optionIndex);
        }
        // Pools are allocated once and reused across levels. The loops below mark every slot free:
        // state 3 and not drifting is what the spawners look for.
        if (projectiles == null) {
            projectiles = new Enemy[5];
            for (int idx = 0; idx < projectiles.length; idx++) {
                projectiles[idx] = new Enemy();
            }
        }
        if (enemies == null) {
            enemies = new Enemy[10];
            for (int idx = 0; idx < enemies.length; idx++) {
                enemies[idx] = new Enemy();
            }
        }
        if (effects == null) {
            effects = new Sprite[20];
            for (int idx = 0; idx < effects.length; idx++) {
                effects[idx] = new Sprite();
            }
        }
        // The boss is rebuilt for each level, indexed by `level - 1` and starting 80 pixels above
        // the top.
        boss = null;
        boss = new Boss(level - 1, 40, -80);
        System.gc();
        world.reset();
        for (int idx = 0; idx < enemies.length; idx++) {
            enemies[idx].drifting = false;
            enemies[idx].state = Enemy.STATE_DEAD;
        }
        for (int idx = 0; idx < projectiles.length; idx++) {
            projectiles[idx].drifting = false;
            projectiles[idx].state = Enemy.STATE_DEAD;
        }
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx].alive = false;
        }
    }

    /**
     * Shows the outcome for 51 frames. It then submits the score, clears the run and returns to
     * the title.
     */
    public void updateResult() {
        if (frameCounter > 50) {
            scoreTable.addScore(PuzzleBoard.score, fullVersion);
            resetGame();
            state = stateTitle;
        } else {
            graphics.setColor(colorBlue);
            String message;
            if (!victory) {
                message = "游戏结束!";
            } else {
                message = "恭喜，胜利!";
            }
            drawOutlinedText(screenWidth >> 1, screenHeight >> 1, message);
            frameCounter++;
        }
    }

    /**
     * Clearing these references makes initLevelObjects rebuild the pools, the boss and the world
     * on the next run. The effect pool is kept and only cleared slot by slot. `level` returns to
     * 0, so the next load starts at level 1.
     */
    public void resetGame() {
        frameCounter = 0;
        enemies = null;
        projectiles = null;
        boss = null;
        world = null;
        shopBackground = null;
        level = 0;
        System.gc();
    }

    public void drawEmpty() {
    }

    /**
     * The help page also gets a step from handleKey on each press. A press therefore scrolls at
     * once, and holding the key keeps scrolling every frame.
     */
    public void drawHelp() {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        helpPage.paint(graphics);
        if (keyHeld) {
            if (keyAction == UP) {
                helpPage.scrollUp();
            } else if (keyAction == DOWN) {
                helpPage.scrollDown();
            }
        }
    }

    /**
     * The background is drawn first, so everything else paints over it. The spawners run before
     * the pools tick, so a new object moves in the frame it appears.
     */
    public void updateGame() {
        scrollBackground();
        world.drawFlash();
        spawnFlyers();
        spawnEnemies();
        for (int idx = 0; idx < projectiles.length; idx++) {
            projectiles[idx].tick();
        }
        for (int idx = 0; idx < enemies.length; idx++) {
            enemies[idx].tick();
        }
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx].paintAndMove();
            effects[idx].collectPickup();
        }
        if (bossPhase) {
            boss.update();
        }
        // During the level-end slide the world moves up 10 pixels per frame. When `baseY` passes
        // -60, the next level begins to load, and this frame skips the world tick and the `tick`
        // increment.
        if (levelEnding) {
            PuzzleBoard.baseY -= 10;
            world.iconY -= 10;
            if (PuzzleBoard.baseY < -60) {
                state = stateLoading;
                return;
            }
        }
        world.tick();
        tick++;
    }

    public void spawnFlyers() {
        // A new wave can start only when none is running. Scanning from `phaseIndex` skips the
        // rows of earlier waves.
        for (int index = phaseIndex; index < flyerSchedule.length; index++) {
            if (tick == flyerSchedule[index][0] && !spawning) {
                spawnType = (byte) flyerSchedule[index][1];
                spawning = true;
                phaseIndex = index;
                break;
            }
        }
        if (spawning) {
            if (spawnCount >= projectiles.length) {
                spawnCount = 0;
                spawning = false;
                return;
            }
            // One flyer every 8 ticks, into the first dead slot. For example, a wave starting at
            // tick 30 launches at 36, 44, 52, 60 and 68, and ends at tick 69. If no slot is free,
            // nothing is counted and the wave waits.
            if (tick % 8 == 4) {
                for (int idx = 0; idx < projectiles.length; idx++) {
                    if (projectiles[idx].state == Enemy.STATE_DEAD) {
                        int startX = spawnType == 5 ? -25 : screenWidth;
                        projectiles[idx].initType(spawnType, startX, 70);
                        spawnCount++;
                        return;
                    }
                }
            }
        }
    }

    public void spawnEnemies() {
        // Once `tick` reaches the level's `waveLimit`, the boss phase begins; the boss's defeat
        // starts the level-end slide.
        if (tick >= waveLimit) {
            bossPhase = true;
        }
        // Enemy rows are {tick, type, x} and spawn at y = −60, above the screen. Scanning starts
        // at `eventIndex`. Every row of the tick is handled, and a row is dropped if every slot is
        // busy.
        for (int idx = eventIndex; idx < enemySchedule.length; idx++) {
            if (tick == enemySchedule[idx][0]) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].state == Enemy.STATE_DEAD && !enemies[i].drifting) {
                        enemies[i].initType((byte) enemySchedule[idx][1], enemySchedule[idx][2], -60);
                        break;
                    }
                }
                eventIndex = idx;
            }
        }
    }

    /**
     * Title images are loaded on first use, because starting a game drops them.
     */
    public void drawTitle() {
        if (logoImage == null) {
            logoImage = loadPackedImage("/r", 5839, 3091);
        }
        if (menuIcons == null) {
            menuIcons = loadPackedImage("/r", 1817, 194);
        }
        graphics.drawImage(logoImage, 0, 0, 0);
        drawSprite(menuIcons, 0, 25, 118, buttonRects);
        drawSprite(menuIcons, 1, 94, 118, buttonRects);
        drawOutlinedText(screenWidth >> 1, 126, titleMenuItems[titleIndex]);
    }

    public void drawSplash() {
        // The logo shows for 31 frames. `tick` then returns to 0, ready for play timing.
        if (tick > 30) {
            state = stateTitle;
            logoImage = null;
            tick = 0;
            System.gc();
        } else {
            if (tick == 0 && logoImage == null) {
                logoImage = loadImage("/logo.png");
            }
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            tick++;
        }
    }

    /**
     * The text is drawn four times in red, each offset by one pixel, and then once in white on
     * top, which gives a red outline.
     */
    public void drawOutlinedText(int x, int y, String text) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(colorRed);
        graphics.drawString(text, x - 1, y, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(text, x + 1, y, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString(text, x, y + 1, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(colorWhite);
        graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    public int mapKey(int key) {
        // Unlisted keys give 0. That matches no case in handleKey, and the world still receives
        // it.
        int mapped = 0;
        switch (key) {
            case -1:
            case 50:
                // Arrows and the keys 2, 4, 6 and 8 give the MIDP game actions for the four ways.
                // Key '5' (53) becomes FIRE, while the centre key becomes `keyFire`,
                // so `handleKey` handles them in separate cases.
                mapped = UP;
                break;
            case -2:
            case 56:
                mapped = DOWN;
                break;
            case -3:
            case 52:
                mapped = LEFT;
                break;
            case -4:
            case 54:
                mapped = RIGHT;
                break;
            case 48:
                mapped = 48;
                break;
            case 49:
                mapped = keyOne;
                break;
            case 51:
                mapped = keyThree;
                break;
            case -5:
                mapped = keyFire;
                break;
            case 57:
                mapped = keyNine;
                break;
            case 55:
                mapped = keySeven;
                break;
            case -6:
                mapped = keySoftLeft;
                break;
            case -7:
                mapped = keySoftRight;
                break;
            case 53:
                mapped = FIRE;
                break;
        }
        return mapped;
    }

    public void handleKey() {
        switch (keyAction) {
            case UP:
                if (state == stateShipChoice) {
                    // Pre-decrement plus the length keeps the index non-negative. For example, 0
                    // becomes (-1 + 3) % 3 = 2.
                    optionIndex = (--optionIndex + 3) % 3;
                    confirmPending = false;
                } else if (state == statePauseMenu) {
                    pauseIndex = (--pauseIndex + pauseMenuItems.length) % pauseMenuItems.length;
                } else if (state == stateHelp) {
                    helpPage.scrollUp();
                }
                break;
            case LEFT:
                if (state == stateTitle) {
                    titleIndex = (--titleIndex + titleMenuItems.length) % titleMenuItems.length;
                } else if (state == stateShop) {
                    shopIndex = (--shopIndex + 4) % 4;
                    currentLabels = itemLabels;
                }
                break;
            case RIGHT:
                if (state == stateTitle) {
                    titleIndex = ++titleIndex % titleMenuItems.length;
                } else if (state == stateShop) {
                    shopIndex = ++shopIndex % 4;
                    currentLabels = itemLabels;
                }
                break;
            case DOWN:
                if (state == stateShipChoice) {
                    optionIndex = ++optionIndex % 3;
                    confirmPending = false;
                } else if (state == statePauseMenu) {
                    pauseIndex = ++pauseIndex % pauseMenuItems.length;
                } else if (state == stateHelp) {
                    helpPage.scrollDown();
                }
                break;
            // Key 5 does not open the pause menu. Only soft left does that during play.
            case FIRE:
                if (state == stateShop) {
                    buyShopItem();
                } else if (state == stateTitle) {
                    selectTitleItem();
                } else if (state == stateShipChoice) {
                    // The third ship without `fullVersion` shows the confirm overlay instead of
                    // starting. Starting drops the menu images and clears `victory`.
                    if (!fullVersion && optionIndex == 2) {
                        confirmPending = true;
                        return;
                    }
                    state = stateLoading;
                    menuSheet = null;
                    bgImage = null;
                    confirmImage = null;
                    victory = false;
                    System.gc();
                } else if (state == statePauseMenu) {
                    selectPauseItem();
                }
                break;
            case keySoftLeft:
                if (state == stateShipChoice) {
                    if (!fullVersion && optionIndex == 2) {
                        confirmPending = true;
                        return;
                    }
                    state = stateLoading;
                    menuSheet = null;
                    bgImage = null;
                    confirmImage = null;
                    victory = false;
                    System.gc();
                } else if (state == stateShop) {
                    buyShopItem();
                } else if (state == stateTitle) {
                    selectTitleItem();
                } else if (state == stateGame) {
                    state = statePauseMenu;
                } else if (state == statePauseMenu) {
                    selectPauseItem();
                }
                break;
            // Soft right leaves the shop back to play, after telling the world to idle. The pause
            // menu has no back key; "continue" is used instead.
            case keySoftRight:
                if (state == stateShop) {
                    state = stateGame;
                    purchaseFlash = false;
                    world.idle();
                    frameCounter = 0;
                } else if (state == stateRanking || state == stateHelp || state == stateAbout) {
                    state = previousState;
                }
                break;
            case keyFire:
                if (state == stateShipChoice) {
                    if (!fullVersion && optionIndex == 2) {
                        confirmPending = true;
                        return;
                    }
                    state = stateLoading;
                    menuSheet = null;
                    bgImage = null;
                    confirmImage = null;
                    victory = false;
                    System.gc();
                } else if (state == stateShop) {
                    buyShopItem();
                } else if (state == stateTitle) {
                    selectTitleItem();
                } else if (state == statePauseMenu) {
                    selectPauseItem();
                }
                break;
        }
    }

    /**
     * Starting a game drops the title images. Help and about return to the title through
     * `previousState`.
     */
    public void selectTitleItem() {
        switch (titleIndex) {
            case 0:
                state = stateShipChoice;
                logoImage = null;
                menuIcons = null;
                System.gc();
                break;
            case 1:
                previousState = state;
                state = stateRanking;
                break;
            case 2:
                previousState = stateTitle;
                state = stateHelp;
                break;
            case 3:
                previousState = stateTitle;
                state = stateAbout;
                break;
            case 4:
                exitRequested = true;
                break;
        }
    }

    public void selectPauseItem() {
        switch (pauseIndex) {
            case 0:
                state = stateGame;
                break;
            case 1:
                // The balance in `PuzzleBoard.score` is submitted as the score before
                // `resetGame` clears the run.
                scoreTable.addScore(PuzzleBoard.score, fullVersion);
                resetGame();
                state = stateTitle;
                break;
            // Help and about opened from here return straight to play, not to this menu.
            case 2:
                previousState = stateGame;
                state = stateHelp;
                break;
            case 3:
                previousState = stateGame;
                state = stateAbout;
                break;
            case 4:
                // The score is submitted before the run loop sees `exitRequested` and ends the
                // application.
                scoreTable.addScore(PuzzleBoard.score, fullVersion);
                exitRequested = true;
                break;
        }
    }

    /**
     * The box width is the widest label's summed character widths plus 20. The row height is the
     * widest single character plus 4. For example, with a widest character of 12 pixels and five
     * items, rows are 16 pixels and the box is 80 pixels tall.
     */
    public void drawMenuBox(Graphics g, String[] items, int selected, int x, int y, int width, int height, Font font, int textColor, int bgColor, int selectColor, int selectTextColor, boolean centerAlign) {
        g.setFont(font);
        int menuWidth = 0;
        int maxItemHeight = 0;
        int itemHeight = 0;
        for (int i = 0; i < items.length; i++) {
            int itemWidth = 0;
            for (int j = 0; j < items[i].length(); j++) {
                int charWidth = font.charWidth(items[i].charAt(j));
                if (charWidth > maxItemHeight) {
                    maxItemHeight = charWidth;
                }
                itemWidth += charWidth;
            }
            if (itemWidth > menuWidth) {
                menuWidth = itemWidth;
            }
        }
        menuWidth += 20;
        maxItemHeight += 4;
        itemHeight = maxItemHeight;
        int menuHeight = items.length * maxItemHeight;
        int menuX = 0;
        int menuY = 0;
        if (centerAlign) {
            // Subtraction binds tighter than the shift, so this is (width - menuWidth) / 2.
            menuX = width - menuWidth >> 1;
            menuY = height - menuHeight >> 1;
        } else {
            menuX = x;
            menuY = y;
        }
        g.setColor(bgColor);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);
        g.setColor(textColor);
        for (int idx = 0; idx < items.length; idx++) {
            g.drawRect(menuX, menuY + idx * itemHeight, menuWidth, itemHeight);
            g.drawString(items[idx], menuX + (menuWidth >> 1), menuY + idx * itemHeight + (itemHeight - 4), Graphics.HCENTER | Graphics.BASELINE);
        }
        g.setColor(selectColor);
        // The selected row is refilled one pixel inside its border, keeping the grid line, and its
        // label is redrawn in the selection colour.
        g.fillRect(menuX + 1, menuY + selected * itemHeight + 1, menuWidth - 1, itemHeight - 1);
        g.setColor(selectTextColor);
        g.drawString(items[selected], menuX + (menuWidth >> 1), menuY + selected * itemHeight + (itemHeight - 4), Graphics.HCENTER | Graphics.BASELINE);
    }

    public void scrollBackground() {
        // The wrap is checked before drawing. With a 128-pixel screen and speed 3, a copy at 129
        // jumps to -128.
        if (scrollOffsetA >= screenHeight) {
            scrollOffsetA = -screenHeight;
        }
        if (scrollOffsetB >= screenHeight) {
            scrollOffsetB = -screenHeight;
        }
        drawBackgroundTiles(0, scrollOffsetA);
        drawBackgroundTiles(0, scrollOffsetB);
        scrollOffsetA += scrollSpeed;
        scrollOffsetB += scrollSpeed;
        updateStars();
    }

    /**
     * Tiles the background image two across and two down from the given origin.
     */
    public void drawBackgroundTiles(int x, int y) {
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                graphics.drawImage(background, x + col * background.getWidth(), y + row * background.getHeight(), 0);
            }
        }
    }

    public void updateStars() {
        if (level < 3) {
            for (int idx = 0; idx < starActive.length; idx++) {
                // A free slot has a 1-in-20 chance each frame to reappear at x 0 to 149 and y -80
                // to -51.
                if (!starActive[idx]) {
                    if (randomInt(20) == 0) {
                        starX[idx] = (short) randomInt(150);
                        starY[idx] = (short) (-80 + randomInt(30));
                        starActive[idx] = true;
                    }
                } else {
                    drawSprite(spriteSheet, idx, starX[idx], starY[idx], spriteFrames);
                    // Decorations move at the background's speed and free their slot once below
                    // the screen.
                    starY[idx] += scrollSpeed;
                    if (starY[idx] > screenHeight) {
                        starActive[idx] = false;
                    }
                }
            }
        }
    }

    /**
     * Returns null if the image cannot be read.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
        }
        return null;
    }

    // Rebuilds a PNG from an inverted chunk of the packed resource by adding the PNG signature and IEND trailer.
    static Image loadPackedImage(String path, int offset, int length) {
        try {
            // The buffer holds 18 header bytes, the slice and 12 trailer bytes. For example, a
            // length of 217 gives 247 bytes, with the slice at 18 to 234 and the trailer at 235 to
            // 246.
            byte[] data = new byte[length + 30];
            InputStream resourceAsStream = random.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // `skip` may skip fewer bytes than asked, so the bytes before the slice are read instead.
            stream.readFully(new byte[offset]);
            for (int idx = 0; idx < length; idx++) {
                data[18 + idx] = stream.readByte();
            }
            stream.close();
            for (int idx = 0; idx < length; idx++) {
                // Each stored byte is bitwise inverted to restore it.
                data[18 + idx] = (byte) ~data[18 + idx];
            }
            byte[] pngHeader = {
                -119, 80, 78, 71, 13, 10, 26, 10,
                0, 0, 0, 13, 73, 72, 68, 82,
                0, 0
            };
            byte[] pngFooter = {
                0, 0, 0, 0, 73, 69, 78, 68,
                -82, 66, 96, -126
            };
            for (int idx = 0; idx < 18; idx++) {
                data[idx] = pngHeader[idx];
                if (idx < 12) {
                    data[data.length - 12 + idx] = pngFooter[idx];
                }
            }
            // Any read failure, including running past the end of the resource, returns null.
            return Image.createImage(data, 0, data.length);
        } catch (IOException e) {
        }
        return null;
    }

    static void drawSprite(Image image, int frame, int x, int y, short[] rects) {
        // Each frame takes four entries, so frame 5 reads its rectangle from indices 20 to 23.
        int base = frame << 2;
        // Only positions at or past the right or bottom edge are skipped. Positions partly off the
        // top or left are drawn clipped.
        if (x >= screenWidth || y >= screenHeight) {
            return;
        }
        // Clipping to the frame's size and shifting the whole sheet by the frame's source origin
        // leaves only that rectangle visible at (x, y). The clip is then restored for later
        // drawing.
        graphics.setClip(x, y, rects[base + 2], rects[base + 3]);
        graphics.drawImage(image, x - rects[base], y - rects[base + 1], Graphics.LEFT | Graphics.TOP);
        resetClip();
    }

    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * On equal magnitudes, returns `first`. For example, largerAbs(-5, 3) is -5 and largerAbs(3,
     * -3) is 3.
     */
    static int largerAbs(int first, int second) {
        return Math.abs(first) >= Math.abs(second) ? first : second;
    }

    /**
     * On equal magnitudes, also returns `first`. For example, smallerAbs(-5, 3) is 3.
     */
    static int smallerAbs(int first, int second) {
        return Math.abs(first) > Math.abs(second) ? second : first;
    }

    /**
     * `bound` must be positive; zero throws ArithmeticException.
     */
    static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * With `useTable`, each decimal digit is drawn 8 pixels apart, from the left. For example, 305
     * gives digits = 2, then 305 / 100 = 3, 5 / 10 = 0 and 5 / 1 = 5, at x, x + 8 and x + 16.
     * Without it, `value` is drawn as a frame index.
     */
    static void drawNumber(int x, int y, int value, boolean useTable) {
        if (useTable) {
            int digits = Integer.toString(value).length() - 1;
            int rest = value;
            if (digits > 0) {
                for (int pos = digits; pos >= 0; pos--) {
                    int place = 1;
                    for (int p = 0; p < pos; p++) {
                        place *= 10;
                    }
                    int digit = rest / place;
                    rest %= place;
                    drawSprite(digitImage, digit, x + (digits - pos) * 8, y, digitRects);
                }
            } else {
                drawSprite(digitImage, rest, x, y, digitRects);
            }
        } else {
            drawSprite(digitImage, value, x, y, digitRects);
        }
    }
}
