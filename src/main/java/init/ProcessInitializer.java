package init;

import android.app.Application;

import com.alibaba.doraemon.Doraemon;

/** Sets up the process-wide base (Doraemon) once for the application. */
public class ProcessInitializer {
    public static final ProcessInitializer instance = new ProcessInitializer();

    public static synchronized void initialize(Application application) {
        if (Doraemon.getContext() == null) {
            Doraemon.init(application);
        }
    }
}
