#!/usr/bin/env python3
"""Makes the game's data: src/main/resources/1.png (the packed resource file),
src/main/resources/v.png (stage 1's package) and stubs/stages/<n>.swk (the stage
packages that the game-server stand-in serves). Art is a blank placeholder: one flat
colour per image. Run from the project root: python3 tools/make_data.py"""
import os, struct, zlib

def png(w, h, rgb):
    row = b'\0' + bytes(rgb) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

def sprites(name, cols, rows, cw, ch, rgb, frames=None):
    """X.p sheet of cols x rows cells and X.s: count, cell size, (cell, variant) per frame."""
    frames = frames or [(i, 0) for i in range(cols * rows)]
    s = bytes([len(frames), cw, ch]) + b''.join(bytes(f) for f in frames)
    return [(name + '.p', png(cols * cw, rows * ch, rgb)), (name + '.s', s)]

def utf(text):
    b = text.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def texts(lines):
    return struct.pack('>i', len(lines)) + b''.join(utf(t) for t in lines)

def events(evs):
    return struct.pack('>h', len(evs)) + b''.join(bytes([len(e)]) + struct.pack('%db' % len(e), *e) for e in evs)

def shop(stock):
    return bytes([0, len(stock)]) + b''.join(bytes([t, 0, q, 0]) for t, q in stock)

def drops(entries):
    """One entry per enemy type id: min gold, max gold, threshold, four (type, quality, chance)."""
    out = bytes([len(entries)])
    for type_id, values in entries:
        out += bytes([type_id]) + struct.pack('>15h', *(values + [0] * (15 - len(values))))
    return out

def game_map(rows, types, actors, exits, starts, npcs):
    """rows: strings of tile digits, y by y. actors: (kind, side, tile x, tile y, 7 stats)."""
    w, h = len(rows[0]), len(rows)
    out = struct.pack('>ii', w, h) + bytes(int(rows[y][x]) for x in range(w) for y in range(h))
    out += struct.pack('>i', 0) + bytes([len(types)] + types) + struct.pack('>i', len(actors))
    for kind, side, x, y, stats in actors:
        out += struct.pack('>bbhh7h', kind, side, x * 16, y * 16, *stats)
    out += bytes([len(exits)]) + b''.join(bytes(e) for e in exits)
    out += bytes([len(starts)]) + b''.join(bytes(s) for s in starts)
    return out + bytes([len(npcs)]) + b''.join(bytes(n) for n in npcs)

def pack_file(entries):
    index = 16 * len(entries)
    head, body, offset = struct.pack('>h', index), b'', 2 + index
    for name, data in entries:
        head += name.encode().ljust(12, b'\0') + struct.pack('>hh', offset + len(body), len(data))
        body += data
    out = head + body
    assert len(out) < 32768
    return out

def stage_package(number, resources):
    """A signed SWK packet: 9-byte header, then (length, record) pairs ended by a zero length."""
    names = struct.pack('>h', len(resources)) + b''.join(utf(n) for n, _ in resources)
    records = [bytes([number]), names] + [d for _, d in resources]
    data = b''.join(struct.pack('>H', len(r)) + r for r in records) + b'\0\0'
    packet = bytearray(b'SWK\0' + struct.pack('>H', 9 + len(data)) + b'\0\0\0' + data)
    packet[8] = -sum(packet) & 0xFF
    return bytes(packet)

ENEMY = [1, 20, 0, 18, 10, 15, 6]     # level, hp, mp, attack, defense, agility, experience
common = [('ms_logo.p', png(64, 32, (200, 40, 40))), ('splash.p', png(96, 64, (220, 180, 60))),
          ('pointer.p', png(8, 8, (200, 0, 0))), ('gold.p', png(8, 8, (240, 200, 0)))]
common += sprites('arrow', 2, 1, 8, 6, (120, 60, 0)) + sprites('buttons', 2, 1, 16, 12, (90, 90, 90))
common += sprites('menu', 8, 1, 16, 16, (150, 120, 80)) + sprites('chars', 10, 1, 5, 7, (255, 255, 255))
common += sprites('stage', 8, 1, 16, 16, (60, 160, 60))
walk = [(i, 0) for i in range(6)] + [(4, 1), (5, 1)] + [(i, 0) for i in range(6, 10)]
for type_id, rgb in ((0, (230, 150, 40)), (1, (120, 40, 160)), (2, (40, 40, 160))):
    common += sprites('c%d' % type_id, 5, 2, 16, 24, rgb, walk)
common += sprites('w1', 8, 1, 16, 16, (255, 220, 120)) + sprites('redspark', 3, 1, 8, 8, (255, 0, 0))
common += sprites('spark', 3, 1, 8, 8, (255, 255, 0)) + sprites('soul', 2, 1, 16, 16, (200, 200, 255))
common += sprites('item', 10, 1, 16, 16, (180, 100, 60)) + sprites('npc', 5, 1, 16, 24, (60, 120, 200))
common += sprites('magic', 7, 1, 16, 16, (0, 160, 200)) + sprites('skill', 4, 1, 16, 16, (200, 80, 0))
common += sprites('thunder', 5, 2, 16, 24, (230, 230, 0), walk) + sprites('fire', 5, 2, 16, 24, (240, 80, 0), walk)
common += [('a%d' % i, bytes([2, 74, 58, 64, i])) for i in range(5)]
# Tiles: 0 grass, 1 wall, 2 and 6 water (animated), 3 path, 4 floor, 5 tree, 7 flowers; 1 = walkable.
common += [('stage.r', struct.pack('>hh', 8, 0) + bytes([1, 0, 0, 1, 1, 0, 0, 1])), ('GWS', bytes([2, 6]))]

stage1 = [
    ('GAL', texts(['悟空，村子东边来了一群妖怪，快去把它们赶走！', '这里是药店，缺药时来买。', '出村向东，就是妖怪的地盘。',
                   '妖怪都被打跑了，回村报信吧！', '小心妖怪！', '这里有一块石碑。'])),
    # once flag (0 one-shot), condition count, (type, value) pairs, action and its arguments
    ('GCFC', events([[0, 1, 1, 1, 1, 32, 1, 4], [0, 1, 1, 2, 3, 4, 8], [0, 1, 1, 3, 2, 0, 33, 0, 1],
                     [0, 6, 1, 4, 2, 2, 0, 1, 0, -1, 0, 1, 8, 0, 1, 35, 0, 8],
                     [1, 1, 3, 0, 2, 0, 36, 100, 1], [1, 3, 2, 2, 10, 5, 11, 1, 2, 0, 37, 100, 1]])),
    ('GSIS', shop([(8, 1), (13, 1), (18, 2), (9, 0)])),
    ('GUDS', drops([(1, [5, 30, 60, 1, 4, 40, 4, 2, 30, 8, 2, 20]), (2, [20, 80, 50, 3, 4, 40, 10, 2, 20])])),
    ('map_1.m', game_map(['1111111111111111', '1000000000000001', '1000007000000001', '1000000000000001', '1000000000550001',
                          '1000000333333331', '1000000000000001', '1000000000022001', '1000000000026001', '1044444440000001',
                          '1000000000000001', '1111111111111111'],
                         [0], [], [(14, 5, 2, 0)], [(3, 5), (13, 5)], [(5, 3), (8, 3), (4, 8), (7, 8)])),
    ('map_2.m', game_map(['1111111', '1000001', '1000001', '1300001', '1000001', '1000001', '1111111'],
                         [0, 1, 2], [(1, 1, 4, 2, ENEMY), (1, 1, 5, 4, ENEMY), (1, 1, 4, 5, ENEMY)],
                         [(1, 3, 1, 1)], [(2, 3)], [])),
]
stage2 = [
    ('GAL', texts(['悟空，山洞里的妖王在作乱！', '妖王的手下都被打败了！'])),
    ('GCFC', events([[0, 1, 1, 1, 1, 32, 1, 4], [0, 6, 1, 2, 2, 2, 0, 1, 0, -1, 0, 1, 8, 0, 1, 33, 0, 8]])),
    ('GSIS', shop([(10, 1), (15, 1)])),
    ('GUDS', drops([(2, [20, 80, 50, 3, 4, 40, 10, 2, 20])])),
    ('map_1.m', game_map(['1111111111', '1000000001', '1000000001', '1000000031', '1000000001', '1111111111'],
                         [0], [], [(8, 3, 2, 0)], [(2, 3), (7, 3)], [(3, 1), (5, 1)])),
    ('map_2.m', game_map(['11111111', '10000001', '10055001', '30000001', '10000001', '10000001', '10000001', '11111111'],
                         [0, 2], [(1, 1, 5, 4, [2, 40, 0, 24, 14, 18, 12]), (1, 1, 4, 6, [2, 40, 0, 24, 14, 18, 12])],
                         [(0, 3, 1, 1)], [(1, 3)], [])),
]

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.makedirs(os.path.join(root, 'stubs', 'stages'), exist_ok=True)
outputs = {'src/main/resources/1.png': pack_file(common), 'src/main/resources/v.png': stage_package(1, stage1),
           'stubs/stages/1.swk': stage_package(1, stage1), 'stubs/stages/2.swk': stage_package(2, stage2)}
for path, data in outputs.items():
    with open(os.path.join(root, path), 'wb') as f:
        f.write(data)
