/*
 * Builds the ItemPresentation values that lists and views show for PHP elements, each made from a
 * text, a location line and the element's icon at flag 0. Classes, functions and constants take
 * their namespace as location, methods and fields their class's FQN, variables and other named
 * elements their file name, and files and directories a project-relative path. Function and method
 * texts come from formatFunction, which joins one presentation per parameter. Fields, constants
 * and parameters share the ": type" and " = default" helpers.
 */
package com.jetbrains.php;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.ui.IconManager;
import com.intellij.ui.PlatformIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * How PHP elements are shown in lists and views: "name(params)" for functions, the class or
 * namespace as location, the file path relative to the project.
 */
public final class PhpPresentationUtil {
  private PhpPresentationUtil() {
  }

  public static @NotNull ItemPresentation getPresentation(@NotNull PhpNamedElement element) {
    PsiFile file = element.getContainingFile();
    // A null containing file gives a null location rather than a failure.
    return new PresentationData(element.getName(), file == null ? null : file.getName(), element.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getClassPresentation(@NotNull PhpClass phpClass) {
    return new PresentationData(phpClass.getName(), namespaceLocation(phpClass), phpClass.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getFunctionPresentation(@NotNull Function function) {
    return new PresentationData(formatFunction(function), namespaceLocation(function), function.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getMethodPresentation(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    // A method without a containing class still gets its text and icon, only the location is left
    // out.
    return new PresentationData(formatFunction(method), containingClass == null ? null : containingClass.getFQN(), method.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getFieldPresentation(@NotNull Field field) {
    PhpClass containingClass = field.getContainingClass();
    // Constants are shown bare, other fields with the "$" that PHP source puts before them: a
    // field x reads "$x" and a constant X reads "X", then ": type" follows when a type is known.
    StringBuilder text = new StringBuilder(field.isConstant() ? field.getName() : "$" + field.getName());
    formatType(text, field);
    return new PresentationData(text.toString(), containingClass == null ? null : containingClass.getFQN(), field.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getConstantPresentation(@NotNull Constant constant) {
    StringBuilder text = new StringBuilder(constant.getName());
    // A constant whose value presentation is "1" reads "NAME = 1", and one with no value shows
    // only its name.
    appendDefaultValue(text, constant.getValuePresentation());
    return new PresentationData(text.toString(), namespaceLocation(constant), constant.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getVarPresentation(@NotNull PhpNamedElement variable) {
    PsiFile file = variable.getContainingFile();
    // Variables are named without the "$" in the PSI, so it is added here to match the source.
    return new PresentationData("$" + variable.getName(), file == null ? null : file.getName(), variable.getIcon(0), null);
  }

  public static @NotNull PresentationData getNamespacePresentation(@NotNull PhpNamespace namespace) {
    return new PresentationData(PhpLangUtil.toPresentableFQN(namespace.getFQN()), null, namespace.getIcon(0), null);
  }

  public static @NotNull PresentationData getFilePresentation(@NotNull PhpFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    // A file without a virtual file gets no location line at all.
    String location = virtualFile == null ? null : getPresentablePathForFile(virtualFile, file.getProject());
    return new PresentationData(file.getName(), location, file.getIcon(0), null);
  }

  public static @NotNull ItemPresentation getDirectoryPresentation(@NotNull PsiDirectory directory) {
    VirtualFile virtualFile = directory.getVirtualFile();
    String location = virtualFile == null ? null : getPresentablePathForFile(virtualFile, directory.getProject());
    return new PresentationData(directory.getName(), location, directory.getIcon(0), null);
  }

  private static @Nullable String namespaceLocation(@NotNull PhpNamedElement element) {
    String namespace = element.getNamespaceName();
    // Returning null keeps the location line empty for elements in the global namespace, instead
    // of showing an empty or root name.
    return namespace.isEmpty() || PhpLangUtil.isGlobalNamespaceFQN(namespace) ? null : PhpLangUtil.toPresentableFQN(namespace);
  }

  /** The path of the file from the project's folder, or its full path when it is outside. */
  public static @NotNull String getPresentablePathForFile(@NotNull VirtualFile file, @NotNull Project project) {
    String base = project.getBasePath();
    String path = file.getPath();
    // Adding "/" before the prefix check keeps a sibling folder from being cut: with base
    // "/p/app", the path "/p/app2/x.php" stays whole, while "/p/app/src/A.php" becomes
    // "src/A.php", the +1 skipping the slash. A path equal to the base itself also stays full.
    if (base != null && path.startsWith(base + "/")) return path.substring(base.length() + 1);
    return path;
  }

  /** "name(type $a, $b = 1)". */
  public static @NotNull String formatFunction(@NotNull Function function) {
    StringBuilder builder = new StringBuilder(function.getName()).append('(');
    formatParameters(builder, function.getParameters());
    return builder.append(')').toString();
  }

  public static @NotNull StringBuilder formatParameters(@NotNull StringBuilder builder, Parameter @NotNull [] parameters) {
    for (int i = 0; i < parameters.length; i++) {
      // The separator goes before every parameter but the first, so two parameters read "$a, $b"
      // with no trailing comma.
      if (i > 0) builder.append(", ");
      builder.append(getParameterPresentation(parameters[i], getParameterTypesStrings(parameters[i])));
    }
    return builder;
  }

  public static @NotNull String getParameterPresentation(@NotNull Parameter parameter, @NotNull List<String> types) {
    StringBuilder builder = new StringBuilder();
    // The parts follow PHP's order: types joined by "|", then "&" for by-reference, then "..." for
    // variadic, then the name and any default. For example, types [int, null] on a variadic xs
    // give "int|null ...$xs".
    if (!types.isEmpty()) builder.append(String.join("|", types)).append(' ');
    if (parameter.isPassByRef()) builder.append('&');
    if (parameter.isVariadic()) builder.append("...");
    builder.append('$').append(parameter.getName());
    appendDefaultValue(builder, parameter.getDefaultValuePresentation());
    return builder.toString();
  }

  /** The declared types of a parameter as written ("int", "Foo", "?string" gives "string" and "null"). */
  public static @NotNull List<String> getParameterTypesStrings(@NotNull Parameter parameter) {
    List<String> result = new ArrayList<>();
    for (String type : parameter.getDeclaredType().getTypes()) {
      // Primitive types keep their plain name, while class types are cut to their short name so
      // that lists stay narrow.
      result.add(PhpType.isPrimitiveType(type) ? PhpLangUtil.toName(type) : PhpLangUtil.toShortName(type));
    }
    return result;
  }

  public static void appendDefaultValue(@NotNull StringBuilder builder, @Nullable String defaultValue) {
    // Both null and empty defaults are skipped, so a parameter with no default never ends in " =
    // ".
    if (defaultValue != null && !defaultValue.isEmpty()) builder.append(" = ").append(defaultValue);
  }

  /** The marker of a member's visibility, shown beside its kind icon. */
  public static @NotNull Icon getAccessIcon(@NotNull PhpModifier.Access access) {
    // As a switch expression over the enum, this must cover every Access constant, so a new
    // constant fails to compile until it gets a branch here.
    PlatformIcons icon = switch (access) {
      case PRIVATE -> PlatformIcons.Private;
      case PROTECTED -> PlatformIcons.Protected;
      case PUBLIC -> PlatformIcons.Public;
    };
    return IconManager.getInstance().getPlatformIcon(icon);
  }

  /** Appends ": type" when the element has a type. */
  public static void formatType(@NotNull StringBuilder builder, @NotNull PhpTypedElement element) {
    String type = element.getType().toString();
    // An empty string from the type's toString means no type is known, and nothing is appended.
    if (!type.isEmpty()) builder.append(": ").append(type);
  }
}
