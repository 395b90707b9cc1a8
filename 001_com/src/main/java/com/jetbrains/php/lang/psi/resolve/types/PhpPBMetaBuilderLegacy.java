package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the older form of the meta files: in the meta namespace, an array assigned to
 * $STATIC_METHOD_TYPES maps a call (\Factory::make('')) to its rules: '' == '@' (the argument value is the
 * class name, with @ standing for it) or 'name' instanceof \Cls. The rules fill the same mapping tables as
 * the override() form, keyed by the call's signature.
 */
public final class PhpPBMetaBuilderLegacy {
  @NonNls public static final String STATIC_METHOD_TYPES = "STATIC_METHOD_TYPES";

  private PhpPBMetaBuilderLegacy() {
  }

  public static @NotNull Map<String, PhpMetaTypeMappingsTable> getMap(@NotNull Collection<PsiFile> files) {
    Map<String, PhpMetaTypeMappingsTable> map = new HashMap<>();
    for (PsiFile file : files) {
      for (AssignmentExpression assignment : PsiTreeUtil.findChildrenOfType(file, AssignmentExpression.class)) {
        if (!(assignment.getVariable() instanceof Variable variable) || !STATIC_METHOD_TYPES.equals(variable.getName())) continue;
        PhpNamespace namespace = PsiTreeUtil.getParentOfType(assignment, PhpNamespace.class);
        // The FQN is compared with a trailing backslash appended. A file outside the meta
        // namespace, or with no namespace, is skipped.
        if (namespace == null || !PhpPBMetaBuilderNew.META_NAMESPACE_NAME.equals(namespace.getFQN() + "\\")) continue;
        if (!(assignment.getValue() instanceof ArrayCreationExpression calls)) continue;
        for (ArrayHashElement call : calls.getHashElements()) {
          // Only references and new expressions give a signature. Other keys, and values that are
          // not arrays, add nothing.
          String signature = getSignature(call.getKey());
          if (signature == null || !(call.getValue() instanceof ArrayCreationExpression rules)) continue;
          // Several files may name the same call; their rules are merged into one table.
          PhpMetaTypeMappingsTable table = map.computeIfAbsent(signature, s -> new PhpMetaTypeMappingsTable());
          for (PsiElement value : rules.getChildren()) {
            // A rule stands in the array directly or inside its array value element.
            BinaryExpression rule = value instanceof BinaryExpression ? (BinaryExpression)value : PsiTreeUtil.getChildOfType(value, BinaryExpression.class);
            if (rule != null) addRule(table, rule);
          }
        }
      }
    }
    return map;
  }

  private static String getSignature(PhpPsiElement call) {
    PhpReference reference = call instanceof PhpReference ? (PhpReference)call :
                             call instanceof NewExpression ? ((NewExpression)call).getClassReference() : null;
    return reference != null ? reference.getSignature() : null;
  }

  /** '' == '@' maps a value (the empty key: any value) to a pattern; 'name' instanceof \Cls maps it to the class. */
  private static void addRule(PhpMetaTypeMappingsTable table, BinaryExpression rule) {
    // A rule whose left side is not a string literal is dropped without notice.
    if (!(rule.getLeftOperand() instanceof StringLiteralExpression key)) return;
    PsiElement operation = rule.getOperation();
    PsiElement right = rule.getRightOperand();
    if (operation == null || right == null) return;
    String type;
    // "==" needs a string literal on the right and takes its contents. "instanceof", in any case,
    // takes the right side's text as written.
    if ("==".equals(operation.getText()) && right instanceof StringLiteralExpression pattern) {
      type = pattern.getContents();
    }
    else if ("instanceof".equalsIgnoreCase(operation.getText())) {
      type = right.getText();
    }
    else {
      return;
    }
    String k = key.getContents();
    // An empty key means any value and is stored under a fixed substitute key. Every rule goes to
    // argument index 0.
    table.put(k.isEmpty() ? "\u03c0" : k, type, 0);
  }
}
