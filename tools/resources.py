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
    30: '老村长', 31: '我的孙子在森林里迷路了,请你帮我找到他!', 32: '请快去森林里找我的孙子!',
    33: '你找到了我的孙子,谢谢你!', 34: '消息', 35: '你得到了一把钥匙!还差', 36: '把钥匙。',
    37: '你找齐了全部四把钥匙!', 38: '商人', 39: '给我带来五百颗宝石,我就给你一把钥匙。',
    40: '你的宝石还不够五百颗。', 41: '五百颗宝石!这把钥匙是你的了。', 42: '物品',
    43: '你找到了强力弹弓,弹丸威力加倍。', 44: '你找到了弹簧鞋,在高塔里可以跳得更高。', 45: '魔王',
    46: '你竟敢闯进我的城堡!来吧!', 47: '你找到了红色护符,可以拿取红宝石了。',
    48: '你找到了蓝色护符,可以拿取蓝宝石了。', 49: '你找到了金色护符,可以拿取金宝石了。',
    50: '你找到了村长的孙子,快回村里告诉他!', 51: '远处有一扇门打开了。',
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


if __name__ == '__main__':
    splashes()
    sounds()
    texts()
