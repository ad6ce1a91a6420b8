// Replacement for the WorldGuard plug-in: regions in memory, made with /region define.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.protection.GlobalRegionManager;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin
{
	private final GlobalRegionManager globalRegionManager = new GlobalRegionManager();

	public GlobalRegionManager getGlobalRegionManager()
	{
		return globalRegionManager;
	}

	public RegionManager getRegionManager(World world)
	{
		return globalRegionManager.get(world);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		// Unlike WorldGuard's define, which uses the WorldEdit selection, corners come as six
		// integer arguments plus optional priority.
		if(!(sender instanceof Player) || args.length < 8 || !args[0].equalsIgnoreCase("define")) return false;
		double[] c = new double[6];
		for(int i = 0; i < 6; i++)
		{
			c[i] = Integer.parseInt(args[i + 2]);
		}
		ProtectedRegion region = new ProtectedRegion(args[1], new Vector(c[0], c[1], c[2]), new Vector(c[3], c[4], c[5]),
				args.length > 8 ? Integer.parseInt(args[8]) : 0);
		getRegionManager(((Player) sender).getWorld()).addRegion(region);
		sender.sendMessage("Region " + region.getId() + " defined.");
		return true;
	}
}
