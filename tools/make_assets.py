#!/usr/bin/env python3
"""Generate the placeholder assets of the game (run from the repo root).

Writes images/*.pak, data/sprite.pak, data/effect.pak, data/Def_Obj.dat,
payPoint.txt, gameInfo.txt under src/main/assets and res/drawable/cp.png,
info.png. Every image is one plain solid shape per cell in a colour with a
short word of our own; text uses PIL's built-in bitmap font, scaled up by
whole pixels, so the output is deterministic. All numbers are big-endian.

Reusable from other scripts (with tools/ on sys.path):
  write_pak(path, entries)     PAK container, entries = [(name, bytes)]
  pak_bytes(entries)           the same, returned as bytes
  placeholder_png(w, h, colour, word='', kind='rect') -> PNG bytes
  cells_png(w, h, cells, cols, rows=1)  -> PNG bytes of a grid of cells
  motion(frame, hold, x, mx, y)         one 7-byte motion record
  sprite_entry(rects=None, motions=None)  a sprite/effect pak entry
"""
import io
import os
import struct

from PIL import Image, ImageDraw, ImageFont

ASSETS = 'src/main/assets'
DRAWABLE = 'src/main/res/drawable'
# Renderer.imageGroupNames: group number = index
GROUPS = ['rank', 'choose_rank', 'deck', 'effect', 'midmenu', 'more', 'open',
          'ui_public', 'sprite', 'public_season_rank', 'season', 'shop',
          'choose_boss', 'public_season_boss_rank', 'load', 'teach', 'about',
          'public_season_boss', 'map', 'icon_equip', 'ui_statistic', 'help',
          'th', 'ui_inlay', 'challenge', 'ui_guoguanzanjiang',
          'ui_challegepass', 'enemy', 'bullet']
FONT = ImageFont.load_default()

# ---------------------------------------------------------------- containers

def pak_bytes(entries):
    """PAK: u16 'A', s16 count, names (u8 len + bytes), s32 cumulative ends."""
    head = struct.pack('>Hh', 0x41, len(entries))
    ends, end = b'', 0
    for name, data in entries:
        raw = name.encode('utf-8')
        assert len(raw) < 256
        head += bytes([len(raw)]) + raw
        end += len(data)
        ends += struct.pack('>i', end)
    return head + ends + b''.join(data for _, data in entries)

def write_file(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def write_pak(path, entries):
    write_file(path, pak_bytes(entries))

def _sm10(v):
    """10-bit sign-magnitude field (bit 9 = sign)."""
    assert -511 <= v <= 511
    return 512 | -v if v < 0 else v

def motion(frame, hold, x, mx, y):
    """Motion record: frame, hold << 2 (no flip), then x, mirrored x, y, 0
    as four 10-bit fields in a 40-bit word. Offsets are subtracted."""
    assert 0 <= frame < 256 and 0 <= hold < 32
    word = _sm10(x) << 30 | _sm10(mx) << 20 | _sm10(y) << 10
    return bytes([frame, hold << 2]) + word.to_bytes(5, 'big')

def sprite_entry(rects=None, motions=None):
    """Entry read by PakReader.readEntry: s8 section count, then 'c'
    (flag 0, s16 n, n x u8 x,y,w,h) and/or 'm' (s8 n, {slot, n, records})."""
    secs = []
    if rects:
        secs.append(b'\0c\0' + struct.pack('>h', len(rects))
                    + b''.join(bytes(r) for r in rects))
    if motions:
        body = b''.join(bytes([slot, len(recs)]) + b''.join(recs)
                        for slot, recs in sorted(motions.items()))
        secs.append(b'\0m' + bytes([len(motions)]) + body)
    return bytes([len(secs)]) + b''.join(secs)

# ---------------------------------------------------------------- drawing

def _text_mask(word):
    """Bitmap-font mask of word (lines split on newline), each line centred."""
    lines = []
    for line in word.split('\n'):
        m = Image.new('L', (6 * len(line) + 8, 16))
        ImageDraw.Draw(m).text((2, 2), line, 255, font=FONT)
        box = m.getbbox() or (0, 0, 1, 1)
        lines.append(m.crop((box[0], 3, box[2], 14)))
    w = max(m.width for m in lines)
    out = Image.new('L', (w, 12 * len(lines)))
    for i, m in enumerate(lines):
        out.paste(m, ((w - m.width) // 2, 12 * i))
    return out.crop(out.getbbox() or (0, 0, 1, 1))

def ink(fill):
    """Readable text colour on fill."""
    r, g, b = fill[:3]
    return (20, 20, 20, 255) if r * .299 + g * .587 + b * .114 > 140 \
        else (255, 255, 255, 255)

def label(img, box, word, colour=None, fill=(0, 0, 0), maxscale=5):
    """Word centred in box, scaled up by the largest whole factor that fits."""
    if not word:
        return
    m = _text_mask(word)
    bw, bh = box[2] - box[0], box[3] - box[1]
    s = max(1, min(maxscale, int(bw * .75) // m.width, int(bh * .55) // m.height))
    m = m.resize((m.width * s, m.height * s), Image.NEAREST)
    pos = (box[0] + (bw - m.width + 1) // 2, box[1] + (bh - m.height + 1) // 2)
    img.paste(colour or ink(fill), pos, m)

def shape(img, box, colour, kind='rect', word='', width=0):
    """One solid shape in box: rect, ellipse, ring (outlined ellipse),
    frame (outlined rect) or down (down-pointing triangle); then a word."""
    d = ImageDraw.Draw(img)
    x0, y0, x1, y1 = box[0], box[1], box[2] - 1, box[3] - 1
    if kind == 'ellipse':
        d.ellipse((x0, y0, x1, y1), fill=colour)
    elif kind == 'ring':
        d.ellipse((x0, y0, x1, y1), outline=colour, width=width or 4)
    elif kind == 'frame':
        d.rectangle((x0, y0, x1, y1), outline=colour, width=width or 4)
    elif kind == 'down':
        d.polygon([(x0, y0), (x1, y0), ((x0 + x1) / 2, y1)], fill=colour)
    else:
        d.rectangle((x0, y0, x1, y1), fill=colour)
    label(img, box, word, fill=colour)

def png(img):
    buf = io.BytesIO()
    img.save(buf, 'PNG', optimize=True)
    return buf.getvalue()

def canvas(w, h):
    return Image.new('RGBA', (w, h), (0, 0, 0, 0))

def placeholder_png(w, h, colour, word='', kind='rect'):
    """A w x h PNG holding one shape of colour with word centred on it."""
    img = canvas(w, h)
    shape(img, (0, 0, w, h), colour, kind, word)
    return png(img)

def cells_png(w, h, cells, cols, rows=1, pad=0):
    """A w x h PNG split into cols x rows equal cells, filled row by row.
    cells = [(colour, word[, kind[, inset]])]; None leaves a cell empty."""
    img = canvas(w, h)
    cw, ch = w // cols, h // rows
    for i, c in enumerate(cells):
        if c is None:
            continue
        colour, word = c[0], c[1]
        kind = c[2] if len(c) > 2 else 'rect'
        k = pad + (c[3] if len(c) > 3 else 0)
        x, y = i % cols * cw, i // cols * ch
        shape(img, (x + k, y + k, x + cw - k, y + ch - k), colour, kind, word)
    return png(img)

def backdrop(w, h, colour, word='', word_box=None):
    """A full-screen rect with an optional word in word_box."""
    img = canvas(w, h)
    shape(img, (0, 0, w, h), colour)
    label(img, word_box or (0, 0, w, h), word, fill=colour)
    return png(img)

def shade(c, f):
    """Darken (f < 1) or lighten (f > 1) an RGB colour."""
    if f <= 1:
        return tuple(int(v * f) for v in c[:3]) + (255,)
    return tuple(int(v + (255 - v) * (f - 1)) for v in c[:3]) + (255,)

def digits(w, h, colour, chars='0123456789'):
    return cells_png(w * len(chars), h, [(colour, ch) for ch in chars],
                     len(chars))

# ---------------------------------------------------------------- palette

WHITE, BLACK = (240, 240, 240, 255), (30, 30, 30, 255)
GREY, DARK = (140, 140, 140, 255), (70, 70, 80, 255)
GREEN, RED = (50, 170, 70, 255), (200, 50, 50, 255)
BLUE, ORANGE = (60, 110, 210, 255), (230, 130, 30, 255)
GOLD, PURPLE = (235, 195, 40, 255), (140, 60, 190, 255)
TEAL, PINK = (30, 150, 150, 255), (220, 90, 170, 255)
BROWN, NAVY = (140, 95, 50, 255), (35, 45, 90, 255)
FAM_A, FAM_B = (70, 140, 235, 255), (245, 150, 50, 255)  # tower families
CHAPTER = [(70, 150, 80, 255), (190, 150, 60, 255), (80, 120, 190, 255),
           (170, 70, 80, 255)]

def alpha(c, a):
    return c[:3] + (a,)

# ---------------------------------------------------------------- image groups

def group_rank():
    tower_icons = [(shade(FAM_A, 1 - .25 * i), 'A%d' % (i + 1)) for i in range(3)] \
        + [(shade(FAM_B, 1 - .25 * i), 'B%d' % (i + 1), 'ellipse') for i in range(3)]
    puff = canvas(336, 84)
    for i in range(4):  # a growing, fading smoke ball per cell
        r = 20 + 7 * i
        shape(puff, (84 * i + 42 - r, 42 - r, 84 * i + 42 + r, 42 + r),
              alpha(shade(GREY, 1 + .15 * i), 230 - 40 * i), 'ellipse')
    bubble = canvas(34, 20)
    shape(bubble, (0, 0, 34, 20), WHITE, 'ellipse')
    label(bubble, (2, 0, 14, 20), '+', fill=WHITE)
    return {
        2: digits(9, 13, GOLD),
        8: cells_png(240, 40, tower_icons, 6, pad=2),
        9: cells_png(160, 40, [(RED, 'SELL', 'ellipse'), (GREEN, 'UP', 'ellipse'),
                               (GREY, 'UP', 'ellipse'), (GOLD, 'MAX', 'ellipse')], 4),
        14: placeholder_png(20, 20, RED, 'S', 'ellipse'),
        15: cells_png(120, 20, [(alpha(shade(GOLD, 1 + .1 * i), 200), '*', 'ellipse', i % 3)
                                for i in range(6)], 6),
        16: cells_png(24, 24, [(alpha((120, 200, 255), 190), '', 'ellipse'),
                               (alpha((170, 225, 255), 190), '', 'ellipse', 1)], 1, 2),
        17: cells_png(24, 24, [(alpha((90, 200, 60), 190), '', 'ellipse'),
                               (alpha((150, 230, 90), 190), '', 'ellipse', 1)], 1, 2),
        23: cells_png(64, 16, [(GOLD, '', 'down', k) for k in (0, 1, 2, 1)], 4),
        26: placeholder_png(40, 40, DARK, 'MENU'),
        27: placeholder_png(40, 40, GREEN, 'PLAY', 'ellipse'),
        28: placeholder_png(40, 40, ORANGE, 'PAUSE'),
        29: placeholder_png(40, 40, (150, 200, 240, 255), 'x1', 'ellipse'),
        30: placeholder_png(40, 40, NAVY, 'x2', 'ellipse'),
        50: png(puff),
        51: png(bubble),
        60: placeholder_png(36, 10, shade(FAM_A, .5), '', 'ellipse'),
        61: placeholder_png(36, 10, shade(FAM_B, .5), '', 'ellipse'),
    }

def group_choose_rank():
    start = canvas(118, 46)
    label(start, (0, 0, 118, 46), 'START', WHITE)
    return {
        0: placeholder_png(16, 16, GREY),
        1: placeholder_png(118, 46, GREEN),
        2: png(start),
        3: placeholder_png(30, 20, GREEN, 'DONE'),
        6: digits(10, 14, WHITE, '012345678'),
        7: placeholder_png(70, 70, TEAL, '', 'ellipse'),  # the code draws the number
        28: placeholder_png(70, 70, GOLD, '', 'ellipse'),
        8: placeholder_png(16, 16, GOLD, '*', 'ellipse'),
        9: placeholder_png(16, 16, DARK, '*', 'ellipse'),
        10: placeholder_png(30, 20, ORANGE, 'CLR', 'ellipse'),
        24: placeholder_png(14, 20, RED),
        11: placeholder_png(30, 30, BLACK, 'LOCK'),
    }


# effect id -> (size, colour, kind, word)
EFFECTS = {1: (24, (255, 230, 90, 230), 'ellipse', ''),
           18: (40, (120, 230, 120, 200), 'ellipse', 'UP'),
           19: (48, (90, 220, 230, 200), 'ellipse', 'UP'),
           22: (40, (180, 90, 230, 255), 'ring', ''),
           26: (32, (255, 250, 200, 220), 'ellipse', '*'),
           27: (48, (250, 140, 40, 220), 'ellipse', 'DROP'),
           46: (40, (250, 120, 200, 200), 'ellipse', '')}

def group_effect():
    return {i: placeholder_png(s, s, c, w, k) for i, (s, c, k, w) in EFFECTS.items()}

def group_open():
    title = canvas(480, 320)  # a frame, then the title word area clear of the buttons
    shape(title, (0, 0, 480, 320), (120, 140, 200, 255))
    shape(title, (8, 8, 472, 312), NAVY)
    shape(title, (70, 24, 350, 150), (70, 90, 160, 255), 'rect', 'TITLE')
    emblem = canvas(160, 100)  # "TAP" is drawn over its lower half
    shape(emblem, (0, 0, 160, 100), (90, 60, 140, 255), 'ellipse')
    label(emblem, (20, 10, 140, 50), 'EMBLEM', fill=(90, 60, 140))
    on, off = GREEN, DARK
    return {
        27: png(title),
        29: placeholder_png(114, 79, ORANGE, 'ADVENTURE'),
        31: placeholder_png(88, 72, PURPLE, 'BOSS'),
        30: placeholder_png(30, 30, RED, 'X', 'ellipse'),
        28: cells_png(324, 44, [(on, 'MUS ON'), (on, 'SND ON'), (BLUE, 'HELP'),
                                (TEAL, 'ABOUT'), (off, 'MUS OFF'), (off, 'SND OFF')], 6, pad=2),
        2: cells_png(240, 40, [(on, 'M ON', 'ellipse'), (on, 'S ON', 'ellipse'),
                               (BLUE, '?', 'ellipse'), (TEAL, 'i', 'ellipse'),
                               (off, 'S OFF', 'ellipse'), (off, 'M OFF', 'ellipse')], 6),
        1: placeholder_png(50, 50, GREY, 'SET', 'ellipse'),
        6: placeholder_png(300, 160, (60, 70, 110, 255), 'SOUND?'),
        7: cells_png(200, 80, [(GREEN, 'ON'), (RED, 'OFF'),
                               (shade(GREEN, .55), 'ON'), (shade(RED, .55), 'OFF')], 2, 2, pad=2),
        13: placeholder_png(300, 60, BROWN, 'OPTIONS'),
        8: cells_png(120, 30, [(shade(GOLD, .6 + .13 * i), '', 'ellipse') for i in range(4)], 4),
        0: png(emblem),
        10: backdrop(480, 320, (40, 60, 90, 255)),
        11: backdrop(480, 320, (44, 65, 96, 255)),
        12: backdrop(480, 320, (48, 70, 102, 255)),
        14: placeholder_png(60, 20, WHITE, 'TAP'),
        **{21 + i: placeholder_png(60, 60, c)
           for i, c in enumerate(CHAPTER + [TEAL, PINK])},
    }

def group_ui_public():
    return {
        8: placeholder_png(480, 50, (60, 50, 40, 255)),
        10: placeholder_png(40, 40, RED, 'BACK'),
        11: placeholder_png(40, 40, BLUE, '?', 'ellipse'),
        12: digits(10, 14, WHITE, '0123456789/'),
        16: placeholder_png(40, 40, GOLD, '>', 'ellipse'),
    }

def group_season_rank():
    # 9/14 and 13/0 are both centred at (240, 55) on the chapter and level
    # screens, so 13/0 covers the middle of 9/14: the word sits on top.
    title = canvas(260, 66)
    shape(title, (0, 0, 260, 66), BROWN)
    label(title, (0, 1, 260, 20), 'ADVENTURE', fill=BROWN)
    return {14: png(title),
            17: placeholder_png(80, 60, (80, 110, 70, 255), '', 'ellipse'),
            22: placeholder_png(80, 60, (110, 80, 70, 255), '', 'ellipse')}

def group_season():
    out = {}
    for c, col in enumerate(CHAPTER):
        out[2 * c] = placeholder_png(150, 110, col, 'CH %d' % (c + 1))
        out[2 * c + 1] = placeholder_png(150, 110, shade(col, 1.5), '', 'frame')
    return out

def group_choose_boss():
    return {
        0: backdrop(480, 240, (60, 40, 60, 255)),
        1: placeholder_png(80, 60, (110, 70, 100, 255), '', 'ellipse'),
        2: placeholder_png(200, 30, PURPLE, 'CHALLENGE'),
        3: placeholder_png(120, 120, alpha(GOLD, 200), '', 'ring'),
        4: placeholder_png(220, 200, (90, 70, 110, 255)),
        5: placeholder_png(30, 20, GREEN, 'WON'),
        6: placeholder_png(160, 24, DARK),
        7: placeholder_png(50, 20, GOLD, 'BEST'),
        8: digits(10, 14, WHITE, '0123456789/'),
        10: placeholder_png(60, 60, TEAL, 'I1', 'ellipse'),
        11: placeholder_png(60, 60, PINK, 'I2', 'ellipse'),
        22: placeholder_png(50, 20, RED, 'NEED'),
        31: cells_png(180, 240, [(alpha(BLACK, 170), 'BOSS %d' % (i + 1))
                                 for i in range(12)], 1, 12),
    }

def group_load():
    return {
        0: backdrop(480, 320, (25, 30, 45, 255), word='LOADING',
                    word_box=(0, 205, 480, 245)),
        1: placeholder_png(220, 100, (50, 60, 120, 255), 'PAUSED'),
        2: cells_png(210, 62, [(DARK, ''), (GREEN, '')], 1, 2),
        7: cells_png(120, 160, [(TEAL, '', 'ellipse', 4),
                                (shade(TEAL, 1.3), '', 'ellipse', 8)], 1, 2),
    }

def group_about():
    img = canvas(480, 320)
    shape(img, (0, 0, 480, 320), (50, 60, 70, 255))
    label(img, (0, 60, 480, 160), 'ABOUT', fill=(50, 60, 70))
    label(img, (100, 170, 380, 220), 'placeholder', fill=(50, 60, 70))
    return {0: png(img)}

def group_help():
    # The halves of a page are drawn right-middle and left-middle at
    # (240, 160), so each must be at most 240 wide.
    out = {11: backdrop(480, 320, (40, 70, 60, 255)),
           12: placeholder_png(160, 40, GOLD, 'HELP')}
    for p in range(3):
        for h in range(2):
            out[2 * p + h] = placeholder_png(
                200, 230, shade(WHITE, .9 - .1 * h),
                'PAGE %d\n%d%s' % (p + 1, p + 1, 'ab'[h]))
    return out

def group_map():
    return {c: backdrop(480, 320, shade(col, .45)) for c, col in enumerate(CHAPTER)}

def group_deck():
    return {0: placeholder_png(40, 40, GREY, 'ROCK', 'ellipse'),
            1: placeholder_png(80, 40, BROWN, 'CRATE'),
            46: placeholder_png(40, 40, PINK, 'GIFT')}

def group_bullet():
    out = {}
    for t in range(6):
        base = FAM_A if t < 3 else FAM_B
        col = shade(base, 1 - .25 * (t % 3))
        out[t] = cells_png(36, 12, [(col, '', 'ellipse', k) for k in (2, 1, 0)], 3)
    return out

# ---------------------------------------------------------------- sprites

TOWER = 32            # tower cell (3 levels x 3 frames, sheet 96 x 96)
ENEMY = 28            # enemy cell (2 walk frames, sheet 56 x 28)
CARD_W, CARD_H = 28, 36
BOSS_CARD = 60
CARDS = [((200, 80, 80), 'C0'), ((80, 170, 90), 'C1'), ((80, 120, 210), 'C2'),
         ((200, 160, 50), 'C3'), ((160, 90, 200), 'C4'),
         ((230, 210, 120), '+10'), ((230, 190, 70), '+20'), ((220, 160, 20), '+50')]

def tower_sheet(base, kind, fam):
    img = canvas(3 * TOWER, 3 * TOWER)
    for lv in range(3):
        k = 4 - 2 * lv                        # higher level: larger and darker
        for f in range(3):                    # idle, fire 1, fire 2 (lighter)
            col = shade(shade(base, 1 - .25 * lv), 1 + .3 * f)
            shape(img, (f * TOWER + k, lv * TOWER + k, (f + 1) * TOWER - k,
                        (lv + 1) * TOWER - k), col, kind, '%s%d' % (fam, lv + 1))
    return png(img)

def enemy_sheet(base, word):
    img = canvas(2 * ENEMY, ENEMY)
    shape(img, (0, 0, ENEMY, ENEMY), base, 'ellipse', word)
    shape(img, (ENEMY + 2, 2, 2 * ENEMY - 2, ENEMY), shade(base, .8), 'ellipse', word)
    return png(img)

def sprites():
    """(images of group 8, entries of data/sprite.pak), keyed by sprite id."""
    imgs, data = {}, {}
    trect = [(f * TOWER, lv * TOWER, TOWER, TOWER) for lv in range(3) for f in range(3)]
    for sid, base, kind, fam, hold in ((0, FAM_A, 'rect', 'A', 3),
                                       (1, FAM_B, 'ellipse', 'B', 5)):
        idle = [motion(0, 1, TOWER // 2, TOWER // 2, -TOWER // 2)]
        fire = [motion(f, hold, TOWER // 2, TOWER // 2, -TOWER // 2) for f in (1, 2)]
        imgs[sid] = tower_sheet(base, kind, fam)
        data[sid] = sprite_entry(trect, {0: idle, 1: idle, 8: fire})
    # sprite 12: drawn only by the loading screen, which picks a sprite 0..12 at random
    imgs[12] = placeholder_png(TOWER, TOWER, TEAL, '12', 'ellipse')
    data[12] = sprite_entry([(0, 0, TOWER, TOWER)], {0: [motion(0, 1, TOWER // 2, TOWER // 2, -TOWER // 2)]})
    erect = [(0, 0, ENEMY, ENEMY), (ENEMY, 0, ENEMY, ENEMY)]
    for sid, base, word in ((2, RED, 'W'), (3, PURPLE, 'R')):
        walk = [motion(f, 3, ENEMY // 2, ENEMY // 2, -10) for f in (0, 1)]
        imgs[sid] = enemy_sheet(base, word)
        data[sid] = sprite_entry(erect, {0: [motion(0, 1, 14, 14, -10)], 4: walk})
    for i, (col, word) in enumerate(CARDS):
        still = [motion(0, 1, CARD_W // 2, CARD_W // 2, 0)]
        imgs[4 + i] = placeholder_png(CARD_W, CARD_H, col + (255,), word)
        data[4 + i] = sprite_entry([(0, 0, CARD_W, CARD_H)] * 5, {0: still, 4: still})
    for i, col in enumerate((RED, NAVY)):
        imgs[40 + i] = placeholder_png(BOSS_CARD, BOSS_CARD, col, 'B%d' % (i + 1))
        data[40 + i] = sprite_entry([(0, 0, BOSS_CARD, BOSS_CARD)] * 2)
    return imgs, data

def effects():
    """data/effect.pak entries: slot 0 = 3 records, whole image centred."""
    out = {}
    for i, (s, _, _, _) in EFFECTS.items():
        out[i] = sprite_entry(motions={0: [motion(0, 2, s // 2, s // 2, -(s // 2))] * 3})
    return out

# ---------------------------------------------------------------- text files

PAY_POINTS = """pay points: name#code#id#desc
Go on#0#PP_ITEM_0#placeholder: the stage goes on with full lives
Card 0 pack#0#PP_ITEM_1#placeholder: ten of card 0
Card 1 pack#1#PP_ITEM_2#placeholder: ten of card 1
Card 2 pack#1#PP_ITEM_3#placeholder: ten of card 2
Card 3 pack#1#PP_ITEM_4#placeholder: ten of card 3
Card 4 pack#1#PP_ITEM_5#placeholder: ten of card 4
"""

GAME_INFO = """<help
Tap a free tile to build a tower.
Tap a tower to upgrade or sell it.
Stop the enemies before they reach your base.
/>
<about
Placeholder build. All art and text are stand-ins.
/>
<load
Tip: upgraded towers hit harder.
Tip: selling a tower gives some gold back.
/>
"""

# ---------------------------------------------------------------- main

def main():
    sprite_imgs, sprite_data = sprites()
    groups = {0: group_rank(), 1: group_choose_rank(), 2: group_deck(),
              3: group_effect(), 6: group_open(), 7: group_ui_public(),
              8: sprite_imgs, 9: group_season_rank(), 10: group_season(),
              12: group_choose_boss(),
              13: {0: placeholder_png(200, 30, GOLD, 'CHAPTERS')},
              14: group_load(), 16: group_about(),
              17: {30: placeholder_png(40, 40, BLACK, 'LOCK')},
              18: group_map(), 21: group_help(), 28: group_bullet()}
    for g, name in enumerate(GROUPS):
        images = groups.get(g, {})
        write_pak('%s/images/%s.pak' % (ASSETS, name),
                  [(str(k), images[k]) for k in sorted(images)])
    write_pak(ASSETS + '/data/sprite.pak',
              [(str(k), sprite_data[k]) for k in sorted(sprite_data)])
    eff = effects()
    write_pak(ASSETS + '/data/effect.pak', [(str(k), eff[k]) for k in sorted(eff)])
    # object id -> deck image slot, rows x cols s16, row-major
    write_file(ASSETS + '/data/Def_Obj.dat',
               struct.pack('>bb6h', 3, 2, 0, 0, 1, 1, 2, 46))
    write_file(ASSETS + '/payPoint.txt', PAY_POINTS.encode('utf-8'))
    write_file(ASSETS + '/gameInfo.txt', GAME_INFO.encode('utf-8'))
    write_file(DRAWABLE + '/cp.png', placeholder_png(240, 120, BLUE, 'LOGO', 'ellipse'))
    write_file(DRAWABLE + '/info.png', placeholder_png(240, 120, TEAL, 'INFO'))


if __name__ == '__main__':
    main()
