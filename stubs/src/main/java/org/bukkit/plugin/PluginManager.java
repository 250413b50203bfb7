// Stand-in for the game server's API: not the real server. Keeps the registered @EventHandler
// methods and calls those that take an event's type; a disabled plugin's methods are dropped.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Plugin> disabled = new HashSet<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass "
                            + event.getClass().getSimpleName() + " to " + handler.method(), e.getCause());
                }
            }
        }
    }

    /** Drops the plugin's event handlers and calls its onDisable, once. */
    public void disablePlugin(Plugin plugin) {
        if (disabled.add(plugin)) {
            Logger.getLogger("Server").info("Disabling " + plugin.getName());
            // The plugin's scheduled tasks keep running here, whereas Bukkit cancels them on
            // disable.
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.onDisable();
        }
    }
}
