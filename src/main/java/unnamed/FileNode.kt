/*
 * Wraps a file or folder as a tree node built on Sql. Text is read from the file once, on the
 * first getText call, and then cached. setText replaces that cache. The language is picked from
 * the file extension, then from a few exact file names, and falls back to SQL. The content
 * property is separate: it parses the file's lines once through LinesParser. The file constructor
 * builds its children straight away. Each child's own constructor does the same, so the whole
 * subtree under a folder is created when the node is made. The no-argument root has no file and no
 * children.
 */
package unnamed

import com.wisecoders.dbschema.diagram.model.TreeUnit
import com.wisecoders.dbschema.schema.Sql
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Path
import java.util.Locale

/**
 * Класс-обертка для файлов, чтобы удобно использовать их в TreeView
 */
class FileNode : Sql {
    /**
     * Null means not read yet. After a failed read it holds the IOException message instead of the
     * file text.
     */
    private var cachedText: String? = null

    val children: MutableList<FileNode> = mutableListOf()
    val recursive: Boolean
    val parentNode: FileNode?

    private var loaded = false
    /**
     * Paired with loaded, so that a null parse result is cached too and is not read again.
     */
    private var cachedContent: String? = null

    /** Обычный конструктор, сразу загружает дочерние файлы */
    constructor(parent: FileNode, name: String?, file: File?, recursive: Boolean) : super(
        name ?: file?.let { FileNames.nameOf(it) }?.replace(Regex("-"), " ") ?: "Groovy Script"
    ) {
        // The super name is the explicit name if given, else FileNames.nameOf(file) with each
        // hyphen replaced by a space (so "my-query" becomes "my query"), else "Groovy Script".
        this.recursive = recursive
        this.file = file
        parentNode = parent
        // The recursive flag is only passed down to the children; it is not checked before loading
        // them.
        loadChildren()
    }

    /** Дефолтный конструктор, ничего не грузит */
    constructor() : super("Root") {
        recursive = false
        parentNode = null
    }

    override fun getText(): String? {
        try {
            // The read happens once. On an IOException the error message is stored as the text, so
            // later calls return that message rather than retrying.
            if (cachedText == null && file != null) FileInputStream(file).use { cachedText = StreamUtil.readText(it) }
        } catch (e: IOException) {
            cachedText = e.localizedMessage
        }
        return cachedText
    }

    override fun setText(text: String?) {
        cachedText = text
    }

    override fun getLanguage(): LanguageKind {
        // The extension is the lowercased text after the last dot, or "" when there is none. For
        // example "notes.MD" gives "md", which maps to Markdown.
        when (if (hasFile()) file!!.name.lowercase(Locale.getDefault()).substringAfterLast('.', "") else "") {
            "md" -> return LanguageKind.Markdown
            "sh", "bash" -> return LanguageKind.Bash
            "htm", "html", "css", "yml", "yaml", "txt" -> return LanguageKind.PlainText
            "json" -> return LanguageKind.Json
            "js" -> return LanguageKind.JavaScript
            "xml" -> return LanguageKind.XML
            "sql" -> return LanguageKind.SQL
            "groovy" -> return LanguageKind.Groovy
        }
        val fileName = if (hasFile()) file!!.name.lowercase(Locale.getDefault()) else ""
        // A file named "Dockerfile" lowercases to "dockerfile" and gives Bash. Every other case,
        // including folders and the root, falls through to SQL.
        if (fileName == "makefile" || fileName == "dockerfile") return LanguageKind.Bash
        return LanguageKind.SQL
    }

    override fun setLanguage(language: LanguageKind) {
        super.setLanguage(language)
    }

    val content: String?
        get() {
            if (!loaded) {
                // The flag is set before reading, so a failed or empty read is not repeated.
                loaded = true
                cachedContent = readFileContent()
            }
            return cachedContent
        }

    fun loadChildren() {
        if (hasFile() && file!!.isDirectory) {
            // Clearing first lets a later reload rebuild the list instead of appending duplicates.
            children.clear()
            var files: Array<File>? = file!!.listFiles()
            // listFiles returns null on an I/O error, so that case is treated as an empty folder.
            if (files == null) files = arrayOf<File>()
            for (f in files) children.add(
                FileNode(
                    this,
                    null,
                    f,
                    recursive
                )
            )
        }
    }


    private fun readFileContent(): String? {
        val f = file
        if (f == null || f.isDirectory) return null
        try {
            FileInputStream(f).use { fis ->
                BufferedReader(
                    InputStreamReader(
                        fis, Charsets.UTF_8
                    ), 8192
                ).use { reader -> return LinesParser.parse(reader.lineSequence()) }
            }
        } catch (ignored: IOException) {
        }
        // Reached for folders, for a node with no file, or after an IOException.
        return null
    }

    fun isFolder(): Boolean {
        return hasFile() && file!!.isDirectory
    }

    fun isUnder(path: Path): Boolean {
        if (file != null) {
            val p = file!!.toPath()
            // Path.startsWith compares whole name elements, so "/a/bc" is not under "/a/b".
            return p == path || p.startsWith(path)
        }
        return false
    }

    override fun getParent(): TreeUnit? = parentNode

    override fun getSymbolicName(): String {
        return "Groovy Script"
    }

    override fun getIcon(): DashboardIcon {
        return IconRegistry.scriptIcon()
    }

    override fun refresh() {}

    override fun toString(): String {
        // FileTreeItem compares this value with the host's selectedName.
        return name
    }

}
