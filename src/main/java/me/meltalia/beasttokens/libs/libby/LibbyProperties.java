package me.meltalia.beasttokens.libs.libby;

/**
 * Holds generated properties for Libby
 */
public class LibbyProperties {

    /**
     * The version string
     */
    public static final String VERSION = "2.0.0-SNAPSHOT";

    /**
     * The user agent to use for HTTP requests
     */
    public static final String HTTP_USER_AGENT = "libby/" + VERSION;

}
