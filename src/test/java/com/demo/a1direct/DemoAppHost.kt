package com.demo.a1direct

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import demo.backend.DemoBackend
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Host, not a test: runs the app under Robolectric, driven by -Ddemo.script (type ID TEXT / click ID / show). */
@RunWith(RobolectricTestRunner::class)
class DemoAppHost {

  @Test
  fun run() {
    val script = System.getProperty("demo.script")
    assumeTrue(script != null)
    val backend = if (System.getProperty("demo.server") == null) DemoBackend().start(0) else null
    LocalStateStore(RuntimeEnvironment.getApplication())
      .setServerUrl(System.getProperty("demo.server") ?: "http://127.0.0.1:${backend!!.port}")
    demo.card.CardShadows.installIfSelected(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun id(name: String) = R.id::class.java.getField(name).getInt(null)
    fun dump(v: View) {
      if (!v.isShown) return
      if (v is TextView && v.id != View.NO_ID) println("  ${v.resources.getResourceEntryName(v.id)}: ${v.text}")
      if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it)) }
    }
    for (line in File(script).readLines().filter { it.isNotBlank() }) {
      println("> $line")
      val (cmd, arg, text) = (line.split(" ", limit = 3) + listOf("", "")).take(3)
      when (cmd) {
        "type" -> activity.findViewById<TextView>(id(arg))!!.text = text
        "click" -> activity.findViewById<View>(id(arg))!!.performClick()
        "show" -> dump(activity.window.decorView)
      }
      repeat(40) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
      ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it"); ShadowToast.reset() }
    }
    backend?.stop()
  }
}
