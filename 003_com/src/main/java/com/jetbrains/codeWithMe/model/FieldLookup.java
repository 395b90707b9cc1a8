package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The hashed member look-up of the classes that hide their own names, under the names this part calls it: a field or
 * method is asked for by a hash and a key, and {@link app.reflect.MemberResolver} resolves it from its table. That
 * table is hidden and not shipped with this code (see README), so a look-up stops there; the argument packers hand
 * their values on as an array.
 */
public class FieldLookup {
  /**
   * Protected so the alias classes can extend it; all members are static, so no instance is
   * needed.
   */
  protected FieldLookup() {
  }

  /**
   * Every packer returns the varargs array itself, so a caller passing an array gets that same
   * array back.
   */
  public static Object[] args(Object... values) {
    return values;
  }

  public static Object[] arguments(Object... values) {
    return values;
  }

  public static Object[] buildArgs(Object... values) {
    return values;
  }

  public static Object[] packArgs(Object... values) {
    return values;
  }

  public static Object[] packArguments(Object... values) {
    return values;
  }

  public static Object[] argsOf(Object... values) {
    return values;
  }

  public static Object[] a(Object... values) {
    return values;
  }

  /**
   * Each empty-argument call returns a new zero-length array.
   */
  public static Object[] noArgs() {
    return new Object[0];
  }

  public static Object[] noArguments() {
    return new Object[0];
  }

  public static Object[] d() {
    return new Object[0];
  }

  public static Object[] emptyArgs() {
    return new Object[0];
  }

  /**
   * The field and method look-ups only forward to MemberResolver; what an unknown hash gives is
   * decided there.
   */
  public static Field field(long hash, long key) {
    return app.reflect.MemberResolver.getField(hash, key);
  }

  public static Field findField(long hash, long key) {
    return app.reflect.MemberResolver.getField(hash, key);
  }

  public static Field resolveField(long hash, long key) {
    return app.reflect.MemberResolver.getField(hash, key);
  }

  public static Field c(long hash, long key) {
    return app.reflect.MemberResolver.getField(hash, key);
  }

  public static Method method(long hash, long key) {
    return app.reflect.MemberResolver.getMethod(hash, key);
  }

  public static Method findMethod(long hash, long key) {
    return app.reflect.MemberResolver.getMethod(hash, key);
  }

  public static Method resolveMethod(long hash, long key) {
    return app.reflect.MemberResolver.getMethod(hash, key);
  }

  public static Method findPublicRuntime(long hash, long key) {
    return app.reflect.MemberResolver.getMethod(hash, key);
  }

  /**
   * Overloads d(): with two longs it resolves a method, and with none it returns an empty array.
   */
  public static Method d(long hash, long key) {
    return app.reflect.MemberResolver.getMethod(hash, key);
  }
}
