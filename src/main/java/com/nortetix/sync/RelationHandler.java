package com.nortetix.sync;

/**
 * ONE and MANY are the item types on each side of the relationship.
 */
public interface RelationHandler<ONE, MANY> {

    /**
     * Establish a relationship between an item on the "one" side and an item on the "many" side.
     *
     * @param one  the item on the "one" side
     * @param many the item on the "many" side
     */
    void establishRelationship(ONE one, MANY many);
}
