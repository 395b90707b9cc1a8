/*
 * Adds implementation stubs to a PHP class that an inspection flagged. The stubs cover its
 * abstract methods, its not-yet-implemented abstract property hooks and, on PHP 8.1+ when the
 * class implements Serializable, the serialize magic methods. applyFix gathers these candidates
 * into one name-keyed map, shows a selection dialog outside any write action, then runs
 * addMethodStubs inside one. addMethodStubs first records references for import, then inserts
 * property-hook fields, then regular methods in source order. PHPDoc-declared methods go to a
 * magic-methods handler. Finally, use statements are imported for every inserted element.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.actions.generation.PhpOverrideImplementMethodsHandlerBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpDeprecatedSerializableUsageInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection quick fix whose edits depend on the user's dialog choices, so it manages its own
 * write action.
 */
public class PhpAddMethodStubsQuickFix extends PhpQuickFixBase {

  @NotNull
  @Override
  public String getName() {
    return PhpBundle.message("intention.name.add.method.stubs");
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // The family name is the same localized text as the display name.
    return getName();
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();

    if (element instanceof PhpClass) {
      PhpClass klass = (PhpClass)element;

      // A non-empty validation message is shown to the user and the fix stops before any dialog or
      // edit.
      String error = validateClass(project, klass);
      if (StringUtil.isNotEmpty(error)) {
        showErrorMessage(project, error, element);
        return;
      }

      // Candidates are keyed by name. Hook entries are added after methods, so a hook whose name
      // equals a method name replaces that method in the map.
      Map<String, Method> methodsToImplement = getAbstractMethodsFromSuperClass(klass);
      methodsToImplement.putAll(getAbstractHooksFromSuperClass(klass));

      // Serialize magic methods are put last, so they override any same-named abstract method or
      // hook already collected.
      if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP810) &&
          PhpDeprecatedSerializableUsageInspection.implementsSerializable(klass)) {
        List<Method> serializeMagicMethods = PhpDeprecatedSerializableUsageInspection.getSerializeMagicMethods(project);
        serializeMagicMethods.forEach(m -> methodsToImplement.put(m.getName(), m));
      }

      final PhpOverrideImplementMethodsHandlerBase.MethodsToOverrideInfo selectedMethods =
        PhpOverrideImplementMethodsHandlerBase.selectMethodsToOverride(project,
                                                                       methodsToImplement,
                                                                       PhpBundle.message("choose.methods.to.implement"),
                                                                       true);
      // A null result means the dialog was cancelled, and the class is left untouched.
      if (selectedMethods == null) {
        return;
      }
      // An explicit write action is needed here because startInWriteAction returns false.
      ApplicationManager.getApplication().runWriteAction(() ->
                                                addMethodStubs(project, klass, selectedMethods.getSelectedMembers(),
                                                               selectedMethods.getDocOption(),
                                                               selectedMethods.isAddOverride()));
    }
  }

  /**
   * Collects the abstract methods of the class, keyed by name.
   */
  public static Map<String, Method> getAbstractMethodsFromSuperClass(@NotNull PhpClass klass) {
      Map<String, Method> methodsToImplement = new HashMap<>();
      Collection<Method> methods = klass.getMethods();
      for (Method method : methods) {
          if (method.isAbstract()) {
              methodsToImplement.put(method.getName(), method);
          }
      }
      return methodsToImplement;
  }

  /**
   * Keys each hook that PhpHierarchyChecksInspection reports as not implemented by its own name; a
   * later hook with the same name overwrites an earlier one. When there are none, an immutable
   * empty map is returned, so callers must copy rather than mutate it.
   */
  public static Map<String, PhpPropertyHook> getAbstractHooksFromSuperClass(@NotNull PhpClass klass) {
      List<PhpPropertyHook> abstractHooks = PhpHierarchyChecksInspection.getNonImplementedPropertyHooks(klass);
      if (abstractHooks.isEmpty()) {
          return Collections.emptyMap();
      }
      final HashMap<String, PhpPropertyHook> abstractHooksMap = new HashMap<>();
      abstractHooks.forEach(hook -> abstractHooksMap.put(hook.getName(), hook));
      return abstractHooksMap;
  }

  /**
   * Convenience form that uses INHERIT for doc comments and adds no Override attribute.
   */
  public static void addMethodStubs(@NotNull Project project, @NotNull PhpClass klass, @NotNull Collection<Method> methodsToImplement) {
    addMethodStubs(project, klass, methodsToImplement, PhpDocCreationOption.INHERIT, false);
  }

  public static void addMethodStubs(@NotNull Project project,
                                    @NotNull PhpClass klass,
                                    @NotNull Collection<Method> methodsToImplement,
                                    @NotNull PhpDocCreationOption docCreationOption,
                                    boolean addOverride) {
    // Only methods accepted by shouldAddMethodStub get regular stubs. Property hooks below are
    // taken from the unfiltered collection instead.
    List<Method> filteredMethodsToImplement =
      ContainerUtil.filter(methodsToImplement, m -> PhpHierarchyChecksInspection.shouldAddMethodStub(m, klass));

    PhpClassReferenceResolver referenceResolver = new PhpOverrideImplementMethodsHandlerBase.PhpIgnoreInternalAttributesReferenceResolver();
    for (Method method : filteredMethodsToImplement) {
      // Doc comments are processed for COPY_ALWAYS and DEFAULT, and for COPY_IF_ABSTRACT only on
      // abstract methods. For example, INHERIT yields false, as does COPY_IF_ABSTRACT on a
      // concrete method.
      boolean docOption = docCreationOption == PhpDocCreationOption.COPY_ALWAYS ||
                          docCreationOption == PhpDocCreationOption.DEFAULT ||
                          (docCreationOption == PhpDocCreationOption.COPY_IF_ABSTRACT && method.isAbstract());
      // References are collected from each source method before insertion, so importReferences at
      // the end can add use statements for the copied types.
      referenceResolver.processElement(method, docOption);
    }

    // Hook fields are inserted first. The returned list is then extended with every later inserted
    // element so all of them get imports.
    List<PsiElement> insertedStubs =
      insertFieldsWithPropertyHooks(klass,
                                    ContainerUtil.filterIsInstance(methodsToImplement, PhpPropertyHook.class),
                                    project, addOverride);

    // Created lazily, only when at least one selected member is a PhpDocMethod.
    PhpImplementCallMagicMethodsHandler magicMethodsHandler = null;
    for (Method m : orderMethodsAsInOriginalFiles(filteredMethodsToImplement)) {
      if (m instanceof PhpDocMethod) {
        if (magicMethodsHandler == null) {
          magicMethodsHandler = new PhpImplementCallMagicMethodsHandler(project, klass);
        }
        magicMethodsHandler.addDocMethod((PhpDocMethod)m);
      }
      else {
        PsiElement inserted = addMethodStub(klass, m, docCreationOption, addOverride);
        if (inserted != null) {
          insertedStubs.add(inserted);
        }
      }
    }

    // Runs once after all doc methods have been registered, so the class doc comment is rewritten
    // a single time. A __call override is added only when the handler decides it is needed.
    if (magicMethodsHandler != null) {
      PsiElement docComment = magicMethodsHandler.updateClassDoc();
      if (docComment != null) {
        insertedStubs.add(docComment);
      }
      PsiElement overridenMethodCall = magicMethodsHandler.overrideCallMethodIfNeeded();
      if (overridenMethodCall != null) {
        insertedStubs.add(overridenMethodCall);
      }
    }

    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(klass);
    // A scope for use statements must exist, because importReferences needs a non-null holder.
    assert scopeHolder != null;
    referenceResolver.importReferences(scopeHolder, insertedStubs);
  }

  /**
   * Handles each containing field only once. If the class already declares a same-named field,
   * missing hook types are written into that field's hook list, and abstract hooks of the same
   * type are replaced. Otherwise a whole new field carrying the selected hooks is added before the
   * class's last child.
   */
  private static List<PsiElement> insertFieldsWithPropertyHooks(PhpClass klass,
                                                                Collection<PhpPropertyHook> abstractHooks,
                                                                Project project,
                                                                boolean addOverride) {
    final List<PsiElement> insertedFields = new ArrayList<>();
    Set<String> visited = new HashSet<>();
    Field[] fields = klass.getOwnFields();
    abstractHooks.forEach(hook -> {
      Field superField = hook.getContainingField();
      if (superField == null) return;

      // A field with both get and set hooks selected appears twice in abstractHooks. The visited
      // set skips the second occurrence because the first pass handles all of its hooks.
      if (!visited.add(superField.getName())) return;
      Field ownField = ContainerUtil.find(fields, f -> f.getName().equals(superField.getName()));
      PsiElement inserted = null;
      if (ownField != null) {
        // Hook types the own field already implements concretely, which must not be generated
        // again.
        Set<PhpPropertyHook.PhpPropertyHookType> implementedHookTypes = ownField.getPropertyHooksList().stream()
          .filter(it -> !it.isAbstract())
          .map(PhpPropertyHook::getHookType)
          .collect(Collectors.toSet());
        superField.getPropertyHooksList().forEach(it -> {
          PhpPropertyHook.PhpPropertyHookType hookType = it.getHookType();
          // Skips hook types that are already implemented and hooks the user did not select.
          if (implementedHookTypes.contains(hookType) ||
              !abstractHooks.contains(it)) {
            return;
          }
          final PhpPropertyHook existingAbstractHook = ContainerUtil.find(ownField.getPropertyHooksList(), h -> h.getHookType() == hookType);
          // Attributes come from the existing abstract hook when there is one. Otherwise the text
          // is the Override attribute when requested, or empty.
          String attributesText = (existingAbstractHook != null)
                                  ? PhpCodeUtil.getAttributeTextForOverride(existingAbstractHook, addOverride)
                                  : (addOverride ? "\\Override" : "");
          PhpPropertyHook createdHook = PhpPsiElementFactory.createPropertyHook(superField.getProject(), hookType, superField.getName(), attributesText);
          PsiElement existingHooks = FieldImpl.getPropertyHooksContainer(ownField);
          // If the own field has no hook container, the created hook is discarded and nothing is
          // inserted for it.
          if (existingHooks != null) {
            if (existingAbstractHook != null) {
              existingAbstractHook.replace(createdHook);
            }
            else {
              // New hooks go right after the container's first child, ahead of any existing hooks.
              existingHooks.addAfter(createdHook, existingHooks.getFirstChild());
            }
          }
        });
      }
      else {
        PhpPsiElement newClassField = createClassFieldWithSuperFieldPropertyHooks(project, superField, abstractHooks, addOverride);
        inserted = klass.addBefore(newClassField, klass.getLastChild());
      }

      insertedFields.add(inserted);
    });

    return insertedFields;
  }

  /**
   * Concatenates attribute text and hook text for every selected hook of the super field and wraps
   * the result in braces. If none are selected, hooks is null. The new field keeps the super
   * field's access, state, readonly flag, name, default value and declared type, but is marked
   * implemented.
   */
  private static PhpPsiElement createClassFieldWithSuperFieldPropertyHooks(Project project, Field superField, Collection<PhpPropertyHook> abstractHooks, boolean addOverride) {
    StringBuilder builder = new StringBuilder();
    superField.getPropertyHooksList().forEach(hook -> {
      if (!abstractHooks.contains(hook)) {
        return;
      }
      builder.append(PhpCodeUtil.getAttributeTextForOverride(hook, addOverride));
      String hookText = PhpCodeUtil.getPropertyHookText(superField.getName(), hook.getHookType());
      builder.append(hookText);
    });

    String hooks = builder.isEmpty() ? null : "{" + builder + "}";
    final PhpModifier superModifier = superField.getModifier();
    PhpModifier modifier = PhpModifier.instance(superModifier.getAccess(), PhpModifier.Abstractness.IMPLEMENTED, superModifier.getState());
    return PhpPsiElementFactory.createClassField(project,
                                                 modifier,
                                                 superField.isReadonly(),
                                                 superField.getName(),
                                                 PhpMoveClassMemberBase.getDefaultValueText(superField),
                                                 superField.getDeclaredType().toString(), hooks);
  }

  /**
   * Renders the overriding method as text and parses it inside a temporary class. The doc comment
   * and the method are then copied before klass's last child. Returns null when parsing yields no
   * class or no method.
   */
  @Nullable
  public static PsiElement addMethodStub(PhpClass klass, Method method, PhpDocCreationOption option, boolean addOverride) {
    PsiElement insertedMethod = null;
    String template = PhpCodeUtil.createOverridingMethodText(klass, method, option, addOverride);
    PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), template);

    if (container != null) {
      // Walks all siblings, not just PSI children. Children are visited in order, so a doc comment
      // lands before its method. Elements without an AST node are skipped.
      for (PsiElement childElement = container.getFirstPsiChild(); childElement != null; childElement = childElement.getNextSibling()) {
        ASTNode childNode = childElement.getNode();
        if (childNode == null) {
          continue;
        }
        if (childElement instanceof PhpDocComment) {
          klass.addBefore(childElement, klass.getLastChild());
        }
        if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
          insertedMethod = klass.addBefore(childElement, klass.getLastChild());
        }
      }
    }
    return insertedMethod;
  }

  /**
   * Sorts a copy, so the caller's collection is unchanged. Members from the same file are ordered
   * by text offset, so offsets 120 and 40 sort as 40 then 120. Members from different files are
   * ordered by file name.
   */
  public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {
    members = new ArrayList<>(members);
    ((List<Method>)members).sort((o1, o2) -> {
      PsiElement psiElement = o1.getOriginalElement();
      PsiElement psiElement2 = o2.getOriginalElement();
      PsiFile containingFile = psiElement.getContainingFile();
      PsiFile containingFile2 = psiElement2.getContainingFile();
      if (containingFile == containingFile2) {
        return psiElement.getTextOffset() - psiElement2.getTextOffset();
      }
      return containingFile.getName().compareTo(containingFile2.getName());
    });
    return members;
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the selection dialog out of a write action. The edits are wrapped
    // explicitly in applyFix.
    return false;
  }

  @NotNull
  @Override
  public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // The preview is a fixed HTML description rather than a diff, because the inserted code
    // depends on the dialog selection.
    return new IntentionPreviewInfo.Html(
      PhpBundle.message(
        "shows.dialog.with.methods.from.implemented.interface.selected.methods.will.be.inserted.into.the.class.after.dialog.confirmation"));
  }
}
