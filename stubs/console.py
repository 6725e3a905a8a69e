#!/usr/bin/env python3
"""STAND-IN for a provider's KOne console (the sign-in service). NOT the real console.

A small Python 3 script (standard library only) answering over HTTPS on 127.0.0.1 the four calls
that console/ConsoleApi.kt makes, with the bodies and status codes it reads:
  POST /api/client/claim        {inviteCode, deviceName} -> 200 {format:1, deviceId, credential}
                                401 unknown invite, 409 device limit reached
  GET  /api/client/config       Bearer credential -> 200 {format:1, configKind:"sing-box-source", revision,
                                configRevision, configName, groupName, config, policy}
                                401 unknown/revoked device, 403 refused, 409 waiting (nothing assigned)
  POST /api/client/ack          {revision, status, code} -> 200; 401 unknown/revoked, 409 stale revision
  POST /api/client/diagnostics  {...} -> 200; 401 unknown/revoked
Invites and the config come from a data file (stubs/console.json); claimed devices, acks and
diagnostics are kept in a state file (JSON) and printed. Both are read again on every request: a
"state" (active / waiting / refused / revoked) on an invite, or on one device in the state file,
changes what those devices get (a revoked invite cannot be claimed either).

  python3 stubs/console.py PORT CERTDIR [--data stubs/console.json] [--state CERTDIR/console-state.json]
CERTDIR holds cert.pem and key.pem made by stubs/certs.sh.
"""
import argparse, json, os, secrets, ssl, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

args = argparse.ArgumentParser(description="KOne console stand-in (HTTPS)")
args.add_argument("port", type=int)
args.add_argument("certs")
args.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "console.json"))
args.add_argument("--state")
opts = args.parse_args()
STATE = opts.state or os.path.join(opts.certs, "console-state.json")
lock = threading.Lock()


def load(path, empty):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return empty


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


class Console(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"{now()} {self.command} {self.path} -> {code} {body if code != 200 else ''}".rstrip(), flush=True)

    def log_message(self, *_):
        pass

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length)) if length else {}
        except ValueError:
            return self.reply(400, {"error": "bad_json"})
        with lock:
            data, state = load(opts.data, {}), load(STATE, {"devices": [], "acks": [], "diagnostics": []})
            route = (self.command, self.path.split("?")[0])
            if route == ("POST", "/api/client/claim"):
                return self.claim(data, state, body)
            auth = self.headers.get("Authorization", "")
            device = next((d for d in state["devices"] if auth == f"Bearer {d['credential']}"), None)
            invite = data.get("invites", {}).get(device["invite"]) if device else None
            if invite is not None and device.get("state"):  # a device's own state wins over its invite's
                invite = dict(invite, state=device["state"])
            if route not in (("GET", "/api/client/config"), ("POST", "/api/client/ack"), ("POST", "/api/client/diagnostics")):
                return self.reply(404, {"error": "not_found"})
            if invite is None or invite.get("state") == "revoked":
                return self.reply(401, {"error": "revoked"})
            assigned = data.get("configs", {}).get(invite.get("config", ""))
            if route[1] == "/api/client/config":
                if invite.get("state") == "refused":
                    return self.reply(403, {"error": "suspended"})
                if invite.get("state") == "waiting" or assigned is None:
                    return self.reply(409, {"error": "waiting"})
                return self.reply(200, delivery(assigned, invite))
            if route[1] == "/api/client/ack":
                if assigned is None or body.get("revision") != assigned.get("revision"):
                    return self.reply(409, {"error": "stale"})
                kept = "acks"
            else:
                kept = "diagnostics"
            state[kept].append(dict(body, deviceId=device["deviceId"], at=now()))
            save(state)
            print(f"{now()} kept {kept[:-1]}: {json.dumps(state[kept][-1])}", flush=True)
            return self.reply(200, {"ok": True})

    def claim(self, data, state, body):
        code = str(body.get("inviteCode", ""))
        invite = data.get("invites", {}).get(code)
        if invite is None or invite.get("state") == "revoked":
            return self.reply(401, {"error": "invite_invalid"})
        if sum(d["invite"] == code for d in state["devices"]) >= invite.get("deviceLimit", 1):
            return self.reply(409, {"error": "device_limit"})
        device = {"deviceId": "dev-" + secrets.token_hex(6), "credential": secrets.token_urlsafe(24),
                  "invite": code, "deviceName": str(body.get("deviceName", ""))[:60], "at": now()}
        state["devices"].append(device)
        save(state)
        return self.reply(200, {"format": 1, "deviceId": device["deviceId"], "credential": device["credential"]})

    do_GET = do_POST = handle_any


def delivery(assigned, invite):
    policy = dict(assigned.get("policy", {}))
    policy["deviceLimit"] = invite.get("deviceLimit", 1)
    days = policy.pop("expiresInDays", None)  # a date that stays near, written as days from now
    if days is not None:
        policy["expiresAt"] = (datetime.now(timezone.utc) + timedelta(days=days)).isoformat(timespec="seconds")
    return {"format": 1, "configKind": "sing-box-source", "revision": assigned["revision"],
            "configRevision": assigned.get("configRevision", ""), "configName": assigned.get("configName", ""),
            "groupName": assigned.get("groupName", ""), "config": assigned["config"], "policy": policy}


def save(state):
    with open(STATE + ".tmp", "w", encoding="utf-8") as f:
        json.dump(state, f, indent=1)
    os.replace(STATE + ".tmp", STATE)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print(f"{now()} connection from {client_address[0]} failed (TLS not trusted?)", flush=True)


server = Server(("127.0.0.1", opts.port), Console)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(opts.certs, "cert.pem"), os.path.join(opts.certs, "key.pem"))
server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
print(f"console stand-in on https://127.0.0.1:{opts.port} (data {opts.data}, state {STATE})", flush=True)
server.serve_forever()
