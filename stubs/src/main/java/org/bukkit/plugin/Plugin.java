// Stand-in for the game server's API: not the real server. A loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onDisable();
}
