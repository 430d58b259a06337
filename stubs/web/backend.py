#!/usr/bin/env python3
"""Stand-in for the game's web back end (plain HTTP), for running the app here.

It answers from its own settings (settings.ini beside it, or --settings) and files (--files):
  /durak/log.aspx    a0=log: the start-up reply |game host|own address||upgrade|promo|best|ad app id|ad unit id;
                     a0=feed: feedback, kept and answered "00"; any other a0 (dbg, err, exc, adv, ...): a log line, kept
  /durak/trace.aspx  a crash trace, kept as a file
  /durak/gallery.aspx  promo<markup> when the settings hold gallery_promo, else count<N> of the gallery's pictures
  /adv/..., /gallery/...  the files under --files
What it keeps goes to --out (one line a request in log.txt, feedback in feedback.txt, traces as NAME.trc)
and is printed.
Usage: python3 stubs/web/backend.py [--port 8080] [--files DIR] [--out DIR] [--settings FILE]
"""
import argparse, configparser, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

here = os.path.dirname(os.path.abspath(__file__))
ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=8080)
ap.add_argument('--files', default=os.path.join(here, 'files'))
ap.add_argument('--out', default=os.path.join(here, 'out'))
ap.add_argument('--settings', default=os.path.join(here, 'settings.ini'))
args = ap.parse_args()
os.makedirs(args.out, exist_ok=True)


def setting(name):
    cp = configparser.ConfigParser(interpolation=None)
    cp.read(args.settings)
    return cp.get('backend', name, fallback='')


def keep(name, line):
    with open(os.path.join(args.out, name), 'a', encoding='utf-8') as f:
        f.write(line + '\n')
    print(name.split('.')[0] + ': ' + line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == '/durak/log.aspx':
            a0 = q.get('a0', '')
            if a0 == 'log':
                keep('log.txt', 'log ' + q.get('a2', ''))
                body = '|'.join(['', setting('game_host'), setting('own_address'), '', setting('upgrade') or '0',
                                 setting('promo'), setting('best'), setting('ad_app_id'), setting('ad_unit_id')])
            elif a0 == 'feed':
                keep('feedback.txt', q.get('a1', '') + ' ' + q.get('a2', ''))
                body = '00'
            else:
                keep('log.txt', a0 + ' ' + q.get('a1', '') + ' ' + q.get('a2', ''))
                body = ''
        elif url.path == '/durak/trace.aspx':
            name = os.path.basename(q.get('a1', 'trace')) or 'trace'
            with open(os.path.join(args.out, name + '.trc'), 'w', encoding='utf-8') as f:
                f.write(q.get('a2', ''))
            keep('log.txt', 'trace ' + name)
            body = ''
        elif url.path == '/durak/gallery.aspx':
            promo = setting('gallery_promo')
            gallery = os.path.join(args.files, 'gallery')
            count = len([n for n in os.listdir(gallery) if n.endswith('.jpg')]) if os.path.isdir(gallery) else 0
            body = 'promo' + promo if promo else 'count' + str(count)
        else:
            path = os.path.abspath(os.path.join(args.files, url.path.lstrip('/')))
            if not path.startswith(os.path.abspath(args.files)) or not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, 'rb') as f:
                self.reply(f.read())
            return
        self.reply(body.encode('utf-8'))

    def reply(self, data):
        self.send_response(200)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *a):
        pass


print('web back end on port %d' % args.port, flush=True)
ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()
