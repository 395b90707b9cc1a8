/*
 * Converts between a global sprintf call whose first argument is a string literal and an ordered
 * list of string parts. To read the call, it splits the format literal at its conversion
 * specifications. Text between specifications becomes lazily built string literals with "%%"
 * folded back to "%", and each specification becomes a descriptor of the argument it refers to.
 * createExpression goes the other way: it joins literal parts into one format string with "%"
 * doubled, and turns every other part into an argument with a %d, %f or %s placeholder.
 * isAvailable and getTargetElement both require a sprintf call with a literal first argument.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.modcommand.ActionContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSprintfStringRepresentationConverter implements PhpStringRepresentationConverter<FunctionReference> {
  /**
   * Shared instance; the class has no instance fields, so one object serves every caller.
   */
  public static final PhpSprintfStringRepresentationConverter INSTANCE = new PhpSprintfStringRepresentationConverter();

  @Override
  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull FunctionReference reference, @NotNull ActionContext context) {
    // The action context is not needed; parts depend only on the call itself.
    return getStringParts(reference);
  }

  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull FunctionReference reference) {
    PsiElement[] parameters = reference.getParameters();
    // The cast assumes the caller has already checked, as isAvailable and getTargetElement do,
    // that the first argument is a string literal.
    StringLiteralExpression formatString = (StringLiteralExpression)parameters[0];
    List<PhpConversionSpecificationParser.ConversionSpecification> specifications = getSpecifications(formatString, parameters);

    return getStringParts(reference.getProject(), parameters, formatString.getContents(), formatString.isSingleQuote(),
                          specifications);
  }

  private static @NotNull List<PhpConversionSpecificationParser.ConversionSpecification> getSpecifications(StringLiteralExpression formatString,
                                                                                                           PsiElement[] parameters) {
    String contents = formatString.getContents();
    // The flag passed to the parser is true for single-quoted literals and for nowdocs.
    return PhpConversionSpecificationParser.parseConversionSpecifications(contents,
                                                                          formatString.isSingleQuote() ||
                                                                          PhpHeredocToStringIntention.isNowdoc(formatString))
      .values().stream()
      .filter(e -> e.getOrder() < parameters.length)
      .sorted(Comparator.comparingInt(e -> e.getRangeInElement().getStartOffset()))
      .collect(Collectors.toList());
  }

  /**
   * Walks the sorted specifications, keeping lastOffset as the end of the previous one. Trace for
   * contents "a%sb%d" with specifications at [1,3) and [4,6): emit literal "a", argument, then
   * literal "b", argument; lastOffset ends at 6, equal to the length, so no tail is added.
   */
  private static @NotNull List<PhpStringPartDescriptor> getStringParts(Project project,
                                                                       PsiElement[] parameters,
                                                                       String contents,
                                                                       boolean singleQuote,
                                                                       List<PhpConversionSpecificationParser.ConversionSpecification> specifications) {
    List<PhpStringPartDescriptor> elements = new SmartList<>();
    int lastOffset = 0;
    for (PhpConversionSpecificationParser.ConversionSpecification specification : specifications) {
      TextRange range = specification.getRangeInElement();
      int startOffset = range.getStartOffset();
      // Skips the empty text before a specification at offset 0 and between two adjacent
      // specifications.
      if (startOffset > 0 && lastOffset < startOffset) {
        elements.add(getLazyStringDescriptor(project, contents, singleQuote, lastOffset, startOffset));
      }
      // Two specifications with the same order produce two descriptors for the same parameter.
      elements.add(new PhpStringPartDescriptorImpl(parameters[specification.getOrder()]));
      lastOffset = specification.getRangeInElement().getEndOffset();
    }
    int length = contents.length();
    // Adds any literal text that follows the last specification, or the whole contents when there
    // are no specifications.
    if (lastOffset < length) {
      elements.add(getLazyStringDescriptor(project, contents, singleQuote, lastOffset, length));
    }
    return elements;
  }

  private static @NotNull PhpLazyStringPartDescriptor getLazyStringDescriptor(Project project,
                                                                              String contents,
                                                                              boolean singleQuote,
                                                                              int lastOffset,
                                                                              int length) {
    // Unescapes "%%" to "%", the inverse of the doubling in getArguments.
    String substring = contents.substring(lastOffset, length).replace("%%", "%");
    // PSI creation is deferred to the supplier, and the original quote style is kept so that
    // escapes in the substring keep their meaning.
    return new PhpLazyStringPartDescriptor(() -> PhpPsiElementFactory.createStringLiteralExpression(project, substring, singleQuote),
                                           StringLiteralExpression.class, PhpElementTypes.STRING);
  }

  @Override
  public boolean isAvailable(@NotNull FunctionReference reference, @NotNull ActionContext context) {
    if (!isSprintfWithStringLiteralAsFirstArgument(reference)) return false;
    PsiElement[] parameters = reference.getParameters();
    // The conversion is offered only when every kept specification is simple.
    return ContainerUtil.and(getSpecifications((StringLiteralExpression)parameters[0], parameters),
                             PhpConversionSpecificationParser.ConversionSpecification::simple);
  }

  @Override
  public @NotNull FunctionReference createExpression(@NotNull Project project, @NotNull List<PsiElement> parts) {
    List<PsiElement> arguments = PhpSprintfStringRepresentationConverter.getArguments(project, parts);
    // The argument texts are joined with commas and reparsed as a new sprintf call, with the
    // format literal first.
    String argumentsText = StreamEx.of(arguments).map(PsiElement::getText).joining(",");

    return PhpPsiElementFactory.createFunctionReference(project, "sprintf(" + argumentsText + ")");
  }

  private static List<PsiElement> getArguments(@NotNull Project project, @NotNull List<PsiElement> parts) {
    List<PsiElement> restArguments = new SmartList<>();
    StringBuilder formatStringSb = new StringBuilder();
    // One quote style is chosen for the whole format string from the helper's verdict on all
    // parts.
    boolean useSingleQuote = PhpInterpolationStringRepresentationConverter.allLiteralsAreSingleQuoted(parts);
    for (PsiElement part : parts) {
      if (part instanceof StringLiteralExpression) {
        // When the format will be double-quoted, single-quoted parts are requoted first so that
        // their contents read correctly inside double quotes.
        String formatString =
          (!useSingleQuote && ((StringLiteralExpression)part).isSingleQuote()) ? PhpReplaceQuotesIntention.createLiteralWithChangedQuotes((StringLiteralExpression)part)
            .getContents() : ((StringLiteralExpression)part).getContents();
        // Literal percent signs are doubled so that they are not read back as conversion
        // specifications.
        formatStringSb.append(formatString.replace("%", "%%"));
      }
      else {
        restArguments.add(part);
        // Each non-literal part adds one argument and one placeholder at the same point, so the
        // n-th placeholder pairs with the n-th argument.
        formatStringSb.append(getConversionSpecificationPlaceholder(part));
      }
    }
    StringLiteralExpression formatString = PhpPsiElementFactory.createStringLiteralExpression(project, formatStringSb.toString(), useSingleQuote);
    // The format literal goes first, ahead of the collected arguments.
    return ContainerUtil.prepend(restArguments, formatString);
  }

  private static String getConversionSpecificationPlaceholder(PsiElement part) {
    if (part instanceof PhpTypedElement) {
      PhpType type = ((PhpTypedElement)part).getType();
      // The first recognised type wins in the order getTypes returns them. For example, a part
      // typed \int gets "%d", and a part with no typed element or any other type falls back to
      // "%s".
      for (String typeString : type.getTypes()) {
        if (StringUtil.equals(typeString, "\\double")) {
          return "%f";
        }
        if (StringUtil.equals(typeString, "\\int")) {
          return "%d";
        }
      }
    }
    return "%s";
  }

  @Override
  public @Nullable FunctionReference getTargetElement(@NotNull PsiElement element) {
    // Climbs through enclosing function calls, skipping those that do not qualify. For a caret
    // inside strlen(...) within sprintf('%d', strlen(...)), the first pass finds strlen, then the
    // search resumes from its parent and returns the sprintf call.
    while (element != null) {
      FunctionReference functionReference = PhpPsiUtil.getParentOfClass(element, false, FunctionReference.class);
      if (isSprintfWithStringLiteralAsFirstArgument(functionReference)) return functionReference;
      element = functionReference != null ? functionReference.getParent() : null;
    }
    return null;
  }

  private static boolean isSprintfWithStringLiteralAsFirstArgument(@Nullable FunctionReference reference) {
    // A null reference is rejected first; the name and global-call check comes last.
    return reference != null
           && reference.getParameter(0) instanceof StringLiteralExpression
           && PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "sprintf");
  }
}
