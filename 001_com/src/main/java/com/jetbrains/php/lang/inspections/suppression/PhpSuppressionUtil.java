package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class PhpSuppressionUtil {
    public static final String SUPPRESS_INSPECTIONS_TAG_NAME = "@noinspection";

    private PhpSuppressionUtil() {
    }

    /**
     * The element argument is not used, so every place gets the same six fixes in this fixed
     * order.
     */
    public static SuppressQuickFix[] getSuppressActions(@Nullable final PsiElement element, @NotNull final String toolShortName) {
        return new SuppressQuickFix[]{
                new PhpSuppressForStatementCommentFix(toolShortName),
                new PhpSuppressForDocCommentFix(toolShortName),
                new PhpSuppressForFunctionCommentFix(toolShortName),
                new PhpSuppressForFieldCommentFix(toolShortName),
                new PhpSuppressForFileCommentFix(toolShortName),
                new PhpSuppressAllForFileCommentFix()
        };
    }

    public static boolean isSuppressedFor(@Nullable final PsiElement element, @NotNull final String toolShortName) {
        if (element == null) {
            // A missing element is treated as suppressed, so nothing is reported for it.
            return true;
        }

        // Inspections are never reported inside expression code fragments or on meta elements.
        if (element.getContainingFile() instanceof PhpExpressionCodeFragment || PhpParameterBasedTypeProvider.isMeta(element)) {
            return true;
        }

        // Walking parents and siblings of the PSI tree needs read access, so the whole collection
        // and matching runs inside a read action.
        return ReadAction.compute(() -> {
            return isSuppressedInComments(toolShortName, getAllSuppressionDocComments(element));
        });
    }

    public static Collection<PhpDocComment> getAllSuppressionDocComments(PsiElement place) {
        // A set is used so that a comment reached through more than one scope is checked only
        // once.
        Collection<PhpDocComment> res = new HashSet<PhpDocComment>();
        res.addAll(getPhpDocComments(findEnclosingSuppressibleStatement(place)));
        res.addAll(getPhpDocComments(place.getContainingFile()));
        res.addAll(getPhpDocCommentsFromFunction(place));
        res.addAll(getPhpDocCommentsForField(place));

        return res;
    }

    @Nullable
    public static PsiElement getFieldForSuppression(PsiElement element) {
        Field field;

        if (element instanceof Field) {
            field = (Field) element;
        }
        else {
            // The search for an enclosing Field passes PhpClass.INSTANCEOF as its stop condition,
            // so it does not climb out of the class.
            field = (Field) PhpPsiUtil.getParentByCondition(element, Field.INSTANCEOF, PhpClass.INSTANCEOF);
        }

        if (field == null) {
            return null;
        }
        else {
            // The field's parent, not the field itself, is returned, and its preceding sibling is
            // where the doc comment is looked for.
            return field.getParent();
        }
    }

    public static PhpDocComment getPhpDocCommentForField(PsiElement element) {
        PsiElement field = getFieldForSuppression(element);

        if (field == null) {
            return null;
        }

        // Walks backwards over siblings that are not PHP PSI elements, such as whitespace and
        // plain comments, and stops at the first doc comment or at the first other PHP element,
        // which means no comment belongs to the field.
        PsiElement prevSibling = field.getPrevSibling();
        while (prevSibling != null) {
            if (prevSibling instanceof PhpDocComment) {
                return (PhpDocComment) prevSibling;
            }
            else if (prevSibling instanceof PhpPsiElement) {
                return null;
            }

            prevSibling = prevSibling.getPrevSibling();
        }

        return null;
    }

    private static Collection<PhpDocComment> getPhpDocCommentsForField(PsiElement element) {
        PhpDocComment comment = getPhpDocCommentForField(element);
        if (comment == null) {
            return Collections.emptyList();
        }
        return List.of(comment);
    }

    public static void addCommentWithSuppressionTag(@NotNull PsiElement element, final String text) {
        // The factory builds a throwaway tag from the text, and its surrounding doc comment is
        // what gets inserted before the element; if the tag has no doc comment parent, nothing is
        // inserted.
        PhpDocTag docTag = PhpPsiElementFactory.createPhpDocTag(element.getProject(), text);
        PhpDocComment docComment = PhpPsiUtil.getParentOfClass(docTag, PhpDocComment.class);
        if (docComment == null) {
            return;
        }
        PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(element, docComment);
    }

    private static Collection<PhpDocComment> getPhpDocCommentsFromFunction(PsiElement element) {
        Collection<PhpDocComment> result = new SmartList<PhpDocComment>();

        // Each found doc comment becomes the next anchor, so a stack of consecutive doc comments
        // above the function is all collected; the loop ends at the first preceding sibling that
        // is not a doc comment.
        PhpPsiElement anchor = getTopmostFunction(element);
        while (anchor != null) {
            PhpDocComment docComment = ObjectUtils.tryCast(anchor.getPrevPsiSibling(), PhpDocComment.class);
            anchor = docComment;
            ContainerUtil.addIfNotNull(result, docComment);
        }

        return result;
    }

    @Nullable
    public static Function getTopmostFunction(@Nullable PsiElement element) {
        // Closures are skipped, so code inside a closure picks up the comments of the named
        // function or method around it.
        return (Function) PhpPsiUtil.getParentByCondition(element, false, e -> e instanceof Function && !((Function)e).isClosure());
    }

    @NotNull
    public static List<PhpDocComment> getPhpDocComments(@Nullable PsiElement element) {
        if (element instanceof Statement || element instanceof PhpNamedElement || element instanceof PsiComment) {
            // A PsiComment is not a PhpPsiElement, so its previous PHP element is found through
            // findPrevPhpPsiElement instead of getPrevPsiSibling.
            PhpPsiElement prev = (element instanceof PsiComment) ?
                    PhpPsiElementImpl.findPrevPhpPsiElement(element) :
                    ((PhpPsiElement) element).getPrevPsiSibling();
            List<PhpDocComment> comments = new SmartList<PhpDocComment>();
            // When a case follows another case, a doc comment written above it can end up inside
            // the previous case. It is then found as the nearest non-whitespace node before that
            // case's last child.
            if (element instanceof PhpCase && prev instanceof PhpCase) {
                final PsiElement child = prev.getLastChild();

                final ASTNode nonWhitespaceSibling = FormatterUtil.getPreviousNonWhitespaceSibling(child.getNode());
                PsiElement sibling = null;
                if (nonWhitespaceSibling != null) {
                    sibling = nonWhitespaceSibling.getPsi();
                }
                if (sibling instanceof PhpDocComment) {
                    comments.add((PhpDocComment) sibling);
                }
            }
            // Collects every directly consecutive doc comment, not only the nearest one.
            while (prev instanceof PhpDocComment) {
                comments.add((PhpDocComment) prev);
                prev = prev.getPrevPsiSibling();
            }
            // Fallback for the first statement of a block or a parameter: if nothing precedes the
            // element itself, a doc comment before the enclosing group statement or parameter list
            // is used instead.
            if (comments.isEmpty() && (element instanceof Statement || element instanceof Parameter)) {
                PsiElement parent = element.getParent();
                if (parent instanceof GroupStatement || parent instanceof ParameterList) {
                    prev = ((PhpPsiElement) parent).getPrevPsiSibling();
                    if (prev instanceof PhpDocComment) {
                        comments.add((PhpDocComment) prev);
                    }
                }
            }

            return comments;
        }
        else if (element instanceof PhpFile) {
            List<PhpDocComment> result = new SmartList<PhpDocComment>();

            // doc comments at the start of the file
            PsiElement child = element.getFirstChild().getFirstChild();
            while (child != null && addDocComment(result, child)) {
                child = child.getNextSibling();
            }

            // doc comments at the end of the file, only in internal mode
            if (!ourDontCollectCommentsFromEndOfFile && ApplicationManager.getApplication().isInternal()) {
                child = element.getLastChild();
                while (child != null && addDocComment(result, child)) {
                    child = child.getPrevSibling();
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    private static boolean addDocComment(List<PhpDocComment> result, PsiElement child) {
        // Leaf nodes such as whitespace return true without being added, so the scans skip over
        // them; a composite node ends the scan unless it is a doc comment.
        if (child.getNode() instanceof CompositeElement) {
            if (!PhpDocComment.INSTANCEOF.value(child)) {
                return false;
            }
            result.add((PhpDocComment) child);
        }
        return true;
    }

    private static boolean isSuppressedInComments(@NotNull String toolId, Collection<PhpDocComment> comments) {
        return comments.stream().anyMatch(comment -> {
            return isSuppressedInComment(toolId, comment);
        });
    }

    public static boolean isSuppressedInComment(@NotNull String toolId, @Nullable PhpDocComment comment) {
        // Each suppression id is the joined id list of one tag, and the comment matches if any
        // tag's list mentions toolId; a null comment gives an empty stream, so the result is
        // false.
        return getSuppressionsIds(comment).anyMatch(suppressionId -> SuppressionUtil.isInspectionToolIdMentioned(suppressionId, toolId));
    }

    @NotNull
    public static Stream<String> getSuppressionsIds(final @Nullable PhpDocComment comment) {
        if (comment == null) {
            return Stream.empty();
        }
        else {
            return Arrays.stream(comment.getTagElementsByName(SUPPRESS_INSPECTIONS_TAG_NAME)).
                    map(t -> getInspectionIdsList(t));
        }
    }

    public static String getInspectionIdsList(final PhpDocTag tag) {
        // Only PhpDocRef children count as ids; a tag with refs A and B yields "A, B", and a tag
        // without refs yields an empty string.
        Collection<PsiElement> inspections = PhpPsiUtil.getChildren(tag, e -> e instanceof PhpDocRef);

        return inspections.stream().map(e -> e.getText()).collect(Collectors.joining(", "));
    }

    @Nullable
    public static PsiElement findEnclosingSuppressibleStatement(@Nullable PsiElement element) {
        // Finds the nearest element, the start element included, that is a non-group statement, a
        // named element other than doc elements and variables, or a comment. GroupStatement is the
        // stop condition, so the search stays inside the current block.
        return (PsiElement)PhpPsiUtil.getParentByCondition(element, false, (
                        e) -> e instanceof Statement && !(e instanceof GroupStatement) ||
                                    e instanceof PhpNamedElement && !(e instanceof PhpDocPsiElement) && !(e instanceof Variable) ||
                                    e instanceof PsiComment,
                GroupStatement.INSTANCEOF);
    }

    @VisibleForTesting
    @ApiStatus.Internal
    public static boolean ourDontCollectCommentsFromEndOfFile = false;
}
