/*
 * Tests DataClient, the Data API side, against FileMakerServerStub. Each test gets a fresh stub
 * hosting Contacts, whose Person table has text, number, container and global fields, a People
 * layout on that table, and two scripts: one returns a greeting and the other throws error 3.
 * Requests follow the same build, execute and parse pattern, and most tests send them without
 * calling login first. Records are addressed through the layout name, and a fresh stub's first
 * record is fetched as id 1.
 */
package com.nortetix.fmapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.io.InputStreamInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.HostedDatabase.FieldType;
import stubs.fms.ScriptHandler;

class DataClientTest {
    private FileMakerServerStub fms;
    private DataClient client;

    @BeforeEach
    void start() throws Exception {
        fms = new FileMakerServerStub(0);
        HostedDatabase db = fms.addDatabase("Contacts").addAccount("web", "secret");
        db.addTable("Person").field("Name", FieldType.TEXT).field("Age", FieldType.NUMBER)
                .field("Photo", FieldType.CONTAINER).globalField("gUser", FieldType.TEXT);
        db.addLayout("People", "Person");
        db.addScript("Greet", ctx -> "Hello " + ctx.parameter());
        db.addScript("Fail", ctx -> { throw new ScriptHandler.ScriptError(3, "unavailable"); });
        client = new DataClient("Contacts", "web", "secret", fms.getUrl());
    }

    @AfterEach
    void stop() {
        client.close();
        fms.close();
    }

    @Test
    void recordsAreCreatedFoundEditedAndDeleted() throws Exception {
        assertEquals(ProductInfo.FmsVersion.FMS19, new ProductInfoRequest().execute(client).parse().getVersionMajor());
        assertEquals(List.of("Contacts"), new GetDatabaseNamesRequest().execute(client).parse());
        assertEquals("People", new GetLayoutNamesRequest().execute(client).parse().get(0).getName());

        new CreateRecordRequest("People", new RecordData().put("Name", "Ada Lovelace").put("Age", 36)).execute(client).parse();
        new CreateRecordRequest("People", new RecordData().put("Name", "Alan Turing").put("Age", 41)).execute(client).parse();
        // The lower-case criterion "turing" must still find the second record, and its age is read
        // back as a number with getInteger.
        QueryData alan = new FindRequest("People", new QueryTerm("Name", "turing")).execute(client).parse().getRecords().get(0);
        assertEquals(41, alan.getFieldData().getInteger("Age"));

        new EditRecordRequest("People", alan.getRecordId(), new RecordData().put("Age", 42)).execute(client).parse();
        GetRecordsResult edited = new GetRecordRequest("People", alan.getRecordId()).execute(client).parse();
        // After one edit the age reads back as the string "42" and the record's modification id is
        // 1.
        assertEquals("42", edited.getRecords().get(0).getFieldData().get("Age"));
        assertEquals(1, edited.getRecords().get(0).getModId());

        new DeleteRecordRequest("People", alan.getRecordId()).execute(client).parse();
        // Only one record remains after the delete, so the found count is 1 whatever the sort
        // order.
        GetRecordsResult rest = new GetRecordsRequest("People").sort(new SortOrder("Age", Order.DECENDING)).execute(client).parse();
        assertEquals(1, rest.getFoundCount());
        assertEquals("Ada Lovelace", rest.getRecords().get(0).getFieldData().get("Name"));
    }

    @Test
    void aNumberBeyondTheIntRangeIsStoredWhole() throws Exception {
        // 4294967297 is 2^32 + 1, beyond both the int and the unsigned 32-bit range, so it must
        // come back as the same digits, neither wrapped nor rounded.
        new CreateRecordRequest("People", new RecordData().put("Name", "Ada").put("Age", new BigInteger("4294967297"))).execute(client).parse();
        assertEquals("4294967297", new GetRecordRequest("People", 1).execute(client).parse().getRecords().get(0).getFieldData().get("Age"));
    }

    @Test
    void aFindWithoutMatchesGivesNoRecords() throws Exception {
        new CreateRecordRequest("People", new RecordData().put("Name", "Ada")).execute(client).parse();
        assertEquals(List.of(), new FindRequest("People", new QueryTerm("Name", "Grace")).execute(client).parse().getRecords());
        // an omit request takes records out of the found set
        FindRequest findAllButAda = new FindRequest("People", new QueryTerm("Name", "*")).or(new QueryTerm("Name", "Ada", true));
        assertEquals(0, findAllButAda.execute(client).parse().getRecords().size());
    }

    @Test
    void scriptsRunByNameAndAroundRequests() throws Exception {
        assertEquals(List.of("Greet", "Fail"), new GetScriptsRequest().execute(client).parse());
        // The parameter "Ada & Co", with its ampersand and spaces, must reach the script whole and
        // come back inside the greeting.
        ScriptResult result = new ExecuteScriptRequest("People", new ScriptCall("Greet", "Ada & Co")).execute(client).parse();
        assertEquals("Hello Ada & Co", result.getScriptResult().orElseThrow());

        GetRecordsResult withScript = new GetRecordsRequest("People").preRequest(new ScriptCall("Greet", "you")).execute(client).parse();
        assertEquals("Hello you", withScript.getScriptResult_prerequest().orElseThrow());
        // the script's error comes back as a string, and fails the request
        DataAPIException failedBefore = assertThrows(DataAPIException.class,
                () -> new GetRecordsRequest("People").preRequest(new ScriptCall("Fail")).execute(client).parse());
        // Code 3 is the one the Fail script throws, passed back through the request's error.
        assertEquals(3, failedBefore.getFilemakerErrorCode());
        // a good pre-request script does not hide a failing after-action script
        DataAPIException failedAfter = assertThrows(DataAPIException.class, () -> new GetRecordsRequest("People")
                .preRequest(new ScriptCall("Greet", "you")).afterAction(new ScriptCall("Fail")).execute(client).parse());
        assertEquals(3, failedAfter.getFilemakerErrorCode());

        DataAPIException failure = assertThrows(DataAPIException.class,
                () -> new ExecuteScriptRequest("People", new ScriptCall("Fail")).execute(client).parse());
        assertEquals(3, failure.getFilemakerErrorCode());
    }

    @Test
    void containersAreUploadedAndDownloaded(@TempDir Path dir) throws Exception {
        new CreateRecordRequest("People", new RecordData().put("Name", "Ada")).execute(client).parse();
        File photo = Files.write(dir.resolve("ada.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff}).toFile();
        // The file goes into the Photo field of record 1, whose field data then holds a URL that
        // ContainerDownloadRequest fetches. The download must report image/png and return exactly
        // the bytes written.
        new ContainerUploadRequest("People", "1", "Photo", "1", photo).execute(client).parse();

        String url = new GetRecordRequest("People", 1).execute(client).parse().getRecords().get(0).getFieldData().get("Photo");
        // try-with-resources closes the downloaded stream even when an assertion fails.
        try (InputStreamInfo download = new ContainerDownloadRequest(url).execute(client).parse()) {
            assertEquals("image/png", download.getContentType());
            assertArrayEquals(Files.readAllBytes(photo.toPath()), download.getStream().readAllBytes());
        }
    }

    @Test
    void globalsAreSetForTheSession() throws Exception {
        new CreateRecordRequest("People", new RecordData().put("Name", "Ada")).execute(client).parse();
        // The global is set from raw JSON using its table-qualified name Person::gUser, while the
        // record's field data returns it under the plain name gUser.
        new SetGlobalFieldRequest(new RecordData("{\"globalFields\": {\"Person::gUser\": \"ada\"}}")).execute(client).parse();
        assertEquals("ada", new GetRecordRequest("People", 1).execute(client).parse().getRecords().get(0).getFieldData().get("gUser"));
    }

    @Test
    void wrongPasswordMissingLayoutAndLostSession() throws Exception {
        try (DataClient wrong = new DataClient("Contacts", "web", "guess", fms.getUrl())) {
            assertThrows(InvalidCredentialsException.class, wrong::login);
        }
        assertThrows(LayoutMissingException.class, () -> new GetRecordsRequest("Nobody").execute(client).parse());

        // A session that the server no longer knows (code 952) is replaced by logging in again
        client.login();
        client.setAuthToken("expired");
        // With a token the stub does not know, the request still completes, and the found count is
        // 0 because this test created no records.
        assertEquals(0, new GetRecordsRequest("People").execute(client).parse().getFoundCount());
    }
}
