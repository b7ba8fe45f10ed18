package net.minecraft;

/** Stand-in for Minecraft's ServerAddress: parses "host", "host:port" and "[ipv6]:port". */
public final class class_639 {
    private static final int DEFAULT_PORT = 25565;
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static class_639 method_2950(String address) {
        String value = address == null ? "" : address.trim();
        String host = value;
        int port = DEFAULT_PORT;
        int colon = value.lastIndexOf(':');
        boolean bracketed = value.startsWith("[");
        if (bracketed) {
            int close = value.indexOf(']');
            host = close < 0 ? value.substring(1) : value.substring(1, close);
            colon = close >= 0 && close + 1 < value.length() && value.charAt(close + 1) == ':' ? close + 1 : -1;
        } else if (colon != value.indexOf(':')) {
            colon = -1;
        } else if (colon >= 0) {
            host = value.substring(0, colon);
        }
        if (colon >= 0) {
            try {
                port = Integer.parseInt(value.substring(colon + 1));
            } catch (NumberFormatException ex) {
                return new class_639("server.invalid", DEFAULT_PORT);
            }
        }
        return new class_639(host, port);
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }
}
