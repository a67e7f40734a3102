/*
 * Checks that LocalStateStore keeps its data across separate instances on one context, as after a
 * restart. A saved user is read back by a new instance. clearUser removes the user but keeps the
 * last phone number. Submitted-file marks are keyed by device and file id together.
 */
package com.demo.a1direct

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStateStoreTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun loginSurvivesRestartAndLogoutKeepsOnlyThePhone() {
    LocalStateStore(context).saveUser(UserProfile("t1", "u1", "13800000000", "Ann", "", "", "", ""))
    val restarted = LocalStateStore(context)
    assertEquals("u1", restarted.loadUser()?.uid)
    restarted.clearUser()
    assertNull(LocalStateStore(context).loadUser())
    assertEquals("13800000000", LocalStateStore(context).getLastPhone())
  }

  @Test
  fun submittedFilesAreTrackedPerDevice() {
    val store = LocalStateStore(context)
    store.markFidSubmitted("A1", "42")
    assertTrue(store.isFidSubmitted("A1", "42"))
    // The same file id under another device is not marked.
    assertFalse(store.isFidSubmitted("B2", "42"))
  }
}
