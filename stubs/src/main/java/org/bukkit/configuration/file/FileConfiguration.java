// Stand-in for the Paper/Bukkit API: a YAML configuration read and written by dotted paths.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static FileConfiguration load(InputStream in) {
        FileConfiguration c = new FileConfiguration();
        Object yaml = new Yaml().load(in);
        if (yaml instanceof Map<?, ?> map) c.root.putAll((Map<String, Object>) map);
        return c;
    }
    /**
     * Reads loaded values only; Bukkit would fall back to the defaults section for an absent path.
     */
    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(part) : null;
        return node;
    }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v == null ? def : String.valueOf(v); }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = root;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++)
            node = (Map<String, Object>) node.compute(parts[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<String, Object>());
        node.put(parts[parts.length - 1], value);
    }
    public void save(Path file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, new Yaml(options).dump(root));
    }
}
