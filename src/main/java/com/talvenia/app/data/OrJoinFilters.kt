/*
 * Comma-joins pair.second, prefixing each entry with the key in pair.first through OrPrefixFilter.
 */
package com.talvenia.app.data

private object OrJoinFilters :
    (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence =
        pair.second.joinToString(",", transform = OrPrefixFilter(pair))
}
