/*
 * Labels a screen provider's kind; the local provider reports LOCAL.
 */
package com.ixvelin.video.provider;

public enum VideoProviderMode {
    LOCAL,
    SERVER_MANAGED
}
