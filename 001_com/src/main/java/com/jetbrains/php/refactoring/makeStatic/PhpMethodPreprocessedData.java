package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a method's body needs from its instance, found before making it static: the fields it reads, the instance
 * calls it makes, the bare uses of $this, and whether it needs the object at all.
 */
public class PhpMethodPreprocessedData {
  /**
   * An empty array rather than null, so callers can iterate before setParameterInfo is called.
   */
  private PhpMakeStaticParameterInfo[] myParameterInfo = new PhpMakeStaticParameterInfo[0];
  /**
   * The getters return these lists themselves, so later add calls show in a list already handed
   * out.
   */
  private final List<MemberReference> myMemberReferences = new ArrayList<>();
  private final List<Variable> myVariables = new ArrayList<>();
  /**
   * False until setObjectIsNeeded says otherwise.
   */
  private boolean myObjectIsNeeded;

  public PhpMakeStaticParameterInfo[] getParameterInfo() {
    return myParameterInfo;
  }

  public void setParameterInfo(PhpMakeStaticParameterInfo[] parameterInfo) {
    myParameterInfo = parameterInfo;
  }

  public boolean isObjectIsNeeded() {
    return myObjectIsNeeded;
  }

  public void setObjectIsNeeded(boolean objectIsNeeded) {
    myObjectIsNeeded = objectIsNeeded;
  }

  /** The calls of instance methods of the class. */
  public List<MemberReference> getMemberReferences() {
    return myMemberReferences;
  }

  public void addMemberReference(MemberReference reference) {
    myMemberReferences.add(reference);
  }

  /** The uses of $this that are not a member access. */
  public List<Variable> getVariables() {
    return myVariables;
  }

  public void addVariable(Variable variable) {
    myVariables.add(variable);
  }
}
