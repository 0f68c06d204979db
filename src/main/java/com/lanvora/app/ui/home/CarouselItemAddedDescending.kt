/*
 * Orders carousel items newest first by comparing b's timestamp against a's, so 200 sorts before
 * 100.
 */
package com.lanvora.app.ui.home

/**
 *  Carrossel ordena por addedTimestamp descendente.
 */
private class CarouselItemAddedDescending : Comparator<CarouselItem> {
    override fun compare(a: CarouselItem, b: CarouselItem): Int =
        b.addedTimestamp.compareTo(a.addedTimestamp)
}
