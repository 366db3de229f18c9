#!/usr/bin/env python3
"""Stand-in for the site's web service at https://news.example/ (the real one cannot be had here).

Serves the site's files from stubs/site/ and computes the web-service answers from the request,
the data in stubs/service.json and what it has been sent (users, devices, topics, markers),
kept in memory. Errors are a JSON object {"error": ...} with a 4xx status."""
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SITE = os.path.join(HERE, 'site')
with open(os.path.join(HERE, 'service.json')) as f:
    DATA = json.load(f)
ASSETS = sorted(DATA['assets'], key=lambda a: a['published'], reverse=True)
PREFIX = 'tncms/webservice/v1/'
USERS, DEVICES, MARKERS = {}, {}, {}


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def found(value, what):
    if not value:
        raise Fail(404, 'no such ' + what)
    return value


def need(params, name):
    if not params.get(name):
        raise Fail(400, 'missing ' + name)
    return params[name]


def public(user):
    return {k: v for k, v in user.items() if k != 'password'}


def find_user(key):
    return found(USERS.get(key) or next((u for u in USERS.values() if u['id'] == key), None), 'user')


def search(p):
    items = ASSETS
    if p.get('q'):
        items = [a for a in items if p['q'].lower() in a['title'].lower()]
    if p.get('k'):
        keywords = {k.lower() for k in p['k'].split(',')}
        items = [a for a in items if keywords & {k.lower() for k in a['tags']['keyword']}]
    if p.get('t'):
        items = [a for a in items if a['type'] in p['t'].split(',')]
    if p.get('c[]'):
        items = [a for a in items if (a['section'] + '/').startswith(p['c[]'] + '/')]
    offset = int(p.get('o') or 0)
    return {'total': len(items), 'items': items[offset:offset + int(p.get('l') or 10)]}


def forecast(p):
    zone = found(DATA['weather'].get(p.get('zipcode')), 'zip code')
    period, spread = int(need(p, 'period')), zone['high'] - zone['low']
    if p.get('type') == 'daily':
        return [{'zipcode': p['zipcode'], 'day': i + 1, 'high': zone['high'] - i % 4,
                 'low': zone['low'] - i % 3} for i in range(min(period, 15))]
    if p.get('type') == 'hourly':
        return [{'zipcode': p['zipcode'], 'hour': i, 'temp': zone['low'] + spread * abs(12 - (i + 9) % 24) // 12}
                for i in range(min(period, 72))]
    raise Fail(400, 'unknown forecast type')


def notification(p):
    action = p.get('action')
    if action == 'register':
        DEVICES[need(p, 'token')] = set()
        return {'status': 'registered', 'token': p['token']}
    if action == 'token_refresh':
        if p.get('old_token') not in DEVICES:
            raise Fail(404, 'unknown token')
        DEVICES[need(p, 'new_token')] = DEVICES.pop(p['old_token'])
        return {'status': 'refreshed', 'token': p['new_token']}
    topics = DEVICES.get(p.get('token'))
    if topics is None:
        raise Fail(404, 'unknown token')
    if action in ('subscribe', 'unsubscribe'):
        profile = DATA['profiles'].get(p.get('profile'), {})
        if need(p, 'topic') not in [t['id'] for t in profile.get('notification', {}).get('topics', [])]:
            raise Fail(400, 'not a topic of this profile')
        (topics.add if action == 'subscribe' else topics.discard)(p['topic'])
        return {'status': action + 'd', 'topic': p['topic']}
    if action == 'topics':
        return {'topics': [{'id': t} for t in sorted(topics)]}
    raise Fail(400, 'unknown action')


def user(action, p):
    if action == 'create':
        if need(p, 'email') in USERS:
            raise Fail(409, 'that email has an account')
        USERS[p['email']] = {'id': 'u%d' % (len(USERS) + 1), 'email': p['email'],
                             'screen_name': p['email'].split('@')[0], 'password': need(p, 'password'),
                             'entitlements': []}
        return public(USERS[p['email']])
    if action not in ('get', 'authenticate', 'change_screen_name', 'change_password'):
        raise Fail(404, 'no such call')
    account = find_user(need(p, 'user'))
    if action == 'authenticate' and account['password'] != p.get('password'):
        raise Fail(401, 'wrong user or password')
    if action == 'change_screen_name':
        account['screen_name'] = need(p, 'screen_name')
    if action == 'change_password':
        account['password'] = need(p, 'password')
    return public(account)


def answer(path, p):
    path = path[len(PREFIX):] if path.startswith(PREFIX) else ''
    if path == 'editorial/get':
        return found(next((a for a in ASSETS if a['id'] == p.get('id')), None), 'asset')
    if path == 'editorial/search':
        return search(p)
    if path == 'app/profile':
        return found(DATA['profiles'].get(p.get('id')), 'profile')
    if path == 'app/notification':
        return notification(p)
    if path == 'weather/forecast':
        return forecast(p)
    if path.startswith('user/'):
        return user(path[5:], p)
    if path == 'app/purchase':
        need(p, 'payload')
        return {'product_id': need(p, 'product_id'), 'user_email': p.get('user_email', ''),
                'platform': p.get('platform'), 'paid': False, 'status': 'unpaid'}
    if path == 'access/rules':
        return {'rules': [r for r in DATA['access_rules'] if r['type'] == p.get('type')]}
    if path == 'access/user':
        account = find_user(need(p, 'logged_in_user'))
        return {'user': account['id'], 'entitlements': account['entitlements']}
    if path == 'eedition/list_publications':
        return [{k: v for k, v in pub.items() if k != 'editions'} for pub in DATA['publications']]
    if path == 'eedition/list_editions':
        return found(next((pub for pub in DATA['publications'] if pub['id'] == p.get('pub_id')), None),
                     'publication')['editions']
    if path == 'video/set_marker':
        markers = MARKERS.setdefault(need(p, 'user_id'), [])
        markers[:] = [m for m in markers if m['asset_id'] != need(p, 'asset_id')]
        markers.insert(0, {'asset_id': p['asset_id'], 'seconds': int(need(p, 'seconds'))})
        return markers[0]
    if path == 'video/get_recent_markers':
        return {'markers': MARKERS.get(p.get('user_id'), [])[:10]}
    raise Fail(404, 'no such call')


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind='application/json'):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self, body):
        url = urlsplit(self.path)
        path = url.path.strip('/')
        params = {k: v[-1] for k, v in parse_qs(url.query + '&' + body).items()}
        file = os.path.normpath(os.path.join(SITE, path))
        if file.startswith(SITE + os.sep) and os.path.isfile(file):
            with open(file, 'rb') as f:
                return self.reply(200, f.read(), 'text/xml' if file.endswith('.xml') else 'application/json')
        try:
            status, result = 200, answer(path, params)
        except Fail as e:
            status, result = e.status, {'error': str(e)}
        self.reply(status, json.dumps(result).encode())

    def do_GET(self):
        self.handle_request('')

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode())


if __name__ == '__main__':
    cert, key, port = sys.argv[1], sys.argv[2], int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
