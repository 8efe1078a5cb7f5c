/*
 * Loads a gzip-compressed block plan bundled with the plugin, checks its header, block bytes and
 * list of arrival points, and then, on a console command, rebuilds a fixed 416×256 column area of
 * the "arrakis" world from it. The command is only registered if onEnable succeeds, and the fields
 * data, hash and checks it fills feed onCommand, the timed builder task and verify. Progress,
 * completion and the bound world UUID live in the plugin config, so a restarted server resumes and
 * a finished install is not replayed. A separate sietch command audits a pool, a chest and two
 * rooms around a given coordinate.
 */
package com.welvelio.arrakeen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class Arrakeen extends JavaPlugin implements CommandExecutor {
    /**
     * W, H and L are the plan's x, y and z extents, and OX, OY, OZ place plan offset 0,0,0 in the
     * world, so the plan covers x -294..121, y 68..155 and z -120..135.
     */
    private static final int W = 416, H = 88, L = 256, OX = -294, OY = 68, OZ = -120;
    /**
     * Each plan byte is an index into this array, so its length bounds the values accepted while
     * loading.
     */
    private static final Material[] PALETTE = {Material.AIR, Material.SANDSTONE,
        Material.SMOOTH_SANDSTONE, Material.CUT_SANDSTONE, Material.CHISELED_SANDSTONE,
        Material.YELLOW_TERRACOTTA, Material.DARK_PRISMARINE, Material.GREEN_TERRACOTTA,
        Material.TINTED_GLASS, Material.SEA_LANTERN, Material.SAND,
        Material.POLISHED_DEEPSLATE, Material.RED_SANDSTONE, Material.BROWN_TERRACOTTA};
    /**
     * running only guards against a second builder task in this server session; completion across
     * restarts comes from the config.
     */
    private byte[] data; private String hash; private boolean running;
    /**
     * Each entry holds plan-relative x, y, z offsets of an arrival point that verify checks.
     */
    private final List<int[]> checks = new ArrayList<>();

    @Override public void onEnable() {
        try {
            // A missing resource makes requireNonNull throw, which lands in the catch below and
            // disables the plugin.
            byte[] gz = Objects.requireNonNull(getResource("plan.bin.gz")).readAllBytes();
            // The hash covers the compressed bytes, and install must quote it exactly.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(gz));
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)))) {
                if (in.readInt()!=0x44524131 || in.readInt()!=W || in.readInt()!=H || in.readInt()!=L) throw new IOException("Unexpected plan dimensions");
                // readNBytes returns fewer bytes if the stream ends early, hence the length check.
                data=in.readNBytes(W*H*L); if(data.length!=W*H*L) throw new IOException("Incomplete plan");
                // Java bytes are signed, so b<0 also rejects stored values of 128 and above.
                for(byte b:data) if(b<0||b>=PALETTE.length) throw new IOException("Invalid palette");
                int c=in.readInt(); if(c<23||c>100) throw new IOException("Missing arrival checks");
                for(int i=0;i<c;i++) checks.add(new int[]{in.readInt(),in.readInt(),in.readInt()});
                if(in.read()!=-1) throw new IOException("Trailing plan bytes");
            }
            getCommand("arrakeen").setExecutor(this);
            getLogger().info("Original build loaded; no automatic edits. Plan SHA256="+hash);
        } catch(Exception e){ getLogger().severe("Installer disabled: "+e); getServer().getPluginManager().disablePlugin(this); }
    }

    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] a) {
        if(!(sender instanceof ConsoleCommandSender)) { sender.sendMessage("This world installer is console-only."); return true; }
        World w=Bukkit.getWorld("arrakis"); if(w==null) { sender.sendMessage("Arrakis not loaded"); return true; }
        if(a.length==0||a[0].equals("status")) {
            sender.sendMessage("ARRAKEEN_STATUS world="+w.getUID()+" plan="+hash+" complete="+getConfig().getBoolean("complete")+" column="+getConfig().getInt("column")+" running="+running);
            return true;
        }
        if(a[0].equals("verify")) { verify(w); return true; }
        if(a[0].equals("sietch") && a.length==3) {
            try { inspectSietch(w,Integer.parseInt(a[1]),Integer.parseInt(a[2])); }
            catch(NumberFormatException ex) { sender.sendMessage("Integer x/z required"); }
            return true;
        }
        // Requiring the exact world UUID and plan hash, both printed by status, makes install an
        // explicit confirmation.
        if(a.length!=3 || !a[0].equals("install") || !a[1].equals(w.getUID().toString()) || !a[2].equals(hash))
            { sender.sendMessage("Use arrakeen install <exact Arrakis UUID> <exact plan SHA256>; status shows both."); return true; }
        if(running || getConfig().getBoolean("complete")) { sender.sendMessage("Already running or complete; refusing replay."); return true; }
        // The first install binds the config to this world's UUID, and any other world is refused
        // afterwards.
        String stored=getConfig().getString("world",""); if(!stored.isEmpty()&&!stored.equals(w.getUID().toString())) { sender.sendMessage("World UUID mismatch; refusing reuse."); return true; }
        getConfig().set("world",w.getUID().toString()); saveConfig(); running=true;
        // The task resumes from the last saved column, which may repeat up to 255 columns, and
        // that is harmless because blocks already matching the plan are skipped.
        new BukkitRunnable() { int c=getConfig().getInt("column",0); @Override public void run() {
            try {
                // Each tick runs for at most 8 ms and 64 columns.
                long end=System.nanoTime()+8_000_000L; int done=0;
                while(c<W*L && done<64 && System.nanoTime()<end) {
                    // Columns run x-first: c=417 gives dx=1, dz=1, so the world column is x=-293,
                    // z=-119.
                    int dx=c%W, dz=c/W, x=OX+dx, z=OZ+dz;
                    // Load the column's chunk, fill gaps below the plan with sandstone,
                    // then write the plan and clear anything left above it.
                    w.getChunkAt(x>>4,z>>4);
                    // The clearing loop always reaches at least y=155, the plan's top layer, and
                    // goes higher where terrain rises above it.
                    int originalTop=Math.max(w.getHighestBlockYAt(x,z),OY+H-1);
                    int top=w.getHighestBlockYAt(x,z);
                    if(top<OY-1) for(int y=top+1;y<OY;y++) w.getBlockAt(x,y,z).setType(Material.SANDSTONE,false);
                    // The plan is stored x fastest, then z, then y: dx=1, dz=2, yy=70 reads index
                    // 1+416*(2+256*2)=213825; above y=155 everything becomes air.
                    for(int yy=OY;yy<=originalTop;yy++){ Material m=yy<OY+H?PALETTE[data[dx+W*(dz+L*(yy-OY))]]:Material.AIR; Block b=w.getBlockAt(x,yy,z); if(b.getType()!=m) b.setType(m,false); }
                    c++; done++; if(c%256==0){getConfig().set("column",c);saveConfig();}
                }
                // Because done never exceeds 64, this logs only on ticks that crossed a multiple
                // of 8192, for example c=8200 with done=40.
                if(c%8192<done) getLogger().info("ARRAKEEN_PROGRESS "+c+"/"+(W*L));
                if(c>=W*L){
                    w.setSpawnLocation(0,72,0,90f); w.setGameRule(GameRule.SPAWN_RADIUS,0);
                    // verify runs before complete is saved, so a blocked arrival point throws into
                    // the catch and leaves the install marked incomplete.
                    verify(w); w.save(); getConfig().set("column",c); getConfig().set("complete",true); saveConfig();
                    running=false; cancel(); getLogger().info("ARRAKEEN_COMPLETE world="+w.getUID()+" spawn=0,72,0");
                }
            } catch(Exception e){ running=false; cancel(); getLogger().severe("ARRAKEEN_FAILED column="+c+" "+e); }
        }}.runTaskTimer(this,1L,1L);
        return true;
    }

    private void verify(World w) {
        int safe=0;
        // Each point needs a solid block below, plus air at feet and head height.
        for(int[] p:checks){ int x=OX+p[0], y=OY+p[1], z=OZ+p[2];
            if(!w.getBlockAt(x,y-1,z).getType().isSolid()||!w.getBlockAt(x,y,z).getType().isAir()||!w.getBlockAt(x,y+1,z).getType().isAir())
                throw new IllegalStateException("Blocked destination "+x+","+y+","+z); safe++; }
        getLogger().info("ARRAKEEN_VERIFY safeDestinations="+safe+" spawn="+w.getSpawnLocation().getBlockX()+","+w.getSpawnLocation().getBlockY()+","+w.getSpawnLocation().getBlockZ());
    }

    private void inspectSietch(World w,int x,int z) {
        // Loads every chunk within 40 blocks on both axes before any block is read.
        for(int cx=Math.floorDiv(x-40,16);cx<=Math.floorDiv(x+40,16);cx++)
            for(int cz=Math.floorDiv(z-40,16);cz<=Math.floorDiv(z+40,16);cz++) w.getChunkAt(cx,cz);
        // A smooth sine and cosine function of x and z gives the reference height that every probe
        // below is measured from.
        int y=70+(int)Math.round((Math.sin(x*0.020)*Math.cos(z*0.020*1.13)+Math.sin(x*0.020*2.7+z*0.020*1.45)*0.35)*11)-11;
        int water=0, leaks=0;
        // The disc of radius 5 centred on (x, z+8) holds 81 cells, and over its four layers it
        // gives the expected 324 water blocks.
        for(int ox=-5;ox<=5;ox++) for(int oz=-5;oz<=5;oz++) if(ox*ox+oz*oz<=25){
            // Any leak count, a non-stone floor, a non-water pool cell or a side neighbour that is
            // neither water nor stone, must stay zero to pass.
            if(w.getBlockAt(x+ox,y-29,z+8+oz).getType()!=Material.STONE) leaks++;
            for(int yy=y-28;yy<=y-25;yy++) { Material m=w.getBlockAt(x+ox,yy,z+8+oz).getType();
                if(m==Material.WATER) water++; else leaks++;
                for(int[] d:new int[][]{{1,0},{-1,0},{0,1},{0,-1}}){ Material n=w.getBlockAt(x+ox+d[0],yy,z+8+oz+d[1]).getType();
                    if(n!=Material.WATER && n!=Material.STONE) leaks++; }
            }
        }
        Material chest=w.getBlockAt(x,y-14,z-10).getType();
        boolean bedrooms=w.getBlockAt(x-18,y-7,z-26).getType().isAir() && w.getBlockAt(x+18,y-7,z-26).getType().isAir();
        getLogger().info("SIETCH_VERIFY x="+x+" z="+z+" water="+water+" leaks="+leaks+" chest="+chest+" extraRooms="+bedrooms);
        // The exception is not caught here and reaches the command caller.
        if(water!=324 || leaks!=0 || chest!=Material.CHEST || !bedrooms) throw new IllegalStateException("Sietch audit failed");
    }
}
