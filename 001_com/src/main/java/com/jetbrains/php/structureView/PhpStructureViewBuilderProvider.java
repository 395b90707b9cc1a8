package com.jetbrains.php.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewBuilderProvider;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The structure view of PHP files: the file's namespaces, classes with their members, functions, constants and includes
 * (see {@link PhpStructureViewTreeElement}), kinds first; properties, constants and includes can be hidden, and
 * inherited members, anonymous classes and closures shown.
 */
public final class PhpStructureViewBuilderProvider implements StructureViewBuilderProvider {
  /**
   * The node kinds that can hold the caret. The builder appends any extra kinds after these.
   */
  private static final Class<?>[] SUITABLE_CLASSES =
    {PhpNamespace.class, PhpClass.class, Function.class, Field.class, Constant.class, PhpEnumCase.class, Include.class};

  @Override
  public @Nullable StructureViewBuilder getStructureViewBuilder(@NotNull FileType fileType, @NotNull VirtualFile file, @NotNull Project project) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    // Files whose PSI is not a PhpFile get no builder here.
    return psiFile instanceof PhpFile ? createPhpOnlyBuilder(psiFile) : null;
  }

  /**
   * The view of the file's PHP code alone. The node the caret is in is the innermost namespace, class, function, member,
   * constant or include around it, or an element of the extra classes given.
   */
  public static @NotNull TreeBasedStructureViewBuilder createPhpOnlyBuilder(@NotNull PsiFile file, Class<?>... extraSuitableClasses) {
    return new TreeBasedStructureViewBuilder() {
      @Override
      public @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        // A new array is built for each model, so the caller's extra classes never change the
        // shared SUITABLE_CLASSES. With none given, it holds the same classes.
        Class<?>[] suitable = new Class<?>[SUITABLE_CLASSES.length + extraSuitableClasses.length];
        System.arraycopy(SUITABLE_CLASSES, 0, suitable, 0, SUITABLE_CLASSES.length);
        System.arraycopy(extraSuitableClasses, 0, suitable, SUITABLE_CLASSES.length, extraSuitableClasses.length);
        // Sorting is by member kind only. The suitable classes decide which node follows the
        // caret.
        return new PhpStructureViewModel(file, editor).withSorters(PhpMemberKindSorter.INSTANCE).withSuitableClasses(suitable);
      }
    };
  }

  private static final class PhpStructureViewModel extends StructureViewModelBase {
    private PhpStructureViewModel(@NotNull PsiFile file, @Nullable Editor editor) {
      super(file, editor, new PhpStructureViewTreeElement(file));
    }

    @Override
    public Filter @NotNull [] getFilters() {
      // New filters on each call. Each one hides properties, constants or includes when it is
      // switched on.
      return new Filter[]{new PhpFieldsFilter(), new PhpConstantsFilter(), new PhpIncludesFilter()};
    }

    @Override
    public @NotNull Collection<NodeProvider<?>> getNodeProviders() {
      // Optional nodes the user can switch on: inherited members, anonymous classes and closures.
      return List.of(new PhpInheritedMembersNodeProvider(), new PhpAnonymousClassesNodeProvider(), new PhpLambdasNodeProvider());
    }
  }
}
