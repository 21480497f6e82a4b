/*
 * Callback interface with one method for delivering a dialog's text.
 */
package com.telraren.eitvplay.dialogs;

/**
 * Receives the text typed in a TextInputDialog when OK is pressed.
 */
public interface TextInputListener {
    void onTextInput(String input);
}
