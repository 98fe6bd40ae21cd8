/*
 * Application entry point that prepares app-wide state once per process: encrypted storage first,
 * then a network time source.
 */
package com.garmetra.mobile.learning

import android.app.Application
import android.util.Log
import com.instacart.library.truetime.TrueTimeRx
import io.reactivex.schedulers.Schedulers

/**
 * Inits the encrypted preferences and TrueTime, which fetches the time from an NTP server.
 */
class OceanTechApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Prefs must be initialised here before any screen reads it, because its preferences field
        // is lateinit.
        Prefs.init(this)
        initTrueTime()
    }

    private fun initTrueTime() {
        // The NTP sync runs asynchronously on the IO scheduler, so onCreate does not wait for it,
        // and a failure is only printed.
        TrueTimeRx.build().initializeRx("time.google.com")
                .subscribeOn(Schedulers.io())
                .subscribe({ date ->
                    Log.v("!!!!!", "TrueTime was initialized and we have a time: $date")
                }, { throwable ->
                    throwable.printStackTrace()
                })
    }
}
