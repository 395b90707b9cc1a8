/*
 * Reports PHPUnit stubbing helpers such as $this->returnValue(x) that are passed into an outer
 * will(...) call, and offers to rewrite the pair into the direct will-style call. The visitor
 * first filters each method reference through isSuitableMethod. It then scans the PHPUnit versions
 * cached for the project's local settings and registers a problem when any of them is at least
 * 11.0.0, or when running in unit test mode. The quick fix receives the reported name identifier
 * and rewrites the surrounding PSI in place.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Inspection to detect usages of PHPUnit methods deprecated in PHPUnit 11.
 */
public class PhpUnitDeprecatedCallsIn11VersionInspection extends PhpInspection {
  /**
   * Keys are the TestCase helper names that get reported; each value is the will-style method that
   * replaces the whole will(helper(...)) pair, so one entry here both enables detection and names
   * the fix target.
   */
  private static final Map<String, String> DEPRECATED_CALLS = Map.of(
    "onConsecutiveCalls", "willReturn",
    "returnValue", "willReturn",
    "returnValueMap", "willReturnMap",
    "returnArgument", "willReturnArgument",
    "returnSelf", "willReturnSelf",
    "returnCallback", "willReturnCallback"
  );

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Rejects references whose name is not a key, whose enclosing call is not will, or which
        // do not resolve only into TestCase.
        if (!isSuitableMethod(reference)) return;
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;
        // The problem is anchored on the name token, and the quick fix relies on that: it finds
        // the helper's argument list as the token's next sibling.
        PsiElement identifier = nameNode.getPsi();
        // This is never null here because isSuitableMethod already checked that the key exists;
        // for example, returnValue gives willReturn.
        String name = DEPRECATED_CALLS.get(reference.getName());
        boolean shouldNotify = false;
        @NotNull Collection<PhpUnitSettings> instance = PhpUnitSettingsManager.getInstance(holder.getProject()).getLocalSettings();
        // The flag is only ever set, never cleared, so one matching configuration is enough;
        // versions 10.5.0 and 11.1.0 notify because of the second.
        for (PhpUnitSettings settings : instance) {
          String version = PhpTestFrameworkVersionCache.getCache(holder.getProject(), settings);
          // An empty or missing cached version is skipped rather than compared.
          if (StringUtil.isNotEmpty(version) && PhpTestFrameworkVersionDetector.versionCompare(version, "11.0.0") >= 0) {
            shouldNotify = true;
          }
        }
        // In unit test mode the version gate is bypassed, so the problem is reported even with no
        // configured settings.
        if (shouldNotify || ApplicationManager.getApplication().isUnitTestMode()) {
          holder.registerProblem(identifier, buildDescription(reference.getName()), new PhpUnitReplaceWithExistingMethodQuickFix(name));
        }
      }
    };
  }

  private static @NotNull @InspectionMessage String buildDescription(String methodName) {
    return PhpBundle.message("inspection.phpunit.will.deprecation", methodName, DEPRECATED_CALLS.get(methodName));
  }

  private static boolean isSuitableMethod(@NotNull MethodReference reference) {
    String referenceName = reference.getName();
    if (referenceName == null) return false;
    if (!DEPRECATED_CALLS.containsKey(referenceName)) return false;
    // Takes the nearest enclosing method call; for $mock->will($this->returnValue(5)) this is the
    // will call whose argument list holds this reference.
    MethodReference willMethodReference = PhpPsiUtil.getParentOfClass(reference, MethodReference.class);
    PsiElement type = PhpPsiUtil.getChildOfType(willMethodReference, PhpTokenTypes.IDENTIFIER);
    if (type == null) return false;
    // Only the exact text will matches, so an enclosing call such as willReturn or method is
    // rejected.
    if (willMethodReference != null && type.getText().equals("will")) {
      Set<PhpClass> classes = reference.multiResolveStrict(Method.class).stream()
        .map(PhpClassMember::getContainingClass).filter(Objects::nonNull).collect(Collectors.toSet());
      // Every resolved target must be declared in TestCase. An unresolved reference yields an
      // empty set and is rejected, as is one that also resolves to a same-named method in another
      // class.
      return !classes.isEmpty() && ContainerUtil.and(classes, c -> "\\PHPUnit\\Framework\\TestCase".equals(c.getFQN()));
    }
    return false;
  }

  /**
   * Receives the inner call's name identifier as element; myNewMethodName is the map value chosen
   * for that call.
   */
  private static class PhpUnitReplaceWithExistingMethodQuickFix extends PsiUpdateModCommandQuickFix implements HighPriorityAction {
    private final @NotNull String myNewMethodName;

    private PhpUnitReplaceWithExistingMethodQuickFix(@NotNull String newMethodName) {
      myNewMethodName = newMethodName;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.suggested.call.in.phpunit.11");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Moves the inner call's arguments into the outer call and renames the outer method
      ParameterList
        newList = PhpPsiUtil.getParentOfClass(element, ParameterList.class);
      // Trace for will($this->returnValue(5)): element is returnValue, oldList is its (5), newList
      // is will's argument list, and name is the will identifier, so the result is willReturn(5).
      ParameterList oldList = (ParameterList)PhpPsiUtil.getNextSiblingByCondition(
        element,
        i -> i instanceof ParameterList);
      // If either list is missing nothing changes; if only the name is missing, the arguments are
      // moved but no rename happens.
      if (newList != null) {
        PsiElement name = PhpPsiUtil.getPrevSiblingByCondition(newList, i -> PhpPsiUtil.isOfType(i, PhpTokenTypes.IDENTIFIER));
        if (oldList != null) {
          // Replacing newList drops the $this->returnValue(...) call entirely, leaving only its
          // arguments inside the outer call.
          newList.replace(oldList);
          if (name != null) {
            name.replace(
              PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, myNewMethodName)
            );
          }
        }
      }
    }

    @Override
    public @NotNull String getName() {
      // The shown text names the replacement method, for example willReturnMap for returnValueMap.
      return PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", myNewMethodName);
    }
  }
}
