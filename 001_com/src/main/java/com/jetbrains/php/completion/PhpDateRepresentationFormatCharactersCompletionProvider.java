/*
 * Offers completion for PHP date format strings. When the caret is in a string literal that the
 * example-output intention accepts as a format argument, it suggests single format characters with
 * descriptions. For date-time formats it also suggests whole ready-made patterns, each described
 * by its output for the current moment. The enclosing call decides which kind applies: a method
 * call on a receiver convertible to \DateInterval gets interval characters, and anything else gets
 * date-time characters. Each item is added under its own prefix matcher computed from the typed
 * text, so completion restarts whenever the prefix changes.
 */
package com.jetbrains.php.completion;

import com.google.common.base.Strings;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.intentions.PhpShowDateTimeExampleOutputIntention;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDateRepresentationFormatCharactersCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Receiver type that switches the suggestions to interval format characters;
   * getDateRepresentation compares the call's class reference type against it.
   */
  private static final PhpType DATE_INTERVAL_TYPE = PhpType.from("\\DateInterval");

  /**
   * The two format dialects. Each constant supplies its own character table and its own list of
   * whole patterns, which addCompletions offers after the characters.
   */
  private enum DATE_REPRESENTATION {
    DATE_TIME(List.of("Y-m-d", "H:i:s", "Ymd", "d-m-Y-H-i-s", "d/m/y H:i", "D, d M Y H:i:s")) {
      @Override
      public Map<Character, @Nls String> getDateRepresentationFormatCharactersWithDescriptions(Project project,
                                                                                               Calendar exampleDate) {
        return PhpDateRepresentationFormatCharactersCompletionProvider.getDateTimeFormatCharactersWithDescriptions(project, exampleDate);
      }
    },
    /**
     * Interval formats have no whole patterns, so only single characters are offered for them.
     */
    DATE_INTERVAL(Collections.emptyList()) {
      @Override
      public Map<Character, @Nls String> getDateRepresentationFormatCharactersWithDescriptions(Project project,
                                                                                               Calendar exampleDate) {
        return PhpDateRepresentationFormatCharactersCompletionProvider.getDateIntervalFormatCharactersWithDescriptions();
      }
    };

    abstract Map<Character, @Nls String> getDateRepresentationFormatCharactersWithDescriptions(Project project,
                                                                                                Calendar exampleDate);

    /**
     * Whole format strings offered at low priority; each one is shown with its output for the
     * example date.
     */
    private final List<String> PREDEFINED_PATTERNS;

    DATE_REPRESENTATION(List<String> predefinedPatterns) {
      this.PREDEFINED_PATTERNS = predefinedPatterns;
    }
  }

  /**
   * Builds a new immutable map on each call. Map.ofEntries throws IllegalArgumentException on a
   * duplicate key, so each character may appear only once. The descriptions of 'c', 'r' and 'U'
   * embed that character's output for exampleDate, and this output is recomputed on every call.
   */
  @SuppressWarnings("CheckReturnValue")
  private static @NotNull Map<Character, @Nls String> getDateTimeFormatCharactersWithDescriptions(Project project,
                                                                                                 Calendar exampleDate) {
    return Map.ofEntries(
      Map.entry('d', PhpBundle.message("day.of.the.month.2.digits.with.leading.zeros")),
      Map.entry('D', PhpBundle.message("a.textual.representation.of.a.day.three.letters")),
      Map.entry('j', PhpBundle.message("day.of.the.month.without.leading.zeros")),
      Map.entry('l', PhpBundle.message("a.full.textual.representation.of.the.day.of.the.week")),
      Map.entry('N', PhpBundle.message("iso.8601.numeric.representation.of.the.day.of.the.week")),
      Map.entry('S', PhpBundle.message("english.ordinal.suffix.for.the.day.of.the.month.2.characters")),
      Map.entry('w', PhpBundle.message("numeric.representation.of.the.day.of.the.week")),
      Map.entry('z', PhpBundle.message("the.day.of.the.year.starting.from.0")),
      Map.entry('W', PhpBundle.message("iso.8601.week.number.of.year.weeks.starting.on.monday")),
      Map.entry('F', PhpBundle.message("a.full.textual.representation.of.a.month.such.as.january.or.march")),
      Map.entry('m', PhpBundle.message("numeric.representation.of.a.month.with.leading.zeros")),
      Map.entry('M', PhpBundle.message("a.short.textual.representation.of.a.month.three.letters")),
      Map.entry('n', PhpBundle.message("numeric.representation.of.a.month.without.leading.zeros")),
      Map.entry('t', PhpBundle.message("number.of.days.in.the.given.month")),
      Map.entry('L', PhpBundle.message("whether.it.s.a.leap.year.1.or.0")),
      Map.entry('o', PhpBundle.message("iso.8601.week.numbering.year")),
      Map.entry('X', PhpBundle.message("an.expanded.full.numeric.representation.of.a.year.at.least.4.digits.with.or")),
      Map.entry('x', PhpBundle.message("an.expanded.full.numeric.representation.if.requried.or.a.full.numeral.representation.like.y")),
      Map.entry('Y', PhpBundle.message("a.full.numeric.representation.of.a.year.at.least.4.digits.with.for.years.bce")),
      Map.entry('y', PhpBundle.message("a.two.digit.representation.of.a.year")),
      Map.entry('a', PhpBundle.message("lowercase.ante.meridiem.and.post.meridiem.am.pm")),
      Map.entry('A', PhpBundle.message("uppercase.ante.meridiem.and.post.meridiem.am.pm")),
      Map.entry('B', PhpBundle.message("swatch.internet.time")),
      Map.entry('g', PhpBundle.message("12.hour.format.of.an.hour.without.leading.zeros")),
      Map.entry('G', PhpBundle.message("24.hour.format.of.an.hour.without.leading.zeros")),
      Map.entry('h', PhpBundle.message("12.hour.format.of.an.hour.with.leading.zeros")),
      Map.entry('H', PhpBundle.message("24.hour.format.of.an.hour.with.leading.zeros")),
      Map.entry('i', PhpBundle.message("minutes.with.leading.zeros")),
      Map.entry('s', PhpBundle.message("seconds.with.leading.zeros")),
      Map.entry('u', PhpBundle.message("microseconds")),
      Map.entry('v', PhpBundle.message("milliseconds")),
      Map.entry('e', PhpBundle.message("timezone.identifier")),
      Map.entry('I', PhpBundle.message("whether.or.not.the.date.is.in.daylight.saving.time.1.or.0")),
      Map.entry('O', PhpBundle.message("difference.to.greenwich.time.gmt.without.colon.between.hours.and.minutes")),
      Map.entry('P', PhpBundle.message("difference.to.greenwich.time.gmt.with.colon.between.hours.and.minutes")),
      Map.entry('p', PhpBundle.message("the.same.as.p.but.returns.z.instead.of.00.00.available.as.of.php.8.0")),
      Map.entry('T', PhpBundle.message("timezone.abbreviation.if.known.otherwise.the.gmt.offset")),
      Map.entry('Z', PhpBundle.message("timezone.offset.in.seconds")),
      Map.entry('c', PhpBundle.message("iso.8601.date",
                                       PhpShowDateTimeExampleOutputIntention.computeDateTimeExampleOutput(project, "c", exampleDate))),
      Map.entry('r', PhpBundle.message("rfc.2822.rfc.5322.formatted.date", PhpShowDateTimeExampleOutputIntention.computeDateTimeExampleOutput(
        project, "r", exampleDate))),
      Map.entry('U', PhpBundle.message("seconds.since.the.unix.epoch.january.1.1970.00.00.00.gmt",
                                       PhpShowDateTimeExampleOutputIntention.computeDateTimeExampleOutput(project, "U", exampleDate)))
    );
  }

  /**
   * Interval characters, where keys must also be unique. No project or date is needed because none
   * of these descriptions contains example output.
   */
  @SuppressWarnings("CheckReturnValue")
  private static @NotNull Map<Character, @Nls String> getDateIntervalFormatCharactersWithDescriptions() {
    return Map.ofEntries(
      Map.entry('%', PhpBundle.message("literal.%")),
      Map.entry('Y', PhpBundle.message("years.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('y', PhpBundle.message("years.numeric")),
      Map.entry('M', PhpBundle.message("months.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('m', PhpBundle.message("months.numeric")),
      Map.entry('D', PhpBundle.message("days.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('d', PhpBundle.message("days.numeric")),
      Map.entry('a', PhpBundle.message("total.number.of.days.as.a.result.of.a.datetime.diff.or.unknown.otherwise")),
      Map.entry('H', PhpBundle.message("hours.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('h', PhpBundle.message("hours.numeric")),
      Map.entry('I', PhpBundle.message("minutes.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('i', PhpBundle.message("minutes.numeric")),
      Map.entry('S', PhpBundle.message("seconds.numeric.at.least.2.digits.with.leading.0")),
      Map.entry('s', PhpBundle.message("seconds.numeric")),
      Map.entry('F', PhpBundle.message("microseconds.numeric.at.least.6.digits.with.leading.0")),
      Map.entry('f', PhpBundle.message("microseconds.numeric")),
      Map.entry('R', PhpBundle.message("sign.minus.when.negative.plus.when.positive")),
      Map.entry('r', PhpBundle.message("sign.minus.when.negative.empty.when.positive"))
    );
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    // Acts only when the caret's direct parent is the string literal and the intention accepts
    // that literal as a format place. Otherwise it adds no items and does not restart completion.
    if (position.getParent() instanceof StringLiteralExpression formatString
        && PhpShowDateTimeExampleOutputIntention.isSuitableFormatPlace(formatString)) {
      // One moment is shared by all example outputs in this pass, so the 'c', 'r' and 'U'
      // descriptions and every pattern preview show the same date and time.
      Calendar exampleDate = Calendar.getInstance();
      exampleDate.setTime(new Date());
      DATE_REPRESENTATION representation = getDateRepresentation(formatString);
      for (Map.Entry<Character, String> entry
        : representation.getDateRepresentationFormatCharactersWithDescriptions(formatString.getProject(), exampleDate).entrySet()) {
        // Characters get priority 1 and patterns get -1, so with explicit proximity the single
        // characters rank above whole patterns.
        addStringLookupItem(result, String.valueOf(entry.getKey()), entry.getValue(), 1);
      }
      if (!representation.PREDEFINED_PATTERNS.isEmpty()) {
        for (String predefined : representation.PREDEFINED_PATTERNS) {
          addStringLookupItem(result, predefined,
                              PhpShowDateTimeExampleOutputIntention.computeDateTimeExampleOutput(formatString.getProject(), predefined,
                                                                                                 exampleDate), -1);
        }
      }
      // Each item's matcher depends on the whole typed prefix (see addStringLookupItem), so the
      // list must be rebuilt after any change instead of being filtered.
      result.restartCompletionOnAnyPrefixChange();
    }
  }

  public static void addStringLookupItem(@NotNull CompletionResultSet result,
                                         String lookupString,
                                         String lookupTypeText,
                                         int priority) {
    // A padding of 2 gives single-character items the width of two, so their descriptions line up.
    addStringLookupItem(result, lookupString, lookupTypeText, priority, 2);
  }

  public static void addStringLookupItem(@NotNull CompletionResultSet result,
                                         String lookupString,
                                         String lookupTypeText,
                                         int priority,
                                         int paddingLength) {
    // padEnd pads only shorter strings: "Y-m-d" is shown unchanged, while "d" is shown as "d ".
    LookupElement element = PrioritizedLookupElement.withExplicitProximity(
      LookupElementBuilder.create(lookupString)
        .withPresentableText(Strings.padEnd(lookupString, paddingLength, ' '))
        .withTypeText(lookupTypeText, true),
      priority
    );

    // Uses as the matcher prefix the longest leading piece of lookupString that the typed prefix
    // ends with, so an item can be completed after other format text. Example: with "Y-m-" typed
    // and item "d", the candidates are "" and "d"; only "" matches, so "d" is inserted after
    // "Y-m-". With "Y-m" typed and item "Y-m-d", the longest match is "Y-m". The empty piece
    // always matches, so every item is added.
    String prefix = result.getPrefixMatcher().getPrefix();
    IntStream.range(0, lookupString.length() + 1)
      .mapToObj(i -> lookupString.substring(0, i))
      .filter(prefix::endsWith)
      .max(Comparator.comparingInt(String::length))
      .ifPresent(longestCommonPrefixSuffix -> result.withPrefixMatcher(longestCommonPrefixSuffix).addElement(element));
  }

  /**
   * Finds the nearest enclosing parameter-list owner. Only a method call whose receiver type is
   * convertible to \DateInterval, checked through the project's PhpIndex, yields DATE_INTERVAL;
   * any other owner or receiver falls back to DATE_TIME.
   */
  private static DATE_REPRESENTATION getDateRepresentation(StringLiteralExpression formatParameter) {
    ParameterListOwner scope = PhpPsiUtil.getParentOfClass(formatParameter, ParameterListOwner.class);
    if (scope instanceof MethodReference methodRef) {
      PhpExpression classRef = methodRef.getClassReference();
      // Assumes that a method reference in this position always has a receiver expression.
      assert classRef != null;
      PhpType type = classRef.getGlobalType();
      if (DATE_INTERVAL_TYPE.isConvertibleFrom(type, PhpIndex.getInstance(classRef.getProject()))) {
        return DATE_REPRESENTATION.DATE_INTERVAL;
      }
    }
    return DATE_REPRESENTATION.DATE_TIME;
  }
}
