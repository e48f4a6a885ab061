#!/usr/bin/env python3
# Stand-in for a web service with a CRUD interface (any REST endpoint; none can be reached from here): keeps items
# in memory under /items/<id>, starting with item 1 = {"name": "pencil", "colour": "red"}.
#   GET /items (ids) and GET /items/<id> (the stored body, with its content type); POST /items (stores the body as
#   a new item, 201); PUT /items/<id> (replaces); PATCH /items/<id> (merges JSON objects, else replaces);
#   DELETE /items/<id> (removes). Writes answer with JSON telling the method, id, content type, body and request
#   headers. An unknown item gives 404. Every answer carries the request's Authorization header back as
#   X-Received-Authorization.
#   usage: crud_server.py [PORT]   (0 or none: a free port; prints "listening on 127.0.0.1:PORT")
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

items = {1: (b'{"name": "pencil", "colour": "red"}', "application/json")}
next_id = [2]
SKIPPED_HEADERS = {"host", "connection", "user-agent", "accept-encoding", "content-length"}


class Handler(BaseHTTPRequestHandler):

    def log_message(self, format, *args):
        pass

    def answer(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if self.headers.get("Authorization"):
            self.send_header("X-Received-Authorization", self.headers.get("Authorization"))
        self.end_headers()
        self.wfile.write(data)

    def item_id(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        if parts[0] != "items" or len(parts) > 2:
            return None
        if len(parts) == 1:
            return 0
        return int(parts[1]) if parts[1].isdigit() else None

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def report(self, code, item, body):
        headers = {k.lower(): v for k, v in self.headers.items() if k.lower() not in SKIPPED_HEADERS}
        self.answer(code, {"method": self.command, "id": item, "content_type": self.headers.get("Content-Type"),
                           "body": body.decode("utf-8", "replace"), "headers": headers})

    def do_GET(self):
        item = self.item_id()
        if item == 0:
            self.answer(200, sorted(items))
        elif item in items:
            self.answer(200, items[item][0], items[item][1] or "application/octet-stream")
        else:
            self.answer(404, {"error": "no item " + self.path})

    def do_POST(self):
        body = self.body()
        if self.item_id() != 0:
            self.answer(404, {"error": "POST goes to /items"})
            return
        item = next_id[0]
        next_id[0] += 1
        items[item] = (body, self.headers.get("Content-Type"))
        self.report(201, item, body)

    def do_PUT(self):
        self.change(lambda old, new: new)

    def do_PATCH(self):
        def merge(old, new):
            try:
                merged = json.loads(old)
                merged.update(json.loads(new))
                return json.dumps(merged).encode()
            except (ValueError, AttributeError):
                return new
        self.change(merge)

    def do_DELETE(self):
        body = self.body()
        item = self.item_id()
        if item not in items:
            self.answer(404, {"error": "no item " + self.path})
            return
        del items[item]
        self.report(200, item, body)

    def change(self, combine):
        body = self.body()
        item = self.item_id()
        if item not in items:
            self.answer(404, {"error": "no item " + self.path})
            return
        items[item] = (combine(items[item][0], body), self.headers.get("Content-Type"))
        self.report(200, item, body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
