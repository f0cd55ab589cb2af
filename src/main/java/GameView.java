import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameView {

	/**
	 * Outline lines stop 2 pixels short of each corner and sit one pixel outside the fill. Frames
	 * frame..frame+3 of sheet 11 cap the corners in the order top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	static final void drawFramedBox(int frame, int x, int y, int w, int h, int fillColour, int lineColour) {
		Game.graphics.setColor(fillColour);
		Game.graphics.fillRect(x, y, w, h);
		Game.graphics.setColor(lineColour);
		Game.graphics.drawLine(x + 2, y - 1, (x + w) - 3, y - 1);
		Game.graphics.drawLine(x + 2, y + h, (x + w) - 3, y + h);
		Game.graphics.drawLine(x - 1, y + 2, x - 1, (y + h) - 3);
		Game.graphics.drawLine(x + w, y + 2, x + w, (y + h) - 3);
		GameScreen.drawSpriteFrame(11, frame, 0, x, y);
		GameScreen.drawSpriteFrame(11, frame + 1, 0, (x + w) - 1, y);
		GameScreen.drawSpriteFrame(11, frame + 2, 0, x, (y + h) - 1);
		GameScreen.drawSpriteFrame(11, frame + 3, 0, (x + w) - 1, (y + h) - 1);
	}

	static final void drawStatusBars() {
		// draw outer box with frame and rounded corners
		Game.graphics.setClip(0, 0, 240, 320);
		drawFramedBox(14, 24, 213, 192, 46, 0x98C0D8, 0xFFFFFF);
		// obtain shared bounding rectangle for the small bars (health,
		// hunger, pain)
		Game.helperSprite.sheet = Game.sheets[7];
		Game.helperSprite.x = 0;
		Game.helperSprite.y = 0;
		Game.helperSprite.setAnimation(1);
		int[] rect = Game.helperSprite.getFrameRect();
		int barX = rect[0];
		int barY = rect[1];
		// Width and height are taken in fixed point before the shift, then everything drops the 8
		// fraction bits; x gets 2 more pixels.
		int barW = rect[2] - barX;
		int barH = rect[3] - barY;
		barX = (barX >> 8) + 2;
		barY = barY >> 8;
		barW = barW >> 8;
		barH = barH >> 8;
		// draw empty boxes for health, hunger, pain
		GameScreen.drawSpriteFrame(7, 0, 0, 37, 247);
		GameScreen.drawSpriteFrame(7, 0, 0, 92, 247);
		GameScreen.drawSpriteFrame(7, 0, 0, 147, 247);
		// draw health bar
		int health = (barW * Game.health) / 24;
		// The bar scales 0..24 to its width. Example: width 40, health 12 gives 20 pixels. A zero
		// width skips the draw so no empty clip is set.
		if (health != 0) {
			Game.graphics.setClip(barX + 37, barY + 247, health, barH);
			GameScreen.drawSpriteFrame(7, 2, 0, 37, 247);
		}
		// draw hunger bar
		int hunger = (barW * Game.hunger) / 12;
		// Hunger is on a 0..12 scale, half the range of health and pain.
		if (hunger != 0) {
			Game.graphics.setClip(barX + 92, barY + 247, hunger, barH);
			GameScreen.drawSpriteFrame(7, 3, 0, 92, 247);
		}
		// draw pain bar
		int pain = (barW * Game.pain) / 24;
		if (pain != 0) {
			Game.graphics.setClip(barX + 147, barY + 247, pain, barH);
			GameScreen.drawSpriteFrame(7, 4, 0, 147, 247);
		}
		// The clip must be restored here because each bar narrowed it to its fill width.
		Game.graphics.setClip(0, 0, 240, 320);
		// draw health icon
		if (Game.mode == 10 || Game.mode == 11) {
			Game.iconSprite.sheet = Game.sheets[28];
			// Icon positions are 8-bit fixed point: 11776 = 46 << 8, 41472 = 162 << 8.
			Game.iconSprite.x = 11776;
			Game.iconSprite.y = 41472;
			Game.iconSprite.setAnimation(3);
			Game.iconSprite.paint(Game.graphics);
			Game.iconSprite.nextFrame();
		} else {
			GameScreen.drawSpriteFrame(28, 2, 0, 64, 224);
		}
		// draw hunger icon
		if (Game.mode == 9) {
			Game.iconSprite.sheet = Game.sheets[26];
			Game.iconSprite.x = 21504;
			Game.iconSprite.y = 41472;
			Game.iconSprite.setAnimation(2);
			Game.iconSprite.paint(Game.graphics);
			Game.iconSprite.nextFrame();
		} else {
			GameScreen.drawSpriteFrame(26, 1, 0, 116, 224);
		}
		// draw pain icon
		if (Game.mode == 12 || Game.mode == 13) {
			Game.iconSprite.sheet = Game.sheets[27];
			Game.iconSprite.x = 31744;
			Game.iconSprite.y = 41472;
			Game.iconSprite.setAnimation(3);
			Game.iconSprite.paint(Game.graphics);
			Game.iconSprite.nextFrame();
		} else
			GameScreen.drawSpriteFrame(27, 2, 0, 171, 224);
	}

	static final void adjustPlayerPosition() throws Exception {
		// compute desired position
		int direction = Game.chainActor.direction;
		int x = Game.chainActor.x + (Game.directionOffsets[(direction << 1) + 0] << 8);
		int y = Game.chainActor.y + (Game.directionOffsets[(direction << 1) + 1] << 8);
		int anchorX = 40960;
		// check if position is different from previous step
		boolean samePos = (Game.chainX[0] >> 8 == x >> 8 && Game.chainY[0] >> 8 == y >> 8);
		// Only whole pixels are compared, so sub-pixel motion does not advance the trail.
		if (samePos)
			return;
		Game.chainX[0] = x;
		Game.chainY[0] = y;
		// Sampled after the head moved but before the trail is advanced; it decides below whether
		// the actor follows the corrected head or the head snaps back to the actor.
		boolean inTrail = GameScreen.isChainStretched(18, 8100);
		GameFlow.advanceTrail(0, 17, 1);
		// if the chain end left its anchor, pull it back
		if (Game.chainX[17] >> 8 != 160 || Game.chainY[17] >> 8 != 64) {
			Game.chainX[17] = anchorX;
			Game.chainY[17] = 16384;
			// Re-propagates from the pinned anchor at index 17 back to the head at index 0, the
			// reverse of the forward pass above.
			GameFlow.advanceTrail(17, 0, -1);
			if (inTrail) {
				Game.chainActor.x = Game.chainX[0];
				Game.chainActor.y = Game.chainY[0];
			} else {
				Game.chainX[0] = Game.chainActor.x;
				Game.chainY[0] = Game.chainActor.y;
			}
		}
	}

	static final void initParticles() {
		Game.particleX = new int[20];
		Game.particleY = new int[20];
		Game.particleSpeed = new int[20];
		Game.particleDrift = new int[20];
		Game.particleAngle = new int[20];
		Game.particleFloor = new int[20];
		for (int i = 0; i < 20; i++) {
			// A negative y marks a free slot: updateParticles emits into it and drawParticles
			// skips it.
			Game.particleX[i] = -1;
			Game.particleY[i] = -1;
			Game.particleSpeed[i] = DataReader.random(1, 10);
			Game.particleDrift[i] = DataReader.random(1, 5);
			Game.particleAngle[i] = 149;
			Game.particleFloor[i] = 0;
		}
	}

	static final void updateParticles() throws Exception {
		// update particles fountain
		if (Game.mode != 9)
			return;
		int x = Game.fountain.params[0];
		int y = Game.fountain.params[1];
		for (int i = 0; i < 20; i++) {
			int px = Game.particleX[i];
			int py = Game.particleY[i];
			// emit a new particle
			if (py < 0 && Game.keys[5] > 0) {
				// New particles appear only while keys[5] is positive, at the fountain's offset
				// point and up to 5 pixels higher.
				Game.particleX[i] = Game.fountain.x + (x << 8);
				Game.particleY[i] = (Game.fountain.y + (y << 8)) - (DataReader.random(0, 5) << 8);
				// The particle is freed once it falls 32 pixels (8192 = 32 << 8) below the
				// fountain.
				Game.particleFloor[i] = Game.fountain.y + 8192;
				Game.particleAngle[i] = 149;
			} else {
				int a = Game.particleAngle[i];
				int v1 = Game.particleSpeed[i];
				int v2 = Game.particleDrift[i];
				// advance 2 steps per frame
				int tx = px + ((DataReader.cos(a) * v1));
				// Sine is negated because screen y grows downward.
				int ty = py + ((DataReader.sin(a) * v1) * -1);
				// The angle grows by 7 per frame and stops at 184, bending each particle's path
				// frame by frame.
				a += 7;
				if (a > 184)
					a = 184;
				Game.particleAngle[i] = a;
				tx += ((DataReader.cos(a) * v2));
				ty += ((DataReader.sin(a) * v2) * -1);
				// reinitialize on boundary
				if (ty > Game.particleFloor[i]) {
					Game.particleX[i] = -1;
					Game.particleY[i] = -1;
				} else {
					Game.particleX[i] = tx;
					Game.particleY[i] = ty;
				}
			}
		}
	}

	static final void drawParticles(int offX, int offY, int startX, int startY) throws Exception {
		// draw particles fountain
		if (Game.mode != 9)
			return;
		Game.graphics.setColor(0x9CDAFF);
		for (int i = 0; i < 20; i++) {
			int px = Game.particleX[i];
			int py = Game.particleY[i];
			if (py >= 0) {
				int tx = px + (DataReader.cos(Game.particleAngle[i]) * Game.particleSpeed[i]);
				int ty = py + (DataReader.sin(Game.particleAngle[i]) * Game.particleSpeed[i]) * -1;
				// Fixed-point world position to view pixels: remove the start, add the view
				// offset, drop 8 fraction bits, then scale by 22/16. The line runs to one speed
				// step ahead, giving a streak.
				Game.graphics.drawLine(((px - (startX << 8) + (offX << 8)) >> 8) * 22 / 16, ((py - (startY << 8) + (offY << 8)) >> 8) * 22 / 16, ((tx - (startX << 8) + (offX << 8)) >> 8) * 22 / 16, ((ty - (startY << 8) + (offY << 8)) >> 8) * 22 / 16);
			}
		}
	}

	static final void updateHunt() {
		if (Game.transitionLock)
			return;
		// wait for sniffing animation
		if (Game.sniffTimer > -1) {
			Game.sniffTimer--;
			if (Game.sniffTimer == 0) {
				Game.huntCount++;
				int slot = GameRoutines.spawnSprite(59, 0 + DataReader.random(0, 2), 30, Game.huntX, Game.huntY, 0, 0, 32, 1);
				if (Game.level == 2)
					Game.spawnedItems[slot].variant = 5 + Game.decorVariant;
				else
					Game.spawnedItems[slot].variant = Game.decorVariant;
				// limit the number of these sprites
				int selected = -1;
				int counter = 0;
				// Keeps at most five type-30 sprites. When a sixth appears, the slot with the
				// highest timer is marked -1; only one slot is removed per spawn.
				for (int i = 0; i < 16; i++)
					if (Game.slotTypes[i] == 30) {
						counter++;
						if (selected == -1)
							selected = i;
						else if (Game.slotTimers[selected] < Game.slotTimers[i])
							selected = i;
					}
				if (counter > 5)
					Game.slotTimers[selected] = -1;
				// Fixed-point position to tile: >> 8 drops the 8 fraction bits and >> 4 divides by
				// the 16-pixel tile size.
				int mx = Game.huntX >> 8;
				mx = mx >> 4;
				int my = Game.huntY >> 8;
				my = my >> 4;
				if (mx == Game.bombTileX && my == Game.bombTileY) {
					if (Game.sniffRange < 20)
						Game.sniffRange++;
					Game.sniffSprite.animation = -1;
					GameRoutines.spawnSprite(56, 0, 25, Game.huntX + 2816, Game.huntY + 2816, 0, 0, 32, 1);
					if (Game.storyStage <= 51 || Game.cameraSpeed == 0) {
						GameFlow.setCameraTarget(3, null, mx, my, 1);
						Game.cameraSpeed = Math.abs(Game.cameraSpeed);
					}
					Game.markedActor = null;
					Game.player.state = 1;
					setCameraTarget(Game.player, 0, 0);
					setMode(0);
					return;
				}
				// -1 means the bomb was outside sniffRange on the last check, so the sniff is not
				// replayed.
				if (Game.bombAngle == -1) {
					Game.sniffSprite.animation = -1;
					Game.dog.params[3] = 40;
					return;
				}
				// replay the sniffing animation
				Game.sniffSprite.frame = 0;
				Game.sniffSprite.setAnimation(4);
				// Clearing 0x80 re-arms the one-shot direction check below for this replay.
				Game.sniffSprite.flags &= ~0x80;
				Game.sniffX = Game.huntX + 2816;
				Game.sniffY = Game.huntY + 2816;
			}
			return;
		}
		// player moves freely in any direction
		int a = getKeyDirection();
		if (Game.level == 2) {
			int column = Game.player.x >> 8 >> 4;
			// On level 2 the hunt area starts at column 15 (see pickSpawnPoint), so direction 2 is
			// refused in that column.
			if (a == 2 && column == 15)
				a = -1;
		}
		if (a != -1)
			Game.player.move(a, true);
		if (Game.keys[6] < 0) {
			if (Game.storyStage >= 47 && Game.storyStage < 50) {
				Game.storyStage = 47;
				GameFlow.setCameraTarget(1, null, 4, 0, 0);
				Game.cameraSpeed = Math.abs(Game.cameraSpeed);
			}
			Game.sniffTimer = -1;
			Game.huntCount = 0;
			Game.sniffSprite.animation = -1;
			clearHuntSlots();
			GameFlow.resetActors();
			Actor.pathX = -1;
			Actor.pathY = -1;
			Actor.pathActive = false;
			Actor.carrying = false;
			DogLogic.requestState(77);
			// restore player in regular game mode
			Game.player.state = 1;
			setCameraTarget(Game.player, 0, 0);
			setMode(0);
		}
		if (Game.keys[5] == 1) {
			Game.player.state = 7;
			int mx = Game.player.x >> 8;
			mx = mx >> 4;
			int my = Game.player.y >> 8;
			my = my >> 4;
			int fx = Game.dog.x >> 8;
			fx = fx >> 4;
			int fy = Game.dog.y >> 8;
			fy = fy >> 4;
			if (mx != fx || my != fy)
				DogLogic.tryMoveTo(mx, my, 60, 0, false);
			// update direction of bomb
			int dist = Math.abs(mx - Game.bombTileX) + Math.abs(my - Game.bombTileY);
			// Manhattan distance in tiles. The direction is only updated while this is within
			// sniffRange, which grows by one per find up to 20.
			if (dist <= Game.sniffRange) {
				// angle() is given absolute distances, so the result is then mirrored: 128 - a
				// when the player is right of the bomb, 256 - a when above it.
				Game.bombAngle = DataReader.angle(Math.abs(mx - Game.bombTileX), Math.abs(my - Game.bombTileY));
				if (mx - Game.bombTileX > 0)
					Game.bombAngle = 128 - Game.bombAngle;
				if (my - Game.bombTileY < 0)
					Game.bombAngle = 256 - Game.bombAngle;
			} else
				Game.bombAngle = -1;
		} else if (Game.keys[5] < 0)
			Game.player.state = 6;
		if (Game.sniffSprite.animation == 4 && (Game.sniffSprite.flags & 0x80) == 0) {
			// bombAngle runs 0..256, so >> 4 gives 16 sectors. An angle of exactly 256 gives 16,
			// which wraps to sector 0.
			int dir = Game.bombAngle >> 4;
			if (dir == 16)
				dir = 0;
			// Sniff frames from 16 onward stand for the 16 sectors. The script runs when the
			// animation reaches the bomb's sector, and 0x80 keeps it from running twice.
			if (Game.sniffSprite.frame - 16 == dir) {
				GameRoutines.runScript(48, 0);
				Game.sniffSprite.flags |= 0x80;
			}
		}
	}

	static final void pickSpawnPoint() {
		int startX = 0;
		if (Game.level == 2)
			startX = 15;
		// Before story stage 50 the bomb is always placed on tile (1, 4).
		if (Game.storyStage < 50) {
			Game.bombTileX = 1;
			Game.bombTileY = 4;
			return;
		}
		// find a free tile
		int tx = DataReader.random(startX, Game.mapWidth) << 4 << 8;
		int ty = DataReader.random(0, Game.mapHeight) << 4 << 8;
		// Rerolls until a tile with value 0 is hit. The map must contain at least one such tile in
		// range or this loop never ends.
		while (GameRoutines.getTileAt(tx, ty) != 0) {
			tx = DataReader.random(startX, Game.mapWidth) << 4 << 8;
			ty = DataReader.random(0, Game.mapHeight) << 4 << 8;
		}
		// getTileAt takes fixed-point pixels, so the tile was scaled by 16 << 8 and is scaled back
		// here.
		Game.bombTileX = tx >> 4 >> 8;
		Game.bombTileY = ty >> 4 >> 8;
	}

	static final void clearHuntSlots() {
		for (int i = 0; i < 16; i++)
			if (Game.slotTypes[i] == 30)
				Game.slotTimers[i] = -1;
	}

	static final void drawHuntCounter() {
		// display counter
		if (!Game.huntCounterVisible)
			return;
		GameFlow.drawPanel(14, 247, 107, 21, 0xFFFFFF, false);
		Game.font.setPalette(1);
		String s = DataReader.getString(19);
		Game.font.drawString(Game.graphics, s, 22, 250, 20);
		s = "" + Game.huntCount;
		Game.font.drawString(Game.graphics, s, 114, 250, 24);
	}

	static final void startStage() {
		int actionID;
		int icon;
		boolean rewarded = false;
		if (Game.storyStage <= 50) {
			// Before stage 51, only a hunt count of 1 or 3 keeps the story at stage 50. Any other
			// count advances it to 51 and records that in the saved and max stage.
			if (Game.huntCount != 1 && Game.huntCount != 3) {
				Game.storyStage = 51;
				Game.savedStage = Game.storyStage;
				Game.maxStage = Game.storyStage;
			} else
				Game.storyStage = 50;
		}
		clearHuntSlots();
		if (Game.dangerX >> 4 >> 8 == Game.bombTileX && Game.dangerY >> 4 >> 8 == Game.bombTileY)
			GameFlow.clearCameraTarget();
		switch (Game.huntCount) {
		case 1:
			if (Game.treatCount < 3) {
				Game.rewardPending = true;
				actionID = 20;
				icon = 5;
			} else {
				actionID = 24;
				icon = 1;
				DogLogic.adjustStat(0, 3500);
				Game.dirtyFlags |= 4;
			}
			rewarded = true;
			break;
		case 2: {
			boolean hadItem = Game.rewardItem != -1;
			// Only a newly picked item gives action 22; the first entry with an id that is not yet
			// unlocked is taken. If an item was already pending, or none is left, stat 0 is raised
			// instead.
			if (!hadItem)
				for (int i = 0; i < 40; i++)
					if (Game.itemIds[i] != -1 && Game.unlockedItems[i] == 0) {
						Game.rewardItem = i;
						break;
					}
			if (Game.rewardItem != -1 && !hadItem) {
				actionID = 22;
				icon = 6;
			} else {
				actionID = 24;
				icon = 1;
				DogLogic.adjustStat(0, 3500);
				Game.dirtyFlags |= 4;
			}
			rewarded = true;
			break;
		}
		case 3:
			if (Game.level == 1) {
				if (Game.treatCount < 1) {
					Game.rewardPending = true;
					actionID = 20;
					icon = 5;
				} else {
					actionID = 24;
					icon = 1;
					DogLogic.adjustStat(0, 3500);
					Game.dirtyFlags |= 4;
				}
				rewarded = true;
				break;
			}
			actionID = 24;
			icon = 1;
			DogLogic.adjustStat(0, 3500);
			rewarded = true;
			Game.dirtyFlags |= 4;
			break;
		case 4:
			if (Game.level == 1) {
				actionID = 26;
				icon = 3;
				DogLogic.adjustStat(0, 2500);
				rewarded = true;
				Game.dirtyFlags |= 4;
				break;
			}
			actionID = 28;
			icon = 0;
			DogLogic.adjustStat(0, 1000);
			rewarded = true;
			Game.dirtyFlags |= 4;
			break;
		case 5:
			if (Game.level == 1) {
				actionID = 28;
				icon = 0;
				DogLogic.adjustStat(0, 1000);
				rewarded = true;
				Game.dirtyFlags |= 4;
				break;
			}
			actionID = 30;
			icon = 2;
			break;
		default:
			if (Game.level == 1) {
				actionID = 30;
				icon = 2;
				break;
			}
			actionID = 32;
			icon = 4;
			break;
		}
		// display message
		Game.huntCount = 0;
		// The count is reset before the dialog, so this result is handed out only once.
		GameFlow.showDialog(0, actionID, -1, 0, 5, 2, 60, icon);
		Game.dialogActive = true;
		// Every branch except count 5 off level 1 and the default case sets rewarded.
		if (rewarded) {
			DogLogic.adjustStat(6, 200);
			Game.celebration = 0;
		}
	}

	static final void setScreen(int screen) {
		Game.screen = screen;
		// reset frame timer
		if (screen == 33 || screen == 35 || screen == 36 || screen == 34 || screen == 16 || screen == 24 || screen == 18 || screen == 20 || screen == 12 || screen == 14 || screen == 34 || screen == 42 || screen == 44 || screen == 43 || screen == 45 || screen == 46)
			Game.lastFrameTime = -1L;
	}

	static final void runFrame() throws Exception {
		// let stats decay while playing
		if (Actor.stats != null && Game.screen == 33 && Game.level != 14 && Game.level != 15)
			DogLogic.decayStats();
		// resynchronise when a frame took longer than a second
		if (Game.screen == 33 || Game.screen == 35 || Game.screen == 36 || Game.screen == 34 || Game.screen == 16 || Game.screen == 24 || Game.screen == 18 || Game.screen == 20 || Game.screen == 12 || Game.screen == 14 || Game.screen == 34 || Game.screen == 42 || Game.screen == 44 || Game.screen == 43 || Game.screen == 45 || Game.screen == 46) {
			if (Game.lastFrameTime == -1L)
				Game.lastFrameTime = System.currentTimeMillis();
			// A gap of more than 1000 ms since the previous frame resets and resumes the clock, so
			// a stall is not replayed as elapsed game time.
			if ((System.currentTimeMillis() - Game.lastFrameTime) > 1000L) {
				GloftDOGZ.clock.reset();
				GloftDOGZ.clock.resume();
			}
			Game.lastFrameTime = System.currentTimeMillis();
		}
		switch (Game.screen) {
		case 0: { // load most crucial data
			Game.sheets = new Font[62];
			Game.images = new Image[11];
			Actor.stats = new int[11];
			Actor.statTargets = new int[11];
			Actor.statLevels = new byte[11];
			Actor.statCount = 0;
			DataReader.openPack("/12");
			Game.weatherTable = GameScreen.readByteArray(0);
			Game.tileFlags = GameScreen.readByteArray(1);
			Game.levelTable = GameScreen.readIntArray2D(2);
			Game.spawnTable = GameScreen.readIntArray2D(3);
			Game.stageTable = GameScreen.readIntArray(4);
			DataReader.closePack();
			Game.unlockedItems = new byte[40];
			Game.seenItems = new byte[40];
			// read or create profile
			boolean readRecords = GameFlow.persistGame(false);
			// No stored profile: start from defaults.
			if (!readRecords) {
				// initialize profile data
				DogLogic.initStats();
				Game.dogName = "";
				Game.storyStage = 0;
				Game.savedStage = Game.storyStage;
				Game.maxStage = 0;
				Game.sniffRange = 5;
				Game.treatCount = 0;
				Game.dogName = "";
				Game.auctionBid = 0;
				Game.auctionStep = 0;
				Game.auctionLot = 0;
				Game.auctionPrice = 0;
				Game.cutscene = -1;
				Game.soundVolume = 2;
				Game.vibration = false;
				Game.offersNew = true;
				GameFlow.updateMeter();
			}
			Game.rewardPending = false;
			Game.rewardItem = -1;
			Game.cooldown = 0;
			// Picks this month's weather before any level loads.
			pickRandomEntry(GameRoutines.getCurrentMonth());
			Game.previousLevel = -1;
			GameScreen.loadImage(0);
			DataReader.closePack();
			setScreen(1);
			break;
		}
		case 1:
			GameRoutines.clearKeyStates();
			// No break: each init case sets its follow-up screen and falls into that case, so the
			// first frame of the new screen is drawn in the same call.
			setScreen(2);
		case 2:
			// show logo
			Game.graphics.setColor(0x505068);
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.fillRect(0, 0, 240, 320);
			Game.graphics.drawImage(Game.images[0], 120, 160, 3);
			setScreen(3);
			break;
		case 3:
		case 4:
		case 47:
			// Screens 4 and 47 free their resources, then rerun the init stages through screen 6;
			// screen 3 runs them through screen 5.
			if (Game.screen == 4) {
				GameScreen.releaseLevelResources();
				// update profile
				GameFlow.persistGame(true);
				Game.graphics.setClip(0, 0, 240, 320);
				Game.graphics.setColor(0x505068);
				Game.graphics.fillRect(0, 0, 240, 320);
				setScreen(6);
			} else if (Game.screen == 47) {
				GameFlow.releaseResources();
				Game.graphics.setClip(0, 0, 240, 320);
				Game.graphics.setColor(0x505068);
				Game.graphics.fillRect(0, 0, 240, 320);
				setScreen(6);
			} else
				setScreen(5);
			Game.step = 0;
		case 5:
		case 6:
			GameScreen.runInitStage(Game.step++);
			if (Game.fullRedraw && Game.screen == 5)
				Game.graphics.drawImage(Game.images[0], 120, 160, 3);
			GameRoutines.drawHealthBar(120, 240, Game.step, 6);
			// Six init stages. The first boot (screen 5) goes on to the intro text, a reload
			// (screen 6) straight to the main menu.
			if (Game.step == 6) {
				if (Game.screen == 5) {
					Game.images[0] = null;
					setScreen(7);
					break;
				}
				// advance to main title menu
				setScreen(15);
				DataReader.playSound(0, 0, 1, 100, 0);
			}
			break;
		case 7:
			Game.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(8);
			// Shown for 3000 ms, then advances.
			Game.timer = System.currentTimeMillis() + 3000L;
		case 8: {
			// after 3 secs. advance to next screen
			Game.graphics.setColor(0x505068);
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.fillRect(0, 0, 240, 320);
			String s = DataReader.getString(1);
			s = GameFlow.wrapText(s, 220);
			Game.font.drawText(Game.graphics, s, 120, 160, 3);
			if (Game.timer < System.currentTimeMillis())
				setScreen(9);
			break;
		}
		case 9:
			Game.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(10);
			Game.timer = System.currentTimeMillis() + 3000L;
		case 10: {
			// after 3 secs. advance to next screen
			Game.graphics.setColor(0x505068);
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.fillRect(0, 0, 240, 320);
			int step = (Game.font.metrics[0] & 0xff) + 10;
			for (int i = 0; i < 3; i++)
				Game.font.drawString(Game.graphics, DataReader.getString(2 + i), 120, 130 + i * step, 17);
			if (Game.timer < System.currentTimeMillis())
				setScreen(11);
			break;
		}
		case 11:
			Game.menuIndex = 0;
			Game.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(12);
		case 12: {
			Game.graphics.setColor(0x505068);
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.fillRect(0, 0, 240, 320);
			GameFlow.drawHints(false, true);
			int moved = GameFlow.moveCursor(2);
			DataReader.playSound(0, 0, 1, 0, 0);
			if (moved > 0) {
				// Entry 0 turns sound on, restoring volume 2 only if it was 0; entry 1 turns it
				// off.
				if (Game.menuIndex == 0) {
					if (Game.soundVolume == 0)
						Game.soundVolume = 2;
				} else
					Game.soundVolume = 0;
				GameFlow.updateMeter();
				DataReader.setSoundEnabled(DataReader.soundData, false);
				setScreen(13);
			}
			Game.font.drawString(Game.graphics, DataReader.getString(0), 120, 80, 17);
			int height = (Game.font.metrics[0] & 0xff) + 1;
			for (int i = 0; i < 2; i++) {
				if (i == Game.menuIndex)
					Game.font.drawString(Game.graphics, ">", 100, 160 + i * height, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(19 + i), 110, 160 + i * height, 20);
			}
			break;
		}
		case 13:
			Game.font.setPalette(4);
			DataReader.stopSound(0);
			DataReader.playSound(0, 0, 1, 100, 0);
			GameRoutines.clearKeyStates();
			setScreen(14);
		case 14:
			Game.graphics.setClip(0, 0, 240, 320);
			drawSkyBackground(Game.graphics);
			Game.font.setPalette(2);
			if (Game.frameCount % 6 > 2)
				Game.font.drawString(Game.graphics, DataReader.getString(5), 120, 140, 3);
			// continue on any key
			for (int i = 1; i < 15; i++)
				if (Game.keys[i] < 0) {
					setScreen(15);
					break;
				}
			Game.busy = false;
			return;
		case 15:
			Game.storyStage = Game.savedStage;
			Game.menuIndex = 0;
			Game.leftArrow.setAnimation(0);
			Game.rightArrow.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(16);
		case 16: { // main menu
			int moved = GameFlow.moveCursor(5);
			if (moved > 0) {
				switch (Game.menuIndex) {
				case 0:
					// A profile with story stage 0 starts on level 14; otherwise level 0.
					Game.level = Game.storyStage != 0 ? 0 : 14;
					setScreen(29);
					break;
				case 1:
					if (Game.cheatUnlocked)
						setScreen(27);
					else {
						setScreen(21);
						if (Game.offersNew) {
							Game.offersNew = false;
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
				switch (Game.cheatStep) {
				// Unlock sequence: keys 9, 8, 10, 7, then 7 again. A wrong direction key at any
				// step restarts it.
				case 0:
					if (Game.keys[9] < 0)
						Game.cheatStep++;
					else if (Game.keys[8] < 0 || Game.keys[10] < 0 || Game.keys[7] < 0)
						Game.cheatStep = 0;
					break;
				case 1:
					if (Game.keys[8] < 0)
						Game.cheatStep++;
					else if (Game.keys[9] < 0 || Game.keys[10] < 0 || Game.keys[7] < 0)
						Game.cheatStep = 0;
					break;
				case 2:
					if (Game.keys[10] < 0)
						Game.cheatStep++;
					else if (Game.keys[9] < 0 || Game.keys[8] < 0 || Game.keys[7] < 0)
						Game.cheatStep = 0;
					break;
				case 3:
					if (Game.keys[7] < 0)
						Game.cheatStep++;
					else if (Game.keys[9] < 0 || Game.keys[8] < 0 || Game.keys[10] < 0)
						Game.cheatStep = 0;
					break;
				case 4:
					if (Game.keys[7] < 0) {
						Game.cheatStep = 0;
						Game.cheatUnlocked = true;
						Game.debugMode = true;
						// Unlocks everything: stage 64 and all 40 items.
						Game.storyStage = 64;
						Game.savedStage = Game.storyStage;
						for (int i = 0; i < 40; i++)
							Game.unlockedItems[i] = 1;
					} else if (Game.keys[8] < 0)
						Game.cheatStep = 0;
					else if (Game.keys[9] < 0 || Game.keys[10] < 0)
						Game.cheatStep = 0;
					break;
				}
			}
			Game.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(Game.graphics);
			// draw hints
			GameFlow.drawHints(false, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 175, 226, 90, 25, 9);
			// draw main menu entries
			int height = (Game.font.metrics[0] & 0xff) + 1;
			for (int i = 0; i < 5; i++) {
				if (i == 1)
					Game.font.setPalette(2);
				else
					Game.font.setPalette(3);
				Game.font.drawString(Game.graphics, DataReader.getString(6 + i), 37, 184 + i * height, 20);
				// highlight the offers entry
				if (i == 1 && Game.offersNew && (Game.frameCount & 2) == 0) {
					Game.font.measure(DataReader.getString(6 + i));
					GameScreen.drawSpriteFrame(44, 2, 0, 41 + Font.textWidth, 184 + i * height + height / 2);
				}
			}
			break;
		}
		case 17:
		case 19:
			Game.menuIndex = 0;
			Game.leftArrow.setAnimation(0);
			Game.rightArrow.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(Game.screen == 17 ? 18 : 20);
		case 18: // quit confirmation
		case 20: { // reset confirmation
			int moved = GameFlow.moveCursor(2);
			if (moved > 0) {
				if (Game.screen != 18) {
					// On the reset screen, entry 1 confirms the reset; entry 0 returns to
					// settings.
					if (Game.menuIndex == 1) {
						// erase the saved profile
						try {
							// Deleting a store that does not exist throws; it is ignored because
							// the in-memory reset below still applies.
							RecordStore.deleteRecordStore("Dogz");
						} catch (Exception e) {
						}
						// These defaults mirror the new-profile branch of screen 0 and must be
						// changed together with it.
						DogLogic.initStats();
						for (int i = 0; i < 40; i++) {
							Game.unlockedItems[i] = 0;
							Game.seenItems[i] = 0;
						}
						Game.savedStage = 0;
						Game.storyStage = Game.savedStage;
						Game.dogPalette = 0;
						Game.sniffRange = 5;
						Game.maxStage = 0;
						Game.cooldown = 0;
						Game.treatCount = 0;
						Game.auctionBid = 0;
						Game.auctionStep = 0;
						Game.auctionLot = 0;
						Game.auctionPrice = 0;
						Game.cutscene = -1;
						Game.dogName = "";
						GameFlow.persistGame(true);
						setScreen(48);
						break;
					}
					Game.menuIndex = 2;
					setScreen(24);
					break;
				}
				// On the quit screen, entry 1 leaves through screen 50; anything else goes back to
				// the main menu on entry 4.
				if (Game.menuIndex != 1) {
					Game.menuIndex = 4;
					setScreen(16);
					break;
				}
				setScreen(50);
			} else if (moved < 0) {
				if (Game.screen == 18) {
					Game.menuIndex = 4;
					setScreen(16);
					break;
				}
				Game.menuIndex = 2;
				setScreen(24);
				break;
			}
			Game.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(Game.graphics);
			int height = (Game.font.metrics[0] & 0xff) + 1;
			// draw hints
			GameFlow.drawHints(true, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 135, 230, 72, 25, 9 + 2 * height);
			Game.font.drawString(Game.graphics, DataReader.getString(18), 122, 144, 17);
			for (int i = 0; i < 2; i++)
				Game.font.drawString(Game.graphics, DataReader.getString(19 + (1 - i)), 122, 144 + (i + 2) * height, 17);
			break;
		}
		case 21:
			// initialise the offers submenu
			Game.menuIndex = 0;
			Game.offerUrls = new String[5];
			Game.step = 0;
			GameScreen.loadImage(0);
			GameScreen.loadImage(5);
			GameScreen.loadImage(6);
			GameScreen.loadImage(7);
			GameScreen.loadImage(8);
			DataReader.closePack();
			Game.font.setPalette(0);
			GameRoutines.clearKeyStates();
			setScreen(22);
			for (int i = 0; i < Game.offerUrls.length; i++) {
				// look up the application property for each entry
				Game.offerUrls[i] = "URL-" + DataReader.getString(24 + i);
				// Each entry's link comes from the app property named "URL-" plus the entry text;
				// a missing property leaves null.
				Game.offerUrls[i] = ((MIDlet) GloftDOGZ.instance).getAppProperty(Game.offerUrls[i]);
			}
			Game.helperSprite.sheet = Game.sheets[11];
			Game.helperSprite.setAnimation(36);
			Game.arrowRect = Game.helperSprite.getAnimRect();
			// Width and height are taken in fixed point before shifting, as in drawStatusBars.
			Game.arrowRect[2] -= Game.arrowRect[0];
			Game.arrowRect[3] -= Game.arrowRect[1];
			Game.arrowRect[0] = Game.arrowRect[0] >> 8;
			Game.arrowRect[1] = Game.arrowRect[1] >> 8;
			Game.arrowRect[2] = Game.arrowRect[2] >> 8;
			Game.arrowRect[3] = Game.arrowRect[3] >> 8;
		case 22: {
			// change selected subcategory
			if (Game.keys[3] < 0) {
				Game.step = Game.step == 0 ? 4 : Game.step - 1;
				// Entry 3 is skipped unless its property holds more than 6 characters, the same
				// test used for opening and showing a link.
				if (Game.step == 3)
					if (Game.offerUrls[Game.step] == null || Game.offerUrls[Game.step].length() <= 6)
						Game.step--;
			} else if (Game.keys[4] < 0) {
				Game.step = Game.step == 4 ? 0 : Game.step + 1;
				if (Game.step == 3)
					if (Game.offerUrls[Game.step] == null || Game.offerUrls[Game.step].length() <= 6)
						Game.step++;
			} else if ((Game.keys[5] < 0 || Game.keys[14] < 0) && Game.offerUrls[Game.step] != null && Game.offerUrls[Game.step].length() > 6)
				try {
					((MIDlet) GloftDOGZ.instance).platformRequest(Game.offerUrls[Game.step]);
				} catch (Exception e) {
					System.out.println("Cannot start download...");
				}
			else if (Game.keys[13] < 0) {
				// quit submenu
				setScreen(15);
				Game.images[0] = null;
				Game.images[5] = null;
				Game.images[6] = null;
				Game.images[7] = null;
				Game.images[8] = null;
				for (int i = 0; i < Game.offerUrls.length; i++)
					Game.offerUrls[i] = null;
				Game.offerUrls = null;
				break;
			}
			Game.graphics.setClip(0, 0, 240, 320);
			// render background
			for (int i = 0; i < 160; i++) {
				int fgColour = Game.step != 3 ? 0x8282AE : 0xFE9012;
				int bgColour = Game.step != 3 ? 0x505068 : 0x505068;
				// Two 160-row gradients, foreground to background then back, with a blend factor
				// of 0..254.
				Game.graphics.setColor(GameRoutines.blendColors(fgColour, bgColour, (i * 256) / 160));
				Game.graphics.drawLine(0, i, 240, i);
			}
			for (int i = 0; i < 160; i++) {
				int fgColour = Game.step != 3 ? 0x8282AE : 0xFE9012;
				int bgColour = Game.step != 3 ? 0x505068 : 0x505068;
				Game.graphics.setColor(GameRoutines.blendColors(bgColour, fgColour, (i * 256) / 160));
				Game.graphics.drawLine(0, 160 + i, 240, 160 + i);
			}
			// draw hints
			GameFlow.drawHints(true, Game.offerUrls[Game.step] != null && Game.offerUrls[Game.step].length() > 6);
			// draw title image
			if (Game.step < 4)
				Game.graphics.drawImage(Game.images[5 + Game.step], 120, 17, 17);
			else
				Game.graphics.drawImage(Game.images[0], 120, 17, 17);
			GameScreen.drawSpriteFrame(11, 36, 0, 0, 160);
			GameScreen.drawSpriteFrame(11, 37, 0, 240, 160);
			int tx = 0 + Game.arrowRect[0] + Game.arrowRect[2];
			int ty = 160 + Game.arrowRect[1];
			int rampWidth = Game.arrowRect[2] / 2;
			int rampHeight = Game.arrowRect[3];
			Game.graphics.setColor(0xFFFFFF);
			// draw left arrow
			int glyph = Game.font.charMap[52] & 0xff;
			// frameData has 6 bytes per glyph; byte 0 is the frame index in image set 2.
			int index = (Game.font.paletteOffsets[0] + glyph) * 6;
			int frame = Game.font.frameData[index] & 0xff;
			Image img = Game.font.images[2][frame];
			Game.graphics.fillRect(tx, ty, rampWidth, rampHeight);
			Game.graphics.drawImage(img, tx + rampWidth / 2 - 1, ty + rampHeight / 2, 3);
			// draw right arrow
			tx = 240 + Game.arrowRect[0] - Game.arrowRect[2] - Game.arrowRect[2] / 2 + 1;
			glyph = Game.font.charMap[54] & 0xff;
			index = (Game.font.paletteOffsets[0] + glyph) * 6;
			frame = Game.font.frameData[index] & 0xff;
			img = Game.font.images[2][frame];
			Game.graphics.fillRect(tx, ty, rampWidth, rampHeight);
			Game.graphics.drawImage(img, tx + rampWidth / 2, ty + rampHeight / 2, 3);
			// render either all submenu entries or a single description
			int step = (Game.font.metrics[0] & 0xff) + 1;
			if (Game.step < 3) {
				String s = GameFlow.wrapText(DataReader.getString(21 + Game.step), 166);
				Game.font.drawText(Game.graphics, s, 120, 286, 3);
			} else if (Game.step == 3) {
				for (int subCat = 0; subCat < 5; subCat++) {
					if (subCat == 1)
						Game.font.setPalette(2);
					else
						Game.font.setPalette(0);
					Game.font.drawString(Game.graphics, DataReader.getString(31 + subCat), 120, 117 + step * subCat, 17);
				}
			} else if (Game.step == 4) {
				for (int subCat = 0; subCat < 4; subCat++) {
					if (subCat == 1)
						Game.font.setPalette(2);
					else
						Game.font.setPalette(0);
					Game.font.drawString(Game.graphics, DataReader.getString(36 + subCat), 120, 117 + step * subCat, 17);
				}
				Game.font.setPalette(2);
				Game.font.drawString(Game.graphics, DataReader.getString(40), 120, 17 + Game.images[0].getHeight() + 4, 17);
				Game.font.setPalette(0);
			}
			// blink the link hint
			if (Game.offerUrls[Game.step] != null && Game.offerUrls[Game.step].length() > 6 && (Game.frameCount & 2) == 0) {
				int barY = Game.step >= 3 ? 240 : 160;
				String s = DataReader.getString(Game.step >= 3 ? 30 : 29);
				if (Game.step < 3)
					s = GameFlow.wrapText(s, 120);
				Game.font.measure(s);
				Game.graphics.setColor(0xFF0000);
				Game.graphics.fillRect(120 - Font.textWidth / 2 - 1, barY - Font.textHeight / 2 + 1, Font.textWidth + 2, Font.textHeight + 1);
				Game.font.drawText(Game.graphics, s, 120, barY, 3);
			}
			break;
		}
		case 23:
			// initialise settings menu
			Game.menuIndex = 0;
			Game.leftArrow.setAnimation(0);
			Game.rightArrow.setAnimation(1);
			GameRoutines.clearKeyStates();
			setScreen(24);
		case 24: {
			int moved = GameFlow.moveCursor(3);
			// Left and right keys change values here; a backward move without them saves and
			// leaves.
			if (moved <= 0 && Game.keys[3] >= 0 && Game.keys[4] >= 0) {
				if (moved < 0) {
					GameFlow.persistGame(true);
					setScreen(15);
				}
			} else
				switch (Game.menuIndex) {
				case 0: {
					int previous = Game.soundVolume;
					if (Game.keys[3] < 0)
						Game.soundVolume = 0;
					else
						Game.soundVolume = 2;
					GameFlow.updateMeter();
					// Sound is reconfigured only when the value actually changed.
					if (previous != Game.soundVolume)
						DataReader.setSoundEnabled(DataReader.soundData, true);
					break;
				}
				case 1:
					if (Game.keys[3] < 0 && Game.vibration)
						Game.vibration = !Game.vibration;
					else if ((Game.keys[4] < 0 || Game.keys[5] < 0 || Game.keys[14] < 0) && !Game.vibration) {
						Game.vibration = !Game.vibration;
						// A short vibration confirms the switch being turned on.
						GameRoutines.vibrate(400);
					}
					break;
				case 2:
					setScreen(19);
					break;
				}
			Game.graphics.setClip(0, 0, 240, 320);
			// render sky background
			drawSkyBackground(Game.graphics);
			// draw hints
			GameFlow.drawHints(true, true);
			// draw selection box
			GameFlow.drawSelectionBox(7, 175, 226, 90, 25, 9);
			// draw settings menu entries
			int height = (Game.font.metrics[0] & 0xff) + 1;
			for (int i = 0; i < 3; i++) {
				Game.font.setPalette(3);
				Game.font.drawString(Game.graphics, DataReader.getString(11 + i), 37, 184 + i * height, 20);
				// evaluate option values
				String s = null;
				switch (i) {
				case 0:
					s = "";
					s += (Game.soundVolume > 0 ? "< " : "");
					// Volume 2 selects string 19 and volume 0 string 20. The arrows show which way
					// the value can still move.
					s += DataReader.getString(20 - Game.soundVolume / 2);
					s += (Game.soundVolume == 0 ? " >" : "");
					break;
				case 1:
					s = "";
					s += (Game.vibration ? "< " : "");
					s += DataReader.getString(19 + (Game.vibration ? 0 : 1));
					s += (Game.vibration ? "" : " >");
					break;
				}
				if (s != null)
					Game.font.drawString(Game.graphics, s, 203, 184 + i * height, 24);
			}
			break;
		}
		case 25: {
			// prepare the scrolling text
			Game.font.setPalette(0);
			DataReader.loadTextPack("/6", 1);
			// number of lines needed to fill the content area
			int visibleLines = 264 / ((Game.font.metrics[0] & 0xff) + 1) + 2;
			// Enough lines to fill the 264-pixel content area plus two. Example: line height 13
			// gives 264 / 13 + 2 = 22.
			Game.menuIndex = 0;
			Game.storyLines = new Image[visibleLines];
			Game.step = 0;
			// particleY is borrowed as the y position of each credits line and released on exit.
			Game.particleY = new int[visibleLines];
			for (int i = 0; i < visibleLines; i++) {
				String s = DataReader.getString(0 + Game.step);
				if (Game.step == 3)
					s += " " + ((MIDlet) GloftDOGZ.instance).getAppProperty("MIDlet-Version");
				// Entries starting with a space become blank lines. Every entry must be non-empty,
				// since charAt(0) throws otherwise.
				if (s.charAt(0) != ' ')
					Game.storyLines[i] = GameFlow.renderTextImage(s);
				else
					Game.storyLines[i] = null;
				if (i == 0)
					Game.particleY[i] = 292;
				else
					Game.particleY[i] = Game.particleY[i - 1] + (Game.font.metrics[0] & 0xff) + 1;
				Game.step++;
			}
			GameRoutines.clearKeyStates();
			setScreen(26);
		}
		case 26:
			if (Game.keys[13] < 0) {
				// unload content
				DataReader.loadTextPack("/6", 0);
				Game.storyLines = null;
				Game.particleY = null;
				setScreen(15);
				break;
			}
			Game.graphics.setClip(0, 0, 240, 320);
			// render header and footer
			Game.graphics.setColor(0x3D3D4E);
			Game.graphics.fillRect(0, 0, 240, 28);
			Game.graphics.setColor(0x8282AE);
			Game.graphics.fillRect(0, 28, 240, 264);
			Game.graphics.setColor(0x3D3D4E);
			Game.graphics.fillRect(0, 292, 240, 28);
			// draw hints
			GameFlow.drawHints(true, false);
			// scroll the text
			Game.graphics.setClip(0, 28, 240, 264);
			for (int i = 0; i < Game.storyLines.length; i++) {
				if (Game.storyLines[i] != null)
					Game.graphics.drawImage(Game.storyLines[i], 120, Game.particleY[i], 17);
				// Moves 2 pixels per frame; a line is recycled once its bottom passes above the
				// content top at y 28.
				Game.particleY[i] -= 2;
				// reload text when a line leaves the screen
				int position = Game.particleY[i] + (Game.font.metrics[0] & 0xff) + 1;
				if (position < 28) {
					// The ring wraps, so the line before index 0 is the last one; the recycled
					// line goes just below the line placed before it.
					int previous = i == 0 ? Game.storyLines.length - 1 : i - 1;
					Game.particleY[i] = Game.particleY[previous] + (Game.font.metrics[0] & 0xff) + 1;
					String s = DataReader.getString(0 + Game.step);
					if (Game.step == 3)
						s += " " + ((MIDlet) GloftDOGZ.instance).getAppProperty("MIDlet-Version");
					if (s.charAt(0) != ' ')
						Game.storyLines[i] = GameFlow.renderTextImage(s);
					else
						Game.storyLines[i] = null;
					// Text entries 0..62 repeat forever, so at least 63 entries must exist.
					Game.step = Game.step == 62 ? 0 : Game.step + 1;
				}
			}
			break;
		case 27:
			// level selection
			Game.menuIndex = 0;
			GameRoutines.clearKeyStates();
			setScreen(28);
		case 28: {
			if (GameFlow.moveCursor(17) > 0) {
				Game.level = Game.menuIndex;
				setScreen(29);
			}
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.setColor(0x000000);
			Game.graphics.fillRect(0, 0, 240, 320);
			Game.font.setPalette(0);
			Game.font.drawString(Game.graphics, DataReader.getString(41), 120, 10, 17);
			int step = Game.font.metrics[0] & 0xff;
			for (int i = 0; i < 17; i++) {
				if (i == Game.menuIndex)
					Game.font.drawString(Game.graphics, ">", 62, 82 + i * step, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(42 + i), 76, 82 + i * step, 20);
			}
			break;
		}
		case 29:
		case 30:
		case 31:
			// Screen 31, and screen 30 when the previous level was not 15, go ahead at once.
			// Screen 29, and screen 30 after level 15, wait until sound channel 1 is idle and the
			// wait counter is 0, or sound is off.
			if (Game.screen != 29 && (Game.screen != 30 || Game.previousLevel != 15) || !DataReader.isChannelBusy(1, true) && (Game.waitCounter == 0 || Game.soundVolume == 0)) {
				if (Game.screen == 29) {
					GameScreen.releaseGameImages();
				} else if (Game.screen == 30) {
					GameScreen.releaseLevelResources();
					// update profile
					GameFlow.persistGame(true);
				} else if (Game.screen == 31) {
					GameFlow.releaseResources();
					Game.level = 4;
				}
				// some content remains in memory for loading screen
				if (Game.sheets[45] == null) {
					// The loading-screen assets are loaded only once; sheets[45] being non-null
					// means they are still resident from an earlier load.
					Font.buffer = new int[5120];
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
					Font.buffer = null;
					Game.font = Game.sheets[43];
					GameScreen.buildLookupTable(0, Game.font);
					DataReader.closePack();
					DataReader.loadTextPack("/6", 3);
					System.gc();
					Game.helperSprite = new Sprite(null, 0, 0, null);
				}
				Game.step = 0;
				Game.progress = 0;
				setScreen(32);
				break;
			}
			// wait for the current sound to finish
			if (Game.waitCounter == -1 && !DataReader.isChannelBusy(1, true)) {
				Game.waitCounter = 10;
				break;
			}
			if (Game.waitCounter > 0)
				Game.waitCounter--;
			break;
		case 32: { // loading screen
			// Step 0 paints the whole static loading screen once, then frees the sheets and font
			// that drew it. Later steps only add progress segments.
			if (Game.step == 0) {
				Game.graphics.setClip(0, 0, 240, 320);
				Game.graphics.setColor(0x004582);
				Game.graphics.fillRect(0, 0, 240, 50);
				for (int i = 0; i < 16; i++) {
					Game.graphics.setColor(GameRoutines.blendColors(0x43B2FF, 0xA2D9FF, i * 256 / 16));
					Game.graphics.fillRect(0, 50 + i * 238 / 16, 240, 15);
				}
				Game.graphics.setColor(0x004582);
				Game.graphics.fillRect(0, 288, 240, 32);
				Game.loadingTitle = DataReader.getString(0);
				Game.font.setPalette(5);
				Game.font.drawString(Game.graphics, Game.loadingTitle, 4, 304, 6);
				GameFlow.drawPanel(7, 72, 169, 168, 0xFFFFFF, false);
				// pick the tip text
				int tip;
				if (Game.level == 14)
					tip = 1;
				else if (Game.level == 15)
					tip = 2;
				else
					tip = DataReader.random(3, 11);
				Game.loadingTip = DataReader.getString(tip);
				Game.loadingTip = GameFlow.expandPipes(Game.loadingTip);
				Game.loadingTip = GameFlow.wrapText(Game.loadingTip, 163);
				Game.font.setPalette(1);
				Game.font.drawString(Game.graphics, Game.loadingTip, 91, 156, 3);
				// display white triangle
				Game.graphics.setColor(0xFFFFFF);
				Game.graphics.fillTriangle(176, 182, 191, 187, 176, 170);
				Game.graphics.setColor(0x505068);
				Game.graphics.drawLine(177, 182, 191, 187);
				Game.graphics.drawLine(177, 170, 191, 187);
				GameScreen.drawSpriteFrame(45, 0, 0, 239, 319);
				Game.sheets[45] = null;
				Game.sheets[11] = null;
				Game.sheets[43] = null;
				Game.font = null;
				DataReader.releaseStrings();
				System.gc();
			}
			// After a full redraw every segment has to be painted again, so the count of drawn
			// segments restarts at 0.
			if (Game.fullRedraw)
				Game.progress = 0;
			// run initialization stage
			GameScreen.runLoadingStage(Game.step++);
			// fill progress bar based on run stages
			int filled = Game.step * 19 / 23;
			// 23 stages map onto 19 segments. Example: after step 12, 12 * 19 / 23 = 9 segments.
			// At step 23 all 19 are drawn.
			if (filled - Game.progress > 0) {
				while (Game.progress < filled) {
					// Two segments share each 33-pixel cell and alternate frames 0 and 1, so
					// segment 5 is frame 1 at x = 19 + 2 * 33 = 85.
					int x = 19 + Game.progress / 2 * 33;
					GameScreen.drawSpriteFrame(46, 0 + (Game.progress & 1), 0, x, 18);
					Game.progress++;
				}
			}
			if (Game.step == 23) {
				Game.sheets[46] = null;
				setScreen(33);
				if (Game.music >= 0) {
					// Music 7 uses song index 1, others 2; music 2 and 11 are not started here.
					int songIdx = 2;
					if (Game.music == 7)
						songIdx = 1;
					if (Game.music != 2 && Game.music != 11)
						DataReader.playSound(0, Game.music, songIdx, 100, 0);
				}
				switch (Game.level) {
				case 1:
				case 4:
					if (Game.cutscene == -1)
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
				// Levels 0..10 each start their own script, numbered 14 + level.
				if (Game.level <= 10)
					GameRoutines.runScript(14 + Game.level, 0);
				GameRoutines.startMode();
				Game.loadingTip = null;
				Game.loadingTitle = null;
			}
			break;
		}
		case 33:
		case 34:
		case 35:
		case 36:
			if (Game.cooldown > 0)
				Game.cooldown--;
			if (Game.keys[14] < 0)
				GameFlow.changeScreen(Game.screen == 33 || Game.screen == 34);
			if (Game.screen == 33 && (Game.dialogId < 0 || Game.dialogChoice != -1)) {
				// Updates run normally unless key 13 or 11 is negative while a dialog is queued;
				// that combination skips the dialog instead, except in modes 15 and 16, level 14,
				// or during a transition.
				if (Game.keys[13] >= 0 && Game.keys[11] >= 0 || Game.mode == 15 || Game.mode == 16 || Game.level == 14 || Game.dialogQueue == null || Game.transitionLock) {
					switch (Game.mode) {
					case 0:
						if (Game.layerFlags[0] == 0 && Game.level != 9)
							GameScreen.processPlayerTurn();
						break;
					case 1:
						if (Game.layerFlags[0] == 0)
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
						GameFlow.updatePlayerMovement();
						break;
					case 6:
						GameFlow.updateChaseAi();
						break;
					case 7:
						GameFlow.updateSlide();
						break;
					case 8:
						GameScreen.updateCombat();
						break;
					case 9:
						GameFlow.updateSpawns();
						break;
					case 10:
						GameFlow.updateGate();
						break;
					case 11:
						GameFlow.updateSlider2();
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
						GameRoutines.updateIntroState();
						break;
					default:
						break;
					}
				} else {
					// skip the current dialog
					GameFlow.clearDialogState();
					// Skipping a dialog toggles between modes 0 and 1 and sets the matching player
					// state.
					if (Game.mode == 0) {
						setMode(1);
						Game.player.state = 0;
						GameRoutines.runScript(2, 0);
					} else if (Game.mode == 1) {
						setMode(0);
						Game.player.state = 1;
						Game.dirtyFlags |= 8 + 2 + 1;
					}
				}
			} else if (Game.screen != 33 && Game.mode == 1)
				Game.dirtyFlags |= 8 + 2 + 1;
			if (Game.screen == 33)
				updateFade();
			// Dog logic and triggers run only in play, with layer 0 clear and layer 5 set, outside
			// a cutscene.
			if (Game.layerFlags[0] == 0 && Game.layerFlags[5] != 0 && Game.screen == 33 && Game.cutscene <= 0) {
				DogLogic.update();
				GameRoutines.updateTriggers();
				GameFlow.checkTouchInteraction();
			}
			updateScene();
			if (Game.mode != 15) {
				Game.graphics.setClip(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
				updateSprites();
			}
			if (Game.layerFlags[1] != 0 && Game.layerFlags[0] == 0)
				updateDecor();
			if (Game.layerFlags[0] == 0 && Game.layerFlags[4] != 0)
				updateWorld();
			if (Game.layerFlags[0] == 0)
				drawOverlay();
			if (Game.cursorSprite.animation != -1 && !Game.cursorDrawn) {
				Game.graphics.setClip(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
				if (Game.cursorAnchor != null) {
					Game.cursorSprite.x = Game.cursorAnchor.x;
					Game.cursorSprite.y = Game.cursorAnchor.y;
				} else {
					Game.cursorSprite.x = Game.cursorX << 8;
					Game.cursorSprite.y = Game.cursorY << 8;
				}
				if (Game.cursorRaw)
					Game.cursorSprite.draw(Game.graphics);
				else
					Game.cursorSprite.paint(Game.graphics);
				Game.cursorSprite.nextFrame();
				Game.graphics.setClip(0, 0, 240, 320);
			}
			Game.cursorDrawn = false;
			if (Game.bannerSprite != null && Game.mode != 15 && Game.bannerSprite.animation != -1) {
				if (Game.level == 14)
					Game.bannerSprite.y = 71680;
				else
					Game.bannerSprite.y = 81920;
				Game.bannerSprite.draw(Game.graphics);
				Game.bannerSprite.nextFrame();
			}
			GameRoutines.drawHud();
			if (Game.mode == 17)
				drawHuntCounter();
			GameScreen.drawHud();
			GameFlow.drawIndicators();
			if (Game.level == 3)
				drawStatusBars();
			if (Game.level == 9)
				GameScreen.drawClock(false);
			GameRoutines.drawResultScreen();
			GameFlow.drawCamera(1, Game.dangerX, Game.dangerY, false);
			GameFlow.updateClock();
			GameRoutines.drawClock();
			GameFlow.updateMenu();
			if (Game.screen == 33) {
				// The fade delay runs out before fadeStep begins to fall, so a fade-in waits 12
				// frames.
				if (Game.fadeDelay >= 0)
					Game.fadeDelay--;
				else if (Game.fadeStep >= 0)
					Game.fadeStep--;
				if (Game.storyStage >= 9 && !Game.transitionLock)
					Game.waitCounter++;
			}
			if (Game.levelChangePending) {
				// A different next level always reloads through screen 30. The same level reloads
				// only when layer 0 is clear and it is not level 9; otherwise the level is reset
				// in place.
				if (Game.layerFlags[0] == 0 && Game.level != 9 || Game.level != Game.nextLevel) {
					Game.previousLevel = Game.level;
					// start transition to new level
					Game.level = Game.nextLevel;
					setScreen(30);
				} else {
					GameScreen.resetLevelState();
					Game.levelChangePending = false;
					if ((Game.level != 13 || Game.scriptId == -1) && (Game.level != 9 || Game.timer <= 0L)) {
						DataReader.playSound(0, 7, 1, 100, 0);
						GameRoutines.startMode();
					}
				}
			}
			DataReader.updateSound();
			break;
		case 37: // stat editor
			if (Game.debugMode) {
				if (Game.keys[14] < 0) {
					setScreen(35);
					Game.menuIndex = 2;
					Game.dirtyFlags = 127;
					GameScreen.drawHud();
				}
				// move attribute selector
				else if (Game.keys[1] < 0)
					Game.menuIndex = Game.menuIndex == 0 ? 10 : Game.menuIndex - 1;
				else if (Game.keys[2] < 0)
					Game.menuIndex = Game.menuIndex == 10 ? 0 : Game.menuIndex + 1;
				else if (Game.keys[3] > 0) {
					// Stats stay within 0..10000 in steps of 100; menuIndex wraps over the 11
					// stats.
					Actor.stats[Game.menuIndex] -= 100;
					if (Actor.stats[Game.menuIndex] < 0)
						Actor.stats[Game.menuIndex] = 0;
					DogLogic.updateStatLevel(Game.menuIndex);
				} else if (Game.keys[4] > 0) {
					Actor.stats[Game.menuIndex] += 100;
					if (Actor.stats[Game.menuIndex] > 10000)
						Actor.stats[Game.menuIndex] = 10000;
					DogLogic.updateStatLevel(Game.menuIndex);
				}
				if (Game.screen == 37)
					DogLogic.drawStatusScreen();
			}
			break;
		case 40:
			GameScreen.releaseLevelResources();
			GameFlow.persistGame(true);
			// clear screen
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.setColor(0x505068);
			Game.graphics.fillRect(0, 0, 240, 320);
			Game.step = 0;
			setScreen(41);
		case 41:
			GameFlow.runStage(Game.step++);
			GameRoutines.drawHealthBar(120, 240, Game.step, 9);
			if (Game.step == 9)
				setScreen(42);
			break;
		case 42:
		case 44:
		case 45:
		case 46: {
			// Screens 45 and 46 draw the page stored in subScreen.
			int subGame = Game.screen;
			if (subGame == 46 || subGame == 45)
				subGame = Game.subScreen;
			Game.graphics.setClip(0, 22, 240, 320);
			// render playground
			Game.graphics.setColor(0x1B8E9F);
			Game.graphics.fillRect(0, 22, 240, 320);
			Game.graphics.setColor(0x37B1C3);
			for (int i = 0; i < 240; i += 16)
				Game.graphics.drawLine(i, 22, i, 320);
			for (int i = 31; i < 320; i += 16)
				Game.graphics.drawLine(0, i, 240, i);
			Game.graphics.setColor(0x187381);
			for (int i = 15; i < 240; i += 16)
				Game.graphics.drawLine(i, 22, i, 320);
			for (int i = 30; i < 320; i += 16)
				Game.graphics.drawLine(0, i, 240, i);
			if (Game.bannerSprite.isFinished()) {
				int animation = DataReader.random(1, 3);
				Game.bannerSprite.setAnimation(animation);
			}
			Game.bannerSprite.y = 71680;
			Game.bannerSprite.draw(Game.graphics);
			Game.bannerSprite.nextFrame();
			Game.graphics.setColor(0x505068);
			Game.graphics.fillRect(0, 277, 240, 43);
			Game.helperSprite.palette = 14;
			GameScreen.drawSpriteFrame(5, 4, 0, 239, 319);
			Game.helperSprite.palette = 0;
			GameFlow.drawPanel(7, 28, 228, 74, 0xFFFFFF, false);
			// draw white triangle
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.fillTriangle(146, 102, 160, 102, 160, 117);
			Game.graphics.setColor(0x505068);
			Game.graphics.drawLine(146, 102, 160, 117);
			Game.graphics.drawLine(160, 102, 160, 117);
			if (subGame == 42) {
				Game.font.setPalette(1);
				Game.font.drawString(Game.graphics, DataReader.getString(13), 22, 37, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(14), 36, 59, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(15), 36, 76, 20);
				Game.font.drawString(Game.graphics, ">", 22, 59 + Game.homeChoice * 17, 20);
			} else if (subGame == 44) {
				GameFlow.drawPanel(7, 110, 125, 164, 0xA3DCF1, false);
				Game.font.setPalette(1);
				Game.font.drawString(Game.graphics, DataReader.getString(16), 18, 114, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(17), 18, 144, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(18), 18, 175, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(19), 18, 205, 20);
				Game.font.drawString(Game.graphics, DataReader.getString(20), 18, 235, 20);
				// Stats run 0..10000, so / 100 gives the 0..100 the bar takes.
				GameFlow.drawProgressBar(15, 130, Actor.stats[5] / 100);
				GameFlow.drawProgressBar(15, 160, Actor.stats[7] / 100);
				GameFlow.drawProgressBar(15, 191, Actor.stats[10] / 100);
				GameFlow.drawProgressBar(15, 221, Actor.stats[8] / 100);
				GameFlow.drawProgressBar(15, 251, Actor.stats[4] / 100);
				String s = "";
				if (Game.step == 0) {
					s = GameFlow.wrapText(GameFlow.expandPipes(DataReader.getString(21)), 218);
				} else if (Game.step == 1) {
					// String groups are 6 apart, so statLevels + 3 must stay within 0..5.
					s = GameFlow.expandPipes(DataReader.getString(23 + Actor.statLevels[5] + 3));
				} else if (Game.step == 2) {
					// A low stat is raised by 3000 on this page.
					if (Actor.statLevels[5] < -1)
						DogLogic.adjustStat(5, 3000);
					s = GameFlow.expandPipes(DataReader.getString(29 + Actor.statLevels[7] + 3));
				} else if (Game.step == 3) {
					if (Actor.statLevels[7] < -1)
						DogLogic.adjustStat(7, 3000);
					s = GameFlow.expandPipes(DataReader.getString(35 + Actor.statLevels[4] + 3) + DataReader.getString(41 + Actor.statLevels[8] + 3) + DataReader.getString(47 + Actor.statLevels[10] + 3));
				} else if (Game.step == 4) {
					s = GameFlow.expandPipes(DataReader.getString(22));
				}
				String wrapped = GameFlow.wrapText(s, 218);
				Game.font.drawString(Game.graphics, wrapped, 120, 63, 3);
			}
			if (Game.keys[14] < 0)
				GameFlow.changeScreen(Game.screen == 44 || Game.screen == 42);
			if (Game.screen == 44 || Game.screen == 42) {
				if (Game.keys[5] < 0) {
					// Pages 0..4, then on to screen 31.
					if (Game.screen == 44) {
						if (Game.step < 4)
							Game.step++;
						else {
							Game.step = 0;
							setScreen(31);
						}
					} else if (Game.homeChoice == 0) {
						Game.step = 0;
						DataReader.playSound(0, 12, 1, 100, 0);
						setScreen(43);
					} else {
						Game.step = 0;
						setScreen(31);
					}
				}
				if (Game.screen == 42 && (Game.keys[1] < 0 || Game.keys[2] < 0)) {
					// update selector
					if (Game.homeChoice == 0)
						Game.homeChoice = 1;
					else
						Game.homeChoice = 0;
				}
			}
			GameScreen.drawHud();
			GameRoutines.drawClock();
			GameFlow.updateMenu();
			break;
		}
		case 43:
			// Frames 0..5 close the sides 16 pixels per step; 6..12 draw the next part; 13..17
			// draw nothing; from 18 on the switch picks each frame.
			if (Game.step < 6) {
				Game.graphics.setColor(0x3D3D4E);
				Game.graphics.fillRect(0, 22, Game.step * 16, 320);
				Game.graphics.fillRect(240 - Game.step * 16, 22, 240, 320);
			} else if (Game.step < 13) {
				Game.graphics.setColor(0x3D3D4E);
				Game.graphics.fillRect(0, 22, 240, 320);
				Game.graphics.setColor(0x2D5260);
				int offY = (Game.step - 6) * 16;
				Game.graphics.fillRect(78, 22, 81, offY);
				Game.graphics.drawLine(76, 22, 76, 22 + offY);
				Game.graphics.drawLine(160, 22, 160, 22 + offY);
				Game.graphics.fillRect(78, 281 - offY, 81, offY);
				Game.graphics.drawLine(76, 281, 76, 281 - offY);
				Game.graphics.drawLine(160, 281, 160, 281 - offY);
				Game.graphics.setColor(0x3D3D4E);
				Game.graphics.fillRect(66, 105, 110, 94);
				Game.graphics.fillTriangle(78, 105, 121, 88, 159, 105);
			} else if (Game.step > 17) {
				switch (Game.step) {
				case 18:
				case 20:
				case 22:
				case 90:
				case 92:
					Game.graphics.drawImage(Game.images[3], 66, 88, 20);
					Game.helperSprite.palette = Game.dogPalette;
					GameScreen.drawSpriteFrame(2, 15, 0, 122, 179);
					Game.helperSprite.palette = 0;
					Game.graphics.setColor(0x3D3D4E);
					Game.graphics.drawLine(92, 229, 92, 269);
					Game.graphics.drawLine(93, 270, 145, 270);
					Game.graphics.drawLine(93, 228, 145, 228);
					Game.graphics.drawLine(146, 229, 146, 269);
					break;
				case 19:
				case 21:
				case 89:
				case 91:
				case 93:
					Game.graphics.setColor(0x3D3D4E);
					Game.graphics.fillRect(66, 105, 110, 94);
					Game.graphics.fillTriangle(78, 105, 121, 88, 159, 105);
					break;
				case 35:
					break;
				case 100:
					setScreen(44);
					// -1 so the increment below leaves step at 0 on screen 44.
					Game.step = -1;
					break;
				default:
					Game.graphics.setColor(0x2D5260);
					Game.graphics.fillRect(94, 230, 50, 38);
					Game.graphics.setColor(0x56E180);
					Game.graphics.drawLine(94, 250, 144, 250);
					Game.graphics.setClip(94, 230, 50, 38);
					Game.graphics.drawImage(Game.images[4], 78 + Game.step % 20 * 8, 235, 20);
					break;
				}
			}
			Game.step++;
			GameScreen.drawHud();
			GameRoutines.drawClock();
			if (Game.keys[5] < 0) {
				Game.step = 0;
				setScreen(44);
			}
			break;
		case 48:
			Game.menuIndex = 0;
			GameRoutines.clearKeyStates();
			Game.waitCounter = 30;
			setScreen(49);
		case 49: {
			int height = (Game.font.metrics[0] & 0xff) + 1;
			GameFlow.drawSelectionBox(7, 135, 230, 72, 25, 9 + height);
			Game.font.drawString(Game.graphics, DataReader.getString(59), 122, 144 + height, 17);
			Game.waitCounter--;
			// Leaves on a negative keys[5] or after 30 frames.
			if (Game.keys[5] >= 0 && Game.waitCounter != 0)
				break;
			Game.menuIndex = 2;
			setScreen(16);
			break;
		}
		case 50:
			GameScreen.releaseLevelResources();
			GameFlow.persistGame(true);
			setScreen(-1);
			break;
		default:
			break;
		}
		Game.busy = false;
	}

	static final void setMode(int mode) {
		Game.mode = mode;
		// Every mode switch restarts the mode timer at 100.
		Game.modeTimer = 100;
		if (Game.mode == 0 && Game.player != null) {
			Game.player.state = 1;
		} else if (Game.mode == 1) {
			Game.itemSprite.setAnimation(16);
		}
	}

	// returns the pressed direction, or -1 if none
	static final int getKeyDirection() {
		int dir = -1;
		// Keys 1..4 map to directions 0..3; the first held key wins.
		if (Game.keys[1] > 0)
			dir = 0;
		else if (Game.keys[2] > 0)
			dir = 1;
		else if (Game.keys[3] > 0)
			dir = 2;
		else if (Game.keys[4] > 0)
			dir = 3;
		return dir;
	}

	static final void beginTransition() {
		// start transition and disable local updates
		Game.fadeStep = 4;
		Game.fadeDirection = 0;
		Game.huntCounterVisible = false;
		Game.transitionLock = true;
		// Shifts the map dog by 240 pixels (61440 = 240 << 8) when it is within that distance of
		// either end of the map.
		if (Game.sceneType == 11 || Game.sceneType == 12) {
			int limit = Game.mapLengths[Game.mapAxis];
			if (Game.dogOnMap.x < 61440)
				Game.dogOnMap.x += 61440;
			else if (Game.dogOnMap.x > (limit - 240) << 8)
				Game.dogOnMap.x -= 61440;
		}
	}

	static final void beginFadeIn() {
		Game.fadeStep = 4;
		Game.fadeDelay = 12;
		Game.fadeDirection = 1;
		Game.huntCounterVisible = true;
	}

	static final void updateFade() {
		// resize the map view while fading
		if (Game.fadeStep >= 0 && Game.fadeDelay < 0) {
			// v runs 0..4. Direction 0 opens the map view as fadeStep counts down; direction 1
			// closes it. Example: v 2 gives height 36 at y 148 - 18 = 130.
			int v = Game.fadeDirection == 0 ? 4 - Game.fadeStep : Game.fadeStep;
			if (Game.level == 16) {
				Game.mapViewWidth = 240;
				Game.mapViewHeight = 96 * v / 4;
				Game.mapViewX = 0;
				Game.mapViewY = 118 - Game.mapViewHeight / 2;
			} else {
				Game.mapViewWidth = 240;
				Game.mapViewHeight = 72 * v / 4;
				Game.mapViewX = 0;
				Game.mapViewY = 148 - Game.mapViewHeight / 2;
			}
			// Runs once, at the final step of a closing fade. Updates unlock, and slots without
			// flags are cleared.
			if (Game.fadeDirection == 1 && v == 0) {
				// unlock local updates
				if (Game.transitionLock) {
					Game.transitionLock = false;
					Game.dog.setAnimation(4);
				}
				for (int i = 0; i < 16; i++)
					if (Game.slotFlags[i] == 0)
						Game.slotTypes[i] = 0;
			}
			// Pain 24 is the full pain bar (see drawStatusBars); reaching it on level 3 sends the
			// game to level 0 after the fade.
			if (Game.fadeDirection == 1 && Game.level == 3 && Game.pain == 24 && v == 0) {
				// initiate level switch
				Game.levelChangePending = true;
				Game.nextLevel = 0;
			}
		}
	}

	public static final void drawSkyBackground(Graphics g) {
		Game.graphics.setClip(0, 0, 240, 320);
		Game.graphics.setColor(0x004582);
		Game.graphics.fillRect(0, 0, 240, 64);
		// paint sky gradient
		int r = 41216, g2 = 55552;
		// Rows 64..287 fade from (161, 217, 255) to about (68, 179, 255): r starts at 161 << 8 and
		// loses 106 per row, g starts at 217 << 8 and loses 43.
		for (int i = 64; i < 288; i++) {
			Game.graphics.setColor(r >> 8, g2 >> 8, 255);
			Game.graphics.fillRect(0, i, 240, 1);
			r -= 106;
			g2 -= 43;
		}
		Game.graphics.drawImage(Game.images[1], 20, 0, 20);
		if (Game.cloudSprite.isFinished())
			Game.cloudSprite.setAnimation(DataReader.random(2, 17));
		Game.cloudSprite.draw(Game.graphics);
		Game.cloudSprite.nextFrame();
		if (Game.birdSprite.isFinished())
			Game.birdSprite.setAnimation(DataReader.random(0, 2) == 0 ? 20 : 22);
		Game.birdSprite.draw(Game.graphics);
		Game.birdSprite.nextFrame();
		Game.graphics.setColor(0x004582);
		Game.graphics.fillRect(0, 288, 240, 32);
		Game.graphics.drawImage(Game.images[2], 120, 318, 33);
	}

	static final void drawOverlay() throws Exception {
		if (Game.overlayActor == null)
			return;
		if (Game.screen == 33)
			Game.overlayActor.update();
		Game.graphics.setClip(0, 22, 240, 255);
		if (Game.itemSprite.animation != -1 && Game.itemSprite.animation < 16) {
			// The item box is drawn before the overlay actor so the actor appears on top of it.
			GameScreen.drawFramedBox(0, 196, 190, 38, 38, 0xFFFFFF);
			GameScreen.drawSpriteFrame(11, 12, 0, 203, 195);
		}
		Game.overlayActor.drawOnMap(0, 0, 0, 0);
		// draw registered item
		if (Game.itemSprite.animation != -1 && Game.itemSprite.animation < 16) {
			Game.cursorRaw = false;
			Game.itemSprite.x = Game.cursorX << 8;
			Game.itemSprite.y = Game.cursorY << 8;
			Game.itemSprite.paint(Game.graphics);
			Game.itemSprite.nextFrame();
		}
	}

	static final void updateWorld() throws Exception {
		if (Game.screen == 33 && Game.cutscene <= 0) {
			if (!Game.transitionLock) {
				// Dog directions 0 and 1 use map axis 1, directions 2 and 3 use axis 0; the switch
				// is made only outside transitions.
				if ((Game.dog.direction == 0 || Game.dog.direction == 1) && Game.mapAxis != 1)
					focusCamera(1);
				else if ((Game.dog.direction == 2 || Game.dog.direction == 3) && Game.mapAxis != 0)
					focusCamera(0);
			}
			if (Game.dogOnMap != null)
				Game.dogOnMap.update();
			if (Game.companionOnMap != null)
				Game.companionOnMap.update();
			if (Game.visitorOnMap != null)
				Game.visitorOnMap.update();
			if (Game.rivalOnMap != null)
				Game.rivalOnMap.update();
			if (Game.petOnMap != null)
				Game.petOnMap.update();
			if (Game.playerOnMap != null)
				Game.playerOnMap.update();
			if (Game.ballOnMap != null)
				Game.ballOnMap.update();
			if (Game.propOnMap != null)
				Game.propOnMap.update();
			GameRoutines.updateSprites(0);
			int tx;
			// A pending snap holds the camera in place for this one frame, then clears.
			if (Game.mapSnap != -1) {
				tx = Game.mapCameraX;
				Game.mapSnap = -1;
			} else
				tx = Game.mapFollow.x + Game.mapFollowOffsetX;
			int dx = tx - Game.mapCameraX;
			// Eases one third of the gap per frame. Gaps of 1 or less are applied whole so the
			// camera settles exactly.
			if (Math.abs(dx) > 1)
				dx /= 3;
			Game.mapCameraX += dx;
			Game.mapCameraX += Game.shakeX << 8;
			// Map scroll is the camera scaled by 178/256. Line 1882 scales back by 367/256
			// (product about 0.997), so a clamp on scroll also bounds the camera.
			Game.mapScrollX = Game.mapCameraX * 178 >> 8;
			// clamp scroll position
			if (Game.mapScrollX < Game.mapScrollMin)
				Game.mapScrollX = Game.mapScrollMin;
			else if (Game.mapScrollX > Game.mapScrollMax)
				Game.mapScrollX = Game.mapScrollMax;
			Game.mapCameraX = Game.mapScrollX * 367 >> 8;
			if (Game.shakeTime >= 0) {
				Game.shakeTime--;
				if (Game.shakeTime < 0) {
					Game.shakeX = 0;
					Game.shakeY = 0;
					Game.shakeAxes = 0;
				} else {
					// Each axis in the shake mask flips between -1 and +1 every frame until
					// shakeTime runs out.
					if ((Game.shakeAxes & 1) != 0)
						Game.shakeX = Game.shakeX < 0 ? 1 : -1;
					if ((Game.shakeAxes & 2) != 0)
						Game.shakeY = Game.shakeY < 0 ? 1 : -1;
				}
			}
			if (Game.cloudTimer >= 0) {
				Game.cloudTimer--;
				if (Game.cloudTimer < 0 && Game.mode == 15) {
					Actor.spawnDelay = 0;
					// close text box
					Game.textBoxId = -1;
					Game.textBoxLine = 0;
					// When the cloud timer ends in mode 15, a pending reward starts a 6-frame
					// blink; otherwise the grey timer and heart animation start.
					if (Game.pendingReward != -1) {
						Game.blinkTimer = 6;
					} else {
						Game.greyTimer = 30;
						Game.heartSprite.setAnimation(1);
						GameRoutines.runScript(46, 0);
					}
				}
			}
			if (Game.blinkTimer >= 0)
				Game.blinkTimer--;
		}
		drawMap();
	}

	static final void setFollowTarget(Actor target, int offX, int offY) {
		Game.mapFollow = target;
		Game.mapFollowOffsetX = offX << 8;
		Game.mapFollowOffsetY = offY << 8;
	}

	static final void setShake(int shake, int length) {
		Game.shakeAxes = shake;
		Game.shakeTime = length;
		if ((Game.shakeAxes & 1) != 0)
			Game.shakeX = -1;
		if ((Game.shakeAxes & 2) != 0)
			Game.shakeY = -1;
	}

	static final void drawMap() throws Exception {
		if (Game.cutscene > 0)
			return;
		// With a zero-sized view nothing is drawn, but the map actors still step their frames so
		// their animation stays in step.
		if (Game.mapViewWidth == 0 || Game.mapViewHeight == 0) {
			if (Game.companionOnMap != null)
				Game.companionOnMap.skipFrame();
			if (Game.visitorOnMap != null)
				Game.visitorOnMap.skipFrame();
			if (Game.rivalOnMap != null)
				Game.rivalOnMap.skipFrame();
			if (Game.dogOnMap != null)
				Game.dogOnMap.skipFrame();
			if (Game.playerOnMap != null)
				Game.playerOnMap.skipFrame();
			return;
		}
		Game.cursorSprite.animation = -1;
		int cameraX = (Game.mapScrollX >> 8) - (Game.mapViewWidth >> 1);
		int cameraY = (Game.mapScrollY >> 8) - (Game.mapViewHeight >> 1);
		int viewBx = cameraX + Game.mapViewWidth * 16 / 22;
		short[] blockX = Game.blockX[Game.mapAxis];
		short[] blockY = Game.blockY[Game.mapAxis];
		short[] blockWidth = Game.blockWidth[Game.mapAxis];
		short[] blockHeight = Game.blockHeight[Game.mapAxis];
		int[] blockColors = Game.blockColors[Game.mapAxis];
		int[] segmentIndices = Game.segmentStarts[Game.mapAxis];
		int highFrontier = Game.blockCounts[Game.mapAxis];
		// pick the visible block range
		if (segmentIndices[0] == highFrontier) {
			Game.firstBlock = highFrontier;
			Game.lastBlock = highFrontier;
		} else {
			// segmentStarts holds the first block of each bucket; lastBlock is exclusive. The left
			// edge uses 176-pixel buckets, the right edge 128-pixel buckets plus one.
			int indexA = (cameraX < 0 ? 0 : cameraX) / 176;
			int indexB = (viewBx < 0 ? 0 : viewBx) / 128 + 1;
			Game.firstBlock = segmentIndices[indexA];
			if (indexB < segmentIndices.length)
				Game.lastBlock = segmentIndices[indexB];
			else
				Game.lastBlock = highFrontier;
		}
		Game.graphics.setClip(Game.mapViewX, Game.mapViewY, Game.mapViewWidth, Game.mapViewHeight);
		// The map is blanked white while the cloud timer runs, and on odd frames while the blink
		// timer runs.
		if (Game.cloudTimer < 0 && (Game.blinkTimer < 0 || (Game.blinkTimer & 1) == 0)) {
			int y = Game.groundY[Game.mapAxis] - cameraY;
			// blocks that are always drawn
			for (int i = 0; i < segmentIndices[0]; i++) {
				// Blocks before segmentStarts[0] are drawn every frame and are culled only
				// vertically.
				int sy = blockY[i] + y;
				short h = blockHeight[i];
				if (sy + h >= 0 && sy <= Game.mapViewHeight) {
					int sx = blockX[i] - cameraX;
					short w = blockWidth[i];
					Game.graphics.setColor(blockColors[i]);
					Game.graphics.fillRect(Game.mapViewX + sx, Game.mapViewY + sy, w, h);
				}
			}
			// blocks of the visible range
			for (int i = Game.firstBlock; i < Game.lastBlock; i++) {
				int sy = blockY[i] + y;
				short h = blockHeight[i];
				if (sy + h >= 0 && sy <= Game.mapViewHeight) {
					int sx = blockX[i] - cameraX;
					short w = blockWidth[i];
					if (sx + w >= 0 && sx <= Game.mapViewWidth) {
						Game.graphics.setColor(blockColors[i]);
						Game.graphics.fillRect(Game.mapViewX + sx, Game.mapViewY + sy, w, h);
					}
				}
			}
			// draw horizon line
			if (Game.level != 16) {
				Game.graphics.setColor(Game.soilColors[Game.mapAxis]);
				Game.graphics.drawLine(Game.mapViewX, Game.mapViewY + y, Game.mapViewX + Game.mapViewWidth, Game.mapViewY + y);
			}
			drawGrassLines();
		} else {
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.fillRect(Game.mapViewX, Game.mapViewY, Game.mapViewWidth, Game.mapViewHeight);
			// level cloud transition
			if (Game.cloudTimer >= 0)
				GameRoutines.drawOverlayFrame();
		}
		// Map-space origin for actors: the view half-size is scaled by 16/22 to convert screen
		// pixels back into map units.
		int startX = (Game.mapCameraX >> 8) - (Game.mapViewWidth >> 1) * 16 / 22;
		int startY = (Game.mapCameraY >> 8) - (Game.mapViewHeight >> 1) * 16 / 22;
		int offX = Game.mapViewX * 16 / 22;
		int offY = Game.mapViewY * 16 / 22;
		if (Game.mode == 7)
			GameFlow.drawArrow(offX, offY, startX, startY);
		if (Game.companionOnMap != null)
			Game.companionOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.visitorOnMap != null)
			Game.visitorOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.rivalOnMap != null)
			Game.rivalOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.petOnMap != null)
			Game.petOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.playerOnMap != null)
			Game.playerOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.dogOnMap != null)
			Game.dogOnMap.drawOnMap(offX, offY, startX, startY);
		GameScreen.drawSpritesOfType(false, 0, offX, offY, startX, startY);
		if (Game.ballOnMap != null)
			Game.ballOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.propOnMap != null)
			Game.propOnMap.drawOnMap(offX, offY, startX, startY);
		if (Game.mode != 15) {
			Game.graphics.setClip(0, 0, 240, 320);
			if (Game.level == 16)
				Game.graphics.setColor(0xFFFFFF);
			else
				Game.graphics.setColor(0x505068);
			Game.graphics.drawLine(Game.mapViewX, Game.mapViewY - 1, Game.mapViewX + Game.mapViewWidth, Game.mapViewY - 1);
			Game.graphics.drawLine(Game.mapViewX, Game.mapViewY + Game.mapViewHeight, Game.mapViewX + Game.mapViewWidth, Game.mapViewY + Game.mapViewHeight);
			if (Game.level != 16)
				Game.graphics.drawLine(Game.mapViewX, Game.mapViewY + Game.mapViewHeight + 1, Game.mapViewX + Game.mapViewWidth, Game.mapViewY + Game.mapViewHeight + 1);
		} else {
			Game.graphics.setClip(0, 0, 240, 320);
			Game.graphics.setColor(0xFFFFFF);
			Game.graphics.drawLine(Game.mapViewX, Game.mapViewY + Game.mapViewHeight, Game.mapViewX + Game.mapViewWidth, Game.mapViewY + Game.mapViewHeight);
		}
		if (Game.mode == 7)
			GameFlow.updateTrailHead();
	}

	static final void drawGrassLines() throws Exception {
		if (Game.level == 16)
			return;
		int cameraX = (Game.mapScrollX >> 8) - (Game.mapViewWidth >> 1) * 16 / 22;
		int cameraY = (Game.mapScrollY >> 8) - (Game.mapViewHeight >> 1) * 16 / 22;
		int startX = Game.vanishX;
		int startY = Game.vanishY - cameraY;
		byte startGroundY = Game.groundY[Game.mapAxis];
		byte rampLength = Game.rampLengths[Game.mapAxis];
		byte circumferenceLength = Game.rampCounts[Game.mapAxis];
		int[] soilXPoints = Game.soilOffsets[Game.mapAxis];
		int soilColor = Game.soilColors[Game.mapAxis];
		int grassColor = Game.grassColors[Game.mapAxis];
		// Index of the first ramp line at or right of cameraX. Example: cameraX 50, rampLength 16
		// gives 4, so the first line is 64 - 50 = 14 pixels in.
		int firstRamp = cameraX / rampLength + (cameraX % rampLength != 0 ? 1 : 0);
		int dist = firstRamp * rampLength - cameraX;
		// project the grid points towards the vanishing point
		for (int i = 0; i < circumferenceLength; i++) {
			// gridPoints holds (x, y) pairs. Row 0 is the ground line; row k + 1 holds the soil
			// offset k. It needs 2 * (soilXPoints.length + 1) * circumferenceLength entries.
			Game.gridPoints[(i << 1) + 0] = dist;
			Game.gridPoints[(i << 1) + 1] = startGroundY - cameraY;
			int theta = DataReader.angle(Game.gridPoints[(i << 1) + 0] - startX, -(Game.gridPoints[(i << 1) + 1] - startY));
			// tilt is the distance from 192, three quarters of the 256-step circle. At 192 the
			// ridge runs straight down and x needs no shift.
			int tilt = theta >= 192 ? theta - 192 : 192 - theta;
			for (int k = 0; k < soilXPoints.length; k++) {
				int partY = soilXPoints[k] + startGroundY - cameraY;
				int partX = DataReader.tan(tilt) * -(partY - (startGroundY - cameraY)) >> 8;
				int trueX;
				if (theta == 192)
					trueX = Game.gridPoints[(i << 1) + 0];
				else if (theta < 192)
					trueX = Game.gridPoints[(i << 1) + 0] + partX;
				else
					trueX = Game.gridPoints[(i << 1) + 0] - partX;
				int index = (k + 1) * circumferenceLength + i;
				Game.gridPoints[(index << 1) + 0] = trueX;
				Game.gridPoints[(index << 1) + 1] = partY;
			}
			// Each next column starts one ramp length after the ground point of this one.
			dist = Game.gridPoints[(i << 1) + 0] + rampLength;
		}
		int a, b;
		// horizontal lines
		if (Game.grassStyles[Game.mapAxis] == 0) {
			for (int i = 0; i < soilXPoints.length; i++) {
				int previous = (i + 1) * circumferenceLength;
				a = Game.mapViewX;
				int h = Game.mapViewY + Game.gridPoints[(previous << 1) + 1] * 22 / 16;
				b = Game.mapViewX + Game.mapViewWidth;
				int k = h;
				Game.graphics.setColor(grassColor);
				Game.graphics.drawLine(a, h, b, k);
				Game.graphics.setColor(soilColor);
				Game.graphics.drawLine(a, h + 1, b, k + 1);
			}
		} else if (Game.grassStyles[Game.mapAxis] == 1) {
			for (int i = 0; i < soilXPoints.length; i++) {
				for (int j = 0; j < circumferenceLength; j++) {
					int next = (i + 1) * circumferenceLength + j;
					// draw every odd segment
					if (((Game.gridPoints[(j << 1) + 0] + cameraX) / rampLength & 1) != 0) {
						a = Game.mapViewX + Game.gridPoints[(next << 1) + 0] * 22 / 16;
						int h = Game.mapViewY + Game.gridPoints[(next << 1) + 1] * 22 / 16;
						int k;
						if (j != 0) {
							b = Game.mapViewX + Game.gridPoints[((next - 1) << 1) + 0] * 22 / 16;
							k = Game.mapViewY + Game.gridPoints[((next - 1) << 1) + 1] * 22 / 16;
						} else {
							b = Game.mapViewX + 0;
							k = Game.mapViewY + Game.gridPoints[(next << 1) + 1] * 22 / 16;
						}
						// Only horizontal, non-degenerate spans are drawn; each gets a grass line
						// with a soil line one pixel under it.
						if (a != b && h == k) {
							Game.graphics.setColor(grassColor);
							Game.graphics.drawLine(a, h, b, k);
							Game.graphics.setColor(soilColor);
							Game.graphics.drawLine(a, h + 1, b, k + 1);
						}
					}
				}
			}
		} else if (Game.grassStyles[Game.mapAxis] == 2) {
			for (int i = 0; i < soilXPoints.length; i++) {
				for (int j = 0; j < circumferenceLength; j++) {
					int next = (i + 1) * circumferenceLength + j;
					// checkerboard pattern
					if (((Game.gridPoints[(j << 1) + 0] + cameraX) / rampLength & 1) == (i & 1)) {
						a = Game.mapViewX + Game.gridPoints[(next << 1) + 0] * 22 / 16;
						int h = Game.mapViewY + Game.gridPoints[(next << 1) + 1] * 22 / 16;
						int k;
						if (j != 0) {
							b = Game.mapViewX + Game.gridPoints[((next - 1) << 1) + 0] * 22 / 16;
							k = Game.mapViewY + Game.gridPoints[((next - 1) << 1) + 1] * 22 / 16;
						} else {
							b = Game.mapViewX + 0;
							k = Game.mapViewY + Game.gridPoints[(next << 1) + 1] * 22 / 16;
						}
						if (a != b && h == k) {
							Game.graphics.setColor(grassColor);
							Game.graphics.drawLine(a, h, b, k);
							Game.graphics.setColor(soilColor);
							Game.graphics.drawLine(a, h + 1, b, k + 1);
						}
					}
				}
			}
		}
		// lines towards the vanishing point
		if (Game.ridgeStyles[Game.mapAxis] == 0) {
			for (int i = 0; i < circumferenceLength; i++) {
				int previous = i;
				int next = soilXPoints.length * circumferenceLength + i;
				int x1 = Game.mapViewX + Game.gridPoints[(previous << 1) + 0] * 22 / 16;
				int x2 = Game.mapViewX + Game.gridPoints[(next << 1) + 0] * 22 / 16;
				int y1 = Game.mapViewY + Game.gridPoints[(previous << 1) + 1] * 22 / 16;
				int y2 = Game.mapViewY + Game.gridPoints[(next << 1) + 1] * 22 / 16;
				Game.graphics.setColor(soilColor);
				Game.graphics.drawLine(x1, y1, x2, y2);
			}
		} else if (Game.ridgeStyles[Game.mapAxis] == 1) {
			for (int i = 0; i < circumferenceLength; i++) {
				for (int j = 0; j < soilXPoints.length; j++) {
					// Ridge style 1 draws only the even soil rows of each ridge, so each ridge
					// appears dashed.
					if ((j & 1) == 0) {
						int from = j == 0 ? i : (j - 1) * circumferenceLength + i;
						int to = j * circumferenceLength + i;
						a = Game.mapViewX + Game.gridPoints[(from << 1) + 0] * 22 / 16;
						b = Game.mapViewX + Game.gridPoints[(to << 1) + 0] * 22 / 16;
						int y1 = Game.mapViewY + Game.gridPoints[(from << 1) + 1] * 22 / 16;
						int y2 = Game.mapViewY + Game.gridPoints[(to << 1) + 1] * 22 / 16;
						Game.graphics.setColor(soilColor);
						Game.graphics.drawLine(a, y1 + 1, b, y2);
					}
				}
			}
		} else if (Game.ridgeStyles[Game.mapAxis] == 2) {
			for (int i = 0; i < circumferenceLength; i++) {
				for (int j = 0; j < soilXPoints.length; j++) {
					if (((Game.gridPoints[(i << 1) + 0] + cameraX) / rampLength & 1) == (j & 1)) {
						int from = j == 0 ? i : (j - 1) * circumferenceLength + i;
						int to = j * circumferenceLength + i;
						a = Game.mapViewX + Game.gridPoints[(from << 1) + 0] * 22 / 16;
						b = Game.mapViewX + Game.gridPoints[(to << 1) + 0] * 22 / 16;
						int y1 = Game.mapViewY + Game.gridPoints[(from << 1) + 1] * 22 / 16;
						int y2 = Game.mapViewY + Game.gridPoints[(to << 1) + 1] * 22 / 16;
						Game.graphics.setColor(soilColor);
						Game.graphics.drawLine(a, y1 + 1, b, y2);
					}
				}
			}
		}
	}

	static final void focusCamera(int index) {
		Actor player = Game.markedOnMap, target = Game.markedActor;
		Game.mapAxis = index;
		if (index == 0) {
			// map the world position onto the map
			int spread = Game.mapWidth * 16;
			int x = Game.dog.x >> 8;
			// World pixel to map position, scaled by map length over world length. Example: 20
			// tiles = 320 pixels; x 160 on a 600 map gives 300.
			x = x * Game.mapLengths[index] / spread;
			Game.dogOnMap.x = x << 8;
			if (player != null && target != null) {
				x = target.x >> 8;
				player.x = x * Game.mapLengths[index] / spread << 8;
			}
		} else {
			int spread = Game.mapHeight * 16;
			int y = Game.dog.y >> 8;
			y = y * Game.mapLengths[index] / spread;
			// The map is one-dimensional, so on axis 1 the world y is also stored in the x field.
			Game.dogOnMap.x = y << 8;
			if (player != null && target != null) {
				y = target.y >> 8;
				player.x = y * Game.mapLengths[index] / spread << 8;
			}
		}
		// limit scrolling to the map
		Game.mapScrollMin = 30720;
		// Scrolling stays 120 pixels (30720 = 120 << 8) inside each end of the map image.
		Game.mapScrollMax = (Game.mapPixelWidths[index] << 8) - 30720;
		Game.mapCameraX = Game.mapFollow.x + Game.mapFollowOffsetX;
		Game.mapCameraY = (Game.groundY[index] - 8) << 8;
		Game.mapScrollX = Game.mapCameraX * 178 >> 8;
		Game.mapScrollY = Game.mapCameraY;
		if (Game.mapScrollX < Game.mapScrollMin)
			Game.mapScrollX = Game.mapScrollMin;
		else if (Game.mapScrollX > Game.mapScrollMax)
			Game.mapScrollX = Game.mapScrollMax;
		Game.mapCameraX = Game.mapScrollX * 367 >> 8;
		Game.mapCameraY = Game.mapScrollY;
		Game.vanishX = 120;
		// The vanishing point is at screen x 120, 37 pixels above the ground line.
		Game.vanishY = -37 + Game.groundY[index];
		int startX = (Game.mapScrollX >> 8) - (Game.mapViewWidth >> 1) * 16 / 22;
		int stopX = startX + Game.mapViewWidth * 16 / 22;
		int[] segmentIndices = Game.segmentStarts[index];
		int highFrontier = Game.blockCounts[index];
		if (segmentIndices[0] == highFrontier) {
			Game.firstBlock = highFrontier;
			Game.lastBlock = highFrontier;
			return;
		}
		int indexA = (startX < 0 ? 0 : startX) / 176;
		int indexB = (stopX < 0 ? 0 : stopX) / 128 + 1;
		Game.firstBlock = segmentIndices[indexA];
		if (indexB < segmentIndices.length) {
			Game.lastBlock = segmentIndices[indexB];
			return;
		}
		Game.lastBlock = highFrontier;
	}

	static final void updateScene() throws Exception {
		if (Game.screen == 33) {
			if (Game.frontTiles != null) {
				// The dirty flags for all 156 tiles are cleared at the start of each play frame.
				for (int i = 0; i < 156; i++)
					Game.tileDirty[i] = 0;
			}
			if (Game.level == 5) {
				GameScreen.updateCourse();
				GameScreen.updateCourseObjects(false);
			} else if (Game.level == 12) {
				GameScreen.updateFieldObjects(false);
			} else if (Game.level == 7) {
				GameScreen.updateTrackObjects(false);
			}
			if (Game.dog != null)
				Game.dog.update();
			if (Game.companion != null)
				Game.companion.update();
			if (Game.visitor != null)
				Game.visitor.update();
			if (Game.rival != null)
				Game.rival.update();
			if (Game.pet != null)
				Game.pet.update();
			if (Game.mount != null)
				Game.mount.update();
			if (Game.player != null)
				Game.player.update();
			if (Game.fountain != null)
				Game.fountain.update();
			if (Game.ball != null)
				Game.ball.update();
			if (Game.prop != null)
				Game.prop.update();
			if (Game.followerType != 0 && Game.level != 14) {
				if (Game.cutscene <= 0 && Game.followerType == 4) {
					GameScreen.updateHerd();
				} else if (Game.followerType == 5) {
					adjustPlayerPosition();
					updateParticles();
				} else {
					GameFlow.updateFollowers();
				}
			}
			if (Game.mode == 8) {
				Game.player.x = Game.mount.x;
				Game.player.y = Game.mount.y;
			}
			GameRoutines.updateSprites(1);
			// follow the camera target
			int tx;
			int ty;
			if (Game.cameraTarget != null) {
				tx = Game.cameraTarget.x + Game.cameraOffsetX;
				ty = Game.cameraTarget.y + Game.cameraOffsetY;
			} else {
				tx = 0;
				ty = 0;
			}
			// The target is held 88 by 96 pixels (22528, 24576) from the camera origin. With no
			// target the camera heads toward (0, 0).
			int dx = tx - Game.cameraX - 22528;
			int dy = ty - Game.cameraY - 24576;
			// Eases a quarter of the gap per frame; the arithmetic shift also works for negative
			// gaps.
			if (Math.abs(dx) > 1)
				dx >>= 2;
			if (Math.abs(dy) > 1)
				dy >>= 2;
			Game.cameraX += dx;
			Game.cameraY += dy;
			if (Game.cameraX < 0)
				Game.cameraX = 0;
			else if (Game.cameraX > Game.cameraMaxX)
				Game.cameraX = Game.cameraMaxX;
			if (Game.cameraY < 0)
				Game.cameraY = 0;
			else if (Game.cameraY > Game.cameraMaxY)
				Game.cameraY = Game.cameraMaxY;
		}
		// Tile updates come after the actor updates so they use this frame's positions.
		if (Game.frontTiles != null) {
			if (Game.dog != null)
				Game.dog.updateTiles();
			if (Game.companion != null)
				Game.companion.updateTiles();
			if (Game.visitor != null)
				Game.visitor.updateTiles();
			if (Game.rival != null)
				Game.rival.updateTiles();
			if (Game.pet != null)
				Game.pet.updateTiles();
			GameScreen.animateTiles();
		}
		drawWorld();
	}

	static final void setCameraTarget(Actor target, int offX, int offY) {
		Game.cameraTarget = target;
		Game.cameraOffsetX = offX << 8;
		Game.cameraOffsetY = offY << 8;
	}

	static final void drawWorld() throws Exception {
		if (Game.viewWidth != 0 && Game.viewHeight != 0) {
			int camX = Game.cameraX >> 8;
			int camY = Game.cameraY >> 8;
			int tx;
			int ty;
			if (Game.cameraTarget != null) {
				tx = Game.cameraTarget.x + Game.cameraOffsetX >> 8;
				ty = Game.cameraTarget.y + Game.cameraOffsetY >> 8;
			} else {
				tx = 0;
				ty = 0;
			}
			// Pixel offset that centres the target, in screen units (22/16 scale), clamped so the
			// view never leaves the world.
			int scrollX = (tx - camX) * 22 / 16 - (Game.viewWidth >> 1);
			int scrollY = (ty - camY) * 22 / 16 - (Game.viewHeight >> 1);
			int maxX = Game.worldWidth - Game.viewWidth;
			int maxY = Game.worldHeight - Game.viewHeight;
			if (scrollX < 0)
				scrollX = 0;
			else if (scrollX > maxX)
				scrollX = maxX;
			if (scrollY < 0)
				scrollY = 0;
			else if (scrollY > maxY)
				scrollY = maxY;
			Game.graphics.setClip(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
			int originX = Game.viewX - scrollX;
			int originY = Game.viewY - scrollY;
			GameRoutines.setViewOrigin(camX, camY);
			GameRoutines.setDrawOffset(originX, originY);
			int viewX = Game.viewX;
			int viewY = Game.viewY;
			int screenX = camX * 22 / 16 + scrollX;
			int screenY = camY * 22 / 16 + scrollY;
			int worldX = camX + scrollX * 16 / 22;
			int worldY = camY + scrollY * 16 / 22;
			if (Game.cloudTimer >= 0 && Game.level != 8) {
				Game.graphics.setColor(0xFFFFFF);
				Game.graphics.fillRect(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
				GameRoutines.drawOverlayFrame();
			}
			if (Game.companion != null)
				Game.companion.draw(viewX, viewY, screenX, screenY);
			if (Game.visitor != null)
				Game.visitor.draw(viewX, viewY, screenX, screenY);
			if (Game.rival != null)
				Game.rival.draw(viewX, viewY, screenX, screenY);
			if (Game.pet != null)
				Game.pet.draw(viewX, viewY, screenX, screenY);
			if (Game.dog != null)
				Game.dog.draw(viewX, viewY, screenX, screenY);
			GameScreen.drawSpritesOfType(true, 1, viewX, viewY, screenX, screenY);
			if (Game.frontTiles != null)
				GameRoutines.drawTileLayer(Game.backTiles, Game.backTileData, originX, originY);
			if (Game.followerType != 0 && Game.level != 14) {
				if (Game.cutscene <= 0 && Game.followerType == 4)
					GameFlow.drawSpriteGroup(12, viewX, viewY, screenX, screenY);
				else if (Game.followerType == 5)
					GameFlow.drawSpriteGroup(18, viewX, viewY, screenX, screenY);
				else
					GameFlow.drawSpriteGroup(12, viewX, viewY, screenX, screenY);
			}
			// sprites below the front layer
			Sprite node;
			// Layer split: the list is walked only while layer < 4, so spriteList must be ordered
			// by ascending layer. A low-layer sprite placed after a layer-4 node would be drawn
			// above the front tiles.
			for (node = Game.spriteList; node != null && node.layer < 4; node = node.next) {
				if (node.animation != -1) {
					node.draw(Game.graphics);
					node.nextFrame();
				}
			}
			if (Game.level == 5 || Game.level == 12 || Game.level == 7)
				GameScreen.drawCourseObjects(viewX, viewY, worldX, worldY);
			if (Game.frontTiles != null)
				GameRoutines.drawTileLayer(Game.frontTiles, Game.frontTileData, originX, originY);
			// remaining sprites
			for (Sprite rest = node; rest != null; rest = rest.next) {
				// Resumes at the node where the previous loop stopped, so every sprite is drawn
				// exactly once, either below or above the front tile layer.
				if (rest.animation != -1) {
					rest.draw(Game.graphics);
					rest.nextFrame();
				}
			}
			if (Game.mount != null)
				Game.mount.draw(viewX, viewY, screenX, screenY);
			if (Game.player != null)
				Game.player.draw(viewX, viewY, screenX, screenY);
			if (Game.fountain != null) {
				drawParticles(viewX, viewY, worldX, worldY);
				Game.fountain.draw(viewX, viewY, screenX, screenY);
			}
			if (Game.ball != null)
				Game.ball.draw(viewX, viewY, screenX, screenY);
			if (Game.prop != null)
				Game.prop.draw(viewX, viewY, screenX, screenY);
			if (Game.sniffSprite != null && Game.sniffSprite.animation != -1 && (!Game.sniffHidden || Game.mode == 17) && Game.mode != 16 && Game.mode != 15) {
				// Fixed-point world to view: scale by 22/16, then subtract the screen origin and
				// add the view origin, both shifted into fixed point.
				Game.sniffSprite.x = Game.sniffX * 22 / 16 - (screenX << 8) + (viewX << 8);
				Game.sniffSprite.y = Game.sniffY * 22 / 16 - (screenY << 8) + (viewY << 8);
				Game.sniffSprite.draw(Game.graphics);
				Game.sniffSprite.nextFrame();
			}
			if ((Game.level == 6 || Game.level == 13 || Game.level == 9) && Game.dog != null)
				Game.dog.drawExtras();
			if (Game.level == 4)
				GameScreen.drawTrackOverlay();
			GameFlow.drawForeground(viewX, viewY, screenX, screenY);
		}
	}

	static final void pickRandomEntry(int month) {
		int arenaRange = DataReader.random(0, 100), g = 0;
		// weatherTable holds 10 bytes per month: five (weight, entry) pairs. Weights add up until
		// they reach the roll; if none does, the previous weather is kept.
		for (int i = month * 10; i < (month + 1) * 10; i += 2) {
			g += Game.weatherTable[i];
			if (arenaRange <= g) {
				byte entry = Game.weatherTable[i + 1];
				// no weather in the early story
				if (Game.storyStage <= 27)
					entry = 0;
				// Entry bits: low 4 give decorVariant, bits 4-5 weatherType, bits 6 up
				// lightningType. Example: 0x53 gives variant 3, type 1, lightning 1.
				Game.decorVariant = entry & 0xf;
				Game.weatherType = entry >> 4 & 3;
				Game.lightningType = entry >> 6;
				return;
			}
		}
	}

	static final void initDecor() {
		if (Game.weatherType == 1) {
			Game.weatherX = new int[20];
			Game.weatherY = new int[20];
			Game.weatherSize = new int[20];
			for (int i = 0; i < 20; i++) {
				Game.weatherX[i] = DataReader.random(0, 240);
				Game.weatherY[i] = DataReader.random(22, 277);
				Game.weatherSize[i] = DataReader.random(10, 50);
			}
		} else if (Game.weatherType == 2) {
			Game.weatherX = new int[20];
			Game.weatherY = new int[20];
			Game.weatherSpeed = new int[20];
			Game.weatherSize = new int[20];
			for (int i = 0; i < 20; i++) {
				Game.weatherX[i] = DataReader.random(0, 240);
				Game.weatherY[i] = DataReader.random(22, 277);
				Game.weatherSpeed[i] = DataReader.random(3, 40);
				// pick the size from the speed
				if (Game.weatherSpeed[i] < 15)
					Game.weatherSize[i] = 0;
				else if (Game.weatherSpeed[i] < 25)
					Game.weatherSize[i] = 1;
				else if (Game.weatherSpeed[i] < 32)
					Game.weatherSize[i] = 2;
				else
					Game.weatherSize[i] = 3;
				// Size follows the rolled speed. Example: 27 gives size 2, speed 27 / 5 = 5. The
				// minimum speed is 1.
				Game.weatherSpeed[i] /= 5;
				if (Game.weatherSpeed[i] == 0)
					Game.weatherSpeed[i] = 1;
			}
		}
		if (Game.lightningType == 1) {
			Game.lightningTimer = 100;
		}
	}

	/**
	 * Weather is not drawn during a celebration or on screens 35 and 36.
	 */
	static final void updateDecor() {
		if (Game.celebration == 1)
			return;
		if (Game.screen == 35 || Game.screen == 36)
			;
		else {
			int speedX = 0;
			if (Game.weatherType != 0) {
				// drift against the camera movement
				int worldPart;
				if (Game.cameraTarget != null)
					worldPart = Game.cameraTarget.x + Game.cameraOffsetX;
				else
					worldPart = 0;
				// Weather drifts against the camera's remaining gap, scaled by 1/9, and stops
				// while the camera is clamped at an edge.
				speedX = worldPart - Game.cameraX - 22528;
				if (Math.abs(speedX) > 1)
					speedX = -(speedX / 9 >> 8);
				if (Game.cameraX <= 0 || Game.cameraX >= Game.cameraMaxX)
					speedX = 0;
			}
			if (Game.weatherType == 1) {
				Game.graphics.setColor(0x7F969C);
				for (int i = 0; i < 20; i++) {
					// if moved off vertically, restart at the top
					if (Game.weatherY[i] > 277) {
						Game.weatherX[i] = DataReader.random(0, 240);
						Game.weatherY[i] = 22 - Game.weatherSize[i];
					} else {
						Game.weatherY[i] += Game.weatherSize[i];
						Game.weatherX[i] += speedX;
					}
					// if moved off horizontally, appear opposite
					if (Game.weatherX[i] > 240)
						Game.weatherX[i] = 0;
					else if (Game.weatherX[i] < 0)
						Game.weatherX[i] = 240;
					int x1 = Game.weatherX[i];
					int y1 = Game.weatherY[i];
					int y2 = Game.weatherY[i] + Game.weatherSize[i];
					Game.graphics.drawLine(x1, y1, x1, y2);
				}
			} else if (Game.weatherType == 2) {
				for (int i = 0; i < 20; i++) {
					// if moved off vertically, restart at the top
					if (Game.weatherY[i] > 277) {
						Game.weatherX[i] = DataReader.random(0, 240);
						Game.weatherY[i] = 22 - Game.weatherSize[i];
					} else {
						Game.weatherY[i] += Game.weatherSpeed[i];
						Game.weatherX[i] += speedX * (1 + Game.weatherSize[i]);
					}
					// if moved off horizontally, appear opposite
					if (Game.weatherX[i] > 240)
						Game.weatherX[i] = 0;
					else if (Game.weatherX[i] < 0)
						Game.weatherX[i] = 240;
					int x1 = Game.weatherX[i];
					int y1 = Game.weatherY[i];
					GameScreen.drawSpriteFrame(53, 0 + Game.weatherSize[i], 0, x1, y1);
				}
			}
			// lightning flashes
			if (Game.lightningType == 1) {
				Game.lightningTimer--;
				Game.graphics.setColor(0xFFFFFF);
				// At timer 2 there is a chance of an early flash; at 0 there is always a flash and
				// the timer restarts at 80..250.
				if (Game.lightningTimer == 2 && DataReader.random(0, 3) != 0) {
					Game.graphics.fillRect(0, 22, 240, 255);
				}
				if (Game.lightningTimer == 0) {
					Game.graphics.fillRect(0, 22, 240, 255);
					Game.lightningTimer = DataReader.random(80, 250);
				}
			}
		}
	}

	static final void initSprites() throws Exception {
		for (int i = 0; i < 20; i++) {
			// Sparks start at screen point (120, 160) in 8-bit fixed point.
			Game.sparkX[i] = 30720;
			Game.sparkY[i] = 40960;
			int distance = DataReader.random(1, 2) * 10;
			int angle = DataReader.random(0, 256);
			Game.sparkDx[i] = distance * DataReader.cos(angle);
			Game.sparkDy[i] = distance * DataReader.sin(angle);
		}
	}

	static final void updateSprites() {
		// Sparks run only while celebration is positive; startStage sets it to 0, which stops
		// them.
		if (Game.celebration <= 0)
			return;
		if (Game.screen == 35 || Game.screen == 36)
			;
		else {
			for (int i = 0; i < 20; i++) {
				int x1 = Game.sparkX[i] >> 8;
				int y1 = Game.sparkY[i] >> 8;
				// Sparks move while inside the screen area; one that leaves restarts at the start
				// point and is still drawn this frame.
				if (y1 <= 277 && y1 >= 0 && x1 <= 240 && x1 >= 0) {
					Game.sparkX[i] += Game.sparkDx[i];
					Game.sparkY[i] += Game.sparkDy[i];
				} else {
					// if the sprite is offscreen then reset it
					Game.sparkX[i] = 30720;
					Game.sparkY[i] = 40960;
				}
				x1 = Game.sparkX[i] >> 8;
				int y = Game.sparkY[i] >> 8;
				GameScreen.drawSpriteFrame(54, 2 + DataReader.random(0, 7), 0, x1, y);
			}
		}
	}

}
