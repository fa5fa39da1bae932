/*
 * Names NamedValueType as ColumnDef, the type executors return for a source's cached columns.
 */
package unnamed

typealias ColumnDef = NamedValueType
