/*
 * Lists the three kinds of write, each with a plural label and a resource key built from the
 * constant name; for example, update gives "OperationType.update.description".
 */
package com.nortetix.sync;

import org.jetbrains.annotations.NonNls;

public enum OperationType {
    insert("Inserts"),
    delete("Deletions"),
    update("Updates"),
    ;

    private final String pluralForm;

    OperationType(String pluralForm) {
        this.pluralForm = pluralForm;
    }

    public String getPluralForm() {
        return pluralForm;
    }

    @NonNls
    public String getResourceKey() {
        return "OperationType." + name() + ".description";
    }
}
