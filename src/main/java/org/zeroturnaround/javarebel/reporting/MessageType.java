/*
 * Defines the reporting message types. Each type pairs a wire name, a proxy flag and a send
 * filter. The filter decides whether the message may be tracked and whether it may identify the
 * user. Each constant wraps its filter in a Strategy keyed by its constant name plus
 * ".track_event.sent". shouldTrack and shouldIdentify return false for a null license before
 * consulting that Strategy. Once-only filters store "true" under that key in Preferences after a
 * track is allowed. After that, tracking is refused for non-evaluation licenses, while evaluation
 * licenses keep being tracked every time.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType {

    /**
     * These five types go through the three-argument constructor with useProxy false; every other
     * constant uses the two-argument form, which passes true.
     */
    Activate(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate", false),
    Register(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register", false),
    Configured(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured", false),
    Startup(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup", false),
    Reload(SendFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload", false),

    Stats(SendFilterImpl.ALL_ALWAYS, "stats"),
    Connectivity(SendFilterImpl.ALL_ALWAYS, "connectivity"),
    Multicast(SendFilterImpl.ALL_ALWAYS, "multicast"),
    ReportingConsent(SendFilterImpl.ALL_ALWAYS, "reporting-consent"),
    IdeSupport(SendFilterImpl.ALL_ALWAYS, "ide.send-support"),
    IdeNotifications(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.notifications"),
    IdeProjectConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.project-config"),
    IdeAgentConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.agent-config"),
    IdeSetupGuide(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.setup-guide"),
    IdeTimePerRedeploy(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.time-per-redeploy"),
    IdeRebelXmlConfig(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-config"),
    IdeRebelXmlRestore(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "ide.rebel-xml-restore"),
    IdentifyOnly(SendFilterImpl.TRACK_NEVER_IDENTIFY_ALWAYS, "identify-only"),
    TechStack(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "tech-stack"),
    IntellijAutoCompile(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "intellij.autocompile"),
    IntellijXrebelOnboarding(SendFilterImpl.TRACK_ALWAYS_IDENTIFY_NEVER, "intellij.xrebel.notification"),

    Nps(SendFilterImpl.ALL_ALWAYS, "nps");

    private final Strategy strategy;

    private final String name;
    private final boolean useProxy;

    private MessageType(SendFilter filter, String name) {
        this(filter, name, true);
    }

    private MessageType(SendFilter filter, String name, boolean useProxy) {
        // The enum's default toString is the constant name, so Reload, for example, gets the
        // persistence key "Reload.track_event.sent", which keeps flags of different types apart.
        this.strategy = new Strategy(this + ".track_event.sent", filter);
        this.name = name;

        this.useProxy = useProxy;
    }

    public String getName() {
        return this.name;
    }

    public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
        // For once-only types this call may write the sent flag into preferences, so it is not a
        // pure query; calling it without sending still uses up the single non-evaluation send.
        return licenseInfo != null && strategy.isValidTrack(licenseInfo, preferences);
    }

    public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
        // The license is only null-checked here; no filter looks at it when deciding
        // identification.
        return licenseInfo != null && strategy.isValidIdentify();
    }

    public boolean useProxy() {
        return this.useProxy;
    }

    private enum SendFilterImpl implements SendFilter {
        ALL_ALWAYS {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }

        },
        TRACK_ALWAYS_IDENTIFY_NEVER {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return false;
            }
        },

        TRACK_NEVER_IDENTIFY_ALWAYS {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
                return false;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }
        },

        TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
            @Override
            public boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String id) {
                // Example: a non-evaluation license whose stored value is "TRUE" (compared
                // case-insensitively) returns false without writing. A first call, or any call
                // with an evaluation license, writes the flag and returns true.
                if (!isEval(licenseInfo)) {
                    String value = getValue(preferences, id);
                    if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString())) {
                        return false;
                    }
                }
                // The flag is also written for evaluation licenses, so if the license later
                // becomes non-evaluation, those earlier sends already count as the one allowed
                // track.
                writeValue(preferences, id);
                return true;
            }

            @Override
            public boolean isValidIdentify() {
                return true;
            }

        };

        /**
         * Only reached through isValidTrack, so preferences must be non-null whenever a once-only
         * type is tracked.
         */
        private static String getValue(Preferences preferences, String persistenceId) {
            return preferences.get(persistenceId);
        }

        private static void writeValue(Preferences preferences, String persistenceId) {
            preferences.put(persistenceId, Boolean.toString(true));
        }

        /**
         * Dereferences info without a check; MessageType.shouldTrack rejects a null license before
         * this can run.
         */
        public boolean isEval(Licensing.SDKLicenseInfo info) {
            return info.getLicenseType() == LicenseType.EVALUATION;
        }
    }

    private interface SendFilter {
        boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);

        boolean isValidIdentify();
    }

    /**
     * Binds a shared filter constant to one type's persistence id, so several message types using
     * the same filter still keep separate sent flags.
     */
    private static class Strategy {
        private String persistenceId;
        private SendFilter filter;

        Strategy(String persistenceId, SendFilter filter) {
            this.persistenceId = persistenceId;
            this.filter = filter;
        }

        boolean isValidTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
            return filter.isValidTrack(licenseInfo, preferences, persistenceId);
        }

        boolean isValidIdentify() {
            return filter.isValidIdentify();
        }

    }
}
