/*
 * Exercises AdminClient against FileMakerServerStub: closing and opening databases, listing and
 * disconnecting clients, Data API settings, running schedules, schedule date formats, server
 * settings and a wrong password. Each test gets a fresh stub with one database, Contacts, holding
 * a Person table, a People layout and a Nightly script, plus an admin account and a web account.
 * Requests are built, sent with execute(admin) and read with parse(); for slow operations the test
 * waits on the parsed result with get and a 10 second limit before checking. Effects are checked
 * through DataClient logins or by reading the stub's tables directly.
 */
package com.nortetix.fmapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.HostedDatabase.FieldType;

class AdminClientTest {
    private FileMakerServerStub fms;
    private AdminClient admin;
    private HostedDatabase db;

    @BeforeEach
    void start() throws Exception {
        // The stub is given port 0 and every client takes the address from getUrl instead of a
        // fixed one.
        fms = new FileMakerServerStub(0).addAdminAccount("admin", "adminpw");
        db = fms.addDatabase("Contacts").addAccount("web", "secret");
        db.addTable("Person").field("Name", FieldType.TEXT);
        db.addLayout("People", "Person");
        // The script writes its parameter into a new Person record, which the schedule test reads
        // to see that a run passed its parameter through.
        db.addScript("Nightly", ctx -> {
            ctx.database().getTable("Person").create(Map.of("Name", ctx.parameter()));
            return null;
        });
        admin = new AdminClient("admin", "adminpw", fms.getUrl());
    }

    @AfterEach
    void stop() {
        // The client is closed before the server it talks to.
        admin.close();
        fms.close();
    }

    @Test
    void databasesAreClosedAndOpened() throws Exception {
        // Takes the first listed database, which is Contacts since the setup adds only that one.
        Database contacts = new ListDatabasesRequest().execute(admin).parse().iterator().next();
        assertEquals("Contacts", contacts.getDatabaseName());
        assertEquals(Database.Status.NORMAL, contacts.getStatus());

        new ChangeDatabaseStatusRequest(contacts.getId(), ChangeDatabaseStatusRequest.Status.CLOSED, "Maintenance", false)
                .execute(admin).parse().get(10, TimeUnit.SECONDS);
        assertEquals(Database.Status.CLOSED, new ListDatabasesRequest().execute(admin).parse().iterator().next().getStatus());
        try (DataClient client = new DataClient("Contacts", "web", "secret", fms.getUrl())) {
            // Once closed, the database looks missing to a Data API login.
            assertThrows(DatabaseMissingException.class, client::login);
        }

        new ChangeAllDatabasesStatusRequest(ChangeDatabaseStatusRequest.Status.OPENED, false).execute(admin).parse().get(10, TimeUnit.SECONDS);
        try (DataClient client = new DataClient("Contacts", "web", "secret", fms.getUrl())) {
            // Login returning without an exception is the check that the reopen worked.
            client.login();
        }
    }

    @Test
    void clientsAreListedAndDisconnected() throws Exception {
        try (DataClient client = new DataClient("Contacts", "web", "secret", fms.getUrl())) {
            client.login();
            List<DatabaseClient> clients = new GetDatabaseClientsRequest().execute(admin).parse().getDatabaseClients();
            assertEquals("web", clients.get(0).getUserName());

            ExecuteResult<Void> disconnect = new DisconnectClientRequest(clients.get(0).getId(), "Closing for maintenance", 1).execute(admin);
            // the client stays for its grace time
            assertEquals(1, new GetDatabaseClientsRequest().execute(admin).parse().getDatabaseClients().size());
            // Waits up to 10 seconds on the disconnect, after which the client list must be empty.
            new DisconnectClients(List.of(disconnect)).parse(admin).get(10, TimeUnit.SECONDS);
            assertEquals(List.of(), new GetDatabaseClientsRequest().execute(admin).parse().getDatabaseClients());
        }
    }

    @Test
    void dataApiSettingsAreReadAndChanged() throws Exception {
        assertTrue(new GetDataAPISettingsRequest().execute(admin).parse().enabled);
        new ConfigureDataAPIRequest(false).execute(admin).parse();
        assertFalse(new GetDataAPISettingsRequest().execute(admin).parse().enabled);
        try (DataClient client = new DataClient("Contacts", "web", "secret", fms.getUrl())) {
            // The same client logs in once the API is enabled again, so the refusal came from the
            // setting alone.
            assertThrows(APIDisabledException.class, client::login);
            new ConfigureDataAPIRequest(true).execute(admin).parse();
            client.login();
        }
    }

    @Test
    void schedulesRunAndReportTheirErrors() throws Exception {
        Schedule nightly = new CreateScheduleRequest(new Schedule.Builder("Nightly import",
                new FileMakerScriptType("Contacts", "Nightly", "from schedule", "web", "secret", null, null),
                new OnceType(new Date())).withEnabled(true).build()).execute(admin).parse();
        // Waits for the run to finish before reading the Person table.
        new RunScheduleRequest(nightly.getId(), null).execute(admin).parse().get(10, TimeUnit.SECONDS);
        assertEquals("from schedule", db.getTable("Person").records().get(0).values().get("Name"));
        Schedule afterRun = new GetScheduleRequest(nightly.getId()).execute(admin).parse();
        assertNotNull(afterRun.getLastRun());
        assertNotNull(afterRun.getOnceType().getStartTimeStamp());

        // Same script with a wrong password; the failure comes back from get as the cause of an
        // ExecutionException, carrying the FileMaker error code.
        Schedule wrongAccount = new CreateScheduleRequest(new Schedule.Builder("Wrong account",
                new FileMakerScriptType("Contacts", "Nightly", null, "web", "guess", null, null), null).build()).execute(admin).parse();
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> new RunScheduleRequest(wrongAccount.getId(), null).execute(admin).parse().get(10, TimeUnit.SECONDS));
        assertEquals(212, assertInstanceOf(DataAPIException.class, failed.getCause()).getFilemakerErrorCode());
        // An unknown schedule id fails as MissingResourceException without any wait.
        assertThrows(MissingResourceException.class, () -> new RunScheduleRequest(99, null).execute(admin).parse());

        Schedule backup = new CreateScheduleRequest(new Schedule.Builder("Backup",
                new BackupScheduleType(ResourceType.ALL_DB, "filelinux:/backups/", 2, null, null, false, null), null).build()).execute(admin).parse();
        // Runs the backup to a different destination than the one stored, then checks that no
        // backup is still running after the wait.
        new RunScheduleRequest(backup.getId(), "filelinux:/elsewhere/").execute(admin).parse().get(10, TimeUnit.SECONDS);
        assertFalse(admin.isBackupProcessRunning());
    }

    @Test
    void scheduleDatesUseTheAdminApiFormats() throws Exception {
        // The start timestamp uses yyyy-MM-dd HH:mm:ss and the end date yyyy-MM-dd; the expected
        // values are parsed by SimpleDateFormat in the JVM's default time zone, so the checks pass
        // only if the mapper reads the strings in that zone too.
        WeeklyType weekly = ApiRequest.objectMapper.readValue(
                "{\"daysOfTheWeek\": [\"MON\"], \"startTimeStamp\": \"2024-05-01 13:45:00\", \"endDate\": \"2024-06-30\"}", WeeklyType.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 13:45:00"), weekly.getStartTimeStamp());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-30"), weekly.getEndDate());
        // Writing the object back must give the same text that was read.
        assertEquals("2024-05-01 13:45:00", ApiRequest.objectMapper.valueToTree(weekly).get("startTimeStamp").asText());
    }

    @Test
    void serverInfoAndOtherSettings() throws Exception {
        assertTrue(admin.getMetadata().isVersionAtLeast(19));
        // The version in the client's metadata must match the one the status request reports.
        assertEquals(admin.getMetadata().getServerVersion(), new ServerStatusRequest().execute(admin).parse().getServerVersion());
        assertTrue(new ConfigureXDBCRequest(true).execute(admin).parse().isEnabled());
        assertTrue(new GetXDBCRequest().execute(admin).parse().isEnabled());
        assertTrue(new UpdateWebDRequest(true).execute(admin).parse().isEnabled());
        assertEquals(1, new GetWPESettingsRequest().execute(admin).parse().get(0).getMachineId());
        assertTrue(new GetBackupLocationRequest().execute(admin).parse().endsWith("/Backups/"));
        new AddStandbyServerRequest("primary.example", "admin", "pw", false).execute(admin).parse();
        assertTrue(new GetStandbyConnectStateRequest().execute(admin).parse());
    }

    @Test
    void wrongPasswordGivesInvalidCredentials() {
        try (AdminClient wrong = new AdminClient("admin", "guess", fms.getUrl())) {
            // The wrong password fails already at execute, before any parse.
            assertThrows(InvalidCredentialsException.class, () -> new ListDatabasesRequest().execute(wrong));
        }
    }
}
