package com.demo.a1direct

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import demo.backend.DemoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityLoginTest {

  @Test
  fun emptyPhoneIsRefusedThenLoginOpensTheShell() {
    val backend = DemoBackend("13800000000:123456:Ann").start(0)
    try {
      LocalStateStore(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:${backend.port}")
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      fun <V : View> v(id: Int): V = activity.findViewById<V>(id)!!
      v<EditText>(R.id.etLoginPassword).setText("123456")
      v<View>(R.id.btnLoginSubmit).performClick()
      assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast())

      v<EditText>(R.id.etLoginPhone).setText("13800000000")
      v<View>(R.id.btnLoginSubmit).performClick()
      val shell = v<View>(R.id.viewShell)
      val deadline = System.currentTimeMillis() + 10_000
      while (shell.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
      }
      assertEquals(View.VISIBLE, shell.visibility)
      assertEquals("Ann", v<TextView>(R.id.tvUserName).text.toString())
      assertTrue(LocalStateStore(activity).loadUser() != null)
    } finally {
      backend.stop()
    }
  }
}
