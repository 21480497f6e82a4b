/*
 * A player screen that shows a status text and a single action button in place of playback.
 * Pressing the button asks HttpRequester to revoke the login token and then tells the listener
 * through onCastClosed. Colors come from the fragment's instance when one is set. Every
 * PlayerControl method here either does nothing or returns 0 or null.
 */
package com.telraren.eitvplay.player.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.player.control.PlayerCallback;
import com.telraren.eitvplay.player.control.PlayerControl;

public class TooMuchUsersFragment extends BaseFragment implements PlayerControl {

    private RelativeLayout mainLayout;
    private AppCompatTextView statusText;
    private AppCompatButton actionButton;

    private PlayerCallback listener;

    /**
     * The instance's primary font color becomes the background and its primary background color
     * becomes the text color. Color.parseColor throws IllegalArgumentException on a string it
     * cannot parse. The button is styled even when there is no instance.
     */
    private void applyColors(){
        if (getInstance() != null) {
            int primaryFontColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            int primaryBgColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);

            mainLayout.setBackgroundColor(primaryFontColor);
            statusText.setTextColor(primaryBgColor);
        }
        ThemeUtils.stylePrimaryButton(actionButton, getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.too_much_users_fragment, container, false);

        mainLayout = rootView.findViewById(R.id.main_layout);
        statusText = rootView.findViewById(R.id.status_text);
        actionButton = rootView.findViewById(R.id.action_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback is passed, so the listener is notified without waiting for the
                // logout result.
                HttpRequester.logoutRevokeToken(null);
                // The listener is read when the click happens, so setListener may also be called
                // after the view is created.
                if (listener != null) {
                    listener.onCastClosed();
                }
            }
        });

        // Runs after the views are looked up, because it writes to them.
        applyColors();

        return rootView;
    }

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void showCastState(boolean casting, String deviceName) {

    }

    public String getStatusMessage() {
        // No status message is provided by this screen.
        return null;
    }

    @Override
    public long getDuration() {
        // There is no media on this screen, so duration and current time are both reported as 0.
        return 0;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void onPlayerStateChanged(int state, int value) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(long time) {

    }

    @Override
    public void close() {

    }

    @Override
    public void stop() {

    }
}
