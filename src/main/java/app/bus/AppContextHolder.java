/*
 * Its constructor calls getApplicationContext on the given Android context and keeps no fields.
 */
package app.bus;

import android.content.Context;

public class AppContextHolder {

    public AppContextHolder(Context context) {
        context.getApplicationContext();
    }

}
