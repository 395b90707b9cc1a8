/*
 * Builds one feature_set command that names a feature and its new value. The three constructors
 * differ only in the type of the value, and each adds the name option "n" before the value option
 * "v". The constants are the feature names that the DbgpRequest factory methods pass in.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class FeatureSetRequest extends DbgpRequest<SetResponse> {
  public static final String FEATURE_SHOW_HIDDEN = "show_hidden";
  public static final String FEATURE_MAX_DEPTH = "max_depth";
  public static final String FEATURE_MAX_CHILDREN = "max_children";
  public static final String FEATURE_EXTENDED_PROPERTIES = "extended_properties";
  public static final String FEATURE_RESOLVED_BREAKPOINTS = "resolved_breakpoints";
  public static final String INCLUDE_RETURN_VALUE = "breakpoint_include_return_value";
  public static final String FEATURE_NOTIFICATIONS = "notify_ok";
  public static final String FEATURE_MULTIPLE_SESSIONS = "multiple_sessions";

  public FeatureSetRequest(@NotNull String featureName, @NotNull String featureValue) {
    super(DbgpRequest.FEATURE_SET_REQUEST);
    // Parameters are serialized in insertion order, so adding the name here first keeps n ahead of
    // v on output.
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, int featureValue) {
    super(DbgpRequest.FEATURE_SET_REQUEST);
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }

  public FeatureSetRequest(@NotNull String featureName, boolean featureValue) {
    super(DbgpRequest.FEATURE_SET_REQUEST);
    addParameter(PARAMETER_NAME, featureName);
    addParameter(PARAMETER_VALUE, featureValue);
  }
}
