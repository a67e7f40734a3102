/*
 * Exercises the two SharedPreferences-backed stores under Robolectric. The bound-device store is
 * built for one account and keeps one JSON string, while the takeover-ignore store takes the
 * account on each call and keeps an Integer. Reads after a write go through a newly constructed
 * instance, so the values shown are kept in preferences, not in the object.
 */
package quabezo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bound devices and the connection-takeover prompt's ignored day are kept per account, across instances. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefsPersistenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void boundDevicesAreStoredPerAccountAndNullClearsThem() {
        new SharedPrefsBoundDevicePersistence(context, "alice").write("[{\"devId\":\"d1\"}]");
        // The empty account name acts as a key of its own, apart from alice.
        new SharedPrefsBoundDevicePersistence(context, "").write("[]");

        assertEquals("[{\"devId\":\"d1\"}]", new SharedPrefsBoundDevicePersistence(context, "alice").read());
        // An account that was never written reads as null, not as an empty string.
        assertNull(new SharedPrefsBoundDevicePersistence(context, "bob").read());
        assertEquals("[]", new SharedPrefsBoundDevicePersistence(context, "").read());

        // Writing null removes the stored value, so the next read gives null.
        new SharedPrefsBoundDevicePersistence(context, "alice").write(null);
        assertNull(new SharedPrefsBoundDevicePersistence(context, "alice").read());
    }

    @Test
    public void ignoredDayIsAbsentUntilWrittenForThatAccount() {
        SharedPrefsConnectionTakeoverIgnorePersistence store = new SharedPrefsConnectionTakeoverIgnorePersistence(context);
        // Reads as null, not zero, before any write.
        assertNull(store.readIgnoredDay("alice"));
        store.writeIgnoredDay("alice", 20466);

        // Compared as a boxed Integer because the read returns null when nothing is stored.
        assertEquals(Integer.valueOf(20466), new SharedPrefsConnectionTakeoverIgnorePersistence(context).readIgnoredDay("alice"));
        // A day written for alice does not carry over to bob.
        assertNull(store.readIgnoredDay("bob"));
    }
}
