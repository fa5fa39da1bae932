/*
 * Runs a configured query as a background JavaFX task, reads the first column of each row as DDL
 * and parses it into virtual foreign key suggestions. A query containing ${catalog} runs once per
 * project catalog with the name substituted, otherwise once. On success the session is closed and
 * the suggestions are shown sorted by status weight, highest first; on failure the exception goes
 * to the session if it was opened, then is logged and shown.
 */
package unnamed

import com.wisecoders.dbschema.dbms.Dbms
import com.wisecoders.dbschema.schema.Connector
import com.wisecoders.dbschema.schema.VirtualForeignKeySuggestion
import java.util.regex.Matcher
import javafx.concurrent.Task

class VirtualForeignKeyTask(private val connector: Connector, private val sql: String, private val panel: VirtualForeignKeyDialog) : Task<Any>() {

    /**
     * Opened once in collectSuggestions and reused by every per-catalog run; failed checks that it
     * was initialized.
     */
    private lateinit var session: Envoy


    override fun call(): Any {
        return collectSuggestions()
    }

    protected fun collectSuggestions(): List<VirtualForeignKeySuggestion> {
        val result = mutableListOf<VirtualForeignKeySuggestion>()
        Thread.currentThread().name = "DbSchema: Generate Virtual Foreign Keys Task"
        updateMessage("Read Data...")
        session = connector.startEnvoy("Detect Foreign Keys")

        if (sql.contains("\${catalog}")) {
            panel.workspace.project().catalogNames.forEach { catalog ->
                result += collectForCatalog(catalog)
            }
        } else {
            result += collectForCatalog(null)
        }
        return result
    }

    fun collectForCatalog(catalog: String?): List<VirtualForeignKeySuggestion> {
        val parser = VirtualForeignKeyParser(panel.workspace.project())
        val payload = Payload()
        val dbms = Dbms.of(session.dbmsName())
        payload.setPageSize(dbms.getSqlRecordsPerPage())
        // quoteReplacement keeps any dollar sign or backslash in the catalog name literal in the
        // replacement.
        val preparedSql = if (catalog != null) Regex("\\\$\\{catalog\\}").replace(sql, Matcher.quoteReplacement(catalog)) else sql

        session.execute(preparedSql, payload)
        payload.finish()
        val result = mutableListOf<VirtualForeignKeySuggestion>()
        // Only column 0 is read, and rows with a null value there are skipped.
        if (payload.columnCount() > 0) {
            for (i in 0 until payload.rowCount()) {
                val ddl = payload.valueAt(i, 0)?.toString()
                if (ddl != null) {
                    VirtualForeignKeyDialog.log.debug { "Parse " + SqlFormatter.format(ddl) }
                    updateMessage("Parse " + FileHeaderReader.abbreviate(ddl, 30))
                    result += parser.parse(ddl)
                }
            }
        }
        return result
    }


    override fun succeeded() {
        session.close()
        val foundForeignKeys = value as List<VirtualForeignKeySuggestion>
        // An empty result still shows the notification and then an empty suggestion list.
        if (foundForeignKeys.isEmpty())
            panel.showNotificationPane("No queries found.")
        val sortedForeignKeys = foundForeignKeys.sortedWith(Comparator.comparingInt { fk: VirtualForeignKeySuggestion -> fk.status.weight() }.reversed())
        panel.showSuggestions(sortedForeignKeys)
        panel.workspace.refresh()
    }

    override fun failed() {
        // The session is not there when opening it was what failed.
        if (::session.isInitialized) session.fail(exception)
        // Cast as nullable; suggestions are shown only when the task has a value.
        val foundForeignKeys = value as List<VirtualForeignKeySuggestion>?
        if (foundForeignKeys != null)
            panel.showSuggestions(foundForeignKeys)
        VirtualForeignKeyDialog.log.error(exception) { "Error executing: $sql" }
        LocalizedStrings.showError(panel.rx, DialogUtil.ownerOf(panel), "Error executing statistic query from DbSchema Settings/Reverse engineer/List Executed Selects From Database\n$sql", exception)
        panel.rx.reset()
    }
}
