/*
 * Supplies the PHP rules that the shared duplicate-detection logic in CommonDuplicateScope applies
 * to lighter AST nodes. Those rules cover which nodes are skipped as noise, which tokens are
 * anonymized, whose child runs are compared as subsequences, which nodes are excluded as
 * duplicates, and how much each node weighs. The token sets behind these checks are built lazily
 * on first use and combined with a private union operator.
 */
package com.jetbrains.clones.languagescope

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.TokenSet
import com.jetbrains.clones.languagescope.common.CommonDuplicateScope
import com.jetbrains.clones.structures.TextClone
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes

internal class PhpDuplicateScope : CommonDuplicateScope() {

    override val languageName = "PHP"

    override fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean = node.tokenType in noiseNodes

    /**
     * The when branches are tried in order, so an IDENTIFIER under a method, field or
     * function-call reference follows anonymizeFunctions, while one under a CLASS_REFERENCE is
     * never anonymized; any other token returns true.
     */
    override fun isAnonymized(ast: LighterAST, node: LighterASTTokenNode): Boolean {
        val parent = ast.getParent(node)
        return when {
            node.tokenType in literals -> indexConfiguration.anonymizeLiterals
            node.tokenType == PhpTokenTypes.VARIABLE -> indexConfiguration.anonymizeIdentifiers
            node.tokenType == PhpTokenTypes.IDENTIFIER && parent?.tokenType in methodsAndFields -> indexConfiguration.anonymizeFunctions
            node.tokenType == PhpTokenTypes.IDENTIFIER && parent?.tokenType == PhpElementTypes.CLASS_REFERENCE -> false
            else -> true
        }
    }

    /**
     * Only group statements have their child runs examined as subsequences.
     */
    override fun shouldAnalyzeChildSubsequences(ast: LighterAST, parent: LighterASTNode): Boolean =
        parent.tokenType in PhpElementTypes.ANY_GROUP_STATEMENT

    override fun isIgnoredAsDuplicate(ast: LighterAST, node: LighterASTNode): Boolean = node.tokenType in ignoredNodes

    /**
     * STATEMENTS is checked first, so a type in both sets weighs 2; types in neither weigh 0.
     */
    override fun weightOf(ast: LighterAST, node: LighterASTNode): Int =
        when (node.tokenType) {
            in PhpElementTypes.STATEMENTS -> 2
            in PhpElementTypes.tsEXPRESSIONS -> 1
            else -> 0
        }

    /**
     * listOfNotNull drops a null extract-method fix, leaving just the inherited fixes.
     */
    override fun createQuickFixes(project: Project, textClone: TextClone): List<LocalQuickFix> =
        (super.createQuickFixes(project, textClone) +
            listOfNotNull(PhpExtractDuplicatedMethodQuickFix.createFix(project, textClone))
        )

    private val noiseNodes: TokenSet by lazy {
        TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpTokenTypes.PHP_CLOSING_TAG) +
            PhpElementTypes.tsCOMMENTS +
            TokenSet.WHITE_SPACE +
            PhpTokenTypes.tsBRACES +
            PhpTokenTypes.tsPHP_OPENING_TAGS
    }
    /**
     * Branch and declaration nodes plus every group statement answer true in isIgnoredAsDuplicate.
     */
    private val ignoredNodes: TokenSet by lazy {
        TokenSet.create(
            PhpElementTypes.CASE,
            PhpElementTypes.CASE_DEFAULT,
            PhpElementTypes.CATCH,
            PhpElementTypes.ELSE,
            PhpElementTypes.FINALLY,
            PhpStubElementTypes.CLASS,
            PhpStubElementTypes.CLASS_METHOD) +
            PhpElementTypes.ANY_GROUP_STATEMENT
    }
    private val literals: TokenSet by lazy {
        PhpTokenTypes.tsSTRINGS + PhpTokenTypes.tsNUMBERS
    }
    private val methodsAndFields: TokenSet by lazy {
        TokenSet.create(
            PhpElementTypes.METHOD_REFERENCE,
            PhpElementTypes.FIELD_REFERENCE,
            PhpElementTypes.FUNCTION_CALL
        )
    }

    /**
     * Lets the sets above join TokenSets with + as an orSet union.
     */
    private operator fun TokenSet.plus(other: TokenSet): TokenSet = TokenSet.orSet(this, other)
}
