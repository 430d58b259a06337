#!/usr/bin/env python3
"""Stand-in for the game's game server (TCP, messages end in <X>), for playing over the Internet here.

A first connection to --port (16760) sends its user id and gets the port of its own session. On
that port the server keeps the player's name (name_, asking its country with coun), sends every
player the list of players (list_ <g name>|<country>|<user id> triples), relays invitations and
their answers (invi_), seats an accepted guest at the inviter's table and sends the table
(stol_<count>_<names>), relays the host's settings (game_), deals on the host's play_ (a fresh
72-digit deck, each seat its own play_ message), relays every move to the others at the table,
answering the sender's wait with conf, hands voice messages (audi_) on, asks for photos (foto) and
sends them on, and takes vers, coun, over and over_. A player who leaves ends the table for the
others (fish in a game, then stol).
Usage: python3 stubs/game/server.py [--host 127.0.0.1] [--port 16760]
"""
import argparse, random, socket, threading

ap = argparse.ArgumentParser()
ap.add_argument('--host', default='127.0.0.1')
ap.add_argument('--port', type=int, default=16760)
args = ap.parse_args()

END = b'<X>'
lock = threading.RLock()
players = {}            # user id -> Player
next_port = [args.port + 1]


class Player:
    def __init__(self, uid):
        self.uid, self.sock, self.name, self.country, self.photo = uid, None, '', '', None
        self.table = None   # list of players, host first
        self.seat = 0
        self.playing = False

    def send(self, data):
        try:
            if self.sock:
                self.sock.sendall(data + END)
        except OSError:
            pass


def read_messages(sock):
    buf = b''
    while True:
        chunk = sock.recv(65536)
        if not chunk:
            return
        buf += chunk
        while END in buf:
            msg, buf = buf.split(END, 1)
            yield msg


def send_list():
    with lock:
        entries = '|'.join('%s|%s|%s' % (p.name, p.country, p.uid) for p in players.values() if p.sock and p.name)
        for p in players.values():
            p.send(('list_' + entries).encode())


def send_table(table):
    names = '_'.join(p.name[1:] for p in table)
    for p in table:
        p.send(('stol_%d_%s_' % (len(table), names)).encode())


def seats(count):
    # the host sits at seat 1; two players face each other, three leave seat 2 empty
    return {2: [1, 3], 3: [1, 3, 4], 4: [1, 2, 3, 4]}[count]


def deal(host, fields):
    table = host.table
    deck = list(range(36))
    random.shuffle(deck)
    cards = ''.join('%02d' % n for n in deck)
    chunks = ['', '', '', '']
    for p, seat in zip(table, seats(len(table))):
        p.seat, p.playing = seat, True
        chunks[seat - 1] = p.name
    for p in table:
        p.send(('play_%d_%s_%s_%s_%s_%s' % (p.seat, fields[1], fields[2], fields[3], cards, '_'.join(chunks))).encode())
    print('deal', host.name[1:], [p.name[1:] for p in table], flush=True)


def leave(p):
    with lock:
        table, p.sock = p.table, None
        if table:
            others = [o for o in table if o is not p]
            for o in others:
                if o.playing:
                    o.send(b'fish')
                o.send(b'stol')
                o.table, o.playing = None, False
        p.table = None
    print('left', p.name[1:] or p.uid, flush=True)
    send_list()


def session(p, conn):
    p.sock = conn
    try:
        for msg in read_messages(conn):
            kind = msg[:4]
            text = msg.decode('utf-8', 'replace')
            parts = text.split('_')
            with lock:
                if text.startswith('name_'):
                    p.name = text[5:]
                    p.send(b'coun')
                    p.send(b'foto')
                    send_list()
                elif text.startswith('coun_'):
                    p.country = text[5:]
                    send_list()
                elif kind == b'foto' and len(msg) > 4:
                    p.photo = msg[5:] if msg[5:] != b'0' else None
                elif msg == b'foto':    # the game asks for the others' photos
                    for o in p.table or []:
                        if o is not p and o.photo:
                            p.send(b'foto_%d_' % o.seat + o.photo)
                elif text.startswith('invi_') and len(parts) >= 4:
                    inviter, invited = players.get(parts[1]), players.get(parts[3])
                    target = invited if p is inviter else inviter
                    if target:
                        target.send(msg)
                    if len(parts) > 4 and parts[4] == '1' and inviter and invited:
                        if not inviter.table:
                            inviter.table = [inviter]
                        if invited not in inviter.table and len(inviter.table) < 4:
                            inviter.table.append(invited)
                            invited.table = inviter.table
                        send_table(inviter.table)
                elif text.startswith('game_'):
                    for o in p.table or []:
                        if o is not p:
                            o.send(msg)
                elif text.startswith('play_') and p.table and p.table[0] is p:
                    deal(p, parts)
                elif kind in (b'conf', b'vers', b'over'):
                    pass
                elif kind == b'audi' and p.table:
                    to = parts[2] if len(parts) > 2 else ''
                    p.send(b'conf')
                    for o in p.table:
                        if o is not p and (to not in '1234' or str(o.seat) == to):
                            o.send(msg)
                elif p.table and p.playing:
                    p.send(b'conf')     # the sender waits for it; the others' conf is not passed back
                    for o in p.table:
                        if o is not p:
                            o.send(msg)
                else:
                    print('kept', p.name[1:], text[:60], flush=True)
    except OSError:
        pass
    leave(p)


def serve_session(p, listener):
    while True:
        conn, _ = listener.accept()
        threading.Thread(target=session, args=(p, conn), daemon=True).start()


def main():
    front = socket.create_server((args.host, args.port), reuse_port=False)
    print('game server on port %d' % args.port, flush=True)
    while True:
        conn, _ = front.accept()
        try:
            uid = next(read_messages(conn)).decode('utf-8', 'replace')
            with lock:
                p = players.get(uid)
                if p is None:
                    p = players[uid] = Player(uid)
                    port = next_port[0]
                    next_port[0] += 1
                    listener = socket.create_server((args.host, port))
                    p.port = port
                    threading.Thread(target=serve_session, args=(p, listener), daemon=True).start()
            conn.sendall(str(p.port).encode() + END)
        except (OSError, StopIteration):
            pass
        conn.close()


main()
