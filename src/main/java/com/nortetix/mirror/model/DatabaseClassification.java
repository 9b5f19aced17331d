package com.nortetix.mirror.model;

/**
 * The kind of database a database type belongs to.
 */
public enum DatabaseClassification {
    /** A file hosted by FileMaker Server. */
    fmServer,
    /** A file on a FileMaker Pro or Go client, which starts the sync itself. */
    fmClient,
    /** A SQL database reached over JDBC. */
    sql,
    /** A database without SQL or fixed columns, such as DynamoDB. */
    noSql
}
