/*
 * Builds the Register message, which is smaller than the others. It carries only system
 * properties, the license guid and the IDE product, IDE version and plugin version. It adds no
 * statistics or consent values, and the native-agent key is removed.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage {
	public static ReportMessage create(SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
		ReportMessage values = new ReportMessage(MessageType.Register, info);
		StatisticsMessage.systemPropertyValues(values);
		// The remove at the end must follow systemPropertyValues, which is what adds native-agent.
		values.add("guid", info.getGuid()).add("ide-product", userMetadata.ideProduct).add("ide-version", userMetadata.ideVersion).add("ide-plugin-version", userMetadata.idePluginVersion).remove("native-agent");
		return values;
	}
}
