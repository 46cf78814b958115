// Stand-in for the Velocity API: the proxy console (kept as its own type so compiled callers match the real API).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
