/*
 * Pairs a shape's placement matrix with its sampled RGB tint.
 */
package io.github.meltetro.javamesh;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

record MeshMatrix(
        @NotNull Matrix4f transformation,
        int tint
) {
}
