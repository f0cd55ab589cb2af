/*
 * Drives the game's flow between frames: loading and freeing resources, the pause and confirm
 * menus, paged and choice dialogs, speech bubbles, result screens, the on-screen marker, the rope
 * trail, the minigame stages and the save record. Its static methods keep no state of their own.
 * They read and write shared static fields in GameState, Actor, Font and DataReader, so call order
 * matters. For example, initParts stage 5 needs the work buffer and parts from stage 0, and
 * updateDialog only animates what showDialog or startDialogClose set up in dialogStep,
 * dialogDirection and dialogType. Each per-mode update method reads the keys array once per tick,
 * acts on GameState.currentActor, the dog or the map dog, and switches GameView modes to hand
 * control to the next stage. persistGame packs the long-lived progress into one 205-byte record
 * and applies the time elapsed since the save when it loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, and the class declares no fields, so all state it touches lives in other
 * classes' static fields.
 */
final class GameFlow {

    /**
     * Reads resource "/10", chunk 0, laid out as a count byte, then that many 16-bit offsets, then
     * raw script bytes up to the end. For an 11-byte chunk with a count of 3, the offsets come from
     * bytes 1–6 and scriptData gets the last 4 bytes.
     */
    static final void loadScripts() throws Exception {
        DataReader.openResource("/10");
        byte[] data = DataReader.readChunk(0);
        // The pack is closed as soon as the chunk is in memory, so the parsing below works only on
        // the returned array.
        DataReader.closePack();
        int index = 0;
        // The count is data[0] read as a signed byte, so counts 0..127 give a table of that many
        // offsets.
        GameState.scriptOffsets = new short[data[index++]];
        // index starts at 1 and advances by 2 per offset, so it ends at 1 + 2 * count, which is 7
        // for a count of 3 and is where the script bytes begin.
        for (int i = 0; i < GameState.scriptOffsets.length; i++, index += 2) {
            GameState.scriptOffsets[i] = DataReader.getShort(data, index);
        }
        // Everything after the offset table is script data, so its length is whatever remains of the
        // chunk.
        GameState.scriptData = new byte[data.length - index];
        for (int pos = index; pos < data.length; pos++) {
            GameState.scriptData[pos - index] = data[pos];
        }
    }

    /**
     * Chunks 0..3 come from "/1" and the rest from "/0". The pack is opened on each call but never
     * closed here; initParts stage 0 closes it after its last load.
     */
    static final void loadPart(final int index) throws Exception {
        if (index < 4) {
            DataReader.openResource("/1");
        } else {
            DataReader.openResource("/0");
        }
        final byte[] data = DataReader.readChunk(index);
        // The chunk number doubles as the slot in GameState.parts, so loadPart(43) fills
        // parts[43], which initParts later uses as the text font.
        GameState.parts[index] = new Font();
        GameState.parts[index].load(data, 0);
    }

    /**
     * moduleRangeEnd stays -1 unless one of the level rules below matches. Each part number has a
     * single rule, so at most one of them assigns moduleRangeEnd.
     */
    static final void applyPartSettings(final int partIndex, final int palette, final boolean build) {
        int moduleRangeEnd = -1;

        // Per-level settings for some parts
        if (partIndex == 1 && GameState.level != 10 && GameState.level != 8 && GameState.level != 16) {
            moduleRangeEnd = 97;
        }
        if (partIndex == 23 && GameState.level != 9) {
            moduleRangeEnd = 8;
        }
        if (partIndex == 27 && GameState.level != 3) {
            moduleRangeEnd = 0;
        }
        if (partIndex == 12 && GameState.level != 10 && GameState.level != 4) {
            moduleRangeEnd = 27;
        }
        if (partIndex == 15 && GameState.level != 16) {
            moduleRangeEnd = 6;
        }
        // Part 8 inverts the pattern of the rules above: it gets a value only on the listed levels
        // (12 and 7) instead of on all but them.
        if (partIndex == 8 && (GameState.level == 12 || GameState.level == 7)) {
            moduleRangeEnd = 0;
        }
        if (partIndex == 2
                && (GameState.level == 6 || GameState.level == 13 || GameState.level == 12 || GameState.level == 7)) {
            moduleRangeEnd = 37;
        }

        // build() runs only when build is set. initParts stage 5 passes true while Font.workBuffer
        // is still allocated.
        GameState.parts[partIndex].prepare(palette, 0, moduleRangeEnd, -1);
        if (build) {
            GameState.parts[partIndex].build();
        }
    }

    /**
     * Reads the header of entry headerEntry (width byte, height byte, a count paletteSize and
     * paletteSize palette words). It then reads mapWidth * mapHeight cell bytes from entry
     * cellEntry, each mapped through that palette.
     * The resource is not closed here.
     */
    static final byte[] loadMapLayer(final int headerEntry, final int cellEntry) throws Exception {
        DataReader.openResource("/3");
        DataReader.seekEntry(headerEntry);

        // The size is stored globally before the cells are read, so any later code that indexes
        // map arrays by mapWidth uses this layer's dimensions.
        GameState.mapWidth = DataReader.readByte();
        GameState.mapHeight = DataReader.readByte();

        final int paletteSize = DataReader.readByte();
        // The palette maps cell byte values to the values stored in the result, one word per
        // index.
        final int[] palette = new int[paletteSize];
        for (int i = 0; i < paletteSize; ++i) {
            palette[i] = DataReader.readWord();
        }

        DataReader.seekEntry(cellEntry);

        // One byte per cell. A 20x15 map reads 300 bytes from entry cellEntry.
        final byte[] cells = new byte[GameState.mapWidth * GameState.mapHeight];
        for (int j = 0; j < cells.length; ++j) {
            // Each stored byte is a palette index, so it must be below paletteSize. The (byte)
            // cast keeps only the low 8 bits of the palette word, so a word of 0x0105 stores 5.
            cells[j] = (byte) palette[DataReader.readByte()];
        }

        return cells;
    }

    /**
     * Loads the given chunk of "/4" into a fresh Font. That Font supplies loadingImage, and the
     * resource is closed at the end.
     */
    static final void setupPart(final int chunk) throws Exception {
        DataReader.openResource("/4");
        final Font part;
        (part = new Font()).load(DataReader.readChunk(chunk), 0);
        int paletteIndex = 0;
        // The skin palette is used only when deviceConfig[1] is non-zero; otherwise palette 0 is
        // prepared and taken.
        if (GameState.deviceConfig[1] != 0) {
            paletteIndex = GameState.skinIndex;
        }
        // The module-range arguments are -1, so no per-level restriction applies to this part.
        part.prepare(paletteIndex, 0, -1, -1);
        // The image picked has the same index as the palette just prepared. The Font itself is
        // local and dropped, so only this image outlives the call.
        GameState.loadingImage = part.images[paletteIndex];
        DataReader.closePack();
    }

    /**
     * Each call runs one numbered step, and the steps depend on each other. Stage 1 reads
     * parts[43] and stage 5 builds the parts loaded in stage 0 and frees the buffer it allocated.
     * Stage 6 builds a sprite on parts[5], and stage 7 one on parts[45]. releaseResources undoes
     * what these stages load.
     */
    static final void initParts(final int stage) throws Exception {
        switch (stage) {
            case 0: {
                // The shared scratch buffer for Font.build must exist until the builds in stage 5,
                // which sets it back to null.
                Font.workBuffer = new int[5120];
                loadPart(2);
                loadPart(4);
                loadPart(5);
                loadPart(11);
                loadPart(43);
                loadPart(45);
                // Part 2 comes from "/1" and parts 4, 5, 11, 43 and 45 from "/0"; the pack left
                // open by the last loadPart is closed here.
                DataReader.closePack();
            }
            break;
            case 1:
                // Part 43 becomes the font that the menu, dialog and bubble code below draws and
                // measures with, and is registered as font slot 0 of GameScreen.
                GameState.font = GameState.parts[43];
                GameScreen.setFont(0, GameState.font);
                DataReader.closePack();
                break;
            case 2:
                // Images 3 and 4 are cleared again in releaseResources.
                GameScreen.loadImage(3);
                GameScreen.loadImage(4);
                break;
            case 3:
                // Once the table is cached, a repeat of this stage returns without reloading "/7".
                if (DataReader.cachedTable != null) {
                    return;
                }
                DataReader.loadTable("/7", 0, 1, -1);
                break;
            case 4:
                DataReader.loadTextPack("/6", 4);
                break;
            case 5:
                // Each part gets its own palette: part 2 uses partVariant, which persistGame saves
                // and restores, part 5 palette 14, part 43 palette 1 and the rest palette 0.
                applyPartSettings(2, GameState.partVariant, true);
                applyPartSettings(4, 0, true);
                applyPartSettings(5, 14, true);
                applyPartSettings(11, 0, true);
                applyPartSettings(43, 1, true);
                applyPartSettings(45, 0, true);
                // The last build has run, so the buffer is released and a collection requested to
                // reclaim it.
                Font.workBuffer = null;
                System.gc();
                break;
            case 6:
                GameState.level = 0;
                // dirtyFlags = 4 sets a single bit, unlike the value 127 used elsewhere to request
                // every bit.
                GameState.dirtyFlags = 4;
                GameState.introState = 0;
                GameState.introTimer = 0;
                GameState.introCounter = 0;
                // The helper sprite on part 5 is first used to measure two animations, with
                // animation -1 set before setAnimation so the first switch starts from no
                // animation.
                GameState.helperSprite = new Sprite(GameState.parts[5], 0, 0, null);
                GameState.helperSprite.animation = -1;
                GameState.helperSprite.setAnimation(9);
                final int[] firstBounds;
                // Bounds are in 8.8 fixed point; subtraction binds tighter than >>, so the width
                // is (right - left) >> 8, and bounds with left 0 and right 12800 give 50 pixels.
                GameState.panelWidth = (firstBounds = GameState.helperSprite.getBounds())[2] - firstBounds[0] >> 8;
                GameState.helperSprite.setAnimation(6);
                final int[] secondBounds;
                GameState.buttonWidth = (secondBounds = GameState.helperSprite.getBounds())[2] - secondBounds[0] >> 8;
                GameState.helperSprite.setAnimation(0);
                // The bounds of animation 0 are fetched but the result is not kept.
                GameState.helperSprite.getBounds();
                GameState.dialogCursor = 0;
                // Milliseconds left until the next whole minute. If clockMillis % 60000 is 15000,
                // the timer starts at 45000.
                GameState.clockTimer = (int) (60000L - GameState.clockMillis % 60000L);
                GameRoutines.updateClockAngles();
                break;
            case 7:
                // The portrait is positioned at 239,319, the bottom-right pixel of the 240x320
                // area that the clipping calls in this class use.
                GameState.portraitSprite = new Sprite(GameState.parts[45], 239, 319, null);
                GameState.portraitSprite.setAnimation(0);
                break;
            case 8:
                // Entries 11 and 12 of "/11" are loaded here and freed by releaseResources in the
                // reverse order.
                DataReader.loadResourceEntry("/11", 11);
                DataReader.loadResourceEntry("/11", 12);
                break;
        }
    }

    /**
     * Undoes initParts: it frees the two "/11" entries from stage 8, drops the six parts from
     * stage 0, the font from stage 1, images 3 and 4 from stage 2 and the sprites from stages 6
     * and 7, then flushes the cache. It also sets returnLevel to 30 before anything is released.
     */
    static final void releaseResources() throws Exception {
        GameState.returnLevel = 30;
        DataReader.freeEntry(12);
        DataReader.freeEntry(11);
        DataReader.releaseSlot(0);
        DataReader.releaseSlot(1);
        GameState.font = null;
        GameState.portraitSprite = null;
        GameState.helperSprite = null;
        GameState.parts[2] = null;
        GameState.parts[4] = null;
        GameState.parts[5] = null;
        GameState.parts[11] = null;
        GameState.parts[43] = null;
        GameState.parts[45] = null;
        GameState.images[3] = null;
        GameState.images[4] = null;
        // The cache is flushed only after every reference above has been cleared, and gc is
        // requested last so the dropped parts and images can be reclaimed.
        DataReader.flushCache();
        DataReader.resetState();
        System.gc();
    }

    /**
     * Draws a 78x8 outlined bar whose corner pixels are left out, with a fill for percent percent.
     * percent is expected in 0..100; percent = 50 gives a fill 38 pixels wide, because fillWidth is
     * 37 and fillRect adds 1.
     */
    static final void drawProgressBar(final int x, final int y, final int percent) {
        GameState.graphics.setColor(5263464);
        // The top and bottom edges run from x + 1 to x + 77 and the sides from y + 1 to y + 7, so
        // the four corner pixels stay unpainted.
        GameState.graphics.drawLine(x + 1, y, x + 78 - 1, y);
        GameState.graphics.drawLine(x + 1, y + 8, x + 78 - 1, y + 8);
        GameState.graphics.drawLine(x, y + 1, x, y + 8 - 1);
        GameState.graphics.drawLine(x + 78, y + 1, x + 78, y + 8 - 1);
        GameState.graphics.setColor(16777215);
        // The white interior covers x + 1..x + 77 and y + 1..y + 7, inside the outline on all
        // sides.
        GameState.graphics.fillRect(x + 1, y + 1, 77, 7);
        // Integer division makes percent 100 give 74 and percent 1 give 0, so the widest fill
        // spans x + 2..x + 76.
        final int fillWidth = 74 * percent / 100;
        GameState.graphics.setColor(16741749);
        // The fill occupies rows y + 2..y + 5, leaving y + 6 for the darker line below.
        GameState.graphics.fillRect(x + 2, y + 2, fillWidth + 1, 4);
        GameState.graphics.setColor(14836579);
        // The darker line covers x + 2 through x + 2 + fillWidth, the same fillWidth + 1 pixels as
        // the fill above it.
        GameState.graphics.drawLine(x + 2, y + 6, x + 2 + fillWidth, y + 6);
    }

    /**
     * Moves menuIndex with wraparound over rowCount rows. It returns 0 after a move or when nothing
     * relevant happened, 1 when keys[5] or keys[14] is negative, and -1 when only keys[13] is
     * negative. rowCount must be at least 1, or the up move sets the cursor to -1.
     */
    static final int moveCursor(final int rowCount) {
        // Up is tested before down and before any select key, so only one action is taken per
        // call; with rowCount 5 and menuIndex 0 the cursor wraps to 4.
        if (GameState.keys[1] < 0) {
            GameState.menuIndex = ((GameState.menuIndex == 0) ? (rowCount - 1) : (GameState.menuIndex - 1));
            return 0;
        }
        if (GameState.keys[2] < 0) {
            // With rowCount 5 and menuIndex 4 the cursor wraps to 0.
            GameState.menuIndex = ((GameState.menuIndex == rowCount - 1) ? 0 : (GameState.menuIndex + 1));
            return 0;
        }
        // A negative keys[5] or keys[14] returns 1, which updateMenu treats as a selection;
        // keys[13] matters only when neither of those is negative.
        if (GameState.keys[5] >= 0 && GameState.keys[14] >= 0) {
            return GameState.keys[13] < 0 ? -1 : 0;
        }
        return 1;
    }

    /**
     * Draws a menu box with a shadow offset 3 left and 6 down, an outline, filled triangles in the
     * top-left and bottom-right corners, and a 177-pixel row highlight at menuIndex. Two animated
     * markers mark the ends of that row.
     */
    static final void drawSelectionBox(final int x, final int y, final int width, final int height, final int rowOffsetX, final int rowOffsetY) {
        GameState.graphics.setColor(6979475);
        // The shadow is offset 3 pixels left and 6 down and is 3 pixels shorter than the box.
        GameState.graphics.fillRect(x - 3, y + 6, width + 0, height - 3);
        GameState.graphics.setColor(16758646);
        GameState.graphics.fillRect(x, y, width, height);
        GameState.graphics.setColor(9451804);
        GameState.graphics.drawRect(x, y, width, height);
        // Two filled triangles with 10-pixel legs darken the top-left and bottom-right corners in
        // the outline colour.
        GameState.graphics.fillTriangle(x, y, x + 10, y, x, y + 10);
        GameState.graphics.fillTriangle(x + width, y + height, x + width - 10, y + height, x + width, y + height - 10);
        // Rows are one pixel taller than the font's metrics[0] value, read unsigned.
        final int rowHeight = (GameState.font.metrics[0] & 0xFF) + 1;
        GameState.graphics.setColor(16768411);
        // The highlight is 177 pixels wide (193 - 16) and 16 tall; with a row height of 15 and
        // menuIndex 2 it starts 30 pixels below y + rowOffsetY.
        GameState.graphics.fillRect(x + rowOffsetX, y + rowOffsetY + GameState.menuIndex * rowHeight, 193 - 16, 16);
        GameState.graphics.setColor(16298096);
        // A 2-pixel band in a second colour covers the bottom two rows of the 16-pixel highlight.
        GameState.graphics.fillRect(x + rowOffsetX, y + rowOffsetY + GameState.menuIndex * rowHeight + 16 - 2, 193 - 16, 2);
        GameState.graphics.setColor(9451804);
        GameState.graphics.drawRect(x + rowOffsetX, y + rowOffsetY + GameState.menuIndex * rowHeight, 193 - 16, 16);
        // + binds tighter than <<, so this is (x + rowOffsetX) << 8, the pixel position in 8.8 fixed
        // point that the sprite expects.
        GameState.leftMarker.x = x + rowOffsetX << 8;
        // The same precedence applies: the whole row y is shifted into 8.8 fixed point.
        GameState.leftMarker.y = y + rowOffsetY + GameState.menuIndex * rowHeight << 8;
        GameState.leftMarker.draw(GameState.graphics);
        // The marker advances one frame per call, so it animates only while this method is called
        // each frame.
        GameState.leftMarker.nextFrame();
        // The right marker sits at the highlight's right edge, 177 pixels right of the left one.
        GameState.rightMarker.x = x + rowOffsetX + 193 - 16 << 8;
        GameState.rightMarker.y = y + rowOffsetY + GameState.menuIndex * rowHeight << 8;
        GameState.rightMarker.draw(GameState.graphics);
        GameState.rightMarker.nextFrame();
    }

    static final void drawHints(final boolean showLeft, final boolean showRight) {
        if (showLeft) {
            // Frame 4 of part 44 is drawn at the bottom-left corner (0, 320) and frame 3 at the
            // bottom-right (240, 320).
            GameScreen.drawSpriteFrame(44, 4, 0, 0, 320);
        }
        if (showRight) {
            GameScreen.drawSpriteFrame(44, 3, 0, 240, 320);
        }
    }

    /**
     * Maps soundVolume 0..3 to 0, 33, 66 and 100. Any other value leaves DataReader.volume
     * unchanged.
     */
    static final void applyVolume() {
        switch (GameState.soundVolume) {
            case 0: {
                DataReader.volume = 0;
            }
            break;
            case 1: {
                DataReader.volume = 33;
            }
            break;
            case 2: {
                DataReader.volume = 66;
            }
            break;
            case 3: {
                DataReader.volume = 100;
            }
            break;
        }
    }

    /**
     * Renders text into an image whose background pixels become fully transparent. The text is
     * drawn over a solid key colour, and every pixel that matches the key becomes 0x00FFFFFF, which
     * has alpha 0 once createRGBImage processes alpha.
     */
    static final Image renderTextImage(final String text) {
        // measure leaves the size in the static Font.textWidth and Font.textHeight, which size the
        // image and the pixel buffer and are read again below, so no other measure may run before
        // this method returns.
        GameState.font.measure(text);
        final Image image = Image.createImage(Font.textWidth, Font.textHeight);
        final int[] pixels = new int[Font.textWidth * Font.textHeight];
        final Graphics graphics = image.getGraphics();
        GameState.font.drawString(graphics, text, 0, 0, 20);
        // The key colour is 0xFF00FF, drawn over the whole image.
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, Font.textWidth, Font.textHeight);
        // The key is taken as the image stores it, which also matches on displays with fewer
        // colours; MicroEmulator's getDisplayColor returns -1 for every colour.
        image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        final int keyColor = pixels[0] & 0xFFFFFF;
        // The text is drawn on top of the key background, so every pixel the glyphs do not cover
        // still holds the key.
        GameState.font.drawString(graphics, text, 0, 0, 20);
        image.getRGB(pixels, 0, Font.textWidth, 0, 0, Font.textWidth, Font.textHeight);
        // Only the RGB bits are compared, so the alpha byte that getRGB returns does not affect
        // the match.
        for (int i = 0; i < Font.textWidth * Font.textHeight; ++i) {
            if ((pixels[i] & 0xFFFFFF) == keyColor) {
                pixels[i] = 16777215;
            }
        }
        // processAlpha is true, so the 0x00FFFFFF pixels become transparent.
        return Image.createRGBImage(pixels, Font.textWidth, Font.textHeight, true);
    }

    /**
     * Handles one tick of direct control of currentActor: a negative keys[5] makes it act, keys[6]
     * cancels control, and a direction key moves it. When the actor stands still the dog is called
     * to it on a timer. The status icon shows animation 11 after a stretch with no action.
     */
    static final void updateGameTick() {
        if (GameState.inputLocked) {
            return;
        }
        int acted = 0;
        // getKeyDirection returns -1 when no direction key applies, and the move test further down
        // relies on that value.
        int direction = GameView.getKeyDirection();

        if (GameState.keys[5] < 0) {
            // Positions are 8.8 fixed point, so >> 8 gives pixels and >> 4 gives 16-pixel tiles; x
            // 40960 is pixel 160, tile 10.
            final int dogTileX = GameState.dog.x >> 8 >> 4;
            final int dogTileY = GameState.dog.y >> 8 >> 4;
            final int actorTileX = GameState.currentActor.x >> 8 >> 4;
            final int actorTileY = GameState.currentActor.y >> 8 >> 4;

            // On every level except 9, acting is refused while the dog stands on the actor's tile.
            if (GameState.level != 9 && (dogTileX == actorTileX && dogTileY == actorTileY)) {
                return;
            }
            if (GameState.currentActor.isBusy()) {
                return;
            }
            // A bowl cannot act on a tile the other bowl occupies, unless that bowl's state is 0
            // or 1.
            if (GameState.currentActor == GameState.foodBowl || GameState.currentActor == GameState.waterBowl) {
                final Actor actor = (GameState.currentActor == GameState.foodBowl) ? GameState.waterBowl : GameState.foodBowl;
                if (actor.action != 0 && actor.action != 1) {
                    final int otherTileX = actor.x >> 8 >> 4;
                    final int otherTileY = actor.y >> 8 >> 4;
                    if (otherTileX == actorTileX && otherTileY == actorTileY) {
                        return;
                    }
                }
            }
            acted = 1;
            // Clearing direction stops the same frame from also moving the actor after it acted.
            direction = -1;
            // kind 9 also calls the dog to the actor's tile, with the same 69 and 77 arguments
            // that the idle call below uses.
            GameState.currentActor.act();
            if (GameState.currentActor.kind == 9) {
                DogLogic.tryMoveTo(actorTileX, actorTileY, 69, 77, false);
            }
        } else {
            // Cancel needs keys[6] negative, no timed dialog waiting (dialogTimer -1), a level
            // other than 9, questStep above 3 and the actor in action 3.
            if (GameState.keys[6] < 0 && GameState.dialogTimer == -1
                    && GameState.level != 9 && GameState.questStep > 3
                    && GameState.currentActor.action == 3) {
                // Some quest steps rewind or pin questStep and put the marker in screen slot n
                // through mode 1, which places it at x = 9 + 28 * n pixels, y 209, so n 2 gives x
                // 65. Math.abs undoes the negation setCameraTarget applies while a dialog is up,
                // so the marker shows at once.
                if (GameState.questStep == 4 && GameState.currentActor.kind == 5) {
                    --GameState.questStep;
                    setCameraTarget(1, null, 0, 0, 0);
                    GameState.cameraMode = Math.abs(GameState.cameraMode);
                } else if (GameState.questStep == 11 && GameState.currentActor.kind == 7) {
                    setCameraTarget(1, null, 1, 0, 0);
                    GameState.cameraMode = Math.abs(GameState.cameraMode);
                } else if ((GameState.questStep == 15 || GameState.questStep == 14)
                        && GameState.currentActor.kind == 9) {
                    GameState.questStep = 14;
                    setCameraTarget(1, null, 2, 0, 0);
                    GameState.cameraMode = Math.abs(GameState.cameraMode);
                } else if (GameState.questStep == 55 && GameState.currentActor.kind == 11) {
                    --GameState.questStep;
                    setCameraTarget(1, null, 5, 0, 0);
                    GameState.cameraMode = Math.abs(GameState.cameraMode);
                }
                // resetActors runs on every cancel, whether or not a quest rule matched, so
                // control returns to the player in mode 0.
                resetActors();
                return;
            }

            // While the actor stands still, the dog is called to its tile (DogLogic.tryMoveTo)
            // every 101 ticks. Moving resets the countdown to 100.
            --GameState.dogCallTimer;
            if (GameState.dogCallTimer < 0) {
                GameState.dogCallTimer = 100;
                DogLogic.tryMoveTo(GameState.currentActor.x >> 8 >> 4, GameState.currentActor.y >> 8 >> 4, 69, 77, false);
            }
        }
        // The actor moves only while its action is 3; otherwise the direction is ignored and the
        // dog countdown is not reset.
        if (direction != -1 && GameState.currentActor.action == 3) {
            GameState.currentActor.move(direction, true);
            GameState.dogCallTimer = 100;
            acted = 1;
        }
        // Any action hides the status icon and rearms idleTimer at 60; starting from 60, 61 idle
        // ticks pass before it drops below 0 and animation 11 is shown.
        if (acted != 0) {
            if (GameState.statusIcon.animation != -1) {
                GameState.statusIcon.animation = -1;
                GameState.idleTimer = 60;
            }
        } else if (--GameState.idleTimer < 0) {
            GameState.statusIcon.setAnimation(11);
        }
    }

    /**
     * Gives control back to the player: both controlled actors are released and nulled, the view
     * returns to mode 0 and follows the player, and the idle countdown restarts.
     */
    static final void resetActors() {
        if (GameState.currentActor != null) {
            GameState.currentActor.release();
            GameState.currentActor = null;
        }
        if (GameState.secondaryActor != null) {
            GameState.secondaryActor.release();
            GameState.secondaryActor = null;
        }
        GameView.setMode(0);
        GameView.setCameraTarget(GameState.player, 0, 0);
        // statusIcon is checked for null because this can run before the icon exists; the idle
        // countdown is reset only together with the icon.
        if (GameState.statusIcon != null) {
            GameState.statusIcon.animation = -1;
            GameState.idleTimer = 60;
        }
    }

    /**
     * Switches control to a bowl whose state is 7 and whose stat level (Actor.statLevels[0] or
     * [1]) is negative. This happens only when Actor.nextState is 77, input is free, mode is 0,
     * and the frame counter is a multiple of 256. The food bowl is checked before the water bowl.
     */
    static final void checkTouchInteraction() {
        if (!Actor.stateLocked && !Actor.locked) {
            if (Actor.nextState != 77) {
                return;
            }
            if (Actor.nextState == 72 || Actor.nextState == 74) {
                return;
            }
            if (GameState.inputLocked) {
                return;
            }
            // frameCounter & 0xFF is zero on one frame in 256, so the check runs at most that
            // often.
            if ((GameState.frameCounter & 0xFF) != 0) {
                return;
            } else if (GameState.mode != 0) {
                return;
            }
            int switched = 0;
            int actionId = 0;

            // The food bowl is tested first, so when both bowls qualify only the food bowl takes
            // over on this check.
            if (GameState.foodBowl != null && GameState.foodBowl.action == 7 && Actor.statLevels[0] < 0) {
                // The previous actors are released before the bowl takes over, but unlike
                // resetActors the view mode and camera are left as they are.
                if (GameState.currentActor != null) {
                    GameState.currentActor.release();
                }
                if (GameState.secondaryActor != null) {
                    GameState.secondaryActor.release();
                }
                GameState.currentActor = GameState.foodBowl;
                // The bowl's map twin becomes the secondary actor, matching how the water branch
                // pairs waterBowl with waterBowlOnMap.
                GameState.secondaryActor = GameState.foodBowlOnMap;
                switched = 1;
                actionId = 72;
            } else if (GameState.waterBowl != null && GameState.waterBowl.action == 7 && Actor.statLevels[1] < 0) {
                if (GameState.currentActor != null) {
                    GameState.currentActor.release();
                }
                if (GameState.secondaryActor != null) {
                    GameState.secondaryActor.release();
                }
                GameState.currentActor = GameState.waterBowl;
                GameState.secondaryActor = GameState.waterBowlOnMap;
                switched = 1;
                actionId = 74;
            }
            if (switched != 0) {
                // The action id (72 or 74) identifies which bowl took over.
                DogLogic.tryMoveTo(GameState.currentActor.x >> 8 >> 4, GameState.currentActor.y >> 8 >> 4, actionId, 46, true);
            }
        }
    }

    /**
     * openMenu = true opens the pause menu and remembers the current screen. Screens 42 and 44 get
     * the variant menu 45 and all others get 35. openMenu = false returns to the remembered
     * screen.
     */
    static final void changeScreen(final boolean openMenu) throws Exception {
        if (openMenu) {
            GameState.savedScreen = GameState.screen;
            if (GameState.screen == 42 || GameState.screen == 44) {
                GameView.setScreen(45);
            } else {
                GameView.setScreen(35);
            }
        } else {
            GameView.setScreen(GameState.savedScreen);
        }
        // After the switch, screens 35 and 45 count as menus: the cursor goes back to the top row,
        // the overlay is shown and sound channel 0 is paused; any other screen resumes it.
        if (GameState.screen == 35 || GameState.screen == 45) {
            GameState.menuIndex = 0;
            GameState.overlayActive = true;

            DataReader.pauseSound(0);
        } else {
            if (GameState.deviceConfig != null) {
                // A deviceConfig[0] of 1 skips the full redraw request; 127 sets the low seven
                // bits of dirtyFlags.
                if (GameState.deviceConfig[0] != 1) {
                    GameState.dirtyFlags = 127;
                }
            }
            // Screen 34 is the dialog screen that showDialog opens with the overlay on, so
            // returning to it keeps the overlay.
            if (GameState.savedScreen != 34) {
                GameState.overlayActive = false;
            }
            DataReader.resumeSound(0);
        }
        // The layout is refreshed after every switch, whichever way it went.
        GameRoutines.refreshLayout();
    }

    /**
     * Runs one frame of the pause menu (35 or 45) or its confirm screen (36 or 46): input first,
     * then drawing, then any screen change. Screens 45 and 46 are the variants used when the menu
     * was opened from screen 42 or 44.
     */
    static final void updateMenu() throws Exception {
        if (GameState.screen != 35 && GameState.screen != 36 &&
                GameState.screen != 45 && GameState.screen != 46) {
            return;
        }

        // Menus have 5 rows and the confirm screens 2; the sixth row is added only on screen 35,
        // not on the variant 45.
        int rowCount = (GameState.screen == 35 || GameState.screen == 45) ? 5 : 2;
        if (GameState.extraMenuEnabled && GameState.screen == 35) {
            rowCount = 6;
        }

        final int selection = moveCursor(rowCount);
        // -2 marks that no screen change is pending; any other value is applied after drawing.
        int nextScreen = -2;
        if (GameState.screen == 35 || GameState.screen == 45) {
            // Left and right (keys[3], keys[4]) also enter the switch, so the option rows can
            // change value. Rows 0, 1, 4 and 5 ignore them because selection stays 0.
            if (selection > 0
                    || GameState.keys[3] < 0
                    || GameState.keys[4] < 0) {
                switch (GameState.menuIndex) {
                    // Row 0 resumes: changeScreen(false) returns to the screen saved when the menu
                    // opened.
                    case 0: {
                        if (selection == 0) {
                            break;
                        }
                        changeScreen(false);
                        break;
                    }
                    case 1: {
                        if (selection == 0) {
                            break;
                        }
                        // menuReturn records which row, 1 or 4, opened the confirm screen; the
                        // confirm handler and the return to the menu both read it.
                        GameState.menuReturn = 1;
                        if (GameState.screen == 45) {
                            nextScreen = 46;
                            break;
                        }
                        nextScreen = 36;
                        break;
                    }
                    case 4: {
                        if (selection == 0) {
                            break;
                        }
                        GameState.menuReturn = 4;
                        if (GameState.screen == 45) {
                            nextScreen = 46;
                            break;
                        }
                        nextScreen = 36;
                        break;
                    }
                    case 5: {
                        if (!GameState.extraMenuEnabled || selection == 0) {
                            break;
                        }
                        // Row 5 switches straight to screen 37 and resets the cursor, without a
                        // confirm step.
                        GameView.setScreen(37);
                        GameState.menuIndex = 0;
                        break;
                    }
                    case 2: {
                        final int oldVolume = GameState.soundVolume;
                        // Left sets level 0 and anything else sets level 2, so this row toggles
                        // between off and the middle level. setSoundEnabled runs only on an actual
                        // change.
                        if (GameState.keys[3] < 0) {
                            GameState.soundVolume = 0;
                        } else {
                            GameState.soundVolume = 2;
                        }
                        applyVolume();
                        if (oldVolume != GameState.soundVolume) {
                            DataReader.setSoundEnabled(DataReader.volume, false);
                        }
                    }
                    break;
                    case 3: {
                        // Each key sets a fixed value: left turns vibration off and right or
                        // keys[5] turns it on, and each branch runs only when it would change the
                        // setting.
                        if (GameState.keys[3] < 0 && GameState.vibrationOn) {
                            GameState.vibrationOn = !GameState.vibrationOn;
                        } else if ((GameState.keys[4] < 0 || GameState.keys[5] < 0) && !GameState.vibrationOn) {
                            GameState.vibrationOn = !GameState.vibrationOn;
                        }
                    }
                    break;
                }
            }
        } else if ((GameState.screen == 36 || GameState.screen == 46) && selection > 0) {
            switch (GameState.menuIndex) {
                // Row 0 goes back to the menu that opened the confirm screen.
                case 0: {
                    nextScreen = ((GameState.screen == 46) ? 45 : 35);
                    break;
                }
                // Row 1 confirms. From row 1 of the menu it goes to screen 47 (variant) or 4; from
                // row 4 it goes to screen 50 and leaves the level at once. For example, screen 36
                // with menuReturn 4 gives 50.
                case 1: {
                    if (GameState.screen == 46) {
                        nextScreen = ((GameState.menuReturn == 1) ? 47 : 50);
                    } else {
                        nextScreen = ((GameState.menuReturn == 1) ? 4 : 50);
                    }
                    if (nextScreen == 50) {
                        GameRoutines.leaveLevel(false);
                        break;
                    }
                    if (nextScreen == 4) {
                        // Going to screen 4 records the current level in returnLevel.
                        GameState.returnLevel = GameState.level;
                        break;
                    }
                    break;
                }
            }
        }

        // Drawing runs on every call after the input handling, using the font's metrics[0] read
        // unsigned as the line height.
        final int lineHeight = GameState.font.metrics[0] & 0xFF;
        GameState.graphics.setClip(0, 0, 240, 320);

        GameState.font.setPalette(1);
        if (GameState.screen == 35 || GameState.screen == 45) {
            // The menu panel is 180 by 83 at 30,119, with row i at y 121 + i * lineHeight.
            drawPanel(30, 119, 180, 83, 16777215, false);
            for (int i = 0; i < rowCount; ++i) {
                if (i == GameState.menuIndex) {
                    GameState.font.drawString(GameState.graphics, ">", 32, 121 + i * lineHeight, 20);
                }

                String concat = null;
                if (i == 2) {
                    // The volume row uses string 12 - soundVolume / 2, so volumes 0 and 1 show
                    // string 12 and volumes 2 and 3 string 11. A leading "< " appears when the
                    // volume is above 0 and a trailing " >" when it is 0, hinting which key
                    // changes it.
                    concat = "" + ((GameState.soundVolume > 0) ? "< " : "");
                    concat += DataReader.getString(12 - GameState.soundVolume / 2);
                    concat += ((GameState.soundVolume == 0) ? " >" : "");
                } else if (i == 3) {
                    // The vibration row uses string 11 when on and 12 when off, so strings 11 and
                    // 12 serve both option rows, with arrows placed the same way.
                    concat = "" + (GameState.vibrationOn ? "< " : "");
                    concat += DataReader.getString(11 + (GameState.vibrationOn ? 0 : 1));
                    concat += (GameState.vibrationOn ? "" : " >");
                }

                if (concat != null) {
                    GameState.font.drawString(GameState.graphics, concat, 194, 121 + i * lineHeight, 24);
                }
                // Row labels are strings 0..rowCount-1, drawn at x 46, right of the x 32 marker
                // column.
                GameState.font.drawString(GameState.graphics, DataReader.getString(i), 46, 121 + i * lineHeight, 20);
            }
        } else if (GameState.screen == 36 || GameState.screen == 46) {
            drawPanel(30, 119, 180, 70, 16777215, false);
            // String 10 is the confirm title, centred at x 120 on the first line.
            GameState.font.drawString(GameState.graphics, DataReader.getString(10), 120, 121, 17);
            for (int j = 0; j < rowCount; ++j) {
                if (j == GameState.menuIndex) {
                    GameState.font.drawString(GameState.graphics, ">", 97, 121 + (j + 2) * lineHeight, 20);
                }
                // Confirm rows start two lines below the title; row 0 shows string 12 and row 1
                // string 11, since the index is 11 + (1 - j).
                GameState.font.drawString(GameState.graphics, DataReader.getString(11 + (1 - j)), 120, 121 + (j + 2) * lineHeight, 17);
            }
        }

        // The change is applied after drawing, so this frame's picture still belongs to the old
        // screen.
        if (nextScreen != -2) {
            GameView.setScreen(nextScreen);
            switch (nextScreen) {
                case 35:
                case 45: {
                    // Returning to the menu puts the cursor back on the row (1 or 4) that opened
                    // the confirm screen.
                    GameState.menuIndex = GameState.menuReturn;
                    break;
                }
                case 36:
                case 46: {
                    GameState.menuIndex = 0;
                    // Entering a confirm screen requests the same full redraw as changeScreen,
                    // skipped when deviceConfig is missing or its first entry is 1.
                    if (GameState.deviceConfig == null ||
                            GameState.deviceConfig[0] == 1) {
                        break;
                    }
                    GameState.dirtyFlags = 127;
                    break;
                }
            }
        }
    }

    /**
     * Runs one tick of the petting stage: direction keys move a hand cursor inside hotspots[10],
     * keys[5] on a hotspot plays one of its reactions on the dog, and leaving through the right
     * edge enters a return state kept in returnY. returnY -1 means normal play, -2 means leave at
     * once, and any other value is the saved cursor y. The status icon shows animation 8 after a
     * stretch with no key.
     */
    static final void updatePettingHand() throws Exception {
        if (GameState.inputLocked) {
            return;
        }

        // Hotspots are stored relative to the view, so every containment test below subtracts this
        // offset from the absolute cursor position.
        final int viewX = GameState.viewOffset[0];
        final int viewY = GameState.viewOffset[1];

        int dx = 0;
        int dy = 0;
        boolean keyPressed = false;

        // While the dog plays animation 36 only the wait for dogOnMap.action 1 runs; after it, the
        // dog AI resumes and the view goes back to mode 0.
        if (Actor.animation == 36) {
            if (GameState.dogOnMap.action != 1) {
                return;
            }

            Actor.ready = true;
            // Actor.ready and a timer of 10 hand the dog back to its own logic before the view
            // returns to mode 0.
            Actor.timer = 10;
            GameView.setMode(0);
            return;
        } else if (GameState.keys[6] < 0 && GameState.dogOnMap.action > 5) {
            GameState.returnY = -2;
        }

        if (GameState.returnY != -1) {
            // A keys[3] value above 1 while a y is saved puts the cursor back at the x given by
            // hotspots[10][2] plus the view offset, at the saved y, and ends the return state.
            if (GameState.keys[3] > 1 && GameState.returnY != -2) {
                GameState.cursorX = GameState.hotspots[10][2] + viewX;
                GameState.cursorY = GameState.returnY;
                GameState.returnY = -1;
                return;
            }

            // While returnY is a saved y, pressing keys[5] only shows animation 1; a negative
            // keys[5] then starts animation 36. With -2 it starts immediately.
            if (GameState.keys[5] == 1 && GameState.returnY != -2) {
                GameState.cursorSprite.setAnimation(1);
                return;
            } else if (GameState.keys[5] >= 0 && GameState.returnY != -2) {
                return;
            }

            // Leaving the stage starts dog animation 36, requests a partial redraw (bits 0, 1 and
            // 3), hides the cursor and status icon and moves the player to layer 1. From the next
            // tick, the animation-36 branch at the top waits for the map dog.
            DogLogic.setAnimation(36);
            GameState.dirtyFlags |= 11;
            GameState.cursorSprite.animation = -1;
            GameState.statusIcon.animation = -1;
            GameState.returnY = -1;
            GameState.player.layer = 1;
            return;
        }

        // The keys are tested in order and only the first match applies: the four direction keys
        // move 12 pixels and the four diagonal keys move 8 on each axis.
        if (GameState.keys[1] >= 1) {
            dx = 0;
            dy = -12;
            keyPressed = true;
        } else if (GameState.keys[2] >= 1) {
            dx = 0;
            dy = 12;
            keyPressed = true;
        } else if (GameState.keys[3] >= 1) {
            dx = -12;
            dy = 0;
            keyPressed = true;
        } else if (GameState.keys[4] >= 1) {
            dx = 12;
            dy = 0;
            keyPressed = true;
        } else if (GameState.keys[7] >= 1) {
            dx = -8;
            dy = -8;
            keyPressed = true;
        } else if (GameState.keys[8] >= 1) {
            dx = 8;
            dy = -8;
            keyPressed = true;
        } else if (GameState.keys[9] >= 1) {
            dx = -8;
            dy = 8;
            keyPressed = true;
        } else if (GameState.keys[10] >= 1) {
            dx = 8;
            dy = 8;
            keyPressed = true;
        } else if (GameState.keys[5] == 1
                || (GameState.keys[5] > 1 && GameState.dogOnMap.hasFlag(0))) {
            keyPressed = true;

            // Find the hotspot under the cursor
            int[] hotspot = null;
            boolean inside = false;
            int i;
            // Stops at the first of the 11 hotspots containing the cursor. With no match, i ends
            // at 11 and hotspot is still hotspots[10], whose actions are then used.
            for (i = 0; i < 11; ++i) {
                hotspot = GameState.hotspots[0 + i];
                inside = GameRoutines.rectContainsPoint(hotspot, GameState.cursorX - viewX, GameState.cursorY - viewY);
                if (inside) {
                    break;
                }
            }

            final int action;
            // The action is picked at random from the entries starting at index 4; hotspot[7] gives
            // the cursor animation.
            if ((action = hotspot[4 + DataReader.random(0, 3)]) == 49) {
                // Action 49 and every other action keep separate streaks. A new hotspot sets -5
                // for 49 or 5 for others, and each repeat on the same hotspot moves the streak one
                // step toward 0, where it stays.
                if (GameState.lastHotspot != i) {
                    GameState.hotspotStreak = -5;
                } else {
                    GameState.hotspotStreak = ((GameState.hotspotStreak < 0) ? (GameState.hotspotStreak + 1) : 0);
                }
            } else if (GameState.lastHotspot != i) {
                GameState.hotspotStreak = 5;
            } else {
                GameState.hotspotStreak = ((GameState.hotspotStreak > 0) ? (GameState.hotspotStreak - 1) : 0);
            }

            GameState.lastHotspot = i;
            if (GameState.hotspotStreak != 0) {
                // The stat changes by 30 per streak point: -150, then -120, -90 and so on for
                // repeated 49s, and nothing once the streak reaches 0.
                DogLogic.adjustStat(6, GameState.hotspotStreak * 30);
            }
            DogLogic.setAnimation(action);
            GameState.cursorSprite.setAnimation(hotspot[7]);
        } else if (GameState.keys[5] < 0) {
            GameState.cursorSprite.setAnimation(0);
            final int choice;
            // Random results 0..3 pick animations 38, 44, 41 and 51; any other result leaves the
            // dog's animation unchanged.
            if ((choice = DataReader.random(0, 4)) == 0) {
                DogLogic.setAnimation(38);
            } else if (choice == 1) {
                DogLogic.setAnimation(44);
            } else if (choice == 2) {
                DogLogic.setAnimation(41);
            } else if (choice == 3) {
                DogLogic.setAnimation(51);
            }
        } else if (GameState.keys[5] == 0) {
            // keys[5] at 0 resets the cursor animation, and setAnimation is skipped when it
            // already shows 0.
            if (GameState.cursorSprite.animation != 0) {
                GameState.cursorSprite.setAnimation(0);
            }
            // On release during animation 38 with dogOnMap.action 9, animation 51 follows.
            if (Actor.animation == 38 && GameState.dogOnMap.action == 9) {
                DogLogic.setAnimation(51);
            }
        } else if (GameState.keys[5] > 1) {
            keyPressed = true;
        }

        // Any handled key hides the status icon and rearms idleTimer at 60; 61 quiet ticks show
        // animation 8.
        if (keyPressed) {
            if (GameState.statusIcon.animation != -1) {
                GameState.statusIcon.animation = -1;
                GameState.idleTimer = 60;
            }
        } else if (--GameState.idleTimer < 0) {
            GameState.statusIcon.setAnimation(8);
        }

        if (dy != 0 || dx != 0) {
            GameState.cursorX += dx;
            GameState.cursorY += dy;

            // Keep the cursor inside the view area
            // Only a move to the right may leave the view. The cursor jumps to 156,150 and the
            // pre-move y is saved in returnY, which switches the next ticks to the return handling
            // above. Any other move that leaves the view is undone.
            if (!GameRoutines.rectContainsPoint(GameState.hotspots[10], GameState.cursorX - viewX, GameState.cursorY - viewY)) {
                if (dx > 0) {
                    GameState.returnY = GameState.cursorY - dy;
                    GameState.cursorX = 156;
                    GameState.cursorY = 150;
                } else {
                    // Subtracting the delta undoes the move, so the cursor stays where it was.
                    GameState.cursorX += dx * -1;
                    GameState.cursorY += dy * -1;
                }
            }
        }
    }

    /**
     * Inserts "\n" so no line measures maxWidth pixels or wider. A line ends before the last space
     * that fitted, and that space is dropped. A word wider than maxWidth is kept whole up to the
     * next space, or it ends the text.
     */
    static final String wrapText(String text, final int maxWidth) {
        // The result holds the finished lines, each ending in "\n"; the line still being built is
        // appended on return.
        String wrapped = "";
        int lineStart = 0;
        int lineEnd = 1;
        int lastSpace = 0;
        do {
            // Measures the growing candidate substring(lineStart, lineEnd); Font.textWidth holds the
            // result.
            GameState.font.measure(text.substring(lineStart, lineEnd));
            if (Font.textWidth < maxWidth) {
                // Still fits: remember the last space seen
                if (text.charAt(lineEnd) == ' ') {
                    // lastSpace is only tested for > 0. It marks that a space was seen on the
                    // current line.
                    lastSpace = lineEnd - lineStart;
                }
                ++lineEnd;
            } else {
                // Too wide: break the line at a space
                if (lastSpace > 0) {
                    // If the character at lineEnd is a space, the candidate ended just before it,
                    // so stepping back one makes the search find the earlier space. For "ab cd ef"
                    // where "ab cd" is too wide, lineEnd goes from 5 to 4, the scan stops at 2 and
                    // "ab" is emitted.
                    if (text.charAt(lineEnd) == ' ') {
                        --lineEnd;
                    }
                    while (lineEnd >= 0 && text.charAt(lineEnd) != ' ') {
                        --lineEnd;
                    }
                } else {
                    // No space has fitted, so the line runs on to the next space even though it is
                    // too wide; with no space left, the rest of the text becomes the last line.
                    while (lineEnd < text.length() && text.charAt(lineEnd) != ' ') {
                        ++lineEnd;
                    }
                    if (lineEnd == text.length()) {
                        return wrapped + text.substring(lineStart, lineEnd);
                    }
                }
                // The break space is left out of both lines: the emitted line ends before it and
                // the next line starts after it.
                wrapped += text.substring(lineStart, lineEnd) + "\n";
                lineStart = lineEnd + 1;
                // The next candidate starts one character long, as at the start of the method.
                lineEnd = lineStart + 1;
                lastSpace = 0;
            }
        } while (lineEnd < text.length());
        return wrapped + text.substring(lineStart, lineEnd);
    }

    /**
     * Replaces each '|' in text with GameState.playerName; with the name "Rex", "Hi |!" becomes
     * "Hi Rex!". Text without a pipe is returned unchanged.
     */
    static final String expandPipes(final String text) {
        int pos = 0;
        int segmentStart = 0;
        String string = "";
        do {
            if (text.charAt(pos) == '|') {
                // The text since the last pipe is appended, followed by the name, and the next
                // segment starts after the pipe.
                string = string + text.substring(segmentStart, pos) + GameState.playerName;
                segmentStart = pos + 1;
            }
            ++pos;
        } while (pos < text.length());
        // The part after the last pipe is appended; pos equals text.length() here.
        return string + text.substring(segmentStart, pos);
    }

    /**
     * Counts lines as one more than the number of '\n' characters, so "" gives 1 and "a\nb\n"
     * gives 3.
     */
    static final int countLines(final String text) {
        int lineCount = 1;
        for (int j = 0; j < text.length(); ++j) {
            if (text.charAt(j) == '\n') {
                ++lineCount;
            }
        }
        return lineCount;
    }

    /**
     * Spawns object 49 at one of two fixed 8.8 positions, the first used on level 11. The camera
     * is pointed at it in mode 4, where markerX holds the object slot rather than a coordinate.
     * pageCount is stored in caretX, which hidePrompt passes to showDialog as the page count.
     */
    static final void showPrompt(final int promptText, final int pageCount) {
        GameState.promptText = promptText;
        GameState.caretX = pageCount;
        int x;
        int y;
        if (GameState.level == 11) {
            // The fixed positions are 264,104 pixels on level 11 and 152,184 pixels on other
            // levels.
            x = 67584;
            y = 26624;
        } else {
            x = 38912;
            y = 47104;
        }
        // spawnSprite returns the object slot, which setCameraTarget stores in markerX for mode 4
        // and hidePrompt uses to index objectState.
        setCameraTarget(4, null, GameRoutines.spawnSprite(49, 0, 26, x, y, 0, 0, 0, 1), 0, 0);
    }

    /**
     * Does nothing when no prompt is pending (promptText -1). It tags the spawned object through
     * markerX, which still holds the slot from showPrompt, before the camera is cleared.
     */
    static final void hidePrompt() {
        if (GameState.promptText == -1) {
            return;
        }
        GameState.objectState[GameState.markerX] = 3;
        // The prompt opens as a type 4 dialog with no timer, so it is shown at once, and caretX
        // supplies the page count.
        showDialog(4, GameState.promptText, 0, 0, -1, GameState.caretX, -1, -1);
        // Clearing promptText makes a second call do nothing until showPrompt runs again.
        GameState.promptText = -1;
        clearCameraTarget();
    }

    /**
     * Sets up a panel dialog and starts its opening animation, which updateDialog plays. type
     * picks the layout and input handling: 0 paged text, 1 choice list, 2 level change, 3
     * portrait, 4 framed pages and 9 name entry. param is the page count for paged types, and a
     * timer of -1 opens the dialog at once instead of after a countdown.
     */
    static final void showDialog(final int type, final int textId, final int firstOption, final int optionCount, final int timer, final int param, final int iconPart, final int iconFrame) {
        // dialogStep 3 with direction 0 makes updateDialog play phases 0, 1 and 2 as the step
        // counts down to 0. Type 3 and level 15 start at step 0, so they appear at full size at
        // once.
        GameState.dialogStep = 3;
        GameState.dialogDirection = 0;
        GameState.dialogType = type;
        GameState.dialogTimer = timer;
        GameState.dialogParam = param;
        GameState.iconPart = iconPart;
        GameState.iconFrame = iconFrame;
        if (GameState.dialogType == 3 || GameState.level == 15) {
            GameState.dialogStep = 0;
        }
        GameState.textId = textId;
        GameState.optionCount = optionCount;
        // The text is read, the '|' marks are replaced with the player name, and it is wrapped to
        // the width of the chosen layout.
        GameState.dialogText = DataReader.getString(textId);

        int wrapWidth = 186;
        if (GameState.dialogType == 3) {
            wrapWidth = 163;
            // Type 3 narrows the text to 163 pixels to leave room for the portrait, whose
            // animation 1 is started here.
            GameState.portraitSprite.setAnimation(1);
        } else if (GameState.dialogType == 4) {
            wrapWidth = 174;
        }
        GameState.dialogText = expandPipes(GameState.dialogText);
        GameState.dialogText = wrapText(GameState.dialogText, wrapWidth);
        if (GameState.dialogType == 1) {
            // Choice dialogs add a blank line and then one option string per line, starting at
            // firstOption. On level 15 the text is padded to 7 lines (text 141) or 10, and options
            // are double spaced.
            GameState.dialogText += "\n\n";
            if (GameState.level == 15) {
                while (countLines(GameState.dialogText) < ((GameState.textId == 141) ? 7 : 10)) {
                    GameState.dialogText += "\n";
                }
            }
            for (int j = 0; j < optionCount; ++j) {
                GameState.dialogText += DataReader.getString(firstOption + j);
                if (j + 1 < optionCount) {
                    GameState.dialogText += "\n";
                    if (GameState.level == 15) {
                        GameState.dialogText += "\n";
                    }
                }
            }
        }

        // Box height is lines times metrics[0] plus 6; 3 lines with metrics[0] 14 give 48.
        int boxHeight = countLines(GameState.dialogText) * GameState.font.metrics[0];
        boxHeight += 6;
        if (GameState.dialogType == 1) {
            int widest = -1;
            int optionWidth = 0;
            for (int k = 0; k < optionCount; ++k) {
                GameState.font.measure(DataReader.getString(firstOption + k));
                optionWidth = Font.textWidth;
                if (widest < optionWidth) {
                    widest = optionWidth;
                }
            }
            // Centres the widest option: x = 96 - (widest / 2 + 14). dialogY is the top of the
            // option block, which is the box height less the option lines, plus 10.
            GameState.dialogX = 96 - (widest / 2 + 14);
            // Example: boxHeight 76, two options and metrics[0] 14 give 76 - 28 + 10 = 58.
            GameState.dialogY = boxHeight - optionCount * GameState.font.metrics[0] + 10;
            GameState.dialogCursor = 0;
        } else if (GameState.dialogType == 9) {
            GameState.dialogCursor = 0;
            // Name entry edits five characters: the current name, or string 140 when it is empty,
            // padded with spaces to five.
            GameState.nameChars = new char[5];
            if (GameState.playerName == "" || GameState.playerName.length() == 0) {
                GameState.playerName = DataReader.getString(140);
            }
            for (int l = 0; l < 5; ++l) {
                if (l < GameState.playerName.length()) {
                    GameState.nameChars[l] = GameState.playerName.charAt(l);
                } else {
                    GameState.nameChars[l] = ' ';
                }
            }
            (GameState.nameBuffer = new StringBuffer()).append(GameState.nameChars);
            GameState.dialogY = boxHeight;
            // caretX -1 makes updateDialog work out the caret position on its first frame, since
            // it recomputes whenever caretX <= 0.
            GameState.caretX = -1;
        }
        // Panels are at least 78 pixels tall.
        if (boxHeight > 78) {
            GameState.dialogSize = boxHeight;
        } else {
            GameState.dialogSize = 78;
        }
        if (GameState.iconPart != -1 && GameState.iconFrame != -1) {
            // An icon adds 36 pixels, and updateDialog moves the text down by a quarter of
            // dialogSize to make room.
            GameState.dialogSize += 36;
        }
        if (GameState.dialogTimer == -1) {
            // Only a highlight of 0 becomes 1, which makes the panel blink; updateDialog sets it
            // to -1 when a dialog closes.
            if (GameState.dialogHighlight == 0) {
                GameState.dialogHighlight = 1;
            }
            // Level 15 keeps its current screen and overlay, while other levels switch to dialog
            // screen 34.
            if (GameState.level != 15) {
                GameView.setScreen(34);
                GameState.overlayActive = true;
            }
        }
    }

    /**
     * Starts the closing animation: with direction 1 the phase equals dialogStep, so updateDialog
     * draws phases 2, 1 and 0 and then closes at step -1.
     */
    static final void startDialogClose() {
        GameState.dialogStep = 3;
        GameState.dialogDirection = 1;
    }

    /**
     * Called once per frame while a dialog may be active. Bubble types go to drawBubble and result
     * types to updateResultScreen. For panel dialogs it waits out a timer, draws the phase that
     * dialogStep gives, handles the keys of the dialog type, then advances the step. When a
     * closing dialog reaches step -1, it applies pending quest changes and runs script 35.
     */
    static final void updateDialog() throws Exception {
        // none is the -1 passed for the timer and icon arguments of the showDialog calls below.
        final int none = -1;
        if (GameState.dialogType >= 5 && GameState.dialogType <= 8) {
            drawBubble();
            return;
        }
        if (GameState.dialogType >= 10) {
            updateResultScreen();
            return;
        }
        // A step of -1 means no panel dialog is showing.
        if (GameState.dialogStep < 0) {
            return;
        }
        // A non-negative timer delays the opening. It does not count down while pause screens 35
        // or 36 are shown, and on reaching -1 the dialog opens as showDialog does for timer -1.
        if (GameState.dialogTimer >= 0) {
            if (GameState.screen != 35 && GameState.screen != 36) {
                --GameState.dialogTimer;
            }
            if (GameState.dialogTimer == -1) {
                if (GameState.dialogHighlight == 0) {
                    GameState.dialogHighlight = 1;
                }
                if (GameState.level != 15) {
                    GameView.setScreen(34);
                    GameState.overlayActive = true;
                }
            }
            return;
        }
        if (GameState.dialogSuppressed) {
            GameState.dialogSuppressed = false;
        }
        GameState.graphics.setClip(0, 0, 240, 320);
        int phase;
        // Opening steps 3, 2, 1, 0 give phases 0, 1, 2, 3, and closing steps give the same phase
        // as the step, so phase 0 is the thin strip, 1 the partial panel and 2 or more the full
        // dialog.
        if (GameState.dialogDirection == 0) {
            phase = 3 - GameState.dialogStep;
        } else {
            phase = GameState.dialogStep;
        }
        if (phase == 0) {
            if (GameState.dialogType == 4) {
                drawFrame(121, 128, 99, 76, 11, 11, 2);
            } else {
                drawPanel(24, 123, 192, 8, 16777215, false);
            }
        } else if (phase == 1) {
            if (GameState.dialogType == 4) {
                drawFrame(11, 65, 204, 150, 18, 19, 3);
            } else {
                // The middle phase draws a panel a third of the final height.
                drawPanel(24, 114, 192, GameState.dialogSize / 3, 16777215, false);
            }
        } else {
            int boxY = 98;
            if (GameState.dialogType == 3) {
                // Type 3 centres its panel vertically on y 156 and adds a triangle from x 176 to
                // 191 pointing right, with two outline edges.
                drawPanel(7, 156 - (GameState.dialogSize >> 1), 169, GameState.dialogSize, 16777215, false);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillTriangle(176, 182, 191, 187, 176, 170);
                GameState.graphics.setColor(16777215);
                GameState.graphics.drawLine(176, 181, 176, 169);
                GameState.graphics.setColor(5263464);
                GameState.graphics.drawLine(176, 182, 191, 187);
                GameState.graphics.drawLine(176, 169, 191, 187);
            } else if (GameState.dialogType == 4) {
                drawFrame(11, 65, 204, 150, 18, 19, 3);
            } else if (GameState.level == 15) {
                // Level 15 uses a large panel with a separate option panel at y 230. The highlight
                // moves two lines per option to match the double spacing, or sits half a row down
                // for name entry.
                drawPanel(22, 106, 196, 199, 16777215, false);
                drawPanel(36, 230, 169, 60, 16314528, false);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillTriangle(37, 230 + 73, 37, 230 + 85, 37 + 11, 230 + 73);
                final int rowSpacing = (GameState.font.metrics[0] & 0xFF) * 2;
                if (GameState.dialogType == 9) {
                    drawPanel(40, 238 + rowSpacing / 2, 160, 16, 16298128, false);
                } else {
                    drawPanel(40, 238 + GameState.dialogCursor * rowSpacing, 160, 16 - 1, 16298128, false);
                }
            } else {
                int panelColor = 16777215;
                // With the highlight on, the panel alternates colours every two frames, since bit
                // 1 of frameCounter flips every two frames.
                if (GameState.dialogHighlight == 1 && (GameState.frameCounter & 0x2) == 0x0) {
                    panelColor = 16645041;
                }
                drawPanel(24, boxY, 192, GameState.dialogSize, panelColor, false);
            }

            // Text is centred on x 120 and the middle of the panel; type 3 centres it at 91, 154
            // and type 4 anchors it at 26, 87.
            int textX = 120;
            int textY = boxY + GameState.dialogSize / 2 - 2;
            int textAnchor = 3;
            if (GameState.dialogType == 3) {
                textX = 91;
                textY = 156 - 2;
            } else if (GameState.dialogType == 4) {
                textX = 26;
                textY = 87;
                textAnchor = 20;
            }
            GameState.font.setPalette(1);
            if (GameState.level == 15) {
                // On level 15 the text centre is computed from the large panel's top of 106.
                textY = 106 + 7 + GameState.dialogSize / 2 - 5;
            }
            if (GameState.iconPart != -1 && GameState.iconFrame != -1) {
                // Part 23 icons take the variant from spriteVariant, and the variant is reset to 0
                // after drawing.
                if (GameState.iconPart == 23) {
                    GameState.helperSprite.variant = GameState.spriteVariant;
                }
                GameScreen.drawSpriteFrame(GameState.iconPart, GameState.iconFrame, 0, textX, textY - 18);
                GameState.helperSprite.variant = 0;
                // The text moves down by a quarter of dialogSize to clear the icon.
                textY += GameState.dialogSize / 4;
            }

            if (GameState.textId == 141 && GameState.level == 15) {
                // Text 141 on level 15 is drawn 42 pixels lower than other texts.
                GameState.font.drawText(GameState.graphics, GameState.dialogText, textX, textY + 42, textAnchor);
            } else {
                GameState.font.drawText(GameState.graphics, GameState.dialogText, textX, textY, textAnchor);
            }
            if (GameState.dialogType == 1) {
                // Input is ignored while pause screens 35 or 36 are shown, but the dialog is still
                // drawn.
                if (GameState.screen != 35 && GameState.screen != 36) {
                    if (GameState.keys[1] < 0) {
                        GameState.dialogCursor = ((GameState.dialogCursor == 0) ? (GameState.optionCount - 1) : (GameState.dialogCursor - 1));
                    } else if (GameState.keys[2] < 0) {
                        GameState.dialogCursor = ((GameState.dialogCursor == GameState.optionCount - 1) ? 0 : (GameState.dialogCursor + 1));
                    } else if (GameState.keys[5] < 0) {
                        // On level 15 the step is forced to 0 after starting the close, so the
                        // step code at the end of this call closes the dialog at once. Row 0 of
                        // text 141 starts level 0 at quest step 1 and saves; row 1 reopens name
                        // entry. For other texts, row 0 reopens name entry and row 1 sets level
                        // 14.
                        startDialogClose();
                        if (GameState.level == 15) {
                            GameState.dialogStep = 0;
                            if (GameState.dialogCursor == 0) {
                                if (GameState.textId == 141) {
                                    GameState.nextLevel = 0;
                                    GameState.questStep = 1;
                                    GameState.checkpointStep = GameState.questStep;
                                    persistGame(true);
                                } else {
                                    // showDialog resets the direction to 0 and the step to 0 on
                                    // level 15, so the close started above does not finish and the
                                    // name entry shows instead.
                                    showDialog(9, 139, 140, 5, none, 1, none, none);
                                }
                            } else if (GameState.dialogCursor == 1) {
                                if (GameState.textId == 141) {
                                    showDialog(9, 139, 140, 5, none, 1, none, none);
                                } else {
                                    GameState.nextLevel = 14;
                                }
                            }
                        }
                    }
                }
                // The marker sits at the box origin (24, 98) plus the offsets computed in
                // showDialog, one line lower per option.
                final int pointerX = 24 + GameState.dialogX;
                final int pointerY = 98 + GameState.dialogY;
                final int lineHeight = GameState.font.metrics[0] & 0xFF;
                if (GameState.level != 15) {
                    GameState.font.drawString(GameState.graphics, ">", pointerX, pointerY + GameState.dialogCursor * lineHeight, 6);
                }
            } else if (GameState.dialogType == 9) {
                boolean nameChanged = false;
                boolean caretChanged = false;
                if (GameState.screen != 35 && GameState.screen != 36) {
                    // Left and right move among optionCount letters (5 from the callers here),
                    // wrapping at both ends.
                    if (GameState.keys[3] < 0) {
                        GameState.dialogCursor = ((GameState.dialogCursor == 0) ? (GameState.optionCount - 1) : (GameState.dialogCursor - 1));
                        caretChanged = true;
                    } else if (GameState.keys[4] < 0) {
                        GameState.dialogCursor = ((GameState.dialogCursor == GameState.optionCount - 1) ? 0 : (GameState.dialogCursor + 1));
                        caretChanged = true;
                    } else if ((GameState.keys[1] == 1 || (GameState.keys[1] > 7 && GameState.keys[1] % 2 == 0))) {
                        if (GameState.nameChars[GameState.dialogCursor] == 'Z') {
                            GameState.nameChars[GameState.dialogCursor] = ' ';
                        } else if (GameState.nameChars[GameState.dialogCursor] == ' ') {
                            GameState.nameChars[GameState.dialogCursor] = 'A';
                        } else {
                            ++GameState.nameChars[GameState.dialogCursor];
                        }
                        nameChanged = true;
                        caretChanged = true;
                    } else if ((GameState.keys[2] == 1 || (GameState.keys[2] > 7 && GameState.keys[2] % 2 == 0))) {
                        if (GameState.nameChars[GameState.dialogCursor] == 'A') {
                            GameState.nameChars[GameState.dialogCursor] = ' ';
                        } else if (GameState.nameChars[GameState.dialogCursor] == ' ') {
                            GameState.nameChars[GameState.dialogCursor] = 'Z';
                        } else {
                            --GameState.nameChars[GameState.dialogCursor];
                        }
                        nameChanged = true;
                        caretChanged = true;
                    } else if (GameState.keys[5] < 0) {
                        // Confirming trims the name, falls back to string 140 when it is empty,
                        // and opens choice dialog 141 with options 142 and 143.
                        GameState.playerName = GameState.nameBuffer.toString().trim();
                        if (GameState.playerName == "" || GameState.playerName.length() == 0) {
                            GameState.playerName = DataReader.getString(140);
                        }
                        showDialog(1, 141, 142, 2, none, 1, none, none);
                    }
                }
                // The buffer is rebuilt from nameChars only after a letter changed.
                if (nameChanged) {
                    GameState.nameBuffer.delete(0, GameState.nameBuffer.length());
                    GameState.nameBuffer.append(GameState.nameChars);
                }
                // The caret sits under the selected letter. Advance widths of the letters before
                // it are summed (a space uses widths[0]) and added to the left edge of the name
                // centred at x 120, so caretX = 120 - nameWidth / 2 + caretOffset.
                if (caretChanged || GameState.caretX <= 0) {
                    // Work out the caret position under the selected letter
                    GameState.font.measure(GameState.nameBuffer.toString());
                    final int nameWidth = Font.textWidth;
                    int caretOffset = 0;
                    for (int charIndex = 0; charIndex <= GameState.dialogCursor; ++charIndex) {
                        final char ch = GameState.nameChars[charIndex];
                        if (ch > ' ') {
                            // charMap maps a character to a frame, and frameRecords holds 6 bytes
                            // per frame: byte 0 is the module whose width is used and byte 1 is
                            // subtracted from it.
                            final int frame = GameState.font.charMap[ch] & 0xFF;
                            final int module = GameState.font.frameRecords[frame * 6] & 0xFF;
                            if (charIndex == GameState.dialogCursor) {
                                GameState.dialogX = (GameState.font.widths[module] & 0xFF) - GameState.font.frameRecords[frame * 6 + 1];
                            } else {
                                caretOffset += (GameState.font.widths[module] & 0xFF) - GameState.font.frameRecords[frame * 6 + 1] + GameState.font.frameRecords[1];
                            }
                        } else if (ch == ' ') {
                            if (charIndex == GameState.dialogCursor) {
                                GameState.dialogX = (GameState.font.widths[0] & 0xFF);
                            } else {
                                caretOffset += (GameState.font.widths[0] & 0xFF) + GameState.font.frameRecords[1] - 1;
                            }
                        }
                    }
                    GameState.caretX = 120 - nameWidth / 2 + caretOffset;
                }
                final int lineHeight = GameState.font.metrics[0] & 0xFF;
                final int nameY = 238 + lineHeight + lineHeight / 2;
                GameState.font.drawString(GameState.graphics, GameState.nameBuffer.toString(), 120, nameY, 3);
                // The caret blinks, shown on 2 of every 4 frames, and is drawn only while the
                // screen is 33.
                if (GameState.frameCounter % 4 < 2 && GameState.screen == 33) {
                    GameScreen.drawSpriteFrame(11, 38, 0, GameState.caretX + 2, nameY + lineHeight / 2 + 0);
                }
            } else if (GameState.dialogType == 2) {
                if (GameState.screen != 35 && GameState.screen != 36 && GameState.keys[5] < 0) {
                    // Type 2 sets nextLevel 4, so the step code below requests the level change
                    // when the close finishes.
                    GameState.nextLevel = 4;
                    startDialogClose();
                }
            } else if (GameState.dialogType == 0) {
                // dialogParam counts the pages left; the ">" blinks on 3 of every 6 frames while
                // more than one page remains.
                if (GameState.dialogParam > 1) {
                    if (GameState.frameCounter % 6 > 2) {
                        GameState.font.drawString(GameState.graphics, ">", 206, 83 + GameState.dialogSize, 20);
                    }
                }
                if (GameState.screen != 35 && GameState.screen != 36 && GameState.keys[5] < 0) {
                    --GameState.dialogParam;
                    // The icon belongs to the first page only, so it is dropped on the first
                    // advance.
                    GameState.iconPart = (GameState.iconFrame = -1);
                    if (GameState.dialogParam == 0) {
                        // In mode 15 the pending event is cleared when the last page is dismissed.
                        if (GameState.mode == 15) {
                            GameState.pendingEvent = -1;
                        }
                        startDialogClose();
                    } else {
                        // Pages are consecutive string ids: a dialog opened with text 40 and param
                        // 3 shows 40, 41 and 42.
                        ++GameState.textId;
                        GameState.dialogText = DataReader.getString(GameState.textId);
                        GameState.dialogText = expandPipes(GameState.dialogText);
                        GameState.dialogText = wrapText(GameState.dialogText, 186);
                        int boxHeight = countLines(GameState.dialogText) * GameState.font.metrics[0];
                        // Later pages add 17 pixels to the line height instead of the 6 in
                        // showDialog, keep the 78 minimum and add no icon space.
                        boxHeight += 12 + 5;
                        if (boxHeight > 78) {
                            GameState.dialogSize = boxHeight;
                        } else {
                            GameState.dialogSize = 78;
                        }
                        // Text 46 asks for a full redraw, which the close below applies through
                        // fullRedraw.
                        if (GameState.textId == 46) {
                            GameState.fullRedraw = 1;
                        }
                    }
                }
            } else if (GameState.dialogType == 4) {
                if (GameState.dialogParam > 1) {
                    if (GameState.frameCounter % 6 > 2) {
                        GameState.font.drawString(GameState.graphics, ">", 203, 199, 20);
                    }
                }
                if (GameState.screen != 35 && GameState.screen != 36 && GameState.keys[5] < 0) {
                    --GameState.dialogParam;
                    // The last type 4 page closes with step 0, so it ends in this call, and script
                    // 42 runs first.
                    if (GameState.dialogParam == 0) {
                        startDialogClose();
                        GameState.dialogStep = 0;
                        GameRoutines.runScript(42, 0);
                    } else {
                        ++GameState.textId;
                        GameState.dialogText = DataReader.getString(GameState.textId);
                        GameState.dialogText = expandPipes(GameState.dialogText);
                        // Type 4 pages after the first wrap at 184 pixels, while showDialog
                        // wrapped the first page at 174.
                        GameState.dialogText = wrapText(GameState.dialogText, 184);
                    }
                }
            } else if (GameState.dialogType == 3) {
                if (GameState.dialogParam > 1) {
                    if (GameState.frameCounter % 6 > 2) {
                        GameState.font.drawString(GameState.graphics, ">", 166, 142 + (GameState.dialogSize >> 1), 20);
                    }
                }
                if (GameState.screen != 35 && GameState.screen != 36 && GameState.keys[5] < 0) {
                    --GameState.dialogParam;
                    // The last portrait page closes the dialog directly with step -1, so the step
                    // code below does not run for it: no quest advance, redraw choice or script 35
                    // follows.
                    if (GameState.dialogParam == 0) {
                        if (GameState.portraitSprite != null) {
                            GameState.portraitSprite.animation = -1;
                        }
                        GameState.dirtyFlags = 127;
                        GameView.setScreen(33);
                        GameState.overlayActive = false;
                        GameState.dialogStep = -1;
                    } else {
                        ++GameState.textId;
                        GameState.dialogText = DataReader.getString(GameState.textId);
                        GameState.dialogText = expandPipes(GameState.dialogText);
                        GameState.dialogText = wrapText(GameState.dialogText, 163);
                        int boxHeight = countLines(GameState.dialogText) * GameState.font.metrics[0];
                        boxHeight += 5;
                        if (boxHeight > 78) {
                            GameState.dialogSize = boxHeight;
                        } else {
                            GameState.dialogSize = 78;
                        }
                    }
                }
            }
        }
        // The step counts down only while the dialog is opening and above 0, or while closing and
        // at 0 or above; an open dialog rests at step 0. Counting pauses while screens 35 or 36
        // are shown.
        if ((GameState.dialogDirection == 0 && GameState.dialogStep > 0) || (GameState.dialogDirection == 1 && GameState.dialogStep >= 0)) {
            if (GameState.screen != 35 && GameState.screen != 36) {
                --GameState.dialogStep;
            }
            // The level change is requested when a closing dialog of any type but 0 finishes with
            // nextLevel set.
            if (GameState.dialogDirection == 1 && GameState.dialogStep < 0 && GameState.dialogType != 0 && GameState.nextLevel != -1) {
                GameState.levelChangeRequested = true;
            }
            if (GameState.dialogStep < 0) {
                // The marker was negated by setCameraTarget while the dialog was up, and becomes
                // visible again here.
                if (GameState.cameraMode < 0) {
                    GameState.cameraMode = -GameState.cameraMode;
                }
                GameState.dialogHighlight = -1;
                // A pending quest advance is applied only once the dialog has fully closed, and
                // the checkpoint follows it only when saveCheckpoint was set.
                if (GameState.questAdvancePending) {
                    ++GameState.questStep;
                    GameState.questAdvancePending = false;
                    if (GameState.saveCheckpoint) {
                        GameState.checkpointStep = GameState.questStep;
                        GameState.saveCheckpoint = false;
                    }
                }
                // A pending full redraw takes priority; otherwise bits 0, 1 and 3 are set.
                if (GameState.fullRedraw > -1) {
                    GameState.dirtyFlags = 127;
                    GameState.fullRedraw = -1;
                } else {
                    GameState.dirtyFlags |= 11;
                }
                GameView.setScreen(33);
                GameState.overlayActive = false;
                // Script 35 runs after every dialog that closes through this path.
                GameRoutines.runScript(35, 0);
            }
        }
    }

    /**
     * Filled panel with a 1-pixel outline and a 2-pixel shadow on the bottom and right. Edge lines
     * stop 2–3 pixels short so the corner images from part 11 (frames 4–7) fill the corners.
     * withStripe adds a 15-pixel side stripe.
     */
    static final void drawPanel(final int x, final int y, final int width, final int height, final int color, final boolean withStripe) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(x, y, width, height);
        if (withStripe) {
            GameState.graphics.setColor(9494728);
            GameState.graphics.fillRect(x, y, 15, height);
        }
        GameState.graphics.setColor(5263464);
        // The top edge is drawn at y - 1, above the fill, and the left edge at x - 1; the bottom
        // and right edges get a second line for the shadow.
        GameState.graphics.drawLine(x + 2, y - 1, x + width - 3, y - 1);
        GameState.graphics.drawLine(x + 2, y + height, x + width, y + height);
        GameState.graphics.drawLine(x + 3, y + height + 1, x + width - 1, y + height + 1);
        GameState.graphics.drawLine(x - 1, y + 2, x - 1, y + height - 3);
        GameState.graphics.drawLine(x + width, y + 2, x + width, y + height - 1);
        GameState.graphics.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 1);
        // The corner frames are drawn last, over the ends of the edge lines; the right and bottom
        // ones sit at x + width - 1 and y + height - 1.
        GameScreen.drawSpriteFrame(11, 4, 0, x, y);
        GameScreen.drawSpriteFrame(11, 5, 0, x + width - 1, y);
        GameScreen.drawSpriteFrame(11, 6, 0, x, y + height - 1);
        GameScreen.drawSpriteFrame(11, 7, 0, x + width - 1, y + height - 1);
    }

    /**
     * Frame with a notch notchWidth wide and notchHeight tall cut from the top-left; part 49 frame
     * number style is drawn there. Style 3 doubles the right and bottom edges.
     */
    static final void drawFrame(final int x, final int y, final int width, final int height, final int notchWidth, final int notchHeight, final int style) {
        GameState.graphics.setColor(9494728);
        // Together the three fills cover the frame except the notch rectangle at its top-left
        // corner.
        GameState.graphics.fillRect(x + notchWidth, y, width - notchWidth, notchHeight);
        GameState.graphics.fillRect(x + notchWidth, y + notchHeight, width - notchWidth, height - notchHeight);
        GameState.graphics.fillRect(x, y + notchHeight, width, height - notchHeight);
        GameState.graphics.setColor(5263464);
        // The top edge starts after the notch and the left edge starts below it, so the notch has
        // no outline of its own.
        GameState.graphics.drawLine(x + notchWidth, y, x + width, y);
        GameState.graphics.drawLine(x, y + notchHeight, x, y + height);
        GameState.graphics.drawLine(x + width, y, x + width, y + height);
        GameState.graphics.drawLine(x, y + height, x + width, y + height);
        // Style 3 adds a second line just inside the bottom and right edges.
        if (style == 3) {
            GameState.graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
            GameState.graphics.drawLine(x + width - 1, y, x + width - 1, y + height);
        }
        GameScreen.drawSpriteFrame(49, style, 0, x, y);
    }

    /**
     * Shows text textId as a type 8 bubble anchored to the player (param -1), only when no timed
     * message is running and bubbles are not suppressed. drawBubble keeps such a bubble up while
     * its tile rule holds.
     */
    static final void showBubble(final int textId) {
        if (GameState.dialogTimer == -1 && !GameState.dialogSuppressed) {
            setDialogState(8, textId, -1);
        }
    }

    /**
     * Shows string textId as a bubble centred on x, y for timer frames. A running message blocks
     * it unless the text is 286 or the level is 13, and suppression blocks it always.
     */
    static final void showMessageAt(final int textId, final int x, final int y, final int timer) {
        if ((GameState.dialogTimer != -1 && textId != 286 && GameState.level != 13) || GameState.dialogSuppressed) {
            return;
        }
        // The timer is cleared first so setDialogState's own guard lets the call through; the
        // caller's timer replaces setDialogState's 5 afterwards.
        GameState.dialogTimer = -1;
        setDialogState(8, textId, 0);
        // For bubbles dialogSize is the box width, so this centres the 20-pixel-tall box on x, y.
        GameState.dialogX = x - GameState.dialogSize / 2;
        GameState.dialogY = y - 10;
        GameState.dialogTimer = timer;
    }

    /**
     * Shows a literal string rather than a text id. textId -2 makes setDialogState measure the
     * text set here without replacing it.
     */
    static final void showTextAt(final String text, final int x, final int y, final int timer) {
        if ((GameState.dialogTimer != -1 && GameState.level != 13) || GameState.dialogSuppressed) {
            return;
        }
        GameState.dialogText = text;
        setDialogState(8, -2, 0);
        GameState.dialogX = x - GameState.dialogSize / 2;
        GameState.dialogY = y - 10;
        GameState.dialogTimer = timer;
    }

    static final void showMessageAtAlt(final int textId, final int x, final int y, final int timer) {
        if ((GameState.dialogTimer != -1 && textId != 286 && GameState.level != 13) || GameState.dialogSuppressed) {
            return;
        }
        // Setting bubbleIcon before setDialogState adds 30 pixels to the width and makes
        // drawBubble draw the part 61 icon.
        GameState.bubbleIcon = true;
        GameState.dialogTimer = -1;
        setDialogState(8, textId, 0);
        GameState.dialogX = x - GameState.dialogSize / 2;
        GameState.dialogY = y - 10;
        GameState.dialogTimer = timer;
    }

    /**
     * Sets up a speech bubble of type 5 (cursor or player), 7 (object slot param), 8 (message) or
     * a dog bubble, with dialogStep -1 so updateDialog draws no panel. Text 167 and level 13
     * bypass the running-timer guard. The timer set here is the number of drawBubble calls before
     * the bubble ends.
     */
    static final void setDialogState(final int type, final int textId, final int param) {
        if ((GameState.dialogTimer != -1 && GameState.level != 13 && textId != 167) || GameState.dialogSuppressed) {
            return;
        }
        GameState.dialogStep = -1;
        GameState.dialogType = type;
        GameState.textId = textId;
        GameState.dialogParam = param;
        // textId -1 shows the player name with "!", and -2 keeps dialogText as the caller set it.
        if (textId > -1) {
            GameState.dialogText = DataReader.getString(textId);
        } else if (textId == -1) {
            String text = GameState.playerName + "!";
            if (GameState.playerName.length() < 5) {
                // Names under five characters are padded with spaces, so "Rex" gives "Rex!"
                // followed by two spaces.
                text += "     ".substring(0, 5 - GameState.playerName.length());
            }
            GameState.dialogText = text;
        }
        GameState.font.measure(GameState.dialogText);
        // The width is the text width plus 10 pixels of margin on each side.
        GameState.dialogSize = Font.textWidth + 10 * 2;
        if (GameState.bubbleIcon) {
            GameState.dialogSize += 30;
        }
        if (GameState.dialogType == 5) {
            if (GameState.mode == 15) {
                // Type 5 follows the cursor in mode 15 and the player's first sprite otherwise,
                // converting 8.8 positions to pixels.
                GameState.dialogX = GameState.cursorSprite.x >> 8;
                GameState.dialogY = GameState.cursorSprite.y >> 8;
            } else {
                GameState.dialogX = GameState.player.sprites[0].x >> 8;
                GameState.dialogY = GameState.player.sprites[0].y >> 8;
            }
            GameState.dialogTimer = 20;
        } else if (GameState.dialogType == 7) {
            final int[] bounds;
            // Type 7 anchors 10 pixels left of the object's right edge and 20 below its top, taken
            // from the bounds of the sprite in slot param.
            GameState.dialogX = (bounds = GameState.objectSprites[param].getBounds())[2] >> 8;
            GameState.dialogX -= 10;
            GameState.dialogY = (bounds[1] >> 8) + 10 * 2;
            GameState.dialogTimer = 20;
        } else if (GameState.dialogType == 8) {
            // Type 8 with param -1 follows the player; other params keep the position the caller
            // sets after this returns.
            if (GameState.dialogParam == -1) {
                GameState.dialogX = GameState.player.sprites[0].x >> 8;
                GameState.dialogY = GameState.player.sprites[0].y >> 8;
            }
            GameState.dialogTimer = 5;
        } else {
            // Remaining types sit near the map dog: param 0 at 80 left and 44 up, param 1 on the
            // side the map dog faces and 54 up, and other params on the dog itself.
            GameState.dialogTimer = 10;
            if (param == 0) {
                GameState.dialogX = (GameState.dogOnMap.sprites[0].x >> 8) - 80;
                GameState.dialogY = (GameState.dogOnMap.sprites[0].y >> 8) - 44;
            } else if (param == 1) {
                // Placed to the map dog's left or right depending on its facing.
                if (GameState.dogOnMap.facing == 2) {
                    GameState.dialogX = (GameState.dogOnMap.sprites[0].x >> 8) - 75;
                } else {
                    GameState.dialogX = (GameState.dogOnMap.sprites[0].x >> 8) + 75 - GameState.dialogSize;
                }
                GameState.dialogY = (GameState.dogOnMap.sprites[0].y >> 8) - 54;
            } else {
                GameState.dialogX = GameState.dog.sprites[0].x >> 8;
                GameState.dialogY = GameState.dog.sprites[0].y >> 8;
            }
        }
    }

    /**
     * Only a type 8 bubble is cleared; other dialog types are left as they are.
     */
    static final void clearMessageBubble() {
        if (GameState.dialogType == 8) {
            GameState.dialogType = -1;
            GameState.dialogTimer = -1;
            GameState.dialogParam = 0;
            GameState.bubbleIcon = false;
        }
    }

    /*
     * Counts down and draws the speech bubble.
     */
    static final void drawBubble() {
        if (GameState.dialogType == 8 || GameState.dialogType == 7) {
            // On levels 0, 1, 2 and 4, types 7 and 8 neither count down nor draw while input is
            // locked.
            if (GameState.inputLocked && (GameState.level == 0 || GameState.level == 1 || GameState.level == 4 || GameState.level == 2)) {
                return;
            }
        }

        // The bubble may outlive its timer. A type 8 hint (param -1) stays while the main actor
        // stands on tile type textId - 172, for example text 177 on tile type 5, and the hint list
        // does not point at textId - 187. In mode 1 it stays while the hint list does point
        // at textId - 187. It is then kept for one more frame at a time.
        if (--GameState.dialogTimer == 0) {
            // A pending full redraw is applied when the timer runs out, whether or not the bubble
            // stays.
            if (GameState.fullRedraw > -1) {
                GameState.dirtyFlags = 127;
                GameState.fullRedraw = -1;
            }

            int tile = 0;
            byte hint = 0;
            if (GameState.player != null) {
                tile = GameRoutines.getTileAt(GameState.player.x, GameState.player.y);
            }
            if (GameState.menuScenes != null) {
                hint = GameState.menuScenes[GameState.roomMenuIndex];
            }
            // Some messages stay up while their condition still holds
            final boolean tileHintHolds = GameState.dialogType == 8 && GameState.dialogParam == -1
                    && (GameState.mode == 0 || GameState.mode == 8)
                    && tile > 2
                    && tile - 3 == GameState.textId - 175
                    && hint != GameState.textId - 187;
            final boolean menuHintHolds = GameState.mode == 1
                    && hint == GameState.textId - 187;
            if (!tileHintHolds && !menuHintHolds) {
                final boolean wasType5 = GameState.dialogType == 5;

                GameState.dialogType = -1;
                GameState.dialogTimer = -1;
                GameState.dialogParam = 0;
                GameState.bubbleIcon = false;
                // A type 5 bubble with real text runs script 12 when it ends.
                if (wasType5 && GameState.textId != -1) {
                    GameRoutines.runScript(12, 0);
                }
                return;
            }
            // A timer of 1 makes the next call reach 0 again and re-check the condition, so the
            // bubble stays one frame at a time.
            GameState.dialogTimer = 1;
        }
        // Drawing is clipped to the view when it has a size, otherwise to the map strip.
        if (GameState.viewWidth != 0 && GameState.viewHeight != 0) {
            GameState.graphics.setClip(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
        } else {
            GameState.graphics.setClip(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);
        }
        GameState.font.setPalette(1);
        if (GameState.dialogType == 5 || GameState.dialogType == 7 || GameState.dialogType == 8) {
            // side picks the bubble's placement: 2 puts it above the anchor with the tail on the
            // left, 0 puts it below, and +1 moves the tail to the right. boxOffsetX and boxOffsetY
            // offset the box from the anchor; tailDirection sets which way the tail lines start.
            int boxOffsetX = 0;
            int boxOffsetY = 0;
            int tailBaseEndX = 0;
            int tailX = 0;
            int tailBaseY = 0;
            int tailTipY = 0;
            int tailDirection = 0;
            int side;
            if (GameState.dialogType == 7) {
                final int[] bounds;
                // Type 7 is re-anchored every frame to its object's bounds, as setDialogState
                // placed it, and always goes above.
                GameState.dialogX = (bounds = GameState.objectSprites[GameState.dialogParam].getBounds())[2] >> 8;
                GameState.dialogX -= 10;
                GameState.dialogY = (bounds[1] >> 8) + 10 * 2;
                side = 2;
            } else {
                if (GameState.dialogType == 8 && GameState.dialogParam == -1) {
                    if (GameState.mode == 1) {
                        // In mode 1 a hint follows the cursor, 42 pixels above it.
                        GameState.dialogX = GameState.cursorSprite.x >> 8;
                        GameState.dialogY = (GameState.cursorSprite.y >> 8) - 42;
                    } else {
                        GameState.dialogX = GameState.player.sprites[0].x >> 8;
                        GameState.dialogY = GameState.player.sprites[0].y >> 8;
                    }
                }
                side = 2;
                // In the map strip the box goes below the anchor (side 0) when there is no room
                // above mapViewY, and it is shifted left and its tail moved right when the right
                // edge passes mapViewWidth. For example, dialogY 50 with mapViewY 40 gives 50 - 63
                // = -13, which is below 40, so the box goes below.
                if (GameState.viewWidth == 0 && GameState.viewHeight == 0) {
                    if (GameState.dialogY - 43 - 10 * 2 < GameState.mapViewY) {
                        if (GameState.dialogY + (75 - 54) + 10 * 2 > GameState.mapViewY + GameState.mapViewHeight) {
                            boxOffsetY = Math.abs(GameState.dialogY - (GameState.mapViewHeight - 10 * 2));
                        }
                        side = 0;
                    }
                    if (GameState.dialogX - 5 + GameState.dialogSize > GameState.mapViewWidth) {
                        boxOffsetX = -Math.abs(GameState.dialogX - (GameState.mapViewWidth - GameState.dialogSize));
                        ++side;
                    }
                } else {
                    // In the view, the same tests use viewY and viewWidth, and the box is shifted
                    // left only when the 56-pixel default shift does not keep it inside.
                    if (GameState.dialogY - 43 - 10 * 2 < GameState.viewY) {
                        side = 0;
                    }
                    if (GameState.dialogX - 5 + GameState.dialogSize > GameState.viewWidth) {
                        if (GameState.dialogX - 56 + GameState.dialogSize > GameState.viewX + GameState.viewWidth) {
                            boxOffsetX = -Math.abs(GameState.dialogX - (GameState.viewWidth - GameState.dialogSize));
                        }
                        ++side;
                    }
                }
            }
            // Positioned messages (type 8, param 0) are drawn exactly at dialogX, dialogY with no
            // offset.
            if (GameState.dialogType == 8 && GameState.dialogParam == 0) {
                boxOffsetY = (boxOffsetX = 0);
            } else if (side == 0) {
                // Below: the box starts 21 pixels under the anchor and 5 to its left, with the
                // tail rising 10 pixels above the box's top edge.
                boxOffsetX = -5;
                boxOffsetY = ((boxOffsetY == 0) ? (75 - 54) : boxOffsetY);
                tailX = GameState.dialogX - 5 + 10;
                tailBaseEndX = tailX + 10;
                tailBaseY = GameState.dialogY + boxOffsetY + 1;
                tailTipY = GameState.dialogY + boxOffsetY - 10;
                tailDirection = 1;
            } else if (side == 1) {
                // Below and shifted: the box moves left by 56 pixels or by the computed shift, and
                // the tail sits 10 pixels inside its right end.
                boxOffsetX = ((boxOffsetX == 0) ? -56 : boxOffsetX);
                boxOffsetY = ((boxOffsetY == 0) ? (75 - 54) : boxOffsetY);
                tailX = GameState.dialogX + boxOffsetX + GameState.dialogSize - 10;
                tailBaseEndX = tailX - 10;
                tailBaseY = GameState.dialogY + boxOffsetY + 1;
                tailTipY = GameState.dialogY + boxOffsetY - 10;
                tailDirection = 1;
            } else if (side == 2) {
                // Above: the box starts 43 pixels over the anchor and the tail hangs from its
                // bottom edge, 20 pixels down, pointing 10 pixels further down.
                boxOffsetX = -5;
                boxOffsetY = -43;
                tailX = GameState.dialogX - 5 + 10;
                tailBaseEndX = tailX + 10;
                tailBaseY = GameState.dialogY - 43 + 10 * 2;
                tailTipY = GameState.dialogY - 43 + 10 * 2 + 10;
                tailDirection = -1;
            } else if (side == 3) {
                boxOffsetX = ((boxOffsetX == 0) ? -56 : boxOffsetX);
                boxOffsetY = -43;
                tailX = GameState.dialogX + boxOffsetX + GameState.dialogSize - 10;
                tailBaseEndX = tailX - 10;
                tailBaseY = GameState.dialogY - 43 + 10 * 2;
                tailTipY = GameState.dialogY - 43 + 10 * 2 + 10;
                tailDirection = -1;
            }
            drawPanel(GameState.dialogX + boxOffsetX, GameState.dialogY + boxOffsetY, GameState.dialogSize, 20, 16777215, false);
            // Type 8 never gets a tail, so the tail values matter only for types 5 and 7.
            if (GameState.dialogType != 8) {
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillTriangle(tailX, tailBaseY, tailX, tailTipY, tailBaseEndX, tailBaseY);
                GameState.graphics.setColor(5263464);
                GameState.graphics.drawLine(tailX, tailBaseY - tailDirection, tailX, tailTipY);
                GameState.graphics.drawLine(tailBaseEndX - 1, tailBaseY - tailDirection, tailX, tailTipY);
            }
            // Text is centred in the box and moved 15 pixels right when the icon is shown.
            int textX = GameState.dialogX + boxOffsetX + GameState.dialogSize / 2;
            final int textY = GameState.dialogY + boxOffsetY + 10 - 2;
            if (GameState.bubbleIcon) {
                // The icon frame is frameCounter % 4 >> 1, which shows 0, 0, 1, 1 in turn.
                GameScreen.drawSpriteFrame(61, 0, GameState.frameCounter % 4 >> 1, GameState.dialogX + boxOffsetX + 10 + 15, textY);
                textX += 15;
            }
            GameState.font.drawText(GameState.graphics, GameState.dialogText, textX, textY, 3);
            return;
        }
        // The remaining bubble type (6 from updateDialog) is drawn as a plain 23-pixel box at
        // dialogX, dialogY with part 16 frames at its two top corners.
        GameState.graphics.setColor(16777215);
        GameState.graphics.fillRect(GameState.dialogX, GameState.dialogY, GameState.dialogSize, 20 + 1 + 2);
        GameState.graphics.setColor(5263464);
        GameState.graphics.drawRect(GameState.dialogX, GameState.dialogY, GameState.dialogSize, 20 + 1 + 2 + 1);
        GameState.graphics.drawLine(GameState.dialogX, GameState.dialogY + 20 + 1 + 2, GameState.dialogX + GameState.dialogSize, GameState.dialogY + 20 + 1 + 2);
        GameScreen.drawSpriteFrame(16, 0, 0, GameState.dialogX, GameState.dialogY);
        GameScreen.drawSpriteFrame(16, 1, 0, GameState.dialogX + GameState.dialogSize, GameState.dialogY);
        GameState.font.drawText(GameState.graphics, GameState.dialogText, GameState.dialogX + GameState.dialogSize / 2, GameState.dialogY + 10, 3);
    }

    /**
     * Places the marker sprite. Mode 1 puts it in a screen slot at x = 9 + 28 * n pixels and y
     * 209, mode 2 follows target, mode 3 takes tile n, n2, mode 4 object slot n, and modes 6 and 7
     * take pixel n, n2. Other modes store 0, 0. Positions are kept in 8.8 fixed point.
     */
    static final void setCameraTarget(final int mode, final Actor target, final int n, final int n2, final int animation) {
        if (GameState.markedActor != null) {
            GameState.markedActor = null;
        }
        int markerX = 0;
        int markerY = 0;
        if (mode == 1) {
            markerX = 9 + 28 * n << 8;
            markerY = 209 << 8;
        } else if (mode == 2) {
            GameState.markedActor = target;
            markerX = GameState.markedActor.sprites[0].x - 0;
            markerY = GameState.markedActor.sprites[0].y - 0;
        } else if (mode == 3) {
            // Tile coordinates become 8.8 pixels by << 4 << 8, so tile 3 gives 12288 (48 pixels).
            markerX = n << 4 << 8;
            markerY = n2 << 4 << 8;
        } else if (mode == 4) {
            markerX = n;
            markerY = 0;
        } else if (mode == 6 || mode == 7) {
            markerX = n << 8;
            markerY = n2 << 8;
        }
        GameState.markerX = markerX;
        GameState.markerY = markerY;
        GameState.cameraMode = mode;
        // While a panel dialog is pending or showing (types below 5), the mode is stored negated
        // so drawCamera skips it; updateDialog makes it positive when the dialog closes.
        if ((GameState.dialogTimer > 0 || GameState.dialogType != -1) && GameState.dialogType < 5) {
            GameState.cameraMode = -GameState.cameraMode;
        }
        GameState.cameraSprite.setAnimation(0 + animation);
    }

    /**
     * Mode 0 hides the marker, since drawCamera and updateCamera return for modes at or below 0.
     */
    static final void clearCameraTarget() {
        if (GameState.markedActor != null) {
            GameState.markedActor = null;
        }
        GameState.cameraMode = 0;
    }

    /**
     * pass is the draw pass: modes 1, 6 and 7 draw only in pass 1 (screen space), and the others
     * only in pass 0.
     */
    static final void drawCamera(final int pass, final int x, final int y, final boolean useDraw) {
        if (GameState.cameraMode <= 0) {
            return;
        }
        if (((GameState.cameraMode == 1 || GameState.cameraMode == 6 || GameState.cameraMode == 7) && pass == 0) || (GameState.cameraMode != 1 && GameState.cameraMode != 6 && GameState.cameraMode != 7 && pass == 1)) {
            return;
        }
        // x and y are 8.8 screen positions and are written straight into the sprite.
        GameState.cameraSprite.x = x;
        GameState.cameraSprite.y = y;
        if (GameState.cameraMode == 1) {
            // Mode 1 widens the clip to the whole 240x320 screen so the slot marker is not cut by
            // a view clip.
            GameState.graphics.setClip(0, 0, 240, 320);
        }
        if (useDraw) {
            GameState.cameraSprite.draw(GameState.graphics);
        } else {
            GameState.cameraSprite.paint(GameState.graphics);
        }
        // The animation advances once per drawn frame.
        GameState.cameraSprite.nextFrame();
    }

    static final void updateCamera(final int viewX, final int viewY, final int screenX, final int screenY) {
        if (GameState.cameraMode <= 0) {
            return;
        }
        int drawX = 0;
        int drawY = 0;

        // Mode 2 re-reads the marked actor's position every frame, scales it by 22/16 like the
        // other world-to-screen conversions here, and subtracts 2816 (11 pixels). It is raised a
        // further 5632 (22 pixels) when the marked actor is the one under control in modes 2 to 4.
        // For example, x 25600 (100 pixels) becomes 32384, about 126 pixels.
        if (GameState.cameraMode == 2) {
            int raise = 0;
            if ((GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 4)
                    && GameState.markedActor != GameState.player
                    && GameState.markedActor != GameState.dog && GameState.currentActor == GameState.markedActor) {
                raise = 5632;
            }
            GameState.markerX = GameState.markedActor.x * 22 / 16 - 2816;
            GameState.markerY = GameState.markedActor.y * 22 / 16 - 2816 - raise;
            drawX = GameState.markerX - (screenX << 8) + (viewX << 8);
            drawY = GameState.markerY - (screenY << 8) + (viewY << 8);
        } else if (GameState.cameraMode == 3) {
            drawX = GameState.markerX * 22 / 16 - (screenX << 8) + (viewX << 8);
            drawY = GameState.markerY * 22 / 16 - (screenY << 8) + (viewY << 8);
        } else if (GameState.cameraMode == 4) {
            drawX = GameState.objectX[GameState.markerX] * 22 / 16 - 2816 - (screenX << 8) + (viewX << 8);
            drawY = GameState.objectY[GameState.markerX] * 22 / 16 - 2816 - (screenY << 8) + (viewY << 8);
        }
        // Modes 1, 6 and 7 reach this call with 0, 0, and drawCamera ignores them in pass 0
        // anyway; they are drawn in pass 1.
        drawCamera(0, drawX, drawY, true);
    }

    /**
     * Opens a result screen of type 10 to 13 on screen 34 with the overlay. It starts at step 20,
     * direction 0, so updateResultScreen slides it in. size and timer are kept in dialogSize and
     * dialogTimer, and nextLevel is cleared so nothing follows unless a later step sets it.
     */
    static final void showResultScreen(final int type, final int textId, final int size, final int timer, final int iconFrame, final int param) {
        GameState.dialogType = type;
        GameState.textId = textId;
        GameState.dialogStep = 20;
        GameState.dialogDirection = 0;
        GameState.dialogSize = size;
        GameState.dialogTimer = timer;
        if (GameState.dialogSize <= 2) {
            // For sizes 0..2, timer selects a row of three entries in rewardTable, so timer 2 and
            // size 1 read entry 7; timer also chooses the second line's format when the screen is
            // drawn.
            GameState.iconPart = GameState.rewardTable[timer * 3 + size];
        }
        GameState.iconFrame = iconFrame;
        GameState.dialogParam = param;
        GameState.dialogCursor = 0;
        GameState.nextLevel = -1;
        GameView.setScreen(34);
        GameState.overlayActive = true;

        // If the sound fails the method returns quietly; the screen state is already set.
        try {
            if (type == 11) {
                DataReader.playSound(0, 10, 1, 100, 0);
            } else if (type == 12 || type == 13) {
                DataReader.playSound(0, 9, 1, 100, 0);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Runs one frame of a result screen. It handles the type's keys, steps the slide animation (20
     * down to 0 when opening, 0 up to 20 when closing, -1 once fully shown), draws the curtain,
     * title bar and panels, and adds the content once fully shown. Step 20 while closing ends the
     * screen.
     */
    static final void updateResultScreen() throws Exception {
        int slide = 0;
        int offset = 0;
        int shift = 0;
        if (GameState.screen != 35 && GameState.screen != 36) {
            if (GameState.dialogType == 10) {
                if (GameState.keys[5] < 0) {
                    // Confirming text 244 chains into a second type 10 screen for text 247,
                    // listing three lines starting at string 248.
                    if (GameState.textId == 244) {
                        showResultScreen(10, 247, GameState.raceLevel, 3, 248, 3);
                    } else if (GameState.dialogStep == -1) {
                        DataReader.playSound(0, 8, 1, 100, 0);
                        GameState.dialogStep = 0;
                    }
                }
            } else if (GameState.dialogType == 11) {
                // Up or down toggles the cursor between its two rows; confirm works only while
                // neither is negative.
                if (GameState.keys[1] >= 0 && GameState.keys[2] >= 0) {
                    if (GameState.keys[5] < 0 && GameState.dialogStep == -1) {
                        GameState.attemptScore1 = (GameState.attemptScore2 = (GameState.attemptScore3 = -1));
                        if (GameState.textId == 244) {
                            // Row 0 retries (level 6 after text 244, otherwise the current level)
                            // and row 1 goes to level 4.
                            GameState.nextLevel = ((GameState.dialogCursor == 0) ? 6 : 4);
                        } else {
                            GameState.nextLevel = ((GameState.dialogCursor == 0) ? GameState.level : 4);
                        }
                        GameState.levelChangeRequested = true;
                        GameView.setScreen(33);
                        GameState.overlayActive = false;
                        GameState.dirtyFlags |= 2;
                        GameState.dialogType = -1;
                    }
                } else if (GameState.dialogCursor == 0) {
                    GameState.dialogCursor = 1;
                } else {
                    GameState.dialogCursor = 0;
                }
            } else if (GameState.dialogType == 12) {
                if (GameState.keys[5] < 0 && GameState.dialogStep == -1) {
                    GameState.nextLevel = 4;
                    GameState.levelChangeRequested = true;
                    GameView.setScreen(33);
                    GameState.overlayActive = false;
                }
            } else if (GameState.dialogType == 13) {
                if (GameState.keys[5] < 0 && GameState.dialogStep == -1) {
                    GameState.attemptScore1 = (GameState.attemptScore2 = (GameState.attemptScore3 = -1));
                    if (GameState.textId == 266) {
                        // Passing needs totalScore of at least rewardTable[6 + raceLevel].
                        // raceLevel rises by one per pass and stops at 2.
                        if (GameState.totalScore >= GameState.rewardTable[6 + GameState.raceLevel]) {
                            // Passing the first race level at quest step 52 moves the quest on and
                            // records it as the checkpoint.
                            if (GameState.questStep == 52 && GameState.raceLevel == 0) {
                                ++GameState.questStep;
                                GameState.checkpointStep = GameState.questStep;
                            }
                            // timer 2 makes showResultScreen read rewardTable[6 + size], the same
                            // row as the threshold above, one column further on.
                            showResultScreen(12, 244, GameState.raceLevel + 1, 2, 0, 0);
                            if (GameState.raceLevel < 2) {
                                ++GameState.raceLevel;
                            }
                            GameState.nextLevel = 4;
                        } else {
                            showResultScreen(11, 244, GameState.raceLevel, 2, 0, 1);
                        }
                    } else {
                        // Other texts request the level change at once with the nextLevel that the
                        // drawing code below chose.
                        GameState.levelChangeRequested = true;
                        GameView.setScreen(33);
                        GameState.overlayActive = false;
                    }
                }
            }
            // The animation steps once per call: opening counts down and closing counts up, and
            // keys[5] skips either to its end, -1 for fully shown or 20 for closed.
            if (GameState.dialogStep >= 0) {
                if (GameState.dialogDirection == 0) {
                    --GameState.dialogStep;
                    if (GameState.keys[5] < 0) {
                        GameState.dialogStep = -1;
                        GameState.dialogDirection = 1;
                    }
                } else {
                    ++GameState.dialogStep;
                    if (GameState.keys[5] < 0) {
                        GameState.dialogStep = 20;
                        GameState.dialogDirection = 0;
                    }
                }
                // offset slides the panels 10 pixels per step, and slide, for steps 10 to 20,
                // moves the title bar up 2 pixels per step.
                if (GameState.dialogStep != -1) {
                    offset = GameState.dialogStep;
                }
                if (GameState.dialogStep >= 10) {
                    slide = GameState.dialogStep - 10;
                }
                // The white curtain opens by shift: while type 10 closes or other types open.
                if ((GameState.dialogDirection == 1 && GameState.dialogType == 10) || (GameState.dialogDirection == 0 && GameState.dialogType != 10)) {
                    shift = slide;
                }
            }
        }
        GameState.graphics.setClip(0, 22, 240, 311);
        GameState.graphics.setColor(16777215);
        // The two white rects part from x 120 by shift * 10 pixels each, so shift 10 clears the
        // whole width.
        GameState.graphics.fillRect(0, 22, 120 - shift * 10, 311);
        GameState.graphics.fillRect(120 + shift * 10, 22, 120, 311);
        // Once a level change is requested only the curtain is drawn.
        if (GameState.levelChangeRequested) {
            return;
        }
        // Frame 4 of part 5 is drawn with the level as its variant, then the variant is reset to
        // 0.
        GameState.helperSprite.variant = GameState.level;
        GameScreen.drawSpriteFrame(5, 4, 0, 239, 319);
        GameState.helperSprite.variant = 0;

        GameState.graphics.setColor(5263464);
        GameState.graphics.drawRect(0, 24 + 2 - slide * 2, 239, 20 + 1 + 1);
        GameState.graphics.setColor(16498695);
        GameState.graphics.fillRect(0 + 1, 24 + 2 + 1 - slide * 2, 238, 20 + 1);
        GameState.font.setPalette(1);
        GameState.font.drawString(GameState.graphics, DataReader.getString(GameState.textId), 120, 24 + 4 - slide * 2, 17);

        // The two panels slide in from opposite sides: offset 5 puts them at x 67 and x -33.
        drawPanel(17 + offset * 10, 52 + 6, 209 - 4, 40 + 4, 16314528, false);
        if (GameState.dialogType == 10) {
            drawPanel(17 - offset * 10, 107 + 6, 209 - 4, 164 - 6, 16314528, false);
        } else {
            drawPanel(17 - offset * 10, 107 + 6, 209 - 4, 119 - 6, 16314528, false);
        }
        // Content is drawn only when the screen is fully shown (step -1).
        if (GameState.dialogStep == -1) {
            if (GameState.dialogType == 10 || GameState.dialogParam == 1) {
                String text = DataReader.getString(229);
                GameState.font.drawString(GameState.graphics, text, 24 + 4, 74 + 6, 20);
                // dialogTimer picks the format of the second line: a number with suffix string 14,
                // 262 or 269, or for 3 the string 251 + size.
                switch (GameState.dialogTimer) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        text = GameState.iconPart + " " + DataReader.getString(14);
                        break;
                    case 3:
                        text = DataReader.getString(251 + GameState.dialogSize);
                        break;
                    case 5:
                        text = GameState.iconPart + " " + DataReader.getString(262);
                        break;
                    case 7:
                        text = GameState.iconPart + " " + DataReader.getString(269);
                        break;
                }
                GameState.font.drawString(GameState.graphics, text, 211, 74 + 6, 24);
            }
            if (GameState.dialogType == 10) {
                String text = DataReader.getString(228);
                GameState.font.drawString(GameState.graphics, text, 24 + 4, 57 + 6, 20);
                text = DataReader.getString(230);
                GameState.font.drawString(GameState.graphics, text, 24 + 4, 115, 20);
                text = DataReader.getString(231 + GameState.dialogSize);
                GameState.font.drawString(GameState.graphics, text, 211, 57 + 6, 24);
                // Type 10 lists dialogParam strings starting at iconFrame, each wrapped to 175
                // pixels with a "." bullet, 42 pixels apart.
                for (int i = 0; i < GameState.dialogParam; ++i) {
                    text = DataReader.getString(GameState.iconFrame + i);
                    text = wrapText(text, 175);
                    GameState.font.drawString(GameState.graphics, ".", 24 + 4, 130 + i * 42, 20);
                    GameState.font.drawString(GameState.graphics, text, 24 + 4 + 7, 130 + i * 42, 20);
                }
            } else {
                if (GameState.dialogType == 11) {
                    String text = DataReader.getString(234);
                    int titleOffsetY = 0;
                    if (GameState.dialogParam != 1) {
                        titleOffsetY = 6;
                    }
                    GameState.font.drawString(GameState.graphics, text, 120, 57 + 6 + titleOffsetY, 17);
                    text = DataReader.getString(235);
                    text = wrapText(text, 175);
                    GameState.font.drawString(GameState.graphics, text, 120, 109 + 6, 17);
                    // The highlight moves 24 pixels per cursor row, behind the two choice strings
                    // 236 and 237.
                    drawPanel(79, 167 + 6 + GameState.dialogCursor * 24, 75 + 7, 24 - 3, 16498695, false);
                    text = DataReader.getString(236);
                    GameState.font.drawString(GameState.graphics, text, 120, 169 + 6, 17);
                    text = DataReader.getString(237);
                    GameState.font.drawString(GameState.graphics, text, 120, 193 + 6, 17);
                    return;
                }
                if (GameState.dialogType == 12) {
                    String text = DataReader.getString(238);
                    GameState.font.drawString(GameState.graphics, text, 120, 66 + 6, 17);
                    int labelY = 136;
                    // Sizes above 2 move the label down and show no extra text.
                    if (GameState.dialogSize > 2) {
                        labelY = 156;
                    }
                    text = DataReader.getString(239);
                    GameState.font.drawString(GameState.graphics, text, 120, labelY, 17);
                    if (GameState.dialogSize <= 2) {
                        text = DataReader.getString(240);
                        text = text + "\n\n" + DataReader.getString(231 + GameState.dialogSize);
                        text = wrapText(text, 195);
                        GameState.font.drawText(GameState.graphics, text, 120, 156, 17);
                        return;
                    }

                } else if (GameState.dialogType == 13) {
                    String text = DataReader.getString(242);
                    GameState.font.drawString(GameState.graphics, text, 24 + 4, 57 + 6, 20);
                    text = GameState.attemptScore1 + " " + DataReader.getString(14);
                    GameState.font.drawString(GameState.graphics, text, 211, 57 + 6, 24);
                    text = DataReader.getString(243);
                    GameState.font.drawString(GameState.graphics, text, 24 + 4, 74 + 6, 20);
                    text = GameState.totalScore + " " + DataReader.getString(14);
                    GameState.font.drawString(GameState.graphics, text, 211, 74 + 6, 24);
                    text = DataReader.getString(239);
                    // The follow-on level is chosen while drawing, by level: 6 leads to 12, 13 to
                    // 7, 12 to 13 and 7 to 16. A later keys[5] reads it when it requests the level
                    // change.
                    if (GameState.textId == 266) {
                        switch (GameState.level) {
                            case 6: {
                                GameState.nextLevel = 12;
                                text = text + DataReader.getString(254);
                                break;
                            }
                            case 13: {
                                GameState.nextLevel = 7;
                                text = text + DataReader.getString(263);
                                break;
                            }
                            case 12: {
                                GameState.nextLevel = 13;
                                text = text + DataReader.getString(258);
                                break;
                            }
                            case 7: {
                                GameState.nextLevel = 16;
                                text = text + DataReader.getString(266);
                                break;
                            }
                        }
                    } else {
                        // Other texts add two blank lines and string 241 before the follow-on
                        // text.
                        text = text + "\n\n";
                        text = text + DataReader.getString(241);
                        text += "\n\n";
                        switch (GameState.level) {
                            case 6: {
                                GameState.nextLevel = 12;
                                text = text + DataReader.getString(254);
                                break;
                            }
                            case 13: {
                                GameState.nextLevel = 7;
                                text = text + DataReader.getString(263);
                                break;
                            }
                            case 12: {
                                GameState.nextLevel = 13;
                                text = text + DataReader.getString(258);
                                break;
                            }
                            case 7: {
                                GameState.nextLevel = 16;
                                text = text + DataReader.getString(266);
                                break;
                            }
                        }
                    }
                    text = wrapText(text, 195);
                    GameState.font.drawText(GameState.graphics, text, 120, 166, 3);
                }
            }
            return;
        }
        if (GameState.dialogStep == 20) {
            // Closing resets all dialog fields to -1 in one chained assignment and returns to
            // screen 33 with a full redraw. A level change follows only when nextLevel was set.
            GameState.dialogType = (GameState.textId = (GameState.dialogStep = (GameState.dialogDirection = (GameState.dialogTimer = (GameState.iconPart = (GameState.iconFrame = (GameState.dialogParam = -1)))))));
            GameView.setScreen(33);
            GameState.overlayActive = false;
            GameState.dirtyFlags = 127;
            if (GameState.nextLevel == -1) {
                return;
            }
            GameState.levelChangeRequested = true;
        } else if (GameState.dialogStep == 0) {
            GameState.dialogStep = -1;
            GameState.dialogDirection = 1;
        }
    }

    /**
     * Draws the vertical power meter at x 15 with its base at y 206. The fill height is
     * proportional to barValue, and a marker sits at the top of the fill. It is hidden when
     * barValue is -1, on level 16 and while input is locked.
     */
    static final void drawPowerBar() {
        if (GameState.barValue == -1) {
            return;
        } else if (GameState.level == 16) {
            return;
        } else if (GameState.inputLocked) {
            return;
        }
        GameState.graphics.setClip(0, 0, 240, 320);
        GameScreen.drawSpriteFrame(14, 0, 0, 15, 206);
        if (GameState.barFull) {
            GameState.barSprite.setAnimation(3);
        } else {
            GameState.barSprite.setAnimation(2);
        }
        GameState.barSprite.paint(GameState.graphics);
        GameState.barSprite.nextFrame();
        final Font barPart = GameState.parts[14];
        final int barWidth = barPart.widths[0] & 0xFF;
        // The fill height is the part's metrics[0] scaled by barValue / 100: 60 pixels at 50 gives
        // 30.
        final int fillHeight = (barPart.metrics[0] & 0xFF) * GameState.barValue / 100;
        final int fillTop = 206 - fillHeight;
        // The clip limits frame 1, which is drawn with its base at y 206, to the filled height.
        GameState.graphics.setClip(15, fillTop, barWidth, fillHeight);
        if (fillHeight != 0) {
            GameScreen.drawSpriteFrame(14, 1, 0, 15, fillTop + fillHeight);
        }
        GameState.graphics.setClip(0, 0, 240, 320);
        // The clip is restored before drawing frame 4 at the top of the fill.
        GameScreen.drawSpriteFrame(14, 4, 0, 15, fillTop);
    }

    /**
     * Runs the mode 3 power meter: the bar swings between 0 and 100 each tick, and keys[5] at 1
     * uses the current value. keys[6] cancels, hiding the bar with -1.
     */
    static final void updateBarAnimation() throws Exception {
        if (GameState.inputLocked) {
            return;
        } else if (GameState.keys[5] == 1) {
            // The value is kept for the level 9 launch, which also consumes the bar and returns to
            // mode 0.
            if (GameState.barValue == 100) {
                GameState.barFull = true;
            }
            if (GameState.level == 9) {
                GameState.aimAngle = 0;
                GameState.currentActor.launch(GameState.barValue, GameState.aimAngle, 5120);
                GameState.barValue = -1;
                GameView.setMode(0);
                return;
            }
            GameView.setMode(4);
            // Clears bit 7 (0x80) of the sniff sprite's flags.
            GameState.sniffSprite.flags &= 0xFFFFFF7F;
            GameState.sniffX = GameState.currentActor.x;
            // The sniff point is set 20 pixels (5120) above the actor.
            GameState.sniffY = GameState.currentActor.y - 5120;
            GameState.sniffSprite.setAnimation(0);
            return;
        } else if (GameState.keys[6] < 0 && GameState.level != 9) {
            // Cancelling at quest steps 16 or 55 rewinds to 14 or 54 and shows the matching slot
            // marker.
            if (GameState.questStep == 16 && GameState.currentActor.kind == 9) {
                GameState.questStep = 14;
                setCameraTarget(1, null, 2, 0, 0);
                GameState.cameraMode = Math.abs(GameState.cameraMode);
            } else if (GameState.questStep == 55 && GameState.currentActor.kind == 11) {
                GameState.questStep = 54;
                setCameraTarget(1, null, 5, 0, 0);
                GameState.cameraMode = Math.abs(GameState.cameraMode);
            }
            resetActors();
            GameState.barValue = -1;
            return;
        }
        // The step grows with the value: with barSpeed 4 at value 50 the bar moves 8 per tick. It
        // is clamped and reversed at 0 and 100.
        GameState.barValue += GameState.barDirection * (GameState.barSpeed + 8 * GameState.barValue / 100);
        if (GameState.barValue >= 100) {
            GameState.barValue = 100;
            GameState.barDirection *= -1;
            return;
        }
        if (GameState.barValue <= 0) {
            GameState.barValue = 0;
            GameState.barDirection *= -1;
        }
    }

    /**
     * save = true saves and save = false loads the single record 1 of store "Dogz" (205 bytes).
     * Offsets: 0 stat values, 44 stat timers, 88 statTimer, 92 save time (8 bytes), 100–102
     * option bytes, 103 and 143 the 40-byte flag arrays, 183 and 184 quest steps, 186/190/194
     * variants, 198 name (5 bytes), 203 packed levels, 204 runaway level. It returns false on any
     * failure or when nothing is saved.
     */
    static final boolean persistGame(final boolean save) {
        if (save) {
            byte[] record;
            RecordStore store = null;
            try {
                record = new byte[205];
                // The store is created if it does not exist.
                store = RecordStore.openRecordStore("Dogz", true);
                for (int i = 0; i < 11; ++i) {
                    // Eleven stats each store a value and a timer, 4 bytes apiece.
                    DataReader.putInt(record, 0 + i * 4, Actor.statValues[i]);
                    DataReader.putInt(record, 44 + i * 4, Actor.statTimers[i]);
                }
                DataReader.putInt(record, 88, Actor.statTimer);
                // The wall-clock time of the save is stored so that a later load can apply the
                // time that passed.
                DataReader.putLong(record, 92, System.currentTimeMillis());
                record[100] = (byte) GameState.soundVolume;
                record[101] = (byte) (GameState.vibrationOn ? 1 : 0);
                record[102] = (byte) (GameState.offersNew ? 1 : 0);
                for (int j = 0; j < 40; ++j) {
                    record[103 + j] = GameState.trickUnlocked[j];
                    record[143 + j] = GameState.trickProgress[j];
                }
                // checkpointStep and maxStage get one byte each, so only values 0..255 survive;
                // the load masks them back to that range.
                record[183] = (byte) GameState.checkpointStep;
                record[184] = (byte) GameState.maxStage;
                DataReader.putInt(record, 186, GameState.partVariant);
                DataReader.putInt(record, 190, GameState.secondaryVariant);
                DataReader.putInt(record, 194, GameState.spriteVariant);
                // Four 2-bit values packed into one byte
                record[203] = (byte) (GameState.showLevel << 6 | GameState.raceLevel << 4 | GameState.contestLevel << 2 | GameState.agilityLevel);
                // A runaway level is rolled only when careTipShown is set and stat levels 5, 6 and
                // 10 are all -3. A roll of 0 stores 1, 1 stores 4 and anything else stores 2. -1
                // means none.
                if (GameState.careTipShown && Actor.statLevels[6] == -3 && Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
                    final int roll;
                    int place;
                    if ((roll = DataReader.random(0, 3)) == 0) {
                        place = 1;
                    } else if (roll == 1) {
                        place = 4;
                    } else {
                        place = 2;
                    }
                    record[204] = (byte) place;
                } else {
                    record[204] = -1;
                }
                // The name is copied byte by byte for up to five characters and padded with spaces
                // (32), giving a fixed 5-byte field.
                final byte[] bytes = GameState.playerName.getBytes();
                for (int k = 0; k < 5; ++k) {
                    if (k < GameState.playerName.length()) {
                        record[198 + k] = bytes[k];
                    } else {
                        record[198 + k] = 32;
                    }
                }
                // The first save adds the record, which RMS numbers 1 in a new store; later saves
                // overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
                store.closeRecordStore();
                System.gc();
            } catch (Exception ex) {
                System.out.println("Exception during RMS [save] e = " + ex);
                // A failed add or set must not leave the store open.
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        } else {
            try {
                final RecordStore store;
                // An empty store means nothing was saved, so the load returns false without
                // changing any state.
                if ((store = RecordStore.openRecordStore("Dogz", true)).getNumRecords() == 0) {
                    store.closeRecordStore();
                    System.gc();
                    return false;
                }
                final byte[] record = store.getRecord(1);
                store.closeRecordStore();
                System.gc();
                for (int i = 0; i < 11; ++i) {
                    Actor.statValues[i] = DataReader.getInt(record, 0 + i * 4);
                    Actor.statTimers[i] = DataReader.getInt(record, 44 + i * 4);
                    // Each stat's level is recomputed from the loaded value.
                    DogLogic.updateStatLevel(i);
                }
                Actor.statTimer = DataReader.getInt(record, 88);
                final long savedTime = DataReader.getLong(record, 92);
                // Time since the save is replayed through applyElapsedTime. A negative gap, from a
                // clock set back, skips it.
                final long elapsed = System.currentTimeMillis() - savedTime;
                GameState.soundVolume = record[100];
                GameState.vibrationOn = (record[101] != 0);
                GameState.offersNew = (record[102] != 0);
                for (int j = 0; j < 40; ++j) {
                    GameState.trickUnlocked[j] = record[103 + j];
                    GameState.trickProgress[j] = record[143 + j];
                }
                GameState.checkpointStep = (record[183] & 0xFF);
                // Play resumes at the saved checkpoint, not at the exact step reached before.
                GameState.questStep = GameState.checkpointStep;
                GameState.maxStage = record[184] & 0xFF;

                GameState.partVariant = DataReader.getInt(record, 186);
                GameState.secondaryVariant = DataReader.getInt(record, 190);
                GameState.spriteVariant = DataReader.getInt(record, 194);
                // Each level must be 0..3 when saved. showLevel 1, raceLevel 2, contestLevel 0 and
                // agilityLevel 3 pack to 64 + 32 + 0 + 3 = 99.
                GameState.showLevel = (record[203] >> 6 & 0x3);
                GameState.raceLevel = (record[203] >> 4 & 0x3);
                GameState.contestLevel = (record[203] >> 2 & 0x3);
                GameState.agilityLevel = (record[203] & 0x3);
                // A stored -1 leaves careTipShown as it was; it is never cleared here.
                if ((GameState.runawayLevel = record[204]) != -1) {
                    GameState.careTipShown = true;
                }
                // The name is rebuilt from its five bytes and trimmed, removing the padding.
                GameState.playerName = "";
                for (int k = 0; k < 5; ++k) {
                    GameState.playerName += (char) record[198 + k];
                }
                GameState.playerName = GameState.playerName.trim();
                if (elapsed < 0L) {
                    return true;
                }
                // Elapsed time is applied last, after every loaded field is in place.
                DogLogic.applyElapsedTime(elapsed);
            } catch (Exception ex) {
                System.out.println("Exception during RMS [load] e = " + ex);
                return false;
            }
        }
        System.gc();
        return true;
    }

    /**
     * Steers the trail while the main actor is in state 9. keys[6] cancels and resets quest steps
     * up to 24 back to 23. A negative keys[5], or its first frame, wiggles the trail. Otherwise the
     * dog is sent to the trail tip's tile every 6 ticks.
     */
    static final void updateSlide() throws Exception {
        if (GameState.inputLocked) {
            return;
        } else if (GameState.player.action != 9) {
            return;
        }
        boolean acted = false;
        final int direction = GameView.getKeyDirection();
        if (GameState.keys[6] < 0) {
            if (GameState.questStep <= 24) {
                GameState.questStep = 23;
                clearCameraTarget();
                setCameraTarget(1, null, 3, 0, 0);
                GameState.cameraMode = Math.abs(GameState.cameraMode);
            }
            setFollowCursor(0);
            resetActors();
            return;
        } else if (GameState.keys[5] == 1 || GameState.keys[5] < 0) {
            // Wiggle the trail from side to side
            int bend = GameState.trailWiggle ? 21 : -21;
            for (int i = 0; i != 11; ++i) {
                final int pointX = GameState.trailX[i];
                final int pointY = GameState.trailY[i];
                final int deltaX = GameState.trailX[i + 1] - pointX;
                final int deltaY = GameState.trailY[i + 1] - pointY;
                int scaledX = deltaX << 8;
                int scaledY = deltaY << 8;
                // Components of at most 2 units (1/128 pixel) count as 0, so tiny offsets do not
                // turn atan2's angle.
                if (Math.abs(scaledX) <= 512) {
                    scaledX = 0;
                }
                if (Math.abs(scaledY) <= 512) {
                    scaledY = 0;
                }
                // The added bend follows a sine along the trail, one eighth of a turn per point,
                // since angles run 0..255 per full turn.
                final int bendAngle = bend * DataReader.sin(i * 32 & 0xFF) >> 8;
                final int segmentAngle = DataReader.atan2(scaledX, -scaledY) & 0xFF;
                final int newAngle = (segmentAngle + bendAngle) & 0xFF;
                GameState.trailX[i + 1] = pointX + DataReader.cos(newAngle) * 5;
                GameState.trailY[i + 1] = pointY + DataReader.sin(newAngle) * 5 * -1;
            }
            GameState.trailWiggle = !GameState.trailWiggle;

            // The bent trail is re-spaced from point 0 outward.
            updateTrail(0, 11, 1);
        } else {
            // With no wiggle, the dog is sent toward the tip every 6 ticks, and moving resets the
            // count to 5.
            --GameState.dogCallTimer;
            if (GameState.dogCallTimer < 0) {
                GameState.dogCallTimer = 5;
                final int tipTileX = GameState.trailX[11] >> 8 >> 4;
                final int tipTileY = GameState.trailY[11] >> 8 >> 4;
                // The request needs the tip's tile inside the map, free in blocked, and not
                // one of the two goal tiles.
                if (tipTileX >= 0 && tipTileX < GameState.mapWidth
                        && tipTileY >= 0 && tipTileY < GameState.mapHeight
                        && GameState.blocked[tipTileY * GameState.mapWidth + tipTileX] == 0
                        && ((Actor.goalX != tipTileX) || (Actor.goalY != tipTileY))
                        && ((Actor.pendingX != tipTileX) || (Actor.pendingY != tipTileY))) {
                    DogLogic.tryMoveTo(tipTileX, tipTileY, 75, 51, false);
                }
            }
        }
        if (direction != -1) {
            GameState.player.move(direction, true);
            GameState.dogCallTimer = 5;
            acted = true;
        }
        if (acted) {
            if (GameState.statusIcon.animation != -1) {
                GameState.statusIcon.animation = -1;
                GameState.idleTimer = 60;
            }
        } else if (--GameState.idleTimer < 0) {
            GameState.statusIcon.setAnimation(9);
        }
    }

    static final void updateTug() {
        // Stat 6 gains on the first held frame and then every 6th, but only while the map dog is
        // in state 121.
        final boolean gainsStat = GameState.dogOnMap.action == 121 && (GameState.keys[5] == 1 || GameState.keys[5] % 6 == 0);
        if (GameState.keys[5] > 0) {
            // Held force accelerates: speed rises by 6 each tick, so from rest the force goes 0,
            // 6, 18, 36 and so on.
            GameState.tugForce += GameState.tugSpeed;
            GameState.tugSpeed += 6;
            if (gainsStat) {
                DogLogic.adjustStat(6, 30);
            }
        } else if (GameState.keys[5] < 0 && -GameState.keys[5] < 5) {
            GameState.tugForce += GameState.tugSpeed * 2;
            GameState.tugSpeed += 6;
        }
        // Reaching 1000 ends the tug: the view goes to mode 6 following the map dog, the dog is
        // sent to state 77, and script 34 runs.
        if (GameState.tugForce > 1000) {
            GameState.tugForce = 1000;
            GameState.dogCallTimer = 100;
            GameState.secondaryActor.layer = 0;
            GameView.setMode(6);
            GameView.setFollowTarget(GameState.dogOnMap, 0, 0);
            GameView.beginFadeIn();
            GameState.dogOnMap.action = 0;
            Actor.stateLocked = true;
            DogLogic.setAnimation(0);
            DogLogic.requestState(77);
            GameRoutines.runScript(34, 1);
        }
    }

    /**
     * Stores the follower type that the trail code reads: 0 ends following, 1 is the rope of mode
     * 7 and 5 the pointer of mode 12.
     */
    static final void setFollowCursor(final int mode) {
        GameState.followerType = mode;
    }

    /**
     * Sets the actor the trail starts from and its target; updateTrailHead reads the source every
     * frame.
     */
    static final void setTargets(final Actor source, final Actor target) {
        GameState.trailSource = source;
        GameState.trailTarget = target;
    }

    /**
     * Stacks the first pointCount points on the source, 5 pixels apart going up.
     */
    static final void initTrail(final int pointCount) {
        final int sourceX = GameState.trailSource.x;
        final int sourceY = GameState.trailSource.y;
        for (int i = 0; i < pointCount; ++i) {
            GameState.trailX[i] = sourceX;
            // Point i is 5 * i pixels above the source, so point 3 sits 15 pixels up.
            GameState.trailY[i] = sourceY - (i * 5 << 8);
        }
    }

    /**
     * Reverses the order of the 12 points, so the old tip becomes point 0.
     */
    static final void reverseTrail() {
        final int[] reversedX = new int[12];
        final int[] reversedY = new int[12];
        for (int i = 0; i < 12; ++i) {
            reversedX[11 - i] = GameState.trailX[i];
            reversedY[11 - i] = GameState.trailY[i];
        }
        for (int j = 0; j < 12; ++j) {
            GameState.trailX[j] = reversedX[j];
            GameState.trailY[j] = reversedY[j];
        }
    }

    /**
     * Reports whether the trail tip, point 11, is on the goal tile or the pending goal tile.
     */
    static final boolean isOnGoalTile() {
        final int tipTileX = GameState.trailX[11] >> 8 >> 4;
        final int tipTileY = GameState.trailY[11] >> 8 >> 4;
        if ((tipTileX == Actor.goalX && tipTileY == Actor.goalY) || (tipTileX == Actor.pendingX && tipTileY == Actor.pendingY)) {
            return true;
        }
        return false;
    }

    /*
     * Moves the head of the trail in front of its source actor.
     */
    static final void updateTrailHead() throws Exception {
        if (GameState.trailSource == null) {
            return;
        }

        final int facing = GameState.trailSource.facing;

        // actorOffsets holds two entries per facing, so facing 2 reads entries 4 and 5; the dog
        // adds its own offsets from dogOffsets.
        int headX = GameState.trailSource.x + (GameState.actorOffsets[(facing << 1) + 0] << 8);
        int headY = GameState.trailSource.y + (GameState.actorOffsets[(facing << 1) + 1] << 8);

        if (GameState.dog != null && GameState.trailSource == GameState.dog) {
            headX += (GameState.dogOffsets[(facing << 1) + 0] << 8);
            headY += (GameState.dogOffsets[(facing << 1) + 1] << 8);
        }

        // The trail is re-spaced only when the head actually moved.
        if (GameState.trailX[0] != headX || GameState.trailY[0] != headY) {
            GameState.trailX[0] = headX;
            GameState.trailY[0] = headY;

            updateTrail(0, 11, 1);
        }
    }

    /*
     * Pulls each trail point to a fixed distance from the previous one.
     */
    static final void updateTrail(int i, final int end, int step) throws Exception {
        // Steps from i toward end by step, placing each next point at a fixed distance along the
        // line from the current one. end - i must be a multiple of step, or the loop never meets
        // end.
        while (i != end) {
            final int pointX = GameState.trailX[i];
            final int pointY = GameState.trailY[i];

            final int deltaX = GameState.trailX[i + step] - pointX;
            final int deltaY = GameState.trailY[i + step] - pointY;
            int scaledX = deltaX << 8;
            int scaledY = deltaY << 8;
            if (Math.abs(scaledX) <= 512) {
                scaledX = 0;
            }
            if (Math.abs(scaledY) <= 512) {
                scaledY = 0;
            }
            // atan2 is given (dx, -dy) because screen y grows downward; the next point is placed 5
            // units along that angle, the spacing initTrail uses.
            final int angle = DataReader.atan2(scaledX, -scaledY) & 0xFF;
            GameState.trailX[i + step] = pointX + DataReader.cos(angle) * 5;
            GameState.trailY[i + step] = pointY + DataReader.sin(angle) * 5 * -1;

            i += step;
        }
    }

    /*
     * Draws the trail line and marks the solid tiles it crosses.
     */
    static final void drawTrail(final int pointCount, final int viewX, final int viewY, final int screenX, final int screenY) {
        final int scrollTileX = GameState.cameraX >> 8 >> 4;
        final int scrollTileY = GameState.cameraY >> 8 >> 4;
        final int width = GameState.mapWidth;
        final byte[] marked = GameState.visibleTiles;
        final byte[] solid = GameState.frontTiles;

        GameState.graphics.setColor(5263464);
        // Draws the pointCount - 1 segments after removing the 22/16 scale from the scroll and
        // applying it again to screen coordinates. Solid tiles under points 0..pointCount-2 are
        // marked in a 12x13 window relative to the view.
        for (int i = 0; i < pointCount - 1; ++i) {
            // The screen offsets are scaled by 16/22 into world units, and the line ends are
            // scaled back by 22/16, which keeps the trail aligned with the other 22/16-scaled
            // drawing.
            final int startX = GameState.trailX[i] - (screenX * 16 / 22 << 8) + (viewX * 16 / 22 << 8);
            final int startY = GameState.trailY[i] - (screenY * 16 / 22 << 8) + (viewY * 16 / 22 << 8);

            final int endX = GameState.trailX[i + 1] - (screenX * 16 / 22 << 8) + (viewX * 16 / 22 << 8);
            final int endY = GameState.trailY[i + 1] - (screenY * 16 / 22 << 8) + (viewY * 16 / 22 << 8);

            GameState.graphics.drawLine((startX >> 8) * 22 / 16, (startY >> 8) * 22 / 16, (endX >> 8) * 22 / 16, (endY >> 8) * 22 / 16);

            final int tileX = GameState.trailX[i] >> 8 >> 4;
            final int tileY = GameState.trailY[i] >> 8 >> 4;

            // Solid tiles are looked up in frontTiles by x + y * mapWidth, and the check is
            // skipped when frontTiles is null.
            if (tileX >= 0 && tileX < GameState.mapWidth && tileY >= 0 && tileY < GameState.mapHeight
                    && (solid != null && solid[tileX + tileY * width] != 0)) {
                final int windowX = tileX - scrollTileX;
                final int windowY = tileY - scrollTileY;
                if (windowX >= 0 && windowX < 12 && windowY >= 0 && windowY < 13) {
                    marked[windowX + windowY * 12] = 1;
                }
            }
        }
    }

    /*
     * Draws the line from the map dog to the leash anchor and the small arrow at the anchor.
     */
    static final void drawArrow(final int offX, final int offY, final int startX, final int startY) throws Exception {
        final Sprite sprite;
        final Font sheet = (sprite = GameState.dogOnMap.sprites[1]).sheet;
        // The hand position comes from the first offset point of the sprite's current frame,
        // mirrored when bit 0 of its flags is set.
        final int frame = sheet.frameIndex(sprite.animation, sprite.frame);
        int handOffsetX = sheet.frameOffsetX(frame, 0);
        final int handOffsetY = sheet.frameOffsetY(frame, 0);
        final int mirrored;
        if ((mirrored = (((sprite.flags & 0x1) != 0x0) ? 1 : 0)) != 0) {
            handOffsetX *= -1;
        }
        // Positions are made relative to the view and scaled by 22/16, staying in 8.8 fixed point.
        final int anchorX = (GameState.leashAnchor.x - (startX << 8) + (offX << 8)) * 22 / 16;
        final int anchorY = (GameState.leashAnchor.y - (startY << 8) + (offY << 8)) * 22 / 16;
        final int handX = (GameState.dogOnMap.x - (startX << 8) + (offX << 8)) * 22 / 16 + (handOffsetX << 8);
        final int handY = (GameState.dogOnMap.y - (startY << 8) + (offY << 8)) * 22 / 16 + (handOffsetY << 8);
        // The slack point sits 18 pixels (4608) beside the hand, on the side it faces, and 3
        // pixels below it.
        final int slackX = handX + 4608 * (mirrored != 0 ? -1 : 1);
        int slackY = handY + 768;
        if (GameState.arrowTimer >= 0) {
            // While the timer runs, the slack point bounces: the angle cycles every 8 ticks and
            // the amplitude is timer >> 3, so starting from 15 it is 1 and then 0.
            final int bounceAngle = (GameState.arrowTimer & 0x7) << 5;
            final int amplitude = GameState.arrowTimer >> 3;
            slackY -= DataReader.sin(bounceAngle) * amplitude >> 8;
            --GameState.arrowTimer;
        }
        // Animations from 63 up draw a taut double line straight to the anchor and rearm the
        // bounce at 15.
        if (sprite.animation >= 63) {
            GameState.graphics.setColor(5263464);
            GameState.graphics.drawLine(handX >> 8, handY >> 8, anchorX >> 8, anchorY >> 8);
            GameState.graphics.drawLine(handX >> 8, (handY >> 8) + 1, anchorX >> 8, (anchorY >> 8) + 1);
            GameState.arrowTimer = 15;
        } else {
            GameState.graphics.setColor(5263464);
            GameState.graphics.drawLine(handX >> 8, handY >> 8, slackX >> 8, slackY >> 8);
            GameState.graphics.drawLine(handX >> 8, (handY >> 8) + 1, slackX >> 8, (slackY >> 8) + 1);
            // Otherwise the rope is drawn as an arc from the slack point to the anchor, its width
            // derived from the horizontal span divided by the cosine of the span's angle.
            int spanX = Math.abs(anchorX - slackX);
            final int spanY = Math.abs(anchorY - slackY);
            final int angle = DataReader.atan2(spanX, -spanY) & 0xFF;
            final int cosine;
            if ((cosine = DataReader.cos(angle)) != 0) {
                spanX = (spanX << 8) / cosine;
            }
            final int arcWidth = spanX * 2;
            final int arcHeight = spanY * 3;
            final int arcX = slackX - arcWidth / 2;
            final int arcY = slackY - arcHeight;
            // The 0..255 angle is converted to degrees from a quarter turn back (192), and the
            // sweep is reversed when mirrored.
            final int arcSweep = (angle - 192) * 360 / 256 * (mirrored != 0 ? -1 : 1);
            // clipRect narrows the current clip to the span between slack point and anchor, so
            // only that part of each ellipse shows.
            GameState.graphics.clipRect(((slackX < anchorX) ? slackX : anchorX) >> 8, anchorY >> 8, (spanX >> 8) + 4, (spanY >> 8) + 4);
            GameState.graphics.setColor(5263464);
            // In MIDP, arc angles run counterclockwise from 3 o'clock, so 270 starts the arc at
            // the bottom of its ellipse.
            GameState.graphics.drawArc(arcX >> 8, arcY >> 8, arcWidth >> 8, arcHeight >> 8, 270, arcSweep);
            GameState.graphics.drawArc(arcX >> 8, (arcY >> 8) + 1, arcWidth >> 8, arcHeight >> 8, 270, arcSweep);
        }
        // The clip is restored to the map strip before the hook is drawn.
        GameState.graphics.setClip(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);

        GameState.graphics.setColor(5263464);
        // The hook below the anchor is two segments, mirrored with the facing and doubled one
        // pixel to the right.
        GameState.graphics.drawLine((anchorX >> 8) + 7 * (mirrored != 0 ? -1 : 1), (anchorY >> 8) + 8, (anchorX >> 8) + 9 * (mirrored != 0 ? -1 : 1), (anchorY >> 8) + 15);
        GameState.graphics.drawLine((anchorX >> 8) + 9 * (mirrored != 0 ? -1 : 1), (anchorY >> 8) + 15, (anchorX >> 8) + 10 * (mirrored != 0 ? -1 : 1), (anchorY >> 8) + 23);
        GameState.graphics.drawLine((anchorX >> 8) + 7 * (mirrored != 0 ? -1 : 1) + 1, (anchorY >> 8) + 8, (anchorX >> 8) + 9 * (mirrored != 0 ? -1 : 1) + 1, (anchorY >> 8) + 15);
        GameState.graphics.drawLine((anchorX >> 8) + 9 * (mirrored != 0 ? -1 : 1) + 1, (anchorY >> 8) + 15, (anchorX >> 8) + 10 * (mirrored != 0 ? -1 : 1) + 1, (anchorY >> 8) + 23);
    }

    /*
     * Draws the tug meter: a red or green bar growing from the centre.
     */
    static final void drawTugMeter() {
        // Two 48-pixel rows centred on x 120. The upper row shifts 1 pixel toward the winning side
        // once |tugForce| reaches 300. Each row fills from the centre by |tugForce| * 24 / 1000
        // pixels, so 500 gives 12. Negative force is red and positive is green, mirrored when the
        // map dog faces 2.
        final int mirrored = (GameState.dogOnMap.facing == 2) ? 1 : 0;
        int rowShift;
        if (Math.abs(GameState.tugForce) < 300) {
            rowShift = 0;
        } else if (GameState.tugForce < 0) {
            rowShift = -1;
        } else {
            rowShift = 1;
        }
        if (mirrored != 0) {
            rowShift *= -1;
        }
        GameState.graphics.setColor(5263464);
        GameState.graphics.fillRect(96 + rowShift, 124, 48, 2);
        GameState.graphics.setColor(16777215);
        GameState.graphics.drawLine(95 + rowShift, 123, 144 + rowShift, 123);
        GameState.graphics.drawLine(95 + rowShift, 123, 95 + rowShift, 126);
        GameState.graphics.drawLine(144 + rowShift, 123, 144 + rowShift, 126);
        GameState.graphics.setColor(5263464);
        GameState.graphics.fillRect(96, 126, 48, 2);
        GameState.graphics.setColor(16777215);
        GameState.graphics.drawLine(95, 128, 144, 128);
        GameState.graphics.drawLine(95, 126, 95, 128);
        GameState.graphics.drawLine(144, 126, 144, 128);
        final int fillWidth = Math.abs(GameState.tugForce) * 24 / 1000;
        int fillX;
        if (mirrored != 0) {
            // The fill starts at the centre, x 120, and grows right or left by fillWidth according
            // to the sign and the mirroring.
            fillX = 96 + ((GameState.tugForce > 0) ? (24 - fillWidth) : 24);
        } else {
            fillX = 96 + ((GameState.tugForce > 0) ? 24 : (24 - fillWidth));
        }
        if (GameState.tugForce < 0) {
            // Red is 0xFF0000 and green 0x00FF00.
            GameState.graphics.setColor(16711680);
        } else {
            GameState.graphics.setColor(65280);
        }
        GameState.graphics.fillRect(fillX + rowShift, 124, fillWidth, 2);
        GameState.graphics.fillRect(fillX, 126, fillWidth, 2);
    }

    /**
     * Runs the mode handled here with a pointer. Keys move the pointer unless blocked, and while
     * keys[5] is positive, type 13 objects are kept at the spawnOffsets pattern around a point
     * beside it. Objects that are not on the pattern are removed. When the dog has no slot 1 the
     * stage ends in mode 12.
     */
    static final void updateSpawns() {
        if (GameState.inputLocked) {
            return;
        }
        final int direction;
        if ((direction = GameView.getKeyDirection()) != -1) {
            // The pointer is pushed only when isBlocked reports the way free, with 18 and 8100 as
            // its other arguments.
            if (!GameScreen.isBlocked(direction, 18, 8100)) {
                GameState.pointer.push(direction, false);
            }
        } else {
            // With no direction the pointer stops at once.
            GameState.pointer.velX = 0;
            GameState.pointer.velY = 0;
        }
        if (GameState.keys[5] > 0) {
            // The pattern's origin is 32 pixels (8192) left of and below the pointer.
            final int originX = GameState.pointer.x - 8192;
            final int originY = GameState.pointer.y + 8192;
            final int originTileX = originX >> 8 >> 4;
            final int originTileY = originY >> 8 >> 4;
            for (int i = 0; i < GameState.spawnOffsets.length / 2; ++i) {
                final byte offsetX = GameState.spawnOffsets[(i << 1) + 0];
                final byte offsetY = GameState.spawnOffsets[(i << 1) + 1];
                // Each offset gives a tile centre: tile << 4 << 8 plus 2048 (8 pixels), so tile 3
                // is 14336.
                final int spawnX = (originTileX + offsetX << 4 << 8) + 2048;
                final int spawnY = (originTileY + offsetY << 4 << 8) + 2048;
                // Only free tiles (type 0) get an object.
                if (GameRoutines.getTileAt(spawnX, spawnY) == 0) {
                    int slot;
                    // The loop finds the first of the 16 slots with a type 13 object exactly at
                    // this spot, or ends at 16 when there is none.
                    for (slot = 0; slot < 16 && (GameState.objectTypes[slot] != 13 || GameState.objectX[slot] != spawnX || GameState.objectY[slot] != spawnY); ++slot) {}
                    // An object at this spot showing animations other than 3i or 3i + 1 belongs to
                    // another offset, so it is removed and a new one spawned.
                    if (slot != 16 && GameState.objectSprites[slot].animation != 0 + i * 3 && GameState.objectSprites[slot].animation != 1 + i * 3) {
                        GameState.objectTypes[slot] = 0;
                        GameRoutines.removeFromList(GameState.objectSprites[slot]);
                        slot = 16;
                    }
                    if (slot == 16) {
                        // objectState records which offset, i, the new object belongs to.
                        GameState.objectState[GameRoutines.spawnSprite(30, 0 + i * 3, 13, spawnX, spawnY, 0, 0, 32, 1)] = i;
                    } else {
                        final Sprite sprite = GameState.objectSprites[slot];
                        if (GameRoutines.spritesOverlap(sprite, GameState.dog.sprites[0])) {
                            // An object overlapping the dog decrements the dog's vars[0] on each
                            // tick of the overlap.
                            --GameState.dog.vars[0];
                        }
                        // Animation 3i plays once and then switches to 3i + 1, whose frame time is
                        // held at 0.
                        if (sprite.animation == 0 + i * 3 && sprite.isAnimationDone()) {
                            sprite.setAnimation(1 + i * 3);
                        } else if (sprite.animation == 1 + i * 3) {
                            sprite.frameTime = 0;
                        }
                    }
                }
            }
            // Type 13 objects that are no longer at any offset of the current pattern are removed,
            // so the pattern follows the pointer.
            for (int j = 0; j < 16; ++j) {
                if (GameState.objectTypes[j] == 13) {
                    int offsetIndex;
                    for (offsetIndex = 0; offsetIndex < GameState.spawnOffsets.length / 2; ++offsetIndex) {
                        final byte offsetX = GameState.spawnOffsets[(offsetIndex << 1) + 0];
                        final byte offsetY = GameState.spawnOffsets[(offsetIndex << 1) + 1];
                        if (GameState.objectX[j] == (originTileX + offsetX << 4 << 8) + 2048 && GameState.objectY[j] == (originTileY + offsetY << 4 << 8) + 2048) {
                            break;
                        }
                    }
                    if (offsetIndex == GameState.spawnOffsets.length / 2) {
                        GameState.objectTypes[j] = 0;
                        GameRoutines.removeFromList(GameState.objectSprites[j]);
                    }
                }
            }
        }
        if (GameState.dog.findSlot(1) == -1) {
            GameView.setMode(12);
            GameState.pullActor.playAnimation(0, -1);
            GameState.pickupTarget.playAnimation(0, 0);
            // The next stage starts with the pointer at 168,24 pixels and a trail of 18 points
            // hanging from it.
            GameState.pointer.x = 43008;
            GameState.pointer.y = 6144;
            GameState.pointer.velX = 0;
            GameState.pointer.velY = 0;
            setFollowCursor(5);
            setTargets(GameState.pointer, null);
            initTrail(18);
            GameRoutines.runScript(39, 0);
        }
    }

    /**
     * A negative keys[5] while the dog overlaps the target hands over to the slider stage via
     * state 35 and event 40. Otherwise direction keys move the target.
     */
    static final void updateItemPickup() {
        if (GameState.inputLocked) {
            return;
        }
        final int direction = GameView.getKeyDirection();
        if (GameState.keys[5] < 0 && !GameState.pickupTarget.isBusy()) {
            if (GameRoutines.spritesOverlap(GameState.dog.sprites[0], GameState.pickupTarget.sprites[0])) {
                Actor.timer = -1;
                DogLogic.requestState(35);
                GameView.setMode(-1);
                GameState.sliderActor.facing = 0;
                GameRoutines.runScript(40, 0);
                return;
            }
        } else if (direction != -1) {
            GameState.pickupTarget.move(direction, true);
            // Moving the target resets the dog call countdown to 100.
            GameState.dogCallTimer = 100;
        }
    }

    /**
     * The slider runs within 12 pixels (3 * 1024) either side of the map dog. A sweep counts when
     * it reaches an end it was aimed at, with facing set when it starts from the opposite end; the
     * count stops at 24. After 2 sweeps an object spawns once, guarded by the map dog's
     * vars[0] == -1, and 24 sweeps finish the stage.
     */
    static final void updateSlider() {
        final Actor mapDog = GameState.dogOnMap;
        final Actor slider = GameState.sliderActor;
        final int leftEnd = mapDog.x - 3 * 1024;
        final int rightEnd = mapDog.x + 3 * 1024;
        if (GameState.keys[3] > 0 && !slider.isBusy()) {
            slider.velX = -4096;
            // facing 2 is set only when a leftward sweep starts from the right end, so only such a
            // sweep counts when it reaches the left end.
            if (slider.x == rightEnd) {
                slider.facing = 2;
            } else {
                slider.facing = 0;
            }
        } else if (GameState.keys[4] > 0 && !slider.isBusy()) {
            slider.velX = 4096;
            if (slider.x == leftEnd) {
                slider.facing = 3;
            } else {
                slider.facing = 0;
            }
        }
        // A step that would pass an end snaps the slider to it and stops it there.
        if (slider.x + slider.velX < leftEnd) {
            slider.x = leftEnd;
            slider.velX = 0;
            if (slider.facing == 2) {
                GameState.sliderCount = ((GameState.sliderCount == 24) ? 24 : (GameState.sliderCount + 1));
            }
        }
        if (slider.x + slider.velX > rightEnd) {
            slider.x = rightEnd;
            slider.velX = 0;
            if (GameState.sliderActor.facing == 3) {
                GameState.sliderCount = ((GameState.sliderCount == 24) ? 24 : (GameState.sliderCount + 1));
            }
        }
        // The spawn happens once the count passes 2, and is stored in vars[0] so it is not
        // repeated.
        if (GameState.sliderCount > 2 && mapDog.vars[0] == -1) {
            mapDog.vars[0] = GameRoutines.spawnSprite(31, 0, 14, mapDog.x, mapDog.y, 0, 0, 0, 0);
        }
        if (GameState.sliderCount >= 24) {
            DogLogic.requestState(77);
            Actor.timer = 20;
            GameState.pickupTarget.playAnimation(0, -1);
            GameView.setMode(-1);
            GameView.beginFadeIn();
            // Finishing adds 10000 to stat 4, sends the dog to state 77 and runs script 41.
            DogLogic.adjustStat(4, 10000);
            GameRoutines.runScript(41, 0);
        }
    }

    /**
     * Same pattern as updateItemPickup, handing over to the pull stage via state 31 and event 37.
     */
    static final void updateGate() {
        if (GameState.inputLocked) {
            return;
        }
        final int direction = GameView.getKeyDirection();
        if (GameState.keys[5] < 0 && !GameState.gateTarget.isBusy()) {
            if (GameRoutines.spritesOverlap(GameState.dog.sprites[0], GameState.gateTarget.sprites[0])) {
                Actor.timer = -1;
                DogLogic.requestState(31);
                GameView.setMode(-1);
                GameState.pullActor.facing = 0;
                GameRoutines.runScript(37, 0);
                return;
            }
        } else if (direction != -1) {
            GameState.gateTarget.move(direction, true);
            GameState.dogCallTimer = 100;
        }
    }

    /**
     * Runs the pull stage, the same sweep scheme as updateSlider with its own range. Every second
     * counted sweep drops an item, and 24 sweeps finish the stage in mode 9 with script 38.
     */
    static final void updatePuller() {
        boolean dropItem = false;
        final Actor mapDog = GameState.dogOnMap;
        final Actor puller = GameState.pullActor;
        // The range is 7 pixels on one side and 13 on the other, swapped by the map dog's facing
        // (1792 and 3328 in 8.8).
        final int leftEnd = mapDog.x + ((mapDog.facing == 2) ? -1792 : -3328);
        final int rightEnd = mapDog.x + ((mapDog.facing == 2) ? 3328 : 1792);
        if (GameState.keys[3] > 0 && !puller.isBusy()) {
            puller.velX = -4096;
            if (puller.x == rightEnd) {
                puller.facing = 2;
            } else {
                puller.facing = 0;
            }
        } else if (GameState.keys[4] > 0 && !puller.isBusy()) {
            puller.velX = 4096;
            if (puller.x == leftEnd) {
                puller.facing = 3;
            } else {
                puller.facing = 0;
            }
        }
        if (puller.x + puller.velX < leftEnd) {
            puller.x = leftEnd;
            puller.velX = 0;
            if (puller.facing == 2) {
                GameState.pullCount = ((GameState.pullCount == 24) ? 24 : (GameState.pullCount + 1));
                // An even count after a counted sweep drops an item, so one falls every second
                // sweep.
                dropItem = ((GameState.pullCount & 0x1) == 0x0);
            }
        }
        if (puller.x + puller.velX > rightEnd) {
            puller.x = rightEnd;
            puller.velX = 0;
            if (puller.facing == 3) {
                GameState.pullCount = ((GameState.pullCount == 24) ? 24 : (GameState.pullCount + 1));
                dropItem = ((GameState.pullCount & 0x1) == 0x0);
            }
        }
        if (dropItem) {
            // The item's type is 0 plus a random offset, and its x is random within the range
            // widened by 5 pixels (1280) on each side.
            GameRoutines.spawnSprite(29, 0 + DataReader.random(0, 2), 12, DataReader.random(leftEnd - 1280, rightEnd + 1280), mapDog.y, 0, 0, 0, 0);
        }
        // The count stops at 24, so this branch runs on each call once it is reached.
        if (GameState.pullCount == 24) {
            DogLogic.requestState(77);
            Actor.timer = 20;
            GameState.dog.playAnimation(1, 2);
            GameState.dog.vars[0] = 15;
            GameState.gateTarget.playAnimation(0, -1);
            GameView.setMode(9);
            GameView.beginFadeIn();
            GameRoutines.runScript(38, 0);
        }
    }


    /**
     * Mode 6, entered by home scene 4 and after a won tug: the current actor walks with the keys,
     * and left alone it calls the dog over. When the dog has come, it takes the rope and the tug
     * runs (map dog action 121) until updateTug ends it back in this mode. keys[5] == 1 lays the
     * rope on the ground instead: mode 7 drags it, and the dog chases its tip.
     */
    static final void updateChaseAi() {
        // The tug runs inside the map strip, where input is otherwise locked.
        if (GameState.dogOnMap != null && GameState.dogOnMap.action == 121) {
            updateTug();
            return;
        }
        if (GameState.inputLocked) {
            return;
        }
        // Cancel as in mode 2: control goes back to the player in mode 0.
        if (GameState.keys[6] < 0) {
            resetActors();
            return;
        }
        final Actor actor = GameState.currentActor;
        if (GameState.keys[5] == 1) {
            // updateSlide steers the actor while its state is 9; the rope hangs from it.
            actor.command = 9;
            setFollowCursor(1);
            setTargets(actor, null);
            initTrail(12);
            GameView.setMode(7);
            return;
        }
        // x >> 12 is the 16-pixel tile of an 8.8 position, so the test is true when the dog stands
        // on the actor's tile.
        if (Actor.arrived && GameState.dog.x >> 12 == actor.x >> 12 && GameState.dog.y >> 12 == actor.y >> 12) {
            // The called dog is at the actor: it stops, and the strip opens on the map dog and
            // the actor's map twin 40 pixels in front of it, the reverse of updateTug's ending.
            final Actor twin = GameState.secondaryActor;
            final int side = GameState.dogOnMap.facing == 2 ? -1 : 1;
            GameState.tugForce = 0;
            GameState.tugSpeed = 0;
            // The twin is placed 40 pixels (10240) from the map dog on the side given by its
            // facing, and faces it, since 5 - facing swaps 2 and 3.
            twin.x = GameState.dogOnMap.x + side * 10240;
            twin.facing = 5 - GameState.dogOnMap.facing;
            twin.layer = 1;
            DogLogic.setAnimation(0);
            // The view follows the twin, offset 20 pixels toward the map dog.
            GameView.setFollowTarget(twin, -side * 20, 0);
            GameView.beginTransition();
            GameState.dogOnMap.action = 121;
            return;
        }
        final int direction = GameView.getKeyDirection();
        if (direction != -1) {
            actor.move(direction, true);
            GameState.dogCallTimer = 100;
        } else if (--GameState.dogCallTimer < 0) {
            // 100 idle ticks call the dog to the actor's tile, as in mode 2; setMode and
            // updateTug start the count at 100.
            GameState.dogCallTimer = 100;
            DogLogic.tryMoveTo(actor.x >> 8 >> 4, actor.y >> 8 >> 4, 69, 77, false);
        }
    }

    /**
     * Screen-space meters, drawn after the world and the map strip: the power meter of mode 3
     * (it hides itself) and, while a tug runs, the tug meter that sits on the strip.
     */
    static final void drawIndicators() {
        drawPowerBar();
        if (GameState.mode == 6 && GameState.dogOnMap != null && GameState.dogOnMap.action == 121) {
            GameState.graphics.setClip(0, 0, 240, 320);
            drawTugMeter();
        }
    }

    /**
     * Leaves trick training after the caller has requested the level change. The trick cursor and
     * hand are hidden so the next level does not draw them; saveNow = true saves at once, since the
     * profile record holds the trick progress.
     */
    static final void exitMinigame(final boolean saveNow) {
        GameState.cursorSprite.animation = -1;
        GameState.handSprite.animation = -1;
        // The profile record is written only when saveNow is true; otherwise nothing is saved
        // here.
        if (saveNow) {
            persistGame(true);
        }
    }
}
