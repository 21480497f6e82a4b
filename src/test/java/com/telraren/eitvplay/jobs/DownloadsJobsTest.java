package com.telraren.eitvplay.jobs;

import android.content.Intent;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.download.DownloadsFragment;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsJobsTest {

    @Test
    public void j77_j78_myDownloadsListsADownloadThatOpensOffline() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        User user = (User) call(HttpRequester::requestUser).body();
        GeneralMediaInfo video = ((GeneralMedia) call(c -> HttpRequester.requestMedia(c, "videos", "1", 1, true, false)).body()).info;
        DownloadManager2 downloads = DownloadManager2.getInstance();
        downloads.init(EitvApplication.getInstance().getCurrentInstance(), user);
        downloads.startDownload(video, null);
        Host.follow(main, a -> {
            DownloadInfo info = downloads.findDownloadInfo("1");
            return info != null && info.downloadedPercentage == 100;
        }, 30000);
        menu(main, "Meus downloads");
        Host.follow(main, a -> content(a) instanceof DownloadsFragment && shows(a, "Introdução ao Evangelho de João"), 15000);
        tap(main, "Introdução ao Evangelho de João");
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("offline", false));
        assertEquals("1", ((GeneralMediaInfo) play.getSerializableExtra("media_info")).id);
        assertTrue(new File(main.getFilesDir(), "1/downloads/videos/1/playlist.m3u8").exists());
    }
}
