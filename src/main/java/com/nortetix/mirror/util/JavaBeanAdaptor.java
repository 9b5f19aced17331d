package com.nortetix.mirror.util;

import com.nortetix.data.BasicTypeConverter;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.sync.DidNotWriteFieldsException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Maps the properties of a Java bean class to columns. This includes:
 * <ul>
 * <li>methods to access primary keys, modification stamps, creation stamps and writeback values.</li>
 * <li>creating the tableInfo object</li>
 * <li>creating {@link ColumnInfo} objects from the bean's property types</li>
 * <li>copying data between bean objects and data arrays</li>
 * </ul>
 */
public class JavaBeanAdaptor
{
  private static final Logger log = Logger.getLogger(JavaBeanAdaptor.class.getName());

  private final String nodeName;

  private final Map<String, ColumnInfo> columnOverrides;

  /**
   * Parallel to columnInfos: index n in both arrays is the same property, and data arrays use this
   * same order.
   */
  private final PropertyDescriptor[] dataColumns;//array, to improve bulk access performance

  private final Method pkReadMethod, modstampReadMethod, creationStampReadMethod, writebackReadMethod;

  private final TableInfo tableInfo;

  private final ColumnInfo[] columnInfos;//array, to improve bulk access performance

  /**
   * @param tableConfig       the tableconfig to read the table, pk, modstamp, creation stamp and writeback names from.
   * @param classToBeAccessed class to be used as data model.
   */
  public JavaBeanAdaptor(TableConfig tableConfig, Class<?> classToBeAccessed, int defaultStringLength)
  {
    // The table config must have a primary key and a modification time column. The creation stamp
    // and the writeback are optional.
    this(tableConfig.getTableName(), classToBeAccessed,
        tableConfig.getPrimaryKey1().getName(),
        tableConfig.getModTimeColumn().getName(),
        tableConfig.getCreationTimestampColumn() == null ? null : tableConfig.getCreationTimestampColumn().getName(),
        tableConfig.getWriteback() == null ? null : tableConfig.getWriteback().getName(),
        tableConfig.getForeignKeys(), defaultStringLength, tableConfig.isPrimaryKeyAlsoData(),
        tableConfig.getDataColumns().contains(tableConfig.getModTimeColumn()),
        tableConfig.getDataColumns().contains(tableConfig.getCreationTimestampColumn()));
  }

  /**
   * @param nodeName                  name of the node we are dealing with. Used for error reports.
   * @param classToBeAccessed         class to be used as data model.
   * @param pkName                    name of the property of the classToBeAccessed that holds the
   *                                  primary key. If not null, the property must exist.
   * @param modstampName              The name of the modification timestamp property.
   * @param creationstampName         The name of the creation timestamp property.
   * @param writebackName             The name of the writeback property
   * @param primaryKeyIsAlsoData      whether the primary key column should also appear in the
   *                                  data array.
   * @param modstampIsAlsoData        whether the modstamp column should also appear in the data
   *                                  array.
   * @param creationStampIsAlsoData   whether the creation stamp column should also appear in the
   *                                  data array.
   */
  public JavaBeanAdaptor(String nodeName, Class<?> classToBeAccessed,
                         String pkName, String modstampName, String creationstampName, String writebackName,
                         @NotNull List<ForeignKeyInfo> foreignKeyInfos, int defaultStringLength,
                         boolean primaryKeyIsAlsoData, boolean modstampIsAlsoData, boolean creationStampIsAlsoData)
  {
    columnOverrides = new HashMap<>();

    this.nodeName = nodeName;

    BeanInfo beanInfo;
    try
    {
      beanInfo = Introspector.getBeanInfo(classToBeAccessed);
    }
    catch (IntrospectionException ex)
    {
      throw new RuntimeException("Could not get PropertyDescriptors for class " + classToBeAccessed, ex);
    }

    //first, create a ColumnInfo for each PropertyDescriptor. Store them in this list.
    List<ColumnInfo> columns = new ArrayList<>(beanInfo.getPropertyDescriptors().length);

    //all properties that will become data columns
    List<PropertyDescriptor> dataColumns = new ArrayList<>(beanInfo.getPropertyDescriptors().length);

    //check that the primary key is present
    boolean foundPk = false;

    //find the primary key / writeback / mod stamp columns from amongst all properties. Stash the read method for these.
    Method pkRead = null, modstampRead = null, creationStampRead = null, writebackRead = null;

    for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors())
    {
      ColumnInfo ci;

      //extract exact-cased name for this particular property
      String colname = pd.getName();
      // foundPk is set before any skip below, so the later check only proves the property exists,
      // not that it was mapped to a column.
      boolean isPK = colname.equals(pkName);
      if (isPK)
      {
        foundPk = true;
        pkRead = pd.getReadMethod();
      }
      if (colname.equals(modstampName))
        modstampRead = pd.getReadMethod();
      if (colname.equals(creationstampName))
        creationStampRead = pd.getReadMethod();

      // A property mapped to null is dropped from the columns. Its read method is still stored
      // when it is a key or stamp property.
      if (columnOverrides.containsKey(colname))
      {
        ci = columnOverrides.get(colname);
        if (ci == null)
          continue; //skip this column
      }
      else
      {
        //Let's try to guess a column type based on the pd's method return type.
        @SuppressWarnings({"UnusedAssignment"}) String xsdType = null;
        @SuppressWarnings({"UnusedAssignment"}) int jdbcType = -1;
        Integer length = null, scale = null;
        boolean writeable = pd.getWriteMethod() != null;
        // Only the primary key and modstamp columns are marked as indexed.
        boolean indexed = isPK || colname.equals(modstampName); //I know we should cross check this against unique indices!
        boolean nullable = true;
        boolean caseSensitive = false;  //don't know how the node stores and deals with case differences...
        AutoEnter autoEnter = AutoEnter.Unknown;
        Class javaClass = pd.getPropertyType();
        // Primitive types become non-nullable and boxed types nullable, and both record the
        // wrapper class. For example, int gives INTEGER, not nullable, java.lang.Integer.
        if (javaClass == Boolean.TYPE || javaClass == Boolean.class)
        {
          jdbcType = Types.BOOLEAN;
          xsdType = "BOOLEAN";
          nullable = javaClass == Boolean.class;
          javaClass = Boolean.class;
        }
        else if (javaClass == Byte.TYPE || javaClass == Byte.class)
        {
          jdbcType = Types.TINYINT;
          xsdType = "TINYINT";
          nullable = javaClass == Byte.class;
          javaClass = Byte.class;
        }
        else if (javaClass == Short.TYPE || javaClass == Short.class)
        {
          jdbcType = Types.SMALLINT;
          xsdType = "SMALLINT";
          nullable = javaClass == Short.class;
          javaClass = Short.class;
        }
        else if (javaClass == Integer.TYPE || javaClass == Integer.class)
        {
          jdbcType = Types.INTEGER;
          xsdType = "INTEGER";
          nullable = javaClass == Integer.class;
          javaClass = Integer.class;
        }
        else if (javaClass == Long.TYPE || javaClass == Long.class)
        {
          jdbcType = Types.BIGINT;
          xsdType = "BIGINT";
          nullable = javaClass == Long.class;
          javaClass = Long.class;
        }
        else if (javaClass == Float.TYPE || javaClass == Float.class)
        {
          jdbcType = Types.FLOAT;
          xsdType = "FLOAT";
          nullable = javaClass == Float.class;
          javaClass = Float.class;
        }
        else if (javaClass == Double.TYPE || javaClass == Double.class)
        {
          jdbcType = Types.DOUBLE;
          xsdType = "DOUBLE";
          nullable = javaClass == Double.class;
          javaClass = Double.class;
        }
        else if (javaClass == String.class)
        {
          jdbcType = Types.VARCHAR;
          xsdType = "VARCHAR";
        }
        else if (javaClass == java.sql.Date.class)
        {
          jdbcType = Types.DATE;
          xsdType = "DATE";
        }
        else if (javaClass == java.sql.Time.class)
        {
          jdbcType = Types.TIME;
          xsdType = "TIME";
        }
        else if (javaClass == java.util.Date.class || javaClass == java.sql.Timestamp.class)
        {
          jdbcType = Types.TIMESTAMP;
          xsdType = "TIMESTAMP";
        }
        else if (javaClass == byte[].class)
        {
          jdbcType = Types.BINARY;
          xsdType = "BLOB";
        }
        else if (javaClass == Class.class)
          continue; //just skip these
        else
        {
          //This field is unsupported
          log.warning("JavaBeanAdaptor does not know how to handle java class " + javaClass.getName() + " for property '" + pd.getName() + "' in class " + classToBeAccessed.getName() + "; will skip this column. Use the addOverride() method to either specify a custom column definition, or set it to null to skip this field.");
          continue;
        }

        //create the column info, and store in list.
        ci = new ColumnInfo(colname, jdbcType, length, scale, writeable, indexed, false, nullable, caseSensitive,
            autoEnter, ResultSetMetaData.columnNullable, false, false, null, false, null, javaClass.getName(), true, xsdType);
      }

      // A property can match several roles, and each later check overwrites this flag. If the
      // modstamp and creation stamp names are the same, creationStampIsAlsoData decides. The
      // writeback role never removes a column from the data.
      boolean addToDataColumnsVector = true;

      //check if we are about to read the primary key column, the mod stamp column, the creation stamp column or the writeback column
      if (isPK)
      {
        addToDataColumnsVector = primaryKeyIsAlsoData;
      }
      if (colname.equals(modstampName))
      {
        addToDataColumnsVector = modstampIsAlsoData;
      }
      if (colname.equals(creationstampName))
      {
        addToDataColumnsVector = creationStampIsAlsoData;
      }
      if (colname.equals(writebackName))
        writebackRead = pd.getReadMethod();

      //add to the data columns, unless it is a key or stamp column that is not also data
      if (addToDataColumnsVector)
      {
        // Both lists are always appended together so that index n stays aligned.
        dataColumns.add(pd);
        columns.add(ci);
      }
    }

    //check the primary key field was found at all
    if (pkName != null && !foundPk)
      throw new IllegalArgumentException("There is no primary key column named '" + pkName + "' for class " + classToBeAccessed.getName());

    //stash read methods
    pkReadMethod = pkRead;
    modstampReadMethod = modstampRead;
    creationStampReadMethod = creationStampRead;
    writebackReadMethod = writebackRead;

    //preserve the name of the class, without the package in front of it.
    int lastDot = classToBeAccessed.getName().lastIndexOf('.');
    // For example, "a.b.Person" gives "Person". A class in the default package keeps its full
    // name.
    String unqualifiedName = lastDot == -1 ? classToBeAccessed.getName() : classToBeAccessed.getName().substring(lastDot + 1);

    //create tableInfo object. Use the unqualified class name for both names.
    tableInfo =
      new TableInfo(unqualifiedName, unqualifiedName, pkName, null, modstampName, creationstampName,
        columns, foreignKeyInfos,
        null, null,
        false);

    //Store columns in array
    columnInfos = columns.toArray(new ColumnInfo[columns.size()]);
    this.dataColumns = dataColumns.toArray(new PropertyDescriptor[dataColumns.size()]);
  }

  /**
   * Stores a custom column definition for a property.
   *
   * @param name             the name of the column as given by the java bean.
   * @param customColumnInfo details for the column. Specify null if you want to skip this column.
   */
  public void addOverride(String name, ColumnInfo customColumnInfo)
  {
    columnOverrides.put(name, customColumnInfo);
  }

  /**
   * @return the TableInfo describing the bean class
   */
  public TableInfo getTableInfo()
  {
    return tableInfo;
  }

  /**
   * Populates a persistent object with data obtained from another node.
   *
   * @param targetObject     persistent object to be populated.
   * @param desiredOrderDataArray the desired data in the order of the data columns.
   * @param targetNodeId     the node to where we are syncing. Used only for the {@link DidNotWriteFieldsException}.
   * @return a list of {@link DidNotWriteFieldsException}
   */
  @SuppressWarnings({"SpellingCheckingInspection"})
  public List<DidNotWriteFieldsException> populateObjectFromArray(Object targetObject, Object[] desiredOrderDataArray, String targetNodeId)
  {
    try
    {

      //put all data in the same order as targetObject's setters
      List<DidNotWriteFieldsException> result = new ArrayList<>();
      // The array is indexed in step with dataColumns. A longer array throws
      // ArrayIndexOutOfBoundsException, and a shorter one leaves the trailing properties
      // untouched.
      for (int n = 0; n < desiredOrderDataArray.length; n++)
      {
        Method writeMethod = dataColumns[n].getWriteMethod();
        Object valueToWrite = desiredOrderDataArray[n];

        //check the property is writeable
        if (writeMethod == null)
        {
          //check other node is not trying to write to a column that's not writeable in this node
          if (valueToWrite != null)
            throw new IllegalArgumentException("Received a value ('" + valueToWrite + "') for an unwriteable property: " + dataColumns[n].toString());
          else
            continue; //nothing to write
        }
        else
        {
          //Skip null values for non-nullable properties
          if (valueToWrite != null || columnInfos[n].isNullable())
            try
            {
              //convert the value to the internal representation so it can be written to the mirrored object!
              valueToWrite = columnInfos[n].convertToNode(valueToWrite, tableInfo.getTableName());
              writeMethod.invoke(targetObject, valueToWrite);
            }
            catch (Exception ex)
            {
              // Building the message calls toString on the column and the value. If that throws,
              // the field must still be recorded below.
              try
              {
                String msg = "Exception while trying to use reflection to set column '" + columnInfos[n] + "' with external data type " + columnInfos[n].getDataType() + " to value '" + valueToWrite + "'";
                if (valueToWrite != null)
                  msg += " of type " + valueToWrite.getClass();
                log.log(Level.WARNING, msg);
              }
              catch (RuntimeException e)
              {
                log.log(Level.SEVERE, "Could not generate log message", e);
              }

              // ex.getMessage() may be null.
              DidNotWriteFieldsException didNotWrite = new DidNotWriteFieldsException(this.nodeName, targetNodeId, dataColumns[n].getName(), valueToWrite, null, ex.getMessage(), true);
              didNotWrite.initCause(ex);
              result.add(didNotWrite);
            }
        }
      }
      return result;
    }
    catch (RuntimeException ex)
    {
      throw ex;
    }
  }

  /**
   * Produces a data array from the contents of a persistent object.
   *
   * @param sourceObject the object to read the properties from.
   * @return an array of values in the order of the data columns, obtained via reflection.
   */
  public Object[] createArrayFromObject(Object sourceObject)
  {
    Object[] result = new Object[dataColumns.length];
    for (int n = 0; n < dataColumns.length; n++)
    {
      Method readMethod = dataColumns[n].getReadMethod();
      // A property without a getter stays null. If the conversion throws, the raw value read on
      // the previous line remains in the result.
      if (readMethod != null)
        try
        {
          result[n] = readMethod.invoke(sourceObject);
          result[n] = columnInfos[n].convertFromNode(result[n]);
        }
        catch (Exception ex)
        {
          log.log(Level.WARNING, "Could not read property '" + dataColumns[n].getName() + "' from sourceObject " + sourceObject, ex);
        }
    }
    return result;
  }

  /**
   * @param record the object to read the primary key from.
   * @return the value of the primary key property of the record.
   */
  public Object getNodeId(Object record)
  {
    try
    {
      return pkReadMethod.invoke(record);
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Could not get primary key for object " + record + " using read method " + pkReadMethod, ex);
    }
  }

  public long getModificationTimestamp(Object record)
  {
    try
    {
      Object internalValue = modstampReadMethod.invoke(record);
      Timestamp timestamp = BasicTypeConverter.convertObjectToTimestamp(internalValue, true);
      // A null timestamp becomes 0.
      return timestamp == null ? 0 : timestamp.getTime();
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Could not get modification stamp key for object " + record + " using read method " + modstampReadMethod, ex);
    }
  }

  public long getCreationTimestamp(Object record)
  {
    try
    {
      // Without a creation stamp property the read method is null, and this throws a
      // RuntimeException.
      Object internalValue = creationStampReadMethod.invoke(record);
      Timestamp timestamp = BasicTypeConverter.convertObjectToTimestamp(internalValue, true);
      return timestamp == null ? 0 : timestamp.getTime();
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Could not get creation stamp key for object " + record + " using read method " + creationStampReadMethod, ex);
    }
  }

  /**
   * @param record the record to get the write-back from
   * @return the value of the writeback property. Returns null if no writeback property was found.
   */
  public Object getWritebackValue(Object record)
  {
    if (writebackReadMethod == null)
      return null;

    try
    {
      return writebackReadMethod.invoke(record);
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Could not get writeback value for object " + record + " using read method " + writebackReadMethod, ex);
    }
  }

  /**
   * Used to compare arrays for equality.
   *
   * @param values an array in internal format, as produced by this class.
   * @return a String that represents this set of field values.
   */
  public String etagForArray(Object[] values)
  {
    // Arrays with equal elements in the same order get the same etag. Because it is a 32-bit hash,
    // different arrays can share one.
    return String.valueOf(Arrays.hashCode(values));
  }

}
