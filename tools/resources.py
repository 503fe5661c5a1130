#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art, placeholder sound
and the data files, each in the format the reader's javadoc in GameCanvas describes.
Run from the project's root: python3 tools/resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))


def png(name, width, height, fill):
    """A PNG of width x height RGB pixels; fill(x, y) gives the 0xRRGGBB colour of each."""
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', fill(x, y))[1:] for x in range(width))
                   for y in range(height))
    chunk = lambda kind, body: (struct.pack('>I', len(body)) + kind + body
                                + struct.pack('>I', zlib.crc32(kind + body)))
    write('z/%s.png' % name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def splashes():
    for n, colour in ((1, 0xC04040), (2, 0x40A040), (3, 0x4040C0)):
        png('s%d' % n, 96, 48, lambda x, y, c=colour: c)


def sounds():
    # ott: clip 0 (the music, 155 bytes) then clip 1 (the effect, 35 bytes), blank placeholders
    write('ott', bytes(155 + 35))


def string(text):
    """A length byte, then 16-bit big-endian chars."""
    return bytes([len(text)]) + text.encode('utf-16-be')


INPUT, LINK, SELECT, TITLE, TEXT, BACK, ROWS = 247, 248, 249, 250, 251, 252, 253
# Actions of updateTextView: 238 push and open, 239 replace, 237 back (arg 255 pops), 236 edit the
# input, 235 return arg to state 31 (6 exit, 8 continue, 14 name entered), 121/123 set volume and
# vibration. Every scene has a title: loadScene reads its length.
SCENES = {
    0: [(TITLE, '菜单'), (LINK, '开始游戏', 238, 1), (LINK, '设置', 238, 2), (LINK, '高分榜', 238, 5),
        (LINK, '帮助', 238, 11), (LINK, '退出', 235, 6)],
    # element 3 is Continue, left out while nothing is saved; target 7 then becomes 14
    1: [(TITLE, '开始游戏'), (BACK, 237, 255), (LINK, '新游戏', 238, 7), (LINK, '继续游戏', 235, 8)],
    2: [(TITLE, '设置'), (BACK, 237, 255), (LINK, '音量', 238, 3), (LINK, '振动', 238, 4)],
    3: [(TITLE, '音量'), (BACK, 237, 255), (SELECT, 101, 0), (LINK, '关', 121, 0), (LINK, '低', 121, 1),
        (LINK, '中', 121, 2), (LINK, '高', 121, 3)],
    4: [(TITLE, '振动'), (BACK, 237, 255), (SELECT, 103, 0), (LINK, '关', 123, 0), (LINK, '开', 123, 1)],
    5: [(TITLE, '高分榜'), (BACK, 237, 255), (ROWS, 0, 3)],
    7: [(TITLE, '覆盖旧存档?'), (BACK, 237, 255), (LINK, '是', 239, 14), (LINK, '否', 237, 255)],
    # scene 11 shows only the text of element 2
    11: [(TITLE, '帮助'), (BACK, 237, 255),
         (TEXT, '找齐四把钥匙就能通关。|方向键走动,5键跳跃,在跳到最高时再按5键可以跳得更高。|1键冲刺,'
                '冲刺能撞碎裂开的石块。|3键发射弹丸。|*键打开选项,#键查看状态。|收集宝石可以得到分数,'
                '找到物品可以打开新的道路。|小心敌人和陷阱,踩到尖刺会回到存档点。|和村民谈话,他们会给你任务。',
          237, 255)],
    14: [(TITLE, '输入名字'), (BACK, 237, 255), (INPUT, 236, 14, 235, 14)],
}
TEXTS = {
    16: '玩家', 17: '关卡', 18: '按 # 键继续', 19: '选项', 20: '退出游戏', 21: '继续游戏', 22: '游戏结束',
    23: '恭喜!你找齐了四把钥匙!', 24: '太好了!', 25: '选择', 26: '返回',
    30: '老渔夫', 31: '我的孙子在森林里迷路了,请你帮我找到他!', 32: '请快去森林里找我的孙子!',
    33: '你找到了我的孙子,谢谢你!', 34: '消息', 35: '你得到了一把钥匙!还差', 36: '把钥匙。',
    37: '你找齐了全部四把钥匙!', 38: '商人', 39: '给我带来五百颗宝石,我就给你一把钥匙。',
    40: '你的宝石还不够五百颗。', 41: '五百颗宝石!这把钥匙是你的了。', 42: '物品',
    43: '你找到了强力弹弓,弹丸威力加倍。', 44: '你找到了弹簧鞋,在高塔里可以跳得更高。', 45: '魔王',
    46: '你竟敢闯进我的城堡!来吧!', 47: '你找到了红色护符,可以拿取红宝石了。',
    48: '你找到了蓝色护符,可以拿取蓝宝石了。', 49: '你找到了金色护符,可以拿取金宝石了。',
    50: '你找到了渔夫的孙子,快回沼泽告诉他!', 51: '远处有一扇门打开了。',
    52: '村庄', 53: '森林', 54: '山洞', 55: '沼泽', 56: '雪山', 57: '沙漠', 58: '高塔', 59: '城堡',
}


def element(e):
    kind = e[0]
    if kind in (LINK, TEXT):
        return bytes([kind]) + string(e[1]) + bytes(e[2:])
    if kind == TITLE:
        return bytes([kind]) + string(e[1])
    return bytes(e)


def texts():
    """zh: a 16-bit size, then a table of little-endian offsets (scenes and texts share the
    ids), then the scenes (an element count and elements) and the strings."""
    count = max(list(SCENES) + list(TEXTS)) + 1
    table, body = b'', b''
    for i in range(count):
        table += struct.pack('<H', 2 * count + len(body))
        if i in SCENES:
            body += bytes([len(SCENES[i])]) + b''.join(element(e) for e in SCENES[i])
        else:
            body += string(TEXTS.get(i, ''))
    data = table + body
    write('zh', struct.pack('<H', len(data)) + data)
    png('b1', 176, 20, lambda x, y: 0x806040)


# Frames: id -> (width, height, fill). Hot spots sit at the bottom centre, so an entity stands on
# its point. Frames 55 and 56 (shadows) are palette indices in a1.spr, the others regions of
# z/a3n.png. Ids the code draws by number: 1 score, 3-5 items, 12 message, 13-16 keys, 23 items,
# 47/48 boss segments, 49 keys, 52-54 health, 55/56 shadows, 97 slash, 98-107 digits 0-9.
FRAMES = {
    0: (10, 16, 0x3050C0), 1: (7, 7, 0x40E0E0), 2: (6, 6, 0x40E0E0), 3: (8, 8, 0xE03030),
    4: (8, 8, 0x3060F0), 5: (8, 8, 0xF0C020), 6: (10, 16, 0x2840A0), 7: (6, 6, 0xF04040),
    8: (6, 6, 0x4070FF), 9: (6, 6, 0xFFD030), 10: (8, 10, 0xF0F0F0), 11: (8, 10, 0xB0F0F0),
    12: (12, 12, 0xF0A000), 13: (7, 7, 0xE03030), 14: (7, 7, 0x3060F0), 15: (7, 7, 0x30C030),
    16: (7, 7, 0xA030C0), 17: (8, 8, 0xF080C0), 18: (10, 10, 0xFFFF80), 19: (10, 16, 0x3868D0),
    20: (10, 15, 0x3050C0), 21: (10, 16, 0x3060B0), 22: (10, 15, 0x2840A0), 23: (7, 7, 0xC08040),
    24: (12, 14, 0x5080F0), 25: (12, 14, 0x4070E0), 26: (10, 16, 0x6090F0), 27: (10, 16, 0x5080E0),
    28: (14, 14, 0x80B0FF), 29: (10, 12, 0x203070), 30: (8, 8, 0xD070B0), 31: (10, 10, 0xC0C040),
    32: (10, 18, 0x906030), 33: (10, 18, 0xB08050), 34: (10, 18, 0x609030), 35: (10, 18, 0x80B050),
    36: (8, 12, 0xF0B080), 37: (12, 10, 0x802020), 38: (12, 9, 0xA03030), 39: (12, 12, 0x806000),
    40: (12, 11, 0x907010), 41: (14, 14, 0x606060), 42: (12, 14, 0x705090), 43: (12, 12, 0x408040),
    44: (12, 16, 0xC0C0E0), 45: (16, 6, 0xE0E0FF), 46: (18, 20, 0x600060), 47: (12, 12, 0x800080),
    48: (12, 12, 0x900090), 49: (7, 7, 0x30C030), 50: (18, 10, 0x400040), 51: (4, 4, 0xFFFFFF),
    52: (7, 7, 0xC02020), 53: (7, 7, 0xE0C020), 54: (7, 7, 0x20C020), 57: (6, 6, 0xFFFF40),
    58: (5, 5, 0xFF6000), 59: (12, 12, 0xFF8000), 60: (12, 8, 0xC0C0C0), 61: (12, 8, 0xD0D0FF),
    62: (8, 7, 0xFF4080), 97: (5, 7, 0xC04000),
}
for digit in range(10):
    FRAMES[98 + digit] = (5, 7, [0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080,
                                 0x008080, 0x808080, 0xFF0000, 0x0000FF][digit])
SHADOWS = {55: (10, 4), 56: (14, 5)}
FRAME_COUNT = 109
MAGENTA = 0xFF00FF


def sprites():
    """a3n.png holds the frames side by side, a1.spr/a1.pal the indexed shadows. Returns the
    frame table: 7 bytes a frame (x, y, w, h, hot x, hot y, kind)."""
    sheet_w, x, y, row_h, place = 128, 0, 0, 0, {}
    for f, (w, h, colour) in sorted(FRAMES.items()):
        if x + w > sheet_w:
            x, y, row_h = 0, y + row_h, 0
        place[f] = (x, y)
        x, row_h = x + w, max(row_h, h)
    sheet_h = y + row_h
    owner = {}
    for f, (px, py) in place.items():
        w, h, colour = FRAMES[f]
        for j in range(h):
            for i in range(w):
                owner[(px + i, py + j)] = colour
    png('a3n', sheet_w, sheet_h, lambda i, j: owner.get((i, j), MAGENTA))
    table = bytearray(7 * FRAME_COUNT)
    for f, (px, py) in place.items():
        w, h, _ = FRAMES[f]
        table[7 * f:7 * f + 7] = bytes([px, py, w, h, w // 2, h - 1, 2])
    indices = b''
    for f, (w, h) in sorted(SHADOWS.items()):
        # x and y are replaced by the offset into a1.spr when loadAssets reads it
        table[7 * f:7 * f + 7] = bytes([0, 0, w, h, w // 2, h // 2, 128])
        indices += bytes(0 if (i in (0, w - 1) and j in (0, h - 1)) else 1 for j in range(h) for i in range(w))
    write('a1.spr', struct.pack('<H', len(indices)) + indices)
    palette = [0x0000, 0x8000]  # 4444 ARGB: transparent, half-dark
    write('a1.pal', struct.pack('<H', 2 * len(palette)) + b''.join(struct.pack('<H', c) for c in palette))
    return bytes(table)


def F(frame, dx=0, dy=0, flags=0):
    return ('frame', frame, dx, dy, flags)


LOOP, HOLD, REMOVE = ('loop',), ('hold',), ('remove',)


def SWITCH(anim):
    return ('switch', anim)


def still(frame):
    return [F(frame), LOOP]


def walking(a, b):
    return [F(a), F(a), F(b), F(b), LOOP]


def jump(frame, fall):
    # frame dy is the player's jump height; flag 2 lets fire start the high jump near the top
    heights = [-6, -11, -15, -18, -20, -21, -22, -22, -22]
    return [F(frame, dy=h, flags=2 if i >= 5 else 0) for i, h in enumerate(heights)] + [SWITCH(fall)]


def shot(frame):
    return [F(frame)] * 40 + [SWITCH(52)]


def puff(frame):
    return [F(frame)] * 6 + [REMOVE]


ANIMS = {
    0: still(0), 1: still(1), 2: still(2), 3: still(31), 4: still(3), 5: still(4), 6: still(5),
    7: still(7), 8: still(8), 9: still(9), 10: still(10), 11: still(11), 12: still(37),
    13: still(33), 14: still(58), 15: still(32), 16: still(34), 17: still(17), 18: still(18),
    19: still(2), 20: still(44), 21: walking(39, 40), 22: walking(39, 40), 23: still(41),
    24: walking(42, 42), 25: walking(46, 46), 26: walking(43, 43), 27: still(36),
    28: walking(40, 39), 29: walking(42, 42), 30: still(30),
    # 31: the chaser runs, then rests in 12
    31: [F(38), F(37)] * 8 + [SWITCH(12)],
    32: puff(60), 33: still(47), 34: still(62), 35: walking(39, 40), 36: walking(39, 40),
    37: walking(40, 39), 38: shot(57), 39: shot(57), 40: walking(43, 43), 41: still(45),
    42: puff(61), 43: still(35), 44: still(15), 45: still(50), 46: shot(51), 47: shot(51),
    48: walking(46, 46), 49: still(58), 50: puff(59), 51: walking(41, 41),
    # 52 keeps whatever frame the code set
    52: [HOLD, LOOP],
    53: still(6), 54: walking(21, 22), 55: walking(19, 20), 56: walking(24, 24), 57: walking(25, 25),
    58: jump(26, 60), 59: jump(27, 61),
    # falling and the high jump keep the jump height the code computes (flag 1)
    60: [F(26, flags=1), LOOP], 61: [F(27, flags=1), LOOP],
    62: [F(0)] * 6 + [SWITCH(0)], 63: [F(29)] * 8 + [SWITCH(52)],
    64: [F(28, flags=3), LOOP], 65: [F(28, flags=3), LOOP],
}


def animations():
    """a1.anm: size, frame table offset, animation table offset, an unused word, then the frame
    table, the animation table (a 16-bit script address an id) and the 4-byte script records."""
    table = sprites()
    anim_table = len(table)
    scripts = anim_table + 2 * len(ANIMS)
    starts, body = {}, b''
    for a in sorted(ANIMS):
        starts[a] = scripts + len(body)
        body += bytes(4 * len(ANIMS[a]))
    body = bytearray(body)
    for a in sorted(ANIMS):
        at = starts[a] - scripts
        for rec in ANIMS[a]:
            if rec[0] == 'frame':
                code = bytes([rec[1], rec[2] & 255, rec[3] & 255, rec[4]])
            elif rec[0] == 'loop':
                code = bytes([255, starts[a] & 255, starts[a] >> 8, 0])
            elif rec[0] == 'switch':
                code = bytes([254, rec[1], 0, 0])
            elif rec[0] == 'hold':
                code = bytes([252, 0, 0, 0])
            else:
                code = bytes([253, 0, 0, 0])
            body[at:at + 4] = code
            at += 4
    data = table + b''.join(struct.pack('<H', starts[a]) for a in sorted(ANIMS)) + bytes(body)
    write('a1.anm', struct.pack('<hhhh', len(data), 0, anim_table, 0) + data)


# Tiles are 8x8, 16 a row, 80 in each tileset. t0 gives each tile 16 collision bytes: 4 quarters
# (top left, top right, bottom left, bottom right) by 4 approach sides (-x, -z, +z, +x).
# Kinds: 0 ground, 1 stair top (no snap to the 16 px grid), 3 switch, 5 a face to climb, 6/7 and
# 12/13 slopes, 8 breaks under a dash, 10 hazard, 11 wall, 15 a face to drop down.
FLOOR, FLOOR_B, WALL, FACE, STAIR, BREAK, ZRAMP, ZRAMP_B, DOOR, WATER, XRAMP, XRAMP_B = 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 13
SPIKES = (27, 28, 31, 32)
SWITCH_UP, SWITCH_DOWN = (73, 74), (75, 76)
TILE_KIND = dict([(BREAK, 8), (ZRAMP, 6), (ZRAMP_B, 7), (XRAMP, 12), (XRAMP_B, 13), (WATER, 10)]
                 + [(t, 10) for t in SPIKES] + [(t, 3) for t in SWITCH_UP])


def collision(tile):
    if tile == WALL:
        # the top half drops on to the bottom half for moves down, so a wall blocks from above too
        return bytes([11, 11, 15, 15] * 2 + [11] * 8)
    if tile == FACE:
        return bytes([5, 5, 15, 15] * 4)
    if tile == STAIR:
        return bytes([1] * 8 + [5, 5, 15, 15] * 2)
    if tile in (ZRAMP, ZRAMP_B, XRAMP, XRAMP_B):
        # a slope is walked along its axis only: a move across it meets a wall, so the player
        # can't stand on it, or leave it, between floor and ledge height
        kind = TILE_KIND[tile]
        return bytes(([11, kind, kind, 11] if tile in (ZRAMP, ZRAMP_B) else [kind, 11, 11, kind]) * 4)
    return bytes([TILE_KIND.get(tile, 0)] * 16)


TILE_FILL = {FLOOR: 0, FLOOR_B: 1, WALL: 2, FACE: 3, STAIR: 4, BREAK: 5, ZRAMP: 6, ZRAMP_B: 6,
             DOOR: 7, WATER: 8, XRAMP: 6, XRAMP_B: 6, 27: 9, 28: 9, 31: 9, 32: 9, 73: 10, 74: 10,
             75: 11, 76: 11}
# a theme a tileset: floor, floor B, wall, face, stair, breakable, slope, door, water, spikes,
# switch up, switch down
THEMES = {
    1: [0x50A040, 0x60B050, 0x205010, 0x306020, 0x80A060, 0x907050, 0x70B060, 0xC0A080, 0x3060D0,
        0xC0C0C0, 0xE04040, 0x802020],
    2: [0x909090, 0xA0A0A0, 0x404040, 0x606060, 0xB0B0B0, 0x907050, 0x9A9A9A, 0xC0A080, 0x305080,
        0xE0E0E0, 0xE04040, 0x802020],
    3: [0xD0C090, 0xE0D0A0, 0x806040, 0x907050, 0xE0D0B0, 0x907050, 0xD8C898, 0xC0A080, 0x4080C0,
        0xF0F0F0, 0xE04040, 0x802020],
}


def tiles():
    write('t0', b''.join(collision(t) for t in range(80)))
    for n, theme in THEMES.items():
        png('t%d' % n, 128, 40, lambda x, y, theme=theme: theme[TILE_FILL.get(y // 8 * 16 + x // 8, 0)])


# Blocks are 4x2 tiles (32x16 px). Block 5 is what a dashed-through breakable becomes, 71 a switch
# and 72 a pressed one.
BLOCKS = {'.': 0, '#': 1, 'F': 2, 'S': 3, 'B': 4, '~': 6, '^': 7, 'D': 8, 'X': 9, 'Z': 10, 's': 71}
BLOCK_TILES = {0: [FLOOR] * 8, 1: [WALL] * 8, 2: [FACE] * 8, 3: [STAIR] * 8, 4: [BREAK] * 8,
               5: [FLOOR_B] * 8, 6: [WATER] * 8, 7: [27, 28, 27, 28, 31, 32, 31, 32], 8: [DOOR] * 8,
               9: [XRAMP] * 4 + [XRAMP_B] * 4, 10: [ZRAMP] * 4 + [ZRAMP_B] * 4,
               71: [SWITCH_UP[0]] * 4 + [SWITCH_UP[1]] * 4, 72: [SWITCH_DOWN[0]] * 4 + [SWITCH_DOWN[1]] * 4}


def blocks():
    """m0: a count, then per block 3 unused bytes and 8 tile numbers (top row, bottom row)."""
    write('m0', bytes([73]) + b''.join(bytes(3) + bytes(BLOCK_TILES.get(b, [FLOOR] * 8)) for b in range(73)))


class Level:
    """A map drawn in blocks (one character a block) and its entities."""

    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.grid = [['#'] * cols for _ in range(rows)]
        self.hidden, self.visible, self.names = [], [], {}
        self.player = None

    def fill(self, c0, r0, c1, r1, ch='.'):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.grid[r][c] = ch
        return self

    def put(self, cells, ch):
        for c, r in cells:
            self.grid[r][c] = ch
        return self

    def world(self, c, r, y=0, dx=0, dy=0):
        """World x, y, z of the point drawn at the centre of block (c, r), dx/dy px off it, y up."""
        mx, my = 32 * c + 16 + dx, 16 * r + 8 + dy
        s = 2 * (my - y - 16 * self.rows)
        return (mx + s) // 2, y, (s - mx) // 2

    def add(self, name, kind, flags, pos, a=0, b=0, c=0, link=None):
        record = [kind, flags, pos, a, b, c, link]
        if name:
            self.names[name] = record
        (self.hidden if kind >= 40 else self.visible).append(record)
        return record

    def start(self, c, r):
        self.player = [0, 0x10, self.world(c, r), 0, 0, 0, None]

    def door(self, name, kind, c, r, level=0, arrival=0, exit=None, y=0):
        """A door box on block (c, r) and its type 40 exit: the level and arrival id it leads
        to (type 43), or the point it moves the player to (type 42)."""
        x, _, z = self.world(c, r, y, dy=-8)
        # the player is put at the box's corner + 8: on the ground at y
        self.add(name, kind, 0, (x, y - 8, z), 16, 16, 16)
        self.add(None, 40, 0, exit or (0, 0, 0), level, 0, arrival, link=name)

    def arrival(self, ident, c, r, y=0):
        self.add(None, 40, 0, self.world(c, r, y), 0, 0, ident)

    def thing(self, kind, c, r, y=0, a=0, b=0, c_=0, flags=0x10, link=None, dx=0, dy=0):
        return self.add(None, kind, flags, self.world(c, r, y, dx, dy), a, b, c_, link)

    def gem(self, kind, c, r, value=5, y=0, dx=0, dy=0):
        self.thing(kind, c, r, y, a=value, dx=dx, dy=dy)

    def enemy(self, kind, c, r, half, hp=0):
        """An enemy kept in a hidden box 2 * half units wide on x and z around block (c, r)."""
        name = 'box%d' % len(self.hidden)
        x, _, z = self.world(c, r)
        self.add(name, 41, 0, (x - half, -16, z - half), 2 * half, 32, 2 * half)
        self.thing(kind, c, r, c_=hp, link=name)

    def points(self):
        return sum(r[3] for r in self.visible if r[0] in (2, 7, 8, 9, 10, 11))

    def records(self):
        """The player first (arrivals move it), then the hidden boxes, then what is drawn. The
        drawn ones get slots past the visible list's length, so checkEntityCollision's clearing
        of entityFlags[n] by list position cannot take a flag they were just given."""
        hidden = list(self.hidden)
        while 1 + len(hidden) < min(len(self.visible) + 12, 30):
            hidden.append([41, 0, (0, 0, 0), 0, 0, 0, None])
        order = [self.player] + hidden + self.visible
        index = {id(r): i for i, r in enumerate(order)}
        out = bytes([len(order)])
        for kind, flags, (x, y, z), a, b, c, link in order:
            if link is not None:
                b = index[id(self.names[link])]
            out += struct.pack('<BBhhhBBB', kind, flags, x, y, z, a & 255, b & 255, c & 255)
        return out

    def blocks(self):
        return bytes([0, self.cols, self.rows, 0]) + bytes(BLOCKS[ch] for row in self.grid for ch in row)


def patch(rows):
    """A dl patch: one unused byte, width, height, one unused byte and the blocks row by row."""
    return bytes([0, len(rows[0]), len(rows), 0]) + bytes(BLOCKS[ch] for row in rows for ch in row)


def level0():
    """The village: doors to levels 1-7; paths that open on coming back from 4, 6 and 7."""
    v = Level(28, 30)
    v.fill(1, 1, 12, 5).fill(14, 1, 26, 15).fill(1, 7, 12, 15).fill(1, 17, 20, 23).fill(22, 17, 26, 23)
    v.fill(1, 25, 26, 28)
    v.put([(1, 17), (4, 17), (7, 17), (12, 17), (13, 23), (4, 28), (12, 28), (3, 7), (24, 14)], 'D')
    # a ledge 16 up: its face to jump up, its stairs to climb
    v.fill(13, 17, 19, 17, '#').fill(13, 18, 13, 20, '#').fill(19, 18, 19, 21, '#').fill(16, 20, 16, 21, '#')
    v.put([(14, 20), (15, 20)], 'F').fill(17, 20, 18, 21, 'S')
    v.fill(9, 20, 11, 21, '~')
    v.put([(4, 22), (6, 22), (4, 23), (6, 23)], '#').put([(5, 22)], 'B')
    # the walled-in part: a slope up to a ledge
    v.fill(15, 2, 19, 2, '#').fill(15, 3, 15, 6, '#').fill(19, 3, 19, 6, '#').fill(16, 5, 18, 6, 'X')
    v.start(6, 19)
    for n, (c, r) in enumerate([(1, 17), (4, 17), (7, 17), (12, 17), (4, 28), (12, 28), (3, 7)], 1):
        v.door('to%d' % n, 43, c, r, level=n, arrival=10 * n)
        # below the door, or above it where the door stands on the last floor row
        v.arrival(10 * n + 1, c, r + 1 if v.grid[r + 1][c] == '.' else r - 1)
    v.door('in', 42, 13, 23, exit=v.world(22, 13))
    v.door('out', 42, 24, 14, exit=v.world(11, 22))
    v.thing(16, 6, 3)
    for c, r, y in [(15, 18, -16), (17, 19, -16), (5, 23, 0), (17, 3, -16), (21, 9, 0), (24, 4, 0)]:
        v.gem(2, c, r, y=y)
    v.gem(10, 24, 19)
    v.gem(10, 24, 22)
    return v


def level1():
    """The forest: three switches open the rooms of item 2 and of the lost child."""
    v = Level(36, 34)
    v.fill(1, 1, 34, 19).fill(1, 20, 17, 31).fill(1, 32, 34, 32).fill(19, 21, 24, 26).fill(30, 28, 34, 30)
    for c, r in [(8, 6), (20, 10), (28, 4), (12, 25)]:
        v.fill(c, r, c + 1, r + 1, '#')
    v.put([(5, 10), (12, 14), (16, 4)], 's').put([(3, 1)], 'D')
    v.start(3, 3)
    v.door('home', 43, 3, 1, level=0, arrival=11)
    v.arrival(10, 3, 3)
    v.thing(3, 21, 23, c_=2)
    v.thing(27, 32, 29)
    for c, r in [(7, 3), (12, 2), (20, 3), (25, 8), (31, 12), (10, 12), (18, 16), (27, 17), (2, 12), (33, 2),
                 (5, 22), (10, 28), (15, 30), (22, 25)]:
        v.gem(2, c, r)
    v.gem(2, 31, 29, value=4)
    v.enemy(21, 14, 8, 40)
    v.enemy(12, 26, 14, 40)
    v.enemy(26, 8, 24, 30, hp=2)
    return v


def level2():
    """The cave: item 0 on a ledge up the stairs, gems on a ledge up a slope."""
    v = Level(22, 20)
    v.fill(1, 1, 20, 18)
    v.fill(12, 1, 12, 5, '#').fill(13, 5, 16, 5, 'F').fill(17, 5, 17, 6, '#').fill(18, 5, 20, 6, 'S')
    v.fill(1, 10, 6, 10, '#').fill(1, 11, 1, 14, '#').fill(6, 11, 6, 14, '#').fill(2, 13, 5, 14, 'Z')
    v.put([(10, 18)], 'D')
    v.start(10, 16)
    v.door('home', 43, 10, 18, level=0, arrival=21)
    v.arrival(20, 10, 16)
    v.thing(3, 18, 2, y=-16, c_=0)
    for c, r, y in [(8, 3, 0), (5, 6, 0), (10, 10, 0), (15, 12, 0), (19, 16, 0), (3, 17, 0), (14, 2, -16),
                    (16, 3, -16), (3, 11, -16), (4, 12, -16)]:
        v.gem(2, c, r, y=y)
    for c, r in [(8, 14), (14, 8), (18, 10), (6, 8)]:
        v.gem(7, c, r)
    v.gem(11, 12, 16, value=3)
    v.enemy(24, 9, 7, 40)
    v.enemy(26, 15, 14, 30, hp=2)
    v.enemy(21, 5, 4, 30)
    return v


def level3():
    """The swamp: the old man whose grandson is lost; switches open the east room, his thanks
    the room of item 1."""
    v = Level(24, 26)
    v.fill(1, 1, 22, 13).fill(1, 14, 15, 21).fill(17, 14, 22, 21).fill(3, 22, 3, 22).fill(1, 23, 8, 24)
    v.fill(10, 23, 14, 24).fill(5, 5, 8, 6, '~').fill(14, 9, 17, 10, '~')
    v.put([(3, 10), (13, 4), (20, 6)], 's').put([(11, 1)], 'D')
    v.start(10, 3)
    v.door('home', 43, 11, 1, level=0, arrival=31)
    v.arrival(30, 10, 3)
    v.thing(15, 6, 12)
    v.thing(3, 12, 23, c_=1)
    for c, r in [(4, 2), (18, 2), (20, 11), (2, 7), (10, 8), (12, 12), (4, 18), (12, 19), (18, 18), (13, 24)]:
        v.gem(2, c, r)
    v.gem(2, 11, 24, value=2)
    for c, r in [(19, 16), (20, 19), (8, 16), (14, 17)]:
        v.gem(8, c, r)
    v.enemy(21, 10, 17, 40)
    v.enemy(20, 17, 4, 30)
    v.enemy(12, 6, 19, 30)
    return v


def level4():
    """The snow peak: item 3 in a room behind breakable walls, crystals to dash through."""
    v = Level(20, 20)
    v.fill(1, 1, 18, 18).fill(12, 12, 18, 12, '#').fill(12, 13, 12, 18, '#').put([(12, 15), (15, 12)], 'B')
    v.put([(2, 1)], 'D')
    v.start(2, 3)
    v.door('home', 43, 2, 1, level=0, arrival=41)
    v.arrival(40, 2, 3)
    v.thing(3, 15, 15, c_=3)
    for c, r in [(6, 6), (9, 9), (14, 4), (4, 14)]:
        v.gem(10, c, r)
    for c, r in [(8, 2), (16, 2), (2, 9), (9, 16), (6, 11), (17, 8), (14, 14), (16, 16)]:
        v.gem(2, c, r)
    v.gem(2, 17, 14, value=4)
    v.gem(7, 10, 5)
    v.gem(7, 4, 17)
    v.gem(11, 10, 13, value=4)
    v.enemy(23, 7, 13, 20)
    v.enemy(23, 15, 7, 20)
    v.enemy(24, 11, 7, 30)
    return v


def level5():
    """The desert: item 5 on a ledge, switches open the room of item 6."""
    v = Level(28, 26)
    v.fill(1, 1, 26, 21).fill(20, 23, 26, 24)
    v.fill(6, 1, 6, 5, '#').fill(3, 4, 5, 5, '#').fill(1, 4, 2, 5, 'S').fill(8, 14, 10, 15, '^')
    v.put([(8, 4), (12, 10), (20, 16)], 's').put([(13, 1)], 'D')
    v.start(13, 3)
    v.door('home', 43, 13, 1, level=0, arrival=51)
    v.arrival(50, 13, 3)
    v.thing(3, 3, 2, y=-16, c_=5)
    v.thing(3, 23, 23, c_=6)
    for c, r, y in [(10, 3, 0), (18, 3, 0), (24, 6, 0), (15, 9, 0), (3, 9, 0), (22, 12, 0), (6, 18, 0),
                    (16, 20, 0), (4, 1, -16), (22, 24, 0)]:
        v.gem(2, c, r, y=y)
    v.gem(2, 24, 23, value=4)
    for c, r in [(12, 6), (19, 8), (25, 14)]:
        v.gem(9, c, r)
    v.gem(11, 9, 12, value=4)
    v.enemy(26, 20, 10, 40, hp=2)
    v.enemy(21, 8, 17, 30)
    v.enemy(24, 16, 13, 30)
    return v


def level6():
    """The tower: a field of spikes that only the high jump of item 4 carries the player over."""
    v = Level(20, 24)
    v.fill(1, 1, 18, 22).fill(1, 8, 18, 13, '^').put([(9, 22)], 'D')
    v.start(9, 20)
    v.door('home', 43, 9, 22, level=0, arrival=61)
    v.arrival(60, 9, 20)
    v.thing(3, 4, 18, c_=4)
    for c, r in [(14, 16), (3, 15), (16, 20), (3, 2), (8, 3), (14, 2), (17, 5), (5, 5), (11, 6), (2, 6), (15, 6)]:
        v.gem(2, c, r)
    v.gem(9, 6, 21)
    v.gem(8, 10, 2)
    v.gem(7, 16, 3)
    v.gem(10, 6, 4)
    v.gem(11, 12, 4)
    v.enemy(21, 9, 4, 40)
    v.enemy(12, 12, 18, 30)
    v.enemy(26, 5, 17, 30, hp=2)
    return v


def level7():
    """The castle: the boss, and behind him, once beaten, the last gems."""
    v = Level(14, 26)
    v.fill(1, 1, 12, 21).fill(2, 22, 2, 22).fill(1, 23, 9, 24).fill(11, 23, 12, 24).put([(2, 1)], 'D')
    v.start(2, 3)
    v.door('home', 43, 2, 1, level=0, arrival=71)
    v.arrival(70, 2, 3)
    v.enemy(25, 7, 12, 50)
    v.gem(2, 12, 24)
    v.gem(2, 11, 23)
    v.enemy(26, 4, 18, 30, hp=1)
    return v


# The places loadDecor writes each patch, in dl's order.
PATCHES = [['..'], ['..'], ['..'], ['.', '.'], ['.', '.'], ['.'], ['.'], ['.'], ['.'], ['.']]
POINTS = [40, 74, 73, 72, 78, 73, 80, 10]


def world():
    levels = [level0(), level1(), level2(), level3(), level4(), level5(), level6(), level7()]
    assert [v.points() for v in levels] == POINTS, [v.points() for v in levels]
    write('l', b''.join(v.blocks() for v in levels))
    write('dl', b''.join(patch(p) for p in PATCHES))
    write('o', b''.join(v.records() for v in levels))


if __name__ == '__main__':
    splashes()
    sounds()
    texts()
    animations()
    tiles()
    blocks()
    world()
