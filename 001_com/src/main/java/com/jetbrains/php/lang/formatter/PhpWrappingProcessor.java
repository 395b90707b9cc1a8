/*
 * Chooses the Wrap for each child of one PHP AST node while the formatter builds blocks.
 * createChildWrap tries a fixed series of cases keyed on parent and child element types, covering
 * lists, calls, declarations, operators, arrays and modifiers. The first case that returns
 * decides; a case that doesn't return lets the later checks run, and a final null means no wrap.
 * The constructor runs initSharedWrap once. It creates a single CHOP_DOWN_IF_LONG wrap when the
 * node's kind has WRAP_ON_EVERY_ITEM set. getSharedWrap hands out that wrap, or for a nested
 * binary expression or method reference of the same type, the parent block's child wrap, so a
 * whole chain breaks together.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.formatting.Wrap;
import com.intellij.formatting.WrapType;
import com.intellij.formatting.templateLanguages.BlockWithParent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.WrappingUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWrappingProcessor extends PhpFormatterUtil {

  private final CommonCodeStyleSettings mySettings;
  private final PhpCodeStyleSettings myPhpSettings;
  private final ASTNode myNode;
  /**
   * Stays null unless initSharedWrap matched the node's type and settings.
   */
  private Wrap mySharedWrap;
  /**
   * Used only to reach the parent block when a nested expression reuses its parent's wrap.
   */
  private final PhpBlock myOwner;

  PhpWrappingProcessor(@NotNull PhpBlock owner, ASTNode node, CommonCodeStyleSettings settings, PhpCodeStyleSettings psiSettings) {
    myNode = node;
    mySettings = settings;
    myPhpSettings = psiSettings;
    myOwner = owner;
    initSharedWrap(node);
  }

  Wrap createChildWrap(ASTNode child, @Nullable Wrap preferredWrap, @Nullable Wrap childWrap) {
    final IElementType childType = child.getElementType();
    final IElementType parentType = myNode.getElementType();
    // Checked first, so commas and semicolons never wrap even inside lists whose items do.
    if (childType == PhpTokenTypes.opCOMMA || childType == PhpTokenTypes.opSEMICOLON) {
      return Wrap.createWrap(WrapType.NONE, false);
    }
    if ((parentType == PhpElementTypes.EXTENDS_LIST || parentType == PhpElementTypes.IMPLEMENTS_LIST) &&
        childType != PhpTokenTypes.kwEXTENDS && childType != PhpTokenTypes.kwIMPLEMENTS
    ) {
      return Wrap.createWrap(mySettings.EXTENDS_LIST_WRAP, true);
    }
    else if (childType == PhpElementTypes.IMPLEMENTS_LIST || childType == PhpElementTypes.EXTENDS_LIST) {
      return Wrap.createWrap(mySettings.EXTENDS_KEYWORD_WRAP, true);
    }
    else if (parentType == PhpElementTypes.PARAMETER_LIST) {
      // Whether a parameter list is a call's argument list or a declaration's parameter list is
      // decided by the grandparent's type.
      final ASTNode superParent = myNode.getTreeParent();
      if (superParent != null) {
        if ((superParent.getElementType() == PhpElementTypes.FUNCTION_CALL ||
             superParent.getElementType() == PhpElementTypes.METHOD_REFERENCE ||
             superParent.getElementType() == PhpElementTypes.NEW_EXPRESSION) &&
            mySettings.CALL_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP
        ) {
          // Children with a name identifier, and the colon, get NONE so they stay on the line of
          // what precedes them.
          if (ParameterListImpl.getNameIdentifier(child.getPsi()) != null || childType == PhpTokenTypes.opCOLON) {
            return Wrap.createWrap(WrapType.NONE, true);
          }
          else {
            if (myNode.getFirstChildNode() == child) {
              return mySettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE
                     ? Wrap.createWrap(WrapType.NORMAL, true)
                     : Wrap.createWrap(WrapType.NONE, true);
            }
            else if (!mySettings.PREFER_PARAMETERS_WRAP && preferredWrap != null) {
              return Wrap.createChildWrap(preferredWrap, WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
            }
            else if ((mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0 && childWrap != null) {
              return childWrap;
            }
            else if (!isPrecededBy(child, PhpTokenTypes.C_STYLE_COMMENT) &&
                     !isPrecededBy(child, PhpDocStubElementTypes.DOC_COMMENT)
            ) {
              return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.CALL_PARAMETERS_WRAP), true);
            }
          }
        }

        if ((superParent.getElementType() == PhpStubElementTypes.FUNCTION ||
             superParent.getElementType() == PhpStubElementTypes.CLASS_METHOD) &&
            mySettings.METHOD_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP
        ) {
          if (myNode.getFirstChildNode() == child) {
            return mySettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE
                   ? Wrap.createWrap(WrapType.NORMAL, true)
                   : Wrap.createWrap(WrapType.NONE, true);
          }
          else {
            return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_PARAMETERS_WRAP), true);
          }
        }
      }
    }

    if (parentType == PhpElementTypes.FUNCTION_CALL ||
        parentType == PhpElementTypes.METHOD_REFERENCE ||
        parentType == PhpElementTypes.NEW_EXPRESSION) {
      if (mySettings.CALL_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP &&
          childType == PhpTokenTypes.chRPAREN) {
        return Wrap.createWrap(mySettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE ? WrapType.NORMAL : WrapType.NONE, true);
      }
      // A call-chain operator wraps only inside a chain and not at the first method reference,
      // using childWrap when given; otherwise it gets NONE.
      if (PhpAlignmentProcessor.isArrowOrNullsafeQuestOp(child)) {
        if (isAtChainedCall(child) && !isAtFirstMethodReference(child)) {
          return childWrap != null
                 ? childWrap
                 : Wrap.createWrap(WrappingUtil.getWrapType(mySettings.METHOD_CALL_CHAIN_WRAP), true);
        }
        else {
          return Wrap.createWrap(WrapType.NONE, true);
        }
      }
    }

    // The closing paren of a declaration wraps only with RPAREN_ON_NEXT_LINE; otherwise the later
    // checks run.
    if ((parentType == PhpStubElementTypes.FUNCTION || parentType == PhpStubElementTypes.CLASS_METHOD) &&
        mySettings.METHOD_PARAMETERS_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP &&
        childType == PhpTokenTypes.chRPAREN && mySettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE) {
      return Wrap.createWrap(WrapType.NORMAL, true);
    }

    if (parentType == PhpStubElementTypes.USE_LIST) {
      final ASTNode superParent = myNode.getTreeParent();
      // In a function's use list, every item except the keyword and braces takes
      // METHOD_PARAMETERS_WRAP directly.
      if (superParent != null && superParent.getElementType() == PhpStubElementTypes.FUNCTION &&
          childType != PhpTokenTypes.kwUSE &&
          childType != PhpTokenTypes.chLBRACE &&
          childType != PhpTokenTypes.chRBRACE) {
        return Wrap.createWrap(mySettings.METHOD_PARAMETERS_WRAP, true);
      }
    }

    if (parentType == PhpElementTypes.USE_BRACES && childType == PhpStubElementTypes.USE) {
      return Wrap.createWrap(myPhpSettings.GROUP_USE_WRAP, true);
    }

    if (parentType == PhpElementTypes.FOR || parentType == PhpElementTypes.FOREACH) {
      if (mySettings.FOR_STATEMENT_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP) {
        // The parens and the first element after "(" never wrap, so the header starts on the
        // keyword's line; later parts take FOR_STATEMENT_WRAP.
        if (childType == PhpTokenTypes.chLPAREN || childType == PhpTokenTypes.chRPAREN || isPrecededBy(child, PhpTokenTypes.chLPAREN)) {
          return Wrap.createWrap(WrapType.NONE, true);
        }
        else {
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.FOR_STATEMENT_WRAP), true);
        }
      }
    }

    if (mySettings.BINARY_OPERATION_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP &&
        PhpElementTypes.BINARY_EXPRESSIONS.contains(parentType)) {
      if (!isBinaryOperator(childType)) {
        // The operand that starts the expression gets null, so the expression's own start is not a
        // wrap point.
        if (myNode.getTextRange().getStartOffset() == child.getTextRange().getStartOffset()) {
          return null;
        }

        // The setting decides which side of the operator breaks. For "$a + $b" with signs on the
        // next line, "+" gets the wrap and "$b" gets NONE, so the break falls before "+". Without
        // the setting, "+" falls through and "$b" wraps, so the break falls after "+".
        if ((isPrecededBy(child, BINARY_OPERATORS) && mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) || isAfterLeftBrace(child)) {
          return Wrap.createWrap(WrapType.NONE, true);
        }
        else {
          return childWrap == null
                 ? Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true)
                 : childWrap;
        }
      }
      else {
        if (mySettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
          return childWrap == null
                 ? Wrap.createWrap(WrappingUtil.getWrapType(mySettings.BINARY_OPERATION_WRAP), true)
                 : childWrap;
        }
      }
    }

    if (mySettings.ASSIGNMENT_WRAP != CommonCodeStyleSettings.DO_NOT_WRAP &&
        (parentType == PhpElementTypes.ASSIGNMENT_EXPRESSION || parentType == PhpElementTypes.MULTIASSIGNMENT_EXPRESSION)) {
      if (!isAssignmentOperator(childType)) {
        // The left side is not preceded by an assignment operator, so it also takes
        // ASSIGNMENT_WRAP. With the sign on the next line, the right side gets NONE and the
        // operator gets NORMAL instead.
        if (isPrecededBy(child, PhpTokenTypes.tsASGN_OPS) && mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
          return Wrap.createWrap(WrapType.NONE, true);
        }
        return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.ASSIGNMENT_WRAP), true);
      }
      else if (mySettings.PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE) {
        return Wrap.createWrap(WrapType.NORMAL, true);
      }
    }

    if (parentType == PhpElementTypes.TERNARY_EXPRESSION) {
      // The condition never wraps. For "$c ? $x : $y" with signs on the next line, "?" and ":"
      // take TERNARY_OPERATION_WRAP and "$x" and "$y" get NONE; without the setting it is the
      // other way round.
      if (myNode.getFirstChildNode() != child) {
        if (mySettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE) {
          if (!isPrecededBy(child, PhpTokenTypes.opQUEST) && !isPrecededBy(child, PhpTokenTypes.opCOLON)) {
            return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.TERNARY_OPERATION_WRAP), true);
          }
        }
        else if (childType != PhpTokenTypes.opQUEST && childType != PhpTokenTypes.opCOLON) {
          return Wrap.createWrap(WrappingUtil.getWrapType(mySettings.TERNARY_OPERATION_WRAP), true);
        }
      }
      return Wrap.createWrap(WrapType.NONE, true);
    }

    if (parentType == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
      final ASTNode firstChild = myNode.getFirstChildNode();
      // The long form skips "array" and "(" and the short form skips "[". Any other child gets its
      // wrap type from getArrayInitializerWrapType.
      if (firstChild != null && firstChild.getElementType() == PhpTokenTypes.kwARRAY) {
        if (childType != PhpTokenTypes.kwARRAY && childType != PhpTokenTypes.chLPAREN) {
          final WrapType elementWrapType =
            getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
          // CHOP_DOWN_IF_LONG returns the caller's childWrap so all elements break together; if
          // the caller passes null, the element has no wrap.
          if (elementWrapType == WrapType.CHOP_DOWN_IF_LONG) {
            return childWrap;
          }
          else {
            return Wrap.createWrap(elementWrapType, true);
          }
        }
      }
      else if (childType != PhpTokenTypes.chLBRACKET) {
        final WrapType elementWrapType =
          getArrayInitializerWrapType(mySettings, child, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET);
        if (elementWrapType == WrapType.CHOP_DOWN_IF_LONG) {
          return childWrap;
        }
        else {
          return Wrap.createWrap(elementWrapType, true);
        }
      }
    }

    if ((parentType == PhpStubElementTypes.CLASS_METHOD && childType == PhpTokenTypes.kwFUNCTION) ||
        (parentType == PhpStubElementTypes.CLASS && childType == PhpTokenTypes.kwCLASS)) {
      // With MODIFIER_LIST_WRAP on, a line break before the function or class keyword is always
      // forced, putting it on its own line after the modifiers.
      if (mySettings.MODIFIER_LIST_WRAP) {
        return Wrap.createWrap(WrapType.ALWAYS, true);
      }
    }

    return null;
  }

  public static WrapType getArrayInitializerWrapType(CommonCodeStyleSettings settings, ASTNode node, IElementType lBraceType,
                                                     IElementType rBraceType) {
    // For "[1, 2]", "1" follows "[" and "]" is the closing brace, so both get NONE; only "2" takes
    // the ARRAY_INITIALIZER_WRAP type.
    return node.getElementType() == rBraceType || FormatterUtil.isPrecededBy(node, lBraceType)
           ? WrapType.NONE
           : WrappingUtil.getWrapType(settings.ARRAY_INITIALIZER_WRAP);
  }

  private void initSharedWrap(ASTNode node) {
    if (node == null) return;
    final IElementType nodeType = node.getElementType();
    // Because && binds tighter than ||, each pair of lines is one case: the node's kind, plus the
    // WRAP_ON_EVERY_ITEM bit of its own setting.
    if (isAssignmentOperator(nodeType) &&
        (mySettings.ASSIGNMENT_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
        ||
        PhpElementTypes.tsARRAY_EXPRESSIONS.contains(nodeType) &&
        (mySettings.ARRAY_INITIALIZER_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
        ||
        PhpElementTypes.BINARY_EXPRESSIONS.contains(nodeType) &&
        (mySettings.BINARY_OPERATION_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
        ||
        nodeType == PhpElementTypes.PARAMETER_LIST &&
        (mySettings.CALL_PARAMETERS_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
        ||
        nodeType == PhpElementTypes.METHOD_REFERENCE &&
        (mySettings.METHOD_CALL_CHAIN_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
    ) {
      // One wrap object is shared by every child that receives it, so with CHOP_DOWN_IF_LONG
      // either all of them break or none do.
      mySharedWrap = Wrap.createWrap(WrapType.CHOP_DOWN_IF_LONG, true);
    }
  }

  Wrap getSharedWrap() {
    final IElementType nodeType = myNode.getElementType();
    // Only binary expressions and method references look upward. "$a + $b + $c" parses as nested
    // nodes of one type, so the inner node returns its parent block's child wrap, and both levels
    // break as one.
    if ((PhpElementTypes.BINARY_EXPRESSIONS.contains(nodeType) &&
         (mySettings.BINARY_OPERATION_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0)
        ||
        nodeType == PhpElementTypes.METHOD_REFERENCE &&
        (mySettings.METHOD_CALL_CHAIN_WRAP & CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM) != 0
    ) {
      // nested expressions of the same type share the parent's wrap
      final ASTNode parent = myNode.getTreeParent();
      if (parent != null && parent.getElementType() == myNode.getElementType()) {
        final BlockWithParent parentBlock = myOwner.getParent();
        if (parentBlock instanceof PhpBlock) {
          return ((PhpBlock) parentBlock).getChildWrap();
        }
      }
    }
    // Used when there is no same-type parent or the parent block isn't a PhpBlock; may be null.
    return mySharedWrap;
  }
}
