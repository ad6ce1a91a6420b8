/*
 * Drives the checkpoint plug-in end to end through the Server class. Each test replays game lines
 * (join, walk, run, die, stop), captures what they print and checks that the expected text occurs
 * in it. The setup before each test builds a fresh server in a temporary folder, joins three
 * players with different permissions, defines three regions and sets two respawn points. Every
 * test therefore starts from the same state.
 */
package com.garnofen.checkpoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckpointPluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Receives all printed output once start redirects System.out; play empties it first, so each
	 * call sees only its own lines.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	// Region hall (priority 1, respawn at 5 5 5) around room (priority 2, at 2 2 2), yard apart.
	@Before
	public void start() throws Exception
	{
		// Autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(out, true));
		// Each plug-in's data folder lands under this temporary folder, so saved files never
		// outlive a test.
		server = new Server(new File(folder.getRoot(), "plugins"));
		// A join line is a name, an optional op flag, then permission nodes: admin is op, bob has
		// none, and alice has the player nodes plus the command node of hall only.
		play("join admin op", "join bob", "join alice checkpoint.tp checkpoint.respawn checkpoint.selfunset checkpoint.regions.hall.command",
				"run admin region define Hall 0 0 0 9 9 9 1", "run admin region define room 0 0 0 3 9 3 2", "run admin region define yard 20 0 0 29 9 9",
				"walk admin world 5 5 5", "run admin checkpoint set", "walk admin world 2 2 2", "run admin checkpoint set");
	}

	/**
	 * Lines run in order and any exception they throw fails the test, since nothing here catches
	 * it.
	 */
	private String play(String... lines)
	{
		out.reset();
		for(String line : lines)
		{
			server.play(line);
		}
		return out.toString();
	}

	private void assertPlays(String expected, String... lines)
	{
		String printed = play(lines);
		// The whole output is the failure message, so a failing test shows what was actually
		// printed.
		assertTrue(printed, printed.contains(expected));
	}

	@Test
	public void enablesFromPluginYmlAndRoutesTheCommand()
	{
		// Server strips the leading slash before lookup; the prefix colours are GOLD and WHITE.
		assertPlays("alice: \u00a76[Checkpoint] \u00a7fYou have no checkpoint!", "run alice /checkpoint");
	}

	@Test
	public void setTakesTheHighestPriorityRegion()
	{
		// Both hall (priority 1) and room (priority 2) contain 1 1 1, so room wins.
		assertPlays("Respawn of region room set!", "walk admin world 1 1 1", "run admin checkpoint set");
	}

	@Test
	public void setNamedRegion()
	{
		// 7 7 7 lies only in hall, yet the named region is used, and YARD matches because region
		// ids are lower-cased.
		assertPlays("Respawn of region yard set!", "walk admin world 7 7 7", "run admin checkpoint set YARD");
	}

	@Test
	public void unsetRemovesTheRespawnPoint()
	{
		assertPlays("Respawn of region removed!", "run admin checkpoint unset hall");
		// Once hall has no respawn point, entering it prints no checkpoint message.
		assertFalse(play("walk alice world 5 1 5").contains("Checkpoint set."));
	}

	@Test
	public void reloadReadsTheFileAndClearsCheckpoints() throws Exception
	{
		// Gives alice a checkpoint first, so the later "no checkpoint" shows that reload cleared
		// it.
		play("walk alice world 6 1 6");
		// Overwrites the saved file with hall at 7 2 8 and no entry for room.
		Files.write(new File(folder.getRoot(), "plugins/WorldGuard-Checkpoint/regions.yml").toPath(), "checkpoint:\n  regions:\n    hall: {world: world, x: 7, y: 2, z: 8}\n".getBytes());
		assertPlays("CONSOLE: Regions reloaded!", "run console checkpoint reload");
		assertPlays("You have no checkpoint!", "run alice checkpoint");
		// 6 1 5 lies in hall only, so the new checkpoint must come from the reloaded file.
		assertPlays("alice is at world 7.0 2.0 8.0", "walk alice world 6 1 5", "run alice checkpoint");
	}

	@Test
	public void debugListsTheRegionsAtThePosition()
	{
		// Regions are listed in definition order, Hall already lower-cased, then the one with the
		// highest priority.
		assertPlays("admin: REG: hall\nadmin: REG: room\nadmin: HP: room", "walk admin world 1 1 1", "run admin checkpoint debug");
	}

	@Test
	public void respawnPointsAreKeptAcrossARestart() throws Exception
	{
		// The new server uses the same folder and redefines only hall, without a priority, so 5 5
		// 5 can only come from what was saved when the plug-ins were disabled.
		play("stop");
		server = new Server(new File(folder.getRoot(), "plugins"));
		play("join alice checkpoint.respawn", "run alice region define hall 0 0 0 9 9 9", "walk alice world 6 1 6");
		assertPlays("alice is at world 5.0 5.0 5.0", "die alice");
	}

	@Test
	public void adminCommandsRefuse()
	{
		// The missing node arrives as a second message to the sender.
		assertPlays("No permission!\nalice: checkpoint.admin", "run alice checkpoint set");
		assertPlays("No permission!\nalice: checkpoint.admin", "run alice checkpoint unset hall");
		// 50 1 50 lies in no region.
		assertPlays("No region at this position!", "walk admin world 50 1 50", "run admin checkpoint set");
		assertPlays("Unknown region!", "run admin checkpoint set cellar");
		// yard exists but has no respawn point, so unset reports it as unknown.
		assertPlays("Unknown region!", "run admin checkpoint unset yard");
	}

	@Test
	public void enteringARegionSetsTheCheckpointOnce()
	{
		assertPlays("Checkpoint set.", "walk alice world 6 1 6");
		// Moving within the same region does not set the checkpoint again.
		assertFalse(play("walk alice world 7 1 7").contains("Checkpoint set."));
		// Entering room, the higher-priority region, counts as a new checkpoint.
		assertPlays("Checkpoint set.", "walk alice world 1 1 1");
		// Passing through no region and then yard, which has no respawn point, keeps room's
		// checkpoint at 2 2 2.
		assertPlays("alice is at world 2.0 2.0 2.0", "walk alice world 50 1 50", "walk alice world 25 1 5", "die alice");
	}

	@Test
	public void respawnIsAtTheCheckpoint()
	{
		assertPlays("Unset it with /checkpoint leave if you don't want to respawn here.\nalice is at world 5.0 5.0 5.0", "walk alice world 6 1 6", "die alice");
		// bob holds no permissions, so he respawns at the world spawn.
		assertPlays("bob is at world 0.0 64.0 0.0", "walk bob world 6 1 6", "die bob");
	}

	@Test
	public void checkpointCommandTeleportsBack()
	{
		// Player.teleport also prints yaw and pitch; only this expectation spells them out.
		assertPlays("alice is at world 5.0 5.0 5.0 0.0 0.0\nalice: \u00a76[Checkpoint] \u00a7fTeleported", "walk alice world 6 1 6",
				"walk alice world 50 1 50", "run alice checkpoint");
	}

	@Test
	public void leaveDropsTheCheckpoint()
	{
		assertPlays("You have no checkpoint, anymore.", "walk alice world 6 1 6", "run alice checkpoint leave");
		// After leave, death falls back to the world spawn.
		assertPlays("alice is at world 0.0 64.0 0.0", "die alice");
	}

	@Test
	public void playerCommandsRefuse()
	{
		assertPlays("No permission!\nbob: checkpoint.tp", "run bob checkpoint");
		assertPlays("No permission!\nbob: checkpoint.selfunset", "run bob checkpoint leave");
		assertPlays("You have no checkpoint!", "run alice checkpoint leave");
		// In room, alice lacks that region's command node, though she holds hall's.
		assertPlays("No permission!\nalice: checkpoint.regions.room.command", "walk alice world 1 1 1", "run alice checkpoint");
	}
}
