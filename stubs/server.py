# Stand-in for the app's servers (AI book server, global auth, SetskoPay Russia, registration
# options), all on one port, for the tests and the local start. Not the real backend: state lives
# in memory, speech comes from espeak-ng (WAV), OCR from tesseract, and the language-model calls
# (normalize, translate, gpt-prompt) are stand-ins. Billing answers unpaid: new accounts have no
# credits, and nothing here adds any (only the tests' own helper, src/test/python, does).
# Run: python3 stubs/server.py --port 8765   (port 0 picks a free port; prints STUB_PORT=<port>)
import argparse, base64, email.parser, email.policy, hashlib, html, json, os, re, secrets
import signal, subprocess, sys, tempfile, threading, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.RLock()
ACCOUNTS = {}      # email -> account dict
TOKENS = {}        # token -> (kind "global"|"russia", email, expires datetime)
RU_IDS = {}        # email -> russian identity {russianUserId, bridgeSubject, outbox[]}
GRANTS = {}        # grant code -> {email, expires, used}
REGIONS = {}       # client address -> last region posted
BOOKS = {}         # bookId -> {owner, title, author, language, fileHash, file, fileName, ...}
JOBS = {}          # jobId -> {owner, bookId, voiceId, provider, language}
AUDIO = {}         # (jobId, idx) -> wav bytes
PREVIEWS = {}      # voiceId -> wav bytes

# Credits per 1000 characters (a stand-in price list; estimate uses the same table).
RATES = {"elevenlabs": 10.0, "speechkit": 5.0, "normalize": 1.0, "translate": 2.0}
OCR_CREDITS = 1.0
ACCESS_TTL = timedelta(days=30)

# The voice library. VoiceItem keys (voiceId, name, voiceType, gender, description, category,
# language, previewUrl) plus useCase, which the library filter reads.
def _v(vid, name, gender, lang, use, desc, cat="premade"):
    return {"voiceId": vid, "name": name, "voiceType": "library", "gender": gender,
            "description": desc, "category": cat, "language": lang, "useCase": use}
VOICES = [
    _v("ZthjuvLPty3kTMaNKVKb", "Peter", "male", "ru", "narration", "Calm narrator (app default)"),
    _v("21m00Tcm4TlvDq8ikWAM", "Rachel", "female", "en", "narration", "Warm, clear narrator"),
    _v("stub-en-m-news", "George", "male", "en", "news", "Steady news reader"),
    _v("stub-en-f-conv", "Emily", "female", "en", "conversational", "Friendly, casual"),
    _v("stub-en-m-social", "Sam", "male", "en", "social media", "Upbeat, short clips"),
    _v("stub-ru-f-narr", "Anna", "female", "ru", "narration", "Soft audiobook voice"),
    _v("stub-ru-m-news", "Ivan", "male", "ru", "news", "Even news voice"),
    _v("stub-ru-f-conv", "Olga", "female", "ru", "conversational", "Lively dialogue"),
    _v("stub-de-m-narr", "Lukas", "male", "de", "narration", "Deep German narrator"),
    _v("stub-de-f-news", "Greta", "female", "de", "news", "Clear German news"),
    _v("stub-fr-f-narr", "Claire", "female", "fr", "narration", "Gentle French narrator"),
    _v("stub-es-m-conv", "Diego", "male", "es", "conversational", "Relaxed Spanish voice"),
    _v("stub-it-f-narr", "Giulia", "female", "it", "narration", "Italian storyteller"),
    _v("stub-pt-m-news", "Tiago", "male", "pt", "news", "Portuguese news voice"),
    _v("stub-tr-f-social", "Elif", "female", "tr", "social media", "Bright Turkish voice"),
    _v("ermil", "Ermil", "male", "ru", "narration", "SpeechKit-style male voice", "speechkit"),
    _v("alena", "Alena", "female", "ru", "narration", "SpeechKit-style female voice", "speechkit"),
    _v("john", "John", "male", "en", "narration", "SpeechKit-style English voice", "speechkit"),
]
VOICE_BY_ID = {v["voiceId"]: v for v in VOICES}


class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def now():
    return datetime.now(timezone.utc)


def iso(dt):
    return dt.strftime("%Y-%m-%dT%H:%M:%SZ")


def hash_pw(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


def new_token(kind, email):
    tok = secrets.token_urlsafe(32)
    exp = now() + ACCESS_TTL
    TOKENS[tok] = (kind, email, exp)
    return tok, exp


def create_account(email, password, display_name):
    email = (email or "").strip().lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise ApiError(400, {"error": "Некорректный email", "errorCode": "invalid_email"})
    if len(password or "") < 6:
        raise ApiError(400, {"error": "Пароль должен быть не короче 6 символов", "errorCode": "weak_password"})
    with LOCK:
        if email in ACCOUNTS:
            raise ApiError(409, {"error": "Этот email уже зарегистрирован", "errorCode": "email_taken"})
        salt = os.urandom(16)
        acct = {"id": str(uuid.uuid4()), "email": email, "salt": salt, "pw": hash_pw(password, salt),
                "displayName": (display_name or "").strip() or email.split("@")[0],
                "role": "reader", "credits": 0.0, "publicUserId": secrets.token_hex(8),
                # A new account holds the app's default voice among "my voices".
                "myVoices": ["ZthjuvLPty3kTMaNKVKb"]}
        ACCOUNTS[email] = acct
        return acct


def check_password(email, password):
    acct = ACCOUNTS.get((email or "").strip().lower())
    if acct is None or not secrets.compare_digest(acct["pw"], hash_pw(password or "", acct["salt"])):
        return None
    return acct


def global_session(acct):
    tok, exp = new_token("global", acct["email"])
    refresh = secrets.token_urlsafe(32)
    return {"accessToken": tok, "refreshToken": refresh, "expiresAtUtc": iso(exp),
            "user": {"id": acct["id"], "displayName": acct["displayName"], "email": acct["email"],
                     "role": acct["role"]},
            "wallet": {"balanceCredits": acct["credits"]}}


def cost(rate_key, characters):
    chars = max(0, int(characters))
    return max(0.01, round(chars * RATES.get(rate_key, RATES["elevenlabs"]) / 1000.0, 2)) if chars else 0.0


def charge(acct, credits):
    """Takes credits from the account, or answers 402 when the balance does not cover them."""
    with LOCK:
        if acct["credits"] <= 0 or acct["credits"] < credits:
            raise ApiError(402, {"error": "Недостаточно средств на балансе", "errorCode": "InsufficientBalance",
                                 "balanceCredits": acct["credits"], "requiredCredits": credits})
        acct["credits"] = round(acct["credits"] - credits, 2)


def refund(acct, credits):
    with LOCK:
        acct["credits"] = round(acct["credits"] + credits, 2)


# ---- speech (espeak-ng) and OCR (tesseract) ----

def _espeak_voices():
    try:
        out = subprocess.run(["espeak-ng", "--voices"], capture_output=True, text=True, timeout=10).stdout
        return {line.split()[1] for line in out.splitlines()[1:] if len(line.split()) > 1}
    except Exception:
        return {"en", "ru"}
ESPEAK_LANGS = _espeak_voices()
ESPEAK_ALIASES = {"en": "en-us", "fr": "fr-fr", "no": "nb", "zh": "cmn", "pt": "pt"}


def espeak_lang(lang, text):
    code = (lang or "").lower().replace("_", "-")
    if code in ("", "original", "auto"):
        # "original" is the book's own language: told from the letters of the text.
        return "ru" if re.search("[а-яё]", text, re.I) else "en"
    for c in (code, ESPEAK_ALIASES.get(code.split("-")[0], ""), code.split("-")[0]):
        if c and c in ESPEAK_LANGS:
            return c
    return "ru" if re.search("[а-яё]", text, re.I) else "en"


def speak(text, lang, voice_id=""):
    """Synthesizes text with espeak-ng and returns WAV bytes."""
    voice = espeak_lang(lang, text)
    gender = VOICE_BY_ID.get(voice_id, {}).get("gender")
    variant = {"female": "+f3", "male": "+m3"}.get(gender, "")
    fd, path = tempfile.mkstemp(suffix=".wav")
    os.close(fd)
    try:
        proc = subprocess.run(["espeak-ng", "-v", voice + variant, "-w", path], input=text.encode(),
                              capture_output=True, timeout=120)
        if proc.returncode != 0:
            raise ApiError(500, {"error": "speech synthesis failed", "detail": proc.stderr.decode(errors="replace")})
        with open(path, "rb") as f:
            return f.read()
    finally:
        os.unlink(path)


def ocr(image_bytes, lang):
    code = (lang or "").lower()[:2]
    tess = {"ru": "rus", "en": "eng", "uk": "rus", "be": "rus"}.get(code, "eng+rus")
    fd, path = tempfile.mkstemp(suffix=".img")
    with os.fdopen(fd, "wb") as f:
        f.write(image_bytes)
    try:
        proc = subprocess.run(["tesseract", path, "stdout", "-l", tess], capture_output=True, timeout=120)
        if proc.returncode != 0:
            raise ApiError(422, {"error": "ocr failed", "detail": proc.stderr.decode(errors="replace")[-300:]})
        return proc.stdout.decode("utf-8", errors="replace").strip()
    finally:
        os.unlink(path)


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "NortaRelStub/1"

    def log_message(self, fmt, *args):  # stderr, with the stream token hidden
        sys.stderr.write("%s %s\n" % (self.address_string(), re.sub(r"token=[^&\s]+", "token=***", fmt % args)))

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_DELETE(self): self.dispatch("DELETE")

    def send(self, status, body=b"", ctype="application/json", headers=None):
        if not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype if ctype != "application/json" else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():  # UTF-8 so a Cyrillic file name passes (OkHttp reads UTF-8)
            self._headers_buffer.append(("%s: %s\r\n" % (k, v)).encode("utf-8"))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def raw_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def json_body(self):
        try:
            data = json.loads(self._raw.decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, {"error": "invalid JSON"})
        if not isinstance(data, dict):
            raise ApiError(400, {"error": "JSON object expected"})
        return data

    def account(self, token=None, kind="global"):
        if token is None:
            auth = self.headers.get("Authorization", "")
            token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with LOCK:
            entry = TOKENS.get(token)
            if not entry or entry[0] != kind or entry[2] < now():
                raise ApiError(401, {"error": "unauthorized", "errorCode": "Unauthorized"})
            return ACCOUNTS[entry[1]] if kind == "global" else (ACCOUNTS[entry[1]], RU_IDS[entry[1]])

    def base_url(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self._raw = self.raw_body()
        for m, pattern, fn in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if m == method and match:
                try:
                    fn(self, *match.groups())
                except ApiError as e:
                    self.send(e.status, e.body)
                except Exception as e:  # a stand-in: report the fault, keep serving
                    self.send(500, {"error": "internal error", "detail": repr(e)})
                return
        self.send(404, {"error": "not found", "path": url.path})


# ---- global auth ----

def auth_register(h):
    d = h.json_body()
    acct = create_account(d.get("email"), d.get("password"), d.get("displayName"))
    with LOCK:
        h.send(200, global_session(acct))


def auth_login(h):
    d = h.json_body()
    with LOCK:
        acct = check_password(d.get("email"), d.get("password"))
        # Unknown email and wrong password alike: 401 invalid_credentials (the app reads 404 as
        # "auth server unavailable").
        if acct is None:
            raise ApiError(401, {"error": "invalid_credentials", "errorCode": "invalid_credentials"})
        h.send(200, global_session(acct))


# ---- SetskoPay Russia: the same credentials, a separate Russian identity and token ----

def setskopay_login(h):
    d = h.json_body()
    with LOCK:
        acct = check_password(d.get("email"), d.get("password"))
        if acct is None:
            raise ApiError(401, {"error": "invalid_credentials"})
        ru = RU_IDS.setdefault(acct["email"], {"russianUserId": str(uuid.uuid4()),
                                               "bridgeSubject": secrets.token_hex(16), "outbox": []})
        tok, exp = new_token("russia", acct["email"])
        # The grant goes to the bridge outbox, not into this answer, so the app fetches it there.
        code = secrets.token_urlsafe(24)
        GRANTS[code] = {"email": acct["email"], "expires": now() + timedelta(minutes=10), "used": False}
        event_id = str(uuid.uuid4())
        ru["outbox"].append({
            "eventId": event_id,
            "envelope": {"eventType": "AccountLinkGrant", "eventId": event_id, "occurredAtUtc": iso(now())},
            "payload": {"grantCode": code, "bridgeSubject": ru["bridgeSubject"],
                        "russianUserId": ru["russianUserId"], "email": acct["email"],
                        "expiresAtUtc": iso(GRANTS[code]["expires"])}})
        h.send(200, {"accessToken": tok, "refreshToken": secrets.token_urlsafe(32), "expiresAtUtc": iso(exp),
                     "russianUserId": ru["russianUserId"], "bridgeSubject": ru["bridgeSubject"],
                     "russianIdentityEmail": acct["email"]})


def bridge_outbox(h):
    _acct, ru = h.account(kind="russia")
    with LOCK:
        h.send(200, {"events": list(ru["outbox"])})


def redeem_grant(h):
    grant = h.json_body().get("grant")
    code = None
    if isinstance(grant, dict):
        code = (grant.get("payload") or {}).get("grantCode") or grant.get("grantCode")
    elif isinstance(grant, str):
        code = grant
    with LOCK:
        g = GRANTS.get(code or "")
        if not g or g["used"] or g["expires"] < now():
            raise ApiError(400, {"error": "invalid_grant"})
        g["used"] = True
        ru = RU_IDS.get(g["email"], {"outbox": []})
        ru["outbox"] = [e for e in ru["outbox"] if e["payload"].get("grantCode") != code]
        h.send(200, global_session(ACCOUNTS[g["email"]]))


# ---- registration options, website registration, region ----

def registration_options(h):
    russia = h.query.get("regionMode", "").lower() == "russia"
    mode = "Russia" if russia else "International"
    site = h.base_url() + "/register" + ("?regionMode=Russia" if russia else "")
    providers = [
        {"id": "email_password", "title": "Email и пароль",
         "subtitle": "Вход через SetskoPay" if russia else "Создать аккаунт по email",
         "enabled": True, "visible": True, "regionMode": mode, "actionType": "native_email_password"},
        {"id": "external_browser", "title": "Открыть регистрацию на сайте",
         "subtitle": "SetskoPay в браузере" if russia else "Сайт в браузере",
         "enabled": True, "visible": True, "regionMode": mode, "actionType": "external_url", "url": site},
        {"id": "vk" if russia else "google", "title": "VK ID" if russia else "Google",
         "subtitle": "Недоступно на локальном сервере", "enabled": False, "visible": True,
         "regionMode": mode, "actionType": "oauth_browser", "disabledReason": "Недоступно на локальном сервере"},
    ]
    h.send(200, {"regionMode": mode, "registrationFlow": mode, "providers": providers})


FORM = """<!doctype html><meta charset="utf-8"><title>Registration</title><h1>Registration%s</h1>
<p>%s</p><form method="post" action="/register"><p>Email <input name="email" type="email" required>
<p>Password <input name="password" type="password" required minlength="6">
<p>Name <input name="displayName"><p><button>Register</button></form>"""


def register_page(h):
    russia = h.query.get("regionMode", "").lower() == "russia"
    h.send(200, (FORM % (" (SetskoPay)" if russia else "", "")).encode(), "text/html; charset=utf-8")


def register_form(h):
    form = {k: v[-1] for k, v in parse_qs(h._raw.decode("utf-8", errors="replace")).items()}
    try:
        acct = create_account(form.get("email"), form.get("password"), form.get("displayName"))
        msg = "Account %s created. Return to the app and sign in." % html.escape(acct["email"])
        h.send(200, ("<!doctype html><meta charset='utf-8'><p>%s" % msg).encode(), "text/html; charset=utf-8")
    except ApiError as e:
        h.send(e.status, (FORM % ("", html.escape(e.body["error"]))).encode(), "text/html; charset=utf-8")


def client_region(h):
    d = h.json_body()
    country = str(d.get("countryCode") or "").upper()
    mode = "Russia" if country == "RU" or d.get("isRussia") is True else "International"
    answer = {"countryCode": country, "regionMode": mode, "registrationFlow": mode, "paymentFlow": mode}
    with LOCK:
        REGIONS[h.client_address[0]] = dict(answer, source=d.get("source"), detectedAt=d.get("detectedAt"))
    h.send(200, answer)


# ---- wallet, estimate ----

def wallet(h):
    acct = h.account()
    h.send(200, {"balanceCredits": acct["credits"], "currency": "credits"})


def estimate(h):
    h.account()
    d = h.json_body()
    try:
        chars = int(d.get("characters") or 0)
    except (TypeError, ValueError):
        raise ApiError(400, {"error": "characters must be a number"})
    h.send(200, {"characters": chars, "credits": cost(str(d.get("provider") or ""), chars)})


# ---- books ----

def own_book(acct, book_id):
    with LOCK:
        book = BOOKS.get(book_id)
    if book is None:
        raise ApiError(404, {"error": "book not registered", "errorCode": "BookNotRegistered"})
    if book["owner"] != acct["email"]:
        raise ApiError(403, {"error": "book access denied", "errorCode": "BookAccessDenied"})
    return book


def book_register(h):
    acct = h.account()
    d = h.json_body()
    fhash = d.get("fileHash")
    with LOCK:
        if fhash:
            for bid, b in BOOKS.items():
                if b["owner"] == acct["email"] and b["fileHash"] == fhash:
                    return h.send(200, {"bookId": bid, "title": b["title"], "author": b["author"],
                                        "language": b["language"], "isNew": False})
        bid = str(uuid.uuid4())
        BOOKS[bid] = {"owner": acct["email"], "title": d.get("title") or "", "author": d.get("author") or "",
                      "language": d.get("language") or "", "fileHash": fhash,
                      "fileSizeBytes": d.get("fileSizeBytes"), "totalParagraphs": d.get("totalParagraphs"),
                      "chapters": d.get("chapters") or [], "file": None, "fileName": None}
        b = BOOKS[bid]
        h.send(200, {"bookId": bid, "title": b["title"], "author": b["author"], "language": b["language"],
                     "isNew": True})


def book_upload(h, book_id):
    book = own_book(h.account(), book_id)
    ctype = h.headers.get("Content-Type", "")
    if not ctype.startswith("multipart/form-data"):
        raise ApiError(400, {"error": "multipart/form-data expected"})
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + h._raw)
    for part in msg.iter_parts():
        if part.get_param("name", header="content-disposition") == "file":
            data = part.get_payload(decode=True) or b""
            if not data:
                raise ApiError(400, {"error": "empty file"})
            with LOCK:
                book["file"] = data
                book["fileName"] = os.path.basename(part.get_filename() or "book.bin")
            return h.send(200, {"status": "uploaded", "bookId": book_id, "sizeBytes": len(data)})
    raise ApiError(400, {"error": "multipart field 'file' missing"})


def qint(h, name, default):
    try:
        return int(h.query.get(name) or default)
    except ValueError:
        raise ApiError(400, {"error": "%s must be a number" % name})


def books_my(h):
    acct = h.account()
    page = max(1, qint(h, "page", 1))  # pages start at 1 (the app asks page 1)
    size = max(1, min(200, qint(h, "pageSize", 50)))
    with LOCK:
        mine = [dict(id=bid, title=b["title"], author=b["author"], language=b["language"],
                     hasFile=b["file"] is not None) for bid, b in BOOKS.items() if b["owner"] == acct["email"]]
    h.send(200, {"items": mine[(page - 1) * size: page * size], "page": page, "pageSize": size,
                 "total": len(mine)})


def book_status(h, book_id):
    book = own_book(h.account(), book_id)
    # Narration needs no file on the server (each prepare call carries its text), so a registered
    # book is ready; hasFile tells whether its file was uploaded.
    h.send(200, {"status": "ready", "bookId": book_id, "hasFile": book["file"] is not None})


def book_file(h, book_id):
    book = own_book(h.account(), book_id)
    if book["file"] is None:
        raise ApiError(404, {"error": "no file uploaded", "errorCode": "FileNotUploaded"})
    name = re.sub(r'["\r\n]', "", book["fileName"])
    h.send(200, book["file"], "application/octet-stream",
           {"Content-Disposition": 'attachment; filename="%s"' % name})


# ---- audio ----

def audio_job(h):
    acct = h.account()
    d = h.json_body()
    own_book(acct, str(d.get("bookId") or ""))
    key = (acct["email"], d.get("bookId"), d.get("voiceId"), d.get("provider"), d.get("language"))
    with LOCK:
        for jid, j in JOBS.items():
            if j["key"] == key:  # the same book, voice, provider and language reuse one job (and its cache)
                return h.send(200, {"jobId": jid})
        jid = uuid.uuid4().hex
        JOBS[jid] = {"key": key, "owner": acct["email"], "bookId": d.get("bookId"), "voiceId": d.get("voiceId"),
                     "provider": d.get("provider"), "language": d.get("language")}
    h.send(200, {"jobId": jid})


def own_job(acct, job_id):
    with LOCK:
        job = JOBS.get(job_id)
    if job is None:
        raise ApiError(404, {"error": "unknown job", "errorCode": "JobNotFound"})
    if job["owner"] != acct["email"]:
        raise ApiError(403, {"error": "job access denied", "errorCode": "JobAccessDenied"})
    return job


def stream_prepare(h, job_id, idx):
    # prepare and prefetch alike: synthesize the paragraph once and cache it; cached -> free.
    acct = h.account()
    job = own_job(acct, job_id)
    key = (job_id, int(idx))
    with LOCK:
        if key in AUDIO:
            return h.send(200, {"cached": True, "jobId": job_id, "index": int(idx)})
    d = h.json_body()
    text = str(d.get("text") or "").strip()
    if not text:
        raise ApiError(400, {"error": "text is empty"})
    provider = str(d.get("provider") or job["provider"] or "")
    price = cost(provider, len(text))
    charge(acct, price)
    try:
        wav = speak(text, d.get("language") or job["language"], d.get("voiceId") or job["voiceId"])
    except Exception:
        refund(acct, price)
        raise
    with LOCK:
        AUDIO[key] = wav
    h.send(200, {"cached": False, "jobId": job_id, "index": int(idx), "credits": price})


def stream_get(h, job_id, idx):
    # The player sends its token in the query, with no Authorization header.
    acct = h.account(token=h.query.get("token", ""))
    own_job(acct, job_id)
    with LOCK:
        wav = AUDIO.get((job_id, int(idx)))
    if wav is None:
        raise ApiError(404, {"error": "paragraph not prepared"})
    h.send(200, wav, "audio/wav")


def stream_delete(h, job_id, idx):
    own_job(h.account(), job_id)
    with LOCK:
        removed = AUDIO.pop((job_id, int(idx)), None) is not None
    h.send(200, {"deleted": removed})


def audio_synthesize(h):
    acct = h.account()
    d = h.json_body()
    text = str(d.get("text") or "").strip()
    if not text:
        raise ApiError(400, {"error": "text is empty"})
    price = cost(str(d.get("provider") or ""), len(text))
    charge(acct, price)
    try:
        wav = speak(text, d.get("lang"), str(d.get("voiceId") or ""))
    except Exception:
        refund(acct, price)
        raise
    h.send(200, wav, "audio/wav")


def audio_ocr(h):
    acct = h.account()
    d = h.json_body()
    try:
        image = base64.b64decode(str(d.get("imageBase64") or ""), validate=False)
    except ValueError:
        raise ApiError(400, {"error": "imageBase64 is not base64"})
    # Only real images: tesseract reads any other input as a list of file names.
    if not image.startswith((b"\x89PNG", b"\xff\xd8", b"GIF8", b"BM", b"II*\0", b"MM\0*")) \
            and not (image[:4] == b"RIFF" and image[8:12] == b"WEBP"):
        raise ApiError(400, {"error": "not a PNG, JPEG, GIF, BMP, TIFF or WebP image"})
    charge(acct, OCR_CREDITS)
    try:
        text = ocr(image, d.get("lang"))
    except Exception:
        refund(acct, OCR_CREDITS)
        raise
    h.send(200, {"text": text})


def audio_normalize(h):
    # Stand-in: no language model here, so the paragraphs come back unchanged (still billed).
    acct = h.account()
    paras = [str(p) for p in (h.json_body().get("paragraphs") or [])]
    charge(acct, cost("normalize", sum(map(len, paras))))
    h.send(200, {"paragraphs": paras})


def audio_translate(h):
    # Stand-in: no translation model here, so the paragraphs come back unchanged (still billed).
    acct = h.account()
    paras = [str(p) for p in (h.json_body().get("paragraphs") or [])]
    charge(acct, cost("translate", sum(map(len, paras))))
    h.send(200, {"paragraphs": paras})


def audio_gpt_prompt(h):
    # Stand-in: no language model; answers a plain sentence built from the prompt's first sentence.
    h.account()
    prompt = " ".join(str(h.json_body().get("prompt") or "").split())
    if not prompt:
        raise ApiError(400, {"error": "prompt is empty"})
    first = re.split(r"(?<=[.!?])\s", prompt)[0].rstrip(".!?")
    h.send(200, {"text": "Local server answer to the request: %s." % first[:200]})


# ---- voices ----

def voice_json(h, v):
    return dict(v, previewUrl=h.base_url() + "/api/voices/%s/preview.wav" % v["voiceId"])


def voices_library(h):
    h.account()
    q = h.query
    page = max(0, qint(h, "page", 0))  # pages start at 0, as VoiceViewModel counts them
    size = max(1, min(100, qint(h, "pageSize", 50)))
    search, lang = q.get("search", "").lower(), q.get("language", "").lower()
    gender, use = q.get("gender", "").lower(), q.get("useCase", "").lower()
    hits = [v for v in VOICES
            if (not search or search in (v["name"] + " " + v["description"] + " " + v["category"]).lower())
            and (not lang or v["language"] == lang.split("-")[0])
            and (not gender or v["gender"] == gender) and (not use or v["useCase"] == use)]
    chunk = hits[page * size:(page + 1) * size]
    h.send(200, {"voices": [voice_json(h, v) for v in chunk], "hasMore": (page + 1) * size < len(hits),
                 "total": len(hits)})


def voices_my(h):
    acct = h.account()
    with LOCK:
        ids = list(acct["myVoices"])
    h.send(200, {"voices": [voice_json(h, VOICE_BY_ID[i]) for i in ids if i in VOICE_BY_ID]})


def voices_my_add(h):
    acct = h.account()
    d = h.json_body()
    if d.get("publicUserId") != acct["publicUserId"]:
        raise ApiError(403, {"error": "publicUserId does not match the account"})
    vid = str(d.get("voiceId") or "")
    if vid not in VOICE_BY_ID:
        raise ApiError(404, {"error": "unknown voice"})
    with LOCK:
        if vid not in acct["myVoices"]:
            acct["myVoices"].append(vid)
    h.send(200, {"ok": True})


def voices_public_id(h):
    h.send(200, {"publicUserId": h.account()["publicUserId"]})


def voice_preview(h, voice_id):
    # A short sample of the voice (no account needed, not billed), cached after the first call.
    v = VOICE_BY_ID.get(voice_id)
    if v is None:
        raise ApiError(404, {"error": "unknown voice"})
    with LOCK:
        wav = PREVIEWS.get(voice_id)
    if wav is None:
        text = ("Здравствуйте, меня зовут %s." if v["language"] == "ru" else "Hello, my name is %s.") % v["name"]
        wav = speak(text, v["language"], voice_id)
        with LOCK:
            PREVIEWS[voice_id] = wav
    h.send(200, wav, "audio/wav")


ROUTES = [
    ("POST", r"/api/auth/register", auth_register),
    ("POST", r"/api/auth/login", auth_login),
    ("POST", r"/api/mobile/auth/login", setskopay_login),
    ("GET", r"/api/mobile/bridge/outbox", bridge_outbox),
    ("POST", r"/api/mobile/russia/link-grants/redeem", redeem_grant),
    ("GET", r"/api/public/registration-options", registration_options),
    ("GET", r"/register", register_page),
    ("POST", r"/register", register_form),
    ("POST", r"/api/client/region", client_region),
    ("GET", r"/api/wallet", wallet),
    ("POST", r"/api/audio/estimate", estimate),
    ("POST", r"/api/books/register", book_register),
    ("POST", r"/api/books/([^/]+)/upload-file", book_upload),
    ("GET", r"/api/books/my", books_my),
    ("GET", r"/api/books/([^/]+)/status", book_status),
    ("GET", r"/api/books/([^/]+)/file", book_file),
    ("POST", r"/api/audio/jobs", audio_job),
    ("POST", r"/api/stream/([^/]+)/(\d+)/prepare", stream_prepare),
    ("POST", r"/api/stream/([^/]+)/(\d+)/prefetch", stream_prepare),
    ("GET", r"/api/stream/([^/]+)/(\d+)", stream_get),
    ("DELETE", r"/api/stream/([^/]+)/(\d+)", stream_delete),
    ("POST", r"/api/audio/synthesize", audio_synthesize),
    ("POST", r"/api/audio/ocr", audio_ocr),
    ("POST", r"/api/audio/normalize", audio_normalize),
    ("POST", r"/api/audio/translate", audio_translate),
    ("POST", r"/api/audio/gpt-prompt", audio_gpt_prompt),
    ("GET", r"/api/voices/library", voices_library),
    ("GET", r"/api/voices/my", voices_my),
    ("POST", r"/api/voices/my", voices_my_add),
    ("GET", r"/api/voices/public-user-id", voices_public_id),
    ("GET", r"/api/voices/([^/]+)/preview\.wav", voice_preview),
]


def main():
    ap = argparse.ArgumentParser(description="Local stand-in for the app's servers")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=server.shutdown).start())
    print("STUB_PORT=%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
