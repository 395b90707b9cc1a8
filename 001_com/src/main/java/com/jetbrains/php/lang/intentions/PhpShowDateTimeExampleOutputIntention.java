/*
 * Offers an intention that, when the caret sits in a PHP date format string, shows how that format
 * would render the current moment. computeFormatString finds the format text in one of two ways.
 * It takes the resolved value of a class constant or constant reference when that value is a
 * single quoted literal. Otherwise it takes a string literal without variables that is passed at a
 * parameter named "format" of a resolved function. getPresentation and perform both call it, so
 * the action is offered only when a rendering exists, and perform shows that rendering as an info
 * message. The text is rendered one character at a time, with each PHP format letter mapped to a
 * value computed from a Calendar.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiBasedModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpShowDateTimeExampleOutputIntention extends PsiBasedModCommandAction<PsiElement> {
  /**
   * Patterns behind the 'c' and 'r' letters; the ISO pattern gives an offset such as +0100, which
   * addColonToGMT turns into +01:00.
   */
  private static final SimpleDateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  private static final SimpleDateFormat RFC_2822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
  /**
   * Global functions named here pass the format check even when they are declared in the bundled
   * stubs; other global functions from the stubs are rejected.
   */
  private static final Set<String> STD_FORMAT_FUNCTION = Set.of(
    "date",
    "idate",
    "gmdate",
    "strftime",
    "gmstrftime",
    "date_create_immutable_from_format",
    "date_create_from_format",
    "date_parse_from_format",
    "date_format",
    "date_interval_format",
    "format"
  );

  public PhpShowDateTimeExampleOutputIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.show.example.date.time.output");
  }

  @Override
  protected @NotNull ModCommand perform(@NotNull ActionContext context, @NotNull PsiElement element) {
    String formatString = computeFormatString(element);
    // A null result means there is nothing to render, so the action does nothing.
    if (formatString == null) {
      return ModCommand.nop();
    }
    return ModCommand.info(formatString);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (PhpWorkaroundUtil.isIntentionAvailable(element) && computeFormatString(element) != null) {
      return Presentation.of(getFamilyName()).withPriority(PriorityAction.Priority.HIGH);
    }

    return null;
  }

  @NlsSafe
  private static @Nullable String computeFormatString(@Nullable PsiElement element) {
    if (element == null) return null;

    // When the caret is inside a constant reference, the constant's resolved value is rendered
    // instead of any enclosing string.
    ClassConstantReference classConstantReference = PhpPsiUtil.getParentOfClass(element, ClassConstantReference.class);
    if (classConstantReference != null) {
      return tryToComputeFormatString(classConstantReference);
    }

    ConstantReference constantReference = PhpPsiUtil.getParentOfClass(element, ConstantReference.class);
    if (constantReference != null) {
      return tryToComputeFormatString(constantReference);
    }

    StringLiteralExpression string = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
    if (string == null) {
      return null;
    }
    // Strings with interpolated variables are skipped because their text is unknown until runtime.
    if (PhpPsiUtil.getChildOfClass(string, Variable.class) != null) {
      return null;
    }

    if (!isSuitableFormatPlace(string)) {
      return null;
    }

    // The literal is unescaped first, so backslashes meant for the date format are the ones the
    // PHP runtime would see.
    return computeDateTimeExampleOutput(element.getProject(), PhpStringUtil.unescapeText(string));
  }

  /**
   * True only when the string is an argument of a function call and at least one resolved target
   * has a parameter named format at that argument's index.
   */
  public static boolean isSuitableFormatPlace(StringLiteralExpression string) {
    int index = PhpCodeInsightUtil.getParameterIndex(string);
    if (index >= 0) {
      ParameterListOwner plo = PhpPsiUtil.getParentOfClass(string, ParameterListOwner.class);
      if (plo instanceof FunctionReference) {
         return isStdFunctionFormatArgument(index, (FunctionReference)plo);
      }
    }
    return false;
  }

  private static boolean isStdFunctionFormatArgument(int parameterIndex, FunctionReference functionCall) {
    // Any single resolved candidate is enough, so an ambiguous call still qualifies if one
    // declaration has a matching format parameter.
    return ContainerUtil.exists(functionCall.multiResolveStrict(Function.class),
                                function -> {
                                  if (PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName()) &&
                                      !STD_FORMAT_FUNCTION.contains(function.getName()) &&
                                      PhpEmbeddedStubsNotificationProvider.isStubsFile(function.getContainingFile().getVirtualFile())) {
                                    return false;
                                  }
                                  return isFormatParameter(parameterIndex, function);
                                });
  }

  private static boolean isFormatParameter(int parameterIndex, @NotNull Function function) {
    Parameter parameter = function.getParameter(parameterIndex);
    return parameter != null && PhpLangUtil.equalsParameterNames(parameter.getName(), "format");
  }

  private static String tryToComputeFormatString(ClassConstantReference reference) {
    // map2Set removes duplicate values, and getOnlyItem yields null unless every candidate shows
    // the same value; for example, 'Y-m-d' in one class and 'd.m.Y' in another give null.
    String defaultValue =
      ContainerUtil.getOnlyItem(ContainerUtil.map2Set(reference.multiResolveStrict(Field.class), field -> field.getDefaultValuePresentation()));

    return tryToComputeFormatStringFromDefaultValue(reference.getProject(), defaultValue);
  }

  private static String tryToComputeFormatString(ConstantReference reference) {
    String defaultValue =
            ContainerUtil.getOnlyItem(ContainerUtil.map2Set(reference.multiResolveStrict(Constant.class), constant -> constant.getValuePresentation()));

    return tryToComputeFormatStringFromDefaultValue(reference.getProject(), defaultValue);
  }

  private static String tryToComputeFormatStringFromDefaultValue(Project project, String defaultValue) {
    // Only quoted presentations such as 'Y-m-d' are rendered; unquoteString strips the quotes but
    // does not unescape the contents.
    if (defaultValue != null && StringUtil.isQuotedString(defaultValue)) {
      defaultValue = computeDateTimeExampleOutput(project, StringUtil.unquoteString(defaultValue));
      return defaultValue;
    }
    return null;
  }

  private static @Nullable String computeDateTimeExampleOutput(@NotNull Project project, String contents) {
    // Samples the current moment in the JVM default time zone.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());

    return computeDateTimeExampleOutput(project, contents, calendar);
  }

  public static @Nullable String computeDateTimeExampleOutput(@NotNull Project project, String contents, Calendar calendar) {
    // The check uses the raw length, so a format string of exactly 100 characters is still
    // rendered.
    if (contents.length() > 100) {
      // do not process overly long strings
      return null;
    }

    StringBuilder res = new StringBuilder();

    for (int i = 0; i < contents.length(); i++) {
      char c = contents.charAt(i);
      // A backslash copies the next character literally, so "\Y" renders as "Y"; a trailing
      // backslash has nothing to escape and falls through to the default case unchanged.
      if (c == '\\' && i < contents.length() - 1) {
        i++;
        res.append(contents.charAt(i));
      }
      else {
        res.append(getJavaSimpleDatePattern(project, c, calendar));
      }
    }

    return res.toString();
  }

  private static String getJavaSimpleDatePattern(Project project, int c, Calendar calendar) {
    // Characters that are not format letters are copied as they are; 'X', 'x' and 'p' are also
    // copied as they are when the project targets a language level below the one each requires.
    return switch (c) {
      case 'a' -> StringUtil.toLowerCase(format(calendar, "a"));
      case 'A' -> StringUtil.toUpperCase(format(calendar, "a"));
      case 'g' -> format(calendar, "h");
      case 'G' -> format(calendar, "H");
      case 'h' -> format(calendar, "hh");
      case 'H' -> format(calendar, "HH");
      case 'i' -> format(calendar, "mm");
      case 's' -> format(calendar, "ss");
      // Both values come from epoch milliseconds; milliseconds ending in ...1234567 give "567" for
      // 'v' and "034567" for 'u'.
      case 'v' -> String.format("%03d", calendar.getTimeInMillis() % 1000);
      case 'u' -> String.format("%06d", calendar.getTimeInMillis() % 100_000);
      case 'U' -> String.valueOf(TimeUnit.MILLISECONDS.toSeconds(calendar.getTime().getTime()));
      case 'N' -> format(calendar, "u");
      // Calendar numbers Sunday as 1, so subtracting one gives PHP's 0..6 range with Sunday as 0.
      case 'w' -> String.valueOf(calendar.get((Calendar.DAY_OF_WEEK)) - 1);
      case 'D' -> format(calendar, "EEE");
      case 'l' -> format(calendar, "EEEE");
      // DAY_OF_YEAR is one-based, so the first of January becomes 0.
      case 'z' -> String.valueOf(calendar.get(Calendar.DAY_OF_YEAR) - 1);
      case 'd' -> format(calendar, "dd");
      case 'j' -> format(calendar, "d");
      case 'S' -> getEnglishSuffix(calendar.get(Calendar.DAY_OF_MONTH));
      case 'W' -> format(calendar, "w");
      case 'F' -> format(calendar, "MMMM");
      case 'm' -> format(calendar, "MM");
      case 'M' -> format(calendar, "MMM");
      // Only one leading zero is trimmed, so "07" gives "7" and "10" stays "10".
      case 'n' -> StringUtil.trimStart(format(calendar, "MM"), "0");
      // Calendar months are zero-based, so one is added for YearMonth; February 2024 gives 29.
      case 't' -> String.valueOf(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1).lengthOfMonth());
      case 'L' -> Year.isLeap(calendar.get(Calendar.YEAR)) ? "1" : "0";
      case 'X' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP820) ? "+" + format(calendar, "YYYY") : Character.toString(c);
      case 'x' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP820) ? format(calendar, "YYYY") : Character.toString(c);
      case 'o', 'Y' -> format(calendar, "YYYY");
      case 'y' -> format(calendar, "YY");
      case 'e' -> calendar.getTimeZone().toZoneId().toString();
      case 'I' -> calendar.getTimeZone().inDaylightTime(calendar.getTime()) ? "1" : "0";
      case 'O' -> format(calendar, "Z");
      case 'P' -> getGMT(calendar);
      case 'p' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800) ? getGMT(calendar) : Character.toString(c);
      case 'T' -> format(calendar, "zzz");
      // The offset is given in seconds, for example +01:00 gives 3600.
      case 'Z' -> String.valueOf(ZonedDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId()).getOffset().getTotalSeconds());
      case 'c' -> addColonToGMT(ISO_8601.format(calendar.getTime()));
      case 'r' -> RFC_2822.format(calendar.getTime());
      case 'B' -> String.valueOf(getSwatchTime(calendar));
      default -> Character.toString(c);
    };
  }

  /**
   * Formats the zone offset as +hhmm and then inserts a colon, so +0100 becomes +01:00.
   */
  @NotNull
  private static String getGMT(Calendar calendar) {
    return addColonToGMT(format(calendar, "Z"));
  }

  /**
   * Puts a colon before the last two characters; "...+0100" becomes "...+01:00", and strings
   * shorter than four characters are returned unchanged.
   */
  private static @NotNull String addColonToGMT(String s) {
    if (s.length() >= 4) {
      return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }
    else {
      return s;
    }
  }

  /**
   * Builds a new SimpleDateFormat with the default locale and time zone, so the result follows the
   * JVM defaults and not the calendar's own zone.
   */
  private static @NotNull String format(Calendar calendar, String pattern) {
    return new SimpleDateFormat(pattern).format(calendar.getTime());
  }

  private static int getSwatchTime(Calendar calendar) {
    long sse = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    // The nested subtraction reduces to (sse % 86400 + 3600) * 10, which is tenths of a second
    // since UTC midnight shifted by one hour; at UTC midnight this is 36000, and 36000 / 864 gives
    // beat 41.
    long retval = ((sse - ((sse - ((sse % 86400) + 3600)))) * 10);

    // The remainder is negative only for moments before the epoch; adding one day in tenths of a
    // second brings it back into range.
    if (retval < 0)
      retval += 864000L;

    // The modulo wraps times past a full day; at 23:30 UTC, (84600 + 3600) * 10 / 864 = 1020,
    // which gives beat 20.
    return (int)(retval / 864 % 1000);
  }

  private static String getEnglishSuffix(int number) {
    // Eleven through nineteen always take "th", so 11 gives "th" while 21 gives "st" and 22 gives
    // "nd".
    if (number >= 10 && number <= 19) return "th";
    return switch (number % 10) {
      case 1 -> "st";
      case 2 -> "nd";
      case 3 -> "rd";
      default -> "th";
    };
  }
}
