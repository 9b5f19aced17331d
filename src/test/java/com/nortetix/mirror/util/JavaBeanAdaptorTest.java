/*
 * Checks JavaBeanAdaptor, which maps a bean's properties to a table's data columns. The key and
 * the timestamps are read through their own getters. createArrayFromObject gives the data values
 * in column order. populateObjectFromArray writes them back and returns the columns it could not
 * write instead of throwing.
 */
package com.nortetix.mirror.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.sync.DidNotWriteFieldsException;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class JavaBeanAdaptorTest {

    /**
     * The properties mix primitives, which cannot hold null, with a boxed Integer and object types
     * that can.
     */
    public static class Person {
        private long id;
        private Timestamp modified;
        private Timestamp created;
        private String name;
        private int age;
        private Integer score;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public Timestamp getModified() { return modified; }
        public void setModified(Timestamp modified) { this.modified = modified; }
        public Timestamp getCreated() { return created; }
        public void setCreated(Timestamp created) { this.created = created; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public Integer getScore() { return score; }
        public void setScore(Integer score) { this.score = score; }
    }

    @Test
    void mapsBeanPropertiesToDataColumnsAndBack() {
        // id, modified and created name the key, modification and creation properties, so they are
        // left out of the data columns.
        JavaBeanAdaptor adaptor = new JavaBeanAdaptor("people", Person.class, "id", "modified", "created", null, List.of(), 255, false, false, false);
        // Key and stamps are not data here; getClass() is no column; the rest in property-name order
        List<ColumnInfo> columns = adaptor.getTableInfo().getColumns(false);
        assertEquals(List.of("age", "name", "score"), columns.stream().map(ColumnInfo::getName).toList());
        // The primitive int age cannot be null.
        assertFalse(columns.get(0).isNullable());
        // The boxed Integer score can be null.
        assertTrue(columns.get(2).isNullable());

        Person ada = new Person();
        ada.setId(7);
        ada.setModified(new Timestamp(1_700_000_000_000L));
        ada.setCreated(new Timestamp(1_600_000_000_000L));
        ada.setName("Ada");
        ada.setAge(36);
        // The int 36 comes back widened to the Long 36L. The unset score is null.
        assertArrayEquals(new Object[]{36L, "Ada", null}, adaptor.createArrayFromObject(ada));
        assertEquals(7L, adaptor.getNodeId(ada));
        // Both timestamps are returned as milliseconds, taken from the Timestamp values.
        assertEquals(1_700_000_000_000L, adaptor.getModificationTimestamp(ada));
        assertEquals(1_600_000_000_000L, adaptor.getCreationTimestamp(ada));
        assertEquals(null, adaptor.getWritebackValue(ada));

        // A null for a primitive property is skipped; a value that does not convert is reported, not thrown
        ada.setScore(5);
        // Columns are in the order age, name, score. The null for age is skipped, so age stays 36,
        // while score is boxed and so takes the null over its 5. Nothing failed, so the list is
        // empty.
        assertEquals(List.of(), adaptor.populateObjectFromArray(ada, new Object[]{null, "Bob", null}, "spoke"));
        assertEquals(36, ada.getAge());
        assertEquals("Bob", ada.getName());
        assertEquals(null, ada.getScore());
        // "old" cannot become an int, so age is reported and left as it was. The text "12"
        // converts to the Integer 12, and the writes after the failed column still happen.
        List<DidNotWriteFieldsException> failed = adaptor.populateObjectFromArray(ada, new Object[]{"old", "Cy", "12"}, "spoke");
        assertEquals(List.of("age"), failed.stream().map(DidNotWriteFieldsException::getColumnName).toList());
        assertEquals("Cy", ada.getName());
        assertEquals(12, ada.getScore());

        // A key property the bean does not have makes the constructor throw.
        assertThrows(IllegalArgumentException.class,
                () -> new JavaBeanAdaptor("people", Person.class, "uuid", "modified", null, null, List.of(), 255, false, false, false));
    }

    public static class Tag {
        private UUID id;

        public UUID getId() { return id; }
        public void setId(UUID id) { this.id = id; }
    }

    /** A key of a type that is not a data column type is still read. */
    @Test
    void keyOfAnUnlistedTypeCanStillBeRead() {
        JavaBeanAdaptor adaptor = new JavaBeanAdaptor("tags", Tag.class, "id", null, null, null, List.of(), 255, false, false, false);
        Tag tag = new Tag();
        tag.setId(UUID.fromString("00000000-0000-0000-0000-000000000007"));
        // The key is returned as the UUID itself, even though UUID is not a type used for data
        // columns.
        assertEquals(tag.getId(), adaptor.getNodeId(tag));
    }
}
