/*
 * Sorts EPG programs by ascending startTime via compareValues, which puts nulls first.
 */
package com.lanvora.app.data.repository

import com.lanvora.app.data.api.models.EpgProgram

class EpgStartTimeComparator(): Comparator<EpgProgram> {

    override fun compare(first: EpgProgram, second: EpgProgram): Int {
        return compareValues(first.startTime, second.startTime)
    }


}
