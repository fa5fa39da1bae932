/*
 * Checks the name rules of sources, and how QueryResolver turns each {{placeholder}} in the text
 * of the child c into ordered SQL parameters or into a failure with a message. The fixture is the
 * chain top, p, c in one ContainerSpace. resolve always resolves as c, with a load function that
 * decides what a parent returns and a ResolveContext carrying extra variables and rows. Failures
 * are compared through their localized messages. The last test runs real queries through a wrapper
 * that counts runs around the workspace executor, to show that ancestors load in order.
 */
package unnamed

import com.wisecoders.dbschema.schema.Project
import com.wisecoders.dbschema.schema.Schema
import com.wisecoders.dbschema.schema.Table
import com.wisecoders.dbschema.schema.ValueType
import java.sql.Types
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.testfx.api.FxToolkit
import org.testfx.util.WaitForAsyncUtils

/** The rules of source names and of {{placeholders}}: how each binds, or why it cannot. */
class SourcesEngineTest {
    private val space = ContainerSpace("Engine")
    private val top = NameValidator.create(space, null, "top", "SELECT 1")
    private val parent = NameValidator.create(space, top, "p", "SELECT 1")
    private val child = NameValidator.create(space, parent, "c", "")
    /**
     * Messages are formatted with the strings of SourcesPane, so the expected texts are those the
     * pane shows.
     */
    private val strings = LocalizedStrings(SourcesPane::class, this)

    /**
     * load defaults to NoneResult. rows supplies a parent's row directly, without loading that
     * parent.
     */
    private fun resolve(text: String, vars: List<SeriesInfo> = emptyList(), rows: Map<DataSource, ColumnList> = emptyMap(), load: (DataSource) -> LoadResult = { NoneResult }) =
        QueryResolver.resolve(child, text, ColumnLoader.create(child, load), ResolveContext(vars, rows))

    private fun columns(source: DataSource?, vararg c: Pair<String, Any?>, type: ValueType? = null) =
        ColumnList(c.map { (n, v) -> ColumnEntry(n, v, source, type) })

    /**
     * The cast to NamedSource means this only fits outcomes that failed to bind.
     */
    private fun message(o: QueryOutcome) = (o as NamedSource).toLocalizedMessage(strings).format(strings)

    @Test
    fun `names are letters, digits and underscores, unique in any case among all sources`() {
        // A leading digit, a space and the empty string are all INVALID, while non-ASCII letters
        // such as ö and ß are accepted.
        val p = NameValidator.validate(space, null, "1x")
        assertEquals(listOf(NameProblem.INVALID, NameProblem.INVALID, NameProblem.INVALID), listOf(p, NameValidator.validate(space, null, "a b"), NameValidator.validate(space, null, "")))
        assertNull(NameValidator.validate(space, null, "größe_2"))
        // Child sources count, and a source may take its own name in another case.
        assertEquals(NameProblem.DUPLICATE, NameValidator.validate(space, null, "P"))
        assertEquals(NameProblem.DUPLICATE, NameValidator.validate(space, top, "c"))
        assertNull(NameValidator.validate(space, parent, "P"))
    }

    @Test
    fun `each placeholder that cannot be bound stops the run with its reason`() {
        // v has neither a value nor a default, d's default "ten" does not read as a number, and
        // _int4 is an array type.
        val vars = listOf(SeriesInfo("v", FieldKind.NUMBER), SeriesInfo("d", FieldKind.NUMBER, defaultValue = "ten"))
        val array = ValueType("_int4", Types.ARRAY)
        // The cases, in order: a name the parent's columns lack, a qualified name, a variable with
        // no value, a default that does not parse, and an array-typed column. Then come an entry
        // with no source, reported as no row returned; a parent whose load gives NoneResult,
        // reported as failed; and a parent that itself could not bind {{x}}.
        val found = listOf(
            resolve("{{zz}}") { ResolvedColumns(columns(it)) },
            resolve("{{p.id}}"),
            resolve("{{v}}", vars),
            resolve("{{d}}", vars),
            resolve("{{t}}") { ResolvedColumns(columns(it, "t" to null, type = array)) },
            resolve("{{t}}") { ResolvedColumns(columns(null, "t" to null)) },
            resolve("{{t}}"),
            resolve("{{t}}") { UnboundResult(NamedSource("x", UnboundNotHeld)) },
        ).map(::message)
        val notHeld = "is neither a variable in scope nor a column of a parent source."
        assertEquals(listOf(
            "{{zz}} $notHeld",
            "{{p.id}}: a qualified name is not bound; name the column without p.",
            "The variable {{v}} has no value and no default.",
            "{{d}}: the default value 'ten' does not read as the variable's type (pattern '').",
            "{{t}}: a value of the type _int4 cannot be passed as a parameter.",
            "{{t}} has no value: the query of its source returned no row (SELECT 1).",
            "{{t}}: the query of its source failed to run (SELECT 1).",
            "The query of a parent source cannot run (SELECT 1): {{x}} $notHeld",
        ), found)
        // A % line is refused, unless it is a builder line: that runs its builder's SELECT.
        assertSame(TextItem, resolve("%run nightly"))
        // Before the builder has tables, %builder c gives TextItem as well. Once table t of schema
        // s is added, it resolves to that table's SELECT with no parameters.
        assertSame(TextItem, resolve("%builder c"))
        child.effectiveBuilder("c").depicts += Table(Schema(null, "s", Project("x")), "t")
        assertEquals(RequestWithRows(PostQuerySpec("SELECT * FROM \"s\".\"t\" t1"), emptyList()), resolve("%builder c"))
    }

    @Test
    fun `placeholders become parameters in order, variables before columns, the nearest source first`() {
        // lim is 7 on the dashboard and 5 in the context. day has only a default, read with the
        // pattern dd.MM.yyyy.
        space.variables += SeriesInfo("lim", FieldKind.NUMBER, 7)
        space.root.variables += SeriesInfo("day", FieldKind.DATE, defaultValue = "05.01.2026", expression = "dd.MM.yyyy")
        // The context's variables win over the dashboard's; a table copy's row over the loaded one.
        val outcome = resolve(
            "SELECT {{a}}, {{ b }}, {{LIM}}, {{a}} WHERE d = {{day}}",
            listOf(SeriesInfo("lim", FieldKind.NUMBER, 5)),
            mapOf(parent to columns(parent, "a" to 3)),
        ) { ResolvedColumns(columns(it, "a" to 9, "b" to 2)) }
        // The default read through the pattern gives the same day as this ISO text, as a
        // java.sql.Date.
        val day = java.sql.Date.valueOf("2026-01-05")
        // Every placeholder becomes ?, so the repeated {{a}} is bound twice, while the names list
        // holds each placeholder once. {{ b }} is trimmed. {{LIM}} matches lim in any case and
        // keeps the case it was written in. a is 3 from the given row rather than 9 from the load,
        // and b is 2 from the load.
        assertEquals(RequestWithRows(
            PostQuerySpec("SELECT ?, ?, ?, ? WHERE d = ?", listOf(3, 2, 5, 3, day)),
            listOf("a" to 3, "b" to 2, "LIM" to 5, "day" to day),
        ), outcome)
    }

    @Test
    fun `a run loads the ancestors it needs first, then binds the first row of their result`() {
        FxToolkit.registerPrimaryStage()
        val workspace = TestDb.workspace("sourcesengine")
        val runs = mutableListOf<String>()
        // Delegates everything to the workspace executor but records each source name it runs, so
        // the order of ancestor loads can be checked.
        val executor = object : BackgroundExecutor by workspace.executor() {
            override fun execute(source: DataSource, request: RequestWithRows, maxRows: Int, callback: (ResolveOutcome) -> Unit) {
                runs += source.name
                workspace.executor().execute(source, request, maxRows, callback)
            }
        }
        // With id descending, orders' first row is the highest id. buyer binds customer_id from
        // that row, and item binds name from buyer and id from orders, two levels up.
        val orders = NameValidator.create(space, null, "orders", "SELECT id, customer_id FROM orders ORDER BY id DESC")
        val buyer = NameValidator.create(space, orders, "buyer", "SELECT name FROM customers WHERE id = {{customer_id}}")
        val item = NameValidator.create(space, buyer, "item", "SELECT {{name}}, {{id}}")
        // The callback completes the future. The outer get waits for the FX task, and the inner
        // get allows the run 10 seconds.
        fun run(s: DataSource): ResolvedQuery = WaitForAsyncUtils.asyncFx(Callable {
            CompletableFuture<ResolvedQuery>().also { f -> resolveReference(s, s.text, executor) { f.complete(it) } }
        }).get().get(10, TimeUnit.SECONDS)

        val resolved = run(item)
        // The executor runs only the two ancestors, orders before buyer; item's own text is just
        // resolved, not run.
        assertEquals(listOf("orders", "buyer"), runs)
        assertEquals(RequestWithRows(PostQuerySpec("SELECT ?, ?", listOf("Ada", 3)), listOf("name" to "Ada", "id" to 3)), resolved.binding)
        // sourceFor reports which ancestor supplied a value.
        assertSame(buyer, resolved.sourceFor("name"))
        // A parent without rows has no value to give; a failed one stops its children too.
        orders.text = "SELECT id, customer_id FROM orders WHERE id < 0"
        // With no orders row, buyer's binding fails with a ConditionRef target.
        assertTrue((run(buyer).binding as NamedSource).target is ConditionRef)
        orders.text = "SELECT nope"
        // When orders fails, item's failure wraps buyer's, and the inner target is the orders node
        // itself.
        val target = (run(item).binding as NamedSource).target as UnboundSourceUnbound
        assertSame(orders, (target.inner.target as LeafNode).node)
        assertTrue(TreeItemUtils.isTerminal(target))
    }
}
