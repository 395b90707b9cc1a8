/*
 * Declares an empty public class with no fields or methods.
 */
package com.intellij.ide.remote;

public class PlaceholderHolder
{
}
