// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (RuntimeException ex) {
            // Bukkit reports malformed YAML and a top level that is not a map with
            // InvalidConfigurationException, which is not an IOException; this stub throws
            // IOException for both.
            throw new IOException("Invalid YAML: " + ex.getMessage(), ex);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new IOException("Top level is not a map");
        map.clear();
        if (loaded != null) map.putAll(stringKeys((Map<?, ?>) loaded));
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(false)) map.putIfAbsent(key, defaults.get(key));
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(dump).dump(map);
    }

    /** Map keys are read as strings, so "0:" is the key "0". */
    private static Map<String, Object> stringKeys(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object v = e.getValue();
            out.put(String.valueOf(e.getKey()), v instanceof Map<?, ?> m ? stringKeys(m) : v);
        }
        return out;
    }
}
