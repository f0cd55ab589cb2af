/*
 * Runs the per-frame logic and drawing for the map view, the room menu, the trick training screen
 * (mode 15), the trick contest (mode 16), the needle event and a pool of 16 scripted objects.
 * Every routine is static and reads and writes shared fields in GameState, so the order in which a
 * frame calls them matters: input routines change counters that the draw routines read later
 * through dirtyFlags bits 4 to 6. Tiles go into a wrapping 264 x 286 buffer that moveTileCursor
 * refills strip by strip and drawScrollingBackground copies to the screen. Sprites are kept in a
 * doubly linked draw list ordered by layer and depth. The trick screens share a slot chain of up
 * to three columns. refreshSlotChain builds it, updateMenuInput and moveSelection change it, and
 * updateMovement, updateStateMachine and updateSlotProgress play it out. runScript, changeScene,
 * checkEncounter, checkTriggers, startMode and leaveLevel move the quest step and pass work on to
 * GameFlow and GameView.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Static per-frame routines for the map view, the trick modes 15 and 16 and the minigames. All
 * state lives in GameState. Positions are fixed point with 8 fraction bits. A tile is 16 world
 * units and is drawn 22 pixels wide, so units convert to pixels by *22/16.
 */
final class GameRoutines {

    /**
     * Aiming on the map. barValue holds the launch argument, and -1 means no aim is in progress;
     * every path that ends the aim sets it back to -1. Nothing happens while paused.
     */
    static final void updatePlayerInput() throws Exception {
        if (GameState.inputLocked) {
            return;
        }
        // Launching needs quest step 17 or above. The direction comes from the aim sprite's frame:
        // frame 0 maps to 16 - 15 = 1, and frame f > 0 maps to 17 - f, both then scaled by 16. So
        // frame 1 gives 256 and frame 5 gives 192.
        if (GameState.keys[5] == 1 && GameState.barValue != -1 && GameState.questStep >= 17) {
            GameState.aimAngle = 16 - ((GameState.sniffSprite.frame == 0) ? 15 : GameState.sniffSprite.frame - 1);
            GameState.aimAngle *= 16;
            // Animation -1 is the inactive value that spritesOverlap, sortSprite and
            // updateSlotProgress test for, so this hides the aim sprite after its frame has been
            // read.
            GameState.sniffSprite.animation = -1;
            // Only kind 11 actors get vars[11] cleared before launch. Other kinds keep their
            // value.
            if (GameState.currentActor.kind == 11) {
                GameState.currentActor.vars[11] = 0;
            }
            // launch gets the held bar value as strength, the angle worked out above and a fixed
            // 5120. barValue is reset at once so a key 5 still reading 1 on the next call cannot
            // launch a second time.
            GameState.currentActor.launch(GameState.barValue, GameState.aimAngle, 5120);
            GameState.barValue = -1;
            return;
        }
        // A negative key 5 while aiming runs script 27 with param 0 instead of launching. barValue
        // is left unchanged, so the aim stays open until a launch or a cancel.
        if (GameState.keys[5] < 0 && GameState.barValue != -1) {
            runScript(27, 0);
            return;
        }
        // Key 6 cancels unless the current actor is busy or the map is 9. Quest steps 17 and 55
        // fall back to 14 and 54 and rerun the matching action, and cameraMode is forced
        // non-negative.
        if (GameState.keys[6] < 0 && GameState.currentActor.busy == 0 && GameState.level != 9) {
            // The cancel path below runs whether or not an aim is in progress. Only the quest step
            // rollback depends on the step number and the actor kind.
            if (GameState.questStep == 17 && GameState.currentActor.kind == 9) {
                GameState.questStep = 14;
                GameFlow.setCameraTarget(1, null, 2, 0, 0);
                // Math.abs turns a negative cameraMode positive and leaves a positive one as it
                // is.
                GameState.cameraMode = Math.abs(GameState.cameraMode);
            } else if (GameState.questStep == 55 && GameState.currentActor.kind == 11) {
                GameState.questStep = 54;
                GameFlow.setCameraTarget(1, null, 5, 0, 0);
                GameState.cameraMode = Math.abs(GameState.cameraMode);
            }
            // resetActors and the aim reset run for every cancel that passes the outer test,
            // including quest steps other than 17 and 55.
            GameFlow.resetActors();
            GameState.sniffSprite.animation = -1;
            GameState.barValue = -1;
        }
    }

    /**
     * Allocates the off-screen tile buffer. 264 x 286 pixels is exactly 12 x 13 tiles of 22
     * pixels, the grid that drawTileRegion and drawScrollingBackground wrap around. The -1
     * positions mark the buffer as empty, so the next moveTileCursor redraws it whole.
     */
    static final void initBuffers() {
        GameState.tileBuffer = Image.createImage(264, 286);
        GameState.tileBufferGraphics = GameState.tileBuffer.getGraphics();
        // bufferTileX and bufferTileY both at -1 is the test moveTileCursor uses for a first fill.
        GameState.bufferTileX = -1;
        GameState.bufferTileY = -1;
        GameState.bufferPixelX = -1;
        GameState.bufferPixelY = -1;
        // One flag per cell of the 12 x 13 window (156 entries), indexed col + row * 12 by
        // drawTileLayer. A zero flag skips that cell.
        GameState.visibleTiles = new byte[156];
    }

    /**
     * Scrolls the wrapping tile buffer so that its top-left tile follows (x, y) in whole world
     * units, 16 per tile. If the tile stays the same, only the stored pixel position changes. A
     * first fill, or a jump of 12 or more columns or 13 or more rows, redraws the whole window. A
     * smaller move redraws a column strip and a row strip. drawTileRegion writes each tile at col
     * * 22 % 264 and row * 22 % 286, so the new tiles overwrite the slots of the tiles that
     * scrolled out.
     */
    static final void moveTileCursor(int x, int y) {
        int nx = x >> 4;
        int ny = y >> 4;
        // The old tile is taken from the stored pixel position. Before the first fill that
        // position is -1, and -1 >> 4 is still -1.
        int ox = GameState.bufferPixelX >> 4;
        int oy = GameState.bufferPixelY >> 4;
        if (nx == GameState.bufferTileX && ny == GameState.bufferTileY) {
            GameState.bufferTileX = nx;
            GameState.bufferTileY = ny;
            GameState.bufferPixelX = x;
            GameState.bufferPixelY = y;
            return;
        }
        // && binds tighter than ||, so this reads: (no buffer yet) or a column jump of 12 or more
        // or a row jump of 13 or more.
        if (GameState.bufferTileX == -1 && GameState.bufferTileY == -1 || Math.abs(nx - ox) >= 12 || Math.abs(ny - oy) >= 13) {
            // drawTileRegion clamps the ends to the map size, so near the right or bottom edge
            // fewer than 12 x 13 tiles are drawn.
            drawTileRegion(nx, ny, nx + 12, ny + 13);
        } else {
            // only the newly exposed column and row strips are redrawn
            int x0 = (x >= GameState.bufferPixelX) ? ox : nx;
            // x0 and y0 are the smaller of old and new tile for each axis, and horiz_x0 and
            // horiz_y0 are the other one. So x0 is the left edge of the overlap and horiz_x0 the
            // left edge of the new window when moving right.
            int y0 = (y >= GameState.bufferPixelY) ? oy : ny;
            int horiz_x0 = nx + ox - x0;
            int horiz_y0 = ny + oy - y0;
            // The column strip covers the newly exposed columns. Example: moving right from tile 5
            // to 6 gives x0 5, horiz_x0 6, horiz_x 17 and horiz_w 17 - 5 + 6 = 18, so only column
            // 17 is drawn. Moving left from 6 to 5 gives columns 5 to 6, that is column 5.
            int horiz_x = (GameState.bufferPixelX < x) ? x0 + 12 : x0;
            int horiz_w = horiz_x - x0 + horiz_x0;
            // If the pixel moved but the tile column did not, the strip would be empty. It is
            // widened by one column at its leading edge instead: moving right at tile 5 redraws
            // column 16, moving left redraws column 5.
            if (horiz_x == horiz_w) {
                if (x > GameState.bufferPixelX) {
                    horiz_x--;
                } else if (x < GameState.bufferPixelX) {
                    horiz_w++;
                }
            }
            // Both branches give ny: when moving down, horiz_y0 is ny, and when moving up, y0 is
            // ny. So the column strip always spans the 13 rows of the new window.
            int horiz_y = (GameState.bufferPixelY <= y) ? horiz_y0 : y0;
            int horiz_h = horiz_y + 13;
            // The third and fourth arguments of drawTileRegion are exclusive end tiles, not sizes,
            // despite the _w and _h names.
            drawTileRegion(horiz_x, horiz_y, horiz_w, horiz_h);
            // The row strip only covers the columns shared by both windows, from the larger start
            // to the smaller start + 12. The columns that are new on the other axis were already
            // drawn by the column strip.
            int vert_x = horiz_x0;
            int vert_w = x0 + 12;
            // Moving down draws rows oy + 13 up to ny + 13, the new rows at the bottom. Moving up
            // draws rows ny up to oy at the top. Example: oy 3 and ny 4 draw row 16.
            int vert_y = (GameState.bufferPixelY < y) ? y0 + 13 : y0;
            int vert_h = (GameState.bufferPixelY < y) ? horiz_y0 + 13 : horiz_y0;
            // Same one-tile widening as for columns, used when the pixel y changed inside the same
            // tile row.
            if (vert_y == vert_h) {
                if (y > GameState.bufferPixelY) {
                    vert_y--;
                } else if (y < GameState.bufferPixelY) {
                    vert_h++;
                }
            }
            drawTileRegion(vert_x, vert_y, vert_w, vert_h);
        }
        // The new position is stored only after drawing, because the strip maths above compares
        // against the previous one.
        GameState.bufferTileX = nx;
        GameState.bufferTileY = ny;
        GameState.bufferPixelX = x;
        GameState.bufferPixelY = y;
    }

    /**
     * Draws map tiles in columns x0 to x - 1 and rows y0 to y - 1 into the wrapping tile buffer,
     * base layer first and then the optional overlay. Only the end values are clamped to the map
     * size, so callers must pass starts that are not negative.
     */
    static final void drawTileRegion(int x0, int y0, int x, int y) {
        if (x > GameState.mapWidth) {
            x = GameState.mapWidth;
        }
        if (y > GameState.mapHeight) {
            y = GameState.mapHeight;
        }
        // Only equality is tested, but a start above the clamped end also leaves the loops below
        // empty.
        if (x0 == x || y0 == y) {
            return;
        }
        // The clip is reset to the whole buffer so that an earlier narrower clip on this Graphics
        // cannot cut tiles off.
        GameState.tileBufferGraphics.setClip(0, 0, 264, 286);
        for (int col = x0; col < x; ++col) {
            for (int row = y0; row < y; ++row) {
                // Row-major index into the tile arrays. The same index also finds the tile's 2-bit
                // transform.
                int index = col + row * GameState.mapWidth;
                // The modulo places the tile in the wrapping buffer: column 13 goes to 13 * 22 %
                // 264 = 22, the slot column 1 used before.
                int dst_x = col * 22 % 264;
                int dst_y = row * 22 % 286;
                // two transform bits per tile, four tiles packed into a byte
                int transform = GameState.tileFlips[index >> 2] >> ((3 - (index & 3)) << 1) & 3;
                // Tile ids are read unsigned, so tileImages can hold up to 256 entries.
                int tile = GameState.tiles[index] & 0xFF;
                // The 2-bit value goes straight to drawRegion, so only the MIDP transforms 0 to 3
                // (none, mirror plus 180, mirror, 180) can occur. Anchor 20 is TOP | LEFT.
                GameState.tileBufferGraphics.drawRegion(GameState.tileImages[tile], 0, 0, 22, 22, transform, dst_x, dst_y, 20);
                // The overlay layer is optional. When present it is drawn over the base tile, and
                // overlay tile 0 means no overlay in that cell.
                if (GameState.overlayTiles != null) {
                    tile = GameState.overlayTiles[index] & 0xFF;
                    // Same packing as the base layer: index 5 reads byte 1 and shifts by (3 - 1)
                    // << 1 = 4, so the first tile of each byte is in its top two bits.
                    transform = GameState.overlayFlips[index >> 2] >> ((3 - (index & 3)) << 1) & 3;
                    if (tile != 0) {
                        GameState.tileBufferGraphics.drawRegion(GameState.tileImages[tile], 0, 0, 22, 22, transform, dst_x, dst_y, 20);
                    }
                }
            }
        }
    }

    /**
     * Copies the wrapping tile buffer to the screen at (x, y) so that it reads as one continuous
     * image starting at the camera position. The camera is fixed point: >> 8 gives units, * 22 >>
     * 4 turns units into pixels, and the modulo wraps into the buffer. Example: cameraX at 100
     * units gives 100 * 22 >> 4 = 137 pixels, so the first piece is buffer columns 137 to 263, 127
     * wide, and the second piece is the 137 columns starting at buffer x 0.
     */
    static final void drawScrollingBackground(int x, int y) {
        int offset_x = ((GameState.cameraX >> 8) * 22 >> 4) % 264;
        int offset_y = ((GameState.cameraY >> 8) * 22 >> 4) % 286;
        int first_w = 264 - offset_x;
        // second_w always equals offset_x, so the wrapped pieces start at buffer x 0 and y 0.
        int second_w = 264 - first_w;
        int first_h = 286 - offset_y;
        int second_h = 286 - first_h;
        // the buffer wraps around, so it is copied in four pieces
        GameState.graphics.drawRegion(GameState.tileBuffer, offset_x, offset_y, first_w, first_h, 0, x + 0, y + 0, 20);
        // The top-right piece takes the wrapped columns from the left of the buffer and draws them
        // to the right of the first piece, at x + first_w.
        GameState.graphics.drawRegion(GameState.tileBuffer, offset_x - second_w, offset_y, second_w, first_h, 0, x + first_w, y + 0, 20);
        GameState.graphics.drawRegion(GameState.tileBuffer, offset_x, offset_y - second_h, first_w, second_h, 0, x, y + first_h, 20);
        // The bottom-right piece is wrapped on both axes and comes from the buffer's top-left
        // corner.
        GameState.graphics.drawRegion(GameState.tileBuffer, offset_x - second_w, offset_y - second_h, second_w, second_h, 0, x + first_w, y + first_h, 20);
    }

    /**
     * Draws one tile layer straight to the screen, without the buffer, for each cell of the 12 x
     * 13 window whose visibleTiles flag is non-zero. tilePixels holds tile ids and tileTransform
     * the packed 2-bit transforms, in the same layout drawTileRegion reads. The map index is not
     * checked, so the window starting at the camera tile must lie inside the map.
     */
    static final void drawTileLayer(byte[] tilePixels, byte[] tileTransform, int x0, int y0) {
        int tile_x = GameState.cameraX >> 8 >> 4;
        int tile_y = GameState.cameraY >> 8 >> 4;
        // Position inside the tile, 0 to 15 units. Converted to pixels it is the shift that
        // scrolls the grid smoothly: 8 units become 8 * 22 / 16 = 11 pixels.
        int x = GameState.cameraX >> 8 & 0xF;
        int y = GameState.cameraY >> 8 & 0xF;
        int x_1 = x * 22 / 16;
        int y_2 = y * 22 / 16;
        for (int col = 0; col < 12; ++col) {
            for (int row = 0; row < 13; ++row) {
                if (GameState.visibleTiles[col + row * 12] != 0) {
                    // The camera tile is added to the cell position, so cell (0, 0) is the tile
                    // under the camera's top-left corner.
                    int map_index = col + tile_x + (row + tile_y) * GameState.mapWidth;
                    int dst_x = x0 + col * 22 - x_1;
                    int dst_y = y0 + row * 22 - y_2;
                    int tile = tilePixels[map_index] & 0xFF;
                    int transform = tileTransform[map_index >> 2] >> ((3 - (map_index & 3)) << 1) & 3;
                    GameState.graphics.drawRegion(GameState.tileImages[tile], 0, 0, 22, 22, transform, dst_x, dst_y, 20);
                }
            }
        }
    }

    /**
     * Switches the current and secondary actors to the scene's pair and starts the enter
     * transition. Each case first makes the old actors leave and hide. Unless Actor.nextState
     * is 21, it also locks the dog onto queued state 77. Scenes 2, 3 and 7 can fall back to the
     * player room with mode 0 instead. sceneChanged is set for every value, including ones no case
     * handles.
     */
    static final void changeScene(int scene) {
        GameState.sceneChanged = true;
        switch (scene) {
            case 0: {
                // The release block runs when at least one actor is set. Both actors are then
                // dereferenced, so they are expected to be set or unset together.
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        // requestState(77), stateLocked and queuedState together hold the dog at
                        // state 77 across the switch. checkEncounter returns at once while
                        // stateLocked is set.
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // The room actor gets command 1 and its partner command 0. The camera then follows
                // the room actor.
                GameState.currentActor = GameState.roomA;
                GameState.currentActor.command = 1;
                GameState.secondaryActor = GameState.roomAAlt;
                GameState.secondaryActor.command = 0;
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameView.setMode(2);
                GameState.transition.setAnimation(11);
                GameState.transitionTime = 60;
                // The transition is anchored to sprite 1 of the room actor. Scene 4 uses the
                // player's sprite 0 and scene 7 uses no anchor.
                GameState.cursorAnchor = GameState.currentActor.sprites[1];
                GameState.transitionPending = true;
                break;
            }
            case 1: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                GameState.currentActor = GameState.roomB;
                GameState.currentActor.command = 1;
                GameState.secondaryActor = GameState.roomBAlt;
                GameState.secondaryActor.command = 0;
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameView.setMode(2);
                GameState.transition.setAnimation(11);
                GameState.transitionTime = 60;
                GameState.cursorAnchor = GameState.currentActor.sprites[1];
                GameState.transitionPending = true;
                break;
            }
            case 2: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // A busy roomC refuses entry after the old actors were released: the player gets
                // command 1 and mode 0. No transition starts and stat 6 is left unchanged.
                if (GameState.roomC.busy != 0) {
                    GameState.player.command = 1;
                    GameView.setMode(0);
                    break;
                }
                GameState.currentActor = GameState.roomC;
                GameState.currentActor.command = 1;
                GameState.secondaryActor = GameState.roomCAlt;
                GameState.secondaryActor.command = 0;
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameView.setMode(2);
                GameState.transition.setAnimation(11);
                GameState.transitionTime = 60;
                GameState.cursorAnchor = GameState.currentActor.sprites[1];
                GameState.transitionPending = true;
                // Scenes 2, 3 and 4 adjust stat 6 by 200 unless the dog is in state 21. Scene 2
                // also saves at quest step 54.
                if (Actor.nextState != 21) {
                    DogLogic.adjustStat(6, 200);
                }
                if (GameState.questStep != 54) break;
                GameFlow.persistGame(true);
                break;
            }
            case 3: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // Same refusal as scene 2 when roomD is busy.
                if (GameState.roomD.busy != 0) {
                    GameState.player.command = 1;
                    GameView.setMode(0);
                    break;
                }
                GameState.currentActor = GameState.roomD;
                GameState.currentActor.command = 1;
                GameState.secondaryActor = GameState.roomDAlt;
                GameState.secondaryActor.command = 0;
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameView.setMode(2);
                GameState.transition.setAnimation(11);
                GameState.transitionTime = 60;
                GameState.cursorAnchor = GameState.currentActor.sprites[1];
                GameState.transitionPending = true;
                if (Actor.nextState == 21) break;
                DogLogic.adjustStat(6, 200);
                break;
            }
            case 4: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // The player walks here with command 4 and the player-room partner with command 0.
                // The mode is 6 and the transition uses animation 9, not the rooms' 2 and 11.
                GameState.currentActor = GameState.player;
                GameState.currentActor.command = 4;
                GameState.secondaryActor = GameState.playerRoomAlt;
                GameState.secondaryActor.command = 0;
                if (GameState.mode == 1) {
                    // Only from the room menu (mode 1) is the player moved to the map's start
                    // tile; elsewhere it keeps its position. As a tile centre in fixed point,
                    // tile 3 gives (3*16 + 8) << 8 = 14336.
                    GameState.currentActor.x = GameState.mapData[29] * 16 + 8 << 8;
                    GameState.currentActor.y = GameState.mapData[30] * 16 + 8 << 8;
                }
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameView.setMode(6);
                GameState.transition.setAnimation(9);
                GameState.transitionTime = 60;
                GameState.cursorAnchor = GameState.currentActor.sprites[0];
                // Script 32 runs as part of entering, with param 0. runScript skips it while a
                // hint cooldown is positive.
                runScript(32, 0);
                if (Actor.nextState != 21) {
                    DogLogic.adjustStat(6, 200);
                }
                GameState.transitionPending = true;
                break;
            }
            case 5: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // Scene 5 switches no actors and sets no mode. It only queues a change to level 10
                // through nextLevel and levelChangeRequested.
                GameState.nextLevel = 10;
                GameState.levelChangeRequested = true;
                break;
            }
            case 6: {
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    // Unlike the other scenes, scene 6 clears both actor references before taking
                    // the player room.
                    GameState.currentActor = null;
                    GameState.secondaryActor.release();
                    GameState.secondaryActor = null;
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                // Actor's pending walk target goes to (-1, -1) and the moving and arrived flags
                // are cleared before the player is placed.
                Actor.pendingX = -1;
                Actor.pendingY = -1;
                Actor.moving = false;
                Actor.arrived = false;
                // This requestState(77) runs even when no actors were set, and also after the lock
                // above, without setting stateLocked again.
                DogLogic.requestState(77);
                GameState.currentActor = GameState.player;
                GameState.currentActor.command = 6;
                // Scene 6 always places the player on the map's start tile, while scene 4 only
                // does so from mode 1.
                GameState.currentActor.x = GameState.mapData[29] * 16 + 8 << 8;
                GameState.currentActor.y = GameState.mapData[30] * 16 + 8 << 8;
                GameView.setCameraTarget(GameState.currentActor, 0, 0);
                GameState.spawnIndex = -1;
                GameView.setMode(17);
                // pickBombTile runs after mode 17 is set. Script 47 runs last.
                GameView.pickBombTile();
                runScript(47, 0);
                break;
            }
            case 7: {
                // Scene 7 checks the map dog before anything else. Unless its action is 1, it
                // returns to mode 0 with the player at command 1 and releases no actor.
                if (GameState.dogOnMap.action != 1) {
                    GameView.setMode(0);
                    GameState.player.command = 1;
                    break;
                }
                if (!(GameState.currentActor == null && GameState.secondaryActor == null)) {
                    GameState.currentActor.release();
                    GameState.secondaryActor.release();
                    if (Actor.nextState != 21) {
                        DogLogic.requestState(77);
                        Actor.stateLocked = true;
                        Actor.queuedState = 77;
                    }
                }
                GameView.setMode(5);
                // The item cursor starts at (122, 180) with no item selected and the list scrolled
                // to the top.
                GameState.cursorX = 122;
                GameState.cursorY = 180;
                GameState.cursorSprite.setAnimation(0);
                GameState.selectedItem = -1;
                GameState.itemScroll = 0;
                Actor.ready = false;
                DogLogic.requestState(77);
                DogLogic.setAnimation(35);
                GameState.transition.setAnimation(8);
                GameState.transitionTime = 60;
                // A null anchor means this transition is not tied to any actor sprite.
                GameState.cursorAnchor = null;
                GameState.transitionPending = true;
            }
        }
    }

    /**
     * Room menu. Keys 3 and 4 move roomMenuIndex with wrap-around, key 5 confirms and key 1
     * closes. A confirm plays cursor animation 17, and the scene change runs only when it
     * finishes. While paused, only a finished animation 17 is switched to 16.
     */
    static final void updateSelection() {
        if (GameState.inputLocked) {
            if (GameState.cursorSprite.animation == 17 && GameState.cursorSprite.isAnimationDone()) {
                GameState.cursorSprite.setAnimation(16);
            }
            // 11 is bits 0, 1 and 3. These areas are marked for redraw on every call, paused or
            // not.
            GameState.dirtyFlags |= 11;
            return;
        }
        byte left_key = GameState.keys[3];
        byte right_key = GameState.keys[4];
        // While confirm animation 17 plays, keys are ignored. The scene change fires on the first
        // call that finds the animation done.
        if (GameState.cursorSprite.animation == 17) {
            if (GameState.cursorSprite.isAnimationDone()) {
                GameRoutines.changeScene(GameState.menuScenes[GameState.roomMenuIndex]);
            }
        } else if (right_key == 1 || right_key > 5 && (right_key & 1) == 0) {
            // selectedOption takes the index before the move. The block at the end places the icon
            // and label sprites at that index.
            GameState.selectedOption = GameState.roomMenuIndex;
            // Wraps at the end: with menuSize 4, index 3 goes to 0. Moving left, index 0 goes to
            // 3.
            GameState.roomMenuIndex = GameState.roomMenuIndex == GameState.menuSize - 1 ? 0 : GameState.roomMenuIndex + 1;
            GameState.cursorSprite.frame = 0;
            GameState.cursorSprite.frameTime = 0;
        } else if (left_key == 1 || left_key > 5 && (left_key & 1) == 0) {
            GameState.selectedOption = GameState.roomMenuIndex;
            GameState.roomMenuIndex = GameState.roomMenuIndex == 0 ? GameState.menuSize - 1 : GameState.roomMenuIndex - 1;
            GameState.cursorSprite.frame = 0;
            GameState.cursorSprite.frameTime = 0;
        } else if (GameState.keys[5] < 0) {
            // A runaway level above 0 blocks every room: dialog 292 is shown, mode 0 is set and
            // the player gets command 1.
            if (GameState.runawayLevel > 0) {
                GameState.dialogTimer = -1;
                GameState.dialogType = -1;
                GameView.setMode(0);
                GameFlow.showDialog(0, 292, -1, 0, 3, 1, -1, -1);
                GameState.player.command = 1;
            } else if (GameState.menuScenes[GameState.roomMenuIndex] == 3 && GameState.questActive || GameState.menuScenes[GameState.roomMenuIndex] == 6 && GameState.huntCount > 0) {
                GameState.dialogTimer = -1;
                GameState.dialogType = -1;
                GameView.setMode(0);
                GameFlow.showDialog(0, 293, -1, 0, 3, 1, -1, -1);
                GameState.player.command = 1;
            } else {
                GameState.selectedOption = GameState.roomMenuIndex;
                GameState.cursorSprite.setAnimation(17);
            }
        } else if (GameState.keys[1] < 0) {
            GameView.setMode(0);
            GameState.player.command = 1;
        }
        // selectedOption -1 means there is no icon or label to update.
        if (GameState.selectedOption != -1) {
            // Icons sit on a 38-pixel pitch from x 19. The pixel x is turned into world units with
            // * 16 / 22 and then into fixed point with << 8. Option 2 gives 95 pixels, and 95 * 16
            // / 22 = 69 units.
            int i = 19 + GameState.selectedOption * 38;
            GameState.menuIconSprite.x = i * 16 / 22 << 8;
            GameState.menuIconSprite.y = 228 << 8;
            GameState.menuIconSprite.layer = GameState.selectedOption;
            GameState.menuIconSprite.variant = GameState.level;
            GameState.menuIconSprite.setAnimation(2);
            GameState.menuLabelSprite.x = i * 16 / 22 << 8;
            GameState.menuLabelSprite.y = 228 << 8;
            GameState.menuLabelSprite.layer = GameState.selectedOption;
            // Each scene has three label animations, and the third is used: scene 3 gives
            // animation 11.
            GameState.menuLabelSprite.setAnimation(0 + GameState.menuScenes[GameState.selectedOption] * 3 + 2);
        }
        // The bubble follows roomMenuIndex, the highlighted entry, not selectedOption. 0xBB is
        // 187, so scene 2 shows bubble 189.
        GameFlow.showBubble(0xBB + GameState.menuScenes[GameState.roomMenuIndex]);
        GameState.dirtyFlags |= 11;
    }

    /**
     * Turns clockMillis into hours 0 to 11 and minutes 0 to 59, then into end offsets of the two
     * hands. Angles use 256 steps per turn, and 0x100 - part + 64 starts at 64 for 12 o'clock and
     * falls as the time rises. Example: 3 o'clock gives 256 - 64 + 64 = 256, and 6 o'clock gives
     * 256 - 128 + 64 = 192.
     */
    static final void updateClockAngles() throws Exception {
        GameState.clockHours = (int) (GameState.clockMillis / 3600000L % 12L);
        GameState.clockMinutes = (int) (GameState.clockMillis / 60000L % 60L);
        int angle = 0x100 - GameState.clockHours * 256 / 12 + 64;
        // The hour angle starts between 86 and 320, so at most one subtraction is needed. 256
        // itself is kept, not turned into 0.
        while (angle > 256) {
            angle -= 256;
        }
        // Hand lengths are 5 and 8 before scaling. The product with cos or sin is shifted right by
        // 8 after the sign change.
        GameState.hourHandX = (DataReader.cos(angle) * 5);
        GameState.hourHandY = (DataReader.sin(angle) * 5);
        // y is negated because screen y grows downward.
        GameState.hourHandY *= -1;
        GameState.hourHandX >>= 8;
        GameState.hourHandY >>= 8;
        angle = 0x100 - GameState.clockMinutes * 256 / 60 + 64;
        while (angle > 256) {
            angle -= 256;
        }
        GameState.minuteHandX = (DataReader.cos(angle) * 8);
        GameState.minuteHandY = (DataReader.sin(angle) * 8);
        GameState.minuteHandY *= -1;
        GameState.minuteHandX >>= 8;
        GameState.minuteHandY >>= 8;
    }

    /**
     * Draws the clock face sprite and the hands around the centre (221, 17) in the top-right
     * corner. It returns at once when a map is loaded whose mapData[0] is non-zero or mapData[6]
     * is zero, and still draws when mapData is null.
     */
    static final void drawClock() throws Exception {
        if (GameState.mapData != null && (GameState.mapData[0] != 0 || GameState.mapData[6] == 0)) {
            return;
        }
        // clockTimer counts down by the frame's milliseconds. When it goes negative it is topped
        // up in steps of 60000, so -5000 becomes 55000 and the angles are recomputed about once a
        // minute.
        GameState.clockTimer = (int) (GameState.clockTimer - GameState.frameMillis);
        if (GameState.clockTimer < 0) {
            while (GameState.clockTimer < 0) {
                GameState.clockTimer += 60000;
            }
            GameRoutines.updateClockAngles();
        }
        GameState.graphics.setClip(0, 0, 240, 320);
        GameScreen.drawSpriteFrame(4, 0, 0, 239, 0);
        GameState.graphics.setColor(0x505068);
        int shadow_pair;
        // The hour picks one of four shadow offsets: hours 1 to 3 use pair 0, 4 to 6 pair 1, 7 to
        // 9 pair 2, and 10, 11 and 0 pair 3.
        if (GameState.clockHours > 0 && GameState.clockHours <= 3) {
            shadow_pair = 0;
        } else if (GameState.clockHours > 3 && GameState.clockHours <= 6) {
            shadow_pair = 1;
        } else if (GameState.clockHours > 6 && GameState.clockHours <= 9) {
            shadow_pair = 2;
        } else {
            shadow_pair = 3;
        }
        // shadowOffsets holds (dx, dy) pairs, so pair p is at indices 2p and 2p + 1.
        int sx = GameState.shadowOffsets[(shadow_pair << 1) + 0];
        int sy = GameState.shadowOffsets[(shadow_pair << 1) + 1];
        // The hand offset is converted from units to pixels with * 22 / 16. 0xDD and 0x11 are 221
        // and 17, the centre used by the lines.
        int ex = 0xDD + GameState.hourHandX * 22 / 16;
        int ey = 0x11 + GameState.hourHandY * 22 / 16;
        GameState.graphics.drawLine(221, 17, ex, ey);
        // Only the hour hand gets a second line, shifted by the chosen pair. It uses the same
        // colour.
        GameState.graphics.drawLine(221 + sx, 17 + sy, ex + sx, ey + sy);
        ex = 0xDD + GameState.minuteHandX * 22 / 16;
        ey = 0x11 + GameState.minuteHandY * 22 / 16;
        GameState.graphics.drawLine(221, 17, ex, ey);
    }

    /**
     * Returns the device's current month in the default time zone, as java.util.Calendar counts
     * it: field 2 is MONTH, 0 for January up to 11 for December. If getInstance returned null, the
     * result is 0.
     */
    static final int getCurrentMonth() throws Exception {
        Calendar c = Calendar.getInstance();
        int month = 0;
        if (c != null) {
            c.setTimeZone(TimeZone.getDefault());
            c.setTime(new Date(System.currentTimeMillis()));
            month = c.get(2);
        }
        return month;
    }

    /**
     * Tests two {x, y, width, height} rectangles. The comparisons are strict, so rectangles that
     * only share an edge still count. Example: {0, 0, 10, 10} and {10, 0, 5, 5} give x0_max 10,
     * which is not below 10, so the result is true.
     */
    static final boolean rectsIntersect(int[] r0, int[] r1) {
        int x0_min = r0[0];
        int x1_min = r1[0];
        int x0_max = r0[0] + r0[2];
        int x1_max = r1[0] + r1[2];
        int y0_min = r0[1];
        int y1_min = r1[1];
        int y0_max = r0[1] + r0[3];
        int y1_max = r1[1] + r1[3];
        if (y0_max < y1_min) {
            return false;
        }
        if (y0_min > y1_max) {
            return false;
        }
        if (x0_max < x1_min) {
            return false;
        }
        if (x0_min > x1_max) {
            return false;
        }
        return true;
    }

    /**
     * A hidden sprite (animation -1) never overlaps anything. Entries 2 and 3 of getBounds are
     * turned into sizes by subtracting the start, so they are taken as end coordinates, and the
     * arrays getBounds returned are changed in place.
     */
    static final boolean spritesOverlap(Sprite a, Sprite b) {
        if (a.animation == -1 || b.animation == -1) {
            return false;
        }
        int[] r0 = a.getBounds();
        int[] r1 = b.getBounds();
        r0[2] -= r0[0];
        r0[3] -= r0[1];
        r1[2] -= r1[0];
        r1[3] -= r1[1];
        return GameRoutines.rectsIntersect(r0, r1);
    }

    /**
     * Both edges count as inside: a rectangle at x 0 with width 10 contains x 0 through 10.
     */
    static final boolean rectContainsPoint(int[] rect, int x, int y) {
        int x_min = rect[0];
        int x_max = rect[0] + rect[2];
        int y_min = rect[1];
        int y_max = rect[1] + rect[3];
        if (x < x_min) {
            return false;
        }
        if (x > x_max) {
            return false;
        }
        if (y < y_min) {
            return false;
        }
        if (y > y_max) {
            return false;
        }
        return true;
    }

    /**
     * Reads the blocked value of the tile under a fixed-point position. Example: x 5000 is 5000 >>
     * 8 = 19 units, which is tile 1. A position off the map, including any negative one, returns
     * -1. The type 5 objects in updateSprites treat only 0 as free.
     */
    static final int getTileAt(int x, int y) {
        int xt = x >> 8 >> 4;
        int yt = y >> 8 >> 4;
        if (xt < 0 || xt >= GameState.mapWidth || yt < 0 || yt >= GameState.mapHeight) {
            return -1;
        }
        return GameState.blocked[yt * GameState.mapWidth + xt];
    }

    /**
     * Pushes a sprite onto the front of the draw list. spriteListHead is the front, and next leads
     * away from it. The sprite must not be linked already, or its old neighbours keep pointing at
     * it.
     */
    static final void addToList(Sprite obj) {
        obj.prev = null;
        obj.next = GameState.spriteListHead;
        if (GameState.spriteListHead != null) {
            GameState.spriteListHead.prev = obj;
        }
        GameState.spriteListHead = obj;
    }

    /**
     * Links obj right after p. p must be in the list and obj unlinked. The head never changes
     * here, because obj never becomes first.
     */
    static final void insertAfter(Sprite obj, Sprite p) {
        obj.prev = null;
        obj.next = null;
        if (p.next != null) {
            p.next.prev = obj;
        }
        obj.next = p.next;
        obj.prev = p;
        p.next = obj;
    }

    /**
     * Unlinks obj and clears both its links. The head is checked before prev, so removing the head
     * makes its next the new head. For a sprite that is not linked, with null links and not the
     * head, nothing changes.
     */
    static final void removeFromList(Sprite obj) {
        Sprite prev = obj.prev;
        Sprite next = obj.next;
        if (next != null) {
            next.prev = prev;
        }
        if (GameState.spriteListHead == obj) {
            GameState.spriteListHead = next;
        } else if (prev != null) {
            prev.next = next;
        }
        obj.prev = null;
        obj.next = null;
    }

    /**
     * Restores the draw list order after obj moved. Visible sprites are ordered by layer and then
     * depth, rising toward the tail, and hidden sprites (animation -1) are moved behind them. With
     * depthSorting on, depth is frame rect entry 3 plus the y position, both shifted down by 8, so
     * a lower sprite draws later. With it off, depth is 0 and only layers count.
     */
    static final void sortSprite(int y, Sprite obj) {
        // A hidden obj is moved behind the run of visible sprites that follows it, right after the
        // first hidden one found. If only visible sprites follow it up to the tail, p ends as null
        // and obj stays where it is.
        if (obj.animation == -1) {
            if (obj.next == null || obj.next.animation == -1) {
                return;
            }
            Sprite p = obj.next;
            while (p != null && p.animation != -1) {
                p = p.next;
            }
            if (p != null && p != obj.next) {
                GameRoutines.removeFromList(obj);
                GameRoutines.insertAfter(obj, p);
            }
            return;
        }
        if (GameState.depthSorting) {
            // Example: frame rect entry 3 of 0x1000 (16) and a y of 0x6400 (100) give depth 116.
            obj.depth = (obj.getFrameRect()[3] >> 8) + (y >> 8);
        } else {
            obj.depth = 0;
        }
        Sprite p = obj.prev;
        // Walks back over every sprite that should come after obj, meaning a higher layer, the
        // same layer with greater depth, or hidden, to find the last one that belongs before it.
        while (p != null && (p.layer > obj.layer || p.layer == obj.layer && p.depth > obj.depth || p.animation == -1)) {
            p = p.prev;
        }
        // If that is not the current prev, obj moves: to the front when nothing belongs before it,
        // otherwise right after p.
        if (p != obj.prev) {
            if (p == null) {
                GameRoutines.removeFromList(obj);
                GameRoutines.addToList(obj);
            } else {
                GameRoutines.removeFromList(obj);
                GameRoutines.insertAfter(obj, p);
            }
        }
        p = obj.next;
        // Then walks forward over visible sprites that belong before obj. The walk never steps
        // past the tail, and obj is then put right before the sprite where it stopped.
        while (p != null && p.animation != -1 && (p.layer < obj.layer || p.layer == obj.layer && p.depth < obj.depth) && p.next != null) {
            p = p.next;
        }
        if (p != null && p.prev != obj) {
            p = p.prev;
            if (p == null) {
                GameRoutines.removeFromList(obj);
                GameRoutines.addToList(obj);
            } else {
                GameRoutines.removeFromList(obj);
                GameRoutines.insertAfter(obj, p);
            }
        }
    }

    /**
     * Draws a progress bar centred on x. The 67 x 6 outline starts 34 pixels left of x and the
     * fill starts 32 pixels left. The fill width is value * 10000 / max * 100 / 15600, so value
     * equal to max gives 64 pixels inside the 66-pixel inner box, and half gives 32. max must not
     * be 0.
     */
    static final void drawLoadingBar(int x, int y, int value, int max) {
        x -= 32;
        y -= 1;
        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.drawRect(x - 2, y - 2, 67, 6);
        GameState.graphics.setColor(0x505068);
        GameState.graphics.fillRect(x - 1, y - 1, 66, 5);
        if (value > 0) {
            GameState.graphics.setColor(0xFF7575);
            GameState.graphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
        }
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel. t 256 gives all c0 and t 0 all c1, so t must
     * be in 0 to 256, and only the upper end is clamped. Alpha is forced to 0xFF. Example: at t
     * 128, red 200 and red 100 give 100 + 50 = 150.
     */
    static final int blendColors(int c0, int c1, int t) {
        if (t > 256) {
            t = 256;
        }
        return 0xFF000000 | (((c0 >> 16 & 0xFF) * t >> 8) + ((c1 >> 16 & 0xFF) * (0x100 - t) >> 8) << 16) | (((c0 >> 8 & 0xFF) * t >> 8) + ((c1 >> 8 & 0xFF) * (0x100 - t) >> 8) << 8) | ((c0 & 0xFF) * t >> 8) + ((c1 & 0xFF) * (0x100 - t) >> 8);
    }

    /**
     * Runs one call of the trick training screen, trying each stage in priority order. An unlock
     * popup waits for key 5. A running cloudTimer blocks everything. A playing combo feeds its
     * tricks to Actor.animation. With the cursor hidden, the slot menu or the sequence entry takes
     * the call. Otherwise the cursor moves, key 5 picks a zone and holds it to train a trick, and
     * the hand throws a treat that the map dog takes.
     */
    static final void updateMovement() {
        int step_x = 0;
        int step_y = 0;
        // The unlock popup shows only once cloudTimer is negative. Key 5 closes it. If column 0 is
        // still empty (its row is -1), the new trick becomes column 0: slot s gives row offset s /
        // 4 * 8 and row s % 4, so trick 6 is offset 8, row 2.
        if (GameState.cloudTimer < 0 && GameState.unlockedSlot != -1) {
            if (GameState.keys[5] < 0) {
                if (GameState.slotChain[1] == -1) {
                    GameState.slotChain[0] = GameState.unlockedSlot / 4 * 8;
                    GameState.slotChain[1] = GameState.unlockedSlot % 4;
                }
                // refreshSlotChain then fills columns 1 and 2 from the trick table, starting from
                // the selected column.
                GameRoutines.refreshSlotChain();
                GameState.unlockedSlot = -1;
                GameState.dialogHighlight = -1;
                GameRoutines.runScript(43, 0);
                // 7 << 4 sets bits 4, 5 and 6, the three bands drawHud repaints: input panel,
                // cards and name bar.
                GameState.dirtyFlags |= 7 << 4;
            }
            return;
        }
        // A non-negative cloudTimer blocks the whole screen. The popup branch above also waits
        // until it is negative.
        if (GameState.cloudTimer >= 0) {
            return;
        }
        // Combo playback first waits out a timed type 5 dialog. It plays column comboStep while
        // that is at most selectedColumn and below 3. An empty column or a -1 trick entry ends the
        // combo early.
        if (GameState.playingCombo) {
            if (GameState.dialogType == 5 && GameState.dialogTimer > 0) {
                return;
            }
            if (GameState.comboStep <= GameState.selectedColumn && GameState.comboStep != 3) {
                int slot_x = GameState.slotChain[GameState.comboStep * 2 + 0];
                int slot_y = GameState.slotChain[GameState.comboStep * 2 + 1];
                if (slot_x == -1) {
                    GameState.playingCombo = false;
                    GameState.comboFinishing = true;
                    return;
                }
                byte trick;
                // trickTable is read at offset + row. The entry 4 further on is the row offset of
                // the follow-up group and becomes trickChain, with 0 meaning no follow-up.
                if ((trick = GameState.trickTable[slot_x + slot_y]) == -1) {
                    GameState.playingCombo = false;
                    GameState.comboFinishing = true;
                    return;
                }
                // Actor.animation and trickChain are written only when the trick changes.
                if (Actor.animation != trick) {
                    Actor.animation = trick;
                    GameState.trickChain = GameState.trickTable[slot_x + slot_y + 4];
                }
                return;
            }
            // comboStep went past the selected column or reached 3, so the combo finishes.
            GameState.playingCombo = false;
            GameState.comboFinishing = true;
            return;
        }
        // comboFinishing stays set until Actor.animation and trickChain are both 0. The cursor
        // code below still runs in the meantime, because the big test includes comboFinishing.
        if (GameState.comboFinishing) {
            if (Actor.animation == 0 && GameState.trickChain == 0) {
                GameState.comboFinishing = false;
            }
        } else {
            // With the cursor hidden, input goes to the slot menu, or to the sequence entry once a
            // sequence has been chosen.
            if (GameState.cursorSprite.animation == -1 && GameState.inputSequence == null) {
                GameRoutines.updateMenuInput();
                return;
            }
            if (GameState.cursorSprite.animation == -1 && GameState.inputSequence != null) {
                GameRoutines.updateSlotProgress();
                return;
            }
        }
        // The else branch opens the slot menu. It needs key 13 or 11 negative while trickChain is
        // 0, comboCooldown negative, column 0 filled, no combo finishing and the hand at idle
        // animation 0. Any other state keeps the cursor active.
        if (GameState.keys[13] >= 0 && GameState.keys[11] >= 0 || GameState.trickChain != 0 || GameState.comboCooldown >= 0 || GameState.slotChain[0] == -1 || GameState.comboFinishing || GameState.handSprite.animation != 0) {
            // Keys 1 to 4 move the cursor 12 pixels straight and keys 7 to 10 move it 8 pixels on
            // each axis diagonally. Only the first held key in this order counts, and key 5 is
            // checked only when none is held.
            if (GameState.keys[1] > 0) {
                step_x = 0;
                step_y = -12;
            } else if (GameState.keys[2] > 0) {
                step_x = 0;
                step_y = 12;
            } else if (GameState.keys[3] > 0) {
                step_x = -12;
                step_y = 0;
            } else if (GameState.keys[4] > 0) {
                step_x = 12;
                step_y = 0;
            } else if (GameState.keys[7] > 0) {
                step_x = -8;
                step_y = -8;
            } else if (GameState.keys[8] > 0) {
                step_x = 8;
                step_y = -8;
            } else if (GameState.keys[9] > 0) {
                step_x = -8;
                step_y = 8;
            } else if (GameState.keys[10] > 0) {
                step_x = 8;
                step_y = 8;
            } else if (GameState.stepTimer < 0 && GameState.keys[5] == 1 && GameState.handSprite.animation == 0 && GameState.questStep != 40) {
                // The exit rectangle is tested before the zones. It queues level 0 and leaves the
                // minigame.
                if (GameRoutines.rectContainsPoint(GameState.exitRect, GameState.cursorX, GameState.cursorY)) {
                    GameState.nextLevel = 0;
                    GameState.levelChangeRequested = true;
                    GameFlow.exitMinigame(true);
                    return;
                }
                // 0x2D is 45. Below step 45 only zone 1 can be targeted. From 45 on, any of zones
                // 0 to 3 can. Steps 40 to 42 target nothing, and slot 4 means no zone was hit.
                boolean early_level = GameState.questStep < 0x2D;
                int slot = 0;
                while (slot < 4 && !GameRoutines.rectContainsPoint(GameState.zoneRects[slot], GameState.cursorX, GameState.cursorY)) {
                    ++slot;
                }
                if (early_level && slot != 1 || GameState.questStep == 40 || GameState.questStep == 41 || GameState.questStep == 42 || !early_level && slot == 4) {
                    GameState.targetZone = -1;
                    GameState.holdCounter = 0;
                } else if (GameState.targetZone != slot) {
                    GameState.targetZone = slot;
                    GameState.holdCounter = 0;
                }
                GameState.cursorSprite.setAnimation(19);
                GameState.handSprite.setAnimation(2);
            }
            // While the hand is at animation 2 over a zone and bit 1 of the map dog's inputFlags
            // is clear, each call with key 5 negative adds one hold, as long as the zone has a
            // trick.
            if (GameState.trickChain >= 0 && GameState.targetZone >= 0 && (GameState.dogOnMap.inputFlags & 2) == 0 && GameState.handSprite.animation == 2 && GameState.keys[5] < 0) {
                int slot = GameState.trickChain + GameState.targetZone;
                byte attack = GameState.trickTable[slot];
                // The slot is chain offset + zone and becomes a trick index the usual way: offset
                // 8, zone 1 gives 9, which is 9 / 8 * 4 + 9 % 8 = 5.
                int trick_index = slot / 8 * 4 + slot % 8;
                // The holds needed fall as training progresses: requirement 5 with progress 3
                // needs 5 + 2 - 3 = 4 holds.
                int needed = GameState.trickRequirements[trick_index] + 2 - GameState.trickProgress[trick_index];
                if (attack != -1) {
                    ++GameState.holdCounter;
                }
                if (attack != -1 && GameState.holdCounter >= needed) {
                    GameState.holdCounter = 0;
                    GameState.cursorSprite.setAnimation(18);
                    GameState.handSprite.setAnimation(0);
                    Actor.animation = attack;
                    boolean attack_ok = false;
                    if (attack != -1) {
                        // tryUseSlot is true while the trick is still being learned or on the call
                        // that unlocks it, and false once it was unlocked before.
                        attack_ok = GameRoutines.tryUseSlot(GameState.trickChain, GameState.targetZone);
                    }
                    // A trick still being learned starts the treat cycle. Particles reset,
                    // cloudTimer 30 and cooldown 60 run, the chain returns to 0 and a new throw is
                    // allowed. pendingTrick keeps the trick so that it is credited again when the
                    // dog takes the treat.
                    if (attack_ok) {
                        GameState.pendingTrick = slot / 8 * 4 + slot % 8;
                        GameRoutines.resetParticles();
                        GameState.cloudTimer = 30;
                        GameState.comboCooldown = 60;
                        GameState.trickChain = 0;
                        GameState.throwStarted = false;
                    } else {
                        // A trick already known follows its chain instead: the +4 entry becomes
                        // trickChain, and 0 there becomes -1, the waiting value.
                        GameState.pendingTrick = -1;
                        GameState.comboCooldown = 60;
                        GameState.trickChain = GameState.trickTable[slot + 4];
                        if (GameState.trickChain == 0) {
                            GameState.trickChain = -1;
                        }
                    }
                }
            }
            // A reward item unlocks outright. Its progress jumps to the requirement, and
            // unlockedSlot shows the popup once cloudTimer is negative.
            if (GameState.rewardItem != -1) {
                GameState.unlockedSlot = GameState.rewardItem;
                GameState.rewardItem = -1;
                GameState.trickUnlocked[GameState.unlockedSlot] = 1;
                GameState.trickProgress[GameState.unlockedSlot] = GameState.trickRequirements[GameState.unlockedSlot];
            }
            // Once stepTimer is at least 1, a negative key 5 throws the hand toward the fixed
            // point (37888, 30720), that is (148, 120) units, in 12 equal steps. Example: handX
            // 25600 gives a step of (37888 - 25600) / 12 = 1024.
            if (GameState.stepTimer >= 1 && !GameState.throwStarted && GameState.keys[5] < 0 && GameState.handSprite.animation < 3) {
                GameState.handVelX = (37888 - GameState.handX) / 12;
                GameState.handVelY = (30720 - GameState.handY) / 12;
                GameState.handSprite.setAnimation(3);
                GameState.targetZone = -1;
                GameState.holdCounter = 0;
                GameState.throwStarted = true;
            }
            // trickChain -1 waits for the map dog: facing 2 requests animation 3, and facing 3
            // returns the chain to row 0.
            if (GameState.stepTimer < 0 && GameState.comboCooldown == 0) {
                GameState.trickChain = -1;
                GameState.holdCounter = 0;
                Actor.animation = 0;
            } else if (GameState.trickChain == -1 && Actor.animation <= 0 && GameState.dogOnMap.facing == 2) {
                GameState.trickChain = -1;
                GameState.holdCounter = 0;
                Actor.animation = 3;
            } else if (GameState.trickChain == -1 && Actor.animation <= 0 && GameState.dogOnMap.facing == 3) {
                GameState.trickChain = 0;
                GameState.holdCounter = 0;
                Actor.animation = 0;
            }
            // A move that would leave cursorBounds is undone by applying the opposite step.
            if (step_x != 0 || step_y != 0) {
                GameState.cursorX += step_x;
                GameState.cursorY += step_y;
                if (!GameRoutines.rectContainsPoint(GameState.cursorBounds, GameState.cursorX, GameState.cursorY)) {
                    step_x *= -1;
                    step_y *= -1;
                    GameState.cursorX += step_x;
                    GameState.cursorY += step_y;
                    // Pushing down (key 2) against the edge while idle counts in exitPresses. From
                    // its reset value -1, the third such bump reaches 2 and opens the slot menu,
                    // as key 13 or 11 would. Any other blocked move sets it back to -1.
                    if (GameState.keys[2] > 0 && GameState.trickChain == 0 && GameState.comboCooldown < 0 && GameState.slotChain[0] != -1 && !GameState.comboFinishing && GameState.handSprite.animation == 0) {
                        ++GameState.exitPresses;
                        if (GameState.exitPresses == 2) {
                            GameState.exitPresses = -1;
                            GameState.cursorSprite.animation = -1;
                            GameState.handSprite.animation = -1;
                            GameState.selectedColumn = 0;
                            GameState.trickChain = 0;
                            Actor.animation = 0;
                            GameRoutines.runScript(44, 0);
                            return;
                        }
                    } else {
                        GameState.exitPresses = -1;
                    }
                }
                // The hand follows the cursor, except while it flies or rests (animation 3 and
                // above).
                if (GameState.handSprite.animation < 3) {
                    GameState.handX = GameState.cursorX << 8;
                    GameState.handY = GameState.cursorY << 8;
                }
            }
            // After flight the hand rests with animation 4. When the map dog then faces 3, it
            // takes the treat, the pending trick is credited through tryUseSlot, and the hand goes
            // back to the cursor for the next trick.
            if (GameState.handSprite.animation == 3) {
                // A flying hand moves by its velocity each call until the throw animation ends. It
                // then rests with animation 4, and comboCooldown -1 and trickChain -1 wait for the
                // map dog.
                GameState.handX += GameState.handVelX;
                GameState.handY += GameState.handVelY;
                if (GameState.handSprite.isAnimationDone()) {
                    GameState.handVelX = 0;
                    GameState.handVelY = 0;
                    GameState.handSprite.setAnimation(4);
                    GameState.comboCooldown = -1;
                    GameState.trickChain = -1;
                    Actor.animation = 0;
                }
            } else if (GameState.handSprite.animation == 4 && GameState.dogOnMap.facing == 3 && Actor.animation != 6) {
                Actor.animation = 6;
                if (GameState.pendingTrick != -1) {
                    // The trick index goes back to row offset and row: trick 5 is offset 8, row 1.
                    GameRoutines.tryUseSlot(GameState.pendingTrick / 4 * 8, GameState.pendingTrick % 4);
                    GameState.pendingTrick = -1;
                }
                GameState.handSprite.setAnimation(0);
                GameState.handX = GameState.cursorX << 8;
                GameState.handY = GameState.cursorY << 8;
            }
            // Animation 20 turns the cursor toward the other half of the screen. When it ends,
            // both sprites go back to idle and toggle bit 0 of their flags, the hand only while it
            // is not thrown.
            if (GameState.cursorSprite.animation == 20) {
                if (GameState.cursorSprite.isAnimationDone()) {
                    GameState.cursorSprite.setAnimation(18);
                    if (GameState.handSprite.animation < 3) {
                        GameState.handSprite.setAnimation(0);
                    }
                    if ((GameState.cursorSprite.flags & 1) == 0) {
                        GameState.cursorSprite.flags |= 1;
                        if (GameState.handSprite.animation < 3) {
                            GameState.handSprite.flags |= 1;
                        }
                    } else {
                        GameState.cursorSprite.flags &= ~1;
                        if (GameState.handSprite.animation < 3) {
                            GameState.handSprite.flags &= ~1;
                        }
                    }
                }
            } else if (GameState.cursorSprite.animation == 19) {
                // While a zone is picked (animation 19), a negative key 5 drops it back to idle.
                if (GameState.keys[5] < 0) {
                    GameState.cursorSprite.setAnimation(18);
                    GameState.handSprite.setAnimation(0);
                }
            } else if (GameState.cursorX < 120 && (GameState.cursorSprite.flags & 1) == 0 || GameState.cursorX > 120 && (GameState.cursorSprite.flags & 1) != 0) {
                GameState.cursorSprite.setAnimation(20);
                if (GameState.handSprite.animation < 3) {
                    GameState.handSprite.setAnimation(1);
                }
            }
            // comboCooldown only runs down while stepTimer is negative. stepTimer counts down to
            // -1 and hides the sparkle when it gets there.
            if (GameState.stepTimer < 0 && GameState.comboCooldown >= 0) {
                GameState.comboCooldown += -1;
            }
            if (GameState.stepTimer >= 0) {
                GameState.stepTimer += -1;
                if (GameState.stepTimer < 0) {
                    GameState.sparkleSprite.animation = -1;
                }
            }
        } else {
            GameState.cursorSprite.animation = -1;
            GameState.handSprite.animation = -1;
            GameState.selectedColumn = 0;
            GameState.trickChain = 0;
            Actor.animation = 0;
            GameRoutines.runScript(44, 0);
        }
    }

    /**
     * Mode 16 steps: 0 walk in, 1 place a trick per round for four rounds, 2 confirm, 3 slide
     * the panel, 4 wait for the view, 5 count in, 6 enter the hidden sequence, 7 play the combo, 8
     * score.
     */
    static final void updateStateMachine() {
        // The dog's tile column and its position inside that tile, in units. Step 0 walks until
        // tile 5, at or past its middle.
        int x = GameState.dog.x >> 8 >> 4;
        int sub_x = GameState.dog.x >> 8 & 0xF;
        switch (GameState.minigameStep) {
            case 0: {
                if (x == 5 && sub_x >= 8) {
                    Actor.animation = 0;
                    GameState.dog.action = 0;
                    GameState.dog.clearFlag(4);
                    // The dog stops in control mode 1 with its flag 4 cleared and no velocity,
                    // ready for the placement step.
                    GameState.dog.controlMode = 1;
                    GameState.dog.velX = 0;
                    GameState.dog.velY = 0;
                    ++GameState.minigameStep;
                    GameState.dirtyFlags |= 7 << 4;
                    return;
                }
                Actor.animation = 1;
                return;
            }
            case 1: {
                // stepTimer is set to 10 when the fourth icon lands. When it counts down to -1,
                // confirm dialog 216 opens and the step becomes 2.
                if (GameState.stepTimer >= 0) {
                    GameState.stepTimer += -1;
                    if (GameState.stepTimer < 0) {
                        ++GameState.minigameStep;
                        GameFlow.showDialog(1, 216, 43, 2, -1, -1, -1, -1);
                        GameState.dirtyFlags |= 1 << 5;
                        GameState.dirtyFlags |= 1 << 4;
                        return;
                    }
                    break;
                }
                // Both hand velocities at -1 mean no icon is flying, so input is accepted.
                if (GameState.handVelX == -1 && GameState.handVelY == -1) {
                    GameRoutines.updateMenuInput();
                    return;
                }
                // A flight adds its velocity once per call while flightFrames counts down.
                // Starting at 10, it stops on the 11th call, when the count goes negative.
                GameState.handX += GameState.handVelX;
                GameState.handY += GameState.handVelY;
                GameState.flightFrames += -1;
                if (GameState.flightFrames < 0) {
                    GameState.flightFrames = -1;
                    GameState.handVelX = -1;
                    GameState.handVelY = -1;
                    // After the fourth placement (roundIndex 4) a 10-call wait leads to the
                    // confirm dialog.
                    if (GameState.roundIndex == 4) {
                        GameState.stepTimer = 10;
                    }
                }
                GameState.dirtyFlags |= 1 << 5;
                GameState.dirtyFlags |= 1 << 4;
                return;
            }
            case 2: {
                // Waits for the dialog to close (direction 1, step negative). Answer 0 accepts:
                // the panel starts sliding toward offset 198 in tenths and penalties reset. Any
                // other answer clears all four rounds and returns to step 1.
                if (GameState.dialogDirection != 1 || GameState.dialogStep >= 0) break;
                if (GameState.dialogCursor == 0) {
                    ++GameState.minigameStep;
                    GameState.stepTimer = 10;
                    // handVelY is reused as the panel's slide per call. Step 3 snaps panelOffset
                    // to exactly 198 when its timer runs out.
                    GameState.handVelY = (198 - GameState.panelOffset) / 10;
                    GameState.penaltyPoints = 0;
                    return;
                }
                --GameState.minigameStep;
                for (int round = 0; round < 4; ++round) {
                    GameState.roundScores[round] = 0;
                    GameState.roundBonuses[round] = 0;
                    for (int column = 0; column < 3; ++column) {
                        GameState.roundSlots[round][column] = -1;
                    }
                }
                GameState.roundIndex = 0;
                GameState.dirtyFlags |= 1 << 5;
                GameState.dirtyFlags |= 1 << 4;
                return;
            }
            case 3: {
                if (GameState.stepTimer < 0) break;
                GameState.panelOffset += GameState.handVelY;
                GameState.stepTimer += -1;
                if (GameState.stepTimer >= 0) break;
                GameState.panelOffset = 198;
                ++GameState.minigameStep;
                GameState.dirtyFlags |= 1 << 4;
                GameState.dirtyFlags |= 1 << 6;
                // beginTransition changes the map view. Step 4 waits until its height is 72.
                GameView.beginTransition();
                return;
            }
            case 4: {
                if (GameState.mapViewHeight != 72) break;
                ++GameState.minigameStep;
                GameState.roundIndex = 0;
                int value = 0;
                // The last filled column of round 0 picks the direction sequence. If no column is
                // filled, value stays 0 and sequence 0 is used.
                for (int column = 0; column < 3 && GameState.roundSlots[GameState.roundIndex][column] != -1; ++column) {
                    value = GameState.roundSlots[GameState.roundIndex][column];
                }
                GameState.inputSequence = GameState.trickSequences[value];
                GameState.inputPosition = 0;
                // pendingTrick is reused as the count-in number: messages 34, 35 and 36 appear 20
                // calls apart, and 3 ends the count.
                GameState.pendingTrick = 0;
                GameState.stepTimer = 20;
                GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                return;
            }
            case 5: {
                GameState.stepTimer += -1;
                if (GameState.stepTimer < 0) {
                    GameState.pendingTrick += 1;
                    if (GameState.pendingTrick == 3) {
                        ++GameState.minigameStep;
                        GameState.inputScroll = 0;
                        GameState.inputBounce = 0;
                        GameState.mistakeCount = 0;
                    } else {
                        GameState.stepTimer = 20;
                        GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                    }
                }
                // While the count runs, the map dog's facing drives the actor: facing 2 gives
                // animation 3 and facing 3 gives 0, and only when the animation is 0 or below.
                if (Actor.animation <= 0 && GameState.dogOnMap.facing == 2) {
                    Actor.animation = 3;
                    return;
                }
                if (Actor.animation <= 0 && GameState.dogOnMap.facing == 3) {
                    Actor.animation = 0;
                    return;
                }
                break;
            }
            case 6: {
                // Up to three mistakes are allowed. updateSlotProgress sets stepTimer to 20 on
                // each one, and the third ends the round with its bonus set to 0 after that pause.
                if (GameState.mistakeCount < 3) {
                    GameRoutines.updateSlotProgress();
                }
                if (GameState.mistakeCount == 3) {
                    GameState.stepTimer += -1;
                    if (GameState.stepTimer >= 0) {
                        return;
                    }
                    GameState.roundBonuses[GameState.roundIndex] = 0;
                    GameState.roundIndex += 1;
                    if (GameState.roundIndex == 4) {
                        GameState.minigameStep = 8;
                        GameState.inputSequence = null;
                        GameState.dirtyFlags |= 1 << 4;
                    } else {
                        // A failed round goes straight to the count-in of the next round, with
                        // step 5, the next sequence and a fresh count.
                        GameState.minigameStep = 5;
                        int value = 0;
                        for (int column = 0; column < 3 && GameState.roundSlots[GameState.roundIndex][column] != -1; ++column) {
                            value = GameState.roundSlots[GameState.roundIndex][column];
                        }
                        GameState.inputSequence = GameState.trickSequences[value];
                        GameState.inputPosition = 0;
                        GameState.inputScroll = 0;
                        GameState.inputBounce = 0;
                        GameState.pendingTrick = 0;
                        GameState.stepTimer = 20;
                        GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                        GameState.dirtyFlags |= 1 << 4;
                    }
                    Actor.animation = 0;
                    return;
                }
                // updateSlotProgress clears inputSequence when the sequence is done. The round's
                // combo then starts at column 0 with particles and a 30-call cloud timer.
                if (GameState.inputSequence != null) break;
                ++GameState.minigameStep;
                int value = GameState.roundSlots[GameState.roundIndex][0];
                // The stored trick index goes back to offset and row: index 5 is offset 8, row 1.
                int slot_x = value / 4 * 8;
                int slot_y = value % 4;
                Actor.animation = GameState.trickTable[slot_x + slot_y];
                GameState.playingCombo = true;
                GameState.comboStep = 0;
                GameRoutines.resetParticles();
                GameState.cloudTimer = 30;
                return;
            }
            case 7: {
                if (GameState.playingCombo) {
                    // The combo ends when comboStep reaches 3 or an empty column.
                    if (GameState.comboStep == 3 || GameState.roundSlots[GameState.roundIndex][GameState.comboStep] == -1) {
                        GameState.playingCombo = false;
                        return;
                    }
                    int value = GameState.roundSlots[GameState.roundIndex][GameState.comboStep];
                    int slot_x = value / 4 * 8;
                    int slot_y = value % 4;
                    byte trick = GameState.trickTable[slot_x + slot_y];
                    if (trick == -1) {
                        GameState.playingCombo = false;
                        return;
                    }
                    if (Actor.animation != trick) {
                        Actor.animation = trick;
                    }
                    return;
                }
                // comboCooldown was set to 50 for mode 16 on completion. The next round starts
                // when it reaches 0.
                GameState.comboCooldown += -1;
                if (GameState.comboCooldown <= 0) {
                    GameState.roundIndex += 1;
                    if (GameState.roundIndex == 4) {
                        ++GameState.minigameStep;
                        GameState.stepTimer = 20;
                    } else {
                        GameState.minigameStep = 5;
                        int value = 0;
                        for (int column = 0; column < 3 && GameState.roundSlots[GameState.roundIndex][column] != -1; ++column) {
                            value = GameState.roundSlots[GameState.roundIndex][column];
                        }
                        GameState.inputSequence = GameState.trickSequences[value];
                        GameState.inputPosition = 0;
                        GameState.pendingTrick = 0;
                        GameState.stepTimer = 20;
                        GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                    }
                    Actor.animation = 0;
                    return;
                }
                break;
            }
            case 8: {
                // The map dog's facing drives the actor animation here as in step 5, even while
                // the result is shown.
                if (Actor.animation <= 0 && GameState.dogOnMap.facing == 2) {
                    Actor.animation = 3;
                } else if (Actor.animation <= 0 && GameState.dogOnMap.facing == 3) {
                    Actor.animation = 0;
                }
                if (GameState.stepTimer >= 0) {
                    GameState.stepTimer += -1;
                    return;
                }
                // Total = round scores + bonuses - penalties, floored at 0, compared with
                // rewardTable[3 + contestLevel]. A pass raises contestLevel up to 2 and advances
                // quest step 58 on contest level 0.
                if (GameState.keys[5] < 0) {
                    int scores = 0;
                    int bonuses = 0;
                    for (int round = 0; round < 4; ++round) {
                        scores += GameState.roundScores[round];
                        bonuses += GameState.roundBonuses[round];
                    }
                    int sum = scores + bonuses - GameState.penaltyPoints;
                    int total = sum >= 0 ? sum : 0;
                    if (total < GameState.rewardTable[3 + GameState.contestLevel]) {
                        GameFlow.showResultScreen(11, 221, GameState.contestLevel, 1, 0, 1);
                    } else {
                        if (GameState.questStep == 58 && GameState.contestLevel == 0) {
                            GameState.questStep += 1;
                            GameState.checkpointStep = GameState.questStep;
                        }
                        GameFlow.showResultScreen(12, 221, GameState.contestLevel + 1, 1, 0, 0);
                        if (GameState.contestLevel < 2) {
                            GameState.contestLevel += 1;
                        }
                    }
                    // Clearing keys[5] uses up the press, so the same press cannot show the result
                    // a second time.
                    GameState.keys[5] = 0;
                }
                break;
            }
        }
    }

    /**
     * Slot menu input for modes 15 and 16. While slotSwitchTimer counts 2, 1, 0 the card change
     * animates, and the chain is rebuilt when it drops below 0. Left and right wrap between
     * columns, skipping empty ones, so at least one column must hold a trick or the skip loop
     * never ends.
     */
    static final void updateMenuInput() {
        if (GameState.slotSwitchTimer >= 0) {
            GameState.slotSwitchTimer += -1;
            if (GameState.slotSwitchTimer < 0) {
                GameRoutines.refreshSlotChain();
            }
        } else if (GameState.keys[13] >= 0 && GameState.keys[11] >= 0 || GameState.mode != 15) {
            if (GameState.keys[3] < 0) {
                GameState.selectedColumn = GameState.selectedColumn == 0 ? 2 : GameState.selectedColumn - 1;
                // The skip loop passes empty columns. Example: with column 1 empty, left from
                // column 2 goes to 1 and then to 0.
                while (GameState.slotChain[GameState.selectedColumn * 2 + 0] == -1) {
                    GameState.selectedColumn = GameState.selectedColumn == 0 ? 2 : GameState.selectedColumn - 1;
                }
            } else if (GameState.keys[4] < 0) {
                GameState.selectedColumn = GameState.selectedColumn == 2 ? 0 : GameState.selectedColumn + 1;
                while (GameState.slotChain[GameState.selectedColumn * 2 + 0] == -1) {
                    GameState.selectedColumn = GameState.selectedColumn == 2 ? 0 : GameState.selectedColumn + 1;
                }
            } else if (GameState.keys[1] < 0) {
                // Keys 1 and 2 change the row of the selected column through moveSelection,
                // directions 0 and 1.
                GameRoutines.moveSelection(0);
            } else if (GameState.keys[2] < 0) {
                GameRoutines.moveSelection(1);
            } else if (GameState.keys[5] < 0 && GameState.mode == 15 && GameState.questStep >= 41) {
                int slot_x = GameState.slotChain[GameState.selectedColumn * 2 + 0];
                int slot_y = GameState.slotChain[GameState.selectedColumn * 2 + 1];
                int slot_i = (slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8;
                GameState.inputSequence = GameState.trickSequences[slot_i];
                GameState.inputPosition = 0;
                GameState.inputScroll = 0;
                GameState.inputBounce = 0;
                GameRoutines.runScript(45, 0);
                GameState.dirtyFlags |= 7 << 4;
            } else if (GameState.keys[5] < 0 && GameState.mode == 16) {
                // Placing in mode 16 flies an icon, in pixels, from under the selected card (37 +
                // column * 65, 214) to the round's box (8 + round * 56, 25). Example: round 1 from
                // column 2 goes from (167, 214) to (64, 25), with steps -103 / 10 = -10 and -189 /
                // 10 = -18.
                int target_x = 8 + GameState.roundIndex * 56;
                GameState.handX = 37 + GameState.selectedColumn * 65;
                GameState.handY = 214;
                GameState.handVelX = (target_x - GameState.handX) / 10;
                GameState.handVelY = (25 - GameState.handY) / 10;
                GameState.flightFrames = 10;
                int last_slot = 0;
                // Columns up to the selected one are stored as trick indices and the rest as -1.
                // last_slot ends as the selected column's trick, the finishing trick.
                for (int column = 0; column < 3; ++column) {
                    if (column <= GameState.selectedColumn) {
                        int slot_x = GameState.slotChain[column * 2 + 0];
                        int slot_y = GameState.slotChain[column * 2 + 1];
                        int slot_i = (slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8;
                        GameState.roundSlots[GameState.roundIndex][column] = slot_i;
                        last_slot = slot_i;
                    } else {
                        GameState.roundSlots[GameState.roundIndex][column] = -1;
                    }
                }
                // Score and bonus both start at 5 per column used, so three columns give 15 and
                // 15.
                int score = (GameState.selectedColumn + 1) * 5;
                int bonus = (GameState.selectedColumn + 1) * 5;
                if (GameState.roundIndex > 0) {
                    int count = 0;
                    // Earlier rounds are searched for the same finishing trick. The bound
                    // roundIndex - 1 leaves out the round just before this one.
                    for (int round = 0; round < GameState.roundIndex - 1; ++round) {
                        int last = 0;
                        for (int column = 0; column < 3 && GameState.roundSlots[round][column] != -1; ++column) {
                            last = GameState.roundSlots[round][column];
                        }
                        if (last == last_slot) {
                            ++count;
                        }
                    }
                    // Example: score 15 with the finisher found in two earlier rounds becomes 15 /
                    // 3 = 5.
                    if (count != 0) {
                        // repeating a finishing trick lowers the score
                        score /= count + 1;
                    } else {
                        // With no repeat, a first trick that differs from the previous round's
                        // adds 3 and a different combo length adds 5, so 15 can rise to 23.
                        int last_length = 0;
                        for (int column = 0; column < 3 && GameState.roundSlots[GameState.roundIndex - 1][column] != -1; ++column) {
                            ++last_length;
                        }
                        if (GameState.roundSlots[GameState.roundIndex - 1][0] != GameState.roundSlots[GameState.roundIndex][0]) {
                            score += 3;
                        }
                        if (last_length != GameState.selectedColumn + 1) {
                            score += 5;
                        }
                    }
                }
                GameState.roundScores[GameState.roundIndex] = score;
                GameState.roundBonuses[GameState.roundIndex] = bonus;
                // roundIndex moves on at launch. drawHud treats the newest round as still flying
                // until both velocities are -1 again.
                GameState.roundIndex += 1;
            } else if (GameState.keys[6] < 0 && GameState.mode == 16) {
                // Key 6 takes back the last placed round. Its score and bonus stay in the arrays
                // until a new placement overwrites them.
                if (GameState.roundIndex > 0) {
                    GameState.roundIndex += -1;
                    for (int column = 0; column < 3; ++column) {
                        GameState.roundSlots[GameState.roundIndex][column] = -1;
                    }
                }
                GameState.dirtyFlags |= 1 << 4;
            }
        } else {
            // Key 13 or 11 negative in mode 15 leaves the menu, and cursor and hand return to
            // idle.
            GameState.cursorSprite.setAnimation(18);
            GameState.handSprite.setAnimation(0);
        }
        // The card and name bar bands are marked dirty on every call, whatever the branch.
        GameState.dirtyFlags |= 1 << 5;
        GameState.dirtyFlags |= 1 << 6;
    }

    /**
     * Handles the direction-sequence entry shared by modes 15 and 16. A correct key 1 to 4
     * (direction 0 to 3) advances inputPosition, scrolls the row 33 pixels left, adds bounce and
     * plays sniffSprite animation 10 + direction. When that animation ends after the last
     * direction, the sequence is cleared and the combo starts. inputSequence must be set whenever
     * this runs.
     */
    static final void updateSlotProgress() {
        GameState.dirtyFlags |= 1 << 4;
        // The bounce halves each call and drops to 0 once it reaches 1 or less, so 33 goes 16, 8,
        // 4, 2 and then 0.
        if (GameState.inputBounce > 0) {
            GameState.inputBounce >>= 1;
            if (GameState.inputBounce <= 1) {
                GameState.inputBounce = 0;
            }
        }
        // Completion waits for the last key's animation to end, so it is always seen on a later
        // call than the key press.
        if (GameState.sniffSprite.animation != -1 && GameState.sniffSprite.isAnimationDone()) {
            GameState.sniffSprite.animation = -1;
            if (GameState.inputPosition == GameState.inputSequence.length) {
                GameState.inputSequence = null;
                GameState.playingCombo = true;
                GameState.comboStep = 0;
                // Mode 15 saves the result: cooldown 60, all bands dirty, dialog type 5 with the
                // trick's name, and cursor and hand back to idle.
                if (GameState.mode == 15) {
                    int slot_x = GameState.slotChain[GameState.selectedColumn * 2 + 0];
                    int slot_y = GameState.slotChain[GameState.selectedColumn * 2 + 1];
                    GameState.comboCooldown = 60;
                    GameState.dirtyFlags |= 7 << 4;
                    // Below quest step 45, finishing a sequence saves. Mode 16 gets a 50-call
                    // cooldown instead of 60.
                    if (GameState.questStep < 0x2D) {
                        GameFlow.persistGame(true);
                    }
                    GameFlow.setDialogState(5, GameState.trickNameIds[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8], -1);
                    GameState.cursorSprite.setAnimation(18);
                    GameState.handSprite.setAnimation(0);
                } else {
                    GameState.comboCooldown = 50;
                }
                return;
            }
        }
        // Keys are ignored once every direction has been entered and only the last animation
        // remains.
        if (GameState.inputPosition >= GameState.inputSequence.length) {
            return;
        }
        // Keys 1 to 4 map to directions 0 to 3, and only the first pressed one in that order
        // counts.
        int pressed_dir = -1;
        if (GameState.keys[1] < 0) {
            pressed_dir = 0;
        } else if (GameState.keys[2] < 0) {
            pressed_dir = 1;
        } else if (GameState.keys[3] < 0) {
            pressed_dir = 2;
        } else if (GameState.keys[4] < 0) {
            pressed_dir = 3;
        }
        if (pressed_dir == GameState.inputSequence[GameState.inputPosition]) {
            ++GameState.inputPosition;
            GameState.inputScroll -= 33;
            GameState.inputBounce += 33;
            GameState.sniffSprite.setAnimation(10 + pressed_dir);
            GameState.sniffSprite.frameTime = 0;
            GameState.sniffSprite.frame = 0;
        } else if (GameState.mode == 16 && pressed_dir != -1) {
            GameState.stepTimer = 20;
            ++GameState.mistakeCount;
            GameState.penaltyPoints += 5;
        }
    }

    /**
     * Converts a row offset and row to a trick index, where offset 16, row 3 is trick 11. Returns
     * true while progress is below the requirement, incrementing it. Returns true once more when
     * the trick unlocks, saving below quest step 45. Returns false once the trick is unlocked.
     */
    static final boolean tryUseSlot(int x, int y) {
        x = (x + y) / 8 * 4 + (x + y) % 8;
        if (GameState.trickProgress[x] < GameState.trickRequirements[x]) {
            GameState.trickProgress[x]++;
            return true;
        }
        // Progress is at the requirement here. trickUnlocked 0 marks this as the unlocking call,
        // which also raises the popup through unlockedSlot.
        if (GameState.trickUnlocked[x] == 0) {
            GameState.unlockedSlot = x;
            GameState.trickUnlocked[x] = 1;
            if (GameState.questStep < 0x2D) {
                GameFlow.persistGame(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Changes the selected column's row. Direction 0 (key 1) raises it, wrapping 3 to 0. Direction
     * 1 (key 2) lowers it, wrapping 0 to 3. Rows with no trick or a locked trick are skipped, so
     * the loop ends only if some row, possibly the current one, is valid. The new row is not
     * stored at once: slotSwitchTimer 2 runs the card animation, and refreshSlotChain applies
     * pendingSlotRow when the timer drops below 0.
     */
    static final void moveSelection(int direction) {
        int slot_x = GameState.slotChain[GameState.selectedColumn * 2 + 0];
        int slot_y = GameState.slotChain[GameState.selectedColumn * 2 + 1];
        if (direction == 0) {
            slot_y = slot_y == 3 ? 0 : slot_y + 1;
            while (GameState.trickTable[slot_x + slot_y] == -1 || GameState.trickUnlocked[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8] == 0) {
                slot_y = slot_y == 3 ? 0 : slot_y + 1;
            }
        } else if (direction == 1) {
            slot_y = slot_y == 0 ? 3 : slot_y - 1;
            while (GameState.trickTable[slot_x + slot_y] == -1 || GameState.trickUnlocked[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8] == 0) {
                slot_y = slot_y == 0 ? 3 : slot_y - 1;
            }
        }
        if (GameState.slotChain[GameState.selectedColumn * 2 + 1] != slot_y) {
            GameState.slotSwitchTimer = 2;
            GameState.pendingSlotRow = slot_y;
        }
    }

    /**
     * Rebuilds the columns after the selected one. A pending row change is applied first. Each
     * following column takes its row offset from trickTable[offset + row + 4] of the column before
     * it and the first row there with an unlocked trick. Example: column 0 at offset 8, row 1
     * reads trickTable[13]. If that is 16, column 1 becomes offset 16 with its first usable row.
     */
    static final void refreshSlotChain() {
        if (GameState.pendingSlotRow != -1) {
            GameState.slotChain[GameState.selectedColumn * 2 + 1] = GameState.pendingSlotRow;
            GameState.pendingSlotRow = -1;
        }
        int slot_x = GameState.slotChain[GameState.selectedColumn * 2 + 0];
        int slot_y = GameState.slotChain[GameState.selectedColumn * 2 + 1];
        int column = GameState.selectedColumn + 1;
        while (column < 3) {
            // A follow-up offset of 0 empties this column. The loop then repeats the same test
            // with the same values, so every later column is emptied too.
            if (GameState.trickTable[slot_x + slot_y + 4] == 0) {
                GameState.slotChain[column * 2 + 0] = -1;
                GameState.slotChain[column * 2 + 1] = -1;
            } else {
                slot_x = GameState.trickTable[slot_x + slot_y + 4];
                slot_y = 0;
                while (slot_y < 4 && (GameState.trickTable[slot_x + slot_y] == -1 || GameState.trickUnlocked[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8] == 0)) {
                    ++slot_y;
                }
                if (slot_y < 4) {
                    GameState.slotChain[column * 2 + 0] = slot_x;
                    GameState.slotChain[column * 2 + 1] = slot_y;
                } else {
                    while (column < 3) {
                        GameState.slotChain[column * 2 + 0] = -1;
                        GameState.slotChain[column * 2 + 1] = -1;
                        ++column;
                    }
                    break;
                }
            }
            ++column;
        }
    }

    /**
     * A 52 x 60 card with two shade lines at the bottom. plain true picks the normal box style 18
     * and colour 32511; false, the highlighted style 22 and 0xF76A73. Index -1 draws no icon.
     */
    static final void drawSlotButton(int x, int y, int index, boolean plain) {
        GameView.drawFramedBox(plain ? 18 : 22, x, y, 52, 60, 0xFFFFFF, plain ? 32511 : 0xF76A73);
        GameState.graphics.setColor(11837877);
        GameState.graphics.drawLine(x + 2, y + 60 - 1, x + 52 - 3, y + 60 - 1);
        GameState.graphics.setColor(14538473);
        GameState.graphics.drawLine(x + 2, y + 60 - 2, x + 52 - 2, y + 60 - 2);
        if (index != -1) {
            GameScreen.drawSpriteFrame(9, index, 0, x, y);
        }
    }

    /**
     * Redraws modes 15 and 16 in bands chosen by dirtyFlags: bit 4 the input panel from y 148,
     * bit 5 the cards (y 196-286), and bit 6 the name bar (y 287-319). redrawAll sets all seven
     * low bits (127).
     */
    static final void drawHud() throws Exception {
        if (GameState.mode != 15 && GameState.mode != 16) {
            return;
        }
        // redrawAll replaces the mask instead of adding to it, so any bit above 6 is dropped for
        // that frame.
        if (GameState.redrawAll) {
            GameState.dirtyFlags = 127;
        }
        // A dialog of type below 5 with dialogTimer -1 and a non-negative step forces all three
        // bands every frame.
        if (GameState.dialogType != -1 && GameState.dialogType < 5 && GameState.dialogTimer == -1 && GameState.dialogStep >= 0) {
            GameState.dirtyFlags |= 7 << 4;
        }
        if (GameState.dialogHighlight > 0) {
            GameState.dirtyFlags |= 7 << 4;
        }
        if (GameState.cameraMode == 7) {
            GameState.dirtyFlags |= 1 << 5;
            GameState.dirtyFlags |= 1 << 4;
        }
        // Mode 15 draws into the map view: frame 12 of set 11 at (209, 102), then the hand and the
        // cursor. handX and handY are already fixed point, while the cursor is kept in pixels and
        // shifted here.
        if (GameState.mode == 15) {
            GameState.graphics.setClip(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);
            GameScreen.drawSpriteFrame(11, 12, 0, 209, 102);
            GameState.handSprite.x = GameState.handX;
            GameState.handSprite.y = GameState.handY;
            GameState.cursorSprite.x = GameState.cursorX << 8;
            GameState.cursorSprite.y = GameState.cursorY << 8;
            // Animations advance only when drawn, so the hand and the cursor stand still while
            // cloudTimer runs or the cursor is hidden.
            if (GameState.cloudTimer < 0 && GameState.cursorSprite.animation != -1) {
                GameState.handSprite.draw(GameState.graphics);
                GameState.handSprite.nextFrame();
                GameState.cursorSprite.draw(GameState.graphics);
                GameState.cursorSprite.nextFrame();
            }
        } else if (GameState.mode == 16 && GameState.minigameStep == 5) {
            GameState.graphics.setClip(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);
            // The count-in shows the sequence as icons 22 pixels apart, centred in the map view.
            // Four directions give a width of 22 * 3 + 26 = 92.
            int width = 22 * (GameState.inputSequence.length - 1) + 26;
            int left = GameState.mapViewX + GameState.mapViewWidth / 2 - width / 2 + 13;
            int top = GameState.mapViewY + 1 + 13;
            for (int i = 0; i < GameState.inputSequence.length; ++i) {
                GameScreen.drawSpriteFrame(8, 15 + GameState.inputSequence[i], 0, left + i * 22, top);
            }
        }
        // From here the clip is the screen below y 22.
        GameState.graphics.setClip(0, 22, 240, 299);
        // While the panel slides, everything below 21 + panelOffset is filled and bits 4 to 6 are
        // cleared, so no band draws over the slide this frame. Bits 0 and 1 are set instead.
        if (GameState.mode == 16 && GameState.minigameStep == 3) {
            int min_y = 21 + GameState.panelOffset;
            GameState.graphics.setColor(0x505068);
            GameState.graphics.fillRect(0, min_y, 240, 320 - min_y);
            GameState.dirtyFlags &= ~(7 << 4);
            GameState.dirtyFlags |= 1;
            GameState.dirtyFlags |= 2;
        }
        if (GameState.mode == 16 && GameState.minigameStep == 6) {
            // One mark per mistake (frame 1 of set 8), 22 pixels apart from (100, 128).
            for (int i = 0; i < GameState.mistakeCount; ++i) {
                GameScreen.drawSpriteFrame(8, 1, 0, 100 + i * 22, 128);
            }
        }
        if ((GameState.dirtyFlags & 1 << 4) != 0) {
            // Before the slide, mode 16's input band is only a strip at y 175 under a line at y
            // 174. From round 1 on it shows string 215.
            if (GameState.mode == 16 && GameState.minigameStep < 3) {
                GameState.graphics.setColor(0);
                GameState.graphics.drawLine(0, 174, 240, 174);
                GameState.graphics.setColor(0xFFFFFF);
                GameState.graphics.fillRect(0, 175, 240, 24);
                if (GameState.minigameStep == 1 && GameState.roundIndex > 0) {
                    GameState.font.setPalette(1);
                    GameState.font.drawString(GameState.graphics, DataReader.getString(215), 120, 186, 3);
                }
            } else {
                // Mode 15 draws the panel at its home position. In mode 16 it follows panelOffset,
                // so at the final 198 it sits 74 pixels lower.
                int bottom_y = GameState.mode == 15 ? 0 : GameState.panelOffset - 124;
                GameRoutines.drawBottomPanel(0, bottom_y);
            }
        }
        // Cards are drawn in mode 15 always, and in mode 16 only before step 3.
        if ((GameState.dirtyFlags & 1 << 5) != 0 && (GameState.mode == 15 || GameState.minigameStep < 3)) {
            GameState.graphics.setColor(0x505068);
            GameState.graphics.fillRect(0, 196, 240, 91);
            // The frame and the edge frames 36 and 37 appear only while the cards take input: mode
            // 16 step 1, or mode 15 with the cursor hidden and no sequence.
            if (GameState.mode == 16 && GameState.minigameStep > 0 && GameState.minigameStep < 2 || GameState.mode == 15 && GameState.cursorSprite.animation == -1 && GameState.inputSequence == null) {
                GameState.graphics.setColor(0xF76A73);
                GameState.graphics.drawRect(0, 196, 239, 90);
                GameScreen.drawSpriteFrame(11, 36, 0, 0, 253);
                GameScreen.drawSpriteFrame(11, 37, 0, 239, 253);
            }
            int slot_count = 0;
            for (int column = 0; column < 3; ++column) {
                int slot_x = GameState.slotChain[column * 2 + 0];
                int slot_y = GameState.slotChain[column * 2 + 1];
                if (slot_x == -1) continue;
                // switching counts the usable rows of the column whose row is changing. Its top
                // card, count switching - 1, is shifted 0, 1 and 2 pixels right and 0, 2 and 4 up
                // as slotSwitchTimer runs 2, 1, 0.
                int switching = -1;
                if (GameState.slotSwitchTimer >= 0 && GameState.selectedColumn == column) {
                    switching = 0;
                    for (int row = 0; row < 4; ++row) {
                        int index = slot_x + row;
                        if (GameState.trickTable[index] != -1 && GameState.trickUnlocked[index / 8 * 4 + index % 8] == 1) {
                            ++switching;
                        }
                    }
                }
                // Each usable row stacks one more card 3 pixels right and 3 up, from (28 + column
                // * 65, 223). Every card in a column shows the icon of the selected row.
                int count = 0;
                for (int row = 0; row < 4; ++row) {
                    int slot_col = slot_x + row;
                    if (GameState.trickTable[slot_col] == -1 || GameState.trickUnlocked[slot_col / 8 * 4 + slot_col % 8] != 1) continue;
                    int slot_dx = 28 + count * 3 + column * 65;
                    int slot_dy = 223 + count * -3;
                    byte icon = GameState.trickIcons[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8];
                    if (count == switching - 1) {
                        slot_dx += (2 - GameState.slotSwitchTimer) * 1;
                        slot_dy -= (2 - GameState.slotSwitchTimer) * 2;
                    }
                    // A card is highlighted (plain false) only in the selected column with the
                    // cursor hidden, in mode 15, or in mode 16 at step 1.
                    GameRoutines.drawSlotButton(slot_dx, slot_dy, icon, GameState.mode == 16 && (GameState.minigameStep <= 0 || GameState.minigameStep >= 2) || column != GameState.selectedColumn || GameState.cursorSprite.animation != -1);
                    ++count;
                }
                if (column == GameState.selectedColumn) {
                    slot_count = count;
                }
            }
            if (GameState.mode == 16 && GameState.minigameStep > 0 && GameState.minigameStep < 2 || GameState.mode == 15 && GameState.cursorSprite.animation == -1 && GameState.inputSequence == null) {
                // Frame 34 marks the top of the selected column's stack, using that column's card
                // count.
                GameScreen.drawSpriteFrame(11, 34, 0, 28 + slot_count * 3 + GameState.selectedColumn * 65, 223 + slot_count * -3 + 2);
            }
        }
        if ((GameState.dirtyFlags & 1 << 6) != 0) {
            // From step 3 on, mode 16 only clears a 17-pixel strip at y 264 instead of the name
            // bar.
            if (GameState.mode == 16 && GameState.minigameStep >= 3) {
                GameState.graphics.setColor(0x505068);
                GameState.graphics.fillRect(0, 264, 240, 17);
            } else {
                GameState.graphics.setColor(0x505068);
                GameState.graphics.fillRect(0, 287, 240, 33);
                GameView.drawFramedBox(18, 22, 289, 196, 24, 0xFFFFFF, 32511);
                // The name bar shows the selected column's trick name. An empty column or a name
                // id of -1 leaves it blank.
                int slot_x = GameState.slotChain[GameState.selectedColumn * 2 + 0];
                int slot_y = GameState.slotChain[GameState.selectedColumn * 2 + 1];
                if (slot_x != -1) {
                    int name_id = GameState.trickNameIds[(slot_x + slot_y) / 8 * 4 + (slot_x + slot_y) % 8];
                    if (name_id != -1) {
                        GameState.font.setPalette(1);
                        GameState.font.drawString(GameState.graphics, DataReader.getString(name_id), 120, 300, 3);
                    }
                }
            }
            // Drawing this band also marks bits 0 and 1.
            GameState.dirtyFlags |= 1;
            GameState.dirtyFlags |= 2;
        }
        if (GameState.mode == 16 && GameState.minigameStep <= 2) {
            GameState.graphics.setClip(0, 0, 240, 320);
            // Placed rounds are drawn in their boxes. While the newest icon still flies, its box
            // is left out and the icon is drawn at handX and handY, which hold pixels in mode 16.
            int placed = GameState.handVelX == -1 && GameState.handVelY == -1 ? GameState.roundIndex : GameState.roundIndex - 1;
            for (int round = 0; round < placed; ++round) {
                int last = 0;
                for (int column = 0; column < 3 && GameState.roundSlots[round][column] != -1; ++column) {
                    last = GameState.roundSlots[round][column];
                }
                GameRoutines.drawSlotButton(8 + round * 56, 25, GameState.trickIcons[last], true);
            }
            if (GameState.handVelX != -1 && GameState.handVelY != -1) {
                int last = 0;
                // roundIndex - 1 is the round just placed, because updateMenuInput advances
                // roundIndex at launch.
                for (int column = 0; column < 3 && GameState.roundSlots[GameState.roundIndex - 1][column] != -1; ++column) {
                    last = GameState.roundSlots[GameState.roundIndex - 1][column];
                }
                GameRoutines.drawSlotButton(GameState.handX, GameState.handY, GameState.trickIcons[last], true);
            }
        }
        if (GameState.mode == 16 && GameState.minigameStep == 8 && GameState.stepTimer < 0) {
            GameState.graphics.setClip(0, 0, 240, 320);
            int scores = 0;
            int bonuses = 0;
            for (int round = 0; round < 4; ++round) {
                scores += GameState.roundScores[round];
                bonuses += GameState.roundBonuses[round];
            }
            int sum = scores + bonuses - GameState.penaltyPoints;
            int total = sum >= 0 ? sum : 0;
            GameFlow.drawPanel(37, 108, 165, 104, 0xFFFFFF, false);
            // Line height is the font's first metric byte plus 1.
            int line = (GameState.font.metrics[0] & 0xFF) + 1;
            GameState.font.setPalette(1);
            for (int row = 0; row < 4; ++row) {
                // the fourth label goes one line lower, below a gap
                if (row == 3) {
                    ++row;
                }
                // Rows 0, 1, 2 and 4 hold strings 217, 218, 219 and 220, leaving a gap before the
                // total. The values are drawn right-aligned at x 186 with anchor 24, TOP | RIGHT.
                GameState.font.drawString(GameState.graphics, DataReader.getString(217 + (row == 4 ? 3 : row)), 53, 124 + row * line, 20);
            }
            GameState.font.drawString(GameState.graphics, "" + scores, 186, 124, 24);
            GameState.font.drawString(GameState.graphics, "" + bonuses, 186, 124 + 1 * line, 24);
            // The penalty value gets a minus sign only when it is above 0.
            GameState.font.drawString(GameState.graphics, (GameState.penaltyPoints > 0 ? "-" : "") + GameState.penaltyPoints, 186, 124 + 2 * line, 24);
            GameState.font.drawString(GameState.graphics, "" + total, 186, 124 + 4 * line, 24);
        }
        // Mode 16 stops here. The sparkle and the unlock popup belong to mode 15.
        if (GameState.mode == 16) {
            return;
        }
        if (GameState.sparkleSprite.animation != -1) {
            GameState.sparkleSprite.paint(GameState.graphics);
            GameState.sparkleSprite.nextFrame();
        }
        // dialogHighlight 1 marks the unlock popup as set up, so sprites reset once per unlock.
        if (GameState.cloudTimer < 0 && GameState.unlockedSlot != -1 && GameState.dialogHighlight <= 0) {
            GameState.dialogHighlight = 1;
            GameView.initSparks();
            GameState.cursorSprite.setAnimation(18);
            GameState.handSprite.setAnimation(0);
            GameState.handX = GameState.cursorX << 8;
            GameState.handY = GameState.cursorY << 8;
        }
        // updateSparks runs on every mode 15 frame that reaches this point, popup or not.
        GameView.updateSparks();
        // The popup shows the new trick's card, string 214 and the trick name wrapped to 194
        // pixels, all centred on x 120 with anchor 17, TOP | HCENTER.
        if (GameState.cloudTimer < 0 && GameState.unlockedSlot != -1) {
            GameFlow.drawPanel(20, 80, 200, 160, 0xFFFFFF, false);
            GameRoutines.drawSlotButton(94, 105, GameState.trickIcons[GameState.unlockedSlot], true);
            int line = (GameState.font.metrics[0] & 0xFF) + 1;
            GameState.font.setPalette(1);
            GameState.font.drawString(GameState.graphics, DataReader.getString(214), 120, 186, 17);
            String name = DataReader.getString(GameState.trickNameIds[GameState.unlockedSlot]);
            name = GameFlow.wrapText(name, 194);
            GameState.font.drawText(GameState.graphics, name, 120, 186 + line, 17);
        }
    }

    /**
     * The input panel is 49 pixels high at y + 148. Slots are 26 pixels on a 33-pixel pitch from x
     * + 7, shifted by inputScroll and the bounce. The frame around the current slot appears only
     * after the bounce settles. In mode 16 the panel stays empty until step 6.
     */
    static final void drawBottomPanel(int x, int y) {
        // The panel band is drawn on every call, even when no sequence is set.
        GameState.graphics.setColor(32511);
        GameState.graphics.fillRect(0 + x, 148 + y, 240, 49);
        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.drawLine(0, 148 + y - 1, 240, 148 + y - 1);
        if (GameState.mode == 16 && GameState.minigameStep < 6) {
            return;
        }
        // Without a sequence only the empty band is drawn.
        if (GameState.inputSequence != null) {
            GameState.graphics.setColor(0xF76A73);
            GameState.graphics.drawRect(0 + x, 148 + y, 239, 48);
            for (int i = 0; i < GameState.inputSequence.length; ++i) {
                // Each correct key moves inputScroll back by 33, so once the bounce is gone the
                // current slot sits at x + 7. After 2 keys, slot 2 is at 7 + 66 - 66.
                if (i == GameState.inputPosition && GameState.inputBounce == 0) {
                    int slot_dx = x + 7 - 2 + i * 33 + GameState.inputScroll + GameState.inputBounce;
                    int slot_dy = y + 161 - 2;
                    GameState.graphics.setColor(0xFFFFFF);
                    GameState.graphics.fillRect(slot_dx, slot_dy, 30, 30);
                    GameState.graphics.drawLine(slot_dx + 2, slot_dy - 1, slot_dx + 2 + 26 - 1, slot_dy - 1);
                    GameState.graphics.drawLine(slot_dx + 2, slot_dy + 26 + 4, slot_dx + 2 + 26 - 1, slot_dy + 26 + 4);
                    GameState.graphics.drawLine(slot_dx - 1, slot_dy + 2, slot_dx - 1, slot_dy + 2 + 26 - 1);
                    GameState.graphics.drawLine(slot_dx + 26 + 4, slot_dy + 2, slot_dx + 26 + 4, slot_dy + 2 + 26 - 1);
                }
                byte index = GameState.inputSequence[i];
                int slot_dx = x + 7 + i * 33 + GameState.inputScroll + GameState.inputBounce;
                int slot_dy = y + 161;
                // Slots after the current one use box style 26 with the two colours swapped.
                boolean pending = i > GameState.inputPosition;
                GameView.drawFramedBox(pending ? 26 : 4, slot_dx, slot_dy, 26, 26, pending ? 0x505068 : 0xFFFFFF, pending ? 0xFFFFFF : 0x505068);
                // While sniffSprite plays, it is drawn for the slot just passed at the next slot's
                // position, 33 further on, and that slot's icon is not drawn.
                if (i == GameState.inputPosition - 1 && GameState.sniffSprite.animation != -1) {
                    int spX = x + 7 + 33 * i + GameState.inputScroll + 33;
                    int spY = y + 161;
                    GameState.sniffSprite.x = spX << 8;
                    GameState.sniffSprite.y = spY << 8;
                    GameState.sniffSprite.draw(GameState.graphics);
                    GameState.sniffSprite.nextFrame();
                } else if (GameState.mode == 16) {
                    GameScreen.drawSpriteFrame(8, 0, 0, slot_dx, slot_dy);
                } else {
                    GameScreen.drawSpriteFrame(8, 2 + index + (pending ? 0 : 4), 0, slot_dx, slot_dy);
                }
            }
            GameState.graphics.setColor(0xF76A73);
            GameState.graphics.drawLine(0 + x, 148 + y, 0, 148 + y + 49 - 1);
        }
    }

    /**
     * Scatters the 15 streaks inside the map view, with random lengths between 20 and 100 and
     * speeds between 20 and 45. Streaks restart at x 240 once they have passed x 0.
     */
    static final void resetParticles() {
        GameState.rainMinX = 0;
        GameState.rainResetX = 240;
        for (int i = 0; i < 15; ++i) {
            GameState.rainX[i] = DataReader.random(GameState.mapViewX, GameState.mapViewX + GameState.mapViewWidth);
            GameState.rainY[i] = DataReader.random(GameState.mapViewY, GameState.mapViewY + GameState.mapViewHeight);
            GameState.rainLength[i] = DataReader.random(20, 100);
            GameState.rainSpeed[i] = DataReader.random(20, 45);
        }
    }

    /**
     * Same as resetParticles, but over x 0 to 240 and y 57 to 207 instead of the map view.
     */
    static final void resetParticlesFullScreen() {
        GameState.rainMinX = 0;
        GameState.rainResetX = 240;
        for (int i = 0; i < 15; ++i) {
            GameState.rainX[i] = DataReader.random(0, 240);
            GameState.rainY[i] = DataReader.random(57, 207);
            GameState.rainLength[i] = DataReader.random(20, 100);
            GameState.rainSpeed[i] = DataReader.random(20, 45);
        }
    }

    /**
     * Streaks move left by their speed. One whose right end has passed rainMinX restarts at
     * rainResetX. Skipped on screens 35 and 36.
     */
    static final void updateParticles() {
        if (GameState.screen == 35 || GameState.screen == 36) {
            return;
        }
        GameState.graphics.setColor(6384027);
        for (int i = 0; i < 15; ++i) {
            // Example: a streak at x -50 of length 40 ends at -10, below 0, so it restarts at 240
            // this call without moving.
            if (GameState.rainX[i] + GameState.rainLength[i] < GameState.rainMinX) {
                GameState.rainX[i] = GameState.rainResetX;
            } else {
                GameState.rainX[i] -= GameState.rainSpeed[i];
            }
            int sx = GameState.rainX[i];
            int ex = GameState.rainLength[i] + sx;
            int y = GameState.rainY[i];
            GameState.graphics.drawLine(sx, y, ex, y);
        }
    }

    /**
     * Vibrates for duration milliseconds through MIDP Display.vibrate when the setting is on. Any
     * exception from the display is caught and ignored.
     */
    static final void vibrate(int duration) {
        if (GameState.vibrationOn) {
            try {
                Display.getDisplay(GloftDOGZ.instance).vibrate(duration);
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Zeroes all 15 entries of keys and keyStates. A 0 passes none of the > 0, < 0 or == 1 tests
     * used in this class, so no key reads as pressed or released afterwards.
     */
    static final void clearKeyStates() {
        for (int i = 0; i < 15; ++i) {
            GameState.keys[i] = 0;
            GameState.keyStates[i] = 0;
        }
    }

    /**
     * Steps drawn by drawResultScreen: 0 walk to column 1, 1 jump and land on row 6, 2 walk to
     * column 5, 3 wait for the view, 4 count in, 5 wait for map dog action 69, 6 needle, 7 next
     * attempt, 8 result. There are three attempts.
     */
    static final void updateNeedleEvent() {
        // The dog's tile and its position inside the tile on both axes, in units. Steps 0 to 2
        // move on when it is at or past a tile's middle (8).
        int x = GameState.dog.x >> 8 >> 4;
        int y = GameState.dog.y >> 8 >> 4;
        int sub_x = GameState.dog.x >> 8 & 0xF;
        int sub_y = GameState.dog.y >> 8 & 0xF;
        switch (GameState.minigameStep) {
            case 0: {
                if (x == 1 && sub_x >= 8) {
                    Actor.animation = 0;
                    GameState.dog.action = 0;
                    GameState.dog.velX = 0;
                    GameState.dog.velY = 0;
                    ++GameState.minigameStep;
                    break;
                }
                Actor.animation = 1;
                break;
            }
            case 1: {
                // Standing still with action 1 starts the jump: flag 32 set, motion (2, -9) and
                // animation 24.
                if (GameState.dog.velX == 0 && GameState.dog.velY == 0) {
                    if (GameState.dog.action != 1) break;
                    GameState.dog.setFlag(32);
                    GameState.dog.setMotion(2, -9);
                    GameState.dog.playAnimation(0, 24);
                    break;
                }
                // The landing is the first call moving down (velY above 0) at tile row 6 with sub
                // row 8 or more.
                if (GameState.dog.velY > 0 && y == 6 && sub_y >= 8) {
                    Actor.animation = 0;
                    GameState.dog.clearFlag(32);
                    GameState.dog.action = 0;
                    GameState.dog.velX = 0;
                    GameState.dog.velY = 0;
                    ++GameState.minigameStep;
                }
                break;
            }
            case 2: {
                if (x == 5 && sub_x >= 8) {
                    Actor.animation = 0;
                    GameState.dog.action = 0;
                    GameState.dog.clearFlag(4);
                    GameState.dog.velX = 0;
                    GameState.dog.velY = 0;
                    ++GameState.minigameStep;
                    GameState.roundIndex = 0;
                    GameView.beginTransition();
                    break;
                }
                Actor.animation = 1;
                break;
            }
            case 3: {
                // Step 3 waits for a view height of 96, both after beginTransition in step 2 and
                // on the way back from step 7.
                if (GameState.mapViewHeight != 96) break;
                ++GameState.minigameStep;
                GameState.pendingTrick = 0;
                GameState.stepTimer = 20;
                GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                break;
            }
            case 4: {
                GameState.stepTimer += -1;
                if (GameState.stepTimer < 0) {
                    ++GameState.pendingTrick;
                    if (GameState.pendingTrick == 3) {
                        ++GameState.minigameStep;
                        break;
                    }
                    GameState.stepTimer = 20;
                    GameFlow.showMessageAt(34 + GameState.pendingTrick, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                }
                break;
            }
            case 5: {
                // Animation 28 is held until the map dog's action becomes 69.
                Actor.animation = 28;
                if (GameState.dogOnMap.action != 69) break;
                ++GameState.minigameStep;
                // The needle starts with speed 128 in a random sign, a push of 12 and damping 3072
                // (12 after >> 8). The start angle 15872 or 16896 is 62 or 66 whole steps, on
                // either side of 64 and heading away from it.
                GameState.needleSpeed = 128;
                GameState.barValue = 12;
                GameState.needleDamping = 3072;
                if (DataReader.random(0, 2) == 0) {
                    GameState.needleSpeed *= -1;
                    GameState.aimAngle = 15872;
                } else {
                    GameState.aimAngle = 16896;
                }
                GameState.elapsedTime = 0L;
                break;
            }
            case 6: {
                GameState.elapsedTime += GameState.frameMillis;
                // The needle drifts faster the further it is from 64. At angle 62 (distance 2)
                // with damping 3072 the factor is (2 + 4) / 12 = 0, raised to 1. At distance 44 it
                // is 48 / 12 = 4.
                int speed_factor = (Math.abs((GameState.aimAngle >> 8) - 64) + 4) / (GameState.needleDamping >> 8);
                if (speed_factor < 1) {
                    speed_factor = 1;
                }
                GameState.aimAngle += GameState.needleSpeed * speed_factor;
                // Holding key 3 or 4 grows the push (barValue, 12 plus 4 per call) and lowers
                // damping by 32, down to 256: below, the divisor above would be 0. Key 3 pushes
                // the angle up and key 4 pushes it down. With neither key, the speed grows by 12
                // in its own sign.
                if (GameState.keys[3] > 0 || GameState.keys[4] > 0) {
                    GameState.barValue += 4;
                    if (GameState.needleDamping > 256) {
                        GameState.needleDamping -= 32;
                    }
                }
                if (GameState.keys[3] > 0) {
                    GameState.needleSpeed += GameState.barValue;
                } else if (GameState.keys[4] > 0) {
                    GameState.needleSpeed -= GameState.barValue;
                } else if (GameState.needleSpeed > 0) {
                    GameState.needleSpeed += 12;
                } else {
                    GameState.needleSpeed -= 12;
                }
                // The attempt runs while aimAngle is between 0 and 32768, whole steps 0 to 127.
                // The map dog's pose follows in five bands that end at steps 46, 58, 70 and 82
                // (11776 = 46 << 8).
                if (GameState.aimAngle < 32768 && GameState.aimAngle > 0) {
                    int anim;
                    if (GameState.aimAngle <= 11776) {
                        anim = 40;
                    } else if (GameState.aimAngle <= 14848) {
                        anim = 39;
                    } else if (GameState.aimAngle <= 17920) {
                        anim = 27;
                    } else if (GameState.aimAngle <= 20992) {
                        anim = 37;
                    } else {
                        anim = 38;
                    }
                    GameState.dogOnMap.playAnimation(1, anim);
                    break;
                }
                // Falling out ends the attempt. The first /= 10 turns milliseconds into
                // centiseconds, and that value is the score. Example: 12345 ms gives score 1234
                // and digit bytes '1', '2', separator byte 34, '3', '4'. 48 plus a digit is its
                // ASCII code.
                byte[] time = new byte[5];
                long part = GameState.elapsedTime;
                long remainder = (part /= 10L) % 10L;
                // The first attempt score still at -1 takes the time. startMode sets all three to
                // -1 on map 16.
                if (GameState.attemptScore1 == -1) {
                    GameState.attemptScore1 = (int) part;
                } else if (GameState.attemptScore2 == -1) {
                    GameState.attemptScore2 = (int) part;
                } else if (GameState.attemptScore3 == -1) {
                    GameState.attemptScore3 = (int) part;
                }
                time[4] = (byte) (48L + remainder);
                time[3] = (byte) (48L + (part /= 10L) % 10L);
                time[2] = 34;
                time[1] = (byte) (48L + (part /= 10L) % 10L);
                time[0] = (byte) (48L + (part /= 10L) % 10L);
                // The time string is kept per attempt for the result list and shown with label 225
                // + attempt.
                GameState.attemptTimes[GameState.roundIndex] = time;
                String line = DataReader.getString(225 + GameState.roundIndex) + new String(time);
                GameFlow.showTextAt(line, GameState.mapViewX + GameState.mapViewWidth / 2, GameState.mapViewY + GameState.mapViewHeight / 2, 20);
                ++GameState.minigameStep;
                ++GameState.roundIndex;
                GameState.stepTimer = 20;
                Actor.animation = 0;
                GameState.dirtyFlags |= 11;
                break;
            }
            case 7: {
                if (GameState.stepTimer >= 0) {
                    GameState.stepTimer += -1;
                    return;
                }
                // After three attempts (roundIndex 3) the result step comes. Otherwise the flow
                // returns to step 3 for the next count-in.
                if (GameState.roundIndex == 3) {
                    ++GameState.minigameStep;
                    break;
                }
                GameState.minigameStep = 3;
                break;
            }
            case 8: {
                if (GameState.stepTimer >= 0) {
                    GameState.stepTimer += -1;
                    return;
                }
                if (GameState.keys[5] >= 0) break;
                GameState.keys[5] = 0;
                // The best of three attempts must reach rewardTable[21 + raceLevel] seconds,
                // scaled by 100 to centiseconds. A pass adds it to totalScore.
                if (GameState.attemptScore2 > GameState.attemptScore1) {
                    GameState.attemptScore1 = GameState.attemptScore2;
                }
                if (GameState.attemptScore3 > GameState.attemptScore1) {
                    GameState.attemptScore1 = GameState.attemptScore3;
                }
                // Example: a table value of 20 needs 2000 centiseconds.
                if (GameState.attemptScore1 >= GameState.rewardTable[21 + GameState.raceLevel] * 100) {
                    GameState.totalScore += GameState.attemptScore1;
                    GameFlow.showResultScreen(13, 266, GameState.raceLevel, 7, 0, 0);
                    break;
                }
                GameFlow.showResultScreen(11, 266, GameState.raceLevel, 7, 0, 1);
            }
        }
    }

    /**
     * The needle has length 21 about (120, 289) and is drawn as four lines one pixel apart, making
     * it 2 pixels wide. The angle is aimAngle's whole part, with y negated for the screen.
     */
    static final void drawResultScreen() throws Exception {
        if (GameState.level != 16) {
            return;
        }
        if (GameState.minigameStep == 6) {
            GameState.graphics.setClip(0, 0, 240, 320);
            GameScreen.drawSpriteFrame(15, 1, 0, 95, 261);
            // The needle end is 21 pixels from (120, 289), using the whole part of aimAngle as the
            // angle.
            int xo = 120 + (21 * DataReader.cos(GameState.aimAngle >> 8) >> 8);
            int yo = 289 + (21 * DataReader.sin(GameState.aimAngle >> 8) * -1 >> 8);
            GameState.graphics.setColor(0xFF0000);
            GameState.graphics.drawLine(120, 289, xo, yo);
            GameState.graphics.drawLine(119, 289, xo - 1, yo);
            GameState.graphics.drawLine(120, 288, xo, yo - 1);
            GameState.graphics.drawLine(119, 288, xo - 1, yo - 1);
            GameScreen.drawSpriteFrame(15, 2, 0, xo - 1, yo - 1);
            GameScreen.drawSpriteFrame(15, 3, 0, 95, 261);
            GameFlow.drawPanel(87, 294, 70, 18, 0xFFFFFF, false);
            // The running time uses the same digit layout as the stored attempt times.
            byte[] time = new byte[5];
            long part = GameState.elapsedTime;
            long remainder = (part /= 10L) % 10L;
            time[4] = (byte) (48L + remainder);
            time[3] = (byte) (48L + (part /= 10L) % 10L);
            time[2] = 34;
            time[1] = (byte) (48L + (part /= 10L) % 10L);
            time[0] = (byte) (48L + (part /= 10L) % 10L);
            GameState.font.setPalette(1);
            GameState.font.drawString(GameState.graphics, new String(time), 122, 303, 3);
        } else if (GameState.minigameStep == 8) {
            GameFlow.drawPanel(23, 128, 193, 63, 0xFFFFFF, false);
            int line = (GameState.font.metrics[0] & 0xFF) + 1;
            GameState.font.setPalette(1);
            // The three attempts are listed as label 225 + i followed by the stored time, one font
            // line apart.
            for (int i = 0; i < 3; ++i) {
                String line_data = DataReader.getString(225 + i) + new String(GameState.attemptTimes[i]);
                GameState.font.drawString(GameState.graphics, line_data, 49, 137 + i * line, 20);
            }
        }
    }

    /**
     * Triggers are checked only once the actor has reached its goal. The encounter check runs on
     * every call.
     */
    static final void updateTriggers() {
        if (Actor.reachedGoal) {
            GameRoutines.checkTriggers();
        }
        GameRoutines.checkEncounter();
    }

    /**
     * Triggers are 3-byte records: team, sprite set, and an index into the Actor.spots tile pairs.
     * mapData[26] is the count. The first trigger at Actor.goalX/goalY queues mode 4 and releases
     * both actors. Only in modes 0 and 8 with no mode queued.
     */
    static final void checkTriggers() {
        if (GameState.pendingState != -1) {
            return;
        }
        if (GameState.mode != 0 && GameState.mode != 8) {
            return;
        }
        for (int i = 0; i < GameState.mapData[26]; ++i) {
            byte trigger = GameState.triggers[i * 3 + 2];
            // spots holds tile pairs, so spot 3 is read from spots[6] and spots[7].
            if (Actor.goalX != Actor.spots[(trigger << 1) + 0] || Actor.goalY != Actor.spots[(trigger << 1) + 1]) continue;
            GameState.triggerIndex = i;
            GameState.pendingState = 4;
            DogLogic.requestState(0);
            if (GameState.currentActor != null) {
                GameState.currentActor.release();
                GameState.currentActor = null;
            }
            if (GameState.secondaryActor != null) {
                GameState.secondaryActor.release();
                GameState.secondaryActor = null;
            }
            return;
        }
    }

    /**
     * Needs waitCounter at 100 or more. mapData[2] sets the threshold on needs 2 and 3: 0 fires
     * on any negative value, 1 at -2 or below, 2 only at -3. Need 3 overrides need 2, and need 7
     * on maps 0 and 1 overrides both with mode 16, which does not reset the timer.
     */
    static final void checkEncounter() {
        // Never while the dog is in state 21 or locked by a scene change.
        if (Actor.nextState == 21 || Actor.stateLocked) {
            return;
        }
        // If there is a map dog, its action must be 1.
        if (GameState.dogOnMap != null && GameState.dogOnMap.action != 1) {
            return;
        }
        if (GameState.pendingState == -1 && GameState.waitCounter >= 100) {
            if (GameState.level == 3) {
                return;
            }
            // The set in parts[33] must be loaded.
            if (GameState.parts[33] == null) {
                return;
            }
            if (GameState.inputLocked) {
                return;
            }
            if (GameState.mode != 0 && GameState.mode != 8) {
                return;
            }
            int new_mode = -1;
            byte difficulty = GameState.mapData[2];
            int need_a = Actor.statLevels[2];
            // Example with difficulty 1: a need of -1 does nothing, while -2 or -3 fires.
            if (need_a < 0 && difficulty == 0 || need_a <= -2 && difficulty == 1 || need_a == -3 && difficulty == 2) {
                new_mode = 12;
                GameState.waitCounter = 0;
            }
            int need_b = Actor.statLevels[3];
            if (need_b < 0 && difficulty == 0 || need_b <= -2 && difficulty == 1 || need_b == -3 && difficulty == 2) {
                // Need 3 is tested after need 2, so mode 11 replaces 12 when both fire.
                new_mode = 11;
                GameState.waitCounter = 0;
            }
            if ((GameState.level == 0 || GameState.level == 1) && GameState.mode == 0) {
                // Need 7 below -2, with dog vars[2] not positive and the dog not in state 21 or
                // 69, adds 3000 to stat 7 and starts mode 16 on maps 0 and 1 in mode 0.
                if (Actor.statLevels[7] < -2 && Actor.nextState != 21 && GameState.dog.vars[2] <= 0 && Actor.nextState != 69) {
                    DogLogic.adjustStat(7, 3000);
                    new_mode = 16;
                }
            }
            if (new_mode == -1) {
                return;
            }
            // 61440 is 240 << 8. The map dog is kept at least 240 units from either map end,
            // leaving room for the sprite spawnTriggerSprite spawns 120 units ahead.
            int max_x = GameState.mapLengths[GameState.mapAxis];
            if (GameState.dogOnMap.x < 61440) {
                GameState.dogOnMap.x += 61440;
            } else if (GameState.dogOnMap.x > max_x - 240 << 8) {
                GameState.dogOnMap.x -= 61440;
            }
            if (GameState.currentActor != null) {
                GameState.currentActor.release();
                GameState.currentActor = null;
            }
            if (GameState.secondaryActor != null) {
                GameState.secondaryActor.release();
                GameState.secondaryActor = null;
            }
            GameRoutines.setNextMode(new_mode);
        }
    }

    /**
     * triggerIndex -1 means the mode was not started by a trigger, so spawnTriggerSprite spawns
     * nothing.
     */
    static final void setNextMode(int mode) {
        GameState.triggerIndex = -1;
        GameState.pendingState = mode;
        DogLogic.requestState(0);
    }

    /**
     * Spawns the trigger's sprite set 120 units ahead of the map dog (facing 2 is left), as type
     * 15 for team 0 and -1 otherwise. The camera follows with half that offset, 60 units.
     */
    static final void spawnTriggerSprite() {
        if (GameState.triggerIndex == -1) {
            return;
        }
        int index = GameState.triggerIndex;
        int sprite_set = GameState.triggers[index * 3 + 1];
        // Each trigger record is team, sprite set, spot, at 3 * index.
        int team = GameState.triggers[index * 3 + 0];
        int object_type = -1;
        if (team == 0) {
            object_type = 15;
        }
        int max_x = GameState.mapLengths[GameState.mapAxis];
        // Only the side the dog faces is checked: facing left near the start pushes it right, and
        // facing right near the end pushes it left.
        if (GameState.dogOnMap.facing == 2 && GameState.dogOnMap.x < 61440) {
            GameState.dogOnMap.x += 61440;
        } else if (GameState.dogOnMap.facing == 3 && GameState.dogOnMap.x > max_x - 240 << 8) {
            GameState.dogOnMap.x -= 61440;
        }
        // The offset is ±120 units in fixed point (±30720). Half of it shifted down by 8 gives ±60
        // for the camera.
        int offset = (GameState.dogOnMap.facing == 2 ? -120 : 120) << 8;
        GameRoutines.spawnSprite(sprite_set, 1, object_type, GameState.dogOnMap.x + offset, GameState.dogOnMap.y, 0, 0, 0, 0);
        GameView.setFollowTarget(GameState.dogOnMap, offset / 2 >> 8, 0);
    }

    /**
     * Runs the first entry of script cmd whose quest step byte equals GameState.questStep or is
     * 255. cmd is 1-based and must be at least 1. Each 9-byte entry holds: 0 quest step, 1 flags,
     * 2-3 dialog id (low byte first), 4 dialog style, 5 layout, 6 action, 7-8 params. Nothing runs
     * while cooldown is positive.
     */
    static final void runScript(int cmd, int param) {
        if (GameState.cooldown > 0) {
            return;
        }
        // A cmd past the offset table returns quietly.
        if (cmd - 1 >= GameState.scriptOffsets.length) {
            return;
        }
        int script = GameState.scriptOffsets[cmd - 1];
        // The first byte of a script is its entry count, read signed, so 128 or more reads
        // negative and nothing runs.
        byte count = GameState.scriptData[script];
        ++script;
        int i = 0;
        while (i < count) {
            // each entry is nine bytes long
            int entry = script + i * 9;
            int entry_level = GameState.scriptData[entry] & 0xFF;
            if (entry_level != GameState.questStep && entry_level != 255) {
                ++i;
                continue;
            }
            byte flags = GameState.scriptData[entry + 1];
            // Flag bit 0 advances the quest step, at once or after the dialog.
            boolean advance = (flags & 1) != 0;
            // Flag bit 3 shows a random hint once per checkpoint step. It then sets
            // cooldown to 4500, which blocks every script until the cooldown is no longer
            // positive.
            if ((flags >> 3 & 1) != 0 && GameState.lastHintStep != GameState.checkpointStep) {
                GameState.cooldown = 4500;
                GameState.lastHintStep = GameState.checkpointStep;
                GameFlow.showDialog(0, 280 + DataReader.random(0, 3), -1, 0, 5, 2, -1, -1);
                return;
            }
            if ((flags >> 1 & 1) != 0) {
                // Flag bit 1 adds one entry to the room menu, and bit 2 asks for a checkpoint.
                ++GameState.menuSize;
            }
            if ((flags >> 2 & 1) != 0) {
                GameState.saveCheckpoint = true;
            }
            // Bits 4 and 5 pick a spawn position for a type 25 object of set 56, with 0 meaning
            // none. Position 1 is the one startMode uses on level 0 with an active quest.
            int spawn = flags >> 4 & 3;
            int sx = 0;
            int sy = 0;
            if (spawn == 1) {
                sx = 38912;
                sy = 47104;
            } else if (spawn == 2) {
                sx = 75776;
                sy = 22528;
            }
            if (spawn > 0) {
                GameRoutines.spawnSprite(56, 0, 25, sx, sy, 0, 0, 0, 1);
            }
            // The dialog id is 16 bits, low byte first. The high byte is signed, so 0xFFFF gives
            // -1, the no-dialog value, and any high byte of 0x80 or above also skips the dialog.
            int dialog_id = GameState.scriptData[entry + 2] & 0xFF | GameState.scriptData[entry + 3] << 8;
            byte dialog_style = GameState.scriptData[entry + 4];
            byte layout = GameState.scriptData[entry + 5];
            // Layout bits 0 to 2 give the dialog position and bit 3 gives dialog_result 0 when set
            // and -1 when clear. Bits 4 to 7 minus one give the portrait choice, mapped below to a
            // sprite set and frame, with -1 for none.
            int dialog_pos = layout & 7;
            int dialog_result = (layout >> 3 & 1) - 1;
            int portrait = (layout >> 4 & 0xF) - 1;
            int portrait_frame = 0;
            switch (portrait) {
                case 0: {
                    portrait = 23;
                    portrait_frame = 1;
                    break;
                }
                case 1: {
                    portrait = 6;
                    portrait_frame = 21;
                    break;
                }
                case 2: {
                    portrait = 57;
                    portrait_frame = 0;
                    break;
                }
                case 3: {
                    portrait = 58;
                    portrait_frame = 0;
                    break;
                }
                case 4: {
                    portrait = 58;
                    portrait_frame = 1;
                    break;
                }
                case 5: {
                    portrait = 17;
                    portrait_frame = 0;
                    break;
                }
                case 6: {
                    portrait = 58;
                    portrait_frame = 2;
                    break;
                }
                case 7: {
                    portrait = 58;
                    portrait_frame = 3;
                    break;
                }
                case 8: {
                    portrait = 57;
                    portrait_frame = 1;
                }
            }
            // With a dialog, the quest step waits on questAdvancePending and a pending checkpoint
            // stays pending. Without one, the quest step advances now and the checkpoint is taken.
            if (dialog_id > -1) {
                GameState.dialogHighlight = dialog_result;
                if (advance) {
                    GameState.questAdvancePending = true;
                }
                GameFlow.showDialog(0, dialog_id, -1, 0, dialog_style, dialog_pos, portrait, portrait_frame);
                GameState.dialogSuppressed = true;
            } else {
                if (advance) {
                    ++GameState.questStep;
                }
                if (GameState.saveCheckpoint) {
                    GameState.checkpointStep = GameState.questStep;
                    GameState.saveCheckpoint = false;
                }
            }
            // Action byte layout: bits 0-2 are the action (0 none, 5 save instead of
            // setCameraTarget), bits 3-6 the target actor, and bit 7 the direction. The shifts are
            // masked, so the signed byte still yields 0 or 1 for bit 7.
            byte action_byte = GameState.scriptData[entry + 6];
            int action = action_byte & 7;
            int target = action_byte >> 3 & 0xF;
            Actor target_actor = null;
            switch (target) {
                case 1: {
                    target_actor = GameState.roomA;
                    break;
                }
                case 2: {
                    target_actor = GameState.roomB;
                    // Target 2 also marks bits 0, 1 and 3 for redraw.
                    GameState.dirtyFlags |= 11;
                    break;
                }
                case 3: {
                    target_actor = GameState.dog;
                    break;
                }
                case 4: {
                    target_actor = GameState.roomD;
                    break;
                }
                case 5: {
                    target_actor = GameState.player;
                    break;
                }
                case 6: {
                    target_actor = GameState.roomC;
                }
            }
            int direction = action_byte >> 7 & 1;
            int param1 = GameState.scriptData[entry + 7] & 0xFF;
            // A parameter byte of 255 takes the caller's param. updateSprites passes the object
            // slot with runScript(36, i).
            if (param1 == 255) {
                param1 = param;
            }
            int param2 = GameState.scriptData[entry + 8] & 0xFF;
            if (param2 == 255) {
                param2 = param;
            }
            if (action != 0) {
                if (action == 5) {
                    GameFlow.persistGame(true);
                    return;
                }
                GameFlow.setCameraTarget(action, target_actor, param1, param2, direction);
            }
            // Only the first matching entry runs, and the method returns after it.
            return;
        }
    }

    /**
     * Minigame maps show their intro result and reset attempt scores. Then, unless cooldown
     * is positive, the map and checkpoint step choose one setCameraTarget (marker_mode, arg0,
     * arg1) or a tutorial.
     */
    static final void startMode() {
        // Level 0 with an active quest only spawns the marker object and sets its camera target.
        // The rest of the method is skipped.
        if (GameState.level == 0 && GameState.questActive) {
            GameRoutines.spawnSprite(56, 0, 25, 38912, 47104, 0, 0, 0, 1);
            GameFlow.setCameraTarget(3, null, 9, 11, 1);
            return;
        }
        switch (GameState.level) {
            case 6: {
                GameState.totalScore = 0;
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = 0;
                GameFlow.showResultScreen(10, 244, GameState.raceLevel, 2, 245, 2);
                break;
            }
            case 7: {
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = 0;
                GameFlow.showResultScreen(10, 263, GameState.raceLevel, 6, 264, 2);
                break;
            }
            case 8: {
                GameFlow.showResultScreen(10, 221, GameState.contestLevel, 1, 222, 3);
                break;
            }
            case 9: {
                // Map 9 starts its clock at 60000 ms, which leaveLevel also restores.
                GameState.elapsedTime = 60000L;
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = 0;
                GameFlow.showResultScreen(10, 276, GameState.agilityLevel, 8, 277, 3);
                break;
            }
            case 12: {
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = 0;
                GameFlow.showResultScreen(10, 254, GameState.raceLevel, 4, 255, 3);
                break;
            }
            case 13: {
                GameState.finishOrder = -1;
                // Map 13 uses -1 for unset attempt scores and resets finishOrder.
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = -1;
                GameFlow.showResultScreen(10, 258, GameState.raceLevel, 5, 259, 3);
                break;
            }
            case 16: {
                // -1 marks free attempt slots for updateNeedleEvent.
                GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = -1;
                GameFlow.showResultScreen(10, 266, GameState.raceLevel, 7, 267, 2);
            }
        }
        // The hint cooldown set by runScript also holds back every marker and prompt below.
        if (GameState.cooldown > 0) {
            return;
        }
        int marker_mode = -1;
        int arg0 = -1;
        int arg1 = -1;
        modeSwitch:
        switch (GameState.level) {
            case 0: {
                switch (GameState.checkpointStep) {
                    case 5: {
                        marker_mode = 3;
                        arg0 = 10;
                        arg1 = 6;
                        break modeSwitch;
                    }
                    case 9: {
                        DogLogic.adjustStat(2, -Actor.statValues[2]);
                        break modeSwitch;
                    }
                    case 11: {
                        DogLogic.adjustStat(1, -Actor.statValues[1]);
                        marker_mode = 1;
                        arg0 = 1;
                        break modeSwitch;
                    }
                    case 13:
                    case 46: {
                        marker_mode = 3;
                        arg0 = 6;
                        arg1 = 2;
                        break modeSwitch;
                    }
                    case 18:
                    case 23:
                    case 36:
                    case 52:
                    case 58:
                    case 60:
                    case 63: {
                        marker_mode = 3;
                        arg0 = 10;
                        arg1 = 13;
                        break modeSwitch;
                    }
                    case 27: {
                        DogLogic.adjustStat(4, -Actor.statValues[4]);
                        break;
                    }
                    case 28: {
                        break;
                    }
                    case 34:
                    case 35: {
                        GameFlow.showPrompt(146, 2);
                        break modeSwitch;
                    }
                    case 37: {
                        GameFlow.showPrompt(144, 2);
                        break modeSwitch;
                    }
                    case 38:
                    case 40: {
                        marker_mode = 1;
                        arg0 = 4;
                        break modeSwitch;
                    }
                    case 51: {
                        GameFlow.showPrompt(148, 2);
                        break modeSwitch;
                    }
                    case 53: {
                        GameFlow.showPrompt(150, 2);
                        break modeSwitch;
                    }
                    case 56: {
                        // Five or more unlocked tricks out of 40 move quest step 56 on to 57.
                        int awards_count = 0;
                        for (int i = 0; i < 40; ++i) {
                            if (GameState.trickUnlocked[i] == 1) {
                                ++awards_count;
                            }
                        }
                        if (awards_count >= 5) {
                            if (GameState.questStep == 56) {
                                ++GameState.questStep;
                            }
                            GameFlow.showPrompt(154, 2);
                            break modeSwitch;
                        }
                        GameFlow.showPrompt(152, 2);
                        break modeSwitch;
                    }
                    case 59: {
                        GameFlow.showPrompt(156, 2);
                        break modeSwitch;
                    }
                    case 61: {
                        // showLevel, raceLevel, contestLevel and agilityLevel must all be at least
                        // 2. Only checkpoint 61 advances the quest step when they are.
                        boolean has_stars = true;
                        if (GameState.showLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.raceLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.contestLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.agilityLevel < 2) {
                            has_stars = false;
                        }
                        if (has_stars) {
                            ++GameState.questStep;
                            GameState.checkpointStep = GameState.questStep;
                            GameFlow.showPrompt(161, 2);
                            break modeSwitch;
                        }
                        GameFlow.showPrompt(158, 3);
                        break modeSwitch;
                    }
                    case 62: {
                        boolean has_stars = true;
                        if (GameState.showLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.raceLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.contestLevel < 2) {
                            has_stars = false;
                        }
                        if (GameState.agilityLevel < 2) {
                            has_stars = false;
                        }
                        if (has_stars) {
                            GameFlow.showPrompt(161, 2);
                        }
                        break modeSwitch;
                    }
                    default: {
                        if (GameState.runawayLevel > 0) {
                            GameFlow.showDialog(0, 288, -1, 0, 10, 2, -1, -1);
                            break modeSwitch;
                        }
                        // The care tip shows once, when stats 6, 5 and 10 are all at level -3.
                        if (!GameState.careTipShown && Actor.statLevels[6] == -3 && Actor.statLevels[5] == -3 && Actor.statLevels[10] == -3) {
                            GameState.careTipShown = true;
                            GameFlow.showDialog(0, 287, -1, 0, 10, 1, -1, -1);
                        }
                        break modeSwitch;
                    }
                }
                // Only cases 27 and 28 reach this shared marker 3 (0, 8). Their plain break leaves
                // just the inner switch, while every other case exits with break modeSwitch.
                marker_mode = 3;
                arg0 = 0;
                arg1 = 8;
                break;
            }
            case 1: {
                // Quest steps 14-17 default to marker 1 (2), which a checkpoint case below can
                // replace.
                if (GameState.questStep == 14 || GameState.questStep == 15 || GameState.questStep == 16 || GameState.questStep == 17) {
                    marker_mode = 1;
                    arg0 = 2;
                }
                switch (GameState.checkpointStep) {
                    case 18:
                    case 23:
                    case 36:
                    case 52:
                    case 58:
                    case 60:
                    case 63: {
                        marker_mode = 3;
                        arg0 = 5;
                        arg1 = 1;
                        break;
                    }
                    case 27:
                    case 35: {
                        marker_mode = 3;
                        arg0 = 7;
                        arg1 = 20;
                        break;
                    }
                    case 54: {
                        marker_mode = 1;
                        arg0 = 5;
                    }
                }
                break;
            }
            case 2: {
                switch (GameState.checkpointStep) {
                    case 23: {
                        // Checkpoint 23 on level 2 sets the room menu to 4 entries.
                        GameState.menuSize = 4;
                        marker_mode = 1;
                        arg0 = 3;
                        break;
                    }
                    case 27:
                    case 35:
                    case 36:
                    case 46:
                    case 52:
                    case 58:
                    case 60: {
                        marker_mode = 3;
                        arg0 = 4;
                        arg1 = 0;
                        break;
                    }
                    case 54: {
                        marker_mode = 1;
                        arg0 = 5;
                    }
                }
                break;
            }
            case 4: {
                switch (GameState.checkpointStep) {
                    case 18:
                    case 23: {
                        marker_mode = 3;
                        arg0 = 37;
                        arg1 = 5;
                        break;
                    }
                    case 27:
                    case 35:
                    case 46: {
                        marker_mode = 3;
                        arg0 = 18;
                        arg1 = 3;
                        break;
                    }
                    case 36: {
                        marker_mode = 3;
                        arg0 = 11;
                        arg1 = 2;
                        break;
                    }
                    case 37:
                    case 53:
                    case 59:
                    case 61: {
                        marker_mode = 3;
                        arg0 = 18;
                        arg1 = 3;
                        break;
                    }
                    case 52: {
                        marker_mode = 3;
                        arg0 = 5;
                        arg1 = 2;
                        break;
                    }
                    case 58: {
                        marker_mode = 3;
                        arg0 = 8;
                        arg1 = 2;
                        break;
                    }
                    case 60: {
                        marker_mode = 3;
                        arg0 = 35;
                        arg1 = 1;
                        break;
                    }
                    case 63: {
                        marker_mode = 3;
                        arg0 = 0;
                        arg1 = 5;
                    }
                }
                break;
            }
            case 10: {
                if (GameState.checkpointStep == 40) {
                    marker_mode = 7;
                    arg0 = 32;
                    arg1 = 180;
                }
                break;
            }
            case 11: {
                if (GameState.checkpointStep != 63) break;
                GameFlow.showPrompt(163, 4);
            }
        }
        // marker_mode -1 means no camera target is set.
        if (marker_mode > -1) {
            GameFlow.setCameraTarget(marker_mode, null, arg0, arg1, 0);
        }
    }

    /**
     * Stores the level being left (previousLevel when from_previous) in runawayLevel while that
     * is 0, and counts quest days down on map 0. For some maps and quest step ranges, it moves
     * the quest step back to fixed values or the checkpoint.
     */
    static final void leaveLevel(boolean from_previous) {
        int left_level;
        if (from_previous) {
            left_level = GameState.previousLevel;
        } else {
            left_level = GameState.level;
        }
        // The first level stored stays while runawayLevel is non-zero.
        if (GameState.runawayLevel == 0) {
            GameState.runawayLevel = left_level;
        }
        // Leaving map 0 during an active quest uses up one quest day, but not below 0.
        if (left_level == 0 && GameState.questActive && GameState.questDays > 0) {
            GameState.questDays += -1;
        }
        if (left_level == 10 && GameState.questStep >= 39 && GameState.questStep <= 44) {
            GameState.questStep = GameState.checkpointStep;
        }
        // 0x2F is 47: steps 47 to 49 fall back to 46 when leaving map 1.
        if (left_level == 1 && GameState.questStep >= 0x2F && GameState.questStep <= 49) {
            GameState.questStep = 46;
        }
        if (left_level == 1 && GameState.questStep < 18) {
            GameState.questStep = GameState.checkpointStep;
        }
        // Leaving map 2 at step 26 moves on to 27 and takes a checkpoint, while steps 21 and 22
        // fall back to 20.
        if (left_level == 2 && GameState.questStep == 26) {
            GameState.questStep = 27;
            GameState.checkpointStep = GameState.questStep;
        }
        if (left_level == 2 && (GameState.questStep == 22 || GameState.questStep == 21)) {
            GameState.questStep = 20;
        }
        // Leaving map 9 restores its 60000 ms clock and zeroes the attempt scores, as startMode
        // does on entry.
        if (left_level == 9) {
            GameState.elapsedTime = 60000L;
            GameState.attemptScore1 = GameState.attemptScore2 = GameState.attemptScore3 = 0;
        }
    }

    /**
     * Allocates the 16-slot object pool. Type 0 marks a free slot and every sprite starts hidden.
     * obstacleRect and petRect are scratch rectangles for the collision test in updateSprites.
     */
    static final void initSprites() {
        GameState.objectSprites = new Sprite[16];
        GameState.objectTypes = new int[16];
        GameState.objectX = new int[16];
        GameState.objectY = new int[16];
        GameState.objectVX = new int[16];
        GameState.objectVY = new int[16];
        GameState.objectState = new int[16];
        GameState.objectGroups = new int[16];
        GameState.obstacleRect = new int[4];
        GameState.petRect = new int[4];
        for (int i = 0; i < 16; ++i) {
            GameState.objectSprites[i] = new Sprite(null, 0, 0, null);
            GameState.objectSprites[i].animation = -1;
            GameState.objectTypes[i] = 0;
            GameState.objectX[i] = 0;
            GameState.objectY[i] = 0;
            GameState.objectVX[i] = 0;
            GameState.objectVY[i] = 0;
            GameState.objectState[i] = 0;
            GameState.objectGroups[i] = 0;
        }
        GameState.objectCount = 0;
    }

    /**
     * Takes the first free slot and returns its index, or -1 when all 16 are used. sprite_set -1
     * keeps the slot's previous sprite set. seq -1 skips setAnimation and leaves animation 0. x
     * and y are fixed point, while vx and vy are whole units. type 0 leaves the slot free. The
     * low byte of group picks the updateSprites group.
     */
    static final int spawnSprite(int sprite_set, int seq, int type, int x, int y, int vx, int vy, int flags, int group) {
        int index;
        // Linear search for the first slot of type 0.
        for (index = 0; index < 16 && GameState.objectTypes[index] != 0; ++index) {
        }
        if (index == 16) {
            return -1;
        }
        Sprite spObj = GameState.objectSprites[index];
        if (sprite_set != -1) {
            spObj.sheet = GameState.parts[sprite_set];
        }
        // The flags passed in replace the sprite's flags entirely.
        spObj.flags = flags;
        spObj.layer = 0;
        spObj.animation = 0;
        spObj.frame = 0;
        spObj.frameTime = 0;
        spObj.variant = 0;
        if (seq != -1) {
            spObj.setAnimation(seq);
        }
        // Flag 0x20 puts the sprite in the draw list with a layer by type. updateSprites sorts
        // and unlinks only such sprites.
        if ((spObj.flags & 0x20) != 0) {
            // Types not listed here keep layer 0.
            switch (type) {
                case 1: {
                    spObj.layer = 2;
                    break;
                }
                case 2: {
                    spObj.layer = 3;
                    break;
                }
                case 3:
                case 4: {
                    spObj.layer = 0;
                    break;
                }
                case 5:
                case 25: {
                    spObj.layer = 2;
                    break;
                }
                case 8: {
                    spObj.layer = 3;
                    break;
                }
                case 9: {
                    spObj.layer = 2;
                    break;
                }
                case 10: {
                    spObj.layer = 1;
                    break;
                }
                case 13: {
                    spObj.layer = 0;
                    break;
                }
                case 16:
                case 17: {
                    spObj.layer = 0;
                    break;
                }
                case 18:
                case 19:
                case 20:
                case 22: {
                    spObj.layer = 2;
                    break;
                }
                case 21:
                case 24:
                case 32: {
                    spObj.layer = 1;
                    break;
                }
                case 31: {
                    spObj.layer = 5;
                    break;
                }
                case 30: {
                    spObj.layer = -1;
                }
            }
            GameRoutines.addToList(spObj);
        }
        GameState.objectTypes[index] = type;
        GameState.objectX[index] = x;
        GameState.objectY[index] = y;
        // Velocities become fixed point here, so vy -2 is stored as -512.
        GameState.objectVX[index] = vx << 8;
        GameState.objectVY[index] = vy << 8;
        GameState.objectState[index] = 0;
        GameState.objectGroups[index] = group;
        // Initial state per type: 3 and 4 get a spawn countdown, and 5 the frame of its next
        // decision. For type 5 this is negated on map 2 before quest step 27 for set 36, which
        // keeps it waiting. Type 10 without seq starts hidden, and 12 gets a delay of 10.
        if (type == 3 || type == 4) {
            GameState.objectState[index] = DataReader.random(20, 40);
        } else if (type == 5) {
            GameState.objectState[index] = GameState.frameCounter + DataReader.random(20, 80);
            if (GameState.level == 2 && GameState.questStep < 0x1B && sprite_set == 36) {
                GameState.objectState[index] = -GameState.objectState[index];
            }
        } else if (type == 10 && seq == -1) {
            GameState.objectState[index] = -1;
            spObj.animation = -1;
        } else if (type == 12) {
            GameState.objectState[index] = 10;
        }
        return index;
    }

    /**
     * Runs objects whose objectGroups low byte equals group; higher bits such as 0x10000 do not
     * affect this. A live object then moves by its velocity and is re-sorted, and one freed this
     * call is unlinked.
     */
    static final void updateSprites(int group) throws Exception {
        // On map 5 the dog's box, 21 x 14 units around its position, is refreshed for the obstacle
        // test below.
        if (GameState.level == 5) {
            int pet_x = GameState.dog.x >> 8;
            int pet_y = GameState.dog.y >> 8;
            GameState.petRect[0] = pet_x - 9;
            GameState.petRect[1] = pet_y - 10;
            GameState.petRect[2] = 21;
            GameState.petRect[3] = 14;
        }
        for (int i = 0; i < 16; ++i) {
            int type;
            if ((type = GameState.objectTypes[i]) != 0 && group == (GameState.objectGroups[i] & 0xFF)) {
                switch (type) {
                    case 1: {
                        // Type 1 is freed once y falls below 16384, 64 units. Type 4 spawns it
                        // moving up at 2 units per call.
                        if (GameState.objectY[i] < 16384) {
                            GameState.objectTypes[i] = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (!GameState.objectSprites[i].isAnimationDone()) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 3:
                    case 4: {
                        int[] bbox = GameState.objectSprites[i].getFrameRect();
                        // The right edge is x plus frame rect entry 2 scaled by 16 / 22. The
                        // object is freed once that edge falls left of the camera.
                        int right_x = GameState.objectX[i] + bbox[2] * 16 / 22;
                        int tx = right_x >> 8;
                        if (tx < GameState.cameraX >> 8) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        if (type == 4) {
                            // the low 16 bits count down to the next spawned sprite
                            GameState.objectState[i] = GameState.objectState[i] & ~0xFFFF | (GameState.objectState[i] & 0xFFFF) - 1;
                            if ((GameState.objectState[i] & 0xFFFF) == 0) {
                                GameRoutines.spawnSprite(29, 15, 1, GameState.objectX[i], GameState.objectY[i], 0, -2, 32, 1);
                                // The high 16 bits are kept and a new countdown of 20 to 40 is
                                // set.
                                GameState.objectState[i] = (GameState.objectState[i] >> 16 << 16) + DataReader.random(20, 40);
                            }
                        }
                        int unit_x = GameState.objectX[i] >> 8;
                        int unit_y = GameState.objectY[i] >> 8;
                        // The collision box depends on the type: 45 x 10 for type 3 and 35 x 22
                        // for type 4, in units.
                        if (type == 3) {
                            GameState.obstacleRect[0] = unit_x - 19;
                            GameState.obstacleRect[1] = unit_y - 7;
                            GameState.obstacleRect[2] = 45;
                            GameState.obstacleRect[3] = 10;
                        } else {
                            GameState.obstacleRect[0] = unit_x - 19;
                            GameState.obstacleRect[1] = unit_y - 15;
                            GameState.obstacleRect[2] = 35;
                            GameState.obstacleRect[3] = 22;
                        }
                        // The object bounces vertically between 12288 and 32768, 48 and 128 units.
                        if (GameState.objectVY[i] > 0) {
                            if (GameState.objectY[i] + GameState.objectVY[i] > 32768) {
                                GameState.objectVY[i] = -GameState.objectVY[i];
                            }
                        } else if (GameState.objectVY[i] < 0 && GameState.objectY[i] + GameState.objectVY[i] < 12288) {
                            GameState.objectVY[i] = -GameState.objectVY[i];
                        }
                        // Touching the dog while its action is 7 gives it command 1.
                        if (GameRoutines.rectsIntersect(GameState.petRect, GameState.obstacleRect) && GameState.dog.action == 7) {
                            GameState.dog.command = 1;
                        }
                        break;
                    }
                    case 5: {
                        Sprite spObj = GameState.objectSprites[i];
                        int spVX = GameState.objectVX[i];
                        int spVY = GameState.objectVY[i];
                        int spX = GameState.objectX[i];
                        int spY = GameState.objectY[i];
                        int actionOffset = spObj.animation >> 1;
                        boolean enraged = false;
                        // State -2 or below means waiting. While the pet is on another tile the
                        // state counts up toward -1, except on map 2 before quest step 27. The pet
                        // stepping onto its tile wakes it, shows a message, runs script 36 with
                        // the slot index, and doubles a speed picked this call.
                        if (GameState.objectState[i] <= -2) {
                            GameState.objectVX[i] = 0;
                            GameState.objectVY[i] = 0;
                            spObj.setAnimation((actionOffset << 1) + 0);
                            if (spX >> 8 >> 4 != GameState.dog.x >> 8 >> 4 || spY >> 8 >> 4 != GameState.dog.y >> 8 >> 4) {
                                if (GameState.level == 2 && GameState.questStep < 27) break;
                                ++GameState.objectState[i];
                                break;
                            }
                            GameState.objectState[i] = -1;
                            GameFlow.setDialogState(7, DataReader.random(169, 173), i);
                            GameRoutines.runScript(36, i);
                            enraged = true;
                        }
                        // When frameCounter passes the stored frame, a still object starts in a
                        // random direction at 1 to 2 units per call, doubled if just woken, and a
                        // moving one stops. Either way the next decision comes 20 to 80 frames
                        // later.
                        if (GameState.frameCounter > GameState.objectState[i]) {
                            if (spVX == 0 && spVY == 0) {
                                int direction = DataReader.random(0, 4);
                                GameState.objectVX[i] = Actor.dirOffsets[(direction << 1) + 0] * DataReader.random(256, 512);
                                GameState.objectVY[i] = Actor.dirOffsets[(direction << 1) + 1] * DataReader.random(256, 512);
                                if (enraged) {
                                    GameState.objectVX[i] *= 2;
                                    GameState.objectVY[i] *= 2;
                                }
                                spObj.setAnimation((actionOffset << 1) + 1);
                                // Directions 0 and 2 clear bit 0 of the flags, and 1 and 3 set it.
                                if (direction == 0 || direction == 2) {
                                    spObj.flags &= ~1;
                                } else if (direction == 1 || direction == 3) {
                                    spObj.flags |= 1;
                                }
                            } else {
                                GameState.objectVX[i] = 0;
                                GameState.objectVY[i] = 0;
                                spObj.setAnimation((actionOffset << 1) + 0);
                            }
                            GameState.objectState[i] = GameState.frameCounter + DataReader.random(20, 80);
                            spVX = GameState.objectVX[i];
                            spVY = GameState.objectVY[i];
                        }
                        int heading;
                        if (spVX < 0) {
                            heading = 2;
                        } else if (spVX > 0) {
                            heading = 3;
                        } else if (spVY < 0) {
                            heading = 0;
                        } else if (spVY > 0) {
                            heading = 1;
                        } else break;
                        int sub_x = spX + spVX >> 8 & 0xF;
                        int sub_y = spY + spVY >> 8 & 0xF;
                        // The object keeps moving until it reaches the middle of its tile in its
                        // heading and the next tile that way is not free. Off-map tiles (-1) count
                        // as blocked.
                        if (heading == 0 && sub_y > 8 || heading == 1 && sub_y < 8 || heading == 2 && sub_x > 8 || heading == 3 && sub_x < 8
                                || GameRoutines.getTileAt(spX + (Actor.dirOffsets[(heading << 1) + 0] * 16 << 8), spY + (Actor.dirOffsets[(heading << 1) + 1] * 16 << 8)) == 0) {
                            break;
                        }
                        // blocked: snap to the tile centre and stop
                        int tx = spX >> 8 >> 4;
                        int ty = spY >> 8 >> 4;
                        if (heading != 2 && heading != 3) {
                            // Blocked on the y axis it snaps to the tile's middle, tile * 16 + 8
                            // units (2048 is 8 << 8).
                            GameState.objectY[i] = (ty << 4 << 8) + 2048;
                        } else {
                            GameState.objectX[i] = (tx << 4 << 8) + 2048;
                        }
                        GameState.objectVX[i] = 0;
                        GameState.objectVY[i] = 0;
                        GameState.objectState[i] = GameState.frameCounter + DataReader.random(20, 80);
                        spObj.setAnimation((actionOffset << 1) + 0);
                        break;
                    }
                    case 6: {
                        // Type 6 lives 35 calls.
                        ++GameState.objectState[i];
                        if (GameState.objectState[i] < 35) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 8: {
                        // Type 8 state 1 waits for its animation, then shows animation 2 on layer
                        // 0 and goes to -1. State 2 does the same with animation 0 on layer 3 and
                        // resets bowlState, with selectedOption -2 if bowlState was not -1, else
                        // -1.
                        if (GameState.objectState[i] == 1 && GameState.objectSprites[i].isAnimationDone()) {
                            GameState.objectSprites[i].setAnimation(2);
                            GameState.objectState[i] = -1;
                            GameState.objectSprites[i].layer = 0;
                            break;
                        }
                        if (GameState.objectState[i] != 2 || !GameState.objectSprites[i].isAnimationDone()) break;
                        if (GameState.bowlState != -1) {
                            GameState.bowlState = 0;
                            GameState.selectedOption = -2;
                        } else {
                            GameState.bowlState = 0;
                            GameState.selectedOption = -1;
                        }
                        GameState.objectSprites[i].setAnimation(0);
                        GameState.objectState[i] = -1;
                        GameState.objectSprites[i].layer = 3;
                        break;
                    }
                    case 9: {
                        // With option 1, every 20th call sends out the next of two objects in
                        // slots 4 + roomMenuIndex*2 and the one after. Each enters phase 1
                        // (0x10000) moving down 1 unit per call, and the second shows dialog 133.
                        if (GameState.selectedOption == 1 && GameState.pupsOut < 2) {
                            if (GameState.objectState[i] % 20 == 0) {
                                GameState.objectState[4 + GameState.roomMenuIndex * 2 + GameState.pupsOut] = 65536;
                                GameState.objectVY[4 + GameState.roomMenuIndex * 2 + GameState.pupsOut] = 256;
                                GameState.objectSprites[4 + GameState.roomMenuIndex * 2 + GameState.pupsOut].setAnimation(5);
                                ++GameState.pupsOut;
                                if (GameState.pupsOut == 2) {
                                    GameFlow.showDialog(3, 133, -1, 0, 10, 1, -1, -1);
                                }
                            }
                            ++GameState.objectState[i];
                        }
                        if (GameState.selectedOption == 1 && GameState.objectSprites[i].isAnimationDone()) {
                            GameState.objectSprites[i].setAnimation(1);
                            break;
                        }
                        if (GameState.selectedOption != 0 || !GameState.objectSprites[i].isAnimationDone()) break;
                        GameState.objectSprites[i].setAnimation(0);
                        break;
                    }
                    case 10: {
                        Sprite spObj = GameState.objectSprites[i];
                        int turn_id = i - (4 + GameState.roomMenuIndex * 2);
                        // Type 10 keeps its phase in the high 16 bits and a countdown in the low
                        // 16 bits. State -1 is parked and skipped.
                        int phase = GameState.objectState[i] >> 16;
                        if (GameState.objectState[i] == -1) break;
                        if ((GameState.objectState[i] & 0xFFFF) > 0) {
                            GameState.objectState[i] = GameState.objectState[i] & ~0xFFFF | (GameState.objectState[i] & 0xFFFF) - 1;
                        }
                        if (phase == 0) {
                            // Phase 0 idles with a random animation 0 to 3, changed every 20 to 80
                            // calls.
                            if ((GameState.objectState[i] & 0xFFFF) == 0) {
                                spObj.setAnimation(0 + DataReader.random(0, 4));
                                GameState.objectState[i] = DataReader.random(20, 80);
                            }
                            break;
                        }
                        if (GameState.selectedOption == 1) {
                            // With roomMenuIndex 0, turn 0 uses the second pen and turn 1 the first;
                            // otherwise turn_id picks the pen directly.
                            int tile_offset = GameState.roomMenuIndex == 0 ? (1 - turn_id) * 11264 : turn_id * 11264;
                            if (phase == 1) {
                                // Phase 1 walks down at 2 units per call until y 30720 (120
                                // units), then moves to phase 2 on layer 3.
                                if (GameState.objectY[i] < 30720) {
                                    GameState.objectVX[i] = 0;
                                    GameState.objectVY[i] = 512;
                                    spObj.setAnimation(5);
                                    break;
                                }
                                GameState.objectSprites[i].layer = 3;
                                GameState.objectState[i] = GameState.objectState[i] & 0xFFFF | 0x20000;
                                break;
                            }
                            if (phase == 2) {
                                // Phase 2 walks to the pen centre, tile_offset + 5632 (22 units),
                                // at twice the speed while more than 30 units away (7680). It
                                // enters phase 3 when the next step reaches the target.
                                int target_x = tile_offset + 5632;
                                boolean fast_move = false;
                                GameState.objectVY[i] = 0;
                                if (Math.abs(GameState.objectX[i] - target_x) > 7680) {
                                    fast_move = true;
                                }
                                if (GameState.objectX[i] < target_x) {
                                    GameState.objectVX[i] = 512;
                                    if (!fast_move) {
                                        spObj.setAnimation(7);
                                    } else {
                                        GameState.objectVX[i] *= 2;
                                        spObj.setAnimation(20);
                                    }
                                    if (GameState.objectX[i] + GameState.objectVX[i] >= target_x) {
                                        GameState.objectState[i] = GameState.objectState[i] & 0xFFFF | 0x30000;
                                    }
                                    break;
                                }
                                if (GameState.objectX[i] > target_x) {
                                    GameState.objectVX[i] = -512;
                                    if (!fast_move) {
                                        spObj.setAnimation(6);
                                    } else {
                                        GameState.objectVX[i] *= 2;
                                        spObj.setAnimation(19);
                                    }
                                    if (GameState.objectX[i] + GameState.objectVX[i] <= target_x) {
                                        GameState.objectState[i] = GameState.objectState[i] & 0xFFFF | 0x30000;
                                    }
                                }
                                break;
                            }
                            if (phase == 3) {
                                boolean anim_changed = false;
                                // Phase 3 wanders inside the pen. Leaving y 96 to 144 units or the
                                // pen's 6-unit margins undoes the last move and picks a new
                                // action, and so does the countdown reaching 0.
                                if (GameState.objectY[i] >= 36864 || GameState.objectY[i] <= 24576) {
                                    GameState.objectY[i] -= GameState.objectVY[i];
                                    anim_changed = true;
                                }
                                if (GameState.objectX[i] <= tile_offset + 1536 || GameState.objectX[i] >= tile_offset + 11264 - 1536) {
                                    GameState.objectX[i] -= GameState.objectVX[i];
                                    anim_changed = true;
                                }
                                if ((GameState.objectState[i] & 0xFFFF) == 0) {
                                    GameState.objectState[i] = DataReader.random(10, 80) | 0x30000;
                                    anim_changed = true;
                                }
                                if (anim_changed) {
                                    // Two times in three it walks in a random direction at 1 to 2
                                    // units per call. Otherwise it stands with animation dir or 8
                                    // + dir.
                                    int order = DataReader.random(0, 3);
                                    int dir = DataReader.random(0, 4);
                                    GameState.objectVX[i] = 0;
                                    GameState.objectVY[i] = 0;
                                    if (order > 0) {
                                        spObj.setAnimation(4 + dir);
                                        if (dir == 0) {
                                            GameState.objectVY[i] = -DataReader.random(256, 512);
                                            break;
                                        }
                                        if (dir == 1) {
                                            GameState.objectVY[i] = DataReader.random(256, 512);
                                            break;
                                        }
                                        if (dir == 2) {
                                            GameState.objectVX[i] = -DataReader.random(256, 512);
                                            break;
                                        }
                                        if (dir == 3) {
                                            GameState.objectVX[i] = DataReader.random(256, 512);
                                        }
                                        break;
                                    }
                                    if (DataReader.random(0, 2) == 0) {
                                        spObj.setAnimation(0 + dir);
                                        break;
                                    }
                                    spObj.setAnimation(8 + dir);
                                }
                            }
                            break;
                        }
                        // Option 0 brings the two objects of the current pen back to the menu
                        // spot: first along x at 2 units per call, then up once aligned, snapping
                        // within 2 units.
                        if (GameState.selectedOption == 0 && i >= 4 + GameState.roomMenuIndex * 2 && i < 4 + GameState.roomMenuIndex * 2 + 2) {
                            int target_x = Actor.spots[(GameState.roomMenuIndex << 1) + 0] * 16 + 8 << 8;
                            int target_y = Actor.spots[(GameState.roomMenuIndex << 1) + 1] * 16 << 8;
                            if (GameState.objectX[i] != target_x) {
                                if (GameState.objectX[i] - target_x > 512) {
                                    GameState.objectVX[i] = -512;
                                    GameState.objectSprites[i].setAnimation(6);
                                } else if (GameState.objectX[i] - target_x < -512) {
                                    GameState.objectVX[i] = 512;
                                    GameState.objectSprites[i].setAnimation(7);
                                }
                            } else {
                                GameState.objectVY[i] = -512;
                            }
                            if (Math.abs(GameState.objectX[i] - target_x) < 512) {
                                GameState.objectX[i] = target_x;
                                GameState.objectVX[i] = 0;
                                GameState.objectVY[i] = -512;
                                spObj.setAnimation(4);
                                GameState.objectSprites[0 + GameState.roomMenuIndex].layer = 5;
                            }
                            if (Math.abs(GameState.objectY[i] - target_y) < 512) {
                                GameState.objectY[i] = target_y;
                                GameState.objectVY[i] = 0;
                                spObj.setAnimation(1);
                                GameState.objectSprites[i].layer = 1;
                                GameState.pupsOut += -1;
                                // When the last one is back (pupsOut 0), the menu object gets
                                // animation 3 and state 2. The second of the pair is hidden and
                                // parked at -1, and the first returns to phase 0.
                                if (GameState.pupsOut == 0) {
                                    GameState.objectSprites[0 + GameState.roomMenuIndex].setAnimation(3);
                                    GameState.objectState[0 + GameState.roomMenuIndex] = 2;
                                    if (turn_id != 0) {
                                        GameState.objectState[i] = -1;
                                        spObj.animation = -1;
                                        break;
                                    }
                                    GameState.objectState[i] = GameState.objectState[i] & 0xFFFF | 0;
                                    break;
                                }
                                GameState.objectState[i] = -1;
                                if (turn_id != 0) {
                                    spObj.animation = -1;
                                    break;
                                }
                                GameState.objectState[i] = GameState.objectState[i] & 0xFFFF | 0;
                            }
                        }
                        break;
                    }
                    case 12: {
                        // After its delay the object falls, gaining 1/256 unit of speed per call,
                        // and is removed 20 units below the map dog.
                        GameState.objectState[i] += -1;
                        if (GameState.objectState[i] > 0) break;
                        ++GameState.objectVY[i];
                        if (GameState.objectY[i] <= GameState.dogOnMap.y + 5120) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 13: {
                        Sprite spObj = GameState.objectSprites[i];
                        // Type 13 keeps a direction in its state and uses three animations per
                        // direction. 1 + 3d leads to 2 + 3d, and the end of 2 + 3d or 0 + 3d frees
                        // it.
                        int direction = GameState.objectState[i];
                        if (spObj.animation == 1 + direction * 3 && spObj.isAnimationDone()) {
                            spObj.setAnimation(2 + direction * 3);
                            break;
                        }
                        if (spObj.animation == 2 + direction * 3 && spObj.isAnimationDone() || spObj.animation == 0 + direction * 3 && spObj.isAnimationDone()) {
                            GameState.objectTypes[i] = 0;
                        }
                        break;
                    }
                    case 15: {
                        ++GameState.objectState[i];
                        // Type 15 is freed from its second call on, once Actor.activeEffect is -1.
                        if (GameState.objectState[i] <= 1 || Actor.activeEffect != -1) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 16:
                    case 17: {
                        if (GameState.objectState[i] <= 0) break;
                        // Types 16 and 17 count down a positive state. At 0 they end the toy
                        // animation, setting the player to animation 10 and turning action 11 into
                        // 3, and free themselves.
                        GameState.objectState[i] += -1;
                        if (GameState.objectState[i] != 0) break;
                        if (GameState.toyActor != null && GameState.toyActor.sprites[0].animation == 4) {
                            GameState.toyActor.sprites[0].animation = -1;
                            GameState.player.sprites[0].setAnimation(10);
                            if (GameState.player.action == 11) {
                                GameState.player.action = 3;
                                GameState.player.setState(-1, 1);
                            }
                        }
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 18:
                    case 19:
                    case 20: {
                        int sx = GameState.dog.vars[1];
                        int sw = GameState.dog.vars[3];
                        int race_state = GameState.dog.vars[4];
                        // Race state 15 holds the runners. In state 16, objectState is the runner
                        // number, which offsets the dog.vars entries for delay, stamina, sprint
                        // and speed.
                        if (race_state == 15) {
                            GameState.objectVX[i] = 0;
                            break;
                        }
                        if (race_state == 16) {
                            int delay_index = 32 + GameState.objectState[i];
                            int stamina_index = 26 + GameState.objectState[i];
                            int sprint_index = 38 + GameState.objectState[i];
                            int speed_index = 21 + GameState.objectState[i];
                            if (GameState.dog.vars[delay_index] > 0) {
                                GameState.dog.vars[delay_index]--;
                            } else if (type == 18) {
                                // Type 18 sprints in bursts in the first half of the track while
                                // stamina is above 7680, and goes all out past four fifths. Type
                                // 19 catches up when over 64 units behind the dog (16384) and goes
                                // all out past three quarters. Other types alternate on frame
                                // parity while stamina is above 2560. A delay of 32768 holds the
                                // choice for that many calls.
                                if (GameState.objectX[i] < sx + sw / 2 && GameState.dog.vars[stamina_index] > 7680) {
                                    GameState.dog.vars[sprint_index] = GameState.frameCounter & 1;
                                    GameState.dog.vars[delay_index] = DataReader.random(3, 9);
                                } else if (GameState.objectX[i] > sx + 4 * sw / 5 && GameState.dog.vars[stamina_index] > 0) {
                                    GameState.dog.vars[sprint_index] = 1;
                                    GameState.dog.vars[delay_index] = 32768;
                                } else {
                                    GameState.dog.vars[sprint_index] = 0;
                                }
                            } else if (type == 19) {
                                if (GameState.dog.x - GameState.objectX[i] > 16384) {
                                    GameState.dog.vars[sprint_index] = 1;
                                    GameState.dog.vars[delay_index] = DataReader.random(7, 20);
                                } else if (GameState.objectX[i] > sx + 3 * sw / 4 && GameState.dog.vars[stamina_index] > 0) {
                                    GameState.dog.vars[sprint_index] = 1;
                                    GameState.dog.vars[delay_index] = 32768;
                                } else {
                                    GameState.dog.vars[sprint_index] = 0;
                                }
                            } else if (GameState.dog.vars[stamina_index] > 2560) {
                                if ((GameState.frameCounter & 1) == 1) {
                                    GameState.dog.vars[sprint_index] = 1;
                                    GameState.dog.vars[delay_index] = DataReader.random(2, 5);
                                } else {
                                    GameState.dog.vars[sprint_index] = 0;
                                    GameState.dog.vars[delay_index] = DataReader.random(3, 8);
                                }
                            }
                            // Exhausted runners slow by 64 to about 2 units per call. Sprinting
                            // runs at 4 units plus speed and costs 128 + (2 - raceLevel)*8
                            // stamina, which is 144 at race level 0. Cruising costs 16 and eases
                            // toward 3 units plus speed.
                            if (GameState.dog.vars[stamina_index] < 0) {
                                if (GameState.objectVX[i] > 512) {
                                    GameState.objectVX[i] -= 64;
                                }
                            } else if (GameState.dog.vars[sprint_index] != 0) {
                                GameState.dog.vars[stamina_index] -= 128 + (2 - GameState.raceLevel) * 8;
                                GameState.objectVX[i] = 1024 + GameState.dog.vars[speed_index];
                            } else {
                                GameState.dog.vars[stamina_index] -= 16;
                                if (GameState.objectVX[i] < 768 + GameState.dog.vars[speed_index]) {
                                    GameState.objectVX[i] += 64;
                                } else if (GameState.objectVX[i] > 768 + GameState.dog.vars[speed_index]) {
                                    GameState.objectVX[i] -= 64;
                                }
                            }
                            if (GameState.objectX[i] > sx + sw) {
                            }
                            break;
                        }
                        // After the race (dog action 4 and vars[37] positive), a runner past the
                        // finish loses 21 speed per call, switches to animation 7 below 1 unit per
                        // call and stops with animation 11.
                        if (GameState.dog.action != 4 || GameState.dog.vars[37] <= 0 || GameState.objectX[i] <= sx + sw) break;
                        if (GameState.objectVX[i] > 21) {
                            GameState.objectVX[i] -= 21;
                            if (GameState.objectVX[i] < 256 && GameState.objectSprites[i].animation != 7) {
                                GameState.objectSprites[i].setAnimation(7);
                            }
                            break;
                        }
                        GameState.objectVX[i] = 0;
                        GameState.objectSprites[i].setAnimation(11);
                        break;
                    }
                    case 21: {
                        int sx = GameState.dog.vars[1];
                        int sw = GameState.dog.vars[3];
                        // Type 21 moves only during dog actions 3, 8, 10 and 12. It sits at spot 0
                        // while the dog is in the first third of the track, and at spot 2 after
                        // that.
                        if (GameState.dog.action != 3 && GameState.dog.action != 8 && GameState.dog.action != 10 && GameState.dog.action != 12) break;
                        if (GameState.dog.x < sx + sw / 3) {
                            GameState.objectX[i] = Actor.spots[0] * 16 << 8;
                            GameState.objectY[i] = Actor.spots[1] * 16 << 8;
                            if (GameState.objectSprites[i].animation == 1 && GameState.objectSprites[i].isAnimationDone()) {
                                GameState.objectSprites[i].setAnimation(0);
                            }
                            break;
                        }
                        GameState.objectX[i] = Actor.spots[2] * 16 << 8;
                        GameState.objectY[i] = Actor.spots[1] * 16 << 8;
                        GameState.objectVX[i] = 0;
                        if (GameState.dog.action == 12) {
                            GameState.objectSprites[i].setAnimation(2);
                            break;
                        }
                        GameState.objectX[i] -= 4096;
                        GameState.objectSprites[i].setAnimation(2);
                        break;
                    }
                    case 22: {
                        // Type 22 is freed 16 units (4096) behind the camera.
                        if (GameState.objectX[i] < GameState.cameraX - 4096) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        int spActionIndex = GameState.objectSprites[i].animation;
                        int diffX = GameState.objectX[i] - GameState.dog.x;
                        switch (GameState.objectState[i]) {
                            case -4:
                            case -2:
                            case 0: {
                                // Resting states: within 8 units (2048) horizontally, the dog gets
                                // command 1 or 2 depending on which side it is on vertically.
                                // Negative states are the flipped versions of the moving states
                                // below.
                                if (Math.abs(diffX) < 2048) {
                                    if (GameState.dog.y > GameState.objectY[i] + 2048) {
                                        GameState.dog.command = 1;
                                        break;
                                    }
                                    if (GameState.dog.y <= GameState.objectY[i] - 2048) break;
                                    GameState.dog.command = 2;
                                }
                                break;
                            }
                            case -5:
                            case -3:
                            case 1: {
                                if (Math.abs(diffX) < 2048) {
                                    if (GameState.dog.y < GameState.objectY[i] - 2048) {
                                        GameState.dog.command = 1;
                                        break;
                                    }
                                    if (GameState.dog.y >= GameState.objectY[i] + 2048) break;
                                    GameState.dog.command = 2;
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                // States 2 to 5 start their move when the object is ahead of the
                                // dog by less than 64 units. When that animation ends, y shifts 16
                                // units and the state is negated.
                                if ((spActionIndex == 2 || spActionIndex == 5) && diffX > 0 && diffX < 16384) {
                                    if (GameState.objectState[i] == 2) {
                                        GameState.objectSprites[i].setAnimation(3);
                                        break;
                                    }
                                    if (GameState.objectState[i] == 3) {
                                        GameState.objectSprites[i].setAnimation(6);
                                        break;
                                    }
                                    if (GameState.objectState[i] == 4) {
                                        GameState.objectSprites[i].setAnimation(4);
                                        break;
                                    }
                                    if (GameState.objectState[i] != 5) break;
                                    GameState.objectSprites[i].setAnimation(7);
                                    break;
                                }
                                if (!GameState.objectSprites[i].isAnimationDone()) break;
                                if (spActionIndex == 4) {
                                    GameState.objectY[i] += 4096;
                                    GameState.objectSprites[i].setAnimation(2);
                                    GameState.objectState[i] *= -1;
                                    break;
                                }
                                if (spActionIndex == 7) {
                                    GameState.objectY[i] += 4096;
                                    GameState.objectSprites[i].setAnimation(5);
                                    GameState.objectState[i] *= -1;
                                    break;
                                }
                                if (spActionIndex == 3) {
                                    GameState.objectY[i] -= 4096;
                                    GameState.objectSprites[i].setAnimation(2);
                                    GameState.objectState[i] *= -1;
                                    break;
                                }
                                if (spActionIndex != 6) break;
                                GameState.objectY[i] -= 4096;
                                GameState.objectSprites[i].setAnimation(5);
                                GameState.objectState[i] *= -1;
                                break;
                            }
                        }
                        break;
                    }
                    case 23: {
                        if (GameState.cameraX > GameState.objectState[i]) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        // objectState holds the right edge x of a 16-unit-high box. The dog inside
                        // it gets command 3, and the camera passing that edge frees the object.
                        if (GameState.dog.x <= GameState.objectX[i] || GameState.dog.x >= GameState.objectState[i] || GameState.dog.y <= GameState.objectY[i] || GameState.dog.y >= GameState.objectY[i] + 4096) break;
                        GameState.dog.command = 3;
                        break;
                    }
                    case 24: {
                        int[] bbox = GameState.objectSprites[i].getFrameRect();
                        int right_x = GameState.objectX[i] + bbox[2] * 16 / 22;
                        if (right_x < GameState.cameraX - 4096) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        int spActionIndex = GameState.objectSprites[i].animation;
                        int diffX;
                        if (GameState.objectState[i] == -2) {
                            diffX = GameState.objectX[i] + 4096 - GameState.dog.x;
                        } else {
                            diffX = GameState.objectX[i] - GameState.dog.x;
                        }
                        switch (GameState.objectState[i]) {
                            case -3:
                            case -2:
                            case 0: {
                                if (spActionIndex == 0 || spActionIndex == 6 || spActionIndex == 10) {
                                    // Bit 0x10000 in objectGroups marks the object as hit, while
                                    // the low byte still selects its group.
                                    if (Math.abs(diffX) < 2048 + GameState.dog.velX && GameState.dog.height < 2816) {
                                        GameState.dog.command = 1;
                                        GameState.objectGroups[i] |= 0x10000;
                                        if (spActionIndex == 0) {
                                            GameState.objectSprites[i].setAnimation(1);
                                            break;
                                        }
                                        if (spActionIndex == 6) {
                                            GameState.objectSprites[i].setAnimation(12);
                                            break;
                                        }
                                        GameState.objectSprites[i].setAnimation(8);
                                    }
                                    break;
                                }
                                if (!GameState.objectSprites[i].isAnimationDone()) break;
                                if (spActionIndex == 1) {
                                    GameState.objectSprites[i].setAnimation(2);
                                    break;
                                }
                                if (spActionIndex == 12) {
                                    GameState.objectSprites[i].setAnimation(13);
                                    break;
                                }
                                if (spActionIndex != 8) break;
                                GameState.objectSprites[i].setAnimation(9);
                                break;
                            }
                            case 1: {
                                if (spActionIndex == 3) {
                                    if (Math.abs(diffX) < 4096 + GameState.dog.velX && GameState.dog.height < 2816) {
                                        GameState.dog.command = 1;
                                        GameState.objectGroups[i] |= 0x10000;
                                        GameState.objectSprites[i].setAnimation(4);
                                    }
                                    break;
                                }
                                if (spActionIndex != 4 || !GameState.objectSprites[i].isAnimationDone()) break;
                                GameState.objectSprites[i].setAnimation(5);
                                break;
                            }
                            case 2:
                            case 3: {
                                if ((spActionIndex == 6 || spActionIndex == 10) && diffX > 0 && diffX < 20480 + GameState.dog.velX) {
                                    if (GameState.objectState[i] == 3) {
                                        GameState.objectSprites[i].setAnimation(11);
                                        break;
                                    }
                                    GameState.objectSprites[i].setAnimation(7);
                                    break;
                                }
                                if (!GameState.objectSprites[i].isAnimationDone()) break;
                                if (spActionIndex == 11) {
                                    GameState.objectSprites[i].setAnimation(6);
                                    GameState.objectState[i] *= -1;
                                    break;
                                }
                                if (spActionIndex != 7) break;
                                GameState.objectSprites[i].setAnimation(10);
                                GameState.objectState[i] *= -1;
                            }
                        }
                        break;
                    }
                    case 25: {
                        // Type 25 goes 0 to 1, then to 2 when its first animation ends. State 3
                        // plays animation 2. At its end, a hunt pays its reward, an active quest
                        // ends with dialog 63 and a save, or else script 13 runs, and the object
                        // is freed.
                        if (GameState.objectState[i] == 0) {
                            GameState.objectState[i] = 1;
                            break;
                        }
                        if (GameState.objectState[i] == 1) {
                            if (!GameState.objectSprites[i].isAnimationDone()) break;
                            GameState.objectSprites[i].setAnimation(1);
                            GameState.objectState[i] = 2;
                            break;
                        }
                        if (GameState.objectState[i] == 3) {
                            GameState.objectSprites[i].setAnimation(2);
                            GameState.objectState[i] = 4;
                            break;
                        }
                        if (GameState.objectState[i] != 4 || !GameState.objectSprites[i].isAnimationDone()) break;
                        if (GameState.huntCount > 0) {
                            GameView.payHuntReward();
                            GameState.checkpointStep = GameState.questStep;
                        } else if (GameState.questActive) {
                            GameState.dialogHighlight = 0;
                            GameFlow.showDialog(0, 63, -1, 0, 5, 1, 23, 1);
                            GameState.questActive = false;
                            if (GameState.questStep == 50) {
                                ++GameState.questStep;
                                GameState.checkpointStep = GameState.questStep;
                            }
                            GameFlow.persistGame(true);
                        } else {
                            GameRoutines.runScript(13, 0);
                        }
                        GameState.objectSprites[i].animation = -1;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 26: {
                        // Type 26 switches to animation 1 and state 2 when its first animation
                        // ends, and is freed in state 3.
                        if (GameState.objectState[i] == 0) {
                            if (!GameState.objectSprites[i].isAnimationDone()) break;
                            GameState.objectSprites[i].setAnimation(1);
                            GameState.objectState[i] = 2;
                            break;
                        }
                        if (GameState.objectState[i] != 3) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 28: {
                        // Type 28 lives 31 calls. Type 29 is freed when the low byte of its state
                        // reaches 18.
                        GameState.objectState[i] += 1;
                        if (GameState.objectState[i] <= 30) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 29: {
                        GameState.objectState[i] += 1;
                        if ((GameState.objectState[i] & 0xFF) != 18) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 30: {
                        // Type 30 counts up until its state is set to -1, which frees it.
                        if (GameState.objectState[i] == -1) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        GameState.objectState[i]++;
                        break;
                    }
                    case 31: {
                        if (!GameState.objectSprites[i].isAnimationDone()) break;
                        GameState.objectTypes[i] = 0;
                        break;
                    }
                    case 32: {
                        int objX = GameState.objectX[i];
                        int objY = GameState.objectY[i];
                        if (GameState.objectX[i] + (Actor.spots[4] * 16 << 8) < GameState.cameraX - 4096) {
                            GameState.objectTypes[i] = 0;
                            break;
                        }
                        // The dog entering the box of spots[4] x spots[5] tiles gets command 1.
                        // The object is freed once that box is 16 units behind the camera.
                        if (GameState.dog.x + GameState.dog.velX <= objX || GameState.dog.x >= objX + (Actor.spots[4] * 16 << 8) || GameState.dog.y <= objY || GameState.dog.y >= objY + (Actor.spots[5] * 16 << 8)) break;
                        GameState.dog.command = 1;
                    }
                }
                // Live objects move by their velocity after their case, so a velocity set in the
                // case takes effect on the same call. Objects freed this call leave the draw list.
                if (GameState.objectTypes[i] != 0) {
                    GameState.objectX[i] += GameState.objectVX[i];
                    GameState.objectY[i] += GameState.objectVY[i];
                    Sprite spObj = GameState.objectSprites[i];
                    if ((spObj.flags & 0x20) != 0) {
                        GameRoutines.sortSprite(GameState.objectY[i], spObj);
                    }
                } else {
                    Sprite spObj = GameState.objectSprites[i];
                    if ((spObj.flags & 0x20) != 0) {
                        GameRoutines.removeFromList(spObj);
                    }
                }
            }
        }
    }


    /**
     * Runs after the pause menu opens or closes. The trick screens (modes 15 and 16) repaint their
     * lower bands only when dirty and the menu panel covers them, so they are marked even where
     * changeScreen leaves out the full redraw mask. The key that opened or closed the menu is
     * spent, as on every other menu's entry: updateMenu runs later in the same frame and would
     * take it as a select and close the menu at once.
     */
    static final void refreshLayout() {
        if (GameState.mode == 15 || GameState.mode == 16) {
            GameState.dirtyFlags |= 7 << 4;
        }
        clearKeyStates();
    }
}
