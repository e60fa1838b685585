package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * This filter filters out the event if its source is set to Remoting, e.g. only events from local activations are
 * kept.
 */
public class RemotingFilter extends AbstractFilter {

    @Override
    protected boolean shouldDiscardMessage(ReportMessage message) {
        Licensing.SDKLicenseInfo info = message.getLicenseInfo();
        return info != null && info.isLicenseSourceRemoting();
    }

}
