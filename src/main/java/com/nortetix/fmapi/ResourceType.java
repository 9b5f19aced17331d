package com.nortetix.fmapi;

/**
 * The resource type that the target resource is in (all_db, database in folder, or a single database specified by full
 * path). Recommended practice is to search like this: Use {@link #ALL_DB} when searching for a database file using the
 * database name. For example: "mydb.fmp12". Use {@link #DB_IN_FOLDER} when searching for a database file using the
 * folder and database name. For example: "/Databases/mydb.fmp12". Use {@link #SINGLE_DB} when searching for a database
 * file using full pathname including server name. For example: "fmnet/DatabaseServer/Databases/mydb.fmp12".
 */
public enum ResourceType {
    ALL_DB,
    DB_IN_FOLDER,
    SINGLE_DB,
}
