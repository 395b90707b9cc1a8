/*
 * Builds a map from call-target signatures to PhpMetaTypeMappingsTable objects out of the override
 * calls found in the given PHP files. getMap gathers calls via topLevel and keeps those in
 * META_NAMESPACE_NAME with exactly two arguments, the second being a call. It derives a signature
 * from the first argument and hands the second call to addMetaTypeMappings. That method dispatches
 * on the call's name to one of three collectors, which write into the table for that signature.
 * Overrides naming the same signature share one table, so their entries from all files accumulate.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * PHP META builder for PhpMetaTypeMappings
 *
 * @see PhpMetaTypeMappingsTable
 */

public final class PhpPBMetaBuilderNew {

  /**
   * Used only to warn about instruction names that addMetaTypeMappings does not handle.
   */
  private static final Logger LOG = Logger.getInstance(PhpPBMetaBuilderNew.class);

  /**
   * Lists the same three instruction names that the switch in addMetaTypeMappings handles.
   */
  public static final Collection<String> PROCESSORS_NAMES = List.of("map", "type", "elementType");

  /**
   * The namespace the processed override calls must belong to
   */
  @NonNls public static final String META_NAMESPACE_NAME = "\\PHPSTORM_META\\";

  /**
   * Name of the calls that getMap collects through topLevel.
   */
  @NonNls public static final String OVERRIDE_TYPE_PROVIDER_NAME = "override";

  @NotNull
  public static Map<String, PhpMetaTypeMappingsTable> getMap(Collection<PsiFile> files) {
    Map<String, PhpMetaTypeMappingsTable> map = new HashMap<>();

    // topLevel visits every element of each file, so nested calls are returned as well as
    // top-level statements.
    Collection<FunctionReference> overrides = topLevel(files, OVERRIDE_TYPE_PROVIDER_NAME);

    for (FunctionReference override : overrides) {
      // An exact string comparison, so only calls whose namespace name is exactly this value are
      // kept.
      if (!META_NAMESPACE_NAME.equals(override.getNamespaceName())) continue; // Do not process namespaces other than the meta one

      PsiElement[] parameters = override.getParameters();

      // The first argument is the call target and the second is the instruction call.
      if (parameters.length != 2) continue;

      PsiElement callable = parameters[0];

      // The instruction must itself be a call such as map(...), type(...) or elementType(...); any
      // other expression skips this override.
      FunctionReference instruction = parameters[1] instanceof FunctionReference ? (FunctionReference) parameters[1] : null;
      if (instruction == null) continue;


      // The target may be a reference, whose own signature is used, or a new expression, whose
      // class reference supplies the signature; any other kind leaves the signature null.
      PhpReference reference = null;
      if (callable instanceof PhpReference) {
        reference = (PhpReference) callable;
      }
      else if (callable instanceof NewExpression) {
        reference = ((NewExpression) callable).getClassReference();
      }

      String matchSignature = reference != null ? reference.getSignature() : null;

      // A null signature never gets a table, so such a call is skipped.
      if (matchSignature == null) continue;
      // An existing table is reused, so several overrides for one signature merge into the same
      // table.
      PhpMetaTypeMappingsTable types = map.get(matchSignature);
      if (types == null) {
        types = new PhpMetaTypeMappingsTable();
        map.put(matchSignature, types);
      }

      // For a target like \foo(1), the numeric first argument makes the index 1; otherwise it is
      // 0.
      addMetaTypeMappings(instruction, types, getParameterIndex(callable));
    }
    return map;
  }

  /**
   * Returns 0 when the target is not a function call, when its first argument is not a number
   * literal, or when the text does not parse as an int, for example because it is too large.
   */
  private static int getParameterIndex(PsiElement callable) {
    if (callable instanceof FunctionReference) {
      PsiElement firstParameter = ((FunctionReference)callable).getParameter(0);
      if (PhpPsiUtil.isOfType(firstParameter, PhpElementTypes.NUMBER)) {
        try {
          return Integer.parseInt(firstParameter.getText());
        } catch (NumberFormatException e) {
          // ignore
        }
      }
    }

    return 0;
  }

  private static void addMetaTypeMappings(FunctionReference instruction, PhpMetaTypeMappingsTable types, int parameterIndex) {
    // A null name becomes an empty string, which falls to the default branch and only logs a
    // warning.
    String instructionName = StringUtil.notNullize(instruction.getName());
    switch (instructionName) {
      case "map":  // map(["flag"=>"\cls"])
        collectParameterValueMapping(types, instruction, parameterIndex);
        break;
      case "type": // type($e)
        collectParameterTypeMapping(types, instruction);
        break;
      case "elementType":
        collectParameterElementTypeMapping(types, instruction);
        break;
      default:
        LOG.warn("no map for " + instructionName);
        break;
    }
  }

  /**
   * Expects a single array literal argument; any other shape adds nothing to the table.
   */
  private static void collectParameterValueMapping(PhpMetaTypeMappingsTable types, FunctionReference instruction, int parameterIndex) {
    PsiElement[] parameters = instruction.getParameters();
    if (parameters.length != 1) return;

    PhpPsiElement arr = (PhpPsiElement) parameters[0];
    if (arr instanceof ArrayCreationExpression) {
      for (ArrayHashElement element : ((ArrayCreationExpression) arr).getHashElements()) {
        PhpPsiElement key = element.getKey();
        PhpPsiElement value = element.getValue();

        String className = null;

        // A value of the form Foo::class contributes the text of its class reference, and a string
        // literal contributes its contents; entries with any other value are skipped.
        if (value instanceof ClassConstantReference) {
          PhpExpression classReference = ((ClassConstantReference) value).getClassReference();
          if (classReference == null) continue;

          className = classReference.getText();
        }
        else if (value instanceof StringLiteralExpression) {
          className = ((StringLiteralExpression) value).getContents();
        }

        if (className == null) continue;

        // String keys are stored by their contents, and constant or class-constant keys by their
        // signature; keys of any other kind, such as number literals, are dropped.
        if (key instanceof StringLiteralExpression) {
          String k = ((StringLiteralExpression) key).getContents();
          if (k.isEmpty()) {
            // An empty string key is replaced by this fixed fallback key before it is stored.
            k = "π"; // new key 'any other values'
          }
          // For example, 'a' => \Foo::class stores key a with class text \Foo under the index
          // computed in getMap.
          types.put(k, className, parameterIndex);
        }
        else if (key instanceof ConstantReference) {
          types.put(((ConstantReference)key).getSignature(), className, parameterIndex);
        }
        else if (key instanceof ClassConstantReference) {
          types.put(((ClassConstantReference)key).getSignature(), className, parameterIndex);
        }
      }
    }
  }

  /**
   * Stores the raw source text of the single argument, unresolved; for type(0) the stored text is
   * 0.
   */
  private static void collectParameterTypeMapping(PhpMetaTypeMappingsTable types, FunctionReference instruction) {
    PsiElement[] parameters = instruction.getParameters();
    if (parameters.length != 1) return; // support only 1 parameter case

    PhpPsiElement parameter = (PhpPsiElement) parameters[0];
    // special key marking the parameter type mapping
    types.put("\u03c0\u2020", parameter.getText());
  }

  /**
   * Works like collectParameterTypeMapping but stores under a different fixed key.
   */
  private static void collectParameterElementTypeMapping(PhpMetaTypeMappingsTable types, FunctionReference instruction) {
    PsiElement[] parameters = instruction.getParameters();
    if (parameters.length != 1) return; // support only 1 parameter case

    PhpPsiElement parameter = (PhpPsiElement) parameters[0];
    // special key marking the parameter element type mapping
    types.put("\u03c0e\u2020", parameter.getText());
  }

  /**
   * Finds function calls with the given name in the given inputs.
   *
   * @param roots files to be examined
   * @param key function name to be collected
   * @return collection of suitable function calls
   */
  private static Collection<FunctionReference> topLevel(Collection<PsiFile> roots, final String key) {
    // Roots that are not PhpPsiElement instances are skipped, and matches are added in visiting
    // order.
    Collection<FunctionReference> result = new SmartList<>();
    for (PsiElement root : roots) {
      if (root instanceof PhpPsiElement) {
        root.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpFunctionCall(FunctionReference reference) {
            // The comparison is case-sensitive and ignores namespaces; getMap checks the namespace
            // afterwards.
            if (key.equals(reference.getName())) {
              result.add(reference);
            }
          }
        });
      }
    }
    return result;
  }
}
