package tv.belsario.utils;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents an error in our system.
 *
 * This is an error and not an exception as it is meant to be used as a pair value in situations where an
 * exception might make sense (delayed call backs etc), or where an error code makes sense.
 */
public class BelsarioError extends java.lang.Error {
  public static final String GENERIC_ERROR = "GENERIC_ERROR";
  public static final String JSON_ERROR = "JSON_ERROR";
  public static final String ABSTRACT_METHOD_NOT_IMPLEMENTED = "ABSTRACT_METHOD_NOT_IMPLEMENTED";
  public static final String SCREEN_EXIT_WITH_OLLEH = "SCREEN_EXIT_WITH_OLLEH";
  public static final String EXCEEDED_TIMEOUT = "EXCEEDED_TIMEOUT";
  public static final String WEB_SOCKET_ERROR = "WEB_SOCKET_ERROR";
  public static final String COMMAND_FAILED = "COMMAND_FAILED";
  public static final String UNKNOWN = "UNKNOWN";
  public static final String BAD_ARGS = "BAD_ARGS";
  public static final String APP_NOT_RUNNING = "APP_NOT_RUNNING";

  /** The error code associated with the error */
  @Error
  private String error;

  public static BelsarioError newError(String error, String message) {
    return new BelsarioError(error, message);
  }

  /**
   * Without a code, the error is given the UNKNOWN code.
   */
  public static BelsarioError newError(String message) {
    return new BelsarioError(BelsarioError.UNKNOWN, message);
  }

  /**
   * The constructor is protected, so outside subclasses errors are created through newError.
   */
  protected BelsarioError(String error, String message) {
    super(message);
    this.error = error;
  }

  public String getError() {
    return error;
  }

  @StringDef ({
      GENERIC_ERROR,
      JSON_ERROR,
      ABSTRACT_METHOD_NOT_IMPLEMENTED,
      SCREEN_EXIT_WITH_OLLEH,
      EXCEEDED_TIMEOUT,
      WEB_SOCKET_ERROR,
      COMMAND_FAILED,
      UNKNOWN,
      BAD_ARGS,
      APP_NOT_RUNNING
  })
  @Retention (RetentionPolicy.SOURCE)
  public @interface Error{};
}
