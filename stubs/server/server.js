// Stand-in for the app's backend (HTTP API and socket.io 0.9 node), which can't be had here.
// node server.js [--port N] [--data DIR]  (or PORT / DATA_DIR); prints "listening <port>" when ready.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');
const { WebSocketServer, WebSocket } = require('ws');

const argv = process.argv.slice(2);
const arg = (name) => (argv.indexOf('--' + name) >= 0 ? argv[argv.indexOf('--' + name) + 1] : undefined);
const PORT = Number(arg('port') ?? process.env.PORT ?? 0);
const DATA = path.resolve(arg('data') ?? process.env.DATA_DIR ?? fs.mkdtempSync(path.join(os.tmpdir(), 'stub-server-')));
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
for (const dir of ['uploads', 'audio', 'avatars', 'stickers']) fs.mkdirSync(path.join(DATA, dir), { recursive: true });

const members = new Map(seed.members.map((m) => [String(m.id), { ...m, id: String(m.id) }]));
const channels = new Map(seed.channels.map((c) => [String(c.id), { ...c, id: String(c.id), members: c.members.map(String) }]));
const keys = new Map(); // pass_key -> member id
const messages = []; // every stored message, in time order
const byId = new Map();
const locations = new Map(); // member id -> last fix
const uploads = new Map(); // file id -> { file, thumb, name, mime }
const audios = new Map(); // audio id -> frame_length of a finished talk
const talks = new Map(); // audio id -> talk in progress
const calls = new Map(); // calling_id -> { caller, callee }
const sids = new Set();
const clients = new Set(); // { ws, member, key, joined, origin, seen }
const PAGE = 20;
let lastTime = 0;
const nextTime = () => (lastTime = Math.max(Date.now(), lastTime + 1));
const str = (v, dflt) => (v === undefined || v === null ? dflt : typeof v === 'string' ? v : JSON.stringify(v));

// ---- files: PNG, zip, basE91 ----
function png(w, h, [r, g, b]) {
  const chunk = (type, data) => {
    const head = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
    head.writeUInt32BE(data.length);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([head, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0);
  ihdr.writeUInt32BE(h, 4);
  ihdr.set([8, 2], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(new Array(w).fill([r, g, b]).flat())]);
  const pixels = zlib.deflateSync(Buffer.concat(new Array(h).fill(row)));
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', ihdr), chunk('IDAT', pixels), chunk('IEND', Buffer.alloc(0))]);
}
const PLACEHOLDER = png(64, 64, [190, 190, 190]);

// Files only, under their paths, as many archivers write one: no separate folder entries.
function zip(dir) {
  const entries = [];
  const walk = (rel) => {
    for (const f of fs.readdirSync(path.join(dir, rel)).sort()) {
      const r = rel + f;
      if (fs.statSync(path.join(dir, r)).isDirectory()) walk(r + '/');
      else if (f !== 'set.json') entries.push([r, fs.readFileSync(path.join(dir, r))]);
    }
  };
  walk('');
  const parts = [], central = [];
  let offset = 0;
  for (const [name, data] of entries) {
    const n = Buffer.from(name), crc = zlib.crc32(data);
    const local = Buffer.alloc(30), cd = Buffer.alloc(46);
    local.writeUInt32LE(0x04034b50, 0); local.writeUInt16LE(10, 4); local.writeUInt16LE(0x21, 12);
    local.writeUInt32LE(crc, 14); local.writeUInt32LE(data.length, 18); local.writeUInt32LE(data.length, 22); local.writeUInt16LE(n.length, 26);
    cd.writeUInt32LE(0x02014b50, 0); cd.writeUInt16LE(20, 4); cd.writeUInt16LE(10, 6); cd.writeUInt16LE(0x21, 14);
    cd.writeUInt32LE(crc, 16); cd.writeUInt32LE(data.length, 20); cd.writeUInt32LE(data.length, 24); cd.writeUInt16LE(n.length, 28);
    cd.writeUInt32LE(offset, 42);
    parts.push(local, n, data);
    central.push(cd, n);
    offset += 30 + n.length + data.length;
  }
  const cdir = Buffer.concat(central), end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(entries.length, 8); end.writeUInt16LE(entries.length, 10);
  end.writeUInt32LE(cdir.length, 12); end.writeUInt32LE(offset, 16);
  return Buffer.concat([...parts, cdir, end]);
}

const B91 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~"';
function base91(text) {
  const out = [];
  let queue = 0, bits = 0, v = -1;
  for (const ch of text) {
    const d = B91.indexOf(ch);
    if (d < 0) continue;
    if (v < 0) { v = d; continue; }
    v += d * 91;
    queue |= v << bits;
    bits += (v & 8191) > 88 ? 13 : 14;
    do { out.push(queue & 255); queue >>= 8; bits -= 8; } while (bits > 7);
    v = -1;
  }
  if (v >= 0) out.push((queue | (v << bits)) & 255);
  return Buffer.from(out);
}

// Sticker sets named in seed.json are drawn into the data folder once; any set folder there with a set.json is listed.
for (const s of seed.stickers || []) {
  const dir = path.join(DATA, 'stickers', s.id);
  if (fs.existsSync(dir)) continue;
  const [r, g, b] = crypto.createHash('md5').update(s.id).digest();
  fs.mkdirSync(path.join(dir, 'thumbnail'), { recursive: true });
  fs.mkdirSync(path.join(dir, 'image'));
  fs.writeFileSync(path.join(dir, 'main.png'), png(96, 96, [r, g, b]));
  fs.writeFileSync(path.join(dir, 'icon.png'), png(48, 48, [r, g, b]));
  s.images.forEach((image, i) => {
    const [name, frames] = image.split('_'), shade = (k) => [r, g, b].map((c) => (c + 40 * (i + k)) % 256);
    fs.writeFileSync(path.join(dir, 'thumbnail', image + '.png'), png(64, 64, shade(0)));
    fs.writeFileSync(path.join(dir, 'image', name + '.png'), png(128, 128, shade(0)));
    for (let k = 1; k <= Number(frames || 0); k++) fs.writeFileSync(path.join(dir, 'image', `${name}_${k}.png`), png(128, 128, shade(k)));
  });
  fs.writeFileSync(path.join(dir, 'set.json'), JSON.stringify({ id: s.id, publisher: s.publisher, name: s.name }));
}

// ---- model ----
function channelMembers(cid) {
  if (channels.has(cid)) return channels.get(cid).members;
  const m = /^#(\d+)##(\d+)#$/.exec(cid || '');
  return m && m[1] !== m[2] && members.has(m[1]) && members.has(m[2]) ? [m[1], m[2]] : null;
}
const allowed = (me, cid) => (channelMembers(cid) || []).includes(me);
const online = (id) => [...clients].some((c) => c.member === id);

function store(msg) {
  Object.assign(msg, { time: nextTime(), member_name: members.get(msg.member_id).name, reads: new Map() });
  messages.push(msg);
  byId.set(msg.id, msg);
  return msg;
}

function view(msg, forId) {
  return {
    id: msg.id, msg_id: msg.id, channel_id: msg.channel_id, member_id: msg.member_id, member_name: msg.member_name,
    type: msg.type, data: msg.data, time: msg.time, extra: msg.extra, read_count: msg.reads.size,
    status: msg.member_id === forId ? 2 : 3,
  };
}

function deliver(msg, toSender) {
  for (const id of channelMembers(msg.channel_id)) if (toSender || id !== msg.member_id) sendTo(id, 'message_receive', view(msg, id));
}

// Read counts go out as runs of consecutive messages with the same count: {_id: count, min_time, max_time}.
function readCountUpdate(cid) {
  const data = [];
  for (const m of messages.filter((x) => x.channel_id === cid)) {
    const last = data[data.length - 1];
    if (last && last._id === m.reads.size) last.max_time = m.time;
    else data.push({ _id: m.reads.size, min_time: m.time, max_time: m.time });
  }
  for (const id of channelMembers(cid)) sendTo(id, 'message_read_count_update', { channel_id: cid, data });
}

function markRead(me, list) {
  let changed = false;
  for (const m of list) {
    if (m.member_id !== me && !m.reads.has(me)) {
      m.reads.set(me, Date.now());
      changed = true;
    }
  }
  return changed;
}

function profile(m, origin) {
  return { id: m.id, name: m.name, mail: m.mail, position: m.position || '', tel_no: m.tel_no || '', thumbnail: `${origin}/avatar/member/${m.id}` };
}

// ---- socket.io 0.9 ----
function emit(c, name, payload) {
  if (c.ws.readyState === WebSocket.OPEN) c.ws.send('5:::' + JSON.stringify({ name, args: [payload] }));
}
function sendTo(id, name, payload) {
  for (const c of clients) if (c.member === id) emit(c, name, payload);
}

const events = {
  join_talk_channel(c, me, p) {
    c.joined = new Set((p.channel_ids || []).map(String).filter((id) => allowed(me, id)));
    for (const id of c.joined) {
      const count = new Set([...clients].filter((x) => x.member && x.joined.has(id)).map((x) => x.member)).size;
      emit(c, 'join_talk_channel_rpl', { channel_id: id, online_count: count, view_member_location: !!(channels.get(id) || {}).view_member_location });
    }
  },
  talk_member_list(c, me, p) {
    const cid = String(p.channel_id);
    // "-1" is the private-talk list: every other member.
    const ids = cid === '-1' ? [...members.keys()].filter((id) => id !== me) : allowed(me, cid) ? channelMembers(cid) : null;
    if (!ids) return;
    const data = ids.map((id) => ({ id, name: members.get(id).name, mail: members.get(id).mail, status: online(id) ? 1 : 0 }));
    emit(c, 'talk_member_list_rpl', { channel_id: cid, data });
  },
  talk_message_send(c, me, p) {
    const cid = String(p.channel_id);
    if (!allowed(me, cid) || !p.msg_id) return;
    let msg = byId.get(String(p.msg_id));
    const isNew = !msg;
    if (isNew) msg = store({ id: String(p.msg_id), channel_id: cid, member_id: me, type: String(p.type), data: str(p.data, ''), extra: str(p.extra, '{}') });
    emit(c, 'message_send_rpl', { msg_id: msg.id, channel_id: cid, time: msg.time });
    if (isNew) deliver(msg, false);
  },
  message_receive_rpl(c, me, p) {
    const msg = byId.get(String(p.msg_id));
    if (msg && allowed(me, msg.channel_id) && markRead(me, [msg])) readCountUpdate(msg.channel_id);
  },
  message_read_all(c, me, p) {
    const cid = String(p.channel_id);
    if (allowed(me, cid) && markRead(me, messages.filter((m) => m.channel_id === cid))) readCountUpdate(cid);
  },
  streaming_audio_v1_send(c, me, p) {
    const cid = String(p.channel_id), aid = String(p.audio_id);
    if (!allowed(me, cid) || !/^[\w-]+$/.test(aid)) return;
    let talk = talks.get(aid);
    if (!talk) talks.set(aid, (talk = { channel_id: cid, member_id: me, chunks: [], frame_length: 0 }));
    talk.chunks.push(base91(str(p.data, '')));
    talk.frame_length = Number(p.frame_length) || talk.frame_length;
    const out = { ...p, audio_id: aid, channel_id: cid, member_id: me, member_name: members.get(me).name };
    const pair = !channels.has(cid);
    for (const x of clients) if (x.member && x.member !== me && (x.joined.has(cid) || (pair && allowed(x.member, cid)))) emit(x, 'streaming_audio_v1_receive', out);
    if (!p.is_final) return;
    // The finished talk becomes a streaming_audio message for every member of the channel, the talker too.
    talks.delete(aid);
    const audio = Buffer.concat(talk.chunks), frames = talk.frame_length ? Math.floor(audio.length / talk.frame_length) : 0;
    fs.writeFileSync(path.join(DATA, 'audio', aid + '.spx'), audio);
    audios.set(aid, talk.frame_length);
    const extra = p.location && p.location.loc ? JSON.stringify({ location: p.location }) : '{}';
    deliver(store({ id: crypto.randomUUID(), channel_id: cid, member_id: me, type: 'streaming_audio', data: JSON.stringify({ id: aid, duration: frames * 20 }), extra }), true);
  },
  calling_hs1(c, me, p) {
    const callee = String(p.member_id), cid = String(p.calling_id);
    if (callee !== me && online(callee)) {
      calls.set(cid, { caller: me, callee });
      sendTo(callee, 'calling_hs1', p);
    } else emit(c, 'calling_hs1_rpl', { calling_id: cid, member_id: callee, result: 22, calling_server: c.origin });
  },
  calling_hs1_rpl(c, me, p) {
    const cid = String(p.calling_id), call = calls.get(cid);
    if (!call || (me !== call.caller && me !== call.callee)) return;
    if ([2, 7, 99].includes(Number(p.result))) calls.delete(cid);
    sendTo(me === call.caller ? call.callee : call.caller, 'calling_hs1_rpl', { ...p, calling_server: c.origin });
  },
  // Call audio: the frames go to the other side of the call as talk audio, and are not stored.
  sa_s_v1(c, me, p) {
    const call = calls.get(String(p.channel_id));
    if (call && (me === call.caller || me === call.callee)) sendTo(me === call.caller ? call.callee : call.caller, 'streaming_audio_v1_receive', { ...p, member_id: me });
  },
  calling_hs2(c, me, p) {
    const cid = String(p.calling_id);
    if (!calls.has(cid)) calls.set(cid, { caller: me, callee: String(p.member_id) });
    const call = calls.get(cid);
    if (call.caller !== me) return;
    sendTo(call.callee, 'calling_hs2', { calling_id: cid, calling_server: p.calling_server, caller_id: me, caller_name: members.get(me).name });
  },
};

function onEvent(c, name, p) {
  if (name === 'authen') {
    const id = keys.get(p.pass_key);
    if (!id) return emit(c, 'authen_rpl', { status: 'FAIL' });
    Object.assign(c, { member: id, key: p.pass_key });
    return emit(c, 'authen_rpl', { status: 'OK', member_id: id, member_name: members.get(id).name });
  }
  if (c.member && events[name]) events[name](c, c.member, p || {});
}

function attach(ws, req) {
  const c = { ws, member: null, key: null, joined: new Set(), origin: 'http://' + req.headers.host, seen: Date.now() };
  clients.add(c);
  ws.send('1::');
  const beat = setInterval(() => (Date.now() - c.seen > 60000 ? ws.terminate() : ws.send('2::')), 25000);
  ws.on('message', (raw) => {
    c.seen = Date.now();
    const m = /^(\d):([^:]*):([^:]*):?([\s\S]*)$/.exec(raw.toString());
    if (!m) return;
    if (m[1] === '0') return ws.close();
    if (m[1] !== '5') return;
    try {
      const ev = JSON.parse(m[4]);
      onEvent(c, ev.name, (ev.args || [])[0]);
    } catch (e) {
      console.error(e);
    }
    if (m[2]) ws.send('6:::' + m[2].replace(/\+$/, ''));
  });
  ws.on('close', () => {
    clearInterval(beat);
    clients.delete(c);
    if (!c.member || online(c.member)) return;
    for (const [cid, call] of calls) {
      if (call.caller !== c.member && call.callee !== c.member) continue;
      calls.delete(cid);
      sendTo(call.caller === c.member ? call.callee : call.caller, 'calling_hs1_rpl', { calling_id: cid, member_id: c.member, result: 99, calling_server: c.origin });
    }
  });
}

// ---- HTTP ----
const MIME = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', mp4: 'video/mp4', '3gp': 'video/3gpp', pdf: 'application/pdf', txt: 'text/plain' };
const mime = (name) => MIME[path.extname(name || '').slice(1).toLowerCase()] || 'application/octet-stream';

function send(res, code, body, type = 'application/json', headers = {}) {
  const b = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': b.length, ...headers });
  res.end(b);
}
function sendFile(res, file, type, headers) {
  if (!file || !fs.existsSync(file)) return send(res, 404, { error: 'not found' });
  send(res, 200, fs.readFileSync(file), type || mime(file), headers);
}

function parseBody(req, buf) {
  const type = req.headers['content-type'] || '', out = { fields: {}, files: {} };
  if (type.startsWith('application/x-www-form-urlencoded')) out.fields = Object.fromEntries(new URLSearchParams(buf.toString()));
  const b = /multipart\/form-data;.*boundary=(?:"([^"]+)"|([^;]+))/.exec(type);
  if (!b) return out;
  const delim = Buffer.from('--' + (b[1] || b[2]).trim());
  for (let pos = buf.indexOf(delim); pos >= 0; ) {
    const start = pos + delim.length, next = buf.indexOf(delim, start);
    if (next < 0 || buf.toString('latin1', start, start + 2) === '--') break;
    const part = buf.subarray(start + 2, next - 2), sep = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, sep).toString(), data = part.subarray(sep + 4);
    const name = /[; ]name="([^"]*)"/.exec(head), filename = /filename="([^"]*)"/.exec(head);
    if (name && filename) out.files[name[1]] = { filename: filename[1], data };
    else if (name) out.fields[name[1]] = data.toString();
    pos = next;
  }
  return out;
}

function route(req, res, buf) {
  const url = new URL(req.url, 'http://local'), q = url.searchParams, p = url.pathname, origin = 'http://' + req.headers.host;
  let m;
  if (/^\/socket\.io\/1\/?$/.test(p)) {
    const sid = crypto.randomBytes(10).toString('hex');
    sids.add(sid);
    return send(res, 200, `${sid}:60:60:websocket`, 'text/plain');
  }
  if ((m = /^\/download\/([\w-]+)(\/thumbnail|\/video\.mp4)?$/.exec(p))) {
    const f = uploads.get(m[1]);
    if (!f) return send(res, 404, { error: 'not found' });
    if (m[2] === '/thumbnail') return f.thumb ? sendFile(res, f.thumb, 'image/png') : sendFile(res, f.file, f.mime);
    return sendFile(res, f.file, m[2] ? 'video/mp4' : f.mime);
  }
  if ((m = /^\/streaming_audio\/([\w-]+)$/.exec(p)))
    return audios.has(m[1]) ? sendFile(res, path.join(DATA, 'audio', m[1] + '.spx'), 'audio/x-speex', { 'X-Frame-Length': audios.get(m[1]) }) : send(res, 404, { error: 'not found' });
  if ((m = /^\/avatar\/member\/(\w+)(\/full)?$/.exec(p))) {
    const f = path.join(DATA, 'avatars', m[1] + '.png');
    return send(res, 200, fs.existsSync(f) ? fs.readFileSync(f) : PLACEHOLDER, 'image/png');
  }
  if ((m = /^\/(?:files\/)?sticker\/(\w+)\/([\w/]+\.png)$/.exec(p))) return sendFile(res, path.join(DATA, 'stickers', m[1], m[2]));
  if (!p.startsWith('/v1/')) return send(res, 404, { error: 'not found' });

  const body = parseBody(req, buf), f = body.fields;
  if (p === '/v1/authen/authen' && req.method === 'POST') {
    const who = [...members.values()].find((x) => x.mail.toLowerCase() === String(f.email || '').toLowerCase() && x.password === f.password);
    if (!who) return send(res, 401, { error: 'wrong email or password' });
    // A new login ends the member's older session: its key stops working and its sockets are told.
    for (const [key, id] of keys) {
      if (id !== who.id) continue;
      keys.delete(key);
      for (const c of clients) if (c.key === key) {
        emit(c, 'discard_pass_key', {});
        Object.assign(c, { member: null, key: null, joined: new Set() });
      }
    }
    const passKey = crypto.randomBytes(16).toString('hex');
    keys.set(passKey, who.id);
    return send(res, 200, { pass_key: passKey, member_id: who.id, name: who.name });
  }
  const me = keys.get(q.get('pass_key'));
  if (!me) return send(res, 401, { error: 'invalid pass_key' });
  const my = members.get(me);

  if (p === '/v1/groups/talk_list') {
    const data = [...channels.values()].filter((ch) => ch.members.includes(me)).map((ch) => {
      const list = messages.filter((x) => x.channel_id === ch.id), last = list[list.length - 1];
      return {
        id: ch.id, title: ch.title, type: ch.type, lastMsg: last ? (last.type === 'text' ? last.data : last.type) : '',
        lastMsgTime: last ? last.time : 0, unreadCount: list.filter((x) => x.member_id !== me && !x.reads.has(me)).length,
        memberCount: ch.members.length, follow: false,
      };
    });
    return send(res, 200, { data });
  }
  if ((m = /^\/v1\/channels\/([^/]+)\/messages$/.exec(p))) {
    const cid = decodeURIComponent(m[1]), before = Number(q.get('before')) || Infinity;
    if (!allowed(me, cid)) return send(res, 403, { error: 'not a member of this channel' });
    return send(res, 200, { data: messages.filter((x) => x.channel_id === cid && x.time < before).slice(-PAGE).map((x) => view(x, me)) });
  }
  if ((m = /^\/v1\/messages\/([^/]+)$/.exec(p))) {
    const msg = byId.get(decodeURIComponent(m[1]));
    if (!msg || !allowed(me, msg.channel_id)) return send(res, 404, { error: 'not found' });
    const readers = [...msg.reads].sort((a, b) => a[1] - b[1]).map(([id, time]) => ({ member_id: id, member_name: members.get(id).name, time }));
    return send(res, 200, { id: msg.id, read_count: readers.length, readers });
  }
  if ((m = /^\/v1\/members\/(\w+)$/.exec(p))) {
    return members.has(m[1]) ? send(res, 200, profile(members.get(m[1]), origin)) : send(res, 404, { error: 'not found' });
  }
  if (p === '/v1/me/change_password' && req.method === 'POST') {
    if (f.current_password !== my.password || !f.new_password) return send(res, 400, { error: 'wrong current password' });
    my.password = f.new_password;
    return send(res, 200, { status: 1 });
  }
  if (p === '/v1/me/update_profile' && req.method === 'POST') {
    for (const k of ['name', 'position', 'tel_no']) if (typeof f[k] === 'string') my[k] = f[k];
    return send(res, 200, profile(my, origin));
  }
  if (p === '/v1/me/update_location' && req.method === 'POST') {
    const lat = Number(f.lat), lng = Number(f.lng);
    if (!f.lat || !f.lng || isNaN(lat) || isNaN(lng)) return send(res, 400, { error: 'lat and lng needed' });
    locations.set(me, { lat, lng, provider: f.provider || 'unknown', accuracy: Number(f.accuracy) || 0, time: Date.now() });
    return send(res, 200, { status: 1 });
  }
  if (p === '/v1/talk/group/member_location') {
    const ch = channels.get(q.get('id'));
    if (!ch || !ch.members.includes(me) || !ch.view_member_location) return send(res, 403, { error: 'no permission' });
    const data = ch.members.filter((id) => locations.has(id)).map((id) => {
      const fix = locations.get(id);
      return { id, name: members.get(id).name, lat: fix.lat, lng: fix.lng, time: fix.time, status: Date.now() - fix.time < 600000 ? 'current' : 'last' };
    });
    return send(res, 200, { data });
  }
  if (p === '/v1/files/upload' && req.method === 'POST') {
    const file = body.files.upload_file;
    if (!file || (f.channel_id && !allowed(me, f.channel_id))) return send(res, 400, { status: 0, error: 'upload_file needed' });
    const id = crypto.randomBytes(12).toString('hex'), name = f.name || file.filename, stored = path.join(DATA, 'uploads', id);
    fs.writeFileSync(stored, file.data);
    let thumb = null;
    if (body.files.video_thumbnail) fs.writeFileSync((thumb = stored + '.thumb.png'), body.files.video_thumbnail.data);
    uploads.set(id, { file: stored, thumb, name, mime: mime(name) });
    return send(res, 200, { status: 1, data: { id, name, size: file.data.length, file_type: f.file_type || 'file' } });
  }
  if (p === '/v1/stickers') {
    const dir = path.join(DATA, 'stickers');
    const data = fs.readdirSync(dir).filter((s) => fs.existsSync(path.join(dir, s, 'set.json'))).sort()
      .map((s) => JSON.parse(fs.readFileSync(path.join(dir, s, 'set.json'), 'utf8')));
    return send(res, 200, { data });
  }
  if ((m = /^\/v1\/stickers\/(\w+)\/download$/.exec(p))) {
    const dir = path.join(DATA, 'stickers', m[1]);
    return fs.existsSync(path.join(dir, 'set.json')) ? send(res, 200, zip(dir), 'application/zip') : send(res, 404, { error: 'not found' });
  }
  send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  // No keep-alive: a client never reuses a socket that this server closed while it sat idle in its pool.
  res.shouldKeepAlive = false;
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => {
    try {
      route(req, res, Buffer.concat(chunks));
    } catch (e) {
      console.error(e);
      send(res, 500, { error: String(e.message) });
    }
  });
});
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const m = /^\/socket\.io\/1\/websocket\/(\w+)/.exec(req.url);
  if (!m || !sids.delete(m[1])) return socket.destroy();
  wss.handleUpgrade(req, socket, head, (ws) => attach(ws, req));
});
server.listen(PORT, '127.0.0.1', () => console.log('listening ' + server.address().port));
