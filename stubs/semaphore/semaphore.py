#!/usr/bin/env python3
"""Stand-in for the maker's semaphore server, which can't be had here: hands out permits to run
Libpeer on GET /permit, to the api keys it knows, for a limited number of devices at once.

  python3 stubs/semaphore/semaphore.py --port 8765 --keys demo-key --devices 1 --permit-seconds 600 \
      --api http://127.0.0.1:8765/api --node http://127.0.0.1:8765/node
"""
import argparse
import json
import math
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--keys", default="demo-key", help="comma-separated api keys")
    parser.add_argument("--devices", type=int, default=1, help="devices that may hold a permit at once")
    parser.add_argument("--permit-seconds", type=int, default=600, help="how long a permit lasts")
    parser.add_argument("--api", default="http://127.0.0.1:8765/api")
    parser.add_argument("--node", default="http://127.0.0.1:8765/node")
    settings = parser.parse_args()
    keys = set(settings.keys.split(","))
    permits = {}  # device uuid -> time its permit ends

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            if url.path != "/permit":
                self.send_error(404)
                return
            query = {name: values[0] for name, values in parse_qs(url.query).items()}
            key, uuid = query.pop("key", None), query.pop("uuid", None)
            now = time.time()
            for holder in [holder for holder, end in permits.items() if end <= now]:
                del permits[holder]
            if key not in keys or not uuid:
                answer = {"connect": False}
            elif uuid not in permits and len(permits) >= settings.devices:
                answer = {"connect": False, "delay": math.ceil(min(permits.values()) - now)}
            else:
                permits.setdefault(uuid, now + settings.permit_seconds)
                answer = {"connect": True, "api": settings.api, "node": settings.node}
            print(f"key={key} uuid={uuid} debug={query} -> {json.dumps(answer)}", flush=True)
            body = json.dumps(answer).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *args):
            pass

    print(f"semaphore on 127.0.0.1:{settings.port}", flush=True)
    HTTPServer(("127.0.0.1", settings.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
