package com.lanvora.app.ui.player

/**
 * Metadados de cor do decoder (standard, transfer, range); -1 = não definido.
 */
internal class DecoderColor {
    /**
     * Volatile so writes from one thread are visible to readers on others.
     */
    @Volatile var standard: Int = -1
    @Volatile var transfer: Int = -1
    @Volatile var range: Int = -1

    fun reset() {
        standard = -1
        transfer = -1
        range = -1
    }
}
