/*
 * PSI element for PHP string literals, both quoted and heredoc forms, that serves as a host for
 * injected languages and as the regex dialect host for PCRE patterns written inside such strings.
 * The escaper decodes the text inside the quotes through parseStringCharacters and
 * processEscapedCharacter, and it records an offset map so that positions in the decoded text can
 * be mapped back to positions in the host. The text between the delimiters is cached in contents,
 * and every subtree change clears that cache. Regex modifier queries build on getContents: they
 * walk the operands of the topmost concatenation backwards from the last one until they reach the
 * pattern's trailing delimiter.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.intellij.lang.regexp.DefaultRegExpPropertiesProvider;
import org.intellij.lang.regexp.RegExpLanguageHost;
import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.intellij.lang.regexp.psi.RegExpNumber;
import org.intellij.lang.regexp.psi.RegExpOptions;
import org.intellij.lang.regexp.psi.RegExpSetOptions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringLiteralExpressionImpl extends PhpExpressionImpl implements StringLiteralExpression, RegExpLanguageHost {

	/**
	 * This is the PCRE modifier letter that permits duplicate group names. It is checked both as
	 * an inline (?J) option and among the trailing pattern modifiers.
	 */
	private static final char DUPLICATE_NAMED_GROUPS_OPTIONS = 'J';
	/**
	 * Lazily computed text between the delimiters. It is null until getContents runs, and
	 * subtreeChanged resets it to null.
	 */
	private String contents;

	public StringLiteralExpressionImpl(final ASTNode node) {
		super(node);
	}

	protected void accept(@NotNull final PhpElementVisitor phpElementVisitor) {
		phpElementVisitor.visitPhpStringLiteralExpression(this);
	}

	public boolean isValidHost() {
		final int length = getTextLength();
		if (isHeredoc()) {
			return length > 7;
		}
		final ASTNode node = getNode();
		// special case PhpDoc node
		if (node.getElementType() == PhpDocElementTypes.phpDocString) {
			final CharSequence text = node.getChars();
			return length >= 2 && StringUtil.startsWithChar(text, '"') && StringUtil.endsWithChar(text, '"');
		}

		final ASTNode[] children = node.getChildren(null);

		return children.length >= 2 &&
				PhpTokenTypes.tsSTRING_EDGE.contains(children[0].getElementType()) &&
				PhpTokenTypes.tsSTRING_EDGE.contains(children[children.length - 1].getElementType());
	}

	public PsiLanguageInjectionHost updateText(@NotNull String text) {
		if (isHeredoc()) {
			if (!text.startsWith("<<<")) {
				// When the new text is a bare heredoc body, it is wrapped into a complete echo
				// statement that reuses this heredoc's label, so that the factory can parse it and
				// return the heredoc as the first string literal.
				text = "echo <<<" + getName() + "\n" + text + "\n" + getName() + ";\n";
			} else if (!text.endsWith("\n")) {
				text = text + "\n";
			}
		} else {
			// For quoted strings, any surrounding quotes are removed, every occurrence of this
			// literal's own quote character is prefixed with one backslash, and the result is
			// requoted. With an original quote of ' and the input it's, the result is 'it\'s'.
			text = StringUtil.unquoteString(text);
			final char q = getNode().getChars().charAt(0);
			text = text.replaceAll(Character.toString(q), "\\\\" + q);
			text = q + text + q;
		}

		final StringLiteralExpression newExpr = PhpPsiElementFactory.createFirstFromText(getProject(), StringLiteralExpression.class, text);
		assert newExpr != null : text;

		replace(newExpr);

		return newExpr;
	}

	@NotNull
	public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
		return new StringLiteralEscaper(this);
	}

	@NotNull
	public TextRange getValueRange() {
		if (!isHeredoc()) {
			// Only the first and last characters are dropped. Math.max keeps the range from being
			// inverted when the text is a single character, and the text 'ab' of length 4 gives
			// [1,3), which is ab.
			return new TextRange(1, Math.max(1, getTextLength() - 1));
		}

		final PsiElement firstChild = getFirstChild();
		assert firstChild != null : getText();
		final int s = firstChild.getTextLength();
		final PsiElement end = findChildByType(PhpTokenTypes.HEREDOC_END);
		// The range starts after the heredoc start token and ends before the closing label token.
		// If no closing token is found, it runs to the end of the text.
		final int e = end != null ? getTextLength() - end.getTextLength() : getTextLength();
		return new TextRange(s, e);
	}

	public void subtreeChanged() {
		super.subtreeChanged();
		// Drops the cached contents so that the next getContents call recomputes them from the
		// edited text.
		contents = null;
	}

	@NotNull
	public String getContents() {
		if (contents == null) {
			contents = getValueRange().substring(getText());
		}
		return contents;
	}

	public boolean isHeredoc() {
		return getNode().getElementType() == HEREDOC;
	}

	public boolean isSingleQuote() {
		final PsiElement first = getFirstChild();
		final IElementType firstType = first.getNode().getElementType();
		// A heredoc whose opener has a quote directly after <<<, as in <<<'EOT', counts as
		// single-quoted.
		return firstType == PhpTokenTypes.chLSINGLE_QUOTE ||
				(firstType == PhpTokenTypes.HEREDOC_START && first.textToCharArray()[3] == '\'');
	}

	@Override
	public String getName() {
		if (isHeredoc()) {
			final PsiElement firstChild = getFirstChild();
			assert firstChild != null : getText();
			// Trimming removes the trailing newline, the code then skips <<< and one optional
			// space, and it strips surrounding quotes, so <<<'EOT' yields EOT. Any non-heredoc
			// literal gets null.
			String text = firstChild.getText().trim();
			text = text.substring(text.charAt(3) == ' ' ? 4 : 3);
			if (text.charAt(0) == '\'' || text.charAt(0) == '"') {
				text = text.substring(1, text.length() - 1);
			}
			return text;
		}
		return null;
	}

	@Override
	public boolean supportsNamedGroupSyntax(final RegExpGroup group) {
		return true;
	}

	@Override
	public boolean supportsNamedGroupRefSyntax(final RegExpNamedGroupRef ref) {
		return true;
	}

	@Override
	public boolean characterNeedsEscaping(final char c, final boolean isInClass) {
		// The first character of the contents is taken as the pattern delimiter. For the contents
		// /a\/b/i, only '/' reports that it needs escaping.
		final String contents = getContents();
		return (!contents.isEmpty()) && (c == contents.charAt(0));
	}

	@Override
	public boolean supportsPerl5EmbeddedComments() {
		return true;
	}

	@Override
	public boolean supportsPossessiveQuantifiers() {
		return true;
	}

	@Override
	public boolean supportsPythonConditionalRefs() {
		return true;
	}

	@Override
	public boolean supportsExtendedHexCharacter(final RegExpChar regExpChar) {
		return true;
	}

	/**
	 * Duplicate names are allowed when any inline option group anywhere in the regex file switches
	 * J on, or when the trailing modifiers of the whole concatenation contain J.
	 */
	@Override
	public boolean isDuplicateGroupNamesAllowed(@NotNull RegExpGroup group) {
		boolean duplicateNamedPatternsOptionsIsSet = ContainerUtil.exists(PsiTreeUtil.findChildrenOfType(group.getContainingFile(), RegExpSetOptions.class),
				option -> isDuplicateNamedGroupOptionSet(option));
		if (duplicateNamedPatternsOptionsIsSet) {
			return true;
		}

		// This is null when no trailing delimiter is found or when some operand is not a string
		// literal, and in that case duplicates are refused.
		String optionsText = getRegExpOptionsTextFromTopmostConcatenation();

		//noinspection SimplifiableIfStatement
		if (optionsText != null) {
			return optionsText.indexOf(DUPLICATE_NAMED_GROUPS_OPTIONS) >= 0;
		}
		return false;
	}

	private static boolean isDuplicateNamedGroupOptionSet(RegExpSetOptions options) {
		RegExpOptions onOptions = options.getOnOptions();
		return onOptions != null && onOptions.isSet(DUPLICATE_NAMED_GROUPS_OPTIONS);
	}

	@Nullable
	public String getRegExpOptionsText() {
		final Collection<Pair<String, StringLiteralExpression>> regExpOptions = getRegExpOptionsWithAnchorsFromTopmostConcatenation();
		if (regExpOptions == null) return null;

		// Only the modifier fragments taken from this literal are kept, so each operand of a
		// concatenation reports its own share of the modifiers.
		return regExpOptions.stream().filter(p -> p.getSecond() == this)
				.map(p -> p.getFirst())
				.collect(Collectors.joining());
	}

	@Nullable
	private String getRegExpOptionsTextFromTopmostConcatenation() {
		final Collection<Pair<String, StringLiteralExpression>> regExpOptions = getRegExpOptionsWithAnchorsFromTopmostConcatenation();
		return regExpOptions != null ? StringUtil.join(regExpOptions, pair -> pair.getFirst(), "") : null;
	}

	@Nullable
	private Collection<Pair<String, StringLiteralExpression>> getRegExpOptionsWithAnchorsFromTopmostConcatenation() {
		final ConcatenationExpression concatenation = PsiTreeUtil.getTopmostParentOfType(this, ConcatenationExpression.class);
		// Without an enclosing concatenation, this literal is the only operand.
		final List<StringLiteralExpression> concatenatedExpressions = concatenation != null ? getConcatenationOperands(concatenation) : List.of(this);
		// Operands whose contents are empty are dropped before the search for the delimiter.
		return getRegExpOptionsText(ContainerUtil.filter(concatenatedExpressions, it -> !it.getContents().isEmpty()));
	}

	@NotNull
	private static List<StringLiteralExpression> getConcatenationOperands(ConcatenationExpression concatenation) {
		List<StringLiteralExpression> operands = ContainerUtil.map(PhpCompletionContributor.unwrapOperands(concatenation),
				element -> ObjectUtils.tryCast(element, StringLiteralExpression.class));
		// If any operand is not a string literal, the result is an empty list, and the caller then
		// gets null rather than partial modifiers.
		return operands.contains(null) ? Collections.emptyList() : operands;
	}

	@Nullable
	private static Collection<Pair<String, StringLiteralExpression>> getRegExpOptionsText(@NotNull List<StringLiteralExpression> concatenatedExpressions) {
		if (concatenatedExpressions.isEmpty()) return null;

		Collection<Pair<String, StringLiteralExpression>> res = new ArrayList<>();
		// The delimiter is derived from the contents of the first operand, since that is where the
		// pattern opens.
		final char trailingDelimiter = PhpInjectionUtil.getTrailingDelimiter(concatenatedExpressions.get(0).getContents());
		boolean trailingDelimiterPresent = false;

		// The walk runs from the last operand backwards. Operands that contain no delimiter are
		// entirely modifiers, and the walk stops at the first operand, counting from the end, that
		// holds the delimiter. The pairs therefore come out last operand first.
		for (int i = concatenatedExpressions.size() - 1; i >= 0; i--) {
			final StringLiteralExpression expression = concatenatedExpressions.get(i);
			final String contents = expression.getContents();
			final int delimiterIndex = contents.lastIndexOf(trailingDelimiter);
			if (delimiterIndex >= 0) {
				trailingDelimiterPresent = true;
				// Only the text after the last delimiter in that operand counts. If the delimiter
				// is '/', the concatenation '/ab/' . 'i' yields the pairs ("i", second) and ("",
				// first).
				res.add(Pair.create(contents.substring(delimiterIndex + 1), expression));
				break;
			}
			res.add(Pair.create(contents, expression));
		}

		// If no operand contains the delimiter, the modifiers cannot be located, so null is
		// returned.
		if (!trailingDelimiterPresent) {
			return null;
		}
		return res;
	}

	@Override
	public boolean isValidCategory(@NotNull final String category) {
		// Names from the PHP property table are checked first, and anything else is accepted only
		// if it is a Java Unicode script name such as Greek.
		for (final String[] property : getAllKnownProperties()) {
			if (property[0].equals(category)) {
				return true;
			}
		}

		return isValidUnicodeScript(category);
	}

	@Override
	public boolean supportsBoundary(final RegExpBoundary boundary) {
		return true;
	}

	private static boolean isValidUnicodeScript(@NotNull String category) {
		try {
			// forName throws IllegalArgumentException for names it does not know, and that
			// exception is turned into false here.
			return Character.UnicodeScript.forName(category) != null;
		} catch (IllegalArgumentException ignore) {
		}
		return false;
	}

	@Override
	public String @NotNull [] @NotNull [] getAllKnownProperties() {
		return PhpRegExprPropertiesProvider.getAllKnownProperties();
	}

	@Override
	@Nullable
	public String getPropertyDescription(@Nullable final String name) {
		return PhpRegExprPropertiesProvider.getPropertyDescription(name);
	}

	@Override
	public String @NotNull [] @NotNull [] getKnownCharacterClasses() {
		return DefaultRegExpPropertiesProvider.getInstance().getKnownCharacterClasses();
	}

	@Override
	@Nullable
	public Number getQuantifierValue(@NotNull final RegExpNumber number) {
		try {
			// Text that does not parse, including numbers beyond int range, and any value above
			// 0xffff (65535) give null. For example, {70000} has no usable value.
			final int result = Integer.parseInt(number.getUnescapedText());
			if (result > 0xffff) return null;
			return result;
		}
		catch (final NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Parse string
	 * @param chars input
	 * @param outChars output
	 * @param sourceOffsets map output character index->input character index. Must be of input text length+1. If null, then no map created
	 * @param isHeredoc {@code true} if the string is Heredoc
	 * @param isSingleQuote {@code true} if the string is single quoted
	 * @return string was parsed successfully
	 */
	private static boolean parseStringCharacters(@NotNull String chars,
												 @NotNull StringBuilder outChars,
												 int @Nullable [] sourceOffsets,
												 boolean isHeredoc, boolean isSingleQuote) {
		assert sourceOffsets == null || sourceOffsets.length == chars.length() + 1;
		// When the text has no backslash, the output equals the input and every output index maps
		// to the same input index.
		if (chars.indexOf('\\') < 0) {
			outChars.append(chars);
			if (sourceOffsets != null) {
				for (int i = 0; i < sourceOffsets.length; i++) {
					sourceOffsets[i] = i;
				}
			}
			return true;
		}
		int index = 0;
		// Offsets are indexed relative to the builder's starting length, so decoding that appends
		// to a builder which already has content still fills the map from zero.
		int outOffset = outChars.length();
		while (index < chars.length()) {
			char c = chars.charAt(index++);
			if (sourceOffsets != null) {
				// Each output character records the input index where it began, and the next entry
				// is provisionally set just past that character.
				sourceOffsets[outChars.length() - outOffset] = index - 1;
				sourceOffsets[outChars.length() + 1 - outOffset] = index;
			}
			if (c != '\\') {
				outChars.append(c);
				continue;
			}
			// A lone backslash at the end is copied as it is, and the whole parse is reported as
			// failed.
			if (index == chars.length()) {
				outChars.append(c);
				return false;
			}

			c = chars.charAt(index++);
			index = processEscapedCharacter(c, chars, outChars, index, isHeredoc, isSingleQuote);
			if (index < 0) {
				return false;
			}

			// After an escape, the next output slot points past the whole escape sequence.
			// Decoding a\n gives the offsets 0, 1 and 3.
			if (sourceOffsets != null) {
				sourceOffsets[outChars.length() - outOffset] = index;
			}
		}
		return true;
	}

	/**
	 * Process an escaped character
	 * @param c the next character (first character after '\')
	 * @param isSingleQuote {@code true} if the string is single quoted
	 * @return the offset of the next unprocessed character, or -1 if an error occurred
	 * */
	private static int processEscapedCharacter(char c, @NotNull String chars, @NotNull StringBuilder outChars, int index, boolean isHeredoc, boolean isSingleQuote) {
		// The escapes \b, \t, \n, \f and \r become control characters, except in single-quoted
		// text, where they stay as a backslash followed by the letter.
		if (whitespaceTokens.containsKey(c)) {
			if (isSingleQuote) {
				appendEscapedChar(c, outChars);
			} else {
				outChars.append(whitespaceTokens.get(c));
			}
			return index;
		}

		switch (c) {
			case '\\':
				outChars.append('\\');
				break;
			// An escaped single quote is decoded only in a single-quoted, non-heredoc string.
			// Elsewhere the backslash is kept.
			case '\'':
				if (!isSingleQuote || isHeredoc) {
					outChars.append('\\');
				}
				outChars.append('\'');
				break;
			// In heredoc text an escaped double quote keeps its backslash.
			case '"':
				if (isHeredoc) {
					outChars.append('\\');
				}
				outChars.append('"');
				break;
			// An escaped dollar sign becomes a plain $ except in single-quoted text.
			case '$':
				if (!isSingleQuote) {
					outChars.append("$");
				} else {
					appendEscapedChar(c, outChars);
				}
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7': {
				if (isSingleQuote) {
					appendEscapedChar(c, outChars);
					break;
				}
				// Up to three octal digits are read. A third digit is read only when the first is
				// 0 to 3, which keeps the value at or below 0377. For example, \101 gives 'A',
				// while \47 followed by 5 stops at two digits and gives 39.
				char startC = c;
				int v = (int) c - '0';
				if (index < chars.length()) {
					c = chars.charAt(index++);
					if ('0' <= c && c <= '7') {
						v <<= 3;
						v += (int) c - '0';
						// A non-octal character that follows is pushed back by decrementing index,
						// so the caller's loop processes it as ordinary text.
						if (startC <= '3' && index < chars.length()) {
							c = chars.charAt(index++);
							if ('0' <= c && c <= '7') {
								v <<= 3;
								v += (int) c - '0';
							} else {
								index--;
							}
						}
					} else {
						index--;
					}
				}

				outChars.append((char) v);
				break;
			}
			case 'x':
				// The catch block turns a \x at the very end of the text, where charAt fails, into
				// an error result.
				try {
					char capturedChar = c;
					// x + hex digits, unicode symbol code
					c = chars.charAt(index);
					// A sign directly after \x makes the parse fail.
					if (c == '+' || c == '-') {
						return -1;
					}
					else if (c == '{') {
						// Both \x{...} and \x followed by a hex digit are kept escaped. Only the
						// first following character is checked, and the digits themselves are then
						// copied by the caller's loop.
						appendEscapedChar(capturedChar, outChars);
						break;
					}
					int endIndex = index;
					endIndex = advanceIfDigit(chars, endIndex);

					if (endIndex != index) {
						appendEscapedChar(capturedChar, outChars);
						break;
					}
					// A \x with no hex digit after it decodes to a NUL character.
					outChars.append('\000'); // "\x" without a following hex digit
					return index;
				} catch (Exception e) {
					return -1;
				}
			default:
				appendEscapedChar(c, outChars);
				break;
		}
		return index;
	}

	private static int advanceIfDigit(@NotNull String s, int idx) {
		if (idx < s.length() && StringUtil.isHexDigit(s.charAt(idx))) {
			idx++;
		}
		return idx;
	}

	private static void appendEscapedChar(char c, @NotNull StringBuilder outChars) {
		outChars.append('\\');
		outChars.append(c);
	}

	/**
	 * This maps escape letters to the control characters they stand for. It is built once and
	 * cannot be modified.
	 */
	private static final Map<Character, Character> whitespaceTokens;

	static {
		Map<Character, Character> map = new HashMap<>();
		map.put('b', '\b');
		map.put('t', '\t');
		map.put('n', '\n');
		map.put('f', '\f');
		map.put('r', '\r');
		whitespaceTokens = Collections.unmodifiableMap(map);
	}

	@Override
	public PsiReference @NotNull [] getReferences() {
		return ReferenceProvidersRegistry.getReferencesFromProviders(this);
	}

	@NotNull
	@Override
	public PhpType getType() {
		return PhpType.STRING;
	}

	public static class StringLiteralEscaper extends LiteralTextEscaper<StringLiteralExpression> {
		/**
		 * This holds the offset map from the most recent decode call. getOffsetInHost reads it, so
		 * decode has to run first.
		 */
		private int[] outSourceOffsets;

		protected StringLiteralEscaper(@NotNull final PsiLanguageInjectionHost host) {
			super((StringLiteralExpression) host);
		}

		public boolean decode(@NotNull final TextRange rangeInsideHost, @NotNull final StringBuilder outChars) {
			final String text = rangeInsideHost.substring(myHost.getText());
			outChars.ensureCapacity(text.length());
			// The map has one more slot than the range text has characters, which is what
			// parseStringCharacters asserts.
			outSourceOffsets = new int[text.length() + 1];
			try {
				return parseStringCharacters(text, outChars, outSourceOffsets,
						myHost.isHeredoc(), myHost.isSingleQuote());
			} catch (ProcessCanceledException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException("Error decoding " + text + " out = " + outChars, e);
			}
		}

		public int getOffsetInHost(final int offsetInDecoded, @NotNull final TextRange rangeInsideHost) {
			// Offsets past the map, and any stored -1, are reported as -1.
			final int result = offsetInDecoded < outSourceOffsets.length ? outSourceOffsets[offsetInDecoded] : -1;
			if (result == -1) {
				return -1;
			}
			// The host offset is clamped to the range length and then shifted by the range start.
			// With a range starting at 1 and a decoded offset that maps to 3 in a range of length
			// 3, the result is 4.
			return Math.min(result, rangeInsideHost.getLength()) + rangeInsideHost.getStartOffset();
		}

		/**
		 * Injected text may span several lines, as heredocs do.
		 */
		public boolean isOneLine() {
			return false;
		}
	}
}
