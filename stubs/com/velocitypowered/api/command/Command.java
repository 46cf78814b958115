// Stand-in for the Velocity API: base type of every command.
package com.velocitypowered.api.command;

public interface Command {
}
