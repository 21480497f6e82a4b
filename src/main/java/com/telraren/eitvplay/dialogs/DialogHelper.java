/*
 * Static entry points that each build one of the package's dialogs, apply the given Instance's
 * theme to it through bindInstance, and show it. The helpers differ only in which dialog class
 * they build and which constructor arguments they fix: the OK and cancel callbacks, whether the
 * buttons read Yes/No, and whether a cancel button appears. Each helper that builds a dialog
 * itself wraps construction, theming and show() in one try block. A failure at any of those steps
 * is printed and swallowed, so the caller gets neither a dialog nor an exception.
 */
package com.telraren.eitvplay.dialogs;

import android.app.Activity;
import android.content.Context;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;

public class DialogHelper {

    /**
     * The title is the upper-cased terms-of-service string resource and the message comes from
     * instance.instanceInfo, both read before any try block. A null instance or instanceInfo
     * therefore throws to the caller. The cancel button is shown, with OK/Cancel labels.
     */
    public static void showTermsOfService(Context context, Instance instance, Runnable okAction, Runnable cancelAction) {
        showOkCancelDialog(context, instance, context.getString(R.string.terms_of_service).toUpperCase(), instance.instanceInfo.terms_of_service, okAction, cancelAction, false, true);
    }

    /**
     * inputType goes straight to the input field's setInputType, so it takes
     * android.text.InputType flag values. The listener is called only when OK is pressed.
     */
    public static void showTextInput(Context context, Instance instance, String title, String message, String hint, int inputType, TextInputListener listener) {
        try {
            TextInputDialog textInputDialog = new TextInputDialog(context, title, message, hint, inputType, listener);
            textInputDialog.bindInstance(instance);
            textInputDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel button stays visible but has no action, so pressing it only closes the dialog.
     */
    public static void showOkDialog(Context context, Instance instance, String title, String message, Runnable okAction) {
        try {
            OkCancelDialog okCancelDialog = new OkCancelDialog(context, title, message, okAction, null, false, true);
            okCancelDialog.bindInstance(instance);
            okCancelDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showOkCancelDialog(Context context, Instance instance, String title, String message, Runnable okAction, Runnable cancelAction, boolean yesNo, boolean showCancelButton) {
        try {
            OkCancelDialog okCancelDialog = new OkCancelDialog(context, title, message, okAction, cancelAction, yesNo, showCancelButton);
            okCancelDialog.bindInstance(instance);
            okCancelDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showOkDialog, except that the caller chooses whether the cancel button appears.
     */
    public static void showConfirmDialog(Context context, Instance instance, String title, String message, Runnable okAction, boolean showCancelButton) {
        try {
            OkCancelDialog confirmDialog = new OkCancelDialog(context, title, message, okAction, null, false, showCancelButton);
            confirmDialog.bindInstance(instance);
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no actions and no cancel button, the lone OK button just closes the dialog.
     */
    public static void showInfoDialog(Context context, Instance instance, String title, String message) {
        try {
            OkCancelDialog infoDialog = new OkCancelDialog(context, title, message, null, null, false, false);
            infoDialog.bindInstance(instance);
            infoDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showError(Context context, Instance instance, String message) {
        try {
            ErrorDialog errorDialog = new ErrorDialog(context, message, null);
            errorDialog.bindInstance(instance);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showErrorWithCallback(Context context, Instance instance, String message, Runnable okAction) {
        try {
            ErrorDialog errorDialog = new ErrorDialog(context, message, okAction);
            errorDialog.bindInstance(instance);
            errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-only form of showTermsOfService, with no callbacks and no cancel button.
     */
    public static void showTermsOfServiceInfo(Context context, Instance instance) {
        showOkCancelDialog(context, instance, context.getString(R.string.terms_of_service).toUpperCase(), instance.instanceInfo.terms_of_service, null, null, false, false);
    }

    /**
     * The instance is also passed to the constructor, which uses it to load the HTML, while
     * bindInstance applies the theme colours.
     */
    public static void showWebViewDialog(Activity activity, Instance instance, String html, Runnable okAction) {
        try {
            WebViewDialog webViewDialog = new WebViewDialog(activity, instance, html, okAction);
            webViewDialog.bindInstance(instance);
            webViewDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
