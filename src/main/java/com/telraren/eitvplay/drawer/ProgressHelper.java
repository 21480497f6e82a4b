/*
 * Loads the app's Instance configuration from the server and moves an InstanceListener view
 * through its loading states. loadInstance stores the refresh flag and requests the instance info
 * with this object as callback. onResponse stores the Instance, hands it to the view and the
 * application, saves it, and runs navigateToStart, which reports onLoading or onEmpty or requests
 * the home content. onFailure falls back to the saved configuration when offline. Both requests
 * share this one untyped callback, so onResponse tells them apart by the type of the body.
 */
package com.telraren.eitvplay.drawer;

import android.util.Log;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.callbacks.InstanceListener;
import com.telraren.eitvplay.offline.ConfigStore;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;

public class ProgressHelper implements Callback {
    private InstanceListener view;
    private Instance instance;
    /**
     * Set by loadInstance and false until then; while false, navigateToStart does nothing, so a
     * load without refresh only updates the instance and calls onRetry.
     */
    private boolean refresh;

    public ProgressHelper(InstanceListener view) {
        this.view = view;
        HttpRequester.setServerName("");
    }

    public void navigateToStart() {
        if (!this.refresh) return;
        // A splash screen that has already navigated on is not told again.
        boolean done = (this.view instanceof SplashActivity) && ((SplashActivity) this.view).navigationDone;
        // The instance comes from onResponse or from the offline configuration; without one there
        // is nothing to decide on.
        if (this.instance == null || done) return;
        // If there is a valid cookie, use it
        if (HttpRequester.haveCookies()) {
            this.view.onLoading();
        } else {
            // Without cookies the instance settings decide: a login screen reports empty, a custom
            // menu reports loading only when it has available items, and otherwise the home
            // content is fetched.
            InstanceInfo instanceInfo = this.instance.instanceInfo;
            if (instanceInfo.app_login_screen) {
                this.view.onEmpty();
            } else {
                if (instanceInfo.menu_customization) {
                    if (this.instance.haveAvailableMenuItems())
                        this.view.onLoading();
                    else
                        this.view.onEmpty();
                } else {
                    // Request the home content
                    HttpRequester.requestHome(this, 1);
                }
            }
        }
    }

    public void loadInstance(boolean refresh) {
        this.refresh = refresh;
        HttpRequester.requestInstanceInfo(this);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();

        // On the main screen a lost connection only ends the loading state, and the saved
        // configuration is not read.
        if (this.view instanceof MainActivity) {
            if (t instanceof NoConnectivityException) {
                this.view.onLoaded();
                return;
            }
        }

        // Try to get the configuration from file
        if (t instanceof NoConnectivityException || !HttpRequester.isOnline()) {
            // A null result leaves the view with onReady and no instance.
            ConfigStore configStore = ConfigStore.loadConfiguration();
            if (configStore != null) {
                this.instance = configStore.instance;
                // If there is offline information, load the configuration
                this.view.onInstanceUpdated(this.instance);
                this.view.onLoading();
            } else {
                this.view.onReady();
            }
        } else {
            this.view.onReady();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d("ResponseInstance", response.toString());
        // Unsuccessful responses are reported to the view as onReady, as other server failures are.
        if (!response.isSuccessful()) {
            this.view.onReady();
            return;
        }
        // Instance info: it is kept here for navigateToStart, made the application's current
        // instance, and saved so that onFailure can reload it when offline.
        if (response.body() instanceof Instance) {
            this.instance = (Instance) response.body();
            this.view.onInstanceUpdated(this.instance);
            EitvApplication.getInstance().setCurrentInstance(this.instance);
            ConfigStore.saveConfiguration(this.instance, null);

            // Must come after the assignment above, because navigateToStart reads this.instance.
            this.navigateToStart();

            // Called after navigateToStart whatever state that reported, including when it
            // returned early.
            this.view.onRetry();
        }

        // A Home body comes from the request made in navigateToStart; a null or empty media list
        // counts as empty.
        if (response.body() instanceof Home) {
            Home home = (Home) response.body();
            LinkedList<GeneralMediaInfo> medias = home.medias;
            if (medias != null && medias.size() > 0) {
                this.view.onLoading();
            } else {
                this.view.onEmpty();
            }
        }
    }
}
