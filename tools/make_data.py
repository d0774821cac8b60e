#!/usr/bin/env python3
"""Generate the game data the battle reads (run from the repo root, after make_assets.py).

Writes src/main/assets/data/db.pak, data/map.pak, images/tile.pak, scene/global.dat and
scene/sPackage.dat. Formats are those PakReader, Layout, SceneLoader and ScriptRunner read;
all numbers are big-endian. Stages: chapters of 3, 1, 1 and 1 stages, then 2 boss stages.
"""
import struct
import sys

sys.path.insert(0, 'tools')
from make_assets import ASSETS, placeholder_png, write_file, write_pak  # noqa: E402

LENGTHS = [3, 1, 1, 1, 2]
TILE = 40


def s16(*values):
    return struct.pack('>%dH' % len(values), *(v & 0xFFFF for v in values))


def str16(text):
    raw = text.encode('utf-8')
    return s16(len(raw)) + raw


def lit(v):
    """Script operand: a literal int (mode 5) or a negative one (mode 6)."""
    return (0xA000 + v) if v >= 0 else (0xC000 - v)


NONE = 0x1FFF          # no row / no string
FALSE = 0xE001         # flag false


def table(rows, write_row):
    return s16(len(rows)) + b''.join(write_row(r) for r in rows)


# ---------------------------------------------------------------- data/db.pak

def db():
    # unlockTower: {s8 stage, str16 "towers", s16 cost}
    unlock = table(range(sum(LENGTHS)), lambda i: bytes([i]) + str16('0,3') + s16(0))
    # deck (obstacles): {health, reward, str16 drop tower ids, s8 drop %}
    deck = table([(60, 20, '0', 0), (80, 30, '0,3', 100), (40, 50, '3', 100)],
                 lambda d: s16(d[0], d[1]) + str16(d[2]) + bytes([d[3]]))
    # buff: row 0 is never applied
    buff = table([0], lambda _: str16('none') + bytes([0]) + s16(0, 0, 0))
    # tower: label, desc, level, sprite, next, buff, bullet, type, damage, price, range,
    # G, H, I, J, "cap,bonus,step"
    towers = [('Box A1', 'Single shots at the lead enemy.', 0, 0, 1, 0, 0, 0, 20, 50, 120),
              ('Box A2', 'Harder single shots.', 1, 0, 2, 0, 0, 0, 35, 60, 130),
              ('Box A3', 'The hardest single shots.', 2, 0, -1, 0, 0, 0, 50, 80, 140),
              ('Orb B1', 'Three shards in a fan.', 0, 1, 4, 0, 3, 2, 15, 70, 110),
              ('Orb B2', 'Three harder shards.', 1, 1, 5, 0, 3, 2, 25, 80, 120),
              ('Orb B3', 'Three of the hardest shards.', 2, 1, -1, 0, 3, 2, 35, 100, 130)]

    def tower(t):
        return (str16(t[0]) + str16(t[1]) + bytes([t[2]]) + s16(t[3], t[4]) + bytes([t[5], t[6], t[7]])
                + s16(t[8], t[9], t[10], 0, 0) + bytes([0, 0]) + str16('1,1,1'))
    # bullet: label, image, mode, speed index, range (kind = record index; 1 and 2 are unused)
    bullets = [('pea', 0, 2, 1, 0), ('unused', -1, 2, 0, 0), ('unused', -1, 2, 0, 0), ('shard', 3, 3, 2, 0)]
    # enemyTD: health, speed, gold, lives taken, defence, sprite, flying, boss
    enemies = [('walker', 60, 40, 10, 1, 0, 2, 0, 0), ('runner', 40, 60, 15, 2, 5, 3, 0, 0),
               ('boss', 300, 30, 100, 3, 5, 3, 0, 1)]
    cards = [('Card %d' % i, 'Upgrades a tower to its top level.', 4 + i, 1) for i in range(5)]
    cards += [('Bonus %d' % b, 'Adds %d to the bonus.' % b, 9 + i, b) for i, b in enumerate((10, 20, 50))]
    entries = [('unlockTower', unlock), ('deck', deck), ('buff', buff),
               ('tower', table(towers, tower)),
               ('bullet', table(bullets, lambda b: str16(b[0]) + s16(b[1]) + bytes([b[2], b[3]]) + s16(b[4]))),
               ('enemyTD', table(enemies, lambda e: str16(e[0]) + struct.pack('>i', e[1]) + s16(*e[2:7])
                                 + bytes([e[7], e[8], 0]))),
               ('card', table(cards, lambda c: str16(c[0]) + str16(c[1]) + s16(c[2], c[3])))]
    write_pak(ASSETS + '/data/db.pak', [(n, d) for n, d in entries])


# ---------------------------------------------------------------- map and tiles

PATH = [(20, 60), (300, 60), (300, 220), (460, 220)]


def path_cells():
    cells = set()
    for (x0, y0), (x1, y1) in zip(PATH, PATH[1:]):
        for x in range(min(x0, x1), max(x0, x1) + 1, TILE):
            for y in range(min(y0, y1), max(y0, y1) + 1, TILE):
                cells.add((x // TILE, y // TILE))
    return cells


def map_and_tiles():
    cols, rows = 12, 8
    road = path_cells()
    # one layer, cells column-major; 0 = name slot 0 (tile "1"), 0xFF = empty
    cells = bytes(0 if (c, r) in road else 0xFF for c in range(cols) for r in range(rows))
    layer = bytes([cols, rows, TILE, TILE]) + cells + s16(1) + bytes([1]) + b'1' + s16(0)
    write_pak(ASSETS + '/data/map.pak', [('m0', bytes([1]) + layer)])
    write_pak(ASSETS + '/images/tile.pak', [('1', placeholder_png(TILE, TILE, (150, 120, 80, 255)))])


# ---------------------------------------------------------------- scenes

class Scene:
    """One scene body: strings, rows and runners, with operands coded for ScriptRunner."""

    def __init__(self):
        self.strings, self.rows, self.runners = [], [], []

    def s(self, text):
        if text not in self.strings:
            self.strings.append(text)
        return self.strings.index(text)

    def row(self, values):
        self.rows.append(list(values))
        return len(self.rows) - 1

    def runner(self, kind, ctrl, header, commands):
        head = [lit(kind), ctrl, NONE if header is None else self.s(header), FALSE]
        self.runners.append((head, commands))

    def body(self, triggers, named):
        out = s16(len(triggers), *triggers)
        out += s16(len(named)) + b''.join(s16(2, self.s(n), r) for n, r in named)
        out += s16(len(self.runners))
        for head, commands in self.runners:
            out += s16(len(head), *head) + s16(len(commands))
            out += b''.join(s16(len(c), *c) for c in commands)
        out += s16(len(self.strings)) + b''.join(str16(t) for t in self.strings)
        out += s16(0)
        out += s16(len(self.rows)) + b''.join(s16(len(r), *r) for r in self.rows)
        return out


# waves: {enemy type, count, path, spawn interval in ticks}
WAVES = {0: [[(0, 4, 0, 30)], [(1, 3, 0, 24)]],
         1: [[(0, 5, 0, 24)], [(1, 4, 0, 20)]],
         'boss': [[(0, 4, 0, 24)], [(2, 1, 0, 0)]]}
OBJECTS = [(0, 5, 4, 1, 1), (1, 8, 4, 2, 1), (2, 2, 5, 1, 1)]


def scene(stage):
    sc = Scene()
    boss = stage >= sum(LENGTHS[:4])
    waves = WAVES['boss'] if boss else WAVES[0 if stage == 0 else 1]
    named = [('path', sc.row(v for p in PATH for v in p))]
    named += [('object', sc.row(o)) for o in OBJECTS]
    gate = [[5, NONE if stage else sc.row([5])], [64, lit(len(waves))]]
    gate += [[65, lit(g), sc.row(v for e in w for v in e)] for g, w in enumerate(waves)]
    gate.append([67])
    if stage == 0:
        # The tutorial: a text box that holds the stage until it is tapped away.
        gate.append([35, sc.s('event[1]'), sc.s('0')])
        sc.runner(1, lit(1), 'tutorial expression,true',
                  [[100, sc.s('Build towers beside the road'), NONE], [32, lit(1)]])
    if stage == 1:
        # Shown once: the old record may be wiped.
        sc.runner(1, lit(2), 'wipe expression,true', [[110, lit(33), lit(0)], [32, lit(1)]])
    sc.runner(0, lit(-1), None, gate)
    lives = 5 if not boss else 1
    body = sc.body([sc.s('m0'), lit(150), lit(lives)], named)
    return bytes([0]) + body


def scenes():
    g = Scene()
    g.row(LENGTHS)
    # global.dat: has triggers only; offset 0, loading delay 30 ms, stage lengths = row 0
    body = s16(3, lit(0), lit(30), 0) + s16(0) + s16(0) + s16(len(g.rows)) + s16(len(LENGTHS), *LENGTHS)
    write_file(ASSETS + '/scene/global.dat', bytes([1, 0, 0]) + body)
    write_pak(ASSETS + '/scene/sPackage.dat', [(str(i), scene(i)) for i in range(sum(LENGTHS))])


if __name__ == '__main__':
    db()
    map_and_tiles()
    scenes()
