// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml says of it: name, version, main class, commands and aliases. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream pluginYml) {
        Map<?, ?> yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(pluginYml);
        // A missing name, version or main becomes the text "null" here, where Bukkit rejects the
        // plugin.yml with InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> command : declared.entrySet()) {
                List<String> aliases = new ArrayList<>();
                Object alias = command.getValue() instanceof Map<?, ?> m ? m.get("aliases") : null;
                if (alias instanceof List<?> list) {
                    list.forEach(item -> aliases.add(String.valueOf(item)));
                } else if (alias != null) {
                    aliases.add(String.valueOf(alias));
                }
                commands.put(String.valueOf(command.getKey()), aliases);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command's name with its aliases. */
    public Map<String, List<String>> getCommands() {
        return commands;
    }
}
