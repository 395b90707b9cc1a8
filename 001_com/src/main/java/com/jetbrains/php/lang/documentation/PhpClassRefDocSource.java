/*
 * Documents a class reference by resolving it globally once, when it is constructed, and
 * forwarding every getter to a delegate. A resolved class is given class documentation and a
 * resolved method is given function documentation. Anything else falls back to default
 * documentation of the reference itself.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassRefDocSource extends PhpDefaultDocSource {

  private final ClassReference myClassRef;
  private PhpDocSource myDelegate;

  public PhpClassRefDocSource(ClassReference classRef, boolean isGenerationForRenderedDoc) {
    super(classRef, isGenerationForRenderedDoc);
    myClassRef = classRef;
    // The delegate must exist before any getter runs; it is fixed here and never resolved again.
    resolveDelegate();
  }

  private void resolveDelegate() {
    // The argument false is passed straight to resolveGlobal; only the returned candidates matter
    // here.
    Collection<? extends PhpNamedElement> classes = myClassRef.resolveGlobal(false);
    if (!classes.isEmpty()) {
      // Only the first resolved candidate is used and any others are ignored; toArray gives
      // indexed access to the unordered Collection.
      Object elementFromIndex = classes.toArray()[0];
      if (elementFromIndex instanceof PhpClass) {
        myDelegate = new PhpClassDocSource((PhpClass)elementFromIndex, myIsGenerationForRenderedDoc);

        return;
      }
      else if (elementFromIndex instanceof Method) {
        myDelegate = new PhpFunctionDocSource((Method)elementFromIndex, myIsGenerationForRenderedDoc);
        return;
      }
    }
    // This is reached when nothing resolves or when the first candidate is neither a class nor a
    // method.
    myDelegate = new PhpDefaultDocSource(myClassRef, myIsGenerationForRenderedDoc);
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    return myDelegate.getTitle();
  }

  @Override
  public @NotNull String getDescription() {
    return myDelegate.getDescription();
  }

  @Override
  public String getParameters() {
    return myDelegate.getParameters();
  }

  @Override
  public @Nullable String getVar() {
    return myDelegate.getVar();
  }

  @Override
  public String getReturnType() {
    return myDelegate.getReturnType();
  }

  @Override
  public String getReturn() {
    return myDelegate.getReturn();
  }

  @Override
  public boolean isDeprecated() {
    // Deprecation also follows the resolved element rather than the reference.
    return myDelegate.isDeprecated();
  }

  @Override
  public String getSince() {
    return myDelegate.getSince();
  }

  @Override
  public String getUses() {
    return myDelegate.getUses();
  }

  @Override
  public String getLinks() {
    return myDelegate.getLinks();
  }

  @Override
  public String getSeeItems() {
    return myDelegate.getSeeItems();
  }

  @Override
  public String getVersion() {
    return myDelegate.getVersion();
  }

  @Override
  public String getPackage() {
    return myDelegate.getPackage();
  }

  @Override
  public String getSubpackage() {
    return myDelegate.getSubpackage();
  }
}
