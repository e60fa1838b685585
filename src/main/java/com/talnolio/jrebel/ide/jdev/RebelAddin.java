/*
 * Add-in entry point that JDeveloper registers through its extension. Logging is set up when the
 * class loads. Then initialize wires up, in order, the IDE instance, client adapter, debugger
 * support, Java option provider, license check, IDE listener, context menu listener and
 * notification renderer.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.jdev.config.RebelJavaOptionProvider;
import com.talnolio.jrebel.ide.jdev.config.project.JRebelContextMenuListener;
import com.talnolio.jrebel.ide.jdev.config.spi.JDeveloperClientAdapter;
import com.talnolio.jrebel.ide.jdev.licensing.LicenseChecker;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.navigator.NavigatorManager;
import oracle.jdeveloper.runner.JStarter;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

@RegisteredByExtension("com.talnolio.jrebel")
final class RebelAddin implements Addin {

    static {
        // This runs once at class load, before initialize, so logging is ready for every later
        // step.
        Log.init(Log.Product.JDEVELOPER);
    }

    public void initialize() {
        try {
            JDeveloperInstall ideInstance = JDeveloperInstall.create();
            // The IDE instance is registered before any of the remaining startup steps run.
            IdeInstance.setInstance(ideInstance);

            JDeveloperClientAdapter.init();
            DebuggerSupport.activate();
            JStarter.addJavaOptionProvider(new RebelJavaOptionProvider());
            new LicenseChecker().checkLicense();
            JRebelClientSettings.setFirstInstallTimestamp();
            CommonStartup.saveAgentSourceToPrefs();
            Ide.addIdeListener(new JDevIdeListener());
            NavigatorManager.getWorkspaceNavigatorManager().addContextMenuListener(new JRebelContextMenuListener(), null);

            UserNotifications.getInstance().addUserNotificationRenderer(new JDevNotificationRenderer());
        } catch (Exception e) {
            JRebelConsole rebelConsole = JRebelConsole.getInstance();
            rebelConsole.error("Initialization failed", e);
            rebelConsole.openConsole();
        }
    }
}
