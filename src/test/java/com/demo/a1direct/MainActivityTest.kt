/*
 * Drives MainActivity end to end under Robolectric against a DemoBackend started for each test
 * with five accounts. Where a card is needed, a SimulatedCard is installed through CardShadows.
 * login fills the form, checks the empty-phone refusal, then waits for the shell and for the SDK
 * login. bindCard builds on login to find and bind the card, ending on the device home. Outcomes
 * are read from toasts, view text, the backend's records and RecordingStore. stop() runs after
 * each test.
 */
package com.demo.a1direct

import demo.waitFor
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import com.obtaren.qwnote.iot.IotManager
import com.obtaren.qwnote.sdk.openapi.QNDeviceSDK
import demo.card.CardShadows
import demo.card.SimulatedCard
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Each entry reads phone:password:name. Every test logs in with 123456, and 13800000000 shows
   * the name Ann. Port 0 picks a free port, read back through backend.port.
   */
  private val backend = DemoBackend("13800000000:123456:Ann,13900000000:123456:Bo,13700000000:123456:Cy,13600000000:123456:Di,13500000000:123456:Ed").start(0)
  private lateinit var activity: MainActivity
  /**
   * The simulated card keeps its files in a "card" folder under the app's files directory.
   */
  private val card = SimulatedCard(dir = File(RuntimeEnvironment.getApplication().filesDir, "card"))

  /** The device manager, the SDK and its card link live as long as the process: each test leaves them logged out and closed. */
  @After
  fun stop() {
    A1DeviceManager.logout()
    IotManager.disconnectAll("test over")
    backend.stop()
  }

  /**
   * The !! makes a missing view fail at the lookup itself rather than at a later use.
   */
  private fun <V : View> v(id: Int): V = activity.findViewById<V>(id)!!

  private fun login(phone: String) {
    // The server URL is stored before the activity is built, so the app reaches this test's
    // backend port.
    LocalStateStore(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:${backend.port}")
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    v<EditText>(R.id.etLoginPassword).setText("123456")
    v<View>(R.id.btnLoginSubmit).performClick()
    // With only the password filled, submitting shows the missing-field toast, and the phone is
    // entered next.
    assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())
    v<EditText>(R.id.etLoginPhone).setText(phone)
    v<View>(R.id.btnLoginSubmit).performClick()
    waitFor { v<View>(R.id.viewShell).visibility == View.VISIBLE }
    // The shell logs in to the SDK with a fetched credential in the background: the test waits for that login itself (the
    // device title can show before it), so that the card search finds the SDK logged in and no late reply reaches the next test.
    waitFor(20_000) { QNDeviceSDK.isLogin() }
  }

  /** With the card near the phone: logs in, finds the card on the bind page and binds it, which opens the device home; gives the found entry. */
  private fun bindCard(phone: String): String {
    // Installed before login, so the card is in place when the search runs.
    CardShadows.install(RuntimeEnvironment.getApplication(), card)
    login(phone)
    v<View>(R.id.btnChangeCard).performClick()
    v<View>(R.id.btnStartFindCard).performClick()
    val found = v<ListView>(R.id.listFoundCards)
    waitFor(20_000) { found.adapter?.count == 1 }
    // The entry is the adapter item's text; callers take the part after its first double space as
    // the serial number.
    val entry = found.adapter.getItem(0).toString()
    found.performItemClick(null, 0, 0)
    waitFor(20_000) { v<View>(R.id.viewHome).visibility == View.VISIBLE }
    return entry
  }

  /**
   * Opens the device settings dialog and clicks the item at that index. Indexes 0, 2, 3 and 4 are
   * used below.
   */
  private fun chooseSetting(item: Int) {
    v<View>(R.id.btnDeviceSettings).performClick()
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
  }

  @Test
  fun bindPageBindsTheFoundCardAndUnbindsIt() {
    val sn = bindCard("13700000000").substringAfter("  ")
    assertTrue(ShadowToast.showedToast("已绑定 $sn")) // the card's automatic sync may toast in between
    waitFor(20_000) { ShadowToast.showedToast("同步完成：成功 ${card.recordings.size} 条，失败 0 条") } // the card's automatic copy ends: its hint and notification go
    assertEquals("", v<TextView>(R.id.tvSyncHint).text.toString())
    // Once the copy ends, SyncForegroundService is the service the app asks to stop.
    assertEquals(SyncForegroundService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
    val bindRecords = backend.users.getValue("13700000000").bindRecords
    waitFor { bindRecords.isNotEmpty() }
    waitFor(20_000) { v<TextView>(R.id.tvDeviceSub).text.startsWith("$sn · 已连接") }
    v<View>(R.id.btnChangeCard).performClick()
    assertEquals("当前绑定：$sn", v<TextView>(R.id.tvBindCurrentSn).text.toString())
    v<View>(R.id.btnUnbindCurrent).performClick()
    // Confirms the unbind dialog's positive button.
    ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor(20_000) { v<View>(R.id.viewHome).visibility == View.VISIBLE }
    assertTrue(ShadowToast.showedToast("已解绑 $sn"))
    assertEquals("未绑定录音卡", v<TextView>(R.id.tvDeviceTitle).text.toString())
    waitFor { bindRecords.isEmpty() } // the unbind record names the device id that the bind record carries
  }

  @Test
  fun deviceHomeListsCardFilesAndSyncsOneIntoARecording() {
    bindCard("13600000000")
    val list = v<ListView>(R.id.listRecordings)
    // The list is ready once it shows one row per recording on the card.
    waitFor(20_000) { list.adapter?.count == card.recordings.size }
    list.performItemClick(null, 0, 0)
    // The first dialog item starts syncing that file, and SyncForegroundService is checked as the
    // started service right after the click.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    assertEquals(SyncForegroundService::class.java.name,
      shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    // Waits for both the finish toast and a stored task for this phone, then checks that the toast
    // counts one success and no failure.
    waitFor(30_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("同步完成") && RecordingStore.tasks("13600000000").isNotEmpty() }
    assertEquals("同步完成：成功 1 条，失败 0 条", ShadowToast.getTextOfLatestToast())
    assertEquals("", v<TextView>(R.id.tvSyncHint).text.toString())
    // After a refresh, at least one row must lack the 待同步 marker.
    v<View>(R.id.btnRefreshTop).performClick()
    waitFor { (0 until list.adapter.count).any { "待同步" !in list.adapter.getItem(it).toString() } }
  }

  @Test
  fun deviceSettingsShowTheStatusRenameTheCardAndTurnAutoTranscriptionOn() {
    bindCard("13500000000")
    // Setting 3 shows a toast with the card's battery and firmware.
    chooseSetting(3)
    waitFor(20_000) { ShadowToast.showedToast("电量 80% · 固件 ${card.firmwareVersion}") }
    chooseSetting(2)
    // The rename dialog's content view is the EditText itself.
    val rename = ShadowAlertDialog.getLatestAlertDialog()
    (shadowOf(rename).view as EditText).setText("Desk")
    rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor(20_000) { ShadowToast.showedToast("蓝牙名称已改为 Desk") }
    // The rename reaches the simulated card, not only the toast.
    assertEquals("Desk", card.name)
    chooseSetting(0)
    waitFor(20_000) { ShadowToast.showedToast("自动转写已开启") }
  }

  @Test
  fun emptyPhoneIsRefusedThenLoginOpensTheShell() {
    // login already covers the refusal of an empty phone.
    login("13800000000")
    assertEquals("Ann", v<TextView>(R.id.tvUserName).text.toString())
    // The stored uid is "u" followed by the phone number.
    assertEquals("u13800000000", LocalStateStore(activity).loadUser()?.uid)
  }

  /** Robolectric's player keeps no playback params: this one records each speed it is set to. */
  @Implements(MediaPlayer::class)
  class SpeedRecordingPlayer : ShadowMediaPlayer() {
    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) { speeds += params.speed }
    /**
     * speeds lives in the companion object, shared by every instance of this shadow, so the test
     * reads it without holding the player.
     */
    companion object { val speeds = mutableListOf<Float>() }
  }

  @Test
  @Config(shadows = [SpeedRecordingPlayer::class])
  fun readyRecordingOpensItsDetailAndPlaysAtTheChosenRateAndAPendingOneOnlyHints() {
    // gmtCreate 2 against 1 puts t1 above t2 in the list, which the taps at positions 0 and 1 rely
    // on.
    RecordingStore.put("13900000000", RecordingStore.Task("t1", "Ready", RecordingStore.READY, 61_000, gmtCreate = 2,
      transcript = listOf(RecordingStore.Line("A", 0, 900, "你好")), summaryMd = "摘要", audio = ByteArray(1)))
    // Media info is keyed by the exact audio URL the app requests, and 61_000 ms is what yields
    // the "1:01" total.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:${backend.port}/api/recordings/t1/audio"),
      ShadowMediaPlayer.MediaInfo(61_000, 0))
    RecordingStore.put("13900000000", RecordingStore.Task("t2", "Busy", RecordingStore.TRANSCRIBING, 5_000, gmtCreate = 1))
    login("13900000000")
    val list = v<ListView>(R.id.listRecordings)
    waitFor { list.adapter?.count == 2 }
    // The transcribing entry only shows a hint and opens no detail.
    list.performItemClick(null, 1, 1)
    assertEquals("正在把话转成文字，好了就能点开", ShadowToast.getTextOfLatestToast())
    list.performItemClick(null, 0, 0)
    waitFor { v<TextView>(R.id.tvSummaryContent).text.toString() == "摘要" }
    assertEquals(View.VISIBLE, v<View>(R.id.viewDetail).visibility)
    assertEquals(1, v<ListView>(R.id.listTranscriptLines).adapter.count)
    waitFor { v<TextView>(R.id.tvAudioTotal).text.toString() == "1:01" }
    v<View>(R.id.btnPlayRate).performClick() // chosen while paused: applied when play starts
    v<View>(R.id.btnPlayPause).performClick()
    v<View>(R.id.btnPlayRate).performClick()
    // Exactly two speeds reached the player: 1.5 chosen while paused and applied when play
    // started, then 2.0 chosen while playing.
    assertEquals(listOf(1.5f, 2.0f), SpeedRecordingPlayer.speeds)
  }

  @Test
  fun playTappedWhileTheAudioStillPreparesLeavesThePlayerPreparing() {
    RecordingStore.put("13800000000", RecordingStore.Task("t3", "Slow", RecordingStore.READY, 61_000, summaryMd = "摘要", audio = ByteArray(1)))
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:${backend.port}/api/recordings/t3/audio"),
      ShadowMediaPlayer.MediaInfo(61_000, -1)) // its prepare never ends
    // A call that the player's state bars fails, as a phone's player throws IllegalStateException.
    ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
    login("13800000000")
    val list = v<ListView>(R.id.listRecordings)
    val row = { (0 until (list.adapter?.count ?: 0)).firstOrNull { list.adapter.getItem(it).toString().startsWith("Slow") } } // other tests' recordings may stand beside it
    waitFor { row() != null }
    // The row is found by its "Slow" title prefix, not by a fixed position.
    list.performItemClick(null, row()!!, 0)
    waitFor { v<TextView>(R.id.tvSummaryContent).text.toString() == "摘要" }
    v<View>(R.id.btnPlayPause).performClick()
    // The button label is unchanged after the tap, so the app did not move the still-preparing
    // player into playback.
    assertEquals("播放", v<TextView>(R.id.btnPlayPause).text.toString())
  }

  @Test
  fun diagnosticLogsAreUploadedFromTheSettings() {
    login("13500000000")
    // Setting 4 uploads the diagnostic logs.
    chooseSetting(4)
    waitFor { ShadowToast.getTextOfLatestToast() == "诊断日志已上传" }
  }

  @Test
  fun passwordChangeThenLogoutKeepsOnlyThePhone() {
    login("13800000000")
    v<View>(R.id.btnChangePwdTop).performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    // The dialog's content is a LinearLayout whose first two children take the old password 123456
    // and the new 654321.
    val fields = shadowOf(dialog).view as LinearLayout
    (fields.getChildAt(0) as EditText).setText("123456")
    (fields.getChildAt(1) as EditText).setText("654321")
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
    v<View>(R.id.btnLogout).performClick()
    // After logout the login view is back, the stored user is gone, and the phone field still
    // holds the last phone.
    assertEquals(View.VISIBLE, v<View>(R.id.viewLogin).visibility)
    assertNull(LocalStateStore(activity).loadUser())
    assertEquals("13800000000", v<EditText>(R.id.etLoginPhone).text.toString())
  }
}
