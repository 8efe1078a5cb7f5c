// Stand-in for the Paper/Bukkit API: the type of a value kept in an item's tag container.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    private final Class<C> complex;
    private PersistentDataType(Class<C> complex) { this.complex = complex; }
    public Class<C> getComplexType() { return complex; }
}
