/*
 * Callback for link paths the web client will not load itself.
 */
package com.telraren.eitvplay.userinterface.html;

public interface UrlListener {

    void onUrlSelected(String url);

}
