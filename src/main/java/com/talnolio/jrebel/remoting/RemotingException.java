package com.talnolio.jrebel.remoting;

import org.jetbrains.annotations.Nullable;

/**
 * A synchronization with the remote server failed; the message is the one the user is shown.
 */
public class RemotingException extends RuntimeException {

  public enum ErrorCode {
    INVALID_URL("The remote server URL is not valid"),
    IO_EXCEPTION("Could not communicate with the remote server"),
    CRYPTO_EXCEPTION("Could not encrypt or verify the communication with the remote server"),
    ERR_HTTPAUTH_REQUIRED("The remote server requires HTTP authentication (wrong or missing user name and password)"),
    ERR_PROXY_AUTH_REQUIRED("The proxy requires authentication"),
    ERR_HTTP_STATUS("The remote server answered with an HTTP error"),
    ERR_AUTH_FAILED("Authentication with the remote server failed: check the server password"),
    ERR_ENCRYPTION_NOT_ENABLED("No password is set on the remote server: set one there, or turn off server authentication"),
    ERR_DUPLICATE_DEPLOYMENT_ID("Multiple deployments on the remote server have the same module ID"),
    ERR_NO_VALID_LICENSE("No valid JRebel license"),
    ERR_UNKNOWN_REBEL_ID("The module is not deployed on the remote server"),
    ERR_UNKNOWN_REBEL_HASH("The module's deployment on the remote server is unknown"),
    ERR_UNKNOWN_TRANSACTION("The remote server does not know the transaction"),
    ERR_MISSING_TRANSACTION_ID("The remote server did not return a transaction id"),
    ERR_MISSING_DEPLOYMENT_ID("The remote server did not return a deployment id"),
    ERR_UPLOAD_FAILED("Uploading to the remote server failed"),
    ERR_COMMIT_FAILED("Committing the changes on the remote server failed"),
    ERR_ROLLBACK_FAILED("Rolling back the changes on the remote server failed"),
    SERVER_ERROR("The remote server reported an error");

    private final String message;

    ErrorCode(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  private final ErrorCode errorCode;
  private final String serverVersion;

  public RemotingException(ErrorCode errorCode) {
    this(errorCode, errorCode.getMessage(), null, null);
  }

  public RemotingException(ErrorCode errorCode, @Nullable String serverVersion) {
    this(errorCode, errorCode.getMessage(), serverVersion, null);
  }

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    this(errorCode, errorCode.getMessage() + ": " + cause.getMessage(), null, cause);
  }

  private RemotingException(ErrorCode errorCode, String message, String serverVersion, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
    this.serverVersion = serverVersion;
  }

  /**
   * @param returnCode the server's response code
   * @param message the server's message, if any
   */
  public static RemotingException fromServerResponse(@Nullable String returnCode, @Nullable String message, @Nullable String serverVersion) {
    ErrorCode code = ErrorCode.SERVER_ERROR;
    for (ErrorCode c : ErrorCode.values()) {
      if (c.name().equals(returnCode)) {
        code = c;
      }
    }
    String text = code.getMessage() + (message == null || message.isEmpty() ? "" : " (" + message + ")");
    return new RemotingException(code, code == ErrorCode.SERVER_ERROR ? text + " [" + returnCode + "]" : text, serverVersion, null);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public @Nullable String getServerVersion() {
    return serverVersion;
  }
}
