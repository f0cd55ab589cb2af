// The game's global state: every static field the four game classes share, one per variable.
// It is also the full-screen canvas whose thread runs the frame loop.
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameState extends Canvas implements Runnable {
    // Main loop and canvas: the loop writes these every frame; the files only read them
    static Graphics graphics;
    static byte[] keys = new byte[15];
    static int[] keyStates = new int[15];
    static int frameCounter;
    static long frameMillis;
    static long clockMillis;
    static boolean busy;
    static boolean redrawAll;
    static long lastFrameTime;
    static int[] deviceConfig;
    static int skinIndex;

    // Screen, play mode, level and story progress
    static int screen;
    static int savedScreen;
    static int mode;
    static int level;
    static int previousLevel;
    static int nextLevel = -1;
    static boolean levelChangeRequested;
    static int questStep;
    static int checkpointStep;
    static int maxStage;
    static boolean inputLocked;
    static int step;
    static int progress;
    static boolean sceneChanged;
    static int pendingState = -1;
    static int runawayLevel;
    static int returnLevel;
    static int menuReturn;

    // Saved profile and settings (GameFlow.persistGame)
    static int soundVolume;
    static boolean vibrationOn;
    static boolean offersNew;
    static String playerName;
    static int partVariant;
    static int secondaryVariant;
    static int spriteVariant;
    static byte[] trickUnlocked;
    static byte[] trickProgress;
    static int showLevel;
    static int raceLevel;
    static int contestLevel;
    static int agilityLevel;
    static boolean careTipShown;
    static boolean extraMenuEnabled;
    static int sniffRange;
    static int treatCount;
    static int cooldown;

    // Menus, cursor and name entry
    static int menuIndex;
    static int roomMenuIndex;
    static byte[] menuScenes;
    static int menuSize;
    static int optionCount;
    static int selectedOption;
    static int selectedItem;
    static int selectedColumn;
    static int itemScroll;
    static Sprite leftMarker;
    static Sprite rightMarker;
    static Sprite cursorSprite;
    static int cursorX;
    static int cursorY;
    static Sprite cursorAnchor;
    static boolean cursorDrawn;
    static boolean cursorRaw;
    static int[] cursorBounds;
    static int[] exitRect;
    static int exitPresses;
    static int cheatStep;
    static boolean cheatUnlocked;
    static int homeChoice;
    static StringBuffer nameBuffer;
    static char[] nameChars;
    static int caretX;
    static String[] offerUrls;
    static Sprite menuIconSprite;
    static Sprite menuLabelSprite;
    static int buttonWidth;
    static int panelWidth;
    static int panelOffset;

    // Resources: sprite sheets, fonts, images, loaded tables and scripts
    static Font[] parts;
    static Font font;
    static Image[] images;
    static Image[] loadingImage;
    static String loadingTitle;
    static String loadingTip;
    static Image[] creditLines;
    static int[][] levelTable;
    static int[][] spawnTable;
    static int[] stageTable;
    static byte[] weatherTable;
    static byte[] tileFlags;
    static short[] scriptOffsets;
    static byte[] scriptData;
    static byte[] triggers;
    static int triggerIndex;
    static byte[] mapData;
    static int[] rewardTable;
    static int[] itemIds;

    // Dirty regions and tile layers
    static int dirtyFlags;
    static int fullRedraw;
    static byte[] visibleTiles;
    static byte[] frontTiles;
    static byte[] frontTileData;
    static byte[] backTiles;
    static byte[] backTileData;
    static byte[] tiles;
    static byte[] tileFlips;
    static byte[] overlayTiles;
    static byte[] overlayFlips;
    static Image[] tileImages;
    static Image tileBuffer;
    static Graphics tileBufferGraphics;
    static int bufferTileX;
    static int bufferTileY;
    static int bufferPixelX;
    static int bufferPixelY;
    static boolean depthSorting;
    static int[] layerFlags;
    static byte[] blocked;

    // World view, camera and screen shake
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int cameraX;
    static int cameraY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static Actor cameraTarget;
    static int worldWidth;
    static int worldHeight;
    static int mapWidth;
    static int mapHeight;
    static int[] viewOffset;
    static int shakeX;
    static int shakeY;
    static int shakeTime;
    static int shakeAxes;

    // Camera marker (GameFlow.setCameraTarget)
    static int markerX;
    static int markerY;
    static int cameraMode;
    static Actor markedActor;
    static Actor markedOnMap;
    static Sprite cameraSprite;
    static int arrowTimer;

    // Map strip view and its geometry
    static int mapViewX;
    static int mapViewY;
    static int mapViewWidth;
    static int mapViewHeight;
    static int mapAxis;
    static int[] mapLengths;
    static int[] mapPixelWidths;
    static int mapCameraX;
    static int mapCameraY;
    static int mapScrollX;
    static int mapScrollY;
    static int mapScrollMin;
    static int mapScrollMax;
    static int mapSnap;
    static Actor mapFollow;
    static int mapFollowOffsetX;
    static int mapFollowOffsetY;
    static short[][] blockX;
    static short[][] blockY;
    static short[][] blockWidth;
    static short[][] blockHeight;
    static int[][] blockColors;
    static int[] blockCounts;
    static int firstBlock;
    static int lastBlock;
    static int[][] segmentStarts;
    static byte[] groundY;
    static byte[] rampLengths;
    static byte[] rampCounts;
    static int[][] soilOffsets;
    static int[] soilColors;
    static int[] grassColors;
    static int[] grassStyles;
    static int[] ridgeStyles;
    static int[] gridPoints;
    static int vanishX;
    static int vanishY;

    // Scene transitions and fades
    static int fadeStep;
    static int fadeDelay;
    static int fadeDirection;
    static Sprite transition;
    static int transitionTime;
    static boolean transitionPending;
    static int cloudTimer = -1;
    static int blinkTimer;
    static int dogCallTimer;

    // World actors and their map-strip twins
    static Actor dog;
    static Actor player;
    static Actor companion;
    static Actor visitor;
    static Actor rival;
    static Actor pet;
    static Actor mount;
    static Actor fountain;
    static Actor ball;
    static Actor prop;
    static Actor overlayActor;
    static Actor dogOnMap;
    static Actor playerOnMap;
    static Actor companionOnMap;
    static Actor visitorOnMap;
    static Actor rivalOnMap;
    static Actor petOnMap;
    static Actor ballOnMap;
    static Actor propOnMap;
    static Actor playerRoomAlt;
    static Actor roomA;
    static Actor roomAAlt;
    static Actor roomB;
    static Actor roomBAlt;
    static Actor roomC;
    static Actor roomCAlt;
    static Actor roomD;
    static Actor roomDAlt;
    static Actor toyActor;
    static Actor currentActor;
    static Actor secondaryActor;
    static Actor foodBowl;
    static Actor foodBowlOnMap;
    static Actor waterBowl;
    static Actor waterBowlOnMap;
    static Actor pointer;
    static Actor pullActor;
    static Actor pickupTarget;
    static Actor gateTarget;
    static Actor sliderActor;
    static Actor leashAnchor;

    // Sprites and the object slots
    static Sprite spriteListHead;
    static Sprite[] objectSprites;
    static int[] objectTypes;
    static int[] objectState;
    static int[] objectGroups;
    static int[] objectX;
    static int[] objectY;
    static int[] objectVX;
    static int[] objectVY;
    static int objectCount;
    static Sprite helperSprite;
    static Sprite bannerSprite;
    static Sprite iconSprite;
    static Sprite itemSprite;
    static Sprite cloudSprite;
    static Sprite birdSprite;
    static Sprite sparkleSprite;
    static Sprite statusIcon;
    static Sprite portraitSprite;
    static Sprite barSprite;
    static Sprite handSprite;
    static Sprite sniffSprite;
    static int sniffX;
    static int sniffY;
    static int spawnIndex;
    static byte[] spawnOffsets;
    static int[] actorOffsets;
    static int[] dogOffsets;
    static int[] shadowOffsets;

    // Dialogs, bubbles, hints and result screens (-1 is the closed state GameFlow restores)
    static int dialogType = -1;
    static int dialogStep = -1;
    static int dialogTimer = -1;
    static int dialogDirection = -1;
    static int dialogCursor;
    static int dialogHighlight;
    static int dialogParam = -1;
    static int dialogSize;
    static String dialogText;
    static int dialogX;
    static int dialogY;
    static boolean dialogSuppressed;
    static int textId = -1;
    static int iconPart = -1;
    static int iconFrame = -1;
    static boolean bubbleIcon;
    static boolean overlayActive;
    static int promptText;
    static int hintTimer;
    static int lastHintStep;
    static int messageState;
    static boolean questAdvancePending;
    static boolean saveCheckpoint;
    // -1: the petting hand is in the view (GameFlow.updatePettingHand)
    static int returnY = -1;
    static int totalScore;
    static int targetZone = -1;
    static int holdCounter;

    // Leash, hose and rope trail
    static int followerType;
    static Actor trailSource;
    static Actor trailTarget;
    static int[] trailX = new int[18];
    static int[] trailY = new int[18];
    static boolean trailWiggle;

    // Hunt and sniffing
    static int huntCount;
    static int huntX;
    static int huntY;
    static boolean huntCounterVisible;
    static int sniffTimer = -1;
    static boolean sniffHidden;
    static int bombTileX;
    static int bombTileY;
    static int bombAngle;

    // Weather, particles and the HUD clock
    static int weatherType;
    static int[] weatherX;
    static int[] weatherY;
    static int[] weatherSize;
    static int[] weatherSpeed;
    static int decorVariant;
    static int lightningType;
    static int lightningTimer;
    static int[] particleX;
    static int[] particleY;
    static int[] particleSpeed;
    static int[] particleDrift;
    static int[] particleAngle;
    static int[] particleFloor;
    static int[] sparkX = new int[20];
    static int[] sparkY = new int[20];
    static int[] sparkDx = new int[20];
    static int[] sparkDy = new int[20];
    static int[] rainX = new int[15];
    static int[] rainY = new int[15];
    static int[] rainLength = new int[15];
    static int[] rainSpeed = new int[15];
    static int rainMinX;
    static int rainResetX;
    static int clockTimer;
    static int clockHours;
    static int clockMinutes;
    static int hourHandX;
    static int hourHandY;
    static int minuteHandX;
    static int minuteHandY;
    static int music;
    static int rinseLevel;

    // Mini-games: item control, power bar, petting, tug, bath, timed events
    static int barValue;
    static int aimAngle;
    static int barDirection;
    static int barSpeed;
    static boolean barFull;
    static boolean throwStarted;
    static int flightFrames;
    static int[][] hotspots;
    static int hotspotStreak;
    static int lastHotspot;
    static int handX;
    static int handY;
    static int handVelX;
    static int handVelY;
    static int idleTimer;
    static int tugForce;
    static int tugSpeed;
    static int pullCount;
    static int sliderCount;
    static int introState;
    static int introTimer;
    static int introCounter;
    static int waitCounter;
    static long elapsedTime;
    static int[] petRect;
    static int[] obstacleRect;
    static int[][] zoneRects;
    static int needleSpeed;
    static int needleDamping;
    static int[] arrowRect;
    static int scriptId;

    // Trick training, contest and championship
    static byte[] trickTable;
    static byte[][] trickSequences;
    static byte[] trickIcons;
    static int[] trickNameIds;
    static byte[] trickRequirements;
    static byte[] inputSequence;
    static int inputPosition;
    static int inputScroll;
    static int inputBounce;
    static int trickChain;
    static int comboStep;
    static int comboCooldown;
    static boolean comboFinishing;
    static boolean playingCombo;
    static int[] slotChain = {-1, -1, -1, -1, -1, -1}; // -1: empty column
    static int slotSwitchTimer;
    static int unlockedSlot = -1;
    static int pendingSlotRow;
    static int rewardItem;
    static int pendingTrick = -1;
    static int pendingEvent = -1;
    static int roundIndex;
    static int[] roundScores = new int[4];
    static int[] roundBonuses = new int[4];
    static int[][] roundSlots = new int[4][3];
    static int minigameStep;
    static int stepTimer;
    static int mistakeCount;
    static int penaltyPoints;
    static int attemptScore1;
    static int attemptScore2;
    static int attemptScore3;
    static byte[][] attemptTimes = new byte[3][];
    static int finishOrder;
    static int pupsOut;
    static boolean questActive;
    static int questDays;
    static int bowlState;
    static int scrollOffset;

    // ---- The canvas and the frame loop ----
    // keys (byte[15]) is what a frame sees, keyStates (int[15]) the canvas' own state of
    // each key since the last frame (0 up, 1 held, 2 released; clearKeyStates zeroes it).

    // Milliseconds per frame (20 frames a second).
    static final int FRAME_MILLIS = 50;

    // The screen's contents: graphics draws into it and keeps them between frames, so that a
    // frame redraws only dirty tiles and HUD bands.
    private final Image screenImage = Image.createImage(240, 320);

    GameState() {
        setFullScreenMode(true);
        graphics = screenImage.getGraphics();
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        while (screen != -1) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                for (int i = 0; i < 15; i++) {
                    int k = keys[i];
                    if (k > 0 && keyStates[i] != 1) {
                        // released: minus the hold length, for one frame
                        keys[i] = (byte) -k;
                        keyStates[i] = 0;
                    } else if (keyStates[i] != 0) {
                        // held, or pressed and released since the last frame (shown as held
                        // first); a long hold wraps within 64..127 so that the auto-repeat
                        // tests (even counts past 5 or 7) keep firing
                        keys[i] = (byte) (k < 0 ? 1 : k == 127 ? 64 : k + 1);
                    } else {
                        keys[i] = 0;
                    }
                }
                busy = true;
                frameCounter++;
                // the on-screen clock shows local time
                clockMillis = start + TimeZone.getDefault().getRawOffset();
                try {
                    GameView.runFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                redrawAll = false;
                // Read after the frame, for the next one: a stall that runFrame drops with
                // clock.reset() then never counts as game time.
                frameMillis = GloftDOGZ.clock.elapsed();
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        // screen 50 saved the profile and set screen -1: quit
        DataReader.stopSound(0);
        GloftDOGZ.instance.notifyDestroyed();
    }

    // Keys take effect at the next frame (see run).
    protected synchronized void keyPressed(int code) {
        keyStates[keyIndex(code)] = 1;
    }

    protected synchronized void keyReleased(int code) {
        int i = keyIndex(code);
        // a key held across clearKeyStates is forgotten, its release too
        if (keyStates[i] == 1)
            keyStates[i] = 2;
    }

    // keys[] index of a key code; 0 (never read) for a key the game does not use. Negative codes
    // are MicroEmulator's: arrows -1..-4, select -5, soft keys -6 (left) and -7 (right), clear -8.
    private static int keyIndex(int code) {
        switch (code) {
        case -1: case KEY_NUM2: return 1;
        case -2: case KEY_NUM8: return 2;
        case -3: case KEY_NUM4: return 3;
        case -4: case KEY_NUM6: return 4;
        case -5: case KEY_NUM5: return 5;
        case -8: case KEY_NUM0: return 6;
        case KEY_NUM1: return 7;
        case KEY_NUM3: return 8;
        case KEY_NUM7: return 9;
        case KEY_NUM9: return 10;
        case KEY_STAR: case KEY_POUND: return 11;
        case -6: return 13;
        case -7: return 14;
        default: return 0;
        }
    }

    // Leaving a play screen (a call, another window) opens the pause menu.
    protected synchronized void hideNotify() {
        if (screen == 33 || screen == 34 || screen == 42 || screen == 44) {
            try {
                GameFlow.changeScreen(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void showNotify() {
        redrawAll = true;
        dirtyFlags = 127;
    }
}
