import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and level loaders, the play HUD and the drawing helpers the game files share. A level
 * is its "/3" map entries, the "/10" scripts and its rows of the "/12" tables (tools/levels.py).
 */
final class GameScreen {

    /** Flat colours of the tile images by tile number: the tile art is missing. */
    static final int[] TILE_COLOURS = { 0x6DB65B, 0xC8A66E, 0x7A6450, 0x4F8FD8, 0xB4B4B4, 0xE8D8A0, 0x3C7A3C, 0xD87050 };

    /**
     * First role of the map-strip twins (roles 11-17). Roles are the slots GameView draws:
     * 0 player, 1 dog, 2 map dog, 3 companion, 4 visitor, 5 rival, 6 pet, 7 mount, 8 fountain,
     * 9 ball, 10 prop, 11-17 the map twins of 0 and 3-6, 9, 10, 18 the overlay actor.
     */
    static final int MAP_ROLES = 11;

    /** The level's actor records from "/3", 6 bytes each: role, kind, sheet, animation, tile x, y. */
    static byte[] actorData;

    /** Tile x, y offsets of the hose's splash around the pointer (GameFlow.updateSpawns). */
    static final byte[] SPLASH = { 0, 0, 1, 0, 0, 1, -1, 0, 0, -1 };

    // ---- Drawing helpers ----

    /** Frame frame of sheet sheet at pixel (x, y), flags bit 0 mirrored, in the helper sprite's palette. */
    static final void drawSpriteFrame(int sheet, int frame, int flags, int x, int y) {
        GameState.parts[sheet].drawFrame(GameState.graphics, frame, x, y, flags, GameState.helperSprite.variant);
    }

    /** The item box outline is the standard panel line colour. */
    static final void drawFramedBox(int frame, int x, int y, int w, int h, int fill) {
        GameView.drawFramedBox(frame, x, y, w, h, fill, 0x505068);
    }

    /** Text font slot 0; Font.load has already read the sheet's charMap, so nothing is left to build. */
    static final void setFont(int slot, Font font) {
        GameState.font = font;
    }

    /** Image i of the image pack "/2" (a PNG per entry); the pack stays open for the caller to close. */
    static final void loadImage(int i) throws Exception {
        DataReader.openResource("/2");
        final byte[] d = DataReader.readChunk(i);
        GameState.images[i] = Image.createImage(d, 0, d.length);
    }

    /**
     * The object pool of one group: 0 the map strip (its own origin), 1 the world. World sprites on
     * the draw list (flag 0x20) are only placed here, since the sorted list pass draws them.
     */
    static final void drawSpritesOfGroup(boolean world, int group, int viewX, int viewY, int startX, int startY) {
        for (int i = 0; i < 16; i++) {
            final Sprite s = GameState.objectSprites[i];
            if (GameState.objectTypes[i] == 0 || (GameState.objectGroups[i] & 0xFF) != group || s.animation == -1) {
                continue;
            }
            if (world) {
                s.x = GameState.objectX[i] * 22 / 16 - (startX << 8) + (viewX << 8);
                s.y = GameState.objectY[i] * 22 / 16 - (startY << 8) + (viewY << 8);
                if ((s.flags & 0x20) != 0) {
                    continue;
                }
            } else {
                s.x = (GameState.objectX[i] - (startX << 8) + (viewX << 8)) * 22 / 16;
                s.y = (GameState.objectY[i] - (startY << 8) + (viewY << 8)) * 22 / 16;
            }
            s.draw(GameState.graphics);
            s.nextFrame();
        }
    }

    /** No level has animated front tiles; the actors mark the front cells they cover themselves. */
    static final void animateTiles() {
    }

    /** Level 4, the hub: the four championship tiers won so far, as stars over the world view. */
    static final void drawTierStars() {
        final int[] tiers = { GameState.showLevel, GameState.raceLevel, GameState.contestLevel, GameState.agilityLevel };
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < tiers[i]; k++) {
                drawSpriteFrame(61, 0, 0, 12 + k * 14, 34 + i * 14);
            }
        }
    }

    /** Levels 5, 12 and 7: the finish line at the map's last column, where the course ends. */
    static final void drawFinishLine(int viewX, int viewY, int worldX, int worldY) {
        final int x = ((GameState.mapWidth - 1 << 4) - worldX + viewX) * 22 / 16;
        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.fillRect(x, viewY, 3, GameState.viewHeight);
    }

    /**
     * Level 9, the timed throwing event: the 60 seconds run while the ball is in play (frozen stops
     * them). A throw that lands 3 tiles or more from the player counts; the ball then comes back for
     * the next throw. At 0 the count against rewardTable row 8 decides the result.
     */
    static final void runThrowEvent(boolean frozen) {
        final Actor ball = GameState.ball;
        if (!frozen && GameState.screen == 33 && GameState.dialogType < 10 && GameState.elapsedTime > 0) {
            GameState.elapsedTime -= GameState.frameMillis;
            if (GameState.mode == 0 && !ball.isBusy()) {
                if (ball.x - GameState.player.x >= 3 << 12) {
                    GameState.attemptScore1++;
                }
                holdBall();
            }
            if (GameState.elapsedTime <= 0) {
                GameState.elapsedTime = 0;
                if (GameState.attemptScore1 >= GameState.rewardTable[24 + GameState.agilityLevel]) {
                    GameFlow.showResultScreen(12, 276, GameState.agilityLevel + 1, 8, 0, 0);
                    if (GameState.agilityLevel < 2) {
                        GameState.agilityLevel++;
                    }
                } else {
                    GameFlow.showResultScreen(11, 276, GameState.agilityLevel, 8, 0, 1);
                }
            }
        }
        // Seconds, byte 34, centiseconds, as the balance event shows its time.
        final long t = GameState.elapsedTime / 10;
        final byte[] s = { (byte) (48 + t / 1000 % 10), (byte) (48 + t / 100 % 10), 34, (byte) (48 + t / 10 % 10), (byte) (48 + t % 10) };
        GameState.graphics.setClip(0, 0, 240, 320);
        GameFlow.drawPanel(87, 28, 70, 18, 0xFFFFFF, false);
        GameState.font.setPalette(1);
        GameState.font.drawString(GameState.graphics, new String(s) + " " + GameState.attemptScore1, 122, 37, 3);
    }

    /** Level 9: the ball goes back to the player's side, under the keys again (mode 2). */
    static final void holdBall() {
        final Actor ball = GameState.ball;
        ball.x = GameState.player.x + 4096;
        ball.y = GameState.player.y;
        ball.velX = 0;
        ball.velY = 0;
        ball.command = 1;
        GameState.currentActor = ball;
        GameView.setMode(2);
    }

    /**
     * The play HUD in bands chosen by dirtyFlags: bits 0 and 2 the top bar with the food, water and
     * mood gauges, bits 1 and 3 the bottom bar with the soft keys and, in mode 1, the room menu.
     * The trick screens own the lower bands (GameRoutines.drawHud), so there only the soft keys are
     * redrawn. Every flag is consumed here, GameRoutines' bands included, since it ran first.
     */
    static final void drawHud() throws Exception {
        final Graphics g = GameState.graphics;
        if (GameState.redrawAll) {
            GameState.dirtyFlags = 127;
        }
        // Dialogs, menus and result screens that cover a bar mark it when they close.
        g.setClip(0, 0, 240, 320);
        if ((GameState.dirtyFlags & 5) != 0) {
            g.setColor(0x505068);
            g.fillRect(0, 0, 240, 22);
            final int[] stats = { 0, 1, 6 };
            for (int i = 0; i < 3; i++) {
                g.setColor(0xFFFFFF);
                g.drawRect(6 + i * 62, 7, 51, 7);
                g.setColor(Actor.statLevels[stats[i]] < -1 ? 0xF76A73 : 0x7FD86A);
                g.fillRect(8 + i * 62, 9, Actor.statValues[stats[i]] / 208, 4);
            }
        }
        final boolean trick = GameState.mode == 15 || GameState.mode == 16;
        if (GameState.screen < 40 && (GameState.dirtyFlags & 10) != 0) {
            if (!trick) {
                g.setColor(0x505068);
                g.fillRect(0, 277, 240, 43);
                if (GameState.mode == 1) {
                    for (int i = 0; i < GameState.menuSize; i++) {
                        // 28 pixels apart from x 9, where the camera marker's mode 1 points.
                        if (i == GameState.roomMenuIndex) {
                            drawFramedBox(0, 9 + i * 28, 282, 26, 26, 0xFFFFFF);
                        }
                        drawSpriteFrame(24, GameState.menuScenes[i], 0, 22 + i * 28, 295);
                    }
                }
            }
            GameFlow.drawHints(GameState.menuScenes != null, true);
        }
        GameState.dirtyFlags = 0;
        if (GameState.screen == 33 && GameState.dialogType < 10) {
            // The intro (level 14) is its portrait dialog: once it has been read, the naming (15).
            if (GameState.level == 14 && GameState.dialogStep < 0) {
                GameState.nextLevel = 15;
                GameState.levelChangeRequested = true;
            }
            // Championship events 1 and 3 (levels 6, 13) have no update call of their own.
            if (GameState.level == 6 || GameState.level == 13) {
                runEvent(false, GameState.level == 6 ? 244 : 258, GameState.level == 6 ? 3 : 5);
            }
        }
        // The idle icon over the player (GameFlow's mode 2 and 5 prompts); the view is redrawn
        // every frame, so it needs no band.
        final Sprite icon = GameState.statusIcon;
        if (GameState.screen < 40 && icon != null && icon.animation != -1 && GameState.player != null) {
            g.setClip(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
            icon.x = GameState.player.sprites[0].x;
            icon.y = GameState.player.sprites[0].y - 6144;
            icon.draw(g);
            icon.nextFrame();
            g.setClip(0, 0, 240, 320);
        }
        // The bath's second bar shows the rinse: the dog's dirt spots (15) once the scrub is done.
        if (GameState.level == 3 && GameState.dog != null) {
            GameState.rinseLevel = GameState.pullCount < 24 ? 0 : 12 - Math.max(0, GameState.dog.vars[0]) * 12 / 15;
        }
    }

    // ---- Readers of the open pack ("/12") ----

    static final byte[] readByteArray(int i) {
        return DataReader.readChunk(i);
    }

    /** s16 count, then the values as s32. */
    static final int[] readIntArray(int i) {
        return readInts(DataReader.readChunk(i), 0);
    }

    static final int[] readInts(byte[] d, int o) {
        final int[] a = new int[DataReader.getShort(d, o)];
        for (int k = 0; k < a.length; k++) {
            a[k] = DataReader.getInt(d, o + 2 + 4 * k);
        }
        return a;
    }

    /** s16 row count, then each row as readIntArray reads one. */
    static final int[][] readIntArray2D(int i) {
        final byte[] d = DataReader.readChunk(i);
        final int[][] a = new int[DataReader.getShort(d, 0)][];
        for (int k = 0, o = 2; k < a.length; o += 2 + 4 * a[k].length, k++) {
            a[k] = readInts(d, o);
        }
        return a;
    }

    // ---- Menu loader (screens 5 and 6) ----

    /** Everything the boot, title and main menu screens draw: font, sheets 11, 44 and 47, strings, images 1 and 2. */
    static final void runInitStage(int step) throws Exception {
        switch (step) {
        case 0:
            Font.workBuffer = new int[5120];
            GameFlow.loadPart(11);
            GameFlow.loadPart(43);
            GameFlow.loadPart(44);
            GameFlow.loadPart(47);
            DataReader.closePack();
            break;
        case 1:
            GameFlow.applyPartSettings(11, 0, true);
            GameFlow.applyPartSettings(43, 0, true);
            GameFlow.applyPartSettings(44, 0, true);
            GameFlow.applyPartSettings(47, 0, true);
            Font.workBuffer = null;
            break;
        case 2:
            GameState.font = GameState.parts[43];
            setFont(0, GameState.font);
            DataReader.loadTextPack("/6", 0);
            break;
        case 3:
            loadImage(1);
            loadImage(2);
            DataReader.closePack();
            break;
        case 4:
            // Sheet 47: the sky's clouds and birds and the menu row arrows.
            GameState.helperSprite = new Sprite(null, 0, 0, null);
            GameState.cloudSprite = new Sprite(GameState.parts[47], 150, 90, null);
            GameState.birdSprite = new Sprite(GameState.parts[47], 60, 130, null);
            GameState.leftMarker = new Sprite(GameState.parts[47], 0, 0, null);
            GameState.rightMarker = new Sprite(GameState.parts[47], 0, 0, null);
            break;
        case 5:
            // The result screens read their targets and icons from the "/12" stage table.
            GameState.rewardTable = GameState.stageTable;
            System.gc();
            break;
        }
    }

    /** Screen 29: the menu art goes before a level loads; sheets 45 and 46 stay null so the loading screen loads its set. */
    static final void releaseGameImages() {
        for (int i = 0; i < 11; i++) {
            GameState.images[i] = null;
        }
        GameState.parts[44] = null;
        GameState.parts[47] = null;
        GameState.parts[45] = null;
        GameState.parts[46] = null;
        GameState.cloudSprite = null;
        GameState.birdSprite = null;
        GameState.leftMarker = null;
        GameState.rightMarker = null;
        GameState.offerUrls = null;
        System.gc();
    }

    // ---- Level loader (screen 32) ----

    /**
     * Loads level GameState.level in 23 steps: font, strings and scripts, the map, the tiles, all
     * sheets but the loading bar (46) and the menu's (47), the tables, sprites, object pool, actors,
     * map strip, views and the level's start state.
     */
    static final void runLoadingStage(int step) throws Exception {
        final int[] row = GameState.levelTable[GameState.level];
        switch (step) {
        case 0:
            Font.workBuffer = new int[5120];
            GameFlow.loadPart(11);
            GameFlow.loadPart(43);
            DataReader.closePack();
            GameFlow.applyPartSettings(11, 0, true);
            GameFlow.applyPartSettings(43, 1, true);
            GameState.font = GameState.parts[43];
            setFont(0, GameState.font);
            break;
        case 1:
            DataReader.loadTextPack("/6", 2);
            break;
        case 2:
            GameFlow.loadScripts();
            break;
        case 3:
            loadMap();
            break;
        case 4: {
            GameState.tileImages = new Image[TILE_COLOURS.length];
            for (int i = 0; i < TILE_COLOURS.length; i++) {
                final Image im = Image.createImage(22, 22);
                final Graphics g = im.getGraphics();
                g.setColor(TILE_COLOURS[i]);
                g.fillRect(0, 0, 22, 22);
                g.setColor(TILE_COLOURS[i] - 0x101010);
                g.drawRect(0, 0, 21, 21);
                GameState.tileImages[i] = im;
            }
            GameRoutines.initBuffers();
            break;
        }
        case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14:
            for (int i = (step - 5) * 7; i < (step - 4) * 7 && i < 62; i++) {
                if (i != 11 && i != 43 && i != 46 && i != 47) {
                    GameFlow.loadPart(i);
                    // The dogs (sheets 1 and 2) wear the profile's colour.
                    GameFlow.applyPartSettings(i, i == 1 || i == 2 ? GameState.partVariant : 0, true);
                }
            }
            if (step == 14) {
                DataReader.closePack();
                Font.workBuffer = null;
            }
            break;
        case 15:
            loadTricks();
            break;
        case 16:
            makeSprites();
            break;
        case 17:
            DogLogic.initPathArrays();
            DogLogic.resetState();
            break;
        case 18:
            GameState.music = row[0];
            GameState.layerFlags = new int[6];
            for (int i = 0; i < 6; i++) {
                GameState.layerFlags[i] = row[2] >> i & 1;
            }
            // Menu: (scene, story stage it opens at) pairs; the first ones already open are shown.
            final int n = 16;
            GameState.roomMenuIndex = 0;
            GameState.selectedOption = -1;
            if (row.length > n) {
                GameState.menuScenes = new byte[(row.length - n) / 2];
                GameState.menuSize = 0;
                for (int i = 0; i < GameState.menuScenes.length; i++) {
                    GameState.menuScenes[i] = (byte) row[n + 2 * i];
                    if (row[n + 2 * i + 1] <= GameState.questStep) {
                        GameState.menuSize = i + 1;
                    }
                }
            } else {
                GameState.menuScenes = null;
            }
            break;
        case 19:
            makeStrip(row);
            break;
        case 20:
            GameView.initWeather();
            GameView.initParticles();
            GameState.promptText = -1;
            GameState.hintTimer = -1;
            GameState.pullCount = 0;
            GameState.sliderCount = 0;
            GameState.rinseLevel = 0;
            break;
        case 21:
        case 22:
            if (step == 21) {
                GameRoutines.initSprites();
            } else {
                startLevel();
                System.gc();
            }
            break;
        }
    }

    /** "/3" entries 5 * level .. + 4: tile palette, collision palette, the shared cells, mapData and the actors. */
    static final void loadMap() throws Exception {
        final int e = GameState.level * 5;
        GameState.tiles = GameFlow.loadMapLayer(e, e + 2);
        GameState.blocked = GameFlow.loadMapLayer(e + 1, e + 2);
        GameState.tileFlips = new byte[GameState.mapWidth * GameState.mapHeight + 3 >> 2];
        GameState.overlayTiles = null;
        GameState.frontTiles = null;
        // mapData: bytes 0..30 the level flags (0 and 6 the clock, 2 encounters, 26 trigger count,
        // 29 and 30 the start tile), 31 the spot count n, 2n spot bytes, then 3-byte triggers.
        final byte[] d = GameState.mapData = DataReader.readChunk(e + 3);
        Actor.spots = new byte[d[31] * 2];
        System.arraycopy(d, 32, Actor.spots, 0, Actor.spots.length);
        GameState.triggers = new byte[d[26] * 3];
        System.arraycopy(d, 32 + Actor.spots.length, GameState.triggers, 0, GameState.triggers.length);
        actorData = DataReader.readChunk(e + 4);
        DataReader.closePack();
        // The tile window (12 x 13 cells, the ring buffer) scrolls over the whole map.
        GameState.worldWidth = 264;
        GameState.worldHeight = 286;
        GameState.cameraMaxX = GameState.mapWidth - 12 << 12;
        GameState.cameraMaxY = GameState.mapHeight - 13 << 12;
    }

    /** "/3" entries 85..88: the trick rows, their requirements and direction sequences, the petting hotspots. */
    static final void loadTricks() throws Exception {
        DataReader.openResource("/3");
        GameState.trickTable = DataReader.readChunk(85);
        GameState.trickRequirements = DataReader.readChunk(86);
        final byte[] d = DataReader.readChunk(87);
        GameState.trickSequences = new byte[40][];
        GameState.trickIcons = new byte[40];
        GameState.trickNameIds = new int[40];
        GameState.itemIds = new int[40];
        for (int i = 0, o = 0; i < 40; o += d[o] + 1, i++) {
            GameState.trickSequences[i] = new byte[d[o]];
            System.arraycopy(d, o + 1, GameState.trickSequences[i], 0, d[o]);
            // A trick lives at row i / 4 * 8, column i % 4; texts 64.. name them.
            final boolean used = GameState.trickTable[i / 4 * 8 + i % 4] != -1;
            GameState.trickIcons[i] = (byte) i;
            GameState.trickNameIds[i] = used ? 64 + i : -1;
            GameState.itemIds[i] = GameState.trickNameIds[i];
        }
        final byte[] h = DataReader.readChunk(88);
        GameState.hotspots = new int[11][8];
        for (int i = 0; i < 88; i++) {
            GameState.hotspots[i / 8][i % 8] = h[i] & 0xFF;
        }
        DataReader.closePack();
    }

    /** The play screen's own sprites; sheets as tools/levels.py lists them. */
    static final void makeSprites() {
        final Font[] p = GameState.parts;
        GameState.helperSprite = new Sprite(null, 0, 0, null);
        GameState.cursorSprite = new Sprite(p[12], 0, 0, null);
        GameState.cursorSprite.animation = -1;
        // A room scene's start cue is the cursor, anchored on the item it hands over.
        GameState.transition = GameState.cursorSprite;
        GameState.handSprite = new Sprite(p[12], 0, 0, null);
        GameState.handSprite.animation = -1;
        GameState.sniffSprite = new Sprite(p[32], 0, 0, null);
        GameState.sniffSprite.animation = -1;
        GameState.statusIcon = new Sprite(p[13], 0, 0, null);
        GameState.statusIcon.animation = -1;
        GameState.cameraSprite = new Sprite(p[10], 0, 0, null);
        GameState.barSprite = new Sprite(p[14], 0, 0, null);
        // GameView's item sprite is the room menu's cursor too: setMode(1) puts it back to 16, so
        // a finished confirm (17) does not start the last scene again when the menu reopens.
        GameState.itemSprite = GameState.cursorSprite;
        GameState.sparkleSprite = new Sprite(p[34], 0, 0, null);
        GameState.sparkleSprite.animation = -1;
        // The banner runs along the bottom of the intro (level 14) and of the clinic pages.
        GameState.bannerSprite = new Sprite(p[22], 120, 0, null);
        GameState.bannerSprite.animation = GameState.level == 14 ? 1 : -1;
        GameState.iconSprite = new Sprite(null, 0, 0, null);
        GameState.menuIconSprite = new Sprite(p[24], 0, 0, null);
        GameState.menuIconSprite.animation = -1;
        GameState.menuLabelSprite = new Sprite(p[25], 0, 0, null);
        GameState.menuLabelSprite.animation = -1;
        GameState.portraitSprite = new Sprite(p[45], 239, 319, null);
        GameState.portraitSprite.setAnimation(0);
        GameState.actorOffsets = new int[] { 0, -8, 0, 8, -8, 0, 8, 0 };
        GameState.dogOffsets = new int[] { 0, -4, 0, 4, -4, 0, 4, 0 };
        GameState.shadowOffsets = new int[] { -1, 1, -1, -1, 1, -1, 1, 1 };
        GameState.spawnOffsets = SPLASH;
        GameState.zoneRects = new int[][] { { 90, 40, 30, 24 }, { 120, 40, 30, 24 }, { 90, 64, 30, 24 }, { 120, 64, 30, 24 } };
        // The training's way out is the icon GameRoutines.drawHud draws at (209, 102).
        GameState.exitRect = new int[] { 209, 102, 24, 24 };
        GameState.cursorBounds = new int[] { 4, 24, 232, 120 };
    }

    /**
     * Creates the level's actors from actorData and gives the game files' roles their actor: the
     * home's care items (food, water, toy, ball as scenes 0..3), the bath's tools, the dog's targets.
     */
    static final void placeActors() {
        GameState.player = GameState.dog = GameState.dogOnMap = GameState.companion = GameState.visitor = null;
        GameState.rival = GameState.pet = GameState.mount = GameState.fountain = GameState.ball = GameState.prop = null;
        GameState.playerOnMap = GameState.companionOnMap = GameState.visitorOnMap = GameState.rivalOnMap = null;
        GameState.petOnMap = GameState.ballOnMap = GameState.propOnMap = GameState.overlayActor = null;
        for (int i = 0; i < actorData.length; i += 6) {
            final int role = actorData[i];
            int x = (actorData[i + 4] << 12) + 2048;
            int y = (actorData[i + 5] << 12) + 2048;
            if (role == 2 || role >= MAP_ROLES) {
                // Map-strip actors stand on its ground line, at their world x scaled to the strip.
                x = (x >> 8) * GameState.mapLengths[0] / (GameState.mapWidth * 16) << 8;
                y = GameState.groundY[0] << 8;
            }
            final Actor a = new Actor(actorData[i + 1], GameState.parts[actorData[i + 2]], x, y);
            a.sprites[0].setAnimation(actorData[i + 3]);
            switch (role) {
            case 0: GameState.player = a; break;
            case 1: GameState.dog = a; break;
            case 2: GameState.dogOnMap = a; break; // the one the dog AI, the petting and the bath drive
            case 3: GameState.companion = a; break;
            case 4: GameState.visitor = a; break;
            case 5: GameState.rival = a; break;
            case 6: GameState.pet = a; break;
            case 7: GameState.mount = a; break;
            case 8: GameState.fountain = a; break;
            case 9: GameState.ball = a; break;
            case 10: GameState.prop = a; break;
            case 11: GameState.playerOnMap = a; break;
            case 12: GameState.companionOnMap = a; break;
            case 13: GameState.visitorOnMap = a; break;
            case 14: GameState.rivalOnMap = a; break;
            case 15: GameState.petOnMap = a; break;
            case 16: GameState.ballOnMap = a; break;
            case 17: GameState.propOnMap = a; break;
            default: GameState.overlayActor = a; break;
            }
        }
        GameState.playerRoomAlt = GameState.leashAnchor = GameState.playerOnMap;
        GameState.roomA = GameState.foodBowl = GameState.companion;
        GameState.roomAAlt = GameState.foodBowlOnMap = GameState.companionOnMap;
        GameState.roomB = GameState.waterBowl = GameState.visitor;
        GameState.roomBAlt = GameState.waterBowlOnMap = GameState.visitorOnMap;
        GameState.roomC = GameState.toyActor = GameState.rival;
        GameState.roomCAlt = GameState.rivalOnMap;
        GameState.roomD = GameState.pet;
        GameState.roomDAlt = GameState.petOnMap;
        // The bath: the shampoo (mode 10) and towel (12) in the world, brush and towel on the strip
        // (DogLogic activates them in states 34 and 38), the hose's pointer is the fountain.
        GameState.gateTarget = GameState.companion;
        GameState.pickupTarget = GameState.rival;
        GameState.pullActor = GameState.companionOnMap;
        GameState.sliderActor = GameState.rivalOnMap;
        GameState.pointer = GameState.fountain;
        GameState.currentActor = null;
        GameState.secondaryActor = null;
        GameState.markedActor = null;
        GameState.markedOnMap = null;
    }

    /** The side-view strip: a sky and a ground block, grass lines toward the vanishing point, closed. */
    static final void makeStrip(int[] row) {
        GameState.mapLengths = new int[] { 768, 768 };
        GameState.mapPixelWidths = new int[] { 534, 534 };
        GameState.groundY = new byte[] { 60, 60 };
        GameState.blockX = new short[][] { { 0, 0 }, { 0, 0 } };
        GameState.blockY = new short[][] { { -300, 0 }, { -300, 0 } };
        GameState.blockWidth = new short[][] { { 2000, 2000 }, { 2000, 2000 } };
        GameState.blockHeight = new short[][] { { 300, 300 }, { 300, 300 } };
        GameState.blockColors = new int[][] { { row[12], row[13] }, { row[12], row[13] } };
        GameState.blockCounts = new int[] { 2, 2 };
        GameState.segmentStarts = new int[][] { { 2 }, { 2 } };
        GameState.rampLengths = new byte[] { 24, 24 };
        GameState.rampCounts = new byte[] { 16, 16 };
        GameState.soilOffsets = new int[][] { { 6, 14, 26 }, { 6, 14, 26 } };
        GameState.gridPoints = new int[2 * 4 * 16];
        GameState.grassColors = new int[] { row[14], row[14] };
        GameState.soilColors = new int[] { row[15], row[15] };
        GameState.grassStyles = new int[] { 1, 1 };
        GameState.ridgeStyles = new int[] { 0, 0 };
        GameState.mapViewX = row[8];
        GameState.mapViewY = row[9];
        GameState.mapViewWidth = row[10];
        GameState.mapViewHeight = row[11];
        GameState.viewOffset = new int[] { row[8], 112 };
        GameState.mapAxis = 0;
        GameState.mapSnap = -1;
    }

    /**
     * The level's start state, also a retry's (resetLevelState): its actors at their places, the
     * camera on the player (or the dog), the follower chain, the mode, and the course objects.
     */
    static final void startLevel() throws Exception {
        final int[] row = GameState.levelTable[GameState.level];
        placeActors();
        GameState.spriteListHead = null;
        GameState.viewX = row[4];
        GameState.viewY = row[5];
        GameState.viewWidth = row[6];
        GameState.viewHeight = row[7];
        // The events follow the dog, the other levels the player.
        final Actor focus = (row[2] & 1) != 0 || GameState.player == null ? GameState.dog : GameState.player;
        GameView.setCameraTarget(focus, 0, 0);
        GameState.cameraX = Math.max(0, Math.min(GameState.cameraMaxX, focus.x - 22528));
        GameState.cameraY = Math.max(0, Math.min(GameState.cameraMaxY, focus.y - 24576));
        if (GameState.dogOnMap != null) {
            GameView.setFollowTarget(GameState.dogOnMap, 0, 0);
            GameView.focusCamera(0);
        }
        GameState.followerType = row[3];
        if (row[3] == 5) {
            // The bath hose runs from the tap (GameView.updateHose) to the pointer.
            GameFlow.setTargets(GameState.pointer, null);
            GameFlow.initTrail(18);
        } else if (row[3] == 4) {
            // The leash, from the dog to the player.
            GameFlow.setTargets(GameState.dog, GameState.player);
            GameFlow.initTrail(12);
        }
        // The request that brought the game here is done.
        GameState.levelChangeRequested = false;
        GameState.nextLevel = -1;
        GameState.cameraMode = 0;
        GameState.minigameStep = 0;
        GameState.cloudTimer = -1;
        GameState.blinkTimer = -1;
        GameState.fadeStep = -1;
        GameState.scriptId = -1;
        GameState.inputLocked = false;
        GameState.pendingState = -1;
        GameState.dialogType = -1;
        GameState.dialogStep = -1;
        GameState.dialogTimer = -1;
        GameState.huntCount = 0;
        GameState.sniffTimer = -1;
        GameState.barValue = -1;
        GameState.pendingTrick = -1;
        GameState.unlockedSlot = -1;
        GameState.targetZone = -1;
        GameState.dirtyFlags = 127;
        GameView.setMode(row[1]);
        if (row[1] == 2) {
            holdBall();
        } else if (row[1] == 15) {
            GameState.cursorX = 120;
            GameState.cursorY = 80;
            GameState.cursorSprite.setAnimation(18);
            GameState.handSprite.setAnimation(0);
        }
        if (GameState.level == 5) {
            updateCourseObjects(true);
        } else if (GameState.level == 12) {
            updateFieldObjects(true);
        } else if (GameState.level == 7) {
            updateTrackObjects(true);
        } else if (GameState.level == 6 || GameState.level == 13) {
            runEvent(true, 0, 0);
        } else if (GameState.level == 2) {
            // The animals of the second park stand in its first screen.
            feedCourse(true);
        }
        if (GameState.level == 13) {
            // The race: start and length of the run for the runners (GameRoutines.updateSprites),
            // running (16), their stamina and speeds.
            final int[] v = GameState.dog.vars;
            v[1] = 4096;
            v[3] = GameState.mapWidth - 2 << 12;
            v[4] = 16;
            for (int i = 0; i < 3; i++) {
                v[21 + i] = i * 64;
                v[26 + i] = 12800;
            }
        }
        if (row[1] == 15 || row[1] == 16) {
            startTricks();
        }
        if (GameState.level == 16) {
            // The balance (mode 18) walks the dog in on its own; its step 2 clears the flag.
            GameState.dog.setFlag(4);
        }
    }

    /** Training (mode 15) and the contest (16): no icon flying, empty rounds, idle timers. */
    static final void startTricks() {
        GameState.handVelX = GameState.handVelY = -1;
        GameState.roundIndex = 0;
        for (int i = 0; i < 4; i++) {
            GameState.roundScores[i] = GameState.roundBonuses[i] = 0;
            GameState.roundSlots[i][0] = GameState.roundSlots[i][1] = GameState.roundSlots[i][2] = -1;
        }
        GameState.penaltyPoints = GameState.mistakeCount = GameState.trickChain = GameState.selectedColumn = 0;
        GameState.comboCooldown = GameState.stepTimer = GameState.slotSwitchTimer = GameState.pendingSlotRow = GameState.exitPresses = -1;
        GameState.inputSequence = null;
        GameState.playingCombo = GameState.comboFinishing = false;
        // GameRoutines.drawHud draws the trick cursor itself, and GameView.drawMap hides the room
        // scenes' cue every frame: here the cue is a sprite of its own.
        GameState.transition = new Sprite(GameState.parts[12], 0, 0, null);
        GameState.transition.animation = -1;
        if (GameState.mode == 16) {
            // The contest's dog walks in on its own; its step 0 clears the flag where it stops.
            GameState.dog.setFlag(4);
        }
        if (GameState.slotChain[0] == -1) {
            // The slot menu starts from the first trick learned.
            for (int i = 0; i < 40; i++) {
                if (GameState.trickUnlocked[i] == 1) {
                    GameState.slotChain[0] = i / 4 * 8;
                    GameState.slotChain[1] = i % 4;
                    GameRoutines.refreshSlotChain();
                    break;
                }
            }
        }
    }

    /** Back to the level's start for a retry, without reloading: GameView then restarts its mode. */
    static final void resetLevelState() throws Exception {
        GameRoutines.initSprites();
        startLevel();
        if (GameState.level == 3) {
            GameState.pullCount = 0;
            GameState.sliderCount = 0;
        }
    }

    /**
     * Leaves a level (screens 4, 30, 40 and 50): its sheets, map, scripts, strings, actors and
     * object pool go. A switch to another level first settles the story for the level left. The
     * banner and helper sprites stay, since the clinic pages draw them; sheets 45 and 46 end null.
     */
    static final void releaseLevelResources() {
        if (GameState.screen == 30) {
            GameRoutines.leaveLevel(true);
        }
        for (int i = 0; i < 62; i++) {
            GameState.parts[i] = null;
        }
        GameState.font = null;
        DataReader.releaseStrings();
        GameState.tiles = GameState.tileFlips = GameState.blocked = GameState.mapData = GameState.triggers = null;
        GameState.tileImages = null;
        GameState.tileBuffer = null;
        GameState.tileBufferGraphics = null;
        GameState.scriptOffsets = null;
        GameState.scriptData = null;
        actorData = null;
        placeActorsNone();
        GameState.objectSprites = null;
        GameState.spriteListHead = null;
        GameState.menuScenes = null;
        GameState.followerType = 0;
        GameState.trailSource = GameState.trailTarget = null;
        GameState.cameraTarget = null;
        GameState.mapFollow = null;
        GameState.cursorSprite = GameState.handSprite = GameState.sniffSprite = GameState.statusIcon = null;
        GameState.portraitSprite = null;
        System.gc();
    }

    /** Drops every actor role of the level left. */
    static final void placeActorsNone() {
        actorData = new byte[0];
        placeActors();
    }

    // ---- Gameplay: modes 0 and 8, the leash, the hose
    // chain, the dog's marks and the course levels 5, 12 and 7 ----

    /**
     * Where the place tiles lead: collision code 3 + i goes to level EXITS[i], and 40 enters the
     * clinic (screen 40). Codes from 15 on are the spots of the room-menu scenes, hints only.
     */
    static final byte[] EXITS = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 40 };

    /** Next record of spawnTable[level] to place, on the course levels. */
    static int courseCursor;
    /** Whether an object touched the dog last frame, so that one touch counts once. */
    static boolean courseHit;
    /** Touches by objects in this championship run. */
    static int touches;
    /** The dog's sprint stamina in the race (level 13), as much as each runner's. */
    static int stamina;

    /**
     * Mode 0: the player walks with the direction keys (GameView toggles the room menu on 13/11).
     * Key 5 (on release) acts on what the player stands at: a waiting find (type 25) is collected,
     * the prompt object (type 26) opens its dialog, the mount is ridden (mode 8), and a place tile
     * leads to its level.
     */
    static final void updateWalk() {
        final Actor player = GameState.player;
        // setMode guards the player too: not every level has one.
        if (GameState.inputLocked || player == null) {
            return;
        }
        final int k = GameView.getKeyDirection();
        if (k != -1) {
            step(player, k);
        }
        final int code = showPlaceHint();
        if (GameState.keys[5] >= 0) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            if (isNearPlayer(GameState.objectX[i], GameState.objectY[i])) {
                // State 2 is a find waiting; 3 makes updateSprites close it and pay the hunt
                // reward, end the quest or run script 13.
                if (GameState.objectTypes[i] == 25 && GameState.objectState[i] == 2) {
                    GameState.objectState[i] = 3;
                    return;
                }
                if (GameState.objectTypes[i] == 26) {
                    GameFlow.hidePrompt();
                    return;
                }
            }
        }
        // Nothing else enters mode 8, where updateScene keeps the player on the mount.
        if (GameState.mount != null && isNearPlayer(GameState.mount.x, GameState.mount.y)) {
            GameView.setMode(8);
            GameView.setCameraTarget(GameState.mount, 0, 0);
            return;
        }
        if (code > 2 && code - 3 < EXITS.length) {
            if (EXITS[code - 3] == 40) {
                GameView.setScreen(40);
            } else if (EXITS[code - 3] != 8 || GameState.questStep >= 58) {
                // The contest opens at its story stage: the stages before it teach the tricks
                // whose slot menu it plays.
                GameState.nextLevel = EXITS[code - 3];
                GameState.levelChangeRequested = true;
            }
        }
    }

    /**
     * Mode 8: the player rides the mount (updateScene moves the player with it each frame). The
     * direction keys steer the mount, the place hints show as in mode 0 (drawBubble treats the two
     * modes alike), and 6 gets off: control goes back to the player in mode 0.
     */
    static final void updateRide() {
        if (GameState.inputLocked) {
            return;
        }
        final int k = GameView.getKeyDirection();
        if (k != -1) {
            step(GameState.mount, k);
        }
        showPlaceHint();
        if (GameState.keys[6] < 0) {
            GameFlow.resetActors();
        }
    }

    /**
     * One key step of the player or the mount. Every non-zero collision code stops the dog's
     * paths, but the place tiles (codes above 2) must be open to the player: drawBubble keeps
     * their hints up only while the player stands on one. Actor.move steps 2 units.
     */
    static final void step(Actor actor, int k) {
        final int code = GameRoutines.getTileAt(actor.x + (Actor.dirOffsets[k << 1] << 9), actor.y + (Actor.dirOffsets[(k << 1) + 1] << 9));
        actor.move(k, code < 0 || code == 1 || code == 2);
    }

    /**
     * The code of the place tile under the player. Codes above 2 show hint 172 + code, which
     * drawBubble keeps up while the player stays on that tile.
     */
    static final int showPlaceHint() {
        final int code = GameRoutines.getTileAt(GameState.player.x, GameState.player.y);
        if (code > 2) {
            GameFlow.showBubble(172 + code);
        }
        return code;
    }

    /** Within a tile of the player on both axes (8.8 world units). */
    static final boolean isNearPlayer(int x, int y) {
        return Math.abs(x - GameState.player.x) < 4096 && Math.abs(y - GameState.player.y) < 4096;
    }

    /**
     * Follower type 4: the 12-point leash from trailSource to trailTarget, drawn by drawTrail. It
     * works like the bath hose (GameView.updateHose) with the target as its fixed end:
     * pulled taut it holds the source within reach of the target, slack its head stays on the
     * source. While the dog is away GameView uses the free trail (updateTrailHead) instead.
     */
    static final void updateLeash() throws Exception {
        final Actor source = GameState.trailSource;
        final Actor target = GameState.trailTarget;
        final int f = source.facing << 1;
        final int x = source.x + (GameState.actorOffsets[f] << 8);
        final int y = source.y + (GameState.actorOffsets[f + 1] << 8);
        GameState.trailX[0] = x;
        GameState.trailY[0] = y;
        GameState.trailX[11] = target.x;
        GameState.trailY[11] = target.y;
        // Sampled before the passes, as for the hose: 60 px is the 55 px leash plus one link.
        final boolean taut = isChainStretched(12, 3600);
        GameFlow.updateTrail(0, 11, 1);
        GameState.trailX[11] = target.x;
        GameState.trailY[11] = target.y;
        GameFlow.updateTrail(11, 0, -1);
        if (taut) {
            source.x = GameState.trailX[0];
            source.y = GameState.trailY[0];
        } else {
            GameState.trailX[0] = x;
            GameState.trailY[0] = y;
        }
    }

    /** Squared distance in pixels from (x, y) to point n - 1, the chain's fixed end. */
    static final int distanceToEnd(int x, int y, int n) {
        final int dx = x - GameState.trailX[n - 1] >> 8;
        final int dy = y - GameState.trailY[n - 1] >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Whether the chain's head (point 0, just moved) is farther than sqrt(maxSq) pixels from its
     * fixed end, which n points of 5 pixels cannot span.
     */
    static final boolean isChainStretched(int n, int maxSq) {
        return distanceToEnd(GameState.trailX[0], GameState.trailY[0], n) > maxSq;
    }

    /**
     * Mode 9: whether one step of the hose's source (the pointer, which push moves 2 units a tick)
     * in direction k would take the head out of reach and farther from the tap. A step back
     * toward it is always allowed, so the pointer cannot get stuck at the limit.
     */
    static final boolean isBlocked(int k, int n, int maxSq) {
        final Actor source = GameState.trailSource;
        final int i = k << 1;
        final int d = distanceToEnd(source.x + (GameState.actorOffsets[i] + 2 * Actor.dirOffsets[i] << 8), source.y + (GameState.actorOffsets[i + 1] + 2 * Actor.dirOffsets[i + 1] << 8), n);
        return d > maxSq && d > distanceToEnd(GameState.trailX[0], GameState.trailY[0], n);
    }

    /**
     * DogLogic's pee (false) and poop (true) states: the mark, sprite set 33 animation 0 or 1, is
     * left behind the map dog as an inert object of group 0, which the map strip draws and which
     * goes when the strip closes. The need that checkEncounter tested (water or food digestion)
     * is relieved, or the same encounter would start again.
     */
    static final void spawnDogMark(boolean solid) {
        final Actor dog = GameState.dogOnMap;
        GameRoutines.spawnSprite(33, solid ? 1 : 0, 14, dog.x + (dog.facing == 2 ? 4096 : -4096), dog.y, 0, 0, 0, 0);
        DogLogic.adjustStat(solid ? 2 : 3, 10000);
    }

    /**
     * Level 5: the dog crosses the course (objects may touch it only while its action is 7). At
     * the map's last column the course is done and the game returns to the hub, level 4.
     */
    static final void updateCourse() {
        GameState.dog.action = 7;
        runDog(false);
        if (GameState.dog.x >> 12 >= GameState.mapWidth - 1) {
            GameState.nextLevel = 4;
            GameState.levelChangeRequested = true;
        }
    }

    /** Level 5's objects; true (from the loader or resetLevelState) restarts the course. */
    static final void updateCourseObjects(boolean restart) {
        feedCourse(restart);
    }

    /** Level 12, event 2 of the championship (rules text 254, target row 4 of rewardTable). */
    static final void updateFieldObjects(boolean restart) {
        runEvent(restart, 254, 4);
    }

    /** Level 7, event 4 of the championship (rules text 263, target row 6 of rewardTable). */
    static final void updateTrackObjects(boolean restart) {
        runEvent(restart, 263, 6);
    }

    /**
     * A championship run: the objects are fed, the dog runs and jumps, and at the map's last
     * column it scores 100 points less 10 per touch by an object (the race, level 13, scores its
     * place instead). The score goes to attemptScore1, which startMode cleared, and the result
     * screen shows, as GameRoutines.updateNeedleEvent does for level 16: 13 adds the score to
     * totalScore and chains the next event, 11 offers the retry. restart (from the loader or
     * resetLevelState) starts the run over.
     */
    static final void runEvent(boolean restart, int textId, int row) {
        feedCourse(restart);
        if (restart) {
            touches = 0;
            courseHit = false;
            stamina = 12800;
            return;
        }
        if (GameState.level == 13) {
            if (!runRace()) {
                return;
            }
        } else {
            final int hit = runDog(true);
            final boolean touched = hit == 1 || hit == 2;
            if (touched && !courseHit) {
                touches++;
            }
            courseHit = touched;
            if (GameState.dog.x >> 12 < GameState.mapWidth - 1) {
                return;
            }
            GameState.attemptScore1 = Math.max(0, 100 - 10 * touches);
        }
        if (GameState.attemptScore1 >= GameState.rewardTable[row * 3 + GameState.raceLevel]) {
            GameState.totalScore += GameState.attemptScore1;
            GameFlow.showResultScreen(13, textId, GameState.raceLevel, row, 0, 0);
        } else {
            GameFlow.showResultScreen(11, textId, GameState.raceLevel, row, 0, 1);
        }
    }

    /**
     * Level 13: the dog races the runners of its course row, which updateSprites runs from
     * dog.vars ([1] start, [3] length, [4] 16 running). It runs at their cruising 3 units a tick;
     * holding right sprints at 4 for 128 stamina a tick, as theirs, and spent it runs at 2 (not 5:
     * its release would close the result screen). At the end its place, after the runners
     * already past it, goes to finishOrder and vars[37]; action 4 with the race over (state 4)
     * lets the runners brake. 20 points go per runner ahead. True at the end.
     */
    static final boolean runRace() {
        final Actor dog = GameState.dog;
        final int[] v = dog.vars;
        final int end = v[1] + v[3];
        runDog(false);
        if (stamina > 0) {
            dog.velX = GameState.keys[4] > 0 ? 1024 : 768;
            if (GameState.keys[4] > 0) {
                stamina -= 128;
            }
        }
        if (dog.x < end) {
            return false;
        }
        int ahead = 0;
        for (int i = 0; i < 16; i++) {
            if (GameState.objectTypes[i] >= 18 && GameState.objectTypes[i] <= 20 && GameState.objectX[i] > end) {
                ahead++;
            }
        }
        GameState.finishOrder = v[37] = ahead + 1;
        v[4] = 4;
        dog.action = 4;
        GameState.attemptScore1 = 100 - 20 * ahead;
        return true;
    }

    /**
     * Places the objects of spawnTable[level] that the view has come within a tile of, in the
     * world group (1) and the draw list, for updateSprites to run and remove behind the camera.
     * A row holds 8 ints per object, by x: x, y (world pixels), vx, vy (units a tick), material,
     * sprite set, animation, and the initial state (0 keeps spawnSprite's). A full pool leaves
     * the rest for the next frame. restart begins the row again.
     */
    static final void feedCourse(boolean restart) {
        final int[] row = GameState.spawnTable[GameState.level];
        if (restart) {
            courseCursor = 0;
        }
        final int edge = (GameState.cameraX >> 8) + GameState.viewWidth * 16 / 22 + 16;
        while (courseCursor < row.length && row[courseCursor] < edge) {
            final int c = courseCursor;
            final int slot = GameRoutines.spawnSprite(row[c + 5], row[c + 6], row[c + 4], row[c] << 8, row[c + 1] << 8, row[c + 2], row[c + 3], 0x20, 1);
            if (slot == -1) {
                return;
            }
            if (row[c + 7] != 0) {
                GameState.objectState[slot] = row[c + 7];
            }
            courseCursor += 8;
        }
    }

    /**
     * The dog on a course runs right by itself; up and down move it across the lanes, and where
     * jumps is set a press of 5 leaps (the hurdles test its height, which Actor.update leaves to
     * this code for the world dog). Returns the command an object sent it last frame (1 or 2 a
     * touch, 3 a slow zone, -1 none), taken before dog.update would turn it into an action.
     * Anything touching it holds it to a walk for the frame.
     */
    static final int runDog(boolean jumps) {
        final Actor dog = GameState.dog;
        final int hit = dog.command;
        dog.command = -1;
        // Animation 1 walks and 2 runs, at 1 and 2 units a tick.
        Actor.animation = hit == -1 ? 2 : 1;
        dog.velX = Actor.animation << 8;
        final int k = GameView.getKeyDirection();
        if (k == 0 || k == 1) {
            final int y = dog.y + (Actor.dirOffsets[(k << 1) + 1] << 9);
            if (!Actor.isBlocked(dog.x, y)) {
                dog.y = y;
            }
        }
        if (dog.height > 0 || dog.velZ > 0) {
            dog.height += dog.velZ;
            dog.velZ -= 64;
            if (dog.height <= 0) {
                dog.height = 0;
                dog.velZ = 0;
            }
        } else if (jumps && GameState.keys[5] == 1) {
            // Up to 18 pixels high for 24 ticks: over 11 pixels for about 29 pixels of the run.
            dog.velZ = 768;
        }
        return hit;
    }
}
