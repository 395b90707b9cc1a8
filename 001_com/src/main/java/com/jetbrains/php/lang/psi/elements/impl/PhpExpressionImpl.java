/*
 * Supplies the types of plain PHP expression nodes. Number literals become float, int, or an int
 * range with the same lower and upper bound. Closures become a \Closure type parametrized with one
 * serialized entry per parameter plus a final entry for the return type. Every other node defers
 * to the superclass. Parameter entries are encoded as '#', separator, name, separator, then types
 * joined by the separator, and getTypeFromSerializedClosureParameter reverses that encoding.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpArrayFunctionsProcessorParameterTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpressionImpl extends PhpTypedElementImpl implements PhpExpression, PhpElementTypes {
  // separates the parts of serialized closure parameter types
  public static final String CALLABLE_PARAMS_TYPES_SEPARATOR = String.valueOf((char) 6419);

  public PhpExpressionImpl(ASTNode node) {
    super(node);
  }

  protected PhpExpressionImpl(final PhpTypedStub stub, @NotNull final IElementType nodeType) {
    super(stub, nodeType);
  }

  @Nullable
  @Override
  public PhpPsiElement getValue() {
    PhpPsiElement firstPsiChild = getFirstPsiChild();
    if (firstPsiChild == null) return null;
    IElementType eType = firstPsiChild.getNode().getElementType();
    // Array element and array value children are not the expression's own value, so null is
    // returned for them.
    return eType == HASH_ARRAY_ELEMENT || eType == ARRAY_VALUE ? null : firstPsiChild;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpExpression(this);
  }

  @NotNull
  @Override
  public PhpType getType() {
    if (getNode().getElementType() == NUMBER) {
      // The float check runs first, so float literals never reach the int range handling.
      if (getNumberType().equals("\\float")) {
        return PhpType.FLOAT;
      }

      final String text = PhpPsiUtil.getLiteralText(this);
      // If the literal text is accepted as an int range bound, for example "5", the result is \int
      // parametrized with 5 as both bound arguments.
      if (PhpDocTagParser.isIntRangeBound(text)) {
        return PhpType.createParametrized("\\int", text, text);
      }
      return PhpType.INT;
    }

    if (getNode().getElementType() == CLOSURE) {
      Function function = ObjectUtils.tryCast(getFirstPsiChild(), Function.class);
      if (function != null) {
        // Parameters are serialized in declaration order and the return type is appended last, so
        // a closure with two parameters yields three entries.
        List<String> types = StreamEx.of(function.getParameters())
          .map(p -> serializeAdvancedClosureParameter(p.getName(), serializeCallableTypes(p.getDeclaredType())))
          .append(serializeCallableTypes(getFunctionType(function))).collect(Collectors.toList());

        if (!types.isEmpty()) {
          return PhpType.from(PhpType.createParametrizedType("\\Closure", types));
        }
      }
      // Reached when the first child is not a Function.
      return PhpType.CLOSURE;
    }
    return super.getType();
  }

  @NotNull
  private static String serializeCallableTypes(PhpType p) {
    return StringUtil.join(p.getTypesWithParametrisedParts(), CALLABLE_PARAMS_TYPES_SEPARATOR);
  }

  @NotNull
  private static PhpType getFunctionType(Function function) {
    // Types signed with the array-functions processor key are dropped first. If more than one type
    // remains but filterUnknown leaves exactly one, only that one is returned; otherwise the
    // filtered type is returned whole.
    PhpType type = function.getType().filterOut(PhpArrayFunctionsProcessorParameterTypeProvider.KEY::signed);
    if (type.size() == 1) {
      return type;
    }
    if (type.filterUnknown().size() == 1) {
      return type.filterUnknown();
    }
    return type;
  }

  @Override
  public String toString() {
    return toStringWithValue(this, getText());
  }

  @NotNull
  public String getNumberType() {
    IElementType type = findChildByType(PhpTokenTypes.tsNUMBERS).getNode().getElementType();
    // A FLOAT_LITERAL token gives "\\float", and any other number token gives "\\int".
    return PhpTokenTypes.FLOAT_LITERAL.equals(type) ? "\\float" : "\\int";
  }

  @NotNull
  public static String serializeAdvancedClosureParameter(String name, String types) {
    // Example: name "a" and types "\\int" give '#', separator, "a", separator, "\\int"; multiple
    // types are already joined by the same separator.
    return '#' + CALLABLE_PARAMS_TYPES_SEPARATOR + name + CALLABLE_PARAMS_TYPES_SEPARATOR + types;
  }

  @NotNull
  public static Pair<String, PhpType> getTypeFromSerializedClosureParameter(String serializedType) {
    String name = "";
    // The prefix is '#' plus the one-character separator, so the name starts at index 2 and ends
    // at the next separator. Without the prefix, the name stays "" and the whole string is read as
    // types.
    if (serializedType.startsWith('#' + CALLABLE_PARAMS_TYPES_SEPARATOR)) {
      int nameEnd = serializedType.indexOf(CALLABLE_PARAMS_TYPES_SEPARATOR, 2);
      if (nameEnd >= 0) {
        name = serializedType.substring(2, nameEnd);
        serializedType = serializedType.substring(nameEnd + 1);
      }
    }
    PhpType type = new PhpType();
    // Each separator-delimited piece is added as one type, mirroring serializeCallableTypes.
    StringUtil.split(serializedType, CALLABLE_PARAMS_TYPES_SEPARATOR).forEach(type::add);
    return Pair.create(name, type);
  }
}
