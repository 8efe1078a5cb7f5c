package com.example.dunegui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shows a menu to one player in chat: the title, the body, then one entry per choice with its
 * description on hover. Clicking an entry runs its action on the server thread, only for that
 * player and only while the plugin is enabled.
 */
public final class NativeMenus {
    /** imageUrl is kept for clients that can show it; chat menus leave it out. */
    public record Choice(String title, String description, Runnable action, String imageUrl) {
        public Choice(String title, String description, Runnable action) { this(title, description, action, null); }
    }

    private NativeMenus() { }

    public static void show(JavaPlugin plugin, Player player, String title, String body, List<Choice> choices) {
        player.sendMessage(Component.text(title, NamedTextColor.GOLD, TextDecoration.BOLD));
        if (!body.isEmpty()) player.sendMessage(Component.text(body));
        for (Choice choice : choices)
            player.sendMessage(Component.text("» " + choice.title(), NamedTextColor.AQUA)
                    .hoverEvent(HoverEvent.showText(Component.text(choice.description())))
                    .clickEvent(ClickEvent.callback(clicker -> {
                        if (clicker == player && plugin.isEnabled()) choice.action().run();
                    }, options -> options.uses(ClickCallback.UNLIMITED_USES))));
    }
}
