/*
 * Fragment that lists saved downloads and keeps their rows current while DownloadManager2 syncs
 * and downloads. setupList builds a fresh DownloadListAdapter with this fragment as its action and
 * status listener and loads the stored DownloadInfo list. If a sync starts, it marks the list as
 * loading until a later callback clears it. Progress, pause, failure, completion and queued
 * callbacks are posted to the UI thread and replace the matching row by media id. Taps are ignored
 * while loading; otherwise paused or failed items prompt a resume, and finished or expired ones go
 * to the outer action listener.
 */
package com.telraren.eitvplay.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.MediaListFragment;

import java.util.LinkedList;
import java.util.List;

public class DownloadsFragment extends MediaListFragment implements DownloadStatusListener, DownloadActionListener, DownloadQueueListener {

    /**
     * Only the two click handlers synchronize on this, each checking loading inside the block.
     */
    private final Object lock = new Object();
    private DownloadListAdapter downloadAdapter;
    /**
     * True while a sync started by setupList is pending. It is cleared by updateDownloadItem,
     * onQueueEmpty and onQueueFinished, and blocks all row taps while set.
     */
    private boolean loading;
    /**
     * Outer listener; the adapter calls this fragment, which forwards only after its own loading
     * and status checks.
     */
    private DownloadActionListener actionListener;

    /**
     * Rows are matched by mediaInfo.id, and only the first match is replaced. An update for an id
     * not in the list adds nothing but still clears loading, and after onDestroy the null adapter
     * makes this a no-op.
     */
    private void updateDownloadItem(DownloadInfo downloadInfo) {
        if (downloadAdapter != null) {
            for (int i = 0; i < downloadAdapter.items.size(); i++) {
                Object o = downloadAdapter.items.get(i);
                if (o instanceof DownloadInfo && ((DownloadInfo) o).mediaInfo.id.equals(downloadInfo.mediaInfo.id)) {
                    downloadAdapter.items.set(i, downloadInfo);
                    downloadAdapter.notifyDataSetChanged();
                    break;
                }
            }
            loading = false;
        }
    }

    /**
     * Always builds a new adapter, so reload gets a clean list, with the header and both listeners
     * set before the adapter is attached.
     */
    private void setupList() {
        downloadAdapter = new DownloadListAdapter(getContext(), getInstance(), getUser());
        downloadAdapter.setHeaderText(getString(R.string.my_downloads));
        downloadAdapter.addHeaderSlot();
        downloadAdapter.setActionListener(this);
        downloadAdapter.setCallback(this);
        setUserVisible(true);
        recyclerView.setAdapter(downloadAdapter);
        downloadAdapter.notifyDataSetChanged();

        // Without a context, the adapter stays attached but no downloads are loaded.
        if (getContext() != null) {
            LinkedList<DownloadInfo> downloadInfos = DownloadManager2.getInstance().loadDownloadInfos();
            // With nothing stored, the progress bar is hidden and the no-data text is shown with
            // whatever text it already holds.
            if (downloadInfos == null || downloadInfos.size() == 0) {
                progressBar.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText(getString(R.string.download_updating));
                // syncDownloads reports whether a sync is under way. When none is, the stored list
                // is shown at once; otherwise no rows are added here, and taps stay blocked until
                // a callback clears loading.
                loading = DownloadManager2.getInstance().syncDownloads(downloadInfos, this);
                if (!loading) {
                    progressBar.setVisibility(View.GONE);
                    noDataText.setVisibility(View.GONE);
                    addItems(downloadInfos);
                }
            }
        }
    }

    /**
     * Download callbacks may arrive off the UI thread, so the adapter is changed only inside
     * runOnUiThread. With no activity, the update is dropped.
     */
    private void postItemUpdate(DownloadInfo downloadInfo) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadItem(downloadInfo);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(DownloadInfo downloadInfo) {
        postItemUpdate(downloadInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Without a user or instance, setupList never runs and the list gets no adapter.
        if (getUser() != null && getInstance() != null) {
            setupList();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the sync and drops the adapter, so later callbacks that read downloadAdapter must
        // tolerate null.
        DownloadManager2.getInstance().stopSync();

        downloadAdapter = null;
    }

    @Override
    public void onDownloadFailed(DownloadInfo downloadInfo) {
        postItemUpdate(downloadInfo);
    }

    @Override
    public void onItemLongClick(DownloadInfo downloadInfo) {
        // Long-presses are ignored while loading, the same as taps.
        synchronized (lock) {
            if (loading) {
                return;
            }
            if (actionListener != null) {
                actionListener.onItemLongClick(downloadInfo);
            }
        }
    }

    @Override
    public void onDownloadQueued(DownloadInfo downloadInfo) {
        postItemUpdate(downloadInfo);
    }

    @Override
    public void onQueueEmpty() {
        // Re-reads all stored downloads and appends them to the current rows. An empty store
        // leaves the views untouched but still clears loading.
        LinkedList<DownloadInfo> downloadInfos = DownloadManager2.getInstance().loadDownloadInfos();
        if (downloadInfos != null && downloadInfos.size() > 0) {
            progressBar.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            addItems(downloadInfos);
        }
        loading = false;
    }

    @Override
    public void reload() {
        // Clears the current items first, then setupList replaces the adapter entirely and may
        // start a fresh sync.
        clearItems();
        setupList();
    }

    @Override
    public void addItems(List<?> items) {
        // Only DownloadInfo entries are added, with one notify for the whole batch.
        // downloadAdapter must already exist, so this must follow setupList.
        for (Object o : items) {
            if (o instanceof DownloadInfo) {
                downloadAdapter.addItem(o);
            }
        }
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadPaused(DownloadInfo downloadInfo) {
        postItemUpdate(downloadInfo);
    }

    @Override
    public void onQueueFinished() {

        // downloadAdapter is used without a null check, so this assumes the fragment's view is still
        // alive.
        if (downloadAdapter.items.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setText(getString(R.string.no_data_available));
            noDataText.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        loading = false;
    }

    @Override
    public void onDownloadCompleted(DownloadInfo downloadInfo) {
        postItemUpdate(downloadInfo);
    }

    @Override
    public void onItemSkipped(DownloadInfo downloadInfo) {
        // Appends the item directly; unlike the posted callbacks, this does not switch threads or
        // check the adapter for null.
        downloadAdapter.addItem(downloadInfo);
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final DownloadInfo downloadInfo) {
        synchronized (lock) {
            if (loading) {
                return;
            }
            // Paused or failed downloads ask to resume; finished or expired ones go to the listener
            switch (downloadInfo.status) {
                // Status 4 and 2 resume only if the dialog's action is taken, with this fragment
                // receiving the resumed item's status callbacks. Status 1 matches no case, so
                // tapping an active download does nothing.
                case 4:
                case 2:
                    Runnable resumeAction = new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager2.getInstance().resumeDownload(downloadInfo, DownloadsFragment.this);
                        }
                    };
                    // Empty title; the confirmation text comes from resources.
                    DialogHelper.showOkDialog(getContext(), getInstance(), "", getString(R.string.download_resume_confirmation), resumeAction);
                    break;
                case 5:
                case 3:
                    if (actionListener != null) {
                        actionListener.onItemClick(downloadInfo);
                    }
                    break;
            }
        }
    }

    /**
     * Until this is set, taps on finished or expired items and all long-presses have no effect.
     */
    public void setActionListener(DownloadActionListener listener) {
        this.actionListener = listener;
    }
}
