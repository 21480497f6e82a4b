/*
 * Runs one cold start from the launcher intent to the first screen past the splash, then writes an
 * image and a text report of that screen and, where there is a navigation drawer, a second pair
 * with the drawer open. Each report's first line is the activity's simple class name, followed by
 * the collected texts one per line; the report is also printed.
 */
package com.telraren.eitvplay.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the stand-in server, then SplashActivity as the launcher starts it, run to
 * the screen that start-up leads to. Writes target/start/screen.png and screen.txt (the texts of
 * the visible views), and the same with the navigation menu opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Start-up gets up to 30 seconds to leave the splash, and a further 3-second settle lets
        // late content arrive before the capture.
        Activity screen = Host.follow(splash, a -> !(a instanceof SplashActivity), 30000);
        Host.settle(3000);
        File dir = new File("target/start");
        dir.mkdirs();
        write(screen, new File(dir, "screen"));
        DrawerLayout drawer = screen.findViewById(R.id.main_drawer_layout);
        // Screens without the drawer, such as a login screen, give null here, so only the plain
        // capture is written.
        if (drawer != null) {
            drawer.openDrawer(screen.findViewById(R.id.main_navigation_menu), false);
            Host.settle(500);
            write(screen, new File(dir, "menu"));
        }
    }

    private static void write(Activity screen, File base) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root is drawn into
        // at least a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(base + ".png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        Host.texts(root, texts);
        String report = screen.getClass().getSimpleName() + "\n" + String.join("\n", texts) + "\n";
        Files.write(new File(base + ".txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
        System.out.println("== " + base + ".png\n" + report);
    }
}
