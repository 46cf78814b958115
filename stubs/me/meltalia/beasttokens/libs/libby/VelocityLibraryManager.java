// Stand-in for the missing part of the vendored library manager (libby): the Velocity side, which
// adds library jars through the proxy's plugin manager and logs through the plugin's slf4j logger.
package me.meltalia.beasttokens.libs.libby;

import com.velocitypowered.api.plugin.PluginManager;

import java.nio.file.Path;

import me.meltalia.beasttokens.libs.libby.logging.LogLevel;
import me.meltalia.beasttokens.libs.libby.logging.adapters.LogAdapter;

public class VelocityLibraryManager extends LibraryManager {

    private final Object plugin;
    private final PluginManager pluginManager;

    /**
     * @param plugin        the plugin instance whose class path gets the libraries
     * @param logger        the logger for download and relocation messages
     * @param dataDirectory the folder that holds the libs folder
     * @param pluginManager the proxy's plugin manager
     */
    public VelocityLibraryManager(Object plugin, org.slf4j.Logger logger, Path dataDirectory, PluginManager pluginManager) {
        super(new Slf4jLogAdapter(logger), dataDirectory);
        this.plugin = plugin;
        this.pluginManager = pluginManager;
    }

    @Override
    protected void addToClasspath(Path file) {
        pluginManager.addToClasspath(plugin, file);
    }

    /**
     * Passes libby's levels to an slf4j logger.
     */
    private static class Slf4jLogAdapter implements LogAdapter {

        private final org.slf4j.Logger logger;

        Slf4jLogAdapter(org.slf4j.Logger logger) {
            this.logger = logger;
        }

        @Override
        public void log(LogLevel level, String message) {
            log(level, message, null);
        }

        @Override
        public void log(LogLevel level, String message, Throwable throwable) {
            switch (level) {
                case DEBUG:
                    logger.debug(message, throwable);
                    break;
                case WARN:
                    logger.warn(message, throwable);
                    break;
                case ERROR:
                    logger.error(message, throwable);
                    break;
                default:
                    logger.info(message, throwable);
                    break;
            }
        }

    }

}
