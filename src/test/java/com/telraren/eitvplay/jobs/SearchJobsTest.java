/*
 * Tests the search form reached from the main screen's search button: a query shows results in a
 * SearchResultsFragment and a tapped result starts the player with that media, category and
 * channel checkboxes narrow the results, and an empty query keeps the form. searchForm waits until
 * the form has loaded its channel and category options, which check needs; search fills the field
 * and presses the search button.
 */
package com.telraren.eitvplay.jobs;

import android.content.Intent;
import android.widget.CompoundButton;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.search.SearchFragment;
import com.telraren.eitvplay.search.SearchResultsFragment;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Test
    public void searchTheWholeAppAndOpenAResult() throws Exception {
        MainActivity main = searchForm();
        search(main, "Evangelho");
        // The series heading appearing marks the results as loaded; matching media must then be
        // shown and unrelated media absent.
        until(main, "Série: Evangelho de João");
        assertTrue(content(main) instanceof SearchResultsFragment);
        assertTrue(shows(main, "Introdução ao Evangelho de João"));
        assertFalse(shows(main, "Hinos da harpa — seleção"));
        tap(main, "Introdução ao Evangelho de João");
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(EitvPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the tapped media as a serialized "media_info" extra; its id must be
        // "1".
        assertEquals("1", ((GeneralMediaInfo) play.getSerializableExtra("media_info")).id);
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void searchResultsPageOnThroughTheMedia() throws Exception {
        MainActivity main = searchForm();
        // A one-letter query matches broadly, giving results across many pages.
        search(main, "o");
        until(main, "Culto ao vivo");
        assertTrue(shows(main, "Introdução ao Evangelho de João"));
        // The empty-state message must not appear alongside results.
        assertFalse(shows(main, "Nenhum conteúdo disponível"));
    }

    @Test
    public void searchNarrowedToACategory() throws Exception {
        MainActivity main = searchForm();
        // A category is checked before searching, so only that category's media may match.
        check(main, "Louvor");
        search(main, "o");
        until(main, "Hinos da harpa — seleção");
        assertFalse(shows(main, "Podcast EBD #1 — Fé e obras"));
    }

    @Test
    public void searchNarrowedToAChannel() throws Exception {
        MainActivity main = searchForm();
        // A channel is checked the same way; only its media may match.
        check(main, "Jovens em Foco");
        search(main, "Culto");
        until(main, "Culto de celebração (aluguel)");
        assertFalse(shows(main, "Culto ao vivo"));
    }

    @Test
    public void anEmptySearchSendsNothing() throws Exception {
        MainActivity main = searchForm();
        search(main, "");
        // After 500 ms the form must still be the content and the progress indicator hidden,
        // showing no search was started.
        Host.settle(500);
        assertTrue(content(main) instanceof SearchFragment);
        assertFalse(main.findViewById(R.id.main_progress).isShown());
    }

    private static MainActivity searchForm() throws Exception {
        MainActivity main = start(null);
        click(main.findViewById(R.id.main_search_button));
        // Waits up to 10 s for the channel "TV Foco" and the category "Louvor" to appear, so check
        // can find their options.
        Host.follow(main, a -> content(a) instanceof SearchFragment && shows(a, "TV Foco") && shows(a, "Louvor"), 10000);
        return main;
    }

    /**
     * The option is found by its text within the current content fragment and checked directly
     * with setChecked instead of a click.
     */
    private static void check(MainActivity main, String option) {
        ((CompoundButton) find(content(main).getView(), option)).setChecked(true);
    }

    /**
     * Fills the query field, then presses search; an empty text is sent the same way.
     */
    private static void search(MainActivity main, String text) {
        ((CustomInputField) main.findViewById(R.id.search_input_field)).setText(text);
        click(main.findViewById(R.id.search_button));
    }
}
