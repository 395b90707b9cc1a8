/*
 * Smarty PSI element that acts as its own poly-variant reference. multiResolve first collects
 * matching loop variables from enclosing for/foreach tags. For 'Class::member' text it then adds
 * PHP methods or fields found through the PHP index. Only when nothing matched and the first child
 * is a 'smarty.config' reference does it fall back to config variables of the containing Smarty
 * file. getVariants builds completion items from loop-variable properties, config variables or the
 * 'smarty' root name, plus enclosing loop variable names. Renaming and binding throw
 * IncorrectOperationException.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.lexer.SmartyCustomDelimiterLexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyReference extends ASTWrapperPsiElement implements PsiPolyVariantReference {
  public SmartyReference(@NotNull final ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // The whole text serves both as a loop-variable name and as a 'Class::member(...)' expression,
    // and the PHP lookups below append to the loop-variable list.
    String callText = getText();
    Collection<PsiNameIdentifierOwner> definitions = getPossibleDefinition(callText);
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    // without a following argument list the member is a field or constant, otherwise a method
    boolean isField = !PhpPsiUtil.isOfType(getNextSibling(), SmartyCompositeElementTypes.ARGUMENT_LIST);

    // Example: for 'Foo::bar(1)' the separator is at 3 and '(' at 7, so the class FQN is '\Foo'
    // and the member name is 'bar'. Without '(' the name runs to the end of the text.
    int paamayimNekudotaimPos = callText.indexOf("::");
    int brekLeftPos = callText.indexOf("(");
    if (brekLeftPos < 0) brekLeftPos = callText.length();

    // A separator at position 0 has no class name before it, so that case is handled as if there
    // were no separator.
    if (paamayimNekudotaimPos > 0) {
      Collection<PhpClass> classes = phpIndex.getAnyByFQN("\\" + callText.substring(0, paamayimNekudotaimPos));
      for (PhpClass phpClass : classes) {
        if (!isField) {
          final Method method = phpClass.findMethodByName(callText.substring(paamayimNekudotaimPos + 2, brekLeftPos));
          if (method != null) {
            definitions.add(method);
          }
        }
        else {
          // Fields are looked up twice: once with the text after '::' as written and the true
          // flag, and once without a leading '$' and the false flag, where only static matches are
          // kept.
          Field field = phpClass.findFieldByName(callText.substring(paamayimNekudotaimPos + 2, brekLeftPos), true);
          if (field != null) {
            definitions.add(field);
          }

          // static fields are written with a leading '$' which is not part of the field name
          int modifierPos = callText.charAt(paamayimNekudotaimPos + 2) == '$' ? paamayimNekudotaimPos + 3 : paamayimNekudotaimPos + 2;
          // Example: 'Foo::$count' starts the name after the '$', so the second lookup uses
          // 'count'.
          field = phpClass.findFieldByName(callText.substring(modifierPos, brekLeftPos), false);
          if (field != null) {
            if (field.getModifier().isStatic()) {
              definitions.add(field);
            }
          }
        }
      }
    }

    // Loop variables and PHP members take precedence, and config variables are consulted only when
    // neither matched.
    if (!definitions.isEmpty()) {
      return ContainerUtil.map2Array(definitions, ResolveResult.class, element -> new PsiElementResolveResult(element));
    }

    PsiElement firstChild = getFirstChild();
    // Config lookup applies only when the first child is itself a reference whose text is exactly
    // 'smarty.config'.
    if (!(firstChild instanceof SmartyReference) || !"smarty.config".equals(firstChild.getText())) {
      return ResolveResult.EMPTY_ARRAY;
    }

    PsiFile containingFile = getContainingFile();
    PsiElement lastChild = getLastChild();
    if (!(containingFile instanceof SmartyFile) || lastChild == null) {
      return ResolveResult.EMPTY_ARRAY;
    }

    // The last child's text names the config variable, and every config variable of the file with
    // that name becomes a result. The visitor returns true for each element.
    final String configVariableName = lastChild.getText();
    final Collection<ResolveResult> result = new LinkedList<>();
    ((SmartyFile)containingFile).visitAllConfigVariables(psiElement -> {
      if (configVariableName.equals(((SmartyConfigVariable)psiElement).getName())) {
        result.add(new PsiElementResolveResult((SmartyConfigVariable)psiElement));
      }
      return true;
    });
    return result.isEmpty() ? ResolveResult.EMPTY_ARRAY : result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @NotNull
  private Collection<PsiNameIdentifierOwner> getPossibleDefinition(@Nullable String name) {
    Collection<PsiNameIdentifierOwner> definitionOwners = new ArrayList<>();
    PsiElement child = getParent();
    while (!(child instanceof PsiFile)) {
      if (child instanceof SmartyTag) {
        String tagName = ((SmartyTag)child).getName();
        if ("for".equals(tagName) || "foreach".equals(tagName)) {
          SmartyLoopVariable variable = PsiTreeUtil.findChildOfType(child, SmartyLoopVariable.class);
          if (variable != null && (name == null || name.equals(variable.getName()))) {
            definitionOwners.add(variable);
          }
        }
      }
      child = child.getParent();
    }
    return definitionOwners;
  }

  @NotNull
  public PsiElement getElement() {
    return this;
  }

  @NotNull
  public TextRange getRangeInElement() {
    // The reference spans the whole element text, from offset 0 to its length.
    return new TextRange(0, getElement().getTextLength());
  }

  @Nullable
  public PsiElement resolve() {
    // Zero or several matches give null, so an ambiguous reference resolves to nothing here while
    // multiResolve still reports all candidates.
    ResolveResult[] results = multiResolve(false);
    if (results.length == 1) {
      return results[0].getElement();
    }

    return null;
  }

  @NotNull
  public String getCanonicalText() {
    final String name = getElement().getText();
    return name != null ? name : "";
  }

  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  public boolean isReferenceTo(@NotNull final PsiElement element) {
    // Loop variables match by name against the full text without resolving. Functions and fields
    // must equal the single resolved target.
    if (element instanceof SmartyLoopVariable && ((SmartyLoopVariable)element).getName().equals(getText())) {
      return true;
    }
    return (element instanceof Function || element instanceof Field) && element.equals(resolve());
  }

  @NotNull
  public Object[] getVariants() {
    Collection<Object> result = new ArrayList<Object>();
    // A nested reference child marks a qualified expression, and how that child resolves decides
    // which completions apply.
    SmartyReference child = this.<SmartyReference>findChildByClass(SmartyReference.class);
    if (child != null) {
      PsiElement resolve = child.resolve();
      if (resolve instanceof SmartyLoopVariable) {
        String name = ((SmartyLoopVariable)resolve).getName();
        SmartyTag parent = PhpPsiUtil.getParentOfClass(resolve, SmartyTag.class);
        if (parent == null) {
          return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
        }
        String tagName = parent.getName();

        String[] completions = null;
        // Loop properties are offered as 'name@property', with the list chosen by the enclosing
        // tag's name. Any other tag adds nothing here.
        if ("for".equals(tagName)) {
          completions = SmartyCustomDelimiterLexer.FOR_PROPERTIES();
        }
        else if ("foreach".equals(tagName)) {
          completions = SmartyCustomDelimiterLexer.FOR_EACH_PROPERTIES();
        }
        if (completions != null) {
          result.addAll(ContainerUtil.map(completions, (o1) -> name + "@" + o1));
        }
      }
      else if ("smarty.config".equals(child.getText())) {
        final PsiFile containingFile = getContainingFile();
        if (containingFile instanceof SmartyFile) {
          ((SmartyFile)containingFile).visitAllConfigVariables(psiElement -> {
            // Each config variable is offered with its full 'smarty.config.' prefix.
            result.add(LookupElementBuilder.create("smarty.config." + ((SmartyConfigVariable)psiElement).getName()));
            return true;
          });
        }
      }
    }
    else if (getChildren().length == 0) {
      // Only a reference with no children at all offers the 'smarty' root name.
      result.add(LookupElementBuilder.create("smarty"));
    }

    // Enclosing loop variables are added whichever branch ran above, and a null name becomes an
    // empty lookup string.
    Collection<PsiNameIdentifierOwner> definitionOwners = getPossibleDefinition(null);

    result.addAll(ContainerUtil.map(definitionOwners, (o) -> {
      String name = o.getName();
      return LookupElementBuilder.create(name == null ? "" : name);
    }));

    return result.toArray();
  }

  public boolean isSoft() {
    return false;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public String toString() {
    return getNode().getElementType().toString();
  }
}
