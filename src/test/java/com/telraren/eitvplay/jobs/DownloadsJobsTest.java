/*
 * Covers offline downloads. The test user's video 1 is downloaded, listed under "Meus downloads",
 * played offline, reached again after a launch with no network, and deleted by a long press. The
 * downloaded helper builds the shared starting state: it fetches the user and the video from the
 * server, starts the download through DownloadManager2, waits for 100 percent and then opens the
 * downloads screen from the menu.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.download.DownloadsFragment;
import com.telraren.eitvplay.offline.OfflineFragment;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsJobsTest {
    private static final String TITLE = "Introdução ao Evangelho de João";

    @Test
    public void myDownloadsListsADownloadThatOpensOffline() throws Exception {
        MainActivity main = downloaded();
        tap(main, TITLE);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is told it is offline and receives media id "1".
        assertTrue(play.getBooleanExtra("offline", false));
        assertEquals("1", ((GeneralMediaInfo) play.getSerializableExtra("media_info")).id);
        // Downloaded files are kept under the app's files directory at 1/downloads/videos/1,
        // including the playlist.m3u8.
        assertTrue(new File(main.getFilesDir(), "1/downloads/videos/1/playlist.m3u8").exists());
        // A null active network makes the fresh launcher start land on OfflineFragment instead of
        // the online home.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity offline = Host.follow(Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)),
                a -> content(a) instanceof OfflineFragment, 15000);
        // Even offline, the menu still leads to the downloads screen, and the video is still
        // listed there.
        menu((MainActivity) offline, "Meus downloads");
        Host.follow(offline, a -> content(a) instanceof DownloadsFragment && shows(a, TITLE), 15000);
    }

    @Test
    public void longPressAndYesDeletesADownload() throws Exception {
        MainActivity main = downloaded();
        View row = find(main.findViewById(R.id.main_fragments_layout), TITLE);
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        // The long press asks whether to cancel the download, and "Sim" confirms it.
        untilDialog(main, "Deseja cancelar este download?");
        tapDialog("Sim");
        // The fragment must also be resumed, so a list that is still on its way out does not pass
        // the check.
        Host.follow(main, a -> content(a) instanceof DownloadsFragment && content(a).isResumed() && !shows(a, TITLE), 15000);
        // Deleting removes the video's whole folder from storage, not just its row in the list.
        assertFalse(new File(main.getFilesDir(), "1/downloads/videos/1").exists());
    }

    /** Maria's app with video 1 downloaded, showing My downloads. */
    private static MainActivity downloaded() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        User user = (User) call(HttpRequester::requestUser).body();
        GeneralMediaInfo video = ((GeneralMedia) call(c -> HttpRequester.requestMedia(c, "videos", "1", 1, true, false)).body()).info;
        DownloadManager2 downloads = DownloadManager2.getInstance();
        // DownloadManager2 is initialised with the current instance and the fetched user before
        // startDownload is called.
        downloads.init(EitvApplication.getInstance().getCurrentInstance(), user);
        downloads.startDownload(video, null);
        // Host.follow serves only as a wait here: the condition reads download progress, not the
        // activity. The null check covers the moment when no entry for id "1" exists yet.
        Host.follow(main, a -> {
            DownloadInfo info = downloads.findDownloadInfo("1");
            return info != null && info.downloadedPercentage == 100;
        }, 30000);
        menu(main, "Meus downloads");
        Host.follow(main, a -> content(a) instanceof DownloadsFragment && shows(a, TITLE), 15000);
        return main;
    }
}
