package com.nortetix.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.servlet.ServletUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHandlerTest {

    @Test
    void writesDatedFileThatLocateLogFileFinds(@TempDir Path dir) throws Exception {
        // An older file of the same handler and the other handler's file must not be picked.
        Files.writeString(dir.resolve("Ctx.2001-01-01.log"), "old");
        FileHandler handler = new FileHandler(dir.toString(), "Ctx.", ".log");
        FileHandler auditHandler = new FileHandler(dir.toString(), "CtxAuditLog.", ".log");
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        root.addHandler(auditHandler);
        try {
            Logger.getLogger(FileHandlerTest.class.getName()).info("hello log file");

            File expected = dir.resolve("Ctx." + LocalDate.now() + ".log").toFile();
            assertEquals(expected, ServletUtil.locateLogFile("Ctx."));
            assertTrue(Files.readString(expected.toPath()).contains("hello log file"));
        } finally {
            root.removeHandler(handler);
            root.removeHandler(auditHandler);
            handler.close();
            auditHandler.close();
        }
    }
}
