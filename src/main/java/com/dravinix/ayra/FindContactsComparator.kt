/*
 * Sorts pairs by their Int first element in ascending order, ignoring the second.
 */
package com.dravinix.ayra

class FindContactsComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int =
        compareValues(a.first, b.first)
}
