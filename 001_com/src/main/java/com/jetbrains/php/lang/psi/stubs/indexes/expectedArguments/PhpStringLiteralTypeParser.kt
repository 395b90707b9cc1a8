/*
 * Parses the text of a PHP string literal as a PHPDoc-style type expression and returns it as a
 * PhpType. The constructor unescapes backslashes, finds the enclosing namespace prefix and splits
 * the text into a shared deque of tokens. parse then runs a recursive descent through parseType,
 * parseTypeParameters and parsePluralizedLevel, which pop tokens from that deque. Since tokens are
 * consumed as parsing proceeds, each instance parses its input once.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments

import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import java.util.Deque
import java.util.LinkedList

class PhpStringLiteralTypeParser private constructor(stringLiteralExpression: StringLiteralExpression) {

    private val input = StringUtil.unescapeBackSlashes(stringLiteralExpression.contents)
    /**
     * Parent namespace of the nearest PhpNamedElement ancestor's FQN, without its trailing
     * backslash; null when there is no such ancestor.
     */
    private val namespacePrefix =
        PhpPsiUtil.getParentOfClass(stringLiteralExpression, PhpNamedElement::class.java)?.let { namespace ->
            PhpLangUtil.getParentNamespaceFQN(namespace.fqn).removeSuffix("\\")
        }

    /**
     * Each delimiter becomes a one-character token and other characters accumulate into names, so
     * "Foo<int, Bar>[]" yields Foo, <, int, ",", Bar, >, [, ].
     */
    private val tokens: Deque<String> = LinkedList<String>().also { tokens ->
        val current = StringBuilder()

        fun newToken() {
            if (current.isNotEmpty()) tokens.add(current.toString()).also { current.setLength(0) }
        }

        input.forEach { c ->
            when (c) {
                '|', '<', '>', '&', ',', '[', ']' -> {
                    newToken()
                    tokens.add(c.toString())
                }

                // Whitespace is skipped without ending the current token.
                ' ', '\t' -> {}

                else -> current.append(c)
            }
        }
        newToken()
    }

    private fun consumeToken(): String {
        // pop throws on an empty deque; the only caller checks isNotEmpty first.
        return tokens.pop()
    }

    private fun tryConsumeToken(expected: String): Boolean {
        // peek returns null on an empty deque, so this yields false at the end of input.
        return (expected == tokens.peek()).also {
            if (it) {
                tokens.pop()
            }
        }
    }

    private fun normalizeType(type: String): String {
        // Keeps the nullable marker and normalizes the rest, so "?Foo" becomes "?" plus the
        // normalized "Foo".
        if (type.startsWith("?")) {
            return "?${normalizeType(type.substring(1))}"
        }

        val fullyQualifiedType = PhpLangUtil.toFQN(type)

        // A last backslash below index 2 means a single-segment name such as "\Foo", which gets
        // the namespace prefix unless it is built in; "\A\B" has its last backslash at index 2 and
        // is kept as is.
        return when {
            // Resolve unqualified names against the enclosing namespace.
            fullyQualifiedType.lastIndexOf('\\') < 2 && PhpType.unpluralize(fullyQualifiedType) !in BUILTIN_TYPES ->
                "${namespacePrefix}${fullyQualifiedType}"


            else -> fullyQualifiedType
        }
    }

    private fun parseType(): PhpType {
        val types = mutableListOf<PhpType>()
        // Parses one union member per pass, continuing only after "|"; a malformed generic or
        // bracket suffix discards everything and returns an empty PhpType.
        while (tokens.isNotEmpty()) {
            var type = PhpType().add(
                normalizeType(consumeToken())
            )

            type = parseTypeParameters()?.let { typeParameters ->
                when {
                    typeParameters.isNotEmpty() -> PhpType().apply {
                        PhpType.from(PhpType.createParametrizedType(type.toString(), typeParameters))
                            .types
                            .forEach { add(it) }
                    }

                    else -> type
                }
            } ?: return PhpType()

            type = parsePluralizedLevel(type) ?: return PhpType()

            types.add(type)

            if (!tryConsumeToken("|")) {
                break // Reached the end of type expression.
            }
        }

        return PhpType().also { result ->
            types.forEach { result.add(it) }
        }
    }

    /**
     * Returns an empty list when there is no "<" and null when ">" is missing; each argument is a
     * nested parseType, so "array<int|string>" has one union argument.
     */
    private fun parseTypeParameters(): List<String>? {
        val parameterTypes = mutableListOf<String>()
        if (tryConsumeToken("<")) {
            do {
                parameterTypes.add(parseType().toString())
            } while (tryConsumeToken(","))
            if (!tryConsumeToken(">")) {
                return null
            }
        }

        return parameterTypes
    }

    private fun parsePluralizedLevel(type: PhpType): PhpType? {
        var level = 0
        while (tryConsumeToken("[")) {
            // Each "[]" adds one level, so "Foo[][]" gives level 2; a "[" without "]" returns
            // null.
            level += if (tryConsumeToken("]")) 1 else return null
        }

        return if (level > 0) type.pluralise(level) else type
    }

    companion object {
        /**
         * Built-in and other common PHPDoc types that are never
         * prefixed with the enclosing namespace.
         */
        private val BUILTIN_TYPES = setOf(
            "\\int",
            "\\string",
            "\\float",
            "\\double",
            "\\bool",
            "\\boolean",
            "\\true",
            "\\false",
            "\\class-string",
            "\\object",
            "\\mixed",
            "\\array",
            "\\iterable",
            "\\Traversable",
            "\\Closure",
            "\\callable",
            "\\callback",
            "\\number",
            "\\resource",
            "\\Exception",
            "\\Throwable",
            "\\Stringable",
        )

        /**
         * Exposed as a static method so Java callers need not go through Companion.
         */
        @JvmStatic
        fun parse(stringLiteralExpression: StringLiteralExpression): PhpType {
            return PhpStringLiteralTypeParser(stringLiteralExpression).parseType()
        }
    }
}
