/*
 * Checks DatabaseTypes and the IDatabaseType values it holds. forName finds a type by several
 * kinds of name. all() lists every type, and each one must create properties of its own type, name
 * a server info class and survive a JSON round trip. The Oracle type turns column names into valid
 * identifiers.
 */
package com.nortetix.mirror.model.dbtypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class DatabaseTypesTest {

  @Test
  void findsTypesByClassSimpleDisplayAndOldName() {
    // A type is found by its full class name, its simple name, a display name written as here, or
    // a type name from before version 6. These checks rely on types being equal by value.
    assertEquals(new FileMakerServerV6(), DatabaseTypes.forName(FileMakerServerV6.class.getName()));
    assertEquals(new MySQL(), DatabaseTypes.forName("MySQL"));
    assertEquals(new MSSQL(), DatabaseTypes.forName("microsoft sql server"));
    assertEquals(new FileMakerServer(), DatabaseTypes.forName("FileMaker_Server"));
    // An unknown name throws instead of returning null.
    assertThrows(IllegalArgumentException.class, () -> DatabaseTypes.forName("Sybase"));
  }

  @Test
  void everyTypeCreatesItsPropertiesAndNamesItsServerInfo() throws Exception {
    for (IDatabaseType type : DatabaseTypes.all()) {
      assertEquals(type, type.createDatabaseProperties().getType());
      assertNotNull(type.getServerInfoClassName(), type.getName());
      String json = MirrorConfig.jsonConfigMapper.writeValueAsString(type);
      // Reading back as IDatabaseType must give the same type, so the JSON carries enough to
      // choose the class.
      assertEquals(type, MirrorConfig.jsonConfigMapper.readValue(json, IDatabaseType.class));
    }
  }

  @Test
  void oracleMakesNamesValidIdentifiers() {
    Oracle oracle = new Oracle();
    // Letters are upper-cased and the space becomes an underscore.
    assertEquals("ORDER_DATE", oracle.convertToDatabaseColumnName("order date"));
    // A name that starts with a digit gets an F in front.
    assertEquals("F2ND", oracle.convertToDatabaseColumnName("2nd"));
    // A name with none of the characters this conversion keeps takes the given fallback, FIELD3.
    assertEquals("FIELD3", oracle.convertToDatabaseColumn(new ColumnInfo("日付", Types.DATE, true), "FIELD3").get().getName());
  }
}
