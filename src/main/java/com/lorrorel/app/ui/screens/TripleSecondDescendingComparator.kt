package com.lorrorel.app.ui.screens

/** Ordena pelo segundo valor do Triple, do maior para o menor. */
internal class TripleSecondDescendingComparator : Comparator<Triple<*, Double, *>> {
    /**
     * Comparing b before a puts larger values first, e.g. 30.0 before 12.5.
     */
    override fun compare(a: Triple<*, Double, *>, b: Triple<*, Double, *>) = compareValues(b.second, a.second)
}
