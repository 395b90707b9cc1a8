/*
 * Base type for outgoing DBGP commands: each subclass fixes a command name and its response type,
 * adds options through the inherited parameter list, and may attach one data payload. serialize
 * writes the name, the "i" id option, every stored parameter in insertion order, and then the data
 * section. The id is read through getRequestId at write time, so setRequestId must be called
 * before serialize or the option carries -1. The static helpers build the feature_set requests
 * that configure a session, and the two name sets group commands by the kind of response they
 * produce.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.connection.Request;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class DbgpRequest<R extends DbgpResponse> extends DbgpOutputMessage implements Request<R> {

  /**
   * The data section goes after all options, separated by " -- "; MessageFormat inserts the
   * argument text as is, so data "abc" becomes " -- abc".
   */
  private static final String DATA_FORMAT = " -- {0}";
  /**
   * The id option is written first, ahead of every subclass parameter, by both serialize and
   * toString.
   */
  private static final String ID_PARAMETER = "i";
  public static final String RUN_REQUEST = "run";
  public static final String DETACH_REQUEST = "detach";
  public static final String STEP_INTO_REQUEST = "step_into";
  public static final String STEP_OUT_REQUEST = "step_out";
  public static final String STEP_OVER_REQUEST = "step_over";
  public static final String STOP_REQUEST = "stop";
  public static final String STATUS_REQUEST = "status";
  public static final String EVAL_REQUEST = "eval";
  public static final String GET_STACK_REQUEST = "stack_get";
  public static final String CONTEXT_NAMES_REQUEST = "context_names";
  public static final String PROPERTY_VALUE_REQUEST = "property_value";
  public static final String BREAKPOINT_REMOVE_REQUEST = "breakpoint_remove";
  protected static final String BREAK_REQUEST = "break";
  public static final String BREAKPOINT_SET_REQUEST = "breakpoint_set";
  public static final String BREAKPOINT_GET_REQUEST = "breakpoint_get";
  public static final String FEATURE_SET_REQUEST = "feature_set";
  public static final String PROPERTY_SET_REQUEST = "property_set";
  public static final String CONTEXT_GET_REQUEST = "context_get";
  public static final String FEATURE_GET_REQUEST = "feature_get";
  public static final String STDOUT_REQUEST = "stdout";
  public static final String PROPERTY_GET_REQUEST = "property_get";
  public static final String STDERR_REQUEST = "stderr";
  public static final String CLOUD_INIT_REQUEST = "cloudinit";
  public static final String CLOUD_STOP_REQUEST = "cloudstop";

  /**
   * Names of the commands grouped with status replies; the detach entry matches DetachRequest,
   * which is typed to StatusResponse. Set.of makes the set immutable.
   */
  public static final Set<String> STATUS_RESPONSE_SET = Set.of(RUN_REQUEST,
                                                               DETACH_REQUEST,
                                                               STEP_INTO_REQUEST,
                                                               STEP_OUT_REQUEST,
                                                               STEP_OVER_REQUEST,
                                                               STOP_REQUEST,
                                                               STATUS_REQUEST);
  /**
   * Commands grouped with set replies; the feature_set entry matches FeatureSetRequest, which is
   * typed to SetResponse.
   */
  public static final Set<String> SET_RESPONSE_SET = Set.of(PROPERTY_SET_REQUEST, FEATURE_SET_REQUEST, STDERR_REQUEST, STDOUT_REQUEST);

  /**
   * Option letters are reused across commands: "c" is both redirect target and context id, and "d"
   * is both depth and breakpoint id, so a letter's meaning depends on the command that carries it.
   */
  protected static final String PARAMETER_NAME = "n";
  protected static final String PARAMETER_REDIRECT_TO = "c";
  protected static final String PARAMETER_VALUE = "v";
  protected static final String PARAMETER_DEPTH = "d";
  protected static final String PARAMETER_CONTEXT_ID = "c";
  protected static final String PARAMETER_PAGE = "p";
  protected static final String PARAMETER_BREAKPOINT_ID = "d";
  protected static final String PARAMETER_LENGTH = "l";
  protected static final String PARAMETER_M = "m";

  /**
   * All three NO_ values are -1 and cannot be told apart by value; CURRENT_STACK_DEPTH is 0.
   */
  public static final int NO_STACK_DEPTH = -1;
  public static final int NO_CONTEXT_ID = -1;
  public static final int NO_PAGE = -1;
  public static final int CURRENT_STACK_DEPTH = 0;

  /**
   * Stays -1, with myOnTimeout null, until setTimeout is called.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;
  /**
   * Stays -1 until setRequestId is called; serialize writes whatever value is held at that moment.
   */
  private int myRequestId = -1;
  private String myData;

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  @Override
  public void setRequestId(int requestId) {
    myRequestId = requestId;
  }

  @Override
  public int getTimeout() {
    return myTimeout;
  }

  @Override
  public Runnable getOnTimeout() {
    return myOnTimeout;
  }

  @Override
  public void setTimeout(int timeout, @NotNull final Runnable onTimeout) {
    // Timeout and callback are stored together, so getOnTimeout is non-null whenever a timeout was
    // set through this method.
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }

  protected DbgpRequest(@NotNull String name) {
    super(name);
  }

  /**
   * Stores the payload after passing it through DbgpUtil.encode with the given charset name, and
   * returns this for chaining; a later call replaces an earlier payload.
   */
  public DbgpRequest<R> setData(@NotNull String data, @NotNull String encoding) {
    // If the encoding name is unsupported, the exception is swallowed and myData keeps its
    // previous value, so a failing first call leaves no data section at all.
    try {
      myData = DbgpUtil.encode(data, encoding);
    }
    catch (UnsupportedEncodingException ignored) {
    }
    return this;
  }

  @Override
  public final void serialize(Writer out) throws IOException {
    out.write(myName);
    writeOption(out, ID_PARAMETER, String.valueOf(getRequestId()));
    for (Pair<String, String> parameter : myParameters) {
      writeOption(out, parameter.getFirst(), parameter.getSecond());
    }
    // Without data, no " -- " separator is written at all.
    if (myData != null) {
      out.write(MessageFormat.format(DATA_FORMAT, myData));
    }
  }

  @NotNull
  public static FeatureSetRequest setMaxDepth(int value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MAX_DEPTH, value);
  }

  @NotNull
  public static FeatureSetRequest setExtendedProperties() {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_EXTENDED_PROPERTIES, 1);
  }

  @NotNull
  public static FeatureSetRequest setResolvedBreakpoints() {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_RESOLVED_BREAKPOINTS, 1);
  }

  @NotNull
  public static FeatureSetRequest includeReturnValue() {
    return new FeatureSetRequest(FeatureSetRequest.INCLUDE_RETURN_VALUE, 1);
  }

  @NotNull
  public static FeatureSetRequest setNotifications() {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_NOTIFICATIONS, 1);
  }

  @NotNull
  public static FeatureSetRequest setDefaultMaxDepth() {
    // The default depth is 3 levels.
    return setMaxDepth(3);
  }

  @NotNull
  public static FeatureSetRequest setShowHidden(boolean value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_SHOW_HIDDEN, value);
  }

  @NotNull
  public static FeatureSetRequest setMultipleSessions(boolean value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MULTIPLE_SESSIONS, value);
  }

  @NotNull
  public static FeatureSetRequest setMaxChildren(int value) {
    return new FeatureSetRequest(FeatureSetRequest.FEATURE_MAX_CHILDREN, value);
  }

  @Override
  public String toString() {
    final StringBuilder out = new StringBuilder();
    out.append(myName);
    out.append(" -").append(ID_PARAMETER).append(" ").append(getRequestId());
    for (Pair<String, String> parameter : myParameters) {
      out.append(" -").append(parameter.getFirst()).append(" ").append(parameter.getSecond());
    }
    if (myData != null) {
      out.append(MessageFormat.format(DATA_FORMAT, myData));
    }
    return out.toString();
  }
}
