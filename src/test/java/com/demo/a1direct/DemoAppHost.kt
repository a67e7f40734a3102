/*
 * Drives the app's MainActivity from a script under Robolectric and is skipped when -Ddemo.script
 * is unset. The app talks to -Ddemo.server, or to a DemoBackend started on a free port and stopped
 * at the end. Each script line is acted on the activity or the latest showing dialog, then
 * followed by 40 steps. Each step sleeps 25 ms of real time, advances the main looper 25 ms,
 * starts or destroys SyncForegroundService as the app asks, and prints a new toast. "show" prints
 * visible texts, the open dialog and posted notifications.
 */
package com.demo.a1direct

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import demo.backend.DemoBackend
import java.io.BufferedInputStream
import java.io.File
import java.net.URL
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Host, not a test: runs the app under Robolectric as a phone does (its clock, the services it starts, its media player),
 * driven by -Ddemo.script: type ID TEXT / click ID / item ID N / dialog item N / dialog positive|negative /
 * dialog type N TEXT / wait SECONDS / show.
 */
@RunWith(RobolectricTestRunner::class)
class DemoAppHost {

  @Test
  fun run() {
    val script = System.getProperty("demo.script")
    // assumeTrue marks the run as skipped, not failed, when no script is given, so ordinary test
    // runs pass over it.
    assumeTrue(script != null)
    val app = RuntimeEnvironment.getApplication()
    // backend is non-null exactly when demo.server is unset, which is the only case where the
    // fallback URL using backend!! is evaluated.
    val backend = if (System.getProperty("demo.server") == null) DemoBackend().start(0) else null
    LocalStateStore(app).setServerUrl(System.getProperty("demo.server") ?: "http://127.0.0.1:${backend!!.port}")
    demo.card.CardShadows.installIfSelected(app)
    // The player reads each audio it is handed for its duration, with the user's token that the app gives it (the shadow keeps only the URL).
    ShadowMediaPlayer.setMediaInfoProvider { source ->
      val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
      // The URL is read by reflection from the DataSource's dataSource field. When no user is
      // stored, the connection is opened without an Authorization header.
      val audio = URL(url).openConnection().apply {
        LocalStateStore(app).loadUser()?.let { setRequestProperty("Authorization", "Bearer ${it.token}") }
      }
      val format = AudioSystem.getAudioFileFormat(BufferedInputStream(audio.getInputStream()))
      // Duration in ms is frames × 1000 / frame rate. For example, 48000 frames at 16000 frames
      // per second gives 3000 ms.
      ShadowMediaPlayer.MediaInfo((format.frameLength * 1000L / format.format.frameRate).toInt(), 0)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // One controller serves every start intent. It is built on the first intent, reused for later
    // ones, and dropped when the app stops the service.
    var sync: ServiceController<SyncForegroundService>? = null
    // Resolves a view id from its resource name by reflection on R.id, so script lines can name
    // views as the layouts do.
    fun id(name: String) = R.id::class.java.getField(name).getInt(null)
    // Flattens the view tree depth-first, each parent before its children.
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    // Prints only shown TextViews, subclasses included, that have an id, plus id-less EditTexts
    // labelled "field".
    fun dump(root: View) = views(root).filter { it.isShown && it is TextView && (it.id != View.NO_ID || it is EditText) }.forEach {
      println("  ${if (it.id == View.NO_ID) "field" else it.resources.getResourceEntryName(it.id)}: ${(it as TextView).text}")
    }
    // Gives the latest dialog only while it is still showing, so a dismissed dialog counts as
    // none.
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    fun step() {
      Thread.sleep(25)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
      while (true) {
        // Drains every pending start intent, so several starts queued during one step are all
        // delivered.
        val intent = shadowOf(app).nextStartedService ?: break
        sync = (sync ?: Robolectric.buildService(SyncForegroundService::class.java).create()).withIntent(intent).startCommand(0, 0)
      }
      // A stop request destroys the controller, so the next start builds a fresh service.
      if (shadowOf(app).nextStoppedService != null) { sync?.destroy(); sync = null }
      // Reset after printing, so the same toast is not printed again on the next step.
      ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it"); ShadowToast.reset() }
    }
    for (line in File(script).readLines().filter { it.isNotBlank() }) {
      println("> $line")
      // Padding with two empty strings always yields three parts. "wait 3" becomes wait, 3, "",
      // and limit 3 keeps spaces in the text, so "type etName Ann Lee" gives etName and "Ann Lee".
      val (cmd, arg, text) = (line.split(" ", limit = 3) + listOf("", "")).take(3)
      // "item ID N" passes N as both position and id. For "dialog type", the text's first word
      // indexes the dialog's EditTexts and the rest is the value typed.
      when (cmd) {
        "type" -> activity.findViewById<TextView>(id(arg))!!.text = text
        "click" -> activity.findViewById<View>(id(arg))!!.performClick()
        "item" -> activity.findViewById<ListView>(id(arg))!!.performItemClick(null, text.toInt(), text.toLong())
        "dialog" -> when (arg) {
          "item" -> shadowOf(dialog()!!).clickOnItem(text.toInt())
          "type" -> views(dialog()!!.window!!.decorView).filterIsInstance<EditText>()[text.substringBefore(" ").toInt()]
            .setText(text.substringAfter(" ", ""))
          else -> dialog()!!.getButton(if (arg == "positive") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        "wait" -> repeat(arg.toInt() * 40) { step() }
        "show" -> {
          dump(activity.window.decorView)
          dialog()?.let { println("  dialog:"); dump(it.window!!.decorView) }
          shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("  notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
          }
        }
      }
      // 40 steps make about one second of looper time after every command, so "wait N" adds N more
      // seconds.
      repeat(40) { step() }
    }
    backend?.stop()
  }
}
