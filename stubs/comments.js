// Stand-in for the streaming service's comment server (socket.io 2.x, the protocol that the Java
// client 1.x speaks) and its access-key endpoint. It is not the service's code: it does what the
// app's WebSocket and Api.websocketReady expect, on this machine.
//   GET  /accesskey                     -> {"accessKey": fresh key}; sockets must connect with one
//   POST /post {roomId, name, message, user_icon}   a viewer's comment from outside the app
//   POST /admin_yell {message}                      the operator's message to everyone
// socket.io events: join {roomId} -> "ready" to the sender and "join" {ipcount} to the room;
// post {roomId, name, message} -> "post" {comment_num, ...} to the room and "post_result" to the
// sender; ban / unban {roomId, commentNumber}; leave {roomId}.
// Port: PORT (default 3000).
'use strict';
const http = require('http');
const crypto = require('crypto');
const querystring = require('querystring');

const port = Number(process.env.PORT || 3000);
const accessKeys = new Set();
const rooms = new Map(); // roomId -> {count, comments: Map(num -> comment)}

function room(id) {
  if (!rooms.has(id)) rooms.set(id, { count: 0, comments: new Map() });
  return rooms.get(id);
}

function readBody(req, done) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    try {
      done(req.headers['content-type'] === 'application/json' ? JSON.parse(body) : querystring.parse(body));
    } catch (e) {
      done({});
    }
  });
}

function send(res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(json));
}

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (req.method === 'GET' && path === '/accesskey') {
    const key = crypto.randomBytes(16).toString('hex');
    accessKeys.add(key);
    return send(res, 200, { accessKey: key });
  }
  if (req.method === 'POST' && path === '/post') {
    return readBody(req, (body) => {
      if (!body.roomId || !body.message) return send(res, 400, { error: 'roomId and message needed' });
      send(res, 200, post(body.roomId, body.name || '', body.message, body.user_icon || ''));
    });
  }
  if (req.method === 'POST' && path === '/admin_yell') {
    return readBody(req, (body) => {
      io.emit('admin_yell', { message: body.message || '' });
      send(res, 200, { result: true });
    });
  }
  if (req.url.startsWith('/socket.io')) return; // answered by socket.io
  send(res, 404, { error: 'not found' });
});

const io = require('socket.io')(server);

io.use((socket, next) => {
  if (accessKeys.has(socket.handshake.query.accessKey)) return next();
  console.log('refused a socket with an unknown access key');
  next(new Error('invalid access key'));
});

function ipcount(roomId) {
  const r = io.sockets.adapter.rooms[roomId];
  return r ? r.length : 0;
}

function post(roomId, name, message, icon) {
  const r = room(roomId);
  r.count += 1;
  const comment = { comment_num: r.count, name: name, message: message, user_icon: icon, is_ban: false };
  r.comments.set(r.count, comment);
  io.to(roomId).emit('post', comment);
  console.log(`post #${comment.comment_num} to ${roomId}: ${message}`);
  return comment;
}

function setBan(data, isBan) {
  const comment = room(data.roomId).comments.get(Number(data.commentNumber));
  if (comment) comment.is_ban = isBan;
  console.log(`${isBan ? 'ban' : 'unban'} #${data.commentNumber} in ${data.roomId}`);
}

io.on('connection', (socket) => {
  socket.on('join', (data) => {
    socket.join(data.roomId, () => {
      console.log(`join ${data.roomId}`);
      socket.emit('ready', {});
      io.to(data.roomId).emit('join', { ipcount: ipcount(data.roomId) });
    });
  });
  socket.on('post', (data) => {
    const comment = post(data.roomId, data.name || '', data.message || '', '');
    socket.emit('post_result', { result: true, comment_num: comment.comment_num });
  });
  socket.on('ban', (data) => setBan(data, true));
  socket.on('unban', (data) => setBan(data, false));
  socket.on('disconnect', () => console.log('socket disconnected'));
  // A client sends leave just before it disconnects. socket.io drops an event whose handler would
  // run after a disconnect that came in with it, so leave is taken as its packet arrives.
  socket.use((packet, next) => {
    if (packet[0] === 'leave' && packet[1]) {
      const roomId = packet[1].roomId;
      socket.leave(roomId, () => {
        console.log(`leave ${roomId}`);
        io.to(roomId).emit('join', { ipcount: ipcount(roomId) });
      });
    }
    next();
  });
});

server.listen(port, '127.0.0.1', () => console.log(`comment server stand-in on http://127.0.0.1:${port}`));
