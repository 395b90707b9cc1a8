package com.jetbrains.smarty.lang;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Token types produced for Smarty templates; identity matters, so each constant is created once
 * and compared by reference in the sets below.
 */
public interface SmartyTokenTypes {
    IElementType BAD_CHARACTER = new SmartyElementType("BAD_CHARACTER");
    IElementType START_TAG_START = new SmartyElementType("START_TAG_START");
    IElementType END_TAG_START = new SmartyElementType("END_TAG_START");
    IElementType TAG_END = new SmartyElementType("TAG_END");
    IElementType COMMENT = new SmartyElementType("COMMENT");

    IElementType STRING_LITERAL = new SmartyElementType("STRING_LITERAL");
    IElementType DOUBLE_QUOTE = new SmartyElementType("DOUBLE_QUOTE");
    IElementType BACK_QUOTE = new SmartyElementType("BACK_QUOTE");
    IElementType SINGLE_QUOTE = new SmartyElementType("SINGLE_QUOTE");
    IElementType WHITE_SPACE = new SmartyElementType("WHITE_SPACE");

    IElementType NUMERIC_LITERAL = new SmartyElementType("NUMERIC_LITERAL");
    IElementType BOOLEAN_VALUE = new SmartyElementType("BOOLEAN_VALUE");

    IElementType IDENTIFIER = new SmartyElementType("IDENTIFIER");

    IElementType L_BRACKET = new SmartyElementType("L_BRACKET");
    IElementType R_BRACKET = new SmartyElementType("R_BRACKET");

    IElementType L_PAR = new SmartyElementType("L_PAR");
    IElementType R_PAR = new SmartyElementType("R_PAR");

    IElementType DOT = new SmartyElementType("DOT");
    IElementType COMMA = new SmartyElementType("COMMA");

    IElementType ARROW = new SmartyElementType("ARROW");
    IElementType ARRAY_ASSIGNMENT = new SmartyElementType("ARRAY_ASSIGNMENT");

    IElementType PLUS_PLUS = new SmartyElementType("PLUS_PLUS");
    IElementType MINUS_MINUS = new SmartyElementType("MINUS_MINUS");

    IElementType COLON_COLON = new SmartyElementType("COLON_COLON");
    IElementType BACK_SLASH = new SmartyElementType("BACK_SLASH");
    IElementType DOT_DOT = new SmartyElementType("DOT_DOT");
    IElementType SEMICOLON = new SmartyElementType("SEMICOLON");
    IElementType SILENCE = new SmartyElementType("SILENCE");

    IElementType EQ = new SmartyElementType("EQ");

    IElementType GT = new SmartyElementType("GT");
    IElementType LT = new SmartyElementType("LT");
    IElementType GE = new SmartyElementType("GE");
    IElementType LE = new SmartyElementType("LE");

    IElementType EQ_EQ = new SmartyElementType("EQ_EQ");
    IElementType NE = new SmartyElementType("NE");
    IElementType IDENTICAL = new SmartyElementType("IDENTICAL");
    IElementType NOT_IDENTICAL = new SmartyElementType("NOT_IDENTICAL");

    IElementType IS_DIV_BY = new SmartyElementType("IS_DIV_BY");
    IElementType IS_NOT_DIV_BY = new SmartyElementType("IS_NOT_DIV_BY");

    IElementType IS_EVEN = new SmartyElementType("IS_EVEN");
    IElementType IS_NOT_EVEN = new SmartyElementType("IS_NOT_EVEN");

    IElementType IS_EVEN_BY = new SmartyElementType("IS_EVEN_BY");
    IElementType IS_NOT_EVEN_BY = new SmartyElementType("IS_NOT_EVEN_BY");

    IElementType IS_ODD = new SmartyElementType("IS_ODD");
    IElementType IS_NOT_ODD = new SmartyElementType("IS_NOT_ODD");

    IElementType IS_ODD_BY = new SmartyElementType("IS_ODD_BY");
    IElementType IS_NOT_ODD_BY = new SmartyElementType("IS_NOT_ODD_BY");

    IElementType EQ_KEYWORD = new SmartyElementType("EQ_KEYWORD");
    IElementType LTE_KEYWORD = new SmartyElementType("LTE_KEYWORD");
    IElementType GE_KEYWORD = new SmartyElementType("GE_KEYWORD");
    IElementType NEQ_KEYWORD = new SmartyElementType("NEQ_KEYWORD");
    IElementType GT_KEYWORD = new SmartyElementType("GT_KEYWORD");
    IElementType LE_KEYWORD = new SmartyElementType("LE_KEYWORD");
    IElementType LT_KEYWORD = new SmartyElementType("LT_KEYWORD");
    IElementType GTE_KEYWORD = new SmartyElementType("GTE_KEYWORD");

    IElementType ADD = new SmartyElementType("ADD");
    IElementType SUB = new SmartyElementType("SUB");

    IElementType MUL = new SmartyElementType("MUL");
    IElementType DIV = new SmartyElementType("DIV");

    IElementType MOD = new SmartyElementType("MOD");

    IElementType L_SHIFT = new SmartyElementType("L_SHIFT");
    IElementType R_SHIFT = new SmartyElementType("R_SHIFT");

    IElementType MOD_KEYWORD = new SmartyElementType("MOD_KEYWORD");

    IElementType NOT = new SmartyElementType("NOT");
    IElementType BIT_NOT = new SmartyElementType("BIT_NOT");

    IElementType NOT_KEYWORD = new SmartyElementType("NOT_KEYWORD");
    IElementType NE_KEYWORD = new SmartyElementType("NE_KEYWORD");

    IElementType AND_AND = new SmartyElementType("AND_AND");
    IElementType OR_OR = new SmartyElementType("OR_OR");
    IElementType OR = new SmartyElementType("OR");
    IElementType XOR = new SmartyElementType("XOR");
    IElementType AND = new SmartyElementType("AND");
    IElementType XOR_KEYWORD = new SmartyElementType("XOR_KEYWORD");
    IElementType OR_KEYWORD = new SmartyElementType("OR_KEYWORD");
    IElementType AND_KEYWORD = new SmartyElementType("AND_KEYWORD");

    IElementType SKIP = new SmartyElementType("SKIP");
    IElementType TO_KEYWORD = new SmartyElementType("TO_KEYWORD");
    IElementType AS_KEYWORD = new SmartyElementType("AS_KEYWORD");
    IElementType STEP_KEYWORD = new SmartyElementType("STEP_KEYWORD");

    /**
     * The debug names are "L_DELIM" and "R_DELIM" while the fields are LDELIM and RDELIM, so
     * searching by either spelling finds only one of them.
     */
    IElementType LDELIM = new SmartyElementType("L_DELIM");
    IElementType RDELIM = new SmartyElementType("R_DELIM");

    IElementType SCRIPT_CONTENT = new SmartyElementType("SCRIPT_CONTENT");

    IElementType DOLLAR = new SmartyElementType("DOLLAR");
    IElementType QUESTION = new SmartyElementType("QUESTION");
    IElementType SHARP = new SmartyElementType("SHARP");

    IElementType PREDEFINED_FUNCTION = new SmartyElementType("PREDEFINED_FUNCTION");
    IElementType SECTION_NAME = new SmartyElementType("SECTION_NAME");

    /**
     * Keyword set for highlighting; it also holds the delimiters, the "is even/odd/div by" tests,
     * booleans, DOLLAR and SHARP, so those are coloured as keywords rather than operators.
     */
    TokenSet KEYWORDS = TokenSet.create(SECTION_NAME, EQ_KEYWORD, XOR_KEYWORD, LTE_KEYWORD, NOT_KEYWORD, GE_KEYWORD, NEQ_KEYWORD,
            NE_KEYWORD, GT_KEYWORD, MOD_KEYWORD, LE_KEYWORD, OR_KEYWORD, AND_KEYWORD, LT_KEYWORD, GTE_KEYWORD, AS_KEYWORD, STEP_KEYWORD, TO_KEYWORD,
            LDELIM, RDELIM, PREDEFINED_FUNCTION, IS_DIV_BY, IS_NOT_DIV_BY, IS_EVEN, IS_NOT_EVEN, IS_EVEN_BY, IS_NOT_EVEN_BY,
            IS_ODD, IS_NOT_ODD, IS_ODD_BY, IS_NOT_ODD_BY, BOOLEAN_VALUE, DOLLAR, SHARP);

    TokenSet STRING_LITERALS = TokenSet.create(STRING_LITERAL, DOUBLE_QUOTE, BACK_QUOTE, SINGLE_QUOTE);

    /**
     * Operator set for highlighting; it has the symbolic operators only, while the word forms such
     * as EQ_KEYWORD sit in KEYWORDS instead.
     */
    TokenSet OPERATORS = TokenSet.create(SILENCE, BACK_SLASH, COLON_COLON, DOT_DOT, DOT,
            GT, LT, GE, LE, EQ_EQ, ARROW, NE, IDENTICAL, NOT_IDENTICAL, EQ,
            ADD, SUB, MUL, DIV, MOD,
            NOT, AND_AND, OR_OR, OR, XOR, AND, BIT_NOT, L_SHIFT, R_SHIFT, QUESTION);

    /**
     * Tag starts and ends are grouped with brackets and parentheses here, so they all get the same
     * highlighting.
     */
    TokenSet PARENTHS = TokenSet.create(START_TAG_START, END_TAG_START, TAG_END, L_BRACKET, R_BRACKET, L_PAR, R_PAR);

    /**
     * BOOLEAN_VALUE is both a keyword and a static value, so code that checks these sets in turn
     * sees the first match.
     */
    TokenSet STATIC_VALUES = TokenSet.create(NUMERIC_LITERAL, BOOLEAN_VALUE);

    /**
     * Logical operators, with symbol and word forms together; precedence between them is left to
     * whatever parses these sets.
     */
    TokenSet LOGICAL_OPERATIONS = TokenSet.create(AND_AND, OR_OR, XOR, AND, XOR_KEYWORD, OR_KEYWORD, AND_KEYWORD);

    /**
     * The "is even/odd" tests appear both here and in POSTFIX_OPERATIONS, so a parser that checks
     * both sets takes them in whichever order it tries first.
     */
    TokenSet RELATIONAL_OPERATIONS = TokenSet.create(GT, LT, GE, LE, EQ_EQ, NE, IDENTICAL, NOT_IDENTICAL,
            IS_DIV_BY, IS_NOT_DIV_BY, IS_EVEN, IS_NOT_EVEN, IS_EVEN_BY, IS_NOT_EVEN_BY,
            IS_ODD, IS_NOT_ODD, IS_ODD_BY, IS_NOT_ODD_BY, EQ_KEYWORD, LTE_KEYWORD, GE_KEYWORD,
            NEQ_KEYWORD, NE_KEYWORD, GT_KEYWORD, LE_KEYWORD, LT_KEYWORD, GTE_KEYWORD
    );

    /**
     * Shifts are grouped with addition and subtraction here, so they share one precedence level.
     */
    TokenSet ADDITIVE_OPERATIONS = TokenSet.create(ADD, SUB, L_SHIFT, R_SHIFT);

    TokenSet MULTIPLICATIVE_OPERATIONS = TokenSet.create(MUL, DIV, MOD, MOD_KEYWORD);

    /**
     * SUB is both additive and unary, so a leading minus is read as negation only where no left
     * operand exists.
     */
    TokenSet UNARY_OPERATIONS = TokenSet.create(NOT, BIT_NOT, NOT_KEYWORD, NE_KEYWORD, SUB);

    /**
     * Prefix operators also include increment and decrement, which are absent from
     * UNARY_OPERATIONS.
     */
    TokenSet PREFIX_OPERATIONS = TokenSet.create(NOT, BIT_NOT, NOT_KEYWORD, NE_KEYWORD, PLUS_PLUS, MINUS_MINUS);

    /**
     * Postfix set: the even/odd tests with no argument, plus increment and decrement, which are
     * also prefix operators.
     */
    TokenSet POSTFIX_OPERATIONS = TokenSet.create(IS_EVEN, IS_NOT_EVEN, IS_ODD, IS_NOT_ODD, PLUS_PLUS, MINUS_MINUS);

    TokenSet WHITESPACES = TokenSet.create(WHITE_SPACE);
    TokenSet COMMENTS = TokenSet.create(COMMENT);
}
