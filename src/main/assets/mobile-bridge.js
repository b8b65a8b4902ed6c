// The page's side of the app bridge: window.topideaMobile posts each action's JSON to the
// SelvobexAndroid object that the app registers, and hands detailMembership replies back.
(function () {
  var bridge = window.SelvobexAndroid;
  if (!bridge || window.topideaMobile) return;
  var waiting = {};
  var next = 0;
  function send(message) {
    bridge.postMessage(JSON.stringify(message));
  }
  bridge.onmessage = function (event) {
    var reply = JSON.parse(event.data);
    var done = waiting[reply.id];
    if (reply.action === 'detailMembership' && done) {
      delete waiting[reply.id];
      done(reply);
    }
  };
  window.topideaMobile = {
    // send({action: 'openLogin'}), send({action: 'download', url: ..., fileName: ...}), ...
    send: send,
    detailMembership: function (websiteToken, userId) {
      var id = 'm' + (++next);
      return new Promise(function (resolve) {
        waiting[id] = resolve;
        send({ action: 'detailMembership', id: id, websiteToken: websiteToken, userId: userId });
      });
    },
    saveFile: function (blob, fileName, mimeType) {
      return blob.arrayBuffer().then(function (buffer) {
        var bytes = new Uint8Array(buffer);
        var text = '';
        for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
        send({ action: 'saveBase64', fileName: fileName, mimeType: mimeType, value: btoa(text) });
      });
    }
  };
})();
