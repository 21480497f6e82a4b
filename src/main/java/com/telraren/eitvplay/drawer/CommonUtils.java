/*
 * Static helpers shared across the app: an access check for restricted content, date parsing and
 * locale-aware formatting, dp-to-pixel conversion, AES encryption helpers, HTML assembly for
 * description web views, picking a localized string, and a free-memory probe. The methods keep no
 * state and do not call one another. ImageLoader uses isLowMemory to choose its decode sizes.
 */
package com.telraren.eitvplay.drawer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {

    /**
     * The rules are checked in order. If no auth is required, or the permission is anything other
     * than "restricted" (null counts as ""), the item is open. A restricted item with no user is
     * closed. Otherwise the result depends on isTurma: in a trial group, only a non-turma item for
     * a trial_user is closed; without group info, or in a non-trial group, any non-turma item is
     * closed. Example: restricted, user present, trial=true, trial_user=false gives false.
     */
    public static boolean isRestricted(boolean isTurma, boolean isUserAuthRequired, String permissionType, User mUserInfo, UserGroupInfo mUserGroupsInfo) {
        if (!isUserAuthRequired) return false;
        if (permissionType == null) permissionType = "";
        if (!permissionType.equals("restricted")) return false;
        if (mUserInfo == null) return true;
        if (mUserGroupsInfo != null) {
            if (mUserGroupsInfo.trial) {
                if (!isTurma && mUserGroupsInfo.trial_user) return true;
                else return false;
            }
            else return !isTurma;
        }
        return !isTurma;
    }

    /**
     * Parses with the device's default locale, so any month or day names in the text must match
     * that locale. On a parse failure the stack trace is printed and null is returned, so callers
     * must check for null.
     */
    public static Date parseDate(String date, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return dateFormat.parse(date);
        }
        catch (ParseException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Whole seconds of a duration string such as "120"; an empty or non-numeric one gives 0.
     */
    public static int durationSeconds(String duration) {
        try {
            // A null string also throws NumberFormatException here, so it too yields 0. Negative
            // text such as "-5" passes through as -5.
            return Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, cast to 26. A null context yields 0 rather than throwing.
     */
    public static int dpToPx(Context context, int dp) {
        if (context == null) return 0;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Reverses encryptAes when given the same key string. The key's bytes in the default charset
     * must number 16, 24 or 32, or init throws InvalidKeyException. A ciphertext whose length is
     * not a multiple of 16, or whose padding is wrong, throws instead of returning. The decrypted
     * bytes are read as UTF-8.
     */
    public static String decryptAes(byte[] cipherText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        @SuppressLint("GetInstance") Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }

    /**
     * Encodes the text as UTF-8 and pads it to whole 16-byte blocks, so 5 bytes of text become 16
     * bytes of output and exactly 16 become 32. The same key length rule as decryptAes applies.
     */
    public static byte[] encryptAes(String plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        @SuppressLint("GetInstance") Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(plainText.getBytes("UTF-8"));
    }

    /**
     * Builds an HTML fragment from the parts and shows it in the web view with zoom turned off.
     * Each non-empty part is first wrapped by ThemeUtils.wrapBodyFontColor, with the last flag
     * true for materials. Materials are used only when isClass is set; shortDescr and materials
     * then share one inline-block div ahead of the descr paragraph. Example: class, descr "A",
     * materials "M" gives div(short + M) then <p>A</p>; not a class gives short + <p>A</p>.
     */
    public static void loadHtml(WebView webView, String shortDescr, String descr, boolean isClass, String materials, String theme, Instance instance) {
        // Null becomes empty, so the concatenations below never insert the text "null".
        if (shortDescr == null) shortDescr = "";
        if (shortDescr != null && !shortDescr.isEmpty()) {
            shortDescr = ThemeUtils.wrapBodyFontColor(theme, shortDescr, instance, false);
        }
        if (isClass) {
            if (descr != null && !descr.isEmpty()) {
                descr = ThemeUtils.wrapBodyFontColor(theme, descr, instance, false);
                if (materials != null && !materials.isEmpty()) {
                    materials = ThemeUtils.wrapBodyFontColor(theme, materials, instance, true);
                    descr = "<div style=\"display:inline-block;\">" + shortDescr + materials + "</div>"
                            + "<p>" + descr + "</p>";
                }
                else {
                    descr = shortDescr + "<p>" + descr + "</p>";
                }
            }
            else {
                if (materials != null && !materials.isEmpty()) {
                    materials = ThemeUtils.wrapBodyFontColor(theme, materials, instance, true);
                    descr = "<div style=\"display:inline-block;\">" + shortDescr + materials + "</div>";
                }
                else {
                    descr = shortDescr;
                }
            }
        }
        else {
            if (descr != null && !descr.isEmpty()) {
                descr = ThemeUtils.wrapBodyFontColor(theme, descr, instance, false);
                descr = "<p>" + descr + "</p>";
                descr = shortDescr + descr;
            }
            else descr = shortDescr;
        }
        String html = "<!DOCTYPE html><html><head></head><body>" + descr + "</body></html>";
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        HtmlWebViewFragment.loadHtml(instance, webView, descr);
    }

    /**
     * Keeps the text before the first dash, so "abc-def" gives "abc". With no dash, indexOf
     * returns -1 and substring throws; the exception is swallowed and the string comes back whole.
     * A null input likewise comes back as null.
     */
    public static String trimAtDash(String str){
        try {
            int i = str.indexOf("-");
            str = str.substring(0, i);
        } catch (Exception n) {}
        return str;
    }

    /**
     * English locales put the month first and every other language puts the day first. Day and
     * month are two digits and the year is unpadded, which matches getDatePattern for four-digit
     * years.
     */
    public static String formatDate(int day, int month, int year){
        if (Locale.getDefault().getLanguage().equals("en")) {
            return String.format(Locale.getDefault(), "%02d/%02d/%d", month, day, year);
        }
        else {
            return String.format(Locale.getDefault(), "%02d/%02d/%d", day, month, year);
        }
    }

    public static String getDatePattern(Locale locale){
        if (locale.getLanguage().equals("en")) {
            return "MM/dd/yyyy";
        }
        else {
            return "dd/MM/yyyy";
        }
    }

    /**
     * The language comes from the instance settings, or "pt" when there is no instance. A null
     * element, or any language other than pt, es, de or en, gives an empty string. A null field on
     * the element is returned as is.
     */
    public static String pickLocalizedText(MultiLanguageText element, Instance instance) {
        if (element == null) {
            return "";
        }
        String lng;
        if (instance != null) {
            lng = instance.instanceInfo.language;
        }
        else {
            lng = "pt";
        }
        switch (lng) {
            case "pt":
                return element.pt;
            case "es":
                return element.es;
            case "de":
                return element.de;
            case "en":
                return element.en;
            default:
                return "";
        }
    }

    /**
     * Converts available memory from bytes to whole megabytes by dividing by 1048576, and reports
     * low memory below 400 MB. If the activity service is unavailable, freeMB stays 0 and the
     * method answers true.
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long freeMB = 0;
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
            freeMB = mi.availMem / 1048576L;
        }
        Log.d("IMAGE_LOADER", "FREE MEM: " + freeMB + "MB");
        return freeMB < 400L;
    }
}
