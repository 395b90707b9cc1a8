/*
 * Infers types from PHPDoc type nodes with generic-style syntax. `list` gives a signed int key
 * type, and float array shapes give float/int. `class-string` is parametrized with the templates
 * of the doc owner. A type with `<...>` parameters gives either signed key types for generic
 * arrays or a native type string with the parameters appended. complete and getBySignature return
 * null.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGenericDocTypeProvider implements PhpTypeProvider4 {

    public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1891');
    /**
     * The int type signed with KEY, built once and returned for every `list` doc type.
     */
    private final @NotNull PhpType myIntIndices = PhpType.INT.map(KEY::sign);

    @Override
    public char getKey() {
        return KEY.getKey();
    }

    @Override
    public @Nullable PhpType getType(PsiElement element) {
        if (element instanceof PhpDocTypeImpl) {
            String name = PhpWorkaroundUtil.getGenericDocTypeName((PhpDocType)element);
            if (name != null && name.equals("list")) {
                return myIntIndices;
            }
            // Decided from the element's raw text, not from the generic name.
            if (PhpDocTypeImpl.isFloatArrayShapeType(element.getText())) {
                return PhpType.FLOAT_INT;
            }
            if (name != null && name.equals("class-string")) {
                // A class-string outside any doc comment has no owner to take templates from, so
                // it is the plain CLASS_STRING type.
                PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, PhpDocComment.class);
                if (docComment != null) {
                    PsiElement owner = docComment.getOwner();
                    // Owners that are not named elements contribute no template names.
                    Collection<String> templates = owner instanceof PhpNamedElement
                                                   ? PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates((PhpNamedElement)owner)
                                                   : Collections.emptyList();
                    List<String> templateFQNs =
                      PhpGenericsTemplatesCustomDocTagValueStubProvider.getTemplateFQNs(element, templates,
                                                                                        e -> (PhpReference)ObjectUtils.tryCast(e, PhpDocType.class));
                    // For example, template FQNs [\T] give the parametrized type "\class-string"
                    // over \T.
                    return PhpType.from(PhpType.createParametrizedType("\\class-string", templateFQNs));
                }
                else {
                    return PhpType.CLASS_STRING;
                }
            }
            boolean isGenericArray = PhpWorkaroundUtil.isGenericArray((PhpDocType)element);
            PsiElement attributeList = PhpPsiUtil.getChildOfType(element, PhpDocElementTypes.phpDocAttributeList);
            // Only attribute lists opening with '<' are treated as generic parameters.
            if (attributeList != null && PhpPsiUtil.isOfType(attributeList.getFirstChild(), PhpDocTokenTypes.DOC_LAB)) {
                List<String> types =
                  ContainerUtil.map(attributeList.getChildren(),
                                    child -> ContainerUtil.getFirstItem(PhpType.from(child).getTypes()));
                // A parameter without any type makes the whole parametrized type unusable, so no
                // type is given.
                if (types.isEmpty() || types.contains(null)) return null;
                if (isGenericArray) {
                    PhpType keyType = new PhpType();
                    // Parameters before the top-level comma are the key types. With no separator,
                    // as in a single-parameter array, no key type is collected.
                    PsiElement separator =
                      PhpWorkaroundUtil.getTypesSeparatorElement(element, PhpDocTokenTypes.DOC_LAB, PhpDocTokenTypes.DOC_RAB,
                                                                 PhpDocTokenTypes.DOC_COMMA);
                    if (separator != null) {
                        for (PsiElement child = attributeList.getFirstChild(); child != null && child != separator; child = child.getNextSibling()) {
                            if (child instanceof PhpDocType) keyType.add(child);
                        }
                    }
                    // Except for `iterable` (case-insensitive), key types other than numeric,
                    // class-string or unresolved types are dropped.
                    if (!"iterable".equalsIgnoreCase(((PhpDocType)element).getName())) {
                        keyType = keyType.filterOut(t -> !PhpType.NUMERIC.getTypes().contains(t)
                                                         && !t.startsWith("\\class-string") && !PhpType.isUnresolved(t));
                    }
                    // Key types are signed with KEY so consumers can tell them from value types.
                    return keyType.map(KEY::sign);
                }
                else if (name == null || !name.contains("-")) {
                    // Each native type, after PhpType.unpluralize, gets the parameter types
                    // appended in angle brackets joined by commas, e.g. T with \int and \Foo
                    // becomes "T<\int,\Foo>".
                    return ((PhpDocTypeImpl)element).inferNativeType().map(s -> PhpType.unpluralize(s) + "<" + StringUtil.join(types, ",") + ">");
                }
            }
        }
        return null;
    }

    @Override
    public @Nullable PhpType complete(String expression, Project project) {
        return null;
    }

    @Override
    public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
        return null;
    }

}
