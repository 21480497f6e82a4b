/*
 * Modal dialog that renders an HTML string in a WebView, with a single OK button. The WebView is
 * configured and loaded in the constructor using the Instance passed there, while bindInstance
 * themes only the background and the button. OK dismisses the dialog, then runs the optional
 * callback.
 */
package com.telraren.eitvplay.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;

class WebViewDialog extends AlertDialog {

    private RelativeLayout layoutRoot;
    private AppCompatButton okButton;

    @SuppressLint("InflateParams")
    WebViewDialog(Activity activity, Instance instance, String html, final Runnable okAction) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.webview_dialog, null);

        layoutRoot = view.findViewById(R.id.layout_root);
        okButton = view.findViewById(R.id.ok_button);

        // The page is configured and loaded before the dialog is shown.
        WebView webView = view.findViewById(R.id.webview_message);
        HtmlWebViewFragment.configureWebView( activity, webView, null, null );
        HtmlWebViewFragment.loadHtml( instance, webView, html );

        okButton.setText(R.string.ok_text);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (okAction != null) {
                    okAction.run();
                }
            }
        });

        setView(view);

        // Not cancelable, so the back key doesn't close the dialog and okAction can only be
        // reached through the button.
        setCancelable(false);
    }

    public void bindInstance(Instance instance) {
        ThemeUtils.setBodyBackground( layoutRoot, instance );
        ThemeUtils.stylePrimaryButton( okButton, instance );
    }

}
