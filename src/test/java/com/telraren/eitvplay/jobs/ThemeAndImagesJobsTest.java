/*
 * Robolectric tests that check the portal's theme colours on the main and subscribe toolbars and
 * on the pay button, and that images from the portal reach the screen. Image checks walk the
 * visible view tree, collect every ImageView and count those whose drawable is a bitmap, or a
 * tinted or rounded bitmap for the menu icons, waiting until the count is above zero.
 */
package com.telraren.eitvplay.jobs;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndImagesJobsTest {

    @Test
    public void screensTakeThePortalColours() throws Exception {
        MainActivity main = startNew();
        Toolbar top = main.findViewById(R.id.toolbar);
        // The toolbar background must be a plain ColorDrawable in the portal's primary colour, and
        // the drawer icon must be white.
        assertEquals(Color.parseColor("#1E3A5F"), ((ColorDrawable) top.getBackground()).getColor());
        assertEquals(Color.WHITE, ((androidx.appcompat.graphics.drawable.DrawerArrowDrawable) top.getNavigationIcon()).getColor());
        // Reaches the plans list through PlansJobsTest's helper, then opens the subscribe screen
        // for that plan.
        PlansJobsTest.plans(main, "PLANO ESSENCIAL");
        tap(main, "Assinar");
        SubscribeActivity sub = until(main, SubscribeActivity.class, "Plano Essencial");
        Toolbar bar = sub.findViewById(R.id.toolbar);
        assertEquals(Color.parseColor("#1E3A5F"), ((ColorDrawable) bar.getBackground()).getColor());
        TextView pay = sub.findViewById(R.id.subscribe_bt);
        assertEquals(Color.parseColor("#1E3A5F"), pay.getCurrentTextColor());
        // The pay button takes the primary colour as its text and the secondary colour as the fill
        // of its GradientDrawable background.
        assertEquals(Color.parseColor("#F2A900"), ((GradientDrawable) pay.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void thumbnailsLoadFromThePortal() throws Exception {
        MainActivity main = start(null);
        Host.follow(main, a -> loaded(a.findViewById(R.id.main_fragments_layout)) > 0, 15000);
        // The menu's category and channel icons: tinted (or rounded) as the menu asks.
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.main_drawer_layout)).openDrawer(main.findViewById(R.id.main_navigation_menu), false);
        Host.follow(main, a -> styled(a.findViewById(R.id.main_navigation_menu)) > 0, 15000);
    }

    /**
     * Counts menu icons that were styled, either rounded (RoundedBitmapDrawable) or a bitmap with
     * a colour filter; an untinted bitmap is not counted.
     */
    private static int styled(android.view.View root) {
        List<ImageView> images = new ArrayList<>();
        collect(root, images);
        int n = 0;
        for (ImageView i : images) {
            if (i.getDrawable() instanceof androidx.core.graphics.drawable.RoundedBitmapDrawable
                    || i.getDrawable() instanceof BitmapDrawable && i.getDrawable().getColorFilter() != null) n++;
        }
        return n;
    }

    /**
     * Any BitmapDrawable counts as loaded, so placeholder drawables of other types stay at zero
     * until a real image arrives.
     */
    private static int loaded(android.view.View root) {
        List<ImageView> images = new ArrayList<>();
        collect(root, images);
        int n = 0;
        for (ImageView i : images) if (i.getDrawable() instanceof BitmapDrawable) n++;
        return n;
    }

    /**
     * Walks the tree depth first; only views whose whole ancestry is visible are kept, but hidden
     * groups are still entered.
     */
    private static void collect(android.view.View v, List<ImageView> out) {
        if (v instanceof ImageView && v.isShown()) out.add((ImageView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
