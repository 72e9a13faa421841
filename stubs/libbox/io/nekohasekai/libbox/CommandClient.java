// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to the stand-in core: reports connected and, when groups (command 2) were asked for,
 * the "proxy" outbound of the config the CommandServer loaded last.
 */
public class CommandClient {
    private static final String PROXY_TAG = "proxy";

    private final CommandClientHandler handler;
    private final CommandClientOptions options;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        handler.connected();
        String config = CommandServer.loadedConfig;
        if (!options.commands.contains(2) || config == null) return;
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!PROXY_TAG.equals(outbound.optString("tag"))) continue;
            handler.writeGroups(new OutboundGroupIterator(Collections.singletonList(toGroup(outbound))));
            return;
        }
    }

    /**
     * A selector or urltest selects its default, else its first outbound; not yet tested, every
     * delay is 0. Any other outbound (the bare vless one) is a group of its own type with no items.
     */
    private static OutboundGroup toGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        List<OutboundGroupItem> items = new ArrayList<>();
        JSONArray members = outbound.optJSONArray("outbounds");
        for (int i = 0; members != null && i < members.length(); i++) {
            items.add(new OutboundGroupItem(members.optString(i), 0));
        }
        String selected = outbound.optString("default");
        if (selected.isEmpty() && !items.isEmpty()) selected = items.get(0).getTag();
        return new OutboundGroup(PROXY_TAG, type, selected, items);
    }

    public void disconnect() {}
}
