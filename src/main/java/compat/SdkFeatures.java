/*
 * The provider features that MainActivity checks before a provider call.
 */
package compat;

public final class SdkFeatures {
    public static final ProviderFeature messageListener = ProviderFeature.WEB_MESSAGE_LISTENER;
}
