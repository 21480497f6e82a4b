/*
 * Reformats an input field's text with a mask in which each '#' takes one typed character and
 * every other character is a literal inserted by the mask. When the text without literals is
 * longer than maxLength, the long mask replaces the default one if one was given. After each user
 * edit, the formatted text is written back to the field with the cursor at the end.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MaskTextWatcher implements TextWatcher {

    private String defaultMask;
    private String longMask;
    private String activeMask;
    private String previousText;

    private int maxLength;
    private Set<String> maskChars;

    private boolean selfChange;

    private EditText editText;
    private CustomInputField inputField;

    public MaskTextWatcher(String mask, int maxLength, String longMask, CustomInputField editText) {
        this.maskChars = new HashSet<>();
        this.previousText = "";
        this.defaultMask = mask;
        this.inputField = editText;
        this.maxLength = maxLength;
        this.longMask = longMask;
        // The first change (a prefilled or pasted text) is stripped of both masks' literals too.
        this.activeMask = longMask != null ? longMask : mask;
        collectMaskChars();
    }

    private void collectMaskChars() {
        maskChars.clear();
        char[] text = activeMask.toCharArray();
        for (char c : text) {
            if (c != '#') {
                maskChars.add(String.valueOf(c));
            }
        }
    }

    /**
     * Fills the '#' positions from text in order and copies literals, stopping at the first '#'
     * with no character left. With mask "###.###-##" and text "123", the result is "123.", because
     * the literal after the third character is emitted before the text runs out.
     */
    private String applyMask(String mask, String text) {
        char[] maskDecomposition = mask.toCharArray();
        StringBuilder newCardNumber = new StringBuilder();
        int index = 0;

        for (char c : maskDecomposition) {
            if (c != '#') {
                newCardNumber.append(c);
            } else {
                try {
                    newCardNumber.append(text.charAt(index));
                    index++;
                } catch (Exception e) {
                    break;
                }
            }
        }

        return newCardNumber.toString();
    }

    private String stripChars(String text, Set<String> maskChars) {
        Iterator<String> iter = maskChars.iterator();
        while (iter.hasNext()) {
            String c = iter.next();
            text = text.replaceAll("[" + c + "]", "");
        }
        return text;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String strippedText = stripChars(s.toString(), maskChars);
        if (strippedText.length() > maxLength) {
            if (longMask != null) {
                activeMask = longMask;
            } else {
                activeMask = defaultMask;
            }
        } else {
            activeMask = defaultMask;
        }
        collectMaskChars();
        // Setting the text below calls this watcher again synchronously, and the flag makes that
        // nested call only record the stripped text as previousText.
        if (selfChange) {
            previousText = strippedText;
            selfChange = false;
        } else {
            String result;
            // The mask is applied only when characters were added. On deletion the text is written
            // back unchanged, so removed literals are not reinserted at once.
            if (strippedText.length() > previousText.length()) {
                result = applyMask(activeMask, strippedText);
            } else {
                result = s.toString();
            }
            selfChange = true;

            if (inputField != null) {
                inputField.setText(result);
                inputField.setSelection(result.length());
            } else {
                editText.setText(result);
                editText.setSelection(result.length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
