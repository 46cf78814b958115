// Stand-in for the Velocity API: the command manager, as far as this project calls it.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(CommandMeta meta);
}
