#!/usr/bin/env python3
# Stand-in for the secondary probe server on port 8000 (the real one can't be had here).
# It does the probing on this machine, with the analyzer stand-in beside it and ffprobe:
#   POST /getInputDetail  {"udp": "<address:port> or <url>"}  -> the analyzer's JSON on one line
#   POST /getInputStatus  {"path", "protocol", "udp": "<url>"} -> "true" when the input delivers a stream
#   POST /StreamExtracter <url>                                -> ffprobe's -show_programs JSON on one line
import json
import os
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ANALYZER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "Ridsys-RStreamer_Engine-1.6")


def run(command, seconds):
	try:
		return subprocess.run(command, capture_output=True, text=True, timeout=seconds).stdout
	except subprocess.TimeoutExpired:
		return ""


class Handler(BaseHTTPRequestHandler):

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
		if self.path == "/getInputDetail":
			udp = json.loads(body)["udp"]
			reply = run([ANALYZER, "-I", "http" if udp.startswith("http") else "ip", udp, "-P", "until", "--seconds",
				"5", "-P", "analyze", "--json", "-O", "drop"], 10)
		elif self.path == "/getInputStatus":
			found = run(["ffprobe", "-v", "quiet", "-analyzeduration", "2000000", "-show_entries", "stream=codec_type",
				"-of", "csv=p=0", json.loads(body)["udp"]], 5)
			reply = "true" if found.strip() else "false"
		elif self.path == "/StreamExtracter":
			found = run(["ffprobe", "-v", "quiet", "-print_format", "json", "-show_programs", body], 30)
			reply = json.dumps(json.loads(found)) if found else ""
		else:
			self.send_error(404)
			return
		data = reply.strip().encode()
		self.send_response(200)
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", 8000), Handler).serve_forever()
