/*
 * Parses the debugger's serialized text form of a PHP value into a tree of
 * ZendDebuggerExpressionValue objects, which are tagged by the integer type codes below.
 * deserialize wraps the bytes in a VariableReader, and build dispatches on the type letter it
 * reads to one buildXxxType method. The array and object builders call build again for each
 * member, so nested values become child expressions, each holding its own value. The reader's
 * cursor and its single mark are shared by all of these calls, so they must consume the input
 * strictly in order.
 */
package com.jetbrains.php.debug.zend.debugger.valueModel;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.TypeInfo;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExpressionValue implements TypeInfo {

  public static final ZendDebuggerExpression[] EMPTY_EXPRESSION_ARRAY = new ZendDebuggerExpression[0];

  /**
   * Type codes kept in type and tested by the isXxx predicates; build maps the letters i, d, s, b,
   * a, O and r onto codes 1 to 7, and any other letter onto NULL_TYPE.
   */
  public static final int NULL_TYPE = 0;
  public static final int INT_TYPE = 1;
  public static final int STRING_TYPE = 2;
  public static final int BOOLEAN_TYPE = 3;
  public static final int DOUBLE_TYPE = 4;
  public static final int ARRAY_TYPE = 5;
  public static final int OBJECT_TYPE = 6;
  public static final int RESOURCE_TYPE = 7;

  /**
   * One shared instance that build returns for the letter N, for unknown letters and for an empty
   * stream; its type string and raw value are null.
   */
  public static final ZendDebuggerExpressionValue NULL_VALUE = new ZendDebuggerExpressionValue(0, null, null, "null");

  protected int type;
  protected ZendDebuggerExpression[] myChildren;
  /**
   * The number of members the debugger reported, which can be larger than myChildren.length when
   * the members were not sent.
   */
  protected int myChildrenCount;

  protected Object myValue;
  protected String myValueAsString;
  protected final String myTypeAsString;

  public ZendDebuggerExpressionValue(int type, String typeAsString, Object value, String valueAsString, ZendDebuggerExpression[] children, int childrenCount){
    this.type = type;
    myValue = value;
    myValueAsString = valueAsString;
    myChildren = children;
    myChildrenCount = childrenCount;
    myTypeAsString = typeAsString;
  }

  public ZendDebuggerExpressionValue(int type, String typeAsString, Object value, String valueAsString){
    this(type, typeAsString, value, valueAsString, EMPTY_EXPRESSION_ARRAY, 0);
  }

  public int getType() {
    return type;
  }

  public String getTypeAsString() {
    return myTypeAsString;
  }

  public Object getValue() {
    return myValue;
  }

  public String getValueAsString() {
    return myValueAsString;
  }

  public boolean isObject() {
    return type == OBJECT_TYPE;
  }

  public boolean isArray() {
    return type == ARRAY_TYPE;
  }

  public boolean isNull() {
    return type == NULL_TYPE;
  }

  public boolean isBoolean() {
    return type == BOOLEAN_TYPE;
  }

  /**
   * Null and booleans count as primitive, and so does any type code outside the list below.
   */
  public boolean isPrimitive() {
    switch (type) {
      case OBJECT_TYPE:
      case RESOURCE_TYPE:
      case ARRAY_TYPE:
        return false;
    }
    return true;
  }

  public boolean isString() {
    return type == STRING_TYPE;
  }

  public boolean isNumber() {
    return type == INT_TYPE || type == DOUBLE_TYPE;
  }

  public boolean isFloat() {
    return type == DOUBLE_TYPE;
  }

  /**
   * False when the serialized count was followed by ';' and no members came with it, e.g. "a:3;"
   * gives 3 reported members and an empty array.
   */
  public boolean isFullyLoaded() {
    return myChildrenCount == myChildren.length;
  }

  public ZendDebuggerExpression[] getChildren() {
    return myChildren;
  }

  public int getChildrenCount() {
    return myChildrenCount;
  }

  @NotNull
  public static Icon getIcon(@NotNull ZendDebuggerExpressionValue value) {
    int type = value.getType();
    // Custom icons for objects and arrays, everything else is shown as primitive
    final Icon result;
    switch (type) {
      case OBJECT_TYPE:
        result = AllIcons.Debugger.Value;
        break;
      case ARRAY_TYPE:
        result = AllIcons.Debugger.Db_array;
        break;
      default:
        result = AllIcons.Debugger.Db_primitive;
    }
    return result;
  }

  /**
   * The string is encoded as UTF-8 because string lengths in the format count bytes, not
   * characters.
   */
  public static ZendDebuggerExpressionValue deserialize(@NotNull Project project, ZendDebuggerExpression expression, String value) {
    return deserialize(project, expression, value.getBytes(StandardCharsets.UTF_8));
  }

  public static ZendDebuggerExpressionValue deserialize(@NotNull Project project,
                                                        @Nullable ZendDebuggerExpression expression,
                                                        byte[] value) {
    // A missing payload is treated as the text "N", which build turns into NULL_VALUE.
    if (value == null) {
      value = new byte[]{'N'};
    }
    return build(expression, new VariableReader(project, value));
  }

  /**
   * The expression is the parent used to name child expressions; when it is null, children get
   * plain "$name" variables.
   */
  public static ZendDebuggerExpressionValue build(@Nullable ZendDebuggerExpression expression, @NotNull final VariableReader reader) {
    ZendDebuggerExpressionValue value;
    final char type = reader.readType();
    switch (type) {
      case 'i':
        value = buildIntType(reader);
        break;
      case 'd':
        value = buildDoubleType(reader);
        break;
      case 's':
        value = buildStringType(reader);
        break;
      case 'b':
        value = buildBooleanType(reader);
        break;
      case 'a':
        value = buildArrayType(expression, reader);
        break;
      case 'O':
        value = buildObjectType(expression, reader);
        break;
      case 'r':
        value = buildResourceType(reader);
        break;
      // Covers 'N', and also ' ', which readType returns at the end of the stream.
      default:
        value = NULL_VALUE;
        break;
    }
    return value;
  }

  /**
   * The number stays text and is kept as both the raw value and the display value, e.g. "i:42;"
   * gives "42".
   */
  public static ZendDebuggerExpressionValue buildIntType(@NotNull final VariableReader reader) {
    String value = reader.readToken();
    return new ZendDebuggerExpressionValue(INT_TYPE, "integer", value, value);
  }

  public static ZendDebuggerExpressionValue buildDoubleType(@NotNull final VariableReader reader) {
    String value = reader.readToken();
    return new ZendDebuggerExpressionValue(DOUBLE_TYPE, "double", value, value);
  }


  public static ZendDebuggerExpressionValue buildStringType(@NotNull final VariableReader reader) {
    String value = reader.readString();
    return new ZendDebuggerExpressionValue(STRING_TYPE, "string", value, value);
  }

  public static ZendDebuggerExpressionValue buildBooleanType(@NotNull final VariableReader reader) {
    String value = reader.readToken();
    // Only the token "0" displays as false; any other token, such as "1", displays as true.
    String valueAsString = value.equals("0") ? "false" : "true";

    return new ZendDebuggerExpressionValue(BOOLEAN_TYPE, "bool", value, valueAsString);
  }

  /**
   * Expected layout: resource number, resource type number, then a type-name token; the numeric
   * type is read only to move past it.
   */
  public static ZendDebuggerExpressionValue buildResourceType(@NotNull final VariableReader reader) {
    int resourceNumber = reader.readInt();// read resource number
    reader.readInt(); // read resource type
    String value = reader.readToken();
    String valueAsString = "resource"+" id='"+resourceNumber+"' type='"+value+"'";
    return new ZendDebuggerExpressionValue(RESOURCE_TYPE, "resource", value, valueAsString);
  }

  /**
   * Reads the count, then for each entry a key (an integer, or a length-prefixed string) followed
   * by its serialized value.
   */
  public static ZendDebuggerExpressionValue buildArrayType(@Nullable ZendDebuggerExpression expression, @NotNull final VariableReader reader) {
    int l = reader.readInt();
    int i = l;
    // isLastEnd must come right after readInt, because it rewinds to the mark that readInt set
    // just past the last digit.
    if (reader.isLastEnd()) {
      i = 0;
    }
    ZendDebuggerExpression[] variableNodes = new ZendDebuggerExpression[i];
    for (int j = 0; j < i; j++) {
      char type = reader.readType();
      // Integer keys keep their digits unquoted in the path, e.g. "[0]", while string keys are
      // single-quoted, e.g. "['a']".
      boolean integer = type == 'i';
      String name = integer ? Integer.toString(reader.readInt()) : reader.readString();
      if (expression == null) {
        variableNodes[j] = createDefaultVariable(name);
      } else {
        String endRepresentation = '[' + (integer ? name : StringUtil.SINGLE_QUOTER.apply(name)) + ']';
        variableNodes[j] = expression.createChildExpression(name, name, endRepresentation);
      }
      // The child node is passed as the parent of the recursive build, so nested members extend
      // this child's path.
      variableNodes[j].setValue(build(variableNodes[j], reader));
    }
    // The presentation uses the reported count l rather than the number of children actually read.
    String valueAsString = PhpBundle.message("debug.composite.value.presentation", l);
    return new ZendDebuggerExpressionValue(ARRAY_TYPE, "array", "", valueAsString, variableNodes, l);
  }

  public static ZendDebuggerExpressionValue buildObjectType(@Nullable ZendDebuggerExpression expression, @NotNull final VariableReader reader) {
    // The class name serves as both the type string and the raw value of the result.
    String objectName = reader.readString();
    int l = reader.readInt();

    int i = l;
    if (reader.isLastEnd()) {
      i = 0;
    }
    ZendDebuggerExpression[] expressionNodes = new ZendDebuggerExpression[i];

    for (int j = 0; j < i; j++) {
      String name;
      char type = reader.readType();
      if (type == 'i') {
        name = Integer.toString(reader.readInt());
      } else {
        name = reader.readString();
      }
      if (expression == null) {
        expressionNodes[j] = createDefaultVariable(name);
      } else {
        // Keeps only the text after the last ':', e.g. "a:b" becomes "b"; a name without ':' is
        // kept whole.
        String fieldName = name.substring(name.lastIndexOf(':') + 1);
        expressionNodes[j] = expression.createChildExpression(name, fieldName, ("->" + fieldName));
      }
      expressionNodes[j].setValue(build(expressionNodes[j], reader));
    }
    String valueAsString = PhpBundle.message("debug.composite.value.presentation", l);
    return new ZendDebuggerExpressionValue(OBJECT_TYPE, objectName, objectName, valueAsString, expressionNodes, l);
  }

  /**
   * Used when there is no parent expression, so each member looks like a top-level variable named
   * "$" plus its key.
   */
  public static ZendDebuggerExpression createDefaultVariable(String name) {
    return new ZendDebuggerExpressionImpl("$" + name, name);
  }

  /**
   * Cursor over the serialized bytes; readInt sets the stream mark and isLastEnd resets to it, so
   * those two calls must be made in that order.
   */
  public final static class VariableReader extends ByteArrayInputStream {
    private final Project myProject;

    private VariableReader(@NotNull Project project, byte[] result) {
      super(result);
      myProject = project;
    }

    /**
     * Skips ';', ':', '{' and '}', so the type letter can follow any mix of separators.
     */
    private char readType(){
      for (;;) {
        int temp = super.read();

        // End of stream yields ' ', which build treats as null.
        if (temp == -1) return ' ';
        char curr = (char) temp;

        if (curr != ';' && curr != ':' && curr != '{' && curr != '}')
          return curr;
      }
    }

    /**
     * Skips leading ';' and ':', then collects characters up to the next one of them; that
     * separator is consumed but not returned.
     */
    private String readToken(){
      StringBuilder buffer = new StringBuilder(6);
      char curr;
      do{
        curr = (char) super.read();
      } while(curr == ';' || curr == ':');
      while(curr != ';' && curr != ':') {
        buffer.append(curr);
        curr = (char) super.read();
      }
      return buffer.toString();
    }

    /**
     * Expected layout: a byte length, then a quoted body of exactly that many bytes, e.g. 3 then
     * "abc" between quotes.
     */
    private String readString(){
      int length = readInt();
      assert length > -1 : "Length: " + length + ", pos:" + pos + " in " + new String(buf, StandardCharsets.UTF_8);

      while(((char) super.read()) != '"')
        ;

      // The bytes are read before decoding, so multibyte characters count by their encoded length.
      final byte[] bytes = new byte[length];

      if (read(bytes, 0, length) != length) {
          throw new RuntimeException("Unexpected end of stream");
      }

      if (super.read() != '\"') {
          throw new RuntimeException("Expected '\"' is not found");
      }

      return getText(bytes);
    }

    /**
     * Skips characters up to the first digit, so leading separators are allowed; a '-' anywhere in
     * that skipped run makes the result negative.
     */
    public int readInt(){
      int result = 0;
      boolean isMinus = false;

      char curr;
      while(true){
        curr = (char) super.read();
        if(curr == '-') isMinus = true;
        if(Character.isDigit(curr)) break;
      }

      do {
        result *= 10;
        result += Character.getNumericValue(curr);
        // Marks the position of the next byte, so after the loop the mark sits on the first
        // non-digit, which the loop has already consumed.
        mark(1);
        curr=(char) super.read();
      } while(Character.isDigit(curr));
      if(isMinus) result = -result;
      return result;
    }

    /**
     * Rereads the byte after the last number; ';' there means the count was not followed by a
     * member list.
     */
    private boolean isLastEnd(){
      reset();
      char curr = (char) super.read();
      return curr == ';';
    }

    /**
     * Strings are decoded with the project's debug output encoding, and with UTF-8 when that
     * encoding is not supported.
     */
    private String getText(byte[] buf) {
      try {
        return new String(buf, PhpDebugUtil.getDebugOutputEncoding(myProject));
      }
      catch (UnsupportedEncodingException e) {
        return new String(buf, StandardCharsets.UTF_8);
      }
    }
  }

}
