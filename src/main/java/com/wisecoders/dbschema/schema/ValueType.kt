package com.wisecoders.dbschema.schema

import java.sql.Types

/**
 * The type of a column or value: the database's name for it, if known, and its JDBC type.
 */
data class ValueType(val boundName: String?, val jdbcType: Int) {

    /**
     * As a data class, two types are equal only when both boundName and jdbcType match.
     */
    val isNumeric: Boolean
        get() = jdbcType in setOf(
            Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT,
            Types.DOUBLE, Types.NUMERIC, Types.DECIMAL,
        )

    val isTemporal: Boolean
        get() = jdbcType in setOf(
            Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE,
        )

    /**
     * Both BOOLEAN and BIT count as boolean. Such a type is also bindable.
     */
    val isBoolean: Boolean get() = jdbcType == Types.BOOLEAN || jdbcType == Types.BIT

    /** Whether a value of this type can be passed to a statement as a parameter. */
    val isBindable: Boolean
        get() = jdbcType !in setOf(
            Types.ARRAY, Types.BLOB, Types.CLOB, Types.NCLOB, Types.STRUCT, Types.REF, Types.DATALINK,
            Types.ROWID, Types.SQLXML, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.JAVA_OBJECT,
        )
}
