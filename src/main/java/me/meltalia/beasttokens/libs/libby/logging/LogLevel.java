package me.meltalia.beasttokens.libs.libby.logging;

/**
 * Log levels.
 */
public enum LogLevel {

    /**
     * Debug messages
     */
    DEBUG,

    /**
     * Info messages
     */
    INFO,

    /**
     * Warn messages
     */
    WARN,

    /**
     * Error messages
     */
    ERROR

}
