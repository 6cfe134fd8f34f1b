#!/usr/bin/env python3
"""Writes src/main/resources: txt.bin, bin.bin, lev.bin, im.bin, blank placeholder art and MIDI.

The formats are the readers' in midlet.java and GameCanvas.java. Run from the project root.
"""
import os, struct, zlib

OUT = "src/main/resources"

LABELS = ["Play", "Records", "Help", "Options", "Send ghost", "Get ghost", "Time trial", "Race",
          "Ghost race", "Back", "Sound", "Vibration", "Controls", "Rules", "About", "Exit",
          "Valley 1", "Valley 2", "Winter 1", "Winter 2", "Canyon 1", "Canyon 2",
          "Gas", "Brake", "Left", "Right", "Turbo", "Manual gas", "Auto gas",
          "Soft keys: menu, exit", "On", "Off"]
STRINGS = ["Exit", "Menu", "Loading", "Quit? Exit again", "Paused - FIRE", "Finished - FIRE",
           "Save error: ", "FIRE: race, other key: menu", "Place ", "Time ", "Best ",
           "Sending ghost...", "Getting ghost...", "Failed - press a key", "Done - press a key",
           "Ghost ", "LEFT/RIGHT: track, FIRE: go", "Your name", "OK", "Player: ",
           "Store bytes: ", "Free bytes: ",
           "Race to the finish line.", "Gas is automatic.", "FIRE: a life for turbo.",
           "Fast into a rock: crash.", "Green pick-ups: a life.", "Ghosts show past runs.",
           "Racer 1.0", "A racing game", "for MIDP 2.0 phones.", "Times are in frames.",
           "Ghosts go to the server", "set in the JAD.",
           "Ace", "Bolt", "Comet", "Dash", "Echo"]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def txt():
    return (struct.pack(">i", len(LABELS)) + b"".join(map(utf, LABELS)) +
            struct.pack(">i", len(STRINGS)) + b"".join(map(utf, STRINGS)))


def grid(rows, fmt):
    # rows[x][y]; written row by row of y, as readShortGrid/readByteGrid read them
    w, h = len(rows), len(rows[0])
    return struct.pack(">hh", w, h) + b"".join(struct.pack(">" + fmt, rows[x][y]) for y in range(h) for x in range(w))


NONE = [-1, -1, -1, -1]
# tile byte: [curve, height, lane edges near/far, second lane near/far, object x, object id]
TILES = {
    0: [0, 0, 28, 228, 28, 228] + NONE + [0, -1],       # straight
    1: [2, 0, 28, 228, 28, 228] + NONE + [0, -1],       # curves
    2: [-2, 0, 28, 228, 28, 228] + NONE + [0, -1],
    3: [3, 0, 28, 228, 28, 228] + NONE + [0, -1],
    4: [-3, 0, 28, 228, 28, 228] + NONE + [0, -1],
    5: [0, -2, 28, 228, 28, 228] + NONE + [0, -1],      # hills
    6: [0, 2, 28, 228, 28, 228] + NONE + [0, -1],
    7: [0, 6, 28, 228, 28, 228] + NONE + [0, -1],       # height step: a jump
    8: [0, 0, 28, 228, 28, 228] + NONE + [0, -127],     # tunnel
    9: [1, 0, 28, 228, 28, 228] + NONE + [0, -127],
    10: [0, 0, 28, 228, 28, 228] + NONE + [0, -2],      # gate
    11: [0, 0, 10, 118, 10, 118, 138, 246, 138, 246, 0, -1],  # fork: two lanes
    12: [0, 0, 10, 118, 10, 118] + NONE + [0, -1],      # fork: lane 0 road
    13: [0, 0, 138, 246, 138, 246] + NONE + [0, -1],    # fork: lane 1 road
    14: [0, 0, 28, 228, 28, 228] + NONE + [64, 0],      # scenery obstacle left / right
    15: [0, 0, 28, 228, 28, 228] + NONE + [192, 0],
    16: [0, 0, 28, 228, 28, 228] + NONE + [128, 12],    # slows
    17: [2, 0, 28, 228, 28, 228] + NONE + [90, 16],     # pushes with the curve
    18: [0, 0, 28, 228, 28, 228] + NONE + [170, 20],    # a life
}


def binbin():
    lookup = [[0, 0, 28, 228, 28, 228, -1, -1, -1, -1, 0, -1] for _ in range(256)]
    for t, row in TILES.items():
        lookup[128 + t] = row
    tile = [[3, 0, 0, 8, 8, 8] for _ in range(32)]
    for r in (0, 14, 22):                       # scenery obstacle, near and far
        tile[r], tile[r + 1] = [3, 0, 0, 20, 24, 16], [3, 0, 0, 10, 12, 16]
    for r, s in ((12, 8), (16, 10), (20, 6)):   # slowing, pushing, life objects
        tile[r], tile[r + 1] = [3, 0, 0, 3 * s, s, 2 * s], [3, 0, 0, 3 * s // 2, s // 2, 2 * s]
    for f, (w, h) in enumerate(((32, 20), (24, 15), (16, 10), (8, 5))):
        tile[4 + f], tile[8 + f] = [2, 0, 0, w, h, 0], [10, 0, 0, w, h, 0]  # racers, ghost
    tile[28], tile[29] = [6, 0, 0, 8, 24, 4], [6, 0, 0, 4, 12, 4]       # tunnel lane divider
    tile[30], tile[31] = [6, 0, 0, 12, 24, 0], [6, 0, 0, 6, 12, 0]      # tunnel walls
    player = [[1, 0, 0, 40, 24, -1, 0, 0, 0, 0, 0, 0] for _ in range(20)]
    signs = [[4, 0, 0, 60, 16], [4, 0, 0, 40, 16]]
    particles = [[0, 4], [0, 0], [4, 4], [4, 4]]
    ids = [[i for i in range(15)] for _ in range(3)]
    for s in range(3):
        ids[s][11], ids[s][13] = -(51 + s), 13 + 10 * s
    return (grid(lookup, "h") + grid(tile, "b") + grid(player, "h") + grid(signs, "b") +
            grid(particles, "b") + grid(ids, "b"))


def digits(v, n):
    d = []
    for _ in range(n):
        d.insert(0, v % 100)
        v //= 100
    return bytes(d)


def track(parts, forks, signs):
    tiles = []
    for count, pattern in parts:
        tiles += pattern * count
    width = len(tiles)
    length = width + 20
    tiles += [0] * 20
    runs = []
    i = 0
    while i < length:                            # runs of one tile, up to 99 long
        n = 1
        while i + n < length and tiles[i + n] == tiles[i] and n < 99:
            n += 1
        runs.append(bytes([n, 1, tiles[i]]))
        i += n
    rec = digits(len(runs), 2) + digits(width, 3) + digits(length, 3) + b"".join(runs)
    rec += bytes([len(forks)]) + b"".join(digits(v, 2) for f in forks for v in f)
    rec += bytes([len(signs)]) + b"".join(digits(v, 2) for s in signs for v in s)
    return rec


def fork_parts(two, lane0, lane1):
    return [(two, [11]), (lane0, [12]), (lane1, [13])]


def levbin():
    recs = []
    for n in range(6):
        a = 20 + 10 * n                           # the tracks differ in where things stand
        parts = [(8, [0]), (1, [10]), (a, [0]), (20, [1]), (10, [0]), (2, [14, 0, 0, 0]),
                 (10, [5]), (10, [6]), (6, [0]), (1, [7]), (12, [0]), (20, [2]),
                 (3, [16, 0, 0, 18, 0, 0]), (10, [0])]
        fork = sum(c * len(p) for c, p in parts)
        parts += fork_parts(12, 20, 16) + [(15, [0]), (25, [8]), (10, [9]), (15, [0]),
                                             (2, [15, 0, 0, 17, 0, 0]), (15, [3]), (10, [0]),
                                             (15, [4]), (20 + 5 * n, [0]), (1, [10])]
        tunnel = fork + 12 + 20 + 16 + 15
        forks = [(fork, fork + 12, fork + 32, fork + 48)]
        signs = [(0, fork - 10, fork), (1, tunnel - 10, tunnel)]
        recs.append(track(parts, forks, signs))
    out, offset = b"", 3 * len(recs)
    for r in recs:
        out += bytes([offset % 100, offset // 100 % 100, offset // 10000])
        offset += len(r)
    return out + b"".join(recs)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(note):
    events = bytes([0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events


IMAGES = {  # image id: size and colour of the blank placeholder
    0: (8, 4, (255, 255, 0)), 1: (40, 24, (200, 0, 0)), 2: (32, 20, (0, 0, 200)),
    3: (32, 24, (120, 80, 40)), 4: (60, 16, (255, 255, 255)), 5: (6, 6, (0, 200, 0)),
    6: (12, 24, (90, 90, 90)), 7: (121, 15, (255, 255, 255)), 8: (242, 121, (100, 100, 100)),
    9: (30, 10, (255, 0, 0)), 10: (32, 20, (170, 170, 170)), 12: (12, 16, (255, 128, 0)),
    13: (176, 112, (90, 160, 230)), 14: (58, 20, (60, 60, 60)),
    23: (176, 112, (200, 210, 230)), 33: (176, 112, (230, 140, 60)),
}


def main():
    files = {"txt.bin": txt(), "bin.bin": binbin(), "lev.bin": levbin(),
             "splash.png": png(176, 220, (0, 0, 80)), "napisy.png": png(176, 120, (0, 0, 160)),
             "skok.mid": midi(72), "h.mid": midi(60), "turbo.mid": midi(48)}
    for i, (w, h, c) in IMAGES.items():
        files["%d.png" % i] = png(w, h, c)
    im = b""
    for name, colour in (("51.png", (255, 255, 255)), ("52.png", (150, 150, 255)), ("53.png", (255, 220, 180))):
        data = png(2, 2, colour)
        im += ("%s;%d;" % (name, len(data))).encode() + data
    files["im.bin"] = im
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


main()
