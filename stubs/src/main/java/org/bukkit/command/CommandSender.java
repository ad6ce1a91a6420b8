// Stand-in for Bukkit's CommandSender: prints what is sent to it.
package org.bukkit.command;

import java.util.Set;

public class CommandSender
{
	private final String name;
	private final boolean op;
	private final Set<String> permissions;

	public CommandSender(String name, boolean op, Set<String> permissions)
	{
		this.name = name;
		this.op = op;
		this.permissions = permissions;
	}

	public String getName()
	{
		return name;
	}

	public void sendMessage(String message)
	{
		// Prints to standard output instead of delivering to the sender.
		System.out.println(name + ": " + message);
	}

	public boolean hasPermission(String permission)
	{
		return op || permissions.contains(permission);
	}

	public boolean isOp()
	{
		return op;
	}
}
