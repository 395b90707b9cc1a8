/*
 * Offers to replace a PHPDoc annotation tag with a PHP 8 attribute. The visitor splits each tag
 * name into an attribute name and a namespace. It then consults subclass hooks for the tool
 * version, deprecation, FQN and alias, and rewrites the annotation's value text into attribute
 * syntax with regexes. The result is checked by parsing it into an attributes list. A problem is
 * registered with a quick fix that carries the final text; the fix removes the tag, or the whole
 * comment if nothing else is in it, and adds the attribute to the documented element.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiWhiteSpace
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import java.util.Locale

abstract class PhpAnnotationToAttributeInspection: PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpDocTag(tag: PhpDocTag) {
                // Runs first, so nothing else is computed when the subclass rejects the project's
                // tool version.
                if (!checkToolVersion(holder.project)) return
                if (tag.name.isEmpty()) return
                // For "@ORM\Column", name is "Column" and namespace is "ORM". For "@column", name
                // becomes "Column" after title-casing, and namespace is "" because of the empty
                // default.
                val name = tag.name.trimStart('@').substringAfterLast("\\")
                val attributeName = name.replaceFirstChar { it.titlecase(Locale.getDefault()) }
                val namespace = tag.name.trimStart('@').substringBeforeLast("\\", "")
                if (isAttributeDeprecated(attributeName)) return
                val attributeFqn = getAttributeFqn(attributeName)
                // With namespace "ORM", the check continues only if the FQN contains "ORM" or the
                // alias equals "ORM"; a tag without a namespace always passes.
                if (namespace.isNotEmpty() && !attributeFqn.contains(namespace) && getAlias(attributeName) != namespace) {
                    return // do not register a problem if the attribute is not imported properly
                }
                val attributeText = createAttributeText(tag, attributeName) ?: return

                // An AssertionError from the factory means the text did not parse as an attributes
                // list, so no problem is reported.
                val attributesList = try {
                    PhpPsiElementFactory.createAttributesList(holder.project, attributeFqn + attributeText)
                } catch (ignore: AssertionError) { return }

                val virtualFile = holder.file.virtualFile
                val highlightType = getProblemHighlightType(holder.project, virtualFile)
                // The fix text is the subclass's class-string rewrite when it returns non-null;
                // otherwise it is the FQN followed by the converted text.
                holder.registerProblem(tag, getProblemDescription(highlightType), highlightType, getHighlightedRange(tag),
                                       PhpReplaceAnnotationWithAttributeQuickFix(replaceWithClassString(attributesList) ?: (attributeFqn + attributeText)))
            }
        }
    }

    /**
     * Attributes are PHP 8.0 syntax, so the inspection is limited to that level and above.
     */
    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP800
    }

    open fun getHighlightedRange(tag: PhpDocTag): TextRange? = null

    abstract fun getFrameworkName(): String

    abstract fun getAttributeFqn(attributeName: String): String

    /**
     * The default "" never equals the namespace at its only use, because that namespace is
     * non-empty there.
     */
    open fun getAlias(attributeName: String): String = ""

    open fun isAttributeDeprecated(attributeName: String): Boolean = false

    open fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
        // Returns null when another doc tag encloses this one below the doc comment, so nested
        // annotations are converted only as part of their outer tag.
        if (PhpPsiUtil.getParentByCondition<PsiElement>(tag, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF) != null) return null

        // Takes the text of the sibling right after the tag's first child; if there is no such
        // sibling, nothing is converted.
        var value = tag.firstChild
            .nextSibling
            ?.text ?: return null
        // "repositoryClass=UserRepository::class" becomes "repositoryClass=\"UserRepository\"".
        value = value.replace(Regex("=([^=,]*?)::class"), "=\"$1\"")
        // repeat until nested hash elements are all converted
        val arrayHashElement = Regex("(\\{[^@}]*?)=([^>]*?})")
        // Each pass converts at most one "=" per brace group. "{a=1, b=2}" becomes "{a=>1, b=2}",
        // then "{a=>1, b=>2}", and the loop stops once a pass changes nothing.
        do {
            value = value.replace(arrayHashElement, "$1=>$2")
        } while (value != value.replace(arrayHashElement, "$1=>$2"))
        // Colons become "=>" and "@" becomes "new ", so nested annotations turn into
        // instantiations. Asterisk line prefixes collapse to single spaces. Each "=" not followed
        // by ">" becomes ":", so "(name=\"id\")" turns into "(name:\"id\")".
        value = value
            .replace(":", "=>")
            .replace("@", "new ")
            .replace(Regex("[\\s\n]*\\*[\\s\n]*"), " ")
            .replace(Regex("=([^>])"), ":$1")

        // Braces become brackets only outside quotes, which is tracked by the parity of quote
        // counts; for example, {"a{b}"} becomes ["a{b}"].
        var doubleQuotesCount = 0
        var singleQuotesCount = 0
        val text = StringBuilder()

        value.forEach { char ->
            var c = char
            if (doubleQuotesCount % 2 == 0 && singleQuotesCount % 2 == 0) {
                if (char == '{') c = '['
                if (char == '}') c = ']'
            }

            if (char == '"') doubleQuotesCount++
            if (char == '\'') singleQuotesCount++

            text.append(c)
        }

        // Produces text such as "Column(name:\"id\")", which the visitor prefixes with the FQN.
        return "$attributeName$text"
    }

    protected abstract fun checkToolVersion(project: Project): Boolean

    protected open fun replaceWithClassString(attributesList: PhpAttributesList?): String? = null

    /**
     * The chosen type is also passed to getProblemDescription, so subclasses can vary the message
     * by severity.
     */
    open fun getProblemHighlightType(project: Project, file: VirtualFile): ProblemHighlightType = ProblemHighlightType.WEAK_WARNING

    @InspectionMessage
    open fun getProblemDescription(problemHighlightType: ProblemHighlightType): String {
        return PhpBundle.message("inspection.php.annotation.can.be.replaced.with.attribute", getFrameworkName())
    }

    /**
     * The attribute text is computed once by the visitor and stored here, so applying the fix does
     * not rerun the conversion.
     */
    class PhpReplaceAnnotationWithAttributeQuickFix(private val attributeText: String) : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): String {
            return PhpBundle.message("inspection.php.replace.annotation.with.attribute")
        }

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            val tag = element as? PhpDocTag ?: return
            val comment = PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF, PhpFile.INSTANCEOF)
                    as? PhpDocComment ?: return
            // If the comment has no owner, the fix stops before deleting anything.
            val owner = getDocOwner(comment) ?: return
            // When the tag is the comment's only content, the whole comment is deleted instead of
            // just the tag.
            if (isEmptyDocComment(tag)) {
                comment.delete()
            } else {
                // Removes whitespace and text back to the line's leading asterisk (or the comment
                // start), then the asterisk itself, so no empty " * " line stays behind.
                while (tag.prevSibling != null &&
                        !PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK) &&
                        !PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_COMMENT_START)) {
                    tag.prevSibling.delete()
                }
                if (PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
                    tag.prevSibling.delete()
                }
                // For "@testWith", the siblings after the tag up to the next tag or the comment
                // end are deleted as well.
                if (tag.name == "@testWith") {
                    while (tag.nextSibling !is PhpDocTag &&
                            !PhpPsiUtil.isOfType(tag.nextSibling, PhpDocTokenTypes.DOC_COMMENT_END)) {
                        (tag.nextSibling)?.delete()
                    }
                }
                tag.delete()
            }

            (owner as? PhpAttributesOwner)?.let { PhpAddAttributeQuickFixBase.addAttribute(it, attributeText) }
        }

        /**
         * For fields, enum cases and constants, the comment's owner is replaced by its parent
         * element.
         */
        private fun getDocOwner(comment: PhpDocComment): PsiElement? {
            val owner = comment.owner ?: return null
            return if (owner is Field || owner is PhpEnumCase || owner is Constant) {
                owner.parent
            } else {
                owner
            }
        }

        private fun isEmptyDocComment(tag: PhpDocTag): Boolean {
            val next = PhpPsiUtil.getNextSiblingByCondition<PsiElement>(tag) {
                if (tag.name == "@testWith") {
                    it is PhpDocTag || PhpPsiUtil.isOfType(it, PhpDocTokenTypes.DOC_COMMENT_END)
                } else {
                    !PhpPsiUtil.isOfType(it, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && it !is PsiWhiteSpace
                }
            }
            val prev = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(tag) {
                !PhpPsiUtil.isOfType(it, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && it !is PsiWhiteSpace
            }
            return PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_COMMENT_START)
                    && PhpPsiUtil.isOfType(next, PhpDocTokenTypes.DOC_COMMENT_END)
        }
    }
}
