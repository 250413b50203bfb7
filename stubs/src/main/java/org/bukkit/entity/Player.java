// Stand-in for the game server's API: not the real server. An online player.
package org.bukkit.entity;

import java.util.UUID;

public class Player {
    private final UUID uniqueId;
    private final String name;

    public Player(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }
}
