/*
 * Maps a PHP PSI element to the text that should be appended after it to make its construct
 * syntactically complete, such as missing parentheses, braces, semicolons, colons or
 * alternative-syntax end keywords. getComplementor reads the element's AST type and a few
 * structural tests, then returns one of the shared complementor instances. Each complementor
 * inspects only the element's children, siblings or parents and returns a string, or "" when
 * nothing is missing. The caller must first obtain the complementor for an element, then pass that
 * same element to its getComplement.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACKET;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACKET;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwARRAY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCASE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwENDFOR;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwENDFOREACH;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwENDIF;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwENDSWITCH;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwENDWHILE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwTRY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opASGN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOLON;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opHASH_ARRAY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ANY_GROUP_STATEMENT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_CREATION_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ASSIGNMENTS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CASE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CASE_DEFAULT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CATCH;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_CONSTANTS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_CONSTANT_TYPE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_FIELDS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.DO_WHILE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ELSE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ELSE_IF;
import static com.jetbrains.php.lang.parser.PhpElementTypes.FINALLY;
import static com.jetbrains.php.lang.parser.PhpElementTypes.FOR;
import static com.jetbrains.php.lang.parser.PhpElementTypes.FOREACH;
import static com.jetbrains.php.lang.parser.PhpElementTypes.FUNCTION_CALL;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HASH_ARRAY_ELEMENT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.IF;
import static com.jetbrains.php.lang.parser.PhpElementTypes.METHOD_REFERENCE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.NEW_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARENTHESIZED_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.STATEMENTS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.SWITCH;
import static com.jetbrains.php.lang.parser.PhpElementTypes.TRY;
import static com.jetbrains.php.lang.parser.PhpElementTypes.WHILE;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.CLASS;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.CLASS_METHOD;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.CONST;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.DEFINE;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.FUNCTION;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.NAMESPACE;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.USE;
import static com.jetbrains.php.lang.parser.PhpStubElementTypes.USE_LIST;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.findNextSiblingOfAnyType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSibling;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public final class PhpComplementorFactory {
  /**
   * None of the complementor classes has fields, so each instance is stateless and one shared
   * object per kind serves every call.
   */
  private static final PhpComplementor SEMICOLON_COMPLEMENTOR = new SemicolonComplementor();
  private static final PhpComplementor PAREN_EXPR_COMPLEMENTOR = new ParenExprComplementor();
  private static final PhpComplementor CONTROL_STATEMENT_COMPLEMENTOR = new ControlStatementComplementor();
  private static final PhpComplementor ELSE_COMPLEMENTOR = new ElseComplementor();
  private static final PhpComplementor DO_WHILE_COMPLEMENTOR = new DoWhileComplementor();
  private static final PhpComplementor FUNCTION_CALL_COMPLEMENTOR = new FunctionCallComplementor();
  private static final PhpComplementor NEW_EXPRESSION_COMPLEMENTOR = new NewExpressionComplementor();
  private static final PhpComplementor CONST_FIELD_COMPLEMENTOR = new ClassConstFieldComplementor();
  private static final PhpComplementor FUNCTION_COMPLEMENTOR = new FunctionComplementor();
  private static final PhpComplementor ARRAY_ELEMENT_COMPLEMENTOR = new ArrayElementComplementor();
  private static final PhpComplementor CLASS_COMPLEMENTOR = new ClassComplementor();
  private static final PhpComplementor SWITCH_CASE_COMPLEMENTOR = new SwitchCaseComplementor();
  private static final PhpComplementor SWITCH_COMPLEMENTOR = new SwitchComplementor();
  private static final PhpComplementor TRY_CATCH_COMPLEMENTOR = new TryCatchComplementor();
  private static final PhpComplementor ARRAY_CREATION_COMPLEMENTOR = new ArrayCreationComplementor();

  private PhpComplementorFactory() {
  }

  /**
   * Returns null when the element has no AST node or no rule matches. The order of checks decides
   * overlapping cases. ELSE, DO_WHILE and SWITCH are also control statements, so they are tested
   * first to get their dedicated complementors. Hash-array elements, classes, cases and try blocks
   * also satisfy isStatement, so they are tested before the generic semicolon fallback at the end.
   */
  @Nullable
  public static PhpComplementor getComplementor(PsiElement element) {
    ASTNode node = element.getNode();
    if (node == null) return null;

    IElementType elType = node.getElementType();

    // An assignment wrapped in a statement, or an assignment expression directly inside a group,
    // only needs a terminating semicolon.
    if (isAssignmentStatement(element)) return SEMICOLON_COMPLEMENTOR;
    if (elType == PARENTHESIZED_EXPRESSION) return PAREN_EXPR_COMPLEMENTOR;
    if (elType == ELSE) return ELSE_COMPLEMENTOR;
    if (elType == DO_WHILE) return DO_WHILE_COMPLEMENTOR;
    if (elType == SWITCH) return SWITCH_COMPLEMENTOR;

    if (isControlStatement(element)) {
      return CONTROL_STATEMENT_COMPLEMENTOR;
    }

    if (isFunctionCall(node) || elType == METHOD_REFERENCE) {
      return FUNCTION_CALL_COMPLEMENTOR;
    }
    if (elType == NEW_EXPRESSION) {
      return NEW_EXPRESSION_COMPLEMENTOR;
    }
    if (elType == CLASS_CONSTANT_TYPE) {
      return CONST_FIELD_COMPLEMENTOR;
    }
    // Both define(...) and const declarations end with a semicolon, so they share the semicolon
    // complementor.
    if (elType == DEFINE || elType == CONST) {
      return SEMICOLON_COMPLEMENTOR;
    }
    if (elType == FUNCTION || elType == CLASS_METHOD) {
      return FUNCTION_COMPLEMENTOR;
    }
    if (elType == CLASS) {
      return CLASS_COMPLEMENTOR;
    }
    if (elType == HASH_ARRAY_ELEMENT || isSimpleArrayValue(node)) {
      return ARRAY_ELEMENT_COMPLEMENTOR;
    }
    if (elType == CASE || elType == CASE_DEFAULT) {
      return SWITCH_CASE_COMPLEMENTOR;
    }
    if (elType == TRY) {
      return TRY_CATCH_COMPLEMENTOR;
    }
    if (elType == ARRAY_CREATION_EXPRESSION) {
      return ARRAY_CREATION_COMPLEMENTOR;
    }
    if (isNamespaceIdentifier(node)) {
      return SEMICOLON_COMPLEMENTOR;
    }
    // Fallback for the remaining statement kinds, for example use lists, class field and class
    // constant lists, which all need only a semicolon.
    if (isStatement(element)) {
      return SEMICOLON_COMPLEMENTOR;
    }
    return null;
  }

  /**
   * A FUNCTION_CALL node directly under a USE node is not treated as a call, so it falls through
   * to the later checks. A call with no tree parent is also rejected.
   */
  private static boolean isFunctionCall(ASTNode node) {
    if (node.getElementType() == FUNCTION_CALL) {
      ASTNode parent = node.getTreeParent();
      return parent != null && parent.getElementType() != USE;
    }
    return false;
  }

  /**
   * True only for an identifier token whose direct parent is a namespace declaration, for example
   * the name in `namespace Foo`.
   */
  private static boolean isNamespaceIdentifier(ASTNode node) {
    if (node.getElementType() == PhpTokenTypes.IDENTIFIER) {
      ASTNode parent = node.getTreeParent();
      return parent != null && parent.getElementType() == NAMESPACE;
    }
    return false;
  }

  /**
   * True only for an array value whose direct parent is the array literal itself, so nested values
   * are not counted.
   */
  static boolean isSimpleArrayValue(@NotNull ASTNode node) {
    if (node.getElementType() == ARRAY_VALUE) {
      ASTNode parent = node.getTreeParent();
      return parent != null && parent.getElementType() == ARRAY_CREATION_EXPRESSION;
    }
    return false;
  }

  /**
   * Broad test used as the final fallback in getComplementor. Several of the listed kinds are
   * already claimed earlier by more specific complementors, so the test only decides the outcome
   * for the rest.
   */
  public static boolean isStatement(PsiElement element) {
    ASTNode node = element.getNode();
    if (node != null) {
      IElementType elType = node.getElementType();
      return STATEMENTS.contains(elType) || elType == CLASS_FIELDS || elType == CLASS_CONSTANTS
             || elType == FUNCTION || elType == CLASS_METHOD
             || isAssignmentStatement(element)
             || elType == HASH_ARRAY_ELEMENT
             || isSimpleArrayValue(node)
             || elType == CLASS
             || elType == CASE || elType == CASE_DEFAULT
             || elType == TRY
             || elType == USE || elType == USE_LIST
             || isNamespaceIdentifier(node);
    }
    return false;
  }

  /**
   * SWITCH, DO_WHILE and ELSE are included here, but getComplementor checks those types earlier,
   * so in that method this result only routes IF, WHILE, ELSE_IF, FOR and FOREACH.
   */
  public static boolean isControlStatement(PsiElement element) {
    ASTNode node = element.getNode();
    if (node != null) {
      IElementType elType = node.getElementType();
      return elType == IF || elType == WHILE || elType == ELSE_IF 
             || elType == FOR || elType == FOREACH
             || elType == DO_WHILE || elType == ELSE
             || elType == SWITCH;
    }
    return false;
  }

  /**
   * Two shapes count as assignments. One is a Statement whose first child has an assignment
   * element type. The other is an AssignmentExpression whose direct parent is a GroupStatement.
   */
  private static boolean isAssignmentStatement(@NotNull PsiElement element) {
    if (element instanceof Statement) {
      PsiElement child = element.getFirstChild();
      if (child != null) {
        ASTNode node = child.getNode();
        if (node != null && ASSIGNMENTS.contains(node.getElementType())) return true;
      }
    }
    else if (element instanceof AssignmentExpression) {
      PsiElement parent = element.getParent();
      if (parent instanceof GroupStatement) return true;
    }
    return false;
  }

  /**
   * Looks at the deepest last descendant, and also at the first visible leaf after the element. A
   * semicolon placed outside the statement node, as in `$a = 1` followed by `;`, still counts as
   * present. The result is false when the last descendant has no AST node.
   */
  private static boolean endsWith(PsiElement statement, IElementType elType) {
    PsiElement lastChild = PsiTreeUtil.lastChild(statement);
    ASTNode node = lastChild.getNode();
    if (node != null) {
      if (node.getElementType() == elType) return true;
      PsiElement next = PsiTreeUtil.nextVisibleLeaf(statement);
      if (isOfType(next, elType)) return true;
    }
    return false;
  }

  private static class SemicolonComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      // Appends ";" only when neither the element's last leaf nor the following visible leaf is
      // already a semicolon.
      if (!endsWith(element, opSEMICOLON)) {
        return ";";
      }
      return "";
    }
  }

  private static class ParenExprComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      // Same test as the semicolon case, but for a closing parenthesis.
      if (!endsWith(element, chRPAREN)) return ")";
      return "";
    }
  }

  /**
   * Builds the suffix in order: a missing "(", a missing ")", then the body. For `if ($x` the left
   * parenthesis exists and the right one does not, so the result is ")" followed by "{}".
   */
  private static class ControlStatementComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      StringBuilder buf = new StringBuilder();

      PsiElement lPar = getChildOfType(element, chLPAREN);

      if (lPar == null) {
        buf.append('(');
      }

      PsiElement rPar = getChildOfType(element, chRPAREN);

      if (rPar == null) {
        buf.append(')');
      }

      PsiElement colon = getChildOfType(element, opCOLON);
      // With no colon of its own, the statement copies the parent's syntax. When the parent uses a
      // colon (alternative syntax), ":" is appended instead of braces.
      if (colon == null) {
        PsiElement parent = element.getParent();
        PsiElement parentColon = getChildOfType(parent, opCOLON);
        if (parentColon != null) {
          buf.append(':');
        }
        else {
          PsiElement last = element.getLastChild();
          // An element with no children gets nothing, and the parentheses collected above are
          // dropped.
          if (last == null) return "";
          IElementType lastType = last.getNode().getElementType();

          // Braces are added only when the last child is not already a body group or a chained
          // else/elseif, so `if ($a) {}` gains nothing further.
          if (!ANY_GROUP_STATEMENT.contains(lastType) && lastType != ELSE && lastType != ELSE_IF) {
            buf.append("{}");
          }
        }
      }
      else {
        // When the statement already has its colon, the result is only the alternative-syntax
        // ending computed by completeAltSyntax.
        return completeAltSyntax(element, colon);
      }
      return buf.toString();
    }
  }

  /**
   * For an else inside an `if (...):` block, the result is ":" when the else lacks its own colon,
   * plus any missing `endif;`, computed against the parent if. For the brace form, the result is
   * "{}" when the else ends in an error element, or "}" when its group lacks a closing brace.
   */
  private static class ElseComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement parent = element.getParent();
      if (isOfType(parent, IF)) {
        PsiElement ifColon = getChildOfType(parent, opCOLON);
        if (ifColon != null) {
          String result = "";

          PsiElement elseColon = getChildOfType(element, opCOLON);
          if (elseColon == null) {
            result = ":";
          }

          result += completeAltSyntax(parent, ifColon);
          return result;
        }
      }

      PsiElement lastChild = element.getLastChild();
      if (lastChild instanceof PsiErrorElement) {
        return "{}";
      }

      if (lastChild instanceof GroupStatement) {
        lastChild = lastChild.getLastChild();
        if (!isOfType(lastChild, chRBRACE)) {
          return "}";
        }
      }
      return "";
    }
  }

  /**
   * Finds the trailing while as a WHILE element, or else as a bare keyword. When neither exists,
   * the result is "{}" (only if there is no body group) followed by "while();".
   */
  private static class DoWhileComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement whileEl = getChildOfType(element, PhpElementTypes.WHILE);
      if (whileEl == null) {
        whileEl = getChildOfType(element, PhpTokenTypes.kwWHILE);
        if (whileEl == null) {
          StringBuilder buf = new StringBuilder();
          PsiElement group = getChildOfType(element, PhpElementTypes.ANY_GROUP_STATEMENT);
          if (group == null) {
            buf.append("{}");
          }
          buf.append("while();");
          return buf.toString();
        }
      }

      // The remaining parts are searched as siblings in source order: "(" after while, ")" after
      // "(", then ";" after "(". The first missing part determines the rest, for example `do {}
      // while ($x)` yields ";".
      PsiElement lPar = findNextSiblingOfAnyType(whileEl, chLPAREN);
      if (lPar == null) return "();";

      PsiElement rPar = findNextSiblingOfAnyType(lPar, chRPAREN);
      if (rPar == null) return ");";

      PsiElement semicolon = findNextSiblingOfAnyType(lPar, opSEMICOLON);
      if (semicolon == null) return ";";

      return "";
    }
  }

  /**
   * "()" is returned only when both parentheses are absent. When only ")" is absent, the result is
   * ")". When "(" is absent but ")" exists, nothing is added.
   */
  private static class FunctionCallComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement lPar = getChildOfType(element, chLPAREN);
      PsiElement rPar = getChildOfType(element, chRPAREN);
      if (lPar == null && rPar == null) {
        return "()";
      }
      if (rPar == null) {
        return ")";
      }
      return "";
    }
  }

  /**
   * A new-expression directly inside parentheses, such as `(new Foo`, gets nothing. Otherwise it
   * is completed like a call, so `new Foo` gets "()".
   */
  private static class NewExpressionComplementor extends FunctionCallComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      if (!(element.getParent() instanceof ParenthesizedExpression)) {
        return super.getComplement(element);
      }
      return "";
    }
  }

  /**
   * Nothing is added when the enclosing declaration already has a semicolon. "=" is proposed only
   * when the constant has no "=" and the project's language level lacks typed class constants.
   */
  private static class ClassConstFieldComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement assign = getChildOfType(element, opASGN);
      PsiElement parent = element.getParent();
      if (parent != null && getChildOfType(parent, opSEMICOLON) != null) {
        return "";
      }

      if (assign == null && !PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(element.getProject())) {
        return "=";
      }

      return "";
    }
  }

  /**
   * parent is the nearest enclosing parameter list or function, found by starting above the
   * element. Body completion happens only when no group statement exists yet. Afterwards a closing
   * ")" is added for a function passed as an argument whose call lacks it, or ";" for a closure
   * that is not an array value.
   */
  private static class FunctionComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement parent = PsiTreeUtil.getParentOfType(element, ParameterList.class, Function.class);

      StringBuilder buf = new StringBuilder();

      PsiElement group = getChildOfType(element, ANY_GROUP_STATEMENT);
      if (group == null) {
        PsiElement lPar = getChildOfType(element, chLPAREN);
        PsiElement rPar = getChildOfType(element, chRPAREN);

        if (lPar == null) {
          buf.append("()");
        }
        else if (rPar == null) {
          buf.append(")");
        }

        // Arrow functions return early and never get braces. Without "=>" the result is the
        // collected parentheses plus "=> ". With "=>" present, the parentheses in buf are not
        // returned, and only ";" or "" is.
        if (isShortArrowFunction(element)) {
          if (isIncompleteArrowFunction(element)) {
            buf.append("=> ");
            return buf.toString();
          }

          // Returns ";" only when the arrow function is not an argument and not an array value,
          // and either its enclosing function is not an arrow function or no parameter list
          // encloses it. For example, `$f = fn($x) => $x` yields ";".
          return !(parent instanceof ParameterList) && !isParentArrayValue(element)
                 && (!isShortArrowFunction(parent) || getParentOfClass(element, ParameterList.class) == null) ? ";" : "";
        }

        // Abstract methods end with ";" instead of a body, so `abstract function f` gives "();".
        if (element instanceof Method && ((Method)element).isAbstract()) {
          buf.append(';');
          return buf.toString();
        }

        // Example: `function foo` has no parentheses and no body, so buf becomes "()" and then
        // "(){\n}".
        buf.append("{\n}");
      }

      // For `array_map(function ($x)` the holder call lacks ")", so the result is "{\n})".
      if (parent instanceof ParameterList) {
        PsiElement parameterListHolder = parent.getParent();
        PsiElement rParen = getChildOfType(parameterListHolder, chRPAREN);
        if (rParen == null) {
          buf.append(')');
        }
      }
      else if (isClosure(element) && !isParentArrayValue(element)) {
        buf.append(';');
      }

      return buf.toString();
    }

    private static boolean isClosure(PsiElement element) {
      return element instanceof FunctionImpl && ((FunctionImpl)element).isClosure();
    }

    @Contract("null -> false")
    private static boolean isShortArrowFunction(PsiElement element) {
      return element instanceof Function && FunctionImpl.isShortArrowFunction((Function) element);
    }

    /**
     * True when the grandparent, not the parent, is an array value, so a closure wrapped once
     * inside an array value counts.
     */
    private static boolean isParentArrayValue(PsiElement element) {
      PsiElement parent = element.getParent();
      if (parent == null) {
        return false;
      }

      PsiElement grandParent = parent.getParent();
      return isOfType(grandParent, ARRAY_VALUE);
    }
  }

  /**
   * An arrow function counts as incomplete when no "=>" token is its direct child.
   */
  private static boolean isIncompleteArrowFunction(PsiElement element) {
    return getChildOfType(element, opHASH_ARRAY) == null;
  }

  /**
   * The end keyword is "end" plus the statement's first-child text as typed, so a `foreach`
   * statement yields "endforeach". An elseif maps to "endif" but yields nothing when an error
   * element follows it. The siblings after the colon are scanned for the matching end token. When
   * none is found, the result is a newline plus the keyword and ";".
   */
  private static String completeAltSyntax(PsiElement element, @NotNull PsiElement colonElement) {
    String keywordText = element.getFirstChild().getText();
    IElementType statementType = element.getNode().getElementType();

    String endKeywordText;
    if (statementType == ELSE_IF) {
      // The trailing error element is checked first; when present, the elseif returns nothing even
      // before its end keyword is derived.
      if (getNextSibling(element, PSI_ERROR_ELEMENT_INSTANCEOF) != null) {
        return "";
      }

      endKeywordText = "endif";
    }
    else {
      endKeywordText = "end" + keywordText;
    }

    PsiElement child = colonElement.getNextSibling();
    if (child != null) {
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }

      while (child != null) {
        IElementType childType = child.getNode().getElementType();
        // Only if, for, foreach, switch and while have matching end tokens here, so no other
        // statement type can end the scan early.
        if (statementType == IF && childType == kwENDIF ||
            statementType == FOR && childType == kwENDFOR ||
            statementType == FOREACH && childType == kwENDFOREACH ||
            statementType == SWITCH && childType == kwENDSWITCH ||
            statementType == WHILE && childType == kwENDWHILE) {
          return "";
        }

        child = child.getNextSibling();
      }
    }

    return "\n" + endKeywordText + ";";
  }

  /**
   * For a plain value in an array that already has parameters, the result is "=> ", so `['key'`
   * becomes `['key' => `. Otherwise "," is proposed unless the next non-whitespace sibling is
   * already a comma.
   */
  private static class ArrayElementComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement next = element.getNextSibling();
      // Only one whitespace sibling is skipped before testing for the comma.
      if (next instanceof PsiWhiteSpace) {
        next = next.getNextSibling();
      }

      ArrayCreationExpressionImpl arrayCreation = getParentOfClass(element, ArrayCreationExpressionImpl.class);

      if (arrayCreation != null && !(element instanceof ArrayHashElement) && arrayCreation.getParameters().length != 0) {
        return "=> ";
      }

      return next != null && isOfType(next, opCOMMA) ? "" : ",";
    }
  }

  /**
   * A body is proposed only when the class ends in an error element and the sibling before that
   * error is not "}". A class without a trailing error element gets nothing.
   */
  private static class ClassComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement lastChild = element.getLastChild();
      if (lastChild instanceof PsiErrorElement) {
        lastChild = lastChild.getPrevSibling();
        if (!isOfType(lastChild, chRBRACE)) {
          return "{\n}";
        }
      }
      return "";
    }
  }

  /**
   * The colon form is delegated to completeAltSyntax. In the brace form, the first missing token
   * decides the result, which also includes every later part: no "(" gives "(){}", no ")" gives
   * "){}", no "{" gives "{}", no "}" gives "}".
   */
  private static class SwitchComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement colon = getChildOfType(element, opCOLON);
      if (colon != null) {
        return completeAltSyntax(element, colon);
      }

      PsiElement lPar = getChildOfType(element, chLPAREN);
      if (lPar == null) {
        return "(){}";
      }

      PsiElement rPar = getChildOfType(element, chRPAREN);
      if (rPar == null) {
        return "){}";
      }

      PsiElement lBrace = getChildOfType(element, chLBRACE);
      if (lBrace == null) {
        return "{}";
      }

      PsiElement rBrace = getChildOfType(element, chRBRACE);
      if (rBrace == null) {
        return "}";
      }

      return "";
    }
  }

  private static class SwitchCaseComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      // A case with a missing colon parses as the case or default keyword, then an error element,
      // then the body group, with optional whitespace before the group.
      PsiElement child = element.getLastChild();
      if (child instanceof GroupStatement) {
        child = child.getPrevSibling();
        if (child instanceof PsiWhiteSpace) {
          child = child.getPrevSibling();
        }

        if (child instanceof PsiErrorElement) {
          child = child.getPrevSibling(); // it's a CASE/DEFAULT token
          IElementType childType = child != null ? child.getNode().getElementType() : null;
          // When the error directly follows the `case` keyword, " :" is returned so a space
          // separates the keyword and the colon. After `default`, or when no token precedes the
          // error, only ":" is returned.
          return childType == kwCASE ? " :" : ":";
        }
      }

      return "";
    }
  }

  /**
   * Walks the try statement in source order: try body, its closing brace, the first catch clause,
   * its parentheses, its body, then a trailing finally. The result is the text from the first
   * missing part to the end of a minimal try/catch, so `try {}` yields "catch() {}".
   */
  private static class TryCatchComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement child = element.getFirstChild();
      // The whole walk depends on the element starting with the try keyword; with assertions
      // enabled, any other shape fails here.
      assert isOfType(child, kwTRY) : "'try' keyword is expected.";

      child = child.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }

      if (child == null || !isOfType(child, ANY_GROUP_STATEMENT)) {
        return "{} catch() {}";
      }

      PsiElement lastTryGroupChild = child.getLastChild();
      if (lastTryGroupChild == null || !isOfType(lastTryGroupChild, chRBRACE)) {
        return "} catch() {}";
      }

      child = child.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }

      if (child == null || !isOfType(child, CATCH)) {
        return "catch() {}";
      }

      PsiElement lPar = getChildOfType(child, chLPAREN);
      if (lPar == null) {
        return "() {}";
      }

      PsiElement rPar = getChildOfType(child, chRPAREN);
      if (rPar == null) {
        return ") {}";
      }

      String catchCompletion = completeGroupOf(child);
      if (catchCompletion != null) {
        return catchCompletion;
      }

      // A finally clause is examined only when it is the statement's last child, and only after
      // the first catch is complete.
      PsiElement finallyClause = element.getLastChild();
      if (isOfType(finallyClause, FINALLY)) {
        String finallyCompletion = completeGroupOf(finallyClause);
        if (finallyCompletion != null) {
          return finallyCompletion;
        }
      }

      return "";
    }

    /**
     * Returns null when the clause's body is closed, "}" when the body is open, and "{}" when the
     * clause's last child is not a group statement.
     */
    @Nullable
    private static String completeGroupOf(PsiElement clause) {
      PsiElement clauseGroup = clause.getLastChild();
      if (clauseGroup != null && isOfType(clauseGroup, ANY_GROUP_STATEMENT)) {
        PsiElement lastGroupChild = clauseGroup.getLastChild();
        if (lastGroupChild != null && isOfType(lastGroupChild, chRBRACE)) {
          return null;
        }
        return "}";
      }
      return "{}";
    }
  }

  /**
   * For the `array(` form the parentheses are checked, so `array(1, 2` yields ")". For the `[`
   * form only "]" is checked. Any other first child gets nothing.
   */
  private static class ArrayCreationComplementor implements PhpComplementor {
    @NotNull
    @Override
    public String getComplement(PsiElement element) {
      PsiElement firstChild = element.getFirstChild();
      if (firstChild != null) {
        IElementType startsWith = firstChild.getNode().getElementType();
        if (startsWith == kwARRAY) {
          PsiElement next = findNextSiblingOfAnyType(firstChild, chLPAREN);
          if (next == null) {
            return "()";
          }

          next = findNextSiblingOfAnyType(next, chRPAREN);
          if (next == null) {
            return ")";
          }
        }
        else if (startsWith == chLBRACKET) {
          PsiElement next = findNextSiblingOfAnyType(firstChild, chRBRACKET);
          if (next == null) {
            return "]";
          }
        }
      }
      return "";
    }
  }

}
