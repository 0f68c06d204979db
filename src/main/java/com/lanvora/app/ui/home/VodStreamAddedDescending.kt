package com.lanvora.app.ui.home

import com.lanvora.app.data.api.models.VodStream

/**
 * Ordenação "Adicionados recentemente": o campo `added` vem como String
 * numérica e é convertido pra Long; do mais recente ao mais antigo.
 */
private class VodStreamAddedDescending : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        // Throws if added is null or not numeric, which aborts the whole sort.
        val ta = a.added!!.toLong()
        val tb = b.added!!.toLong()
        // The operands are swapped to get newest first, so 200 sorts before 100.
        return tb.compareTo(ta)
    }
}
