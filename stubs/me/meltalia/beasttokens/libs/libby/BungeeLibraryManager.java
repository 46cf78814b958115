// Stand-in for the missing part of the vendored library manager (libby): the BungeeCord side, which
// adds library jars to the plugin's URLClassLoader and logs through the plugin's java.util.logging
// logger.
package me.meltalia.beasttokens.libs.libby;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import me.meltalia.beasttokens.libs.libby.logging.LogLevel;
import me.meltalia.beasttokens.libs.libby.logging.adapters.LogAdapter;

import net.md_5.bungee.api.plugin.Plugin;

public class BungeeLibraryManager extends LibraryManager {

    private final URLClassLoader classLoader;

    /**
     * @param plugin the plugin whose class loader gets the libraries
     * @param folder the folder that holds the libs folder, usually the plugin's data folder
     */
    public BungeeLibraryManager(Plugin plugin, String folder) {
        // In this stub, folder is a whole path (relative ones resolve against the working
        // directory) and the manager keeps jars in a libs folder inside it, unlike libby, whose
        // second constructor argument names a folder inside the plugin's data folder that holds
        // the jars directly.
        super(new JavaLogAdapter(plugin.getLogger()), Paths.get(folder));
        this.classLoader = (URLClassLoader) plugin.getClass().getClassLoader();
    }

    @Override
    protected void addToClasspath(Path file) {
        try {
            addUrl().invoke(classLoader, file.toUri().toURL());
        } catch (Throwable e) {
            String message = "Failed to add " + file + " to the plugin's class loader";
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Finds the protected URLClassLoader.addURL without JVM flags. BungeeCord's PluginClassloader
     * is a subclass in an unnamed module, so a lookup inside it may call addURL on it. Any other
     * loader (a plain URLClassLoader, for one) falls back to the JDK's trusted lookup, reached
     * through sun.misc.Unsafe.
     */
    private MethodHandle addUrl() throws ReflectiveOperationException {
        MethodType type = MethodType.methodType(void.class, URL.class);
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(classLoader.getClass(), MethodHandles.lookup());
            return lookup.findVirtual(URLClassLoader.class, "addURL", type);
        } catch (IllegalAccessException e) {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            MethodHandles.Lookup trusted = (MethodHandles.Lookup) unsafe.getObject(
                    unsafe.staticFieldBase(implLookup), unsafe.staticFieldOffset(implLookup));
            return trusted.findVirtual(URLClassLoader.class, "addURL", type);
        }
    }

    /**
     * Passes libby's levels to a java.util.logging logger.
     */
    private static class JavaLogAdapter implements LogAdapter {

        private final java.util.logging.Logger logger;

        JavaLogAdapter(java.util.logging.Logger logger) {
            this.logger = logger;
        }

        @Override
        public void log(LogLevel level, String message) {
            logger.log(toJava(level), message);
        }

        @Override
        public void log(LogLevel level, String message, Throwable throwable) {
            logger.log(toJava(level), message, throwable);
        }

        private static Level toJava(LogLevel level) {
            switch (level) {
                case DEBUG:
                    return Level.FINE;
                case WARN:
                    return Level.WARNING;
                case ERROR:
                    return Level.SEVERE;
                default:
                    return Level.INFO;
            }
        }

    }

}
