// Stand-in for the Appboy SDK, which no registry serves: logs the sessions that the app opens and
// closes.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy {
    private static final Appboy INSTANCE = new Appboy();

    /**
     * The context is ignored here, unlike the SDK, which builds its singleton from it.
     */
    public static Appboy getInstance(Context context) {
        return INSTANCE;
    }

    public void openSession(Activity activity) {
        Log.i("Appboy", "openSession " + activity.getClass().getName());
    }

    public void closeSession(Activity activity) {
        Log.i("Appboy", "closeSession " + activity.getClass().getName());
    }
}
