document.addEventListener("deviceready", function () {
    cordova.exec(null, null, "Essenza", "ready", [false]);
    document.getElementById("signin").addEventListener("click", function () {
        cordova.exec(null, null, "Essenza", "addRole", ["Member"]);
        cordova.exec(null, null, "Essenza", "exit", ["", "", false]);
    });
}, false);
