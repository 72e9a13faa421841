// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a config as the core does up to the TUN: it reads the tun inbound and asks the platform
 * to open it. Nothing is proxied.
 */
public class CommandServer {
    /** The config most recently loaded; CommandClient reports its "proxy" group. */
    static volatile String loadedConfig;

    private final PlatformInterface platform;
    private final InterfaceUpdateListener listener = (name, index, isExpensive, isConstrained) -> {};
    private int tunFd = -1;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() throws Exception {}

    /** A blank or invalid config throws, and so does openTun. */
    public void startOrReloadService(String configJson, OverrideOptions options) throws Exception {
        JSONObject config = new JSONObject(configJson);
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            List<RoutePrefix> inet4 = new ArrayList<>();
            List<RoutePrefix> inet6 = new ArrayList<>();
            JSONArray addresses = inbound.optJSONArray("address");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                String[] parts = addresses.getString(j).split("/");
                (parts[0].contains(":") ? inet6 : inet4).add(new RoutePrefix(parts[0], Integer.parseInt(parts[1])));
            }
            tunFd = platform.openTun(new TunOptions(
                    inbound.optInt("mtu", 9000), inet4, inet6, inbound.optBoolean("auto_route")));
        }
        loadedConfig = configJson;
    }

    public void closeService() {
        platform.closeDefaultInterfaceMonitor(listener);
        tunFd = -1;
    }

    public void close() {}
}
