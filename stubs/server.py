#!/usr/bin/env python3
"""Stand-in for the app's web server (the php_script_* and php_albany_usage scripts that JSONParser
posts to). A small in-memory server for this machine: it stores the profiles, usage and friend
links that the app posts, keyed by email, and answers only from what it stored (the other scripts'
posts are logged and answered, not kept). An account starts non-pro with no invites; only go_pro's
posts make it pro. Script and JSON key names are read from the app's own strings
(src/main/res/values/*.xml), so both sides use the same names.
Run: python3 stubs/server.py [port]   (port defaults to 8642, the one in the string server_url)."""
import json, os, sys, threading, xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VALUES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'values')
S = {}
for f in sorted(os.listdir(VALUES)):
    if f.endswith('.xml'):
        for e in ET.parse(os.path.join(VALUES, f)).getroot().iter('string'):
            S[e.get('name')] = (e.text or '').replace("\\'", "'")
K = lambda name: S['php_' + name]  # a JSON key name
# The friend states the app stores and compares are its own strings (another values file).
missing = [n for n in ('server_url', 'friend_status_requested', 'friend_status_confirmed') if n not in S]
if missing:
    sys.exit('server.py: strings not found in %s: %s' % (VALUES, ', '.join(missing)))

lock = threading.Lock()
profiles = {}    # email -> the profile fields posted (first-time profile, update, go pro)
usage = {}       # email -> {date in epoch seconds: (time spent in seconds, unlocks)}
links = {}       # (from email, to email) -> True once accepted: a friend request and its state


def num(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def ok(**more):
    return dict(status=1, **more)


def failed(msg):
    return {'status': 0, 'errors': {'message': msg}}


KEPT = (K('pro_user'), K('invites_remaining'), K('opt_out'))
PRO = (K('pro_user'), K('invites_remaining'))  # what a purchase gives


def first_time(o):
    email = o[K('email')]
    p = profiles.setdefault(email, {})
    # A profile the server already has keeps its pro type, invites and opt-out (a new install
    # posts its defaults): the reply hands them back to the phone. An unknown account starts
    # non-pro with no invites, whatever the phone posts.
    p.update({k: v for k, v in o.items() if k not in PRO and (k not in p or k not in KEPT)})
    friends = []
    for (a, b), accepted in links.items():
        if email in (a, b):
            other = b if a == email else a
            q = profiles.get(other, {})
            # The app knows requested and confirmed; any other state is a request it received.
            status = S['friend_status_confirmed'] if accepted else S['friend_status_requested'] if a == email else 'received'
            friends.append({K('email'): other, K('name'): q.get(K('name'), ''),
                            K('status'): status, K('profile_id'): str(q.get(K('profile_id'), ''))})
    return ok(**{K('user_profile'): {K('pro_user'): num(p.get(K('pro_user'))),
                                     K('invites_remaining'): num(p.get(K('invites_remaining'))),
                                     K('opt_out'): num(p.get(K('opt_out')))},
                 K('friends'): friends})


def update_profile(o):
    profiles.setdefault(o[K('email')], {}).update({k: v for k, v in o.items() if k not in PRO})
    return ok()


def go_pro(o):
    profiles.setdefault(o[K('email')], {}).update(o)
    return ok()


def store_usage(o):
    usage.setdefault(o[K('email')], {})[num(o[K('date')])] = (num(o[K('time_spent')]), num(o[K('unlocks')]))
    return ok()


def invite(o):
    frm, to = o[K('from_email')], o[K('to_email')]
    if to not in profiles:
        return ok(**{K('response_msg'): S['php_response_email_not_found']})
    profiles.setdefault(frm, {})[K('invites_remaining')] = o.get(K('from_invite_remaining'))
    links.setdefault((frm, to), False)
    q = profiles[to]
    return ok(**{K('response_msg'): S['php_response_succ_msg'], K('to_name'): q.get(K('name'), ''),
                 K('to_profileId'): str(q.get(K('profile_id'), ''))})


def accept(o):
    me, other = o[K('from_email')], o[K('to_email')]
    if (other, me) not in links:
        return failed('no friend request from ' + other)
    links[(other, me)] = True
    return ok()


def delete_friend(o):
    me, other = o[K('from_email')], o[K('to_email')]
    invited = links.pop((me, other), None) is not None
    links.pop((other, me), None)
    return ok(**{K('have_i_invited'): '1' if invited else '0'})


def reg_id(o):
    for p in profiles.values():
        if p.get(K('reg_id')) == o[K('reg_id')]:
            p[K('reg_id')] = o[K('new_reg_id')]
            return ok()
    return failed('reg id not found')


def usage_rows(emails, o):
    """Per day in [from_date, to_date]: the mean over the given users who have that day stored."""
    lo, hi, days = num(o.get(K('from_date'))), num(o.get(K('to_date'))), {}
    for e in emails:
        for d, tu in usage.get(e, {}).items():
            if lo <= d <= hi:
                days.setdefault(d, []).append(tu)
    return [{K('date'): d, K('time_spent'): round(sum(t for t, _ in v) / len(v)),
             K('unlocks'): round(sum(u for _, u in v) / len(v))} for d, v in sorted(days.items())]


def usage_reply(key, rows):
    return ok(**{key: rows}) if rows else ok(message='no record found')


def friend_usage(o):
    return usage_reply(K('phone_usage'), usage_rows([o[K('email')]], o))


def average(o):
    return usage_reply(K('avg_phone_usage'), usage_rows(list(usage), o))


def group_average(o):
    field = {'age': K('age'), 'gender': K('gender'), 'profession': K('profession'), 'country': K('country')}[o[K('group')]]
    value = o.get(K('type'))
    members = [e for e, p in profiles.items() if value not in (None, '') and p.get(field) == value]
    return usage_reply(K('avg_phone_usage'), usage_rows(members, o))


def taken(o):
    return ok()  # taken; the app reads nothing more from these replies


HANDLERS = {
    'php_script_profile_first_time': first_time, 'php_script_profile_update': update_profile,
    'php_script_go_pro': go_pro, 'php_script_usage': store_usage,
    'php_script_user_profile_invite': invite, 'php_script_accept_friend_request': accept,
    'php_script_delete_friend_request': delete_friend, 'php_script_reg_id': reg_id,
    'php_script_friend_phone_usage': friend_usage, 'php_script_avg_user': average,
    'php_script_avg_age': group_average,
    'php_script_goal': taken, 'php_script_ach': taken, 'php_script_app_usage': taken,
    'php_script_questionnaire': taken, 'php_script_send_email': taken, 'php_script_user_review': taken,
    'php_script_logout': taken, 'php_albany_usage': taken,
}
SCRIPTS = {S[name]: fn for name, fn in HANDLERS.items()}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        script = self.path.lstrip('/').split('?')[0]
        fn = SCRIPTS.get(script)
        if fn is None:
            return self.reply(404, failed('no such script: ' + script))
        try:
            data = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'null')
        except ValueError:
            return self.reply(400, failed('body is not JSON'))
        objs = data if isinstance(data, list) else [data]
        if not objs or not all(isinstance(o, dict) for o in objs):
            return self.reply(400, failed('expected a JSON object or an array of objects'))
        try:
            with lock:
                for o in objs:
                    who = o.get(K('email')) or o.get(K('from_email')) or ''
                    answer = fn(o)
        except (KeyError, TypeError) as e:
            answer = failed('missing or bad field: %s' % e)
        self.log_message('%s from %s: status %s', script, who or '-', answer['status'])
        self.reply(200, answer)

    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('server replacement on http://127.0.0.1:%d/ (%d scripts)' % (port, len(SCRIPTS)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
