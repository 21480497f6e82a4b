/*
 * Downloads one media item into a directory, either as a single archive file or as a stream made
 * of a playlist, an encrypted key, subtitles and chunk files. doInBackground chooses the path from
 * mediaInfo.type. Both paths set up a DownloadInfo, compute its expiration, save it through
 * DownloadManager2 and fetch a thumbnail before the main content. Every network file goes through
 * saveResponseBody, which keeps writes inside the directory, checks free space and stops when
 * stopDownload raises the flag. onPostExecute turns the outcome into status 3, 2 or 4, notifies
 * the listener and saves the record again.
 */
package com.telraren.eitvplay.download;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subtitle;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.downloads.exceptions.MissingChunkException;
import com.telraren.eitvplay.downloads.exceptions.NoSpaceLeftException;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.image.ImageLoader;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Class responsible to download medias either in archive or streaming format
 *
 */
public class MediaDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    private Instance instance;
    private GeneralMediaInfo mediaInfo;
    private DownloadStatusListener listener;
    /**
     * Supplied through setDownloadInfo when resuming a stream; otherwise created by the download
     * path itself. It stays null if the archive directory cannot be created.
     */
    private DownloadInfo downloadInfo;
    private File directory;
    /**
     * Checked between chunks and subtitles and inside the read loop, so a stop takes effect at the
     * next check rather than at once.
     */
    private boolean stopRequested;

    MediaDownloadTask(Instance instance, GeneralMediaInfo mediaInfo, File directory){
        this.instance = instance;
        this.mediaInfo = mediaInfo;
        this.directory = directory;
    }

    /**
     * Sizes are compared in whole binary megabytes, truncated. For example, a 1.9 MB download
     * against 1.2 MB free compares 1 > 1 and passes. An unknown length of -1 truncates to 0 and
     * always passes. Before JELLY_BEAN_MR2, the total block count is used instead of free bytes.
     */
    private void checkFreeSpace(long downloadSize) throws NoSpaceLeftException {
        long bytesAvailable;
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getFreeBytes();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        }
        //One binary megabyte (MB) = 1024 × 1024 = 1048576 bytes
        long megAvailable = (long) (bytesAvailable / 1048576f);

        if( (long) (downloadSize / 1048576f) > megAvailable){
            String message = EitvApplication.getInstance().getString(R.string.no_space_left);
            throw new NoSpaceLeftException(message);
        }

    }

    /**
     * The record is created with status 1 and saved before any network access, so it exists even
     * if the download fails. An expired item (status 5) or a response with no usable content type
     * returns FALSE. Any exception stores its message in currentError.
     */
    private Boolean downloadArchive() {
        try {
            if(!directory.exists() && !directory.mkdirs())
                return Boolean.FALSE;

            downloadInfo = new DownloadInfo();
            downloadInfo.mediaInfo = mediaInfo;
            downloadInfo.downloadTime = System.currentTimeMillis();
            downloadInfo.path = directory.toString();
            downloadInfo.currentError = "";
            downloadInfo.status = 1;

            updateExpiration(downloadInfo.mediaInfo.tvod_subscription);

            if(downloadInfo.status == 5)
                return Boolean.FALSE;

            //Gravar no sistema de downloads
            DownloadManager2.getInstance().saveDownloadInfo(downloadInfo);

            if(listener != null)
                listener.onDownloadQueued(downloadInfo);

            downloadThumbnail();

            // The URL is the server address followed by collection/id/retrieve, for example
            // "videos/42/retrieve".
            String url = HttpRequester.SERVER_ADDR_HTTPS +
                    mediaInfo.collection +
                    "/" + mediaInfo.id + "/" + "retrieve";

            Response<ResponseBody> response = HttpRequester.downloadFileSync(url);
            if (response.isSuccessful() && response.body() instanceof ResponseBody) {
                ResponseBody responseBody = (ResponseBody) response.body();
                MediaType contentType = responseBody.contentType();

                // A content type is required because its subtype becomes the file extension. Media
                // 42 served as video/mp4 is saved as "42.mp4".
                if(contentType == null)
                    return Boolean.FALSE;
                if(contentType.type() == null || contentType.type().isEmpty() ||
                        contentType.subtype() == null || contentType.subtype().isEmpty())
                    return Boolean.FALSE;

                //Atualizar as informações da mídia
                downloadInfo.mediaInfo.media_file_type = contentType.type();
                downloadInfo.mediaInfo.media_file_sub_type = contentType.subtype();

                String fileName = mediaInfo.id + "." + downloadInfo.mediaInfo.media_file_sub_type;

                boolean success = saveResponseBody(responseBody, fileName);

                if(success) {
                    // No progress is published for archives; the percentage jumps straight to 100.
                    downloadInfo.downloadedPercentage = 100;
                    return Boolean.TRUE;
                }


            }



        } catch (Exception e) {
            e.printStackTrace();
            downloadInfo.currentError = e.getMessage();
        }
        return Boolean.FALSE;
    }

    /**
     * Each saved chunk is removed from downloadInfo.chunks, so a resumed download only fetches
     * what is left. Progress spreads the remaining chunks over the percentage not yet reached.
     * With base 40 and 3 chunks left, it reports 40 + 1*60/3 = 60, then 80, then 100. A chunk
     * whose HTTP response fails is passed over and stays in the list. A chunk that fails to save
     * throws MissingChunkException.
     */
    private void downloadChunks() throws MissingChunkException, IOException, InterruptedException {
        if(downloadInfo == null)
            throw new NullPointerException("The DownloadInfo cannot be null!");

        int total = downloadInfo.chunks.size();
        int count = 0;
        int base = 0;
        if(downloadInfo.downloadedPercentage > 0){
            base = downloadInfo.downloadedPercentage;
        }

        Iterator<String> chunkIterator = downloadInfo.chunks.iterator();

        while(chunkIterator.hasNext()){
            // Throwing here reaches the catch in downloadStreaming, which returns FALSE;
            // onPostExecute then sees stopRequested and reports a pause.
            if(stopRequested)
                throw  new InterruptedException("The download was stoped!");
            String chunkUrl = chunkIterator.next();

            //Tentar baixar o chunk
            Response<ResponseBody> response = HttpRequester.downloadFileSync(chunkUrl);
            if (response.isSuccessful() && response.body() instanceof ResponseBody && !stopRequested) {
                // Only the last path segment of the chunk URL is used as the local file name.
                File chunkFile = new File(chunkUrl);
                boolean success = saveResponseBody(response.body(), chunkFile.getName());

                if(success) {
                    chunkIterator.remove();
                    publishProgress(base + ++count * (100 - base) / total);
                }else{
                    throw new MissingChunkException(chunkUrl);
                }

            }
        }

    }

    /**
     * Without a supplied record, this chooses a resolution and requests the download info:
     * playlist, key and chunk list. A resumed record at 100 percent returns TRUE without any
     * network work. The task succeeds only when every chunk has been saved and removed from the
     * list.
     */
    private Boolean downloadStreaming() {

        try {
            if(downloadInfo == null) {
                // If the media lacks the configured resolution, the last listed format is used. A
                // default of "720p" with formats [360p, 480p] gives "480p".
                String resolution = instance.instanceInfo.app_download_resolution;
                //Caso a mídia não suporte o default, pegar a última resolução
                if (!mediaInfo.formats.contains(resolution))
                    resolution = mediaInfo.formats.getLast();

                //Baixar HLS Playlist and Key File
                Response<DownloadInfo> responseInfo =
                        HttpRequester.requestDownloadInfo(
                                mediaInfo.collection,
                                mediaInfo.id,
                                resolution);

                if (!responseInfo.isSuccessful()) {
                    downloadInfo.status = 4;
                    return Boolean.FALSE;
                }

                if (responseInfo.body() instanceof DownloadInfo){
                    downloadInfo = responseInfo.body();
                    downloadInfo.downloadedPercentage = 0;
                }
            }

            if(!directory.exists() && !directory.mkdirs())
                return Boolean.FALSE;

            //Verificar se a mídia já foi completada
            if(downloadInfo.downloadedPercentage >= 100)
                return Boolean.TRUE;

            downloadInfo.mediaInfo = mediaInfo;
            downloadInfo.downloadTime = System.currentTimeMillis();
            downloadInfo.path = directory.toString();
            downloadInfo.currentError = "";
            downloadInfo.status = 1;

            updateExpiration(downloadInfo.mediaInfo.tvod_subscription);

            if(downloadInfo.status == 5)
                return Boolean.FALSE;

            //Gravar no sistema de downloads
            DownloadManager2.getInstance().saveDownloadInfo(downloadInfo);

            if(listener != null)
                listener.onDownloadQueued(downloadInfo);

            downloadThumbnail();

            //Request Subtitle List
            Response<SubtitleList> responseSub = HttpRequester.requestSubtitlesListSync(mediaInfo.collection, mediaInfo.id);

            // Subtitles are saved as name + ".vtt", and a failed subtitle never stops the
            // download.
            if(responseSub.isSuccessful()){
                SubtitleList subtitleList = responseSub.body();
                if(subtitleList.subtitles != null) {
                    for (Subtitle subtitle : subtitleList.subtitles) {
                        if (stopRequested)
                            break;

                        String subtitleUrl = HttpRequester.getDefaultVideoSubtitleUrl(mediaInfo.id, subtitle.id);

                        Response<ResponseBody> subtitleResponse = HttpRequester.downloadFileSync(subtitleUrl);
                        if (subtitleResponse.isSuccessful() && subtitleResponse.body() instanceof ResponseBody) {
                            saveResponseBody(subtitleResponse.body(), subtitle.name + ".vtt");
                        }

                    }
                }
            }

            // A stop during subtitles is saved as status 2 here before returning.
            if(stopRequested){
                downloadInfo.status = 2;
                DownloadManager2.getInstance().saveDownloadInfo(downloadInfo);
                return Boolean.FALSE;
            }

            //Gravar o playlist e o arquivo da chave
            writeFile(directory, "playlist.m3u8", downloadInfo.playlist, false);
            writeFile(directory, "key.txt", downloadInfo.key, true);

            downloadChunks();

            // Any chunk left unsaved keeps the list non-empty, so the method falls through to
            // FALSE.
            if(downloadInfo != null && downloadInfo.chunks.size() == 0) {
                    return Boolean.TRUE;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * The thumbnail is saved as "thumb." plus the subtype, for example "thumb.jpeg". A failed
     * response or a failed save is ignored, but a missing content type throws, which aborts the
     * calling download path.
     */
    private void downloadThumbnail() throws IOException, NoSuchFieldException {
        String thumbUrl = ImageLoader.resolveUrl(mediaInfo.thumb_url);
        Response<ResponseBody> response = HttpRequester.downloadFileSync(thumbUrl);
        if (response.isSuccessful() && response.body() instanceof ResponseBody) {
            ResponseBody responseBody = response.body();
            MediaType contentType = responseBody.contentType();

            if(contentType == null)
                throw new NoSuchFieldException("Cannot determine the thumb file type!");

            //Gravar a imagem miniatura
            String fileName = "thumb." + contentType.subtype();
            saveResponseBody(responseBody, fileName);
        }
    }

    /**
     * Unlike the worker's version, an expired rental only gets status 5 when the user lacks
     * tvod_user access, and status is otherwise left as the caller set it. For non-rentals, the
     * expiration is the start of today plus app_download_expiration days, so 0 days makes the item
     * expire immediately.
     */
    private void updateExpiration(SubscriptionInfo subscription){
        if(subscription != null && subscription.duration.equals("rental")){
            //Calculate the value
            String date = subscription.current_period_end;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date endDate = sdf.parse(date);
                downloadInfo.expirationDate = endDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                downloadInfo.expirationDate = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
            }
            if(downloadInfo.expirationDate < System.currentTimeMillis() && !downloadInfo.mediaInfo.tvod_user){
                downloadInfo.status = 5;
            }
        }else{

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Date currentDate = new Date(System.currentTimeMillis());
            try {
                currentDate =  sdf.parse(sdf.format(currentDate));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int downloadExpirationDays = instance.instanceInfo.app_download_expiration;
            downloadInfo.expirationDate = currentDate.getTime() + TimeUnit.MILLISECONDS.convert(downloadExpirationDays, TimeUnit.DAYS);
            if(downloadInfo.expirationDate < System.currentTimeMillis())
                downloadInfo.status = 5;
        }
    }

    /**
     * The file is overwritten. Unencrypted text is written using the platform default charset, and
     * the stream is flushed and closed even when writing fails.
     */
    private void writeFile(File directory, String fileName, String text, boolean crypt) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File file  = new File(directory, fileName);
        OutputStream outputStream = new FileOutputStream(file);
        try {
            if(crypt)
                outputStream.write(CommonUtils.encryptAes(text, "YOUR_AES_KEY_16B"));
            else
                outputStream.write(text.getBytes());
        } finally {
            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * Method responsible to save the network respond
     * @param body The body response with the input stream
     * @param fileName The destination file name
     * @return True if the file was successfully saved
     */
    private boolean saveResponseBody(ResponseBody body, String fileName) {
        // Returns false, without writing, for any name that resolves outside the directory, such
        // as a server-supplied subtitle name containing "../".
        try {
            File dest = new File(directory + File.separator + fileName);
            if (!isInsideDirectory(dest))
                return false;

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength may be -1 when unknown. In that case neither the free-space check
                // nor the completeness check below can fail on size.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                checkFreeSpace(fileSize);

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(dest);

                // A stop leaves a partial file on disk, which the size check then rejects.
                while (true && !stopRequested) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                }

                outputStream.flush();

                //Verificar se o chunk foi baixado complemente
                if(fileSizeDownloaded < fileSize){
                    //O ideal aqui seria ponder apagar o arquivo e dar nova chance do arquivo ser baixado novamente
                    Log.d("MediaDownloadTask", "ERROR: file size processed: " + fileSizeDownloaded + " of " + fileSize);
                    return false;
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                downloadInfo.currentError = e.getMessage();
                return false;
            } finally {
                // Streams are closed on every path. A failure while closing is caught by the outer
                // handler and also reported as false.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadInfo.currentError = e.getMessage();
            return false;
        }
    }

    /**
     * The separator is appended so that a sibling such as "/data/dl2" does not count as inside
     * "/data/dl".
     */
    private boolean isInsideDirectory(File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Only the exact type "archive" takes the archive path; any other value is treated as a
     * stream.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        if(mediaInfo.type.equals("archive"))
            return downloadArchive();
        else
            return downloadStreaming();

    }

    public DownloadInfo getDownloadInfo(){
        return downloadInfo;
    }

    /**
     * On success the task is removed from DownloadManager2. A paused or failed task stays
     * registered. Status 5 is kept on failure so that an expired item keeps that status rather
     * than 4. The record is saved last, whatever the outcome.
     */
    @Override
    protected void onPostExecute(Boolean success) {

        if(success) {
            //Mudar o status, tarefa concluída
            if(downloadInfo != null)
                downloadInfo.status = 3;

            if(listener != null)
                listener.onDownloadCompleted(downloadInfo);

            DownloadManager2.getInstance().removeTask(mediaInfo.id);
        }else{
            if(stopRequested){
                if(downloadInfo != null)
                    downloadInfo.status = 2;

                if(listener != null)
                    listener.onDownloadPaused(downloadInfo);
            }else{
                if(downloadInfo != null && downloadInfo.status != 5)
                    downloadInfo.status = 4;

                if(listener != null)
                    listener.onDownloadFailed(downloadInfo);
            }
        }

        stopRequested = false;

        try {
            DownloadManager2.getInstance().saveDownloadInfo(downloadInfo);
        } catch (Exception e) {
            e.printStackTrace();
            if(downloadInfo != null)
                downloadInfo.currentError = e.getMessage();
        }
    }

    /**
     * Copies the percentage published by downloadChunks into the record before notifying the
     * listener.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        if(values == null || values.length <= 0)
            return;

        int downloadedPercentage = values[0];
        Log.d("MediaDownloadTask", "onProgressUpdate: " + downloadedPercentage + "%");
        downloadInfo.downloadedPercentage = downloadedPercentage;

        if(listener != null)
            listener.onDownloadProgress(downloadInfo);
    }

    /**
     * Must be called before execution to resume a stream, so that the download info request is
     * skipped. The archive path ignores it and builds a new record.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public void setListener(DownloadStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Only raises the flag; the background work stops at its next check.
     */
    void stopDownload(){
        stopRequested = true;
    }
}
