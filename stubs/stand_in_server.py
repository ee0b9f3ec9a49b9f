#!/usr/bin/env python3
"""Stand-in, on this machine only, for the two outside services of Agent Tori.

It plays the pairing web (Google sign-in and its QR codes) and the agent server (which decides
what the phone does). Neither is rebuilt: this answers each request from what it receives.

- POST /api/pairing/codes {"email"}: a signed-in user asks for a QR; answers its payload.
- POST /api/pairing/claim {"code", "device_name"}: 200 with server, token, email and device_id
  once; 410 when the code was used or is older than 3 minutes; 404 for a code never issued;
  400 for a malformed request.
- POST /api/agent/step (bearer token from a claim or given at start): the first screen node whose
  text the goal or the user's message names gets a click; the turn after it the run ends
  completed. A goal that names no node ends waiting_user with a question.

Usage: python3 stubs/stand_in_server.py DIR [PORT] [TOKEN]
On first use it makes DIR/stand-in-key.pem, DIR/stand-in-cert.pem for pairing.example and
DIR/stand-in-trust.p12 (password changeit) for the JVM's trust store. Prints "ready" when it
listens on 127.0.0.1:PORT (443 by default) with TLS.
"""
import json, os, re, secrets, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

WEB = "https://pairing.example"
folder = sys.argv[1]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 443
tokens = {sys.argv[3]} if len(sys.argv) > 3 else set()
codes = {}  # code -> [email, issued, used]
clicked = {}  # run id -> text of the node clicked
lock = threading.Lock()


def certificate():
    key, cert = (os.path.join(folder, n) for n in ("stand-in-key.pem", "stand-in-cert.pem"))
    trust = os.path.join(folder, "stand-in-trust.p12")
    if not os.path.exists(trust):
        os.makedirs(folder, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-keyout", key, "-out", cert, "-subj", "/CN=pairing.example",
                        "-addext", "subjectAltName=DNS:pairing.example"],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return key, cert


def step(body):
    run, goal = body["run_id"], body["goal"] + " " + body.get("user_message", "")
    with lock:
        done = clicked.pop(run, None)
    if done is not None:
        return {"action": {"type": "finish", "state": "completed", "result": f"'{done}'을(를) 눌렀어요.",
                           "follow_up_available": True}}
    for node in body["screen"]:
        text = node["text"].strip()
        if text and text in goal:
            left, top, right, bottom = node["bounds"]
            with lock:
                clicked[run] = text
            return {"progress": f"'{text}'을(를) 찾았어요.",
                    "action": {"type": "click", "x": (left + right) // 2, "y": (top + bottom) // 2,
                               "detail": f"'{text}' 누르기"}}
    question = "화면에서 요청한 항목을 찾지 못했어요. 무엇을 누를까요?"
    conversation = body.get("conversation_id") or run
    return {"action": {"type": "finish", "state": "waiting_user", "result": question,
                       "follow_up_available": True, "conversation_id": conversation,
                       "question": {"text": question, "conversation_id": conversation}}}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, data=None):
        raw = json.dumps(data or {}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400)
        if self.path == "/api/pairing/codes":
            code = secrets.token_urlsafe(48)
            with lock:
                codes[code] = [body.get("email", "tori@example.com"), time.time(), False]
            return self.answer(200, {"type": "agent-tori-pairing", "version": 1, "server": WEB, "code": code})
        if self.path == "/api/pairing/claim":
            code = body.get("code") if isinstance(body, dict) else None
            if not isinstance(code, str) or not re.fullmatch(r"[A-Za-z0-9_-]{40,100}", code):
                return self.answer(400)
            with lock:
                entry = codes.get(code)
                if entry is None:
                    return self.answer(404)
                if entry[2] or time.time() - entry[1] > 180:
                    return self.answer(410)
                entry[2] = True
                token = secrets.token_urlsafe(36)
                tokens.add(token)
            return self.answer(200, {"server": WEB, "token": token, "email": entry[0],
                                     "device_id": "device-" + secrets.token_hex(4)})
        if self.path == "/api/agent/step":
            if self.headers.get("Authorization", "").removeprefix("Bearer ") not in tokens:
                return self.answer(401)
            try:
                return self.answer(200, step(body))
            except (KeyError, TypeError, ValueError):
                return self.answer(400)
        self.answer(404)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
key, cert = certificate()
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("ready", flush=True)
server.serve_forever()
