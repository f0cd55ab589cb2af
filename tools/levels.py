"""Writes the level data: "/3" (maps, actors, trick and petting tables), "/10" (event scripts),
"/12" (weather, tile flags, level, course and target tables) and "/2" (the menu images).

Read by GameScreen (runLoadingStage, runInitStage, loadImage, the /12 readers), GameFlow
(loadMapLayer, loadScripts) and GameRoutines.runScript. The art is missing: images are blank.
"""
import os
import struct
import zlib

from pack import u8, u16, write

# ---- Maps ("/3") ----------------------------------------------------------------------------
# A cell holds a material; entry 5L+2 has the cells, 5L its tile numbers (GameScreen.TILE_COLOURS)
# and 5L+1 its collision codes (0 free, 1 blocked, 3 + i a place tile leading to level EXITS[i]
# of GameScreen's gameplay part: A home, B park, C second park, D bath, E hub, F course,
# G championship, H trick contest, I timed event, J training, K level 11, L the clinic).
MATERIALS = {".": (0, 0), ",": (1, 0), "#": (2, 1), "~": (3, 1), "=": (5, 0), "t": (6, 1)}
for _i, _c in enumerate("ABCDEFGHIJKL"):
    MATERIALS[_c] = (7, 3 + _i)
ORDER = sorted(MATERIALS)


def room(w, h, floor=".", doors=None, solid=()):
    """Walls round a floor; doors {letter: (x, y)}; solid [(x, y, char)] inside."""
    rows = [["#" if x in (0, w - 1) or y in (0, h - 1) else floor for x in range(w)] for y in range(h)]
    for x, y, c in solid:
        rows[y][x] = c
    for c, (x, y) in (doors or {}).items():
        rows[y][x] = c
    return ["".join(r) for r in rows]


def course(w=28, h=13):
    """A track: grass edges, a sand run from column 1 to the finish at w - 1."""
    return ["#" * w] + ["." * w if y in (1, h - 2) else "#" + "=" * (w - 2) + "#" for y in range(1, h - 1)] + ["#" * w]


HOME = room(16, 14, ",", {"B": (8, 13), "E": (15, 7), "D": (0, 7)}, [(6, 6, "#"), (7, 6, "#")])
PARK = room(24, 19, ".", {"A": (12, 18), "E": (23, 9)},
            [(8, 8, "t"), (9, 8, "t"), (16, 12, "t"), (5, 14, "~"), (6, 14, "~")])
HUB = room(20, 15, "=", {"A": (0, 7), "B": (4, 0), "C": (8, 0), "F": (12, 0), "G": (16, 0),
                         "H": (19, 4), "I": (19, 10), "J": (14, 14), "K": (6, 14), "L": (10, 14)})

# Per level: map, start tile (mapData 29/30), wander spots (>= 2 free tiles; spot 0 is also a
# trigger on the parks), flags (mapData 0: 1 hides the wall clock, 2: encounter threshold) and the
# actors: (role, kind, sheet, animation, tile x, tile y). Roles as GameScreen.placeActors reads
# them: 0 player, 1 dog, 2 map dog, 3 companion, 4 visitor, 5 rival, 6 pet, 7 mount, 8 fountain,
# 9 ball, 10 prop, 11..17 the map twins of 0, 3, 4, 5, 6, 9, 10. Kinds (Actor.kind): 1 world dog,
# 2 map dog, 5 food bowl, 7 water bowl (the home's bowls and their twins, which the dog uses in
# the strip), 9 toy, 11 ball, 0 the rest. Sheets: 0 player, 3 its side view, 2 dog, 1 side-view
# dog, 35 items (animation 0 food, 1 water, 2 toy, 3 ball, 4 bed, 5 shampoo, 6 towel), 40 their
# side views (7 brush), 41 rival, 42 mount, 48 hose nozzle.
DOGS = [(0, 0, 0, 0), (1, 1, 2, 0), (2, 2, 1, 0), (11, 0, 3, 0)]


def cast(player, dog, *items):
    """The player and the dog (with their map twins) at two tiles, then the other actors."""
    (px, py), (dx, dy) = player, dog
    return [(0, 0, 0, 0, px, py), (1, 1, 2, 0, dx, dy), (2, 2, 1, 0, dx, dy), (11, 0, 3, 0, px, py)] + list(items)


HOME_ITEMS = [(3, 5, 35, 0, 3, 2), (4, 7, 35, 1, 5, 2), (5, 9, 35, 2, 12, 3), (6, 11, 35, 3, 13, 3),
              (10, 0, 35, 4, 13, 11), (12, 5, 40, 0, 3, 2), (13, 7, 40, 1, 5, 2), (14, 0, 40, 2, 12, 3),
              (15, 0, 40, 3, 13, 3), (17, 0, 40, 4, 13, 11)]
PARK_ITEMS = [(5, 9, 35, 2, 14, 6), (6, 11, 35, 3, 15, 6), (14, 0, 40, 2, 14, 6), (15, 0, 40, 3, 15, 6)]
BATH = [(1, 1, 2, 0, 5, 7), (2, 2, 1, 0, 5, 7), (8, 0, 48, 0, 10, 1), (3, 0, 35, 5, 2, 9),
        (5, 0, 35, 6, 9, 10), (12, 0, 40, 7, 4, 7), (14, 0, 40, 6, 6, 7)]
EVENT = cast((1, 3), (1, 6))
ARENA = cast((3, 10), (6, 7))

LEVELS = [
    # 0 home: the care items and their scenes
    dict(map=HOME, start=(8, 8), spots=[(3, 4), (12, 5), (10, 10), (4, 11)], clock=True,
         actors=cast((8, 8), (9, 10), *HOME_ITEMS)),
    # 1 park with the hunt (its fixed spot before stage 50 is tile 1, 4)
    dict(map=PARK, start=(12, 16), spots=[(4, 4), (18, 4), (18, 15), (3, 10)], trigger=True,
         actors=cast((12, 16), (11, 14), *PARK_ITEMS)),
    # 2 second park: the hunt from column 15, the animals (course table row 2)
    dict(map=PARK, start=(12, 16), spots=[(17, 4), (20, 14), (4, 4), (3, 10)], trigger=True,
         actors=cast((12, 16), (11, 14), *PARK_ITEMS)),
    # 3 bath: shampoo, towel, the hose tap at (10, 4) and its nozzle
    dict(map=room(12, 13, ","), start=(3, 10), spots=[(5, 7), (6, 7)], actors=[DOGS[0][:4] + (3, 10)] + BATH),
    # 4 hub: the places
    dict(map=HUB, start=(10, 12), spots=[(5, 5), (14, 5), (10, 9)], actors=cast((10, 12), (9, 10))),
    # 5 course, 6 championship event 1, 7 event 4: the dog runs the track
    dict(map=course(), start=(1, 3), spots=[(2, 6), (6, 6)], actors=EVENT),
    dict(map=course(), start=(1, 3), spots=[(2, 6), (6, 6)], actors=EVENT),
    dict(map=course(), start=(1, 3), spots=[(2, 6), (6, 6)], actors=EVENT),
    # 8 trick contest and 16 the balance: the map strip opens for them; in the contest the dog
    # walks in from column 1 to world x 88 (GameRoutines.updateStateMachine step 0)
    dict(map=room(12, 13, "="), start=(3, 10), spots=[(6, 7), (8, 7)], actors=cast((3, 10), (1, 7))),
    # 9 timed throws: the ball (role 9) and 60 seconds
    dict(map=room(20, 13, "."), start=(3, 6), spots=[(12, 4), (15, 8)],
         actors=cast((3, 6), (10, 6), (9, 11, 35, 3, 4, 6))),
    # 10 training ground: the dog alone, in the view above the trick panels
    dict(map=room(12, 13, "."), start=(3, 10), spots=[(6, 3), (8, 3)], actors=[(1, 1, 2, 0, 6, 3), (2, 2, 1, 0, 6, 3)]),
    # 11 the mount's field (mode 8), back to the hub
    dict(map=room(20, 15, ".", {"E": (19, 7)}), start=(4, 7), spots=[(10, 4), (14, 10)],
         actors=cast((4, 7), (8, 7), (7, 0, 42, 0, 6, 9))),
    # 12 championship event 2, 13 event 3 (the race, with a rival on the start line)
    dict(map=course(), start=(1, 3), spots=[(2, 6), (6, 6)], actors=EVENT),
    dict(map=course(), start=(1, 3), spots=[(1, 6), (8, 3), (26, 3)], actors=EVENT + [(5, 0, 41, 0, 1, 9)]),
    # 14 intro, 15 naming
    dict(map=room(14, 13, ","), start=(6, 8), spots=[(4, 4), (9, 4)], actors=cast((6, 8), (8, 8))),
    dict(map=room(12, 13, ","), start=(5, 8), spots=[(4, 4), (8, 4)], actors=cast((5, 8), (7, 8))),
    # the dog walks in from column 1 and jumps onto row 6 (GameRoutines.updateNeedleEvent)
    dict(map=room(12, 13, "="), start=(3, 10), spots=[(6, 7), (8, 7)], actors=cast((3, 10), (1, 7))),
]


def map_entries(lv):
    rows = lv["map"]
    w, h = len(rows[0]), len(rows)
    assert w >= 12 and h >= 13 and w * h <= 456
    header = lambda col: u8(w, h, len(ORDER)) + u16(*[MATERIALS[c][col] for c in ORDER])
    cells = u8(*[ORDER.index(c) for r in rows for c in r])
    for x, y in lv["spots"] + [lv["start"]] + [a[4:6] for a in lv["actors"]]:
        assert MATERIALS[rows[y][x]][1] == 0, (x, y)
    data = [0] * 31
    data[0] = 0 if lv.get("clock") else 1
    data[6] = 1
    data[2] = 1
    data[26] = 1 if lv.get("trigger") else 0
    data[29], data[30] = lv["start"]
    spots = [v for p in lv["spots"] for v in p]
    trig = [0, 36, 0] if lv.get("trigger") else []
    return [header(0), header(1), cells, u8(*data, len(lv["spots"]), *spots, *trig),
            u8(*[v for a in lv["actors"] for v in a])]


# Tricks: 10 rows of 8 bytes (GameRoutines.updateMovement): the dog animations of columns 0..3,
# then each column's follow-up row offset (0 none). Trick i = row i / 4, column i % 4.
TRICKS = b"".join(u8(*[40 + r * 4 + k for k in range(4)], *([(r + 1) * 8] + [0] * 3 if r < 9 else [0] * 4))
                  for r in range(10))
REQUIRED = u8(*[2] * 40)
SEQUENCES = b"".join(u8(3, i % 4, (i + 1) % 4, (i + 2) % 4) for i in range(40))
# Petting (GameFlow.updatePettingHand): 10 body spots over the strip dog and the whole strip
# (10), each x, y, w, h (strip pixels), three dog animations (49 is disliked), cursor animation.
HOTSPOTS = b"".join(u8(80 + i % 5 * 16, 10 + i // 5 * 24, 16, 24, 45 + i % 3, 46, 49 if i == 9 else 47, 2 + i % 3)
                    for i in range(10)) + u8(0, 0, 240, 72, 38, 44, 41, 0)

# ---- Scripts ("/10", chunk 0; GameRoutines.runScript) ------------------------------------
# Entry: stage (255 any), flags (1 advance, 4 checkpoint), dialog id (LE, -1 none), timer,
# layout (pages | portrait << 4), action (action | target << 3 | dir << 7), p1, p2.
SCRIPTS = 48
# Stages that code or other scripts move on: naming (0), the hunt (47..50), the championship
# (52), five tricks (56), the contest (58), the four tiers (61) and the last one.
BY_CODE = {0, 47, 48, 49, 50, 52, 56, 58, 61, 63, 64}


def entry(stage, flags=0, dialog=-1, pages=1, portrait=0):
    return u8(stage, flags) + struct.pack("<h", dialog) + u8(-1, pages | portrait << 4, 0, 0, 0)


def scripts():
    table = {n: [] for n in range(1, SCRIPTS + 1)}
    # Entering home tells the next step of the story (a 1-page dialog) and moves on to it.
    table[14] = [entry(s, 5, 100 + s % 28) for s in range(1, 64) if s not in BY_CODE]
    table[15] = [entry(46, 5, 130)]            # park: the hunt lesson starts
    table[47] = [entry(47, 1)]                  # the first sniff hunt
    table[48] = [entry(48, 1)]                  # the dog points the right way
    blobs, offsets, pos = [], [], 0
    for n in range(1, SCRIPTS + 1):
        b = u8(len(table[n])) + b"".join(table[n])
        offsets.append(pos)
        blobs.append(b)
        pos += len(b)
    return u8(SCRIPTS) + struct.pack("<%dh" % SCRIPTS, *offsets) + b"".join(blobs)


# ---- Tables ("/12"; GameScreen.readByteArray / readIntArray2D / readIntArray) --------------
# Weather per month: 5 (weight, entry) pairs; entry bits 0-3 variant, 4-5 type (1 rain,
# 2 flakes), 6 lightning.
WINTER = [40, 0x20, 40, 0x21, 20, 0x00, 0, 0, 0, 0]
SPRING = [50, 0x01, 30, 0x12, 20, 0x53, 0, 0, 0, 0]
SUMMER = [80, 0x02, 20, 0x53, 0, 0, 0, 0, 0, 0]
AUTUMN = [40, 0x03, 50, 0x11, 10, 0x50, 0, 0, 0, 0]
WEATHER = WINTER * 2 + SPRING * 3 + SUMMER * 3 + AUTUMN * 3 + WINTER
# Level rows (GameScreen.runLoadingStage): music, start mode, layer bits (0 event: no player turn,
# no dog AI, retried in place; 1 weather; 4 map strip; 5 dog AI), follower type (5 hose),
# world view x, y, w, h, map strip x, y, w, h, strip sky, ground, grass and soil colours, then
# the room menu as (scene, story stage it opens at) pairs, by stage: the menu shows every entry up
# to the last one open.
VIEW = [0, 22, 240, 255]
CLOSED = [0, 148, 240, 0]
STRIP = [0x8FD3FF, 0x6DB65B, 0x3CB043, 0x8B5A2B]
HOME_MENU = [0, 1, 1, 1, 7, 1, 2, 13, 4, 20, 5, 38, 3, 53]
PARK_MENU = [6, 1, 7, 1, 2, 13, 4, 20, 5, 38, 3, 53]


def level_row(music, mode, layers, menu=(), follower=0, view=VIEW, strip=CLOSED):
    return [music, mode, layers, follower] + view + strip + STRIP + list(menu)


LEVEL_ROWS = [
    level_row(1, 0, 0x30, HOME_MENU),
    level_row(3, 0, 0x32, PARK_MENU),
    level_row(3, 0, 0x32, PARK_MENU),
    level_row(4, 10, 0x30, follower=5),
    level_row(3, 0, 0x32, [7, 1, 4, 1, 5, 1]),
    level_row(5, 0, 0x01),
    level_row(5, 0, 0x01),
    level_row(5, 0, 0x01),
    level_row(6, 16, 0x10),
    level_row(5, 2, 0x20),
    level_row(6, 15, 0x10, view=[0, 22, 240, 0], strip=[0, 22, 240, 125]),
    level_row(3, 0, 0x32, [7, 1]),
    level_row(5, 0, 0x01),
    level_row(5, 0, 0x01),
    level_row(2, 0, 0x01),
    level_row(2, 0, 0x01),
    level_row(5, 18, 0x10),
]


def obj(x, y, material, sheet, anim=0, state=0, vx=0, vy=0):
    return [x, y, vx, vy, material, sheet, anim, state]


# Course objects (GameScreen.feedCourse), by x in world pixels: hurdles (24), slow zones (23,
# state = their end in 8.8), lane changers (22, state 2..5 moving), bouncing obstacles (3), race
# runners (18..20, state = runner index), the park's animals (5).
COURSES = {
    2: [obj(120, 64, 5, 36), obj(160, 200, 5, 36)],
    5: [obj(x, 64, 3, 55) for x in (96, 160, 224, 288, 352)],
    6: [obj(x, 104, 24, 51) for x in (120, 240, 360)],
    7: sum([[obj(x, 88, 22, 52, 2, 2 + i), obj(x + 50, 104, 24, 51)] for i, x in enumerate((100, 200, 300))], []),
    12: [obj(80, 104, 24, 51), obj(150, 104, 24, 51), obj(180, 88, 23, 51, 0, 228 << 8), obj(290, 104, 24, 51),
         obj(360, 104, 24, 51)],
    13: [obj(16, 72, 18, 41, 0, 0), obj(16, 120, 19, 41, 0, 1), obj(16, 152, 20, 41, 0, 2)],
}
# rewardTable (GameState.stageTable), 3 per row by tier: 0 unused, 1 contest points, 2 the
# championship total (events 1-4 add up to 100 each, the balance its best time in 1/100 s),
# 3 event 1, 4 event 2, 5 event 3 (the race: 100 less 20 per runner ahead), 6 event 4 (points of
# 100), 7 the balance seconds, 8 good throws in the timed event.
TARGETS = [0, 0, 0, 20, 35, 50, 500, 650, 800, 60, 70, 80, 60, 70, 80, 60, 80, 100, 60, 70, 80, 2, 3, 4, 3, 5, 7]


def ints(values):
    return u16(len(values)) + struct.pack("<%di" % len(values), *values)


def ints2d(rows):
    return u16(len(rows)) + b"".join(ints(r) for r in rows)


# ---- Images ("/2"; GameScreen.loadImage): flat PNGs of the sizes the screens place them at ---
IMAGES = [(120, 60, 0xD8D8E8), (200, 100, 0x4F8FD8), (200, 24, 0x3C7A3C), (110, 94, 0xC8A66E),
          (200, 30, 0x56E180), (200, 50, 0xFE9012), (200, 50, 0x8282AE), (200, 50, 0xF76A73),
          (200, 50, 0x7FD86A)]


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def build(outdir):
    maps = [e for lv in LEVELS for e in map_entries(lv)]
    write(os.path.join(outdir, "3"), maps + [TRICKS, REQUIRED, SEQUENCES, HOTSPOTS])
    write(os.path.join(outdir, "10"), [scripts()])
    courses = [sum(COURSES.get(n, []), []) for n in range(17)]
    write(os.path.join(outdir, "12"), [bytes(v & 255 for v in WEATHER), bytes(24), ints2d(LEVEL_ROWS),
                                       ints2d(courses), ints(TARGETS)])
    write(os.path.join(outdir, "2"), [png(*i) for i in IMAGES])

