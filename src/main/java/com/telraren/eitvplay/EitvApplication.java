/*
 * Application subclass that stores itself in a static field on creation, hands itself to
 * HttpRequester, and holds the currently selected Instance. The Instance is loaded lazily from the
 * saved ConfigStore when first requested, or set directly. A set made while none is held records
 * the caller's stack trace as a Crashlytics custom key.
 */
package com.telraren.eitvplay;

import android.app.Application;
import android.content.Context;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.offline.ConfigStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class EitvApplication extends Application {

    /**
     * Static reference to the running application; null until onCreate runs.
     */
    private static EitvApplication instance;

    private Instance currentInstance;

    public static EitvApplication getInstance() {
        return instance;
    }

    /**
     * Falls back to the saved configuration. If nothing is saved, this returns null and tries the
     * load again on the next call.
     */
    public Instance getCurrentInstance() {
        if (currentInstance == null) {
            ConfigStore configStore = ConfigStore.loadConfiguration();
            if (configStore != null) {
                currentInstance = configStore.instance;
            }
        }
        return currentInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can be loaded.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Whenever no Instance is held, the whole call stack is joined with ";" and stored under
     * SetCurrentInstance, so crash reports show who set it. Sets that replace an existing Instance
     * log nothing.
     */
    public void setCurrentInstance(Instance currentInstance) {
        if (this.currentInstance == null) {
            StringBuilder sbLog = new StringBuilder();
            for (StackTraceElement item: Thread.currentThread().getStackTrace()) {
                sbLog.append(";").append(item.toString());
            }
            FirebaseCrashlytics.getInstance().setCustomKey("SetCurrentInstance",sbLog.toString());
        }
        this.currentInstance = currentInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before HttpRequester.setApplication, because getInstance() reads this field;
        // the reverse order would pass null.
        instance = this;
        HttpRequester.setApplication(getInstance());
    }

}
