/*
 * Declares callbacks for the stages of loading an Instance, with onInstanceUpdated carrying the
 * new Instance.
 */
package com.telraren.eitvplay.callbacks;

import com.telraren.eitvcloudapi.model.instance.Instance;

public interface InstanceListener {

    void onLoading();
    void onLoaded();
    void onInstanceUpdated(Instance instance);
    void onEmpty();
    void onRetry();
    void onReady();
}
