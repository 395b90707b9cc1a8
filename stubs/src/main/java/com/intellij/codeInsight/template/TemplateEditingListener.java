// Stand-in for the platform's TemplateEditingListener: told when a running template finishes or is cancelled.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;

public interface TemplateEditingListener {
  void beforeTemplateFinished(TemplateState state, Template template);

  void templateFinished(Template template, boolean brokenOff);

  void templateCancelled(Template template);
}
