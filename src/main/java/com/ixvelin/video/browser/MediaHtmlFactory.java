package com.ixvelin.video.browser;

import com.ixvelin.video.model.MediaSource;

/**
 * The player page every video browser opens, served from assets/lusomod_video/html/player.html
 * through ModSchemeMixin, and the JavaScript values handed to it.
 */
public final class MediaHtmlFactory {
    private static final String PLAYER_ORIGIN = "mod://lusomod_video";

    private MediaHtmlFactory() {
    }

    public static String playerUrl() {
        return PLAYER_ORIGIN + "/player.html";
    }

    public static String playerOrigin() {
        return PLAYER_ORIGIN;
    }

    /**
     * Quotes a value as a JavaScript string literal that is also safe inside a script element:
     * quotes, backslashes, control characters, '<', '>', U+2028 and U+2029 are escaped.
     */
    public static String jsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder literal = new StringBuilder(value.length() + 2).append('\'');
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\'' -> literal.append("\\'");
                case '"' -> literal.append("\\\"");
                case '\\' -> literal.append("\\\\");
                case '\n' -> literal.append("\\n");
                case '\r' -> literal.append("\\r");
                default -> {
                    if (ch < 0x20 || ch == '<' || ch == '>' || ch == '\u2028' || ch == '\u2029') {
                        literal.append(String.format("\\u%04x", (int) ch));
                    } else {
                        literal.append(ch);
                    }
                }
            }
        }
        return literal.append('\'').toString();
    }

    /**
     * The argument of window.lusiadasVideo.load: for example {provider:'YOUTUBE',type:'VIDEO',
     * id:'dQw4w9WgXcQ',url:'',startSeconds:0.0,live:false}.
     */
    public static String sourceObject(MediaSource source, double startSeconds, boolean live) {
        return "{provider:" + jsString(source.provider().name())
            + ",type:" + jsString(source.type().name())
            + ",id:" + jsString(source.id())
            + ",url:" + jsString(source.originalUrl())
            + ",startSeconds:" + Math.max(0.0D, startSeconds)
            + ",live:" + live + "}";
    }
}
