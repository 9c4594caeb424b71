#!/usr/bin/env python3
"""Stand-in for the crash/log report endpoint that ReportSender posts to (BuildConfig.REPORT_URL).

Takes the JSON POST {app, model, title, fatal, text}, keeps each report as DIR/<id>.json and
answers {"id": ...}; a body over the sender's cap (ReportSender.MAX_BYTES) gets 413.
Run: python3 stubs/report-server/server.py [--port 8765] [--dir reports]
and build with: mvn -Dreport.url=http://127.0.0.1:8765/ ...
"""
import argparse, json, os, time
from http.server import HTTPServer, BaseHTTPRequestHandler

MAX_BYTES = 60_000

a = argparse.ArgumentParser()
a.add_argument("--port", type=int, default=8765)
a.add_argument("--dir", default="reports")
args = a.parse_args()
os.makedirs(args.dir, exist_ok=True)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if len(data) > MAX_BYTES:
            return self.reply(413, {"error": "too large"})
        rid = time.strftime("%Y%m%d-%H%M%S-") + os.urandom(3).hex()
        with open(os.path.join(args.dir, rid + ".json"), "wb") as f:
            f.write(data)
        self.reply(200, {"id": rid})


server = HTTPServer(("127.0.0.1", args.port), Handler)
print(f"report server on 127.0.0.1:{args.port}, reports in {args.dir}", flush=True)
server.serve_forever()
