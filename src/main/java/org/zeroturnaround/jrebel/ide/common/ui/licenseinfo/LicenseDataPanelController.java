package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

/**
 * The host of the license data panels; the License Server panel acts (go offline, go online) only when it has one.
 */
public interface LicenseDataPanelController {
}
