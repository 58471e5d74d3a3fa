document.addEventListener("deviceready", function () {
    cordova.exec(null, null, "Essenza", "ready", [false]);
    document.getElementById("signin").addEventListener("click", function () {
        cordova.exec(function () {
            cordova.exec(null, null, "Essenza", "exit", ["", "", false]);
        }, null, "Essenza", "addRole", ["Member"]);
    });
}, false);
