"""Local stand-in for the Gemini generateContent REST endpoint, for tries and tests.

It is NOT a language model: the reply is built from the request it gets (the question line
and the summary figures of the prompt the app sends), so a caller can see its data came back.
Start: python3 stubs/gemini_stub.py [port]   (default 8765, binds 127.0.0.1)
Point the app at it with the JVM property -Dgemini.base.url=http://127.0.0.1:8765
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PATH_RE = re.compile(r"^/v1beta/models/[^/:]+:generateContent$")
QUESTION_RE = re.compile(r'Pergunta do usuário: "(.*)"\s*$', re.S)
SUMMARY_PREFIXES = ("Saldo em Contas", "Total Faturas Abertas de Cartão", "Contas Mensais Pendentes")


def build_reply(prompt):
    m = QUESTION_RE.search(prompt)
    question = m.group(1) if m else ""
    lines = [l.strip() for l in prompt.splitlines() if l.strip().startswith(SUMMARY_PREFIXES)]
    return "Resposta do assistente (stand-in) para: %s\n%s" % (question, "\n".join(lines))


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        status = {400: "INVALID_ARGUMENT", 404: "NOT_FOUND"}[code]
        self.send_json(code, {"error": {"code": code, "message": message, "status": status}})

    def do_GET(self):
        self.error(404, "Not found: " + urlparse(self.path).path)

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not PATH_RE.match(url.path):
            return self.error(404, "Not found: " + url.path)
        if not parse_qs(url.query).get("key", [""])[0]:
            return self.error(400, "Missing API key (query parameter 'key').")
        try:
            prompt = json.loads(body.decode("utf-8"))["contents"][0]["parts"][0]["text"]
            if not isinstance(prompt, str):
                raise TypeError("text is not a string")
        except (ValueError, KeyError, IndexError, TypeError) as e:
            return self.error(400, "Invalid JSON payload: expected contents[0].parts[0].text (%s)" % e)
        self.send_json(200, {"candidates": [{"content": {"parts": [{"text": build_reply(prompt)}], "role": "model"}}]})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
