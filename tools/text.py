"""Writes "/6" (the text packs, one entry per pack) and the blank sound packs "/7" and "/11".

A string whose role the code makes plain has a short label; every other id is "Text <id>".
Rules the code relies on: ASCII, at least 2 characters, no trailing space, '|' is the dog's name
(only in ids that go through GameFlow.expandPipes), the default name (in-game 140) at most 5
capitals.
"""
import os
import sys

from pack import text_pack, write

# Pack 0: boot, main menu, settings, offers, level select (GameView screens 7-28, 48-49).
MENU = {
    0: "Enable sound?",
    5: "Press any key",
    6: "Play", 7: "Offers", 8: "Settings", 9: "About", 10: "Exit",
    11: "Sound", 12: "Vibration", 13: "Reset",
    18: "Are you sure?",
    19: "Yes", 20: "No",  # also on / off in the settings rows
    24: "Link0", 25: "Link1", 26: "Link2", 27: "Link3", 28: "Link4",  # app property "URL-" + s
    29: "Open link", 30: "Open link",
    41: "Select level",
    59: "Profile erased",
}
LEVELS = ["Home", "Outdoors 1", "Outdoors 2", "Bath", "Hub", "Course", "Event 1", "Event 4",
          "Trick contest", "Timed event", "Training", "Level 11", "Event 2", "Event 3", "Intro",
          "Naming", "Event 5"]
MENU.update({42 + i: name for i, name in enumerate(LEVELS)})

# Pack 1: credits, entries 0..62 repeated; id 3 gets " " + MIDlet-Version appended.
CREDITS = {3: "Version"}

PAUSE = {0: "Resume", 1: "Main menu", 2: "Sound", 3: "Vibration", 4: "Exit",
         10: "Are you sure?", 11: "Yes", 12: "No"}  # 11/12 are also on / off

# Pack 2: in-game (screens 33-37), loaded by GameScreen.runLoadingStage.
GAME = dict(PAUSE)
GAME.update({
    5: "Stats",
    14: "points",
    19: "Digs",
    34: "Ready", 35: "Set", 36: "Go!",
    43: "Yes", 44: "No",
    137: "Yes", 138: "No",
    139: "Name your dog",
    140: "REX",
    141: "Keep the name |?",
    142: "Yes", 143: "No",
    214: "New trick!", 216: "Start with these rounds?",
    217: "Points", 218: "Bonus", 219: "Penalty", 220: "Total",
    221: "Trick contest",
    225: "Try 1:", 226: "Try 2:", 227: "Try 3:",
    228: "Rank", 229: "Target",
    231: "Rank 1", 232: "Rank 2", 233: "Rank 3",
    234: "Failed", 236: "Try again", 237: "Leave",
    238: "Passed",
    242: "Score", 243: "Total",
    244: "Championship", 254: "Event 2", 258: "Event 3", 262: "points", 263: "Event 4",
    266: "Event 5", 269: "sec", 276: "Timed event",
    286: "Mood up!",
})

# Place hints (GameScreen.showPlaceHint, 172 + collision code): code 3 + i leads to level
# GameScreen.EXITS[i] = 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, and code 14 to the clinic.
GAME.update({175 + i: LEVELS[l] for i, l in enumerate([0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11])})
GAME[186] = "Clinic"

# Pack 3: loading screen; 0 is the title, 1..10 tips.
LOADING = {0: "Loading"}

# Pack 4: clinic (screens 42-46) with its pause menu.
STATS = ["Health", "Energy", "Hygiene", "Intelligence", "Affection"]  # remarks 23, 29, 35, 41, 47
GRADES = ["very low", "low", "fair", "good", "high", "very high"]  # stat level -3..2
CLINIC = dict(PAUSE)
CLINIC.update({
    13: "Check-up", 14: "Examination", 15: "Leave",
    16: "Health", 17: "Energy", 18: "Affection", 19: "Intelligence", 20: "Hygiene",
    21: "Report for |",
    22: "End of report",
})
for k, stat in enumerate(STATS):
    for g, grade in enumerate(GRADES):
        # Page 3 joins remarks 35.., 41.. and 47.. directly, so the last two lead with a space.
        CLINIC[23 + 6 * k + g] = (" " if k >= 3 else "") + "| %s: %s." % (stat.lower(), grade)

# (labels, number of strings) for packs 0..4.
PACKS = [(MENU, 60), (CREDITS, 63), (GAME, 294), (LOADING, 11), (CLINIC, 53)]


def strings(labels, count):
    return [labels.get(i, "Text %d" % i) for i in range(count)]


def build(outdir):
    write(os.path.join(outdir, "6"), [text_pack(strings(l, n)) for l, n in PACKS])
    # Blank sounds: DataReader.playSound makes no player for an empty entry.
    write(os.path.join(outdir, "7"), [b""] * 2)
    write(os.path.join(outdir, "11"), [b""] * 13)


if __name__ == "__main__":
    build(sys.argv[1])
