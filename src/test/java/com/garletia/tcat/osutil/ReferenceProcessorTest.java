/*
 * Exercises ReferenceProcessor in two ways: converting ${X} and $X references to %X% form and back
 * for a target OS name, and resolving ${...} references against a map, optionally with system
 * properties. The resolution cases cover defaults, conditional forms and shell: references. Any
 * property a test sets is cleared in finally, so each test starts from the defaults.
 */
package com.garletia.tcat.osutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReferenceProcessorTest {

  /**
   * Fixes the trailing flags at false, false and "Linux". Calls through it therefore skip system
   * properties and shell unwrapping, which the later tests switch on explicitly.
   */
  private static String resolve(String value, Map<String, String> envVars) {
    return ReferenceProcessor.resolveRefs(value, envVars, false, false, "Linux");
  }

  @Test
  public void convertsReferencesToWindowsForm() {
    assertEquals("%A%/%B% %C%:%D%", ReferenceProcessor.convertEnvVarRefs("${A}/${B} $C:$D", "Windows"));

    System.setProperty(ReferenceProcessor.MULE_REF_PROCESSOR_CONVERT_BRACED_REFS, "false");
    try {
      // With braced conversion off, only the bare $C reference becomes %C%.
      assertEquals("${A} %C%", ReferenceProcessor.convertEnvVarRefs("${A} $C", "Windows"));
    } finally {
      System.clearProperty(ReferenceProcessor.MULE_REF_PROCESSOR_CONVERT_BRACED_REFS);
    }
  }

  @Test
  public void convertsReferencesToNonWindowsForm() {
    assertEquals("${A}${B}\\bin", ReferenceProcessor.convertEnvVarRefs("%A%%B%\\bin", "Linux"));
  }

  @Test
  public void resolvesReferencesFromMapAndSystemProperties() {
    Map<String, String> envVars = new HashMap<>();
    envVars.put("A", "${B}x");
    envVars.put("B", "b");
    // A resolves to ${B}x, and that text is resolved again to bx, so substituted values are
    // themselves resolved.
    assertEquals("v=bx", resolve("v=${A}", envVars));
    assertEquals("dflt", resolve("${none|dflt}", envVars));
    assertEquals("${none}", resolve("${none}", envVars));

    System.setProperty("B", "sys");
    try {
      // With the system-properties flag on, the property B overrides the map's b.
      assertEquals("v=sysx", ReferenceProcessor.resolveRefs("v=${A}", envVars, true, false, "Linux"));
      assertEquals("v=bx", resolve("v=${A}", envVars));
    } finally {
      System.clearProperty("B");
    }

    // LOOP expands to itself plus a suffix without end, so resolution has to throw a
    // RuntimeException at its recursion limit.
    envVars.put("LOOP", "${LOOP}y");
    try {
      resolve("${LOOP}", envVars);
      fail("expected the recursion limit");
    } catch (RuntimeException expected) {
      // the recursion limit was reached
    }
  }

  @Test
  public void resolvesConditionalReferences() {
    Map<String, String> envVars = new HashMap<>();
    envVars.put("os", "linux");
    envVars.put("name", "Windows XP");
    envVars.put("n", null);
    assertEquals("yes", resolve("${os==linux|yes}", envVars));
    assertEquals("yes", resolve("${os=linux|yes}", envVars));
    // A false condition yields an empty string, not the reference text.
    assertEquals("", resolve("${os!=linux|yes}", envVars));
    assertEquals("yes", resolve("${os!=mac|yes}", envVars));

    assertEquals("yes", resolve("${name -sw Win|yes}", envVars));
    assertEquals("yes", resolve("${name -ew XP|yes}", envVars));
    assertEquals("", resolve("${name -sw Mac|yes}", envVars));

    // A null map value matches both NULL and an empty right-hand side, while a non-null value does
    // not match an empty one. A missing name leaves the whole reference unchanged.
    assertEquals("yes", resolve("${n==NULL|yes}", envVars));
    assertEquals("yes", resolve("${n=|yes}", envVars));
    assertEquals("", resolve("${os==|yes}", envVars));
    assertEquals("${zz==a|yes}", resolve("${zz==a|yes}", envVars));
  }

  @Test
  public void unwrapsShellReferences() {
    Map<String, String> envVars = new HashMap<>();
    envVars.put("B", "b");
    // With the shell flag on, shell: is stripped and the reference is written in the target OS
    // syntax: %PATH% for a Windows name, ${PATH} otherwise.
    assertEquals("%PATH%;b", ReferenceProcessor.resolveRefs("${shell:PATH};${B}", envVars, false, true, "Windows 7"));
    assertEquals("${PATH}:b", ReferenceProcessor.resolveRefs("${shell:PATH}:${B}", envVars, false, true, "Linux"));
    assertEquals("${shell:PATH}:b", resolve("${shell:PATH}:${B}", envVars));
  }
}
