/*
 * Refreshes saved downloads one at a time: each item is popped, its media info is requested again,
 * and its expiration and status are recomputed and saved through DownloadManager2. run() sends the
 * first request, and every onResponse or onFailure pops the next item and sends the next request.
 * So at most one request is pending, and currentDownload is always the item it belongs to. Items
 * whose status is neither 3 nor 5 are never requested, only reported through onItemSkipped.
 */
package com.telraren.eitvplay.download;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Class reponsible to fetch information of the downloads
 */
public class DownloadQueueWorker implements Runnable, Callback {

    private Instance instance;
    private LinkedList<DownloadInfo> queue;
    private DownloadInfo currentDownload;
    private Call call;
    private boolean cancelled;
    private boolean finished;
    private DownloadQueueListener listener;

    /**
     * The queue is consumed with pop, so the caller's list empties as the worker advances.
     */
    public DownloadQueueWorker(Instance instance, LinkedList<DownloadInfo> queue) {
        this.instance = instance;
        this.queue = queue;
    }

    /**
     * Pops until it finds a null entry or an item in status 3 or 5, reporting every other item
     * through onItemSkipped, and returns null once the queue is empty. For statuses [1, 4, 3], the
     * first two are reported and the third is returned.
     */
    private DownloadInfo nextDownload() {
        if(queue.size() > 0) {
            DownloadInfo pop =  queue.pop();

            if(pop != null && pop.status != 3 && pop.status != 5) {
                if(listener != null)
                    listener.onItemSkipped(pop);
                return nextDownload();
            }

            return pop;
        }
        return null;
    }

    /**
     * A rental expires at the start of its parsed current_period_end day, and an unparseable date
     * gives two days ago, so the item ends up expired. Paid-access media the user does not hold
     * gets 0. Everything else gets the start of today plus app_download_expiration days.
     */
    private void updateExpiration(){
        SubscriptionInfo subscription = currentDownload.mediaInfo.tvod_subscription;
        if(subscription != null && subscription.duration.equals("rental")){
            //Calculate the value
            String date = subscription.current_period_end;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date endDate = sdf.parse(date);
                currentDownload.expirationDate = endDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                currentDownload.expirationDate = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
            }
        }else{

            if(currentDownload.mediaInfo.tvod_enabled && !currentDownload.mediaInfo.tvod_user){
                currentDownload.expirationDate = 0;
            }else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date currentDate = new Date(System.currentTimeMillis());

                try {
                    // Formatting and then parsing drops the time of day, so 15:30 becomes 00:00 of
                    // the same day. If parsing fails, the exact current time stays.
                    currentDate =  sdf.parse(sdf.format(currentDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int downloadExpirationDays = instance.instanceInfo.app_download_expiration;
                currentDownload.expirationDate = currentDate.getTime() + TimeUnit.MILLISECONDS.convert(downloadExpirationDays, TimeUnit.DAYS);
            }
        }

        // Status is always rewritten here, to 5 if the date has passed and to 3 otherwise. With 0
        // expiration days the start of today is already past, so the item gets 5.
        if(currentDownload.expirationDate < System.currentTimeMillis())
            currentDownload.status = 5;
        else
            currentDownload.status = 3;
    }

    /**
     * The flag is set first because both callbacks test it before sending another request.
     */
    public void cancel(){
        cancelled = true;
        if(call != null && !call.isCanceled()) {
            call.cancel();
            call = null;
        }
    }

    public boolean isFinished(){
        return finished;
    }

    public void setListener(DownloadQueueListener listener) {
        this.listener = listener;
    }

    /**
     * The stored metadata is kept. The item becomes 5 only if its stored expiration has already
     * passed, and it is then saved before the chain moves on. Once the queue has nothing left to
     * pop, finished is set and onQueueEmpty is sent, but only once.
     */
    @Override
    public void onFailure(Call call, Throwable e) {
        e.printStackTrace();
        Long now = System.currentTimeMillis();

        if(currentDownload.expirationDate < now)
            currentDownload.status = 5;

        try {
            DownloadManager2.getInstance().saveDownloadInfo(currentDownload);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // request the next download
        currentDownload = nextDownload();
        if(currentDownload != null && !cancelled) {
            this.call = HttpRequester.requestMedia(this, currentDownload.mediaInfo.collection, currentDownload.mediaInfo.id, 1, true, false);
        }

        if(queue.size() == 0 && !finished){
            finished = true;
            if(listener != null)
                listener.onQueueEmpty();
        }
    }

    /**
     * A successful response replaces the media info, recomputes expiration, saves, and reports the
     * item through onItemSkipped. An unsuccessful one leaves the item untouched, but the chain
     * still advances. When no item remains, or after cancel, finished is set and onQueueFinished
     * is sent.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if(response.isSuccessful() && !cancelled) {
            if (response.body() instanceof GeneralMedia) {
                GeneralMedia media = (GeneralMedia) response.body();
                // File type and subtype come from the downloaded file's content type, not from
                // this metadata, so they are carried over before the record is replaced.
                if(currentDownload.mediaInfo != null) {
                    media.info.media_file_type = currentDownload.mediaInfo.media_file_type;
                    media.info.media_file_sub_type = currentDownload.mediaInfo.media_file_sub_type;
                }
                currentDownload.mediaInfo = media.info;
                updateExpiration();

                try {
                    DownloadManager2.getInstance().saveDownloadInfo(currentDownload);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if(listener != null && !cancelled)
                    listener.onItemSkipped(currentDownload);

            }
        }

        // request the next download
        currentDownload = nextDownload();
        if(currentDownload != null && !cancelled) {
            this.call = HttpRequester.requestMedia(this, currentDownload.mediaInfo.collection, currentDownload.mediaInfo.id, 1, true, false);
        }else{
            finished = true;
            if(listener != null)
                listener.onQueueFinished();
        }
    }
    /**
     * Starts the chain. If there is no first item, if it has status 1 or 4, or if the worker was
     * cancelled, the chain ends at once with onQueueFinished.
     */
    @Override
    public void run() {

        currentDownload = nextDownload();
        if(currentDownload != null && !cancelled && currentDownload.status != 1 && currentDownload.status != 4) {
            this.call = HttpRequester.requestMedia(this, currentDownload.mediaInfo.collection, currentDownload.mediaInfo.id, 1, true, false);
        }else{
            finished = true;
            if(listener != null)
                listener.onQueueFinished();
        }
    }
}
