/*
 * Moves a web page's fullscreen video into a black container added to the activity's decor view.
 * While the video is fullscreen it hides the system bars and lets the sensor pick the orientation,
 * and it undoes all of this when the page leaves fullscreen. An optional overlay view is moved
 * into that container and toggled on each touch-down. It also keeps a progress view up and reveals
 * the page view on the first full load, and grants web permission requests only from the
 * configured server origin. onShowCustomView and onHideCustomView pair up through the saved custom
 * view, callback, container and original orientation.
 */
package com.telraren.eitvplay.player.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.player.cast.CastController;

public class FullscreenChromeClient extends WebChromeClient {
    /**
     * Shared layout params that stretch both the video and the container to fill their parent.
     */
    private static final FrameLayout.LayoutParams FULLSCREEN_PARAMS =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Black backdrop holding the fullscreen video; each touch-down flips the overlay child between
     * VISIBLE and GONE.
     */
    private static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        private View child;

        public void setChild(View child) {
            this.child = child;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {

            if (child != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (child.getVisibility() == View.VISIBLE) {
                    child.setVisibility(GONE);
                } else {
                    child.setVisibility(VISIBLE);
                }
            }
            // Returning false never consumes the touch, so the video underneath still receives the
            // gesture after the toggle.
            return false;
        }
    }

    private View overlayView;

    private final Activity activity;
    private final View progressView;
    /**
     * System UI flags captured at construction and restored when fullscreen ends; stays 0 if the
     * activity was null.
     */
    private int originalSystemUiVisibility;
    /**
     * Orientation requested before entering fullscreen, restored once the custom view is hidden.
     */
    private int originalOrientation;
    private boolean fullscreen;
    private FullscreenContainer fullscreenContainer;
    /**
     * Set once a load reaches 100; after that, progress updates no longer touch either view, even
     * on a reload.
     */
    private boolean pageLoaded;

    private CustomViewCallback customViewCallback;
    private View customView;

    public FullscreenChromeClient(Activity activity, View progressView) {
        this.activity = activity;
        this.progressView = progressView;
        if (activity != null) {
            this.originalSystemUiVisibility =
                    activity.getWindow().getDecorView().getSystemUiVisibility();
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Needs a non-null activity. Entering fullscreen hides the status and navigation bars, adds
     * immersive sticky on API 19 and up, and hands orientation to the sensor. Leaving restores the
     * flags saved at construction rather than clearing them.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        final Window window = activity.getWindow();
        final View decorView = window.getDecorView();
        int visibility;
        if (fullscreen) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //noinspection all
                visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            visibility = this.originalSystemUiVisibility;
        }
        decorView.setSystemUiVisibility(visibility);
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onHideCustomView() {
        // Nothing to undo when no custom view is showing, so a second call returns without side
        // effects.
        if (customView == null) {
            return;
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setFullscreen(false);
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // Called only after the container is detached and the fields are cleared, so the page
        // learns of the exit once the view tree is back to normal.
        customViewCallback.onCustomViewHidden();
        activity.setRequestedOrientation(originalOrientation);
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        Log.d("Permissão", "onPermissionRequest");
        activity.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                // Exact string match on the origin: any other scheme, host, port or trailing form
                // is denied, and a match grants every requested resource.
                if (permissionRequest.getOrigin().toString()
                        .equals(HttpRequester.SERVER_ADDR_HTTPS)) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if (pageLoaded) return;

        if (newProgress == 100) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // The page view is made visible only when no cast session is connected; while casting
            // it stays hidden.
            if (activity != null && !CastController.getInstance().isConnected()) {
                view.setVisibility(View.VISIBLE);
            }
            pageLoaded = true;
        } else {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one is active is refused at once by telling its callback the
        // view is hidden.
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        originalOrientation = activity.getRequestedOrientation();

        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

        fullscreenContainer = new FullscreenContainer(activity);

        fullscreenContainer.setChild(overlayView);
        fullscreenContainer.addView(view, FULLSCREEN_PARAMS);
        if (overlayView != null) {
            // A view may have only one parent, so the overlay is detached from its current one
            // before joining the container.
            if (overlayView.getParent() != null) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            fullscreenContainer.addView(overlayView);
            overlayView.setVisibility(View.VISIBLE);
        }

        decorView.addView(fullscreenContainer, FULLSCREEN_PARAMS);
        customView = view;
        setFullscreen(true);
        customViewCallback = callback;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onShowCustomView(view, callback);
    }
}
