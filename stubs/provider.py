#!/usr/bin/env python3
"""Stand-in for an IPTV provider (Xtream Codes API and M3U playlist), for runs and tests on this
machine only. It answers from stubs/catalogue.json:

  /player_api.php?username=U&password=P[&action=...]   account info and the catalogue actions
  /get.php?username=U&password=P                        M3U playlist of the live channels
  /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT, /series/U/P/ID
                                                        a short WAV tone that it makes
  /images/NAME.png                                      a solid placeholder image

Usage: python3 stubs/provider.py [port ...]   (default ports 80 and 8080, on 127.0.0.1)
"""
import io
import json
import math
import os
import re
import struct
import sys
import threading
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")))
ACCOUNT = CATALOGUE["account"]


def make_tone(seconds=2, rate=8000, freq=440):
    """A mono 16-bit PCM WAV sine tone: raw PCM, so a player needs no decoder for it."""
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(seconds * rate)))
    return buf.getvalue()


def make_png(name, size=64):
    """A solid square whose colour follows from the name, so different images look different."""
    h = zlib.crc32(name.encode())
    rgb = bytes([64 + (h & 0x7F), 64 + ((h >> 8) & 0x7F), 64 + ((h >> 16) & 0x7F)])
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


TONE = make_tone()


def episodes_of(series):
    return [(season, num, ep) for season, eps in enumerate(series["seasons"], 1) for num, ep in enumerate(eps, 1)]


class Provider(BaseHTTPRequestHandler):
    def base(self):
        host = self.headers.get("Host", "127.0.0.1").split(":")[0]
        return "http://" + host

    def send(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorised(self, user, password):
        return user == ACCOUNT["username"] and password == ACCOUNT["password"]

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path in ("/player_api.php", "/get.php"):
            if not self.authorised(query.get("username"), query.get("password")):
                return self.send(401, {"error": "Invalid username or password"})
            if url.path == "/get.php":
                return self.send(200, self.playlist().encode(), "audio/x-mpegurl")
            return self.player_api(query.get("action"), query)
        media = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)(\.\w+)?", url.path)
        if media:
            kind, user, password, item = media.group(1), media.group(2), media.group(3), int(media.group(4))
            if not self.authorised(user, password) or not self.media_exists(kind, item):
                return self.send(404, {"error": "No such stream"})
            return self.send_media()
        image = re.fullmatch(r"/images/([\w-]+)\.png", url.path)
        if image:
            return self.send(200, make_png(image.group(1)), "image/png")
        self.send(404, {"error": "Not found"})

    def media_exists(self, kind, item):
        if kind == "live":
            return any(s["stream_id"] == item for s in CATALOGUE["live_streams"])
        if kind == "movie":
            return any(m["stream_id"] == item for m in CATALOGUE["vod_streams"])
        return any(item in (s["series_id"], ep) for s in CATALOGUE["series"] for _, _, ep in episodes_of(s))

    def send_media(self):
        start = 0
        match = re.match(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if match:
            start = min(int(match.group(1)), len(TONE))
        body = TONE[start:]
        self.send_response(206 if match else 200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(len(body)))
        if match:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, len(TONE) - 1, len(TONE)))
        self.end_headers()
        self.wfile.write(body)

    def playlist(self):
        names = {c["category_id"]: c["category_name"] for c in CATALOGUE["live_categories"]}
        lines = ["#EXTM3U"]
        for s in CATALOGUE["live_streams"]:
            lines.append('#EXTINF:-1 tvg-name="%s" tvg-logo="%s/images/live%d.png" group-title="%s",%s'
                         % (s["name"], self.base(), s["stream_id"], names[s["category_id"]], s["name"]))
            lines.append("%s:8080/live/%s/%s/%d.ts" % (self.base(), ACCOUNT["username"], ACCOUNT["password"], s["stream_id"]))
        return "\n".join(lines) + "\n"

    def player_api(self, action, query):
        base = self.base()
        if action is None:
            return self.send(200, {
                "user_info": {"username": ACCOUNT["username"], "auth": 1, "status": ACCOUNT["status"],
                              "exp_date": ACCOUNT["exp_date"]},
                "server_info": {"url": base, "port": "80"}})
        if action in ("get_live_categories", "get_vod_categories"):
            key = "live_categories" if action == "get_live_categories" else "vod_categories"
            return self.send(200, [dict(c, category_icon=base + c["category_icon"]) if "category_icon" in c else c
                                   for c in CATALOGUE[key]])
        if action == "get_live_streams":
            return self.send(200, [{"num": n, "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
                                    "stream_icon": "%s/images/live%d.png" % (base, s["stream_id"]),
                                    "category_id": s["category_id"]}
                                   for n, s in enumerate(CATALOGUE["live_streams"], 1)])
        if action == "get_vod_streams":
            return self.send(200, [self.movie(n, m) for n, m in enumerate(CATALOGUE["vod_streams"], 1)])
        if action == "get_series":
            return self.send(200, [self.series(n, s) for n, s in enumerate(CATALOGUE["series"], 1)])
        if action == "get_vod_info":
            movie = next((m for m in CATALOGUE["vod_streams"] if str(m["stream_id"]) == query.get("vod_id")), None)
            if movie is None:
                return self.send(200, {"info": [], "movie_data": []})
            return self.send(200, {
                "info": {"name": movie["name"], "plot": movie["plot"], "description": movie["plot"],
                         "genre": self.vod_category(movie), "director": "J. Doe", "cast": "A. Actor, B. Actor",
                         "rating": movie["rating"], "duration": "00:00:02", "duration_secs": 2,
                         "movie_image": "%s/images/movie%d.png" % (base, movie["stream_id"]),
                         "video": {"codec_name": "none", "width": 0, "height": 0},
                         "audio": {"codec_name": "pcm_s16le", "channels": 1, "sample_rate": "8000"}},
                "movie_data": {"stream_id": movie["stream_id"], "name": movie["name"],
                               "category_id": movie["category_id"], "container_extension": "wav"}})
        if action == "get_series_info":
            series = next((s for s in CATALOGUE["series"] if str(s["series_id"]) == query.get("series_id")), None)
            if series is None:
                return self.send(200, {"seasons": [], "info": [], "episodes": []})
            episodes = {}
            for season, num, ep in episodes_of(series):
                episodes.setdefault(str(season), []).append({
                    "id": str(ep), "episode_num": num, "title": "%s S%02dE%02d" % (series["name"], season, num),
                    "container_extension": "wav", "season": season,
                    "info": {"duration": "00:00:02", "duration_secs": 2, "rating": series["rating"]}})
            return self.send(200, {
                "seasons": [{"season_number": n, "name": "Season %d" % n, "episode_count": str(len(eps))}
                            for n, eps in enumerate(series["seasons"], 1)],
                "info": self.series(1, series),
                "episodes": episodes})
        self.send(400, {"error": "Unknown action"})

    def vod_category(self, movie):
        return next(c["category_name"] for c in CATALOGUE["vod_categories"] if c["category_id"] == movie["category_id"])

    def movie(self, num, m):
        return {"num": num, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                "stream_icon": "%s/images/movie%d.png" % (self.base(), m["stream_id"]), "rating": m["rating"],
                "rating_5based": "%.1f" % (float(m["rating"]) / 2), "added": "1700000000",
                "category_id": m["category_id"], "category_ids": [int(m["category_id"])],
                "container_extension": "wav", "plot": m["plot"], "direct_source": ""}

    def series(self, num, s):
        return {"num": num, "name": s["name"], "series_id": s["series_id"],
                "cover": "%s/images/series%d.png" % (self.base(), s["series_id"]), "plot": s["plot"],
                "cast": s["cast"], "director": "J. Doe", "genre": s["genre"], "releaseDate": "2020-01-01",
                "rating": s["rating"], "rating_5based": "%.1f" % (float(s["rating"]) / 2), "backdrop_path": [],
                "category_id": s["category_id"], "category_ids": [int(s["category_id"])]}

    def log_message(self, fmt, *args):
        sys.stderr.write("provider: " + fmt % args + "\n")


if __name__ == "__main__":
    ports = [int(p) for p in sys.argv[1:]] or [80, 8080]
    servers = [ThreadingHTTPServer(("127.0.0.1", port), Provider) for port in ports]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("provider on 127.0.0.1 ports %s" % ports, flush=True)
    servers[0].serve_forever()
