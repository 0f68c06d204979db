package com.lanvora.app.data.prefs

import kotlin.comparisons.compareValues

/** Řadí záznamy sestupně podle hodnoty (nejvyšší první). */
class ResumePositionDescending : Comparator<MutableMap.MutableEntry<Int, Long>> {
    /**
     * Arguments are passed as b, a to reverse the order.
     */
    override fun compare(a: MutableMap.MutableEntry<Int, Long>, b: MutableMap.MutableEntry<Int, Long>): Int =
        compareValues(b.value, a.value)
}
