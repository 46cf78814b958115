package me.meltalia.beasttokens.libs.libby.logging;

import java.util.Objects;

import me.meltalia.beasttokens.libs.libby.logging.adapters.LogAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs messages
 */
public class Logger {

    /**
     * The adapter is final and never null. The level starts at INFO, so DEBUG messages are dropped
     * until setLevel lowers it.
     */
    private final LogAdapter adapter;
    private LogLevel level = LogLevel.INFO;

    /**
     * Creates a new Logger
     *
     * @param adapter the adapter to initialise the logger with
     */
    public Logger(@NotNull LogAdapter adapter) {
        // Fails at construction with a NullPointerException naming "adapter", instead of failing
        // at the first log call.
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    /**
     * Gets the level of messages this logger will log
     *
     * @return the log level
     */
    @NotNull
    public LogLevel getLevel() {
        return level;
    }

    /**
     * Sets the level of messages this logger will log
     *
     * @param level the log level
     */
    public void setLevel(@NotNull LogLevel level) {
        // Null is rejected, so canLog always has a threshold to compare against.
        this.level = Objects.requireNonNull(level, "level");
    }

    /**
     * Can the provided log level send messages
     *
     * @param level the tested log level
     * @return if the logger can print message of this level
     */
    private boolean canLog(@NotNull LogLevel level) {
        // Depends on LogLevel declaration order. A message passes when its level is at or above
        // the threshold. For example, with WARN set, WARN and ERROR pass while INFO and DEBUG are
        // dropped. A null level throws NullPointerException.
        return Objects.requireNonNull(level, "level").compareTo(this.level) >= 0;
    }

    /**
     * Logs a message
     *
     * @param level   the log level
     * @param message the message
     */
    public void log(@NotNull LogLevel level, @Nullable String message) {
        // All filtering happens here, so adapters only receive messages that passed the level
        // check. A null message is passed through unchanged.
        if (canLog(level)) {
            adapter.log(level, message);
        }
    }

    /**
     * Logs a message
     *
     * @param level     the log level
     * @param message   the message
     * @param throwable the throwable to print
     */
    public void log(@NotNull LogLevel level, @Nullable String message, @Nullable Throwable throwable) {
        // Filtered the same way as log without a throwable. A null throwable reaches the adapter
        // as is.
        if (canLog(level)) {
            adapter.log(level, message, throwable);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param message the message
     */
    public void debug(String message) {
        log(LogLevel.DEBUG, message);
    }

    /**
     * Logs a debug message.
     *
     * @param message   the message
     * @param throwable the throwable to print
     */
    public void debug(@Nullable String message, @Nullable Throwable throwable) {
        log(LogLevel.DEBUG, message, throwable);
    }

    /**
     * Logs an info message.
     *
     * @param message the message
     */
    public void info(@Nullable String message) {
        log(LogLevel.INFO, message);
    }

    /**
     * Logs an info message.
     *
     * @param message   the message
     * @param throwable the throwable to print
     */
    public void info(@Nullable String message, @Nullable Throwable throwable) {
        log(LogLevel.INFO, message, throwable);
    }

    /**
     * Logs a warn message.
     *
     * @param message the message
     */
    public void warn(@Nullable String message) {
        log(LogLevel.WARN, message);
    }

    /**
     * Logs a warn message.
     *
     * @param message   the message
     * @param throwable the throwable to print
     */
    public void warn(@Nullable String message, @Nullable Throwable throwable) {
        log(LogLevel.WARN, message, throwable);
    }

    /**
     * Logs an error message.
     *
     * @param message the message
     */
    public void error(@Nullable String message) {
        log(LogLevel.ERROR, message);
    }

    /**
     * Logs an error message.
     *
     * @param message   the message
     * @param throwable the throwable to print
     */
    public void error(@Nullable String message, @Nullable Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }

}
