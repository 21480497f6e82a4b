/*
 * Drives the main screen through its catalogue flows under Robolectric: the home page, the video,
 * event, category, channel and community lists, following channels, and the live channel in the
 * menu. Each test starts MainActivity with start, given null or an e-mail address. It then
 * navigates by calling onUrlSelected with a relative URL or by tapping a shown text, and checks
 * the fragment type and the texts that end up in the main fragment container. When a tap starts
 * another activity, the test checks the started Intent's class and its serialized GeneralMediaInfo
 * or SubChannel extra. Cookies are cleared before every test, so a session from one test does not
 * carry into the next.
 */
package com.telraren.eitvplay.jobs;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.categorybar.CategoryDetailFragment;
import com.telraren.eitvplay.categorybar.CategoryListFragment;
import com.telraren.eitvplay.channel.ChannelDetailFragment;
import com.telraren.eitvplay.channel.ChannelListFragment;
import com.telraren.eitvplay.channel.SubChannelFragment2;
import com.telraren.eitvplay.community.CommunityFragment;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.*;

/**
 * The 360 by 2000 dp screen gives the layout a tall window, so the home page's sections can all be
 * laid out together while a test waits for texts from several of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CatalogueJobsTest {

    @Before
    public void reset() {
        // Cookies are cleared first, so a test that passes an e-mail to start cannot leave the
        // next guest test signed in.
        HttpRequester.cleanCookies();
    }

    private static View screen(MainActivity main) {
        // Text lookups and taps go through this container only, so texts in the drawer or toolbar
        // do not match.
        return main.findViewById(R.id.main_fragments_layout);
    }

    /** Opens the url as a menu item or link does and waits for the screen showing these texts. */
    private static void open(MainActivity main, String url, Class<? extends Fragment> type, String... shown) throws Exception {
        // The URL is relative, as in "categories/1", and is handled the way the app handles a
        // selected menu item or link.
        main.onUrlSelected(url);
        // Both parts must hold at the same check: the content must be an instance of type, and
        // every given text must be shown. A previous fragment that happens to show the same texts
        // therefore does not pass.
        until(() -> type.isInstance(content(main)) && texts(screen(main)).containsAll(List.of(shown)), 10000);
    }

    /** Taps the text and returns the media the player was started with. */
    private static GeneralMediaInfo plays(MainActivity main, View root, String name) throws Exception {
        tap(root, name);
        Intent intent = started(main);
        // The test fails unless the tap started the player activity.
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The media comes back from the "media_info" extra, cast to GeneralMediaInfo.
        return (GeneralMediaInfo) intent.getSerializableExtra("media_info");
    }

    @Test
    public void homeShowsSliderGridQuizzesChannelsAndPlansAndPlaysATappedItem() throws Exception {
        MainActivity main = start(null);
        // The five texts come from the home sections named in the test, so the tap happens only
        // after all of them have loaded.
        until(() -> texts(screen(main)).containsAll(List.of("TV FOCO", "JOVENS EM FOCO", "Revisão da lição 1", "PLANO JOVEM", "Clipe: Grande é o Senhor")), 10000);
        GeneralMediaInfo media = plays(main, screen(main), "Clipe: Grande é o Senhor");
        // Joining collection and id checks both in one assertion: collection "embeds" and id "1"
        // give "embeds/1".
        assertEquals("embeds/1", media.collection + "/" + media.id);
    }

    @Test
    public void homeChannelTitleOpensTheChannel() throws Exception {
        MainActivity main = start(null);
        until(() -> texts(screen(main)).contains("JOVENS EM FOCO"), 10000);
        // On the home page the channel title is upper-cased, unlike "Jovens em Foco" in the
        // channel list.
        tap(screen(main), "JOVENS EM FOCO");
        until(() -> content(main) instanceof ChannelDetailFragment && texts(screen(main)).contains("DESTAQUES"), 10000);
    }

    @Test
    public void homeGridPagesWithLoadMore() throws Exception {
        MainActivity main = start(null);
        // The button is looked up once and then waited on until it is shown, before it is clicked.
        View more = screen(main).findViewById(R.id.general_media_list_load_more_btn);
        until(more::isShown, 10000);
        // The item must be absent before the click, so when it appears afterwards it can only have
        // come from the next page.
        assertFalse(texts(screen(main)).contains("Apostila — Lição 1"));
        click(more);
        until(() -> texts(screen(main)).contains("Apostila — Lição 1"), 10000);
    }

    @Test
    public void sliderItemPlaysItsMedia() throws Exception {
        MainActivity main = start(null);
        // The tap is scoped to the slider layout, so only a slider item with this title can match.
        GeneralMediaInfo media = plays(main, main.findViewById(R.id.slider_layout), "Introdução ao Evangelho de João");
        assertEquals("videos/1", media.collection + "/" + media.id);
    }

    @Test
    public void videoListPlaysATappedVideo() throws Exception {
        MainActivity main = start(null);
        open(main, "videos", MediaListFragment.class, "Introdução ao Evangelho de João", "O Sermão do Monte", "Culto de celebração (aluguel)");
        assertEquals("3", plays(main, screen(main), "Culto de celebração (aluguel)").id);
    }

    @Test
    public void eventListShowsTheNextEventsBlock() throws Exception {
        MainActivity main = start(null);
        open(main, "events", MediaListFragment.class, "Culto ao vivo", "Próximos eventos");
        List<String> shown = texts(screen(main));
        // open already waited for the heading, so indexOf cannot return -1 here. The text right
        // after the heading in the list must be the first upcoming event.
        assertEquals("Conferência de jovens", shown.get(shown.indexOf("Próximos eventos") + 1));
    }

    @Test
    public void categoryListOpensATappedCategory() throws Exception {
        MainActivity main = start(null);
        open(main, "categories", CategoryListFragment.class, "Estudos bíblicos", "Louvor", "Ao vivo");
        tap(screen(main), "Ao vivo");
        // The category detail must list both the live entry and the upcoming one.
        until(() -> content(main) instanceof CategoryDetailFragment && texts(screen(main)).containsAll(List.of("Culto ao vivo", "Conferência de jovens")), 10000);
    }

    @Test
    public void categoryDetailPlaysATappedMedia() throws Exception {
        MainActivity main = start(null);
        // The category is opened directly by its relative URL, not through the list.
        open(main, "categories/1", CategoryDetailFragment.class, "Introdução ao Evangelho de João", "Podcast EBD #1 — Fé e obras", "Apostila — Lição 1");
        GeneralMediaInfo media = plays(main, screen(main), "Podcast EBD #1 — Fé e obras");
        assertEquals("audios/1", media.collection + "/" + media.id);
    }

    @Test
    public void channelListOpensATappedChannel() throws Exception {
        MainActivity main = start(null);
        open(main, "channels", ChannelListFragment.class, "TV Foco", "Jovens em Foco");
        tap(screen(main), "Jovens em Foco");
        until(() -> content(main) instanceof ChannelDetailFragment && texts(screen(main)).containsAll(List.of("Jovens em Foco", "DESTAQUES")), 10000);
    }

    @Test
    public void channelHeaderShowsTheChannelsCustomFields() throws Exception {
        MainActivity main = start(null);
        open(main, "channels/2", ChannelDetailFragment.class, "Jovens em Foco");
        // Tapping the header title is what reveals the channel's custom fields, such as the
        // language line.
        tap(screen(main), "Jovens em Foco");
        until(() -> texts(screen(main)).contains("Idioma: Português"), 10000);
    }

    @Test
    public void followButtonFollowsTheChannelOnTheServer() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        // A signed-in user sees follow buttons. At the start, one channel shows the unfollow label
        // and the other shows the follow label.
        open(main, "channels", ChannelListFragment.class, "Deixar de seguir", "Seguir");
        tap(screen(main), "Seguir");
        // The state is read by counting labels: after the follow, both rows show "Deixar de
        // seguir", so the count goes from 1 to 2.
        until(() -> Collections.frequency(texts(screen(main)), "Deixar de seguir") == 2, 10000);
        // The server is asked too, so channelInfo.subscribed is checked at the source and not only
        // on screen; channel "2" is the one that was just followed.
        Channel channel = (Channel) call(c -> HttpRequester.requestChannel(c, "2", 1, 1, false)).body();
        assertTrue(channel.channelInfo.subscribed);
        // The first unfollow label belongs to channel "1". Tapping it brings the count back to 1,
        // and the server must then report channel 1 as not subscribed.
        tap(screen(main), "Deixar de seguir");
        until(() -> Collections.frequency(texts(screen(main)), "Deixar de seguir") == 1, 10000);
        channel = (Channel) call(c -> HttpRequester.requestChannel(c, "1", 1, 1, false)).body();
        assertFalse(channel.channelInfo.subscribed);
    }

    @Test
    public void channelDetailShowsSubchannelsWhoseTitleOpensThem() throws Exception {
        MainActivity main = start(null);
        open(main, "channels/2", ChannelDetailFragment.class, "Jovens em Foco", "DESTAQUES");
        tap(screen(main), "DESTAQUES");
        Intent intent = started(main);
        assertEquals(SubChannelPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // On screen the subchannel title is upper-cased, while the SubChannel in the "sub_channel"
        // extra keeps its name as "Destaques".
        assertEquals("Destaques", ((SubChannel) intent.getSerializableExtra("sub_channel")).subChannelInfo.name);
        // Turning off subchannel_navigation on the current instance makes the same tap open
        // SubChannelFragment2 in place instead of starting an activity.
        EitvApplication.getInstance().getCurrentInstance().instanceInfo.subchannel_navigation = false;
        tap(screen(main), "DESTAQUES");
        until(() -> content(main) instanceof SubChannelFragment2 && texts(screen(main)).contains("Série: Evangelho de João"), 10000);
    }

    @Test
    public void liveChannelFromMenuStartsThePlayer() throws Exception {
        MainActivity main = start(null);
        menu(main);
        // The tap is scoped to the navigation menu view.
        tap(main.findViewById(R.id.main_navigation_menu), "TV Foco");
        Intent intent = started(main);
        assertEquals(EitvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The live channel reaches the player through the "channel_name" extra, here "1", and not
        // through a media_info.
        assertEquals("1", intent.getStringExtra("channel_name"));
        // Both flags default to false when read, so a missing extra fails the assertion.
        assertTrue(intent.getBooleanExtra("multiEpgEnabled", false) && intent.getBooleanExtra("component", false));
    }

    @Test
    public void communityListOpensATappedCommunity() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        // Each community row shows a member count, singular for one member and plural for two.
        open(main, "communities", CommunityFragment.class, "TV Foco", "1 membro", "Jovens em Foco", "2 membros");
        tap(screen(main), "Jovens em Foco");
        // Tapping a community opens the same ChannelDetailFragment that a channel in the channel
        // list opens.
        until(() -> content(main) instanceof ChannelDetailFragment && texts(screen(main)).containsAll(List.of("Jovens em Foco", "DESTAQUES")), 10000);
    }
}
