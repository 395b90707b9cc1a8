/*
 * Shared logic for the PHP naming-convention inspections. Each subclass supplies default length
 * bounds, a default regex and an element description, and its visitor passes named PSI elements to
 * checkElement. isValid tests a name against the minimum length, the optional maximum and the
 * regex. On failure, buildErrorString describes the first rule that failed. m_regexPattern is the
 * compiled form of m_regex and has to be rebuilt whenever m_regex changes: at construction, after
 * settings load and when the option is edited.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.CommonOptionPanes;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

abstract public class PhpBaseNamingConvention extends PhpInspection {

  public String m_regex = getDefaultRegex();
  public int m_minLength = getDefaultMinLength();
  public int m_maxLength = getDefaultMaxLength();

  protected Pattern m_regexPattern;

  {
    m_regexPattern = Pattern.compile(m_regex);
  }

  /**
   * Nothing is reported when the element has no name node or its name text is empty, so the
   * highlight always sits on a non-empty name range.
   */
  protected void checkElement(PhpNamedElement clazz, @NotNull ProblemsHolder holder) {
    String name = clazz.getName();

    if (!isValid(name)) {

      ASTNode nameNode = clazz.getNameNode();
      if (nameNode == null) return;

      PsiElement node = nameNode.getPsi();
      if (node == null) return;

      if (node.getTextLength() == 0)
        return;

      holder.registerProblem(node, buildErrorString(name));
    }
  }

  protected abstract int getDefaultMaxLength();

  protected abstract String getDefaultRegex();

  protected abstract int getDefaultMinLength();

  /**
   * A maximum of zero or less turns off the upper bound. matches() requires the whole name to fit
   * the regex, not just a prefix. For example, with the class defaults "myClass" fails on its
   * first letter.
   */
  boolean isValid(String name) {
    final int length = name.length();
    if (length < m_minLength) return false;
    if(m_maxLength > 0) {
      if (length > m_maxLength) return false;
    }
    // time-limited sequence guards against runaway user-supplied patterns
    Matcher matcher = m_regexPattern.matcher(StringUtil.newBombedCharSequence(name, 1000));
    return matcher.matches();
  }

  @InspectionMessage
  @NotNull
  protected final String buildErrorString(Object... infos) {
    // infos[0] must be the name string. The checks run in the same order as isValid. With the
    // class defaults, "foo" (length 3 < 4) gets the too-short message even though it also fails
    // the regex.
    String name = (String)infos[0];
    int length = name.length();

    //too small
    if (length < getMinLength()) {
      return PhpBundle.message("inspection.naming.convention.problem.descriptor.short", getElementDescription(), length, getMinLength());
    }
    //too big
    if (getMaxLength() > 0) {
      if (length > getMaxLength()) {
        return PhpBundle.message("inspection.naming.convention.problem.descriptor.long", getElementDescription(), length, getMaxLength());
      }
    }
    return PhpBundle.message("inspection.naming.convention.element.descriptor.regexp", getElementDescription(), getRegex());
  }

  protected abstract String getElementDescription();

  protected String getRegex() {
    return m_regex;
  }

  public int getMinLength() {
    return m_minLength;
  }

  public int getMaxLength() {
    return m_maxLength;
  }

  @Override
  public void readSettings(@NotNull Element node) throws InvalidDataException {
    // Loading settings overwrites m_regex after the initializer has already compiled the default,
    // so the pattern is recompiled here; otherwise it would keep matching against the old default.
    super.readSettings(node);
    m_regexPattern = Pattern.compile(m_regex);
  }

  @NotNull
  @Override
  public OptionController getOptionController() {
    // A regex that does not compile is replaced by the subclass default, so checking continues
    // with a valid pattern.
    return super.getOptionController().onValueSet("m_regex", value -> {
      try {
        m_regexPattern = Pattern.compile(m_regex);
      }
      catch (PatternSyntaxException ignore) {
        m_regex = getDefaultRegex();
        m_regexPattern = Pattern.compile(m_regex);
      }
    });
  }

  @NotNull
  @Override
  public OptPane getOptionsPane() {
    return CommonOptionPanes.conventions("m_minLength", "m_maxLength", "m_regex");
  }
}
