#!/usr/bin/env python3
"""Stand-in for the app's backend API (not to be had here): a small server on 127.0.0.1 that does the real
work of the endpoints the app calls under /api/app/, with countries and ad units from data.json beside it
and placeholder flag images from flags/. Users and device tokens are kept while it runs.
usage: server.py [port]   (default 8765); every request is logged with its headers."""
import json, os, secrets, sys
from email.parser import BytesParser
from email.policy import default
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
users = {}    # email -> {"email", "username", "password", "id", "token"}
tokens = []   # device tokens sent by the app


class Api(BaseHTTPRequestHandler):
    def log_request(self, code="-", size="-"):
        headers = ", ".join(f"{k}: {v}" for k, v in self.headers.items())
        sys.stderr.write(f"{self.command} {self.path} -> {code} [{headers}]\n")

    def reply(self, body, status=200, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def do_GET(self):
        base = f"http://{self.headers.get('Host', '127.0.0.1')}/"
        if self.path == "/api/app/geo-countries":
            countries = [dict(c, flag=base + c["flag"]) for c in DATA["countries"]]
            self.reply({"status": "success", "message": None, "countries": countries})
        elif self.path == "/api/app/ads":
            self.reply({"android": DATA["ads"]})
        elif self.path == "/api/app/test-api":
            self.reply({})
        elif self.path.startswith("/flags/") and os.path.basename(self.path) in os.listdir(os.path.join(HERE, "flags")):
            self.reply(open(os.path.join(HERE, "flags", os.path.basename(self.path)), "rb").read(), kind="image/png")
        else:
            self.reply({"status": "error", "message": "Not found"}, 404)

    def do_POST(self):
        if self.path == "/api/app/register":
            body = self.json_body()
            email = body.get("email") or ""
            if not email or not body.get("password"):
                return self.reply({"status": "error", "message": "Email and password are required"})
            if email in users:
                return self.reply({"status": "error", "message": "The email has already been taken."})
            users[email] = {"email": email, "username": body.get("username") or email, "password": body["password"],
                            "id": str(len(users) + 1), "token": secrets.token_hex(16)}
            self.reply(self.user_reply(users[email]))
        elif self.path == "/api/app/login":
            body = self.json_body()
            user = next((u for u in users.values() if body.get("username") in (u["email"], u["username"])), None)
            if user is None or user["password"] != body.get("password"):
                return self.reply({"status": "error", "message": "These credentials do not match our records."})
            user["token"] = secrets.token_hex(16)
            self.reply(self.user_reply(user))
        elif self.path == "/api/app/password/email":
            if self.form_field("email") in users:
                self.reply({"status": "success", "message": "We have emailed your password reset link."})
            else:
                self.reply({"status": "error", "message": "We can't find a user with that email address."})
        elif self.path == "/api/app/send-device-token":
            body = self.json_body()
            tokens.append(body)
            sys.stderr.write(f"device token {body.get('device_token')} for customer {body.get('customer_id')}\n")
            self.reply({})
        else:
            self.reply({"status": "error", "message": "Not found"}, 404)

    def form_field(self, name):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        for part in BytesParser(policy=default).parsebytes(head + raw).iter_parts():
            if part.get_param("name", header="content-disposition") == name:
                return part.get_content().strip()

    @staticmethod
    def user_reply(user):
        return {"status": "success", "message": None, "api_token": user["token"],
                "user": {"email": user["email"], "username": user["username"], "id": user["id"]}}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"API stand-in on http://127.0.0.1:{port}/api/app/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Api).serve_forever()
