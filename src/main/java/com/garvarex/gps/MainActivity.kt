/*
 * Hosts a web portal in a full-screen WebView and links the signed-in web user to OneSignal push
 * notifications. onCreate prepares the window, creates the notification channel, initialises
 * OneSignal and asks for notification permission, then configures the WebView and loads the
 * portal. After each page load, window.myUserId is read by script and passed to loginOneSignal,
 * and pages can also send an ID through the "Android" bridge. onCreate also starts checkForUpdate,
 * which reads a JSON manifest off the main thread and, when its versionCode is newer, shows a
 * dialog whose Update button hands the APK URL to DownloadManager.
 */
package com.garvarex.gps

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.onesignal.OneSignal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    /**
     * Passed to OneSignal.initWithContext in onCreate.
     */
    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    /**
     * Public and mutable; checkForUpdate reads it on the IO dispatcher, not when the activity is
     * created.
     */
    var UPDATE_URL = "https://portal.example/app/update.json"

    companion object {

        private const val TAG = "OneSignalGPS"

        /**
         * Android fixes a channel's sound once the channel exists, so changing the sound or
         * importance takes effect only under a new ID.
         */
        private const val NOTIFICATION_CHANNEL_ID = "gps_notif_v2"

    }

    /**
     * Does nothing below API 26, where channels do not exist; repeating the call with the same ID
     * does not reset settings the user changed.
     */
    private fun createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Points at the bundled raw resource through the app's own package, so the system can
            // play it for this channel.
            val soundUri = Uri.parse(
                "android.resource://${packageName}/${R.raw.notif}"
            )

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Notifikasi GPS",
                NotificationManager.IMPORTANCE_HIGH
            )

            channel.description =
                "Notifikasi pesan dan aktivitas GPS"

            channel.setSound(
                soundUri,
                audioAttributes
            )

            val notificationManager =
                getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

            notificationManager.createNotificationChannel(channel)

            Log.d(
                TAG,
                "Notification Channel dibuat: $NOTIFICATION_CHANNEL_ID"
            )

        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Log.e("TESTGPS", "MAIN ACTIVITY BARU BERJALAN")

        // From API 28, lets content draw into the display cutout area, which matches the
        // edge-to-edge layout set next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        makeFullScreenTransparent()

        setContentView(R.layout.activity_main)

        createNotificationChannel()

        // OneSignal dengan try-catch agar tidak crash jika ada error
        try {

            OneSignal.initWithContext(
                this,
                ONESIGNAL_APP_ID
            )

            Log.d(
                TAG,
                "OneSignal berhasil di-init"
            )

        } catch (e: Exception) {

            Log.e(
                TAG,
                "OneSignal INIT ERROR: ${e.message}",
                e
            )

        }

        // requestPermission suspends until the user answers, so it runs in lifecycleScope and is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch {

            try {

                val granted =
                    OneSignal.getNotifications()
                        .requestPermission(true)

                Log.d(
                    TAG,
                    "Notification permission: $granted"
                )

            } catch (e: Exception) {

                Log.e(
                    TAG,
                    "Permission error: ${e.message}",
                    e
                )

            }

        }

        webView = findViewById(R.id.webView)

        webView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            null
        )

        with(webView.settings) {

            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // cacheMode LOAD_DEFAULT uses cached pages when they are valid and the network
            // otherwise.
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            databaseEnabled = true

            // Izinkan autoplay audio/video tanpa interaksi pengguna
            mediaPlaybackRequiresUserGesture = false
        }

        with(CookieManager.getInstance()) {

            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, so it needs the instance found
            // above.
            setAcceptThirdPartyCookies(webView, true)

        }

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Exposed to page scripts as window.Android; WebView calls setOneSignalUser on its own
        // background thread, and loginOneSignal moves the work into lifecycleScope.
        webView.addJavascriptInterface(
            object {

                @JavascriptInterface
                fun setOneSignalUser(
                    externalId: String
                ) {

                    Log.d(
                        TAG,
                        "Bridge menerima user ID: [$externalId]"
                    )

                    loginOneSignal(externalId)

                }

            },
            "Android"
        )

        webView.webViewClient =
            object : WebViewClient() {

                // Runs after every finished page load, so OneSignal login is attempted again on
                // each navigation within the portal.
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {

                    super.onPageFinished(view, url)

                    Log.d(
                        TAG,
                        "Halaman selesai: $url"
                    )

                    // The callback receives the script result as JSON text, so a string comes back
                    // in quotes: an ID 42 arrives as "42" with the quotes, and the empty fallback
                    // arrives as two quote marks.
                    view?.evaluateJavascript(
                        """
                        (function() {

                            if (
                                typeof window.myUserId !== 'undefined' &&
                                window.myUserId !== null
                            ) {

                                return String(
                                    window.myUserId
                                );

                            }

                            return '';

                        })();
                        """.trimIndent()
                    ) { rawValue ->

                        Log.d(
                            TAG,
                            "window.myUserId mentah: [$rawValue]"
                        )

                        // Strips escaped quotes first, then plain ones. For example, a raw value
                        // of "42" with its quotes becomes 42, and two bare quote marks become
                        // empty.
                        val externalId = rawValue
                            .replace("\\\"", "")
                            .replace("\"", "")
                            .trim()

                        Log.d(
                            TAG,
                            "userId bersih: [$externalId]"
                        )

                        // The literal null is what evaluateJavascript returns when the script
                        // produces no value, so it is rejected along with the empty string.
                        if (
                            externalId.isNotEmpty() &&
                            externalId != "null"
                        ) {

                            loginOneSignal(externalId)

                        } else {

                            Log.w(
                                TAG,
                                "USER ID KOSONG - OneSignal.login tidak dijalankan"
                            )

                        }

                    }

                }

            }

        webView.loadUrl("https://portal.example/")
        // Both calls return at once: the page loads and the update check runs in the background at
        // the same time.
        checkForUpdate()

    }
    /**
     * Failures of any kind (network, non-JSON body, missing keys, package lookup) are logged and
     * end the check without telling the user.
     */
    private fun checkForUpdate() {

        lifecycleScope.launch {

            try {

                // The blocking connection runs on the IO dispatcher and yields either the body
                // text or null for any status other than 200.
                val result = withContext(Dispatchers.IO) {

                    val connection = URL(UPDATE_URL).openConnection() as HttpURLConnection

                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.requestMethod = "GET"

                    try {

                        // Reading responseCode opens the connection, so timeouts and connection
                        // errors are thrown here and reach the outer catch.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            null
                        } else {

                            connection.inputStream.bufferedReader().use {
                                it.readText()
                            }

                        }

                    } finally {
                        // Runs even when reading the body throws, so the connection is always
                        // released.
                        connection.disconnect()
                    }

                }

                // An empty or missing body ends the check quietly, with no dialog.
                if (result.isNullOrEmpty()) return@launch

                val json = JSONObject(result)

                // getLong and getString throw JSONException when a key is missing; changelog alone
                // is optional and falls back to a default text.
                val latestVersionCode = json.getLong("versionCode")
                val latestVersionName = json.getString("versionName")
                val downloadUrl = json.getString("url")
                val changelog = json.optString("changelog", "Tersedia versi aplikasi terbaru.")

                // getLongVersionCode also includes versionCodeMajor on API 28 and later, giving
                // the same 64-bit scale as the server value.
                val currentVersionCode = packageManager
                    .getPackageInfo(packageName, 0)
                    .let { PackageInfoCompat.getLongVersionCode(it) }

                Log.d(TAG, "Versi aplikasi: $currentVersionCode")
                Log.d(TAG, "Versi server: $latestVersionCode")

                // For example, installed 12 and server 13 shows the dialog; a server value of 12
                // or lower does nothing.
                if (latestVersionCode > currentVersionCode) {

                    showUpdateDialog(
                        latestVersionName,
                        downloadUrl,
                        changelog
                    )

                }

            } catch (e: Exception) {

                Log.e(TAG, "Gagal cek update: ${e.message}", e)

            }

        }

    }

    /**
     * The dialog is not cancellable, so the back key and outside touches do not close it; only
     * Later or Update do.
     */
    private fun showUpdateDialog(
        versionName: String,
        downloadUrl: String,
        changelog: String
    ) {

        AlertDialog.Builder(this)

            .setTitle("Update tersedia")
            .setMessage("Versi baru $versionName tersedia.\n\n$changelog")
            .setCancelable(false)

            .setNegativeButton("Nanti") { dialog, _ ->
                dialog.dismiss()
            }

            .setPositiveButton("Update") { _, _ ->

                downloadUpdate(
                    downloadUrl,
                    versionName
                )

            }

            .show()

    }
    /**
     * Saves to the app-specific external Downloads folder under a fixed name, GPS.apk, which needs
     * no storage permission. An invalid URL makes the Request constructor throw, and that error is
     * logged.
     */
    private fun downloadUpdate(downloadUrl: String, versionName: String) {

        try {

            val request = DownloadManager.Request(Uri.parse(downloadUrl))

            request.setTitle("GPS $versionName")
            request.setDescription("Mengunduh update aplikasi...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

            request.setDestinationInExternalFilesDir(
                this,
                Environment.DIRECTORY_DOWNLOADS,
                "GPS.apk"
            )

            val downloadManager =
                getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            val downloadId = downloadManager.enqueue(request)

            // Keeps only the most recent download ID, overwriting any earlier one.
            getSharedPreferences("update", MODE_PRIVATE)
                .edit()
                .putLong("download_id", downloadId)
                .apply()

            Log.d(TAG, "Download update dimulai: $downloadId")

        } catch (e: Exception) {

            Log.e(TAG, "Download update gagal: ${e.message}", e)

        }

    }
    /**
     * Called both from the JavaScript bridge and from the page-finished callback, so the same ID
     * may be sent to OneSignal many times. It re-checks for empty or literal null because the
     * bridge passes its value without cleaning it.
     */
    private fun loginOneSignal(
        externalId: String
    ) {

        val cleanId = externalId.trim()

        if (
            cleanId.isEmpty() ||
            cleanId == "null"
        ) {

            Log.w(
                TAG,
                "loginOneSignal: ID kosong"
            )

            return

        }

        Log.d(
            TAG,
            "Mencoba OneSignal.login($cleanId)"
        )

        // OneSignal.login runs in lifecycleScope on the main dispatcher, which also returns bridge
        // calls from WebView's background thread to the UI side.
        lifecycleScope.launch {

            try {

                OneSignal.login(cleanId)

                Log.d(
                    TAG,
                    "OneSignal.login BERHASIL untuk ID: $cleanId"
                )

            } catch (e: Exception) {

                Log.e(
                    TAG,
                    "OneSignal.login ERROR: ${e.message}",
                    e
                )

            }

        }

    }

    /**
     * Lets the layout draw behind the system bars, makes the bars transparent and hides them; a
     * swipe shows them briefly.
     */
    private fun makeFullScreenTransparent() {

        WindowCompat.setDecorFitsSystemWindows(
            window,
            false
        )

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).apply {

            hide(
                WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.navigationBars()
            )

            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        }

    }

    override fun onWindowFocusChanged(
        hasFocus: Boolean
    ) {

        super.onWindowFocusChanged(
            hasFocus
        )

        // Re-hides the bars each time the window regains focus, for example after the update
        // dialog closes, because the system can show them again while focus is away.
        if (hasFocus)
            makeFullScreenTransparent()

    }

    override fun onPause() {

        super.onPause()

        // Writes cookies in memory to storage so the web session survives if the process is killed
        // while paused.
        CookieManager
            .getInstance()
            .flush()

    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {

        // The back key moves through the WebView's history first and closes the activity only when
        // no earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }

    }

}
