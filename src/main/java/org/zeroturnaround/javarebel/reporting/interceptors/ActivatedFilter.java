package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Keeps Register events and events from users with a license, i.e. filters out
 * events that have no license info or come from unlicensed users.
 */
public class ActivatedFilter extends AbstractFilter {

    @Override
    protected boolean shouldDiscardMessage(ReportMessage message) {
        return !shouldKeepMessage(message);
    }

    private boolean shouldKeepMessage(ReportMessage message) {
        if (message.getType() == MessageType.Register) {
            return true;
        }
        // Do not send anything without license info or from unlicensed users.
        Licensing.SDKLicenseInfo info = message.getLicenseInfo();
        return info != null && info.getLicenseType() != LicenseType.UNLICENSED;
    }

}
