package appcontext;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;

/** The application context, shared under this holder's lock. */
public class ContextHolder {
    public static final ContextHolder instance = new ContextHolder();

    public Context getContext() {
        return Doraemon.getContext();
    }
}
