/**
 * A game character or item placed in the world (8.8 units, 16 per tile) or in the map view, and
 * the static state of the dog's behaviour that DogLogic runs.
 */
final class Actor {

    // The dog AI (DogLogic): state machine cursor, queued state, its timer and requested animation.
    static int state;
    static int nextState;
    static int step;
    static int timer;
    /** Animation the dogs play (0 stand, 1 walk, 2 run, 3 turn, ...), -1 = none. */
    static int animation;
    static boolean ready;
    static boolean pathDirty;
    static boolean reachedGoal;
    static int arrivalState;
    static int pendingX;
    static int pendingY;
    static boolean moving;
    static boolean arrived;
    static boolean stopBeside;
    static int nextDirection;
    static int goalX;
    static int goalY;
    /** Tile x, y pairs of the level, loaded with the map. */
    static byte[] spots;
    /** Tile steps of directions 0 up, 1 down, 2 left, 3 right. */
    static final int[] dirOffsets = { 0, -1, 0, 1, -1, 0, 1, 0 };
    // A* arrays, allocated by DogLogic.initPathArrays.
    static short[] pathNodes;
    static short[] parents;
    static short[] openPrev;
    static short[] openNext;
    static short[] gCost;
    static short[] hCost;
    static int openHead;
    static int pathIndex;
    static int minPathIndex;
    // The 11 stats, their levels -3..2 and decay timers, allocated by the profile setup.
    static int[] statValues;
    static byte[] statLevels;
    static int[] statTimers;
    static int statTimer;
    static int statPrimary;
    static int statSecondary;
    static int affectionPoints;
    /** Set when a scene takes the dog: queuedState is requested again until the dog is on it. */
    static boolean stateLocked;
    static int queuedState = 77;
    static boolean locked;
    static int activeEffect = -1;
    static int spawnDelay;

    int x;
    int y;
    int velX;
    int velY;
    /** Height above the ground (a thrown item) and its vertical speed. */
    int height;
    int velZ;
    /** 0 up, 1 down, 2 left, 3 right; the dog's next step is moveDir (-1 none). */
    int facing = 3;
    int moveDir = -1;
    /** Set by the level loader: 1 world dog, 2 map-view dog, 5 and 7 placed items, 9 and 11 thrown. */
    int kind;
    /** Current state: 0 passive, 1 idle, 3 under the player's keys, 7 lying placed, 9 performing. */
    int action = 1;
    /** A request the next update turns into action; 1 hands the actor to the player. -1 none. */
    int command = -1;
    int busy;
    /** Bit 1 pauses the dog AI, bit 2 lets the dog walk its path, bit 5 is a jump. */
    int inputFlags;
    int controlMode;
    int layer;
    int moveTimer;
    int animPhase;
    int animFrames;
    int[] vars = new int[48];
    /** [0] the body; [1] an overlay (hand, dirt, transition). */
    Sprite[] sprites;
    /** The last requested animation a dog took up. */
    int shown = -1;

    Actor(int kind, Font sheet, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        sprites = new Sprite[] { new Sprite(sheet, 0, 0, null), new Sprite(sheet, 0, 0, null) };
        sprites[1].animation = -1;
    }

    final void update() {
        if (command != -1) {
            action = command == 1 ? 3 : command;
            command = -1;
        }
        if (kind != 1 && (velZ != 0 || height > 0)) {
            // In flight: a wall stops the throw, the ground ends it (a ball bounces twice). The
            // dog's height belongs to the course code.
            if (isBlocked(x + velX, y + velY)) {
                velX = 0;
                velY = 0;
            }
            height += velZ;
            velZ -= 64;
            if (height <= 0) {
                height = 0;
                if (kind == 11 && vars[11] < 2 && velZ < -256) {
                    vars[11]++;
                    velZ = -velZ >> 1;
                } else {
                    velZ = 0;
                    velX = 0;
                    velY = 0;
                    busy = 0;
                    action = 7;
                    // A throw from the aim (mode 4) ends with the landing: the player walks again.
                    if (this == GameState.currentActor && GameState.mode == 4) {
                        GameFlow.resetActors();
                    }
                }
            }
        } else if (busy != 0 && sprites[0].isAnimationDone()) {
            busy = 0;
            // The dog has eaten or drunk from a bowl's twin in the strip (DogLogic activated it
            // when the dog reached the bowl): the need is filled, as the bath fills hygiene, and
            // the strip closes again.
            if (kind == 5 || kind == 7) {
                DogLogic.adjustStat(kind == 5 ? 0 : 1, 10000);
                GameView.beginFadeIn();
            }
        }
        x += velX;
        y += velY;
        if (kind == 1 || kind == 2) {
            perform();
        }
    }

    /** The dogs follow DogLogic's requested animation and walk or run while it asks for it. */
    final void perform() {
        final Sprite s = sprites[0];
        final int a = animation;
        if (a == 3 && kind == 2) {
            // The map dog turns round at once, since DogLogic asks only for one tick; after the
            // turn it resumes the request the turn broke into.
            if (s.animation != 3) {
                s.setAnimation(3);
                facing = 5 - facing;
            } else if (s.isAnimationDone()) {
                animation = shown;
                if (shown >= 0) {
                    s.setAnimation(shown);
                }
            }
        } else if (a != shown || kind == 2 && s.animation == 3) {
            shown = a;
            // Taking up the walk or the run lets the dog move (bit 2, mask 4); the scenes that
            // stop it clear the bit themselves.
            if (kind == 1 && (a == 1 || a == 2)) {
                inputFlags |= 4;
            }
            if (a >= 0) {
                s.setAnimation(a);
                if (action == 1 || action == 9 || action == 69) {
                    action = (s.sheet.animFlags[a] & 1) != 0 ? 1 : 9;
                }
            }
        }
        // The balance event waits for action 69 once request 28 has played; others end idle.
        if (action == 9 && s.isAnimationDone()) {
            action = a == 28 ? 69 : 1;
            // A trick combo (GameRoutines, modes 15 and 16) goes on to its next column once the
            // map dog has played a trick.
            if (this == GameState.dogOnMap && GameState.playingCombo) {
                GameState.comboStep++;
            }
        }
        final int speed = a == 1 ? 256 : a == 2 ? 512 : 0;
        if (kind == 2) {
            velX = facing == 2 ? -speed : facing == 3 ? speed : 0;
        } else {
            if (stateLocked) {
                DogLogic.requestState(queuedState);
                stateLocked = nextState != queuedState;
            }
            if (moveDir >= 0) {
                facing = moveDir;
            }
            if ((inputFlags & 32) != 0) {
                velY += 256;
            } else if ((inputFlags & 4) != 0) {
                velX = dirOffsets[facing << 1] * speed;
                velY = dirOffsets[(facing << 1) + 1] * speed;
            }
        }
        if (action == 0 && velX == 0 && velY == 0) {
            action = 1;
        }
    }

    /** World view: world units to screen pixels (22/16) relative to the view. */
    final void draw(int viewX, int viewY, int screenX, int screenY) {
        for (int i = 0; i < sprites.length; i++) {
            final Sprite s = sprites[i];
            s.x = x * 22 / 16 - (screenX << 8) + (viewX << 8);
            s.y = (y - height) * 22 / 16 - (screenY << 8) + (viewY << 8);
            paint(s);
        }
    }

    /** Map view: the same scale, from the map origin. */
    final void drawOnMap(int offX, int offY, int startX, int startY) {
        for (int i = 0; i < sprites.length; i++) {
            final Sprite s = sprites[i];
            s.x = (x - (startX << 8) + (offX << 8)) * 22 / 16;
            s.y = (y - height - (startY << 8) + (offY << 8)) * 22 / 16;
            paint(s);
        }
    }

    /** The art faces right: facing left mirrors it. */
    final void paint(Sprite s) {
        if (facing == 2) {
            s.flags |= 1;
        } else if (facing == 3) {
            s.flags &= ~1;
        }
        s.draw(GameState.graphics);
        s.nextFrame();
    }

    /** A hidden view still runs the animations, so they stay in step. */
    final void skipFrame() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].nextFrame();
        }
    }

    /** On the track levels the dog is drawn again over the front tiles and the objects. */
    final void drawExtras() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(GameState.graphics);
        }
    }

    /** Marks the front-layer cells the body covers, so drawTileLayer redraws them over it. */
    final void updateTiles() {
        final Sprite s = sprites[0];
        if (s.animation < 0) {
            return;
        }
        final int[] r = s.getFrameRect();
        final int cx = GameState.cameraX >> 12;
        final int cy = GameState.cameraY >> 12;
        for (int ty = (y - height + r[1] * 16 / 22) >> 12; ty <= (y - height + r[3] * 16 / 22) >> 12; ty++) {
            for (int tx = (x + r[0] * 16 / 22) >> 12; tx <= (x + r[2] * 16 / 22) >> 12; tx++) {
                if (tx >= 0 && tx < GameState.mapWidth && ty >= 0 && ty < GameState.mapHeight
                        && GameState.frontTiles[tx + ty * GameState.mapWidth] != 0
                        && tx - cx >= 0 && tx - cx < 12 && ty - cy >= 0 && ty - cy < 13) {
                    GameState.visibleTiles[tx - cx + (ty - cy) * 12] = 1;
                }
            }
        }
    }

    static final boolean isBlocked(int px, int py) {
        final int tx = px >> 12;
        final int ty = py >> 12;
        return px < 0 || py < 0 || tx >= GameState.mapWidth || ty >= GameState.mapHeight
                || GameState.blocked[ty * GameState.mapWidth + tx] != 0;
    }

    /** One key step of 2 units; with check, a blocked cell refuses it. */
    final void move(int dir, boolean check) {
        facing = dir;
        final int nx = x + (dirOffsets[dir << 1] << 9);
        final int ny = y + (dirOffsets[(dir << 1) + 1] << 9);
        if (!check || !isBlocked(nx, ny)) {
            x = nx;
            y = ny;
        }
    }

    /** Keeps going 2 units a tick until the caller stops it; the caller has checked the way. */
    final void push(int dir, boolean blocked) {
        facing = dir;
        velX = dirOffsets[dir << 1] << 9;
        velY = dirOffsets[(dir << 1) + 1] << 9;
    }

    /** Throws the actor from height lift toward angle (256 a turn, 0 right); power 0..100 sets the range. */
    final void launch(int power, int angle, int lift) {
        velX = DataReader.cos(angle) * power >> 5;
        velY = -DataReader.sin(angle) * power >> 5;
        height = lift;
        velZ = 768;
        busy = 1;
    }

    /**
     * Key 5 on the item the player holds: a toy or ball goes to the power bar; a bowl is put down
     * and the player walks again (the caller still reads this actor, so it stays current).
     */
    final void act() {
        if (kind == 9 || kind == 11) {
            GameState.barValue = 0;
            GameState.barDirection = 1;
            GameState.barSpeed = 4;
            GameView.setMode(3);
        } else {
            action = 7;
            GameView.setMode(0);
            GameView.setCameraTarget(GameState.player, 0, 0);
        }
    }

    /** The dog starts using it: busy while its use animation (1) plays. */
    final void activate() {
        busy = 1;
        sprites[0].setAnimation(1);
    }

    /** The player lets go: a held item goes passive, a placed one stays. */
    final void release() {
        if (action == 3) {
            action = 0;
        }
        command = -1;
        velX = 0;
        velY = 0;
    }

    final void setState(int action, int command) {
        this.action = action;
        this.command = command;
    }

    /** Whole units per tick. */
    final void setMotion(int vx, int vy) {
        velX = vx << 8;
        velY = vy << 8;
    }

    /** -1 hides the sprite. */
    final void playAnimation(int sprite, int anim) {
        sprites[sprite].setAnimation(anim);
    }

    /** Shown until the next tick, when the dog takes up DogLogic's request again. */
    final void setAnimation(int anim) {
        sprites[0].setAnimation(anim);
        shown = anim;
    }

    /** Also while it slides under its own speed: the bath's brush and towel take no key mid-stroke. */
    final boolean isBusy() {
        return busy != 0 || velX != 0;
    }

    /** Moving under its own speed. */
    final boolean isActive() {
        return velX != 0 || velY != 0;
    }

    final void setFlag(int mask) {
        inputFlags |= mask;
    }

    final void clearFlag(int mask) {
        inputFlags &= ~mask;
    }

    final boolean hasFlag(int mask) {
        return (inputFlags & mask) != 0;
    }

    /** The first of the first n counters still above 0 (the dog's dirt in the bath), else -1. */
    final int findSlot(int n) {
        for (int i = 0; i < n; i++) {
            if (vars[i] > 0) {
                return i;
            }
        }
        return -1;
    }
}
