/*
 * Loads a gzipped block plan bundled with the plugin, checks its header, size, palette indices and
 * arrival coordinates, and records the SHA-256 of the compressed bytes. A console command reports
 * status, checks arrival points, or builds the plan into the world "arrakis" column by column on a
 * repeating tick task. Progress is kept in the config key "column", so a restart resumes the
 * build. Install needs the exact world UUID and plan hash, and it refuses replay once the build is
 * complete. It also refuses a world other than the one stored in config.
 */
package com.welvelio.arrakeengrand;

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

public final class ArrakeenGrand extends JavaPlugin implements CommandExecutor {
    /**
     * W, H and L are the plan's extents along x, y and z, and OX, OY, OZ is the world position of
     * plan cell 0,0,0, so the build spans x -486..121, y 68..211 and z -184..199.
     */
    private static final int W = 608, H = 144, L = 384, OX = -486, OY = 68, OZ = -184;
    /**
     * Plan bytes index this array and are checked at load to lie in 0..19, so reordering entries
     * changes every built block.
     */
    private static final Material[] PALETTE = {Material.AIR, Material.SANDSTONE, Material.SMOOTH_SANDSTONE, Material.CUT_SANDSTONE, Material.CHISELED_SANDSTONE, Material.YELLOW_TERRACOTTA, Material.DARK_PRISMARINE, Material.GREEN_TERRACOTTA, Material.TINTED_GLASS, Material.SEA_LANTERN, Material.SAND, Material.POLISHED_DEEPSLATE, Material.RED_SANDSTONE, Material.BROWN_TERRACOTTA, Material.CALCITE, Material.WAXED_CUT_COPPER, Material.STRIPPED_DARK_OAK_LOG, Material.DARK_OAK_PLANKS, Material.ORANGE_TERRACOTTA, Material.RED_CONCRETE};
    /**
     * blocks is flattened as x + W*(z + L*y). targets holds offsets from the origin. running lives
     * only in memory and resets on restart, while the column count persists in config.
     */
    private byte[] blocks; private final List<int[]> targets = new ArrayList<>(); private String hash; private boolean running;
    // Plan layout: magic, dimensions, W*H*L palette indices, then the arrival check coordinates.
    @Override public void onEnable(){try{byte[] gz=Objects.requireNonNull(getResource("grand-plan.bin.gz")).readAllBytes();hash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(gz));try(DataInputStream in=new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)))){if(in.readInt()!=0x44524131||in.readInt()!=W||in.readInt()!=H||in.readInt()!=L)throw new IOException("Unexpected plan dimensions");blocks=in.readNBytes(W*H*L);if(blocks.length!=W*H*L)throw new IOException("Incomplete plan");for(byte b:blocks)if(b<0||b>=PALETTE.length)throw new IOException("Invalid palette");int n=in.readInt();if(n!=42||n>100)throw new IOException("Missing arrival checks");for(int i=0;i<n;i++)targets.add(new int[]{in.readInt(),in.readInt(),in.readInt()});if(in.read()!=-1)throw new IOException("Trailing plan bytes");}
        // The command is registered only after a successful load. The spawn step runs on a later
        // tick and reapplies spawn only when the build is complete for the stored world UUID, the
        // block at y71 is solid and the two blocks above it are air. It never edits blocks.
        getCommand("arrakeengrand").setExecutor(this); getServer().getScheduler().runTask(this,()->{World w=Bukkit.getWorld("arrakis");if(w!=null&&getConfig().getBoolean("complete")&&w.getUID().toString().equals(getConfig().getString("world",""))){if(w.getBlockAt(0,71,0).getType().isSolid()&&w.getBlockAt(0,72,0).getType().isAir()&&w.getBlockAt(0,73,0).getType().isAir()){w.setSpawnLocation(0,72,0,90f);w.setGameRule(GameRule.SPAWN_RADIUS,0);getLogger().info("ARRAKEEN_GRAND_SPAWN_ANCHOR 0,72,0; no block edits");}else getLogger().severe("Completed arrival obstructed; spawn metadata was not changed");}});
        // A missing resource, a bad header or palette, or a missing command entry all land here
        // and disable the plugin.
        getLogger().info("Grand Atreides build loaded; no automatic edits. Plan SHA256="+hash);}catch(Exception e){getLogger().severe("Installer disabled: "+e);getServer().getPluginManager().disablePlugin(this);}}
    /**
     * The world UUID is saved before the task starts, which ties the installer to that world. Each
     * tick handles at most 64 columns or about 8 ms of work. For example, col 1000 gives x=392,
     * z=1, which is world -94,-183. Gaps below OY are filled with sandstone, blocks above the plan
     * are cleared to the old height, and only changed blocks are set, without physics. Saving
     * every 256 columns means a restart redoes at most 255 of them. The progress line fires when a
     * multiple of 8192 was crossed this tick. If verify throws at the end, complete stays unset.
     */
    @Override public boolean onCommand(CommandSender s,Command c,String l,String[] a){if(!(s instanceof ConsoleCommandSender)){s.sendMessage("This world installer is console-only.");return true;}World w=Bukkit.getWorld("arrakis");if(w==null){s.sendMessage("Arrakis not loaded");return true;}if(a.length==0||a[0].equals("status")){s.sendMessage("ARRAKEEN_GRAND_STATUS world="+w.getUID()+" plan="+hash+" complete="+getConfig().getBoolean("complete")+" column="+getConfig().getInt("column")+" running="+running);return true;}if(a[0].equals("verify")){verify(w);return true;}if(a.length!=3||!a[0].equals("install")||!a[1].equals(w.getUID().toString())||!a[2].equals(hash)){s.sendMessage("Use arrakeengrand install <exact Arrakis UUID> <exact plan SHA256>; status shows both.");return true;}if(running||getConfig().getBoolean("complete")){s.sendMessage("Already running or complete; refusing replay.");return true;}String old=getConfig().getString("world","");if(!old.isEmpty()&&!old.equals(w.getUID().toString())){s.sendMessage("World UUID mismatch; refusing reuse.");return true;}getConfig().set("world",w.getUID().toString());saveConfig();running=true;new BukkitRunnable(){int col=getConfig().getInt("column",0);public void run(){try{long deadline=System.nanoTime()+8_000_000L;int done=0;while(col<W*L&&done<64&&System.nanoTime()<deadline){int x=col%W,z=col/W,wx=OX+x,wz=OZ+z;w.getChunkAt(wx>>4,wz>>4);int crown=Math.max(w.getHighestBlockYAt(wx,wz),OY+H-1);int old=w.getHighestBlockYAt(wx,wz);if(old<OY-1)for(int y=old+1;y<OY;y++)w.getBlockAt(wx,y,wz).setType(Material.SANDSTONE,false);for(int y=OY;y<=crown;y++){Material m=y<OY+H?PALETTE[blocks[x+W*(z+L*(y-OY))]]:Material.AIR;Block b=w.getBlockAt(wx,y,wz);if(b.getType()!=m)b.setType(m,false);}col++;done++;if(col%256==0){getConfig().set("column",col);saveConfig();}}if(col%8192<done)getLogger().info("ARRAKEEN_GRAND_PROGRESS "+col+"/"+(W*L));if(col>=W*L){w.setSpawnLocation(0,OY+4,0,90f);w.setGameRule(GameRule.SPAWN_RADIUS,0);verify(w);w.save();getConfig().set("column",col);getConfig().set("complete",true);saveConfig();running=false;cancel();getLogger().info("ARRAKEEN_GRAND_COMPLETE world="+w.getUID()+" spawn=0,72,0");}}catch(Exception e){running=false;cancel();getLogger().severe("ARRAKEEN_GRAND_FAILED column="+col+" "+e);}}}.runTaskTimer(this,1L,1L);return true;}
    /**
     * Each target needs a solid block below it and air at feet and head height. The first blocked
     * target throws, so the logged count always equals the number of targets.
     */
    private void verify(World w){int safe=0;for(int[]t:targets){int x=OX+t[0],y=OY+t[1],z=OZ+t[2];if(w.getBlockAt(x,y-1,z).getType().isSolid()&&w.getBlockAt(x,y,z).getType().isAir()&&w.getBlockAt(x,y+1,z).getType().isAir())safe++;else throw new IllegalStateException("Blocked destination "+x+","+y+","+z);}getLogger().info("ARRAKEEN_GRAND_VERIFY safeDestinations="+safe+" spawn="+w.getSpawnLocation().getBlockX()+","+w.getSpawnLocation().getBlockY()+","+w.getSpawnLocation().getBlockZ());}
}
