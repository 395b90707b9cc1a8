/*
 * Shared constants for the token types the PHP lexer emits, grouped into TokenSets that the parser
 * and code insight test tokens against. Whitespace and bad characters reuse the platform's own
 * TokenType constants; each other type is a PhpElementType named either by its source text
 * (keywords, operators, casts) or by its kind. Most sets are built directly from the constants,
 * and the larger ones are unions built with orSet from smaller sets declared before them. Adding a
 * token type means adding it to every set that code should find it in, because no set is filled
 * automatically.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.psi.PhpElementType;

/**
 * The token types of the PHP lexer, and the sets of them that the parser and the code insight use.
 * Keywords are named kwNAME, operators opNAME, single characters chNAME and sets tsNAME.
 */
public interface PhpTokenTypes {
  /**
   * Uses the platform type rather than a PHP one, so code that checks TokenType.WHITE_SPACE also
   * sees PHP whitespace; PhpLexer joins neighbouring whitespace tokens into one.
   */
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;

  // text outside the PHP tags, and the tags
  IElementType HTML = new PhpElementType("HTML");
  /**
   * Both opening tags are gathered in tsPHP_OPENING_TAGS, so code that only needs to know where
   * PHP starts can test the set instead of each tag.
   */
  IElementType PHP_OPENING_TAG = new PhpElementType("PHP_OPENING_TAG");
  IElementType PHP_ECHO_OPENING_TAG = new PhpElementType("PHP_ECHO_OPENING_TAG");
  IElementType PHP_CLOSING_TAG = new PhpElementType("PHP_CLOSING_TAG");

  // comments (a /** doc comment */ is a node of its own type, parsed by the PhpDoc parser)
  IElementType LINE_COMMENT = new PhpElementType("LINE_COMMENT");
  /**
   * With LINE_COMMENT these make up COMMENTS; a doc comment has a type of its own and is not in
   * that set.
   */
  IElementType C_STYLE_COMMENT = new PhpElementType("C_STYLE_COMMENT");
  IElementType ARRAY_SHAPE_LINE_COMMENT = new PhpElementType("ARRAY_SHAPE_LINE_COMMENT");

  // names
  IElementType IDENTIFIER = new PhpElementType("IDENTIFIER");
  IElementType VARIABLE = new PhpElementType("VARIABLE");
  IElementType VARIABLE_NAME = new PhpElementType("VARIABLE_NAME");
  IElementType DOLLAR = new PhpElementType("DOLLAR");
  IElementType DOLLAR_LBRACE = new PhpElementType("DOLLAR_LBRACE");
  IElementType NAMESPACE_RESOLUTION = new PhpElementType("NAMESPACE_RESOLUTION");
  IElementType SCOPE_RESOLUTION = new PhpElementType("SCOPE_RESOLUTION");
  IElementType ARROW = new PhpElementType("ARROW");
  IElementType ATTRIBUTE_START = new PhpElementType("ATTRIBUTE_START");

  // numbers
  IElementType DECIMAL_INTEGER = new PhpElementType("DECIMAL_INTEGER");
  /**
   * The integer kinds, one per base, are gathered in tsINTEGERS; together with FLOAT_LITERAL they
   * make tsNUMBERS.
   */
  IElementType HEX_INTEGER = new PhpElementType("HEX_INTEGER");
  IElementType OCTAL_INTEGER = new PhpElementType("OCTAL_INTEGER");
  IElementType BINARY_INTEGER = new PhpElementType("BINARY_INTEGER");
  IElementType FLOAT_LITERAL = new PhpElementType("FLOAT_LITERAL");

  // strings: a string without interpolation is one token with its quotes; an interpolated string is its
  // quotes, its STRING_LITERAL pieces and the variables and expressions between them
  IElementType STRING_LITERAL = new PhpElementType("STRING_LITERAL");
  /**
   * Listed with STRING_LITERAL in tsSTRINGS, so code that tests the set treats text in both quote
   * kinds alike.
   */
  IElementType STRING_LITERAL_SINGLE_QUOTE = new PhpElementType("STRING_LITERAL_SINGLE_QUOTE");
  /**
   * Escapes and line breaks inside a string are counted as string content in tsSTRINGS too.
   */
  IElementType ESCAPE_SEQUENCE = new PhpElementType("ESCAPE_SEQUENCE");
  IElementType STRING_NEW_LINE = new PhpElementType("STRING_NEW_LINE");
  IElementType HEREDOC_START = new PhpElementType("HEREDOC_START");
  /**
   * PhpLexer merges neighbouring HEREDOC_CONTENTS tokens, so a run of heredoc text arrives as a
   * single token.
   */
  IElementType HEREDOC_CONTENTS = new PhpElementType("HEREDOC_CONTENTS");
  IElementType HEREDOC_END = new PhpElementType("HEREDOC_END");
  /**
   * The command text counts as string content in tsSTRINGS, while its backquotes are in
   * tsSTRING_EDGE.
   */
  IElementType EXEC_COMMAND = new PhpElementType("EXEC_COMMAND");
  /**
   * The left and right delimiter of each quote kind are separate types, so a token's type alone
   * tells which side it is on; all six quote types, with the heredoc start and end, form
   * tsSTRING_EDGE.
   */
  IElementType chLDOUBLE_QUOTE = new PhpElementType("chLDOUBLE_QUOTE");
  IElementType chRDOUBLE_QUOTE = new PhpElementType("chRDOUBLE_QUOTE");
  IElementType chLSINGLE_QUOTE = new PhpElementType("chLSINGLE_QUOTE");
  IElementType chRSINGLE_QUOTE = new PhpElementType("chRSINGLE_QUOTE");
  IElementType chLBACKQUOTE = new PhpElementType("chLBACKQUOTE");
  IElementType chRBACKQUOTE = new PhpElementType("chRBACKQUOTE");

  // brackets
  IElementType chLPAREN = new PhpElementType("chLPAREN");
  /**
   * Each bracket pair has its own set: tsPARENTHESES, tsBRACES and tsBRACKETS.
   */
  IElementType chRPAREN = new PhpElementType("chRPAREN");
  IElementType chLBRACE = new PhpElementType("chLBRACE");
  IElementType chRBRACE = new PhpElementType("chRBRACE");
  IElementType chLBRACKET = new PhpElementType("chLBRACKET");
  IElementType chRBRACKET = new PhpElementType("chRBRACKET");

  // keywords
  IElementType kwABSTRACT = new PhpElementType("abstract");
  /**
   * Each keyword type is named by the keyword's text, and tsKEYWORDS lists every kw constant here,
   * so a new keyword must be added there as well.
   */
  IElementType kwARRAY = new PhpElementType("array");
  IElementType kwAS = new PhpElementType("as");
  IElementType kwBREAK = new PhpElementType("break");
  IElementType kwCALLABLE = new PhpElementType("callable");
  IElementType kwCASE = new PhpElementType("case");
  IElementType kwCATCH = new PhpElementType("catch");
  IElementType kwCLASS = new PhpElementType("class");
  IElementType kwCLONE = new PhpElementType("clone");
  IElementType kwCONST = new PhpElementType("const");
  IElementType kwCONTINUE = new PhpElementType("continue");
  IElementType kwDECLARE = new PhpElementType("declare");
  IElementType kwDEFAULT = new PhpElementType("default");
  /**
   * die and exit make up tsEXIT, so code that tests the set treats both spellings alike.
   */
  IElementType kwDIE = new PhpElementType("die");
  IElementType kwDO = new PhpElementType("do");
  IElementType kwECHO = new PhpElementType("echo");
  IElementType kwELSE = new PhpElementType("else");
  IElementType kwELSEIF = new PhpElementType("elseif");
  IElementType kwEMPTY = new PhpElementType("empty");
  /**
   * The end keywords of the alternative block syntax are gathered in ALT_SYNTAX_END_KEYWORDS.
   */
  IElementType kwENDDECLARE = new PhpElementType("enddeclare");
  IElementType kwENDFOR = new PhpElementType("endfor");
  IElementType kwENDFOREACH = new PhpElementType("endforeach");
  IElementType kwENDIF = new PhpElementType("endif");
  IElementType kwENDSWITCH = new PhpElementType("endswitch");
  IElementType kwENDWHILE = new PhpElementType("endwhile");
  IElementType kwENUM = new PhpElementType("enum");
  IElementType kwEVAL = new PhpElementType("eval");
  IElementType kwEXIT = new PhpElementType("exit");
  IElementType kwEXTENDS = new PhpElementType("extends");
  IElementType kwFINAL = new PhpElementType("final");
  IElementType kwFINALLY = new PhpElementType("finally");
  IElementType kwFN = new PhpElementType("fn");
  IElementType kwFOR = new PhpElementType("for");
  IElementType kwFOREACH = new PhpElementType("foreach");
  IElementType kwFUNCTION = new PhpElementType("function");
  /**
   * get and set are in tsPROPERTY_HOOKS_KEYWORDS as well as tsKEYWORDS.
   */
  IElementType kwGET = new PhpElementType("get");
  IElementType kwGLOBAL = new PhpElementType("global");
  IElementType kwGOTO = new PhpElementType("goto");
  IElementType kwIF = new PhpElementType("if");
  IElementType kwIMPLEMENTS = new PhpElementType("implements");
  IElementType kwINCLUDE = new PhpElementType("include");
  IElementType kwINCLUDE_ONCE = new PhpElementType("include_once");
  IElementType kwINSTANCEOF = new PhpElementType("instanceof");
  IElementType kwINSTEADOF = new PhpElementType("insteadof");
  IElementType kwINTERFACE = new PhpElementType("interface");
  IElementType kwISSET = new PhpElementType("isset");
  IElementType kwLIST = new PhpElementType("list");
  IElementType kwMATCH = new PhpElementType("match");
  IElementType kwNAMESPACE = new PhpElementType("namespace");
  IElementType kwNEW = new PhpElementType("new");
  IElementType kwPRINT = new PhpElementType("print");
  /**
   * The three visibility keywords belong to tsVISIBILITY_MODIFIERS, tsMODIFIERS and
   * tsVARIABLE_MODIFIERS.
   */
  IElementType kwPRIVATE = new PhpElementType("private");
  IElementType kwPROTECTED = new PhpElementType("protected");
  IElementType kwPUBLIC = new PhpElementType("public");
  IElementType kwREQUIRE = new PhpElementType("require");
  IElementType kwREQUIRE_ONCE = new PhpElementType("require_once");
  IElementType kwRETURN = new PhpElementType("return");
  IElementType kwSET = new PhpElementType("set");
  IElementType kwSTATIC = new PhpElementType("static");
  IElementType kwSWITCH = new PhpElementType("switch");
  IElementType kwTHROW = new PhpElementType("throw");
  IElementType kwTRAIT = new PhpElementType("trait");
  IElementType kwTRY = new PhpElementType("try");
  IElementType kwUNSET = new PhpElementType("unset");
  IElementType kwUSE = new PhpElementType("use");
  IElementType kwVAR = new PhpElementType("var");
  IElementType kwWHILE = new PhpElementType("while");
  IElementType kwYIELD = new PhpElementType("yield");

  // operators
  IElementType opASGN = new PhpElementType("=");
  /**
   * Compound assignments are split between tsMATH_ASGN_OPS (arithmetic, concatenation, coalescing)
   * and tsBIT_ASGN_OPS (bitwise and shifts); with plain = they make up tsASGN_OPS.
   */
  IElementType opPLUS_ASGN = new PhpElementType("+=");
  IElementType opMINUS_ASGN = new PhpElementType("-=");
  IElementType opMUL_ASGN = new PhpElementType("*=");
  IElementType opDIV_ASGN = new PhpElementType("/=");
  IElementType opREM_ASGN = new PhpElementType("%=");
  IElementType opCONCAT_ASGN = new PhpElementType(".=");
  IElementType opBIT_AND_ASGN = new PhpElementType("&=");
  IElementType opBIT_OR_ASGN = new PhpElementType("|=");
  IElementType opBIT_XOR_ASGN = new PhpElementType("^=");
  IElementType opSHIFT_LEFT_ASGN = new PhpElementType("<<=");
  IElementType opSHIFT_RIGHT_ASGN = new PhpElementType(">>=");
  IElementType opEXP_ASGN = new PhpElementType("**=");
  /**
   * ??= is placed in tsMATH_ASGN_OPS, not in a group of its own.
   */
  IElementType opCOALESCE_ASGN = new PhpElementType("??=");
  IElementType opPLUS = new PhpElementType("+");
  IElementType opMINUS = new PhpElementType("-");
  IElementType opMUL = new PhpElementType("*");
  IElementType opDIV = new PhpElementType("/");
  IElementType opREM = new PhpElementType("%");
  IElementType opEXP = new PhpElementType("**");
  IElementType opCONCAT = new PhpElementType(".");
  /**
   * opBIT_AND is also in tsUNARY_PREFIX_OPS, where it is the prefix & that takes a reference.
   */
  IElementType opBIT_AND = new PhpElementType("&");
  IElementType opBIT_OR = new PhpElementType("|");
  IElementType opBIT_XOR = new PhpElementType("^");
  IElementType opBIT_NOT = new PhpElementType("~");
  IElementType opSHIFT_LEFT = new PhpElementType("<<");
  IElementType opSHIFT_RIGHT = new PhpElementType(">>");
  /**
   * ! is in tsLOGICAL_OPS and tsUNARY_PREFIX_OPS but not in tsBINARY_OPS.
   */
  IElementType opNOT = new PhpElementType("!");
  IElementType opAND = new PhpElementType("&&");
  IElementType opOR = new PhpElementType("||");
  /**
   * The word operators are op types, not keywords, so they are in tsLIT_OPS and not tsKEYWORDS;
   * "and" and "or" also join && and || in tsAND_OPS and tsOR_OPS, so both spellings match, while
   * xor has no symbol partner there.
   */
  IElementType opLIT_AND = new PhpElementType("and");
  IElementType opLIT_OR = new PhpElementType("or");
  IElementType opLIT_XOR = new PhpElementType("xor");
  IElementType opEQUAL = new PhpElementType("==");
  IElementType opNOT_EQUAL = new PhpElementType("!=");
  IElementType opIDENTICAL = new PhpElementType("===");
  IElementType opNOT_IDENTICAL = new PhpElementType("!==");
  IElementType opLESS = new PhpElementType("<");
  IElementType opGREATER = new PhpElementType(">");
  IElementType opLESS_OR_EQUAL = new PhpElementType("<=");
  IElementType opGREATER_OR_EQUAL = new PhpElementType(">=");
  /**
   * <=> is in tsCOMPARE_OPS but not tsCOMPARE_EQUALITY_OPS, which holds only the four equality and
   * identity tests.
   */
  IElementType opSPACESHIP = new PhpElementType("<=>");
  IElementType opCOALESCE = new PhpElementType("??");
  IElementType opQUEST = new PhpElementType("?");
  IElementType opCOLON = new PhpElementType(":");
  IElementType opSEMICOLON = new PhpElementType(";");
  IElementType opCOMMA = new PhpElementType(",");
  /**
   * The key-to-value arrow of array entries, kept out of every operator set.
   */
  IElementType opHASH_ARRAY = new PhpElementType("=>");
  IElementType opINCREMENT = new PhpElementType("++");
  IElementType opDECREMENT = new PhpElementType("--");
  IElementType opSILENCE = new PhpElementType("@");
  IElementType opVARIADIC = new PhpElementType("...");
  /**
   * Each cast is named by its text in parentheses; all of them are in tsCAST_OPS and so in
   * tsUNARY_PREFIX_OPS.
   */
  IElementType opINTEGER_CAST = new PhpElementType("(int)");
  IElementType opFLOAT_CAST = new PhpElementType("(float)");
  IElementType opSTRING_CAST = new PhpElementType("(string)");
  IElementType opARRAY_CAST = new PhpElementType("(array)");
  IElementType opOBJECT_CAST = new PhpElementType("(object)");
  IElementType opBOOLEAN_CAST = new PhpElementType("(bool)");
  IElementType opUNSET_CAST = new PhpElementType("(unset)");

  /**
   * tsPHP_OPENING_TAGS holds the two opening tags; the closing tag is in no set.
   */
  TokenSet tsPHP_OPENING_TAGS = TokenSet.create(PHP_OPENING_TAG, PHP_ECHO_OPENING_TAG);
  TokenSet COMMENTS = TokenSet.create(LINE_COMMENT, C_STYLE_COMMENT, ARRAY_SHAPE_LINE_COMMENT);
  TokenSet tsINTEGERS = TokenSet.create(DECIMAL_INTEGER, HEX_INTEGER, OCTAL_INTEGER, BINARY_INTEGER);
  TokenSet tsNUMBERS = TokenSet.orSet(tsINTEGERS, TokenSet.create(FLOAT_LITERAL));
  /**
   * tsSTRINGS holds string contents and tsSTRING_EDGE the delimiters around them, so a check for
   * text inside a string uses the first set and a check for its boundaries uses the second.
   */
  TokenSet tsSTRINGS = TokenSet.create(STRING_LITERAL, STRING_LITERAL_SINGLE_QUOTE, HEREDOC_CONTENTS, EXEC_COMMAND, ESCAPE_SEQUENCE, STRING_NEW_LINE);
  TokenSet tsSTRING_EDGE = TokenSet.create(chLDOUBLE_QUOTE, chRDOUBLE_QUOTE, chLSINGLE_QUOTE, chRSINGLE_QUOTE, chLBACKQUOTE, chRBACKQUOTE, HEREDOC_START, HEREDOC_END);
  TokenSet tsBRACES = TokenSet.create(chLBRACE, chRBRACE);
  TokenSet tsBRACKETS = TokenSet.create(chLBRACKET, chRBRACKET);
  TokenSet tsPARENTHESES = TokenSet.create(chLPAREN, chRPAREN);

  /**
   * The word operators and, or and xor are op types and are not in this set.
   */
  TokenSet tsKEYWORDS = TokenSet.create(kwABSTRACT, kwARRAY, kwAS, kwBREAK, kwCALLABLE, kwCASE, kwCATCH, kwCLASS, kwCLONE, kwCONST, kwCONTINUE, kwDECLARE, kwDEFAULT, kwDIE, kwDO, kwECHO, kwELSE, kwELSEIF, kwEMPTY, kwENDDECLARE, kwENDFOR, kwENDFOREACH, kwENDIF, kwENDSWITCH, kwENDWHILE, kwENUM, kwEVAL, kwEXIT, kwEXTENDS, kwFINAL, kwFINALLY, kwFN, kwFOR, kwFOREACH, kwFUNCTION, kwGET, kwGLOBAL, kwGOTO, kwIF, kwIMPLEMENTS, kwINCLUDE, kwINCLUDE_ONCE, kwINSTANCEOF, kwINSTEADOF, kwINTERFACE, kwISSET, kwLIST, kwMATCH, kwNAMESPACE, kwNEW, kwPRINT, kwPRIVATE, kwPROTECTED, kwPUBLIC, kwREQUIRE, kwREQUIRE_ONCE, kwRETURN, kwSET, kwSTATIC, kwSWITCH, kwTHROW, kwTRAIT, kwTRY, kwUNSET, kwUSE, kwVAR, kwWHILE, kwYIELD);
  TokenSet tsVISIBILITY_MODIFIERS = TokenSet.create(kwPUBLIC, kwPROTECTED, kwPRIVATE);
  /**
   * tsVARIABLE_MODIFIERS has all of tsMODIFIERS plus var.
   */
  TokenSet tsMODIFIERS = TokenSet.create(kwPUBLIC, kwPROTECTED, kwPRIVATE, kwABSTRACT, kwFINAL, kwSTATIC);
  TokenSet tsVARIABLE_MODIFIERS = TokenSet.create(kwVAR, kwPUBLIC, kwPROTECTED, kwPRIVATE, kwSTATIC, kwFINAL, kwABSTRACT);
  TokenSet tsPROPERTY_HOOKS_KEYWORDS = TokenSet.create(kwGET, kwSET);
  TokenSet ALT_SYNTAX_END_KEYWORDS = TokenSet.create(kwENDIF, kwENDWHILE, kwENDFOR, kwENDFOREACH, kwENDSWITCH, kwENDDECLARE);
  TokenSet tsEXIT = TokenSet.create(kwEXIT, kwDIE);

  TokenSet tsMATH_ASGN_OPS = TokenSet.create(opPLUS_ASGN, opMINUS_ASGN, opMUL_ASGN, opDIV_ASGN, opREM_ASGN, opEXP_ASGN, opCONCAT_ASGN, opCOALESCE_ASGN);
  TokenSet tsBIT_ASGN_OPS = TokenSet.create(opBIT_AND_ASGN, opBIT_OR_ASGN, opBIT_XOR_ASGN, opSHIFT_LEFT_ASGN, opSHIFT_RIGHT_ASGN);
  /**
   * Every assignment operator: plain =, the arithmetic-style compound ones and the bitwise ones.
   */
  TokenSet tsASGN_OPS = TokenSet.orSet(TokenSet.create(opASGN), tsMATH_ASGN_OPS, tsBIT_ASGN_OPS);
  TokenSet tsMATH_OPS = TokenSet.create(opPLUS, opMINUS, opMUL, opDIV, opREM, opEXP);
  TokenSet tsSHIFT_OPS = TokenSet.create(opSHIFT_LEFT, opSHIFT_RIGHT);
  TokenSet tsBIT_BINARY_OPS = TokenSet.create(opBIT_AND, opBIT_OR, opBIT_XOR);
  /**
   * tsBIT_OPS adds the shifts and the unary ~ to the three binary bitwise operators of
   * tsBIT_BINARY_OPS.
   */
  TokenSet tsBIT_OPS = TokenSet.orSet(tsBIT_BINARY_OPS, tsSHIFT_OPS, TokenSet.create(opBIT_NOT));
  TokenSet tsCOMPARE_EQUALITY_OPS = TokenSet.create(opEQUAL, opNOT_EQUAL, opIDENTICAL, opNOT_IDENTICAL);
  TokenSet tsCOMPARE_OPS = TokenSet.orSet(tsCOMPARE_EQUALITY_OPS, TokenSet.create(opLESS, opGREATER, opLESS_OR_EQUAL, opGREATER_OR_EQUAL, opSPACESHIP));
  TokenSet tsLIT_OPS = TokenSet.create(opLIT_AND, opLIT_OR, opLIT_XOR);
  TokenSet tsAND_OPS = TokenSet.create(opAND, opLIT_AND);
  TokenSet tsOR_OPS = TokenSet.create(opOR, opLIT_OR);
  TokenSet tsLOGICAL_OPS = TokenSet.create(opAND, opOR, opLIT_AND, opLIT_OR, opLIT_XOR, opNOT);
  /**
   * Math, bitwise, shift and comparison operators, &&, ||, ??, concatenation and the word
   * operators; assignments and instanceof are not in it.
   */
  TokenSet tsBINARY_OPS = TokenSet.orSet(tsMATH_OPS, tsBIT_BINARY_OPS, tsSHIFT_OPS, tsCOMPARE_OPS, TokenSet.create(opAND, opOR, opCOALESCE, opCONCAT), tsLIT_OPS);
  TokenSet tsCAST_OPS = TokenSet.create(opINTEGER_CAST, opFLOAT_CAST, opSTRING_CAST, opARRAY_CAST, opOBJECT_CAST, opBOOLEAN_CAST, opUNSET_CAST);
  /**
   * The same set object as tsCAST_OPS under a second name.
   */
  TokenSet CAST_OPERATORS = tsCAST_OPS;
  /**
   * + , - and & are also in binary sets, so a token's type alone does not tell a unary use from a
   * binary one.
   */
  TokenSet tsUNARY_PREFIX_OPS = TokenSet.orSet(TokenSet.create(opNOT, opBIT_NOT, opMINUS, opPLUS, opINCREMENT, opDECREMENT, opBIT_AND), tsCAST_OPS);
  /**
   * ++ and -- are in both the prefix and postfix sets; tsUNARY_OPS is their union, so each one
   * appears there once.
   */
  TokenSet tsUNARY_POSTFIX_OPS = TokenSet.create(opINCREMENT, opDECREMENT);
  TokenSet tsUNARY_OPS = TokenSet.orSet(tsUNARY_PREFIX_OPS, tsUNARY_POSTFIX_OPS);
}
