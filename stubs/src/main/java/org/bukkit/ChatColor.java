// Stand-in for the Paper/Bukkit API: the legacy colour codes the plug-ins put before text.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), GREEN('a');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }
}
