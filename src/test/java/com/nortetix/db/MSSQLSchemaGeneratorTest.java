/*
 * Checks that createDatabaseSql wraps the name in square brackets and doubles each closing bracket
 * inside it, so spaces and bracket characters stay part of one identifier.
 */
package com.nortetix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MSSQLSchemaGeneratorTest {

    @Test
    void createDatabaseSqlKeepsTheWholeNameOneBracketedIdentifier() {
        MSSQLSchemaGenerator generator = new MSSQLSchemaGenerator();
        assertEquals("CREATE DATABASE [Sales 2024]", generator.createDatabaseSql("Sales 2024"));
        assertEquals("CREATE DATABASE [x]]; DROP DATABASE [master]]; --]", generator.createDatabaseSql("x]; DROP DATABASE [master]; --"));
    }
}
