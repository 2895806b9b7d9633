#!/usr/bin/env python3
"""Builds the shipped DBs (src/main/assets/dravirex_db) and the server stand-in's newer content DB, version file and URL files."""
import json, math, os, sqlite3, struct, tempfile, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.abspath(os.path.join(HERE, '..', '..', '..'))
ASSETS = os.path.join(ROOT, 'src/main/assets/dravirex_db')
DATA = os.path.join(ROOT, 'stubs/standin/data')
FILES = os.path.join(DATA, 'files')


def build(path, *scripts):
	if os.path.exists(path):
		os.remove(path)
	db = sqlite3.connect(path)
	for name in scripts:
		with open(os.path.join(HERE, name), encoding='utf-8') as f:
			db.executescript(f.read())
	db.commit()
	return db


def zip_to(src, entry, dest):
	with zipfile.ZipFile(dest, 'w', zipfile.ZIP_DEFLATED) as z, open(src, 'rb') as f:
		z.writestr(zipfile.ZipInfo(entry, (2024, 1, 1, 0, 0, 0)), f.read(), zipfile.ZIP_DEFLATED)


def write(url, data):
	path = os.path.join(FILES, url.split('/files/', 1)[1])
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, 'wb') as f:
		f.write(data if isinstance(data, bytes) else data.encode('utf-8'))


def png(w, h, rows):
	def chunk(kind, body):
		return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
	raw = b''.join(b'\0' + bytes(r) for r in rows)
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(url, w, h):
	c = zlib.crc32(url.rsplit('/', 1)[1].encode())
	write(url, png(w, h, [bytes((60 + c % 150, 60 + (c >> 8) % 150, 60 + (c >> 16) % 150)) * w] * h))


def km(a, b):
	dy = (b[0] - a[0]) * 111.2
	dx = (b[1] - a[1]) * 111.2 * math.cos(math.radians(a[0]))
	return math.hypot(dx, dy)


def along(pts, n):
	"""n points evenly spaced along the waypoint line, each (lat, lng, elevation)."""
	dist = [0.0]
	for a, b in zip(pts, pts[1:]):
		dist.append(dist[-1] + km(a, b))
	out, i = [], 0
	for k in range(n):
		s = dist[-1] * k / (n - 1)
		while i < len(pts) - 2 and dist[i + 1] < s:
			i += 1
		t = (s - dist[i]) / ((dist[i + 1] - dist[i]) or 1)
		out.append([pts[i][j] + (pts[i + 1][j] - pts[i][j]) * t for j in range(3)])
	return out


def track(db, tour, url, image_url):
	pts = db.execute('SELECT LAT, LNG, ELE FROM WAYPOINTS WHERE TOUR_ID = ? ORDER BY rowid', (tour,)).fetchall()
	length = db.execute('SELECT DISTANCE FROM DRAVIREX_TOURS WHERE ID = ?', (tour,)).fetchone()[0]
	prof = along(pts, 500)
	lo = min(p[2] for p in prof) // 100 * 100
	hi = -(-max(p[2] for p in prof) // 100) * 100
	step = 10 if length > 30 else 5
	write(url, json.dumps({
		'vertices': [[round(p[0], 5), round(p[1], 5)] for p in along(pts, 60)],
		'elevation_per_pixel': [[round(p[0], 3), round(p[1], 3), round(p[2])] for p in prof],
		'axis': {'km': {'x': [[round(500 * k / length), k] for k in range(0, int(length) + 1, step)],
			'y': [[25 * i, round(lo + (hi - lo) * i / 4)] for i in range(5)]}}}, separators=(',', ':')))
	tops = [100 - round(100 * (p[2] - lo) / (hi - lo)) for p in prof]
	write(image_url, png(500, 100, [b''.join(b'\xb3\x0b\x21' if y >= t else b'\xff\xff\xff' for t in tops) for y in range(100)]))


def files(db):
	for thumb, photo in db.execute('SELECT THUMB_URL, LANDSCAPE_URL FROM DRAVIREX_PHOTOS'):
		solid(thumb, 75, 75)
		solid(photo, 320, 200)
	for row in db.execute('SELECT IMAGE_1_LARGE_URL, IMAGE_2_LARGE_URL FROM DRAVIREX_MAIN_TOPICS'):
		for url in row:
			solid(url, 320, 200)
	for tour, url, image_url in db.execute('SELECT ITEM_ID, URL, IMAGE_URL FROM DRAVIREX_GPX'):
		track(db, tour, url, image_url)
	for url, title in db.execute("SELECT URL, group_concat(TITLE, ' / ') FROM (SELECT URL, TITLE FROM DRAVIREX_TOURS_TRANSLATION"
			' UNION ALL SELECT URL, TITLE FROM DRAVIREX_POIS_TRANSLATION) GROUP BY URL'):
		write(url, '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1></body></html>\n' % (title, title))


def version(db, folder):
	with open(os.path.join(folder, 'dravirex_db.properties'), 'w') as f:
		f.write('db_update_date=%s\n' % db.execute('SELECT LAST_UPDATE FROM DRAVIREX_UPDATE').fetchone()[0])


def main():
	os.makedirs(ASSETS, exist_ok=True)
	os.makedirs(DATA, exist_ok=True)
	with tempfile.TemporaryDirectory() as tmp:
		db = build(os.path.join(tmp, 'dravirex.sqlite'), 'schema.sql', 'data.sql', 'derived.sql')
		version(db, ASSETS)
		db.execute('VACUUM')
		db.close()
		zip_to(os.path.join(tmp, 'dravirex.sqlite'), 'dravirex.sqlite', os.path.join(ASSETS, 'dravirex.zip'))
		build(os.path.join(tmp, 'dravirex_user.sqlite'), 'user.sql').close()
		zip_to(os.path.join(tmp, 'dravirex_user.sqlite'), 'dravirex_user.sqlite', os.path.join(ASSETS, 'dravirex_user.zip'))
	db = build(os.path.join(DATA, 'dravirex.sqlite'), 'schema.sql', 'data.sql', 'update.sql', 'derived.sql')
	version(db, DATA)
	files(db)
	db.execute('VACUUM')
	db.close()


if __name__ == '__main__':
	main()
