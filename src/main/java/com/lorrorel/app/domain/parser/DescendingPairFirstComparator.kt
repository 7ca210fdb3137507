package com.lorrorel.app.domain.parser

import java.util.Comparator

/** Orders pairs by their first value, largest first. */
class DescendingPairFirstComparator : Comparator<Pair<Double, *>> {
    /**
     * Swapped operands give descending order, and NaN, ranked highest by Double.compareTo, sorts
     * first.
     */
    override fun compare(a: Pair<Double, *>, b: Pair<Double, *>) = b.first.compareTo(a.first)
}
