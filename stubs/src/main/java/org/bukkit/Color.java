// Stand-in for the Paper/Bukkit API: an RGB colour for leather armour.
package org.bukkit;

public record Color(int asRGB) {
    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Colour out of range: " + rgb);
        return new Color(rgb);
    }
}
