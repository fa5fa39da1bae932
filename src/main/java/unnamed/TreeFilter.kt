/*
 * Holds the tree search settings and tests names or text against the trimmed query, as a
 * case-insensitive substring, an exact case-insensitive name, or a case-insensitive regular
 * expression.
 */
package unnamed

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class TreeFilter {
    /**
     * Trimmed on assignment; null or blank makes every name and text match.
     */
    var text: String? = null
        set(value) { field = value?.trim() }
    var isRegex: Boolean = false
    var isSearchTags: Boolean = false
    var isSearchComments: Boolean = false
    var isExact: Boolean = false

    fun matchesName(text: String): Boolean {
        val q = effectiveText() ?: return true
        return when {
            isRegex -> regexFind(text, q)
            isExact -> text.equals(q, ignoreCase = true)
            else -> text.contains(q, ignoreCase = true)
        }
    }

    /**
     * Unlike matchesName, ignores isExact, so tag and comment text is searched by substring or
     * regex only.
     */
    fun matchesText(text: String): Boolean {
        val q = effectiveText() ?: return true
        return if (isRegex) regexFind(text, q) else text.contains(q, ignoreCase = true)
    }

    private fun effectiveText(): String? = text?.takeIf { it.isNotBlank() }

    private fun regexFind(text: String, query: String): Boolean {
        val pattern = try {
            Pattern.compile(query, Pattern.CASE_INSENSITIVE)
        } catch (e: PatternSyntaxException) {
            // An invalid pattern matches nothing.
            return false
        }
        return pattern.matcher(text).find()
    }
}
