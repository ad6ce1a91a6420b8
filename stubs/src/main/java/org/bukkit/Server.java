// Stand-in for the Minecraft server: loads each plugin.yml's plug-in and plays standard input's game actions.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A class here, where Bukkit's Server is an interface, and it also acts as the plugin manager.
 */
@SuppressWarnings("unchecked")
public class Server
{
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final Map<String, String> usages = new HashMap<>();
	private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
	private final Map<String, World> worlds = new HashMap<>();
	private final Map<String, CommandSender> senders = new HashMap<>();

	public Server(File pluginsFolder) throws Exception
	{
		pluginsFolder.mkdirs();
		senders.put("console", new CommandSender("CONSOLE", true, new HashSet<>()));
		// Plug-ins come from plugin.yml files on the classpath, not from jars in the plugins
		// folder as in Bukkit.
		for(URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml")))
		{
			Map<String, Object> description = new Yaml().load(url.openStream());
			String name = (String) description.get("name");
			JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
			plugin.init(this, new File(pluginsFolder, name));
			plugins.put(name, plugin);
			Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", new HashMap<>());
			for(String label : declared.keySet())
			{
				commands.put(label, plugin);
				usages.put(label, declared.get(label) == null ? "/" + label : (String) declared.get(label).getOrDefault("usage", "/" + label));
			}
		}
		new ArrayList<>(plugins.values()).forEach(JavaPlugin::onEnable);
	}

	/**
	 * Returns the server itself, where Bukkit returns a separate PluginManager.
	 */
	public Server getPluginManager()
	{
		return this;
	}

	public World getWorld(String name)
	{
		// Unknown names create a world, where Bukkit returns null.
		return worlds.computeIfAbsent(name, World::new);
	}

	public Plugin getPlugin(String name)
	{
		return plugins.get(name);
	}

	public void registerEvents(Listener listener, Plugin plugin)
	{
		listeners.put(listener, plugin);
	}

	public void disablePlugin(Plugin plugin)
	{
		if(!plugins.values().remove(plugin)) return;
		listeners.values().removeIf(owner -> owner == plugin);
		commands.values().removeIf(owner -> owner == plugin);
		((JavaPlugin) plugin).onDisable();
	}

	private void callEvent(Object event)
	{
		for(EventPriority priority : EventPriority.values())
		{
			for(Listener listener : listeners.keySet())
			{
				for(Method method : listener.getClass().getMethods())
				{
					EventHandler handler = method.getAnnotation(EventHandler.class);
					if(handler != null && handler.priority() == priority && method.getParameterTypes()[0].isInstance(event))
					{
						try
						{
							method.invoke(listener, event);
						}
						catch(ReflectiveOperationException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/** Plays one line of the game; false after stop. */
	public boolean play(String line)
	{
		String[] words = line.trim().split("\\s+");
		CommandSender sender = senders.get(words.length > 1 ? words[1] : "");
		Player player = sender instanceof Player ? (Player) sender : null;
		switch(words[0])
		{
			case "join":
				boolean op = words.length > 2 && words[2].equals("op");
				senders.put(words[1], new Player(words[1], op, new HashSet<>(Arrays.asList(words).subList(op ? 3 : 2, words.length)),
						getWorld("world").getSpawnLocation()));
				break;
			case "walk":
				PlayerMoveEvent move = new PlayerMoveEvent(player, new Location(getWorld(words[2]), Double.parseDouble(words[3]),
						Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0));
				callEvent(move);
				if(!move.isCancelled()) player.teleport(move.getTo());
				break;
			case "die":
				PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, player.getWorld().getSpawnLocation());
				callEvent(respawn);
				player.teleport(respawn.getRespawnLocation());
				break;
			case "run":
				String label = words[2].replaceFirst("^/", "");
				if(!commands.containsKey(label)) sender.sendMessage("Unknown command.");
				else if(!commands.get(label).onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 3, words.length))) sender.sendMessage(usages.get(label));
				break;
			case "stop":
				new ArrayList<>(plugins.values()).forEach(this::disablePlugin);
				return false;
			default:
				System.out.println("Unknown action: " + line);
		}
		return true;
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new File(args.length > 0 ? args[0] : "plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			try
			{
				if(!server.play(line)) return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
