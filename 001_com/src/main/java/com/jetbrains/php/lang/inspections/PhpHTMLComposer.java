/*
 * Renders PHP inspection reference entities (classes, traits, fields, methods, functions,
 * closures, constants, files) as HTML fragments for exported inspection results, appending into a
 * StringBuilder the caller supplies. It plugs into the generic HTML composer as an extension for
 * the PHP language, identified by COMPOSER. List sections and element references are delegated to
 * the wrapped HTMLComposerImpl. appendShortName picks a label for each entity kind through a
 * PhpRefVisitor. appendReferencePresentation builds a header, a link and a parameter list from
 * appendReferenceHeader, appendReferenceLink and appendFunctionParameters. The wrapped composer is
 * the only state held.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.analysis.AnalysisBundle;
import com.intellij.codeInspection.HTMLComposer;
import com.intellij.codeInspection.ex.HTMLComposerImpl;
import com.intellij.codeInspection.lang.HTMLComposerExtension;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefFile;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.xml.util.XmlStringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHTMLComposer implements HTMLComposerExtension<PhpHTMLComposer> {
  /**
   * Identifier of this extension, handed out unchanged by getID.
   */
  public static final @NotNull Key<PhpHTMLComposer> COMPOSER = Key.create("PhpHTMLComposer");

  /**
   * Supplies list markup and element references; each list section below calls startList, then
   * appendListItem per entry, then doneList, in that order.
   */
  private final @NotNull HTMLComposerImpl myComposer;

  public PhpHTMLComposer(@NotNull HTMLComposerImpl composer) {
    myComposer = composer;
  }

  /**
   * Check order matters. An interface that is also abstract gets the interface label. An anonymous
   * class is tested only after abstract, so an abstract anonymous class is labelled abstract. The
   * anonymous label comes from PhpBundle and ignores capitalizeFirstLetter.
   */
  public void appendClassOrInterface(final @NotNull StringBuilder buf, final PhpRefClass refClass, boolean capitalizeFirstLetter) {

    if (refClass.isInterface()) {
      buf.append(capitalizeFirstLetter
                 ? AnalysisBundle.message("inspection.export.results.capitalized.interface")
                 : AnalysisBundle.message("inspection.export.results.interface"));
    }
    else if (refClass.isAbstract()) {
      buf.append(capitalizeFirstLetter
                 ? AnalysisBundle.message("inspection.export.results.capitalized.abstract.class")
                 : AnalysisBundle.message("inspection.export.results.abstract.class"));
    }
    else if (refClass.isAnonymous()) {
      buf.append(PhpBundle.message("inspection.unused.symbol.check.anonymous_classes"));
    }
    else {
      buf.append(capitalizeFirstLetter ? AnalysisBundle.message("inspection.export.results.capitalized.class")
                                       : AnalysisBundle.message("inspection.export.results.class"));
    }
  }

  public void appendClassExtendsImplements(final @NotNull StringBuilder buf, final PhpRefClassImpl refClass) {
    // With no super classes nothing is written, not even the heading.
    if (!refClass.getSuperClasses().isEmpty()) {
      HTMLComposer.appendHeading(buf, AnalysisBundle.message("inspection.export.results.extends.implements"));
      myComposer.startList(buf);
      for (PhpRefClass refBase : refClass.getSuperClasses()) {
        myComposer.appendListItem(buf, refBase);
      }
      myComposer.doneList(buf);
    }
  }

  public void appendDerivedClasses(final @NotNull StringBuilder buf, final PhpRefClassImpl refClass) {
    if (!refClass.getSubClasses().isEmpty()) {
      // Concrete classes get the "extended" heading; interfaces and abstract classes get the
      // "extended/implemented" heading.
      if (!refClass.isInterface() && !refClass.isAbstract()) {
        HTMLComposer.appendHeading(buf, AnalysisBundle.message("inspection.export.results.extended"));
      }
      else {
        HTMLComposer.appendHeading(buf, AnalysisBundle.message("inspection.export.results.extended.implemented"));
      }
      myComposer.startList(buf);
      for (PhpRefClass refDerived : refClass.getSubClasses()) {
        myComposer.appendListItem(buf, refDerived);
      }
      myComposer.doneList(buf);
    }
  }

  public void appendSuperMethods(final @NotNull StringBuilder buf, final PhpRefMethod refMethod) {
    // Same shape as the class sections: skipped entirely when the collection is empty.
    if (!refMethod.getSuperMethods().isEmpty()) {

      HTMLComposer.appendHeading(buf, AnalysisBundle.message("inspection.export.results.overrides.implements"));
      myComposer.startList(buf);
      for (PhpRefMethod refSuper : refMethod.getSuperMethods()) {
        myComposer.appendListItem(buf, refSuper);
      }
      myComposer.doneList(buf);
    }
  }

  public void appendDerivedMethods(final @NotNull StringBuilder buf, final PhpRefMethod refMethod) {
    // Skipped when no derived methods exist, so no empty heading appears.
    if (!refMethod.getDerivedMethods().isEmpty()) {

      HTMLComposer.appendHeading(buf, AnalysisBundle.message("inspection.export.results.derived.methods"));
      myComposer.startList(buf);
      for (PhpRefMethod refDerived : refMethod.getDerivedMethods()) {
        myComposer.appendListItem(buf, refDerived);
      }
      myComposer.doneList(buf);
    }
  }

  public void appendShortName(final RefEntity refElement, final @NotNull StringBuilder buf) {

    // Class members get their access modifier first. For example, a public static method renders
    // as modifier, static label, method label, then the bold name and parameters, with a
    // non-breaking space between the labels.
    if (refElement instanceof PhpRefClassMember) {
      final String modifier = ((PhpRefClassMember)refElement).getAccessModifierString();
      buf.append(modifier);
      buf.append("&nbsp;");
    }

    refElement.accept(new PhpRefVisitor() {
      @Override
      public void visitRefClass(final PhpRefClass refClass) {
        // Traits get a trait label in front of the label that appendClassOrInterface chooses.
        if (refClass.isTrait()) {
          buf.append(PhpBundle.message("php.trait"));
          buf.append("&nbsp;");
        }

        appendClassOrInterface(buf, refClass, false);
        buf.append("&nbsp;")
           .append("<b>")
           .append("<code>");

        buf.append(refClass.getName());
        buf.append("</code>")
           .append("</b>");
      }

      @Override
      public void visitRefField(final PhpRefField refField) {
        final Field psiField = refField.getPhpElement();
        // When the field's PSI element is null, only the modifier prefix from above remains in the
        // buffer.
        if (psiField != null) {
          // Static wins over constant, so a field that reports both shows only the static label.
          if (refField.isStatic()) {
            buf.append(AnalysisBundle.message("inspection.export.results.static"));
            buf.append("&nbsp;");
          }
          else if (refField.isConstant()) {
            buf.append(PhpBundle.message("inspection.export.results.const"));
            buf.append("&nbsp;");
          }
          buf.append(AnalysisBundle.message("inspection.export.results.field"))
             .append("&nbsp;");


          // Unlike methods, the field name is preceded by a non-breaking space inside the code
          // tag.
          buf.append("<code>")
             .append("&nbsp;");

          buf.append("<b>");
          buf.append(psiField.getName());
          buf.append("</b>")
             .append("</code>");
        }
      }

      @Override
      public void visitRefMethod(final PhpRefMethod refMethod) {
        final Method method = refMethod.getPhpElement();
        if (method != null) {
          // Static wins over abstract; the constructor/method label follows either way.
          if (method.isStatic()) {
            buf.append(AnalysisBundle.message("inspection.export.results.static"));
            buf.append("&nbsp;");
          }
          else if (method.isAbstract()) {
            buf.append(AnalysisBundle.message("inspection.export.results.abstract"));
            buf.append("&nbsp;");
          }
          buf.append(refMethod.isConstructor() ? AnalysisBundle.message("inspection.export.results.constructor")
                                               : AnalysisBundle.message("inspection.export.results.method"));
          buf.append("&nbsp;")
             .append("<code>");

          buf.append("<b>");
          buf.append(method.getName());
          buf.append("</b>");
          // With names shown, parameters p and q give "( p,  q)": each name gets a leading space,
          // and names are separated by ", ".
          appendFunctionParameters(buf, method, true);
          buf.append("</code>");
        }
      }

      @Override
      public void visitFile(@NotNull final RefFile file) {
        final PsiFile psiFile = file.getPsiElement();
        // The file name is written bold without escaping.
        buf.append("<b>");
        buf.append(psiFile.getName());
        buf.append("</b>");
      }
    });
  }

  public void appendLocation(final RefEntity entity, final @NotNull StringBuilder buf) {
    // Only method, field and class owners add text; any other owner leaves the buffer unchanged.
    final RefEntity owner = entity.getOwner();
    if (owner instanceof PhpRefMethod) {
      buf.append(AnalysisBundle.message("inspection.export.results.method"));
      buf.append("&nbsp;");
      myComposer.appendElementReference(buf, (RefElement)owner);
    }
    else if (owner instanceof PhpRefField) {
      // A field owner means the entity sits in that field's initializer, hence the trailing
      // initializer label.
      buf.append(AnalysisBundle.message("inspection.export.results.field"));
      buf.append("&nbsp;");
      myComposer.appendElementReference(buf, (RefElement)owner);

      buf.append("&nbsp;");
      buf.append(AnalysisBundle.message("inspection.export.results.initializer"));
    }
    else if (owner instanceof PhpRefClass) {
      appendClassOrInterface(buf, (PhpRefClass)owner, false);
      buf.append("&nbsp;");
      myComposer.appendElementReference(buf, (RefElement)owner);
    }
  }

  public @Nullable String getQualifiedName(RefEntity refEntity) {
    // Only methods yield a qualified name here; every other kind returns null.
    if (refEntity instanceof PhpRefMethod) {
      return refEntity.getQualifiedName();
    }
    return null;
  }

  public void appendReferencePresentation(RefEntity refElement, @NotNull StringBuilder buf, boolean isPackageIncluded) {
    // The output shape is <code>header link (params)</code>. Only PhpRefElementImpl entities fill
    // the tag; others leave an empty code pair. Parameters are never named here, so any function
    // shows "()".
    buf.append("<code>");

    if (refElement instanceof PhpRefElementImpl) {
      final PhpPsiElement element = ((PhpRefElement)refElement).getPhpElement();
      appendReferenceHeader(element, buf);
      appendReferenceLink(refElement, buf, isPackageIncluded);

      if (element instanceof Function) appendFunctionParameters(buf, (Function)element, false);
    }
    buf.append("</code>");
    // tryCast gives null for owners that are not RefElements, which suppresses the anonymous-class
    // suffix below.
    RefElement owner = ObjectUtils.tryCast(refElement.getOwner(), RefElement.class);
    // Anonymous classes have no usable name, so their enclosing owner is appended as a reference
    // to locate them.
    if (owner != null && refElement instanceof PhpRefClass && ((PhpRefClass)refElement).isAnonymous()) {
      buf.append(" ");
      buf.append(AnalysisBundle.message("inspection.export.results.anonymous.ref.in.owner"));
      buf.append(" ");
      myComposer.appendElementReference(buf, owner, isPackageIncluded);
    }
  }

  protected void appendReferenceLink(RefEntity refElement, final @NotNull StringBuilder buf, boolean isNamespaceIncluded) {
    buf.append("<a href=\"");
    // The cast requires a RefElementImpl; getURL gives the link target.
    buf.append(((RefElementImpl)refElement).getURL());
    buf.append("\"");
    // The qualifiedname attribute is emitted only when the caller asks for namespaces.
    if (isNamespaceIncluded) {
      buf.append(" qualifiedname=\"");
      buf.append(refElement.getQualifiedName());
      buf.append("\"");
    }
    buf.append(">");
    if (refElement instanceof PhpRefClass && ((PhpRefClass)refElement).isAnonymous()) {
      buf.append(AnalysisBundle.message("inspection.reference.anonymous"));
    }
    else if (refElement instanceof PhpRefFunction) {
      // Closures show their qualified name. Named functions show their short name, and show
      // nothing when the PSI element is null.
      if (((PhpRefFunction)refElement).isClosure()) {
        buf.append(refElement.getQualifiedName());
      }
      else {
        Function function = ((PhpRefFunction)refElement).getPhpElement();
        if (function != null) {
          buf.append(function.getName());
        }
      }
    }
    else {
      buf.append(refElement.getName());
    }
    buf.append("</a>");
  }

  protected void appendReferenceHeader(@Nullable PhpPsiElement element, final @NotNull StringBuilder buf) {
    // For a class itself, getParentOfClass with strict set to false returns the class, so only its
    // namespace is written. Members add the class name and "::", except members of anonymous
    // classes, which get the namespace alone.
    if (element instanceof PhpClass || element instanceof PhpClassMember) {
      final @Nullable PhpClass phpClass = PhpPsiUtil.getParentOfClass(element, false, PhpClass.class);
      if (phpClass != null) {
        buf.append(XmlStringUtil.escapeString(phpClass.getNamespaceName()));
        if (element instanceof PhpClassMember && !phpClass.isAnonymous()) {
          buf.append(XmlStringUtil.escapeString(phpClass.getName()));
          buf.append("::");
        }
      }
    }
    else if (element instanceof Function function) {
      // Named functions outside the global namespace get their escaped namespace and a
      // non-breaking space; global functions get no header.
      if (!function.isClosure()) {
        String namespaceName = function.getNamespaceName();
        if (!PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
          buf.append(XmlStringUtil.escapeString(namespaceName));
          buf.append("&nbsp;");
        }
      }
      else {
        // A closure is located by its nearest enclosing element that is a non-anonymous class or a
        // named function.
        PhpNamedElement namedElement = (PhpNamedElement)PhpPsiUtil.getParentByCondition(element, candidate ->
          (candidate instanceof PhpClass && !((PhpClass)candidate).isAnonymous()) ||
          (candidate instanceof Function && !((Function)candidate).isClosure()));
        // The FQN's "." becomes "::". For example, "\A\B.foo" becomes "\A\B::foo". With no such
        // ancestor, the closure's own namespace is used.
        String closureQualifiedName = namedElement != null ? StringUtil.replace(namedElement.getFQN(), ".", "::")
                                                           : function.getNamespaceName();
        buf.append(XmlStringUtil.escapeString(closureQualifiedName));
        buf.append("&nbsp;");
      }
    }
    else if (element instanceof Constant) {
      // A constant's namespace is appended unescaped, and without a following space.
      String namespaceName = ((Constant)element).getNamespaceName();
      if (!PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
        buf.append(namespaceName);
      }
    }
  }

  /**
   * With showNames false the output is always "()", whatever the number of parameters.
   */
  private static void appendFunctionParameters(final @NotNull StringBuilder buf,
                                               final @NotNull Function function,
                                               boolean showNames) {
    Parameter[] params = function.getParameters();

    buf.append('(');
    if (showNames) {

      for (int i = 0; i < params.length; i++) {
        if (i != 0) {
          buf.append(", ");
        }

        Parameter param = params[i];
        buf.append(' ');
        buf.append(param.getName());
      }
    }
    buf.append(')');
  }

  /**
   * Returns the label instead of appending it. Unlike appendClassOrInterface it has no anonymous
   * branch, so anonymous classes get the plain class label.
   */
  public static @NotNull String getClassOrInterface(final @NotNull PhpRefClass refClass, boolean capitalizeFirstLetter) {
    if (refClass.isInterface()) {
      return capitalizeFirstLetter ?
             AnalysisBundle.message("inspection.export.results.capitalized.interface") :
             AnalysisBundle.message("inspection.export.results.interface");
    }

    if (refClass.isAbstract()) {
      return capitalizeFirstLetter ?
             AnalysisBundle.message("inspection.export.results.capitalized.abstract.class") :
             AnalysisBundle.message("inspection.export.results.abstract.class");
    }
    return capitalizeFirstLetter
           ? AnalysisBundle.message("inspection.export.results.capitalized.class")
           : AnalysisBundle.message("inspection.export.results.class");
  }

  @Override
  public @NotNull Key<PhpHTMLComposer> getID() {
    // Returns the shared key so this extension is identified consistently.
    return COMPOSER;
  }

  @Override
  public @NotNull Language getLanguage() {
    // Binds this composer to the PHP language.
    return PhpLanguage.INSTANCE;
  }

}
