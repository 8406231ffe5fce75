/*
 * Reads an OBJ mesh and its optional MTL companion from the context's "obj" and "mtl" loaders. The
 * MTL pass first builds a material-to-diffuse-texture map. The OBJ pass then collects scaled
 * vertices, texture coordinates and faces, tagging each face with the latest usemtl name and that
 * material's texture. The result resolves face indices into points only when toShape is called.
 */
package io.github.meltetro.javamesh.parser.obj;

import io.github.meltetro.javamesh.MeshPoint;
import io.github.meltetro.javamesh.MeshShape;
import io.github.meltetro.javamesh.parser.MeshParseContext;
import io.github.meltetro.javamesh.parser.MeshParseResult;
import io.github.meltetro.javamesh.parser.MeshParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.val;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3i;

public enum ObjParser implements MeshParser {
    INSTANCE;

    @Override
    public @NotNull MeshParseResult parse(@NotNull MeshParseContext context) throws IOException {
        // The MTL resources are null when no "mtl" asset exists, and try-with-resources skips
        // closing them; a missing "obj" asset throws instead.
        try (val mtlStream = context.loadExtensionOrNull("mtl");
             val mtlReader = mtlStream == null ? null : new InputStreamReader(mtlStream, StandardCharsets.UTF_8);
             val mtlBuffer = mtlReader == null ? null : new BufferedReader(mtlReader);

             val objStream = context.loadExtension("obj");
             val objReader = new InputStreamReader(objStream, StandardCharsets.UTF_8);
             val objBuffer = new BufferedReader(objReader)
        ) {
            val textures = new HashMap<String, String>();

            // material name -> diffuse texture (map_Kd)
            for (String next;mtlBuffer != null && (next = mtlBuffer.readLine()) != null;) {
                var keySplit = next.split(" ");
                if (!keySplit[0].equals("newmtl")) continue;
                // After a newmtl line, reading runs on to the first map_Kd line; a later newmtl line
                // on the way takes over, so a material without map_Kd gets no texture.
                for (String value;(value = mtlBuffer.readLine()) != null;) {
                    val valueSplit = value.split(" ");
                    if (valueSplit[0].equals("newmtl")) keySplit = valueSplit;
                    else if (valueSplit[0].equals("map_Kd")) {
                        textures.put(keySplit[1], valueSplit[1]);
                        break;
                    }
                }
            }

            val v = new ArrayList<Vector3f>();
            val vt = new ArrayList<Vector2f>();
            val f = new ArrayList<Face>();

            String next;
            // Faces before any usemtl get a null material and a null texture, because
            // textures.get(null) finds no entry.
            String mtlRef = null;
            while ((next = objBuffer.readLine()) != null) {
                val split = next.split(" ");
                // Keywords not listed, such as vn, o or comments, fall through and are ignored.
                switch (split[0]) {
                    // Scale is applied once while parsing: with scale 0.5, "v 2 4 6" is stored as
                    // (1, 2, 3).
                    case "v" -> v.add(parseF(split[1], split[2], split[3]).mul(context.scale()));
                    case "vt" -> vt.add(parseF(split[1], split[2]));
                    case "f" -> {
                        val indexes = new ArrayList<Vector3i>(split.length - 1);
                        // Each corner must be written as v/vt/vn; subtracting ONE makes indices
                        // zero-based, so "3/1/2" becomes (2, 0, 1).
                        for (int i = 1; i < split.length; i++) indexes.add(parseI(split[i].split("/")).sub(ONE));
                        f.add(new Face(indexes, textures.get(mtlRef), mtlRef));
                    }
                    case "usemtl" -> mtlRef = split[1];
                }
            }
            return new ObjParseResult(
                    v,
                    vt,
                    f
            );
        }
    }
    private record ObjParseResult(
            @NotNull List<Vector3f> v,
            @NotNull List<Vector2f> vt,
            @NotNull List<Face> f
    ) implements MeshParseResult {

        @Override
        public @Nullable String material(int index) {
            // index counts faces in file order, matching the position of that face's shape in
            // toShape's list.
            return f.get(index).material;
        }

        @Override
        public @NotNull @Unmodifiable List<MeshShape> toShape() {
            // Only the vertex (x) and texture (y) indices are used; the normal index in z is
            // ignored. Each call builds new point lists.
            return f.stream().map(face -> new MeshShape(face.indexes.stream().map(vec -> new MeshPoint(v.get(vec.x), vt.get(vec.y))).toList(), face.texture)).toList();
        }
    }

    /**
     * texture holds the material's map_Kd value and material holds the usemtl name.
     */
    private record Face(@NotNull List<Vector3i> indexes, @Nullable String texture, @Nullable String material) {}

    // OBJ indices are 1-based
    private static final @NotNull Vector3i ONE = new Vector3i(1);

    /**
     * Corners with fewer than three slash parts throw ArrayIndexOutOfBoundsException; parts beyond
     * the third are ignored.
     */
    private static @NotNull Vector3i parseI(@NotNull String[] raw) {
        return parseI(raw[0], raw[1], raw[2]);
    }
    private static @NotNull Vector3i parseI(@NotNull String x, @NotNull String y, @NotNull String z) {
        return new Vector3i(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(z));
    }
    private static @NotNull Vector2f parseF(@NotNull String x, @NotNull String y) {
        return new Vector2f(Float.parseFloat(x), Float.parseFloat(y));
    }
    private static @NotNull Vector3f parseF(@NotNull String x, @NotNull String y, @NotNull String z) {
        return new Vector3f(Float.parseFloat(x), Float.parseFloat(y), Float.parseFloat(z));
    }
}
