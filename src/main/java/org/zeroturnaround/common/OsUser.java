/*
 * Finds the account name and, when a platform probe succeeds, the person's real name split into
 * first and last names. The constructor reads user.name and runs the probe for the platform
 * through stdoutOf: finger on macOS, net user on Windows, getent passwd on Linux. It hands the
 * result to setFullName, which recomputes the name parts. getCached shares one lazily built
 * instance.
 */
package org.zeroturnaround.common;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class OsUser {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OsUser.class);
  private static OsUser cachedInstance = null;

  /**
   * get a cached instance of OsUser
   * @return cachedInstance
   */
  public synchronized static OsUser getCached() {
    // Synchronized, so concurrent first calls build one instance and run the probe command once.
    if (cachedInstance == null) {
      cachedInstance = new OsUser();
    }
    return cachedInstance;
  }

  private String userName;
  private String fullName;
  private String firstName;
  private String lastName;

  OsUser() {
    userName = System.getProperty("user.name");
    setFullName(detectUserRealName());
  }

  public String getUserName() {
    return userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  /**
   * Resets and re-derives firstName and lastName on each call, so a null or blank name clears
   * both.
   */
  final void setFullName(String s) {
    fullName = s;
    splitUserFullName();
  }

  final String detectUserRealName() {
    String fullName = null;
    if (isMac()) {
      fullName = detectUserFullNameOnMac();
    } else if (isWindows()) {
      fullName = detectUserFullNameOnWindows();
    } else if (isLinux()) {
      fullName = detectUserFullNameOnLinux();
    }
    // Other platforms run no probe and stay null, and blank output also becomes null rather than
    // an empty string.
    if (fullName != null) {
      fullName = fullName.trim();
      if (fullName.isEmpty()) {
        fullName = null;
      }
    }
    return fullName;
  }

  boolean isMac() {
    return EnvironmentUtil.isMac();
  }

  boolean isWindows() {
    return EnvironmentUtil.isWindows();
  }

  boolean isLinux() {
    return EnvironmentUtil.isLinux();
  }

  /**
   * Null means the command exited non-zero or threw; exceptions are logged, not rethrown, so
   * callers need only a null check.
   */
  String stdoutOf(String ... commandAndArgs) {
    try {
      final SafeExec.ExecResult execResult = SafeExec.execute(commandAndArgs);
      if (execResult.exitCode != 0) {
        return null;
      }
      return execResult.output.trim();
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;
  }

  private String detectUserFullNameOnMac() {
    final String output = stdoutOf("finger", getUserName());
    log.debug("stdout["+ output + "]");

    if (output != null) {
      String text;
      final String namePrefix = "Name: ";
      final String[] outputLines = output.split("\\n+");
      for (String line : outputLines) {
        line = line.trim();
        // Uses a line carrying both labels and takes the text after the last "Name: ", so "Login:
        // u1  Name: Alpha Beta" yields "Alpha Beta".
        if (line.contains("Login: ") && line.contains(namePrefix)) {
          final int nameStart = line.lastIndexOf(namePrefix);
          if (nameStart != -1) {
            text = line.substring(nameStart + namePrefix.length());
            if (!text.trim().isEmpty()) {
              return text.trim();
            }
          }
        }
      }
    }
    return null;
  }

  private String detectUserFullNameOnWindows() {
    // net user "username"
    final String output = stdoutOf("net", "user", "\"" + getUserName() + "\"");
    log.debug("stdout["+ output + "]");

    if (output != null) {
      String text;
      final String namePrefix = "Full Name";
      final String[] outputLines = output.split("[\\r\\n]+");
      for (String line : outputLines) {
        line = line.trim();
        // The rest of a line starting with the label becomes the name, so "Full Name   Alpha Beta"
        // gives "Alpha Beta"; text containing '?' is rejected.
        if (line.startsWith(namePrefix)) {
          final int nameStart = line.indexOf(namePrefix);
          if (nameStart != -1) {
            text = line.substring(nameStart + namePrefix.length());
            text = text.trim();
            if (!text.isEmpty() && !text.contains("?")) {
              return text;
            }
          }
        }
      }
    }
    return null;
  }

  private String detectUserFullNameOnLinux() {
    // getent passwd userName
    // couchdb:x:103:105:CouchDB Administrator,,,:/var/lib/couchdb:/bin/bash
    final String output = stdoutOf("getent", "passwd", getUserName());
    log.debug("stdout["+ output + "]");

    if (output != null) {
      final String[] tokens = output.split(":");
      // Field 4 of a passwd entry is the GECOS field, cut at its first comma, so "Alpha Beta,,,"
      // gives "Alpha Beta".
      if (tokens.length >= 5) {
        String fullName = tokens[4].trim();
        if (fullName.contains(",")) {
          fullName = fullName.substring(0, fullName.indexOf(','));
        }
        if (!fullName.isEmpty()) {
          return fullName;
        }
      }
    }
    return null;
  }

  protected void splitUserFullName() {
    firstName = null;
    lastName = null;

    if (fullName == null || fullName.trim().isEmpty()) {
      return;
    }
    // With several tokens the last becomes lastName and the rest, rejoined by single spaces,
    // becomes firstName: "Alpha Beta Gamma" gives "Alpha Beta" and "Gamma". A single token leaves
    // lastName null.
    final String[] tokens = fullName.split("\\s+");
    if (tokens.length == 1) {
      firstName = tokens[0];
    }
    else if (tokens.length > 1) {
      StringBuilder sb = new StringBuilder(20);
      for (int i=0; i<tokens.length; i++) {
        final String token = tokens[i];
        if (i == tokens.length-1 /*last*/) {
          lastName = token;
        }
        else {
          sb.append(" ").append(token);
        }
      }
      firstName = sb.toString().trim();
    }
  }
}
