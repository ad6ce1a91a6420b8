/*
 * Runs the plugin. On enable it checks for WorldGuard, registers the player listener and loads
 * respawn definitions from regions.yml in the data folder. The regions list holds those
 * definitions, and the checkpoints map links player names to one of them. The listener fills the
 * map, and the /checkpoint command reads, clears or edits both. Admin commands change definitions
 * and write the whole list back to the file through saveRegionsConfig, while checkpoints live only
 * in memory and a reload empties them.
 */
package com.garnofen.checkpoint;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class CheckpointPlugin  extends JavaPlugin
{
	public Logger log = Logger.getLogger("minecraft.checkpoint");
	private FileConfiguration regionsConfig = null;
	private File regionsConfigurationFile = null;
	/**
	 * Definitions in load or creation order; names match WorldGuard region IDs case-insensitively.
	 */
	public LinkedList<CPRegion> regions = new LinkedList<CPRegion>();
	/**
	 * Keyed by player name; values point at entries of regions, so an entry removed from regions
	 * leaves stale values that callers filter with regions.contains.
	 */
	public HashMap<String,CPRegion> checkpoints = new HashMap<String, CPRegion>();
	private CPPlayerListener listener = new CPPlayerListener(this);

	public void onDisable()
	{
		
	}

	public void onEnable()
	{
		log.log(Level.INFO, "Enabling WordGuard-Checkpoint!");
		// Without WorldGuard every region lookup would fail, so the plugin disables itself before
		// registering anything.
		if(getWorldGuard()==null)
		{
			log.log(Level.INFO, "No WorldGuard found! Disabling!");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		
		getServer().getPluginManager().registerEvents(listener, this);

		regionsConfigurationFile = new File(getDataFolder(), "regions.yml");

		log.log(Level.INFO, "Data will be saved in " + regionsConfigurationFile.getPath());
		
		// The file path must be set before reloadRegions, which reads it, and this first load also
		// gives saveRegionsConfig a configuration to write into.
		reloadRegions();
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		// Dispatch is by argument count: none teleports to the checkpoint, one word handles leave,
		// set, reload and debug, and two words handle set and unset with a region name; anything
		// unmatched returns false.
		if(label.equalsIgnoreCase("checkpoint"))
		{
			if(args.length==0)
			{
				if(sender instanceof Player)
				{
					CPRegion toport = checkpoints.get(sender.getName());
					if(!sender.hasPermission("checkpoint.tp"))
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
						sender.sendMessage("checkpoint.tp");
						return true;
					}
					if(toport!=null && regions.contains(toport))
					{
						// Teleporting also needs a per-region permission built from the lowercased
						// name, so region Spawn needs checkpoint.regions.spawn.command.
						if(sender.hasPermission("checkpoint.regions." + toport.RegionName.toLowerCase() + ".command"))
						{
							((Player)sender).teleport(toport.RespawnLocation);
							sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "Teleported to checkpoint.");
						}
						else
						{
							sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
							sender.sendMessage("checkpoint.regions." + toport.RegionName.toLowerCase() + ".command");
						}
					}
					else
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "You have no checkpoint!");
					}
				}
			}
			else if(args.length==1)
			{
				if(args[0].equalsIgnoreCase("leave"))
				{
					String name = ((Player)sender).getName();
					CPRegion current = checkpoints.get(name);
					if(!sender.hasPermission("checkpoint.selfunset"))
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
						sender.sendMessage("checkpoint.selfunset");
						return true;
					}
					// A stale checkpoint counts as none, so leaving it reports that there is no
					// checkpoint.
					if(current!=null && regions.contains(current))
					{
						checkpoints.remove(name);
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.GREEN + "You have no checkpoint, anymore.");
					}
					else
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "You have no checkpoint!");
					}
				}
				else if(args[0].equalsIgnoreCase("set"))
				{	
					if(!sender.hasPermission("checkpoint.admin") && !sender.isOp())
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
						sender.sendMessage("checkpoint.admin");
						return true;
					}
					if(sender instanceof Player)
					{
						// Uses the highest-priority region at the player's position, so where
						// regions overlap the one with the larger priority gets the definition.
						ProtectedRegion reg = getMatchingRegionFor(((Player) sender).getLocation());
						if(reg==null)
						{
							sender.sendMessage("No region at this position!");
							return true;
						}
						CPRegion def = GetOrCreateDef(reg.getId());
						// The respawn point takes the player's position and facing, replacing any
						// earlier one.
						def.RespawnLocation = ((Player) sender).getLocation();
						saveRegionsConfig();
						sender.sendMessage("Respawn of region " + reg.getId() + " set!");
					}
				}
				else if(args[0].equalsIgnoreCase("reload") && (sender.hasPermission("checkpoint.admin") || sender.isOp()))
				{
					// Reached only by admins or ops, because the permission is part of the
					// condition; other senders fall through to the final return false instead of
					// getting a message.
					reloadRegions();
					// Clearing is needed because reloading builds new definition objects, and old
					// map values would no longer be found in regions.
					checkpoints.clear();
					sender.sendMessage("Regions reloaded!");
				}
				else if(args[0].equalsIgnoreCase("debug") && (sender.hasPermission("checkpoint.admin") || sender.isOp()))
				{
					Player player = (Player) sender;
					for(ProtectedRegion reg : getWorldGuard().getRegionManager(player.getWorld()).getApplicableRegions(player.getLocation()))
					{
						sender.sendMessage("REG: " + reg.getId());
					}
					ProtectedRegion highest = listener.GetRegionWithHighestPriority(player.getLocation());
					if(highest!=null)
					{
						sender.sendMessage("HP: " + highest.getId());
					}
					return false;
				}
			}
			else if(args.length==2)
			{
				if(args[0].equalsIgnoreCase("set"))
				{	
					if(!sender.hasPermission("checkpoint.admin") && !sender.isOp())
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
						sender.sendMessage("checkpoint.admin");
						return true;
					}
					if(sender instanceof Player)
					{
						// Looks the name up only in the sender's current world.
						ProtectedRegion reg = getWorldGuard().getRegionManager(((Player) sender).getLocation().getWorld()).getRegion(args[1]);
						if(reg==null)
						{
							sender.sendMessage("Unknown region!");
							return true;
						}
						CPRegion def = GetOrCreateDef(reg.getId());
						def.RespawnLocation = ((Player) sender).getLocation();
						saveRegionsConfig();
						sender.sendMessage("Respawn of region " + reg.getId() + " set!");
					}
				}
				else if(args[0].equalsIgnoreCase("unset"))
				{	
					if(!sender.hasPermission("checkpoint.admin") && !sender.isOp())
					{
						sender.sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "No permission!");
						sender.sendMessage("checkpoint.admin");
						return true;
					}
					if(sender instanceof Player)
					{
						for(CPRegion reg : regions)
						{
							// Returning right after the removal ends the loop, so the list is not
							// iterated after being changed.
							if(reg.RegionName.equalsIgnoreCase(args[1]))
							{
								regions.remove(reg);
								saveRegionsConfig();
								sender.sendMessage("Respawn of region removed!");
								return true;
							}
						}
						sender.sendMessage("Unknown region!");
						return true;
					}
				}
			}
					return false;
		}
		return false;
	}
	
	/**
	 * Rebuilds the regions list from the file. The list is cleared first, so a missing
	 * checkpoint.regions section leaves it empty. Each entry is parsed inside its own try, so one
	 * bad entry is skipped while the rest load. Missing coordinates and angles default to 0.
	 */
	public void reloadRegions()
	{
		reloadRegionConfig();
		regions.clear();
		
		try
		{
			if(!getRegionConfig().isSet("checkpoint.regions")) return;
			
			for(String name : getRegionConfig().getConfigurationSection("checkpoint.regions").getKeys(false))
			{
				try 
				{
					String base = "checkpoint.regions." + name + ".";
					CPRegion reg = new CPRegion();
					reg.RegionName = name;
					String world = getRegionConfig().getString(base + "world");
					double x = getRegionConfig().getDouble(base + "x", 0);
					double y = getRegionConfig().getDouble(base + "y", 0);
					double z = getRegionConfig().getDouble(base + "z", 0);
					double yaw = getRegionConfig().getDouble(base + "yaw", 0);
					double pitch = getRegionConfig().getDouble(base + "pitch", 0);

					World w = getServer().getWorld(world);
					reg.RespawnLocation = new Location(w, x, y, z, (float)yaw, (float)pitch);
					regions.add(reg);
					log.log(Level.INFO, "Loaded region checkpoint for " + name);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the existing definition whose name matches case-insensitively, otherwise appends a
	 * new one with no respawn location. The save here writes nothing for the new entry, since
	 * entries with a null location are skipped; callers set the location and save again.
	 */
	public CPRegion GetOrCreateDef(String name)
	{
		for(CPRegion reg : regions)
		{
			if(reg.RegionName.equalsIgnoreCase(name))
			{
				return reg;
			}
		}
		CPRegion newreg = new CPRegion();
		newreg.RegionName = name;
		regions.add(newreg);
		saveRegionsConfig();
		return newreg;
	}
	public void reloadRegionConfig()
	{
		regionsConfig = YamlConfiguration.loadConfiguration(regionsConfigurationFile);
	}

	/**
	 * Loads the file lazily on first use; later calls return the same object until
	 * reloadRegionConfig replaces it.
	 */
	public FileConfiguration getRegionConfig() 
	{	
		if (regionsConfig == null) 
		{
			this.reloadRegionConfig();
		}
		return regionsConfig;
	}
	/**
	 * Rewrites the whole checkpoint.regions section from the list. The section is cleared first so
	 * removed definitions disappear from the file, then each entry with a location writes its
	 * world name, coordinates, yaw and pitch. It uses regionsConfig directly, so a configuration
	 * must already have been loaded. A failed write is logged and the in-memory list is kept.
	 */
	public void saveRegionsConfig()
	{
		regionsConfig.set("checkpoint.regions", null);
		for(CPRegion reg : regions)
		{
			if(reg.RespawnLocation==null) continue;
			log.log(Level.INFO, "Saving " + reg.RegionName + "  -  " + reg.RespawnLocation);
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".world", reg.RespawnLocation.getWorld().getName());
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".x", reg.RespawnLocation.getX());
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".y", reg.RespawnLocation.getY());
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".z", reg.RespawnLocation.getZ());
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".yaw", reg.RespawnLocation.getYaw());
			regionsConfig.set("checkpoint.regions." + reg.RegionName + ".pitch", reg.RespawnLocation.getPitch());
		}

		try 
		{
			if (!regionsConfigurationFile.exists()) 
			{
				// Creates only the data folder itself, one level up from the file.
				regionsConfigurationFile.getParentFile().mkdir();
				regionsConfigurationFile.createNewFile();
			}
			regionsConfig.save(regionsConfigurationFile);
			log.log(Level.INFO, "Checkpoints saved.");
		} 
		catch (IOException ex) 
		{
			log.log(Level.SEVERE, "Could not save config to " + regionsConfigurationFile, ex);
		}
	}
	
	/**
	 * Returns null when no plugin named WorldGuard is loaded or it is not a WorldGuardPlugin;
	 * onEnable relies on this to disable the plugin.
	 */
	WorldGuardPlugin getWorldGuard() 
	{
	    Plugin plugin = getServer().getPluginManager().getPlugin("WorldGuard");
	 
	    // WorldGuard may not be loaded
	    if (plugin == null || !(plugin instanceof WorldGuardPlugin)) {
	        return null;
	    }
	    return (WorldGuardPlugin) plugin;
	}
	
	/**
	 * Finds the highest-priority region at the location by ID, with ties going to the first ID
	 * listed. Any exception gives null, which the set command reports as no region at this
	 * position.
	 */
	public ProtectedRegion getMatchingRegionFor(Location loc)
	{
		try
		{
			RegionManager mgr = getWorldGuard().getGlobalRegionManager().get(loc.getWorld());
			List<String> regionsatpos = mgr.getApplicableRegionsIDs(new Vector(loc.getX(), loc.getY(), loc.getZ()));
			ProtectedRegion highestpriorityatpos = null;
			int prior = Integer.MIN_VALUE;
			for(String regionname : regionsatpos)
			{
				ProtectedRegion reg = mgr.getRegion(regionname);
				if(reg.getPriority() > prior)
				{
					highestpriorityatpos = reg;
					prior = reg.getPriority();
				}
			}
			return highestpriorityatpos;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
