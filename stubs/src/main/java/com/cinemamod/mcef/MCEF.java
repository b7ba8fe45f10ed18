package com.cinemamod.mcef;

/**
 * Stand-in for MCEF, the embedded Chromium mod: initialized unless the system property
 * stubs.mcef is "false". Browsers do not run pages; they print what they are given.
 */
public final class MCEF {
    private static final MCEFClient CLIENT = new MCEFClient();
    private static int nextIdentifier = 1;

    private MCEF() {
    }

    public static boolean isInitialized() {
        return !"false".equals(System.getProperty("stubs.mcef"));
    }

    public static MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        if (!isInitialized()) {
            throw new IllegalStateException("MCEF is not initialized");
        }
        return new MCEFBrowser(nextIdentifier++, url, width, height);
    }

    public static MCEFClient getClient() {
        return CLIENT;
    }
}
