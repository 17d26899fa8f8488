"""Stand-in for the ad network's ad server (the Ralvatra SDK's delivery host), which can't be had here.

Paths, all under /ads (AGUtility builds the first two; the rest come from the ad JSON's env):
	GET /ads/session?CHIP_KEY=k          a session: sets the RalvaTra_UID cookie
	GET /ads/spot/<spot id>?AG_R&AG_LT&CHIP_KEY&<targeting>
	                                     ad JSON for the spot (its ads in rotation); 404 for an unknown spot
	GET /ads/assets/<ad unit>/<file>     payloads: PNG images drawn here, HTML files
	GET /ads/d/imp/<ad unit>             impression tracker
	GET /ads/d/click/<ad unit>/<name>    click tracker, redirects to the landing page
	GET /ads/d/event/<ad unit>/<name>    interaction tracker (the ads' ralvatra://regevent)
	GET /ads/d/download/<edition>        download tracker
	GET /ads/landing/<ad unit>           the advertiser's landing page
	GET /ads/status                      {"status": "ok"}, the reachability probe of AGCacheManager
	GET /ads/_state                      the counters, for tests
Ads are seeded from stubs/server/data/ads.json; counters are kept in memory.
"""
import html
import json
import os
import struct
import threading
import uuid
import zlib
from urllib.parse import quote, unquote

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "ads.json")
with open(DATA, encoding="utf-8") as f:
	SEED = json.load(f)
SPOTS = SEED["spots"]
AD_UNITS = SEED["ad_units"]

LOCK = threading.Lock()
STATE = {"sessions": {}, "status": 0, "ad_requests": {}, "last_request": {}, "no_ad": {},
	"payloads": {}, "imp": {}, "click": {}, "event": {}, "download": {}}
ROTATION = {}


def reply(status, body, content_type="application/json", headers=None):
	if not isinstance(body, (str, bytes)):
		body = json.dumps(body)
	return (status, content_type, body, headers or {})


def count(kind, key):
	STATE[kind][key] = STATE[kind].get(key, 0) + 1


def png(width, height, color, accent):
	"""A banner-ish picture: the colour with an accent square at the left and an accent bar."""
	rows = []
	for y in range(height):
		row = bytearray(b"\x00")
		for x in range(width):
			square = height // 5 <= x < height * 4 // 5 and height // 5 <= y < height * 4 // 5
			bar = height * 6 // 5 <= x < width - height // 5 and height * 2 // 5 <= y < height * 3 // 5
			row += bytes(accent if square or bar else color)
		rows.append(bytes(row))

	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def base_url(req):
	return ("https://" if req.secure else "http://") + req.host


def cookie(req, name):
	for part in (req.headers.get("Cookie") or "").split(";"):
		key, _, value = part.strip().partition("=")
		if key == name:
			return value
	return None


def session(req):
	if not req.query.get("CHIP_KEY"):
		return reply(400, {"error": "CHIP_KEY missing"})
	uid = cookie(req, "RalvaTra_UID")
	if uid not in STATE["sessions"]:
		uid = uuid.uuid4().hex
	count("sessions", uid)
	return reply(200, {"status": "ok", "uid": uid}, headers={"Set-Cookie": "RalvaTra_UID=%s; Path=/" % uid})


def ad_json(req, spot):
	"""The shape AGAdJson reads: template, env, files, clicks, interactions, impression_tracker, ..."""
	if not req.query.get("CHIP_KEY"):
		return reply(400, {"error": "CHIP_KEY missing"})
	count("ad_requests", spot)
	STATE["last_request"][spot] = req.query
	if spot not in SPOTS:
		count("no_ad", spot)
		return reply(404, {"error": "no ad for spot"})
	units = SPOTS[spot]
	unit_id = units[ROTATION.get(spot, 0) % len(units)]
	ROTATION[spot] = ROTATION.get(spot, 0) + 1
	unit = AD_UNITS[unit_id]
	hosts = lambda path: {scheme: {"hostname": req.host, "path": path} for scheme in ("http", "https")}
	lat, lon = req.query.get("mobileGeoLat", ""), req.query.get("mobileGeoLon", "")
	variables = {k: v.replace("{base}", base_url(req)) for k, v in unit.get("variables", {}).items()}
	return reply(200, {
		"template": unit["template"],
		"adunit_id": int(unit_id),
		"placement_id": unit["placement_id"],
		"campaign_id": unit["campaign_id"],
		"env": {"delivery": hosts("/ads/d"), "assets": hosts("/ads/assets")},
		"files": {k: "%s/%s" % (unit_id, v) for k, v in unit.get("files", {}).items()},
		"clicks": {k: "click/%s/%s" % (unit_id, v) for k, v in unit.get("clicks", {}).items()},
		"interactions": {k: "event/%s/%s" % (unit_id, v) for k, v in unit.get("interactions", {}).items()},
		"variables": variables,
		"impression_tracker": "imp/%s?spot=%s" % (unit_id, quote(spot, safe="")),
		"impression_hints": {"mobileGeoLat": lat, "mobileGeoLon": lon},
		"geo": {"latitude": lat, "longitude": lon},
	})


def payload(unit_id, name):
	spec = AD_UNITS.get(unit_id, {}).get("payloads", {}).get(name)
	if spec is None:
		return reply(404, {"error": "no such file"})
	count("payloads", unit_id + "/" + name)
	if "png" in spec:
		return reply(200, png(spec["png"][0], spec["png"][1], spec["color"], spec["accent"]), "image/png")
	return reply(200, spec["text"], "text/html; charset=utf-8")


def tracker(req, kind, parts):
	if kind not in ("imp", "click", "event", "download") or not parts or (kind in ("click", "event") and len(parts) != 2):
		return reply(404, {"error": "unknown tracker"})
	count(kind, "/".join(parts))
	if kind == "imp" and req.query.get("spot"):
		count(kind, "spot:" + req.query["spot"])
	if kind == "click":
		return reply(302, "", "text/plain", {"Location": "%s/ads/landing/%s" % (base_url(req), parts[0])})
	return reply(200, {"status": "ok"})


def landing(unit_id):
	if unit_id not in AD_UNITS:
		return reply(404, {"error": "no such ad"})
	text = html.escape(AD_UNITS[unit_id]["landing"])
	return reply(200, "<html><head><title>%s</title></head><body><h1>%s</h1></body></html>" % (text, text),
		"text/html; charset=utf-8")


def handle(req):
	if req.method != "GET" or not req.path.startswith("/ads/"):
		return None
	parts = [unquote(p) for p in req.path[len("/ads/"):].split("/")]
	with LOCK:
		if parts == ["session"]:
			return session(req)
		if parts == ["status"]:
			STATE["status"] += 1
			return reply(200, {"status": "ok"})
		if parts == ["_state"]:
			return reply(200, STATE)
		if len(parts) == 2 and parts[0] == "spot":
			return ad_json(req, parts[1])
		if len(parts) == 3 and parts[0] == "assets":
			return payload(parts[1], parts[2])
		if len(parts) >= 2 and parts[0] == "d":
			return tracker(req, parts[1], parts[2:])
		if len(parts) == 2 and parts[0] == "landing":
			return landing(parts[1])
	return reply(404, {"error": "not found"})
