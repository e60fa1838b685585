package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Builder for creating report messages
 */
public interface MessageBuilder {

    /**
     * Constructs message based on specified parameters.
     * 
     * @param info
     *            license info
     * @param userMetadata
     *            user basic data
     * @param jrebelMetadata
     *            jrebel basic data
     * @return the built report message
     */
    ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jrebelMetadata);

}
