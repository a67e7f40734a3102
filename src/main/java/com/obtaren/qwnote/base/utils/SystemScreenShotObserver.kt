/*
 * Tells its activity about screenshots. On Android 14 and later it uses the platform
 * screen-capture callback; on older versions it watches MediaStore images for new screenshot
 * files. start and stop must run on the main thread: start creates one Registration, and stop
 * drops it and stops it. Each Registration reports through dispatch, which posts to the main
 * thread. There deliverIfActive calls onScreenShot only if that registration is still current and
 * the activity is alive, so late events from a stopped registration are ignored.
 */
package com.obtaren.qwnote.base.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.obtaren.qwnote.base.api.QNTrace

@SuppressLint("InlinedApi", "ObsoleteSdkInt")
internal class SystemScreenShotObserver(
    private val activity: Activity,
    private val onScreenShot: () -> Unit,
) {
    /**
     * Required authorization differs by platform version.
     */
    fun getRequiredPermission(): String = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
            android.Manifest.permission.DETECT_SCREEN_CAPTURE
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> android.Manifest.permission.READ_MEDIA_IMAGES
        else -> android.Manifest.permission.READ_EXTERNAL_STORAGE
    }

    private val handler = Handler(Looper.getMainLooper())

    private var registration: Registration? = null

    fun start(): Boolean {
        // Keeps registration confined to the main thread, where deliverIfActive also reads it.
        check(Looper.myLooper() == Looper.getMainLooper())
        // A second start while already registered does nothing but still reports success.
        if (registration != null) {
            return true
        }
        if (activity.isFinishing || activity.isDestroyed ||
            ContextCompat.checkSelfPermission(activity, getRequiredPermission()) != PackageManager.PERMISSION_GRANTED ) {
            return false
        }
        // Registering can throw SecurityException if permission is lost after the check. The
        // assignment then never happens, registration stays null, and start returns false.
        return try {
            registration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ScreenCaptureRegistration(activity, ::dispatch)
            } else {
                MediaRegistration(activity, ::dispatch)
            }
            true
        } catch (e: SecurityException) {
            QNTrace.w("base", "SystemScreenShotObserver", "Screenshot permission denied during registration")
            false
        }
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Clearing registration before stopping makes any delivery already posted from it fail the
        // identity check in deliverIfActive.
        val current = registration
        registration = null
        current?.stop()
    }

    private fun dispatch(source: Registration) {
        // Events can arrive on the media observer's own thread, so onScreenShot is always moved to
        // the main thread.
        handler.post { deliverIfActive(source) }
    }

    private fun deliverIfActive(source: Registration) {
        if (registration === source &&
            !activity.isFinishing && !activity.isDestroyed
        ) {
            onScreenShot()
        }
    }

    private sealed interface Registration {
        fun stop()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private class ScreenCaptureRegistration(
        private val activity: Activity,
        onScreenShot: (Registration) -> Unit,
    ) : Registration {
        /**
         * The callback passes this registration, so the outer observer can tell it apart from one
         * that was replaced.
         */
        private val callback = Activity.ScreenCaptureCallback { onScreenShot(this) }

        init {
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
        }

        override fun stop() {
            activity.unregisterScreenCaptureCallback(callback)
        }
    }

    private class MediaRegistration(
        activity: Activity,
        private val onScreenShot: (Registration) -> Unit,
    ) : Registration {
        private val contentResolver = activity.applicationContext.contentResolver
        /**
         * Each MediaRegistration owns its own thread, so the filter's set and registeredUris are
         * used from that one thread only.
         */
        private val thread = HandlerThread("SystemScreenShotObserver").apply { start() }
        private val handler = Handler(thread.looper)
        /**
         * Wall-clock time, because MediaStore dates are wall-clock values too.
         */
        private val startedAtMillis = System.currentTimeMillis()
        private val filter = ScreenShotMediaFilter(startedAtMillis)
        private val uris = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
        )
        private val registeredUris = mutableListOf<Uri>()
        /**
         * Both onChange overloads rescan every collection and do not use the reported uri, which
         * can be null.
         */
        private val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                rescanUris()
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                rescanUris()
            }
        }

        init {
            // Setup runs after the constructor returns, so a SecurityException here is handled
            // below and not by start's catch.
            handler.post {
                // Initial scan, observer registration and rescans all run on the observer thread.
                try {
                    // Initial scan: remember images taken before observation started
                    for (uri in uris) queryUri(true, uri)
                    // Start monitoring new screenshots
                    for (uri in uris) {
                        contentResolver.registerContentObserver(uri, true, observer)
                        registeredUris += uri
                    }
                    // Subsequent screenshots
                    rescanUris()
                } catch (e: SecurityException) {
                    QNTrace.w(
                        "base",
                        "SystemScreenShotObserver",
                        "Media permission revoked; screenshot observation stopped",
                    )
                    // unregisterContentObserver removes the observer from every uri at once, so
                    // one call covers all registered collections.
                    if (registeredUris.isNotEmpty()) {
                        contentResolver.unregisterContentObserver(observer)
                        registeredUris.clear()
                    }
                    // The thread ends after its pending messages. This registration stays current
                    // in the outer observer but sends no more events.
                    thread.quitSafely()
                }
            }
        }

        private fun rescanUris() {
            try {
                for (uri in uris) queryUri(false, uri)
            } catch (e: SecurityException) {
                QNTrace.w(
                    "base",
                    "SystemScreenShotObserver",
                    "Media permission revoked; screenshot observation stopped",
                )
                if (registeredUris.isNotEmpty()) {
                    contentResolver.unregisterContentObserver(observer)
                    registeredUris.clear()
                }
                thread.quitSafely()
            }
        }

        private fun queryUri(isInit: Boolean, uri: Uri) {
            val now = System.currentTimeMillis()
            val projection = ArrayList<String>()
            projection += MediaStore.MediaColumns._ID
            projection += MediaStore.MediaColumns.DISPLAY_NAME
            projection += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
            projection += MediaStore.MediaColumns.DATE_ADDED
            projection += MediaStore.MediaColumns.DATE_TAKEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection += MediaStore.MediaColumns.IS_PENDING
            }
            // Selects rows added within the last MAX_AGE_MS, converted to seconds to match
            // DATE_ADDED. For example, now = 50000 ms gives (50000 - 10000) / 1000 = 40, so rows
            // added from second 40 on. The ascending order reports older rows first.
            contentResolver.query(
                uri,
                projection.toTypedArray(),
                "${MediaStore.MediaColumns.DATE_ADDED} >= ?",
                arrayOf(((now - ScreenShotMediaFilter.MAX_AGE_MS) / 1000L).toString()),
                "${MediaStore.MediaColumns.DATE_ADDED} ASC, ${MediaStore.MediaColumns._ID} ASC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection order: 0 id, 1 name, 2 relative path or
                    // data, 3 date added, 4 date taken, and 5 pending on Q and later.
                    val id = cursor.getLong(0)
                    val rowUri = ContentUris.withAppendedId(uri, id).toString()
                    // Pending rows are still being written. They are neither accepted nor
                    // remembered, so a later change can report them once the flag clears.
                    val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cursor.getInt(5) != 0
                    // On the initial scan, images taken before observation started are only
                    // remembered, so they never count as new. A row with DATE_TAKEN 0 also falls
                    // in this case.
                    val initiallySeenWhileActive =
                        isInit && !pending && cursor.getLong(4) < startedAtMillis
                    if (initiallySeenWhileActive) {
                        filter.remember(rowUri)
                        continue
                    }
                    if (!pending && filter.accept(
                            uri = rowUri,
                            name = cursor.getString(1).orEmpty(),
                            path = cursor.getString(2).orEmpty(),
                            dateAddedSeconds = cursor.getLong(3),
                            dateTakenMillis = cursor.getLong(4),
                            nowMillis = now,
                        )
                    ) {
                        // Runs on the observer thread; dispatch moves delivery to the main thread.
                        onScreenShot(this)
                    }
                }
            }
        }

        override fun stop() {
            // Cleanup is posted, so it runs on the observer thread after any queued setup or
            // rescan and never alongside them.
            handler.post {
                if (registeredUris.isNotEmpty()) {
                    contentResolver.unregisterContentObserver(observer)
                    registeredUris.clear()
                }
                thread.quitSafely()
            }
        }
    }

}
