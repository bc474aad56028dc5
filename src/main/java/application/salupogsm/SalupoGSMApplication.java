/*
 * MultiDex application class holding process-wide statics. The constructor records the instance
 * for getContext. MainContext holds the MainActivity registered through setMainActivityContext,
 * which Preferences uses as the target for permission checks. initSingletons runs from onCreate
 * and currently does nothing.
 */
package application.salupogsm;

import android.support.multidex.MultiDexApplication;

/**
 * Android Application class. Used for accessing singletons.
 */
public class SalupoGSMApplication extends MultiDexApplication {
    private static SalupoGSMApplication instance;
    public static MainActivity MainContext;
    public static String outgoingNumber;

    public SalupoGSMApplication() {
        // Set in the constructor, so getContext returns the instance even before onCreate runs.
        instance = this;
    }

    public static SalupoGSMApplication getContext() {
        return instance;
    }

    public static void setMainActivityContext(MainActivity mainContext) {
        MainContext = mainContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSingletons();
    }

    protected void initSingletons() {
    }
}
