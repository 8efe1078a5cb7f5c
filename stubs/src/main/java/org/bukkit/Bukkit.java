// Stand-in for the Paper/Bukkit API: the static entry point, bound to the running stand-in server.
package org.bukkit;

public final class Bukkit {
    private static Server server;
    private Bukkit() { }
    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static World getWorld(String name) { return server.getWorld(name); }
}
