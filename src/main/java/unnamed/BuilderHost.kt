package unnamed

/** The dialog a [QueryBuilderPane] works in: its workspace, and the SQL preview it resets after each change. */
interface BuilderHost {
    val dialog: WorkspaceHost
    fun resetSql()
}
