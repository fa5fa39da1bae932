/*
 * Names a table to be created, with an optional catalog, as a schema target.
 */
package unnamed

data class NewTableName(val catalogName: String?, val name: String) : SchemaTarget {

    override fun toString(): String {
        return "New(catalogName=" + catalogName + ", name=" + name + ")"
    }
}
