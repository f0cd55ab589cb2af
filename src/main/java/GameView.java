/*
 * Runs the game's per-frame screen logic and drawing. runFrame is a state machine on
 * GameState.screen: most screens pair a setup case with a drawing case, and the setup case falls
 * through so the new screen draws at once. During play it calls the mode update routine, then
 * updateScene, which moves actors and the camera and then draws the tiled world through drawWorld.
 * After that come sparks, weather, the side map (updateWorld, drawMap, drawGrassLines), the
 * overlay and the HUD. All methods share static GameState fields, and positions are mostly 8-bit
 * fixed point (pixels << 8) scaled from world to screen by 22/16.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameView {

	/**
	 * Fills the box, then draws each edge one pixel outside it, shortened by two pixels at both
	 * ends. Four corner frames from sheet 11 (frame to frame + 3, placed top-left, top-right,
	 * bottom-left, bottom-right) sit where the shortened edges leave gaps.
	 */
	static final void drawFramedBox(int frame, int x, int y, int w, int h, int fillColour, int lineColour) {
		GameState.graphics.setColor(fillColour);
		GameState.graphics.fillRect(x, y, w, h);
		GameState.graphics.setColor(lineColour);
		GameState.graphics.drawLine(x + 2, y - 1, (x + w) - 3, y - 1);
		GameState.graphics.drawLine(x + 2, y + h, (x + w) - 3, y + h);
		GameState.graphics.drawLine(x - 1, y + 2, x - 1, (y + h) - 3);
		GameState.graphics.drawLine(x + w, y + 2, x + w, (y + h) - 3);
		// Corner sprites are drawn after the fill and edges, so they cover the line ends. The
		// right and bottom corners sit at x + w - 1 and y + h - 1, inside the box.
		GameScreen.drawSpriteFrame(11, frame, 0, x, y);
		GameScreen.drawSpriteFrame(11, frame + 1, 0, (x + w) - 1, y);
		GameScreen.drawSpriteFrame(11, frame + 2, 0, x, (y + h) - 1);
		GameScreen.drawSpriteFrame(11, frame + 3, 0, (x + w) - 1, (y + h) - 1);
	}

	/**
	 * Draws the three bath bars and their icons; runFrame calls it on level 3. Each filled bar is
	 * the full bar frame drawn under a clip whose width is proportional to its counter, so the
	 * sprite is never scaled. Scrub uses pullCount out of 24, rinse uses rinseLevel out of 12, and
	 * dry uses sliderCount out of 24.
	 */
	static final void drawStatusBars() {
		// draw outer box with frame and rounded corners
		GameState.graphics.setClip(0, 0, 240, 320);
		// The outer box spans x 24..216 and y 213..259 and uses corner frames 14..17 of sheet 11.
		drawFramedBox(14, 24, 213, 192, 46, 0x98C0D8, 0xFFFFFF);
		// obtain shared bounding rectangle for the small bars (scrub,
		// rinse, dry)
		GameState.helperSprite.sheet = GameState.parts[7];
		GameState.helperSprite.x = 0;
		GameState.helperSprite.y = 0;
		GameState.helperSprite.setAnimation(1);
		// rect holds left, top, right and bottom in 1/256 pixels. Width and height come from
		// subtracting, and then all four values are shifted down by 8 to whole pixels.
		int[] rect = GameState.helperSprite.getFrameRect();
		int barX = rect[0];
		int barY = rect[1];
		int barW = rect[2] - barX;
		int barH = rect[3] - barY;
		// The extra 2 moves every bar clip two pixels right of the measured frame's left edge.
		barX = (barX >> 8) + 2;
		barY = barY >> 8;
		barW = barW >> 8;
		barH = barH >> 8;
		// draw empty boxes for scrub, rinse, dry
		GameScreen.drawSpriteFrame(7, 0, 0, 37, 247);
		GameScreen.drawSpriteFrame(7, 0, 0, 92, 247);
		GameScreen.drawSpriteFrame(7, 0, 0, 147, 247);
		// draw scrub bar
		int scrubWidth = (barW * GameState.pullCount) / 24;
		// The bar scales 0..24 to its width. Example: width 40, 12 strokes give 20 pixels. A zero
		// width skips the draw so no empty clip is set.
		if (scrubWidth != 0) {
			// The clip starts at the bar origin plus the frame's inner offset, so only the left
			// scrubWidth pixels of frame 2 appear.
			GameState.graphics.setClip(barX + 37, barY + 247, scrubWidth, barH);
			GameScreen.drawSpriteFrame(7, 2, 0, 37, 247);
		}
		// draw rinse bar
		int rinseWidth = (barW * GameState.rinseLevel) / 12;
		// Rinse is on a 0..12 scale, half the range of scrub and dry.
		if (rinseWidth != 0) {
			GameState.graphics.setClip(barX + 92, barY + 247, rinseWidth, barH);
			GameScreen.drawSpriteFrame(7, 3, 0, 92, 247);
		}
		// draw dry bar
		int dryWidth = (barW * GameState.sliderCount) / 24;
		if (dryWidth != 0) {
			GameState.graphics.setClip(barX + 147, barY + 247, dryWidth, barH);
			GameScreen.drawSpriteFrame(7, 4, 0, 147, 247);
		}
		// The clip is restored before the icons are drawn, or they would be cut to the last bar's
		// clip.
		GameState.graphics.setClip(0, 0, 240, 320);
		// draw scrub icon
		if (GameState.mode == 10 || GameState.mode == 11) {
			// In modes 10 and 11 the icon animates through the shared iconSprite at (46, 162)
			// pixels (11776 and 41472 are those values << 8). Otherwise a still frame is drawn.
			GameState.iconSprite.sheet = GameState.parts[28];
			GameState.iconSprite.x = 11776;
			GameState.iconSprite.y = 41472;
			GameState.iconSprite.setAnimation(3);
			GameState.iconSprite.paint(GameState.graphics);
			// All three icons reuse one iconSprite. The mode tests (10/11, 9, 12/13) never
			// overlap, so at most one icon advances its frame per call.
			GameState.iconSprite.nextFrame();
		} else {
			// The still icons sit at x 64, 116 and 171, which is 52 and 55 pixels apart, all at y
			// 224.
			GameScreen.drawSpriteFrame(28, 2, 0, 64, 224);
		}
		// draw rinse icon
		if (GameState.mode == 9) {
			GameState.iconSprite.sheet = GameState.parts[26];
			GameState.iconSprite.x = 21504;
			GameState.iconSprite.y = 41472;
			GameState.iconSprite.setAnimation(2);
			GameState.iconSprite.paint(GameState.graphics);
			GameState.iconSprite.nextFrame();
		} else {
			GameScreen.drawSpriteFrame(26, 1, 0, 116, 224);
		}
		// draw dry icon
		if (GameState.mode == 12 || GameState.mode == 13) {
			GameState.iconSprite.sheet = GameState.parts[27];
			GameState.iconSprite.x = 31744;
			GameState.iconSprite.y = 41472;
			GameState.iconSprite.setAnimation(3);
			GameState.iconSprite.paint(GameState.graphics);
			GameState.iconSprite.nextFrame();
		} else
			GameScreen.drawSpriteFrame(27, 2, 0, 171, 224);
	}

	/**
	 * Moves the hose head (trail index 0) to an offset in front of trailSource, then lets
	 * GameFlow.updateTrail drag links 1..17 after it. Link 17 is anchored at (160, 64) pixels. If
	 * the drag moved it, the anchor is restored and the chain is pulled back from 17 toward 0.
	 * Then either the source follows the head or the head snaps back to the source, depending on
	 * whether the chain was stretched before this move.
	 */
	static final void updateHose() throws Exception {
		// compute desired position
		int direction = GameState.trailSource.facing;
		// actorOffsets holds one (x, y) pixel pair per facing at index facing * 2. The pair is
		// shifted to fixed point before being added to the source position.
		int x = GameState.trailSource.x + (GameState.actorOffsets[(direction << 1) + 0] << 8);
		int y = GameState.trailSource.y + (GameState.actorOffsets[(direction << 1) + 1] << 8);
		// check if position is different from previous step
		// Only whole pixels are compared, so sub-pixel motion does not advance the trail.
		if (GameState.trailX[0] >> 8 == x >> 8 && GameState.trailY[0] >> 8 == y >> 8)
			return;
		// The head is written before the stretch test and the trail update, and both read the
		// trail arrays.
		GameState.trailX[0] = x;
		GameState.trailY[0] = y;
		// The stretch state is sampled before updateTrail, so the choice below reflects the chain
		// shape from before this step.
		boolean stretched = GameScreen.isChainStretched(18, 8100);
		GameFlow.updateTrail(0, 17, 1);
		// if the chain end left its anchor, pull it back
		if (GameState.trailX[17] >> 8 != 160 || GameState.trailY[17] >> 8 != 64) {
			// 40960 is 160 << 8 and 16384 is 64 << 8, the anchor pixel compared on the line above.
			GameState.trailX[17] = 40960;
			GameState.trailY[17] = 16384;
			// This reverse pass (17 down to 0, step -1) drags the links from the restored anchor
			// back toward the head.
			GameFlow.updateTrail(17, 0, -1);
			// A stretched chain moves trailSource to the head; a slack chain puts the head back on
			// the source.
			if (stretched) {
				GameState.trailSource.x = GameState.trailX[0];
				GameState.trailSource.y = GameState.trailY[0];
			} else {
				GameState.trailX[0] = GameState.trailSource.x;
				GameState.trailY[0] = GameState.trailSource.y;
			}
		}
	}

	/**
	 * Sets up the 20 fountain particles. A y of -1 marks a free slot, which updateParticles
	 * relaunches while key 5 is held. Each slot gets its own random speed and drift, kept for its
	 * whole life.
	 */
	static final void initParticles() {
		GameState.particleX = new int[20];
		GameState.particleY = new int[20];
		GameState.particleSpeed = new int[20];
		GameState.particleDrift = new int[20];
		GameState.particleAngle = new int[20];
		GameState.particleFloor = new int[20];
		for (int i = 0; i < 20; i++) {
			GameState.particleX[i] = -1;
			GameState.particleY[i] = -1;
			GameState.particleSpeed[i] = DataReader.random(1, 10);
			GameState.particleDrift[i] = DataReader.random(1, 5);
			// Each launch resets the angle to 149, and each update raises it by 7 up to 184.
			GameState.particleAngle[i] = 149;
			GameState.particleFloor[i] = 0;
		}
	}

	/**
	 * Advances the rinse fountain; it runs only in mode 9. Free slots (y < 0) launch from the
	 * fountain while keys[5] is positive. Slots in flight step along their angle by speed, turn by
	 * 7, then step again by drift. A particle is freed once it drops below the floor set at its
	 * launch.
	 */
	static final void updateParticles() throws Exception {
		// update particles fountain
		if (GameState.mode != 9)
			return;
		// vars[0] and vars[1] are the nozzle offset in whole pixels, shifted to fixed point when
		// added to the fountain position.
		int x = GameState.fountain.vars[0];
		int y = GameState.fountain.vars[1];
		for (int i = 0; i < 20; i++) {
			int px = GameState.particleX[i];
			int py = GameState.particleY[i];
			// emit a new particle
			if (py < 0 && GameState.keys[5] > 0) {
				// The launch height is randomised upward by up to DataReader.random(0, 5) pixels.
				GameState.particleX[i] = GameState.fountain.x + (x << 8);
				GameState.particleY[i] = (GameState.fountain.y + (y << 8)) - (DataReader.random(0, 5) << 8);
				// The floor is 8192 (32 << 8) below the fountain's y at launch and is stored per
				// particle, so later fountain motion does not move it.
				GameState.particleFloor[i] = GameState.fountain.y + 8192;
				GameState.particleAngle[i] = 149;
			} else {
				// The angle is clamped at 184. Starting from 149, it reaches 184 after exactly
				// five updates (149 + 5 * 7) and stays there.
				int angle = GameState.particleAngle[i];
				int speed = GameState.particleSpeed[i];
				int drift = GameState.particleDrift[i];
				// advance 2 steps per frame
				int tx = px + ((DataReader.cos(angle) * speed));
				// sin is negated because screen y grows downward, so a positive sine moves the
				// particle up.
				int ty = py + ((DataReader.sin(angle) * speed) * -1);
				angle += 7;
				if (angle > 184)
					angle = 184;
				GameState.particleAngle[i] = angle;
				tx += ((DataReader.cos(angle) * drift));
				ty += ((DataReader.sin(angle) * drift) * -1);
				// reinitialize on boundary
				if (ty > GameState.particleFloor[i]) {
					// A freed slot can relaunch on the next frame if key 5 is still held.
					GameState.particleX[i] = -1;
					GameState.particleY[i] = -1;
				} else {
					GameState.particleX[i] = tx;
					GameState.particleY[i] = ty;
				}
			}
		}
	}

	/**
	 * Draws each live fountain particle as a streak from its position to where one speed step
	 * would take it. Coordinates go from fixed-point world units to pixels relative to
	 * startX/startY plus the view offset, then are scaled by 22/16. For example, px = 100 << 8
	 * with startX 40 and offX 0 gives (100 - 40) * 22 / 16 = 82.
	 */
	static final void drawParticles(int offX, int offY, int startX, int startY) throws Exception {
		// draw particles fountain
		if (GameState.mode != 9)
			return;
		// One colour is set for all streaks. A particle is drawn only while y >= 0, the same test
		// updateParticles uses for a live slot.
		GameState.graphics.setColor(0x9CDAFF);
		for (int i = 0; i < 20; i++) {
			int px = GameState.particleX[i];
			int py = GameState.particleY[i];
			if (py >= 0) {
				int tx = px + (DataReader.cos(GameState.particleAngle[i]) * GameState.particleSpeed[i]);
				int ty = py + (DataReader.sin(GameState.particleAngle[i]) * GameState.particleSpeed[i]) * -1;
				GameState.graphics.drawLine(((px - (startX << 8) + (offX << 8)) >> 8) * 22 / 16, ((py - (startY << 8) + (offY << 8)) >> 8) * 22 / 16, ((tx - (startX << 8) + (offX << 8)) >> 8) * 22 / 16, ((ty - (startY << 8) + (offY << 8)) >> 8) * 22 / 16);
			}
		}
	}

	/**
	 * Runs one frame of hunt mode 17. While sniffTimer counts down, only the timer logic runs.
	 * When it reaches 0, a type-30 object is spawned at huntX/huntY and huntCount grows. Otherwise
	 * the player walks freely, key 6 cancels the hunt, and key 5 sends the dog to the player's
	 * tile and recomputes bombAngle. The sniff animation runs script 48 once, when its frame
	 * matches the bomb direction.
	 */
	static final void updateHunt() {
		// inputLocked is set by beginTransition and cleared by updateFade at the end of the
		// shrink, so the hunt is frozen during fades.
		if (GameState.inputLocked)
			return;
		// wait for sniffing animation
		if (GameState.sniffTimer > -1) {
			// The timer is -1 when idle. The spawn fires on the frame it reaches 0, and the next
			// frame moves it to -1, so input stays ignored for one more frame.
			GameState.sniffTimer--;
			if (GameState.sniffTimer == 0) {
				GameState.huntCount++;
				// spawnSprite returns the slot index into objectSprites. On level 2 the variant is
				// shifted by 5 from decorVariant.
				int slot = GameRoutines.spawnSprite(59, 0 + DataReader.random(0, 2), 30, GameState.huntX, GameState.huntY, 0, 0, 32, 1);
				if (GameState.level == 2)
					GameState.objectSprites[slot].variant = 5 + GameState.decorVariant;
				else
					GameState.objectSprites[slot].variant = GameState.decorVariant;
				// limit the number of these sprites
				int selected = -1;
				// Of all slots of type 30, selected ends at the one with the highest objectState.
				// Ties keep the earliest, because the comparison is strict.
				int counter = 0;
				for (int i = 0; i < 16; i++)
					if (GameState.objectTypes[i] == 30) {
						counter++;
						if (selected == -1)
							selected = i;
						else if (GameState.objectState[selected] < GameState.objectState[i])
							selected = i;
					}
				// Example: six type-30 slots with states 3, 9, 1, 4, 2, 7 give counter 6, and the
				// slot holding 9 is marked -1. Five or fewer are left alone.
				if (counter > 5)
					GameState.objectState[selected] = -1;
				// huntX goes from fixed point to pixels (>> 8), then to 16-pixel tiles (>> 4). For
				// example, 5120 gives 20 pixels, which is tile 1.
				int mx = GameState.huntX >> 8;
				mx = mx >> 4;
				int my = GameState.huntY >> 8;
				my = my >> 4;
				if (mx == GameState.bombTileX && my == GameState.bombTileY) {
					// Each success widens sniffRange by one, capped at 20. It starts at 5 for a
					// new profile.
					if (GameState.sniffRange < 20)
						GameState.sniffRange++;
					GameState.sniffSprite.animation = -1;
					// 2816 is 11 << 8, the same 11-pixel offset used for sniffX/sniffY below.
					GameRoutines.spawnSprite(56, 0, 25, GameState.huntX + 2816, GameState.huntY + 2816, 0, 0, 32, 1);
					// Camera target type 3 points at the bomb tile. Taking the absolute value of
					// cameraMode turns any negative value positive.
					if (GameState.questStep <= 51 || GameState.cameraMode == 0) {
						GameFlow.setCameraTarget(3, null, mx, my, 1);
						GameState.cameraMode = Math.abs(GameState.cameraMode);
					}
					// The hunt ends on the bomb tile: the marked actor is cleared, and control
					// returns to the player in mode 0 with the camera on the player at zero
					// offset.
					GameState.markedActor = null;
					GameState.player.command = 1;
					setCameraTarget(GameState.player, 0, 0);
					setMode(0);
					return;
				}
				// bombAngle -1 means the last recompute found the bomb beyond sniffRange. The
				// sniff sprite is hidden and dog vars[3] is set to 40.
				if (GameState.bombAngle == -1) {
					GameState.sniffSprite.animation = -1;
					GameState.dog.vars[3] = 40;
					return;
				}
				// replay the sniffing animation
				GameState.sniffSprite.frame = 0;
				GameState.sniffSprite.setAnimation(4);
				// Clearing bit 0x80 re-arms the one-shot script trigger at the end of this method.
				GameState.sniffSprite.flags &= ~0x80;
				GameState.sniffX = GameState.huntX + 2816;
				GameState.sniffY = GameState.huntY + 2816;
			}
			return;
		}
		// player moves freely in any direction
		int direction = getKeyDirection();
		// direction is 0..3 for keys 1..4 and -1 for none, from getKeyDirection.
		if (GameState.level == 2) {
			int column = GameState.player.x >> 8 >> 4;
			// On level 2 the hunt area starts at column 15 (see pickBombTile), so direction 2 is
			// refused in that column.
			if (direction == 2 && column == 15)
				direction = -1;
		}
		// move is given the direction and true.
		if (direction != -1)
			GameState.player.move(direction, true);
		// A negative state on key 6 cancels the hunt. Quest steps 47..49 are rolled back to 47,
		// with camera target type 1 at (4, 0).
		if (GameState.keys[6] < 0) {
			if (GameState.questStep >= 47 && GameState.questStep < 50) {
				GameState.questStep = 47;
				GameFlow.setCameraTarget(1, null, 4, 0, 0);
				GameState.cameraMode = Math.abs(GameState.cameraMode);
			}
			// Cancelling clears the timer, the count, the sniff sprite, all type-30 slots and
			// pending actor movement. It then requests dog state 77 before returning to mode 0.
			GameState.sniffTimer = -1;
			GameState.huntCount = 0;
			GameState.sniffSprite.animation = -1;
			clearHuntSlots();
			GameFlow.resetActors();
			Actor.pendingX = -1;
			Actor.pendingY = -1;
			Actor.moving = false;
			Actor.arrived = false;
			DogLogic.requestState(77);
			// restore player in regular game mode
			GameState.player.command = 1;
			setCameraTarget(GameState.player, 0, 0);
			setMode(0);
		}
		// Key 5 is read two ways: a state of exactly 1 sets command 7 and does the work below,
		// while a negative state sets command 6.
		if (GameState.keys[5] == 1) {
			GameState.player.command = 7;
			int mx = GameState.player.x >> 8;
			mx = mx >> 4;
			int my = GameState.player.y >> 8;
			my = my >> 4;
			int fx = GameState.dog.x >> 8;
			fx = fx >> 4;
			int fy = GameState.dog.y >> 8;
			fy = fy >> 4;
			// The dog is sent only when it stands on a different tile from the player.
			if (mx != fx || my != fy)
				DogLogic.tryMoveTo(mx, my, 60, 0, false);
			// update direction of bomb
			int dist = Math.abs(mx - GameState.bombTileX) + Math.abs(my - GameState.bombTileY);
			// The distance is Manhattan distance in tiles. Example: player tile (3, 7) and bomb
			// (6, 5) give 3 + 2 = 5, which is in range for the starting sniffRange of 5.
			if (dist <= GameState.sniffRange) {
				// atan2() is given absolute distances, so the result is then mirrored: 128 - a
				// when the player is right of the bomb, 256 - a when above it.
				GameState.bombAngle = DataReader.atan2(Math.abs(mx - GameState.bombTileX), Math.abs(my - GameState.bombTileY));
				// Trace: with absolute offsets (3, 2) atan2 returns a. The player is right of the
				// bomb, so the angle becomes 128 - a. The player is also above it, so it becomes
				// 256 - (128 - a) = 128 + a.
				if (mx - GameState.bombTileX > 0)
					GameState.bombAngle = 128 - GameState.bombAngle;
				if (my - GameState.bombTileY < 0)
					GameState.bombAngle = 256 - GameState.bombAngle;
			} else
				GameState.bombAngle = -1;
		} else if (GameState.keys[5] < 0)
			GameState.player.command = 6;
		// Script 48 runs once per sniff animation: only while animation 4 plays, flag 0x80 is
		// clear, and the frame number minus 16 equals the direction bucket.
		if (GameState.sniffSprite.animation == 4 && (GameState.sniffSprite.flags & 0x80) == 0) {
			// bombAngle >> 4 splits the 256-step circle into 16 buckets, and 16 folds back to 0.
			// Example: angle 200 gives bucket 12, which matches frame 28.
			int dir = GameState.bombAngle >> 4;
			if (dir == 16)
				dir = 0;
			if (GameState.sniffSprite.frame - 16 == dir) {
				GameRoutines.runScript(48, 0);
				GameState.sniffSprite.flags |= 0x80;
			}
		}
	}

	/**
	 * Chooses the hidden tile for the hunt. Before quest step 50 it is fixed at tile (1, 4). Later
	 * it is a random tile whose getTileAt value is 0, searched from column 0 or, on level 2, from
	 * column 15. The loop retries until such a tile is found.
	 */
	static final void pickBombTile() {
		int startX = 0;
		if (GameState.level == 2)
			startX = 15;
		if (GameState.questStep < 50) {
			GameState.bombTileX = 1;
			GameState.bombTileY = 4;
			return;
		}
		// find a free tile
		int tx = DataReader.random(startX, GameState.mapWidth) << 4 << 8;
		// Tile indices are shifted by 4 and then 8 into fixed-point pixel positions, the form
		// getTileAt receives. They are shifted back the same way at the end.
		int ty = DataReader.random(0, GameState.mapHeight) << 4 << 8;
		while (GameRoutines.getTileAt(tx, ty) != 0) {
			tx = DataReader.random(startX, GameState.mapWidth) << 4 << 8;
			ty = DataReader.random(0, GameState.mapHeight) << 4 << 8;
		}
		// Only the tile coordinates are stored; updateHunt compares them with tile positions
		// derived the same way.
		GameState.bombTileX = tx >> 4 >> 8;
		GameState.bombTileY = ty >> 4 >> 8;
	}

	/**
	 * Marks every type-30 object slot with state -1, the same marker updateHunt uses when it caps
	 * these objects at five.
	 */
	static final void clearHuntSlots() {
		for (int i = 0; i < 16; i++)
			if (GameState.objectTypes[i] == 30)
				GameState.objectState[i] = -1;
	}

	/**
	 * Draws the hunt count box in mode 17. beginFadeIn shows it and beginTransition hides it
	 * through huntCounterVisible. The label is text 19 and the number is drawn as a plain decimal
	 * string.
	 */
	static final void drawHuntCounter() {
		// display counter
		if (!GameState.huntCounterVisible)
			return;
		// The panel starts at (14, 247), is 107 by 21 pixels, and has a white frame.
		GameFlow.drawPanel(14, 247, 107, 21, 0xFFFFFF, false);
		GameState.font.setPalette(1);
		String s = DataReader.getString(19);
		GameState.font.drawString(GameState.graphics, s, 22, 250, 20);
		// Prefixing an empty string turns the int count into its decimal text.
		s = "" + GameState.huntCount;
		GameState.font.drawString(GameState.graphics, s, 114, 250, 24);
	}

	/**
	 * Ends a hunt: it picks a message, an icon frame and a reward from huntCount and the level.
	 * Every branch that raises stat 0 also sets dirtyFlags bit 4. Outcomes marked rewarded also
	 * add 200 to stat 6 and set dialogHighlight to 0, which starts the sparks once the dialog
	 * opens. On levels other than 1, counts of 5 and above give text only.
	 */
	static final void payHuntReward() {
		int textId;
		int iconFrame;
		boolean rewarded = false;
		// Up to quest step 50, a count other than 1 or 3 advances the quest to 51 and stores it as
		// checkpoint and maxStage. A count of 1 or 3 holds the quest at 50. Example: huntCount 2
		// moves the quest to 51.
		if (GameState.questStep <= 50) {
			if (GameState.huntCount != 1 && GameState.huntCount != 3) {
				GameState.questStep = 51;
				GameState.checkpointStep = GameState.questStep;
				GameState.maxStage = GameState.questStep;
			} else
				GameState.questStep = 50;
		}
		// Hunt objects are removed before the reward is shown.
		clearHuntSlots();
		// If the camera marker sits on the bomb tile, its target is cleared.
		if (GameState.markerX >> 4 >> 8 == GameState.bombTileX && GameState.markerY >> 4 >> 8 == GameState.bombTileY)
			GameFlow.clearCameraTarget();
		switch (GameState.huntCount) {
		case 1:
			// With fewer than 3 treats, the quest becomes active with text 20. Otherwise the
			// fallback is text 24 and +3500 to stat 0.
			if (GameState.treatCount < 3) {
				GameState.questActive = true;
				textId = 20;
				iconFrame = 5;
			} else {
				textId = 24;
				iconFrame = 1;
				DogLogic.adjustStat(0, 3500);
				GameState.dirtyFlags |= 4;
			}
			rewarded = true;
			break;
		case 2: {
			// hadItem records whether an item was already pending before this hunt. It decides
			// text 22 below even after rewardItem is filled.
			boolean hadItem = GameState.rewardItem != -1;
			// Only a newly picked item gives text 22; the first entry with an id that is not yet
			// unlocked is taken. If an item was already pending, or none is left, stat 0 is raised
			// instead.
			if (!hadItem)
				for (int i = 0; i < 40; i++)
					if (GameState.itemIds[i] != -1 && GameState.trickUnlocked[i] == 0) {
						GameState.rewardItem = i;
						break;
					}
			// Text 22 appears only when this call picked the item. An item that was already
			// pending falls back to the stat reward.
			if (GameState.rewardItem != -1 && !hadItem) {
				textId = 22;
				iconFrame = 6;
			} else {
				textId = 24;
				iconFrame = 1;
				DogLogic.adjustStat(0, 3500);
				GameState.dirtyFlags |= 4;
			}
			rewarded = true;
			break;
		}
		// On level 1, three finds repeat the treat check but with a threshold of 1 treat. Other
		// levels get the stat reward directly.
		case 3:
			if (GameState.level == 1) {
				if (GameState.treatCount < 1) {
					GameState.questActive = true;
					textId = 20;
					iconFrame = 5;
				} else {
					textId = 24;
					iconFrame = 1;
					DogLogic.adjustStat(0, 3500);
					GameState.dirtyFlags |= 4;
				}
				rewarded = true;
				break;
			}
			textId = 24;
			iconFrame = 1;
			DogLogic.adjustStat(0, 3500);
			rewarded = true;
			GameState.dirtyFlags |= 4;
			break;
		// Four finds give text 26 and +2500 on level 1, or text 28 and +1000 elsewhere.
		case 4:
			if (GameState.level == 1) {
				textId = 26;
				iconFrame = 3;
				DogLogic.adjustStat(0, 2500);
				rewarded = true;
				GameState.dirtyFlags |= 4;
				break;
			}
			textId = 28;
			iconFrame = 0;
			DogLogic.adjustStat(0, 1000);
			rewarded = true;
			GameState.dirtyFlags |= 4;
			break;
		// Higher counts drop a tier sooner off level 1. Example: five finds on level 1 give text
		// 28 and +1000, while on level 2 they give text 30 with no stat change.
		case 5:
			if (GameState.level == 1) {
				textId = 28;
				iconFrame = 0;
				DogLogic.adjustStat(0, 1000);
				rewarded = true;
				GameState.dirtyFlags |= 4;
				break;
			}
			textId = 30;
			iconFrame = 2;
			break;
		// Six or more finds show text 30 on level 1 or text 32 elsewhere, with no stat change.
		default:
			if (GameState.level == 1) {
				textId = 30;
				iconFrame = 2;
				break;
			}
			textId = 32;
			iconFrame = 4;
			break;
		}
		// display message
		GameState.huntCount = 0;
		// huntCount is cleared before this call, so the next hunt starts from zero. iconFrame is
		// the last argument.
		GameFlow.showDialog(0, textId, -1, 0, 5, 2, 60, iconFrame);
		GameState.dialogSuppressed = true;
		// dialogHighlight 0 is what updateSparks waits on; only rewarded outcomes set it.
		if (rewarded) {
			DogLogic.adjustStat(6, 200);
			GameState.dialogHighlight = 0;
		}
	}

	/**
	 * Changes the active screen. For the screens that runFrame times, lastFrameTime becomes -1.
	 * runFrame then treats the next frame as a fresh start rather than measuring the gap since the
	 * old screen, which would otherwise reset the clock after a slow switch.
	 */
	static final void setScreen(int screen) {
		GameState.screen = screen;
		// reset frame timer
		if (screen == 33 || screen == 35 || screen == 36 || screen == 34 || screen == 16 || screen == 24 || screen == 18 || screen == 20 || screen == 12 || screen == 14 || screen == 34 || screen == 42 || screen == 44 || screen == 43 || screen == 45 || screen == 46)
			GameState.lastFrameTime = -1L;
	}

	/**
	 * Runs one frame of the current screen. Before the switch, stats decay during play outside
	 * levels 14 and 15, and timed screens reset the shared clock if over a second passed since the
	 * last frame. Setup cases call setScreen and fall through into their drawing case, so a
	 * screen's first frame draws at once. busy is cleared at the end; screen 14 returns early and
	 * clears it itself.
	 */
	static final void runFrame() throws Exception {
		// let stats decay while playing
		if (Actor.statValues != null && GameState.screen == 33 && GameState.level != 14 && GameState.level != 15)
			DogLogic.decayStats();
		// resynchronise when a frame took longer than a second
		if (GameState.screen == 33 || GameState.screen == 35 || GameState.screen == 36 || GameState.screen == 34 || GameState.screen == 16 || GameState.screen == 24 || GameState.screen == 18 || GameState.screen == 20 || GameState.screen == 12 || GameState.screen == 14 || GameState.screen == 34 || GameState.screen == 42 || GameState.screen == 44 || GameState.screen == 43 || GameState.screen == 45 || GameState.screen == 46) {
			// A -1 left by setScreen is replaced with now, so the gap check below sees 0 and does
			// not reset the clock.
			if (GameState.lastFrameTime == -1L)
				GameState.lastFrameTime = System.currentTimeMillis();
			if ((System.currentTimeMillis() - GameState.lastFrameTime) > 1000L) {
				// Reset followed by resume restarts the shared clock. lastFrameTime is then
				// refreshed, so the next frame measures from now.
				GloftDOGZ.clock.reset();
				GloftDOGZ.clock.resume();
			}
			GameState.lastFrameTime = System.currentTimeMillis();
		}
		switch (GameState.screen) {
		case 0: { // load most crucial data
			// Boot allocates 62 part slots, 11 images and the 11 stat entries (ids 0..10, the same
			// range the stat editor wraps over).
			GameState.parts = new Font[62];
			GameState.images = new Image[11];
			Actor.statValues = new int[11];
			Actor.statTimers = new int[11];
			Actor.statLevels = new byte[11];
			Actor.statTimer = 0;
			// Five tables are read from the pack by index 0..4. closePack follows the reads.
			DataReader.openResource("/12");
			GameState.weatherTable = GameScreen.readByteArray(0);
			GameState.tileFlags = GameScreen.readByteArray(1);
			GameState.levelTable = GameScreen.readIntArray2D(2);
			GameState.spawnTable = GameScreen.readIntArray2D(3);
			GameState.stageTable = GameScreen.readIntArray(4);
			DataReader.closePack();
			// The trick arrays are allocated before persistGame(false), so a loaded profile has
			// somewhere to land.
			GameState.trickUnlocked = new byte[40];
			GameState.trickProgress = new byte[40];
			// read or create profile
			boolean readRecords = GameFlow.persistGame(false);
			if (!readRecords) {
				// initialize profile data
				DogLogic.initStats();
				GameState.playerName = "";
				GameState.questStep = 0;
				GameState.checkpointStep = GameState.questStep;
				GameState.maxStage = 0;
				GameState.sniffRange = 5;
				GameState.treatCount = 0;
				GameState.playerName = "";
				GameState.showLevel = 0;
				GameState.raceLevel = 0;
				GameState.contestLevel = 0;
				GameState.agilityLevel = 0;
				GameState.runawayLevel = -1;
				GameState.soundVolume = 2;
				GameState.vibrationOn = false;
				GameState.offersNew = true;
				GameFlow.applyVolume();
			}
			// These fields are reset on every boot, whether or not a profile was read.
			GameState.questActive = false;
			GameState.rewardItem = -1;
			GameState.cooldown = 0;
			// The month from getCurrentMonth picks the row of weatherTable; see pickWeather.
			pickWeather(GameRoutines.getCurrentMonth());
			GameState.previousLevel = -1;
			GameScreen.loadImage(0);
			DataReader.closePack();
			// Boot ends with break, so screen 1 runs on the next frame.
			setScreen(1);
			break;
		}
		// Screen 1 clears key states once and falls into screen 2, which draws the logo for a
		// single frame.
		case 1:
			GameRoutines.clearKeyStates();
			setScreen(2);
		case 2:
			// show logo
			GameState.graphics.setColor(0x505068);
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.fillRect(0, 0, 240, 320);
			// Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240 by 320 screen.
			GameState.graphics.drawImage(GameState.images[0], 120, 160, 3);
			setScreen(3);
			break;
		// Screens 3, 4 and 47 enter the staged loader. Screen 4 frees level resources and saves
		// the profile, screen 47 frees other resources, and both then load through screen 6;
		// screen 3 uses screen 5.
		case 3:
		case 4:
		case 47:
			if (GameState.screen == 4) {
				GameScreen.releaseLevelResources();
				// update profile
				GameFlow.persistGame(true);
				GameState.graphics.setClip(0, 0, 240, 320);
				GameState.graphics.setColor(0x505068);
				GameState.graphics.fillRect(0, 0, 240, 320);
				setScreen(6);
			} else if (GameState.screen == 47) {
				GameFlow.releaseResources();
				GameState.graphics.setClip(0, 0, 240, 320);
				GameState.graphics.setColor(0x505068);
				GameState.graphics.fillRect(0, 0, 240, 320);
				setScreen(6);
			} else
				setScreen(5);
			// step counts the six init stages; the case falls through so stage 0 runs on this
			// frame.
			GameState.step = 0;
		case 5:
		case 6:
			// One stage runs per frame, so the loading bar can be redrawn between stages. The
			// post-increment runs stages 0..5.
			GameScreen.runInitStage(GameState.step++);
			// redrawAll redraws the logo behind the bar only on the boot path (screen 5).
			if (GameState.redrawAll && GameState.screen == 5)
				GameState.graphics.drawImage(GameState.images[0], 120, 160, 3);
			GameRoutines.drawLoadingBar(120, 240, GameState.step, 6);
			// After six stages, screen 5 frees the logo and goes on to the text screens at 7,
			// while screen 6 goes to the main menu at 15.
			if (GameState.step == 6) {
				if (GameState.screen == 5) {
					GameState.images[0] = null;
					setScreen(7);
					break;
				}
				// advance to main title menu; screen 29 then waits only for the sound to end (-1
				// -> 10 frames), not for the count that play adds up in waitCounter
				GameState.waitCounter = -1;
				setScreen(15);
				DataReader.playSound(0, 0, 1, 100, 0);
			}
			break;
		// Screens 7 and 9 each show a text page. elapsedTime is a deadline 3000 ms ahead, checked
		// by the drawing case.
		case 7:
			GameState.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(8);
			GameState.elapsedTime = System.currentTimeMillis() + 3000L;
		case 8: {
			// after 3 secs. advance to next screen
			GameState.graphics.setColor(0x505068);
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.fillRect(0, 0, 240, 320);
			String s = DataReader.getString(1);
			s = GameFlow.wrapText(s, 220);
			GameState.font.drawText(GameState.graphics, s, 120, 160, 3);
			// When the deadline passes, the page moves on; keys are not read here.
			if (GameState.elapsedTime < System.currentTimeMillis())
				setScreen(9);
			break;
		}
		case 9:
			GameState.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(10);
			GameState.elapsedTime = System.currentTimeMillis() + 3000L;
		case 10: {
			// after 3 secs. advance to next screen
			GameState.graphics.setColor(0x505068);
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.fillRect(0, 0, 240, 320);
			// Lines are one font height (first metrics byte) plus 10 pixels apart, starting at y
			// 130, for strings 2..4.
			int lineHeight = (GameState.font.metrics[0] & 0xff) + 10;
			for (int i = 0; i < 3; i++)
				GameState.font.drawString(GameState.graphics, DataReader.getString(2 + i), 120, 130 + i * lineHeight, 17);
			if (GameState.elapsedTime < System.currentTimeMillis())
				setScreen(11);
			break;
		}
		// Screen 11 opens a two-entry menu (strings 19 and 20) that sets the sound volume before
		// the title.
		case 11:
			GameState.menuIndex = 0;
			GameState.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(12);
		case 12: {
			GameState.graphics.setColor(0x505068);
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.fillRect(0, 0, 240, 320);
			GameFlow.drawHints(false, true);
			int moved = GameFlow.moveCursor(2);
			DataReader.playSound(0, 0, 1, 0, 0);
			// moved > 0 means an entry was confirmed. Entry 0 enables sound, setting volume 2 if
			// it was 0. Entry 1 sets volume 0.
			if (moved > 0) {
				if (GameState.menuIndex == 0) {
					if (GameState.soundVolume == 0)
						GameState.soundVolume = 2;
				} else
					GameState.soundVolume = 0;
				GameFlow.applyVolume();
				// The sound state is applied with false as the second argument; the settings
				// screen passes true.
				DataReader.setSoundEnabled(DataReader.volume, false);
				setScreen(13);
			}
			GameState.font.drawString(GameState.graphics, DataReader.getString(0), 120, 80, 17);
			int height = (GameState.font.metrics[0] & 0xff) + 1;
			for (int i = 0; i < 2; i++) {
				if (i == GameState.menuIndex)
					GameState.font.drawString(GameState.graphics, ">", 100, 160 + i * height, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(19 + i), 110, 160 + i * height, 20);
			}
			break;
		}
		// Screen 13 restarts sound 0 and moves to screen 14, which waits for a key press.
		case 13:
			GameState.font.setPalette(4);
			DataReader.stopSound(0);
			DataReader.playSound(0, 0, 1, 100, 0);
			GameRoutines.clearKeyStates();
			setScreen(14);
		case 14:
			GameState.graphics.setClip(0, 0, 240, 320);
			drawSkyBackground(GameState.graphics);
			GameState.font.setPalette(2);
			// frameCounter % 6 > 2 shows the prompt on 3 of every 6 frames, so it blinks.
			if (GameState.frameCounter % 6 > 2)
				GameState.font.drawString(GameState.graphics, DataReader.getString(5), 120, 140, 3);
			// continue on any key
			for (int i = 1; i < 15; i++)
				if (GameState.keys[i] < 0) {
					setScreen(15);
					break;
				}
			// The key loop above only changes the screen; this case returns early, so it clears
			// busy itself.
			GameState.busy = false;
			return;
		// questStep is restored from checkpointStep each time the main menu is entered.
		case 15:
			GameState.questStep = GameState.checkpointStep;
			GameState.menuIndex = 0;
			GameState.leftMarker.setAnimation(0);
			GameState.rightMarker.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(16);
		case 16: { // main menu
			// moveCursor reports the result: > 0 when the current entry is confirmed, 0 for no
			// choice, and < 0 for back (used by other screens).
			int moved = GameFlow.moveCursor(5);
			if (moved > 0) {
				switch (GameState.menuIndex) {
				case 0:
					// With questStep 0, play starts on level 14; otherwise on level 0. Both go
					// through the wait at screen 29.
					GameState.level = GameState.questStep != 0 ? 0 : 14;
					setScreen(29);
					break;
				case 1:
					// Entry 1 opens level select once the key sequence has unlocked it, and the
					// offers page before that. The first visit clears offersNew and saves, which
					// stops the highlight.
					if (GameState.cheatUnlocked)
						setScreen(27);
					else {
						setScreen(21);
						if (GameState.offersNew) {
							GameState.offersNew = false;
							GameFlow.persistGame(true);
						}
					}
					break;
				case 2:
					setScreen(23);
					break;
				case 3:
					setScreen(25);
					break;
				case 4:
					setScreen(17);
					break;
				}
			} else if (moved == 0) {
				// key sequence unlocking the level select
				switch (GameState.cheatStep) {
				// The sequence is keys 9, 8, 10, 7, 7 with negative states. A wrong key among
				// 7..10 restarts at step 0, and other keys are ignored.
				case 0:
					if (GameState.keys[9] < 0)
						GameState.cheatStep++;
					else if (GameState.keys[8] < 0 || GameState.keys[10] < 0 || GameState.keys[7] < 0)
						GameState.cheatStep = 0;
					break;
				case 1:
					if (GameState.keys[8] < 0)
						GameState.cheatStep++;
					else if (GameState.keys[9] < 0 || GameState.keys[10] < 0 || GameState.keys[7] < 0)
						GameState.cheatStep = 0;
					break;
				case 2:
					if (GameState.keys[10] < 0)
						GameState.cheatStep++;
					else if (GameState.keys[9] < 0 || GameState.keys[8] < 0 || GameState.keys[7] < 0)
						GameState.cheatStep = 0;
					break;
				case 3:
					if (GameState.keys[7] < 0)
						GameState.cheatStep++;
					else if (GameState.keys[9] < 0 || GameState.keys[8] < 0 || GameState.keys[10] < 0)
						GameState.cheatStep = 0;
					break;
				case 4:
					if (GameState.keys[7] < 0) {
						GameState.cheatStep = 0;
						GameState.cheatUnlocked = true;
						GameState.extraMenuEnabled = true;
						// Completing the sequence sets quest and checkpoint to 64 and unlocks all
						// 40 tricks. It also enables the stat editor (extraMenuEnabled).
						GameState.questStep = 64;
						GameState.checkpointStep = GameState.questStep;
						for (int i = 0; i < 40; i++)
							GameState.trickUnlocked[i] = 1;
					} else if (GameState.keys[8] < 0)
						GameState.cheatStep = 0;
					else if (GameState.keys[9] < 0 || GameState.keys[10] < 0)
						GameState.cheatStep = 0;
					break;
				}
			}
			GameState.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(GameState.graphics);
			// draw hints
			GameFlow.drawHints(false, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 175, 226, 90, 25, 9);
			// draw main menu entries
			int height = (GameState.font.metrics[0] & 0xff) + 1;
			// Entry 1 uses palette 2 and the rest use palette 3.
			for (int i = 0; i < 5; i++) {
				if (i == 1)
					GameState.font.setPalette(2);
				else
					GameState.font.setPalette(3);
				GameState.font.drawString(GameState.graphics, DataReader.getString(6 + i), 37, 184 + i * height, 20);
				// highlight the offers entry
				if (i == 1 && GameState.offersNew && (GameState.frameCounter & 2) == 0) {
					GameState.font.measure(DataReader.getString(6 + i));
					GameScreen.drawSpriteFrame(44, 2, 0, 41 + Font.textWidth, 184 + i * height + height / 2);
				}
			}
			break;
		}
		// Screen 17 leads to the quit confirmation (18) and screen 19 to the reset confirmation
		// (20). Both share the drawing code below.
		case 17:
		case 19:
			GameState.menuIndex = 0;
			GameState.leftMarker.setAnimation(0);
			GameState.rightMarker.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(GameState.screen == 17 ? 18 : 20);
		case 18: // quit confirmation
		case 20: { // reset confirmation
			int moved = GameFlow.moveCursor(2);
			// On screen 20, confirming entry 1 wipes the profile. Confirming entry 0 returns to
			// settings on entry 2.
			if (moved > 0) {
				if (GameState.screen != 18) {
					if (GameState.menuIndex == 1) {
						// erase the saved profile
						try {
							// A missing record store throws here, which the empty catch absorbs,
							// so the reset continues.
							RecordStore.deleteRecordStore("Dogz");
						} catch (Exception e) {
						}
						// After the stats and tricks are reset, the same defaults as a new profile
						// are written, saved, and screen 48 shows the confirmation.
						DogLogic.initStats();
						for (int i = 0; i < 40; i++) {
							GameState.trickUnlocked[i] = 0;
							GameState.trickProgress[i] = 0;
						}
						GameState.checkpointStep = 0;
						GameState.questStep = GameState.checkpointStep;
						GameState.partVariant = 0;
						GameState.sniffRange = 5;
						GameState.maxStage = 0;
						GameState.cooldown = 0;
						GameState.treatCount = 0;
						GameState.showLevel = 0;
						GameState.raceLevel = 0;
						GameState.contestLevel = 0;
						GameState.agilityLevel = 0;
						GameState.runawayLevel = -1;
						GameState.playerName = "";
						GameFlow.persistGame(true);
						setScreen(48);
						break;
					}
					GameState.menuIndex = 2;
					setScreen(24);
					break;
				}
				// On screen 18, entry 1 exits through screen 50, and entry 0 returns to the main
				// menu with the cursor on entry 4.
				if (GameState.menuIndex != 1) {
					GameState.menuIndex = 4;
					setScreen(16);
					break;
				}
				setScreen(50);
			} else if (moved < 0) {
				// Backing out returns to the screen that opened the dialog, with the cursor on its
				// originating entry.
				if (GameState.screen == 18) {
					GameState.menuIndex = 4;
					setScreen(16);
					break;
				}
				GameState.menuIndex = 2;
				setScreen(24);
				break;
			}
			GameState.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(GameState.graphics);
			// The box height grows by two line heights for the two options.
			int height = (GameState.font.metrics[0] & 0xff) + 1;
			// draw hints
			GameFlow.drawHints(true, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 135, 230, 72, 25, 9 + 2 * height);
			GameState.font.drawString(GameState.graphics, DataReader.getString(18), 122, 144, 17);
			// Options are drawn in reverse order: i = 0 draws string 20 on row 2, and i = 1 draws
			// string 19 on row 3.
			for (int i = 0; i < 2; i++)
				GameState.font.drawString(GameState.graphics, DataReader.getString(19 + (1 - i)), 122, 144 + (i + 2) * height, 17);
			break;
		}
		case 21:
			// initialise the offers submenu
			GameState.menuIndex = 0;
			// Screen 21 sets up the five-page offers view. Each page's link is the application
			// property named "URL-" plus strings 24..28.
			GameState.offerUrls = new String[5];
			GameState.step = 0;
			GameScreen.loadImage(0);
			GameScreen.loadImage(5);
			GameScreen.loadImage(6);
			GameScreen.loadImage(7);
			GameScreen.loadImage(8);
			DataReader.closePack();
			GameState.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(22);
			for (int i = 0; i < GameState.offerUrls.length; i++) {
				// look up the application property for each entry
				GameState.offerUrls[i] = "URL-" + DataReader.getString(24 + i);
				// getAppProperty returns null for an undefined property. A page counts as having a
				// link only when the value is longer than 6 characters.
				GameState.offerUrls[i] = GloftDOGZ.instance.getAppProperty(GameState.offerUrls[i]);
			}
			GameState.helperSprite.sheet = GameState.parts[11];
			GameState.helperSprite.setAnimation(36);
			// arrowRect turns animation 36's bounds into x, y, width and height in pixels, the
			// same conversion drawStatusBars uses.
			GameState.arrowRect = GameState.helperSprite.getBounds();
			GameState.arrowRect[2] -= GameState.arrowRect[0];
			GameState.arrowRect[3] -= GameState.arrowRect[1];
			GameState.arrowRect[0] = GameState.arrowRect[0] >> 8;
			GameState.arrowRect[1] = GameState.arrowRect[1] >> 8;
			GameState.arrowRect[2] = GameState.arrowRect[2] >> 8;
			GameState.arrowRect[3] = GameState.arrowRect[3] >> 8;
		// step is the page index 0..4. The left and right keys cycle it with wrap-around.
		case 22: {
			// change selected subcategory
			if (GameState.keys[3] < 0) {
				GameState.step = GameState.step == 0 ? 4 : GameState.step - 1;
				// Only page 3 is skipped when its link is missing or short. Example: right from
				// page 2 goes to 3 and, with no link, on to 4.
				if (GameState.step == 3)
					if (GameState.offerUrls[GameState.step] == null || GameState.offerUrls[GameState.step].length() <= 6)
						GameState.step--;
			} else if (GameState.keys[4] < 0) {
				GameState.step = GameState.step == 4 ? 0 : GameState.step + 1;
				if (GameState.step == 3)
					if (GameState.offerUrls[GameState.step] == null || GameState.offerUrls[GameState.step].length() <= 6)
						GameState.step++;
			} else if ((GameState.keys[5] < 0 || GameState.keys[14] < 0) && GameState.offerUrls[GameState.step] != null && GameState.offerUrls[GameState.step].length() > 6)
				try {
					GloftDOGZ.instance.platformRequest(GameState.offerUrls[GameState.step]);
				} catch (Exception e) {
					System.out.println("Cannot start download...");
				}
			else if (GameState.keys[13] < 0) {
				// quit submenu
				setScreen(15);
				// Leaving frees the five images loaded on entry and the link table.
				GameState.images[0] = null;
				GameState.images[5] = null;
				GameState.images[6] = null;
				GameState.images[7] = null;
				GameState.images[8] = null;
				for (int i = 0; i < GameState.offerUrls.length; i++)
					GameState.offerUrls[i] = null;
				GameState.offerUrls = null;
				break;
			}
			// The background is two 160-row gradients that meet at y 160. The top fades from the
			// page colour to grey, and the bottom back again. Page 3 uses orange.
			GameState.graphics.setClip(0, 0, 240, 320);
			// render background
			for (int i = 0; i < 160; i++) {
				int fgColour = GameState.step != 3 ? 0x8282AE : 0xFE9012;
				// The weight runs 0..255 across the rows; for example, row 80 gets 80 * 256 / 160
				// = 128.
				GameState.graphics.setColor(GameRoutines.blendColors(fgColour, 0x505068, (i * 256) / 160));
				GameState.graphics.drawLine(0, i, 240, i);
			}
			for (int i = 0; i < 160; i++) {
				int fgColour = GameState.step != 3 ? 0x8282AE : 0xFE9012;
				GameState.graphics.setColor(GameRoutines.blendColors(0x505068, fgColour, (i * 256) / 160));
				GameState.graphics.drawLine(0, 160 + i, 240, 160 + i);
			}
			// draw hints
			GameFlow.drawHints(true, GameState.offerUrls[GameState.step] != null && GameState.offerUrls[GameState.step].length() > 6);
			// draw title image
			if (GameState.step < 4)
				GameState.graphics.drawImage(GameState.images[5 + GameState.step], 120, 17, 17);
			else
				GameState.graphics.drawImage(GameState.images[0], 120, 17, 17);
			// Frames 36 and 37 are drawn at the left and right screen edges at mid-height.
			GameScreen.drawSpriteFrame(11, 36, 0, 0, 160);
			GameScreen.drawSpriteFrame(11, 37, 0, 240, 160);
			// Each arrow ramp is half the frame width wide. The left one starts just past the left
			// frame, and the right one mirrors it from the right edge.
			int tx = 0 + GameState.arrowRect[0] + GameState.arrowRect[2];
			int ty = 160 + GameState.arrowRect[1];
			int rampWidth = GameState.arrowRect[2] / 2;
			int rampHeight = GameState.arrowRect[3];
			GameState.graphics.setColor(0xFFFFFF);
			// draw left arrow
			int glyph = GameState.font.charMap[52] & 0xff;
			// frameRecords has 6 bytes per record; byte 0 is the module in image set 2.
			int index = (GameState.font.frameStarts[0] + glyph) * 6;
			// The module index in byte 0 selects the glyph image from the font's image set 2.
			int frame = GameState.font.frameRecords[index] & 0xff;
			Image img = GameState.font.images[2][frame];
			GameState.graphics.fillRect(tx, ty, rampWidth, rampHeight);
			GameState.graphics.drawImage(img, tx + rampWidth / 2 - 1, ty + rampHeight / 2, 3);
			// draw right arrow
			tx = 240 + GameState.arrowRect[0] - GameState.arrowRect[2] - GameState.arrowRect[2] / 2 + 1;
			glyph = GameState.font.charMap[54] & 0xff;
			index = (GameState.font.frameStarts[0] + glyph) * 6;
			frame = GameState.font.frameRecords[index] & 0xff;
			img = GameState.font.images[2][frame];
			GameState.graphics.fillRect(tx, ty, rampWidth, rampHeight);
			GameState.graphics.drawImage(img, tx + rampWidth / 2, ty + rampHeight / 2, 3);
			// render either all submenu entries or a single description
			int lineHeight = (GameState.font.metrics[0] & 0xff) + 1;
			if (GameState.step < 3) {
				String s = GameFlow.wrapText(DataReader.getString(21 + GameState.step), 166);
				GameState.font.drawText(GameState.graphics, s, 120, 286, 3);
			} else if (GameState.step == 3) {
				for (int subCat = 0; subCat < 5; subCat++) {
					if (subCat == 1)
						GameState.font.setPalette(2);
					else
						GameState.font.setPalette(0);
					GameState.font.drawString(GameState.graphics, DataReader.getString(31 + subCat), 120, 117 + lineHeight * subCat, 17);
				}
			} else if (GameState.step == 4) {
				for (int subCat = 0; subCat < 4; subCat++) {
					if (subCat == 1)
						GameState.font.setPalette(2);
					else
						GameState.font.setPalette(0);
					GameState.font.drawString(GameState.graphics, DataReader.getString(36 + subCat), 120, 117 + lineHeight * subCat, 17);
				}
				GameState.font.setPalette(2);
				GameState.font.drawString(GameState.graphics, DataReader.getString(40), 120, 17 + GameState.images[0].getHeight() + 4, 17);
				GameState.font.setPalette(0);
			}
			// blink the link hint
			if (GameState.offerUrls[GameState.step] != null && GameState.offerUrls[GameState.step].length() > 6 && (GameState.frameCounter & 2) == 0) {
				// The link hint blinks on a red box: string 30 at y 240 on pages 3 and 4, and
				// string 29 wrapped to 120 pixels at y 160 on the others.
				int barY = GameState.step >= 3 ? 240 : 160;
				String s = DataReader.getString(GameState.step >= 3 ? 30 : 29);
				if (GameState.step < 3)
					s = GameFlow.wrapText(s, 120);
				GameState.font.measure(s);
				GameState.graphics.setColor(0xFF0000);
				// The box is sized from Font.textWidth and Font.textHeight, which measure set on
				// the line above, with one pixel of padding.
				GameState.graphics.fillRect(120 - Font.textWidth / 2 - 1, barY - Font.textHeight / 2 + 1, Font.textWidth + 2, Font.textHeight + 1);
				GameState.font.drawText(GameState.graphics, s, 120, barY, 3);
			}
			break;
		}
		// Screen 23 sets up the three-entry settings menu.
		case 23:
			// initialise settings menu
			GameState.menuIndex = 0;
			GameState.leftMarker.setAnimation(0);
			GameState.rightMarker.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(24);
		case 24: {
			int moved = GameFlow.moveCursor(3);
			// If nothing was chosen and neither left nor right has a negative state, only the back
			// action is handled: save and return to the main menu. Any confirm, left or right acts
			// on the current entry.
			if (moved <= 0 && GameState.keys[3] >= 0 && GameState.keys[4] >= 0) {
				if (moved < 0) {
					GameFlow.persistGame(true);
					setScreen(15);
				}
			} else
				switch (GameState.menuIndex) {
				case 0: {
					// Left turns sound off; right or confirm sets volume 2. The sound state is
					// reapplied only when the volume actually changed.
					int previous = GameState.soundVolume;
					if (GameState.keys[3] < 0)
						GameState.soundVolume = 0;
					else
						GameState.soundVolume = 2;
					GameFlow.applyVolume();
					if (previous != GameState.soundVolume)
						DataReader.setSoundEnabled(DataReader.volume, true);
					break;
				}
				// Vibration can only be switched off with left and on with right or confirm.
				// Turning it on gives a 400 ms test vibration.
				case 1:
					if (GameState.keys[3] < 0 && GameState.vibrationOn)
						GameState.vibrationOn = !GameState.vibrationOn;
					else if ((GameState.keys[4] < 0 || GameState.keys[5] < 0 || GameState.keys[14] < 0) && !GameState.vibrationOn) {
						GameState.vibrationOn = !GameState.vibrationOn;
						GameRoutines.vibrate(400);
					}
					break;
				// Entry 2 opens the reset confirmation at screen 19.
				case 2:
					setScreen(19);
					break;
				}
			GameState.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(GameState.graphics);
			// draw hints
			GameFlow.drawHints(true, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 175, 226, 90, 25, 9);
			// draw settings menu entries
			int height = (GameState.font.metrics[0] & 0xff) + 1;
			for (int i = 0; i < 3; i++) {
				GameState.font.setPalette(3);
				GameState.font.drawString(GameState.graphics, DataReader.getString(11 + i), 37, 184 + i * height, 20);
				// evaluate option values
				String s = null;
				switch (i) {
				case 0:
					s = "";
					// The arrows show which way a value can change. Example: volume 2 draws "< "
					// followed by string 20 - 1 = 19, and volume 0 draws string 20 followed by "
					// >".
					s += (GameState.soundVolume > 0 ? "< " : "");
					s += DataReader.getString(20 - GameState.soundVolume / 2);
					s += (GameState.soundVolume == 0 ? " >" : "");
					break;
				case 1:
					s = "";
					s += (GameState.vibrationOn ? "< " : "");
					s += DataReader.getString(19 + (GameState.vibrationOn ? 0 : 1));
					s += (GameState.vibrationOn ? "" : " >");
					break;
				}
				// Entry 2 has no value, so s stays null and nothing is drawn on the right.
				if (s != null)
					GameState.font.drawString(GameState.graphics, s, 203, 184 + i * height, 24);
			}
			break;
		}
		// Screen 25 sets up the credits scroll. Credits text is loaded from pack "/6", and
		// loadTextPack with 0 is called when leaving.
		case 25: {
			// prepare the scrolling text
			GameState.font.setPalette(0);
			DataReader.loadTextPack("/6", 1);
			// number of lines needed to fill the content area
			int visibleLines = 264 / ((GameState.font.metrics[0] & 0xff) + 1) + 2;
			GameState.menuIndex = 0;
			// The slot count fills the 264-pixel area plus 2 lines of spare. Example: a 15-pixel
			// font gives 264 / 16 + 2 = 18 slots.
			GameState.creditLines = new Image[visibleLines];
			GameState.step = 0;
			// particleY is reused to hold each line's y. It is set to null on exit, and
			// initParticles allocates a fresh array.
			GameState.particleY = new int[visibleLines];
			for (int i = 0; i < visibleLines; i++) {
				String s = DataReader.getString(0 + GameState.step);
				// String 3 gets the MIDlet-Version application property appended.
				if (GameState.step == 3)
					s += " " + GloftDOGZ.instance.getAppProperty("MIDlet-Version");
				// A line whose first character is a space becomes an empty slot (null image) that
				// still takes up its height.
				if (s.charAt(0) != ' ')
					GameState.creditLines[i] = GameFlow.renderTextImage(s);
				else
					GameState.creditLines[i] = null;
				// The first line starts at y 292, the bottom of the area, and each next line sits
				// one line height lower.
				if (i == 0)
					GameState.particleY[i] = 292;
				else
					GameState.particleY[i] = GameState.particleY[i - 1] + (GameState.font.metrics[0] & 0xff) + 1;
				GameState.step++;
			}
			GameRoutines.clearKeyStates();
			setScreen(26);
		}
		// Key 13 with a negative state unloads the credits text and returns to the main menu.
		case 26:
			if (GameState.keys[13] < 0) {
				// unload content
				DataReader.loadTextPack("/6", 0);
				GameState.creditLines = null;
				GameState.particleY = null;
				setScreen(15);
				break;
			}
			// Dark bands fill the top and bottom 28 pixels, and the text scrolls in the 264-pixel
			// band between them.
			GameState.graphics.setClip(0, 0, 240, 320);
			// render header and footer
			GameState.graphics.setColor(0x3D3D4E);
			GameState.graphics.fillRect(0, 0, 240, 28);
			GameState.graphics.setColor(0x8282AE);
			GameState.graphics.fillRect(0, 28, 240, 264);
			GameState.graphics.setColor(0x3D3D4E);
			GameState.graphics.fillRect(0, 292, 240, 28);
			// draw hints
			GameFlow.drawHints(true, false);
			// scroll the text
			GameState.graphics.setClip(0, 28, 240, 264);
			for (int i = 0; i < GameState.creditLines.length; i++) {
				if (GameState.creditLines[i] != null)
					GameState.graphics.drawImage(GameState.creditLines[i], 120, GameState.particleY[i], 17);
				// Lines rise 2 pixels per frame. A line whose bottom passes y 28 moves to one line
				// below the previous slot and takes the next string, so the slots form a ring.
				GameState.particleY[i] -= 2;
				// reload text when a line leaves the screen
				if (GameState.particleY[i] + (GameState.font.metrics[0] & 0xff) + 1 < 28) {
					int previous = i == 0 ? GameState.creditLines.length - 1 : i - 1;
					GameState.particleY[i] = GameState.particleY[previous] + (GameState.font.metrics[0] & 0xff) + 1;
					String s = DataReader.getString(0 + GameState.step);
					if (GameState.step == 3)
						s += " " + GloftDOGZ.instance.getAppProperty("MIDlet-Version");
					if (s.charAt(0) != ' ')
						GameState.creditLines[i] = GameFlow.renderTextImage(s);
					else
						GameState.creditLines[i] = null;
					// Strings 0..62 repeat: after 62, step wraps to 0.
					GameState.step = GameState.step == 62 ? 0 : GameState.step + 1;
				}
			}
			break;
		// Screen 27 is the level select reached after the key sequence. The confirmed index 0..16
		// becomes the level to load through screen 29.
		case 27:
			// level selection
			GameState.menuIndex = 0;
			GameRoutines.clearKeyStates();
			setScreen(28);
		case 28: {
			if (GameFlow.moveCursor(17) > 0) {
				GameState.level = GameState.menuIndex;
				setScreen(29);
			}
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setColor(0x000000);
			GameState.graphics.fillRect(0, 0, 240, 320);
			GameState.font.setPalette(0);
			GameState.font.drawString(GameState.graphics, DataReader.getString(41), 120, 10, 17);
			// Level lines are spaced by the raw font height with no extra pixel.
			int lineHeight = GameState.font.metrics[0] & 0xff;
			for (int i = 0; i < 17; i++) {
				if (i == GameState.menuIndex)
					GameState.font.drawString(GameState.graphics, ">", 62, 82 + i * lineHeight, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(42 + i), 76, 82 + i * lineHeight, 20);
			}
			break;
		}
		// Screens 29, 30 and 31 lead to the loading screen. 31 always proceeds at once, 30
		// proceeds at once unless the previous level was 15, and 29 waits. A waiting screen goes
		// on when sound channel 1 is idle and waitCounter is 0, or when sound is off.
		case 29:
		case 30:
		case 31:
			if (GameState.screen != 29 && (GameState.screen != 30 || GameState.previousLevel != 15) || !DataReader.isChannelBusy(1, true) && (GameState.waitCounter == 0 || GameState.soundVolume == 0)) {
				// Screen 29 frees the menu images, 30 frees level resources and saves, and 31
				// frees resources and forces level 4.
				if (GameState.screen == 29) {
					GameScreen.releaseGameImages();
				} else if (GameState.screen == 30) {
					GameScreen.releaseLevelResources();
					// update profile
					GameFlow.persistGame(true);
				} else if (GameState.screen == 31) {
					GameFlow.releaseResources();
					GameState.level = 4;
				}
				// some content remains in memory for loading screen
				if (GameState.parts[45] == null) {
					// The loading-screen assets are loaded only once; parts[45] being non-null
					// means they are still resident from an earlier load.
					Font.workBuffer = new int[5120];
					// Font.workBuffer exists only while the parts are set up and is then set to
					// null. parts[43] becomes the font used from here on.
					GameFlow.loadPart(11);
					GameFlow.loadPart(43);
					GameFlow.loadPart(45);
					GameFlow.loadPart(46);
					DataReader.closePack();
					GameFlow.applyPartSettings(11, 0, true);
					GameFlow.applyPartSettings(43, 1, false);
					GameFlow.applyPartSettings(43, 5, true);
					GameFlow.applyPartSettings(45, 0, true);
					GameFlow.applyPartSettings(46, 0, true);
					Font.workBuffer = null;
					GameState.font = GameState.parts[43];
					GameScreen.setFont(0, GameState.font);
					DataReader.closePack();
					DataReader.loadTextPack("/6", 3);
					System.gc();
					GameState.helperSprite = new Sprite(null, 0, 0, null);
				}
				// step and progress start the 23-stage loader on screen 32.
				GameState.step = 0;
				GameState.progress = 0;
				setScreen(32);
				break;
			}
			// wait for the current sound to finish
			if (GameState.waitCounter == -1 && !DataReader.isChannelBusy(1, true)) {
				// waitCounter -1 becomes 10 once channel 1 falls idle, then counts down one per
				// frame, adding a 10-frame pause after the sound.
				GameState.waitCounter = 10;
				break;
			}
			if (GameState.waitCounter > 0)
				GameState.waitCounter--;
			break;
		// The static screen is drawn only on step 0. After that the loading-screen parts, the font
		// and the strings are dropped, and later frames draw only progress segments.
		case 32: { // loading screen
			if (GameState.step == 0) {
				GameState.graphics.setClip(0, 0, 240, 320);
				GameState.graphics.setColor(0x004582);
				GameState.graphics.fillRect(0, 0, 240, 50);
				for (int i = 0; i < 16; i++) {
					GameState.graphics.setColor(GameRoutines.blendColors(0x43B2FF, 0xA2D9FF, i * 256 / 16));
					GameState.graphics.fillRect(0, 50 + i * 238 / 16, 240, 15);
				}
				GameState.graphics.setColor(0x004582);
				GameState.graphics.fillRect(0, 288, 240, 32);
				GameState.loadingTitle = DataReader.getString(0);
				GameState.font.setPalette(5);
				GameState.font.drawString(GameState.graphics, GameState.loadingTitle, 4, 304, 6);
				GameFlow.drawPanel(7, 72, 169, 168, 0xFFFFFF, false);
				// pick the tip text
				int tip;
				// Level 14 shows tip 1, level 15 tip 2, and any other level a random tip starting
				// at 3.
				if (GameState.level == 14)
					tip = 1;
				else if (GameState.level == 15)
					tip = 2;
				else
					tip = DataReader.random(3, 11);
				GameState.loadingTip = DataReader.getString(tip);
				GameState.loadingTip = GameFlow.expandPipes(GameState.loadingTip);
				GameState.loadingTip = GameFlow.wrapText(GameState.loadingTip, 163);
				GameState.font.setPalette(1);
				GameState.font.drawString(GameState.graphics, GameState.loadingTip, 91, 156, 3);
				// display white triangle
				GameState.graphics.setColor(0xFFFFFF);
				// The triangle and its two outline lines form the pointer of the tip panel.
				GameState.graphics.fillTriangle(176, 182, 191, 187, 176, 170);
				GameState.graphics.setColor(0x505068);
				GameState.graphics.drawLine(177, 182, 191, 187);
				GameState.graphics.drawLine(177, 170, 191, 187);
				GameScreen.drawSpriteFrame(45, 0, 0, 239, 319);
				// The parts are dropped only after their last use on this screen; frame 0 of part
				// 45 is drawn just above.
				GameState.parts[45] = null;
				GameState.parts[11] = null;
				GameState.parts[43] = null;
				GameState.font = null;
				DataReader.releaseStrings();
				System.gc();
			}
			// redrawAll resets progress, so the loop below repaints every segment earned so far.
			if (GameState.redrawAll)
				GameState.progress = 0;
			// run initialization stage
			GameScreen.runLoadingStage(GameState.step++);
			// fill progress bar based on run stages
			int filled = GameState.step * 19 / 23;
			// 23 stages fill 19 segments, filled = step * 19 / 23. Example: step 12 gives 9
			// segments, and step 23 gives 19.
			if (filled - GameState.progress > 0) {
				while (GameState.progress < filled) {
					// Segments come in pairs: frames 0 and 1 share an x of 19 + (progress / 2) *
					// 33. Example: progress 4 and 5 both draw at x 85.
					int x = 19 + GameState.progress / 2 * 33;
					GameScreen.drawSpriteFrame(46, 0 + (GameState.progress & 1), 0, x, 18);
					GameState.progress++;
				}
			}
			// After the last stage, part 46 is dropped, play begins on screen 33, and music starts
			// unless music is negative, 2 or 11. Track 7 uses song index 1 and the others 2.
			if (GameState.step == 23) {
				GameState.parts[46] = null;
				setScreen(33);
				if (GameState.music >= 0) {
					int songIdx = 2;
					if (GameState.music == 7)
						songIdx = 1;
					if (GameState.music != 2 && GameState.music != 11)
						DataReader.playSound(0, GameState.music, songIdx, 100, 0);
				}
				switch (GameState.level) {
				case 1:
				case 4:
					// On levels 1 and 4, stat 6 gains 300 while runawayLevel is -1.
					if (GameState.runawayLevel == -1)
						DogLogic.adjustStat(6, 300);
					break;
				case 14:
					GameFlow.showDialog(3, 131, -1, 0, 20, 2, -1, -1);
					break;
				case 15:
					GameFlow.showDialog(1, 135, 137, 2, -1, 1, -1, -1);
					break;
				default:
					break;
				}
				// Levels 0..10 run script 14 + level before startMode.
				if (GameState.level <= 10)
					GameRoutines.runScript(14 + GameState.level, 0);
				GameRoutines.startMode();
				GameState.loadingTip = null;
				GameState.loadingTitle = null;
			}
			break;
		}
		// Screens 33..36 are the in-play views; only 33 runs mode logic, the fade and dog updates.
		case 33:
		case 34:
		case 35:
		case 36:
			if (GameState.cooldown > 0)
				GameState.cooldown--;
			// Key 14 calls changeScreen, passing true on screens 33 and 34.
			if (GameState.keys[14] < 0)
				GameFlow.changeScreen(GameState.screen == 33 || GameState.screen == 34);
			// Mode logic runs only when no dialog step is pending or a dialog timer is running.
			if (GameState.screen == 33 && (GameState.dialogStep < 0 || GameState.dialogTimer != -1)) {
				// A negative state on key 13 or 11 toggles between modes 0 and 1 instead of
				// running the mode. Modes 15 and 16, level 14, missing menuScenes and locked input
				// always run the mode.
				if (GameState.keys[13] >= 0 && GameState.keys[11] >= 0 || GameState.mode == 15 || GameState.mode == 16 || GameState.level == 14 || GameState.menuScenes == null || GameState.inputLocked) {
					switch (GameState.mode) {
					case 0:
						if (GameState.layerFlags[0] == 0 && GameState.level != 9)
							GameScreen.updateWalk();
						break;
					case 1:
						if (GameState.layerFlags[0] == 0)
							GameRoutines.updateSelection();
						break;
					case 2:
						GameFlow.updateGameTick();
						break;
					case 3:
						GameFlow.updateBarAnimation();
						break;
					case 4:
						GameRoutines.updatePlayerInput();
						break;
					case 5:
						GameFlow.updatePettingHand();
						break;
					case 6:
						GameFlow.updateChaseAi();
						break;
					case 7:
						GameFlow.updateSlide();
						break;
					case 8:
						GameScreen.updateRide();
						break;
					case 9:
						GameFlow.updateSpawns();
						break;
					case 10:
						GameFlow.updateGate();
						break;
					case 11:
						GameFlow.updatePuller();
						break;
					case 12:
						GameFlow.updateItemPickup();
						break;
					case 13:
						GameFlow.updateSlider();
						break;
					case 15:
						GameRoutines.updateMovement();
						break;
					case 16:
						GameRoutines.updateStateMachine();
						break;
					case 17:
						updateHunt();
						break;
					case 18:
						GameRoutines.updateNeedleEvent();
						break;
					default:
						break;
					}
				} else {
					// skip the current dialog
					GameFlow.clearMessageBubble();
					// Mode 0 switches to selection (mode 1, command 0, script 2); mode 1 switches
					// back to walking and sets dirtyFlags bits 1, 2 and 8.
					if (GameState.mode == 0) {
						setMode(1);
						GameState.player.command = 0;
						GameRoutines.runScript(2, 0);
					} else if (GameState.mode == 1) {
						setMode(0);
						GameState.player.command = 1;
						GameState.dirtyFlags |= 8 + 2 + 1;
					}
				}
			} else if (GameState.screen != 33 && GameState.mode == 1)
				GameState.dirtyFlags |= 8 + 2 + 1;
			// updateFade runs before the fade counters are decremented near the end of this case,
			// so each value is seen once.
			if (GameState.screen == 33)
				updateFade();
			// Dog logic and triggers run only in play, with layer 0 clear and layer 5 set, while
			// the dog has not run away.
			if (GameState.layerFlags[0] == 0 && GameState.layerFlags[5] != 0 && GameState.screen == 33 && GameState.runawayLevel <= 0) {
				// Dog logic, triggers and touch checks run in this order after the mode update.
				DogLogic.update();
				GameRoutines.updateTriggers();
				GameFlow.checkTouchInteraction();
			}
			// Draw order sets what lies on top: world, then sparks in the view clip, weather, the
			// map and the overlay.
			updateScene();
			if (GameState.mode != 15) {
				GameState.graphics.setClip(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
				updateSparks();
			}
			if (GameState.layerFlags[1] != 0 && GameState.layerFlags[0] == 0)
				updateWeather();
			if (GameState.layerFlags[0] == 0 && GameState.layerFlags[4] != 0)
				updateWorld();
			if (GameState.layerFlags[0] == 0)
				drawOverlay();
			// The transition sprite follows cursorAnchor when one is set, otherwise the cursor
			// position in pixels. cursorDrawn is cleared every frame, so it skips at most one
			// frame.
			if (GameState.transition.animation != -1 && !GameState.cursorDrawn) {
				GameState.graphics.setClip(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
				if (GameState.cursorAnchor != null) {
					GameState.transition.x = GameState.cursorAnchor.x;
					GameState.transition.y = GameState.cursorAnchor.y;
				} else {
					GameState.transition.x = GameState.cursorX << 8;
					GameState.transition.y = GameState.cursorY << 8;
				}
				if (GameState.cursorRaw)
					GameState.transition.draw(GameState.graphics);
				else
					GameState.transition.paint(GameState.graphics);
				GameState.transition.nextFrame();
				GameState.graphics.setClip(0, 0, 240, 320);
			}
			GameState.cursorDrawn = false;
			// The banner is drawn at y 280 pixels on level 14 and 320 elsewhere (71680 and 81920
			// are these << 8).
			if (GameState.bannerSprite != null && GameState.mode != 15 && GameState.bannerSprite.animation != -1) {
				if (GameState.level == 14)
					GameState.bannerSprite.y = 71680;
				else
					GameState.bannerSprite.y = 81920;
				GameState.bannerSprite.draw(GameState.graphics);
				GameState.bannerSprite.nextFrame();
			}
			// HUD layers are drawn last, over the world and map, in a fixed order.
			GameRoutines.drawHud();
			if (GameState.mode == 17)
				drawHuntCounter();
			GameScreen.drawHud();
			GameFlow.drawIndicators();
			if (GameState.level == 3)
				drawStatusBars();
			if (GameState.level == 9)
				GameScreen.runThrowEvent(false);
			GameRoutines.drawResultScreen();
			GameFlow.drawCamera(1, GameState.markerX, GameState.markerY, false);
			GameFlow.updateDialog();
			GameRoutines.drawClock();
			GameFlow.updateMenu();
			// fadeDelay counts down first. Only once it is below 0 does fadeStep count down, one
			// step per frame, which updateFade turns into the view height.
			if (GameState.screen == 33) {
				if (GameState.fadeDelay >= 0)
					GameState.fadeDelay--;
				else if (GameState.fadeStep >= 0)
					GameState.fadeStep--;
				// From quest step 9, waitCounter counts unlocked play frames.
				if (GameState.questStep >= 9 && !GameState.inputLocked)
					GameState.waitCounter++;
			}
			// A level change goes through screen 30 to reload, unless the same level is requested
			// while layer 0 is set or on level 9. In that case the level resets in place.
			if (GameState.levelChangeRequested) {
				if (GameState.layerFlags[0] == 0 && GameState.level != 9 || GameState.level != GameState.nextLevel) {
					GameState.previousLevel = GameState.level;
					// start transition to new level
					GameState.level = GameState.nextLevel;
					setScreen(30);
				} else {
					GameScreen.resetLevelState();
					GameState.levelChangeRequested = false;
					// After an in-place reset, sound 7 and startMode are skipped while level 13
					// has a script or level 9 still has elapsedTime.
					if ((GameState.level != 13 || GameState.scriptId == -1) && (GameState.level != 9 || GameState.elapsedTime <= 0L)) {
						DataReader.playSound(0, 7, 1, 100, 0);
						GameRoutines.startMode();
					}
				}
			}
			DataReader.updateSound();
			break;
		// Screen 37 is the stat editor, active only after the key sequence. Up and down wrap the
		// index over stats 0..10.
		case 37: // stat editor
			if (GameState.extraMenuEnabled) {
				// Leaving sets dirtyFlags to 127, so the HUD redraws fully.
				if (GameState.keys[14] < 0) {
					setScreen(35);
					GameState.menuIndex = 2;
					GameState.dirtyFlags = 127;
					GameScreen.drawHud();
				}
				// move attribute selector
				else if (GameState.keys[1] < 0)
					GameState.menuIndex = GameState.menuIndex == 0 ? 10 : GameState.menuIndex - 1;
				else if (GameState.keys[2] < 0)
					GameState.menuIndex = GameState.menuIndex == 10 ? 0 : GameState.menuIndex + 1;
				else if (GameState.keys[3] > 0) {
					// A positive left or right state changes the stat by 100 each frame, clamped
					// to 0..10000. Example: 9950 + 100 becomes 10000.
					Actor.statValues[GameState.menuIndex] -= 100;
					if (Actor.statValues[GameState.menuIndex] < 0)
						Actor.statValues[GameState.menuIndex] = 0;
					DogLogic.updateStatLevel(GameState.menuIndex);
				} else if (GameState.keys[4] > 0) {
					Actor.statValues[GameState.menuIndex] += 100;
					if (Actor.statValues[GameState.menuIndex] > 10000)
						Actor.statValues[GameState.menuIndex] = 10000;
					DogLogic.updateStatLevel(GameState.menuIndex);
				}
				// The screen is checked again because key 14 above may already have switched away.
				if (GameState.screen == 37)
					DogLogic.drawStatusScreen();
			}
			break;
		// Screen 40 saves and enters a 9-stage loader (screen 41) for the home screens at 42.
		case 40:
			GameScreen.releaseLevelResources();
			GameFlow.persistGame(true);
			// clear screen
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setColor(0x505068);
			GameState.graphics.fillRect(0, 0, 240, 320);
			GameState.step = 0;
			setScreen(41);
		case 41:
			// One part is initialised per frame, and the bar shows step out of 9.
			GameFlow.initParts(GameState.step++);
			GameRoutines.drawLoadingBar(120, 240, GameState.step, 9);
			if (GameState.step == 9)
				setScreen(42);
			break;
		// Screens 42 and 44 are the two home pages; 45 and 46 draw the page in savedScreen.
		case 42:
		case 44:
		case 45:
		case 46: {
			// Screens 45 and 46 draw the page stored in savedScreen.
			int shownScreen = GameState.screen;
			if (shownScreen == 46 || shownScreen == 45)
				shownScreen = GameState.savedScreen;
			GameState.graphics.setClip(0, 22, 240, 320);
			// render playground
			GameState.graphics.setColor(0x1B8E9F);
			GameState.graphics.fillRect(0, 22, 240, 320);
			GameState.graphics.setColor(0x37B1C3);
			for (int i = 0; i < 240; i += 16)
				GameState.graphics.drawLine(i, 22, i, 320);
			for (int i = 31; i < 320; i += 16)
				GameState.graphics.drawLine(0, i, 240, i);
			GameState.graphics.setColor(0x187381);
			for (int i = 15; i < 240; i += 16)
				GameState.graphics.drawLine(i, 22, i, 320);
			for (int i = 30; i < 320; i += 16)
				GameState.graphics.drawLine(0, i, 240, i);
			// When its animation ends, the banner picks a new random one starting at 1.
			if (GameState.bannerSprite.isAnimationDone()) {
				GameState.bannerSprite.setAnimation(DataReader.random(1, 3));
			}
			GameState.bannerSprite.y = 71680;
			GameState.bannerSprite.draw(GameState.graphics);
			GameState.bannerSprite.nextFrame();
			GameState.graphics.setColor(0x505068);
			GameState.graphics.fillRect(0, 277, 240, 43);
			// The variant is raised to 14 only around this one frame draw and then set back to 0.
			GameState.helperSprite.variant = 14;
			GameScreen.drawSpriteFrame(5, 4, 0, 239, 319);
			GameState.helperSprite.variant = 0;
			GameFlow.drawPanel(7, 28, 228, 74, 0xFFFFFF, false);
			// draw white triangle
			GameState.graphics.setColor(0xFFFFFF);
			GameState.graphics.fillTriangle(146, 102, 160, 102, 160, 117);
			GameState.graphics.setColor(0x505068);
			GameState.graphics.drawLine(146, 102, 160, 117);
			GameState.graphics.drawLine(160, 102, 160, 117);
			// Page 42 shows two choices, with the marker 17 pixels per row from y 59.
			if (shownScreen == 42) {
				GameState.font.setPalette(1);
				GameState.font.drawString(GameState.graphics, DataReader.getString(13), 22, 37, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(14), 36, 59, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(15), 36, 76, 20);
				GameState.font.drawString(GameState.graphics, ">", 22, 59 + GameState.homeChoice * 17, 20);
			} else if (shownScreen == 44) {
				// Page 44 shows stats 5, 7, 10, 8 and 4 as bars, divided by 100 so 0..10000
				// becomes 0..100.
				GameFlow.drawPanel(7, 110, 125, 164, 0xA3DCF1, false);
				GameState.font.setPalette(1);
				GameState.font.drawString(GameState.graphics, DataReader.getString(16), 18, 114, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(17), 18, 144, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(18), 18, 175, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(19), 18, 205, 20);
				GameState.font.drawString(GameState.graphics, DataReader.getString(20), 18, 235, 20);
				GameFlow.drawProgressBar(15, 130, Actor.statValues[5] / 100);
				GameFlow.drawProgressBar(15, 160, Actor.statValues[7] / 100);
				GameFlow.drawProgressBar(15, 191, Actor.statValues[10] / 100);
				GameFlow.drawProgressBar(15, 221, Actor.statValues[8] / 100);
				GameFlow.drawProgressBar(15, 251, Actor.statValues[4] / 100);
				String s = "";
				// step selects the message. The level-based texts add level + 3 to a base index.
				// Example: statLevels[5] of -1 picks string 23 + 2 = 25.
				if (GameState.step == 0) {
					s = GameFlow.wrapText(GameFlow.expandPipes(DataReader.getString(21)), 218);
				} else if (GameState.step == 1) {
					s = GameFlow.expandPipes(DataReader.getString(23 + Actor.statLevels[5] + 3));
				} else if (GameState.step == 2) {
					// While step 2 is shown and stat 5's level is below -1, stat 5 gets +3000 each
					// frame; step 3 does the same for stat 7.
					if (Actor.statLevels[5] < -1)
						DogLogic.adjustStat(5, 3000);
					s = GameFlow.expandPipes(DataReader.getString(29 + Actor.statLevels[7] + 3));
				} else if (GameState.step == 3) {
					if (Actor.statLevels[7] < -1)
						DogLogic.adjustStat(7, 3000);
					// Step 3 joins three level-based strings for stats 4, 8 and 10 into one
					// message.
					s = GameFlow.expandPipes(DataReader.getString(35 + Actor.statLevels[4] + 3) + DataReader.getString(41 + Actor.statLevels[8] + 3) + DataReader.getString(47 + Actor.statLevels[10] + 3));
				} else if (GameState.step == 4) {
					s = GameFlow.expandPipes(DataReader.getString(22));
				}
				GameState.font.drawString(GameState.graphics, GameFlow.wrapText(s, 218), 120, 63, 3);
			}
			if (GameState.keys[14] < 0)
				GameFlow.changeScreen(GameState.screen == 44 || GameState.screen == 42);
			if (GameState.screen == 44 || GameState.screen == 42) {
				// A negative state on key 5 advances page 44 through steps 0..4 and then loads
				// level 4 through screen 31. On page 42, choice 0 plays sound 12 and opens screen
				// 43, and choice 1 goes to screen 31.
				if (GameState.keys[5] < 0) {
					if (GameState.screen == 44) {
						if (GameState.step < 4)
							GameState.step++;
						else {
							GameState.step = 0;
							setScreen(31);
						}
					} else if (GameState.homeChoice == 0) {
						GameState.step = 0;
						DataReader.playSound(0, 12, 1, 100, 0);
						setScreen(43);
					} else {
						GameState.step = 0;
						setScreen(31);
					}
				}
				// Up or down flips homeChoice between 0 and 1.
				if (GameState.screen == 42 && (GameState.keys[1] < 0 || GameState.keys[2] < 0)) {
					// update selector
					if (GameState.homeChoice == 0)
						GameState.homeChoice = 1;
					else
						GameState.homeChoice = 0;
				}
			}
			GameScreen.drawHud();
			GameRoutines.drawClock();
			GameFlow.updateMenu();
			break;
		}
		case 43:
			// Screen 43 is a timed animation on step: steps 0..5 close two side panels 16 pixels
			// per step, steps 6..12 grow a shape, steps 13..17 add nothing, and higher steps
			// follow the switch.
			if (GameState.step < 6) {
				GameState.graphics.setColor(0x3D3D4E);
				GameState.graphics.fillRect(0, 22, GameState.step * 16, 320);
				GameState.graphics.fillRect(240 - GameState.step * 16, 22, 240, 320);
			} else if (GameState.step < 13) {
				GameState.graphics.setColor(0x3D3D4E);
				GameState.graphics.fillRect(0, 22, 240, 320);
				GameState.graphics.setColor(0x2D5260);
				int offY = (GameState.step - 6) * 16;
				GameState.graphics.fillRect(78, 22, 81, offY);
				GameState.graphics.drawLine(76, 22, 76, 22 + offY);
				GameState.graphics.drawLine(160, 22, 160, 22 + offY);
				GameState.graphics.fillRect(78, 281 - offY, 81, offY);
				GameState.graphics.drawLine(76, 281, 76, 281 - offY);
				GameState.graphics.drawLine(160, 281, 160, 281 - offY);
				GameState.graphics.setColor(0x3D3D4E);
				GameState.graphics.fillRect(66, 105, 110, 94);
				GameState.graphics.fillTriangle(78, 105, 121, 88, 159, 105);
			} else if (GameState.step > 17) {
				// Even and odd steps alternate between a full picture and a blank, and other steps
				// draw the scrolling strip.
				switch (GameState.step) {
				case 18:
				case 20:
				case 22:
				case 90:
				case 92:
					GameState.graphics.drawImage(GameState.images[3], 66, 88, 20);
					GameState.helperSprite.variant = GameState.partVariant;
					GameScreen.drawSpriteFrame(2, 15, 0, 122, 179);
					GameState.helperSprite.variant = 0;
					GameState.graphics.setColor(0x3D3D4E);
					GameState.graphics.drawLine(92, 229, 92, 269);
					GameState.graphics.drawLine(93, 270, 145, 270);
					GameState.graphics.drawLine(93, 228, 145, 228);
					GameState.graphics.drawLine(146, 229, 146, 269);
					break;
				case 19:
				case 21:
				case 89:
				case 91:
				case 93:
					GameState.graphics.setColor(0x3D3D4E);
					GameState.graphics.fillRect(66, 105, 110, 94);
					GameState.graphics.fillTriangle(78, 105, 121, 88, 159, 105);
					break;
				case 35:
					break;
				case 100:
					setScreen(44);
					// step -1 becomes 0 after the increment below, so page 44 starts at step 0.
					GameState.step = -1;
					break;
				default:
					GameState.graphics.setColor(0x2D5260);
					GameState.graphics.fillRect(94, 230, 50, 38);
					GameState.graphics.setColor(0x56E180);
					GameState.graphics.drawLine(94, 250, 144, 250);
					GameState.graphics.setClip(94, 230, 50, 38);
					// images[4] is moved 8 pixels per step over a 20-step cycle inside the 50 by
					// 38 clip.
					GameState.graphics.drawImage(GameState.images[4], 78 + GameState.step % 20 * 8, 235, 20);
					break;
				}
			}
			GameState.step++;
			GameScreen.drawHud();
			GameRoutines.drawClock();
			// A negative state on key 5 skips straight to page 44.
			if (GameState.keys[5] < 0) {
				GameState.step = 0;
				setScreen(44);
			}
			break;
		// Screen 48 shows text 59 for up to 30 frames after a reset, or until key 5 has a
		// non-negative... then returns to the main menu on entry 2.
		case 48:
			GameState.menuIndex = 0;
			GameRoutines.clearKeyStates();
			GameState.waitCounter = 30;
			setScreen(49);
		case 49: {
			int height = (GameState.font.metrics[0] & 0xff) + 1;
			GameFlow.drawSelectionBox(7, 135, 230, 72, 25, 9 + height);
			GameState.font.drawString(GameState.graphics, DataReader.getString(59), 122, 144 + height, 17);
			GameState.waitCounter--;
			// The message stays while key 5 is non-negative and the counter has not reached 0.
			if (GameState.keys[5] >= 0 && GameState.waitCounter != 0)
				break;
			GameState.menuIndex = 2;
			setScreen(16);
			break;
		}
		case 50:
			GameScreen.releaseLevelResources();
			GameFlow.persistGame(true);
			// Screen 50 saves and sets screen -1, which the switch treats as a no-op.
			setScreen(-1);
			break;
		default:
			break;
		}
		GameState.busy = false;
	}

	/**
	 * Switches the mode and restarts dogCallTimer at 100. Mode 0 gives the player command 1. Mode
	 * 1 sets the item sprite to animation 16, which drawOverlay treats as hidden because it draws
	 * only animations below 16.
	 */
	static final void setMode(int mode) {
		GameState.mode = mode;
		// Every mode switch restarts the dog-call countdown (dogCallTimer) at 100.
		GameState.dogCallTimer = 100;
		if (GameState.mode == 0 && GameState.player != null) {
			GameState.player.command = 1;
		} else if (GameState.mode == 1) {
			GameState.itemSprite.setAnimation(16);
		}
	}

	// returns the pressed direction, or -1 if none
	static final int getKeyDirection() {
		// Keys 1..4 with a positive state give directions 0..3, and earlier keys win when several
		// are held.
		int dir = -1;
		if (GameState.keys[1] > 0)
			dir = 0;
		else if (GameState.keys[2] > 0)
			dir = 1;
		else if (GameState.keys[3] > 0)
			dir = 2;
		else if (GameState.keys[4] > 0)
			dir = 3;
		return dir;
	}

	/**
	 * Starts the map-view grow. fadeDirection 0 makes updateFade raise v from 0 to 4. It hides the
	 * hunt counter and locks input until a later fade-in ends. For pending states 11 and 12, the
	 * dog's map marker is kept away from both map ends.
	 */
	static final void beginTransition() {
		// start transition and disable local updates
		GameState.fadeStep = 4;
		GameState.fadeDirection = 0;
		GameState.huntCounterVisible = false;
		GameState.inputLocked = true;
		if (GameState.pendingState == 11 || GameState.pendingState == 12) {
			// limit is the map length on the current axis. The dog marker shifts 240 pixels
			// (61440) inward from either end. Example: x at 100 pixels becomes 340.
			int limit = GameState.mapLengths[GameState.mapAxis];
			if (GameState.dogOnMap.x < 61440)
				GameState.dogOnMap.x += 61440;
			else if (GameState.dogOnMap.x > (limit - 240) << 8)
				GameState.dogOnMap.x -= 61440;
		}
	}

	static final void beginFadeIn() {
		GameState.fadeStep = 4;
		// Because updateFade waits while fadeDelay is 0 or more, a delay of 12 holds the view for
		// about 13 frames before v runs 4, 3, 2, 1, 0.
		GameState.fadeDelay = 12;
		GameState.fadeDirection = 1;
		GameState.huntCounterVisible = true;
	}

	/**
	 * Resizes the map view from fadeStep once fadeDelay is below 0. Direction 0 grows it (v = 4 -
	 * step) and direction 1 shrinks it (v = step).
	 */
	static final void updateFade() {
		// resize the map view while fading
		if (GameState.fadeStep >= 0 && GameState.fadeDelay < 0) {
			// Example: v = 2 off level 16 gives height 72 * 2 / 4 = 36 at y 148 - 18 = 130. Level
			// 16 uses 96 pixels centred on y 118.
			int v = GameState.fadeDirection == 0 ? 4 - GameState.fadeStep : GameState.fadeStep;
			if (GameState.level == 16) {
				GameState.mapViewWidth = 240;
				GameState.mapViewHeight = 96 * v / 4;
				GameState.mapViewX = 0;
				GameState.mapViewY = 118 - GameState.mapViewHeight / 2;
			} else {
				GameState.mapViewWidth = 240;
				GameState.mapViewHeight = 72 * v / 4;
				GameState.mapViewX = 0;
				GameState.mapViewY = 148 - GameState.mapViewHeight / 2;
			}
			// When a shrink reaches 0, input unlocks, the dog gets animation 4, and every object
			// of group 0 is cleared.
			if (GameState.fadeDirection == 1 && v == 0) {
				// unlock local updates
				if (GameState.inputLocked) {
					GameState.inputLocked = false;
					GameState.dog.setAnimation(4);
				}
				for (int i = 0; i < 16; i++)
					if (GameState.objectGroups[i] == 0)
						GameState.objectTypes[i] = 0;
			}
			// sliderCount 24 (towel strokes) fills the third bath bar (see drawStatusBars);
			// reaching it on level 3 sends the game to level 0 after the fade.
			if (GameState.fadeDirection == 1 && GameState.level == 3 && GameState.sliderCount == 24 && v == 0) {
				// initiate level switch
				GameState.levelChangeRequested = true;
				GameState.nextLevel = 0;
			}
		}
	}

	/**
	 * Paints the menu sky into GameState.graphics. It draws a dark band over the top 64 rows, a
	 * gradient to row 287, the top image at (20, 0), then the cloud and bird sprites, the bottom
	 * band and the bottom image centred at y 318.
	 */
	public static final void drawSkyBackground(Graphics g) {
		GameState.graphics.setClip(0, 0, 240, 320);
		GameState.graphics.setColor(0x004582);
		GameState.graphics.fillRect(0, 0, 240, 64);
		// paint sky gradient
		int red = 41216, green = 55552;
		// Rows 64..287 fade from (161, 217, 255) to about (68, 179, 255): red starts at 161 << 8
		// and loses 106 per row, green starts at 217 << 8 and loses 43.
		for (int i = 64; i < 288; i++) {
			GameState.graphics.setColor(red >> 8, green >> 8, 255);
			GameState.graphics.fillRect(0, i, 240, 1);
			red -= 106;
			green -= 43;
		}
		// Anchor 20 is LEFT | TOP, and anchor 33 below is HCENTER | BOTTOM.
		GameState.graphics.drawImage(GameState.images[1], 20, 0, 20);
		// Clouds restart with a random animation from 2 upward once done; birds choose animation
		// 20 or 22.
		if (GameState.cloudSprite.isAnimationDone())
			GameState.cloudSprite.setAnimation(DataReader.random(2, 17));
		GameState.cloudSprite.draw(GameState.graphics);
		GameState.cloudSprite.nextFrame();
		if (GameState.birdSprite.isAnimationDone())
			GameState.birdSprite.setAnimation(DataReader.random(0, 2) == 0 ? 20 : 22);
		GameState.birdSprite.draw(GameState.graphics);
		GameState.birdSprite.nextFrame();
		GameState.graphics.setColor(0x004582);
		GameState.graphics.fillRect(0, 288, 240, 32);
		GameState.graphics.drawImage(GameState.images[2], 120, 318, 33);
	}

	/**
	 * Updates and draws overlayActor, on every screen but updating only on screen 33. It returns
	 * at once when there is none. While the item sprite's animation is 0..15, a framed box is
	 * drawn behind it and the item follows the cursor.
	 */
	static final void drawOverlay() throws Exception {
		if (GameState.overlayActor == null)
			return;
		if (GameState.screen == 33)
			GameState.overlayActor.update();
		// The clip covers y 22..276, between the top bar and the bottom HUD.
		GameState.graphics.setClip(0, 22, 240, 255);
		if (GameState.itemSprite.animation != -1 && GameState.itemSprite.animation < 16) {
			GameScreen.drawFramedBox(0, 196, 190, 38, 38, 0xFFFFFF);
			GameScreen.drawSpriteFrame(11, 12, 0, 203, 195);
		}
		GameState.overlayActor.drawOnMap(0, 0, 0, 0);
		// draw registered item
		if (GameState.itemSprite.animation != -1 && GameState.itemSprite.animation < 16) {
			// cursorRaw false makes runFrame paint the transition sprite rather than draw it raw.
			GameState.cursorRaw = false;
			GameState.itemSprite.x = GameState.cursorX << 8;
			GameState.itemSprite.y = GameState.cursorY << 8;
			GameState.itemSprite.paint(GameState.graphics);
			GameState.itemSprite.nextFrame();
		}
	}

	/**
	 * Updates the side map on screen 33 while the dog has not run away, then draws it. Facings 0
	 * and 1 use map axis 1 and facings 2 and 3 use axis 0; focusCamera runs only when the axis
	 * changes. Map actors and sprite group 0 are updated before the camera eases toward its follow
	 * target.
	 */
	static final void updateWorld() throws Exception {
		if (GameState.screen == 33 && GameState.runawayLevel <= 0) {
			if (!GameState.inputLocked) {
				if ((GameState.dog.facing == 0 || GameState.dog.facing == 1) && GameState.mapAxis != 1)
					focusCamera(1);
				else if ((GameState.dog.facing == 2 || GameState.dog.facing == 3) && GameState.mapAxis != 0)
					focusCamera(0);
			}
			if (GameState.dogOnMap != null)
				GameState.dogOnMap.update();
			if (GameState.companionOnMap != null)
				GameState.companionOnMap.update();
			if (GameState.visitorOnMap != null)
				GameState.visitorOnMap.update();
			if (GameState.rivalOnMap != null)
				GameState.rivalOnMap.update();
			if (GameState.petOnMap != null)
				GameState.petOnMap.update();
			if (GameState.playerOnMap != null)
				GameState.playerOnMap.update();
			if (GameState.ballOnMap != null)
				GameState.ballOnMap.update();
			if (GameState.propOnMap != null)
				GameState.propOnMap.update();
			GameRoutines.updateSprites(0);
			int tx;
			// A pending mapSnap leaves the camera where it is for one frame and is then cleared.
			if (GameState.mapSnap != -1) {
				tx = GameState.mapCameraX;
				GameState.mapSnap = -1;
			} else
				tx = GameState.mapFollow.x + GameState.mapFollowOffsetX;
			// The camera covers a third of the gap each frame. Example: 300 gives 100.
			int dx = tx - GameState.mapCameraX;
			if (Math.abs(dx) > 1)
				dx /= 3;
			GameState.mapCameraX += dx;
			// shakeX is in pixels and is added in fixed point.
			GameState.mapCameraX += GameState.shakeX << 8;
			// Map scroll is the camera scaled by 178/256. The assignment after the clamp scales
			// back by 367/256 (product about 0.997), so a clamp on scroll also bounds the camera.
			GameState.mapScrollX = GameState.mapCameraX * 178 >> 8;
			// clamp scroll position
			if (GameState.mapScrollX < GameState.mapScrollMin)
				GameState.mapScrollX = GameState.mapScrollMin;
			else if (GameState.mapScrollX > GameState.mapScrollMax)
				GameState.mapScrollX = GameState.mapScrollMax;
			GameState.mapCameraX = GameState.mapScrollX * 367 >> 8;
			// Each shake frame flips the sign of each active axis (-1, 1, -1 ...). When shakeTime
			// drops below 0, the shake and its axes are cleared.
			if (GameState.shakeTime >= 0) {
				GameState.shakeTime--;
				if (GameState.shakeTime < 0) {
					GameState.shakeX = 0;
					GameState.shakeY = 0;
					GameState.shakeAxes = 0;
				} else {
					if ((GameState.shakeAxes & 1) != 0)
						GameState.shakeX = GameState.shakeX < 0 ? 1 : -1;
					if ((GameState.shakeAxes & 2) != 0)
						GameState.shakeY = GameState.shakeY < 0 ? 1 : -1;
				}
			}
			if (GameState.cloudTimer >= 0) {
				GameState.cloudTimer--;
				if (GameState.cloudTimer < 0 && GameState.mode == 15) {
					Actor.spawnDelay = 0;
					// close text box
					GameState.targetZone = -1;
					GameState.holdCounter = 0;
					// When the cloud timer ends in mode 15, a pending event (cleared when a dialog
					// closes in mode 15) starts a 6-frame blink; otherwise the grey timer and heart
					// animation start, and with them the window for throwing the treat.
					if (GameState.pendingEvent != -1) {
						GameState.blinkTimer = 6;
					} else {
						GameState.stepTimer = 30;
						GameState.sparkleSprite.setAnimation(1);
						GameRoutines.runScript(46, 0);
					}
				}
			}
			if (GameState.blinkTimer >= 0)
				GameState.blinkTimer--;
		}
		drawMap();
	}

	/**
	 * Sets the actor the map camera follows. The offsets are pixels stored in fixed point, and
	 * updateWorld and focusCamera add them.
	 */
	static final void setFollowTarget(Actor target, int offX, int offY) {
		GameState.mapFollow = target;
		GameState.mapFollowOffsetX = offX << 8;
		GameState.mapFollowOffsetY = offY << 8;
	}

	/**
	 * Starts a shake of length frames. Bit 1 shakes x and bit 2 shakes y, each starting at -1.
	 */
	static final void setShake(int shake, int length) {
		GameState.shakeAxes = shake;
		GameState.shakeTime = length;
		if ((GameState.shakeAxes & 1) != 0)
			GameState.shakeX = -1;
		if ((GameState.shakeAxes & 2) != 0)
			GameState.shakeY = -1;
	}

	/**
	 * Draws the side map. It returns at once when the dog has run away. A zero-sized view only
	 * calls skipFrame on five map actors. Otherwise blocks are culled, the ground and grass are
	 * drawn, or a white panel appears during cloud and blink effects. Map actors are then drawn
	 * with world units scaled by 16/22, followed by border lines.
	 */
	static final void drawMap() throws Exception {
		if (GameState.runawayLevel > 0)
			return;
		if (GameState.mapViewWidth == 0 || GameState.mapViewHeight == 0) {
			if (GameState.companionOnMap != null)
				GameState.companionOnMap.skipFrame();
			if (GameState.visitorOnMap != null)
				GameState.visitorOnMap.skipFrame();
			if (GameState.rivalOnMap != null)
				GameState.rivalOnMap.skipFrame();
			if (GameState.dogOnMap != null)
				GameState.dogOnMap.skipFrame();
			if (GameState.playerOnMap != null)
				GameState.playerOnMap.skipFrame();
			return;
		}
		// The transition sprite is disabled whenever the map is drawn.
		GameState.transition.animation = -1;
		// cameraX is the left edge of the view in pixels: scroll minus half the view width.
		int cameraX = (GameState.mapScrollX >> 8) - (GameState.mapViewWidth >> 1);
		int cameraY = (GameState.mapScrollY >> 8) - (GameState.mapViewHeight >> 1);
		int viewBx = cameraX + GameState.mapViewWidth * 16 / 22;
		short[] blockX = GameState.blockX[GameState.mapAxis];
		short[] blockY = GameState.blockY[GameState.mapAxis];
		short[] blockWidth = GameState.blockWidth[GameState.mapAxis];
		short[] blockHeight = GameState.blockHeight[GameState.mapAxis];
		int[] blockColors = GameState.blockColors[GameState.mapAxis];
		int[] segmentIndices = GameState.segmentStarts[GameState.mapAxis];
		int blockCount = GameState.blockCounts[GameState.mapAxis];
		// pick the visible block range
		if (segmentIndices[0] == blockCount) {
			// When segmentStarts[0] equals the block count, there are no ranged blocks and the
			// range is empty.
			GameState.firstBlock = blockCount;
			GameState.lastBlock = blockCount;
		} else {
			// The range runs from the segment under the left edge (per 176 pixels) to the segment
			// one past the right edge (per 128 pixels). Example: cameraX 400 gives indexA 2.
			int indexA = (cameraX < 0 ? 0 : cameraX) / 176;
			int indexB = (viewBx < 0 ? 0 : viewBx) / 128 + 1;
			GameState.firstBlock = segmentIndices[indexA];
			if (indexB < segmentIndices.length)
				GameState.lastBlock = segmentIndices[indexB];
			else
				GameState.lastBlock = blockCount;
		}
		// The clip keeps blocks and actors inside the map view.
		GameState.graphics.setClip(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);
		// With a blink active, the map shows on even blinkTimer values and is white on odd ones.
		if (GameState.cloudTimer < 0 && (GameState.blinkTimer < 0 || (GameState.blinkTimer & 1) == 0)) {
			int y = GameState.groundY[GameState.mapAxis] - cameraY;
			// blocks that are always drawn
			for (int i = 0; i < segmentIndices[0]; i++) {
				// Blocks before segmentStarts[0] are drawn whatever their x is, and are culled
				// only on y.
				int sy = blockY[i] + y;
				short h = blockHeight[i];
				if (sy + h >= 0 && sy <= GameState.mapViewHeight) {
					int sx = blockX[i] - cameraX;
					short w = blockWidth[i];
					GameState.graphics.setColor(blockColors[i]);
					GameState.graphics.fillRect(GameState.mapViewX + sx, GameState.mapViewY + sy, w, h);
				}
			}
			// blocks of the visible range
			for (int i = GameState.firstBlock; i < GameState.lastBlock; i++) {
				int sy = blockY[i] + y;
				short h = blockHeight[i];
				if (sy + h >= 0 && sy <= GameState.mapViewHeight) {
					int sx = blockX[i] - cameraX;
					short w = blockWidth[i];
					// Ranged blocks are also culled on x against the view width.
					if (sx + w >= 0 && sx <= GameState.mapViewWidth) {
						GameState.graphics.setColor(blockColors[i]);
						GameState.graphics.fillRect(GameState.mapViewX + sx, GameState.mapViewY + sy, w, h);
					}
				}
			}
			// draw horizon line
			if (GameState.level != 16) {
				// The horizon line uses the soil colour at the ground line, except on level 16.
				GameState.graphics.setColor(GameState.soilColors[GameState.mapAxis]);
				GameState.graphics.drawLine(GameState.mapViewX, GameState.mapViewY + y, GameState.mapViewX + GameState.mapViewWidth, GameState.mapViewY + y);
			}
			drawGrassLines();
		} else {
			GameState.graphics.setColor(0xFFFFFF);
			GameState.graphics.fillRect(GameState.mapViewX, GameState.mapViewY, GameState.mapViewWidth, GameState.mapViewHeight);
			// level cloud transition
			if (GameState.cloudTimer >= 0)
				GameRoutines.updateParticles();
		}
		// startX and startY convert the camera to world units with 16/22, and so do the view
		// offsets, before they are passed to drawOnMap.
		int startX = (GameState.mapCameraX >> 8) - (GameState.mapViewWidth >> 1) * 16 / 22;
		int startY = (GameState.mapCameraY >> 8) - (GameState.mapViewHeight >> 1) * 16 / 22;
		int offX = GameState.mapViewX * 16 / 22;
		int offY = GameState.mapViewY * 16 / 22;
		if (GameState.mode == 7)
			GameFlow.drawArrow(offX, offY, startX, startY);
		// The actor order gives the stacking: companion, visitor, rival, pet, player, dog, group-0
		// sprites, ball, then prop on top.
		if (GameState.companionOnMap != null)
			GameState.companionOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.visitorOnMap != null)
			GameState.visitorOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.rivalOnMap != null)
			GameState.rivalOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.petOnMap != null)
			GameState.petOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.playerOnMap != null)
			GameState.playerOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.dogOnMap != null)
			GameState.dogOnMap.drawOnMap(offX, offY, startX, startY);
		GameScreen.drawSpritesOfGroup(false, 0, offX, offY, startX, startY);
		if (GameState.ballOnMap != null)
			GameState.ballOnMap.drawOnMap(offX, offY, startX, startY);
		if (GameState.propOnMap != null)
			GameState.propOnMap.drawOnMap(offX, offY, startX, startY);
		// Border lines are drawn above and below the view (white on level 16), with an extra lower
		// line off level 16. Mode 15 draws only a white bottom line.
		if (GameState.mode != 15) {
			GameState.graphics.setClip(0, 0, 240, 320);
			if (GameState.level == 16)
				GameState.graphics.setColor(0xFFFFFF);
			else
				GameState.graphics.setColor(0x505068);
			GameState.graphics.drawLine(GameState.mapViewX, GameState.mapViewY - 1, GameState.mapViewX + GameState.mapViewWidth, GameState.mapViewY - 1);
			GameState.graphics.drawLine(GameState.mapViewX, GameState.mapViewY + GameState.mapViewHeight, GameState.mapViewX + GameState.mapViewWidth, GameState.mapViewY + GameState.mapViewHeight);
			if (GameState.level != 16)
				GameState.graphics.drawLine(GameState.mapViewX, GameState.mapViewY + GameState.mapViewHeight + 1, GameState.mapViewX + GameState.mapViewWidth, GameState.mapViewY + GameState.mapViewHeight + 1);
		} else {
			GameState.graphics.setClip(0, 0, 240, 320);
			GameState.graphics.setColor(0xFFFFFF);
			GameState.graphics.drawLine(GameState.mapViewX, GameState.mapViewY + GameState.mapViewHeight, GameState.mapViewX + GameState.mapViewWidth, GameState.mapViewY + GameState.mapViewHeight);
		}
		if (GameState.mode == 7)
			GameFlow.updateTrailHead();
	}

	/**
	 * Draws the perspective ground lines; skipped on level 16. It first fills gridPoints:
	 * columnCount ground points spaced rampLength apart from the first multiple right of the
	 * camera, each projected through the soil rows along a line toward the vanishing point.
	 * grassStyles then chooses full, alternating or checkered horizontal lines, and ridgeStyles
	 * chooses full, dashed or checkered lines toward the vanishing point.
	 */
	static final void drawGrassLines() throws Exception {
		if (GameState.level == 16)
			return;
		int cameraX = (GameState.mapScrollX >> 8) - (GameState.mapViewWidth >> 1) * 16 / 22;
		int cameraY = (GameState.mapScrollY >> 8) - (GameState.mapViewHeight >> 1) * 16 / 22;
		// The vanishing point is set by focusCamera: x 120 and y 37 above the ground line, here
		// made relative to the camera.
		int startX = GameState.vanishX;
		int startY = GameState.vanishY - cameraY;
		byte groundLine = GameState.groundY[GameState.mapAxis];
		byte rampLength = GameState.rampLengths[GameState.mapAxis];
		byte columnCount = GameState.rampCounts[GameState.mapAxis];
		int[] soilRows = GameState.soilOffsets[GameState.mapAxis];
		int soilColor = GameState.soilColors[GameState.mapAxis];
		int grassColor = GameState.grassColors[GameState.mapAxis];
		// This is a ceiling division. Example: cameraX 50 with rampLength 32 gives firstRamp 2 and
		// dist 64 - 50 = 14.
		int firstRamp = cameraX / rampLength + (cameraX % rampLength != 0 ? 1 : 0);
		int dist = firstRamp * rampLength - cameraX;
		// project the grid points towards the vanishing point
		for (int i = 0; i < columnCount; i++) {
			// gridPoints holds (x, y) pairs. Row 0 is the ground line; row k + 1 holds the soil
			// offset k. It needs 2 * (soilRows.length + 1) * columnCount entries.
			GameState.gridPoints[(i << 1) + 0] = dist;
			GameState.gridPoints[(i << 1) + 1] = groundLine - cameraY;
			// atan2 takes the offset from the vanishing point with y negated. tilt is how far
			// theta is from 192.
			int theta = DataReader.atan2(GameState.gridPoints[(i << 1) + 0] - startX, -(GameState.gridPoints[(i << 1) + 1] - startY));
			int tilt = theta >= 192 ? theta - 192 : 192 - theta;
			for (int k = 0; k < soilRows.length; k++) {
				int partY = soilRows[k] + groundLine - cameraY;
				// The x shift is tan(tilt) times the soil depth, shifted down by 8. Example: depth
				// 10 and a tangent of 128 give -5.
				int partX = DataReader.tan(tilt) * -(partY - (groundLine - cameraY)) >> 8;
				int trueX;
				// At exactly 192 no shift is applied. Otherwise the side of 192 sets the sign of
				// the shift.
				if (theta == 192)
					trueX = GameState.gridPoints[(i << 1) + 0];
				else if (theta < 192)
					trueX = GameState.gridPoints[(i << 1) + 0] + partX;
				else
					trueX = GameState.gridPoints[(i << 1) + 0] - partX;
				int index = (k + 1) * columnCount + i;
				GameState.gridPoints[(index << 1) + 0] = trueX;
				GameState.gridPoints[(index << 1) + 1] = partY;
			}
			// Each next column starts rampLength to the right of this column's ground x.
			dist = GameState.gridPoints[(i << 1) + 0] + rampLength;
		}
		int a, b;
		// horizontal lines
		if (GameState.grassStyles[GameState.mapAxis] == 0) {
			// Style 0 draws one full-width line per soil row, in grass colour with a soil line one
			// pixel below.
			for (int i = 0; i < soilRows.length; i++) {
				int rowStart = (i + 1) * columnCount;
				a = GameState.mapViewX;
				int h = GameState.mapViewY + GameState.gridPoints[(rowStart << 1) + 1] * 22 / 16;
				b = GameState.mapViewX + GameState.mapViewWidth;
				GameState.graphics.setColor(grassColor);
				GameState.graphics.drawLine(a, h, b, h);
				GameState.graphics.setColor(soilColor);
				GameState.graphics.drawLine(a, h + 1, b, h + 1);
			}
		} else if (GameState.grassStyles[GameState.mapAxis] == 1) {
			for (int i = 0; i < soilRows.length; i++) {
				for (int j = 0; j < columnCount; j++) {
					int next = (i + 1) * columnCount + j;
					// draw every odd segment
					if (((GameState.gridPoints[(j << 1) + 0] + cameraX) / rampLength & 1) != 0) {
						// The parity test uses the world ramp index (grid x + cameraX), so the
						// pattern stays fixed to the ground while scrolling.
						a = GameState.mapViewX + GameState.gridPoints[(next << 1) + 0] * 22 / 16;
						int h = GameState.mapViewY + GameState.gridPoints[(next << 1) + 1] * 22 / 16;
						int k;
						// A segment joins a point to the one on its left. The first column joins
						// the view's left edge. It is drawn only when both ends share a y and
						// differ in x.
						if (j != 0) {
							b = GameState.mapViewX + GameState.gridPoints[((next - 1) << 1) + 0] * 22 / 16;
							k = GameState.mapViewY + GameState.gridPoints[((next - 1) << 1) + 1] * 22 / 16;
						} else {
							b = GameState.mapViewX + 0;
							k = GameState.mapViewY + GameState.gridPoints[(next << 1) + 1] * 22 / 16;
						}
						if (a != b && h == k) {
							GameState.graphics.setColor(grassColor);
							GameState.graphics.drawLine(a, h, b, k);
							GameState.graphics.setColor(soilColor);
							GameState.graphics.drawLine(a, h + 1, b, k + 1);
						}
					}
				}
			}
		} else if (GameState.grassStyles[GameState.mapAxis] == 2) {
			for (int i = 0; i < soilRows.length; i++) {
				for (int j = 0; j < columnCount; j++) {
					int next = (i + 1) * columnCount + j;
					// checkerboard pattern
					if (((GameState.gridPoints[(j << 1) + 0] + cameraX) / rampLength & 1) == (i & 1)) {
						// This checker compares the column's ramp parity with the row parity.
						a = GameState.mapViewX + GameState.gridPoints[(next << 1) + 0] * 22 / 16;
						int h = GameState.mapViewY + GameState.gridPoints[(next << 1) + 1] * 22 / 16;
						int k;
						if (j != 0) {
							b = GameState.mapViewX + GameState.gridPoints[((next - 1) << 1) + 0] * 22 / 16;
							k = GameState.mapViewY + GameState.gridPoints[((next - 1) << 1) + 1] * 22 / 16;
						} else {
							b = GameState.mapViewX + 0;
							k = GameState.mapViewY + GameState.gridPoints[(next << 1) + 1] * 22 / 16;
						}
						if (a != b && h == k) {
							GameState.graphics.setColor(grassColor);
							GameState.graphics.drawLine(a, h, b, k);
							GameState.graphics.setColor(soilColor);
							GameState.graphics.drawLine(a, h + 1, b, k + 1);
						}
					}
				}
			}
		}
		// lines towards the vanishing point
		if (GameState.ridgeStyles[GameState.mapAxis] == 0) {
			for (int i = 0; i < columnCount; i++) {
				// Style 0 joins each ground point to its deepest soil-row point.
				int next = soilRows.length * columnCount + i;
				int x1 = GameState.mapViewX + GameState.gridPoints[(i << 1) + 0] * 22 / 16;
				int x2 = GameState.mapViewX + GameState.gridPoints[(next << 1) + 0] * 22 / 16;
				int y1 = GameState.mapViewY + GameState.gridPoints[(i << 1) + 1] * 22 / 16;
				int y2 = GameState.mapViewY + GameState.gridPoints[(next << 1) + 1] * 22 / 16;
				GameState.graphics.setColor(soilColor);
				GameState.graphics.drawLine(x1, y1, x2, y2);
			}
		} else if (GameState.ridgeStyles[GameState.mapAxis] == 1) {
			for (int i = 0; i < columnCount; i++) {
				for (int j = 0; j < soilRows.length; j++) {
					// Style 1 draws only even j, giving dashed ridges.
					if ((j & 1) == 0) {
						int from = j == 0 ? i : (j - 1) * columnCount + i;
						int to = j * columnCount + i;
						a = GameState.mapViewX + GameState.gridPoints[(from << 1) + 0] * 22 / 16;
						b = GameState.mapViewX + GameState.gridPoints[(to << 1) + 0] * 22 / 16;
						int y1 = GameState.mapViewY + GameState.gridPoints[(from << 1) + 1] * 22 / 16;
						int y2 = GameState.mapViewY + GameState.gridPoints[(to << 1) + 1] * 22 / 16;
						GameState.graphics.setColor(soilColor);
						GameState.graphics.drawLine(a, y1 + 1, b, y2);
					}
				}
			}
		} else if (GameState.ridgeStyles[GameState.mapAxis] == 2) {
			for (int i = 0; i < columnCount; i++) {
				for (int j = 0; j < soilRows.length; j++) {
					// Style 2 draws a ridge piece where the ramp parity matches the row parity,
					// like the horizontal checker.
					if (((GameState.gridPoints[(i << 1) + 0] + cameraX) / rampLength & 1) == (j & 1)) {
						int from = j == 0 ? i : (j - 1) * columnCount + i;
						int to = j * columnCount + i;
						a = GameState.mapViewX + GameState.gridPoints[(from << 1) + 0] * 22 / 16;
						b = GameState.mapViewX + GameState.gridPoints[(to << 1) + 0] * 22 / 16;
						int y1 = GameState.mapViewY + GameState.gridPoints[(from << 1) + 1] * 22 / 16;
						int y2 = GameState.mapViewY + GameState.gridPoints[(to << 1) + 1] * 22 / 16;
						GameState.graphics.setColor(soilColor);
						GameState.graphics.drawLine(a, y1 + 1, b, y2);
					}
				}
			}
		}
	}

	/**
	 * Switches the map axis and sets the map camera without easing. The dog's world pixel position
	 * along the axis (x for axis 0, y for axis 1) is scaled to the map length and stored as the
	 * map marker's x. The marked actor's twin gets the same treatment. Scroll limits, camera,
	 * vanishing point and visible block range are then recomputed as in drawMap.
	 */
	static final void focusCamera(int axis) {
		Actor markedTwin = GameState.markedOnMap, marked = GameState.markedActor;
		GameState.mapAxis = axis;
		if (axis == 0) {
			// map the world position onto the map
			int worldLength = GameState.mapWidth * 16;
			int x = GameState.dog.x >> 8;
			// Example: a 20-tile map is 320 pixels; a dog at 160 pixels on a 960-pixel map lands
			// at 480.
			x = x * GameState.mapLengths[axis] / worldLength;
			GameState.dogOnMap.x = x << 8;
			if (markedTwin != null && marked != null) {
				x = marked.x >> 8;
				markedTwin.x = x * GameState.mapLengths[axis] / worldLength << 8;
			}
		} else {
			int worldLength = GameState.mapHeight * 16;
			int y = GameState.dog.y >> 8;
			y = y * GameState.mapLengths[axis] / worldLength;
			GameState.dogOnMap.x = y << 8;
			if (markedTwin != null && marked != null) {
				y = marked.y >> 8;
				markedTwin.x = y * GameState.mapLengths[axis] / worldLength << 8;
			}
		}
		// limit scrolling to the map
		GameState.mapScrollMin = 30720;
		// Scrolling stops 120 pixels (30720) from each map end.
		GameState.mapScrollMax = (GameState.mapPixelWidths[axis] << 8) - 30720;
		GameState.mapCameraX = GameState.mapFollow.x + GameState.mapFollowOffsetX;
		// The camera height is 8 pixels above the ground line on this axis.
		GameState.mapCameraY = (GameState.groundY[axis] - 8) << 8;
		// The same 178/256 and 367/256 round trip as updateWorld keeps the camera within the
		// clamped scroll.
		GameState.mapScrollX = GameState.mapCameraX * 178 >> 8;
		GameState.mapScrollY = GameState.mapCameraY;
		if (GameState.mapScrollX < GameState.mapScrollMin)
			GameState.mapScrollX = GameState.mapScrollMin;
		else if (GameState.mapScrollX > GameState.mapScrollMax)
			GameState.mapScrollX = GameState.mapScrollMax;
		GameState.mapCameraX = GameState.mapScrollX * 367 >> 8;
		GameState.mapCameraY = GameState.mapScrollY;
		GameState.vanishX = 120;
		GameState.vanishY = -37 + GameState.groundY[axis];
		// startX uses the scroll position and a 16/22-scaled half width, so the range here is
		// measured in world units.
		int startX = (GameState.mapScrollX >> 8) - (GameState.mapViewWidth >> 1) * 16 / 22;
		int stopX = startX + GameState.mapViewWidth * 16 / 22;
		int[] segmentIndices = GameState.segmentStarts[axis];
		int blockCount = GameState.blockCounts[axis];
		if (segmentIndices[0] == blockCount) {
			GameState.firstBlock = blockCount;
			GameState.lastBlock = blockCount;
			return;
		}
		int indexA = (startX < 0 ? 0 : startX) / 176;
		int indexB = (stopX < 0 ? 0 : stopX) / 128 + 1;
		GameState.firstBlock = segmentIndices[indexA];
		if (indexB < segmentIndices.length) {
			GameState.lastBlock = segmentIndices[indexB];
			return;
		}
		GameState.lastBlock = blockCount;
	}

	/**
	 * Advances the play scene on screen 33: it clears visibleTiles, runs the level-specific course
	 * updates, updates every actor, and runs the leash, hose and fountain, or trail follower. It
	 * then updates sprite group 1 and eases the camera by a quarter toward its target. Tile state
	 * and animated tiles update whenever frontTiles exists, and drawWorld always runs last.
	 */
	static final void updateScene() throws Exception {
		if (GameState.screen == 33) {
			if (GameState.frontTiles != null) {
				for (int i = 0; i < 156; i++)
					GameState.visibleTiles[i] = 0;
			}
			// Levels 5, 12 and 7 update their course objects before the actors move.
			if (GameState.level == 5) {
				GameScreen.updateCourse();
				GameScreen.updateCourseObjects(false);
			} else if (GameState.level == 12) {
				GameScreen.updateFieldObjects(false);
			} else if (GameState.level == 7) {
				GameScreen.updateTrackObjects(false);
			}
			if (GameState.dog != null)
				GameState.dog.update();
			if (GameState.companion != null)
				GameState.companion.update();
			if (GameState.visitor != null)
				GameState.visitor.update();
			if (GameState.rival != null)
				GameState.rival.update();
			if (GameState.pet != null)
				GameState.pet.update();
			if (GameState.mount != null)
				GameState.mount.update();
			if (GameState.player != null)
				GameState.player.update();
			if (GameState.fountain != null)
				GameState.fountain.update();
			if (GameState.ball != null)
				GameState.ball.update();
			if (GameState.prop != null)
				GameState.prop.update();
			// Follower type 4 uses the leash (unless the dog has run away), type 5 uses the hose
			// and fountain, and the rest use the trail.
			if (GameState.followerType != 0 && GameState.level != 14) {
				if (GameState.runawayLevel <= 0 && GameState.followerType == 4) {
					GameScreen.updateLeash();
				} else if (GameState.followerType == 5) {
					updateHose();
					updateParticles();
				} else {
					GameFlow.updateTrailHead();
				}
			}
			// In mode 8 the player is pinned to the mount after both have updated.
			if (GameState.mode == 8) {
				GameState.player.x = GameState.mount.x;
				GameState.player.y = GameState.mount.y;
			}
			GameRoutines.updateSprites(1);
			// follow the camera target
			int tx;
			int ty;
			if (GameState.cameraTarget != null) {
				tx = GameState.cameraTarget.x + GameState.cameraOffsetX;
				ty = GameState.cameraTarget.y + GameState.cameraOffsetY;
			} else {
				tx = 0;
				ty = 0;
			}
			// The target is offset by 88 and 96 pixels (22528 and 24576 are these << 8) before
			// easing.
			int dx = tx - GameState.cameraX - 22528;
			int dy = ty - GameState.cameraY - 24576;
			// Gaps larger than 1 shrink by a quarter per frame. Example: 400 gives 100, and -6
			// gives -2 because of the arithmetic shift.
			if (Math.abs(dx) > 1)
				dx >>= 2;
			if (Math.abs(dy) > 1)
				dy >>= 2;
			GameState.cameraX += dx;
			GameState.cameraY += dy;
			// The camera is clamped to 0..cameraMaxX and 0..cameraMaxY.
			if (GameState.cameraX < 0)
				GameState.cameraX = 0;
			else if (GameState.cameraX > GameState.cameraMaxX)
				GameState.cameraX = GameState.cameraMaxX;
			if (GameState.cameraY < 0)
				GameState.cameraY = 0;
			else if (GameState.cameraY > GameState.cameraMaxY)
				GameState.cameraY = GameState.cameraMaxY;
		}
		if (GameState.frontTiles != null) {
			if (GameState.dog != null)
				GameState.dog.updateTiles();
			if (GameState.companion != null)
				GameState.companion.updateTiles();
			if (GameState.visitor != null)
				GameState.visitor.updateTiles();
			if (GameState.rival != null)
				GameState.rival.updateTiles();
			if (GameState.pet != null)
				GameState.pet.updateTiles();
			GameScreen.animateTiles();
		}
		drawWorld();
	}

	/**
	 * Sets the actor followed by the world camera. The offsets are in pixels and stored in fixed
	 * point; updateScene, drawWorld and updateWeather read them.
	 */
	static final void setCameraTarget(Actor target, int offX, int offY) {
		GameState.cameraTarget = target;
		GameState.cameraOffsetX = offX << 8;
		GameState.cameraOffsetY = offY << 8;
	}

	/**
	 * Draws the world view when it has a size: background tiles, back actors, group-1 sprites,
	 * back tiles, the follower trail, sprites below layer 4, the finish line, front tiles, the
	 * remaining sprites, then the front actors and effects. World pixels are scaled to the screen
	 * by 22/16, and the scroll centres the camera target within the view.
	 */
	static final void drawWorld() throws Exception {
		if (GameState.viewWidth != 0 && GameState.viewHeight != 0) {
			int camX = GameState.cameraX >> 8;
			int camY = GameState.cameraY >> 8;
			int tx;
			int ty;
			if (GameState.cameraTarget != null) {
				tx = GameState.cameraTarget.x + GameState.cameraOffsetX >> 8;
				ty = GameState.cameraTarget.y + GameState.cameraOffsetY >> 8;
			} else {
				tx = 0;
				ty = 0;
			}
			// Example: a target 100 world pixels right of the camera gives 100 * 22 / 16 = 137,
			// minus half the view width.
			int scrollX = (tx - camX) * 22 / 16 - (GameState.viewWidth >> 1);
			int scrollY = (ty - camY) * 22 / 16 - (GameState.viewHeight >> 1);
			// The scroll is clamped to 0..world size minus view size.
			int maxX = GameState.worldWidth - GameState.viewWidth;
			int maxY = GameState.worldHeight - GameState.viewHeight;
			if (scrollX < 0)
				scrollX = 0;
			else if (scrollX > maxX)
				scrollX = maxX;
			if (scrollY < 0)
				scrollY = 0;
			else if (scrollY > maxY)
				scrollY = maxY;
			GameState.graphics.setClip(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
			int originX = GameState.viewX - scrollX;
			int originY = GameState.viewY - scrollY;
			// The tile cursor is moved before the background reads it.
			GameRoutines.moveTileCursor(camX, camY);
			GameRoutines.drawScrollingBackground(originX, originY);
			int viewX = GameState.viewX;
			int viewY = GameState.viewY;
			// screenX is the screen-scale origin passed to actor draw calls; worldX is the same
			// origin in world units.
			int screenX = camX * 22 / 16 + scrollX;
			int screenY = camY * 22 / 16 + scrollY;
			int worldX = camX + scrollX * 16 / 22;
			int worldY = camY + scrollY * 16 / 22;
			// The white cloud panel covers the view on every level but 8.
			if (GameState.cloudTimer >= 0 && GameState.level != 8) {
				GameState.graphics.setColor(0xFFFFFF);
				GameState.graphics.fillRect(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
				GameRoutines.updateParticles();
			}
			if (GameState.companion != null)
				GameState.companion.draw(viewX, viewY, screenX, screenY);
			if (GameState.visitor != null)
				GameState.visitor.draw(viewX, viewY, screenX, screenY);
			if (GameState.rival != null)
				GameState.rival.draw(viewX, viewY, screenX, screenY);
			if (GameState.pet != null)
				GameState.pet.draw(viewX, viewY, screenX, screenY);
			if (GameState.dog != null)
				GameState.dog.draw(viewX, viewY, screenX, screenY);
			GameScreen.drawSpritesOfGroup(true, 1, viewX, viewY, screenX, screenY);
			if (GameState.frontTiles != null)
				GameRoutines.drawTileLayer(GameState.backTiles, GameState.backTileData, originX, originY);
			// The trail uses sprite 18 for the hose (follower type 5) and 12 otherwise.
			if (GameState.followerType != 0 && GameState.level != 14) {
				if (GameState.runawayLevel <= 0 && GameState.followerType == 4)
					GameFlow.drawTrail(12, viewX, viewY, screenX, screenY);
				else if (GameState.followerType == 5)
					GameFlow.drawTrail(18, viewX, viewY, screenX, screenY);
				else
					GameFlow.drawTrail(12, viewX, viewY, screenX, screenY);
			}
			// sprites below the front layer
			Sprite node;
			// Layer split: the list is walked only while layer < 4, so spriteListHead must be ordered
			// by ascending layer. A low-layer sprite placed after a layer-4 node would be drawn
			// above the front tiles.
			for (node = GameState.spriteListHead; node != null && node.layer < 4; node = node.next) {
				// Sprites with animation -1 are skipped and do not advance.
				if (node.animation != -1) {
					node.draw(GameState.graphics);
					node.nextFrame();
				}
			}
			if (GameState.level == 5 || GameState.level == 12 || GameState.level == 7)
				GameScreen.drawFinishLine(viewX, viewY, worldX, worldY);
			// Front tiles are drawn after the low-layer sprites, so those sprites appear behind
			// them.
			if (GameState.frontTiles != null)
				GameRoutines.drawTileLayer(GameState.frontTiles, GameState.frontTileData, originX, originY);
			// remaining sprites
			for (Sprite rest = node; rest != null; rest = rest.next) {
				if (rest.animation != -1) {
					rest.draw(GameState.graphics);
					rest.nextFrame();
				}
			}
			if (GameState.mount != null)
				GameState.mount.draw(viewX, viewY, screenX, screenY);
			if (GameState.player != null)
				GameState.player.draw(viewX, viewY, screenX, screenY);
			// Fountain particles are drawn just before the fountain, so the fountain covers their
			// start points.
			if (GameState.fountain != null) {
				drawParticles(viewX, viewY, worldX, worldY);
				GameState.fountain.draw(viewX, viewY, screenX, screenY);
			}
			if (GameState.ball != null)
				GameState.ball.draw(viewX, viewY, screenX, screenY);
			if (GameState.prop != null)
				GameState.prop.draw(viewX, viewY, screenX, screenY);
			// The sniff sprite shows unless it is hidden outside mode 17, and never in modes 15 or
			// 16.
			if (GameState.sniffSprite != null && GameState.sniffSprite.animation != -1 && (!GameState.sniffHidden || GameState.mode == 17) && GameState.mode != 16 && GameState.mode != 15) {
				// Its fixed-point world position is scaled by 22/16 and shifted by the screen
				// origin and view offset.
				GameState.sniffSprite.x = GameState.sniffX * 22 / 16 - (screenX << 8) + (viewX << 8);
				GameState.sniffSprite.y = GameState.sniffY * 22 / 16 - (screenY << 8) + (viewY << 8);
				GameState.sniffSprite.draw(GameState.graphics);
				GameState.sniffSprite.nextFrame();
			}
			if ((GameState.level == 6 || GameState.level == 13 || GameState.level == 9) && GameState.dog != null)
				GameState.dog.drawExtras();
			if (GameState.level == 4)
				GameScreen.drawTierStars();
			GameFlow.updateCamera(viewX, viewY, screenX, screenY);
		}
	}

	/**
	 * Picks the weather from weatherTable. Each month has 10 bytes: five (weight, entry) pairs.
	 * The roll is compared with the running weight sum, and the first pair whose sum reaches it
	 * wins. Example: weights 50, 30, 20 and roll 65 choose the second pair. If no sum reaches the
	 * roll, nothing changes.
	 */
	static final void pickWeather(int month) {
		int roll = DataReader.random(0, 100), weightSum = 0;
		for (int i = month * 10; i < (month + 1) * 10; i += 2) {
			weightSum += GameState.weatherTable[i];
			if (roll <= weightSum) {
				byte entry = GameState.weatherTable[i + 1];
				// no weather in the early story
				if (GameState.questStep <= 27)
					entry = 0;
				// The entry packs decorVariant in the low 4 bits, weatherType in bits 4..5 and
				// lightningType from bit 6 up. An entry of 0 clears all three.
				GameState.decorVariant = entry & 0xf;
				GameState.weatherType = entry >> 4 & 3;
				GameState.lightningType = entry >> 6;
				return;
			}
		}
	}

	/**
	 * Allocates 20 weather items for the type chosen by pickWeather. Type 1 gets random positions
	 * and lengths, and type 2 gets positions, a fall speed and a size class. Lightning type 1 arms
	 * a 100-frame timer.
	 */
	static final void initWeather() {
		if (GameState.weatherType == 1) {
			GameState.weatherX = new int[20];
			GameState.weatherY = new int[20];
			GameState.weatherSize = new int[20];
			for (int i = 0; i < 20; i++) {
				GameState.weatherX[i] = DataReader.random(0, 240);
				GameState.weatherY[i] = DataReader.random(22, 277);
				GameState.weatherSize[i] = DataReader.random(10, 50);
			}
		} else if (GameState.weatherType == 2) {
			GameState.weatherX = new int[20];
			GameState.weatherY = new int[20];
			GameState.weatherSpeed = new int[20];
			GameState.weatherSize = new int[20];
			for (int i = 0; i < 20; i++) {
				GameState.weatherX[i] = DataReader.random(0, 240);
				GameState.weatherY[i] = DataReader.random(22, 277);
				// The random speed sets the size class and is then divided by 5 with a minimum of
				// 1. Example: 27 gives size 2 and speed 5.
				GameState.weatherSpeed[i] = DataReader.random(3, 40);
				// pick the size from the speed
				if (GameState.weatherSpeed[i] < 15)
					GameState.weatherSize[i] = 0;
				else if (GameState.weatherSpeed[i] < 25)
					GameState.weatherSize[i] = 1;
				else if (GameState.weatherSpeed[i] < 32)
					GameState.weatherSize[i] = 2;
				else
					GameState.weatherSize[i] = 3;
				GameState.weatherSpeed[i] /= 5;
				if (GameState.weatherSpeed[i] == 0)
					GameState.weatherSpeed[i] = 1;
			}
		}
		if (GameState.lightningType == 1) {
			GameState.lightningTimer = 100;
		}
	}

	/**
	 * Animates and draws the weather over the view. It is skipped while dialogHighlight is 1 and
	 * on screens 35 and 36. Items drift opposite the camera's lag, fall, wrap at the sides and
	 * restart at the top once below y 277. Lightning flashes at timer 2 on some passes and always
	 * at timer 0, then rearms randomly.
	 */
	static final void updateWeather() {
		if (GameState.dialogHighlight == 1)
			return;
		if (GameState.screen == 35 || GameState.screen == 36)
			;
		else {
			int speedX = 0;
			if (GameState.weatherType != 0) {
				// drift against the camera movement
				int targetX;
				if (GameState.cameraTarget != null)
					targetX = GameState.cameraTarget.x + GameState.cameraOffsetX;
				else
					targetX = 0;
				// speedX is the camera lag (the gap updateScene eases) divided by 9, in pixels,
				// negated. Example: 2304 gives 256, which shifts to 1 and becomes -1.
				speedX = targetX - GameState.cameraX - 22528;
				if (Math.abs(speedX) > 1)
					speedX = -(speedX / 9 >> 8);
				// At either camera limit the camera is not moving, so drift stops.
				if (GameState.cameraX <= 0 || GameState.cameraX >= GameState.cameraMaxX)
					speedX = 0;
			}
			if (GameState.weatherType == 1) {
				GameState.graphics.setColor(0x7F969C);
				for (int i = 0; i < 20; i++) {
					// if moved off vertically, restart at the top
					if (GameState.weatherY[i] > 277) {
						// A restarted item begins just above y 22 at a random x.
						GameState.weatherX[i] = DataReader.random(0, 240);
						GameState.weatherY[i] = 22 - GameState.weatherSize[i];
					} else {
						// Type 1 lines fall by their own length each frame, so longer streaks fall
						// faster.
						GameState.weatherY[i] += GameState.weatherSize[i];
						GameState.weatherX[i] += speedX;
					}
					// if moved off horizontally, appear opposite
					if (GameState.weatherX[i] > 240)
						GameState.weatherX[i] = 0;
					else if (GameState.weatherX[i] < 0)
						GameState.weatherX[i] = 240;
					int x1 = GameState.weatherX[i];
					int y1 = GameState.weatherY[i];
					int y2 = GameState.weatherY[i] + GameState.weatherSize[i];
					GameState.graphics.drawLine(x1, y1, x1, y2);
				}
			} else if (GameState.weatherType == 2) {
				for (int i = 0; i < 20; i++) {
					// if moved off vertically, restart at the top
					if (GameState.weatherY[i] > 277) {
						GameState.weatherX[i] = DataReader.random(0, 240);
						GameState.weatherY[i] = 22 - GameState.weatherSize[i];
					} else {
						GameState.weatherY[i] += GameState.weatherSpeed[i];
						// Horizontal drift is multiplied by size class + 1, so larger flakes drift
						// further.
						GameState.weatherX[i] += speedX * (1 + GameState.weatherSize[i]);
					}
					// if moved off horizontally, appear opposite
					if (GameState.weatherX[i] > 240)
						GameState.weatherX[i] = 0;
					else if (GameState.weatherX[i] < 0)
						GameState.weatherX[i] = 240;
					int x1 = GameState.weatherX[i];
					int y1 = GameState.weatherY[i];
					GameScreen.drawSpriteFrame(53, 0 + GameState.weatherSize[i], 0, x1, y1);
				}
			}
			// lightning flashes
			if (GameState.lightningType == 1) {
				GameState.lightningTimer--;
				GameState.graphics.setColor(0xFFFFFF);
				// The timer-2 flash happens unless the roll is 0, giving a flicker just before the
				// main flash.
				if (GameState.lightningTimer == 2 && DataReader.random(0, 3) != 0) {
					GameState.graphics.fillRect(0, 22, 240, 255);
				}
				if (GameState.lightningTimer == 0) {
					GameState.graphics.fillRect(0, 22, 240, 255);
					// After the main flash, the next one is scheduled randomly starting from 80
					// frames.
					GameState.lightningTimer = DataReader.random(80, 250);
				}
			}
		}
	}

	/**
	 * Places all 20 sparks at (120, 160) pixels (30720 and 40960 are these << 8). Each gets a
	 * random direction and a step of 10 or 20 times cos and sin.
	 */
	static final void initSparks() throws Exception {
		for (int i = 0; i < 20; i++) {
			GameState.sparkX[i] = 30720;
			GameState.sparkY[i] = 40960;
			int distance = DataReader.random(1, 2) * 10;
			int angle = DataReader.random(0, 256);
			GameState.sparkDx[i] = distance * DataReader.cos(angle);
			GameState.sparkDy[i] = distance * DataReader.sin(angle);
		}
	}

	static final void updateSparks() {
		// Sparks run only while a dialog is highlighted (1); payHuntReward marks its reward dialog
		// with 0, which the dialog turns into 1 when it opens.
		if (GameState.dialogHighlight <= 0)
			return;
		if (GameState.screen == 35 || GameState.screen == 36)
			;
		else {
			// Sparks move only while inside x 0..240 and y 0..277. Otherwise they return to the
			// start point and fly again on the next frame.
			for (int i = 0; i < 20; i++) {
				int x1 = GameState.sparkX[i] >> 8;
				int y1 = GameState.sparkY[i] >> 8;
				if (y1 <= 277 && y1 >= 0 && x1 <= 240 && x1 >= 0) {
					GameState.sparkX[i] += GameState.sparkDx[i];
					GameState.sparkY[i] += GameState.sparkDy[i];
				} else {
					// if the sprite is offscreen then reset it
					GameState.sparkX[i] = 30720;
					GameState.sparkY[i] = 40960;
				}
				x1 = GameState.sparkX[i] >> 8;
				// Each spark gets a random frame from 2 upward on every draw, so it flickers.
				GameScreen.drawSpriteFrame(54, 2 + DataReader.random(0, 7), 0, x1, GameState.sparkY[i] >> 8);
			}
		}
	}

}
