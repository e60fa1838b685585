/*
 * Static helpers that map licence info to report labels, render instants as UTC timestamp strings
 * and test strings and lists for blankness.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;

public class MessageHelper {

    public static String getLicenseSource(Licensing.SDKLicenseInfo info) {
        // The checks run in order: remoting with no licence source gives "REMOTING", then a server
        // source whose server GUID is "CLS" gives "ZTLM", and anything else falls back to the
        // source's own code.
        if (info.isLicenseSourceRemoting() &&  info.getLicenseSource() == LicenseSource.NONE) {
            return "REMOTING";
        } else if (info.getLicenseSource() == LicenseSource.SERVER && isZtlmLicense(info)) {
            return "ZTLM";
        } else {
            return info.getLicenseSource().getCode();
        }
    }

    public static String getLicenseType(Licensing.SDKLicenseInfo info) {
        // For server licences the checks stop at the first match: the "CLS" GUID wins over the
        // evaluation flag, which wins over the "rebelsuite" seat pool, and "MANAGED" is the
        // default. Other sources use the licence type's enum name.
        if (info.getLicenseSource() == LicenseSource.SERVER) {
            if (isZtlmLicense(info)) {
                return "HOSTED";
            }
            if (info.isLicenseServerIsEvaluationLicense()) {
                return "EVALUATION";
            }
            if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) {
                return "REBELSUITE";
            }
            return "MANAGED";
        }
        return info.getLicenseType().name();
    }

    private static boolean isZtlmLicense(Licensing.SDKLicenseInfo info) {
        return "CLS".equals(info.getLicenseServerGuid());
    }

    public static String getUTCTimestampFor(String date, String dateFormat) {
      try {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // input is read as UTC in the given pattern, then written out again by getTimestampFor.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return getTimestampFor(simpleDateFormat.parse(date));
      } catch (ParseException e) {
        // A string that doesn't match the pattern becomes an unchecked exception naming both the
        // input and the pattern.
        throw new RuntimeException(date + " does not conform to the given date format '" + dateFormat + "'", e);
      }
    }

    public static String getTimestampFor(Date date) {
      TimeZone tz = TimeZone.getTimeZone("UTC");
      // The output always has millisecond precision and a literal Z suffix, so it is an ISO-8601
      // instant in UTC.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      df.setTimeZone(tz);
      return df.format(date);
    }

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank, so "   " returns true, just as null and "" do.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isBlank(List<?> list) {
        return list == null || list.isEmpty();
    }
}
