/*
 * Completion code fills these flags in before it filters class names. The static flag is fixed
 * when the context is built, and every other flag starts false and changes only through its
 * setter. isGeneric is true only while no flag at all is set, and isInTypeDeclaration answers for
 * the three type-position flags at once.
 */
package com.jetbrains.php.completion;

/**
 * Where completion offers a class name: after "new", in extends/implements, instanceof, an attribute, a trait use, a
 * parameter/field/return type, or before "::" (static). A place with none of these is generic: any class fits.
 */
public class ClassUsageContext {
  /** A class name before "::". */
  public static final ClassUsageContext STATIC = new ClassUsageContext(true);

  /**
   * Final, so neither the shared STATIC instance nor any other context can change whether it is
   * static.
   */
  private final boolean myStatic;
  /**
   * Starts false, like every flag below, so a context built with false is generic until a setter
   * turns one on.
   */
  private boolean myInNew;
  private boolean myInExtends;
  private boolean myInImplements;
  private boolean myInInstanceof;
  private boolean myInAttribute;
  private boolean myInClassUse;
  private boolean myInParameterType;
  private boolean myInFieldType;
  private boolean myInReturnType;

  public ClassUsageContext(boolean isStatic) {
    myStatic = isStatic;
  }

  public boolean isStatic() {
    return myStatic;
  }

  public boolean isGeneric() {
    // For example, new ClassUsageContext(false) is generic, but it stops being so once
    // setInFieldType(true) is called; STATIC is never generic.
    return !myStatic && !myInNew && !myInExtends && !myInImplements && !myInInstanceof && !myInAttribute && !myInClassUse
           && !isInTypeDeclaration();
  }

  public boolean isInTypeDeclaration() {
    // Any one of the parameter, field or return type flags makes this true, which is how isGeneric
    // covers all three.
    return myInParameterType || myInFieldType || myInReturnType;
  }

  public boolean isInNew() {
    return myInNew;
  }

  public void setInNew(boolean inNew) {
    myInNew = inNew;
  }

  public boolean isInExtends() {
    return myInExtends;
  }

  public void setInExtends(boolean inExtends) {
    myInExtends = inExtends;
  }

  public boolean isInImplements() {
    return myInImplements;
  }

  public void setInImplements(boolean inImplements) {
    myInImplements = inImplements;
  }

  public boolean isInInstanceof() {
    return myInInstanceof;
  }

  public void setInInstanceof(boolean inInstanceof) {
    myInInstanceof = inInstanceof;
  }

  public boolean isInAttribute() {
    return myInAttribute;
  }

  public void setInAttribute(boolean inAttribute) {
    myInAttribute = inAttribute;
  }

  public boolean isInClassUse() {
    return myInClassUse;
  }

  public void setInClassUse(boolean inClassUse) {
    myInClassUse = inClassUse;
  }

  public boolean isInParameterType() {
    return myInParameterType;
  }

  public void setInParameterType(boolean inParameterType) {
    myInParameterType = inParameterType;
  }

  public boolean isInFieldType() {
    return myInFieldType;
  }

  public void setInFieldType(boolean inFieldType) {
    myInFieldType = inFieldType;
  }

  public boolean isInReturnType() {
    return myInReturnType;
  }

  public void setInReturnType(boolean inReturnType) {
    myInReturnType = inReturnType;
  }
}
