/*
 * Builds a fixed sample mirror configuration by parsing a JSON literal that lives in the code. The
 * one method hands that text to MirrorConfig.fromJSON through a StringReader, so the result has
 * whatever shape that parser gives the JSON. Nothing here reads files, the network or shared
 * state. The JSON pairs a hub database description with a spoke database description, lists the
 * tables on each side and sets syncDirection to Bidirectional.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.model.MirrorConfig;

import java.io.StringReader;

/**
 * Has no fields, so every instance behaves the same, and create() can be called on any of them,
 * any number of times and in any order.
 */
public class SampleConfig {

  /**
   * Each call parses the literal again through fromJSON instead of returning a stored object.
   * Because create() declares no checked exceptions, fromJSON cannot declare any either, so any
   * parse failure it reports by throwing must be unchecked. The JSON text is the only input, so
   * editing it is the only way to change the result. A malformed edit compiles fine and shows up
   * only when this method runs.
   */
  public MirrorConfig create() {
    // hubTables and spokeTables each hold a categories entry and a products entry with the same
    // column names, types, sizes, precisions and keys. The only difference between the two lists
    // is the hub flag: true on the hub list and false on the spoke list. Every table uses modstamp
    // as its modTimestampColumn and has a single auto-increment id column as its only primary key;
    // id does not appear in dataColumns. categories has a foreign key from parent_id back to
    // categories itself, and products links category_id to categories. A change to a table in one
    // list is not reflected in the matching table in the other.
    return MirrorConfig
        .fromJSON(new StringReader(
                                      "{\n" +
                                          "  \"created\": \"Jan 11, 2012 3:42:21 PM\",\n" +
                                          "  \"modified\": \"Jan 11, 2012 3:42:21 PM\",\n" +
                                          "  \"name\": \"Default\",\n" +
                                          "  \"hubDatabaseProperties\": {\n" +
                                          "    \"name\": \"MySQL\",\n" +
                                          "    \"hostname\": \"localhost\",\n" +
                                          "    \"username\": \"hub_user\",\n" +
                                          "    \"password\": \"HUB_PASSWORD\",\n" +
                                          "    \"database\": \"sample_store\",\n" +
                                          "    \"type\": \"MySQL\"\n" +
                                          "  },\n" +
                                          "  \"spokeDatabaseProperties\": {\n" +
                                          "    \"name\": \"FileMaker Server\",\n" +
                                          "    \"hostname\": \"localhost\",\n" +
                                          "    \"username\": \"spoke_user\",\n" +
                                          "    \"password\": \"SPOKE_PASSWORD\",\n" +
                                          "    \"database\": \"SampleStore\",\n" +
                                          "    \"type\": \"FileMaker_Server\"\n" +
                                          "  },\n" +
                                          "  \"hubTables\": [\n" +
                                          "    {\n" +
                                          "      \"tableName\": \"categories\",\n" +
                                          "      \"tableOccurrenceName\": \"categories\",\n" +
                                          "      \"foreignKeys\": [\n" +
                                          "        {\n" +
                                          "          \"fromColumn\": \"parent_id\",\n" +
                                          "          \"toTable\": \"categories\"\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"hub\": true,\n" +
                                          "      \"modTimestampColumn\": {\n" +
                                          "        \"name\": \"modstamp\",\n" +
                                          "        \"dataType\": 93,\n" +
                                          "        \"writeable\": true,\n" +
                                          "        \"isIndexed\": true,\n" +
                                          "        \"isAutoIncrement\": false,\n" +
                                          "        \"isNullable\": true,\n" +
                                          "        \"size\": 19,\n" +
                                          "        \"precision\": 0\n" +
                                          "      },\n" +
                                          "      \"dataColumns\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"code\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"parent_id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"sort_key\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"primaryKeys\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": true,\n" +
                                          "          \"isAutoIncrement\": true,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ]\n" +
                                          "    },\n" +
                                          "    {\n" +
                                          "      \"tableName\": \"products\",\n" +
                                          "      \"tableOccurrenceName\": \"products\",\n" +
                                          "      \"foreignKeys\": [\n" +
                                          "        {\n" +
                                          "          \"fromColumn\": \"category_id\",\n" +
                                          "          \"toTable\": \"categories\"\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"hub\": true,\n" +
                                          "      \"modTimestampColumn\": {\n" +
                                          "        \"name\": \"modstamp\",\n" +
                                          "        \"dataType\": 93,\n" +
                                          "        \"writeable\": true,\n" +
                                          "        \"isIndexed\": true,\n" +
                                          "        \"isAutoIncrement\": false,\n" +
                                          "        \"isNullable\": true,\n" +
                                          "        \"size\": 19,\n" +
                                          "        \"precision\": 0\n" +
                                          "      },\n" +
                                          "      \"dataColumns\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"category_id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"date_created\",\n" +
                                          "          \"dataType\": 93,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 19,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"description\",\n" +
                                          "          \"dataType\": -1,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 65535,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"locale\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name_native\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"price\",\n" +
                                          "          \"dataType\": 3,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 2\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"price_display\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 123,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"sort_key\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"taxable\",\n" +
                                          "          \"dataType\": -6,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 3,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"weight\",\n" +
                                          "          \"dataType\": 3,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 2\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"primaryKeys\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": true,\n" +
                                          "          \"isAutoIncrement\": true,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ]\n" +
                                          "    }\n" +
                                          "  ],\n" +
                                          "  \"spokeTables\": [\n" +
                                          "    {\n" +
                                          "      \"tableName\": \"categories\",\n" +
                                          "      \"tableOccurrenceName\": \"categories\",\n" +
                                          "      \"foreignKeys\": [\n" +
                                          "        {\n" +
                                          "          \"fromColumn\": \"parent_id\",\n" +
                                          "          \"toTable\": \"categories\"\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"hub\": false,\n" +
                                          "      \"modTimestampColumn\": {\n" +
                                          "        \"name\": \"modstamp\",\n" +
                                          "        \"dataType\": 93,\n" +
                                          "        \"writeable\": true,\n" +
                                          "        \"isIndexed\": true,\n" +
                                          "        \"isAutoIncrement\": false,\n" +
                                          "        \"isNullable\": true,\n" +
                                          "        \"size\": 19,\n" +
                                          "        \"precision\": 0\n" +
                                          "      },\n" +
                                          "      \"dataColumns\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"code\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"parent_id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"sort_key\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"primaryKeys\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": true,\n" +
                                          "          \"isAutoIncrement\": true,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ]\n" +
                                          "    },\n" +
                                          "    {\n" +
                                          "      \"tableName\": \"products\",\n" +
                                          "      \"tableOccurrenceName\": \"products\",\n" +
                                          "      \"foreignKeys\": [\n" +
                                          "        {\n" +
                                          "          \"fromColumn\": \"category_id\",\n" +
                                          "          \"toTable\": \"categories\"\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"hub\": false,\n" +
                                          "      \"modTimestampColumn\": {\n" +
                                          "        \"name\": \"modstamp\",\n" +
                                          "        \"dataType\": 93,\n" +
                                          "        \"writeable\": true,\n" +
                                          "        \"isIndexed\": true,\n" +
                                          "        \"isAutoIncrement\": false,\n" +
                                          "        \"isNullable\": true,\n" +
                                          "        \"size\": 19,\n" +
                                          "        \"precision\": 0\n" +
                                          "      },\n" +
                                          "      \"dataColumns\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"category_id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"date_created\",\n" +
                                          "          \"dataType\": 93,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 19,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"description\",\n" +
                                          "          \"dataType\": -1,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 65535,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"locale\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"name_native\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 255,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"price\",\n" +
                                          "          \"dataType\": 3,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 2\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"price_display\",\n" +
                                          "          \"dataType\": 12,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": true,\n" +
                                          "          \"size\": 123,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"sort_key\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"taxable\",\n" +
                                          "          \"dataType\": -6,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 3,\n" +
                                          "          \"precision\": 0\n" +
                                          "        },\n" +
                                          "        {\n" +
                                          "          \"name\": \"weight\",\n" +
                                          "          \"dataType\": 3,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": false,\n" +
                                          "          \"isAutoIncrement\": false,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 2\n" +
                                          "        }\n" +
                                          "      ],\n" +
                                          "      \"primaryKeys\": [\n" +
                                          "        {\n" +
                                          "          \"name\": \"id\",\n" +
                                          "          \"dataType\": 4,\n" +
                                          "          \"writeable\": true,\n" +
                                          "          \"isIndexed\": true,\n" +
                                          "          \"isAutoIncrement\": true,\n" +
                                          "          \"isNullable\": false,\n" +
                                          "          \"size\": 10,\n" +
                                          "          \"precision\": 0\n" +
                                          "        }\n" +
                                          "      ]\n" +
                                          "    }\n" +
                                          "  ],\n" +
                                          "  \"syncDirection\": \"Bidirectional\"\n" +
                                          "}"
      ));
  }

}
