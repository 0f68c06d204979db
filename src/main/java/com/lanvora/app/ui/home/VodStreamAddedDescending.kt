package com.lanvora.app.ui.home

import com.lanvora.app.data.api.models.VodStream

/**
 * Ordenação "Adicionados recentemente": o campo `added` vem como String
 * numérica e é convertido pra Long; do mais recente ao mais antigo.
 */
private class VodStreamAddedDescending : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        // A missing or non-numeric added counts as 0, so such streams sort last.
        val ta = a.added?.toLongOrNull() ?: 0L
        val tb = b.added?.toLongOrNull() ?: 0L
        // The operands are swapped to get newest first, so 200 sorts before 100.
        return tb.compareTo(ta)
    }
}
