/*
 * Turns the streams a parse context supplies into a parse result.
 */
package io.github.meltetro.javamesh.parser;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface MeshParser {
    @NotNull
    MeshParseResult parse(@NotNull MeshParseContext context) throws IOException;
}
