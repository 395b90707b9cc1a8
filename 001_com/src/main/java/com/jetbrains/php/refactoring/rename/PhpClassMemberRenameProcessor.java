/*
 * Renames PHP class members together with related members in the class hierarchy, and narrows the
 * reference search for private members. prepareRenaming gathers the super members, the members
 * overriding each of those, and the members overriding the renamed one, then maps each of them to
 * the new name. For a private member, findReferences searches only the member's own file unless
 * the global-scope flag is on; subclasses hold that flag through the abstract getter and setter.
 * The dialog built for private members shows a checkbox for the flag and writes the choice back
 * before the rename runs.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.ui.NonFocusableCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpClassMemberRenameProcessor extends RenamePsiElementProcessor
{
  /**
   * Subclasses store this flag; findReferences reads it, and the private-member dialog both reads
   * and writes it.
   */
  protected abstract boolean isSearchInGlobalScope();

  protected abstract void setSearchInGlobalScope(final boolean value);

  @Override
  public void prepareRenaming(@NotNull final PsiElement element, @NotNull final String newName, @NotNull final Map<PsiElement, String> allRenames)
  {
    PhpClassMember method = (PhpClassMember)element;
    method.getProject();
    // The single collector below adds to this one list on every hierarchy walk, so super members
    // and overriders end up together; a member reached by more than one walk is added again, and
    // the repeated put just maps it to the same name.
    ArrayList<PhpClassMember> methods = new ArrayList<>();

    PhpClassHierarchyUtils.HierarchyClassMemberProcessor collect =
      (member, subClass, baseClass) -> {
        methods.add(member);
        return true;
      };

    PhpClassHierarchyUtils.processSuperMembers(method, collect);
    // The copy is taken because the collector keeps appending to methods while overriders are
    // processed; looping over methods itself would throw ConcurrentModificationException. Only
    // overriders of the super members found before the loop are walked, not overriders of
    // overriders.
    final List<PhpClassMember> superCopy = new ArrayList<>(methods);
    for (PhpClassMember curMethod : superCopy) {
      PhpClassHierarchyUtils.processOverridingMembers(curMethod, collect);
    }
    // This adds the members that directly override the renamed member, which the super-member
    // walks above do not cover.
    PhpClassHierarchyUtils.processOverridingMembers(method, collect);

    for (PsiElement overridder : methods) {
      allRenames.put(overridder, newName);
    }
  }

  @NotNull
  @Override
  public Collection<PsiReference> findReferences(@NotNull final PsiElement element,
                                                 @NotNull final SearchScope searchScope,
                                                 final boolean searchInCommentsAndStrings)
  {
    if (element instanceof PhpClassMember) {
      final PhpModifier.Access access = ((PhpClassMember)element).getModifier().getAccess();

      // For example, a private method with the flag off is searched only in its own file,
      // intersected with the requested scope so that a narrower scope still applies. With the flag
      // on, or for a non-private member, the default search runs.
      if (access.isPrivate() && !isSearchInGlobalScope()) {
        final SearchScope newScope = new LocalSearchScope(element.getContainingFile()).intersectWith(searchScope);
        return ReferencesSearch.search(element, newScope).findAll();
      }
    }

    return super.findReferences(element, searchScope, searchInCommentsAndStrings);
  }

  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull final Project project,
                                         @NotNull final PsiElement element,
                                         @Nullable final PsiElement nameSuggestionContext,
                                         @Nullable final Editor editor)
  {
    // Only non-private members get the stock dialog; private members, and any element that is not
    // a PhpClassMember, get the dialog with the extra checkbox.
    if ((element instanceof PhpClassMember)) {
      final boolean isPrivate = ((PhpClassMember)element).getModifier().getAccess().isPrivate();
      if (!isPrivate) {
        return super.createRenameDialog(project, element, nameSuggestionContext, editor);
      }
    }

    return new RenameDialog(project, element, nameSuggestionContext, editor) {
      private JCheckBox myCbSearchInGlobalScope;

      @Override
      protected void createCheckboxes(final JPanel panel, final GridBagConstraints gbConstraints) {
        super.createCheckboxes(panel, gbConstraints);
        myCbSearchInGlobalScope = new NonFocusableCheckBox(PhpBundle.message("refactoring.rename.search.in.global.scope"));
        // The checkbox starts from the flag the processor currently holds, so an earlier choice is
        // shown again if the subclass keeps it.
        myCbSearchInGlobalScope.setSelected(PhpClassMemberRenameProcessor.this.isSearchInGlobalScope());
        panel.add(myCbSearchInGlobalScope, gbConstraints);
      }

      @Override
      protected void doAction() {
        // The flag is stored before super.doAction so that findReferences sees the user's choice
        // during the rename that doAction starts.
        PhpClassMemberRenameProcessor.this.setSearchInGlobalScope(myCbSearchInGlobalScope.isSelected());
        super.doAction();
      }

      // For example, "$count" becomes "count"; trimStart removes the '$' prefix only once.
      @Override
      protected RenameProcessor createRenameProcessor(@NotNull String newName) {
        // the entered name may carry a leading '$'
        return super.createRenameProcessor(StringUtil.trimStart(newName, "$"));
      }
    };
  }
}
