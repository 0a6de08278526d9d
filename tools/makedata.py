#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (run: python3 tools/makedata.py).

Packs "/0" (title images), "/1" (font), "/2" (texts) and the sounds s0..s6.mid. Every image is a
plain single-colour rectangle, every text says its id, every sound is silent. The byte formats are
the ones GloftMMN2 and SpriteSheet read (see notes/PACKS.md and notes/SHEETFMT.md).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    """u16 n, n + 1 u32 offsets into the data (big-endian), then the entries one after another."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('>H%dI' % len(offsets), len(entries), *offsets) + b''.join(entries)


def text_entry(ids):
    """u16 count, then writeUTF strings; string k of the table reads "TEXT k"."""
    out = struct.pack('>H', len(ids))
    for k in ids:
        s = ('TEXT %d' % k).encode()
        out += struct.pack('>H', len(s)) + s
    return out


def png(w, h, rgb):
    """A w x h PNG filled with colour rgb (0xRRGGBB): 8-bit truecolour, no filtering."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + struct.pack('>I', rgb)[1:] * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def rle(pixels):
    """Runs of palette index 1 for a 2-colour palette: one byte (run - 1) << 1 | 1, runs up to 128.
    pixels is a pixel count (all index 1) or a string of '0' and '1', one char a pixel."""
    if isinstance(pixels, int):
        pixels = '1' * pixels
    out = b''
    i = 0
    while i < len(pixels):
        run = 1
        while run < 128 and i + run < len(pixels) and pixels[i + run] == pixels[i]:
            run += 1
        out += bytes([(run - 1) << 1 | int(pixels[i])])
        i += run
    return out


def sheet(frames, groups, colours, seqs=()):
    """SpriteSheet bytes (RLE kind). frames: (w, h, filled); groups: lists of (frame, dx, dy, flags);
    colours: one 0xRRGGBB per palette (index 0 transparent, index 1 the colour); seqs: lists of
    (group, duration, dx, dy, flags)."""
    b = lambda *v: bytes(x & 255 for x in v)
    u16 = lambda v: struct.pack('<H', v)
    out = b(0, 0) + struct.pack('<I', 0x1000001) + u16(len(frames))   # flags: frame rects, RLE
    for w, h, filled in frames:
        # a solid-colour entry (filled = ('solid', 0xRRGGBB)): width byte 0x80, then B, G, R, 0, w, h
        out += b(0x80, filled[1], filled[1] >> 8, filled[1] >> 16, 0, w, h) if solid(filled) else b(w, h)
    parts = [p for g in groups for p in g]
    out += u16(len(parts)) + b''.join(b(*p) for p in parts)
    out += u16(len(groups)) + b(*[len(g) for g in groups])
    for g in groups:
        x0 = min(dx for f, dx, dy, fl in g)
        y0 = min(dy for f, dx, dy, fl in g)
        x1 = max(dx + frames[f][0] for f, dx, dy, fl in g)
        y1 = max(dy + frames[f][1] for f, dx, dy, fl in g)
        out += b(x0, y0, x1 - x0, y1 - y0)
    steps = [s for q in seqs for s in q]
    out += u16(len(steps)) + b''.join(b(*s) for s in steps)
    out += u16(len(seqs)) + b(*[len(q) for q in seqs])
    out += u16(0x5515) + b(len(colours), 2)                      # RGB555 palettes of 2 colours
    for c in colours:
        out += u16(0) + u16((c >> 9 & 0x7c00) | (c >> 6 & 0x3e0) | (c >> 3 & 0x1f))
    out += u16(0xffff)                                           # RLE pixel data
    for w, h, filled in frames:
        data = rle(filled if isinstance(filled, str) else w * h) if filled and not solid(filled) else b''
        out += u16(len(data)) + data
    return out


def solid(filled):
    """A solid-colour frame ('solid', 0xRRGGBB): a filled rectangle in sheets loaded with solid
    colours (the menu widgets, "/9" entry 4). One of at most 1x1 is a placeholder where the code
    draws a text, an icon or the figure; every 0x0 frame counts as a marker for markerPosition."""
    return isinstance(filled, tuple)


def silent_midi():
    """Standard MIDI file, format 0, one track holding only its end, one second after the start."""
    track = b'\x81\x40\xff\x2f\x00'                              # delta 192 ticks, end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# 5x7 shapes of the characters that placeholder texts use ("TEXT" and the digits of the id)
SHAPES = {'T': '11111 00100 00100 00100 00100 00100 00100', 'E': '11111 10000 10000 11110 10000 10000 11111',
          'X': '10001 10001 01010 00100 01010 10001 10001', '0': '01110 10001 10011 10101 11001 10001 01110',
          '1': '00100 01100 00100 00100 00100 00100 01110', '2': '01110 10001 00001 00010 00100 01000 11111',
          '3': '11110 00001 00001 01110 00001 00001 11110', '4': '00010 00110 01010 10010 11111 00010 00010',
          '5': '11111 10000 11110 00001 00001 10001 01110', '6': '00110 01000 10000 11110 10001 10001 01110',
          '7': '11111 00001 00010 00100 01000 01000 01000', '8': '01110 10001 10001 01110 10001 10001 01110',
          '9': '01110 10001 10001 01111 00001 00010 01100'}


def glyph(c):
    """6x8 pixels of character c: its 5x7 shape with a blank column and row, or a solid block."""
    if c not in SHAPES:
        return True
    return ''.join(row + '0' for row in SHAPES[c].split()) + '0' * 6


def font():
    """Frame 0 is the space (4 wide, its height the line height), frames 1..108 the 6x8 glyphs:
    3..28 are A..Z and 29..38 the digits. Group 0 entry i shows frame i; entry 0's dx is the
    1-pixel gap after every glyph. drawFrame builds image slot 0 from palette 1, so palette 1 is
    the plain text colour (white) and palette 0 the text colour 1 (dark brown), which the intro
    pages, the character panel and the hint box draw on light backs."""
    chars = {3 + i: chr(65 + i) for i in range(26)}
    chars.update({29 + i: str(i) for i in range(10)})
    frames = [(4, 8, False)] + [(6, 8, glyph(chars.get(i))) for i in range(1, 109)]
    glyphs = [(i, 1 if i == 0 else 0, 0, 0) for i in range(len(frames))]
    return sheet(frames, [glyphs], [0x402000, 0xFFFFFF])


# ---- level data: map, objects, units, tables (see notes/LEVELDATA.md) ----

W, H = 16, 6                  # map cells: columns (x) and rows (y); room A x 0..6, wall x 7, room B x 8..15
DOOR = (2, 3)                 # rows of the wall column x = 7 left open: the door between the rooms
ZONES = [(14, 14), (140, 70)]  # camera zones (type 34): top-left of a 128x115 view, room A and room B
PLACE_NAMES = 4               # places 0..3 (playerClass), one object list each in "/12"
u16 = lambda *v: struct.pack('<%dH' % len(v), *[x & 0xffff for x in v])
u8 = lambda *v: bytes(x & 255 for x in v)


def centre(x, y):
    """Screen pixel (isometric world) of the centre of map cell x, y (GameView.cartToIso)."""
    return (x - y) * 14 + H * 14, (x + y + 1) * 7 + 35


def rgb555(c, opaque=True):
    """0xRRGGBB as RGB555 with bit 15 set: rgb555ToArgb turns bit 15 into the alpha."""
    return (0x8000 if opaque else 0) | (c >> 9 & 0x7c00) | (c >> 6 & 0x3e0) | (c >> 3 & 0x1f)


def shape(w, h, kind):
    """Pixels ('0'/'1', row by row) of a plain shape: 'diamond' (a floor tile), 'block' (a wall:
    diamond top, straight sides), 'hstripe' / 'vstripe' (part variants) or a full rectangle."""
    rows = []
    for r in range(h):
        if kind == 'diamond':
            half = 2 * (r + 1) if r < h // 2 else 2 * (h - r)
        elif kind == 'block':
            half = 2 * (r + 1) if r < 7 else (w // 2 if r < h - 7 else 2 * (h - r))
        else:
            half = w // 2
        half = min(half, w // 2)
        row = ''.join('1' if w // 2 - half <= c < w // 2 + half else '0' for c in range(w))
        if kind == 'hstripe' and r % 2:
            row = '0' * w
        if kind == 'vstripe':
            row = ''.join('0' if c % 2 else ch for c, ch in enumerate(row))
        rows.append(row)
    return ''.join(rows)


def stat_records():
    """/3 entry 0 (Player.loadTables): u8 count, then per stat: u16 name text id (108 + stat),
    u8 flags (bit 0: left out of the stat list), s8 min, s8 max, u8 start value, u8 k, k ranges of
    (u16 id, s8 min, s8 max). Stat 0 look, 1 name, 2..7 parts, 9 mood (ranges 0..6), 12..23 needs,
    24 money."""
    out = u8(25)
    for k in range(25):
        lo, hi, start, flags = 0, 100, 0, 1
        if 2 <= k <= 7:
            hi = 16
        if k == 9:
            lo = -100
        if 12 <= k <= 23:
            start, flags = 50, 0
        if k == 24:
            start = 200
        ranges = [(0, -128, 4), (1, 5, 19), (2, 20, 39), (3, 40, 59), (4, 60, 79), (5, 80, 99), (6, 100, 127)] if k == 9 else []
        out += u16(108 + k) + u8(flags, lo, hi, start, len(ranges))
        for i, a, b in ranges:
            out += u16(i) + u8(a, b)
    return out


def unit_table():
    """/3 entry 2 (GameView.stageData): u8 n, n x u16 entry offsets, u8 L = 2, L field bytes (byte
    1: code 1 sets stat 9). Entry t (unit type t): header byte (character id, name text 148 + id;
    -1 none), code 0x00 + look, code 0x00 + mood, then three blocks (2 bytes, u8 length, bytes):
    unused, hitData, defenseData."""
    n = 16
    head = 1 + 2 * n + 1 + 2
    entries = []
    for t in range(n):
        header = -1 if t == 0 else t
        look = 1 if t in (1, 8) else 0
        entries.append(u8(header, 0, look, 0, 0) + u8(0, 0, 0) * 3)
    offsets, pos = [], head
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return u8(n) + u16(*offsets) + u8(2, 0, 9) + b''.join(entries)


def anim_table():
    """/3 entry 3 (GameView.spriteData): u8 count, then 5 bytes per unit animation: figure
    sequence, 3 unused bytes, overlay sequence of "/9" entry 1 (255 none). Animation a plays
    sequence a of the figure sheets, but 52 plays the walk (2): the story's scripts set a unit's
    first waypoint (field 8 of its record) before it, and wait for the unit to arrive (back at 0)."""
    return u8(60) + b''.join(u8(2 if a == 52 else a, 0, 0, 0, 255) for a in range(60))


def figure(legs, body, head, hair):
    """A figure sheet ("/3" entries 7, 9): 48 frames, of which 0 (legs), 9 (body), 17 (head) and
    18 (hair) are built from the part sheets ("/4", "/5") and the rest are empty; the figure stands
    with its feet on the anchor. Groups 0 front, 1 back, 2/3 steps, 4 a bob; sequence 0 stands,
    1 stands facing away, 2/3 walk, every other (4..59) bobs. 8 image sets (one per unit)."""
    frames = [(0, 0, False)] * 48
    frames[0], frames[9], frames[17], frames[18] = (6, 7, True), (8, 8, True), (6, 5, True), (6, 3, True)
    def g(dx_legs, lift):
        return [(0, -3 + dx_legs, -7 - lift, 0), (9, -4, -15 - lift, 0), (17, -3, -20 - lift, 0), (18, -3, -22 - lift, 0)]
    groups = [g(0, 0), g(0, 0), g(-1, 0), g(1, 0), g(0, 1)]
    seqs = [[(0, 4, 0, 0, 0)], [(1, 4, 0, 0, 0)], [(2, 2, 0, 0, 0), (0, 2, 0, 0, 0)], [(3, 2, 0, 0, 0), (1, 2, 0, 0, 0)]]
    # a bob ends on a held step (duration 0): a unit's idle schedule (GameView.updateActors) then
    # sees it finished and returns to sequence 0, as the closing scenes wait for (progress 49)
    seqs += [[(0, 3, 0, 0, 0), (4, 3, 0, 0, 0), (0, 0, 0, 0, 0)]] * 56
    return sheet(frames, groups, [0x808080] * 8, seqs)


def part_map():
    """/3 entries 8, 10: one byte per figure frame, the part that frame comes from (-1: the figure
    sheet itself). Part 0 body (stats 4/5), 1 head (skin), 2 legs (stats 6/7), 3 hair (stats 2/3)."""
    m = [255] * 48
    m[0], m[9], m[17], m[18] = 2, 0, 1, 3
    return bytes(m)


def pack3():
    """/3: 0 stats, 1 talk menu tree (GameView.frameData), 2 unit table, 3 animation table,
    4 unused, 5 talk scripts (Player.script), 6 read and dropped, 7/9 figure sheets (look 0/1),
    8/10 their part maps, 11 the third figure sheet (frames copied into sheet 1)."""
    topics, scripts = talk_tree(), talk_scripts()   # the talk job's tree and scripts
    small = sheet([(4, 4, True)] * 12, [[(0, 0, 0, 0)]], [0x808080], [[(0, 1, 0, 0, 0)]])
    return pack([stat_records(), topics, unit_table(), anim_table(), b'', scripts, b'',
                 figure(0, 9, 17, 18), part_map(), figure(0, 9, 17, 18), part_map(), small])


def body_parts():
    """/4 (look 0) and /5 (look 1), entries 0..3: one sheet per part, frames only (groups and
    sequences are dropped), one palette (Player.loadResources puts the "/6" ones in its place).
    Parts 0, 2, 3 have 3 variants (one frame each: full, striped, striped across), part 1 one."""
    sizes = [(8, 8), (6, 5), (6, 7), (6, 3)]
    def part(p):
        w, h = sizes[p]
        kinds = ['full'] if p == 1 else ['full', 'hstripe', 'vstripe']
        return sheet([(w, h, shape(w, h, k)) for k in kinds], [], [0xFFFFFF])
    return pack([part(p) for p in range(4)])


PART_COLOURS = [0xE02020, 0x20A020, 0x2040E0, 0xE0E020, 0xE020E0, 0x20E0E0, 0xF08020, 0x804020,
                0xFFFFFF, 0x202020, 0x808080, 0xF0C090, 0xC08060, 0x604030, 0x8020C0, 0x20C080, 0xC0C0FF]


def palettes():
    """/6: entry 0: u8 16, then 16 palettes of 8 RGB555 colours (parts 0..2), entry 1: u8 17, 17
    palettes (part 3, hair). Colour 0 transparent, colours 1..7 one plain colour."""
    def entry(n):
        return u8(n) + b''.join(u16(0, *[rgb555(PART_COLOURS[i])] * 7) for i in range(n))
    return pack([entry(16), entry(17)])


def grid():
    """Ground and upper cell values of the one map (row by row). Ground: 1 floor of room A, 2 wall
    (blocked), 3 floor of room B, 4 the door. Upper: 1 a wall block on every wall cell."""
    ground, upper = [], []
    for y in range(H):
        for x in range(W):
            wall = x == 7 and y not in DOOR
            ground.append(1 if x < 7 else 2 if wall else 4 if x == 7 else 3)
            upper.append(1 if wall else 0)
    return ground, upper


def pack7():
    """/7: 0 unused, 1 tile sets, 2 maps, 3 place table, 4 footprints, 5 story progress."""
    ground_tiles = [(0, 0, 0), (0, 1, 2), (0, 2, 0), (0, 3, 0)] + [(255, 255, 0)] * 11
    upper_tiles = [(0, 0, 0)] + [(255, 255, 0)] * 14
    tileset = u8(1) + b''.join(u8(*t) for t in ground_tiles + upper_tiles)
    def packed(cells):
        return u8(W, H) + bytes(cells[i] << 4 | cells[i + 1] for i in range(0, len(cells), 2))
    ground, upper = grid()
    maps = u8(2) + packed(ground) + packed(upper)
    places = u8(PLACE_NAMES) + u8(0, 1, 0) * PLACE_NAMES        # ground map 0, upper map 1, tile set 0
    feet = b''
    for t in range(30):
        seqs = 2 if t in OBJECT_SHEETS else 1
        feet += u8(seqs, *[1 << 3 | 1] * seqs) + u8(0)            # every object stands on one cell
    return pack([b'', tileset, maps, places, feet, u8(0, 0)])


def pack8():
    """/8: 0 actions on objects (11-byte variants), 1 object names (text id per type), 2 action
    definitions (id, u16 minutes, u16 pause, k, k x (stat, amount), 0 sub-records)."""
    variants = [(255, 0, 0, 0, 0, 1, 0, 0, 2, 255, 255),      # 0: get up from the bed (new game)
                (255, 1, 0, 0, 0, 3, 0, 0, 2, 255, 255),      # 1: use the cupboard in room B
                (255, 19, 0, 0, 0, 12, 0, 0, 2, 255, 255)] + MAP_VARIANTS  # 2: use the story object
    names = bytes(160 + t if t in OBJECT_SHEETS else 255 for t in range(30))
    defs = [(1, 30, 0, [(12, 5)]), (3, 15, 0, [(13, 10), (24, -2)]), (12, 10, 0, [(14, 5)])] + MAP_DEFS
    table = u8(len(defs))
    for i, minutes, pause, pairs in defs:
        table += u8(i) + u16(minutes, pause) + u8(len(pairs), *[v for p in pairs for v in p]) + u8(0)
    return pack([u8(len(variants)) + b''.join(u8(*v) for v in variants), names, table])


def menu_widgets():
    """/9 entry 4 (menu widgets, loaded with solid colours): sequences 0..29, sequence s shows
    group s. Every solid frame counts as a marker (its size reads as 0), so marker k of a group is
    its part k. 19 is the character panel (part 0 its back, parts 1..43 placeholders: texts and
    colour swatches at parts 22..36, 4, 5; markers 40..43 the cursor rows), 20 places the figure,
    15..17 are the hint box (marker 1 the text, part 2 its icon), 8 and 10 the shop pages, 22..29
    the cursors."""
    frames = []
    def f(w, h, colour):
        frames.append((w, h, ('solid', colour)))
        return len(frames) - 1
    left, centred = f(0, 0, 0), f(0, 0, 0xFF0000)
    back, box, tab, mark, cursor = f(124, 150, 0xB0C8E8), f(110, 24, 0xE0E8F0), f(10, 4, 0xF0C000), f(6, 6, 0xF0C000), f(4, 6, 0xE00000)
    groups = [[(mark, 0, -6, 0)] for s in range(30)]
    panel = [(back, -62, -75, 0)] + [(left, 0, 0, 0)] * 43
    place = {22: (centred, 0, -72), 26: (left, -50, -55), 28: (left, 10, -55), 30: (left, -50, -41),
             34: (left, -50, -27), 35: (left, -50, -5), 36: (left, -50, 17), 23: (left, 10, -27), 24: (left, 10, -5),
             25: (left, 10, 17), 31: (left, 35, -26), 32: (left, 35, -4), 33: (left, 35, 18), 4: (left, -20, 38),
             5: (left, 10, 38), 40: (left, -58, -52), 41: (left, -58, -45), 42: (left, -58, -37), 43: (left, -58, -41)}
    for i, (fr, dx, dy) in place.items():
        panel[i] = (fr, dx, dy, 0)
    groups[19] = panel
    groups[20] = [(left, 45, -34, 0)]
    for s in (15, 16, 17):
        groups[s] = [(box, -55, -12, 0), (centred, 5, -8, 0), (left, -50, -6, 0), (left, 0, 0, 0)]
    groups[8] = [(back, -62, -75, 0)] + [(left, -55, -60 + 8 * i, 0) for i in range(1, 11)]
    groups[10] = [(back, -62, -75, 0)] + [(left, -55 + 60 * ((i - 20) // 5) if i >= 20 else -55, -60 + 10 * ((i - 20) % 5) if i >= 20 else -68, 0) for i in range(1, 35)]
    groups[3] = groups[6] = [(tab, -5, -80, 0)]
    groups[18] = [(tab, -5, -2, 0)]
    for s, dx in ((22, 2), (24, 2), (25, 2), (26, 60), (28, 85)):
        groups[s] = [(cursor, dx, -3, 0)]
    for s in (23, 27, 29):
        groups[s] = [(cursor, 112, -3, 0)]
    return sheet(frames, groups, [0xFFFFFF], [[(s, 2, 0, 0, 0)] for s in range(30)])


def menu_icons():
    """/9 entry 1 (icons, RLE): sequences 0..67, each one step of one small shape: 1 and 8 the
    pointer, 52 money, 54/55 the looks, 56 and 62..64 arrows, 59/60 places, others a square."""
    frames = [(6, 6, True), (8, 3, True), (5, 9, True), (7, 7, shape(7, 7, 'diamond'))]
    pick = {1: 2, 8: 2, 56: 2, 62: 2, 63: 2, 64: 2, 7: 1, 32: 3, 33: 3, 36: 3, 37: 3, 54: 3, 55: 2}
    groups = [[(pick.get(s, 0), -3, -6, 0)] for s in range(68)]
    return sheet(frames, groups, [0xFFE040], [[(s, 2, 0, 0, 0)] for s in range(68)])


def pack9():
    """/9: 1 icons, 4 widgets, 6 the town map shown when leaving a place (PNG, 128x100)."""
    return pack([b'', menu_icons(), b'', b'', menu_widgets(), b'', png(128, 100, 0x306030)])


def tiles(upper):
    """/10 (ground) and /11 (upper): entry 0 a sheet with one frame (28x14 floor diamond, or a
    28x24 wall block), entry 1 its palettes: u8 colours (2), u8 unused, then per palette colours
    (u16 RGB555, colour 0 transparent). Ground palettes: room A, wall, room B, door."""
    w, h, kind = (28, 24, 'block') if upper else (28, 14, 'diamond')
    colours = [0x905030] if upper else [0xC0A070, 0x604020, 0x70A0C0, 0xE0E0E0]
    pal = u8(2, 0) + b''.join(u16(0, rgb555(c)) for c in colours)
    return pack([sheet([(w, h, shape(w, h, kind))], [[(0, 0, 0, 0)]], colours, [[(0, 1, 0, 0, 0)]]), pal])


# object types with a sheet ("/13".."/16"): 0 bed, 1 cupboard, 19 story object: (w, h, colour)
OBJECT_SHEETS = {0: (22, 10, 0xA06040), 1: (10, 18, 0x60A060), 19: (12, 12, 0xC040C0)}


def object_sheets(n):
    """/13../16: 8 entries each, entry e of pack 13 + n is object type 8n + e. Each sheet: one
    frame and an empty one, sequences 0 and 1 (1 = in use) of one step, one palette. The group
    shows the frame and puts two markers (the empty frame) on the centres of the cells in front
    (x + 1, then y + 1): where the player stands to use the object (GameView.findActorTarget)."""
    def obj(t):
        if t not in OBJECT_SHEETS:
            return b''
        w, h, c = OBJECT_SHEETS[t]
        group = [(0, 7 - w // 2, 3 - h, 0), (1, 21, 7, 0), (1, -7, 7, 0)]
        return sheet([(w, h, True), (0, 0, False)], [group], [c], [[(0, 1, 0, 0, 0)], [(0, 1, 0, 0, 0)]])
    return pack([obj(8 * n + e) for e in range(8)])


def record(t, x, y, f3=0, f4=0, f5=-1, f6=-1, f7=-1, f8=0):
    """One object record of "/12": u8 10, then 10 x s16: type, x, y, sequence (or id), palette (or
    parameter), cell column, cell row (-1: from the position), key, flip (or waypoint), spare."""
    return u8(10) + u16(t, x, y, f3, f4, f5, f6, f7, f8, 0)


def at(x, y, sprite):
    """Record position of map cell x, y: sprites stand 7 px left of the cell centre, markers (types
    30 and up) 14 px left and 7 px below it (as LevelScreen step 12 and computeTileCenter read them)."""
    sx, sy = centre(x, y)
    return (sx - 7, sy) if sprite else (sx - 14, sy + 7)


def level(place):
    """/12 entry place: object records, then a 0 byte. Object 0 is the bed (the new game starts by
    getting up from it). Units (type 30, field 4 = unit type): the guide (type 1) in room A, two
    more (types 8 and 15, which the places' scripts move) in room B. Type 39 spots 0, 1, 7, 8,
    type 32 the entry, type 34 the two camera zones, type 35 the exit to the next place. A type 1
    at cell 6, 0 has no object (-127 in field 5), so it gets no sprite."""
    other = 0 if place == 1 else 1
    recs = [record(0, *at(1, 1, True)), record(1, *at(11, 1, True)), record(19, *at(12, 4, True)),
            record(32, *at(2, 3, False)),
            record(39, *at(2, 2, False), 0, -3), record(39, *at(10, 3, False), 1, -3),
            record(39, *at(11, 4, False), 7, -3), record(39, *at(15, 3, False), 8, -3),
            record(34, *ZONES[0]), record(34, *ZONES[1]),
            record(35, *at(14, 3, False), 0, other),
            record(30, *at(4, 1, False), 0, 1, 0, 0, -1, -1), record(30, *at(10, 2, False), 0, 8, 0, 0, -1, -1),
            record(30, *at(13, 4, False), 0, 15, 0, 0, -1, -1), record(1, *at(6, 0, True), f5=-127)]
    return b''.join(recs) + map_objects(place) + u8(0)


# The map's jobs (issue 12, notes/MAPJOBS.md): talk data, more actions, the story's objects and
# the units of the closing scenes.
def talk_tree():
    """/3 entry 1 (GameView.frameData): per category u8 text, u8 0, u8 option count; per option
    u8 text, u8 0, u8 player animation, u8 script, u8 choice count, u8 condition count, conditions
    (u8 negate, u16 id, u8 script), then its choices (u16 text, u8 script, u8 0). Category 0
    option 0 lists its 4 choices (texts 136 to 139) in random order; category 1 options cost 20,
    100, 50; category 3 (text 31) option 2 (text 41) is the pair that moves the story on at
    progress 45."""
    def option(text, script, choices=(), conds=()):
        out = u8(text, 0, 0, script, len(choices), len(conds))
        out += b''.join(u8(n) + u16(i) + u8(s) for n, i, s in conds)
        return out + b''.join(u16(t) + u8(s, 0) for t, s in choices)
    cats = [(28, [option(32, 0, [(136 + k, 1) for k in range(4)])]),
            (29, [option(33, 2), option(34, 2), option(35, 2)]),
            (30, [option(42, 0, conds=[(0, 4, 1)])]),         # condition 4 (money >= 20): script 1
            (31, [option(39, 0), option(40, 0), option(41, 0)])]
    return b''.join(u8(t, 0, len(o)) + b''.join(o) for t, o in cats)


def talk_scripts():
    """/3 entry 5 (Player.script): u8 count, u16 offsets, per script u8 entry count and entries:
    use count min, max, stand-off %, 5 animation/wait bytes, partner's stat 9 change, effect (255
    none), then stat changes (u8 n, n x stat, amount). 0: chat (mood +20, stat 12 +2; the story's
    mood steps 35, 55, 75 take 2, 3, 4 chats); 1: a
    choice (+10 and stat 13 +1 the first use, -5 from the second); 2: a treat (+3, costs 20)."""
    def entry(lo, hi, mood, stats):
        return u8(lo, hi, 40, 0, 2, 0, 0, 2, mood, 255, len(stats), *[v for p in stats for v in p])
    scripts = [u8(1) + entry(0, 255, 20, [(12, 2)]),
               u8(2) + entry(0, 1, 10, [(13, 1)]) + entry(2, 255, -5, []),
               u8(1) + entry(0, 255, 3, [(24, -4)])]
    offsets, pos = [], 1 + 2 * len(scripts)
    for s in scripts:
        offsets.append(pos)
        pos += len(s)
    return u8(len(scripts)) + u16(*offsets) + b''.join(scripts)


# more actions: (object type, action type); action types index the defs below and are the menu
# texts. Bed: 5 (cooldown 9, +10 stat 12 for 10), 9 (needs 15 money). Type 17: 2 (story step 2,
# costs 5), 11 (use count 3, story from progress 8). Type 19: 1 (story step 1). Type 25: 19 (story
# step 3, new look). Object types 17, 19, 25 are the ones the opening marks (selectTarget), 11 the
# one it marks at its end.
MAP_VARIANTS = [(255, t, 0, 0, 0, a, 0, 0, 2, 255, 255) for t, a in ((0, 5), (0, 9), (17, 2), (17, 11), (19, 1), (25, 19))]
MAP_DEFS = [(2, 20, 0, [(16, 5), (24, -1), (20, -40)]), (5, 60, 0, [(12, 10), (24, -2)]), (9, 30, 0, [(13, 5), (24, -3)]),
            (11, 120, 0, [(14, 5), (24, 50)]), (19, 30, 0, [(15, 5)])]
OBJECT_SHEETS.update({11: (8, 8, 0x4080F0), 17: (14, 8, 0xE0A020), 25: (10, 14, 0x20C0C0)})


def map_objects(place):
    """Records added to "/12" entry place: objects 17, 25, 11 in room A, and in room B the units the
    places' scripts move (types 3, 6, 7, 10, 13: Player.slotB, slotC, slotD, slotF, slotG) and
    spots 2..5 they are moved to."""
    recs = [record(17, *at(1, 4, True)), record(25, *at(4, 4, True)), record(11, *at(5, 3, True))]
    recs += [record(39, *at(x, y, False), i, -3) for x, y, i in ((11, 2, 2), (12, 1, 3), (11, 3, 4), (14, 4, 5))]
    recs += [record(30, *at(x, y, False), 0, t, 0, 0, -1, -1) for x, y, t in
             ((8, 4, 3), (13, 2, 6), (10, 4, 7), (14, 5, 10), (15, 4, 13))]
    recs += [record(t, *at(x, y, True)) for t, (x, y) in sorted(STORY_OBJECTS.items())]
    recs += [record(39, *at(9, 1, False), 6, -3)]        # spot 6: where action 11 puts the player
    return b''.join(recs)


# The story from progress 5 to the ending (notes/MAPJOBS.md, "The story"): the objects it marks
# (selectTarget) and the actions it waits for, in every place. Type 5: action 11 (work, pays 250,
# 500 from progress 19; story at 8, 21, 28). Type 29: 13 (story at 15), 15 (story at 33, needs 500
# money). Type 2: 0 (sleep; story at 41; ends the use count of 11) and 4. Actions 0, 2 and 4 bring
# stats 21, 20 and 18 down: above 90, each one allows only these (Player.target).
STORY_OBJECTS = {2: (0, 0), 5: (8, 0), 29: (10, 0)}      # type: cell
MAP_VARIANTS += [(255, t, 0, 0, 0, a, 0, 0, 2, 255, 255) for t, a in ((2, 0), (2, 4), (5, 11), (29, 13), (29, 15))]
MAP_DEFS += [(0, 60, 0, [(21, -60)]), (4, 15, 0, [(18, -60)]), (13, 10, 0, []), (15, 60, 0, [(16, 10)])]
OBJECT_SHEETS.update({2: (16, 8, 0x8060C0), 5: (10, 12, 0xC06020), 29: (12, 10, 0x40C040)})


def main():
    files = {
        # splash, title (menu background), blinking arrow, one menu icon per platform variant
        '0': pack([png(96, 64, 0x3060C0), png(128, 104, 0x802020), png(16, 7, 0xFFC000),
                   png(40, 8, 0x20A040), png(40, 8, 0xA020A0), png(40, 8, 0x20A0A0)]),
        '1': pack([font()]),
        # entry 0: menus; 1 + sideFlag (0..5): level texts; each holds ids 0..639
        '2': pack([text_entry(range(640))] * 7),
        '3': pack3(), '4': body_parts(), '5': body_parts(), '6': palettes(), '7': pack7(), '8': pack8(),
        '9': pack9(), '10': tiles(False), '11': tiles(True), '12': pack([level(p) for p in range(PLACE_NAMES)]),
    }
    for n in range(4):
        files[str(13 + n)] = object_sheets(n)
    for i in range(7):
        files['s%d.mid' % i] = silent_midi()
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
