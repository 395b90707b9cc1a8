/*
 * Reports concrete PHP classes that reach the \Serializable interface through a class named in
 * their implements or extends list, unless their hierarchy already has public non-static
 * __serialize and __unserialize. The problem is placed on the first qualifying reference. It
 * offers a quick fix that takes the two magic method declarations from the object class returned
 * by getObject and drops those the class hierarchy already has. The fix then inserts stubs for the
 * rest and places the caret in the body of the stub whose name sorts first. PHP 8.1 is declared as
 * the minimum supported language level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiBasedModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.inspections.classes.PhpAddMethodStubsQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpDeprecatedSerializableUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(@NotNull PhpClass clazz) {
        // Abstract classes are never reported, whatever they implement.
        if (clazz.isAbstract()) {
          return;
        }

        // Implements references come before extends references, so when both lists qualify the
        // problem lands on an implements entry.
        List<ClassReference> classReferences = ContainerUtil.concat(clazz.getImplementsList().getReferenceElements(),
                                                                    clazz.getExtendsList().getReferenceElements());
        var serializableClassReference = ContainerUtil.find(classReferences, r -> implementsSerializable(r));
        if (serializableClassReference == null) return;

        // The method walk runs only after a qualifying reference is found, so classes unrelated to
        // Serializable skip it.
        if (hasSerializeMagicMethods(clazz)) {
          return;
        }

        holder.problem(serializableClassReference,
                       PhpBundle.message("class.implements.the.serializable.interface.which.is.deprecated"))
          .fix(new PhpAddSerializeMagicMethodsQuickFix(clazz))
          .register();
      }
    };
  }

  /**
   * An unresolved reference gives false. Under ambiguous resolution every candidate must reach
   * Serializable, so one candidate without it makes the whole reference not count.
   */
  private static boolean implementsSerializable(@NotNull ClassReference classReference) {
    var classes = classReference.multiResolveStrict(PhpClass.class);
    return !classes.isEmpty() &&
           ContainerUtil.all(classes,
                             c -> implementsSerializable(c));
  }

  /**
   * The FQN is compared case-insensitively and must belong to an interface. The callback returns
   * false once a match is found, which stops processSupers early.
   */
  public static boolean implementsSerializable(@NotNull PhpClass clazz) {
    var result = new Ref<>(false);
    PhpClassHierarchyUtils.processSupers(clazz, true, false,
                                         i -> {
                                           if (i.isInterface() && StringUtil.equalsIgnoreCase(i.getFQN(), "\\Serializable")) {
                                             result.set(true);
                                           }
                                           return !result.get();
                                         }
    );

    return result.get();
  }

  /**
   * Both methods must be found; having only one of them still returns false, so the class is
   * reported.
   */
  private static boolean hasSerializeMagicMethods(@NotNull PhpClass clazz) {
    final Ref<Boolean> hasSerializeMagicMethod = new Ref<>(false);
    final Ref<Boolean> hasUnserializeMagicMethod = new Ref<>(false);

    PhpClassHierarchyUtils.processMethods(
      clazz, clazz, (method, subClass, baseClass) -> {
        // Static or non-public methods are ignored and the walk continues past them.
        if (!method.isStatic() && method.getAccess().isPublic()) {
          if (PhpLangUtil.equalsFunctionNames("__serialize", method.getName())) {
            hasSerializeMagicMethod.set(true);
          }

          if (PhpLangUtil.equalsFunctionNames("__unserialize", method.getName())) {
            hasUnserializeMagicMethod.set(true);
          }

          // The walk stops as soon as both flags are set.
          return !hasSerializeMagicMethod.get() || !hasUnserializeMagicMethod.get();
        }
        return true;
      }, false, false);

    return hasSerializeMagicMethod.get() && hasUnserializeMagicMethod.get();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }

  /**
   * These object-class declarations serve as templates for the stubs. The list is empty when the
   * project has no object class, and then the quick fix has nothing to add.
   */
  public static @Unmodifiable List<@NotNull Method> getSerializeMagicMethods(@NotNull Project project) {
    PhpClass object = PhpClassHierarchyUtils.getObject(project);
    if (object == null) return Collections.emptyList();

    return ContainerUtil.filter(object.getMethods(),
                                m -> PhpLangUtil.equalsFunctionNames("__serialize", m.getName()) ||
                                     PhpLangUtil.equalsFunctionNames("__unserialize", m.getName()));
  }

  static class PhpAddSerializeMagicMethodsQuickFix extends PsiBasedModCommandAction<@NotNull PhpClass> {
    /**
     * Each name is wrapped in single quotes and fixed when the fix is created, so the label
     * reflects the class as it was when the problem was registered.
     */
    private final @Unmodifiable List<String> myMethodNames;

    PhpAddSerializeMagicMethodsQuickFix(@NotNull PhpClass clazz) {
      super(clazz);
      myMethodNames = ContainerUtil.map(
        getNotImplementedSerializeMagicMethods(clazz),
        m -> "'" + m.getName() + "'"
      );
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PhpClass element) {
      // With two missing methods the plural message gets "'__serialize', '__unserialize'"; with
      // one, the singular message gets that name; with none, the family name is shown.
      String text = myMethodNames.size() > 1
                    ? PhpBundle.message("add.serialize.magic.methods", String.join(", ", myMethodNames))
                    : myMethodNames.size() == 1
                      ? PhpBundle.message("add.serialize.magic.method", myMethodNames.get(0))
                      : getFamilyName();
      return Presentation.of(text);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("add.serialize.magic.methods", "'__serialize'/'__unserialize'");
    }

    @Override
    protected @NotNull ModCommand perform(@NotNull ActionContext context, @NotNull PhpClass clazz) {
      // Missing methods are recomputed here, not read from myMethodNames, so the stubs match the
      // class at the moment the fix runs.
      var notImplementedSerializableMagicMethods = getNotImplementedSerializeMagicMethods(clazz);

      return ModCommand.psiUpdate(clazz, (writableClass, updater) -> {
        // Results of addMethodStub that are not Method instances are dropped.
        var insertedMethods =
          StreamEx.of(notImplementedSerializableMagicMethods)
            .map(m -> PhpAddMethodStubsQuickFix.addMethodStub(writableClass, m, PhpDocCreationOption.NONE, false))
            .select(Method.class)
            .toSet();

        // Sorting by name puts "__serialize" before "__unserialize" because 's' precedes 'u', so
        // that stub gets the caret when both are inserted.
        var firstInsertedMethod = insertedMethods.stream()
          .min(Comparator.comparing(PhpNamedElement::getName));

        if (firstInsertedMethod.isEmpty()) {
          return;
        }

        moveCaretInsideMethod(firstInsertedMethod.get(), updater);
      });
    }

    /**
     * The list is copied into an ArrayList because getSerializeMagicMethods returns an
     * unmodifiable list and removeIf needs a mutable one.
     */
    private static @NotNull List<Method> getNotImplementedSerializeMagicMethods(@NotNull PhpClass clazz) {
      List<Method> serializeMagicMethods = new ArrayList<>(getSerializeMagicMethods(clazz.getProject()));

      if (serializeMagicMethods.isEmpty()) return serializeMagicMethods;

      PhpClassHierarchyUtils.processMethods(
        clazz, clazz, (method, baseClass, subClass) -> {
          // Here any hierarchy method with a matching name removes the template, whatever its
          // access or static modifier.
          serializeMagicMethods.removeIf(m -> PhpLangUtil.equalsFunctionNames(method.getName(), m.getName()));
          // Returning false once every template is removed ends the walk early.
          return !serializeMagicMethods.isEmpty();
        }, false, false
      );

      return serializeMagicMethods;
    }

    private static void moveCaretInsideMethod(@NotNull Method method, @NotNull ModPsiUpdater updater) {
      // Without a GroupStatement there is no body to place the caret in, and the caret stays where
      // it was.
      PsiElement groupStatement = PsiTreeUtil.findChildOfType(method, GroupStatement.class);
      if (groupStatement == null) {
        return;
      }

      // The caret goes to the first non-whitespace sibling after the group's first child; when
      // that is null the caret is left unmoved.
      PsiElement body = ObjectUtils.doIfNotNull(groupStatement.getFirstChild(),
                                                f -> PhpPsiUtil.getNextSiblingIgnoreWhitespace(f, true));
      if (body != null) {
        updater.moveCaretTo(body);
      }
    }
  }
}
