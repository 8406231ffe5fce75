/*
 * Represents one tinted model reference placed by a matrix, and writes lists of them as a
 * composite JSON model. create turns one MeshMatrix into three entries, and composite later
 * serialises the whole list with an outer transformation.
 */
package io.github.meltetro.javamesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

record MeshModel(
        @NotNull String model,
        int tint,
        @NotNull Matrix4f transformation
) {

    private static final String TYPE_MODEL = "model";
    private static final String TYPE_COMPOSITE = "composite";
    private static final String TYPE_TINT_CONSTANT = "constant";

    static @NotNull JsonObject composite(
            @NotNull List<MeshModel> models,
            @NotNull Matrix4f transformation
    ) {
        final var json = new JsonObject();
        json.addProperty("type", TYPE_COMPOSITE);

        //If identity, no need to set value
        if ((transformation.properties() & Matrix4fc.PROPERTY_IDENTITY) == 0) json.add("transformation", MeshMath.toJson(transformation));

        final var arr = new JsonArray(models.size());
        for (var model : models) {
            arr.add(model.toJson());
        }
        json.add("models", arr);
        return json;
    }

    /**
     * Shears applied before the shape's matrix: part 1 maps (x,y,z) to (x+y-0.5, y, z) and part 2
     * to (x, x+y+0.5, z), so the local origin moves to (-0.5,0,0) and (0,0.5,0).
     */
    private static final Matrix4f MAT_PART_1 = new Matrix4f().m10(1).m30(-0.5F);
    private static final Matrix4f MAT_PART_2 = new Matrix4f().m01(1).m31(0.5F);

    static void create(
            @NotNull String model,
            @NotNull MeshMatrix matrix,
            @NotNull List<MeshModel> dest
    ) {
        final int tint = matrix.tint();
        final var transformation = matrix.transformation();
        dest.add(new MeshModel(model, tint, transformation));
        // Each mul writes into a new matrix, leaving the shared one unchanged; the first entry
        // keeps that same instance.
        dest.add(new MeshModel(model, tint, transformation.mul(MAT_PART_1, new Matrix4f())));
        dest.add(new MeshModel(model, tint, transformation.mul(MAT_PART_2, new Matrix4f())));
    }

    @NotNull JsonObject toJson() {
        final var json = new JsonObject();
        json.addProperty("type", TYPE_MODEL);
        json.addProperty("model", model);
        json.add("transformation", MeshMath.toJson(transformation));

        final var constant = new JsonObject();
        constant.addProperty("type", TYPE_TINT_CONSTANT);
        constant.addProperty("value", tint);
        final var tints = new JsonArray(1);
        tints.add(constant);
        json.add("tints", tints);

        return json;
    }

}
