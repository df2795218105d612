/*
 * Applies the same key-prefix rule as AndPrefixFilter for the entries that AndJoinFilters2 joins,
 * inserting a dot only for filters that are not parenthesised.
 */
package com.talvenia.app.data

internal class AndPrefixFilter2(
    private val pair: Pair<String, List<String>>,
) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence {
        // A half-wrapped filter still gets a dot: with key "or", "(x)" gives "or(x)" but "(x"
        // gives "or.(x".
        val isLogicOp =
            filter.startsWith("(") && filter.endsWith(")")

        val prefix =
            if (isLogicOp) {
                "" // and(...) / or(...)
            } else {
                "."                  // eq.val, like.*x*, …
            }
        return "${pair.first}${prefix}${filter}"
    }
}
