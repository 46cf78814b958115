package me.meltalia.beasttokens.libs.libby.logging.adapters;

import me.meltalia.beasttokens.libs.libby.logging.LogLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a logger.
 */
public interface LogAdapter {

    /**
     * Logs a message in a specific logging level.
     *
     * @param level   the log level of this message
     * @param message the message to be logged
     */
    void log(@NotNull LogLevel level, @Nullable String message);

    /**
     * Logs a throwable including details like cause stacktrace in a specific logging level.
     *
     * @param level     the log level of this throwable
     * @param message   the message to be logged
     * @param throwable the throwable to be logged with its stacktrace
     */
    void log(@NotNull LogLevel level, @Nullable String message, @Nullable Throwable throwable);

}
