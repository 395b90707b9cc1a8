/*
 * Turns DBGp XML `property` elements into a tree of debugger variable descriptions, and renders
 * that tree as text shaped like PHP's var_dump. The XML constructor reads the attributes first.
 * When an attribute or the element text is empty, it looks for a nested namespaced child element
 * instead, and it builds nested `property` children recursively. Names, class names and raw values
 * are kept in `Value` wrappers and decoded from base64 only when read, into whatever charset the
 * caller names. A second constructor builds a synthetic object for an exception break, with `code`
 * and `message` children.
 */
package com.jetbrains.php.debug.xdebug.dbgp.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbgpProperty implements TypeInfo {
  /**
   * Caps how many loaded children are printed per object or array. The "more elements" note is
   * computed from `myChildCount`, not from the size of the loaded list.
   */
  private static final int NUMBER_OF_CHILDREN_TO_PRINT = 100;

  private static final String STRING_TYPE = "string";
  private static final String OBJECT_TYPE = "object";
  private static final String ARRAY_TYPE = "array";
  private static final String BOOL_TYPE = "bool";
  private static final String INT_TYPE = "int";
  private static final String FLOAT_TYPE = "float";
  private static final String DOUBLE_TYPE = "double";
  public static final String RESOURCE_TYPE = "resource";

  public static final String NULL_TYPE = "null";
  public static final String UNINITIALIZED_TYPE = "uninitialized";

  private static final Logger LOG = Logger.getInstance(DbgpProperty.class);
  private static final String ATTR_ENCODING = "encoding";
  /**
   * Boolean values are compared against "1". Any other text prints as false.
   */
  private static final String TRUE_BOOLEAN = "1";
  private static final String LINE_INDENT = "  ";

  private final Value myShortName;
  private final Value myFullName;
  private final String myType;
  private final Value myClassName;
  private final boolean myIsConstant;
  private final boolean myHasChildren;
  private final String myDefaultEncoding;
  private final Value myRawValue;
  private final int myValueSize;
  private final int myChildCount;
  private final String myAddress;
  private final List<DbgpProperty> myLoadedChildren;
  private final boolean myIsStaticField;
  private final boolean myIsReturnValue;
  private final String myFacet;

  public DbgpProperty(@NotNull Element element) throws IOException {
    myLoadedChildren = new ArrayList<>();
    myShortName = getExtendedProperty(element, "name");
    myFullName = getExtendedProperty(element, "fullname");
    myType = element.getAttributeValue("type");
    myClassName = getExtendedProperty(element, "classname");
    myIsConstant = DbgpUtil.toBoolean(element.getAttributeValue("constant"));
    myFacet = element.getAttributeValue("facet");
    // The facet is a space-separated word list. For example, "public static" sets only the static
    // flag, and "return_value" sets only the return-value flag.
    myIsReturnValue = myFacet != null && StringUtil.split(myFacet, " ").contains("return_value");
    myIsStaticField = myFacet != null && StringUtil.split(myFacet, " ").contains(
      "static");
    myHasChildren = DbgpUtil.toBoolean(element.getAttributeValue("children"));
    myDefaultEncoding = element.getAttributeValue(ATTR_ENCODING);
    // A missing or non-numeric `numchildren` or `size` attribute becomes 0, and so does the child
    // count.
    myChildCount = StringUtilRt.parseInt(element.getAttributeValue("numchildren"), 0);
    myAddress = element.getAttributeValue("address");
    myValueSize = StringUtilRt.parseInt(element.getAttributeValue("size"), 0);

    String rawValue = element.getText();
    String encoding = myDefaultEncoding;

    // The value normally comes from the element's text. When that text is empty, a nested `value`
    // element supplies both the text and its own encoding attribute.
    if (StringUtil.isEmpty(rawValue)) {
      Element valueElement = element.getChild("value", DbgpUtil.DBGP_NAMESPACE);
      if (valueElement != null) {
        rawValue = valueElement.getValue();
        encoding = valueElement.getAttributeValue(ATTR_ENCODING);
      }
    }

    // A nested `value` element without an encoding attribute inherits the property-level encoding.
    myRawValue = new Value(rawValue, encoding == null ? myDefaultEncoding : encoding);

    for (Object o : element.getChildren("property", DbgpUtil.DBGP_NAMESPACE)) {
      // Children are parsed recursively. The CLASSNAME name check decodes the name as UTF-8,
      // whatever charset the caller later uses.
      DbgpProperty child = new DbgpProperty((Element)o);
      // skip the synthetic CLASSNAME entry
      if (!"CLASSNAME".equals(child.getShortName("UTF-8"))) {
        myLoadedChildren.add(child);
      }
    }
  }

  @NotNull
  private String getPresentationAsInVarDump(@NotNull String encoding, @NotNull String prefix) {
    StringBuilder builder = new StringBuilder(prefix);

    if (isFloat() || isInt()) {
      builder.append(myType).append("(").append(getLoadedValue(encoding).first).append(")");
    }
    else if (isBoolean()) {
      // For example, a raw value of "1" renders as bool(true), and "0" renders as bool(false).
      builder.append(myType).append("(").append(getLoadedValue(encoding).first.equals(TRUE_BOOLEAN)).append(")");
    }
    else if (isNull()) {
      // A null renders as the bare word NULL.
      builder.append(myType.toUpperCase(Locale.ROOT));
    }
    else if (isString()) {
      // The printed length is the `size` attribute, not the length of the decoded text. For
      // example, size 5 with text hello gives string(5) hello.
      builder.append(myType).append("(").append(myValueSize).append(") ").append(getLoadedValue(encoding).first);
    }
    else if (isObject() || isArray()) {
      List<DbgpProperty> debugProps = getLoadedChildren().stream().limit(NUMBER_OF_CHILDREN_TO_PRINT).toList();
      if (isObject()) {
        // The count in the header is `numchildren`, which may exceed the number of children
        // actually loaded.
        builder.append("class ").append(myClassName.getValue(encoding)).append(" (").append(myChildCount).append(") {\n");
        for (DbgpProperty debugProp : debugProps) {
          builder.append(prefix).append(LINE_INDENT).append(debugProp.getFacet()).append(" $").append(debugProp.getShortName(encoding))
            .append(" =>\n");
          // Each child gets the fixed two-space indent as its prefix, not this level's prefix plus
          // the indent.
          builder.append(debugProp.getPresentationAsInVarDump(encoding, LINE_INDENT)).append("\n");
        }
      }
      else {
        builder.append(myType).append("(").append(myChildCount).append(") {\n");
        for (int i = 0; i < debugProps.size(); i++) {
          DbgpProperty debugProp = debugProps.get(i);
          builder.append(prefix).append(LINE_INDENT).append("[").append(debugProp.getShortName(encoding)).append("]=>\n");
          builder.append(debugProp.getPresentationAsInVarDump(encoding, LINE_INDENT)).append("\n");
        }
      }
      // For example, numchildren 250 produces "(150 more elements)...". A count of 100 or less
      // adds nothing.
      int unshownElementsCount = myChildCount - NUMBER_OF_CHILDREN_TO_PRINT;
      if (unshownElementsCount > 0) {
        builder.append("\n")
          .append(prefix)
          .append(LINE_INDENT)
          .append("(")
          .append(unshownElementsCount)
          .append(" more elements)...\n");
      }
      // Types matched by none of the branches, such as resource or uninitialized, produce only the
      // prefix.
      builder.append(prefix).append("}");
    }

    return builder.toString();
  }

  public @NotNull String getPresentationAsInVarDump(@NotNull String encoding) {
    return getPresentationAsInVarDump(encoding, "");
  }

  public boolean isReturnValue() {
    return myIsReturnValue;
  }

  /**
   * Prefers the attribute. When the attribute is empty, it uses a nested element of the same name
   * with that element's encoding. Otherwise it wraps the attribute, so an absent attribute becomes
   * an empty unencoded `Value` rather than null.
   */
  private static @Nullable Value getExtendedProperty(@NotNull Element element, @NotNull String name) {
    String value = element.getAttributeValue(name);
    if (StringUtil.isEmpty(value)) {
      Element valueElement = element.getChild(name, DbgpUtil.DBGP_NAMESPACE);
      if (valueElement != null) {
        String encoding = valueElement.getAttributeValue(ATTR_ENCODING);
        return new Value(valueElement.getValue(), encoding);
      }
    }
    return new Value(value);
  }

  /**
   * Builds an object named Exception whose class name is the exception name. It has a `code` child
   * of int type when a code is present, and a `message` child of string type.
   */
  public DbgpProperty(@NotNull DbgpExceptionBreak exception) {
    myLoadedChildren = new ArrayList<>();
    myShortName = new Value("Exception");
    myFullName = myShortName;
    myType = OBJECT_TYPE;
    myClassName = new Value(exception.getExceptionName());
    myIsConstant = false;
    myIsStaticField = false;
    myIsReturnValue = false;
    myHasChildren = true;
    myDefaultEncoding = null;
    myRawValue = new Value("");
    myValueSize = 0;
    myAddress = null;
    myFacet = null;

    boolean hasCode = StringUtil.isNotEmpty(exception.getCode());
    // This count matches the number of children added below, so no "more elements" note appears
    // when it is rendered.
    myChildCount = hasCode ? 2 : 1;
    if (hasCode) {
      myLoadedChildren.add(new DbgpProperty("code", exception.getCode(),
                                            INT_TYPE, null));
    }
    myLoadedChildren.add(new DbgpProperty("message", exception.getMessage(),
                                          STRING_TYPE, null));
  }

  /**
   * Only className may be null
   */
  protected DbgpProperty(@NotNull String name,
                         @NotNull String value,
                         @NotNull String type,
                         @Nullable String className) {
    myLoadedChildren = new ArrayList<>();
    myShortName = new Value(name);
    myFullName = myShortName;
    myType = type;
    myClassName = className != null ? new Value(className) : null;
    myIsConstant = false;
    myIsStaticField = false;
    myIsReturnValue = false;
    myHasChildren = false;
    // The default encoding here is an empty string, whereas the exception constructor leaves it
    // null.
    myDefaultEncoding = "";
    myRawValue = new Value(value);
    // The size counts Java chars, so it is set for string types only and is 0 for every other
    // type.
    myValueSize = STRING_TYPE.equals(type) ? value.length() : 0;
    myChildCount = 0;
    myAddress = null;
    myFacet = null;
  }

  public String getShortName(@NotNull String targetEncoding) {
    return myShortName.getValue(targetEncoding);
  }

  @NotNull
  public String getFullName(@NotNull String targetEncoding, boolean stringOnly) {
    String fullName = myFullName.getValue(targetEncoding);

    if (stringOnly) {
      int left = fullName.indexOf('*');
      int right = fullName.lastIndexOf('*');

      // The cut needs two distinct asterisks. A single '*' leaves the name unchanged.
      if (left >= 0 && (right > left)) {
        return fullName.substring(0, left) + fullName.substring(right + 1);
      }
    }

    return fullName;
  }

  public String getClassName(@NotNull String targetEncoding) {
    return myClassName.getValue(targetEncoding);
  }

  public boolean isInitialized() {
    return !UNINITIALIZED_TYPE.equals(myType);
  }

  @Override
  public boolean isNull() {
    return NULL_TYPE.equals(myType);
  }

  @Override
  public boolean isString() {
    return STRING_TYPE.equals(myType);
  }

  public boolean isArray() {
    return ARRAY_TYPE.equals(myType);
  }

  public boolean isObject() {
    return OBJECT_TYPE.equals(myType);
  }

  public boolean isConstant() {
    return myIsConstant;
  }

  public boolean isStaticField() {
    return myIsStaticField;
  }

  @Override
  public boolean isBoolean() {
    return BOOL_TYPE.equals(myType);
  }

  @Override
  public boolean isNumber() {
    return INT_TYPE.equals(myType) || FLOAT_TYPE.equals(myType) || DOUBLE_TYPE.equals(myType);
  }

  public boolean isInt() {
    return INT_TYPE.equals(myType);
  }

  @Override
  public boolean isFloat() {
    return FLOAT_TYPE.equals(myType) || DOUBLE_TYPE.equals(myType);
  }

  public boolean isResource() {
    return RESOURCE_TYPE.equals(myType);
  }

  public boolean hasChildren() {
    return myHasChildren;
  }

  /**
   * Returns the property-level encoding attribute. A nested value element's encoding is not
   * reflected here.
   */
  public String getEncoding() {
    return myDefaultEncoding;
  }

  public String getFacet() {
    return myFacet;
  }

  @NotNull
  public Pair<String, Integer> getLoadedValue(@NotNull String encoding) {
    String rawValue = myRawValue.myValue;
    if ("base64".equals(myRawValue.myEncoding)) {
      try {
        // `Base64.getDecoder` throws IllegalArgumentException on malformed input, and only the
        // charset exception is caught.
        byte[] bytes = Base64.getDecoder().decode(rawValue);
        return Pair.create(new String(bytes, encoding), bytes.length);
      }
      catch (UnsupportedEncodingException e) {
        LOG.error(e);
        // An unknown charset name is logged and yields an empty pair rather than a partial value.
        return Pair.empty();
      }
    }
    else {
      return Pair.create(rawValue, rawValue.length());
    }
  }

  public int getValueSize() {
    return myValueSize;
  }

  public int getChildCount() {
    return myChildCount;
  }

  public List<DbgpProperty> getLoadedChildren() {
    return myLoadedChildren;
  }

  public String getType() {
    return myType;
  }

  public String getAddress() {
    return myAddress;
  }

  /**
   * Holds text exactly as received, plus the encoding label that came with it. A null text is
   * stored as an empty string.
   */
  private static class Value {
    private final @NotNull String myValue;
    private final @Nullable String myEncoding;

    Value(@Nullable String value) {
      myValue = StringUtil.notNullize(value);
      myEncoding = null;
    }

    Value(@Nullable String value, @Nullable String encoding) {
      myValue = StringUtil.notNullize(value);
      myEncoding = encoding;
    }

    public @NotNull String getValue(@NotNull String targetEncoding) {
      // Only the label "base64" triggers decoding. Any other label, or none, returns the stored
      // text unchanged.
      if (myEncoding == null || !"base64".equals(myEncoding)) {
        return myValue;
      }
      else {
        try {
          byte[] bytes = Base64.getDecoder().decode(myValue);
          // The decoded bytes are read in the caller's charset. An unsupported charset name is
          // logged and yields an empty string.
          return new String(bytes, targetEncoding);
        }
        catch (UnsupportedEncodingException e) {
          LOG.error(e);
          return "";
        }
      }
    }
  }
}
