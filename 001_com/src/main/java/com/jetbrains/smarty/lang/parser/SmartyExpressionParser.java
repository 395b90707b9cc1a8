/*
 * Builds PSI for Smarty expressions by recursive descent on a PsiBuilder. parseExpression descends
 * through logical, relational, additive and multiplicative levels to unary expressions and
 * operands. parseVariable then splits operands into variables, config variables, strings, array
 * literals, calls and back-quoted expressions. Each routine starts at the builder's current token
 * and stops on the first token it cannot use, which the caller inspects next. Errors are recorded
 * in place and parsing continues. Embedded tags and modifiers go to SmartyTagsParser.
 */
package com.jetbrains.smarty.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import static com.jetbrains.smarty.SmartyBundle.message;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.ADDITIVE_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.LOGICAL_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.MULTIPLICATIVE_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.POSTFIX_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.PREFIX_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.RELATIONAL_OPERATIONS;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.STATIC_VALUES;
import static com.jetbrains.smarty.lang.SmartyTokenTypes.UNARY_OPERATIONS;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.ARGUMENT_LIST;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.BINARY_EXPRESSION;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.CONFIG_VARIABLE_REFERENCE;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.DEFINITION;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.FUNCTION_CALL;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.REFERENCE;
import static com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes.UNARY_EXPRESSION;

/**
 * Smarty expression parser
 */
public final class SmartyExpressionParser
{

    /**
     * Returns false, consuming nothing, unless the current token is L_BRACKET; after that it
     * always returns true and reports problems as errors. Elements are nested arrays or
     * expressions, each optionally followed by ARRAY_ASSIGNMENT and a value. A comma directly
     * before R_BRACKET is accepted because the loop checks for R_BRACKET first. The literal gets
     * no composite node.
     */
    public static boolean parseArrayDefinition(final PsiBuilder builder)
    {
        final IElementType tokenType = builder.getTokenType();
        if (tokenType != SmartyTokenTypes.L_BRACKET) {
            return false;
        }
        builder.advanceLexer();
        for (;;) {
            final int offset = builder.getCurrentOffset();
            if (builder.getTokenType() == SmartyTokenTypes.R_BRACKET) {
                break;
            }
            if (!parseArrayDefinition(builder)) {
                parseExpression(builder);
            }
            if (builder.getTokenType() == SmartyTokenTypes.ARRAY_ASSIGNMENT) {
                builder.advanceLexer();
                if (!parseArrayDefinition(builder)) {
                    parseExpression(builder);
                }
            }
            // parseExpression reports success even when it consumed nothing, so only the offset
            // shows an empty element. For [ , 1 ] the first element consumes nothing, so this
            // error is logged and the loop stops on the comma, which then also triggers the
            // missing-bracket error.
            if (offset == builder.getCurrentOffset()) {
                builder.error(message("parsing.error.expression.expected"));
                break;
            }
            if (builder.getTokenType() != SmartyTokenTypes.COMMA) {
                break;
            }
            builder.advanceLexer();
        }
        if (builder.getTokenType() != SmartyTokenTypes.R_BRACKET) {
            builder.error(message("parsing.error.right.square.brace.expected"));
        } else {
            builder.advanceLexer();
        }
        return true;
    }

    /**
     * If no DEFINITION can be formed, the rollback erases the consumed DOLLAR and the logged
     * errors, so the caller can try another form. A missing DOLLAR alone does not cause this:
     * parseVariableDefinition only reports it and still succeeds on an IDENTIFIER.
     */
    public static boolean parseDefinitionAndAssignment(final PsiBuilder builder)
    {
        final PsiBuilder.Marker mark = builder.mark();
        if (!parseVariableDefinition(builder)) {
            mark.rollbackTo();
            return false;
        }
        if (builder.getTokenType() == SmartyTokenTypes.EQ) {
            builder.advanceLexer();
            parseRValue(builder);
        }
        mark.drop();
        return true;
    }

    public static void parseRValue(final PsiBuilder builder)
    {
        // An L_BRACKET here always means an array literal, never an expression.
        if (builder.getTokenType() == SmartyTokenTypes.L_BRACKET) {
            parseArrayDefinition(builder);
        } else {
            if (!parseExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
        }
    }

    public static boolean parseExpressionOrAssignment(final PsiBuilder builder)
    {
        PsiBuilder.Marker expr = builder.mark();
        if (!parseExpression(builder)) {
            expr.drop();
            return false;
        }
        // lhs EQ rhs becomes one BINARY_EXPRESSION starting at the left operand; without EQ
        // nothing is wrapped.
        if (builder.getTokenType() == SmartyTokenTypes.EQ) {
            builder.advanceLexer();
            parseRValue(builder);
            expr.done(BINARY_EXPRESSION);
            expr = expr.precede();
        }
        expr.drop();
        return true;
    }

    /**
     * Each precedence level follows one pattern. A marker opens at the left operand. For each
     * operator, done(BINARY_EXPRESSION) closes it and precede() reopens it at the same start, so
     * chains group to the left. For a op b op c, the first node covers a op b and the second wraps
     * it with op c.
     */
    public static boolean parseExpression(final PsiBuilder builder)
    {
        PsiBuilder.Marker expr = builder.mark();
        if (!parseRelationalExpression(builder)) {
            expr.drop();
            return false;
        }
        while (LOGICAL_OPERATIONS.contains(builder.getTokenType())) {
            builder.advanceLexer();
            if (!parseRelationalExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            expr.done(BINARY_EXPRESSION);
            expr = expr.precede();
        }
        // A QUESTION starts a conditional whose branches must be separated by a DOT_DOT token. The
        // else branch is a full parseExpression, so conditionals nest to the right. No composite
        // node is made; the conditional's tokens stay under the enclosing node.
        if (builder.getTokenType() == SmartyTokenTypes.QUESTION) {
            builder.advanceLexer();
            if (!parseExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            if (builder.getTokenType() == SmartyTokenTypes.DOT_DOT) {
                builder.advanceLexer();
            } else {
                builder.error(message("parsing.error.colon.expected"));
            }
            if (!parseExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
        }
        // The marker still open here wraps nothing, so it is dropped; a lone operand produces no
        // BINARY_EXPRESSION.
        expr.drop();
        return true;
    }

    /**
     * Binds tighter than logical operators: same left-grouping loop over RELATIONAL_OPERATIONS,
     * with additive operands.
     */
    private static boolean parseRelationalExpression(final PsiBuilder builder)
    {
        PsiBuilder.Marker expr = builder.mark();
        if (!parseAdditiveExpression(builder)) {
            expr.drop();
            return false;
        }
        while (RELATIONAL_OPERATIONS.contains(builder.getTokenType())) {
            builder.advanceLexer();
            if (!parseAdditiveExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            expr.done(BINARY_EXPRESSION);
            expr = expr.precede();
        }
        expr.drop();
        return true;
    }

    private static boolean parseAdditiveExpression(final PsiBuilder builder)
    {
        PsiBuilder.Marker expr = builder.mark();
        if (!parseMultiplicativeExpression(builder)) {
            expr.drop();
            return false;
        }
        while (ADDITIVE_OPERATIONS.contains(builder.getTokenType())) {
            builder.advanceLexer();
            if (!parseMultiplicativeExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            expr.done(BINARY_EXPRESSION);
            expr = expr.precede();
        }
        expr.drop();
        return true;
    }

    /**
     * Tightest binary level; its operands are unary expressions.
     */
    private static boolean parseMultiplicativeExpression(final PsiBuilder builder)
    {
        PsiBuilder.Marker expr = builder.mark();
        if (!parseUnaryExpression(builder)) {
            expr.drop();
            return false;
        }
        while (MULTIPLICATIVE_OPERATIONS.contains(builder.getTokenType())) {
            builder.advanceLexer();
            if (!parseUnaryExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            expr.done(BINARY_EXPRESSION);
            expr = expr.precede();
        }
        expr.drop();
        return true;
    }

    /**
     * Always returns true; a missing operand is reported inside parseOperand instead.
     * UNARY_OPERATIONS recurse, so two in a row give one UNARY_EXPRESSION inside another.
     */
    private static boolean parseUnaryExpression(final PsiBuilder builder)
    {
        final IElementType tokenType = builder.getTokenType();

        if (UNARY_OPERATIONS.contains(tokenType)) {
            final PsiBuilder.Marker expr = builder.mark();
            builder.advanceLexer();
            if (!parseUnaryExpression(builder)) {
                builder.error(message("parsing.error.expression.expected"));
            }
            expr.done(UNARY_EXPRESSION);
        } else {
            parseOperand(builder);
        }
        return true;
    }

    /**
     * Returns false only when no branch matches or a malformed namespaced name is rolled back.
     * Most branches finish with parseModifiers; config variables, STATIC_VALUES tokens and
     * back-quoted expressions do not.
     */
    public static boolean parseVariable(final PsiBuilder builder)
    {
        // START_TAG_START is left unconsumed because parseVariableInner accepts an embedded tag as
        // the first name segment.
        if (builder.getTokenType() == SmartyTokenTypes.DOLLAR || builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
            //regular variable
            if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) {
                builder.advanceLexer();
            }
            parseVariableInner(builder);
            SmartyTagsParser.parseModifiers(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.SHARP) {
            //config variable
            builder.advanceLexer();
            // Only the identifier between the SHARP tokens becomes CONFIG_VARIABLE_REFERENCE;
            // without it the marker is dropped.
            final PsiBuilder.Marker configVariable = builder.mark();
            if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
                builder.advanceLexer();
                configVariable.done(CONFIG_VARIABLE_REFERENCE);
            } else {
                builder.error(message("parsing.error.identifier.expected"));
                configVariable.drop();
            }
            if (builder.getTokenType() != SmartyTokenTypes.SHARP) {
                builder.error(message("parsing.error.number.sign.expected"));
            } else {
                builder.advanceLexer();
            }
        } else if (STATIC_VALUES.contains(builder.getTokenType())) {
            //constant or static class reference
            builder.advanceLexer();
        } else if (builder.getTokenType() == SmartyTokenTypes.SINGLE_QUOTE) {
            parseSingleQuotedString(builder);
            //constant, modifiers allowed
            SmartyTagsParser.parseModifiers(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.DOUBLE_QUOTE) {
            parseDoubleQuotedString(builder);
            //constant, modifiers allowed
            SmartyTagsParser.parseModifiers(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.L_BRACKET) {
            //array definition, modifiers allowed
            parseArrayDefinition(builder);
            SmartyTagsParser.parseModifiers(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            //check for function call
            final PsiBuilder.Marker functionCallMarker = builder.mark();
            // A BACK_SLASH after the identifier marks a namespaced name. parseNamespacedReference
            // stops on its last identifier, which the next advanceLexer consumes. For A \ B \ f (
            // ), the FUNCTION_CALL therefore spans the qualified name and its arguments.
            if (builder.lookAhead(1) == SmartyTokenTypes.BACK_SLASH) {
                if (!parseNamespacedReference(builder)) {
                    functionCallMarker.rollbackTo();
                    return false;
                }
            }
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.L_PAR) {
                parseArgumentsList(builder);
                functionCallMarker.done(FUNCTION_CALL);
            } else if (builder.getTokenType() == SmartyTokenTypes.COLON_COLON) {
                // Rolls back to the identifier so parseVariableInner can reparse it as a static
                // member chain.
                functionCallMarker.rollbackTo();
                parseVariableInner(builder); //maybe should check that first element was class name?
                //modifiers allowed
                SmartyTagsParser.parseModifiers(builder);
            } else {
                functionCallMarker.drop();
            }
            // Takes one subscript only, whereas parseVariableInner loops over them.
            if (builder.getTokenType() == SmartyTokenTypes.L_BRACKET) {
                parseArrayAccess(builder);
            }
            SmartyTagsParser.parseModifiers(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.BACK_QUOTE) {
            //there should be variables back quoted strings
            builder.advanceLexer();
            parseExpression(builder);
            if (builder.getTokenType() != SmartyTokenTypes.BACK_QUOTE) {
                builder.error(message("parsing.error.back.quote.expected"));
            } else {
                builder.advanceLexer();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Walks an alternating run of IDENTIFIER and BACK_SLASH tokens and stops on the last token
     * whose successor is neither, without consuming it. Two same-kind tokens in a row give false:
     * for A \ \ B it passes A, meets BACK_SLASH after BACK_SLASH and stops. Consumed tokens are
     * not restored here.
     */
    private static boolean parseNamespacedReference(final PsiBuilder builder)
    {
        IElementType lastTokenType = null;
        IElementType currentTokenType = builder.getTokenType();
        IElementType lookAheadTokenType = builder.lookAhead(1);
        while ((currentTokenType == SmartyTokenTypes.BACK_SLASH || currentTokenType == SmartyTokenTypes.IDENTIFIER) &&
                lastTokenType != currentTokenType &&
                (lookAheadTokenType == SmartyTokenTypes.BACK_SLASH || lookAheadTokenType == SmartyTokenTypes.IDENTIFIER)) {
            lastTokenType = currentTokenType;
            builder.advanceLexer();
            currentTokenType = builder.getTokenType();
            lookAheadTokenType = builder.lookAhead(1);
        }
        if (lastTokenType == currentTokenType) {
            return false;
        }
        return true;
    }

    /**
     * A missing closing quote is not reported here, unlike the double-quoted form.
     */
    private static void parseSingleQuotedString(final PsiBuilder builder)
    {
        assert (builder.getTokenType() == SmartyTokenTypes.SINGLE_QUOTE);
        builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.STRING_LITERAL) {
            builder.advanceLexer();
        }
        if (builder.getTokenType() == SmartyTokenTypes.SINGLE_QUOTE) {
            builder.advanceLexer();
        }
    }

    /**
     * Consumes, in any order and number, DOLLAR references, literal text, back-quoted expressions
     * and embedded tags. It stops at the first other token, which must be the closing
     * DOUBLE_QUOTE.
     */
    public static void parseDoubleQuotedString(final PsiBuilder builder)
    {
        assert (builder.getTokenType() == SmartyTokenTypes.DOUBLE_QUOTE);
        SmartyTagsParser parser = null;
        builder.advanceLexer();
        while (true) {
            if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) {
                builder.advanceLexer();
                parseVariableInner(builder);
            } else if (builder.getTokenType() == SmartyTokenTypes.STRING_LITERAL) {
                builder.advanceLexer();
            } else if (builder.getTokenType() == SmartyTokenTypes.BACK_QUOTE) {
                builder.advanceLexer();
                parseExpression(builder);
                if (builder.getTokenType() != SmartyTokenTypes.BACK_QUOTE) {
                    builder.error(message("parsing.error.single.quote.expected"));
                } else {
                    builder.advanceLexer();
                }
            } else if(builder.getTokenType() == SmartyTokenTypes.START_TAG_START || builder.getTokenType() == SmartyTokenTypes.END_TAG_START){
                // Created only if the string contains a tag; one instance serves every tag in the
                // string and its clearStack runs after the parts end.
                if (parser == null)
                    parser = new SmartyTagsParser(builder.getProject());
                parser.parseOneSmartyTagInInnerConstruction(builder, false);
            } else
                break;
        }
        if (parser != null)
            parser.clearStack();
        if (builder.getTokenType() != SmartyTokenTypes.DOUBLE_QUOTE) {
            builder.error(message("parsing.error.double.quote.expected"));
        } else {
            builder.advanceLexer();
        }
    }

    public static boolean parseVariableDefinition(final PsiBuilder builder)
    {
        if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) {
            builder.advanceLexer();
        } else {
            builder.error(message("parsing.error.dollar.expected"));
        }
        final PsiBuilder.Marker mark = builder.mark();
        if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            builder.advanceLexer();
            mark.done(DEFINITION);
            return true;
        } else {
            builder.error(message("parsing.error.identifier.expected"));
            mark.drop();
            return false;
        }
    }

    private static void parseVariableInner(final PsiBuilder builder)
    {
        // True until the first segment is parsed. While true, the SILENCE suffix and one
        // COLON_COLON are allowed; if it is still true at the end, reference expected is reported.
        boolean start = true;

        // After each segment this marker is closed as REFERENCE and reopened at the same start. So
        // $a.b.c yields REFERENCE(a.b.c) containing REFERENCE(a.b), which contains REFERENCE(a).
        PsiBuilder.Marker referenceExpression = builder.mark();
        boolean isNamespace = builder.lookAhead(1) == SmartyTokenTypes.BACK_SLASH;
        if (isNamespace) {
            parseNamespacedReference(builder);
        }
        while (builder.getTokenType() == SmartyTokenTypes.DOT ||
                builder.getTokenType() == SmartyTokenTypes.COLON_COLON ||
                builder.getTokenType() == SmartyTokenTypes.ARROW ||
                start) {
            // The separator is consumed and one DOLLAR after it skipped, so in $a.$b the next
            // segment is b.
            if (!start && (builder.getTokenType() == SmartyTokenTypes.DOT || builder.getTokenType() == SmartyTokenTypes.ARROW ||
                    builder.getTokenType() == SmartyTokenTypes.DOLLAR || builder.getTokenType() == SmartyTokenTypes.COLON_COLON)) {
                builder.advanceLexer();
                if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) {
                    builder.advanceLexer();
                }

            }
            if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER || builder.getTokenType() == SmartyTokenTypes.NUMERIC_LITERAL ||
                    builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
                boolean isID = false;
                // A segment may interleave name tokens and embedded tags, but two IDENTIFIER or
                // NUMERIC_LITERAL tokens in a row end it; isID records that the last piece was
                // such a token.
                while (true) {
                    if (builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
                        // Each tag gets a fresh parser here, unlike parseDoubleQuotedString, which
                        // shares one per string.
                        final SmartyTagsParser parser = new SmartyTagsParser(builder.getProject());
                        parser.parseOneSmartyTagInInnerConstruction(builder, true);
                        isID = false;
                    } else {
                        if (isID)
                            break;
                        builder.advanceLexer();
                        isID = true;
                    }
                    if (!(builder.getTokenType() == SmartyTokenTypes.IDENTIFIER || builder.getTokenType() == SmartyTokenTypes.NUMERIC_LITERAL ||
                            builder.getTokenType() == SmartyTokenTypes.START_TAG_START))
                        break;
                }
                referenceExpression.done(REFERENCE);
                // After the first segment only, SILENCE plus IDENTIFIER joins the reference, gets
                // an extra REFERENCE wrapper and ends the chain. Anything else after SILENCE is
                // rolled back.
                if (start && builder.getTokenType() == SmartyTokenTypes.SILENCE) {
                    final PsiBuilder.Marker docomment = builder.mark();
                    builder.advanceLexer();
                    if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
                        docomment.rollbackTo();
                    } else {
                        final String tokenText = builder.getTokenText();
                        if (tokenText != null) {
                            builder.advanceLexer();
                            start = false;
                            docomment.drop();
                            referenceExpression = referenceExpression.precede();
                            referenceExpression.done(REFERENCE);
                            referenceExpression = referenceExpression.precede();
                            break;
                        } else {
                            docomment.rollbackTo();
                        }
                    }
                }
                // The FUNCTION_CALL starts at the chain's beginning, so $obj->m(1) wraps the
                // reference obj->m and its ARGUMENT_LIST.
                if (builder.getTokenType() == SmartyTokenTypes.L_PAR) {
                    referenceExpression = referenceExpression.precede();
                    parseArgumentsList(builder);
                    referenceExpression.done(FUNCTION_CALL);
                }

                // Subscripts get no node; they fall inside the next segment's REFERENCE, or
                // outside any reference if the chain ends.
                while (builder.getTokenType() == SmartyTokenTypes.L_BRACKET) {
                    parseArrayAccess(builder);
                }
                referenceExpression = referenceExpression.precede();
                // The first COLON_COLON passes because start is still true here; a second, as in
                // A::b::c, is reported but still consumed.
                if (!start && builder.getTokenType() == SmartyTokenTypes.COLON_COLON) {
                    builder.error(message("parsing.error.static.access.not.allowed"));
                }
                start = false;
            } else {
                break;
            }
        }
        if (start) {
            builder.error(message("parsing.error.reference.expected"));
        }
        referenceExpression.drop();
    }

    /**
     * ARGUMENT_LIST covers both parentheses and the arguments; for () no argument list is parsed.
     */
    private static void parseArgumentsList(final PsiBuilder builder)
    {
        final PsiBuilder.Marker argumentList = builder.mark();
        if (builder.getTokenType() != SmartyTokenTypes.L_PAR) {
            builder.error(message("parsing.error.left.brace.expected"));
        } else {
            builder.advanceLexer();
        }
        if (builder.getTokenType() != SmartyTokenTypes.R_PAR) {
            parseExprList(builder);
        }
        if (builder.getTokenType() != SmartyTokenTypes.R_PAR) {
            builder.error(message("parsing.error.right.brace.expected"));
        } else {
            builder.advanceLexer();
        }
        argumentList.done(ARGUMENT_LIST);
    }

    /**
     * Recurses once per argument. A trailing comma makes the next call find no operand, reported
     * by parseOperand as reference expected.
     */
    private static void parseExprList(final PsiBuilder builder)
    {
        if (!parseArrayDefinition(builder)) {
            parseExpression(builder);
        }
        if (builder.getTokenType() == SmartyTokenTypes.COMMA) {
            builder.advanceLexer();
            parseExprList(builder);
        }
    }

    /**
     * An empty [] is accepted only before EQ, which is left for the caller such as
     * parseExpressionOrAssignment.
     */
    private static void parseArrayAccess(final PsiBuilder builder)
    {
        assert (builder.getTokenType() == SmartyTokenTypes.L_BRACKET);
        builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.R_BRACKET) {
            builder.advanceLexer();
            if (builder.getTokenType() != SmartyTokenTypes.EQ) {
                builder.error(message("parsing.error.assign.expected"));
            }
            return;
        }
        if (!parseExpression(builder)) {
            builder.error(message("parsing.error.reference.expected"));
        }
        if (builder.getTokenType() != SmartyTokenTypes.R_BRACKET) {
            builder.error(message("parsing.error.right.square.brace.expected"));
        } else {
            builder.advanceLexer();
        }
    }

    /**
     * PREFIX_OPERATIONS tokens and parentheses are consumed without a node of their own, unlike
     * UNARY_OPERATIONS. Any other operand is a variable followed by at most one POSTFIX_OPERATIONS
     * token.
     */
    public static void parseOperand(final PsiBuilder builder)
    {
        final IElementType tokenType = builder.getTokenType();
        if (tokenType == SmartyTokenTypes.L_PAR) {
            builder.advanceLexer();
            parseExpression(builder);
            if (builder.getTokenType() != SmartyTokenTypes.R_PAR) {
                builder.error(message("parsing.error.right.brace.expected"));
            } else {
                builder.advanceLexer();
            }
        } else if (PREFIX_OPERATIONS.contains(tokenType)) {
            builder.advanceLexer();
            parseOperand(builder);
        } else {
            if (!parseVariable(builder)) {
                builder.error(message("parsing.error.reference.expected"));
            }
            IElementType nextTokenType = builder.getTokenType();
            if (POSTFIX_OPERATIONS.contains(nextTokenType)) {
                builder.advanceLexer();
            }
        }
    }

}
