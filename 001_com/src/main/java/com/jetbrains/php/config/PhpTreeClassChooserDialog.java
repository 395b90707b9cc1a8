/*
 * Class chooser dialog for PHP classes, searchable by name or by browsing a project tree. Name
 * lookups go through PhpGotoClassContributor, limited to project files unless the checkbox is
 * ticked. A tree selection resolves a file node to its single top-level class, if the filter
 * accepts that class.
 */
package com.jetbrains.php.config;

import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.AbstractTreeClassChooserDialog;
import com.intellij.ide.util.TreeChooser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FindSymbolParameters;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.navigation.PhpGotoClassContributor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTreeClassChooserDialog extends AbstractTreeClassChooserDialog<PhpClass> {
  public PhpTreeClassChooserDialog(@Nls String title, @NotNull Project project, @Nullable TreeChooser.Filter<PhpClass> filter) {
    // The chooser's base scope comes from PhpIndex, and name searches narrow it further.
    super(title, project, PhpIndex.getInstance(project).getSearchScope(), PhpClass.class, filter, null);
  }

  @NotNull
  @Override
  protected List<PhpClass> getClassesByName(String name,
                                            boolean checkBoxState,
                                            String pattern,
                                            GlobalSearchScope searchScope) {
    Project project = getProject();
    // With the checkbox ticked, the whole base scope is searched; without it, the search is
    // limited to its overlap with the project scope.
    GlobalSearchScope scope = checkBoxState ? searchScope : GlobalSearchScope.projectScope(project).intersectWith(searchScope);
    List<PhpClass> result = new ArrayList<>();
    // Every match is collected because the processor always returns true; each item is cast to
    // PhpClass.
    new PhpGotoClassContributor().processElementsWithName(name,
                                                          item -> {
                                                            result.add((PhpClass)item);
                                                            return true;
                                                          },
                                                          FindSymbolParameters.wrap(name, scope));
    return result;
  }

  @Override
  protected PhpClass getSelectedFromTreeUserObject(DefaultMutableTreeNode node) {
    // Nodes that are not file nodes, or whose file is not a PhpFile, give no selection.
    final PsiFileNode fileNode = ObjectUtils.tryCast(node.getUserObject(), PsiFileNode.class);
    if (fileNode != null) {
      final PhpFile php = ObjectUtils.tryCast(fileNode.getValue(), PhpFile.class);
      if (php != null) {
        final List<PhpClass> classes = ContainerUtil.filterIsInstance(php.getTopLevelDefs().values(), PhpClass.class);
        // Only a file with exactly one top-level class can be selected: a file declaring classes A
        // and B gives null, as does a class the filter rejects.
        if (classes.size() == 1) {
          final PhpClass statement = ContainerUtil.getFirstItem(classes);
          if (getFilter().isAccepted(statement)) {
            return statement;
          }
        }
      }
    }
    return null;
  }
}
