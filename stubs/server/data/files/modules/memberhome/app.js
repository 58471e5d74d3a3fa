document.addEventListener("deviceready", function () {
    cordova.exec(null, null, "Essenza", "ready", [false]);
}, false);
