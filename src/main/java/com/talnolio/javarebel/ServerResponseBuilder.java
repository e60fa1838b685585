package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class ServerResponseBuilder {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");
  private static final String SEPARATOR = ";";

  static String buildFailureResponse(String licensingMessage, String statusCode, String company) {
    String validStr = Boolean.FALSE.toString();

    String msg = statusCode +
            SEPARATOR +
            company +
            SEPARATOR +
            licensingMessage +
            SEPARATOR +
            validStr;

    logger.trace("Reconstructed server response: '{}'", msg);
    return msg;
  }

  static String buildSuccessResponse(String licensingMessage,
                                      Long validFrom,
                                      Long validUntil,
                                      String statusCode,
                                      String company) {
    String validStr = Boolean.TRUE.toString();

    String validFromStr = longToString(validFrom);
    String validUntilStr = longToString(validUntil);

    String msg = statusCode +
            SEPARATOR +
            company +
            SEPARATOR +
            licensingMessage +
            SEPARATOR +
            validStr +
            SEPARATOR +
            validFromStr +
            SEPARATOR +
            validUntilStr;

    logger.trace("Reconstructed server response: '{}'", msg);
    return msg;
  }

  static String joinPair(String name, String value) {
    String msg = name + SEPARATOR + value;

    logger.trace("Reconstructed server response: '{}'", msg);
    return msg;
  }


  private static String longToString(Long value) {
    if (value == null) {
      return "null";
    } else {
      return value.toString();
    }
  }

}
