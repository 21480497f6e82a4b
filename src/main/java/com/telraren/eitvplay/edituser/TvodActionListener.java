/*
 * Callbacks a rental row uses to open an item or show its details.
 */
package com.telraren.eitvplay.edituser;

public interface TvodActionListener {
    void onTvodView(String id, String type, String path);
    void onTvodInfo(String tvodId);
}
