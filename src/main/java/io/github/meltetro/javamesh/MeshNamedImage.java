/*
 * Looks textures up by name; a null or unknown name falls back to MeshImage.EMPTY, the 16 by 16
 * placeholder, so a missing texture still yields an image to sample.
 */
package io.github.meltetro.javamesh;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record MeshNamedImage(@NotNull Map<String, MeshImage> images) {
    public static final MeshNamedImage EMPTY = new MeshNamedImage(Collections.emptyMap());

    public @NotNull MeshImage get(@Nullable String name) {
        return name == null ? MeshImage.EMPTY : images.getOrDefault(name, MeshImage.EMPTY);
    }
}
