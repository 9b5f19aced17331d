/*
 * Checks the XML that FileMakerXmlSchemaGenerator makes from table configurations, by parsing it
 * with the JDK's DOM and XPath rather than comparing text. Each test builds a TableConfig by hand
 * from ColumnInfo values and generates the schema with a null second argument. It then queries the
 * resulting fmxmlsnippet document for its BaseTable and fields.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.SyncDirection;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FileMakerXmlSchemaGeneratorTest {

    /** One table configuration becomes a BaseTable with its fields in key, timestamp, data order. */
    @Test
    void tableConfigurationBecomesSnippet() throws Exception {
        // id is a VARCHAR key, and its field is checked below for a Get(UUID) auto-enter
        // calculation.
        ColumnInfo id = new ColumnInfo("id", Types.VARCHAR, false);
        ColumnInfo modified = new ColumnInfo("modified", Types.TIMESTAMP, false);
        ColumnInfo price = new ColumnInfo("price", Types.DECIMAL, true);
        // price is made not nullable, and its field is expected to carry a StrictValidation of
        // False.
        price.setNullable(false);
        // id is both the primary key and one of the listed columns, yet the snippet must hold
        // three fields (id, modified, price), not four.
        TableConfig items = new TableConfig("items", "Items", id, null, modified, null, List.of(id, price),
                List.of(), true, SyncDirection.readWrite, ConflictStrategy.LastModifiedWins, false, false);

        String xml = new FileMakerXmlSchemaGenerator().generateSchema(List.of(items), null);
        // The output must have no FieldCatalog element.
        assertFalse(xml.contains("FieldCatalog"));

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        assertEquals("Items", xpath.evaluate("/fmxmlsnippet/BaseTable/@name", doc));
        NodeList fields = (NodeList) xpath.evaluate("//Field/@name", doc, XPathConstants.NODESET);
        assertEquals(3, fields.getLength());
        // Fields follow key, timestamp and data order, so modified is second (index 1) and price
        // gets field id 3.
        assertEquals("modified", fields.item(1).getNodeValue());
        assertEquals("Get(UUID)", xpath.evaluate("//Field[@name='id']/AutoEnter/Calculation", doc));
        assertEquals("3", xpath.evaluate("//Field[@name='price']/@id", doc));
        assertEquals("False", xpath.evaluate("//Field[@name='price']/Validation/StrictValidation/@value", doc));
    }

    /** A table whose creation timestamp is also its modification timestamp is still written, that column once. */
    @Test
    void sharedTimestampColumnKeepsTable() throws Exception {
        ColumnInfo id = new ColumnInfo("id", Types.VARCHAR, false);
        ColumnInfo stamp = new ColumnInfo("stamp", Types.TIMESTAMP, false);
        ColumnInfo price = new ColumnInfo("price", Types.DECIMAL, true);
        // stamp is passed as both the modification and the creation timestamp. The count stays 3
        // (id, stamp, price), so the shared column is written only once.
        TableConfig items = new TableConfig("items", "Items", id, null, stamp, stamp, List.of(id, price),
                List.of(), true, SyncDirection.readWrite, ConflictStrategy.LastModifiedWins, false, false);

        String xml = new FileMakerXmlSchemaGenerator().generateSchema(List.of(items), null);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        assertEquals("Items", xpath.evaluate("/fmxmlsnippet/BaseTable/@name", doc));
        assertEquals("3", xpath.evaluate("count(//Field)", doc));
    }
}
