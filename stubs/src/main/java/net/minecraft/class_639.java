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
        String port = null;
        int colon = value.indexOf(':');
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            host = value.substring(1, close < 0 ? value.length() : close);
            port = close >= 0 && value.startsWith(":", close + 1) ? value.substring(close + 2) : null;
        } else if (colon >= 0 && colon == value.lastIndexOf(':')) {
            host = value.substring(0, colon);
            port = value.substring(colon + 1);
        }
        try {
            // Any int port is accepted here, including negative ones or ports above 65535, and an
            // unclosed bracket still yields a host. Minecraft's parser, through Guava's
            // HostAndPort, turns both cases into the invalid address.
            return new class_639(host, port == null ? DEFAULT_PORT : Integer.parseInt(port));
        } catch (NumberFormatException ex) {
            return new class_639("server.invalid", DEFAULT_PORT);
        }
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }
}
