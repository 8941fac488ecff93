/*
 * Converts between integer stop status codes and their string tags in both directions;
 * unrecognized input maps to UNKNOWN (-1) or the tag "UNKNOWN".
 */
package tv.belsario.screen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsarioStatusCodes {

    public static final int UNKNOWN = -1;
    public static final int USER_INVOKED_STOP = 101;
    public static final int SWITCHING_VIDEO = 102;

    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCodeMarker {}

    /**
     * A null desc throws NullPointerException, because a String switch dereferences its argument.
     * Any other unmatched string, including "UNKNOWN", returns -1.
     */
    public static int fromString(String desc) {
        switch(desc) {
            case "stop_by_user":
                return USER_INVOKED_STOP;
            case "stop_implicit":
                return SWITCHING_VIDEO;
            default:
                return UNKNOWN;
        }
    }

    public static String debugString(int statusCode) {
        switch(statusCode) {
            case BelsarioStatusCodes.USER_INVOKED_STOP:
                return "stop_by_user";
            case BelsarioStatusCodes.SWITCHING_VIDEO:
                return "stop_implicit";
            default:
                return "UNKNOWN";
        }
    }

}
