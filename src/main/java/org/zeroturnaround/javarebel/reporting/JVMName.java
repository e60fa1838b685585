/*
 * Turns the running JVM's java.vm.vendor and java.vm.name system properties into a short display
 * name for reporting. Both values are lower-cased with the English locale and matched by
 * substring. The vendor is checked first, then the name within that vendor's branch. The vendor
 * branches are tried in order and the first match wins.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

public class JVMName {

  private static final String OPENJDK = "OpenJDK";
  private static final String HOTSPOT = "Oracle JVM";
  private static final String JROCKIT = "JRockit";
  private static final String AZUL_ZULU = "Azul Zulu";
  private static final String AZUL_ZING = "Azul Zing";
  private static final String IBM_J9 = "IBM J9";
  private static final String IBM_CLASSIC = "IBM Classic";
  private static final String SAP = "SAP JVM";
  private static final String APPLE = "Apple JVM";
  private static final String DCEVM = "DCEVM";

  /**
   * Maps the running JVM's vendor and name to a known product name,
   * falling back to the lower-cased {@code java.vm.name}.
   */
  public static String detect() {
    final String vmVendor = System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ENGLISH);
    final String vmName = System.getProperty("java.vm.name", "").toLowerCase(Locale.ENGLISH);
    // Oracle, Sun and JetBrains builds are told apart by VM name. If the vendor matches but the
    // name is not recognised, the method falls through to the raw name and does not try the later
    // vendor branches.
    if (vmVendor.contains("oracle") || vmVendor.contains("sun") || vmVendor.contains("jetbrains")) {
      if (vmName.contains("openjdk")) {
        return OPENJDK;
      }
      if (vmName.contains("hotspot")) {
        return HOTSPOT;
      }
      if (vmName.contains("jrockit")) {
        return JROCKIT;
      }
      if (vmName.contains("dynamic code evolution")) {
        return DCEVM;
      }
    }
    else if (vmVendor.contains("apple")) {
      return APPLE;
    }
    else if (vmVendor.contains("bea")) {
      // A BEA vendor maps to JRockit whatever the VM name is. An Oracle vendor whose name contains
      // "jrockit" gives the same result.
      return JROCKIT;
    }
    else if (vmVendor.contains("ibm")) {
      // Matching is by substring, so "Eclipse OpenJ9 VM" lower-cases to "eclipse openj9 vm", which
      // contains "j9" and gives IBM J9.
      if (vmName.contains("j9")) {
        return IBM_J9;
      } else if (vmName.contains("classic")) {
        return IBM_CLASSIC;
      }
    }
    else if (vmVendor.contains("azul")) {
      if (vmName.contains("zing")) {
        return AZUL_ZING;
      }
      if (vmName.contains("openjdk")) {
        return AZUL_ZULU;
      }
    }
    else if (vmVendor.contains("sap")) {
      return SAP;
    }

    // Unrecognised combinations return the lower-cased VM name. That is the empty string when
    // java.vm.name is not set.
    return vmName;
  }
}
