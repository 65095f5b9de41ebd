#!/usr/bin/env python3
"""Stand-in for the pairing service that hands provider settings to the TV by QR code, for runs
and tests on this machine only. Sessions live in memory:

  POST /api/create_session.php            -> {"sessionId": "..."}
  GET  /api/session_status.php?sessionId= -> {"status": "pending"|"ready"|"unknown", "data": ...}
  POST /api/session_consume.php           (form sessionId) ends the session
  GET  /api/pair.html?sessionId=          the form a phone opens from the QR code
  POST /api/pair.html                     (form sessionId, mode=m3u with m3uUrl, or
                                          mode=manual with host, username, password)

Usage: python3 stubs/pairing.py [port]   (default 8090, on 127.0.0.1); the app's pairing_url
setting is then http://127.0.0.1:8090/api/
"""
import html
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SESSIONS = {}  # sessionId -> None while pending, else the submitted credentials

FORM = """<!doctype html><html><body><h1>Pair your TV</h1>
<form method="post" action="pair.html"><input type="hidden" name="sessionId" value="%s">
<p><label><input type="radio" name="mode" value="m3u" checked> M3U URL</label>
<input name="m3uUrl" placeholder="http://..."></p>
<p><label><input type="radio" name="mode" value="manual"> Xtream</label>
<input name="host" placeholder="Host"> <input name="username" placeholder="Username">
<input name="password" type="password" placeholder="Password"></p>
<p><button type="submit">Send to TV</button></p></form></body></html>"""


class Pairing(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        body = (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        return {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}

    def do_GET(self):
        url = urlparse(self.path)
        session_id = parse_qs(url.query).get("sessionId", [""])[0]
        if url.path == "/api/session_status.php":
            if session_id not in SESSIONS:
                return self.send(200, {"status": "unknown", "data": None})
            data = SESSIONS[session_id]
            return self.send(200, {"status": "pending" if data is None else "ready", "data": data})
        if url.path == "/api/pair.html":
            if session_id not in SESSIONS:
                return self.send(404, "<p>Unknown or expired session</p>", "text/html")
            return self.send(200, FORM % html.escape(session_id), "text/html")
        self.send(404, {"error": "Not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/api/create_session.php":
            self.form()
            session_id = uuid.uuid4().hex
            SESSIONS[session_id] = None
            return self.send(200, {"sessionId": session_id})
        if path == "/api/session_consume.php":
            found = SESSIONS.pop(self.form().get("sessionId"), False) is not False
            return self.send(200 if found else 404, {"status": "consumed" if found else "unknown"})
        if path == "/api/pair.html":
            fields = self.form()
            session_id = fields.get("sessionId")
            if session_id not in SESSIONS:
                return self.send(404, "<p>Unknown or expired session</p>", "text/html")
            mode = fields.get("mode")
            if mode == "m3u" and fields.get("m3uUrl"):
                SESSIONS[session_id] = {"mode": "m3u", "m3uUrl": fields["m3uUrl"]}
            elif mode == "manual" and all(fields.get(k) for k in ("host", "username", "password")):
                SESSIONS[session_id] = {"mode": "manual", "host": fields["host"],
                                        "username": fields["username"], "password": fields["password"]}
            else:
                return self.send(400, "<p>Fill in the URL, or host, username and password</p>", "text/html")
            return self.send(200, "<p>Sent. Look at your TV.</p>", "text/html")
        self.send(404, {"error": "Not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("pairing: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print("pairing on 127.0.0.1 port %d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Pairing).serve_forever()
