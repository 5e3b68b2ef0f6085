// Shared script of the app's own pages (main.html, video_chat.html).
// "Android" is the bridge MainActivity registers (its WebAppInterface). The functions under
// "Called by MainActivity" are the ones it evaluates into whichever page is loaded, so each
// one does nothing where its part of the page is missing.

var prefs = {};

// The one piece of jQuery deleteDocument evaluates: $('#id').remove();
function $(selector) {
    var found = document.querySelectorAll(selector);
    return { remove: function () { found.forEach(function (e) { e.remove(); }); } };
}

function byId(id) {
    return document.getElementById(id);
}

function parse(text) {
    try { return JSON.parse(text); } catch (e) { return {}; }
}

function item(label, buttons) {
    var li = document.createElement('li');
    li.appendChild(document.createTextNode(label + ' '));
    Object.keys(buttons).forEach(function (name) {
        var b = document.createElement('button');
        b.textContent = name;
        b.onclick = buttons[name];
        li.appendChild(b);
    });
    return li;
}

function member() {
    return { first_name: prefs.first_name, last_name: prefs.last_name, email: prefs.email };
}

// Reads the saved member and company settings and shows the version line
// (each tap is one changeModeRequest; the app opens the server mode dialog on the third).
function loadPreferences() {
    prefs = parse(Android.getPreferences());
    updateCompanySettings(parse(prefs.company_settings));
    var version = byId('version');
    version.textContent = 'Version ' + prefs.app_version + ' (' + Android.getServerMode() + ')';
    version.onclick = function () { Android.changeModeRequest(); };
}

// --- Called by MainActivity ---

// displaySystemMessage('text', 3, false): only the text is used; a reload clears it.
function displaySystemMessage(message) {
    var box = byId('message');
    if (box) box.textContent = message;
}

function goToLoggedInPage() {
    window.location = 'video_chat.html';
}

function clearPreferencesCallBack() {
    window.location = 'main.html';
}

function webSocketsAvailable() {
    var status = byId('connection');
    if (status) status.textContent = '';
}

function webSocketsUnavailable() {
    var status = byId('connection');
    if (status) status.textContent = 'Not connected to the service.';
}

// settings: the object getAllCompanySettings builds, or nothing when it failed.
function updateCompanySettings(settings) {
    var sso = byId('sso');
    if (sso) sso.hidden = !(settings && settings.service_provider_sso_enabled);
}

// The team list itself comes with sortGroupsToDisplay from the same broadcast.
function groupsUpdated() {
}

// groups: {team name: JSON text of that team (person_group_id, count, ...)}
function sortGroupsToDisplay(groups) {
    var list = byId('teams');
    if (!list) return;
    list.innerHTML = '';
    Object.keys(groups || {}).sort().forEach(function (name) {
        var team = parse(groups[name]);
        var label = name + (team.count !== undefined ? ' (' + team.count + ' available)' : '');
        list.appendChild(item(label, { 'Call': function () {
            var call = member();
            call.to_group = name;
            call.to_group_name = name;
            Android.showVideoPage(JSON.stringify(call));
        }}));
    });
}

// tasks: the task array the web service sent (each with person_flow_id and note_id).
function updateOfflineFlowTasks(tasks) {
    var list = byId('tasks');
    if (!list) return;
    list.innerHTML = '';
    (tasks || []).forEach(function (task) {
        list.appendChild(item(task.name || 'Task ' + task.person_flow_id, { 'Start': function () {
            Android.showOfflineVideoPage(JSON.stringify(task));
        }}));
    });
}

// documents: [{date, url, display_name}, ...]
function displaySavedDocuments(documents) {
    var list = byId('documents');
    if (!list) return;
    list.innerHTML = '';
    documents.forEach(function (doc, i) {
        var row = item(doc.display_name + ' ' + doc.date, {
            'Open': function () { Android.showDocument(JSON.stringify({ url: doc.url })); },
            'Delete': function () { Android.deleteDocument(JSON.stringify({ url: doc.url, id: row.id })); }
        });
        row.id = 'document' + i;
        list.appendChild(row);
    });
}
