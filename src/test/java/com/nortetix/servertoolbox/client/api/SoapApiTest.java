/*
 * Checks the SOAP client against a running ServerToolboxStandIn: a database added there lists as
 * CLOSED, hosting it makes it NORMAL, and a wrong password is refused with a login fault that
 * names the user.
 */
package com.nortetix.servertoolbox.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.infrastructure.Platform;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.soap.ServerToolboxStandIn;

class SoapApiTest {

    @Test
    void listsHostsAndRefusesABadPassword() throws Exception {
        try (ServerToolboxStandIn toolbox = new ServerToolboxStandIn(0, "admin", "pw")) {
            String file = "filelinux:/opt/FileMaker/FileMaker Server/Data/Databases/Contacts.fmp12";
            toolbox.addDatabase(file, 4096, null);
            // The port is built from the WSDL served at the toolbox's own address, so every call
            // below travels over SOAP to it.
            SoapApi api = new SoapApiService(new URL(toolbox.getAddress() + "?wsdl")).getSoapApiPort();

            Database db = api.getAllDatabases("admin", "pw").get(0);
            assertEquals("CLOSED", db.getStatus());
            // The stored file keeps its filelinux: prefix, while getFile with Platform.linux
            // returns only the path after it, as asserted here.
            assertEquals("/opt/FileMaker/FileMaker Server/Data/Databases/Contacts.fmp12", db.getFile(Platform.linux));

            api.hostDatabase("admin", "pw", db.getFile(), "");
            List<Database> after = api.getAllDatabases("admin", "pw");
            assertEquals("NORMAL", after.get(0).getStatus());

            // The password check happens before anything is hosted, and the thrown exception
            // carries the message in its fault info.
            LoginFailedException_Exception e = assertThrows(LoginFailedException_Exception.class,
                    () -> api.hostDatabase("admin", "wrong", file, ""));
            assertEquals("Login failed for admin", e.getFaultInfo().getMessage());
        }
    }
}
