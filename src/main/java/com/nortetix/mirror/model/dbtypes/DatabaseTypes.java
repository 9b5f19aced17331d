/*
 * Holds one shared, stateless instance of each database type and resolves names from
 * configurations to them. The list for new configurations and the list of pre-version-6 types are
 * kept apart, so all() offers only current types while forName still accepts old ones. Types
 * compare equal by class, so the separate instances in OLD and OLD_NAMES are interchangeable.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.IDatabaseType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The database types, and finding one by name.
 */
public final class DatabaseTypes {

    /**
     * The types a new configuration can use, in the order they are offered.
     */
    private static final List<IDatabaseType> ALL = List.of(new FileMakerServerV6(), new FileMakerGoV6(), new MySQL(), new MSSQL(), new Oracle(),
            new CustomJDBC(), new DynamoDB(), new Redshift());

    /**
     * The types only configurations before version 6 use.
     */
    private static final List<IDatabaseType> OLD = List.of(new FileMakerServer(), new FileMakerGo());

    /**
     * Names configurations before version 6 gave the types in their "type" property.
     */
    private static final Map<String, IDatabaseType> OLD_NAMES = Map.of("FileMaker_Server", new FileMakerServer(), "FileMaker_Go", new FileMakerGo());

    private DatabaseTypes() {
    }

    /**
     * @return the types a new configuration can use.
     */
    public static List<IDatabaseType> all() {
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Finds a type by the full name of its class (as in "type2ClassName"), the simple name of its
     * class, its name as shown to the user (ignoring case), or the name configurations before
     * version 6 gave it.
     *
     * @throws IllegalArgumentException if no type has that name
     */
    public static IDatabaseType forName(@Nullable String name) {
        if (name != null) {
            // The order is class names across both lists, then old names, then display names, so
            // an exact class name wins over a display name. Within each step, ALL is searched
            // before OLD.
            for (List<IDatabaseType> types : List.of(ALL, OLD)) {
                for (IDatabaseType type : types) {
                    if (type.getClass().getName().equals(name) || type.getClass().getSimpleName().equals(name)) {
                        return type;
                    }
                }
            }
            if (OLD_NAMES.containsKey(name)) {
                return OLD_NAMES.get(name);
            }
            for (List<IDatabaseType> types : List.of(ALL, OLD)) {
                for (IDatabaseType type : types) {
                    // Case is ignored only here. "oracle" fails the case-sensitive class-name step
                    // and matches Oracle by display name. "filemaker server" reaches
                    // FileMakerServerV6, because the old type's display name adds "(before version
                    // 6)".
                    if (type.getName().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
        }
        // A null name also ends here, with 'null' in the message.
        throw new IllegalArgumentException("There is no database type named '" + name + "'");
    }
}
