/*
 * Holds the Application it is given and offers lifecycle hooks with empty bodies for subclasses to
 * override; getApplication returns null until setApplication has been called.
 */
package application;

import android.app.Application;
import android.content.res.Configuration;

/** Application logic kept apart from the Application object it runs for. */
public class BaseApplicationLike {
    private Application application;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    public void onTrimMemory(int level) {
    }

    public void onTerminate() {
    }
}
