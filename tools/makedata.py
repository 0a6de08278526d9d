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
        out += b(w, h)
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
        data = rle(filled if isinstance(filled, str) else w * h) if filled else b''  # b'': transparent
        out += u16(len(data)) + data
    return out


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
    the plain text colour."""
    chars = {3 + i: chr(65 + i) for i in range(26)}
    chars.update({29 + i: str(i) for i in range(10)})
    frames = [(4, 8, False)] + [(6, 8, glyph(chars.get(i))) for i in range(1, 109)]
    glyphs = [(i, 1 if i == 0 else 0, 0, 0) for i in range(len(frames))]
    return sheet(frames, [glyphs], [0xFFFF00, 0xFFFFFF])


def main():
    files = {
        # splash, title (menu background), blinking arrow, one menu icon per platform variant
        '0': pack([png(96, 64, 0x3060C0), png(128, 104, 0x802020), png(16, 7, 0xFFC000),
                   png(40, 8, 0x20A040), png(40, 8, 0xA020A0), png(40, 8, 0x20A0A0)]),
        '1': pack([font()]),
        # entry 0: menus; 1 + sideFlag (0..5): level texts; each holds ids 0..639
        '2': pack([text_entry(range(640))] * 7),
    }
    for i in range(7):
        files['s%d.mid' % i] = silent_midi()
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
