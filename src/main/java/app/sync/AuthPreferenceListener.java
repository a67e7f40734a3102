/*
 * Logs every change to the watched preferences through AuthPrefs.logError, and for the two id keys
 * also logs the stored value. Any exception is printed and swallowed, so a failure here does not
 * propagate to the code that triggered the change.
 */
package app.sync;

import android.content.SharedPreferences;

public final class AuthPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final AuthPrefs authPrefs;

    public AuthPreferenceListener(AuthPrefs authPrefs)
    {
        this.authPrefs = authPrefs;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        try
        {
            String changedMessage = "auth sp changed " + key;
            AuthPrefs.logError(changedMessage);
            if (("DD_CS_ANDROID_G".equals(key) || "DD_CS_ANDROID_C".equals(key)) && sp != null)
            {
                String idMessage = "auth sp id " + sp.getString(key, null);
                AuthPrefs.logError(idMessage);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
