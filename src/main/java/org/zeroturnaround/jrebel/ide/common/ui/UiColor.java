/*
 * Colours that AbstractActivationPanel uses to tint message labels for success, in-progress and
 * error states.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Color;

public class UiColor {

  public static final Color MESSAGE_COLOR_OK = new Color(0x8f, 0xb9, 0x1e);
  public static final Color MESSAGE_COLOR_IN_PROGRESS = new Color(0x00, 0x6c, 0xbb);
  public static final Color MESSAGE_COLOR_ERROR = new Color(0xd5, 0x2c, 0x34);
}
