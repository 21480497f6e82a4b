package com.telraren.eitvplay.drawer;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DrawerToggle extends ActionBarDrawerToggle {
    private BadgeDrawable badge;
    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        initBadge(activity);
    }
    // Reads the action bar themed context from the toggle's private delegate via reflection.
    private Context getThemedContext() {
        try {
            // Field "mActivityImpl" is looked up by that exact name; if it is absent or lacks the method, the
            // exception is swallowed and null is returned.
            Field field = ActionBarDrawerToggle.class.getDeclaredField("mActivityImpl");
            field.setAccessible(true);
            Object o = field.get(this);
            Method getActionBarThemedContext = o.getClass().getDeclaredMethod("getActionBarThemedContext");
            return (Context) getActionBarThemedContext.invoke(o);
        } catch (Exception ignored) {
        }

        return null;
    }
    /**
     * Falls back to the activity when no themed context is available, so the badge always has a
     * context for its sizes and colours.
     */
    private void initBadge(Activity activity) {
        Context themedContext = getThemedContext();
        if (themedContext == null) {
            themedContext = activity;
        }
        badge = new BadgeDrawable(themedContext);
        // Replaces the toggle's arrow drawable, so the badge follows the drawer slide animation.
        setDrawerArrowDrawable(badge);
    }
    public void setBadgeVisible(boolean visible) {
        badge.setBadgeVisible(visible);
    }
    public void setBadgeText(String text) {
        badge.setText(text);
    }
}
