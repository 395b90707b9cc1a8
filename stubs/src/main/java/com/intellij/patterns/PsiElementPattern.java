// Stand-in for the platform's PsiElementPattern: a pattern of PSI elements, with tests on their parents.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
  protected PsiElementPattern(Class<T> aClass) {
    super(aClass);
  }

  protected PsiElementPattern(InitialPatternCondition<T> condition) {
    super(condition);
  }

  public Self withParent(Class<? extends PsiElement> parentClass) {
    return withParent(PlatformPatterns.psiElement(parentClass));
  }

  public Self withParent(ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("withParent") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        return pattern.accepts(t.getParent(), context);
      }
    });
  }

  /** An element that has an ancestor the pattern accepts (itself too unless strict), below any the stop pattern accepts. */
  public Self inside(boolean strict, ElementPattern<?> pattern, ElementPattern<?> stopAt) {
    return with(new PatternCondition<T>("inside") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        for (PsiElement element = strict ? t.getParent() : t; element != null; element = element.getParent()) {
          if (pattern.accepts(element, context)) return true;
          if (stopAt.accepts(element, context)) return false;
        }
        return false;
      }
    });
  }

  /** An element of the language. */
  public Self withLanguage(com.intellij.lang.Language language) {
    return with(new PatternCondition<T>("withLanguage") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        return t.getLanguage() == language;
      }
    });
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }

    public Capture(InitialPatternCondition<T> condition) {
      super(condition);
    }
  }

  /** An element whose ancestor [level] steps up (1: the parent) is of the class. */
  public Self withSuperParent(int level, Class<? extends PsiElement> superParentClass) {
    return withSuperParent(level, PlatformPatterns.psiElement(superParentClass));
  }

  public Self withSuperParent(int level, ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("withSuperParent") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement element = t;
        for (int i = 0; i < level && element != null; i++) element = element.getParent();
        return element != null && pattern.accepts(element, context);
      }
    });
  }

  /** An element whose previous sibling (whitespace and comments skipped) the pattern accepts. */
  public Self afterSibling(ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("afterSibling") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement prev = t.getPrevSibling();
        while (prev instanceof com.intellij.psi.PsiWhiteSpace || prev instanceof com.intellij.psi.PsiComment) prev = prev.getPrevSibling();
        return prev != null && pattern.accepts(prev, context);
      }
    });
  }

  /** An element that starts where it or one of its ancestors the pattern accepts starts. */
  public Self atStartOf(ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("atStartOf") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        int start = t.getTextRange().getStartOffset();
        for (PsiElement element = t; element != null && !(element instanceof com.intellij.psi.PsiFile); element = element.getParent()) {
          if (element.getTextRange().getStartOffset() != start) return false;
          if (pattern.accepts(element, context)) return true;
        }
        return false;
      }
    });
  }

  /** An element with a child the pattern accepts. */
  public Self withChild(ElementPattern<? extends PsiElement> pattern) {
    return withChildren(StandardPatterns.<PsiElement>collection().atLeastOne(pattern));
  }

  /** An element whose children, as a list, the pattern accepts. */
  public Self withChildren(ElementPattern<java.util.Collection<PsiElement>> pattern) {
    return with(new PatternCondition<T>("withChildren") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        return pattern.accepts(java.util.Arrays.asList(t.getChildren()), context);
      }
    });
  }

  /** An element whose next leaf (whitespace, comments and empty or error leaves skipped) the pattern accepts. */
  public Self beforeLeaf(ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("beforeLeaf") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement next = com.intellij.psi.util.PsiTreeUtil.nextLeaf(t);
        while (next != null && isInvisible(next)) next = com.intellij.psi.util.PsiTreeUtil.nextLeaf(next);
        return next != null && pattern.accepts(next, context);
      }
    });
  }

  /** An element whose previous leaf (whitespace, comments and empty or error leaves skipped) the pattern accepts. */
  public Self afterLeaf(ElementPattern<? extends PsiElement> pattern) {
    return with(new PatternCondition<T>("afterLeaf") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(t);
        while (prev != null && isInvisible(prev)) prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(prev);
        return prev != null && pattern.accepts(prev, context);
      }
    });
  }

  /** An element whose previous leaf (whitespace, comments and empty or error leaves skipped) has one of the texts. */
  public Self afterLeaf(String... withText) {
    java.util.List<String> texts = java.util.List.of(withText);
    return afterLeaf(PlatformPatterns.psiElement().with(new PatternCondition<PsiElement>("withText") {
      @Override
      public boolean accepts(PsiElement element, ProcessingContext context) {
        return texts.contains(element.getText());
      }
    }));
  }

  /** An element whose previous leaf, past those the skip pattern accepts, the pattern accepts. */
  public Self afterLeafSkipping(ElementPattern<?> skip, ElementPattern<?> pattern) {
    return with(new PatternCondition<T>("afterLeafSkipping") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        PsiElement prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(t);
        while (prev != null && skip.accepts(prev, context)) prev = com.intellij.psi.util.PsiTreeUtil.prevLeaf(prev);
        return prev != null && pattern.accepts(prev, context);
      }
    });
  }

  public Self withElementType(com.intellij.psi.tree.IElementType type) {
    return withElementType(PlatformPatterns.elementType().oneOf(type));
  }

  /** An element whose node type the pattern accepts. */
  public Self withElementType(ElementPattern<com.intellij.psi.tree.IElementType> pattern) {
    return with(new PatternCondition<T>("withElementType") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        return t.getNode() != null && pattern.accepts(t.getNode().getElementType(), context);
      }
    });
  }

  /** An element of a file whose (original) virtual file the pattern accepts. */
  public Self inVirtualFile(ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> pattern) {
    return with(new PatternCondition<T>("inVirtualFile") {
      @Override
      public boolean accepts(T t, ProcessingContext context) {
        com.intellij.psi.PsiFile file = t.getContainingFile();
        if (file == null) return false;
        com.intellij.openapi.vfs.VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
        return virtualFile != null && pattern.accepts(virtualFile, context);
      }
    });
  }

  private static boolean isInvisible(PsiElement leaf) {
    return leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf instanceof com.intellij.psi.PsiComment ||
           leaf instanceof com.intellij.psi.PsiErrorElement || leaf.getTextLength() == 0;
  }

  /** An element with an ancestor (itself too unless strict) the pattern accepts. */
  public Self inside(boolean strict, ElementPattern<?> pattern) {
    return inside(strict, pattern, StandardPatterns.alwaysFalse());
  }

  public Self inside(ElementPattern<?> pattern) {
    return inside(false, pattern);
  }
}
