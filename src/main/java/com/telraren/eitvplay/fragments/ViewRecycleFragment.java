/*
 * DialogFragment base with the same recursive view teardown as BaseFragment. Image views go to
 * CacheClearTask, children are cleared before their group removes them, exceptions from
 * removeAllViews are ignored, and every visited view loses its background.
 */
package com.telraren.eitvplay.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telraren.eitvplay.image.CacheClearTask;

public class ViewRecycleFragment extends androidx.fragment.app.DialogFragment {

    public void clearViews(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageView) {
            CacheClearTask.clear( (ImageView)view );
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                clearViews( ((ViewGroup)view).getChildAt( i ) );
            }

            try {
                ((ViewGroup)view).removeAllViews();
            } catch (Exception e) {}

            view.setBackgroundResource( 0 );
        }

        view.setBackground( null );
    }

}
