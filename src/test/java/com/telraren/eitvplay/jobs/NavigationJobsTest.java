/*
 * Robolectric tests that drive MainActivity through each way of moving between screens: the drawer
 * menu, the bottom category bar, the back button and URLs passed to onUrlSelected. Each test then
 * checks which fragment fills the content area, or which activity intent was started. Every test
 * starts its own MainActivity through the AppScreen helpers, either as a guest (null) or signed in
 * by email. Screens load their data asynchronously, so every check waits with until for the
 * expected content rather than asserting at once.
 */
package com.telraren.eitvplay.jobs;

import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.accesscode.AccessCodeFragment;
import com.telraren.eitvplay.categorybar.CategoryDetailFragment;
import com.telraren.eitvplay.categorybar.CategoryListFragment;
import com.telraren.eitvplay.channel.ChannelDetailFragment;
import com.telraren.eitvplay.channel.ChannelListFragment;
import com.telraren.eitvplay.community.CommunityFragment;
import com.telraren.eitvplay.download.DownloadsFragment;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.inbox.NotificationFragment;
import com.telraren.eitvplay.leaderboard.LeaderboardFragment;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.usergroup.UserGroupListFragment;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.UserConfigActivity;
import com.telraren.eitvplay.userinterface.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Cookies are cleared before every test, so session state left by one test cannot affect the
     * next test's guest or signed-in start.
     */
    @Before
    public void reset() {
        HttpRequester.cleanCookies();
    }

    /**
     * Sends the URL through the same entry point the menu uses, then waits until the fragment in
     * the content area is of the given class and also resumed, so a fragment still mid-transaction
     * does not count.
     */
    private static void shows(MainActivity main, String url, Class<? extends Fragment> screen) throws Exception {
        main.onUrlSelected(url);
        until(() -> screen.isInstance(content(main)) && content(main).isResumed(), 10000);
    }

    /**
     * Passes the URL as the assertion message, so a failure names the URL whose intent went to the
     * wrong activity; returns the intent so callers can read its extras.
     */
    private static Intent opens(MainActivity main, String url, Class<?> activity) throws Exception {
        main.onUrlSelected(url);
        Intent intent = started(main);
        assertEquals(url, activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void guestMenuListsItemsCategoriesAndChannels() throws Exception {
        // A null user starts the app as a guest, which gives the menu without account entries.
        MainActivity main = start(null);
        // Categories and channels arrive after the fixed items, so the wait is for the last
        // channel before the whole list is compared in order.
        until(() -> menu(main).contains("Rádio Foco"), 10000);
        assertEquals(List.of("Termos de uso", "Início", "Entrar", "Código de acesso", "Notificações", "Planos", "Categorias", "Estudos bíblicos",
                "Louvor", "Ao vivo", "Canais", "TV Foco", "Jovens em Foco", "Rádio Foco"), menu(main));
        // "Louvor" is one of the categories listed in the menu, so tapping it must open that
        // category's detail with its content.
        tap(main.findViewById(R.id.main_navigation_menu), "Louvor");
        until(() -> content(main) instanceof CategoryDetailFragment && texts(content(main).getView()).contains("Hinos da harpa — seleção"), 10000);
    }

    @Test
    public void backFromAScreenReturnsToTheHome() throws Exception {
        MainActivity main = start(null);
        until(() -> menu(main).contains("Louvor"), 10000);
        tap(main.findViewById(R.id.main_navigation_menu), "Louvor");
        until(() -> content(main) instanceof CategoryDetailFragment, 10000);
        // The drawer's closing slide ends (Robolectric draws no frames for it).
        ((DrawerLayout) main.findViewById(R.id.main_drawer_layout)).closeDrawer(main.findViewById(R.id.main_navigation_menu), false);
        // The test expects this back press to land on HomeFragment, and it waits for one of the
        // home items to show, not only for the fragment type.
        main.onBackPressed();
        until(() -> content(main) instanceof HomeFragment && texts(main.findViewById(R.id.main_fragments_layout)).contains("Introdução ao Evangelho de João"), 10000);
    }

    @Test
    public void customisedMenuShowsPortalItemsAndOpensTheFirst() throws Exception {
        providers();
        // Fetches the instance from the server and turns on menu_customization only in this client
        // copy before installing it as current.
        Instance instance = (Instance) call(HttpRequester::requestInstanceInfo).body();
        instance.instanceInfo.menu_customization = true;
        EitvApplication.getInstance().setCurrentInstance(instance);
        // MainActivity is launched only after the instance is set, so the menu is built from the
        // customised instance.
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        until(() -> content(main) instanceof HomeFragment, 10000);
        // With customisation on, the menu holds the portal's own items in place of the category
        // and channel lists seen by the guest test.
        assertEquals(List.of("Termos de uso", "Entrar", "Notificações", "Início", "Vídeos", "Canais"), menu(main));
        // "Vídeos" is tapped in the bottom category bar, not in the drawer, and must open a media
        // list.
        tap(main.findViewById(R.id.main_category_bar_bottom), "Vídeos");
        until(() -> content(main) instanceof MediaListFragment && texts(content(main).getView()).contains("O Sermão do Monte"), 10000);
    }

    @Test
    public void navigationBarOpensTheTappedCategory() throws Exception {
        MainActivity main = start(null);
        RecyclerView bar = main.findViewById(R.id.category_bar);
        // Waits for four items in the bar, because the click below uses child index 2, the third
        // item.
        until(() -> bar != null && bar.getChildCount() == 4, 10000);
        assertTrue(main.findViewById(R.id.main_category_bar_bottom).isShown());
        click(bar.getChildAt(2));
        until(() -> content(main) instanceof CategoryDetailFragment && texts(content(main).getView()).contains("Hinos da harpa — seleção"), 10000);
    }

    @Test
    public void eachMenuUrlOpensItsScreen() throws Exception {
        // These URLs are tried while signed in, and each call waits for its screen before the next
        // URL is sent.
        MainActivity main = start("maria@exemplo.com.br");
        shows(main, "categories", CategoryListFragment.class);
        shows(main, "categories/2", CategoryDetailFragment.class);
        shows(main, "channels", ChannelListFragment.class);
        shows(main, "channels/2", ChannelDetailFragment.class);
        shows(main, "videos", MediaListFragment.class);
        shows(main, "user_groups", UserGroupListFragment.class);
        shows(main, "communities", CommunityFragment.class);
        shows(main, "achievements/leaderboards", LeaderboardFragment.class);
        shows(main, "code_redeems", AccessCodeFragment.class);
        shows(main, "downloads", DownloadsFragment.class);
        shows(main, "notifications", NotificationFragment.class);
        // "/" must bring back HomeFragment after the other screens have been shown.
        shows(main, "/", HomeFragment.class);
        // show_terms opens a dialog and no screen, so the check reads the latest dialog's views
        // and then dismisses it.
        main.onUrlSelected("show_terms");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("TERMOS DE USO"));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void mediaGuideProfileAndSignInUrlsStartTheirActivities() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        // "videos/1" must pass a media_info extra whose id, collection and type join to
        // "1/videos/video".
        GeneralMediaInfo media = (GeneralMediaInfo) opens(main, "videos/1", EitvPlayerActivity.class).getSerializableExtra("media_info");
        assertEquals("1/videos/video", media.id + "/" + media.collection + "/" + media.type);
        media = (GeneralMediaInfo) opens(main, "quizzes/1", EitvPlayerActivity.class).getSerializableExtra("media_info");
        assertEquals("quiz", media.type);
        // The default false means a missing multiEpgEnabled extra fails the assertion.
        assertTrue(opens(main, "guide", EitvPlayerActivity.class).getBooleanExtra("multiEpgEnabled", false));
        opens(main, "/management/users/1/edit", UserConfigActivity.class);
        opens(main, "signin", LoginActivity.class);
    }

    @Test
    public void menuHeaderOpensOwnProfile() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        // Signed in, the menu starts with the user's name and account entries; only the first
        // eleven entries are compared.
        assertEquals(List.of("Maria Silva", "Meus downloads", "Minha conta", "Sair", "Início", "Código de acesso", "Notificações", "Planos",
                "Guia de programação", "Classificação", "Comunidades"), menu(main).subList(0, 11));
        tap(main.findViewById(R.id.main_navigation_menu), "Maria Silva");
        Intent intent = started(main);
        assertEquals(UserConfigActivity.class.getName(), intent.getComponent().getClassName());
        // The profile intent also carries the current instance, checked here through its
        // system_title.
        assertEquals("EBD em Foco", ((Instance) intent.getSerializableExtra("instance")).instanceInfo.system_title);
    }
}
