/*
 * Base fragment that holds a user, the root view and one pending Retrofit call. onDestroy cancels
 * the call and walks the view tree to release images and backgrounds. The current Instance is not
 * stored: getInstance() reads it from the application on every call. onInstanceUpdated is an empty
 * hook for subclasses.
 */
package com.telraren.eitvplay.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.image.CacheClearTask;

public class BaseFragment extends Fragment {

    private User user;
    protected View rootView;
    protected retrofit2.Call pendingTask = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        clearViews( rootView );
        rootView = null;
        user = null;
    }

    public Instance getInstance() {
        return EitvApplication.getInstance().getCurrentInstance();
    }

    public User getUser() {
        return user;
    }

    public void onInstanceUpdated( Instance instance ) {
    }

    public void removeAllChildFragments() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            ft.remove( f );
        }
        // commitAllowingStateLoss lets this run after the fragment's state is saved without
        // throwing IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void clearViews(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageView) {
            CacheClearTask.clear((ImageView)view);
        }

        // The walk is depth first. Each child is cleared before the group removes them all,
        // because after removeAllViews the loop could no longer reach them. Any exception from
        // removeAllViews is ignored.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                clearViews(((ViewGroup)view).getChildAt(i));
            }

            try {
                ((ViewGroup)view).removeAllViews();
            } catch (Exception e) {}

            view.setBackgroundResource(0);
        }

        view.setBackground(null);
    }

}
