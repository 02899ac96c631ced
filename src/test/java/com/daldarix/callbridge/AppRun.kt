/*
 * Launches the app the way the launcher would and prints the status and log text; it asserts
 * nothing, so it fails only if startup or the lookups throw.
 */
package com.daldarix.callbridge

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start with Robolectric as its host (README: run by name, not part of `mvn test`):
 * the application from the manifest, MainActivity through the launcher intent, and what the
 * screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() runs the activity through create, start and resume, so the status and log are
        // already drawn when read.
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== Status\n" + screen.findViewById<TextView>(R.id.statusView).text)
        println("== Log\n" + screen.findViewById<TextView>(R.id.logView).text)
    }
}
