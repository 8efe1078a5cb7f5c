// Stand-in for the Paper/Bukkit API: an online player; the stand-in server decides permissions and
// prints what the player is sent.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class Player implements CommandSender {
    private final String name;
    private final UUID id;
    private final BiPredicate<Player, String> permissions;
    private final Consumer<Component> screen;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> attachments = new HashMap<>();
    private volatile boolean online = true;

    public Player(String name, UUID id, BiPredicate<Player, String> permissions, Consumer<Component> screen) {
        this.name = name; this.id = id; this.permissions = permissions; this.screen = screen;
    }
    @Override public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean value) { online = value; }
    public PlayerInventory getInventory() { return inventory; }
    @Override public boolean hasPermission(String node) {
        Boolean set = attachments.get(node);
        return set != null ? set : permissions.test(this, node);
    }
    /** Sets one permission for this player, over plugin.yml defaults and op. */
    public void addAttachment(JavaPlugin plugin, String node, boolean value) { attachments.put(node, value); }
    /**
     * The string becomes plain text with any § colour codes kept as characters, where Paper parses
     * them into colours.
     */
    @Override public void sendMessage(String message) { screen.accept(Component.text(message)); }
    @Override public void sendMessage(Component message) { screen.accept(message); }
}
