package com.instacart.library.truetime

import io.reactivex.Single
import java.util.Date

/**
 * Stand-in for the TrueTime library's Rx entry point: only the members this app calls.
 */
class TrueTimeRx private constructor() {

    /**
     * Queries the host over SNTP when subscribed and emits the corrected date, or the error.
     */
    fun initializeRx(ntpHost: String): Single<Date> = Single.fromCallable { TrueTime.query(ntpHost, 5000) }

    companion object {
        @JvmStatic
        fun build(): TrueTimeRx = TrueTimeRx()
    }
}
