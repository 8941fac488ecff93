package tv.belsario.utils;

import android.content.Context;

/**
 * Holds the application context for the SDK's utilities; set when the config manager is
 * initialised.
 */
public class UtilsManager {

  private static volatile Context sContext;

  public static void init(Context context) {
    // Only the application context is kept, so the static field holds no activity. Passing null
    // clears it.
    sContext = context != null ? context.getApplicationContext() : null;
  }

  /** @return the context, or null before init */
  public static Context getContext() {
    return sContext;
  }
}
