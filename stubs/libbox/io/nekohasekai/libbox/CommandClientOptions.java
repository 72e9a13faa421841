// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** Which command streams a CommandClient asks for: 0 logs, 1 status, 2 groups. */
public class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    private long statusInterval;

    public void addCommand(int command) { commands.add(command); }

    public long getStatusInterval() { return statusInterval; }

    public void setStatusInterval(long value) { statusInterval = value; }
}
