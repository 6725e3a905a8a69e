#!/usr/bin/env python3
"""STAND-IN for the update server and subscription providers: a plain HTTPS static file server.
NOT a real provider. Python 3 standard library only.

  python3 stubs/files.py PORT CERTDIR FOLDER [FOLDER...]
serves GET/HEAD on https://127.0.0.1:PORT/<path> from the first FOLDER that holds <path>
(CERTDIR holds cert.pem and key.pem from stubs/certs.sh). A file "<name>.headers" beside a file
adds its "Header: value" lines to that file's answer (subscription-userinfo, profile-update-interval,
content-disposition). Samples in stubs/files/: clash.yaml, links.txt, updates/KOne-1.0.1.msi; the
update manifest updates/latest.json and its .sig are made by ReleaseTool into another FOLDER.
"""
import os, ssl, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

port, certs, roots = int(sys.argv[1]), sys.argv[2], [os.path.abspath(r) for r in sys.argv[3:]]


class Files(SimpleHTTPRequestHandler):
    def translate_path(self, path):
        rel = os.path.normpath("/" + unquote(urlsplit(path).path)).lstrip("/")
        found = [os.path.join(r, rel) for r in roots if os.path.isfile(os.path.join(r, rel))]
        return found[0] if found else os.path.join(roots[0], rel)

    def list_directory(self, path):
        self.send_error(404)

    def end_headers(self):
        extra = self.translate_path(self.path) + ".headers"
        if os.path.isfile(extra):
            for line in open(extra, encoding="utf-8").read().splitlines():
                if ":" in line:
                    self.send_header(*(p.strip() for p in line.split(":", 1)))
        super().end_headers()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        print(f"connection from {client_address[0]} failed (TLS not trusted?)", flush=True)


server = Server(("127.0.0.1", port), Files)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(certs, "cert.pem"), os.path.join(certs, "key.pem"))
server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
print(f"file server stand-in on https://127.0.0.1:{port} serving {', '.join(roots)}", flush=True)
server.serve_forever()
