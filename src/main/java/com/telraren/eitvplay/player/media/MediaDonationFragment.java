/*
 * Shows one donation button for a media item. The button's label comes from the instance's
 * donation info when there is one, and its style comes from the instance theme. Tapping it opens
 * the media's donation page through an ACTION_VIEW intent. The host must call onInstanceUpdated
 * and setMediaInfo before the view is created and before the button is pressed, because both only
 * store values that onCreateView and the click handler read later.
 */
package com.telraren.eitvplay.player.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;

public class MediaDonationFragment extends BaseFragment {

    private Instance instance;
    private GeneralMediaInfo media;

    private AppCompatButton donationButton;

    private void applyDonationTitle() {
        ThemeUtils.stylePrimaryButton(donationButton, instance);
    }

    private void openDonationPage () {
        // The URL joins the server prefix, the collection and the id: collection "videos" and id
        // 42 give the prefix followed by "videos/42/donation".
        Uri uri = Uri.parse(HttpRequester.SERVER_ADDR_HTTPS + media.collection + "/" + media.id + "/donation");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_donation_frag_layout, container, false);
        donationButton = rootView.findViewById(R.id.media_donation_btn);
        donationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDonationPage();
            }
        });

        // Without an instance or donation info, the button keeps the label set in the layout.
        if (instance != null && instance.instanceInfo.donationInfo != null) {
            TypeInfo donationInfo = instance.instanceInfo.donationInfo;
            donationButton.setText(donationInfo.title);
        }
        applyDonationTitle();
        return rootView;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    public void setMediaInfo (GeneralMediaInfo info) {
        this.media = info;
    }
}
