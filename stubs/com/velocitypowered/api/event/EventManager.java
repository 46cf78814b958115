// Stand-in for the Velocity API: the event manager, as far as this project calls it.
package com.velocitypowered.api.event;

public interface EventManager {

    /**
     * Registers every @Subscribe method of listener on behalf of plugin.
     */
    void register(Object plugin, Object listener);
}
