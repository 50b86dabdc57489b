// Page side of the JS bridge: LightJSBridge.call("service.action", args, callback) goes to the native
// hsbridge.exec(service, action, callbackId, JSON args); the answer comes back through
// LightJSBridge._callback(callbackId, error, result, keep) and reaches callback(error, result).
(function () {
    if (window.LightJSBridge && window.LightJSBridge._callback) {
        return;
    }
    var callbacks = {}, seq = 0;
    window.LightJSBridge = {
        call: function (api, args, callback) {
            var dot = api.indexOf("."), id = "cb" + (++seq);
            if (callback) {
                callbacks[id] = callback;
            }
            window.hsbridge.exec(api.substring(0, dot), api.substring(dot + 1), id, JSON.stringify(args || {}));
            return id;
        },
        _callback: function (id, error, result, keep) {
            var callback = callbacks[id];
            if (!keep) {
                delete callbacks[id];
            }
            if (callback) {
                callback(error, result);
            }
        }
    };
    var event = document.createEvent("Events");
    event.initEvent("deviceready", false, false);
    document.dispatchEvent(event);
})();
