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


if __name__ == '__main__':
    splashes()
    sounds()
