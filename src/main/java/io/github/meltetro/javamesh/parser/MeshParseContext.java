/*
 * Bundles a mesh name, a scale factor and loaders keyed by asset name, which a parser opens on
 * demand. The builder collects loaders and wraps them in an unmodifiable view when built.
 */
package io.github.meltetro.javamesh.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.val;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record MeshParseContext(@NotNull String name, float scale, @NotNull Map<String, StreamLoader> loaders) {

    /**
     * Callers own each returned stream; ObjParser closes every stream it opens.
     */
    public interface StreamLoader {
        @NotNull
        InputStream load() throws IOException;
    }

    public static @NotNull Builder builder(@NotNull String name) {
        return new Builder(name);
    }

    /**
     * Throws NullPointerException when no loader is registered under the key, instead of returning
     * null.
     */
    public @NotNull InputStream loadExtension(@NotNull String extension) throws IOException {
        return Objects.requireNonNull(loadExtensionOrNull(extension));
    }
    public @Nullable InputStream loadExtensionOrNull(@NotNull String extension) throws IOException {
        // Keys match exactly as given to asset, so "obj" finds only an asset registered as "obj".
        val loader = loaders.get(extension);
        return loader != null ? loader.load() : null;
    }

    public static final class Builder {
        private final String name;
        /**
         * The default of 1 leaves coordinates unchanged.
         */
        private float scale = 1;
        private final Map<String, StreamLoader> loaders = new HashMap<>();

        private Builder(@NotNull String name) {
            this.name = name;
        }

        @NotNull
        public Builder asset(@NotNull String name, @NotNull StreamLoader loader) {
            // Registering the same key again replaces the earlier loader.
            loaders.put(name, loader);
            return this;
        }
        @NotNull
        @Contract(value = "_ -> this", mutates = "this")
        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public @NotNull MeshParseContext build() {
            // The map is wrapped, not copied, so assets added to this builder afterwards also
            // appear in contexts it already built.
            return new MeshParseContext(name, scale, Collections.unmodifiableMap(loaders));
        }
    }
}
