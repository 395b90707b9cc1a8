/*
 * Computes the return types of selected global functions from the literal true or false arguments
 * at a call site. getType encodes a plain function call as its FQN followed by the encoded
 * arguments, joined by ".". complete splits that signature and looks up the functions by FQN. For
 * each parameter carrying the ReturnTypeContract attribute, it picks the attribute argument named
 * by the call's actual value. The types in that argument's string are used, or the function's
 * local type when no argument matches. getBySignature resolves nothing.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReturnTypeContractTP implements PhpTypeProvider4 {
  /**
   * Outside unit-test mode, getType emits a signature only for calls to these names.
   */
  public static final Set<@NotNull String> FUNCTION_NAMES = Set.of("microtime",
                                                               "gettimeofday",
                                                               "fscanf",
                                                               "sscanf");

  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u7401');

  /**
   * complete splits at the first occurrence, so the FQN part must not contain this character.
   */
  private static final String ARGUMENTS_DELIMITER = ".";
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  /**
   * The names EXISTS and NOT_EXISTS select contract arguments when the attribute has no argument
   * named "false"; the choice then depends only on whether the argument was passed.
   */
  private static final String EXISTS = "exists";
  private static final String NOT_EXISTS = "notExists";
  private static final String NULL = "null";

  public static final String ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Internal\\ReturnTypeContract";

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (!(element instanceof FunctionReference) || element instanceof MethodReference) {
      return null;
    }
    String name = ((FunctionReference)element).getName();
    // In unit-test mode every function name passes this check.
    if (!ApplicationManager.getApplication().isUnitTestMode() && (name == null || !FUNCTION_NAMES.contains(name))) {
      return null;
    }
    if (!PhpReferenceImpl.allowGlobal((FunctionReference)element)) {
      return null;
    }
    // For example, a call microtime(true) to a function whose FQN is \microtime is signed as
    // \microtime.true after the "#" and key prefix.
    String arguments = StringUtil.join(((FunctionReference)element).getParameters(),
                                       argument -> getConstantValue(argument),
                                       ARGUMENTS_DELIMITER);
    return new PhpType().add(KEY.sign(((FunctionReference)element).getFQN() + ARGUMENTS_DELIMITER + arguments));
  }

    /**
     * Any argument that is not the literal true or false, including variables and expressions, is
     * encoded as "null".
     */
    private static String getConstantValue(PsiElement argument) {
        if (PhpLangUtil.isTrue(argument)) {
            return TRUE;
        }
        if (PhpLangUtil.isFalse(argument)) {
            return FALSE;
        }
        return NULL;
    }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Drops the two-character prefix; everything before the first delimiter is the FQN and the
    // rest are the encoded arguments.
    String subject = expression.substring(2);
    int firstDelimiter = subject.indexOf(ARGUMENTS_DELIMITER);

    List<String> arguments = StringUtil.split(subject.substring(firstDelimiter + 1), ARGUMENTS_DELIMITER);
    PhpType res = new PhpType();
    for (Function function : PhpIndex.getInstance(project).getFunctionsByFQN(subject.substring(0, firstDelimiter))) {
      // support only global functions
      if (!PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName())) {
        // Any match outside the global namespace makes the whole result null, discarding types
        // already collected.
        return null;
      }
      Parameter[] parameters = function.getParameters();
      for (int i = 0, length = parameters.length; i < length; i++) {
        PhpAttribute contractAttribute = ContainerUtil.getFirstItem(parameters[i].getAttributes(ATTRIBUTE_FQN));
        if (contractAttribute == null) {
          continue;
        }
        String actualArgumentValue;
        // Without a "false" contract argument, parameter i is "exists" when i is below the
        // argument count. With one, the encoded value at i is used, and a missing argument counts
        // as "false"; for microtime() that selects "false".
        if (findArgumentByName(contractAttribute, FALSE) == null) {
          actualArgumentValue = i < arguments.size() ? EXISTS : NOT_EXISTS;
        }
        else {
          actualArgumentValue = i < arguments.size() ? arguments.get(i) : FALSE;
        }
        // Each contract parameter adds its types to the same result, so several such parameters
        // produce a union.
        res.add(getType((FunctionImpl)function, contractAttribute, actualArgumentValue));
      }
    }
    return res;
  }

  /**
   * The argument value is unquoted and split on "|"; for example 'int|string' adds int and string.
   */
  private static PhpType getType(FunctionImpl function, PhpAttribute contractAttribute, String actualArgumentValue) {
    PhpType res = new PhpType();
    PhpAttribute.PhpAttributeArgument returnTypeArgument = findArgumentByName(contractAttribute, actualArgumentValue);
    if (returnTypeArgument != null) {
      StringUtil.split(StringUtil.unquoteString(returnTypeArgument.getArgument().getValue()), "|").forEach(res::add);
    }
    else {
      res.add(function.getLocalType(false));
    }
    return res;
  }

  @Nullable
  private static PhpAttribute.PhpAttributeArgument findArgumentByName(PhpAttribute contractAttribute, String name) {
    // Returns the first argument whose name equals the given one, or null if none does.
    return ContainerUtil.find(contractAttribute.getArguments(), argument -> argument.getName().equals(name));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Always returns an empty list, so this key never yields elements by signature.
    return Collections.emptyList();
  }
}
