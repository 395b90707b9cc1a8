/*
 * Builds language injections into PHP string literals, including literals split across
 * concatenations and literals with interpolated variables. collectInjections flattens an
 * expression into its operands. It splits each string literal into text chunks whose suffixes
 * stand in for the variables or expressions between them, and gathers the chunks in an
 * InjectionResult. For regular-expression languages it then strips the delimiters and may switch
 * to the extended dialect. registerStringLiteralInjection later merges touching chunks and passes
 * them to a MultiHostRegistrar, but only when the given context hosts one of them; substitutions
 * for non-literal fragments come from extension-point providers, with a default SQL provider as
 * fallback.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpExtendedLanguage;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInjectionUtil {
  public static final Key<Boolean> INJECTED_IN_EVAL = Key.create("php.injected.in.eval");

  /**
   * Suffix used in place of a fragment for which no provider returned a substitution; wherever it
   * is used, the result is also flagged as containing an unparsable fragment.
   */
  private static final String SQL_USER_PARAMETER = "%name";

  /**
   * Outcome of collecting injections: whether any piece was injected, the pieces in collection
   * order, whether some fragment could not be substituted, and the language to inject. Fields are
   * final and append builds a new instance instead of changing either operand.
   */
  public static class InjectionResult {
    /**
     * Starting value for accumulation; it has no pieces, no flags and no language, so appending
     * another result to it yields that result's values.
     */
    public static final InjectionResult EMPTY = new InjectionResult(false, false);
    /**
     * Appended to record a fragment without substitution; it sets only the unparsable flag and
     * adds no pieces.
     */
    public static final InjectionResult UNPARSABLE = new InjectionResult(false, true);
    private final boolean myInjected;
    private final List<PhpInjectionInfo> myInjectionInfos;
    private final boolean myContainsUnparsableFragment;
    @Nullable
    private final Language myLanguage;

    private InjectionResult(boolean injected, boolean containsUnparsableFragment) {
      this(injected, Collections.emptyList(), containsUnparsableFragment, null);
    }

    public InjectionResult(boolean injected,
                           List<PhpInjectionInfo> injectionInfos,
                           boolean containsUnparsableFragment,
                           @Nullable Language language) {
      myInjected = injected;
      myInjectionInfos = injectionInfos;
      myContainsUnparsableFragment = containsUnparsableFragment;
      myLanguage = language;
    }

    public boolean isInjected() {
      return myInjected;
    }

    public boolean containsUnparsableFragment() {
      return myContainsUnparsableFragment;
    }

    /**
     * Flags are OR-ed and the piece lists are concatenated into a new list with this result's
     * pieces first. The language is the first non-null one, so the earliest result that named a
     * language wins.
     */
    public InjectionResult append(@NotNull InjectionResult result) {
      List<PhpInjectionInfo> injectionInfos = new SmartList<>(myInjectionInfos);
      injectionInfos.addAll(result.getInjectionInfos());
      return new InjectionResult(
        myInjected || result.isInjected(),
        injectionInfos,
        myContainsUnparsableFragment || result.containsUnparsableFragment(),
        myLanguage != null ? myLanguage : result.getLanguage()
      );
    }

    public List<PhpInjectionInfo> getInjectionInfos() {
      return myInjectionInfos;
    }

    @Nullable
    public Language getLanguage() {
      return myLanguage;
    }
  }

  static final List<Class<? extends PhpExpression>> ELEMENTS_TO_INJECT_IN = Arrays.asList(StringLiteralExpression.class,
                                                                                          BinaryExpression.class);

  private PhpInjectionUtil() {
  }

  /**
   * Climbs from context through enclosing literals, parentheses and concatenations that contain
   * the node just left, and returns the outermost one. For a literal 'a' inside ('a' . $b) . 'c'
   * the outer concatenation is returned; null comes back when context is null or is not a string
   * literal part itself.
   */
  @Nullable
  public static PsiElement getLargestStringLiteral(@Nullable PsiElement context) {
    PsiElement element = null;
    while (isStringLiteralPart(context, element)) {
      element = context;
      context = context.getParent();
    }
    return element;
  }

  /**
   * Registers the injection held in result when context hosts one of its pieces; element and
   * language serve only to label a wrapping exception.
   */
  @NotNull
  static InjectionResult registerStringLiteralInjection(@NotNull PsiElement element,
                                                        PsiElement context,
                                                        @NotNull MultiHostRegistrar registrar,
                                                        Language language,
                                                        InjectionResult result) {
    try {
      return processElement(context, registrar, result);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Throwable e) {
      // Any other failure is wrapped with the element text and language, so the message tells
      // which literal failed.
      throw new RuntimeException("@`" + element.getText() + "` " + language, e);
    }
  }


  /**
   * True when element is a string literal, a parenthesized part, a concatenation with a qualifying
   * operand at any depth, or the node context itself. Other binary operators and element kinds
   * give false; with context null the identity check cannot match a non-null element.
   */
  private static boolean isStringLiteralPart(@Nullable PsiElement element, @Nullable PsiElement context) {
    if (element == null) return false;
    if (element == context) return true;
    if (element instanceof StringLiteralExpression) {
      return true;
    }
    if (element instanceof ParenthesizedExpression) {
      PhpPsiElement contained = ((ParenthesizedExpression)element).getArgument();
      return isStringLiteralPart(contained, context);
    }
    if (element instanceof BinaryExpression) {
      BinaryExpression expr = (BinaryExpression)element;
      PsiElement left = expr.getLeftOperand();
      PsiElement right = expr.getRightOperand();
      IElementType operation = expr.getOperationType();
      if (operation == PhpTokenTypes.opCONCAT) {
        return isStringLiteralPart(left, context) || isStringLiteralPart(right, context);
      }
      return false;
    }
    return false;
  }

  /**
   * Nothing is registered unless the result was injected and context is the host of at least one
   * merged piece. Then every piece, including pieces in other hosts, goes into a single multi-host
   * injection.
   */
  @NotNull
  private static InjectionResult processElement(final PsiElement context,
                                                @NotNull MultiHostRegistrar registrar,
                                                @NotNull InjectionResult result) {
    Collection<PhpInjectionInfo> infos = mergedAdjustmentInfos(result);
    if (result.isInjected() && infos.stream().anyMatch(e -> e.getHost() == context)) {
      // The registrar needs startInjecting before any addPlace and doneInjecting last;
      // frankensteinInjection passes on the unparsable flag.
      registrar.startInjecting(result.getLanguage());
      for (PhpInjectionInfo info : infos) {
        registrar.addPlace(info.getPrefix(), info.getSuffix(), info.getHost(), info.getRange());
      }
      registrar.frankensteinInjection(result.containsUnparsableFragment());
      registrar.doneInjecting();
      return result;
    }
    // EMPTY rather than result, so the caller can tell nothing was registered for this context.
    return InjectionResult.EMPTY;
  }

  /**
   * Fuses runs of consecutive pieces that touch in the same host with no suffix or prefix text
   * between them, keeping the first prefix and the last suffix. For example [1,4) with empty
   * suffix followed by [4,7) with empty prefix in one literal becomes [1,7). Only list neighbours
   * are compared.
   */
  @NotNull
  private static Collection<PhpInjectionInfo> mergedAdjustmentInfos(@NotNull InjectionResult injectionResult) {
    List<PhpInjectionInfo> mergedInfos = new ArrayList<>();
    PhpInjectionInfo mergedInfo = null;
    for (PhpInjectionInfo info : injectionResult.getInjectionInfos()) {
      if (mergedInfo == null) {
        mergedInfo = info;
      }
      else if (StringUtil.isEmpty(mergedInfo.getSuffix())
               && StringUtil.isEmpty(info.getPrefix()) &&
               areAdjustment(mergedInfo, info)) {
        TextRange mergedRange = TextRange.create(mergedInfo.getRange().getStartOffset(), info.getRange().getEndOffset());
        mergedInfo = new PhpInjectionInfo(mergedInfo.getPrefix(), info.getSuffix(), mergedInfo.getHost(), mergedRange);
      }
      else {
        // The current run cannot grow, so it is flushed and a new run starts at this piece.
        mergedInfos.add(mergedInfo);
        mergedInfo = info;
      }
    }
    // Flushes the last run; mergedInfo is null only when there were no pieces, which leaves the
    // list empty.
    ContainerUtil.addIfNotNull(mergedInfos, mergedInfo);
    return mergedInfos;
  }


  /**
   * Token types whose text becomes an injected chunk in processStringLiteralExpr, together with
   * the quote tokens below.
   */
  private static final TokenSet literals =
    TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_NEW_LINE, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE,
                    PhpTokenTypes.HEREDOC_CONTENTS);
  private static final TokenSet quotes = TokenSet.create(PhpTokenTypes.chLDOUBLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE,
                                                         PhpTokenTypes.chLSINGLE_QUOTE, PhpTokenTypes.chRSINGLE_QUOTE);

  /**
   * Same host by identity, and the first range ends exactly where the second begins.
   */
  private static boolean areAdjustment(PhpInjectionInfo first,
                                       PhpInjectionInfo second) {
    return first.getHost() == second.getHost()
           && first.getRange().getEndOffset() == second.getRange().getStartOffset();
  }

  /**
   * For each string literal among the flattened operands, the operand after it decides the last
   * chunk's suffix. A non-literal neighbour is replaced by a provider substitution; a following
   * literal part, or no neighbour at all, gives an empty suffix. With usageElement, element's
   * operands are spliced into the expression that uses it, so literals around the usage join the
   * injection.
   */
  public static InjectionResult collectInjections(@NotNull PsiElement element,
                                                  Language language,
                                                  @Nullable PsiElement usageElement) {
    InjectionResult result = InjectionResult.EMPTY;
    List<PsiElement> elements = unwrapExpressions(element);
    if (usageElement != null) {
      elements = surroundWithExpressionFromUsage(usageElement, elements);
    }
    for (int i = 0; i < elements.size(); i++) {
      PsiElement operand = elements.get(i);
      if (operand instanceof StringLiteralExpression) {
        PsiElement right = i < (elements.size() - 1) ? elements.get(i + 1) : null;
        // isStringLiteralPart returns false for null, so the explicit null check is what sends a
        // last operand to the empty suffix.
        String rightSubstitution = !isStringLiteralPart(right, null) && right != null
                                   ? getExtFragmentSubst(right.getNode(), element, language)
                                   : "";
        String computedSuffix = rightSubstitution != null ? rightSubstitution : PhpInjectionUtil.SQL_USER_PARAMETER;
        // No substitution was found, so the placeholder suffix is used and the result is flagged
        // unparsable.
        if (rightSubstitution == null) {
          result = result.append(InjectionResult.UNPARSABLE);
        }
        result = result.append(processStringLiteralExpr((StringLiteralExpression)operand, computedSuffix, language));
      }
    }
    // Delimiter handling needs pieces to cut; a result that was not injected is returned
    // unchanged.
    if (isRegExp(language) && result.isInjected()) {
      return injectRegExp(result, language);
    }
    return result;
  }

  /**
   * Climbs from usageElement through enclosing concatenations and parentheses, flattens that
   * outermost expression, and puts elements where usageElement was. For example, usage $q in
   * 'SELECT ' . $q . ' WHERE' with elements [A, B] gives ['SELECT ', A, B, ' WHERE']. If the usage
   * is not among the flattened operands, elements is returned unchanged.
   */
  private static List<PsiElement> surroundWithExpressionFromUsage(@NotNull PsiElement usageElement, List<PsiElement> elements) {
    PsiElement parent = usageElement;
    while (parent.getParent() instanceof ConcatenationExpression || parent.getParent() instanceof ParenthesizedExpression) {
      parent = parent.getParent();
    }
    List<PsiElement> usageExpressions = unwrapExpressions(parent);
    int usageIndex = usageExpressions.indexOf(usageElement);
    if (usageIndex >= 0) {
      return ContainerUtil.concat(usageExpressions.subList(0, usageIndex),
                                  elements, usageExpressions.subList(usageIndex + 1, usageExpressions.size()));
    }
    return elements;
  }

  public static boolean isRegExp(Language language) {
    return language == PhpRegexpLanguage.INSTANCE || language == PhpRegexpExtendedLanguage.INSTANCE;
  }

  /**
   * Strips regex delimiters: the first character of the first piece is dropped as the leading
   * delimiter, and the pieces are cut at the trailing delimiter. Only the part before that
   * delimiter stays injected, and the part after it only chooses the language. Empty host contents
   * or no pieces leave the result unchanged.
   */
  @NotNull
  private static InjectionResult injectRegExp(InjectionResult result, Language language) {
    List<PhpInjectionInfo> infos = result.getInjectionInfos();
    PhpInjectionInfo firstInjection = ContainerUtil.getFirstItem(infos);

    if (firstInjection != null) {
      String contents = firstInjection.getHost().getContents();
      if (!contents.isEmpty()) {
        infos = removeLeadingDelimiterFromInjection(infos, firstInjection);
        // The trailing delimiter is derived from the first host's contents, which are non-empty
        // here.
        char trailingDelimiter = getTrailingDelimiter(contents);
        Pair<List<PhpInjectionInfo>, List<PhpInjectionInfo>> infosBeforeAndAfterDelimiter =
          splitInjectionsByTrailingDelimiter(infos, trailingDelimiter);
        List<PhpInjectionInfo> infosAfterDelimiter = infosBeforeAndAfterDelimiter.getSecond();
        return new InjectionResult(result.isInjected(),
                                   infosBeforeAndAfterDelimiter.getFirst(),
                                   result.containsUnparsableFragment(),
                                   getRegexpLanguage(language, infosAfterDelimiter));
      }
    }
    return result;
  }

  /**
   * Precondition: contents must be non-empty, since charAt(0) throws otherwise.
   */
  public static char getTrailingDelimiter(@NotNull String contents) {
    char leadingDelimiter = contents.charAt(0);
    return getTrailingDelimiter(leadingDelimiter);
  }

  /**
   * Opening brackets mapped to their closing partners, for patterns delimited like {...} or (...).
   */
  public static final Map<Character, Character> bracketDelimiters = ContainerUtil.unmodifiableOrEmptyMap(initBracketDelimiters());

  /**
   * A bracket maps to its partner and any other character closes itself, so '{' gives '}' and '#'
   * gives '#'.
   */
  public static char getTrailingDelimiter(char leadingDelimiter) {
    return bracketDelimiters.getOrDefault(leadingDelimiter, leadingDelimiter);
  }

  private static Map<Character, Character> initBracketDelimiters() {
    Map<Character, Character> map = new HashMap<>();
    map.put('(', ')');
    map.put('{', '}');
    map.put('[', ']');
    map.put('<', '>');
    return map;
  }

  /**
   * Only the plain PHP regexp language is upgraded, to the extended one, when a modifier piece
   * contains 'x'; any other language passes through.
   */
  private static Language getRegexpLanguage(Language language, Collection<PhpInjectionInfo> infosAfterDelimiter) {
    return language == PhpRegexpLanguage.INSTANCE && containsExtendedModifier(infosAfterDelimiter) ?
           PhpRegexpExtendedLanguage.INSTANCE : language;
  }

  /**
   * Reads each piece's text from its host and looks for 'x' anywhere in it, including the
   * delimiter character the piece starts with.
   */
  private static boolean containsExtendedModifier(Collection<PhpInjectionInfo> infosAfterDelimiter) {
    return StreamEx.of(infosAfterDelimiter)
      .map(e -> e.getRange().substring(e.getHost().getText()))
      .anyMatch(content -> content.indexOf('x') >= 0);
  }

  /**
   * Scans pieces from the last backwards for the one whose range holds the last delimiter in its
   * host's contents, and splits that piece there. Example: host text '/ab/i' with value starting
   * at 1 and piece [2,6); the last '/' is at content index 3, which is host offset 4, so the
   * result is [2,4) "ab" plus [4,6) "/i". If no piece holds it, every piece goes to the second
   * list.
   */
  @NotNull
  private static Pair<List<PhpInjectionInfo>, List<PhpInjectionInfo>> splitInjectionsByTrailingDelimiter(
    List<PhpInjectionInfo> infos, char delimiter) {

    int injectionWithTrailingDelimiterIdx = infos.size() - 1;
    // Copied so the set below leaves the caller's list untouched.
    infos = new SmartList<>(infos);
    List<PhpInjectionInfo> infosAfterTrailingDelimiter = new SmartList<>();
    while (injectionWithTrailingDelimiterIdx >= 0) {
      PhpInjectionInfo info = infos.get(injectionWithTrailingDelimiterIdx);
      String contents = info.getHost().getContents();
      int delimiterLastOffset = contents.lastIndexOf(delimiter);
      // lastIndexOf counts within contents, so valueStart is added to turn the index into a host
      // offset comparable with piece ranges.
      int valueStart = info.getHost().getValueRange().getStartOffset();
      // Only the last delimiter of each host is considered; if it lies outside this piece, the
      // previous piece is tried.
      if (delimiterLastOffset < 0 || !info.getRange().contains(delimiterLastOffset + valueStart)) {
        injectionWithTrailingDelimiterIdx--;
      }
      else {
        TextRange rangeBeforeTrailingDelimiter = TextRange.create(info.getRange().getStartOffset(), delimiterLastOffset + valueStart);
        if (!rangeBeforeTrailingDelimiter.isEmpty()) {
          infos.set(injectionWithTrailingDelimiterIdx, copy(info, rangeBeforeTrailingDelimiter));
          TextRange rangeAfterTrailingDelimiter = trimLeft(info.getRange(), rangeBeforeTrailingDelimiter.getLength());
          // The remainder begins at the delimiter itself and is listed before any later pieces.
          infosAfterTrailingDelimiter.add(copy(info, rangeAfterTrailingDelimiter));
        }
        else {
          // The delimiter sits at the very start of this piece, so the whole piece belongs after
          // it and is moved by the sublist step below.
          injectionWithTrailingDelimiterIdx--;
        }
        break;
      }
    }

    // The index lies between -1 and size-1 here; at -1 every piece moves to the second list and
    // the first list becomes empty.
    if (injectionWithTrailingDelimiterIdx + 1 <= infos.size() && injectionWithTrailingDelimiterIdx + 1 >= 0) {
      infosAfterTrailingDelimiter.addAll(infos.subList(injectionWithTrailingDelimiterIdx + 1, infos.size()));
      infos = infos.subList(0, injectionWithTrailingDelimiterIdx + 1);
    }

    return Pair.create(infos, infosAfterTrailingDelimiter);
  }


  /**
   * Drops length characters from the start; length must not exceed the range length.
   */
  private static TextRange trimLeft(TextRange range, int length) {
    return TextRange.create(range.getStartOffset() + length, range.getEndOffset());
  }


  /**
   * Precondition: firstInjection is infos.get(0). Its start moves right by one to drop the leading
   * delimiter, and a piece left empty, such as [1,2), is removed entirely.
   */
  private static List<PhpInjectionInfo> removeLeadingDelimiterFromInjection(List<PhpInjectionInfo> infos,
                                                                            @NotNull PhpInjectionInfo firstInjection) {
    TextRange shiftedRange = TextRange.create(firstInjection.getRange().getStartOffset() + 1, firstInjection.getRange().getEndOffset());

    if (!shiftedRange.isEmpty()) {
      return ContainerUtil.prepend(infos.subList(1, infos.size()), copy(firstInjection, shiftedRange));
    }
    else {
      return infos.subList(1, infos.size());
    }
  }

  /**
   * Same prefix, suffix and host, with a new range.
   */
  @NotNull
  private static PhpInjectionInfo copy(PhpInjectionInfo firstInjection, TextRange shiftedRange) {
    return new PhpInjectionInfo(firstInjection.getPrefix(), firstInjection.getSuffix(), firstInjection.getHost(), shiftedRange);
  }

  /**
   * Flattens concatenations and parentheses into their leaf operands; a priority queue keyed by
   * start offset collects them and is copied into the returned list.
   */
  public static List<PsiElement> unwrapExpressions(PsiElement element) {
    Collection<PsiElement> res = new PriorityQueue<>(Comparator.comparingInt(e -> e.getTextRange().getStartOffset()));
    fillExpressions(element, res);
    return new ArrayList<>(res);
  }

  private static void fillExpressions(PsiElement element, Collection<PsiElement> res) {
    if (element instanceof ConcatenationExpression) {
      // Only PhpExpression children are visited, so tokens between operands are skipped.
      for (PsiElement child : PhpPsiUtil.getChildren(element, PhpExpression.INSTANCEOF)) {
        fillExpressions(child, res);
      }
    }
    else if (element instanceof ParenthesizedExpression) {
      fillExpressions(((ParenthesizedExpression)element).getArgument(), res);
    }
    else if (element != null) {
      // A null argument adds nothing.
      res.add(element);
    }
  }


  /**
   * Splits one literal into raw-text chunks, each a piece with a range relative to the literal and
   * a suffix for what follows it. That suffix is a variable's substitution or the placeholder, an
   * escape sequence's own text, nothing for other tokens, or suffix for the final chunk. Pieces
   * are added only when the literal is a valid host.
   */
  @NotNull
  private static InjectionResult processStringLiteralExpr(StringLiteralExpression expr,
                                                          @NotNull String suffix,
                                                          Language language) {
    boolean containsUnparsableFragment = false;
    ASTNode child = expr.getNode().getFirstChildNode();
    IElementType type = child.getElementType();
    // The opening quote is skipped so it is not part of the injected text.
    if (type == PhpTokenTypes.chLDOUBLE_QUOTE || type == PhpTokenTypes.chLSINGLE_QUOTE) {
      child = child.getTreeNext();
    }
    ASTNode next;
    boolean injected = false;
    List<PhpInjectionInfo> injectionInfos = new SmartList<>();
    while (child != null) {
      next = child.getTreeNext();
      type = next != null ? next.getElementType() : null;
      // Stepping over the closing quote leaves the last text chunk with no successor, so it
      // receives the caller's suffix.
      if (type == PhpTokenTypes.chRDOUBLE_QUOTE || type == PhpTokenTypes.chRSINGLE_QUOTE) {
        next = next.getTreeNext();
      }
      type = child.getElementType();
      if (literals.contains(type) || quotes.contains(type)) {
        // Offsets are made relative to the literal because registrar places are ranges inside
        // their host.
        int start = child.getStartOffset() - expr.getTextOffset();
        int end = start + child.getTextLength();
        // The range grows by one character when a heredoc ends right after this chunk.
        if (next != null && next.getElementType() == PhpTokenTypes.HEREDOC_END) {
          end++;
        }
        TextRange range = new TextRange(start, end);
        // Relies on tokens from the two sets never having empty text.
        assert range.getLength() > 0;
        String chunkSuffix;
        if (next != null) {
          IElementType nextElementType = next.getElementType();
          if (nextElementType == PhpStubElementTypes.VARIABLE) {
            String interpolatedVariableSubstitution = getExtFragmentSubst(next, expr, language);
            chunkSuffix = interpolatedVariableSubstitution != null ? interpolatedVariableSubstitution : SQL_USER_PARAMETER;
            containsUnparsableFragment = containsUnparsableFragment || interpolatedVariableSubstitution == null;
          }
          else if (nextElementType == PhpTokenTypes.ESCAPE_SEQUENCE) {
            // The escape-sequence token is skipped when reached as a child, so its text reaches
            // the injection only through this suffix.
            chunkSuffix = next.getText();
          }
          else {
            chunkSuffix = "";
          }
        }
        else {
          chunkSuffix = suffix;
        }

        if (expr.isValidHost()) {
          injectionInfos.add(new PhpInjectionInfo("", chunkSuffix, expr, range));
          injected = true;
        }
      }
      else if (type == PhpStubElementTypes.VARIABLE) {
        // Any interpolated variable flags the result unparsable, whether or not a substitution was
        // found for it as the previous chunk's suffix.
        containsUnparsableFragment = true;
      }
      child = next;
    }
    // language is always set here, so in collectInjections the first literal processed fixes the
    // language of the accumulated result.
    return new InjectionResult(injected, injectionInfos, containsUnparsableFragment, language);
  }

  /**
   * Asks each registered provider in order and takes the first non-empty substitution, falling
   * back to the default SQL provider when none answers. A found substitution is unescaped, so
   * escapes like \n become real characters; null means there is no substitution.
   */
  @Nullable
  private static String getExtFragmentSubst(ASTNode node, PsiElement context, Language language) {
    String fragment = null;
    for (PhpInjectionExternalFragmentSubstProvider extension : PhpInjectionExternalFragmentSubstProvider.EP_NAME.getExtensions(
      context.getProject())) {
      String subst = extension.getExtFragmentSubst(node, context, language);
      if (StringUtil.isNotEmpty(subst)) {
        fragment = subst;
        break;
      }
    }
    if (fragment == null) {
      fragment = DefaultSQLInPhpInjectionExternalFragmentSubstProvider.INSTANCE.getExtFragmentSubst(node, context, language);
    }
    return fragment != null ? StringUtil.unescapeStringCharacters(fragment) : null;
  }

  /**
   * One injected place: a range inside the host literal plus the text the registrar adds before
   * and after it. Host and range are fixed, while prefix and suffix can be changed through
   * setters.
   */
  public static class PhpInjectionInfo {
    private String myPrefix;
    private String mySuffix;
    private final StringLiteralExpression myHost;
    private final TextRange myRange;

    public PhpInjectionInfo(String prefix, String suffix, StringLiteralExpression injectionHost, TextRange range) {
      myPrefix = prefix;
      mySuffix = suffix;
      myHost = injectionHost;
      myRange = range;
    }

    public String getSuffix() {
      return mySuffix;
    }

    public StringLiteralExpression getHost() {
      return myHost;
    }

    public TextRange getRange() {
      return myRange;
    }

    public String getPrefix() {
      return myPrefix;
    }

    public void setPrefix(String prefix) {
      myPrefix = prefix;
    }

    public void setSuffix(String suffix) {
      mySuffix = suffix;
    }
  }
}
