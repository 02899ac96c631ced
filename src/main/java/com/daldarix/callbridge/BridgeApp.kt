/*
 * Initializes the settings store, then logs a startup line, at application creation.
 */
package com.daldarix.callbridge

import android.app.Application

class BridgeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SettingsStore.init(this)
        LogBus.log("APP", "Cave Call Bridge started")
    }
}
