/*
 * Process-wide singleton that runs media downloads and keeps their saved state under the app's
 * files directory. init must run first: it stores the instance and user, creates a fixed thread
 * pool sized by the instance's download limit and, on its first call only, restarts unfinished
 * downloads found on disk. Each download lives at filesDir/<user>/downloads/<collection>/<media>
 * with a serialized DownloadInfo in a file named downloadInfo, which findDownloadInfo and
 * loadDownloadInfos read back, with a live task in the tasks map taking precedence. Start, resume,
 * cancel and listener calls work on that map under the object lock, and syncDownloads runs a queue
 * worker at most once per interval.
 */
package com.telraren.eitvplay.download;

import android.content.Context;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager2 {
    private static DownloadManager2 instance;
    /**
     * Set on the first init so saved unfinished downloads are resumed only once, even if init is
     * called again.
     */
    private boolean initialized;
    private Instance currentInstance;
    private User currentUser;
    /**
     * Running tasks keyed by the trimAtDash form of the media id, in insertion order; every lookup
     * trims the id the same way, so callers may pass the raw media id.
     */
    private Map<String, MediaDownloadTask> tasks = new LinkedHashMap<>();
    private ExecutorService executor;
    /**
     * Epoch milliseconds of the last sync start; 0 or any small value makes the next syncDownloads
     * run because the elapsed minutes then exceed the interval.
     */
    private long lastSyncTime;
    private long syncIntervalMinutes = 60;
    private DownloadQueueWorker syncTask;

    /**
     * Lazily creates the single shared manager on first use.
     */
    public static DownloadManager2 getInstance() {
        if (instance == null)
            instance = new DownloadManager2();
        return instance;
    }

    /**
     * Only acts while a sync worker is still running: its listener is detached before cancelling
     * so no late callback fires, and lastSyncTime is zeroed so the next syncDownloads runs at
     * once.
     */
    public synchronized void stopSync() {
        if (syncTask != null && !syncTask.isFinished()) {
            lastSyncTime = 0;
            syncTask.setListener(null);
            syncTask.cancel();
            syncTask = null;
        }
    }

    /**
     * Works only on downloads saved on disk for the current user: each one's task is stopped and
     * dropped from the map, then its media directory is deleted.
     */
    public synchronized void removeAllDownloads() {
        LinkedList<DownloadInfo> downloads = loadDownloadInfos();
        for (DownloadInfo info : downloads) {
            cancelDownload(info);
            String mediaId = CommonUtils.trimAtDash(info.mediaInfo.id);
            File mediaDir = this.getDownloadDir(info.mediaInfo.collection, mediaId);
            if (mediaDir.exists())
                this.deleteRecursively(mediaDir);
        }
    }

    /**
     * Removes only the files; a running task for the same media is not stopped here, so callers
     * cancel first as the fragment does.
     */
    public synchronized void deleteFiles(DownloadInfo info) {
        String mediaId = CommonUtils.trimAtDash(info.mediaInfo.id);
        File mediaDir = this.getDownloadDir(info.mediaInfo.collection, mediaId);
        if (mediaDir.exists())
            this.deleteRecursively(mediaDir);
    }

    /**
     * A known download, live or saved, gets no new task: it only reports completion when already
     * at 100 percent and, if live, takes the new listener. A saved but unfinished download with no
     * task is left as is here; resumeDownload restarts that case.
     */
    public synchronized void startDownload(GeneralMediaInfo mediaInfo, DownloadStatusListener listener) {
        String trimmedId = CommonUtils.trimAtDash(mediaInfo.id);
        File mediaDir = getDownloadDir(mediaInfo.collection, trimmedId);
        // Check if has been downloaded or is downloading
        DownloadInfo info = null;
        MediaDownloadTask task = tasks.get(trimmedId);
        if (task != null) {
            info = task.getDownloadInfo();
        }
        if (info == null)
            info = findDownloadInfo(trimmedId);
        if (info != null) {
            if (info.downloadedPercentage == 100 && listener != null) {
                listener.onDownloadCompleted(info);
            }
            if (task != null)
                task.setListener(listener);
        } else {
            task = new MediaDownloadTask(currentInstance, mediaInfo, mediaDir);
            task.setListener(listener);
            task.executeOnExecutor(executor);
            tasks.put(trimmedId, task);
        }
    }

    /**
     * Returns null when no user is set. A live task wins over the disk; otherwise every collection
     * directory is scanned for a subdirectory named after the trimmed id.
     */
    public synchronized DownloadInfo findDownloadInfo(String mediaId) {
        if (currentUser == null)
            return null;
        String trimmedId = CommonUtils.trimAtDash(mediaId);
        String userId = CommonUtils.trimAtDash(currentUser.userInfo.id);
        String userDownloads = String.format(Locale.getDefault(), "%s/%s", userId, "downloads");
        MediaDownloadTask task = tasks.get(trimmedId);
        if (task != null) {
            return task.getDownloadInfo();
        }
        DownloadInfo info = null;
        File rootDir;
        Context context = EitvApplication.getInstance();
        rootDir = new File(context.getFilesDir(), userDownloads);
        if (rootDir.exists()) {
            try {
                File[] dirs = rootDir.listFiles();
                // Labelled so the first readable DownloadInfo ends all three loops at once.
                root:
                for (File dir : dirs) {
                    File[] entries = dir.listFiles();
                    for (File mediaDir : entries) {
                        String mediaName = mediaDir.getName();
                        if (mediaName.equals(trimmedId)) {
                            File[] files = mediaDir.listFiles();
                            for (File f : files) {
                                String name = f.getName();
                                if (name.endsWith("downloadInfo")) {
                                    try {
                                        FileInputStream fis = new FileInputStream(f);
                                        ObjectInputStream ois = new ObjectInputStream(fis);
                                        Object obj = ois.readObject();
                                        ois.close();
                                        if (obj instanceof DownloadInfo) {
                                            info = (DownloadInfo) obj;
                                            break root;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only the first file ending in downloadInfo is tried per
                                    // media directory; if it fails to read or holds another type,
                                    // the scan moves on to the next collection.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Deletes children depth first and then the directory itself; a path that is not a directory
     * is left untouched.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            String[] cs = f.list();
            for (String c : cs) {
                File child = new File(f, c);
                if (child.isDirectory()) {
                    deleteRecursively(child);
                    child.delete();
                } else {
                    child.delete();
                }
            }
            f.delete();
        }
    }

    /**
     * Reads every saved DownloadInfo of the current user, one per media directory, newest first;
     * returns an empty list when no user is set or the root is missing.
     */
    LinkedList<DownloadInfo> loadDownloadInfos() {
        if (currentUser == null) {
            return new LinkedList<>();
        }
        String userId = CommonUtils.trimAtDash(currentUser.userInfo.id);
        String userDownloads = String.format(Locale.getDefault(), "%s/%s", userId, "downloads");
        File rootDir;
        Context context = EitvApplication.getInstance();
        rootDir = new File(context.getFilesDir(), userDownloads);
        LinkedList<DownloadInfo> downloads = new LinkedList<>();
        if (rootDir.exists()) {
            try {
                File[] dirs = rootDir.listFiles();
                for (File dir : dirs) {
                    File[] entries = dir.listFiles();
                    for (File mediaDir : entries) {
                        File[] files = mediaDir.listFiles();
                        for (File f : files) {
                            String name = f.getName();
                            if (name.endsWith("downloadInfo")) {
                                try {
                                    FileInputStream fis = new FileInputStream(f);
                                    ObjectInputStream ois = new ObjectInputStream(fis);
                                    Object obj = ois.readObject();
                                    ois.close();
                                    if (obj instanceof DownloadInfo) {
                                        downloads.add((DownloadInfo) obj);
                                    }
                                    break;
                                } catch (InvalidClassException e) {
                                    deleteRecursively(mediaDir);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.sort(downloads, new Comparator<DownloadInfo>() {
            @Override
            public int compare(DownloadInfo lhs, DownloadInfo rhs) {
                // Returns -1 when lhs is newer, 1 when older and 0 when equal, which sorts by
                // downloadTime in descending order: times 300, 100, 200 end up as 300, 200, 100.
                return lhs.downloadTime <= rhs.downloadTime ? lhs.downloadTime < rhs.downloadTime ? 1 : 0 : -1;
            }
        });
        return downloads;
    }

    /**
     * Needs currentUser set by init. Example: user u1, collection movies and media m9 give
     * filesDir/u1/downloads/movies/m9.
     */
    private File getDownloadDir(String collection, String mediaId) {
        String userId = CommonUtils.trimAtDash(currentUser.userInfo.id);
        String mediaDirName = String.format(Locale.getDefault(), "%s/%s/%s/%s", userId, "downloads", collection, mediaId);
        File mediaDir;
        Context context = EitvApplication.getInstance();
        mediaDir = new File(context.getFilesDir(), mediaDirName);
        return mediaDir;
    }

    /**
     * Returns the .vtt files in the media directory, or an empty list when the directory is
     * missing.
     */
    public synchronized List<File> getSubtitleFiles(String collection, String mediaId) {
        File mediaDir = getDownloadDir(collection, CommonUtils.trimAtDash(mediaId));
        List<File> result = new LinkedList<>();
        if (mediaDir.exists()) {
            try {
                File[] list = mediaDir.listFiles();
                for (File f : list) {
                    if (f.getName().endsWith(".vtt")) {
                        result.add(f);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks in the path stored in the DownloadInfo rather than the computed directory and returns
     * the first file whose name starts with thumb in listing order, or null.
     */
    public synchronized File getThumbnail(DownloadInfo downloadInfo) {
        File mediaDir = new File(downloadInfo.path);
        File result = null;
        if (mediaDir.exists()) {
            try {
                File[] list = mediaDir.listFiles();
                for (File f : list) {
                    if (f.getName().startsWith("thumb")) {
                        result = f;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public synchronized void init(Instance instance, User user) {
        this.currentInstance = instance;
        this.currentUser = user;
        // A new pool replaces the executor on every call; with a limit of 2, at most two tasks
        // download at once and the rest wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(instance.instanceInfo.app_download_limit);
        if (!initialized) {
            String userId = CommonUtils.trimAtDash(user.userInfo.id);
            LinkedList<DownloadInfo> downloads = loadDownloadInfos();
            for (DownloadInfo downloadInfo : downloads) {
                // Only downloads below 100 percent get a task, carrying their saved DownloadInfo
                // so they resume from it.
                if (downloadInfo.downloadedPercentage < 100) {
                    String mediaId = CommonUtils.trimAtDash(downloadInfo.mediaInfo.id);
                    File mediaDir = getDownloadDir(downloadInfo.mediaInfo.collection, mediaId);
                    MediaDownloadTask task = new MediaDownloadTask(instance, downloadInfo.mediaInfo, mediaDir);
                    task.setDownloadInfo(downloadInfo);
                    task.executeOnExecutor(executor);
                    tasks.put(mediaId, task);
                }
            }
            initialized = true;
        }
    }

    public synchronized void addListener(DownloadInfo downloadInfo, DownloadStatusListener listener) {
        String mediaId = CommonUtils.trimAtDash(downloadInfo.mediaInfo.id);
        MediaDownloadTask task = tasks.get(mediaId);
        if (task != null) {
            task.setListener(listener);
        }
    }

    /**
     * Called by code in this package to drop a task from the map; it does not stop the task.
     */
    void removeTask(String mediaId) {
        String trimmedId = CommonUtils.trimAtDash(mediaId);
        tasks.remove(trimmedId);
    }

    public synchronized void resetSyncTimer() {
        // Sets lastSyncTime to 60 milliseconds after the epoch, so the elapsed minutes in the next
        // syncDownloads exceed the interval and a sync runs.
        lastSyncTime = syncIntervalMinutes;
    }

    public synchronized void resumeDownload(DownloadInfo downloadInfo, DownloadStatusListener listener) {
        String userId = CommonUtils.trimAtDash(currentUser.userInfo.id);
        String mediaId = CommonUtils.trimAtDash(downloadInfo.mediaInfo.id);
        File mediaDir = getDownloadDir(downloadInfo.mediaInfo.collection, mediaId);
        MediaDownloadTask task = tasks.get(mediaId);
        if (task != null) {
            DownloadInfo info = task.getDownloadInfo();
            // Status 4 is the one the fragment shows as failed; such a task is replaced by a new
            // one on the given DownloadInfo, while a task in any other state only gets the
            // listener.
            if (info.status == 4) {
                MediaDownloadTask newTask = new MediaDownloadTask(currentInstance, downloadInfo.mediaInfo, mediaDir);
                newTask.setDownloadInfo(downloadInfo);
                if (listener != null)
                    newTask.setListener(listener);
                newTask.executeOnExecutor(executor);
                tasks.put(mediaId, newTask);
            } else {
                task.setListener(listener);
            }
        } else {
            MediaDownloadTask newTask = new MediaDownloadTask(currentInstance, downloadInfo.mediaInfo, mediaDir);
            newTask.setDownloadInfo(downloadInfo);
            newTask.setListener(listener);
            newTask.executeOnExecutor(executor);
            tasks.put(mediaId, newTask);
        }
    }

    /**
     * Creates the media directory if needed and overwrites its downloadInfo file, the name both
     * disk scans match by suffix; write errors reach the caller.
     */
    void saveDownloadInfo(DownloadInfo info) throws IOException {
        if (info != null) {
            String mediaId = CommonUtils.trimAtDash(info.mediaInfo.id);
            File mediaDir = this.getDownloadDir(info.mediaInfo.collection, mediaId);
            if (!mediaDir.exists())
                mediaDir.mkdirs();
            File downloadInfoFile = new File(mediaDir, "downloadInfo");
            FileOutputStream fos = new FileOutputStream(downloadInfoFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(info);
            oos.flush();
            oos.close();
        }
    }

    /**
     * Stops and forgets the live task and detaches its listener so no further callbacks arrive;
     * saved files stay, and deleteFiles removes them.
     */
    public synchronized void cancelDownload(DownloadInfo downloadInfo) {
        String mediaId = CommonUtils.trimAtDash(downloadInfo.mediaInfo.id);
        MediaDownloadTask task = tasks.get(mediaId);
        if (task != null) {
            task.stopDownload();
            task.setListener(null);
            tasks.remove(mediaId);
        }
    }

    /**
     * An empty or null list is replaced by the saved downloads. stopSync runs first, so a sync
     * still in progress is cancelled and the interval check then always passes.
     */
    public synchronized boolean syncDownloads(LinkedList<DownloadInfo> downloadInfos, DownloadQueueListener listener) {
        if (downloadInfos == null || downloadInfos.size() == 0)
            downloadInfos = loadDownloadInfos();
        stopSync();
        //check with server every x minutes
        int minutes = (int) ((System.currentTimeMillis() - lastSyncTime) / (1000 * 60));
        if (minutes >= syncIntervalMinutes) {
            lastSyncTime = System.currentTimeMillis();
            syncTask = new DownloadQueueWorker(currentInstance, downloadInfos);
            syncTask.setListener(listener);
            // The worker is started with run() while this object's lock is held.
            syncTask.run();
            return true;
        }
        return false;
    }
}
