#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art (one colour per
file), silent sounds, the sprite and image bundles, and each level's map and spawn data.

Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

from levels import LEVELS

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, colour, boxes=None):
    """A PNG of one colour: filled inside the boxes (x, y, w, h), transparent elsewhere."""
    r, g, b = colour
    rows = []
    for y in range(height):
        row = bytearray([0])
        for x in range(width):
            inside = boxes is None or any(bx <= x < bx + bw and by <= y < by + bh
                                          for bx, by, bw, bh in boxes)
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows)))
            + chunk(b'IEND', b''))


def spr(cell_w, cell_h, colour, boxes, sequences=()):
    """The sprite format AnimSprite reads; frame i's box is drawn in cell i of the image."""
    data = struct.pack('>hhB', cell_w, cell_h, len(boxes))
    for box in boxes:
        data += struct.pack('>bbbb', *box)
    data += struct.pack('>B', len(sequences))
    for seq in sequences:
        data += struct.pack('>B', len(seq)) + bytes(seq)
    image = png(cell_w * len(boxes), cell_h, colour,
                [(i * cell_w + x, y, w, h) for i, (x, y, w, h) in enumerate(boxes)])
    return data + struct.pack('>i', len(image)) + image


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def wav():
    """A tenth of a second of silence, 8 kHz, 8 bit, mono."""
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(samples)) + samples)


def midi():
    """A MIDI file whose one track holds only a pause."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def full(w, h, n):
    return [(0, 0, w, h)] * n


def sprites():
    player = []
    # body frames 0-9: crouch, walk, walk, stand, jump, jump, hang, climb, ladder, ladder
    for height in (26, 40, 40, 40, 36, 36, 49, 40, 40, 40):
        player.append((6, 50 - height, 12, height))
    soldier = [(6, 2, 12, 40)] * 8 + [(6, 18, 12, 24), (4, 30, 16, 12), (2, 36, 20, 6)]
    font = {'/font1.spr': 9, '/font2.spr': 9, '/font3.spr': 8, '/font_special.spr': 12,
            '/font_numbers.spr': 10}
    result = {name: spr(5, 9, (255, 255, 255), full(5, 9, count))
              for name, count in font.items()}
    result.update({
        '/main_basic.spr': spr(24, 50, (60, 160, 60), player),
        '/main_arm.spr': spr(16, 8, (30, 90, 30), full(16, 4, 4), [[0], [1], [2], [3]]),
        '/blood.spr': spr(8, 8, (200, 0, 0), full(8, 8, 2)),
        '/chkpnt_limiter.spr': spr(24, 24, (200, 200, 0), full(24, 24, 1)),
        '/pickups.spr': spr(16, 12, (240, 200, 40), full(16, 12, 2)),
        '/scientist.spr': spr(24, 48, (230, 230, 230), [(6, 8, 12, 40)]),
        '/placesign.spr': spr(16, 16, (250, 120, 0), full(16, 16, 3)),
        '/generator.spr': spr(24, 30, (120, 120, 255), full(24, 30, 2)),
        '/tuer.spr': spr(24, 48, (140, 90, 40), [(0, 0, 24, 48), (12, 47, 0, 0)]),
        '/terminal.spr': spr(16, 24, (0, 200, 200), full(16, 24, 3)),
        '/enemy_lichtschranke.spr': spr(8, 48, (255, 0, 255),
                                        [(4, 47, 0, 0), (0, 0, 8, 48), (0, 0, 8, 48)]),
        '/enemy_soldier.spr': spr(24, 42, (160, 60, 60), soldier),
        '/mine.spr': spr(12, 6, (90, 90, 90), full(12, 6, 1)),
        '/explosion.spr': spr(48, 48, (255, 140, 0), full(48, 48, 5)),
    })
    return result


def images():
    result = {'/n%d.png' % i: png(5, 9, (255, 255, 255)) for i in range(13)}
    result.update({
        '/hud_unten_l.png': png(34, 14, (80, 80, 80)),
        '/hud_unten_r.png': png(34, 14, (80, 80, 80)),
        '/enemy_alarm.png': png(8, 8, (255, 0, 0)),
    })
    return result


def bundle_images(entries):
    data = struct.pack('>HH', len(entries), max(len(v) for v in entries.values()))
    for key, value in entries.items():
        data += struct.pack('>H', len(key)) + key.encode() + struct.pack('>H', len(value)) + value
    return data


def bundle_sprites(entries):
    data = struct.pack('>h', len(entries))
    for key, value in entries.items():
        data += struct.pack('>H', len(key)) + key.encode() + value
    return data


def tile_sheet(colour):
    """Tiles 0 empty, 1 and 2 wall, 3 platform, 4 ladder."""
    boxes = [(24, 0, 48, 24), (72, 0, 24, 6), (98, 0, 4, 24), (114, 0, 4, 24), (96, 4, 24, 3),
             (96, 14, 24, 3)]
    return png(120, 24, colour, boxes)


TILES = {'.': 0, '#': 1, '=': 3, 'H': 4}


def level_files(world, level, rows, spawns):
    width = max(len(r) for r in rows)
    cells = bytes(TILES[ch] for r in rows for ch in r.ljust(width, '.'))
    write('map%d%d.bin' % (world, level), struct.pack('>hh', width, len(rows)) + cells)
    data = struct.pack('>h', len(spawns))
    for spawn in spawns:
        data += struct.pack('>B', len(spawn)) + b''.join(struct.pack('>h', v) for v in spawn)
    write('obj%d%d.bin' % (world, level), data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in list(sprites().items()) + list(images().items()):
        write(name[1:], data)
    write('cursor.png', png(8, 8, (255, 0, 0)))
    write('images.bin', bundle_images(images()))
    game = {k: v for k, v in sprites().items() if 'font' not in k}
    write('sprites.bin', bundle_sprites(game))
    for world, colour in ((1, (90, 110, 70)), (3, (110, 100, 120))):
        write('tiles%d.png' % world, tile_sheet(colour))
        write('bg%d.png' % world, png(176, 188, (colour[0] // 4, colour[1] // 4, colour[2] // 4)))
    for name in ('explosion.wav', 'bogen.wav', 'gewehr.wav', 'mg.wav'):
        write(name, wav())
    for name in ('alarm.MID', 'mission_complete.MID', 'mission_failed.MID', 'rambo_thema.MID'):
        write(name, midi())
    for (world, level), (rows, spawns) in LEVELS.items():
        level_files(world, level, rows, spawns)


if __name__ == '__main__':
    main()
