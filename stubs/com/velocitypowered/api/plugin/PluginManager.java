// Stand-in for the Velocity API: the plugin manager, as far as this project calls it.
package com.velocitypowered.api.plugin;

import java.nio.file.Path;

public interface PluginManager {

    /**
     * Adds the jar or folder at path to the class loader of the given plugin instance.
     */
    void addToClasspath(Object plugin, Path path);
}
