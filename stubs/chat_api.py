#!/usr/bin/env python3
"""Stand-in for the Reelunza chat API (https://api.videochat.example), which can't be had here.

It serves only what ReelunzaNotificationHelper calls, on 127.0.0.1:
  POST /chats/<chat id>/messages  Bearer access token; stores the message once per
                                  client_message_id, answers 201 with it, prints a line
  POST /auth/refresh              the current refresh token buys new random tokens
  GET  /<path>                    a file under the media folder (avatars, pictures)
Usage: python3 stubs/chat_api.py PORT ACCESS_TOKEN REFRESH_TOKEN MEDIA_DIR   (PORT 0: any free port)
"""
import json
import mimetypes
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, tokens, media = int(sys.argv[1]), {"access": sys.argv[2], "refresh": sys.argv[3]}, os.path.realpath(sys.argv[4])
chats = {}  # chat id -> {client_message_id: stored message}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, data, content_type="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, value):
        self.send(code, json.dumps(value, ensure_ascii=False).encode())

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "body is not JSON"})
        chat = re.fullmatch(r"/chats/([^/?]+)/messages", self.path)
        with lock:
            if self.path == "/auth/refresh":
                if body.get("refresh_token") != tokens["refresh"]:
                    return self.send_json(401, {"error": "invalid refresh token"})
                tokens.update(access=secrets.token_urlsafe(24), refresh=secrets.token_urlsafe(24))
                return self.send_json(200, {"access_token": tokens["access"],
                                            "refresh_token": tokens["refresh"], "expires_in": 3600})
            if not chat:
                return self.send_json(404, {"error": "not found"})
            if self.headers.get("Authorization") != "Bearer " + tokens["access"]:
                return self.send_json(401, {"error": "invalid access token"})
            messages = chats.setdefault(chat[1], {})
            client_id = str(body.get("client_message_id") or secrets.token_hex(8))
            message = messages.get(client_id)
            if message is None:
                message = messages[client_id] = {"id": sum(map(len, chats.values())) + 1, "chat_id": chat[1],
                                                 "text": str(body.get("text", "")), "client_message_id": client_id,
                                                 "created_at": int(time.time())}
                print(f"stored chat={chat[1]} id={message['id']} text={message['text']}", flush=True)
            return self.send_json(201, message)

    def do_GET(self):
        path = os.path.realpath(os.path.join(media, self.path.split("?")[0].lstrip("/")))
        if not path.startswith(media + os.sep) or not os.path.isfile(path):
            return self.send_json(404, {"error": "not found"})
        with open(path, "rb") as f:
            self.send(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
server.serve_forever()
