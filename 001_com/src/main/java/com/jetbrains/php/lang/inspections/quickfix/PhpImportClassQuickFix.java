/*
 * Offers PHP classes, interfaces, traits or attributes as import candidates for an unresolved
 * reference, and can rewrite the reference to a qualified class reference. getCandidates strips a
 * trailing "[]" from the reference text and picks an Options lookup from the reference's parent
 * element via getImportOptions. It then passes the index results through addFilteredClasses, which
 * keys them by FQN and drops ignorable namespaces. The overridden apply, popup and choose hooks
 * each call the superclass first and then log usage statistics with the candidate count and the
 * place of the reference.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex;
import com.jetbrains.php.statistics.PhpImportClassUsagesCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpImportClassQuickFix extends PhpBaseImportQuickFix<PhpClass> {

  /**
   * Shared instance: the class declares no instance fields, so one object can serve every
   * reference.
   */
  public static final PhpImportClassQuickFix INSTANCE = new PhpImportClassQuickFix();

  /**
   * Namespaces whose classes are never offered. addFilteredClasses compares them by exact string
   * equality with getNamespaceName, so the leading and trailing backslashes must match that
   * format.
   */
  public static final @NotNull String[] IGNORABLE_NAMESPACES = new String[]{"\\___PHPSTORM_HELPERS\\"};

  public static @IntentionFamilyName String getNameText() {
    return PhpBundle.message("quickfix.import.class.name");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  protected void applyDirectly(@NotNull Project project, PhpReference classReference, PhpNamedElement phpNamedElement) {
    super.applyDirectly(project, classReference, phpNamedElement);
    // Intention previews run the same code, so logging is skipped for preview elements; otherwise
    // every preview would count as an invocation.
    if (!IntentionPreviewUtils.isPreviewElement(classReference)) {
      // The direct path picks a single element without a popup, so zero is logged as the candidate
      // count.
      PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED.log(0, PhpImportClassUsagesCollector.getPlace(classReference));
    }
  }

  @Override
  protected void showPopup(@NotNull Project project, PhpReference classReference, List<PhpNamedElement> allCandidates, Editor editor) {
    super.showPopup(project, classReference, allCandidates, editor);
    if (!IntentionPreviewUtils.isPreviewElement(classReference)) {
      // Logs how many candidates the popup offered.
      PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED.log(
        allCandidates.size(), PhpImportClassUsagesCollector.getPlace(classReference));
    }
  }

  @Override
  protected void chooseElement(@NotNull Project project,
                               @NotNull PhpNamedElement element,
                               PhpReference classReference,
                               List<PhpNamedElement> allCandidates) {
    super.chooseElement(project, element, classReference, allCandidates);
    if (IntentionPreviewUtils.isPreviewElement(classReference)) return;
    PhpImportClassUsagesCollector.IMPORT_CLASS_POPUP_CLOSED.log(
      allCandidates.size(),
      PhpImportClassUsagesCollector.getPlace(classReference)
    );
  }

  @Override
  protected void applyFixFromPopup(@NotNull Project project,
                                   PhpReference classReference,
                                   @NotNull PhpNamedElement element,
                                   List<PhpNamedElement> allCandidates) {
    super.applyFixFromPopup(project, classReference, element, allCandidates);
    // indexOf gives the zero-based position of the chosen element in the offered list, or -1 if it
    // is not in it.
    PhpImportClassUsagesCollector.IMPORT_CLASS_INVOKED_FROM_POPUP.log(allCandidates.size(),
                                                                      PhpImportClassUsagesCollector.getPlace(classReference),
                                                                      allCandidates.indexOf(element));
  }

  @Override
  protected @NlsContexts.Command @NotNull String getCommandName() {
    return getNameText();
  }

  @Override
  protected @NotNull String getImportPopupTitle() {
    return PhpBundle.message("quickfix.import.class.popup.title");
  }

  @Override
  protected @Nullable String getImportKeyword() {
    // Class imports take no keyword, whereas the constant and function fixes return "const" and
    // "function".
    return null;
  }

  @Override
  protected void replaceReference(@NotNull Project project, @NotNull PhpReference reference, @NotNull String fqn) {
    // Builds a new class reference from the presentable form of the FQN; replace then swaps it
    // into the tree in place of the old reference.
    final ClassReference qualifiedClassReference = PhpPsiElementFactory.createClassReference(project, PhpLangUtil.toPresentableFQN(fqn));

    reference.replace(qualifiedClassReference);
  }

  @Override
  public @NotNull Collection<PhpClass> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    // Plural type text is reduced to its element name, e.g. "Foo[]" becomes "Foo"; plain "Foo" is
    // used as is.
    final String name =
      PhpType.isPluralType(reference.getText()) ? StringUtil.trimEnd(reference.getText(), "[]") : reference.getText();

    // LinkedHashMap keeps the lookup order, so classes come first for IMPORT_ALL. It also merges
    // duplicates: a repeated FQN keeps its first position but takes the later class value.
    Map<String, PhpClass> candidates = new LinkedHashMap<>();
    addFilteredClasses(candidates, getImportOptions(reference).getClasses(project, name));

    return candidates.values();
  }

  /**
   * Each constant maps a syntactic context to an index query by short name.
   */
  private enum Options {
    IMPORT_INTERFACES {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getInterfacesByName(name);
      }
    },
    IMPORT_CLASSES {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getClassesByName(name);
      }
    },
    IMPORT_TRAITS {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        return PhpIndex.getInstance(project).getTraitsByName(name);
      }
    },
    IMPORT_ALL {
      @Override
      public Collection<PhpClass> getClasses(Project project, String name) {
        // A mutable list is needed to concatenate the three separate index results.
        final Collection<PhpClass> res = new ArrayList<>();
        //always classes go first in quick fix
        res.addAll(IMPORT_CLASSES.getClasses(project, name));
        res.addAll(IMPORT_INTERFACES.getClasses(project, name));
        res.addAll(IMPORT_TRAITS.getClasses(project, name));
        return res;
      }
    },
    IMPORT_ATTRIBUTES {
      @Override
      public @Unmodifiable Collection<PhpClass> getClasses(Project project, String name) {
        // Starts from all three kinds, then keeps only those that PhpAttributesFQNsIndex reports
        // as having a root attribute.
        return ContainerUtil.filter(IMPORT_ALL.getClasses(project, name), PhpAttributesFQNsIndex::hasRootAttribute);
      }
    }
    ;


    public abstract @Unmodifiable Collection<PhpClass> getClasses(Project project, String name);
  }


  /**
   * Writes into targetList and does not clear it, so a caller can merge several sources into one
   * map.
   */
  private static void addFilteredClasses(@NotNull Map<String, PhpClass> targetList, @NotNull Collection<PhpClass> sourceClasses) {
    for (PhpClass phpClass : sourceClasses) {
      String namespace = phpClass.getNamespaceName();

      boolean ignore = false;
      // Linear scan; the array holds one entry, so the cost stays trivial.
      for (String ignorableNamepsace : IGNORABLE_NAMESPACES) {
        if (ignorableNamepsace.equals(namespace)) {
          ignore = true;
          break;
        }
      }

      if (ignore) continue;

      // Keyed by FQN, so the same class found by two lookups appears once.
      targetList.put(phpClass.getFQN(), phpClass);
    }
  }

  /**
   * Decides by the element type of the reference's direct parent; the checks run in this order and
   * the first match wins.
   */
  public static @NotNull Options getImportOptions(@NotNull PhpReference classReference) {
    final PsiElement target = classReference.getParent();

    IElementType targetType = PsiUtilCore.getElementType(target);

    if (targetType == PhpStubElementTypes.ATTRIBUTE) {
      return Options.IMPORT_ATTRIBUTES;
    }

    if (targetType == PhpStubElementTypes.USE) {
      // use Trait
      if (PhpPsiUtil.getParentOfClass((target), PhpClass.class) != null) {
        return Options.IMPORT_TRAITS;
      }
    }

    if (targetType == PhpElementTypes.IMPLEMENTS_LIST) {
      return Options.IMPORT_INTERFACES;
    }

    // Both extends and new need a concrete class, so interfaces and traits are not offered there.
    if (targetType == PhpElementTypes.EXTENDS_LIST || targetType == PhpElementTypes.NEW_EXPRESSION) {
      return Options.IMPORT_CLASSES;
    }

    // Any other context, such as a type hint, offers all three kinds.
    return Options.IMPORT_ALL;
  }

}
