package com.telraren.eitvplay.jobs;

import android.app.Activity;

import com.telraren.eitvplay.usergroup.UserGroupListFragment;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlansJobsTest {

    @Test
    public void j65_plansListShowsSubscribedState() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        menu(main, "Planos");
        until(main, "Assinado");
        assertTrue(content(main) instanceof UserGroupListFragment);
        System.out.println(texts(main));
    }

    @Test
    public void j66_planDetailShowsItsChannels() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        menu(main, "Planos");
        until(main, "PLANO JOVEM");
        tap(main, "PLANO JOVEM");
        Activity plan = until(main, "Jovens em Foco");
        assertTrue(plan instanceof UserGroupActivity);
        System.out.println(texts(plan));
    }
}
