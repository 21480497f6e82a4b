/*
 * Shows the static offline layout; it adds no behaviour of its own beyond what BaseFragment
 * provides.
 */
package com.telraren.eitvplay.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.fragments.BaseFragment;

public class OfflineFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_fragment, container, false);
    }
}
