// Stand-in for the missing part of the vendored library manager (libby): a Maven library to load
// at run time, with the relocations to apply to it.
package me.meltalia.beasttokens.libs.libby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.lucko.jarrelocator.Relocation;

/**
 * A library given by its Maven coordinates. Coordinates and relocation patterns may write {} for
 * a dot, so that the shade step leaves them alone; the builder turns them back.
 */
public class Library {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final List<Relocation> relocations;

    private Library(String groupId, String artifactId, String version, List<Relocation> relocations) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.relocations = Collections.unmodifiableList(relocations);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public List<Relocation> getRelocations() {
        return relocations;
    }

    /**
     * The path of the jar below a repository or the libs folder, for example
     * com/zaxxer/HikariCP/4.0.3/HikariCP-4.0.3.jar.
     */
    public String getPath() {
        // The path never has a classifier in this stub, unlike libby, whose builder accepts one
        // and puts it before .jar.
        return groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/' + artifactId + '-' + version + ".jar";
    }

    private static String dots(String value) {
        return value.replace("{}", ".");
    }

    public static class Builder {

        private String groupId;
        private String artifactId;
        private String version;
        private final List<Relocation> relocations = new ArrayList<>();

        public Builder groupId(String groupId) {
            this.groupId = dots(groupId);
            return this;
        }

        public Builder artifactId(String artifactId) {
            this.artifactId = dots(artifactId);
            return this;
        }

        public Builder version(String version) {
            this.version = dots(version);
            return this;
        }

        /**
         * Moves the package pattern (and its subpackages) to relocatedPattern.
         */
        public Builder relocate(String pattern, String relocatedPattern) {
            relocations.add(new Relocation(dots(pattern), dots(relocatedPattern)));
            return this;
        }

        public Library build() {
            // Build never checks the coordinates in this stub, so a missing groupId, artifactId or
            // version only fails later, unlike libby, which rejects null coordinates when the
            // Library is made.
            return new Library(groupId, artifactId, version, relocations);
        }

    }

}
