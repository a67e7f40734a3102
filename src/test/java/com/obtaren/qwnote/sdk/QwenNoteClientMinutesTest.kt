package com.obtaren.qwnote.sdk

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery
import com.obtaren.qwnote.paas.tag.MinutesTagDraft
import com.obtaren.qwnote.paas.tag.MinutesTagPage
import com.obtaren.qwnote.sdk.openapi.QwenNoteClient
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientConfig
import com.obtaren.qwnote.sdk.openapi.QwenNoteClientCredential
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import demo.sdkCredential
import demo.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The minutes list, search and tag jobs of a logged-in QwenNoteClient, against the demo backend and the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class QwenNoteClientMinutesTest {
    private val backend = DemoBackend("13800000000:123456:Ann").start(0)
    private lateinit var accountId: String

    @Before
    fun login() {
        val credential = backend.sdkCredential()
        accountId = credential.getString("accountId")
        QwenNoteClient.init(RuntimeEnvironment.getApplication(), QwenNoteClientConfig(credential.getString("appKey"), "did"))
        QwenNoteClient.login(QwenNoteClientCredential(accountId, credential.getString("accessUrl"), credential.getString("accessToken")))
        waitFor { QwenNoteClient.isLogin() }
    }

    @After
    fun tearDown() {
        QwenNoteClient.logout()
        backend.stop()
    }

    @Test
    fun listedMinutesAreTheAccountsNewestFirst() {
        RecordingStore.put(accountId, RecordingStore.Task("l1", "Older", RecordingStore.READY, 1000, gmtCreate = 1_000))
        RecordingStore.put(accountId, RecordingStore.Task("l2", "Newer", RecordingStore.READY, 1000, gmtCreate = 2_000))
        val page = call<MinutesListPage> { QwenNoteClient.listMinutes().loadPage(MinutesListQuery(), it) }
        assertEquals(listOf("l2", "l1"), page.items.map { it.uuid }.filter { it.startsWith("l") })
    }

    @Test
    fun searchFindsTheMinutesWhoseTitleMatches() {
        RecordingStore.put(accountId, RecordingStore.Task("q1", "Quarterly forecast", RecordingStore.READY, 1000))
        RecordingStore.put(accountId, RecordingStore.Task("q2", "Lunch", RecordingStore.READY, 1000))
        val page = call<MinutesSearchPage> { QwenNoteClient.minutesSearch().searchPage(MinutesSearchQuery("forecast"), it) }
        assertEquals(listOf("q1"), page.items.map { it.uuid })
    }

    @Test
    fun anAddedTagIsAHomeTag() {
        call<Unit> { QwenNoteClient.minutesTags().addTag(MinutesTagDraft("Partners", true, "deals"), it) }
        assertEquals(listOf("Partners"), call<MinutesTagPage> { QwenNoteClient.minutesTags().loadHomeTags(it) }.tags.map { it.displayName }.filter { it == "Partners" })
    }

    private fun <T> call(start: (QNCallback<T>) -> Unit): T {
        var outcome: Result<T>? = null
        start(object : QNCallback<T> {
            override fun onSuccess(result: T) { outcome = Result.success(result) }
            override fun onException(exception: QNError) { outcome = Result.failure(AssertionError("${exception.code} ${exception.reason}")) }
        })
        waitFor(20_000) { outcome != null }
        return outcome!!.getOrThrow()
    }
}
