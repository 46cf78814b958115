package me.meltalia.beasttokens.libs.libby;

/**
 * Resolution mode for repositories
 */
public enum RepositoryResolutionMode {

    /**
     * Resolve using the default repositories
     */
    DEFAULT,

    /**
     * Resolve using the global repositories first, then the library repositories
     */
    GLOBAL_FIRST,

    /**
     * Resolve using the library repositories first, then the global repositories
     */
    LIBRARY_FIRST;

}
