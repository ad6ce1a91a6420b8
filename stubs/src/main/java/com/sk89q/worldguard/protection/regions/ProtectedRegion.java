// Replacement for WorldGuard's cuboid region.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.Vector;

/**
 * Concrete here; WorldGuard's ProtectedRegion is abstract, with ProtectedCuboidRegion for cuboids.
 */
public class ProtectedRegion
{
	private final String id;
	private final int priority;
	private final Vector corner1, corner2;

	public ProtectedRegion(String id, Vector corner1, Vector corner2, int priority)
	{
		this.id = id.toLowerCase();
		this.corner1 = corner1;
		this.corner2 = corner2;
		this.priority = priority;
	}

	public String getId()
	{
		return id;
	}

	public int getPriority()
	{
		return priority;
	}

	private static boolean between(double value, double a, double b)
	{
		return value >= Math.min(a, b) && value < Math.max(a, b) + 1;
	}

	public boolean contains(Vector point)
	{
		return between(point.x, corner1.x, corner2.x) && between(point.y, corner1.y, corner2.y) && between(point.z, corner1.z, corner2.z);
	}
}
