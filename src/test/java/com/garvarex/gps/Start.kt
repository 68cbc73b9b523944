package com.garvarex.gps

import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import portal.PortalServer

/** The start: launches MainActivity under Robolectric as Android would, with the portal stand-in serving its update. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Sends the app's Log output to stdout so the run shows it.
        ShadowLog.stream = System.out
        val activity = launch(PortalServer.serve(File("stubs/portal/update.json").readText()))
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: " + shadowOf(it).title + "\n" + shadowOf(it).message)
        }
    }
}

/** Creates, starts and resumes MainActivity with UPDATE_URL set to [updateUrl], then waits for its coroutines. */
fun launch(updateUrl: String): MainActivity {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    // Set before setup(), because buildActivity has not yet run onCreate, where the update check
    // reads UPDATE_URL.
    controller.get().UPDATE_URL = updateUrl
    val activity = controller.setup().get()
    // Polls until the activity's coroutines end, giving up after 10 s. The sleep leaves time for
    // network threads.
    val deadline = System.currentTimeMillis() + 10_000
    while (activity.lifecycleScope.coroutineContext.job.children.any { it.isActive } &&
        System.currentTimeMillis() < deadline) {
        idleMainLooper()
        Thread.sleep(10)
    }
    // Runs any callbacks the last coroutine posted.
    idleMainLooper()
    return activity
}
