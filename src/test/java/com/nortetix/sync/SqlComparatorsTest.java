/*
 * Checks the comparators that SqlComparators builds from JDBC type codes. Numeric types order by
 * value with null and the empty string first, VARCHAR orders without regard to case, and unknown
 * types order as plain strings. Compound comparators split a key at the delimiter and compare each
 * part by its own type.
 */
package com.nortetix.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SqlComparatorsTest {

    private static List<String> sorted(Comparator<String> comparator, String... ids) {
        List<String> list = new ArrayList<>(Arrays.asList(ids));
        list.sort(comparator);
        return list;
    }

    @Test
    void nodeIdsCompareByTheirSqlType() {
        // "0100" is read as 100 and so sorts last, after 9 and 10; null comes before the empty
        // string, and both come before any number.
        assertEquals(Arrays.asList(null, "", "9", "10", "0100"), sorted(SqlComparators.comparatorForSqlType(Types.INTEGER, "t", "id"), "0100", "10", null, "9", ""));
        assertEquals(List.of("-0.5", "2", "10.25"), sorted(SqlComparators.comparatorForSqlType(Types.DECIMAL, "t", "id"), "10.25", "2", "-0.5"));
        // "Banana" falls between the lower-case words, so case does not decide the order.
        assertEquals(List.of("apple", "Banana", "cherry"), sorted(SqlComparators.comparatorForSqlType(Types.VARCHAR, "t", "id"), "cherry", "Banana", "apple"));
        // Unknown types compare as text: "10" before "9"
        assertEquals(List.of("10", "9"), sorted(SqlComparators.comparatorForSqlType(Types.OTHER, "t", "id"), "9", "10"));

        // Compound keys: first part numeric, the rest (after the first delimiter) as text
        Comparator<String> compound = SqlComparators.compoundComparator("|", Types.BIGINT, "t", "a", Types.VARCHAR, "t", "b");
        // 2 sorts before 10 on the numeric first part, and only then do the text parts order the
        // two keys that start with 10.
        assertEquals(List.of("2|b", "10|A", "10|a|z"), sorted(compound, "10|a|z", "10|A", "2|b"));
        // The comparator keys maps, so values equal by their type are one key
        TreeMap<String, String> map = new TreeMap<>(SqlComparators.comparatorForSqlType(Types.NUMERIC, "t", "id"));
        map.put("7", "first");
        map.put("007", "second");
        // "7" and "007" compare equal as NUMERIC, so the second put only replaces the value under
        // the first key.
        assertEquals(1, map.size());
        // A key with no delimiter cannot be split into its parts, and the comparator rejects it.
        assertThrows(IllegalArgumentException.class, () -> compound.compare("10", "2|b"));
    }
}
