/*
 * Unchecked exception for codec failures, with an optional underlying cause.
 */
package com.ixvelin.video.network;

public final class VideoProtocolException extends RuntimeException {
    public VideoProtocolException(String message) { super(message); }

    public VideoProtocolException(String message, Throwable cause) { super(message, cause); }
}
