"""Stand-in for the Prognosis app's own backend, which can't be had here.

It serves what the URLs in strings.xml fetch or post to: the case catalogue (new cases since an id),
case files and their images, case modifications, comments per case, saved sign-in users, results
sync (best score per user, case and app), profile and push-token syncs, messages and survey answers,
the other/synced apps lists, profile images, a geo lookup and a few web pages. Everything is kept in
memory, seeded from stubs/server/data/app; GET /api/_state?kind=profiles|push|surveys|results shows
what was recorded. handle(req) answers None for paths that aren't the backend's.
"""
import copy
import html
import json
import os
import threading
import time
from urllib.parse import unquote

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "app")


def load(name):
	with open(os.path.join(DATA, name), encoding="utf-8") as f:
		return json.load(f)


LOCK = threading.Lock()
CASES = load("cases.json")
CASE_FILES = {c["filename"]: load(os.path.join("cases", c["filename"])) for c in CASES}
COMMENTS = load("comments.json")
MESSAGES = load("messages.json")
APPS = load("apps.json")
GEO = load("geo.json")
PAGES = load("pages.json")
USERS = {}  # (service, access_token) -> {"service", "id"}
NAMES = {}  # "service:id" -> display name, learnt from results sync
STATE = {"profiles": {}, "push": {}, "surveys": [], "results": {}}  # results: "service:id" -> {"scores", "profile"}
NEXT_ID = [1 + max([int(c["id"], 16) for cs in COMMENTS.values() for c in cs] + [0x100])]


def reply(status, body, content_type="application/json"):
	if not isinstance(body, (str, bytes)):
		body = json.dumps(body)
	return (status, content_type, body, {})


def error(status, message):
	return reply(status, {"error": message})


def base(req):
	return ("https" if req.secure else "http") + "://" + req.host


def user_key(user):
	return user["service"] + ":" + user["id"]


def asking_user(params):
	return USERS.get((params.get("service"), params.get("access_token")))


def file_reply(name):
	path = os.path.join(DATA, "files", name)
	if "/" in name or "\\" in name or name.startswith(".") or not os.path.isfile(path):
		return error(404, "no such file")
	with open(path, "rb") as f:
		return reply(200, f.read(), "image/png")


def int_param(req, name):
	try:
		return int(req.query.get(name, "0"))
	except ValueError:
		return None


def new_cases(req):
	since = int_param(req, "since")
	if since is None:
		return error(400, "since must be a number")
	return reply(200, [c for c in CASES if c["id"] > since])


def case_file(req):
	data = CASE_FILES.get(req.query.get("filename"))
	return reply(200, data) if data else error(404, "no such case")


def modified(req):
	since = int_param(req, "time")
	if since is None:
		return error(400, "time must be a number")
	return reply(200, [{"filename": f, "time": d["time"]} for f, d in CASE_FILES.items() if d["time"] > since])


def comment_list(filename, user):
	mine = user["id"] if user else None
	return [dict(c, canDelete=c["userid"] == mine) for c in COMMENTS.get(filename, [])]


def comments(req):
	filename = req.query.get("filename")
	if filename not in CASE_FILES:
		return error(404, "no such case")
	return reply(200, comment_list(filename, asking_user(req.query)))


def add_comment(req):
	user, filename, text = asking_user(req.form), req.form.get("filename"), req.form.get("text", "").strip()
	if user is None:
		return error(403, "unknown user")
	if filename not in CASE_FILES:
		return error(404, "no such case")
	if not text:
		return error(400, "empty comment")
	comment = {"id": format(NEXT_ID[0], "x"), "text": text, "userid": user["id"], "time": int(time.time()),
		"name": NAMES.get(user_key(user), user["service"] + " user")}
	NEXT_ID[0] += 1
	COMMENTS.setdefault(filename, []).append(comment)
	return reply(200, comment_list(filename, user))


def delete_comment(req):
	user, filename = asking_user(req.query), req.query.get("filename")
	if user is None:
		return error(403, "unknown user")
	if filename not in CASE_FILES:
		return error(404, "no such case")
	kept = [c for c in COMMENTS.get(filename, []) if c["id"] != req.query.get("id") or c["userid"] != user["id"]]
	COMMENTS[filename] = kept
	return reply(200, comment_list(filename, user))


def save_user(req):
	try:
		body = req.json()
		service, token, uid = body["service"], body["access_token"], str(body["id"])
	except (ValueError, KeyError, TypeError):
		return reply(200, {"saved": False})
	if not (service and token and uid):
		return reply(200, {"saved": False})
	USERS[(service, token)] = {"service": service, "id": uid}
	return reply(200, {"saved": True})


def sync_results(req):
	try:
		data = json.loads(req.form["data"])
		auth, app_code, scores = data["auth_info"], data["app_code"], data.get("scores") or {}
		user = USERS.get((auth["service"], auth["access_token"]))
		scores = {f: int(s) for f, s in scores.items()}
	except (ValueError, KeyError, TypeError, AttributeError):
		return error(400, "bad sync data")
	if user is None:
		return error(403, "unknown user")
	key = user_key(user)
	if (data.get("user_info") or {}).get("name"):
		NAMES[key] = data["user_info"]["name"]
	stored = STATE["results"].setdefault(key, {"scores": {}})
	best = stored["scores"].setdefault(app_code, {})
	for filename, score in scores.items():
		best[filename] = max(score, best.get(filename, score))
	if isinstance(data.get("user_profile"), dict):
		stored["profile"] = data["user_profile"]
	codes = [a["appcode"] for a in APPS if a["synced"]] + list(stored["scores"])
	answer = {"scores": {code: stored["scores"].get(code) or [] for code in codes}}
	if "profile" in stored:
		answer["profile"] = stored["profile"]
	return reply(200, answer)


def sync_form(kind, required):
	def route(req):
		if not all(req.form.get(name) for name in required):
			return reply(400, "Missing " + ", ".join(required), "text/plain")
		STATE[kind][req.form["user_id"]] = req.form
		return reply(200, "Ok", "text/plain")
	return route


def answered(user_id):
	return {s["survey_id"] for s in STATE["surveys"] if s["user_id"] == user_id}


def messages(req):
	done = answered(req.query.get("user_id"))
	result = []
	for message in copy.deepcopy(MESSAGES):
		action = message["action"]
		if action["type"] == "survey" and message["id"] in done:
			continue
		if action["type"] == "link" and action["link"].startswith("/"):
			action["link"] = base(req) + action["link"]
		result.append(message)
	return reply(200, result)


def survey(req):
	q = req.query
	found = [m for m in MESSAGES if m["id"] == q.get("survey_id") and m["action"]["type"] == "survey"]
	if not found:
		return error(404, "no such survey")
	if q.get("value") not in found[0]["action"]["values"] or not q.get("user_id"):
		return error(400, "bad answer")
	STATE["surveys"].append({"survey_id": q["survey_id"], "user_id": q["user_id"], "value": q["value"], "time": int(time.time())})
	return reply(200, {"recorded": True, "survey_id": q["survey_id"], "value": q["value"]})


def other_apps(req):
	asking = req.query.get("app_code")
	return reply(200, [{"name": a["name"], "android_class": a["android_class"], "appcode": a["appcode"],
		"large_icon": base(req) + "/files/" + a["icon"]} for a in APPS if a["appcode"] != asking])


def synced_apps(req):
	return reply(200, [{"appcode": a["appcode"], "android_class": a["android_class"], "name": a["name"],
		"icon": base(req) + "/files/" + a["icon"]} for a in APPS if a["synced"]])


def state(req):
	kind = req.query.get("kind")
	return reply(200, STATE[kind]) if kind in STATE else error(400, "kind is one of " + ", ".join(STATE))


def page(name):
	return lambda req: reply(200, PAGES[name], "text/html; charset=utf-8")


def case_page(name):
	for c in CASES:
		if c["name"] == name:
			values = tuple(html.escape(c[k]) for k in ("name", "disease", "speciality"))
			return reply(200, PAGES["case"] % values, "text/html; charset=utf-8")
	return reply(404, "no such case", "text/plain")


ROUTES = {
	("GET", "/api/cases"): new_cases,
	("GET", "/api/case"): case_file,
	("GET", "/api/modified"): modified,
	("GET", "/api/comments"): comments,
	("POST", "/api/comments/add"): add_comment,
	("GET", "/api/comments/delete"): delete_comment,
	("POST", "/api/users/save"): save_user,
	("POST", "/api/results/sync"): sync_results,
	("POST", "/api/profile/sync"): sync_form("profiles", ["user_id"]),
	("POST", "/api/push/sync"): sync_form("push", ["user_id", "gcm_id"]),
	("GET", "/api/messages"): messages,
	("GET", "/api/survey"): survey,
	("GET", "/api/other_apps"): other_apps,
	("GET", "/api/synced_apps"): synced_apps,
	("GET", "/api/geo"): lambda req: reply(200, GEO),
	("GET", "/api/_state"): state,
	("GET", "/terms"): page("terms"),
	("GET", "/ios"): page("ios"),
}


def handle(req):
	with LOCK:
		if req.method == "GET" and req.path.startswith("/files/"):
			return file_reply(req.path[len("/files/"):])
		if req.method == "GET" and req.path.startswith("/api/profile_image/"):
			return file_reply("profile.png")
		if req.method == "GET" and req.path.startswith("/case/"):
			return case_page(unquote(req.path[len("/case/"):]))
		route = ROUTES.get((req.method, req.path))
		return route(req) if route else None
