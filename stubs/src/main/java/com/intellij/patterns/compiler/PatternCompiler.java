// Stand-in for the platform's pattern compiler: makes the element pattern an injection place is written as (e.g.
// phpLiteralExpression("SQL").withParent(...)). The first call is a static method of the given pattern classes or of
// the platform's pattern classes, each further call a method of the pattern before it; arguments are strings, numbers,
// true, false, null or patterns in turn.
package com.intellij.patterns.compiler;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class PatternCompiler {
  private final List<Class<?>> myClasses = new ArrayList<>(List.of(PlatformPatterns.class, StandardPatterns.class));
  private final String myText;
  private int myPos;

  private PatternCompiler(Class<?>[] classes, String text) {
    myClasses.addAll(0, List.of(classes));
    myText = text;
  }

  /** The pattern the text is written as, or null when the text is no pattern made of these classes' methods. */
  public static ElementPattern<?> compile(Class<?>[] patternClasses, String text) {
    PatternCompiler compiler = new PatternCompiler(patternClasses, text);
    try {
      Object pattern = compiler.value();
      compiler.skipBlanks();
      return compiler.myPos == text.length() && pattern instanceof ElementPattern<?> result ? result : null;
    }
    catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  private Object value() throws ReflectiveOperationException {
    skipBlanks();
    char c = myText.charAt(myPos);
    if (c == '"') return string();
    if (c == '-' || Character.isDigit(c)) return number();
    String name = identifier();
    if (!take('(')) {
      if (name.equals("true") || name.equals("false")) return Boolean.valueOf(name);
      if (name.equals("null")) return null;
      throw new IllegalArgumentException("no call of " + name);
    }
    Object value = call(null, name, arguments());
    while (take('.')) {
      name = identifier();
      if (!take('(')) throw new IllegalArgumentException("no call of " + name);
      value = call(value, name, arguments());
    }
    return value;
  }

  private String identifier() {
    skipBlanks();
    int start = myPos;
    while (myPos < myText.length() && Character.isJavaIdentifierPart(myText.charAt(myPos))) myPos++;
    return myText.substring(start, myPos);
  }

  private List<Object> arguments() throws ReflectiveOperationException {
    List<Object> arguments = new ArrayList<>();
    if (take(')')) return arguments;
    do arguments.add(value()); while (take(','));
    if (!take(')')) throw new IllegalArgumentException("no ) at " + myPos);
    return arguments;
  }

  private String string() {
    StringBuilder result = new StringBuilder();
    for (myPos++; myText.charAt(myPos) != '"'; myPos++) {
      if (myText.charAt(myPos) == '\\') myPos++;
      result.append(myText.charAt(myPos));
    }
    myPos++;
    return result.toString();
  }

  private Object number() {
    int start = myPos++;
    while (myPos < myText.length() && (Character.isDigit(myText.charAt(myPos)) || myText.charAt(myPos) == '.')) myPos++;
    String number = myText.substring(start, myPos);
    return number.contains(".") ? (Object)Double.valueOf(number) : Integer.valueOf(number);
  }

  /** Calls the method of the name that takes the arguments: a static one of the pattern classes when there is no target. */
  private Object call(Object target, String name, List<Object> arguments) throws ReflectiveOperationException {
    List<Method> methods = new ArrayList<>();
    if (target == null) {
      for (Class<?> aClass : myClasses) methods.addAll(List.of(aClass.getMethods()));
    }
    else {
      methods.addAll(List.of(target.getClass().getMethods()));
    }
    for (Method method : methods) {
      if (!method.getName().equals(name) || (target == null) != Modifier.isStatic(method.getModifiers())) continue;
      Object[] values = fit(method, arguments);
      if (values != null) {
        method.setAccessible(true);
        return method.invoke(target, values);
      }
    }
    throw new NoSuchMethodException(name + arguments);
  }

  /** The arguments as the method takes them (varargs gathered into their array), or null when it does not take them. */
  private static Object[] fit(Method method, List<Object> arguments) {
    Class<?>[] types = method.getParameterTypes();
    int fixed = method.isVarArgs() ? types.length - 1 : types.length;
    if (method.isVarArgs() ? arguments.size() < fixed : arguments.size() != fixed) return null;
    Object[] values = new Object[types.length];
    for (int i = 0; i < fixed; i++) {
      if (!fits(types[i], arguments.get(i))) return null;
      values[i] = arguments.get(i);
    }
    if (method.isVarArgs()) {
      Class<?> component = types[fixed].getComponentType();
      Object rest = Array.newInstance(component, arguments.size() - fixed);
      for (int i = fixed; i < arguments.size(); i++) {
        if (!fits(component, arguments.get(i))) return null;
        Array.set(rest, i - fixed, arguments.get(i));
      }
      values[fixed] = rest;
    }
    return values;
  }

  private static boolean fits(Class<?> type, Object value) {
    if (value == null) return !type.isPrimitive();
    if (type == int.class) return value instanceof Integer;
    if (type == double.class) return value instanceof Number;
    if (type == boolean.class) return value instanceof Boolean;
    return type.isInstance(value);
  }

  private boolean take(char c) {
    skipBlanks();
    if (myPos < myText.length() && myText.charAt(myPos) == c) {
      myPos++;
      return true;
    }
    return false;
  }

  private void skipBlanks() {
    while (myPos < myText.length() && Character.isWhitespace(myText.charAt(myPos))) myPos++;
  }
}
