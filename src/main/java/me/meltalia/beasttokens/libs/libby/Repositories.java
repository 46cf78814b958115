package me.meltalia.beasttokens.libs.libby;

/**
 * Contains commonly used Maven repositories
 */
public class Repositories {

    /**
     * The default Maven central repository
     */
    public static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";
    /**
     * The Sonatype repository
     */
    public static final String SONATYPE = "https://oss.sonatype.org/content/groups/public/";
    /**
     * The JCenter repository
     */
    public static final String JCENTER = "https://jcenter.bintray.com/";
    /**
     * The JitPack repository
     */
    public static final String JITPACK = "https://jitpack.io/";
    /**
     * Could never be instantiated
     */
    private Repositories() {
        // Throws even when reached through reflection, so this holder of constants is never
        // instantiated.
        throw new UnsupportedOperationException("Private constructor");
    }
}
