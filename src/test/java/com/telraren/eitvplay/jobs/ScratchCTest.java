package com.telraren.eitvplay.jobs;

import android.app.Activity;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telraren.eitvplay.jobs.AppScreen.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchCTest {
    @Test
    public void explore() throws Exception {
        MainActivity main = startNew();
        System.out.println(texts(main));
        tap(main, "Culto de celebração (aluguel)");
        Activity player = Host.follow(main, a -> a instanceof EitvPlayerActivity && a.findViewById(R.id.eitv_player_tvod_lock).isShown(), 20000);
        System.out.println(texts(player));
        player.findViewById(R.id.eitv_player_tvod_lock).performClick();
        SubscribeActivity sub = until(player, SubscribeActivity.class, "Pagar");
        Host.settle(500);
        System.out.println(texts(sub));
        System.out.println(dialog());
    }
}
