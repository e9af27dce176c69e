/*
 * Checks PathUtil.convertPaths in both directions, first with default behaviour and then with a
 * system property set to "false" that switches the conversion off. Each property is cleared in a
 * finally block so that later tests see the default again.
 */
package com.garletia.tcat.osutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilTest {

  @Test
  public void convertsNonWindowsPathsToWindowsForm() {
    String value = "-cp /usr/lib/a.jar:/opt/b.jar";
    assertEquals("-cp \\usr\\lib\\a.jar;\\opt\\b.jar", PathUtil.convertPaths(value, "Windows 10"));

    System.setProperty(PathUtil.MULE_PATH_UTIL_CONVERT_NON_WINDOWS, "false");
    try {
      assertEquals(value, PathUtil.convertPaths(value, "Windows 10"));
    } finally {
      System.clearProperty(PathUtil.MULE_PATH_UTIL_CONVERT_NON_WINDOWS);
    }
  }

  @Test
  public void convertsWindowsPathsToNonWindowsForm() {
    // The expected string shows that the drive letter C: is dropped, the UNC prefix collapses to a
    // single slash and the -Dx=y option passes through untouched.
    String value = "-cp C:\\lib\\a.jar;\\\\srv\\share\\b.jar;\\c\\d.jar -Dx=y";
    assertEquals("-cp /lib/a.jar:/srv/share/b.jar:/c/d.jar -Dx=y", PathUtil.convertPaths(value, "Linux"));

    System.setProperty(PathUtil.MULE_PATH_UTIL_CONVERT_WINDOWS, "false");
    try {
      assertEquals(value, PathUtil.convertPaths(value, "Linux"));
    } finally {
      System.clearProperty(PathUtil.MULE_PATH_UTIL_CONVERT_WINDOWS);
    }
  }
}
