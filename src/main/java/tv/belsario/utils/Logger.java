package tv.belsario.utils;

import android.util.Log;

/**
 * SDK logging to Android's log, filtered by the level the app chooses through the SDK.
 */
public class Logger {

  /** NONE logs nothing, INFO logs info, warnings and errors, VERBOSE logs everything. */
  public enum TYPE {
    NONE,
    INFO,
    VERBOSE
  }

  /**
   * Volatile, so a level set on one thread is seen by logging on every thread. The default INFO
   * keeps v and d silent.
   */
  private static volatile TYPE sLogLevel = TYPE.INFO;

  public static void setLogLevel(TYPE level) {
    sLogLevel = level;
  }

  public static void v(String tag, String msg) {
    // v and d log only at VERBOSE; i, w and e log at any level but NONE.
    if (sLogLevel == TYPE.VERBOSE) {
      Log.v(tag, msg);
    }
  }

  public static void d(String tag, String msg) {
    if (sLogLevel == TYPE.VERBOSE) {
      Log.d(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    if (sLogLevel != TYPE.NONE) {
      Log.i(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (sLogLevel != TYPE.NONE) {
      Log.w(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    if (sLogLevel != TYPE.NONE) {
      Log.e(tag, msg);
    }
  }
}
