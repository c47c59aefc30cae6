// The save bridge's page side against a fake app end of a MessageChannel.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/android-client.js'), 'utf8');

// Loads the script into a fresh fake window and hands it the port; returns the app's end.
function connect(answer) {
  global.window = new EventTarget();
  vm.runInThisContext(script);
  const channel = new MessageChannel();
  const app = {port: channel.port1, received: []};
  app.port.onmessage = (event) => {
    const message = JSON.parse(event.data);
    app.received.push(message);
    const reply = answer(message, app);
    if (reply) app.port.postMessage(JSON.stringify(Object.assign({id: message.id, seq: 0}, reply)));
  };
  window.dispatchEvent(Object.assign(new Event('message'),
      {data: 'obmevex:native-port', ports: [channel.port2]}));
  return app;
}

test('a data: URL arrives whole and in order, one chunk per ack, finish last', async (t) => {
  const bytes = Buffer.alloc(80000, 0).map((_, i) => (i * 7) % 256);
  const url = 'data:application/octet-stream;base64,' + bytes.toString('base64');
  let unacked = 0;
  const app = connect((m) => {
    if (m.type === 'save') return {type: 'stream'};
    if (m.type === 'chunk') {
      assert.strictEqual(unacked, 0);
      assert.ok(m.data.length <= 44000 && !m.data.includes('\n'));
      unacked++;
      setTimeout(() => { unacked--; app.port.postMessage(JSON.stringify({type: 'ack', id: m.id, seq: m.seq})); }, 5);
      return null;
    }
    if (m.type === 'finish') return {type: 'saved'};
  });
  t.after(() => app.port.close());
  assert.strictEqual(await window.__hzAndroidSave(url, 'work.bin', 'application/octet-stream'), 'saved');
  const [save, ...rest] = app.received;
  assert.deepStrictEqual(save, {type: 'save', id: save.id, url: 'data:application/octet-stream;base64,',
    name: 'work.bin', mime: 'application/octet-stream'});
  assert.ok(save.id.length <= 100);
  const chunks = rest.slice(0, -1);
  assert.deepStrictEqual(chunks.map((c) => c.seq), [0, 1, 2]);
  assert.deepStrictEqual(rest[rest.length - 1], {type: 'finish', id: save.id});
  assert.ok(Buffer.concat(chunks.map((c) => Buffer.from(c.data, 'base64'))).equals(bytes));
});

test('an "error" answer ends the save with no further chunk', async (t) => {
  const url = 'data:text/plain;base64,' + Buffer.alloc(70000, 65).toString('base64');
  const app = connect((m) => m.type === 'save' ? {type: 'stream'} : m.type === 'chunk' ? {type: 'error'} : null);
  t.after(() => app.port.close());
  assert.strictEqual(await window.__hzAndroidSave(url, 'a.txt', 'text/plain'), 'error');
  await new Promise((done) => setTimeout(done, 50));
  assert.deepStrictEqual(app.received.map((m) => m.type), ['save', 'chunk']);
});
