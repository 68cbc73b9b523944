/*
 * Robolectric tests that launch MainActivity through the shared launch helper and check what it
 * sets up: the full-screen WebView on the portal, the notification channel, push registration and
 * the user login bridge, the update dialog with its download, and back navigation. Each test reads
 * its results from shadows, ShadowLog messages under the "OneSignal" and "OneSignalGPS" tags, and
 * shared preferences. Update tests point UPDATE_URL at a PortalServer URL serving a chosen body,
 * and launch waits for the activity's coroutines before any assertion runs.
 */
package com.garvarex.gps

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val noUpdate = "http://127.0.0.1:9/none"

    /**
     * Keeps only the message texts for the tag, in logging order, so tests can compare exact lists
     * or search for one line.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun opensPortalFullScreen() {
        val activity = launch(noUpdate)
        val webView = webView(activity)
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && databaseEnabled && useWideViewPort && allowFileAccess)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(webView.isVerticalScrollBarEnabled || webView.isHorizontalScrollBarEnabled)
        val window = activity.window
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        fun barsVisible() = window.decorView.rootWindowInsets.isVisible(bars)
        // Bars start hidden. Showing them by hand and then giving the window focus must hide them
        // again, so the activity hides them on focus as well as at start.
        assertFalse(barsVisible())
        window.insetsController!!.show(bars)
        idleMainLooper()
        assertTrue(barsVisible())
        activity.onWindowFocusChanged(true)
        idleMainLooper()
        assertFalse(barsVisible())
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
    }

    @Test
    fun createsNotificationChannelWithOwnSound() {
        val activity = launch(noUpdate)
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("gps_notif_v2")
        assertEquals("Notifikasi GPS", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("android.resource://com.garvarex.gps/${R.raw.notif}", channel.sound.toString())
    }

    @Test
    fun registersForPushAndAsksPermission() {
        launch(noUpdate)
        // The exact list also checks the order: init comes before the permission request, and
        // launch logs no login under this tag.
        assertEquals(listOf("initWithContext: YOUR_ONESIGNAL_APP_ID", "requestPermission(true): true"), logs("OneSignal"))
        assertTrue("Notification permission: true" in logs("OneSignalGPS"))
    }

    @Test
    fun bridgeLogsInTrimmedUserAndRefusesBlankOrNull() {
        val bridge = shadowOf(webView(launch(noUpdate))).getJavascriptInterface("Android")
        val setUser = bridge.javaClass.getMethod("setOneSignalUser", String::class.java)
        // The blank and "null" inputs are both refused, counted as 2 below, while " 42 " is
        // trimmed to "42" before login.
        listOf("  ", "null", " 42 ").forEach { setUser.invoke(bridge, it) }
        assertEquals(listOf("login: 42"), logs("OneSignal").filter { it.startsWith("login") })
        assertEquals(2, logs("OneSignalGPS").count { it == "loginOneSignal: ID kosong" })
    }

    @Test
    fun pageLoadLogsInUserFromWindowAndRefusesEmpty() {
        val webView = webView(launch(noUpdate))
        val page = shadowOf(webView)
        page.webViewClient.onPageFinished(webView, "https://portal.example/")
        assertTrue(page.lastEvaluatedJavascript.contains("window.myUserId"))
        // The callback gets the JSON-encoded result, so "\"\"" is an empty string and is refused,
        // while "\"7\"" logs in as 7.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"7\"")
        assertEquals(listOf("login: 7"), logs("OneSignal").filter { it.startsWith("login") })
        assertTrue("USER ID KOSONG - OneSignal.login tidak dijalankan" in logs("OneSignalGPS"))
    }

    private fun update(versionCode: Int, changelog: String = "") = launch(PortalServer.serve(
        """{"versionCode":$versionCode,"versionName":"2.0","url":"https://portal.example/GPS.apk"$changelog}"""))

    private fun downloads(activity: MainActivity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun newerVersionOffersUpdateThatDownloads() {
        val activity = update(5, ""","changelog":"Baru"""")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update tersedia", shadowOf(dialog).title)
        assertEquals("Versi baru 2.0 tersedia.\n\nBaru", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        // The positive button stores the download id under "download_id" in the "update"
        // preferences. Reading -1 means nothing was stored.
        val id = activity.getSharedPreferences("update", Context.MODE_PRIVATE).getLong("download_id", -1)
        val request = shadowOf(downloads(activity).getRequest(id))
        assertEquals("https://portal.example/GPS.apk", request.uri.toString())
        assertEquals("GPS 2.0", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/GPS.apk"))
    }

    @Test
    fun laterClosesDialogWithoutDownloadAndNoChangelogGivesDefault() {
        val activity = update(5)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With no changelog field, the default text follows the version line.
        assertEquals("Versi baru 2.0 tersedia.\n\nTersedia versi aplikasi terbaru.", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMainLooper()
        assertFalse(dialog.isShowing)
        assertEquals(0, downloads(activity).requestCount)
    }

    @Test
    fun noDialogWhenNotNewerOrOnHttpError() {
        update(1)
        // Version 1 is not newer, so no dialog appears, but the fetched version is still logged.
        assertTrue("Versi server: 1" in logs("OneSignalGPS"))
        // Renaming the path gives a URL the server has no context for, so the check gets an HTTP
        // error. It must log no failure and show no dialog, and the null latest dialog also covers
        // the update(1) launch above.
        launch(PortalServer.serve("{}").replace("update.json", "missing.json"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(logs("OneSignalGPS").any { it.startsWith("Gagal cek update") })
    }

    @Test
    fun backGoesBackInPortalThenLeaves() {
        val activity = launch(noUpdate)
        val page = shadowOf(webView(activity))
        page.pushEntryToHistory("https://portal.example/a")
        page.pushEntryToHistory("https://portal.example/b")
        // The first press goes back once in the WebView history. From the first entry nothing is
        // left to go back to, so the second press finishes the activity.
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
