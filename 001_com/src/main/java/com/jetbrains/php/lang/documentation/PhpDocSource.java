/*
 * Defines the parts of documentation a PHP element supplies to the quick documentation view. These
 * parts are a title, a description, HTML fragments for parameters, return, throws and other doc
 * tags, deprecation and internal flags with their details, and the underlying doc comment. Getters
 * marked nullable return null when there is nothing to show.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpDocSource {
  @NotNull
  @NlsSafe String getTitle();

  @NotNull String getDescription();

  /**
   * Returns HTML with parameters
   */
  @Nullable String getParameters();

  @Nullable @NlsSafe String getReturnType();

  /**
   * Returns HTML with return description
   */
  @Nullable String getReturn();

  boolean isDeprecated();

  @Nullable String getSince();

  @Nullable String getUses();

  @Nullable String getLinks();

  @Nullable String getSeeItems();

  @Nullable String getVersion();

  @Nullable String getPackage();

  @Nullable String getSubpackage();

  @Nullable String getThrows();

  @Nullable String getDeprecationInfo();

  boolean isInternal();

  @Nullable String getInternalInfo();

  PhpDocComment getDocComment();

  String getAuthor();

  /**
   * Returns Var tag value
   */
  @Nullable String getVar();

  String getProperties();

  String getDataProvider();

  String getCovers();

  String getCoversDefaultClass();

  String getDepends();

  String getMethods();

  String getGenerics();

  HtmlChunk.Element getContainerInfo();

  /**
   * Holds extra sections beyond the fixed getters. The default supplies none, so an implementation
   * overrides it only when it has sections of its own.
   */
  @NotNull
  default Collection<PhpDocSection> getCustomSections() {
    return Collections.emptyList();
  }
}
