/*
 * Holds shared icons for the spinner, splash, shortcut and main-panel watermark, each loaded from
 * an absolute classpath path once when the interface is initialized.
 */
package com.alvavia.app;

import javax.swing.ImageIcon;

public interface AppConstants {

    static final ImageIcon animSpinnerIcon = new ImageIcon(AppConstants.class.getResource("/images/spinner_medium_000000.gif"));
    static final ImageIcon splashLogoIcon = new ImageIcon(AppConstants.class.getResource("/images/splash.png"));
    static final ImageIcon appShortcutIcon = new ImageIcon(AppConstants.class.getResource("/images/icon.png"));
    static final ImageIcon mainPanelBackgroundIcon = new ImageIcon(AppConstants.class.getResource("/images/ubnt-logo_large-gray-watermark.jpg"));
    
}
