/*
 * The provider features that MainActivity checks before a provider call.
 */
package compat;

public final class SdkFeatures {
    public static final l.m_2 messageListener = l.m_2.c;
}
