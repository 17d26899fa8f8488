#!/usr/bin/env python3
"""Stand-in for the app's own backend and for the ad server, which can't be had here.

One small HTTP server on 127.0.0.1, on the port that the app's strings.xml names in base_url.
The same port also answers TLS (the ad SDK asks over https), with a self-signed certificate that
it makes with openssl on first start. Routes live in app_backend.py and ad_server.py; each keeps
its data in memory, seeded from stubs/server/data.

    python3 stubs/server/server.py [--tls-dir DIR]
"""
import argparse
import json
import os
import re
import socket
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import ad_server  # noqa: E402
import app_backend  # noqa: E402

STRINGS = os.path.join(HERE, "..", "..", "src", "main", "res", "values", "strings.xml")


def configured_port():
	text = open(STRINGS, encoding="utf-8").read()
	return int(re.search(r'name="base_url">https?://[^:/<]+:(\d+)', text).group(1))


class Request:
	def __init__(self, handler):
		parts = urlsplit(handler.path)
		self.method = handler.command
		self.path = parts.path
		self.query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
		self.headers = handler.headers
		length = int(handler.headers.get("Content-Length") or 0)
		self.body = handler.rfile.read(length) if length else b""
		self.form = {}
		if "application/x-www-form-urlencoded" in (handler.headers.get("Content-Type") or ""):
			self.form = {k: v[-1] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}
		self.secure = isinstance(handler.connection, ssl.SSLSocket)
		self.host = handler.headers.get("Host") or "127.0.0.1"

	def json(self):
		return json.loads(self.body.decode("utf-8"))


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def answer(self):
		request = Request(self)
		reply = None
		for module in (app_backend, ad_server):
			reply = module.handle(request)
			if reply is not None:
				break
		if reply is None:
			reply = (404, "text/plain", b"not found", {})
		status, content_type, body, headers = reply
		if isinstance(body, str):
			body = body.encode("utf-8")
		self.send_response(status)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		for name, value in headers.items():
			self.send_header(name, value)
		self.end_headers()
		self.wfile.write(body)

	do_GET = answer
	do_POST = answer

	def log_message(self, fmt, *args):
		sys.stderr.write("stub-server: " + (fmt % args) + "\n")


class Server(ThreadingHTTPServer):
	"""Reads the first byte of each connection: a TLS handshake gets wrapped, plain HTTP does not."""
	daemon_threads = True
	tls = None

	def finish_request(self, sock, address):
		if self.tls is not None and sock.recv(1, socket.MSG_PEEK) == b"\x16":
			sock = self.tls.wrap_socket(sock, server_side=True)
		super().finish_request(sock, address)


def tls_context(directory):
	os.makedirs(directory, exist_ok=True)
	cert, key = os.path.join(directory, "cert.pem"), os.path.join(directory, "key.pem")
	if not os.path.exists(cert):
		subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
			"-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
			"-keyout", key, "-out", cert], check=True, capture_output=True)
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(cert, key)
	return context


def main():
	parser = argparse.ArgumentParser()
	parser.add_argument("--tls-dir", default=os.path.join(HERE, "..", "..", "target", "stub-tls"))
	args = parser.parse_args()
	server = Server(("127.0.0.1", configured_port()), Handler)
	server.tls = tls_context(args.tls_dir)
	print("stub server on 127.0.0.1:%d" % server.server_address[1], flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()
