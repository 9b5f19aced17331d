/*
 * Checks that GetUrlRequest.main downloads a record's container data from the server named by a
 * system property. The test starts a server stub with one database, account, table and layout, and
 * creates filler records until record 35292 exists. It uploads a PNG into that record's container
 * field through DataClient, then runs main with no arguments and compares the file it writes with
 * the uploaded bytes. The finally block clears the property and deletes the file even when the
 * test fails.
 */
package com.nortetix.fmapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.HostedDatabase.FieldType;

class GetUrlRequestTest {

    @Test
    void mainDownloadsTheContainerOfItsRecordFromTheServerTheSettingNames(@TempDir Path dir) throws Exception {
        // main writes to this fixed path outside the temp dir, so it survives the test unless the
        // finally block deletes it.
        File written = new File("/tmp/container.png");
        // These bytes are uploaded and must come back unchanged, byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2};
        try (FileMakerServerStub fms = new FileMakerServerStub(0)) {
            HostedDatabase db = fms.addDatabase("MS6").addAccount("admin", "admin");
            HostedDatabase.Table table = db.addTable("MS6").field("Name", FieldType.TEXT).field("Container2_external", FieldType.CONTAINER);
            db.addLayout("MS6", "MS6");
            // main reads record 35292
            while (table.create(Map.of("Name", "filler")).recordId() < 35292) {
            }
            // The client logs in with the admin account created above and is closed before main
            // runs.
            try (DataClient client = new DataClient("MS6", "admin", "admin", fms.getUrl())) {
                File photo = Files.write(dir.resolve("photo.png"), png).toFile();
                // parse() makes a failed upload throw here, not later as a confusing mismatch at
                // the final assertion.
                new ContainerUploadRequest("MS6", "35292", "Container2_external", "1", photo).execute(client).parse();
            }

            // main gets no arguments, so this property is the only way the test points it at the
            // stub.
            System.setProperty("com.nortetix.fmapi.server", fms.getUrl());
            GetUrlRequest.main(new String[0]);
            assertArrayEquals(png, Files.readAllBytes(written.toPath()));
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the stub's URL.
            System.clearProperty("com.nortetix.fmapi.server");
            Files.deleteIfExists(written.toPath());
        }
    }
}
