/*
 * Resolves a smart-step-into target picked in the PHP debugger into concrete class and function
 * names by evaluating expressions in the debuggee, then asks the debug process to start the step.
 * startStepInto branches on the variant kind, and variable class references, callable variables
 * and array callables are resolved through chains of asynchronous evalString callbacks, each step
 * starting only inside the previous callback. Method targets go through smartStepIntoMethod and
 * evalStackTrace, which resolve the method name and then each chain element in order.
 * evalClassNames then gathers the lower-cased class and ancestor names with repeated
 * get_parent_class calls. Every evaluation error shows an error notification and falls back to an
 * ordinary step into.
 */
package com.jetbrains.php.debug.common.smartStepInto;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcess.StringEvaluateCallback;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpFunctionSmartStepIntoVariant;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoVariant.PhpMethodSmartStepIntoVariant;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartStepIntoCaller {

  /**
   * Compared with the evaluated value of a callable variable; a match means the callable is an
   * array whose index 0 holds the object or class and index 1 the method name.
   */
  private static final String ARRAY = "Array";

  private final PhpDebugProcess myProcess;
  private final Project myProject;

  public PhpSmartStepIntoCaller(final PhpDebugProcess process, final Project project) {
    myProcess = process;
    myProject = project;
  }

  /**
   * True only for non-empty names starting with "$", e.g. "$obj" is true while "Foo" and null are
   * false; such names must be evaluated in the debuggee before they can be used.
   */
  private static boolean isVariable(@Nullable final String functionName) {
    return StringUtil.isNotEmpty(functionName) && StringUtil.startsWith(functionName, "$");
  }

  public void startStepInto(@NotNull final PhpSmartStepIntoVariant variant) {
    if (variant instanceof PhpMethodSmartStepIntoVariant methodVariant) {
      final String classReference = methodVariant.getClassReference();
      if (isVariable(classReference)) {
        // get_class is tried first; if it yields an empty string, the variable's own value is
        // evaluated and used as the class name instead.
        final String expression = "get_class(" + classReference + ")";
        myProcess.evalString(expression, new StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull final String result) {
            if (StringUtil.isEmpty(result)) {
              myProcess.evalString(classReference, new StringEvaluateCallback() {
                @Override
                public void evaluated(@NotNull final String result) {
                  smartStepIntoMethod(methodVariant, result);
                }

                @Override
                public void errorOccurred() {
                  errorInSmartStepInto();
                }
              });
            }
            else {
              smartStepIntoMethod(methodVariant, result);
            }
          }

          @Override
          public void errorOccurred() {
            errorInSmartStepInto();
          }
        });
      }
      else {
        // A literal class reference, possibly null, is passed on unchanged.
        smartStepIntoMethod(methodVariant, classReference);
      }
    }
    else if (variant instanceof PhpFunctionSmartStepIntoVariant) {
      final String functionName = ((PhpFunctionSmartStepIntoVariant)variant).getFunctionName();
      if (isVariable(functionName)) {
        // The whole variant name is evaluated here, not only the function name, to learn what the
        // callable variable holds.
        myProcess.evalString(variant.getVariantName(), new StringEvaluateCallback() {
          @Override
          public void evaluated(@NotNull final String result) {
            if (StringUtil.equals(result, PhpSmartStepIntoCaller.ARRAY)) {
              evaluateArrayValue(variant.getVariantName());
            }
            else {
              // A "Class::method" or "obj->method" string, e.g. "Foo::bar", splits into ["Foo",
              // "bar"] and is stepped as method bar of class Foo; any other value is used as a
              // plain function name.
              final List<String> methodName = splitFunctionName(result);
              if (methodName.size() == 2) {
                evalClassNames(variant, List.of(methodName.get(1)), methodName.get(0));
              }
              else {
                myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, result);
              }
            }
          }

          // Evaluates element 0 with get_class, falling back to its raw value when that is empty,
          // then reads element 1 as the method name.
          private void evaluateArrayValue(@NotNull final String array) {
            final String expression = "get_class(" + array + "[0])";
            myProcess.evalString(expression, new StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull final String result) {
                if (StringUtil.isEmpty(result)) {
                  myProcess.evalString(array + "[0]", new StringEvaluateCallback() {
                    @Override
                    public void evaluated(@NotNull final String result) {
                      evaluateMethodName(array, result);
                    }

                    @Override
                    public void errorOccurred() {
                      errorInSmartStepInto();
                    }
                  });
                }
                else {
                  evaluateMethodName(array, result);
                }
              }

              @Override
              public void errorOccurred() {
                errorInSmartStepInto();
              }
            });
          }

          private void evaluateMethodName(@NotNull final String array, @NotNull final String classReference) {
            myProcess.evalString(array + "[1]", new StringEvaluateCallback() {
              @Override
              public void evaluated(@NotNull final String result) {
                evalClassNames(variant, List.of(result), classReference);
              }

              @Override
              public void errorOccurred() {
                errorInSmartStepInto();
              }
            });
          }

          @Override
          public void errorOccurred() {
            errorInSmartStepInto();
          }
        });
      }
      else {
        // A literal function name needs no evaluation and is stepped into at once with no class
        // set.
        myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, variant.getVariantName());
      }
    }
  }

  /**
   * Tries "::" first and falls back to "->" only when that gives fewer than two parts, e.g.
   * "a->run" becomes ["a", "run"].
   */
  @NotNull
  private static List<String> splitFunctionName(@NotNull String name) {
    List<String> split = StringUtil.split(name, "::");
    if (split.size() <= 1) {
      split = StringUtil.split(name, "->");
    }
    return split;
  }

  /**
   * Resolves a variable method name such as "$m" to its value before the chain and class lookup;
   * clazz may be null when no class is known.
   */
  private void smartStepIntoMethod(@NotNull final PhpMethodSmartStepIntoVariant variant, @Nullable final String clazz) {
    final List<String> stackTrace = variant.getStackTrace();
    final String functionName = variant.getFunctionName();
    if (isVariable(functionName)) {
      myProcess.evalString(functionName, new StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull final String result) {
          evalStackTrace(stackTrace, variant, clazz, result);
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else {
      evalStackTrace(stackTrace, variant, clazz, functionName);
    }
  }

  private void evalStackTrace(@Nullable final List<String> stackTrace,
                              @NotNull final PhpMethodSmartStepIntoVariant variant,
                              @Nullable final String clazz,
                              @NotNull final String functionName) {
    // With no chain, the method name alone forms the name list; otherwise the resolved name is
    // stored on the variant because the recursive walk appends it from getFunctionName at the end.
    if (stackTrace == null || stackTrace.isEmpty()) {
      evalClassNames(variant, List.of(functionName), clazz);
    }
    else {
      variant.setFunctionName(functionName);
      evalStackTrace(variant, clazz, stackTrace, 0);
    }
  }

  /**
   * Walks the chain one index at a time and mutates the list in place, so it must be non-empty and
   * modifiable; e.g. ["$a", "B"] with method "run" and $a evaluating to "X" ends as ["X", "B",
   * "run"].
   */
  private void evalStackTrace(@NotNull final PhpMethodSmartStepIntoVariant variant,
                              @Nullable final String clazz,
                              @NotNull final List<String> stackTrace,
                              final int index) {
    final String classReference = stackTrace.get(index);
    if (isVariable(classReference)) {
      myProcess.evalString(classReference, new StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull final String result) {
          // The element is replaced before moving on, so the final list holds resolved names only.
          stackTrace.set(index, result);
          // The method name is appended only after the last element, keeping it after the whole
          // chain.
          if (index == stackTrace.size() - 1) {
            stackTrace.add(variant.getFunctionName());
            evalClassNames(variant, stackTrace, clazz);
          }
          else {
            evalStackTrace(variant, clazz, stackTrace, index + 1);
          }
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else {
      if (index == stackTrace.size() - 1) {
        stackTrace.add(variant.getFunctionName());
        evalClassNames(variant, stackTrace, clazz);
      }
      else {
        evalStackTrace(variant, clazz, stackTrace, index + 1);
      }
    }
  }

  /**
   * When PhpLangUtil reports clazz as a special name, the real class comes from get_class($this);
   * an empty clazz or empty result steps with a null class set.
   */
  private void evalClassNames(@NotNull final PhpSmartStepIntoVariant variant,
                              @NotNull final List<String> stackTrace,
                              @Nullable final String clazz) {
    if (PhpLangUtil.isClassNameSpecial(clazz)) {
      myProcess.evalString("get_class($this)", new StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull final String result) {
          if (StringUtil.isNotEmpty(result)) {
            // For "parent" the set starts empty, so the current class itself is left out and only
            // its ancestors are collected; otherwise the current class is included.
            if ("parent".equalsIgnoreCase(clazz)) {
              evalClassNames(variant, stackTrace, new HashSet(), result);
            }
            else {
              final Set<String> classes = new HashSet<String>();
              classes.add(StringUtil.toLowerCase(result));
              evalClassNames(variant, stackTrace, classes, result);
            }
          }
          else {
            myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtilRt.toStringArray(stackTrace));
          }
        }

        @Override
        public void errorOccurred() {
          errorInSmartStepInto();
        }
      });
    }
    else {
      if (StringUtil.isNotEmpty(clazz)) {
        final Set<String> classes = new HashSet<String>();
        classes.add(StringUtil.toLowerCase(clazz));
        evalClassNames(variant, stackTrace, classes, clazz);
      }
      else {
        myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), null, ArrayUtilRt.toStringArray(stackTrace));
      }
    }
  }

  // Walks up the parent classes of clazz, collecting their lower-cased names before stepping.
  private void evalClassNames(@NotNull final PhpSmartStepIntoVariant variant,
                              @NotNull final List<String> stackTrace,
                              @NotNull final Set<String> classes,
                              @NotNull final String clazz) {
    final String expression = "get_parent_class('" + clazz + "')";
    myProcess.evalString(expression, new StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull final String result) {
        // Recursion continues while get_parent_class returns a non-empty name not yet in the set;
        // e.g. for C extending B extending A, starting from C, the set grows to {c, b, a} before
        // the step starts.
        if (StringUtil.isNotEmpty(result) && !classes.contains(result)) {
          classes.add(StringUtil.toLowerCase(result));
          evalClassNames(variant, stackTrace, classes, result);
        }
        else {
          // The collected class names go to the debug process along with the name list.
          myProcess.startSmartStepInto(variant.getLineStart(), variant.getLineEnd(), classes, ArrayUtilRt.toStringArray(stackTrace));
        }
      }

      @Override
      public void errorOccurred() {
        errorInSmartStepInto();
      }
    });
  }

  /**
   * Shared failure handler for every evaluation in the chains above.
   */
  private void errorInSmartStepInto() {
    PhpDebugUtil.getNotificationGroup()
      .createNotification(PhpBundle.message("debug.process.smart.step.into.function.evaluation.error"), MessageType.ERROR)
      .notify(myProject);

    // Falls back to an ordinary step into so the step command still advances execution after a
    // failed evaluation.
    myProcess.getSession().stepInto();
  }
}
