/*
 * Models one PHP function or method parameter in the inspection reference graph, holding its
 * position in the parameter list and adding itself to the owning function's entity when created.
 * Read and write usage are kept as two bits in the inherited flag word, and per-declaration
 * metadata is merged into a map stored as user data. Building references links the owning function
 * to a constant used as a default value. A static lookup rebuilds a parameter from an external
 * name made of the function part, a space and the parameter name.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefEntityImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.codeInspection.reference.WritableRefEntity;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.PhpRefMetaData;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefParameterImpl extends PhpRefElementImpl implements PhpRefParameter {
  /**
   * The two masks are distinct bits, so read usage and write usage are recorded and cleared
   * independently of each other.
   */
  private static final int USED_FOR_READING_MASK = 0x10000;
  private static final int USED_FOR_WRITING_MASK = 0x20000;

  /**
   * Zero-based position in the declaring function's parameter list, matching the order counted by
   * the external-name lookup below.
   */
  private final int myIndex;

  public PhpRefParameterImpl(@NotNull Parameter parameter, @NotNull RefManager manager, int index, @NotNull PhpRefFunction refFunction) {
    super(parameter.getName(), parameter, manager);
    myIndex = index;
    ((RefEntityImpl)refFunction).add(this);
  }

  @Override
  public @NotNull String getQualifiedName() {
    var parameter = getPhpElement();
    var parameterFqn = parameter != null ? parameter.getFQN() : null;

    // Falls back to an empty string when the PSI element is gone or has no FQN, so the not-null
    // contract still holds.
    return ObjectUtils.notNull(parameterFqn, "");
  }

  @Override
  public void paramReferenced(boolean forWriting) {
    // Only ever sets a bit, so once a parameter is seen as read or written it stays marked until
    // setForReading or setForWriting clears it.
    if (forWriting) {
      setUsedForWriting();
    }
    else {
      setUsedForReading();
    }
  }

  @Override
  public boolean isPromotedField() {
    return false;
  }

  @Override
  public @Nullable PhpNamedElement getPhpElement() {
    return super.getPhpElement(Parameter.class);
  }

  public PhpRefFunction getRefScopeHolder() {
    return ObjectUtils.tryCast(getOwner(), PhpRefFunction.class);
  }

  public boolean isUsedForReading() {
    return false;
  }

  public boolean isUsedForWriting() {
    return false;
  }

  public int getIndex() {
    return myIndex;
  }

  /**
   * Merges data into the entry for declaration. The first call for a declaration starts from
   * data's default meta, and later calls apply data to the stored value. The map is stored back
   * under key each time, so a newly created map is kept and different keys hold separate maps.
   */
  public void attachMetaData(@NotNull RefElement declaration, @NotNull PhpRefMetaData data, @NotNull Key<Map<RefElement, PhpRefMetaData>> key) {
    Map<RefElement, PhpRefMetaData> metaMap = getUserData(key);

    if (metaMap == null) {
      metaMap = new HashMap<>();
    }

    PhpRefMetaData previousData = metaMap.getOrDefault(declaration, data.getDefaultMeta());
    PhpRefMetaData currentData = previousData.apply(data);

    metaMap.put(declaration, currentData);
    putUserData(key, metaMap);
  }


  private void setUsedForWriting() {
    setFlag(true, USED_FOR_WRITING_MASK);
  }

  private void setUsedForReading() {
    setFlag(true, USED_FOR_READING_MASK);
  }

  public boolean isForReading() {
    return checkFlag(USED_FOR_READING_MASK);
  }

  public void setForReading(boolean forReading) {
    setFlag(forReading, USED_FOR_READING_MASK);
  }

  public boolean isForWriting() {
    return checkFlag(USED_FOR_WRITING_MASK);
  }

  public void setForWriting(boolean forWriting) {
    setFlag(forWriting, USED_FOR_WRITING_MASK);
  }

  @Override
  public void buildReferences() {
    PhpNamedElement parameter = getPhpElement();
    WritableRefEntity refFunction = getOwner();
    // Does nothing unless the element is still a Parameter owned by a function entity; only a
    // default value that is a constant or class-constant reference produces a reference from that
    // function.
    if (parameter instanceof Parameter && refFunction instanceof PhpRefFunction) {
      PsiElement defaultValue = ((Parameter)parameter).getDefaultValue();
      if (defaultValue instanceof ClassConstantReference || defaultValue instanceof ConstantReference) {
        PhpRefUtil.addReferencesTo(parameter, (RefElement)refFunction, defaultValue);
      }
    }
  }

  @Override
  public void accept(@NotNull RefVisitor visitor) {
    if (visitor instanceof PhpRefVisitor) {
      ReadAction.run(() -> ((PhpRefVisitor)visitor).visitRefParameter(this));
    } else {
      super.accept(visitor);
    }
  }

  public static @Nullable RefEntity parameterFromExternalName(@NotNull RefManagerImpl manager, @NotNull String fqName) {
    // Splits at the last space; for example, "A b" gives the function part "A" and the parameter
    // name "b".
    String method = StringUtil.substringBeforeLast(fqName, " ");

    // A method match is preferred, and the function lookup result is used only when no method is
    // found.
    @Nullable("refFunction may be null if function or method is not found")
    RefEntity refFunctor = ObjectUtils.chooseNotNull(PhpRefMethodImpl.methodFromExternalName(manager, method),
                                                                  PhpRefFunctionImpl.functionFromExternalName(manager, method));
    if (refFunctor instanceof PhpRefFunction) {
      String paramName = StringUtil.substringAfterLast(fqName, " ");
      Function function = ((PhpRefFunction)refFunctor).getPhpElement();

      if (function != null && !StringUtil.isEmpty(paramName)) {
        // Counts parameters in declaration order, so the created entity gets the index of the
        // first parameter with a matching name; a name not in the list yields null.
        int order = 0;

        for (Parameter parameter : function.getParameters()) {
          if (parameter.getName().equals(paramName)) {
            return PhpRefManager.getInstance(manager).createRefParameter(parameter, order, (PhpRefFunction)refFunctor);
          }

          order++;
        }
      }
    }

    return null;
  }
}
