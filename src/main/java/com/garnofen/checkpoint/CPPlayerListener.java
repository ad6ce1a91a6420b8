/*
 * Tracks each player's current checkpoint and uses it at respawn. On every uncancelled move it
 * picks the highest-priority WorldGuard region at the destination. If the plugin has a respawn
 * definition with that region's name, it records that definition in the plugin's shared
 * checkpoints map. On respawn it sends the player to the recorded definition's location. The
 * plugin's debug command also calls the priority lookup.
 */
package com.garnofen.checkpoint;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class CPPlayerListener implements Listener
{
	public CheckpointPlugin plugin;
	
	public CPPlayerListener(CheckpointPlugin pl)
	{
		plugin = pl;
	}
	
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerMove(PlayerMoveEvent event)
	{
		if(event.isCancelled()) return;
		// If the highest region has no definition, the player keeps any earlier checkpoint.
		ProtectedRegion reg = GetRegionWithHighestPriority(event.getTo());
		if(reg!=null)
		{
			CPRegion current = plugin.checkpoints.get(event.getPlayer().getName());
			for(CPRegion def : plugin.regions)
			{
				if(def.RegionName.equalsIgnoreCase(reg.getId()))
				{
					// Comparing by identity keeps the message from repeating on every step inside
					// the same region.
					if(current==def) return;
					plugin.checkpoints.put(event.getPlayer().getName(), def);
					event.getPlayer().sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "Checkpoint set.");
					
					return;
				}
			}
		}
	}
	
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onPlayerRespawn(PlayerRespawnEvent event)
	{
		CPRegion current = plugin.checkpoints.get(event.getPlayer().getName());
		// The contains check drops checkpoints whose definition was unset or replaced by a reload.
		if(current!=null && plugin.regions.contains(current) && event.getPlayer().hasPermission("checkpoint.respawn"))
		{
			event.setRespawnLocation(current.RespawnLocation);
			event.getPlayer().sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.WHITE + "Respawn at checkpoint.");
			if(event.getPlayer().hasPermission("checkpoint.selfunset"))
			{
				event.getPlayer().sendMessage(ChatColor.GOLD + "[Checkpoint] " + ChatColor.GREEN + "Unset it with /checkpoint leave if you don't want to respawn here.");
			}
		}
	}
	
	public ProtectedRegion GetRegionWithHighestPriority(Location loc)
	{
		ProtectedRegion output = null;
		int Prio = Integer.MIN_VALUE;
		for(ProtectedRegion reg : plugin.getWorldGuard().getRegionManager(loc.getWorld()).getApplicableRegions(loc))
		{
			// Strict comparison keeps the first region found on ties, and with priorities 0 and 10
			// overlapping the 10 region wins; null means no region applies.
			if(reg.getPriority()>Prio)
			{
				output = reg;
				Prio = reg.getPriority();
			}
		}
		return output;
	}

}
