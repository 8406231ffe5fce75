/*
 * Parsed mesh output that becomes shapes, with optional per-shape material names that default to
 * null.
 */
package io.github.meltetro.javamesh.parser;

import io.github.meltetro.javamesh.MeshShape;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MeshParseResult {
    default @Nullable String material(int index) {
        return null;
    }

    @NotNull List<MeshShape> toShape();
}
