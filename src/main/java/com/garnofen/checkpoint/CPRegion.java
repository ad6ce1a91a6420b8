/*
 * Pairs a WorldGuard region name with a respawn location.
 */
package com.garnofen.checkpoint;

import org.bukkit.Location;

public class CPRegion
{
	public String RegionName;
	public Location RespawnLocation;
}
