// Stand-in for the missing part of the vendored library manager (libby): downloads, relocates and
// keeps library jars, then hands them to the platform to put on the plugin's class path.
package me.meltalia.beasttokens.libs.libby;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import me.lucko.jarrelocator.JarRelocator;
import me.meltalia.beasttokens.libs.libby.logging.Logger;
import me.meltalia.beasttokens.libs.libby.logging.adapters.LogAdapter;

/**
 * Keeps each library as {@code <folder>/libs/<group path>/<artifact>/<version>/<artifact>-<version>.jar},
 * downloaded once from the added repositories. A library with relocations is loaded from
 * {@code <artifact>-<version>-relocated.jar} beside it, also made only once.
 */
public abstract class LibraryManager {

    protected final Logger logger;
    private final Path libsFolder;
    private final List<String> repositories = new ArrayList<>();

    protected LibraryManager(LogAdapter logAdapter, Path folder) {
        this.logger = new Logger(logAdapter);
        this.libsFolder = folder.resolve("libs");
    }

    /**
     * Puts the jar on the plugin's class path.
     */
    protected abstract void addToClasspath(Path file);

    public void addMavenCentral() {
        repositories.add(Repositories.MAVEN_CENTRAL);
    }

    /**
     * Downloads the library if it is not kept yet, relocates it if asked, and loads it.
     *
     * @throws RuntimeException if the library can't be downloaded, relocated or loaded
     */
    public void loadLibrary(Library library) {
        Path file = libsFolder.resolve(library.getPath());
        if (!Files.exists(file)) {
            download(library, file);
        }
        if (!library.getRelocations().isEmpty()) {
            file = relocate(library, file);
        }
        addToClasspath(file);
    }

    private void download(Library library, Path file) {
        IOException cause = null;
        for (String repository : repositories) {
            // No checksum is checked after download in this stub, unlike libby, which compares the
            // jar with a checksum given on the library and fails on a mismatch.
            String url = repository + library.getPath();
            try {
                Files.createDirectories(file.getParent());
                Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", LibbyProperties.HTTP_USER_AGENT);
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Downloaded library " + url);
                    return;
                } finally {
                    Files.deleteIfExists(temp);
                }
            } catch (IOException e) {
                logger.debug("Could not download " + url, e);
                cause = e;
            }
        }
        String message = "Failed to download library " + library.getPath() + " from " + repositories;
        logger.error(message, cause);
        throw new RuntimeException(message, cause);
    }

    private Path relocate(Library library, Path file) {
        Path relocated = file.resolveSibling(library.getArtifactId() + '-' + library.getVersion() + "-relocated.jar");
        if (Files.exists(relocated)) {
            return relocated;
        }
        try {
            Path temp = Files.createTempFile(file.getParent(), relocated.getFileName().toString(), ".tmp");
            try {
                // This stub calls jar-relocator directly, so it must already be on the plugin's
                // class path, unlike libby, which downloads jar-relocator and its ASM libraries
                // and runs them in a separate class loader.
                new JarRelocator(file.toFile(), temp.toFile(), library.getRelocations()).run();
                Files.move(temp, relocated, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException | RuntimeException e) {
            String message = "Failed to relocate library " + file;
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
        return relocated;
    }

}
