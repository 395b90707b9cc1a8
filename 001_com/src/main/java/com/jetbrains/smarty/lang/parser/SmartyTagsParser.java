/*
 * Builds a PSI tree for Smarty templates, giving each opening delimiter a tag node and closing
 * each block when its matching closing tag is found. Block tags are custom identifiers, or
 * predefined-function tokens that the completion contributor does not list as unique. Each one
 * stays open as a Tag on an instance stack that holds its start marker and a marker placed just
 * after the opening tag. A closing tag pops entries down to the matching name. Entries still open
 * at the end are finished at their opening tag only. Expressions are delegated to
 * SmartyExpressionParser, and known attributes and flags come from SmartyCompletionContributor.
 */
package com.jetbrains.smarty.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;
import com.jetbrains.smarty.SmartyBundle;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyTagsParser implements PsiParser {
    /**
     * A block tag waiting for its closing tag. Its name is compared with closing-tag names, and
     * its two markers decide how far the node reaches.
     */
    private static final class Tag {
        @NotNull
        private final String myName;
        private final PsiBuilder.Marker myBeginMarker;
        /**
         * Placed right after the opening tag ends. An unclosed tag ends before this marker, so it
         * covers only its opening tag, and the marker is dropped once the tag is finished.
         */
        private final PsiBuilder.Marker myMarkerOfContent;

        private Tag(@NotNull String name, PsiBuilder.Marker beginMarker, PsiBuilder.Marker markerOfContent) {
            myName = name;
            myBeginMarker = beginMarker;
            myMarkerOfContent = markerOfContent;
        }

        @NotNull
        public String getName() {
            return myName;
        }

        public PsiBuilder.Marker getBeginMarker() {
            return myBeginMarker;
        }

        public PsiBuilder.Marker getMarkerOfContent() {
            return myMarkerOfContent;
        }

        /**
         * Equality compares names only, so two open tags with the same name count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Tag && myName.equals(((Tag) obj).myName);
        }
    }

    /**
     * The innermost open block is on top, and the same name may appear several times when blocks
     * of one kind are nested.
     */
    private final Stack<Tag> myNonUniqueFunctionsStack = new Stack<>();

    private final Project myProject;

    public SmartyTagsParser(final Project project) {
        myProject = project;
    }

    /**
     * Finishes every tag still open as unclosed, which leaves the stack empty for the next parse.
     */
    public void clearStack() {
        closeMarkersForUnclosedTags();
    }

    /**
     * Parses at most one tag at the current token and consumes nothing if the token starts no tag.
     * With clearStack set, tags left open by earlier calls are closed here as well.
     */
    public void parseOneSmartyTagInInnerConstruction(final PsiBuilder builder, boolean clearStack) {
        if (builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
            parseOpenTag(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.END_TAG_START) {
            parseCloseTag(builder);
        }

        if (clearStack) {
            closeMarkersForUnclosedTags();
        }
    }

    @NotNull
    public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        final PsiBuilder.Marker rootMarker = builder.mark();

        while (!builder.eof()) {
            if (builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
                parseOpenTag(builder);
            } else if (builder.getTokenType() == SmartyTokenTypes.END_TAG_START) {
                parseCloseTag(builder);
            } else {
                builder.advanceLexer();
            }
        }

        // Open markers must be finished before the root marker that encloses them can be done.
        closeMarkersForUnclosedTags();
        rootMarker.done(root);
        return builder.getTreeBuilt();
    }

    private void closeMarkersForUnclosedTags() {
        while (!myNonUniqueFunctionsStack.empty()) {
            final Tag openTag = myNonUniqueFunctionsStack.pop();
            // An unclosed custom block gets no error, because only known predefined functions must
            // be closed; for example, a lone {myblock} ends quietly while a lone {if} is reported.
            if (!SmartyCompletionContributor.isPredefinedFunction(openTag.getName())) {
                openTag.getBeginMarker().doneBefore(getTagType(openTag), openTag.getMarkerOfContent());
            } else {
                openTag.getBeginMarker().doneBefore(getTagType(openTag), openTag.myMarkerOfContent,
                        SmartyBundle.message("parsing.error.tag.is.not.closed")
                );
            }
            // The content marker only serves as a boundary, so it is dropped and leaves no node.
            openTag.getMarkerOfContent().drop();
        }
    }

    /**
     * Returns the tag's function name, or "" when the tag has no name or turns out to be an
     * expression such as a static call.
     */
    private String parseOpenTag(final PsiBuilder builder) {
        assert builder.getTokenType() == SmartyTokenTypes.START_TAG_START;

        boolean pushIntoStack = false;
        String functionName = "";

        // Spans to the closing delimiter for simple tags, or up to the matching closing tag for
        // blocks.
        final PsiBuilder.Marker startTagMarker = builder.mark();
        builder.advanceLexer();

        boolean parseExpression = true;

        if (builder.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
            functionName = builder.getTokenText();
            // The block decision is made from the name alone, before the rest of the tag is read.
            pushIntoStack = !SmartyCompletionContributor.isPredefinedFunction(functionName) || !SmartyCompletionContributor.isUnique(functionName);
            // Only the keyword is consumed here; the condition is parsed below, because
            // parseExpression stays true.
            if ("if".equals(functionName) || "elseif".equals(functionName)) {
                builder.advanceLexer();
            } else {
                parseExpression = false;
                if ("for".equals(functionName)) {
                    // parseForTag, parseWhileTag and the foreach paths consume the keyword
                    // themselves, because the builder still stands on it.
                    parseForTag(builder);
                } else if ("foreach".equals(functionName)) {
                    // look ahead: "name=value" attribute syntax or "$from as $item" syntax
                    final PsiBuilder.Marker m = builder.mark();
                    // Distinguishes {foreach from=$a item=x} from {foreach $a as $x} by looking
                    // two tokens ahead and rolling back either way.
                    boolean parseFunction = false;
                    builder.advanceLexer();

                    if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
                        builder.advanceLexer();

                        if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                            m.rollbackTo();

                            parseFunctionTagInner(functionName, builder);
                            parseFunction = true;
                        }
                    }

                    if (!parseFunction) {
                        m.rollbackTo();

                        // The rollback returns to the foreach keyword, which is skipped before the
                        // source variable is read.
                        if (builder.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
                            builder.advanceLexer();
                            parseForEachTagInner(builder);
                        }
                    }
                } else if ("while".equals(functionName)) {
                    parseWhileTag(builder);
                } else {
                    // Any other predefined function is read as a name, then modifiers, then
                    // attributes.
                    parseFunctionTagInner(functionName, builder);
                }
            }
        } else if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            final PsiBuilder.Marker tagContentBeginMarker = builder.mark();
            functionName = builder.getTokenText();
            builder.advanceLexer();

            // identifier followed by a call, static access or namespace separator is an expression, not a custom tag
            if (builder.getTokenType() == SmartyTokenTypes.COLON_COLON || builder.getTokenType() == SmartyTokenTypes.L_PAR
                    || builder.getTokenType() == SmartyTokenTypes.ARROW || builder.getTokenType() == SmartyTokenTypes.BACK_SLASH) {
                // Rolls back to the identifier so the expression parser sees the whole expression;
                // for example, Foo::bar() is parsed as a call.
                tagContentBeginMarker.rollbackTo();

                if (!SmartyExpressionParser.parseExpressionOrAssignment(builder)) {
                    builder.error(SmartyBundle.message("parsing.error.expression.expected"));
                } else {
                    parseFlag("nocache", builder);
                }

                // A null name matches neither include nor config_load, and nothing is pushed, so
                // the tag ends as a plain TAG node.
                functionName = null;
                parseExpression = false;
            } else {
                tagContentBeginMarker.drop();
                // After the custom name and its modifiers, the remaining tokens up to the tag end
                // are skipped. Double-quoted strings are handed to the expression parser instead,
                // so they are read as whole strings.
                parseModifiers(builder);

                while (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                    if (builder.getTokenType() == SmartyTokenTypes.DOUBLE_QUOTE) {
                        SmartyExpressionParser.parseDoubleQuotedString(builder);
                    } else {
                        builder.advanceLexer();
                    }
                }
                parseExpression = false;
                pushIntoStack = true;
            }
        }

        // Reached for tags that start with neither kind of name, such as {$x}, and for if and
        // elseif. An empty {} reports an empty tag here.
        if (parseExpression) {
            if (!SmartyExpressionParser.parseExpressionOrAssignment(builder)) {
                builder.error(SmartyBundle.message("parsing.error.empty.tag"));
            } else {
                parseScope(builder);
                // The empty body is intended, because each successful parseFlag consumes its flag.
                // Flags may therefore come in any order or repeat, as in {$x nocache nofilter}.
                while (parseFlag("nocache", builder) || parseFlag("nofilter", builder)) {
                }
            }

        }

        // An OR token is accepted in place of the closing delimiter. Any other token is left
        // unconsumed and reported, naming the right delimiter configured for the project.
        if (builder.getTokenType() == SmartyTokenTypes.TAG_END || builder.getTokenType() == SmartyTokenTypes.OR) {
            builder.advanceLexer();
        } else {
            builder.error(SmartyBundle.message("parsing.error.right.curly.brace.expected", SmartyLexer.getRightDelimiter(myProject)));
        }

        if (pushIntoStack) {
            // The new marker starts right after the opening tag and becomes the content boundary,
            // while startTagMarker stays open until the block is closed.
            myNonUniqueFunctionsStack.push(new Tag(functionName != null ? functionName : "", startTagMarker, builder.mark()));
        } else if ("include".equals(functionName)) {
            startTagMarker.done(SmartyCompositeElementTypes.INCLUDE_TAG);
        } else if ("config_load".equals(functionName)) {
            startTagMarker.done(SmartyCompositeElementTypes.CONFIG_LOAD_TAG);
        } else {
            startTagMarker.done(SmartyCompositeElementTypes.TAG);
        }
        return functionName != null ? functionName : "";
    }

    /**
     * Matches on token text rather than type and accepts both the bare form and the name=boolean
     * form. A missing boolean after '=' is reported, but the flag still counts as parsed and true
     * is returned.
     */
    private static boolean parseFlag(String flagName, PsiBuilder builder) {
        if (flagName.equals(builder.getTokenText())) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                builder.advanceLexer();
                if (builder.getTokenType() == SmartyTokenTypes.BOOLEAN_VALUE) {
                    builder.advanceLexer();
                } else {
                    builder.error(SmartyBundle.message("parsing.value.expected"));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads an optional scope=variable after the expression. The word scope without '=' is
     * consumed and reported as missing its value.
     */
    private static void parseScope(PsiBuilder builder) {
        if ("scope".equals(builder.getTokenText())) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                builder.advanceLexer();
                if (!SmartyExpressionParser.parseVariable(builder)) {
                    builder.error(SmartyBundle.message("parsing.error.expression.expected"));
                }
            } else {
                builder.error(SmartyBundle.message("parsing.value.expected"));
            }
        }
    }

    /**
     * Expects the builder just past the keyword. It reads the source variable, the as keyword and
     * an item definition, then an optional second definition after an ARRAY_ASSIGNMENT token. A
     * missing as is reported, but parsing continues with the definition.
     */
    private static void parseForEachTagInner(final PsiBuilder builder) {
        SmartyExpressionParser.parseVariable(builder);
        if (builder.getTokenType() == SmartyTokenTypes.AS_KEYWORD) {
            builder.advanceLexer();
        } else {
            builder.error(SmartyBundle.message("parsing.error.as.expected"));
        }
        SmartyExpressionParser.parseVariableDefinition(builder);
        if (builder.getTokenType() == SmartyTokenTypes.ARRAY_ASSIGNMENT) {
            builder.advanceLexer();
            SmartyExpressionParser.parseVariableDefinition(builder);
        }
    }

    /**
     * Skips the keyword and parses one condition; a missing condition is not reported here.
     */
    private static void parseWhileTag(final PsiBuilder builder) {
        builder.advanceLexer();
        SmartyExpressionParser.parseExpressionOrAssignment(builder);
    }

    /**
     * Handles both the range form {for $i=1 to 5 step 1} and the three-part form {for $i=0; $i<3;
     * $i++}. It counts the comma-separated initializers first and then chooses a form from the
     * token that follows them.
     */
    private static void parseForTag(final PsiBuilder builder) {
        int offset = builder.getCurrentOffset();
        builder.advanceLexer();
        boolean isForComplete = false;

        int numberOfAssignments = 0;
        boolean start = true;
        // Placed at the first initializer so it can be reparsed as a variable definition later.
        PsiBuilder.Marker mark = builder.mark();
        do {
            if (!start) {
                builder.advanceLexer();
            }
            SmartyExpressionParser.parseExpressionOrAssignment(builder);
            if (builder.getCurrentOffset() == offset) {
                break;
            }
            ++numberOfAssignments;
            start = false;
        } while (builder.getTokenType() == SmartyTokenTypes.COMMA);

        // The mark is kept only when exactly one initializer is followed by to; otherwise the
        // first parse stands.
        if (builder.getTokenType() != SmartyTokenTypes.TO_KEYWORD || numberOfAssignments != 1) {
            mark.drop();
        }

        if (builder.getTokenType() == SmartyTokenTypes.TO_KEYWORD) {
            if (numberOfAssignments == 1) {
                // For {for $i=1 to 5}, one assignment is counted and to follows, so $i=1 is
                // reparsed as a definition. It falls back to a plain expression if that fails.
                mark.rollbackTo();

                if (!SmartyExpressionParser.parseDefinitionAndAssignment(builder)) {
                    SmartyExpressionParser.parseExpressionOrAssignment(builder);
                }
            }

            // Consumes to. The header counts as complete only when an upper bound follows before
            // the tag ends, and step with its value is optional.
            builder.advanceLexer();
            if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                SmartyExpressionParser.parseExpressionOrAssignment(builder);
                isForComplete = true;

                if (builder.getTokenType() == SmartyTokenTypes.STEP_KEYWORD) {
                    builder.advanceLexer();
                    if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                        SmartyExpressionParser.parseExpressionOrAssignment(builder);
                    }
                }
            }
        } else if (builder.getTokenType() == SmartyTokenTypes.SEMICOLON) {
            // In the three-part form, a missing second semicolon is reported but parsing
            // continues. Completeness requires the third part.
            builder.advanceLexer();
            if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                SmartyExpressionParser.parseExpressionOrAssignment(builder);

                if (builder.getTokenType() != SmartyTokenTypes.SEMICOLON) {
                    builder.error(SmartyBundle.message("parsing.error.semicolon.expected"));
                } else {
                    builder.advanceLexer();
                }
                if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                    SmartyExpressionParser.parseExpressionOrAssignment(builder);
                    isForComplete = true;
                }
            }
        }

        // For example, {for $i=0 to} reaches neither final part and is reported as incomplete.
        if (!isForComplete) {
            builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
        }
        // Any attributes after the header are checked against those known for the for function.
        parseAttributeList("for", builder);
    }

    /**
     * Each OR token starts one MODIFIER node holding an optional SILENCE token, a name and any
     * number of parameters, each introduced by DOT_DOT. A missing name is reported, but the node
     * is still completed.
     */
    public static void parseModifiers(final PsiBuilder builder) {
        while (builder.getTokenType() == SmartyTokenTypes.OR) {
            final PsiBuilder.Marker modifier = builder.mark();
            builder.advanceLexer();

            if (builder.getTokenType() == SmartyTokenTypes.SILENCE) {
                builder.advanceLexer();
            }

            if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
                builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
            } else {
                builder.advanceLexer();
            }

            while (builder.getTokenType() == SmartyTokenTypes.DOT_DOT) {
                builder.advanceLexer();
                SmartyExpressionParser.parseVariable(builder);
            }

            modifier.done(SmartyCompositeElementTypes.MODIFIER);
        }
    }

    /**
     * Consumes the closing tag first, then finishes the matching block, so the block node covers
     * its opening tag, its content and its closing tag.
     */
    private void parseCloseTag(final PsiBuilder builder) {
        assert builder.getTokenType() == SmartyTokenTypes.END_TAG_START;

        builder.advanceLexer();

        String functionName = "";
        if (builder.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION || builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            functionName = builder.getTokenText();
            builder.advanceLexer();
        } else {
            builder.error(SmartyBundle.message("parsing.error.function.name.expected"));
        }

        if (builder.getTokenType() != SmartyTokenTypes.TAG_END) {
            builder.error(SmartyBundle.message("parsing.error.right.curly.brace.expected", SmartyLexer.getRightDelimiter(myProject)));
        } else {
            builder.advanceLexer();
        }

        boolean canParse = false;
        // The whole stack is searched before anything is popped. A closing tag with no open match
        // is only reported and leaves every open block as it was.
        for (Tag t : myNonUniqueFunctionsStack) {
            if (t.getName().equals(functionName)) {
                canParse = true;
                break;
            }
        }

        if (canParse) {
            // close every tag opened after the matching one, then the matching tag itself
            Tag tag = null;
            // Tags opened after the match are popped and finished as unclosed. For example, with
            // blocks if, then a custom block, open and {/if} arriving, the custom block ends at
            // its opening tag and the if covers everything.
            while (!myNonUniqueFunctionsStack.empty() && !(tag = myNonUniqueFunctionsStack.pop()).getName().equals(functionName)) {
                if (!SmartyCompletionContributor.isPredefinedFunction(tag.getName())) {
                    tag.getBeginMarker().doneBefore(getTagType(tag), tag.getMarkerOfContent());
                } else {
                    tag.getBeginMarker().doneBefore(getTagType(tag), tag.myMarkerOfContent,
                            SmartyBundle.message("parsing.error.tag.is.not.closed")
                    );
                }
                tag.myMarkerOfContent.drop();
            }
            // tag is set here, because a match was found on the non-empty stack.
            if (tag != null) {
                // The content marker is dropped before the begin marker is done, because an
                // unfinished marker started after it would stand in the way of completing it.
                tag.getMarkerOfContent().drop();
                tag.getBeginMarker().done(getTagType(tag));
            }
        } else {
            builder.error(SmartyBundle.message("parsing.error.no.open.tag.specified"));
        }
    }

    /**
     * Returns without consuming if the current token is not a function name. Otherwise it reads
     * the name, then modifiers, then attributes.
     */
    private static void parseFunctionTagInner(final String functionName, final PsiBuilder builder) {
        if (builder.getTokenType() != SmartyTokenTypes.PREDEFINED_FUNCTION && builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
            return;
        }
        builder.advanceLexer();

        parseModifiers(builder);
        parseAttributeList(functionName, builder);
    }

    /**
     * Accepts attributes either in named form or with the function's required attributes given
     * first by position. For a function with two required attributes, {f $a $b x=1} gives two
     * positional ATTRIBUTE nodes and then x.
     */
    private static void parseAttributeList(final String functionName, final PsiBuilder builder) {
        if (builder.getTokenType() == SmartyTokenTypes.TAG_END) {
            return;
        }

        final Collection<SmartyCompletionContributor.Attribute> functionAttributes = SmartyCompletionContributor.getFunctionAttributes(functionName);
        int numberOfRequired = 0;
        // The number of required attributes caps how many positional values are read.
        for (SmartyCompletionContributor.Attribute attr : functionAttributes) {
            if (attr.isIsRequired()) {
                numberOfRequired++;
            }
        }
        boolean isAssignmentFirst = false;

        PsiBuilder.Marker mark = builder.mark();
        if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                // An identifier followed by '=' means the named form, so the first attribute is
                // read again from its name.
                mark.rollbackTo();
                parseAttribute(functionName, builder);
                isAssignmentFirst = true;
            }
        }

        if (!isAssignmentFirst && numberOfRequired != 0) {
            // required attributes given positionally, without names
            mark.rollbackTo();
            // Reads one positional variable per required attribute and stops early at the first
            // token that is not a variable.
            for (int i = 0; i < numberOfRequired; ++i) {
                PsiBuilder.Marker attributeMarker = builder.mark();
                if (!SmartyExpressionParser.parseVariable(builder)) {
                    attributeMarker.drop();
                    break;
                }
                attributeMarker.done(SmartyCompositeElementTypes.ATTRIBUTE);
            }
        } else if (!isAssignmentFirst) {
            mark.drop();
        }

        // The empty body is intended: the loop runs until parseAttribute reports that no more
        // named attributes follow.
        while (parseAttribute(functionName, builder)) {
        }
    }

    /**
     * Returns true after a name=value attribute or an unknown bare word, which is reported but
     * still wrapped as ATTRIBUTE. Returns false when no identifier is present or when a known flag
     * ends the list.
     */
    private static boolean parseAttribute(final String functionName, final PsiBuilder builder) {
        if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
            return false;
        }

        final String attributeName = builder.getTokenText();

        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.EQ) {
            builder.advanceLexer();

            final PsiBuilder.Marker valueMarker = builder.mark();
            // The value is tried as an array definition before a general expression, and
            // ATTRIBUTE_VALUE is completed only if one of them succeeds.
            if (!SmartyExpressionParser.parseArrayDefinition(builder)) {
                if (SmartyExpressionParser.parseExpression(builder)) {
                    valueMarker.done(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
                } else {
                    valueMarker.drop();
                }
            } else {
                valueMarker.done(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
            }

        } else {
            // A bare word is accepted only when it is among the flags the contributor lists for
            // this function.
            final Set<String> flags = SmartyCompletionContributor.getFunctionFlags(functionName);
            for (String flag : flags) {
                if (flag.equals(attributeName)) {
                    if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                        marker.rollbackTo();
                        marker = builder.mark();
                        parseFlag(flag, builder);
                    }
                    marker.done(SmartyCompositeElementTypes.ATTRIBUTE);
                    // A flag completes its attribute but returns false, which stops the attribute
                    // loop of the caller.
                    return false;
                }
            }
            builder.error(SmartyBundle.message("parsing.error.expected"));
        }

        marker.done(SmartyCompositeElementTypes.ATTRIBUTE);
        return true;
    }

    /**
     * The name is compared case-insensitively, so {LITERAL} also yields LITERAL_TAG; every other
     * block becomes a plain TAG.
     */
    private static IElementType getTagType(@NotNull Tag tag) {
        if ("literal".equalsIgnoreCase(tag.getName())) {
            return SmartyCompositeElementTypes.LITERAL_TAG;
        } else {
            return SmartyCompositeElementTypes.TAG;
        }
    }
}
