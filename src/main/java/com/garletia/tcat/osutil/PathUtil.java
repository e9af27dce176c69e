package com.garletia.tcat.osutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts path-like substrings between Windows and non-Windows forms, including the ':' / ';'
 * list separator next to each path.
 */
public class PathUtil {

  public static final String  WINDOWS_FILE_PATH             = "([a-zA-Z]{1}:|\\\\)*((\\\\[^\\\\/;:\"<>|]+)+)";
  public static final Pattern WINDOWS_FILE_PATH_PATTERN     = Pattern.compile(WINDOWS_FILE_PATH);
  public static final String  NON_WINDOWS_FILE_PATH         = "((/([^\\\\/;:\"<>|]+))+?)";
  public static final Pattern NON_WINDOWS_FILE_PATH_PATTERN = Pattern.compile(NON_WINDOWS_FILE_PATH);

  public static final String MULE_PATH_UTIL_CONVERT_WINDOWS     = "com.garletia.paths.convertWindows";
  public static final String MULE_PATH_UTIL_CONVERT_NON_WINDOWS = "com.garletia.paths.convertNonWindows";

  /**
   * This method will detect strings that look like file paths and convert
   * from Windows to non-Windows ("/" <--> "\", ":" <--> ";") and vice versa.
   */
  public static final String convertPaths(String value, final String osName) {
    // Only the osName prefix decides the direction; it is not checked against the running
    // platform.
    if (osName.startsWith("Windows")) {
      // Setting the system property to "false" turns this direction off; unset or any other value
      // leaves it on.
      if (!"false".equals(System.getProperty(MULE_PATH_UTIL_CONVERT_NON_WINDOWS))) {
        Matcher matcher = NON_WINDOWS_FILE_PATH_PATTERN.matcher(value);
        while (matcher.find()) {
          int start = matcher.start();
          int end = matcher.end();

          String token = value.substring(start, end);

          // Swaps only the separator right before and right after this path, so "/a:/b" becomes
          // "\a;\b" one path at a time.
          value = convertPathSeparators(value, start, end, ':', ';');

          // This replacement keeps the token's length, so offsets taken from the matcher on the
          // earlier string still line up after the splice.
          token = token.replace("/", "\\");

          value = value.substring(0, start) + token
              + value.substring(end);
        }
      }
    } else {
      //Convert path refs from Windows format to non-Windows format
      if (!"false".equals(System.getProperty(MULE_PATH_UTIL_CONVERT_WINDOWS))) {
        Matcher matcher = WINDOWS_FILE_PATH_PATTERN.matcher(value);
        while (matcher.find()) {
          int start = matcher.start();
          int end = matcher.end();
          // The ';' to ':' swap happens before the token is rewritten, so start and end still
          // point at the unshortened path.
          String token = value.substring(start, end);
          value = convertPathSeparators(value, start, end, ';', ':');
          //Fixing for paths in the form C:\test\app.jar
          // to /test/app.jar
          token = token.replaceAll("([a-zA-Z]{1}:\\\\)", "/");
          //Fixing for paths in the form \\test\app.jar
          // to /test/app.jar
          token = token.replaceAll("\\\\", "/");
          //Fixing for double /
          token = token.replaceAll("//", "/");
          value = value.substring(0, start) + token
              + value.substring(end);
          matcher.reset(value).region(start + token.length(), value.length());
        }
      }

    }
    return value;
  }

  /**
   * Replaces fromChar with toChar only at the single character on either side of [pathStart,
   * pathEnd), and only if that character is present. The range itself is never changed.
   */
  private static String convertPathSeparators(String value, int pathStart, int pathEnd, char fromChar, char toChar) {
    if (pathStart != 0
        && value.charAt(pathStart - 1) == fromChar) {
      StringBuilder sb = new StringBuilder(value);
      sb.setCharAt(pathStart - 1, toChar);
      value = sb.toString();
    }

    if (pathEnd < value.length()
        && value.charAt(pathEnd) == fromChar) {
      StringBuilder sb = new StringBuilder(value);
      sb.setCharAt(pathEnd, toChar);
      value = sb.toString();
    }
    return value;
  }
}
