package com.demo.a1direct

import demo.waitFor
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import demo.backend.DemoBackend
import demo.backend.RecordingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val backend = DemoBackend("13800000000:123456:Ann,13900000000:123456:Bo").start(0)
  private lateinit var activity: MainActivity

  @After
  fun stop() = backend.stop()

  private fun <V : View> v(id: Int): V = activity.findViewById<V>(id)!!

  private fun login(phone: String) {
    LocalStateStore(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:${backend.port}")
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    v<EditText>(R.id.etLoginPassword).setText("123456")
    v<View>(R.id.btnLoginSubmit).performClick()
    assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())
    v<EditText>(R.id.etLoginPhone).setText(phone)
    v<View>(R.id.btnLoginSubmit).performClick()
    waitFor { v<View>(R.id.viewShell).visibility == View.VISIBLE }
  }

  @Test
  fun emptyPhoneIsRefusedThenLoginOpensTheShell() {
    login("13800000000")
    assertEquals("Ann", v<TextView>(R.id.tvUserName).text.toString())
    assertEquals("u13800000000", LocalStateStore(activity).loadUser()?.uid)
  }

  @Test
  fun readyRecordingOpensItsDetailAndAPendingOneOnlyHints() {
    RecordingStore.put("13900000000", RecordingStore.Task("t1", "Ready", RecordingStore.READY, 61_000, gmtCreate = 2,
      transcript = listOf(RecordingStore.Line("A", 0, 900, "你好")), summaryMd = "摘要"))
    RecordingStore.put("13900000000", RecordingStore.Task("t2", "Busy", RecordingStore.TRANSCRIBING, 5_000, gmtCreate = 1))
    login("13900000000")
    val list = v<ListView>(R.id.listRecordings)
    waitFor { list.adapter?.count == 2 }
    list.performItemClick(null, 1, 1)
    assertEquals("正在把话转成文字，好了就能点开", ShadowToast.getTextOfLatestToast())
    list.performItemClick(null, 0, 0)
    waitFor { v<TextView>(R.id.tvSummaryContent).text.toString() == "摘要" }
    assertEquals(View.VISIBLE, v<View>(R.id.viewDetail).visibility)
    assertEquals(1, v<ListView>(R.id.listTranscriptLines).adapter.count)
  }

  @Test
  fun passwordChangeThenLogoutKeepsOnlyThePhone() {
    login("13800000000")
    v<View>(R.id.btnChangePwdTop).performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val fields = shadowOf(dialog).view as LinearLayout
    (fields.getChildAt(0) as EditText).setText("123456")
    (fields.getChildAt(1) as EditText).setText("654321")
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor { ShadowToast.getTextOfLatestToast() == "密码修改成功" }
    v<View>(R.id.btnLogout).performClick()
    assertEquals(View.VISIBLE, v<View>(R.id.viewLogin).visibility)
    assertNull(LocalStateStore(activity).loadUser())
    assertEquals("13800000000", v<EditText>(R.id.etLoginPhone).text.toString())
  }
}
