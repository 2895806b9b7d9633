#!/usr/bin/env python3
# Builds the stand-in server's images and offline map: tile.png, rennrad.mbtiles, weather/, startscreen/,
# and marker/ from the categories of dravirex.sqlite. Run in this folder after the content DB is in place.
import math, os, sqlite3, struct, zlib

def png(path, w, h, pixel):
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    if path:
        os.makedirs(os.path.dirname(path) or '.', exist_ok=True)
        open(path, 'wb').write(data)
    return data

def rgb(hexcolor):
    return tuple(int(hexcolor.lstrip('#')[i:i + 2], 16) for i in (0, 2, 4))

def disc(size, color):
    r = size / 2
    def pixel(x, y):
        d = math.hypot(x + 0.5 - r, y + 0.5 - r)
        return (255, 255, 255, 255) if r * 0.8 < d <= r else color + (255,) if d <= r * 0.8 else (0, 0, 0, 0)
    return pixel

tile = png('tile.png', 256, 256, lambda x, y: (232, 228, 216, 255))

if os.path.exists('rennrad.mbtiles'):
    os.remove('rennrad.mbtiles')
db = sqlite3.connect('rennrad.mbtiles')
db.execute('CREATE TABLE metadata (name TEXT, value TEXT)')
db.execute('CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)')
db.execute('CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)')
db.executemany('INSERT INTO metadata VALUES (?, ?)', [('name', 'Rennrad'), ('type', 'baselayer'), ('version', '1'),
               ('format', 'png'), ('bounds', '10.24,45.5,12.49,47.05'), ('minzoom', '9'), ('maxzoom', '10')])
for z in (9, 10):
    n = 2 ** z
    col = lambda lon: int((lon + 180) / 360 * n)
    row = lambda lat: int((1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n)
    for x in range(col(10.24), col(12.49) + 1):
        for y in range(row(47.05), row(45.5) + 1):
            db.execute('INSERT INTO tiles VALUES (?, ?, ?, ?)', (z, x, n - 1 - y, tile))
db.commit()
db.close()

for i, (day, lang) in enumerate((d, l) for d in ('today', 'tomorrow') for l in ('de', 'it')):
    png('weather/%s-%s.png' % (day, lang), 320, 240, lambda x, y: (90 + 30 * i, 150 + y // 4, 220 - x // 4, 255))

for i, color in enumerate(((179, 11, 33), (40, 110, 170), (70, 140, 60))):
    png('startscreen/%d.png' % (i + 1), 640, 360, lambda x, y: color + (255,))

if os.path.exists('dravirex.sqlite'):
    for cid, color in sqlite3.connect('dravirex.sqlite').execute('SELECT ID, ICON_COLOR FROM DRAVIREX_CATEGORY'):
        png('marker/marker_category_%d@2x.png' % cid, 60, 60, disc(60, rgb(color)))
        png('marker/listmarker_category_%d@2x.png' % cid, 40, 40, disc(40, rgb(color)))
else:
    print('dravirex.sqlite not there yet: no markers made')
