package com.wisecoders.dbschema.schema

import com.wisecoders.dbschema.diagram.model.AbstractTable

/**
 * A foreign key that the statements run on the database suggest: [columns] of [table] refer to
 * [targetColumns] of [target].
 */
class VirtualForeignKeySuggestion(
    val table: AbstractTable,
    val columns: List<Column>,
    val target: AbstractTable,
    val targetColumns: List<Column>,
    val status: Status,
) {
    /** How credible the suggestion is; a higher weight is listed first. */
    enum class Status(private val weight: Int) {
        /** The target columns are the primary key or a unique index of the target table. */
        TO_UNIQUE_KEY(3),

        /** The target columns are indexed, but not uniquely. */
        TO_INDEX(2),

        /** Nothing in the target table backs the target columns. */
        UNBACKED(1),

        /** The project already holds this foreign key. */
        EXISTING(0);

        /**
         * Sorting by descending weight lists TO_UNIQUE_KEY first and EXISTING last.
         */
        fun weight(): Int = weight
    }

    /**
     * Example: "orders(customer_id) -> customers(id)". The status is not shown.
     */
    override fun toString(): String =
        "${table.name}(${columns.joinToString { it.name }}) -> ${target.name}(${targetColumns.joinToString { it.name }})"
}
