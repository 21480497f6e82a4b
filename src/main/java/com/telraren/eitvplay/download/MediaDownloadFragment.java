/*
 * Shows one media item's download state as a text plus a button and turns taps into
 * DownloadManager2 calls. setUser, setMediaInfo and onInstanceUpdated supply data before
 * onCreateView, which reads the saved DownloadInfo, rewrites the status of rentals and picks the
 * first label. The fragment registers itself as the DownloadStatusListener, and callbacks are
 * posted to the UI thread before calling updateStatus. Taps act on the current status: no record
 * starts a download, 1 asks to cancel, 2 or 4 asks to resume, and 3 passes the item to the
 * DownloadActionListener.
 */
package com.telraren.eitvplay.download;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaDownloadFragment extends BaseFragment implements DownloadStatusListener {
    private GeneralMediaInfo mediaInfo;
    private User user;
    private View downloadRootView;
    private LinearLayout mainLayout;
    private Instance instance;
    private AppCompatTextView statusText;
    private AppCompatImageButton actionButton;
    private DownloadActionListener listener;

    /**
     * Re-reads the state on each tap, so the action matches what the manager knows now rather than
     * the label on screen.
     */
    private void onActionClicked() {
        if (getActivity() == null)
            return;
        final DownloadInfo info = DownloadManager2.getInstance().findDownloadInfo(this.mediaInfo.id);
        if (info == null) {
            String downloadAdded = getResources().getString(R.string.download_queue);
            int color = getResources().getColor(R.color.downloading_text_color);
            // Image id 0 hides the button while queued, so the text, which shares the click
            // listener, is the tap target until a callback changes the label.
            this.updateStatus(downloadAdded, color, 0);
            DownloadManager2.getInstance().startDownload(this.mediaInfo, this);
            return;
        }
        switch (info.status) {
            // Status 1 is queued or downloading; confirming stops the task, deletes its files and
            // restores the start label.
            case 1:
                Runnable okAction;
                okAction = new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager2.getInstance().cancelDownload(info);
                        DownloadManager2.getInstance().deleteFiles(info);
                        int color = Color.parseColor(instance.instanceInfo.color_body_font);
                        updateStatus(getString(R.string.download), color, R.drawable.download_start);
                    }
                };
                DialogHelper.showOkDialog(getContext(), getInstance(), "", getString(R.string.download_cancel_confirmation), okAction);
                break;
            case 2:
            // Failed or paused downloads are resumed only after confirmation; resumeDownload
            // replaces a failed live task or starts one if none exists.
            case 4: {
                okAction = new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager2.getInstance().resumeDownload(info, MediaDownloadFragment.this);
                    }
                };
                DialogHelper.showOkDialog(getContext(), getInstance(), "", getString(R.string.download_resume_confirmation), okAction);
            }
            break;
            case 3:
                // Completed downloads are handed to the host's listener, if one was set.
                if (this.listener != null)
                    this.listener.onItemClick(info);
                break;
        }
    }

    /**
     * Does nothing once the views were released in onDestroyView, so callbacks arriving after that
     * are ignored.
     */
    private void updateStatus(final String text, final int textColor, final int imageId) {
        if (this.statusText != null) {
            this.statusText.setText(text);
            this.statusText.setTextColor(textColor);
            if (imageId == 0)
                this.actionButton.setVisibility(View.GONE);
            else {
                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setImageResource(imageId);
            }
        }
    }

    @Override
    public void onDownloadProgress(final DownloadInfo info) {
        // Only status 1 updates the label; at 42 percent the text reads the downloading string
        // followed by " 42%", and at 100 the completed label is shown.
        switch (info.status) {
            case 1:
                // The callback may come from a worker thread and after the fragment was detached,
                // so it checks for the activity and posts to its UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (info.downloadedPercentage < 100)
                                updateStatus(getString(R.string.downloading) + (" " + info.downloadedPercentage) + "%", getResources().getColor(R.color.downloading_text_color), 0);
                            else
                                updateStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onDownloadQueued(final DownloadInfo info) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(getString(R.string.download_queue), getResources().getColor(R.color.downloading_text_color), 0);
                }
            });
        }
    }

    @Override
    public void onDownloadPaused(final DownloadInfo info) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(getString(R.string.download_paused), getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(final DownloadInfo info) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                }
            });
        }
    }

    @Override
    public void onDownloadFailed(final DownloadInfo info) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(getString(R.string.download_fail), getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                }
            });

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.downloadRootView = inflater.inflate(R.layout.media_download_frag_layout, container, false);
        this.mainLayout = downloadRootView.findViewById(R.id.media_download_main_layout);
        this.statusText = downloadRootView.findViewById(R.id.media_download_text);
        this.actionButton = downloadRootView.findViewById(R.id.media_download_btn);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        };

        this.actionButton.setOnClickListener(listener);
        this.statusText.setOnClickListener(listener);

        // Without a user nothing is looked up and the layout keeps its inflated state.
        if (this.user != null) {
            DownloadInfo info = DownloadManager2.getInstance().findDownloadInfo(this.mediaInfo.id);
            if (info != null) {
                // For rentals the stored status is rewritten from the subscription end date each
                // time the view is built: an expired rental is marked expired, and an expired one
                // that is valid again is marked finished.
                if (this.mediaInfo.tvod_subscription != null && this.mediaInfo.tvod_subscription.duration.equals("rental")) {
                    String downloadEndString = this.mediaInfo.tvod_subscription.current_period_end;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    long downloadEnd;
                    try {
                        // The end date is read as local midnight of that day in the default time
                        // zone.
                        downloadEnd = sdf.parse(downloadEndString).getTime();
                        info.expirationDate = downloadEnd;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable end date is set two days in the past, so the rental
                        // counts as expired.
                        info.expirationDate = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
                    }
                    // an expired rental is marked with status 5
                    if (info.expirationDate < System.currentTimeMillis()) {
                        info.status = 5;
                    } else {
                        if (info.status == 5)
                            info.status = 3;
                        // A valid rental forces the next syncDownloads to contact the server.
                        DownloadManager2.getInstance().resetSyncTimer();
                    }
                }
                // Status 5 has no case here, so an expired rental keeps the layout's default
                // label.
                switch (info.status) {
                    case 3:
                        this.updateStatus(getString(R.string.download_ok), getResources().getColor(R.color.download_ok_text_color), R.drawable.download_ok);
                        break;
                    case 4: {
                        this.updateStatus(getString(R.string.download_fail), getResources().getColor(R.color.download_error_text_color), R.drawable.download_error);
                    }
                    break;
                    case 2: {
                        this.updateStatus(getString(R.string.download_paused), getResources().getColor(R.color.downloading_text_color), R.drawable.download_paused);
                    }
                    break;
                    case 1: {
                        String downloadAdded = getResources().getString(R.string.download_queue);
                        int color = getResources().getColor(R.color.downloading_text_color);
                        this.updateStatus(downloadAdded, color, 0);
                        // A download still queued or running gets this fragment as its listener
                        // again, so progress resumes on the new view.
                        DownloadManager2.getInstance().addListener(info, this);
                    }
                    break;
                }
            } else if (this.instance != null) {
                int color = Color.parseColor(this.instance.instanceInfo.color_body_font);
                this.updateStatus(getString(R.string.download), color, R.drawable.download_start);
            }
        }
        return this.downloadRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped so the destroyed views are not held. mediaInfo is kept so the
        // view can be built again when the fragment returns.
        clearViews(mainLayout);
        mainLayout = null;
        instance = null;
        statusText = null;
        actionButton = null;
        downloadRootView = null;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }
}
