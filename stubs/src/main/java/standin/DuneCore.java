// Stand-in for the network's DuneCore plug-in: not rebuilt, only the members the other plug-ins
// call, doing the real work against the database named in plugins/DuneCore/config.yml.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Opens a new JDBC connection for each call, using the database settings in the plug-in's config.
 * transactNetworkInventory snapshots cloned inventory contents, then runs the caller's operation
 * in one transaction; if it fails, it rolls back and puts the snapshot back. factionOf's result
 * suits createFactionKit, which rejects a null faction before building five tagged items.
 */
public final class DuneCore extends JavaPlugin {
    @Override public void onEnable() {
        getLogger().info("DuneCore stand-in ready; database " + getConfig().getString("database.jdbc-url", "(none)"));
    }

    private Connection connect() throws SQLException {
        Properties auth = new Properties();
        auth.setProperty("user", getConfig().getString("database.username", ""));
        auth.setProperty("password", getConfig().getString("database.password", ""));
        return DriverManager.getConnection(getConfig().getString("database.jdbc-url", ""), auth);
    }

    /** Runs the operation in one transaction; on any failure it rolls back, restores the inventory and rethrows. */
    public void transactNetworkInventory(Player player, Consumer<Connection> operation) {
        ItemStack[] before = player.getInventory().getContents();
        for (int i = 0; i < before.length; i++) if (before[i] != null) before[i] = before[i].clone();
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try { operation.accept(c); c.commit(); }
            catch (RuntimeException | SQLException e) { c.rollback(); throw e; }
        } catch (RuntimeException | SQLException e) {
            player.getInventory().setContents(before);
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
        }
    }

    /** The player's faction from dune_players, or null. */
    public String factionOf(Player player) throws SQLException {
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement("SELECT faction FROM dune_players WHERE uuid=?")) {
            q.setString(1, player.getUniqueId().toString());
            try (ResultSet r = q.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    /** A new kit: four leather pieces carrying the faction's combat properties and tag, and its sword. */
    public List<ItemStack> createFactionKit(String faction) {
        if (faction == null) throw new IllegalArgumentException("Choose a faction first");
        List<ItemStack> kit = new ArrayList<>();
        double armour = 1;
        for (Material type : List.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS,
                Material.LEATHER_BOOTS, Material.IRON_SWORD)) {
            ItemStack item = new ItemStack(type);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "faction"), PersistentDataType.STRING, faction);
            if (meta instanceof ArmorMeta armor) {
                armor.addAttributeModifier("armor", armour++);
                armor.addEnchant("protection", 1);
                armor.setTrim("dune:" + faction.toLowerCase());
            }
            item.setItemMeta(meta);
            kit.add(item);
        }
        return kit;
    }
}
