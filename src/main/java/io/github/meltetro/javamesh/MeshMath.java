/*
 * Turns mesh geometry into 4x4 placement matrices and picks a tint for each triangle from its
 * texture. The triangle and parallelogram builders put two edge vectors and a unit normal into the
 * first three columns, mirror the x and z axes of positions, and add a 0.5 offset to the
 * translation. The colour sampler averages the texture pixels under a triangle's UV footprint, and
 * toJson flattens any matrix for the JSON output.
 */
package io.github.meltetro.javamesh;

import com.google.gson.JsonArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class MeshMath {

    private MeshMath() {
        throw new RuntimeException();
    }

    static @NotNull JsonArray toJson(@NotNull Matrix4f mat) {
        final var json = new JsonArray(16);

        // Writes row by row: JOML's mCR accessor takes column C and row R, so m00, m10, m20, m30
        // is the first row.
        json.add(mat.m00());
        json.add(mat.m10());
        json.add(mat.m20());
        json.add(mat.m30());
        json.add(mat.m01());
        json.add(mat.m11());
        json.add(mat.m21());
        json.add(mat.m31());
        json.add(mat.m02());
        json.add(mat.m12());
        json.add(mat.m22());
        json.add(mat.m32());
        json.add(mat.m03());
        json.add(mat.m13());
        json.add(mat.m23());
        json.add(mat.m33());

        return json;
    }

    static @NotNull MeshMatrix triangleMat(@NotNull MeshPoint one, @NotNull MeshPoint two, @NotNull MeshPoint three, @NotNull MeshImage img) {
        return new MeshMatrix(
                triangleMat(one.position(), two.position(), three.position()),
                sampleTriangleAverageColor(
                        img,
                        one.uv(),
                        two.uv(),
                        three.uv()
                )
        );
    }

    static @NotNull Matrix4f triangleMat(@NotNull Vector3f one, @NotNull Vector3f two, @NotNull Vector3f three) {
        // The first edge has its y flipped and the second edge its x and z flipped, the latter
        // matching the sign pattern of the translation below.
        final var xAxis = new Vector3f(two).sub(one).mul(1, -1, 1);
        final var yAxis = new Vector3f(three).sub(one).mul(-1, 1, -1);

        // right handed (compatible with minecraft coordinate system)
        final var zAxis = new Vector3f(xAxis).cross(yAxis);
        zAxis.normalize();

        final var mat = new Matrix4f();
        mat.m00(xAxis.x);
        mat.m01(xAxis.y);
        mat.m02(xAxis.z);
        mat.m03(0);
        mat.m10(yAxis.x);
        mat.m11(yAxis.y);
        mat.m12(yAxis.z);
        mat.m13(0);
        mat.m20(zAxis.x);
        mat.m21(zAxis.y);
        mat.m22(zAxis.z);
        mat.m23(0);

        // translateLocal applies the offset after the linear part, so the local origin maps to the
        // first vertex with x and z negated, plus 0.5 on every axis.
        return mat.translateLocal(
                -one.x + 0.5F,
                one.y + 0.5F,
                -one.z + 0.5F
        );
    }

    static @Nullable Matrix4f parallelogramMat(
            @NotNull Vector3f a,
            @NotNull Vector3f b,
            @NotNull Vector3f c,
            @NotNull Vector3f d
    ) {
        final var x = new Vector3d(b).sub(a); // a + x = b
        final var y = new Vector3d(d).sub(a); // a + y = d
        final double xS = x.length(), yS = y.length();
        // The tolerance grows with the shorter side; the area test rejects nearly collinear sides
        // relative to both lengths.
        final var tolerance = 1E-9 + 1E-6 * Math.min(xS, yS);
        final var area = x.cross(y, new Vector3d()).length();
        if (Math.min(xS, yS) <= tolerance || area <= Math.max(1E-6 * xS * yS, tolerance * Math.max(xS, yS)))
            return null;
        // fourth corner must be a + x + y
        if (new Vector3d(c).sub(a).sub(x).sub(y).length() > tolerance) return null;

        // Example: a=(0,0,0), b=(1,0,0), c=(1,1,0), d=(0,1,0) pass both checks; x becomes (2,0,0),
        // y becomes (0,2,0), the normal (0,0,1), the translation (0.5,0.5,0.5), and the
        // determinant 4.
        x.mul(2, -2, 2);
        y.mul(-2, 2, -2);
        var normal = x.cross(y, new Vector3d()).normalize();

        var matrix = new Matrix4f()
                .m00((float) x.x).m01((float) x.y).m02((float) x.z).m10((float) y.x)
                .m11((float) y.y).m12((float) y.z).m20((float) normal.x).m21((float) normal.y).m22((float) normal.z)
                .m30(0.5F - a.x).m31(0.5F + a.y).m32(0.5F - a.z);
        // The third column is the normalized cross product of the first two, so in exact
        // arithmetic the determinant equals that cross product's length; this check mainly catches
        // float overflow, NaN and rounding to zero.
        final float determinant = matrix.determinant3x3();
        return matrix.isFinite() && Float.isFinite(determinant) && determinant > 0F ? matrix : null;
    }

    static int sampleTriangleAverageColor(@NotNull MeshImage img,
                                          @NotNull Vector2f uv0,
                                          @NotNull Vector2f uv1,
                                          @NotNull Vector2f uv2) {
        // Averages the RGB of every pixel whose centre lies inside the triangle's UV footprint;
        // alpha is dropped and the averages are truncated by integer division.
        int w = img.width();
        int h = img.height();

        // UV(0..1) -> pixel coordinates
        Vector2f p0 = uvToPixel(uv0, w, h);
        Vector2f p1 = uvToPixel(uv1, w, h);
        Vector2f p2 = uvToPixel(uv2, w, h);

        // bounding box
        int minX = Math.max(0, (int)Math.floor(Math.min(p0.x, Math.min(p1.x, p2.x))));
        int maxX = Math.min(w - 1, (int)Math.ceil(Math.max(p0.x, Math.max(p1.x, p2.x))));
        int minY = Math.max(0, (int)Math.floor(Math.min(p0.y, Math.min(p1.y, p2.y))));
        int maxY = Math.min(h - 1, (int)Math.ceil(Math.max(p0.y, Math.max(p1.y, p2.y))));

        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;

        for (int y = minY; y <= maxY; y++) {
            // sample pixel centers, which uvToPixel puts on whole coordinates
            for (int x = minX; x <= maxX; x++) {
                if (pointInTriangle(x, y, p0, p1, p2)) {
                    int argb = img.rgb(x, y);

                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = (argb) & 0xFF;

                    sumR += r;
                    sumG += g;
                    sumB += b;
                    count++;
                }
            }
        }

        // Reached when the triangle is too thin to cover any pixel centre. A zero-width or
        // zero-height image also lands here, and Math.clamp then throws because its upper bound is
        // below its lower bound.
        if (count == 0) {
            // fallback: triangle center UV
            Vector2f center = new Vector2f(uv0).add(uv1).add(uv2).div(3f);
            Vector2f pc = uvToPixel(center, w, h);
            int cx = Math.clamp(Math.round(pc.x), 0, w - 1);
            int cy = Math.clamp(Math.round(pc.y), 0, h - 1);
            return img.rgb(cx, cy) & 0x00FFFFFF;
        }

        int r = (int)(sumR / count);
        int g = (int)(sumG / count);
        int b = (int)(sumB / count);

        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static @NotNull Vector2f uvToPixel(@NotNull Vector2f uv, int w, int h) {
        // U scales to 0..w-1 and V is flipped so that v=1 is the top row: for a 16-pixel image, uv
        // (0,0) maps to (0,15) and (1,1) to (15,0).
        return new Vector2f(uv.x * (w - 1), (1.0f - uv.y) * (h - 1));
    }

    private static boolean pointInTriangle(float px, float py,
                                           @NotNull Vector2f a,
                                           @NotNull Vector2f b,
                                           @NotNull Vector2f c) {
        float d1 = sign(px, py, a, b);
        float d2 = sign(px, py, b, c);
        float d3 = sign(px, py, c, a);

        // A point on an edge gives a zero and still counts as inside; testing only for mixed signs
        // accepts both windings.
        boolean hasNeg = (d1 < 0) || (d2 < 0) || (d3 < 0);
        boolean hasPos = (d1 > 0) || (d2 > 0) || (d3 > 0);

        return !(hasNeg && hasPos);
    }

    @Contract(pure = true)
    private static float sign(float px, float py,
                              @NotNull Vector2f a,
                              @NotNull Vector2f b) {
        // Compute in double precision.
        double abx = (double) a.x - b.x;
        double aby = (double) a.y - b.y;
        double pbx = (double) px - b.x;
        double pby = (double) py - b.y;

        // Compute sign via cross-product magnitude
        return (float) Math.fma(pbx, aby, -abx * pby);
    }

}
