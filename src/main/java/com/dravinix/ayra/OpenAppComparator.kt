/*
 * Sorts pairs by how their String second element matches want: exact match first, then prefix,
 * then substring, then everything else.
 */
package com.dravinix.ayra

class OpenAppComparator<T>(private val want: String) : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int {
        // Scores are case-sensitive: with want "cam", "camera" scores 1 and "Camera" scores 9.
        val sa = when { a.second == want -> 0; a.second.startsWith(want) -> 1; a.second.contains(want) -> 2; else -> 9 }
        val sb = when { b.second == want -> 0; b.second.startsWith(want) -> 1; b.second.contains(want) -> 2; else -> 9 }
        return compareValues(sa, sb)
    }
}
