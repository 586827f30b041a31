// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to a file; a missing value falls back to the defaults. */
public abstract class FileConfiguration extends MemorySection {
    protected ConfigurationSection defaults;

    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** Consulted when a getter gets no explicit default. */
    @Override
    public Object get(String path) {
        Object v = super.get(path, null);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    /** Replaces the contents with the file's. */
    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract void loadFromString(String contents) throws IOException;

    public abstract String saveToString();
}
