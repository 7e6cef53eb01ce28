// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A map of values addressed by dotted paths such as {@code Plugin-Config.Mode}. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    boolean isList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
