/*
 * Formats millisecond durations as clock text and shortens strings to a maximum length.
 */
package tv.belsario.utils;

public class StringUtils {


  /**
   * Example: 3725000 ms gives sec 3725, then min 62 and sec 5, then hours 1 and min 2, so
   * "1:02:05"; 65000 ms gives "1:05".
   */
  public static String getDisplayTimeText(int timeInMsec) {
    int sec = timeInMsec / 1000;

    // display time in h:mm:ss or m:ss format
    int min = sec / 60;
    sec = sec - min * 60;
    int hours = min / 60;
    min = min - hours * 60;

    String display;
    if (hours > 0)
      display = String.valueOf(hours) + ":" + padZero(min) + ":" + padZero(sec);
    else
      display = String.valueOf(min) + ":" + padZero(sec);
    return display;
  }

  public static String padZero(int i) {
    return (i <= 9 ? "0" : "")+i;
  }


  /**
   * Keeps at most len characters.
   */
  public static String subString(String text, int len) {
    return text.substring(0, Math.min(text.length(), len));
  }

}
