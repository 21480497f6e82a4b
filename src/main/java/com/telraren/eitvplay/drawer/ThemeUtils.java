/*
 * Applies the colors in the current Instance's instanceInfo to Android views. Each style or tint
 * method parses the color strings it needs with Color.parseColor and sets backgrounds, text colors
 * or color filters, and most of them return at once when the instance is null. Button and frame
 * styles take a shape from a drawable resource, mutate it, then set its fill and a stroke darkened
 * by darken. darken, lighten, withAlpha and adjustForContrast do channel math on ARGB ints, and
 * input fields get their selection handles and cursor tinted by reflection into private TextView
 * and Editor fields, with failures ignored.
 */
package com.telraren.eitvplay.drawer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * Holds only static methods and no state. Every color string it parses must be one that
 * Color.parseColor accepts, such as "#RRGGBB", or an IllegalArgumentException is thrown.
 */
public class ThemeUtils {

    /**
     * Returns true unconditionally, so in each guard below only a null instance leads to the early
     * return or to the resource-color fallback.
     */
    public static boolean isThemeEnabled() {
        return true;
    }

    /* Util functions */
    public static int darken(int color, float factor) {
        // Scales each RGB channel by factor and keeps alpha. The cast truncates, so
        // darken(#3366CC, 0.8f) gives (40, 81, 163), that is #2851A3. Only the lower bound is
        // clamped, at 0.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int)(r * factor), 0),
                Math.max((int)(g * factor), 0),
                Math.max((int)(b * factor), 0));
    }

    public static int lighten(int color, float factor) {
        // Moves each channel toward 255 by factor, since r' = r*(1-factor) + 255*factor: r = 100
        // with factor 0.15 gives 85 + 38.25 = 123.25, truncated to 123. A factor of 0 keeps the
        // color and 1 gives white, while alpha is kept.
        int a = Color.alpha(color);
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);

        r = (r * (1.0f - factor) / 255.0f + factor) * 255.0f;
        g = (g * (1.0f - factor) / 255.0f + factor) * 255.0f;
        b = (b * (1.0f - factor) / 255.0f + factor) * 255.0f;

        return Color.argb(a, (int)r, (int)g, (int)b);
    }

    public static int withAlpha(int color, float factor) {
        // Scales only alpha and rounds it, so an opaque color with factor 0.4 gets alpha
        // round(102.0) = 102 and keeps its RGB.
        int a = Math.round(Color.alpha(color) * factor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);
    }

    /**
     * Returns a variant that stands apart from the input: very dark colors are lightened and all
     * others darkened, with alpha kept.
     */
    public static int adjustForContrast(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Perceived brightness of the color
        float brightness = (r * 299 + g * 587 + b * 114) / 1000;

        // The weighted sum is divided as an int before it becomes a float, so brightness is a
        // whole number from 0 to 255. Pure black gives 0, which is below 40, and is lightened to
        // (38, 38, 38); white gives 255 and is darkened by 0.85 to (216, 216, 216).
        if (brightness < 40)
            return lighten(color, 0.15f);
        else
            return darken(color, 0.85f);
    }

    /* Components */
    public static void tintCursor(AppCompatEditText input, int accentColor) {
        // Reads the private resource ids of the cursor and of the left and right selection handles
        // from TextView, loads and tints those drawables, and stores the three as an array in the
        // Editor's mCursorDrawable field. A field that cannot be found or accessed throws, the
        // Throwable is caught and ignored, and the cursor keeps its current look.
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(input);

            field = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
            field.setAccessible(true);
            int leftDrawableResId = field.getInt(input);

            field = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
            field.setAccessible(true);
            int rightDrawableResId = field.getInt(input);

            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(input);

            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);

            // Tint the cursor and selection handle drawables
            Drawable[] drawables = new Drawable[3];
            Resources res = input.getContext().getResources();
            drawables[0] = res.getDrawable(drawableResId);
            drawables[1] = res.getDrawable(leftDrawableResId);
            drawables[2] = res.getDrawable(rightDrawableResId);

            // SRC_IN keeps each drawable's shape and replaces its colors with the accent color.
            drawables[0].setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            drawables[2].setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

            field.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recolors the left, center and right selection handles that the Editor holds. The two name
     * arrays are parallel: index i pairs an Editor drawable field with the TextView resource-id
     * field used when that drawable has not been created yet.
     */
    private static void tintSelectHandles(TextView editText, int color) {
        try {
            Field editor = TextView.class.getDeclaredField("mEditor");
            if (editor == null) return;
            if (!editor.isAccessible())
                editor.setAccessible(true);
            Object editorObject = editor.get(editText);
            Class<?> editorClass = editorObject.getClass();

            String[] selectHandleDrawables = {"mSelectHandleLeft", "mSelectHandleCenter", "mSelectHandleRight"};
            String[] selectHandleDrawablesRes = {"mTextSelectHandleLeftRes", "mTextSelectHandleRes", "mTextSelectHandleRightRes"};
            for (int i = 0; i < selectHandleDrawables.length; i++) {
                String handleName = selectHandleDrawables[i];
                String resName = selectHandleDrawablesRes[i];

                // A missing field throws here, the catch below ends the loop, and any handles
                // after it stay untinted.
                Field handleField = editorClass.getDeclaredField(handleName);
                if (!handleField.isAccessible())
                    handleField.setAccessible(true);

                // A null handle means the Editor has not loaded it yet, so it is built from the
                // TextView's resource id and can be tinted in advance.
                Drawable handleDrawable = (Drawable) handleField.get(editorObject);
                if (handleDrawable == null) {
                    Field resField = TextView.class.getDeclaredField(resName);
                    if (!resField.isAccessible())
                        resField.setAccessible(true);
                    int resId = resField.getInt(editText);
                    handleDrawable = ContextCompat.getDrawable(editText.getContext(), resId);
                }

                if (handleDrawable != null) {
                    // mutate gives this drawable its own state, so the filter does not carry over
                    // to other drawables from the same resource; the tinted copy is written back
                    // into the Editor.
                    Drawable drawable = handleDrawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    handleField.set(editorObject, drawable);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void styleActionBar(ActionBarDrawerToggle actionBar, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;
        // Colors the drawer toggle's arrow icon with the header font color.
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_header_font);
        actionBar.getDrawerArrowDrawable().setColor(colorFont);
    }

    public static void styleButtonBar(AppCompatTextView button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);

        // mutate is needed before setColor and setStroke so that other views using this resource
        // drawable keep their look. The stroke is 2 px of the background darkened by 0.8.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_confirm_button_background).mutate();
        shape.setColor(colorBg);
        shape.setStroke(2, darken(colorBg, 0.8f));
        button.setBackground(shape);
        button.setTextColor(colorFont);
    }

    public static void styleCheckBox(CompoundButton checkBox, Instance mInstance) {
        int colorFont;
        int colorBg;

        // Unlike most methods here this one never returns early: with no instance it uses the
        // default colors from resources.
        if (mInstance == null || !isThemeEnabled()) {
            Resources res = checkBox.getResources();

            colorFont = res.getColor(R.color.default_check_search_text_color);
            colorBg = res.getColor(R.color.default_check_tint_color);
        } else {
            colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);
            colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        }

        // The platform tint is set on Lollipop and later, and the compat call below sets the tint
        // list on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            checkBox.setButtonTintList(ColorStateList.valueOf(colorBg));

        checkBox.setTextColor(colorFont);
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(colorBg));
    }

    public static void styleTransparentButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);

        // The background is cleared to the transparent resource color, so only the text shows a
        // theme color, the body font color.
        button.setBackgroundColor(button.getResources().getColor(R.color.colorTransparent));
        button.setTextColor(colorFont);
    }

    public static void stylePrimaryButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);

        // Same shape and colors as styleButtonBar, here for an AppCompatButton.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_confirm_button_background).mutate();
        shape.setColor(colorBg);
        shape.setStroke(2, darken(colorBg, 0.8f));
        button.setBackground(shape);
        button.setTextColor(colorFont);
    }

    public static void setPrimaryBackground(@NonNull View view, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        // Fills the whole view with the primary background color, with no shape.
        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        view.setBackgroundColor(colorBg);
    }

    public static void setPrimaryTextColor(@NonNull AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);
        textView.setTextColor(colorFont);
    }

    public static void styleInvertedButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);

        // Swaps the primary pair: the fill and the darkened stroke come from the primary font
        // color, and the text takes the primary background color.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_confirm_button_background).mutate();
        shape.setColor(colorFont);
        shape.setStroke(2, darken(colorFont, 0.8f));
        button.setBackground(shape);
        button.setTextColor(colorBg);
    }

    public static void styleFrameButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);

        // Only the stroke is set, so the fill stays as the frame resource defines it; the border
        // and the text both come from the body font color.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_frame_button_background).mutate();
        shape.setStroke(2, darken(colorFont, 0.8f));
        button.setBackground(shape);
        button.setTextColor(colorFont);
    }

    public static void styleFrameTextView(AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = textView.getResources();

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);
        textView.setTextColor(colorFont);
        // Same frame as styleFrameButton, applied to a text view.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_frame_button_background).mutate();
        shape.setStroke(2, darken(colorFont, 0.8f));
        textView.setBackground(shape);
    }

    public static void styleNegativeButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_body_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);

        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_negative_button_background).mutate();
        shape.setColor(colorBg);
        // The stroke is the body font color itself, not darkened as in the other button styles.
        shape.setStroke(2, colorFont);
        button.setBackground(shape);
        button.setTextColor(colorFont);
    }

    public static void styleAccentButton(AppCompatButton button, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = button.getResources();

        // The fill comes from the fixed red resource, not from the instance, while the text still
        // uses the primary font color.
        int colorBg = res.getColor(R.color.red);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);

        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_confirm_button_background).mutate();
        shape.setColor(colorBg);
        shape.setStroke(2, darken(colorBg, 0.8f));
        button.setBackground(shape);
        button.setTextColor(colorFont);
    }

    public static void styleConfirmTextView(AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = textView.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);

        // Same shape and colors as stylePrimaryButton, for a text view.
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_confirm_button_background).mutate();
        shape.setColor(colorBg);
        shape.setStroke(2, darken(colorBg, 0.8f));
        textView.setBackground(shape);
        textView.setTextColor(colorFont);
    }

    public static void styleInputField(CustomInputField inputField, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = inputField.getResources();

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_body_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);
        // Text, label and border come from the body colors, while the selection handles take the
        // primary background color.
        int colorHighlight = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        // Font color at half opacity
        int colorFontSoft = androidx.core.graphics.ColorUtils.setAlphaComponent(colorFont, 127);

        // Label
        inputField.getTextInputLabel().setBackgroundColor(colorBg);
        inputField.getTextInputLabel().setTextColor(colorFont);

        // Input
        GradientDrawable shape = (GradientDrawable) res.getDrawable(R.drawable.round_negative_button_background).mutate();
        shape.setColor(colorBg);
        // The border is the body font darkened by 0.8, drawn on a mutated copy of the
        // negative-button shape that is filled with the body background.
        shape.setStroke(2, darken(colorFont, 0.8f));
        inputField.getTextInputField().setBackground(shape);
        inputField.getTextInputField().setTextColor(colorFont);
        // Alpha 127 of 255 is just under half; the same soft color serves as the hint color and as
        // the text selection highlight.
        inputField.getTextInputField().setHintTextColor(colorFontSoft);
        inputField.getTextInputField().setHighlightColor(colorFontSoft);

        // Selection handles
        tintSelectHandles(inputField.getTextInputField(), colorHighlight);
    }

    /**
     * Sets input-field colors back to the fixed white and black resources but keeps the handles in
     * the primary color. That color needs the instance, so with a null instance nothing changes at
     * all.
     */
    public static void resetInputField(CustomInputField inputField, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        Resources res = inputField.getContext().getResources();

        // Set regular background color
        inputField.setBackgroundColor(res.getColor(R.color.white));

        // Text color etc
        int colorFont = res.getColor(R.color.black);
        // Black at alpha 127, used for the hint and the highlight as in styleInputField.
        int colorFontSoft = androidx.core.graphics.ColorUtils.setAlphaComponent(colorFont, 127);

        inputField.getTextInputField().setTextColor(colorFont);
        inputField.getTextInputField().setHintTextColor(colorFontSoft);
        inputField.getTextInputField().setHighlightColor(colorFontSoft);

        // Selection handles
        int colorHighlight = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        tintSelectHandles(inputField.getTextInputField(), colorHighlight);
    }

    public static void setMenuBackground(@NonNull View view, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorMenu = Color.parseColor(mInstance.instanceInfo.color_menu_bg);
        // Uses the same menu background color as setMenuPanelBackground.
        view.setBackgroundColor(colorMenu);
    }

    public static void setMenuTextColor(@NonNull AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_menu_font);
        textView.setTextColor(colorFont);
    }

    public static void tintMenuIcon(@NonNull AppCompatImageView imageView, Instance mInstance, boolean active) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_menu_font);
        // An inactive icon gets the menu font darkened by 0.8, so a white font gives #CCCCCC (204
        // per channel). SRC_ATOP paints only over the icon's opaque pixels.
        if (active)
            imageView.setColorFilter(colorFont, PorterDuff.Mode.SRC_ATOP);
        else
            imageView.setColorFilter( darken(colorFont, 0.8f), PorterDuff.Mode.SRC_ATOP);
    }

    public static void setMenuPanelBackground(@NonNull View view, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorMenu = Color.parseColor(mInstance.instanceInfo.color_menu_bg);
        view.setBackgroundColor(colorMenu);
    }

    public static void setAccentTextColor(@NonNull AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        // The primary background color is used here as a text color.
        int colorPrimaryBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        textView.setTextColor(colorPrimaryBg);
    }

    public static void setBodyBackground(@NonNull View view, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorBody = Color.parseColor(mInstance.instanceInfo.color_body_bg);
        view.setBackgroundColor(colorBody);
    }

    public static String wrapBodyFontColor(String encoding, String message, Instance mInstance, boolean force) {
        if (mInstance == null || !isThemeEnabled()) return message;

        // encoding must be non-null, because equals is called on it. Plain text, or any message
        // when force is set, is wrapped in a font tag with the raw body font color string.
        boolean isText = encoding.equals("text");
        if (isText || force) {
            String colorFont = mInstance.instanceInfo.color_body_font;
            return "<font color = \"" + colorFont + "\">" + message + "</font>";
        } else if (encoding.equals("html") && !message.replaceAll("\\s", "").contains("color=\"")) {
            String colorFont = mInstance.instanceInfo.color_body_font;
            return "<font color = \"" + colorFont + "\">" + message + "</font>";
        } else {
            // Any other encoding is returned unchanged.
            return message;
        }
    }

    public static void setBodyTextColor(@NonNull AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);
        textView.setTextColor(colorFont);
    }

    public static void resetTextColor(@NonNull AppCompatTextView textView) {
        // Needs no instance and ignores the theme flag; the black is read through the application
        // context.
        Context context = EitvApplication.getInstance();
        textView.setTextColor(context.getResources().getColor(R.color.black));
    }

    public static void styleToolbar(@NonNull Toolbar toolbar, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_header_bg);
        // Only the background is set; the header font color is applied by styleActionBar and the
        // header tint methods.
        toolbar.setBackgroundColor(colorBg);
    }

    public static void tintBodyIcon(@NonNull AppCompatImageView imageView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        // The tint is the body font color, and the background is cleared to transparent so only
        // the icon shows it.
        int colorBg = Color.parseColor(mInstance.instanceInfo.color_body_font);
        imageView.setColorFilter(colorBg, PorterDuff.Mode.SRC_ATOP);
        imageView.setBackgroundColor(imageView.getResources().getColor(R.color.colorTransparent));
    }

    public static void tintProgressBar(@NonNull ProgressBar progressBar, Instance mInstance) {
        int colorBg;
        if (mInstance == null || !isThemeEnabled()) {
            Resources res = progressBar.getResources();
            colorBg = ResourcesCompat.getColor(res, R.color.custom_color_progress_bar, null);
        } else {
            colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        }

        // MULTIPLY scales the indeterminate drawable's own colors by the tint instead of replacing
        // them, unlike the SRC_IN filters elsewhere. With no instance the progress-bar resource
        // color is used, so a tint is set in every case.
        progressBar.getIndeterminateDrawable().setColorFilter(colorBg, PorterDuff.Mode.MULTIPLY);
    }

    public static void styleSurfaceText(@NonNull AppCompatTextView textView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        // Primary font on the primary background, as on the confirm buttons but as a plain fill
        // without a shape.
        int color = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        int colorFont = Color.parseColor(mInstance.instanceInfo.color_primary_font);
        textView.setTextColor(colorFont);
        textView.setBackgroundColor(color);
    }

    public static void tintTabButtons(Instance mInstance, LinkedList<ImageButton> imageButtons, int mCurrentTab) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorFont, colorCurrent;

        // Two fixed domains use the body font for idle tabs and that same color at 40% alpha for
        // the current one, so an opaque font gets alpha 102. All other domains use the header font
        // and mark the current tab with the primary background.
        if (mInstance.instanceInfo.domain.equals("first-tenant.example") || mInstance.instanceInfo.domain.equals("second-tenant.example")){
            Log.d("","");
            colorFont = Color.parseColor(mInstance.instanceInfo.color_body_font);
            colorCurrent = withAlpha(colorFont, 0.4f);
        }else {
            colorFont = Color.parseColor(mInstance.instanceInfo.color_header_font);
            colorCurrent = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        }

        // Tabs are numbered from 1
        for (int i = 0; i < imageButtons.size(); i++) {
            // Button i is current when mCurrentTab equals i + 1, so with mCurrentTab 2 the second
            // button gets colorCurrent. A value of 0 or one past the list size leaves every tab in
            // colorFont.
            if (mCurrentTab == i + 1) {
                // The filter is set on each button's background drawable, not on its image.
                imageButtons.get(i).getBackground().setColorFilter(colorCurrent, PorterDuff.Mode.SRC_IN);
            } else {
                imageButtons.get(i).getBackground().setColorFilter(colorFont, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void tintHeaderDrawable(Drawable drawable, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int color = Color.parseColor(mInstance.instanceInfo.color_header_font);
        // SRC_IN recolors the drawable's shape to the header font color, and the drawable passed
        // in is changed directly.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintPrimaryIcon(@NonNull AppCompatImageView imageView, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int colorBg = Color.parseColor(mInstance.instanceInfo.color_primary_bg);
        // Primary background used as the icon tint; the view's own background is cleared to
        // transparent.
        imageView.setColorFilter(colorBg, PorterDuff.Mode.SRC_ATOP);
        imageView.setBackgroundColor(imageView.getResources().getColor(R.color.colorTransparent));
    }

    public static void tintHeaderIconButton(@NonNull AppCompatImageButton imageButton, Instance mInstance) {
        if (mInstance == null || !isThemeEnabled()) return;

        int color = Color.parseColor(mInstance.instanceInfo.color_header_font);
        // Header font tint, the same color styleActionBar gives the drawer icon; the button
        // background is cleared to transparent.
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        imageButton.setBackgroundColor(imageButton.getResources().getColor(R.color.colorTransparent));
    }
}
