/*
 * A mesh vertex is a 3D position plus UV, and the one-argument constructor sets UV to (0, 0).
 */
package io.github.meltetro.javamesh;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector2f;
import org.joml.Vector3f;

public record MeshPoint(@NotNull Vector3f position, @NotNull Vector2f uv) {

    public MeshPoint(@NotNull Vector3f position) {
        this(position, new Vector2f());
    }
}
