/*
 * Collects tinted model parts for one named mesh and turns them into a composite JSON model. Each
 * load call runs MeshFace.inferAndBuild over the shapes, feeds every shape with its inferred face
 * into a fresh MeshParallelograms batch, and has the batch emit into the shared models list;
 * toJson then wraps that list with the current transformation. Parts accumulate across load calls.
 * The image map must be set before a load, because each batch is built with the image held at that
 * moment.
 */
package io.github.meltetro.javamesh;

import com.google.gson.JsonObject;

import io.github.meltetro.javamesh.parser.MeshParseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class MeshBuilder {

    private final MeshTriangleName name;
    private MeshNamedImage image = MeshNamedImage.EMPTY;
    private final List<MeshModel> models = new ArrayList<>();
    private Matrix4f transformation = new Matrix4f();

    public static @NotNull MeshBuilder of(@NotNull MeshTriangleName name) {
        return new MeshBuilder(name);
    }

    private MeshBuilder(@NotNull MeshTriangleName name) {
        this.name = name;
    }

    @Contract(value = "null -> fail; !null -> this", mutates = "this")
    public @NotNull MeshBuilder image(@NotNull Map<String, MeshImage> image) {
        this.image = new MeshNamedImage(Collections.unmodifiableMap(Objects.requireNonNull(image)));
        return this;
    }


    @Contract(value = "null -> fail; !null -> this", mutates = "this")
    public @NotNull MeshBuilder transformation(@NotNull Matrix4f transformation) {
        // Copies the argument, so later changes to the caller's matrix do not reach this builder.
        this.transformation = new Matrix4f(Objects.requireNonNull(transformation));
        return this;
    }

    @Contract(value = "null -> fail; !null -> this")
    public @NotNull MeshBuilder matrixModifier(@NotNull Consumer<Matrix4f> modifier) {
        // Edits the stored matrix in place; since transformation() stores a copy, the caller's
        // original matrix is not touched.
        Objects.requireNonNull(modifier).accept(transformation);
        return this;
    }

    public @NotNull MeshBuilder load(@NotNull MeshParseResult result) {
        return load(result.toShape(), result);
    }

    public @NotNull MeshBuilder load(@NotNull List<MeshShape> shapes) {
        return load(shapes, null);
    }
    private @NotNull MeshBuilder load(@NotNull List<MeshShape> shapes, @Nullable MeshParseResult origin) {
        final var batch = new MeshParallelograms(image, name);
        // Each shape's material is looked up by the batch's shape count at the moment of add; a
        // plain shape list passes no origin and so no material.
        MeshFace.inferAndBuild(shapes, (shape, face) -> batch.add(shape, face, origin == null ? null : origin.material(batch.shapeCount)));
        batch.emit(models);
        return this;
    }

    public @NotNull MeshBuilder load(@NotNull MeshShape shape, @NotNull MeshFace face) {
        final var batch = new MeshParallelograms(image, name);
        batch.add(shape, face, null);
        batch.emit(models);
        return this;
    }

    public @NotNull JsonObject toJson() {
        return MeshModel.composite(models, transformation);
    }

}
