/*
 * Lists the host environments, plus undefined and standalone, for the activation UI.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

public enum IDEContextType {
  UNDEFINED, IDEA, NETBEANS, JDEVELOPER, ECLIPSE, MYECLIPSE, RAD, STANDALONE;
}
