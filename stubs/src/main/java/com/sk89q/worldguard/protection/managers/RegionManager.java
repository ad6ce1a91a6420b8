// Replacement for WorldGuard's RegionManager.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;

public class RegionManager
{
	private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

	public void addRegion(ProtectedRegion region)
	{
		regions.put(region.getId(), region);
	}

	public ProtectedRegion getRegion(String id)
	{
		return regions.get(id.toLowerCase());
	}

	/**
	 * Returns a plain list, where WorldGuard returns an ApplicableRegionSet.
	 */
	public List<ProtectedRegion> getApplicableRegions(Location loc)
	{
		List<ProtectedRegion> found = new ArrayList<>();
		for(String id : getApplicableRegionsIDs(new Vector(loc.getX(), loc.getY(), loc.getZ())))
		{
			found.add(regions.get(id));
		}
		return found;
	}

	public List<String> getApplicableRegionsIDs(Vector point)
	{
		List<String> ids = new ArrayList<>();
		for(ProtectedRegion region : regions.values())
		{
			if(region.contains(point)) ids.add(region.getId());
		}
		return ids;
	}
}
