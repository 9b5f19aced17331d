/*
 * Builds a FileMaker clipboard snippet, an fmxmlsnippet root of type FMObjectList, that holds one
 * BaseTable per table configuration. generateSchema walks each TableConfig and adds fields in a
 * fixed order: primary keys, then the modification timestamp, then the creation timestamp, then
 * the remaining data columns. A per-table set keeps any column from being added twice. Each
 * finished table is marshalled with JAXB into one shared writer, and the FieldCatalog wrapper tags
 * are stripped from the joined text at the end. The private helpers supply a base field, a
 * not-empty validation and auto-enter defaults, which callers then adjust.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.ddr.model.database.AutoEnter;
import com.nortetix.ddr.model.database.BaseTable;
import com.nortetix.ddr.model.database.Calculation;
import com.nortetix.ddr.model.database.Field;
import com.nortetix.ddr.model.database.FieldCatalog;
import com.nortetix.ddr.model.database.NotEmpty;
import com.nortetix.ddr.model.database.Serial;
import com.nortetix.ddr.model.database.Storage;
import com.nortetix.ddr.model.database.StrictValidation;
import com.nortetix.ddr.model.database.Unique;
import com.nortetix.ddr.model.database.Validation;
import com.nortetix.fmpjdbc.util.StringUtils;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.TableConfig;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class FileMakerXmlSchemaGenerator {

    private static final Logger log = Logger.getLogger(FileMakerXmlSchemaGenerator.class.getName());

    /**
     * Returns the whole snippet as one string. A null sourceProperties counts as a FileMaker
     * source when deciding whether non-nullable data columns get a not-empty warning.
     */
    public String generateSchema(List<TableConfig> configurations, @Nullable DatabaseProperties sourceProperties) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance("com.nortetix.ddr.model.database");

        Marshaller marshaller = context.createMarshaller();
        // Each marshal call appends to the same writer inside the wrapper element, so a
        // declaration per table would land in the middle of the document.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);  // This cuts out the <?xml .....?> tag.

        Writer writer = new StringWriter(4096);
        writer.write("<fmxmlsnippet type=\"FMObjectList\">");

        for (TableConfig tableDetail : configurations) {
            // Holds the columns already emitted for this table, matched by ColumnInfo equality.
            // The four extra slots of capacity make room for keys and timestamp columns on top of
            // the data columns.
            Set<ColumnInfo> addedColumns = new HashSet<>(tableDetail.getDataColumns().size() + 4);

            // Ids restart at 1 for each table and advance only when a field is actually added.
            // Three added fields therefore get ids 1, 2 and 3 in catalog order.
            int fieldId = 1;
            BaseTable baseTable = new BaseTable();
            baseTable.setName(cleanupTableName(tableDetail.getTableOccurrenceName()));

            baseTable.setFieldCatalog(new FieldCatalog());

            for (ColumnInfo eachPrimaryKey : tableDetail.getPrimaryKeys()) {
                if (addedColumns.add(eachPrimaryKey)) {
                    Field field = _createField(fieldId++, eachPrimaryKey);
                    // Overrides the "None" index set by _createField, so key fields are fully
                    // indexed.
                    field.getStorage().setIndex("All");
                    Validation validation = _createStrictNotEmptyValidation();
                    field.setValidation(validation);
                    // If there's only a single pk, make it unique and give it a standard auto-enter value
                    if (tableDetail.getPrimaryKeys().size() == 1) {
                        validation.setUnique(_createUniqueTrue());
                        AutoEnter autoEnter = _createAutoEnter();
                        // An auto-increment key gets a serial that starts at 1 and steps by 1 on
                        // record creation. Any other single key becomes a Text field filled by a
                        // Get(UUID) calculation, even if the source column was numeric.
                        boolean autoIncrement = eachPrimaryKey.isAutoIncrement();
                        if (autoIncrement) {
                            field.setComment("Auto-generated serial primary key from MirrorSync");
                            autoEnter.setXcalculation("False");
                            Serial serial = new Serial();
                            serial.setIncrement(1);
                            serial.setNextValue("1");
                            serial.setGenerate("OnCreation");
                            autoEnter.setSerial(serial);
                        } else {
                            field.setComment("Auto-generated UUID primary key from MirrorSync");
                            field.setDataType("Text");
                            autoEnter.setXcalculation("True");
                            autoEnter.setOverwriteExistingValue("True");
                            Calculation calculation = new Calculation();
                            // The auto-enter calculation is evaluated in the context of this
                            // table's own name.
                            calculation.setTable(baseTable.getName());
                            calculation.setContent("Get(UUID)");
                            autoEnter.setCalculation(calculation);
                        }
                        field.setAutoEnter(autoEnter);
                    }
                    baseTable.getFieldCatalog().getField().add(field);
                }
            }

            // The non-null test runs first, so a missing column is never added to the set. A
            // column already added as a key is skipped here.
            if (tableDetail.getModTimeColumn() != null && addedColumns.add(tableDetail.getModTimeColumn())) {
                Field field = _createField(fieldId++, tableDetail.getModTimeColumn());
                field.getStorage().setIndex("All");
                field.setComment("Auto-generated modification timestamp field from MirrorSync");
                // The field is editable, indexed and strictly not empty, and FileMaker fills it
                // with the modification timestamp.
                AutoEnter autoEnter = _createAutoEnter();
                autoEnter.setAllowEditing("True");
                autoEnter.setValue("ModificationTimeStamp");
                field.setAutoEnter(autoEnter);
                field.setValidation(_createStrictNotEmptyValidation());
                baseTable.getFieldCatalog().getField().add(field);
            }

            // Unlike the modification field, this one keeps the default "None" index and gets no
            // validation.
            if (tableDetail.getCreationTimestampColumn() != null && addedColumns.add(tableDetail.getCreationTimestampColumn())) {
                Field field = _createField(fieldId++, tableDetail.getCreationTimestampColumn());
                field.setComment("Auto-generated creation timestamp field from MirrorSync");
                AutoEnter autoEnter = _createAutoEnter();
                autoEnter.setAllowEditing("True");
                autoEnter.setValue("CreationTimeStamp");
                field.setAutoEnter(autoEnter);
                baseTable.getFieldCatalog().getField().add(field);
            }

            for (ColumnInfo columnInfo : tableDetail.getDataColumns()) {
                // The set insertion is evaluated first, so a column joins addedColumns even when
                // the identity checks then exclude it. Those checks compare object references, not
                // equality.
                if (addedColumns.add(columnInfo)
                        && columnInfo != tableDetail.getPrimaryKey1()
                        && columnInfo != tableDetail.getPrimaryKey2()
                        && columnInfo != tableDetail.getModTimeColumn()) {
                    Field field = _createField(fieldId++, columnInfo);
                    // Not-empty validation is applied only when the source is unknown or is itself
                    // FileMaker Server.
                    if (!columnInfo.isNullable() && (sourceProperties == null || sourceProperties.getType().getDatabaseClassification() == DatabaseClassification.fmServer)) {
                        field.setValidation(_createStrictNotEmptyValidation());
                        field.getValidation().getStrictValidation().setValue("False"); // Not strict, so this is a warning instead of an error.
                    }
                    baseTable.getFieldCatalog().getField().add(field);
                }
            }

            // Appends this table's XML right after the previous table inside the snippet root.
            marshaller.marshal(baseTable, writer);
        }

        writer.write("</fmxmlsnippet>");
        // The pattern matches opening and closing FieldCatalog tags without attributes. Removing
        // them leaves the Field elements directly inside each BaseTable.
        return writer.toString().replaceAll("</?FieldCatalog>", ""); // What a kludge; we should rewrite without needing this hack
    }

    private Unique _createUniqueTrue() {
        Unique unique = new Unique();
        unique.setValue("True");
        return unique;
    }

    /**
     * Builds a field with global, repetition and auto-index storage settings taken from the
     * column. Calculation columns use the column's default value as their formula and store the
     * result. The column comment is used when present, else a standard one.
     */
    private Field _createField(int newId, ColumnInfo column) {
        Field field = new Field();
        field.setName(cleanupFieldName(column));
        field.setDataType(dataTypeFor(column));
        Storage storage = new Storage();
        storage.setGlobal(column.isGlobal() ? "True" : "False");
        storage.setMaxRepetition(column.getMaxRepetitions());
        // Callers that need indexing, such as key and modification fields, set "All" afterwards.
        storage.setIndex(column.isIndexed() ? "None" : "None");    // FileMaker does not recognize phrases other than "None", it seems
        storage.setAutoIndex("True");
        storage.setIndexLanguage("English");
        field.setStorage(storage);
        if (column.isCalculation()) {
            field.setFieldType("Calculated");
            Calculation calc = new Calculation();
            String calcString = column.getDefaultValue();
            // A null default becomes the formula "", an empty text literal.
            if (calcString == null) {
                calcString = "\"\"";   // It's critical that this not be empty, or it will cause problems.
            }
            calc.setContent(calcString);
            field.setCalculation(calc);
            field.getStorage().setStoreCalculationResults("True");
        } else {
            field.setFieldType("Normal");
        }
        if (StringUtils.isEmpty(column.getComment())) {
            field.setComment("Auto-generated field from MirrorSync");
        } else {
            field.setComment(column.getComment());
        }
        field.setId(newId);
        return field;
    }

    /**
     * Builds a strict not-empty check that runs only during data entry. Callers may relax
     * strictness, as data columns do, or add a unique flag.
     */
    private Validation _createStrictNotEmptyValidation() {
        Validation validation = new Validation();
        validation.setMessage("False");
        validation.setMaxLength("False");
        validation.setValuelist("False");
        validation.setAlwaysValidateCalculation("False");
        validation.setType("OnlyDuringDataEntry");

        NotEmpty notEmpty = new NotEmpty();
        notEmpty.setValue("True");
        validation.setNotEmpty(notEmpty);
        StrictValidation strictValidation = new StrictValidation();
        strictValidation.setValue("True");
        validation.setStrictValidation(strictValidation);
        return validation;
    }

    /**
     * Defaults to non-editable with no constant or lookup. Callers set allowEditing to True for
     * the timestamp fields and attach a serial, a calculation or a value.
     */
    private AutoEnter _createAutoEnter() {
        AutoEnter autoEnter = new AutoEnter();
        autoEnter.setAllowEditing("False");
        autoEnter.setConstant("False");
        autoEnter.setFurigana("False");
        autoEnter.setXlookup("False");
        autoEnter.setConstantData("");
        return autoEnter;
    }

    /**
     * The first matching predicate wins, so a column that reports both number and date is typed
     * Number. Anything unmatched falls back to Text, with a warning logged when the column is not
     * text either.
     */
    private String dataTypeFor(ColumnInfo columnInfo) {
        if (columnInfo.isNumber()) {
            return "Number";
        }
        if (columnInfo.isDate()) {
            return "Date";
        }
        if (columnInfo.isTime()) {
            return "Time";
        }
        if (columnInfo.isTimestamp()) {
            return "TimeStamp";
        }
        if (columnInfo.isBinary()) {
            return "Binary";
        }
        if (!columnInfo.isText()) {
            log.warning("Column is not any known datatype; will treat as text: " + columnInfo);
        }
        return "Text";
    }

    private String cleanupTableName(String tableName) {
        // TODO: if there are any characters or syntax being stripped out of table names, it can create duplicates, etc.  Also might need to quote names with non-alphadigits.
        // Also: if there are duplicates, we may need to disambiguate them (append _2, etc.)
        return tableName;
    }

    /**
     * Field names are taken from the column unchanged.
     */
    private String cleanupFieldName(ColumnInfo columnInfo) {
        // TODO: if there are any characters or syntax being stripped out of field names, it can create duplicates, etc.  Also might need to quote names with non-alphadigits.
        // Also: if there are duplicates, we may need to disambiguate them (append _2, etc.)
        return columnInfo.getName();
    }

}
