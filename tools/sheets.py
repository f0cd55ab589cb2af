"""Writes the sprite sheets "/0" (sheets 4..61), "/1" (sheets 0..3) and "/4" (loading image).

Layout: maps/font-format.md (Font.load). The art is missing, so every module is a flat rectangle of
one colour per palette, a hue of its own per sheet; only sheet 43, the text font, has real glyphs.
"""
import colorsys
import os

from pack import u8, u16, u32, write

FRAMES = 40       # every flat sheet: frames 0..39 (the code draws up to frame 38)
ANIMS = 80        # and animations 0..79 (the code sets up to 63 and tests >= 63)
DURATION = 16     # ticks per default entry; default animations stop on their one entry
PALETTES = 24     # sprite variants reach 20 (decorVariant + 5), levels 16
COLOURS = 2       # module m takes colour m % 2: neighbouring frames differ in shade

# Default frame of a sheet: (width, height, anchor), the anchor placing the origin.
ANCHOR = {"c": lambda w, h: (-(w // 2), -(h // 2)), "tl": lambda w, h: (0, 0),
          "tr": lambda w, h: (-w, 0), "bl": lambda w, h: (0, -h), "br": lambda w, h: (-w, -h)}
DEFAULT = (20, 20, "c")
SIZE = {8: (20, 20, (3, 3)), 9: (36, 36, (8, 8)), 49: (16, 16, "tl"), 53: (6, 6, "c"),
        54: (4, 4, "c")}
for _n in (6, 10, 12, 13, 14, 17, 23, 57, 58, 60):
    SIZE.setdefault(_n, (32, 32, "c"))   # dialog portraits and icons, centred above the text

# Frames drawn at fixed places: sheet -> {frame: (w, h, dx, dy)}.
CORNERS = {0: (-1, -1), 1: (-2, -1), 2: (-1, -2), 3: (-2, -2)}   # 3x3 caps of framed boxes
SPECIAL = {
    2: {15: (40, 40, -20, -20)},
    4: {0: (40, 40, -40, 0)},                       # clock, top-right corner (239, 0)
    5: {4: (64, 32, -64, -32), 6: (30, 16, -15, -8), 9: (60, 16, -30, -8)},
    7: {0: (50, 10, 0, 0), 1: (46, 6, 0, 2), 2: (50, 10, 0, 0), 3: (50, 10, 0, 0),
        4: (50, 10, 0, 0)},                         # bar boxes; frame 1 = the fill area
    11: dict([(b + i, (3, 3) + CORNERS[i]) for b in (0, 4, 14, 18, 22, 26) for i in range(4)]
             + [(12, (24, 24, 0, 0)), (34, (10, 10, -5, -5)), (36, (20, 28, 0, -14)),
                (37, (20, 28, -20, -14)), (38, (5, 2, -2, 1))]),
    14: {0: (12, 100, 0, -100), 1: (12, 100, 0, -100), 4: (16, 4, -2, -2)},   # power meter
    15: {1: (50, 30, 0, 0), 2: (3, 3, 0, 0), 3: (6, 6, 22, 25)},              # result dial
    16: {0: (6, 24, -6, 0), 1: (6, 24, 0, 0)},                                # bubble end caps
    44: {2: (8, 8, 0, -4), 3: (30, 16, -30, -16), 4: (30, 16, 0, -16)},       # soft-key hints
    45: {0: (60, 80, -60, -80), 1: (60, 80, -60, -80)},                       # bottom-right art
    46: {0: (16, 10, 0, 0), 1: (16, 10, 0, 0)},                               # progress cells
    61: {0: (12, 12, -6, -6)},
}
FRAME_COUNT = {1: 98}   # sheet 1: the level rules build up to module 97
# Shade of a frame where f % 2 would hide it: the bath bars' empty box (sheet 7 frame 0) is dark
# and their three fills (2, 3, 4) light, so the fill shows over the box.
SHADE = {7: {0: 1, 3: 0}}

# Sheet 32 is the aim/sniff effect sheet (one sprite: GV sniffSprite = GF effectSprite = GR
# dragSprite): animation 0 cycles positions 0..16 (aim), 4 cycles 32 (16..31 = sniff sectors).
LOOPS = {32: {0: 17, 4: 32}}

# Text font (sheet 43): 5x7 glyphs for ASCII 33..126, rows top to bottom, bit 4 = left column.
GLYPHS = """
! 04 04 04 04 04 00 04   " 0A 0A 0A 00 00 00 00   # 0A 0A 1F 0A 1F 0A 0A   $ 04 0F 14 0E 05 1E 04
% 18 19 02 04 08 13 03   & 0C 12 14 08 15 12 0D   ' 0C 04 08 00 00 00 00   ( 02 04 08 08 08 04 02
) 08 04 02 02 02 04 08   * 00 04 15 0E 15 04 00   + 00 04 04 1F 04 04 00   , 00 00 00 00 0C 04 08
- 00 00 00 1F 00 00 00   . 00 00 00 00 00 0C 0C   / 00 01 02 04 08 10 00   0 0E 11 13 15 19 11 0E
1 04 0C 04 04 04 04 0E   2 0E 11 01 02 04 08 1F   3 1F 02 04 02 01 11 0E   4 02 06 0A 12 1F 02 02
5 1F 10 1E 01 01 11 0E   6 06 08 10 1E 11 11 0E   7 1F 01 02 04 08 08 08   8 0E 11 11 0E 11 11 0E
9 0E 11 11 0F 01 02 0C   : 00 0C 0C 00 0C 0C 00   ; 00 0C 0C 00 0C 04 08   < 02 04 08 10 08 04 02
= 00 00 1F 00 1F 00 00   > 08 04 02 01 02 04 08   ? 0E 11 01 02 04 00 04   @ 0E 11 01 0D 15 15 0E
A 0E 11 11 11 1F 11 11   B 1E 11 11 1E 11 11 1E   C 0E 11 10 10 10 11 0E   D 1C 12 11 11 11 12 1C
E 1F 10 10 1E 10 10 1F   F 1F 10 10 1E 10 10 10   G 0E 11 10 17 11 11 0F   H 11 11 11 1F 11 11 11
I 0E 04 04 04 04 04 0E   J 07 02 02 02 02 12 0C   K 11 12 14 18 14 12 11   L 10 10 10 10 10 10 1F
M 11 1B 15 15 11 11 11   N 11 11 19 15 13 11 11   O 0E 11 11 11 11 11 0E   P 1E 11 11 1E 10 10 10
Q 0E 11 11 11 15 12 0D   R 1E 11 11 1E 14 12 11   S 0F 10 10 0E 01 01 1E   T 1F 04 04 04 04 04 04
U 11 11 11 11 11 11 0E   V 11 11 11 11 11 0A 04   W 11 11 11 15 15 15 0A   X 11 11 0A 04 0A 11 11
Y 11 11 11 0A 04 04 04   Z 1F 01 02 04 08 10 1F   [ 0E 08 08 08 08 08 0E   \\ 00 10 08 04 02 01 00
] 0E 02 02 02 02 02 0E   ^ 04 0A 11 00 00 00 00   _ 00 00 00 00 00 00 1F   ` 08 04 02 00 00 00 00
a 00 00 0E 01 0F 11 0F   b 10 10 16 19 11 11 1E   c 00 00 0E 10 10 11 0E   d 01 01 0D 13 11 11 0F
e 00 00 0E 11 1F 10 0E   f 06 09 08 1C 08 08 08   g 00 0F 11 11 0F 01 0E   h 10 10 16 19 11 11 11
i 04 00 0C 04 04 04 0E   j 02 00 06 02 02 12 0C   k 10 10 12 14 18 14 12   l 0C 04 04 04 04 04 0E
m 00 00 1A 15 15 11 11   n 00 00 16 19 11 11 11   o 00 00 0E 11 11 11 0E   p 00 00 1E 11 1E 10 10
q 00 00 0D 13 0F 01 01   r 00 00 16 19 10 10 10   s 00 00 0E 10 0E 01 1E   t 08 08 1C 08 08 09 06
u 00 00 11 11 11 13 0D   v 00 00 11 11 11 0A 04   w 00 00 11 11 15 15 0A   x 00 00 11 0A 04 0A 11
y 00 00 11 11 0F 01 0E   z 00 00 1F 02 04 08 1F   { 02 04 04 08 04 04 02   | 04 04 04 04 04 04 04
} 08 04 04 02 04 04 08   ~ 00 00 08 15 02 00 00
"""
LINE = 14         # line height: the naming screen's choice rows and the 17-row level select fit it
TOP = 4           # blank rows above a glyph inside its 15-row module
SPACE = 4         # space width; its advance is SPACE + SPACING - 1
SPACING = 1       # record 0's dx: letter spacing
# Palettes 0..5 as the screens use them: 0 on grey, 1 on white boxes, 2 highlight, 3 menu rows on
# orange, 4 spare, 5 on the dark blue bar of the loading screen.
FONT_COLOURS = [0xFFFFFF, 0x000000, 0xD00000, 0x603000, 0x008000, 0xFFE040]


def sheet(flags, modules, palettes, colours, bitmaps, frames, anims, char_map=b""):
    """modules: (w, h, colour); frames: lists of (module, dx, dy); anims: (loop, [(frame, ticks)])."""
    out = u8(flags, len(modules), len(palettes), colours)
    out += b"".join(u32(0xFF000000 | c) for p in palettes for c in p)
    out += b"".join(u8(*m) for m in modules) + bitmaps
    starts = [0]
    for f in frames:
        starts.append(starts[-1] + len(f))
    out += u16(len(frames), *starts)
    out += b"".join(u8(m) + u16(dx, dy) + u8(0) for f in frames for m, dx, dy in f)
    starts = [0]
    for _, entries in anims:
        starts.append(starts[-1] + len(entries))
    out += u16(len(anims)) + u8(*[loop for loop, _ in anims]) + u16(*starts)
    out += b"".join(u8(f, t) for _, entries in anims for f, t in entries)
    return out + char_map


def flat_sheet(n):
    """Frame f is module f, a flat rectangle; animation a shows frame a % frames once."""
    w, h, anchor = SIZE.get(n, DEFAULT)
    dx, dy = ANCHOR[anchor](w, h) if anchor in ANCHOR else anchor
    count = FRAME_COUNT.get(n, FRAMES)
    rects = [SPECIAL.get(n, {}).get(f, (w, h, dx, dy)) for f in range(count)]
    hue = n * 0.618 % 1.0
    palettes = [[int(c * 255) << 16 | int(g * 255) << 8 | int(b * 255)
                 for c, g, b in [colorsys.hsv_to_rgb((hue + p * 0.04) % 1.0, 0.6, 0.95 - s * 0.3)
                                 for s in range(COLOURS)]] for p in range(PALETTES)]
    anims = [(0, [(a % count, DURATION)]) for a in range(ANIMS)]
    for a, length in LOOPS.get(n, {}).items():
        anims[a] = (1, [(a % count, 2)] * length)
    return sheet(0, [(r[0], r[1], SHADE.get(n, {}).get(f, f % COLOURS)) for f, r in enumerate(rects)], palettes, COLOURS,
                 b"", [[(f, r[2], r[3])] for f, r in enumerate(rects)], anims)


def font_sheet():
    """Module and record 0: the space; module and record c - 32: ASCII c. One colour per palette."""
    words = GLYPHS.split()
    rows = {" ": [0] * 7}
    for i in range(0, len(words), 8):
        rows[words[i]] = [int(v, 16) for v in words[i + 1:i + 8]]
    chars = [chr(c) for c in range(32, 127)]
    bitmaps = b"".join(u8(*([0] * TOP + [r << 3 for r in rows[c]] + [0] * (LINE - TOP - 7)))
                       for c in chars)
    modules = [(SPACE if c == " " else 5, LINE, 0) for c in chars]
    records = [(i, SPACING if i == 0 else 0, 0) for i in range(len(chars))]
    char_map = bytes(c - 32 if 32 <= c < 127 else 0 for c in range(256))
    return sheet(1, modules, [[c] for c in FONT_COLOURS], 1, bitmaps, [records], [], char_map)


def loading_sheet():
    """The loading image: one 64x64 module, one colour per skin palette."""
    return sheet(0, [(64, 64, 0)], [[0x3070C0], [0x30A050], [0xC07030], [0x8050B0]], 1, b"",
                 [[(0, 0, 0)]], [])


def build(outdir):
    sheets = [font_sheet() if n == 43 else flat_sheet(n) for n in range(62)]
    write(os.path.join(outdir, "0"), [b""] * 4 + sheets[4:])
    write(os.path.join(outdir, "1"), sheets[:4])
    write(os.path.join(outdir, "4"), [loading_sheet()])
