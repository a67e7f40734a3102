/*
 * Runs the README's QwenNoteClient example against a DemoBackend. It seeds one ready recording
 * task, logs in, starts the minutes and audio-memo loads, and checks what their callbacks log. The
 * callbacks only write to the log under the Example tag. So the test reads Robolectric's ShadowLog
 * until both success lines appear, then checks that no failure line was written.
 */
package com.obtaren.qwnote.sdk

import android.content.Context
import android.util.Log
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery
import com.obtaren.qwnote.quabezo.melvador.MelvaDorItem
import com.obtaren.qwnote.quabezo.melvador.MelvaDorListCallback
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientConfig
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientCredential
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import demo.sdkCredential
import demo.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The README's QwenNoteClient example, pasted as written, against the demo backend and the cloud stand-in started in this process. */
@RunWith(RobolectricTestRunner::class)
class QwenNoteClientExampleTest {
    /**
     * Each test instance starts its own backend, and tearDown stops it after logging out.
     */
    private val backend = DemoBackend().start(0)

    @After
    fun tearDown() {
        QwenNoteClient.logout()
        backend.stop()
    }

    @Test
    fun theReadmeExampleLogsInAndLoadsTheAccountsMinutesAndAudioMemos() {
        val context: Context = RuntimeEnvironment.getApplication()
        val credential = backend.sdkCredential()
        // Seeds a task titled Weekly sync, in READY state, for the logged-in account; the minutes
        // page must list it.
        RecordingStore.put(credential.getString("accountId"), RecordingStore.Task("example", "Weekly sync", RecordingStore.READY, 1000))

        QwenNoteClient.init(context, QwenNoteClientConfig(credential.getString("appKey"), "example-device"))
        QwenNoteClient.login(QwenNoteClientCredential(credential.getString("accountId"), credential.getString("accessUrl"), credential.getString("accessToken")))
        QwenNoteClient.listMinutes().loadPage(MinutesListQuery(), object : QNCallback<MinutesListPage> {
            // Each minutes item's title comes from its portal task model.
            override fun onSuccess(result: MinutesListPage) { Log.i("Example", "minutes: " + result.items.map { it.portalTaskModel().title }) }
            override fun onException(exception: QNError) { Log.e("Example", "minutes failed: " + exception.reason) }
        })
        QwenNoteClient.audioMemos().loadAudioMemos(object : MelvaDorListCallback {
            override fun onSuccess(audioMemos: List<MelvaDorItem>) { Log.i("Example", "audio memos: " + audioMemos.map { it.content }) }
            override fun onFailure(error: Throwable) { Log.e("Example", "audio memos failed", error) }
        })

        // ShadowLog keeps what android.util.Log wrote under a tag; this keeps only the messages
        // that start with prefix.
        fun logged(prefix: String) = ShadowLog.getLogsForTag("Example").map { it.msg }.filter { it.startsWith(prefix) }
        // The minutes line must name the seeded task, while the memo line only needs to exist,
        // even with no memos in it.
        waitFor(20_000) { logged("minutes: ").any { "Weekly sync" in it } && logged("audio memos: ").isNotEmpty() }
        assertEquals(emptyList<String>(), logged("minutes failed") + logged("audio memos failed"))
        // RecordingStore is reached statically rather than through this test's backend, so the
        // seeded task is removed explicitly.
        RecordingStore.remove(credential.getString("accountId"), "example")
    }
}
