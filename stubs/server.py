#!/usr/bin/env python3
"""Stand-in for Recompa's catalog, files and feedback servers, for tests and local runs only.

The real hosts can't be reached here, so this one HTTPS server on 127.0.0.1 answers all three
kinds, from the data in stubs/data/. Python 3 standard library plus openssl, keytool and
Debian's aapt, zipalign, apksigner and android-framework-res (installed with apt-get if missing).

    python3 stubs/server.py [--port 8443] [--work target/stubs] [--tls target/tls] [--token SECRET] [--limit 5]

  --port   port to listen on; 0 takes any free one. The chosen port is printed on stdout
           ("port N", then "base https://127.0.0.1:N" and the trust store) once it serves,
           which takes some seconds: every APK is built and signed at start.
  --work   work dir for everything generated at start: sign.p12 (the APK signing key, password
           "changeit") and files/ (the signed APKs and zips).
  --tls    where tools/tls.sh keeps the certificate for 127.0.0.1 (made if missing) and trust.p12,
           the trust store that the build's test JVM is given (-Djavax.net.ssl.trustStore).
  --token  Bearer token that the nightly paths require; without it they always answer 401.
  --limit  POSTs one client (IP address) may send per minute before getting 429.

Point the app at it with the settings servers_catalog = BASE/index.json, servers_files = BASE,
servers_feedback = BASE (the catalog's own "servers" and "feedback_url" say the same).

  GET  /index.json            catalog (CatalogIndex), built from data/catalog.json; reports
                              are the live ones
  GET  /<file>.apk|.zip       release assets, app update; Range gives 206 + Content-Range
  GET  /mirror/<file>         the same files, as the assets' mirrors
  GET  /art/<name>.png        covers, backdrops, screenshots, logos named in the catalog
  GET  /rom/<asset>.z64|.v64  a test ROM whose sha1 the asset accepts (z64 and byte-swapped)
  GET  /notice.json           notice (core/notice)
  GET  /version.json          newer stable app release (core/update AppReleases)
  POST /report                compatibility report: 200, 400 malformed, 422 unknown port/fork,
                              429 too often
  POST /suggestion            port suggestion: 200, 400, 422 repo_not_found, 429
  GET  /reports               LiveReports: data/feedback.json votes plus the reports received
  GET  /download?from=app&v=V[&count=1]  counts an app download (count=1), else a version ping
                              (UpdateCheckWorker sends the ping when VersionPing.due allows)
  GET  /nightly/latest.json   nightly build (Bearer token), /nightly/<n>.apk its APK
Stops cleanly on SIGTERM and SIGINT.
"""
import argparse
import hashlib
import json
import os
import re
import shutil
import signal
import ssl
import subprocess
import sys
import threading
import time
import zipfile
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PASSWORD = 'changeit'
RESULTS = ('great', 'playable', 'broken')
# Longest value the app sends for each field (FeedbackClient truncates to these).
FIELDS = {
    'report': {'port': 100, 'fork': 200, 'device': 80, 'version': 60, 'result': 10, 'notes': 500, 'app': 40},
    'suggestion': {'repo': 200, 'game': 120, 'notes': 500, 'app': 40},
}
REQUIRED = {'report': ('port', 'fork', 'device', 'result'), 'suggestion': ('repo',)}
REPO = re.compile(r'[\w.-]+/[\w.-]+')


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')


def run(*cmd):
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode:
        sys.exit(f'{cmd[0]} failed: {done.stderr or done.stdout}')
    return done.stdout


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        data = json.load(f)
    data.pop('_comment', None)
    return data


def sha256(path):
    with open(path, 'rb') as f:
        return hashlib.sha256(f.read()).hexdigest()


def png(name):
    """A solid-colour PNG whose shape follows the art kind in its name."""
    w, h = (60, 90) if 'cover' in name else (120, 40) if 'logo' in name else (160, 90)
    rgb = bytes(64 + c % 128 for c in hashlib.md5(name.encode()).digest()[:3])
    chunk = lambda kind, body: (len(body).to_bytes(4, 'big') + kind + body
                                + zlib.crc32(kind + body).to_bytes(4, 'big'))
    head = w.to_bytes(4, 'big') + h.to_bytes(4, 'big') + bytes([8, 2, 0, 0, 0])
    rows = (b'\0' + rgb * w) * h
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def rom(asset_id):
    """A 64 KiB big-endian (z64) test image, different for each asset."""
    seed = hashlib.sha256(asset_id.encode()).digest()
    return b'\x80\x37\x12\x40' + (seed * 2048)[:65532]


class Stub:
    def __init__(self, work, port, token, limit):
        self.work, self.token, self.limit = os.path.abspath(work), token, limit
        self.base = f'https://127.0.0.1:{port}'
        self.files = os.path.join(self.work, 'files')
        self.lock = threading.Lock()
        feedback = load('feedback.json')
        self.votes = feedback['votes']
        self.counts = {}
        self.posts = {}
        self.suggestions = []
        self.catalog = load('catalog.json')
        self.repos = {r.lower() for r in feedback['known_repos']}
        self.repos |= {f['repo'].lower() for p in self.catalog['ports'] for f in p['forks']}
        self.app = load('files.json')
        self.started = now()

    # --- generated at start ---------------------------------------------------------------------

    def tls(self, folder):
        # The certificate for 127.0.0.1 that the build makes and the test JVM trusts (tools/tls.sh).
        run('bash', os.path.join(os.path.dirname(DATA), '..', 'tools', 'tls.sh'), folder)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem'))
        return ctx, os.path.join(folder, 'trust.p12')

    def build_all(self):
        """Makes the signing key, then builds and signs every APK the catalog and files name."""
        ks = os.path.join(self.work, 'sign.p12')
        run('keytool', '-genkeypair', '-keystore', ks, '-storetype', 'PKCS12', '-storepass', PASSWORD,
            '-keypass', PASSWORD, '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
            '-dname', 'CN=Recompa Stub')
        pem = run('keytool', '-exportcert', '-rfc', '-alias', 'stub', '-keystore', ks, '-storepass', PASSWORD)
        # The form ApkCheck compares: sha256 of the signing certificate, hex.
        self.signer = hashlib.sha256(ssl.PEM_cert_to_DER_cert(pem)).hexdigest()
        app = self.app['app']
        jobs = {(app['package'], app['version_code'], app['version'], 'recompa.apk'),
                (app['package'], app['nightly'], f"{app['version']}-nightly.{app['nightly']}",
                 f"nightly/{app['nightly']}.apk")}
        for release in self.releases():
            pkg, code, name = release['asset']['build']
            jobs.add((pkg, code, name, f'{pkg}-{name}.apk'))
        threads = [threading.Thread(target=self.build, args=(ks, *job)) for job in jobs]
        for t in threads:
            t.start()
        for t in threads:
            t.join()
        if len(jobs) != sum(1 for _, _, fs in os.walk(self.files) for f in fs if f.endswith('.apk')):
            sys.exit('APK build failed')

    def build(self, ks, pkg, code, name, out):
        tmp = os.path.join(self.work, 'build', out.replace('/', '-'))
        os.makedirs(tmp)
        with open(os.path.join(tmp, 'AndroidManifest.xml'), 'w') as f:
            f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                    f'package="{pkg}" android:versionCode="{code}" android:versionName="{name}"/>\n')
        plain, aligned = os.path.join(tmp, 'plain.apk'), os.path.join(tmp, 'aligned.apk')
        run('aapt', 'package', '-f', '-M', os.path.join(tmp, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-F', plain)
        run('zipalign', '-f', '4', plain, aligned)
        run('apksigner', 'sign', '--ks', ks, '--ks-pass', f'pass:{PASSWORD}', '--ks-key-alias', 'stub',
            '--v4-signing-enabled', 'false', '--out', os.path.join(self.files, out), aligned)

    def releases(self):
        for port in self.catalog['ports']:
            for fork in port['forks']:
                yield from ([fork['release']] if 'release' in fork else []) + fork.get('history', [])

    def expand(self):
        """Turns data/catalog.json into the served catalog: URLs, hashes and signer filled in."""
        self.catalog = json.loads(json.dumps(self.catalog).replace('{base}', self.base))
        self.catalog['generated_at'] = self.started
        for port in self.catalog['ports']:
            for asset in port.get('assets', []) + [a for f in port['forks'] for a in f.get('assets', [])]:
                for accepted in asset.get('accepted', []):
                    if accepted['sha1'] == '@rom':
                        accepted['sha1'] = hashlib.sha1(rom(asset['id'])).hexdigest()
            for fork in port['forks']:
                if fork.get('signer_sha256') == '@signer':
                    fork['signer_sha256'] = self.signer
        for release in self.releases():
            release['asset'] = self.asset(**release['asset'])
        self.art = set(re.findall(r'/art/([\w-]+)\.png', json.dumps(self.catalog)))
        self.notice = json.dumps(self.app['notice']).replace('{base}', self.base)

    def asset(self, build, entry=None):
        pkg, _, name = build
        apk = os.path.join(self.files, f'{pkg}-{name}.apk')
        path = apk
        if entry:
            path = apk[:-4] + '.zip'
            with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
                z.writestr('README.txt', f'{pkg} {name}\n')
                z.write(apk, entry)
        file = os.path.basename(path)
        out = {'name': file, 'url': f'{self.base}/{file}', 'size': os.path.getsize(path), 'sha256': sha256(path),
               'mirrors': [f'{self.base}/mirror/{file}']}
        if entry:
            out['entry'] = {'path': entry, 'size': os.path.getsize(apk), 'sha256': sha256(apk)}
        return out

    # --- live state -----------------------------------------------------------------------------

    def live(self):
        """The votes rolled up per port and per fork repo, as LiveReports reads them."""
        reports, forks = {}, {}
        with self.lock:
            votes = list(self.votes)
        for vote in votes:
            for rows in (reports.setdefault(vote['port'], []),
                         forks.setdefault(vote['port'], {}).setdefault(vote['fork'], [])):
                row = next((r for r in rows if r['device'].lower() == vote['device'].lower()), None)
                if row is None:
                    row = {'device': vote['device'], 'great': 0, 'playable': 0, 'broken': 0}
                    rows.append(row)
                row[vote['result']] += 1
                row['last_tag'] = vote.get('version') or None
                row['last_at'] = vote['at']
        order = lambda rows: sorted(rows, key=lambda r: -(r['great'] + r['playable'] + r['broken']))
        return {'generated_at': now(), 'reports': {p: order(r) for p, r in reports.items()},
                'forks': {p: {f: order(r) for f, r in fs.items()} for p, fs in forks.items()}}

    def catalog_json(self):
        live = self.live()
        with self.lock:
            for port in self.catalog['ports']:
                port['reports'] = live['reports'].get(port['id'], [])
                for fork in port['forks']:
                    fork['reports'] = live['forks'].get(port['id'], {}).get(fork['repo'], [])
            return json.dumps(self.catalog)

    def allow(self, client):
        with self.lock:
            t = time.monotonic()
            hits = [x for x in self.posts.get(client, []) if t - x < 60]
            if len(hits) >= self.limit:
                return False
            self.posts[client] = hits + [t]
            return True

    def receive(self, kind, body):
        """Checks and stores a feedback body; returns (status, answer)."""
        if not isinstance(body, dict):
            return 400, {'error': 'body must be a JSON object'}
        for key, longest in FIELDS[kind].items():
            value = body.get(key, '')
            if not isinstance(value, str) or len(value) > longest:
                return 400, {'error': f'bad {key}'}
        missing = [k for k in REQUIRED[kind] if not body[k].strip()]
        if missing:
            return 400, {'error': f'missing {missing[0]}'}
        if kind == 'suggestion':
            if not REPO.fullmatch(body['repo']):
                return 400, {'error': 'bad repo'}
            if body['repo'].lower() not in self.repos:
                return 422, {'error': 'repo_not_found'}
            with self.lock:
                self.suggestions.append(dict(body, at=now()))
            return 200, {'status': 'received'}
        if body['result'] not in RESULTS:
            return 400, {'error': 'bad result'}
        port = next((p for p in self.catalog['ports'] if p['id'] == body['port']), None)
        if port is None or all(f['repo'] != body['fork'] for f in port['forks']):
            return 422, {'error': 'unknown_port'}
        with self.lock:
            self.votes.append({k: body.get(k, '') for k in ('port', 'fork', 'device', 'version', 'result')}
                              | {'at': now()})
        return 200, {'status': 'received'}


class Handler(BaseHTTPRequestHandler):
    server_version = 'RecompaStub/1'

    def send(self, status, body, ctype='application/json', headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def serve_file(self, path):
        size = os.path.getsize(path)
        start, end, status, headers = 0, size - 1, 200, [('Accept-Ranges', 'bytes')]
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '').strip())
        if m and (m[1] or m[2]):
            if m[1]:
                start, end = int(m[1]), min(int(m[2]), size - 1) if m[2] else size - 1
            else:
                start = max(0, size - int(m[2]))
            if start > end:
                return self.send(416, b'', headers=[('Content-Range', f'bytes */{size}')])
            status = 206
            headers.append(('Content-Range', f'bytes {start}-{end}/{size}'))
        with open(path, 'rb') as f:
            f.seek(start)
            body = f.read(end - start + 1)
        ctype = 'application/zip' if path.endswith('.zip') else 'application/vnd.android.package-archive'
        self.send(status, body, ctype, headers)

    def authorized(self):
        token = self.server.stub.token
        if token and self.headers.get('Authorization') == f'Bearer {token}':
            return True
        self.send(401, {'error': 'unauthorized'}, headers=[('WWW-Authenticate', 'Bearer')])
        return False

    def do_GET(self):
        stub, url = self.server.stub, urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        app = stub.app['app']
        if path == '/index.json':
            return self.send(200, stub.catalog_json())
        if path == '/notice.json':
            return self.send(200, stub.notice)
        if path == '/version.json':
            apk = os.path.join(stub.files, 'recompa.apk')
            return self.send(200, {'version': app['version'], 'tag': f"v{app['version']}",
                                   'apk_url': f'{stub.base}/recompa.apk', 'size': os.path.getsize(apk),
                                   'sha256': sha256(apk)})
        if path == '/reports':
            return self.send(200, stub.live())
        if path == '/download':
            version = query.get('v', [''])[0].strip()
            if not version:
                return self.send(400, {'error': 'missing v'})
            kind = 'downloads' if query.get('count') == ['1'] else 'pings'
            with stub.lock:
                counts = stub.counts.setdefault(version, {'downloads': 0, 'pings': 0})
                counts[kind] += 1
                return self.send(200, dict(counts, version=version))
        if path.startswith('/nightly/'):
            if not self.authorized():
                return
            apk = os.path.join(stub.files, 'nightly', f"{app['nightly']}.apk")
            if path == '/nightly/latest.json':
                return self.send(200, {'number': app['nightly'], 'apk': f"nightly/{app['nightly']}.apk",
                                       'size': os.path.getsize(apk), 'sha256': sha256(apk)})
            if path == f"/nightly/{app['nightly']}.apk":
                return self.serve_file(apk)
        m = re.fullmatch(r'/(?:mirror/)?([\w.-]+\.(?:apk|zip))', path)
        if m and os.path.isfile(os.path.join(stub.files, m[1])):
            return self.serve_file(os.path.join(stub.files, m[1]))
        m = re.fullmatch(r'/art/([\w-]+)\.png', path)
        if m and m[1] in stub.art:
            return self.send(200, png(m[1]), 'image/png')
        m = re.fullmatch(r'/rom/([\w-]+)\.(z64|v64)', path)
        if m:
            image = rom(m[1])
            if m[2] == 'v64':
                image = bytes(image[i ^ 1] for i in range(len(image)))
            return self.send(200, image, 'application/octet-stream')
        self.send(404, {'error': 'not found'})

    def do_POST(self):
        kind = urlsplit(self.path).path.strip('/')
        if kind not in FIELDS:
            return self.send(404, {'error': 'not found'})
        if not self.server.stub.allow(self.client_address[0]):
            return self.send(429, {'error': 'too many requests'}, headers=[('Retry-After', '60')])
        try:
            length = int(self.headers.get('Content-Length') or 0)
            if length > 65536:
                return self.send(413, {'error': 'body too large'})
            body = json.loads(self.rfile.read(length))
        except ValueError:
            return self.send(400, {'error': 'body is not JSON'})
        self.send(*self.server.stub.receive(kind, body))


class Server(ThreadingHTTPServer):
    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            super().finish_request(request, client_address)
        finally:
            request.close()


def tools():
    need = [p for p in ('aapt', 'zipalign', 'apksigner') if not shutil.which(p)]
    if not os.path.exists(FRAMEWORK):
        need.append('android-framework-res')
    if need:
        subprocess.run(['apt-get', 'update'], stdout=subprocess.DEVNULL)
        subprocess.run(['apt-get', 'install', '-y', *need], stdout=subprocess.DEVNULL, check=True)


def main():
    args = argparse.ArgumentParser(description='Stand-in for Recompa\'s servers (see the docstring).')
    args.add_argument('--port', type=int, default=8443)
    args.add_argument('--work', default='target/stubs')
    args.add_argument('--tls', default='target/tls')
    args.add_argument('--token')
    args.add_argument('--limit', type=int, default=5)
    opts = args.parse_args()
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: stop.set())
    tools()
    work = os.path.abspath(opts.work)
    for old in ('files', 'build', 'sign.p12'):
        old = os.path.join(work, old)
        shutil.rmtree(old) if os.path.isdir(old) else os.path.exists(old) and os.remove(old)
    os.makedirs(os.path.join(work, 'files', 'nightly'))
    server = Server(('127.0.0.1', opts.port), Handler)
    stub = server.stub = Stub(work, server.server_address[1], opts.token, opts.limit)
    server.ctx, store = stub.tls(os.path.abspath(opts.tls))
    stub.build_all()
    stub.expand()
    shutil.rmtree(os.path.join(work, 'build'))
    if stop.is_set():
        return server.server_close()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print(f'port {server.server_address[1]}\nbase {stub.base}\ntruststore {store} password {PASSWORD}', flush=True)
    while not stop.wait(1):
        pass
    server.shutdown()
    server.server_close()
    print('stopped', flush=True)


if __name__ == '__main__':
    main()
