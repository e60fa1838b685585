/*
 * Reacts to IDE lifecycle events: when the main window opens it shows the what's-new dialog once
 * per dialog version, tracked in the JRebel IDE preferences, and when the window is closing it
 * stops the shared plugin HTTP server.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.jdev.preferences.RebelIdePreferences;
import com.talnolio.jrebel.ide.jdev.whatsnew.WhatsNewDialog;

import oracle.ide.IdeEvent;
import oracle.ide.IdeListener;

import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHttpServerHolder;

public class JDevIdeListener implements IdeListener {

    @Override
    public void addinsLoaded(IdeEvent ideEvent) {}

    @Override
    public void mainWindowOpened(IdeEvent ideEvent) {
        RebelIdePreferences idePrefs = ConfigurationUtil.getRebelIdePreferences();
        // The seen version is saved before the dialog opens, so the dialog does not appear again
        // on the next start.
        if (idePrefs.getWhatsNewSeenVersion() != WhatsNewDialog.VERSION) {
            idePrefs.setWhatsNewSeenVersion(WhatsNewDialog.VERSION);
            new WhatsNewDialog().showDialog();
        }
    }

    @Override
    public void mainWindowClosing(IdeEvent ideEvent) {
        IDEPluginHttpServerHolder.getInstance().stop();
    }
}
