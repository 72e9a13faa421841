// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** Global setup calls; the stand-in has no core to set up. */
public final class Libbox {
    private Libbox() {}

    public static void setup(SetupOptions options) {}

    public static void setDefaultAppId(String appId) {}

    public static void setLocale(String locale) {}

    public static void setMemoryLimit(boolean enabled) {}

    public static String version() {
        return "stand-in";
    }

    public static String buildOptions() {
        return "stand-in";
    }
}
