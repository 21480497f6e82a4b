/*
 * Lists the layout resource files on disk and inflates each one with the app theme, turning any
 * inflation exception into an assertion that names the layout.
 */
package com.telraren.eitvplay;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.telraren.ebdemfoco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Inflates each of the app's layouts with the app theme, so a broken layout fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The relative path depends on the test's working directory; list returns null when the
        // directory is missing.
        String[] files = new File("src/main/res/layout").list();
        // The lower bound makes a wrong or empty directory fail, instead of passing with nothing
        // inflated.
        assertTrue(files != null && files.length > 90);
        for (String file : files) {
            // Every file is taken to end in ".xml"; the rest of the name is the resource name.
            String name = file.substring(0, file.length() - ".xml".length());
            // getIdentifier returns 0 for an unknown name, and inflating id 0 throws, which is
            // reported below like any other failure.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                // Passing a parent with attachToRoot false applies the root's layout parameters
                // without attaching the view.
                assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }
}
