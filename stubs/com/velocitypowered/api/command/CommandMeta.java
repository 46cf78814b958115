// Stand-in for the Velocity API: the names a command is registered under.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    /**
     * The primary name followed by the aliases.
     */
    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
