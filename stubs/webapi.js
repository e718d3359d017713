// Stand-in for the streaming service's web API (auth and start) and its RTMP ingest. It is not the
// service's code: it does what the app's Api expects, on this machine.
//   POST /api/auth  devkey, mode=login, user, pass -> {"apikey"}; an empty user or password: 401
//   POST /api/start devkey, apikey, title, description, tag, test_mode, stream_service,
//                   stream_key, channel -> {"stream_name", "host_url", "instance"} (+ warn_message
//                   with test_mode); an apikey that auth did not issue: 400
// Each start runs an RTMP ingest: Debian's ffmpeg listens on rtmp://127.0.0.1:RTMP_PORT/live/NAME
// and keeps the stream it receives in OUT_DIR/NAME.flv.
// Ports: PORT (default 8080), RTMP_PORT (default 1935); OUT_DIR (default stubs/out).
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');
const querystring = require('querystring');
const { spawn } = require('child_process');

const port = Number(process.env.PORT || 8080);
const rtmpPort = Number(process.env.RTMP_PORT || 1935);
const outDir = process.env.OUT_DIR || path.join(__dirname, 'out');
const apikeys = new Set();
let ingest = null;

function send(res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(json));
}

function startIngest(name) {
  if (ingest) ingest.kill('SIGINT');
  fs.mkdirSync(outDir, { recursive: true });
  const file = path.join(outDir, name + '.flv');
  ingest = spawn('ffmpeg', ['-loglevel', 'error', '-y', '-listen', '1',
    '-i', `rtmp://127.0.0.1:${rtmpPort}/live/${name}`, '-c', 'copy', file], { stdio: 'inherit' });
  ingest.on('exit', (code) => console.log(`ingest of ${name} ended (${code}): ${file}`));
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const form = querystring.parse(body);
    if (req.method === 'POST' && req.url === '/api/auth') {
      if (form.mode !== 'login' || !form.user || !form.pass) {
        return send(res, 401, { error: 'login failed' });
      }
      const apikey = crypto.randomBytes(16).toString('hex');
      apikeys.add(apikey);
      console.log(`login ${form.user}`);
      return send(res, 200, { apikey: apikey });
    }
    if (req.method === 'POST' && req.url === '/api/start') {
      if (!apikeys.has(form.apikey)) return send(res, 400, { error: 'unknown apikey' });
      const name = crypto.randomBytes(6).toString('hex');
      console.log(`start ${name}: title=${form.title} tag=${form.tag} service=${form.stream_service || ''}` +
        ` stream_key=${form.stream_key || ''} channel=${form.channel || ''} test=${form.test_mode || ''}`);
      startIngest(name);
      const answer = { stream_name: name, host_url: `rtmp://127.0.0.1:${rtmpPort}/live`, instance: name };
      if (form.test_mode === 'true') answer.warn_message = 'テスト配信です。視聴者には表示されません';
      // ffmpeg needs a moment before it listens
      return setTimeout(() => send(res, 200, answer), 1000);
    }
    send(res, 404, { error: 'not found' });
  });
});

process.on('SIGTERM', () => { if (ingest) ingest.kill('SIGINT'); process.exit(0); });
server.listen(port, '127.0.0.1', () => console.log(`web API stand-in on http://127.0.0.1:${port}`));
