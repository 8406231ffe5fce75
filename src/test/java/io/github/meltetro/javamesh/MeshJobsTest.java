/*
 * One test per job in jobs.md, through the public API, then the rules and error paths they rest on.
 */
package io.github.meltetro.javamesh;

import com.google.gson.JsonObject;

import io.github.meltetro.javamesh.parser.MeshParseContext;
import io.github.meltetro.javamesh.parser.MeshParseResult;
import io.github.meltetro.javamesh.parser.obj.ObjParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test builds shapes from OBJ text or from points in code, runs them through MeshBuilder, and
 * checks the JSON with the models and tint helpers.
 */
class MeshJobsTest {

    /**
     * Tests check a model's "model" value against these two names: the first is expected for the
     * closed cube and for MeshFace.SINGLE, the second for open or inconsistently wound surfaces.
     */
    private static final MeshTriangleName NAME = MeshTriangleName.of("t:single", "t:duplex");
    /**
     * A 2 by 2 square given as one quad face with four UVs, then after "usemtl red" a triangle on
     * three of the same corners, so the first shape has no material and the second has "red".
     */
    private static final String QUAD_OBJ = """
            v 0 0 0
            v 2 0 0
            v 2 2 0
            v 0 2 0
            vt 0 0
            vt 1 0
            vt 1 1
            vt 0 1
            f 1/1/1 2/2/1 3/3/1 4/4/1
            usemtl red
            f 1/1/1 2/2/1 3/3/1
            """;

    /**
     * Every parse uses the name "m" and scale 0.5, and adds the mtl asset only when text is given;
     * each supplier builds a new stream from the string.
     */
    private static @NotNull MeshParseResult parse(@NotNull String obj, String mtl) throws IOException {
        final var builder = MeshParseContext.builder("m").scale(0.5f).asset("obj", () -> stream(obj));
        if (mtl != null) builder.asset("mtl", () -> stream(mtl));
        return ObjParser.INSTANCE.parse(builder.build());
    }

    private static @NotNull ByteArrayInputStream stream(@NotNull String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives a point with a position and no UV, for tests that don't sample textures.
     */
    private static @NotNull MeshPoint point(float x, float y, float z) {
        return new MeshPoint(new Vector3f(x, y, z));
    }

    private static @NotNull List<JsonObject> models(@NotNull JsonObject json) {
        final var list = new ArrayList<JsonObject>();
        json.getAsJsonArray("models").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /**
     * Reads the value of the first tint; 16777215 is 0xFFFFFF, which the tests expect when no
     * image supplies a colour.
     */
    private static int tint(@NotNull JsonObject model) {
        return model.getAsJsonArray("tints").get(0).getAsJsonObject().get("value").getAsInt();
    }

    /**
     * Each of the twelve cube edges appears in exactly two faces, once in each direction, which
     * the topology test relies on to see the cube as closed.
     */
    private static @NotNull List<MeshShape> cube() {
        final var v = new MeshPoint[]{point(0, 0, 0), point(1, 0, 0), point(1, 1, 0), point(0, 1, 0),
                point(0, 0, 1), point(1, 0, 1), point(1, 1, 1), point(0, 1, 1)};
        final var faces = new int[][]{{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};
        final var shapes = new ArrayList<MeshShape>();
        for (final var face : faces) shapes.add(MeshShape.of(v[face[0]], v[face[1]], v[face[2]], v[face[3]]));
        return shapes;
    }

    @Test
    void parsesObjWithMtl() throws IOException {
        // Material "plain" has only a colour and "red" has a map_Kd, so only the shape after
        // "usemtl red" gets a texture.
        final var result = parse(QUAD_OBJ, "newmtl plain\nKd 1 1 1\nnewmtl red\nmap_Kd red.png\n");
        final var shapes = result.toShape();
        assertEquals(2, shapes.size());
        // The OBJ corner (2, 2, 0) at scale 0.5 becomes (1, 1, 0), and its vt 3 gives UV (1, 1).
        assertEquals(new Vector3f(1, 1, 0), shapes.getFirst().points().get(2).position());
        assertEquals(new Vector2f(1, 1), shapes.getFirst().points().get(2).uv());
        assertNull(shapes.getFirst().texture());
        assertNull(result.material(0));
        assertEquals("red.png", shapes.get(1).texture());
        assertEquals("red", result.material(1));
        // Without the MTL the usemtl line still parses but the shape gets no texture.
        assertNull(parse(QUAD_OBJ, null).toShape().get(1).texture());
    }

    @Test
    void parsedMeshBecomesCompositeJson() throws IOException {
        // Removing the usemtl block leaves the quad alone, which the assertions below expect to
        // become one open-surface model with a white tint.
        final var json = MeshBuilder.of(NAME).load(parse(QUAD_OBJ.replace("usemtl red\nf 1/1/1 2/2/1 3/3/1\n", ""), null)).toJson();
        assertEquals("composite", json.get("type").getAsString());
        assertFalse(json.has("transformation"));
        final var model = models(json).getFirst();
        assertEquals(1, models(json).size());
        assertEquals("model", model.get("type").getAsString());
        assertEquals("t:duplex", model.get("model").getAsString());
        assertEquals(16, model.getAsJsonArray("transformation").size());
        // The scale of 0.5 puts the chosen corner at x = 1, so the translation is 0.5 - 1.
        assertEquals(-0.5f, model.getAsJsonArray("transformation").get(3).getAsFloat());
        assertEquals(16777215, tint(model));
    }

    @Test
    void shapesInCodeAreSplitByEarClipping() {
        // A concave L-shaped hexagon splits into four triangles, none of which pair up.
        final var shape = MeshShape.of(point(0, 0, 0), point(2, 0, 0), point(2, 1, 0), point(1, 1, 0), point(1, 2, 0), point(0, 2, 0));
        final var models = models(MeshBuilder.of(NAME).load(List.of(shape)).toJson());
        assertFalse(models.isEmpty());
        // The assertions check only that some models come out and that every one is two-sided,
        // since the flat shape is open.
        assertTrue(models.stream().allMatch(m -> m.get("model").getAsString().equals("t:duplex")));
    }

    @Test
    void faceFollowsTopology() {
        final var closed = models(MeshBuilder.of(NAME).load(cube()).toJson());
        assertEquals(6, closed.size());
        assertTrue(closed.stream().allMatch(m -> m.get("model").getAsString().equals("t:single")));

        // Dropping the sixth face leaves five faces around a hole, so the surface is open and
        // every model is expected to be two-sided.
        final var open = cube().subList(0, 5);
        assertTrue(models(MeshBuilder.of(NAME).load(open).toJson()).stream().allMatch(m -> m.get("model").getAsString().equals("t:duplex")));

        // Reversing the first face's winding makes its edges run the same way as its neighbours',
        // which the test expects to be treated as two-sided as well.
        final var flipped = new ArrayList<>(cube());
        final var first = flipped.getFirst().points();
        flipped.set(0, MeshShape.of(first.get(3), first.get(2), first.get(1), first.get(0)));
        assertTrue(models(MeshBuilder.of(NAME).load(flipped).toJson()).stream().allMatch(m -> m.get("model").getAsString().equals("t:duplex")));
    }

    @Test
    void trianglesPairIntoParallelograms() {
        final var a = point(0, 0, 0);
        final var b = point(1, 0, 0);
        final var c = point(1, 1, 0);
        final var d = point(0, 1, 0);
        // The triangles share the diagonal a to c and together form the unit square, giving one
        // model, while a lone triangle gives three.
        assertEquals(1, models(MeshBuilder.of(NAME).load(List.of(MeshShape.of(a, b, c), MeshShape.of(a, c, d))).toJson()).size());
        assertEquals(3, models(MeshBuilder.of(NAME).load(List.of(MeshShape.of(a, b, c))).toJson()).size());
        // Different textures keep the two triangles apart.
        final var apart = List.of(new MeshShape(List.of(a, b, c), "x"), new MeshShape(List.of(a, c, d), "y"));
        // Three models per triangle, because triangles with different textures are never paired.
        assertEquals(6, models(MeshBuilder.of(NAME).load(apart).toJson()).size());
    }

    @Test
    void tintsAreSampledFromTheTexture() {
        final var image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Columns 0 and 1 are one colour and columns 2 and 3 another; with u at most 0.3 on a 4
        // pixel wide image (0.3 × 4 = 1.2), samples fall in the left columns.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, x < 2 ? 0x102030 : 0x405060);
        final var left = new MeshShape(List.of(new MeshPoint(new Vector3f(0, 0, 0), new Vector2f(0, 0)),
                new MeshPoint(new Vector3f(1, 0, 0), new Vector2f(0.3f, 0)),
                new MeshPoint(new Vector3f(1, 1, 0), new Vector2f(0.3f, 1))), "tex.png");
        final var models = models(MeshBuilder.of(NAME).image(Map.of("tex.png", MeshImage.from(image))).load(List.of(left)).toJson());
        assertTrue(models.stream().allMatch(m -> tint(m) == 0x102030));
        // Same geometry with a texture name missing from the image map, so the tint falls back to
        // white.
        final var unknown = new MeshShape(left.points(), "other.png");
        assertEquals(16777215, tint(models(MeshBuilder.of(NAME).image(Map.of("tex.png", MeshImage.from(image))).load(List.of(unknown)).toJson()).getFirst()));
    }

    @Test
    void loadsOneShapeWithTheChosenFace() {
        final var triangle = MeshShape.of(point(0, 0, 0), point(1, 0, 0), point(1, 1, 0));
        // The face passed to load is given to the one triangle, and all three of its models are
        // expected to use the single name.
        final var models = models(MeshBuilder.of(NAME).load(triangle, MeshFace.SINGLE).toJson());
        assertEquals(3, models.size());
        assertTrue(models.stream().allMatch(m -> m.get("model").getAsString().equals("t:single")));
    }

    @Test
    void placesTheWholeModelAndAddsUpParts() {
        final var matrix = new Matrix4f().translation(1, 2, 3);
        final var builder = MeshBuilder.of(NAME).transformation(matrix);
        // The assertions below still expect translation 1 and 3, so resetting the matrix after
        // handing it to transformation must not change the builder.
        matrix.identity();
        builder.matrixModifier(m -> m.scale(2));
        builder.load(cube()).load(MeshShape.of(point(0, 0, 0), point(1, 0, 0), point(1, 1, 0)), MeshFace.DOUBLE);
        final var json = builder.toJson();
        final var transformation = json.getAsJsonArray("transformation");
        // Index 0 shows the scale of 2 from matrixModifier, and indices 3 and 11 hold x and z of
        // the translation, so the array is laid out row by row.
        assertEquals(2, transformation.get(0).getAsFloat());
        assertEquals(1, transformation.get(3).getAsFloat());
        assertEquals(3, transformation.get(11).getAsFloat());
        // Six models for the cube's faces plus three for the triangle.
        assertEquals(9, models(json).size());
    }

    @Test
    void rejectsBadInput() {
        // The context has no "obj" asset, and parsing it is expected to throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> ObjParser.INSTANCE.parse(MeshParseContext.builder("m").build()));
        assertThrows(IllegalArgumentException.class, () -> MeshShape.of(point(0, 0, 0), point(1, 0, 0)));
        // Four collinear points enclose no area, and loading them is expected to throw
        // IllegalArgumentException.
        final var line = MeshShape.of(point(0, 0, 0), point(1, 0, 0), point(2, 0, 0), point(3, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MeshBuilder.of(NAME).load(List.of(line)));
    }

    @Test
    void leavesOutNonFiniteTriangles() {
        // A triangle with an infinite coordinate is expected to produce no models even with
        // MeshFace.DOUBLE.
        final var bad = MeshShape.of(point(0, 0, 0), point(Float.POSITIVE_INFINITY, 0, 0), point(1, 1, 0));
        assertTrue(models(MeshBuilder.of(NAME).load(bad, MeshFace.DOUBLE).toJson()).isEmpty());
    }
}
