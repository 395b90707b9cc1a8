/*
 * Reads DBGP packets from an input stream, parses each into an XML element and maps that element
 * to a typed DbgpInputMessage. readMessage expects a decimal length, a null byte, the payload and
 * a trailing null byte, and fails on anything else. readMessageFromProxyServer reads the same
 * framing, but when the text before the first null byte (or end of stream) is not a number it
 * parses that text as the XML packet itself. Both paths then go through parseDocument, which drops
 * characters not allowed in XML before loading, and parsePacket, which picks the message class
 * from the root tag, the command attribute or the notify name. Constants for protocol tag and
 * attribute names and small helpers for Xdebug-namespaced lookups, Base64 encoding and "1"/"0"
 * flags complete the class, which keeps no state besides its logger.
 */
package com.jetbrains.php.debug.xdebug.dbgp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextNamesResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpInputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.EvalResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.InitNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpResolvedBreakpointNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpUnknownNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PropertyValueResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyInitResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ProxyStopResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ValidationResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.XdebugVariableNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.cloud.CloudConnectionResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Verifier;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class DbgpUtil {
  public static final String DBGP_PREFIX = "dbgp://";

  /**
   * Wire form of protocol booleans; toBoolean treats only this exact string as true.
   */
  public static final String TRUE = "1";
  public static final String FALSE = "0";
  public static final String BASE64 = "base64";

  public static final int DEFAULT_MAX_DEPTH = 3;
  public static final int DEFAULT_MAX_CHILDREN = 100;

  /**
   * Namespace of standard DBGP elements; parsePacket looks for the error child only in this
   * namespace.
   */
  public static final Namespace DBGP_NAMESPACE = Namespace.getNamespace("urn:debugger_protocol_v1");
  public static final String XDEBUG_NAMESPACE_PREFIX = "xdebug";
  /**
   * Fixed Xdebug namespace tried first by getXdebugAttribute and getXdebugTag before falling back
   * to whatever URI the packet binds to the prefix.
   */
  public static final Namespace XDEBUG_NAMESPACE = Namespace.getNamespace(XDEBUG_NAMESPACE_PREFIX, "http://xdebug.org/dbgp/xdebug");


  public static final String ELEMENT_INIT = "init";
  public static final String ELEMENT_CLOUD_INIT = "cloudinit";
  public static final String ELEMENT_CLOUD_STOP = "cloudstop";
  public static final String ELEMENT_NOTIFY = "notify";
  public static final String ELEMENT_PROPERTY = "property";
  public static final String ELEMENT_CONTEXT = "context";
  public static final String ELEMENT_ERROR = "error";
  public static final String ELEMENT_MESSAGE = "message";
  public static final String ELEMENT_BREAKPOINT = "breakpoint";
  public static final String ELEMENT_RESPONSE = "response";
  public static final String ELEMENT_STREAM = "stream";
  public static final String ELEMENT_LOCATION = "location";

  /**
   * Attribute that carries the command name; parsePacket fails when a response root lacks it.
   */
  public static final String ATTR_RESPONSE_ID = "transaction_id";
  public static final String ATTR_RESPONSE_COMMAND = "command";
  public static final String ATTR_FILENAME = "filename";
  public static final String ATTR_FUNCTION = "function";
  public static final String ATTR_EXCEPTION = "exception";
  public static final String ATTR_EXCEPTION_CODE = "code";
  public static final String ATTR_STACK = "stack";
  public static final String ATTR_LEVEL = "level";
  public static final String ATTR_LINENO = "lineno";

  public static final String ATTR_WHERE = "where";
  public static final String ATTR_STATUS = "status";
  public static final String ATTR_REASON = "reason";
  public static final String ATTR_SUCCESS = "success";
  public static final String ATTR_SUPPORTED = "supported";
  public static final String ATTR_STATE = "state";
  public static final String ATTR_ID = "id";
  public static final String ATTR_RESOLVED = "resolved";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_ENCODING = "encoding";
  public static final String ATTR_IDEKEY = "idekey";

  /**
   * Only the stdout stream type is mapped to a message; a stream packet of any other type reaches
   * the unknown-tag exception in parsePacket.
   */
  public static final String STREAM_TYPE_STDOUT = "stdout";
  public static final String STREAM_TYPE_STDERR = "stderr";

  private DbgpUtil() {
  }

  /**
   * Tries to get Xdebug specific attribute firstly from the Xdebug namespace and then from
   * the namespace the packet declares for the xdebug prefix
   */
  @Nullable
  public static String getXdebugAttribute(@NotNull String attributeName, @NotNull Element packet) {
    String value = packet.getAttributeValue(attributeName, XDEBUG_NAMESPACE);
    // An empty value counts as missing here, so an empty attribute in the fixed namespace still
    // triggers the lookup under the packet's own prefix binding.
    if (StringUtil.isNotEmpty(value)) {
      return value;
    }
    // Covers packets that bind the xdebug prefix to a URI other than XDEBUG_NAMESPACE's.
    Namespace namespace = packet.getNamespace(XDEBUG_NAMESPACE_PREFIX);
    return packet.getAttributeValue(attributeName, namespace);
  }

  /**
   * Tries to get Xdebug specific tag firstly from the Xdebug namespace and then from
   * the namespace the packet declares for the xdebug prefix
   */
  @Nullable
  public static Element getXdebugTag(@NotNull Element packet, @NotNull String tagName) {
    Element tag = packet.getChild(tagName, XDEBUG_NAMESPACE);
    // Unlike the attribute lookup, only a missing tag triggers the fallback; an empty tag is
    // returned as is.
    if (tag != null) {
      return tag;
    }
    Namespace namespace = packet.getNamespace(XDEBUG_NAMESPACE_PREFIX);
    return packet.getChild(tagName, namespace);
  }

  @NotNull
  private static Element readDocumentFromProxyServer(@NotNull InputStream is) throws IOException {
    ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    // Reads the length prefix byte by byte up to the null separator; end of stream also ends it
    // here instead of raising, so a bare packet without framing can still be read.
    for (int i; (i = is.read()) != 0 && i != -1; ) {
      packetSizeBuffer.write(i);
    }
    String text = packetSizeBuffer.toString(StandardCharsets.UTF_8);

    int size;
    try {
      // A numeric prefix means normal framing, e.g. "12" is followed by twelve payload bytes and a
      // null.
      size = Integer.parseInt(text);
    }
    catch (NumberFormatException e) {
      // No size prefix: the text read is parsed as the packet itself
      return parseDocument(text);
    }
    // Only reached with a parsed length, so the payload is still unread in the stream.
    return getDocument(is, size);
  }

  @NotNull
  private static Element readDocument(@NotNull InputStream is) throws IOException {
    ByteArrayOutputStream packetSizeBuffer = new ByteArrayOutputStream();
    // Unlike the proxy reader, end of stream before the null separator is an error here.
    for (int i; (i = is.read()) != 0; ) {
      if (i == -1) {
        throw new IOException("input stream is finished");
      }
      packetSizeBuffer.write(i);
    }

    int size;
    try {
      size = Integer.parseInt(packetSizeBuffer.toString(StandardCharsets.UTF_8));
    }
    catch (NumberFormatException e) {
      // The raw prefix bytes are logged Base64-encoded so unreadable or control bytes survive in
      // the log.
      LOG.warn("Invalid packet: cannot parse size, got " + dump(packetSizeBuffer));
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }

    return getDocument(is, size);
  }

  @NotNull
  private static Element getDocument(@NotNull InputStream is, int size) throws IOException {
    // A negative length such as "-5" parses as an int but cannot describe a payload.
    if (size < 0) {
      LOG.warn("Invalid packet size: " + size);
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
    ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
    int count = 0;
    // The post-increment runs the loop size + 1 times, reading the payload plus its terminating
    // null; inside the body count is 1 to size + 1. For size 3 and bytes "abc\0", a, b and c are
    // kept at counts 1 to 3 and the null at count 4 is dropped, giving "abc".
    while (count++ <= size) {
      int i = is.read();
      if (i == -1) {
        throw new EOFException();
      }
      else if (i == 0) {
        // A null byte inside the payload is rejected, e.g. size 3 with "a\0..." fails at count 2;
        // null bytes at count size or later are skipped without error.
        if (count < size) {
          LOG.warn("Invalid packet size: " + count + " while expected " + size);
          LOG.warn("Last packet: " + dump(packetBuffer));
          throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
        }
      }
      else {
        packetBuffer.write(i);
      }
    }
    // Payload bytes are decoded as UTF-8 before the XML parse.
    return parseDocument(packetBuffer.toString(StandardCharsets.UTF_8));
  }

  @NotNull
  public static Element parseDocument(@NotNull String is) throws IOException {
    // Works on a copy so the original text can still be logged unchanged.
    StringBuilder packet = new StringBuilder(is);

    boolean dump = false;

    int i = 0;
    while (i < packet.length()) {
      char c = packet.charAt(i);
      if (Verifier.isXMLCharacter(c)) {
        i++;
      }
      else {
        LOG.warn("Illegal symbol in packet: 0x" + Integer.toHexString(c));
        dump = true;
        // Continue without incrementing i
        packet.deleteCharAt(i);
      }
    }

    // The unmodified text is logged once when anything was stripped, so the parse failure below
    // does not log it again.
    if (dump) {
      LOG.warn(is);
    }

    Element element;
    try {
      element = JDOMUtil.load(packet);
    }
    catch (JDOMException e) {
      // Without stripping, the text has not been logged yet, so it is logged with the parse error.
      if (!dump) {
        LOG.warn("Could not parse packet", e);
        LOG.warn(is);
      }
      else {
        LOG.warn("Could not parse the last packet", e);
      }
      // Parse failures are reported to callers as IOException with the localized invalid-packet
      // message.
      throw new IOException(PhpBundle.message("dbgp.invalid.packet"));
    }
    return element;
  }

  @TestOnly
  @NotNull
  public static DbgpInputMessage parsePacket(@NotNull String packet) throws IOException, JDOMException {
    // Loads the text directly with JDOMUtil, so no illegal characters are stripped and a
    // JDOMException reaches the caller.
    return parsePacket(JDOMUtil.load(packet));
  }

  @NotNull
  private static DbgpInputMessage parsePacket(@NotNull Element packet) throws IOException {
    // Root tag names are compared case-sensitively except proxyinit and proxystop.
    String rootTagName = packet.getName();
    if (ELEMENT_RESPONSE.equals(rootTagName)) {
      @NonNls String commandName = packet.getAttributeValue(ATTR_RESPONSE_COMMAND);
      if (commandName == null) {
        throw new IOException("Deserialization exception: Cannot find attribute command name in response");
      }
      // An error child takes precedence over the command, so any failed command becomes an
      // ErrorResponse.
      Element errorTag = packet.getChild(ELEMENT_ERROR, DBGP_NAMESPACE);
      if (errorTag != null) {
        return new ErrorResponse().deserialize(packet);
      }
      else if (DbgpRequest.STATUS_RESPONSE_SET.contains(StringUtil.toLowerCase(commandName))) {
        return new StatusResponse().deserialize(packet);
      }
      else if ("breakpoint_set".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointSetResponse().deserialize(packet);
      }
      else if ("breakpoint_get".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointGetResponse().deserialize(packet);
      }
      else if ("breakpoint_remove".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new BreakpointRemoveResponse().deserialize(packet);
      }
      else if ("eval".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new EvalResponse().deserialize(packet);
      }
      else if ("property_get".equalsIgnoreCase(StringUtil.toLowerCase(commandName))) {
        return new PropertyGetResponse().deserialize(packet);
      }
      else if ("property_value".equalsIgnoreCase(commandName)) {
        return new PropertyValueResponse().deserialize(packet);
      }
      else if ("stack_get".equalsIgnoreCase(commandName)) {
        return new StackGetResponse().deserialize(packet);
      }
      else if ("context_names".equalsIgnoreCase(commandName)) {
        return new ContextNamesResponse().deserialize(packet);
      }
      else if ("context_get".equalsIgnoreCase(commandName)) {
        return new ContextGetResponse().deserialize(packet);
      }
      else if (DbgpRequest.SET_RESPONSE_SET.contains(StringUtil.toLowerCase(commandName))) {
        return new SetResponse().deserialize(packet);
      }
      else if ("phpstorm_validation".equalsIgnoreCase(commandName)) {
        return new ValidationResponse().deserialize(packet);
      }
    }
    else if (ELEMENT_STREAM.equals(rootTagName)) {
      // Stream packets of any type other than stdout fall through to the exception at the end.
      String streamType = packet.getAttributeValue(ATTR_TYPE);
      if (STREAM_TYPE_STDOUT.equals(streamType)) {
        return new StdoutNotification().deserialize(packet);
      }
    }
    else if (ELEMENT_INIT.equals(rootTagName)) {
      return new InitNotification().deserialize(packet);
    }
    else if (ELEMENT_CLOUD_INIT.equals(rootTagName)) {
      return new CloudConnectionResponse().deserialize(packet);
    }
    else if (ELEMENT_CLOUD_STOP.equals(rootTagName)) {
      return new CloudConnectionResponse().deserialize(packet);
    }
    else if (ELEMENT_NOTIFY.equals(rootTagName)) {
      String name = packet.getAttributeValue(ATTR_NAME);
      // Matched case-sensitively; a notify root always yields a message, with
      // PhpUnknownNotification for any other or missing name.
      if (StringUtil.equals(name, "error")) {
        return new PhpErrorNotification().deserialize(packet);
      }
      else if (StringUtil.equals(name, "breakpoint_resolved")) {
        return new PhpResolvedBreakpointNotification().deserialize(packet);
      }
      else if (StringUtil.equals(name, "user")) {
        return new XdebugVariableNotification().deserialize(packet);
      }
      return new PhpUnknownNotification().deserialize(packet);
    }
    else if ("proxyinit".equalsIgnoreCase(rootTagName)) {
      return new ProxyInitResponse().deserialize(packet);
    }
    else if ("proxystop".equalsIgnoreCase(rootTagName)) {
      return new ProxyStopResponse().deserialize(packet);
    }
    // Also reached by a response whose command matches no branch and by a non-stdout stream, so
    // the message names the root tag even when the tag itself is known.
    throw new IOException("Unknown dbgp root tag:" + rootTagName);
  }

  @NotNull
  public static DbgpInputMessage readMessage(@NotNull InputStream is) throws IOException {
    // Strict framing: a non-numeric length prefix is an error instead of being parsed as XML.
    return parsePacket(readDocument(is));
  }

  @NotNull
  public static DbgpInputMessage readMessageFromProxyServer(@NotNull InputStream is) throws IOException {
    // Accepts both framed packets and a bare XML packet ended by a null byte or end of stream.
    return parsePacket(readDocumentFromProxyServer(is));
  }

  @NotNull
  private static String dump(@NotNull ByteArrayOutputStream buffer) {
    // Wraps the Base64 form in a marker so log entries show exactly which bytes were received.
    return "BASE64[" + Base64.getEncoder().encodeToString(buffer.toByteArray()) + "]";
  }

  /**
   * Static final, so it is set when the class initializes, before any static method can log.
   */
  private static final Logger LOG = Logger.getInstance(DbgpUtil.class);

  public static String encode(String expression, String encoding) throws UnsupportedEncodingException {
    // Bytes are taken in the named charset before Base64 encoding; an unknown charset name raises
    // UnsupportedEncodingException.
    return Base64.getEncoder().encodeToString((expression).getBytes(encoding));
  }

  public static boolean toBoolean(@Nullable String value) {
    // Only the exact string "1" is true; null, "0", "true" or any other text gives false.
    if (TRUE.equals(value)) {
      return true;
    }
    return false;
  }
}
