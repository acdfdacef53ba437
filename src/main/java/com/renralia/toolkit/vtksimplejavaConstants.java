/*
 * Holds one int, read from the native side when the interface initializes.
 */
package com.renralia.toolkit;

public interface vtksimplejavaConstants {
  public final static int VSK_USE_SWIG_EXCEPTION_SUPPORT = vtksimplejavaJNI.VSK_USE_SWIG_EXCEPTION_SUPPORT_get();
}
