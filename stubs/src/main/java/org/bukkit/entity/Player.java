// Stand-in for Bukkit's Player: prints each new position.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender
{
	private Location location;

	public Player(String name, boolean op, Set<String> permissions, Location location)
	{
		super(name, op, permissions);
		this.location = location;
	}

	public Location getLocation()
	{
		return location;
	}

	public World getWorld()
	{
		return location.getWorld();
	}

	public boolean teleport(Location location)
	{
		this.location = location;
		// Prints every teleport, which Bukkit's Player does not.
		System.out.println(getName() + " is at " + location);
		return true;
	}
}
