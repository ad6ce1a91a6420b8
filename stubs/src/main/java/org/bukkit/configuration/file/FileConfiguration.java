// Replacement for Bukkit's FileConfiguration and its sections, saving with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Concrete here; Bukkit's FileConfiguration is abstract.
 */
@SuppressWarnings("unchecked")
public class FileConfiguration
{
	private final Map<String, Object> map;

	public FileConfiguration(Map<String, Object> map)
	{
		this.map = map == null ? new LinkedHashMap<>() : map;
	}

	private Object get(String path)
	{
		Object value = map;
		for(String key : path.split("\\."))
		{
			if(!(value instanceof Map)) return null;
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	public boolean isSet(String path)
	{
		return get(path) != null;
	}

	public String getString(String path)
	{
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public double getDouble(String path, double def)
	{
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	public FileConfiguration getConfigurationSection(String path)
	{
		Object value = get(path);
		return value instanceof Map ? new FileConfiguration((Map<String, Object>) value) : null;
	}

	public Set<String> getKeys(boolean deep)
	{
		// Ignores deep; Bukkit with true also lists nested paths.
		return map.keySet();
	}

	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> section = map;
		for(int i = 0; i < keys.length - 1; i++)
		{
			if(!(section.get(keys[i]) instanceof Map))
			{
				if(value == null) return;
				section.put(keys[i], new LinkedHashMap<>());
			}
			section = (Map<String, Object>) section.get(keys[i]);
		}
		if(value == null) section.remove(keys[keys.length - 1]);
		else section.put(keys[keys.length - 1], value);
	}

	public void save(File file) throws IOException
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(Writer writer = new FileWriter(file))
		{
			new Yaml(options).dump(map, writer);
		}
	}
}
