// The page side of the app's save bridge. The app runs this script in each trusted page, then
// posts "obmevex:native-port" with one message port; blob: and data: downloads are handed to
// window.__hzAndroidSave, which streams their bytes to the app over that port.
(function () {
  if (window.__hzAndroidSave) return;
  var CHUNK_BYTES = 33000; // 44,000 characters once in base64
  var port = null;
  var saves = {};
  var count = 0;

  function send(message) {
    port.postMessage(JSON.stringify(message));
  }

  function base64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    }
    return btoa(text);
  }

  function sendChunk(save, seq) {
    var start = seq * CHUNK_BYTES;
    if (start >= save.bytes.length) {
      send({type: 'finish', id: save.id});
      return;
    }
    save.seq = seq;
    send({type: 'chunk', id: save.id, seq: seq,
      data: base64(save.bytes.subarray(start, start + CHUNK_BYTES))});
  }

  function stream(save) {
    fetch(save.url).then(function (response) {
      if (!response.ok) throw new Error('unreadable');
      return response.arrayBuffer();
    }).then(function (buffer) {
      if (!saves[save.id]) return;
      save.bytes = new Uint8Array(buffer);
      sendChunk(save, 0);
    }).catch(function () {
      if (saves[save.id]) send({type: 'abort', id: save.id});
    });
  }

  function onMessage(event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    var save = saves[message.id];
    if (!save) return;
    if (message.type === 'stream') {
      stream(save);
    } else if (message.type === 'ack') {
      if (save.bytes && message.seq === save.seq) sendChunk(save, save.seq + 1);
    } else if (message.type === 'saved' || message.type === 'error' || message.type === 'cancel') {
      delete saves[message.id];
      save.settle(message.type);
    }
  }

  window.addEventListener('message', function (event) {
    if (event.data !== 'obmevex:native-port' || !event.ports || event.ports.length !== 1) return;
    port = event.ports[0];
    port.onmessage = onMessage;
  });

  window.__hzAndroidSave = function (url, name, mime) {
    return new Promise(function (settle) {
      if (!port) {
        settle('error');
        return;
      }
      var id = 'save-' + Date.now().toString(36) + '-' + (++count);
      saves[id] = {id: id, url: url, seq: -1, bytes: null, settle: settle};
      // The app reads no more than a data: URL's header; the bytes follow as chunks.
      var sent = url.indexOf('data:') === 0 ? url.slice(0, url.indexOf(',') + 1) : url;
      send({type: 'save', id: id, url: sent, name: name, mime: mime});
    });
  };
})();
