// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    private final Map<String, Object> defaults;

    public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
        super(values);
        this.defaults = defaults;
    }

    public static FileConfiguration load(File file, InputStream defaults) throws IOException {
        Map<String, Object> values = read(file.exists() ? Files.newBufferedReader(file.toPath()) : new StringReader(""));
        return new FileConfiguration(values, read(defaults == null ? new StringReader("") : new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> read(Reader reader) throws IOException {
        try (reader) {
            Map<String, Object> values = new Yaml().load(reader);
            return values == null ? new LinkedHashMap<>() : values;
        }
    }

    /**
     * Returns this configuration itself, whereas Bukkit returns a separate options object.
     */
    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean value) {
        if (value) {
            // True copies missing defaults into the values at once, including nested ones, and
            // false does nothing, whereas Bukkit only records a flag.
            copyMissing(defaults, values);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object present = to.putIfAbsent(entry.getKey(), entry.getValue());
            if (present instanceof Map && entry.getValue() instanceof Map) {
                copyMissing((Map<String, Object>) entry.getValue(), (Map<String, Object>) present);
            }
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
