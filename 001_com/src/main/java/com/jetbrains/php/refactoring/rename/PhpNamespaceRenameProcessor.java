/*
 * Renames a PHP namespace together with every other declaration of the same FQN found in the
 * index. It also renames a declaring file's directory when the PSR-based provider maps that
 * directory to the namespace. Before renaming, it reports a conflict if a namespace with the
 * resulting full name already exists. It also marks each usage that follows a namespace keyword as
 * an unresolvable collision when that usage's rewritten name already exists. renameElement strips
 * those collision entries before handing the usages to the parent processor.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamespaceRenameProcessor extends PhpRenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof PhpNamespace;
    }

    @Override
    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames) {
        // The index lookup by FQN returns declarations from every file that declares this
        // namespace, so all of them are queued under the same new name.
        final Collection<PhpNamespace> namespaces = PhpIndex.getInstance(element.getProject())
            .getNamespacesByName(((PhpNamespace) element).getFQN());

        // add all PHP namespace files
        for (PhpNamespace namespace: namespaces) {
            allRenames.put(namespace, newName);
            // rename the directory too if the PSR provider maps it to this namespace
            PsiDirectory directory = namespace.getContainingFile().getContainingDirectory();
            List<String> suggestNamespaces = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(directory);
            String namespaceFqn = namespace.getFQN();
            // Suggestions are compared without the leading backslash, for example "\App\Models"
            // becomes "App\Models". An FQN without a leading backslash never triggers a directory
            // rename.
            if (namespaceFqn.startsWith("\\")) {
                namespaceFqn = namespaceFqn.substring(1);
                if (suggestNamespaces.contains(namespaceFqn)) {
                    allRenames.put(directory, newName);
                }
            }
        }

        // The parent's preparation runs after the namespace and directory entries have been
        // queued.
        super.prepareRenaming(element, newName, allRenames);
    }

    @Override
    public void findCollisions(@NotNull PsiElement element, @NotNull final String newName, @NotNull Map<? extends PsiElement, String> allRenames, @NotNull List<UsageInfo> result) {
        List<UsageInfo> collisions = new ArrayList<>();
        for (final UsageInfo info : result) {
            if (info instanceof MoveRenameUsageInfo) {
                PsiElement usageElement = info.getElement();
                assert usageElement != null;
                // Only usages preceded by a namespace keyword are checked for collisions; other
                // references to the namespace are not.
                PsiElement namespaceToken = PhpPsiUtil.findPrevSiblingOfAnyType(usageElement, PhpTokenTypes.kwNAMESPACE);
                if (namespaceToken != null) {
                    String newNamespaceName = getNewNamespaceName(newName, info, usageElement);
                    final String conflict = findExistingNamespaces(element.getProject(), newNamespaceName);
                    if (conflict != null) {
                        final PsiElement referencedElement = ((MoveRenameUsageInfo) info).getReferencedElement();
                        // The collision carries the conflict message as its description, and
                        // renameElement later removes it from the usages that are applied.
                        collisions.add(new UnresolvableCollisionUsageInfo(usageElement, referencedElement) {
                            @Override
                            public String getDescription() {
                                return conflict;
                            }
                        });
                    }
                }
            }
        }
        // Collisions are gathered in a separate list and appended afterwards, because adding to
        // result while iterating it would fail.
        result.addAll(collisions);

        super.findCollisions(element, newName, allRenames, result);
    }

    /**
     * Builds the full name a usage will have after the rename. The usage's range is replaced with
     * the new name, and a directly following identifier is appended. For example, text "App\Old\"
     * with the range on "Old", new name "New" and a following identifier "Sub" gives
     * "App\New\Sub".
     */
    private static String getNewNamespaceName(String newName, UsageInfo info, PsiElement usageElement) {
        TextRange rangeInElement = info.getRangeInElement();
        assert rangeInElement != null;
        String newParentNamespaceName = StringUtil.replaceSubstring(usageElement.getText(), rangeInElement, newName);
        PsiElement nextSibling = usageElement.getNextSibling();
        return newParentNamespaceName + (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.IDENTIFIER) ? nextSibling.getText() : "");
    }

    @Override
    public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
        assert element instanceof PhpNamespace;
        // newName arrives as a short name, so it is prefixed with the parent namespace name before
        // the existence check.
        newName = ((PhpNamespace) element).getParentNamespaceName() + newName;
        newName = PhpLangUtil.toPresentableFQN(newName);
        String error = findExistingNamespaces(element.getProject(), newName);
        if (error != null) {
            conflicts.putValue(element, error);
        }
    }

    @Nullable
    @NlsContexts.DialogMessage
    private static String findExistingNamespaces(@NotNull Project project, @NotNull String newName) {
        // The index is queried by FQN, while the message shows the name as passed in.
        String fqn = PhpLangUtil.toFQN(newName);
        final Collection<PhpNamespace> conflictNamespaces = PhpIndex.getInstance(project).getNamespacesByName(fqn);
        if (!conflictNamespaces.isEmpty()) {
            // The prefix switches between "file: " and "files: " by count, and the file names are
            // joined with ", ".
            StringBuilder builder = new StringBuilder(conflictNamespaces.size() > 1 ? "files: " : "file: ");
            Iterator<PhpNamespace> iterator = conflictNamespaces.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next().getContainingFile().getName());
                if (iterator.hasNext()) {
                    builder.append(", ");
                }
            }
            return PhpBundle.message("validation.namespace.already.exists", newName, builder.toString());
        }
        // Null means no namespace with that name exists, so callers report no conflict.
        return null;
    }

    @Override
    public void renameElement(@NotNull PsiElement element, @NotNull String newName, UsageInfo @NotNull [] usages, @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
        // The hash set also drops duplicate usages but does not keep their order.
        // removeConflictUsages removes the collision entries so they are not applied as edits.
        Set<UsageInfo> infos = ContainerUtil.newHashSet(usages);
        RenameUtil.removeConflictUsages(infos);

        super.renameElement(element, newName, infos.toArray(new UsageInfo[infos.size()]), listener);
    }
}
