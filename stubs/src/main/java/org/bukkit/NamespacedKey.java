// Stand-in for the Paper/Bukkit API: a namespace:key pair naming item tags and models.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    @Override public String toString() { return namespace + ":" + key; }
}
