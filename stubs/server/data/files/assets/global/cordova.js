// Placeholder for cordova.js; the app supplies the real bridge.
