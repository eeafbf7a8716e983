/*
 * Runs NativeLogStore's init with this application and then installCrashHandler, after the base
 * onCreate.
 */
package chat.batiu.app;

import android.app.Application;

public final class BatiuApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NativeLogStore.INSTANCE.init(this);
        NativeLogStore.INSTANCE.installCrashHandler();
    }
}
