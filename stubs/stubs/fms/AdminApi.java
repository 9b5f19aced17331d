/*
 * Routes each Admin API call by path after checking the admin session's bearer token, and keeps
 * settings, machines, schedules, backups and standby state in memory. handle and backups are
 * synchronized; a schedule set RUNNING finishes on the server's executor and takes the same lock
 * to mark itself idle.
 */
package stubs.fms;

import static stubs.fms.FileMakerServerStub.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.fms.FileMakerServerStub.ApiError;
import stubs.fms.FileMakerServerStub.Call;
import stubs.fms.FileMakerServerStub.Session;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): the Admin API,
 * {@code /fmi/admin/api/v2/...}. Login/logout, hosted files and their status (open, close, pause,
 * resume), clients (Data API sessions) and disconnecting them, Data API settings and usage, server
 * metadata, folder settings, licence info, schedules (create, list, run, delete; a FileMaker script
 * schedule runs the file's script, a backup schedule records a backup of the files), root admin
 * credentials, standby and the on/off settings of the other services.
 */
final class AdminApi {
    static final String FOLDER = "filelinux:/opt/FileMaker/FileMaker Server/Data/Databases/";
    private static final String BACKUP_FOLDER = "filelinux:/opt/FileMaker/FileMaker Server/Data/Backups/";
    private static final Map<String, String> SCHEDULE_TYPES = Map.of("backup", "backupType", "filemakerscript", "filemakerScriptType",
            "message", "messageType", "scriptsequence", "scriptSequenceType", "systemscript", "systemScriptType", "verify", "verifyType");

    private final FileMakerServerStub server;
    /** Settings objects by route; a PATCH may change only the keys that a setting already has. */
    private final Map<String, ObjectNode> settings = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> wpeMachines = new LinkedHashMap<>();
    private final Map<Integer, ObjectNode> schedules = new LinkedHashMap<>();
    private final AtomicInteger nextScheduleId = new AtomicInteger(1);
    /** Backups made by backup schedules: folder, time and file names. */
    private final List<ObjectNode> backups = new ArrayList<>();
    private final ObjectNode standby = MAPPER.createObjectNode().put("serverRole", "None").put("primaryHostname", "")
            .put("switchoverState", "NONE").put("switchoverResult", "");

    AdminApi(FileMakerServerStub server) {
        this.server = server;
        setting("fmdapi/config").put("enabled", true);
        setting("fmodata/config").put("enabled", false);
        setting("php/config").put("enabled", false).put("characterEncoding", "UTF-8").put("dataPreValidation", false)
                .put("errorMessageLanguage", "en").put("useFileMakerPhp", true);
        setting("xdbc/config").put("enabled", false);
        setting("webdirect/config").put("enabled", false);
        setting("xml/config").put("enabled", false);
        setting("fmclients/databasevisibility").put("databaseVisibility", false);
        setting("fmclients/httpstunneling").put("enableHTTPSTunneling", false);
        setting("server/config/parallelbackup").put("parallelBackupEnabled", false);
        setting("server/config/progressivebackup").put("incrementalBackupEnabled", false);
        setting("standby/allowedstandby").put("allowedStandby", "");
        wpeMachines.put(1, MAPPER.createObjectNode().put("machineId", 1).put("enabled", true));
    }

    private ObjectNode setting(String route) {
        return settings.computeIfAbsent(route, r -> MAPPER.createObjectNode());
    }

    synchronized boolean isDataApiEnabled() {
        return settings.get("fmdapi/config").path("enabled").asBoolean();
    }

    synchronized JsonNode handle(Call call) {
        List<String> p = call.path;
        if (p.size() < 5 || !p.get(2).equals("api") || !p.get(3).equals("v2")) throw notFound();
        p = p.subList(4, p.size());
        String route = String.join("/", p);
        if (route.equals("user/auth") && call.method.equals("POST")) return login(call);
        if (p.size() == 3 && route.startsWith("user/auth/") && call.method.equals("DELETE")) {
            Session session = server.session(p.get(2));
            if (session == null || !session.isAdmin()) throw invalidToken();
            server.closeSession(p.get(2));
            return MAPPER.createObjectNode();
        }
        Session session = server.session(call.bearerToken());
        if (session == null || !session.isAdmin()) throw invalidToken();

        if (p.get(0).equals("databases")) return databases(call, p);
        if (p.get(0).equals("clients")) return clients(call, p);
        if (p.get(0).equals("schedules")) return schedules(call, p);
        if (p.get(0).equals("standby") && !settings.containsKey(route)) return standby(call, route);
        if (call.method.equals("GET")) {
            switch (route) {
                case "fmdapi/usage": return usage();
                case "server/metadata": return metadata();
                case "license/info": return license();
                case "server/backuppath": return MAPPER.createObjectNode().put("backupPath", BACKUP_FOLDER);
                case "server/additionaldbpath": return MAPPER.createObjectNode().put("additionalDatabaseFolderPath", "");
                case "server/currentfoldersettings": return folderSettings();
                case "wpe/config": return wpe();
                default:
                    if (settings.containsKey(route)) return settings.get(route).deepCopy();
            }
        }
        if (route.equals("server/rootadmin") && call.method.equals("POST")) return rootAdmin(call);
        if (call.method.equals("PATCH") && settings.containsKey(route)) return patch(settings.get(route), call.json());
        if (call.method.equals("PATCH") && p.size() == 3 && route.startsWith("wpe/config/")) {
            ObjectNode machine = wpeMachines.get(integer(p.get(2)));
            if (machine == null) throw notFound();
            return patch(machine, call.json());
        }
        throw notFound();
    }

    private static boolean is(Call call, List<String> p, String method, int pathLength) {
        return call.method.equals(method) && p.size() == pathLength;
    }

    private static ApiError notFound() {
        return new ApiError(404, 1700, "Resource doesn't exist");
    }

    private static ApiError invalidToken() {
        return new ApiError(401, 952, "Invalid token");
    }

    private static ApiError invalidParameter(String what) {
        return new ApiError(400, 1708, "Parameter value is invalid: " + what);
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw notFound();
        }
    }

    private ObjectNode login(Call call) {
        String[] credentials = call.basicCredentials();
        if (credentials == null || !server.checkAdminAccount(credentials[0], credentials[1]))
            throw new ApiError(401, 212, "Invalid user account or password");
        return MAPPER.createObjectNode().put("token", server.openSession(null, credentials[0], call).token);
    }

    /** Changes the keys the body names; a key the setting doesn't have is refused. */
    private static ObjectNode patch(ObjectNode setting, ObjectNode body) {
        body.fieldNames().forEachRemaining(key -> {
            if (!setting.has(key)) throw invalidParameter(key);
        });
        setting.setAll(body);
        return setting.deepCopy();
    }

    //------------------------------------------------ Databases and clients -----------------------------------------

    private ObjectNode databases(Call call, List<String> p) {
        if (is(call, p, "GET", 1)) {
            ObjectNode result = MAPPER.createObjectNode();
            ArrayNode list = result.putArray("databases");
            server.databases().forEach(db -> list.add(databaseJson(db)));
            result.put("totalDBCount", list.size());
            return result;
        }
        if (is(call, p, "PATCH", 1) || is(call, p, "PATCH", 2)) {
            HostedDatabase.Status status = switch (call.json().path("status").asText()) {
                case "OPENED", "RESUMED" -> HostedDatabase.Status.NORMAL;
                case "CLOSED" -> HostedDatabase.Status.CLOSED;
                case "PAUSED" -> HostedDatabase.Status.PAUSED;
                default -> throw invalidParameter("status");
            };
            List<HostedDatabase> targets = new ArrayList<>();
            for (HostedDatabase db : server.databases()) if (p.size() == 1 || db.getId().equals(p.get(1))) targets.add(db);
            if (targets.isEmpty() && p.size() == 2) throw notFound();
            ObjectNode result = MAPPER.createObjectNode();
            ArrayNode list = result.putArray("databases");
            for (HostedDatabase db : targets) {
                // Pausing and resuming leave closed files closed
                if (db.getStatus() == HostedDatabase.Status.CLOSED && status == HostedDatabase.Status.PAUSED) continue;
                if (status == HostedDatabase.Status.NORMAL && db.getStatus() == HostedDatabase.Status.CLOSED
                        && call.json().path("status").asText().equals("RESUMED")) continue;
                db.setStatus(status);
                if (status == HostedDatabase.Status.CLOSED) {
                    // Closing a file disconnects its clients
                    for (Session s : server.dataSessions()) if (s.database == db) server.closeSession(s.token);
                }
                list.add(databaseJson(db));
            }
            return result;
        }
        throw notFound();
    }

    private ObjectNode databaseJson(HostedDatabase db) {
        long clients = server.dataSessions().stream().filter(s -> s.database == db).count();
        // isEncrypted is always false and decryptHint empty here, whatever the file, whereas
        // FileMaker Server reports each file's own encryption.
        ObjectNode json = MAPPER.createObjectNode().put("id", db.getId()).put("filename", db.getFilename()).put("folder", server.getDatabasesFolder())
                .put("status", db.getStatus().name()).put("clients", clients).put("size", db.size()).put("isEncrypted", false)
                .put("decryptHint", "").put("hasSavedDecryptKey", false);
        json.putArray("enabledExtPrivileges").add("fmrest");
        return json;
    }

    /** Data API sessions are the clients. */
    private ObjectNode clients(Call call, List<String> p) {
        if (is(call, p, "GET", 1)) {
            ObjectNode result = MAPPER.createObjectNode();
            ArrayNode list = result.putArray("clients");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            for (Session s : server.dataSessions()) {
                long seconds = Duration.between(s.connectTime, Instant.now()).getSeconds();
                ObjectNode client = list.addObject().put("id", String.valueOf(s.clientId)).put("userName", s.username)
                        .put("computerName", "Data API").put("ipaddress", s.ipAddress).put("macaddress", "").put("operatingSystem", "")
                        .put("appType", "FMDAPI").put("appVersion", FileMakerServerStub.VERSION).put("appLanguage", "English")
                        .put("connectTime", format.format(Date.from(s.connectTime)))
                        .put("connectDuration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                        .put("status", "NORMAL").put("extpriv", "fmrest").put("concurrent", false).put("teamLicensed", false);
                client.putArray("guestFiles").addObject().put("id", s.database.getId()).put("filename", s.database.getFilename())
                        .put("accountName", s.username);
            }
            result.put("totalClientCount", list.size());
            return result;
        }
        if (is(call, p, "DELETE", 2)) {
            for (Session s : server.dataSessions()) {
                if (String.valueOf(s.clientId).equals(p.get(1))) {
                    // the client goes after its grace time; a Data API client has no window to show the message in
                    long graceTime = Long.parseLong(call.query.getOrDefault("graceTime", "0"));
                    if (graceTime == 0) server.closeSession(s.token);
                    else CompletableFuture.runAsync(() -> server.closeSession(s.token), CompletableFuture.delayedExecutor(graceTime, TimeUnit.SECONDS));
                    return MAPPER.createObjectNode();
                }
            }
        }
        throw notFound();
    }

    //------------------------------------------------ Server information --------------------------------------------

    private ObjectNode usage() {
        long kilobytes = server.dataApiBytesOut.get() / 1024;
        return MAPPER.createObjectNode().put("apiCallCount", server.dataApiCalls.get()).put("outBandwidth", kilobytes)
                .put("totalDataAPIOut", kilobytes);
    }

    private ObjectNode metadata() {
        TimeZone zone = TimeZone.getDefault();
        return MAPPER.createObjectNode().put("ServerVersion", FileMakerServerStub.VERSION).put("ServerName", "FileMaker Server stand-in")
                .put("ServerID", server.serverId).put("ServerIPAddress", "127.0.0.1").put("Timezone", zone.getID())
                .put("Offset", zone.getOffset(System.currentTimeMillis()) / 60000);
    }

    private ObjectNode license() {
        // The product version and file count are fixed here, whereas FileMaker Server reports its
        // installed licence.
        ObjectNode data = MAPPER.createObjectNode().put("Product_Name", "Server").put("Product_Version", "19")
                .put("Shared_Files", 125).put("Concurrent_User", 0).put("Publishing_Engine", wpeMachines.size());
        return (ObjectNode) MAPPER.createObjectNode().set("data", data);
    }

    private ObjectNode folderSettings() {
        boolean progressive = settings.get("server/config/progressivebackup").path("incrementalBackupEnabled").asBoolean();
        ObjectNode json = MAPPER.createObjectNode().put("defaultDatabaseFolder", server.getDatabasesFolder()).put("secureDatabaseFolder", server.getDatabasesFolder() + "Secure/")
                .put("backupPath", BACKUP_FOLDER);
        json.putArray("additionalDatabaseFolder").add("disabled").add("");
        json.putArray("additionalRemoteContainerFolder").add("disabled").add("");
        json.putArray("progressiveBackupFolder").add(progressive ? "enabled" : "disabled").add(progressive ? BACKUP_FOLDER + "Progressive/" : "");
        return json;
    }

    /** The WPE settings are the one response that is a list. */
    private ArrayNode wpe() {
        ArrayNode list = MAPPER.createArrayNode();
        wpeMachines.values().forEach(m -> list.add(m.deepCopy()));
        return list;
    }

    private ObjectNode rootAdmin(Call call) {
        ObjectNode body = call.json();
        String current = body.path("currentUsername").asText(), newName = body.path("newUsername").asText();
        if (!server.checkAdminAccount(current, body.path("currentPassword").asText(null)))
            throw new ApiError(401, 212, "Invalid user account or password");
        if (newName.isEmpty() || body.path("newPassword").asText().isEmpty()) throw invalidParameter("newUsername/newPassword");
        server.removeAdminAccount(current);
        server.addAdminAccount(newName, body.path("newPassword").asText());
        ObjectNode result = MAPPER.createObjectNode();
        result.putObject("credentials").put("newUsername", newName);
        return result;
    }

    //------------------------------------------------ Standby -------------------------------------------------------

    private ObjectNode standby(Call call, String route) {
        boolean paired = !standby.path("primaryHostname").asText().isEmpty();
        switch (call.method + " " + route) {
            case "POST standby/add" -> {
                ObjectNode body = call.json();
                if (body.path("primaryHostname").asText().isEmpty()) throw invalidParameter("primaryHostname");
                standby.put("primaryHostname", body.path("primaryHostname").asText()).put("serverRole", "Standby");
                return MAPPER.createObjectNode();
            }
            case "DELETE standby/remove" -> {
                standby.put("primaryHostname", "").put("serverRole", "None");
                return MAPPER.createObjectNode();
            }
            case "GET standby/connectstate" -> {
                return MAPPER.createObjectNode().put("connectState", paired);
            }
            case "GET standby/serverrole" -> {
                return MAPPER.createObjectNode().put("serverRole", standby.path("serverRole").asText());
            }
            case "PATCH standby/serverrole" -> {
                standby.put("serverRole", call.json().path("serverRole").asText("None"));
                return MAPPER.createObjectNode().put("serverRole", standby.path("serverRole").asText());
            }
            case "GET standby/switchover" -> {
                return MAPPER.createObjectNode().put("switchoverState", standby.path("switchoverState").asText())
                        .put("switchoverResult", standby.path("switchoverResult").asText());
            }
            case "PATCH standby/switchover" -> {
                if (!paired) throw invalidParameter("there is no standby server");
                // The roles swap: this server becomes the primary
                standby.put("serverRole", standby.path("serverRole").asText().equals("Standby") ? "Primary" : "Standby")
                        .put("switchoverState", "COMPLETED").put("switchoverResult", "SUCCESS");
                return MAPPER.createObjectNode();
            }
            default -> throw notFound();
        }
    }

    //------------------------------------------------ Schedules -----------------------------------------------------

    private ObjectNode schedules(Call call, List<String> p) {
        if (is(call, p, "GET", 1)) {
            ObjectNode result = MAPPER.createObjectNode();
            ArrayNode list = result.putArray("schedules");
            schedules.values().forEach(s -> list.add(s.deepCopy()));
            return result;
        }
        if (is(call, p, "POST", 2) && SCHEDULE_TYPES.containsKey(p.get(1))) {
            ObjectNode body = call.json();
            if (!(body.get(SCHEDULE_TYPES.get(p.get(1))) instanceof ObjectNode) || body.path("name").asText().isEmpty())
                throw invalidParameter(SCHEDULE_TYPES.get(p.get(1)));
            int id = nextScheduleId.getAndIncrement();
            ObjectNode schedule = body.deepCopy().put("id", id).put("status", "IDLE").put("lastError", 0).put("lastRun", "");
            if (!schedule.has("enabled")) schedule.put("enabled", false);
            schedules.put(id, schedule);
            return scheduleResponse(schedule);
        }
        if (p.size() != 2) throw notFound();
        int id = integer(p.get(1));
        ObjectNode schedule = schedules.get(id);
        if (schedule == null) throw notFound();
        switch (call.method) {
            case "GET":
                return scheduleResponse(schedule);
            case "DELETE":
                schedules.remove(id);
                return MAPPER.createObjectNode();
            case "PATCH":
                ObjectNode body = call.json();
                if (body.path("status").asText().equals("RUNNING")) {
                    if (!schedule.path("status").asText().equals("RUNNING")) {
                        schedule.put("status", "RUNNING");
                        String target = body.path("backupType").path("backupTarget").asText(null);
                        server.executor().execute(() -> run(schedule, target));
                    }
                } else {
                    for (String key : new String[]{"name", "enabled"}) if (body.has(key)) schedule.set(key, body.get(key));
                }
                return scheduleResponse(schedule);
            default:
                throw notFound();
        }
    }

    private static ObjectNode scheduleResponse(ObjectNode schedule) {
        return (ObjectNode) MAPPER.createObjectNode().set("schedule", schedule.deepCopy());
    }

    /** Does what a schedule is for, then marks it idle with its last run and last error. */
    private void run(ObjectNode schedule, String backupTarget) {
        int error;
        try {
            if (schedule.has("filemakerScriptType")) error = runScript(schedule.get("filemakerScriptType"));
            else if (schedule.has("scriptSequenceType")) error = runScript(schedule.get("scriptSequenceType"));
            else if (schedule.has("backupType")) error = backup(schedule, backupTarget);
            else if (schedule.has("verifyType")) error = selectedDatabases(schedule.get("verifyType")).isEmpty() ? 802 : 0;
            else if (schedule.has("systemScriptType")) error = 3; // the stand-in runs no operating system scripts
            else error = 0; // a message schedule: Data API clients have no window to show it in
        } catch (RuntimeException e) {
            error = -1;
        }
        synchronized (this) {
            schedule.put("status", "IDLE").put("lastError", error).put("lastRun", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
    }

    /** Runs a schedule's FileMaker script as its account; returns the FileMaker error code. */
    private int runScript(JsonNode type) {
        String name = fileName(type.path("resource").asText());
        HostedDatabase db = server.getDatabase(name);
        if (db == null || db.getStatus() != HostedDatabase.Status.NORMAL) return 802;
        if (!db.checkAccount(type.path("fmScriptAccount").asText(), type.path("fmScriptPassword").asText(null))) return 212;
        ScriptHandler handler = db.script(type.path("fmScriptName").asText());
        if (handler == null) return 104;
        try {
            handler.run(new ScriptHandler.ScriptContext(db, "", type.path("fmScriptParam").asText(""), new ConcurrentHashMap<>()));
            return 0;
        } catch (ScriptHandler.ScriptError e) {
            return e.getCode();
        }
    }

    /** Records a backup of the selected open files in the target folder, keeping at most maxBackups. */
    private int backup(ObjectNode schedule, String backupTarget) {
        JsonNode type = schedule.get("backupType");
        List<HostedDatabase> selected = selectedDatabases(type);
        String folder = backupTarget != null ? backupTarget : type.path("backupTarget").asText(BACKUP_FOLDER);
        // Only an entry in memory is made and no file is copied, whereas FileMaker Server writes
        // copies of the files to the backup folder.
        ObjectNode backup = MAPPER.createObjectNode().put("schedule", schedule.path("id").asInt()).put("folder", folder)
                .put("time", new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date()));
        ArrayNode files = backup.putArray("files");
        selected.stream().filter(db -> db.getStatus() == HostedDatabase.Status.NORMAL).forEach(db -> files.add(db.getFilename()));
        synchronized (this) {
            backups.add(backup);
            int max = type.path("maxBackups").asInt(0);
            List<ObjectNode> ofSchedule = backups.stream().filter(b -> b.path("schedule").asInt() == schedule.path("id").asInt()).toList();
            if (max > 0 && ofSchedule.size() > max) backups.removeAll(ofSchedule.subList(0, ofSchedule.size() - max));
        }
        return 0;
    }

    /** The files a schedule names by "resource" (a file name, or all files when absent or a folder). */
    private List<HostedDatabase> selectedDatabases(JsonNode type) {
        String resource = type.path("resource").asText("");
        if (resource.isEmpty() || resource.endsWith("/")) return server.databases();
        HostedDatabase db = server.getDatabase(fileName(resource));
        return db == null ? List.of() : List.of(db);
    }

    private static String fileName(String resource) {
        String name = resource.substring(resource.lastIndexOf('/') + 1);
        if (name.startsWith("file:")) name = name.substring(5);
        return name.toLowerCase().endsWith(".fmp12") ? name.substring(0, name.length() - 6) : name;
    }

    /** The backups made so far, oldest first. */
    synchronized List<ObjectNode> backups() {
        return new ArrayList<>(backups);
    }
}
