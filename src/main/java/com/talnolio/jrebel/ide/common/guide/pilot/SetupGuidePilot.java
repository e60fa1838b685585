/*
 * Decides once per JVM whether this installation is in the setup-guide pilot and writes that
 * outcome to the IDE preferences. The decision sits in a lazy holder, so the licence GUID lookup,
 * the config read and the product check first run when savePilotStatusToPrefs reads the flag, and
 * both results are logged at that moment.
 */
package com.talnolio.jrebel.ide.common.guide.pilot;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.jrebel.client.util.ABTestUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class SetupGuidePilot {

    private static class LazyHolder {
        private static final Log log = Log.getInstance(SetupGuidePilot.class);

        /**
         * The licence GUID is bucketed by ABTestUtil with weight 50 under the "setup-guide" key,
         * and the config flag forces inclusion whatever the bucket says.
         */
        static final boolean inPilot = ABTestUtil.isMatch(50, JRebelLicensing.getInstance().getGuid(), "setup-guide") || RebelConf.getBooleanOrDefault("rebel.ide.test.setup_guide.pilot-no-browser", false);

        /**
         * Only IntelliJ and Eclipse products can get the no-browser flag, so any other product
         * stores false even when inPilot is true.
         */
        static final boolean inNoBrowserPilot = (isIntelliJ() || isEclipse()) && inPilot;

        static {
            log.info("In pilot group: {}", inPilot);
            log.info("In setup guide no browser on activation pilot: {}", inNoBrowserPilot);
        }

        private static boolean isIntelliJ() {
            return Product.INTELLIJ.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
        }

        private static boolean isEclipse() {
            return Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct());
        }
    }

    public static void savePilotStatusToPrefs() {
        PreferencesWrapper.getInstance().getPrefs().putBoolean("ide.setup-guide.pilot-no-browser", LazyHolder.inNoBrowserPilot);
    }
}
