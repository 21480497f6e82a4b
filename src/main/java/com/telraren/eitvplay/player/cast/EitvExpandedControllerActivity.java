package com.telraren.eitvplay.player.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Expanded Cast controller screen used both from the notification and as the expanded controller.
 */
public class EitvExpandedControllerActivity extends ExpandedControllerActivity {
    // The default implementation of ExpandedControllerActivity will work here, without customization.
}
