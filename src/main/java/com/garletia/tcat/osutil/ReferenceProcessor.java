/*
 * Resolves ${...} references in a string from system properties and a supplied map of environment
 * variables, and rewrites variable references between the %NAME% form and the ${NAME} or $NAME
 * forms depending on an OS name. resolveRefs runs recursiveReplace once for ordinary references,
 * then optionally a single second pass that turns ${shell:...} references into OS-formatted
 * references through convertEnvVarRefs. recursiveReplace parses each braced match with
 * SubstitutionToken, which yields a key, an optional default after '|' and an optional condition
 * (=, ==, !=, -sw, -ew). Passes repeat until the string stops changing, bounded by
 * MAX_RECURSIVE_SUBSTITUTIONS.
 */
package com.garletia.tcat.osutil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReferenceProcessor {

  private static final Log log = LogFactory.getLog(ReferenceProcessor.class);
  public static final String WINDOWS_ENV_VAR_REFERENCE = "%([^%\\\\]+)%";
  /**
   * The name may not contain $, { or }, so in "${a${b}}" only the inner "${b}" matches; the outer
   * reference becomes matchable on a later pass once the inner one is replaced.
   */
  public static final String NON_WINDOWS_ENV_VAR_BRACED_REFERENCE = "\\$\\{([^\\$\\{\\}]+)\\}";
  /**
   * The name stops at whitespace, slashes, dots and most punctuation, so in "$HOME/bin" only HOME
   * is captured.
   */
  public static final String NON_WINDOWS_ENV_VAR_UNBRACED_REFERENCE = "\\$([^\\$\\{\\}\\\\/\\s=|\\\":;\\.'`!@#%^&*\\(\\)+=\\[\\]<>]+)";
  public static final Pattern WINDOWS_REFERENCE_PATTERN = Pattern
      .compile(WINDOWS_ENV_VAR_REFERENCE);
  public static final Pattern BRACED_REFERENCE_PATTERN = Pattern
      .compile(NON_WINDOWS_ENV_VAR_BRACED_REFERENCE);
  public static final Pattern UNBRACED_REFERENCE_PATTERN = Pattern
      .compile(NON_WINDOWS_ENV_VAR_UNBRACED_REFERENCE);
  public static final String SHELL_REF_PREFIX = "shell:";
  /**
   * Each of these three system properties switches its conversion off only when set to exactly
   * "false"; unset or any other value leaves it on.
   */
  public static final String MULE_REF_PROCESSOR_CONVERT_BRACED_REFS =
      "com.garletia.refs.convertBraced";
  public static final String MULE_REF_PROCESSOR_CONVERT_UNBRACED_REFS =
      "com.garletia.refs.convertUnbraced";
  public static final String MULE_REF_PROCESSOR_CONVERT_WINDOWS_REFS =
      "com.garletia.refs.convertWindows";
  /**
   * recursiveReplace throws once iter exceeds this, so at most 11 passes run (iter 0 to 10); for
   * example a map entry a -> "${a}x" grows "${a}" on every pass until the exception.
   */
  public static final int MAX_RECURSIVE_SUBSTITUTIONS = 10;

  /**
   * Resolves ${...} references from system properties and the given
   * environment variables. When processShellRefs is set, ${shell:...}
   * references are afterwards converted to OS-formatted references.
   */
  public static final String resolveRefs(String value, Map<String, String> envVars, boolean checkSysProps,
      final boolean processShellRefs, final String osName) {
    // The first pass leaves ${shell:...} tokens untouched so they survive to the second pass,
    // which skips system properties and does not recurse.
    String newValue = recursiveReplace(value, envVars, checkSysProps, false, osName, 0);
    if (processShellRefs) {
      newValue = recursiveReplace(newValue, envVars, false, true, osName, 0);
    }
    return newValue;
  }



  /**
   * This method will detect strings that look like environment variable
   * references and convert them to OS-compatible references.
   */
  public static final String convertEnvVarRefs(String value, final String osName) {
    // The test is a case-sensitive prefix match on the OS name.
    if (osName.startsWith("Windows")) {
      //Convert from ${nonwindowsenvvar} style to %envvarformat%
      if (!"false".equals(System.getProperty(ReferenceProcessor.MULE_REF_PROCESSOR_CONVERT_BRACED_REFS))) {
        Matcher matcher = BRACED_REFERENCE_PATTERN.matcher(value);
        while (matcher.find()) {
          int start = matcher.start();
          int end = matcher.end();
          String token = value.substring(start, end);

          // Only the matched token is rewritten, so "${A}/x" becomes "%A%/x".
          token = token.replaceAll(
              NON_WINDOWS_ENV_VAR_BRACED_REFERENCE, "%$1%");

          value = value.substring(0, start) + token
              + value.substring(end);
          // The matcher is re-pointed at the new string and restricted to the text after the
          // inserted token; for "%A%/x" the region starts at index 3, so the rewritten token is
          // not scanned again.
          matcher.reset(value).region(start + token.length(), value.length());
        }
      }
      //Convert from $nonwindowsenvvar style to %envvarformat%
      if (!"false".equals(System.getProperty(ReferenceProcessor.MULE_REF_PROCESSOR_CONVERT_UNBRACED_REFS))) {
        Matcher matcher = UNBRACED_REFERENCE_PATTERN.matcher(value);
        while (matcher.find()) {
          int start = matcher.start();
          int end = matcher.end();
          String token = value.substring(start, end);
          token = token.replaceAll(
              NON_WINDOWS_ENV_VAR_UNBRACED_REFERENCE, "%$1%");

          value = value.substring(0, start) + token
              + value.substring(end);
          matcher.reset(value).region(start + token.length(), value.length());
        }
      }
    } else {
      //Convert from %windowsenvvar% style to ${nonwindowsenvvarformat}
      if (!"false".equals(System.getProperty(ReferenceProcessor.MULE_REF_PROCESSOR_CONVERT_WINDOWS_REFS))) {
        Matcher matcher = WINDOWS_REFERENCE_PATTERN.matcher(value);
        while (matcher.find()) {
          int start = matcher.start();
          int end = matcher.end();
          String token = value.substring(start, end);
          // The escaped dollar in the replacement produces a literal $, so "%HOME%" becomes
          // "${HOME}".
          token = token.replaceFirst(WINDOWS_ENV_VAR_REFERENCE,
              "\\${$1}");

          value = value.substring(0, start) + token
              + value.substring(end);
          matcher.reset(value).region(start + token.length(), value.length());
        }
      }
    }
    return value;
  }

  private static final boolean containsRefTokens(String value) {
    return BRACED_REFERENCE_PATTERN.matcher(value).find();
  }

  private static final String recursiveReplace(String value, Map<String, String> envVars, boolean checkSysProps,
      final boolean processShellRefs, final String osName,
      int iter) {
    // The exception message carries the value being resolved and the pass count.
    if (iter > MAX_RECURSIVE_SUBSTITUTIONS) {
      throw new RuntimeException(
          "Error: recursive replacement limit on '" + value + "' " + iter + " exceeds max " + MAX_RECURSIVE_SUBSTITUTIONS);
    }

    // Matches are found in the original value while replacements go into newValue; String.replace
    // swaps every occurrence, so a token that appears twice is fully replaced at its first match.
    Matcher matcher = BRACED_REFERENCE_PATTERN.matcher(value);
    String newValue = value;

    while (matcher.find()) {
      if (log.isDebugEnabled()) {
        log.debug("recursiveReplace: found tokens in '" + value + "'");
      }

      String token = value.substring(matcher.start(), matcher.end());

      if (log.isDebugEnabled()) {
        log.debug("   Token: '" + token + "'");
      }

      SubstitutionToken subToken = new SubstitutionToken(token);
      String key = subToken.key;
      String defaultValue = subToken.defaultValue;

      // The prefix is compared case-insensitively, so "SHELL:" also counts; the stripped key is
      // what gets wrapped later.
      if (key.toLowerCase().startsWith(SHELL_REF_PREFIX)) {
        key = key.substring(SHELL_REF_PREFIX.length());

        if (processShellRefs) {
          // Unwrap shell references into OS-appropriate substitution syntax
          String shellRef = convertEnvVarRefs("${" + key + "}", osName);
          newValue = newValue.replace(token, shellRef);

          if (log.isDebugEnabled()) {
            log.debug("   Unwrapped ${shell:" + key + "} substituted OS-formatted reference " + shellRef);
          }
        } else {
          if (log.isDebugEnabled()) {
            log.debug("   Ignoring reference ${:shell:" + key + "}");
          }
        }
      } else {
        String replaceValue = null;

        // A system property, when checked and present, takes precedence over the environment map.
        if (checkSysProps) {
          replaceValue = System.getProperty(key);
        }

        // Check for env var if no sys prop found
        if (replaceValue == null) {
          if (envVars.containsKey(key)) {
            replaceValue = envVars.get(key);

            if (log.isDebugEnabled()) {
              log.debug("   Found env var value for token " + token + ": "
                  + replaceValue);
            }
          }
        } else {
          if (log.isDebugEnabled()) {
            log.debug("   Found sys prop value for token " + token + ": "
                + replaceValue);
          }
        }

        // replace a token with a substitution value when found
        if (replaceValue != null) {
          // The substituted value may itself contain references; the recursive call at the end
          // resolves them on the next pass.
          newValue = newValue.replace(token, replaceValue);
        } else if (defaultValue != null) {

          // Set when the conditional property has neither a system property nor an environment
          // entry; the token is then left in the string as written.
          boolean envOnlyAndNoValueFound = false;

          if (subToken.conditionalKey) {
            String conditionalProperty = subToken.conditionalProperty;
            String conditionalOperator = subToken.conditionalOperator;
            String conditionalValue = subToken.conditionalValue;

            if (log.isDebugEnabled()) {
              log.debug("   Conditional token (" + key
                  + ") with value " + conditionalValue);
            }

            if (checkSysProps) {
              replaceValue = System.getProperty(conditionalProperty);
            }

            // Check for env var if no sys prop found
            if (replaceValue == null) {
              if (envVars.containsKey(conditionalProperty)) {
                replaceValue = envVars.get(conditionalProperty);
                log.debug("   Found env var value for token " + token + ": "
                    + replaceValue);
              } else {
                envOnlyAndNoValueFound = true;
              }
            } else {
              log.debug("   Found sys prop value for token " + token + ": "
                  + replaceValue);
            }

            if (!envOnlyAndNoValueFound) {
              if (conditionalOperator.equals("!=")) {
                // A right-hand side written as NULL is held as null, so ${X!=NULL|v} yields v
                // whenever X has a non-null value and an empty string otherwise.
                if ((replaceValue == null && conditionalValue != null)
                    || (replaceValue != null && !replaceValue
                    .equals(conditionalValue))) {
                  newValue = newValue.replace(token, defaultValue);

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition true.");
                  }
                } else {
                  newValue = newValue.replace(token, "");

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition false.");
                  }

                }
              } else if (conditionalOperator.equals("=")
                  || conditionalOperator.equals("==")) {
                // "=" and "==" behave the same; ${OS==Linux|yes} becomes "yes" when OS is Linux
                // and "" otherwise.
                if ((replaceValue == null && conditionalValue == null)
                    || (replaceValue != null && replaceValue
                    .equals(conditionalValue))) {
                  newValue = newValue.replace(token, defaultValue);

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition true.");
                  }
                } else {
                  newValue = newValue.replace(token, "");

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition false.");
                  }

                }
              } else if (conditionalOperator.equals("-sw")) {
                // A null looked-up value or conditional value makes -sw and -ew false.
                if (replaceValue != null && conditionalValue != null
                    && replaceValue.startsWith(conditionalValue)) {

                  newValue = newValue.replace(token, defaultValue);

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition true.");
                  }
                } else {
                  newValue = newValue.replace(token, "");

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition false.");
                  }

                }
              } else if (conditionalOperator.equals("-ew")) {
                if (replaceValue != null && conditionalValue != null
                    && replaceValue.endsWith(conditionalValue)) {

                  newValue = newValue.replace(token, defaultValue);

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition true.");
                  }
                } else {
                  newValue = newValue.replace(token, "");

                  if (log.isDebugEnabled()) {
                    log.debug("       Condition false.");
                  }
                }
              }
            }

          }

          if (log.isDebugEnabled()) {
            log.debug("   No value for token " + token + ", using default: "
                + defaultValue);
          }

          // Set the value to the token if it was not already set during
          // condition checking.
          if (!envOnlyAndNoValueFound) {
            // For a plain key|default token this performs the substitution; after a condition was
            // evaluated the token is already gone, so this replaces nothing.
            newValue = newValue.replace(token, defaultValue);
          }
        } else {
          if (log.isDebugEnabled()) {
            log.debug("   Did not find a value for token " + token + ": "
                + replaceValue);
          }
        }
      }
    }

    // An unchanged pass ends recursion, so tokens with no value and no default remain as literal
    // text without looping.
    if (newValue.equals(value)) {
      return newValue;
    } else if (processShellRefs) {
      // Avoid unnecessary recursive replacement
      return newValue;
    }
    return recursiveReplace(newValue, envVars, checkSysProps, processShellRefs, osName,
        iter + 1);

  }

  /**
   * Holds the parts of one braced token; fields stay at their initial values when the token has no
   * default or condition.
   */
  static class SubstitutionToken {
    String key = "";
    String defaultValue = null;
    boolean conditionalKey = false;
    String conditionalProperty = null;
    String conditionalOperator = null;
    String conditionalValue = null;

    public SubstitutionToken(String token) {
      // Strips the leading "${" and trailing "}"; the braced pattern guarantees at least one
      // character between them.
      String tokenKey = token.substring(2, token.length() - 1);

      // Only the first pipe splits, so "${A|b|c}" gives key A and default "b|c"; "${A|}" gives an
      // empty default, which removes the token when A has no value.
      int pipeindex = tokenKey.indexOf("|");
      if (pipeindex != -1) {
        //Format is key|value
        key = tokenKey.substring(0, pipeindex);
        defaultValue = tokenKey.substring(pipeindex + 1);
      } else {
        key = tokenKey;
      }

      // "-sw" and "-ew" only count when followed by a space.
      if (key.contains("=") || key.contains("-sw ")
          || key.contains("-ew ")) {
        conditionalKey = true;
        int index = key.indexOf('=');
        if (index > 0) {
          if (key.charAt(index - 1) == '!') {
            index--;
            conditionalOperator = "!=";
            // For "OS != Linux", '=' is at 4, index moves to the '!' at 3, the value is " Linux"
            // trimmed to "Linux" and the property "OS " is trimmed further down.
            conditionalValue = key.substring(index + 2);

            if (conditionalValue != null) {
              conditionalValue = conditionalValue.trim();
            }

            conditionalProperty = key.substring(0, index);
          } else {
            conditionalOperator = "=";

            conditionalProperty = key.substring(0, index);

            if (key.length() > index + 1) {
              // For "OS==Linux", index moves from 2 to 3 and the value becomes "Linux"; for "OS="
              // the length test fails and the value stays null, the same as NULL.
              if (key.charAt(index + 1) == '=') {
                conditionalOperator = "==";
                index++;
              }
            }

            if (key.length() >= index + 2) {
              conditionalValue = key.substring(index
                  + 1);
            }
          }
        }

        int swIndex = key.indexOf("-sw ");
        int ewIndex = key.indexOf("-ew ");

        // A -sw or -ew operator overrides any '=' parsed above, and -sw wins when both appear; for
        // "PATH -sw /usr", swIndex is 5, the property is "PATH" after trimming and the value is
        // "/usr".
        if (swIndex > 0 || ewIndex > 0) {
          if (swIndex > 0) {
            conditionalOperator = "-sw";
            index = swIndex;
          } else {
            conditionalOperator = "-ew";
            index = ewIndex;
          }

          conditionalProperty = key.substring(0, index);

          if (key.length() >= index + 3) {
            conditionalValue = key.substring(index
                + conditionalOperator.length());
          }
        }

        if (conditionalValue != null) {
          conditionalValue = conditionalValue.trim();
        }

        if (conditionalProperty != null) {
          conditionalProperty = conditionalProperty.trim();
        }

        // NULL in any letter case on the right-hand side means a null comparison value.
        if (conditionalValue != null && conditionalValue.equalsIgnoreCase("NULL")) {
          conditionalValue = null;
        }
      }
    }
  }

}
