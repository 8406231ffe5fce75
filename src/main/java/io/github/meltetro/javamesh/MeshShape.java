/*
 * Holds a polygon of at least three points with an optional texture name and splits it into
 * triangles by ear clipping. triangulateEarClipping projects the points to 2D by dropping the
 * dominant axis of the Newell normal. It takes the winding from the signed shoelace area, then
 * repeatedly cuts off a convex vertex whose triangle holds no other remaining vertex.
 * toTriangleMat turns those index triples into matrices, and three-point shapes skip
 * triangulation.
 */
package io.github.meltetro.javamesh;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.joml.Vector2f;
import org.joml.Vector3f;

public record MeshShape(@NotNull List<MeshPoint> points, @Nullable String texture) {

    /**
     * Shared tolerance for cross products and for the squared normal length.
     */
    private static final float EPS = 1e-6f;

    public MeshShape {
        if (points.size() < 3) throw new IllegalArgumentException("points must be >= 3");
    }

    /**
     * List.of gives an unmodifiable list and throws on a null point, and the texture is null.
     */
    public static @NotNull MeshShape of(@NotNull MeshPoint... points) {
        return new MeshShape(List.of(points), null);
    }

    // 삼각분할 인덱스 순서대로 삼각형 행렬을 만든다. N=3은 triangulate 생략.
    @NotNull @Unmodifiable List<MeshMatrix> toTriangleMat(@NotNull MeshNamedImage images) {
        var image = images.get(texture);
        if (points.size() == 3) {
            return Collections.singletonList(MeshMath.triangleMat(points.get(0), points.get(1), points.get(2), image));
        }
        var idx = triangulateEarClipping();
        var mats = new ArrayList<MeshMatrix>(idx.size() / 3);
        for (var i = 0; i < idx.size(); i += 3) {
            mats.add(MeshMath.triangleMat(points.get(idx.getInt(i)), points.get(idx.getInt(i + 1)),
                    points.get(idx.getInt(i + 2)), image));
        }
        return Collections.unmodifiableList(mats);
    }

    // 정점 수 N에 대해 삼각분할을 (N-2)개 삼각형의 3*(N-2)개 인덱스로 반환한다.
    // 3D 점을 법선의 최대 성분 축을 제거해 2D로 정사영한 뒤 ear clipping 한다.
    @NotNull IntList triangulateEarClipping() {
        var p2d = projectTo2D(points);
        var area = polygonArea2D(p2d);
        // Dropping an axis can mirror the polygon, so the winding is read from the projected area
        // rather than assumed.
        var ccw = area > 0;
        var idx = new IntArrayList(points.size());
        for (var i = 0; i < points.size(); i++) idx.add(i);
        var result = new IntArrayList((points.size() - 2) * 3);
        var guard = 0;
        var maxGuard = points.size() * points.size();
        while (idx.size() > 3) {
            var earFound = false;
            // Take the square (0,0),(1,0),(1,1),(0,1). Its area is 1, so ccw is true. At i = 0 the
            // test uses prev 3, curr 0, next 1, the cross is 1 and vertex 2 lies outside. So
            // (3,0,1) is emitted, 0 is removed, and (1,2,3) becomes the last triangle.
            for (var i = 0; i < idx.size(); i++) {
                var prev = idx.getInt((i - 1 + idx.size()) % idx.size());
                var curr = idx.getInt(i);
                var next = idx.getInt((i + 1) % idx.size());
                if (isEar(prev, curr, next, idx, p2d, ccw)) {
                    result.add(prev);
                    result.add(curr);
                    result.add(next);
                    // Only the ear tip leaves the ring, and its neighbours stay for later
                    // triangles.
                    idx.removeInt(i);
                    earFound = true;
                    break;
                }
            }
            if (!earFound) {
                throw new IllegalStateException("Failed to triangulate polygon: no ear found");
            }
            if (++guard > maxGuard) {
                throw new IllegalStateException("Failed to triangulate polygon: guard exceeded");
            }
        }
        // The remaining three indices form the last triangle, keeping the ring order.
        result.add(idx.getInt(0));
        result.add(idx.getInt(1));
        result.add(idx.getInt(2));
        return result;
    }

    // 볼록 꼭짓점이고 다른 정점을 포함하지 않으면 귀.
    private static boolean isEar(int prev, int curr, int next, @NotNull IntList idx,
                                 @NotNull List<Vector2f> p2d, boolean ccw) {
        var a = p2d.get(prev);
        var b = p2d.get(curr);
        var c = p2d.get(next);
        // The cross sign must match the polygon's winding by more than EPS, so reflex and
        // near-collinear tips are refused.
        var cross = cross(a, b, c);
        if (ccw) {
            if (cross <= EPS) return false; // convex 만 ear.
        } else {
            if (cross >= -EPS) return false;
        }
        // 다른 정점이 삼각형 안(경계 포함, EPS 마진)에 있으면 안 된다.
        for (var j : idx) {
            if (j == prev || j == curr || j == next) continue;
            var p = p2d.get(j);
            // A duplicate position sits on a corner and counts as inside, so it blocks the ear.
            if (pointInTriangle(p, a, b, c, ccw)) return false;
        }
        return true;
    }

    // ccw/cw 양쪽 대응. 변 위의 점(EPS 마진)도 내부로 본다.
    private static boolean pointInTriangle(@NotNull Vector2f p, @NotNull Vector2f a, @NotNull Vector2f b,
                                           @NotNull Vector2f c, boolean ccw) {
        var c1 = cross(a, b, p);
        var c2 = cross(b, c, p);
        var c3 = cross(c, a, p);
        if (ccw) return c1 >= -EPS && c2 >= -EPS && c3 >= -EPS;
        return c1 <= EPS && c2 <= EPS && c3 <= EPS;
    }

    /**
     * Returns twice the signed area of a, b, c, positive when c lies left of a to b, computed in
     * double with fma before rounding.
     */
    private static float cross(@NotNull Vector2f a, @NotNull Vector2f b, @NotNull Vector2f c) {
        var abX = (double) b.x - a.x;
        var abY = (double) b.y - a.y;
        var acX = (double) c.x - a.x;
        var acY = (double) c.y - a.y;
        return (float) Math.fma(abX, acY, -abY * acX);
    }

    // Shoelace 공식. 부호 있음 +: CCW. -: CW. O(n).
    private static float polygonArea2D(@NotNull List<Vector2f> pts) {
        double area = 0;
        for (var i = 0; i < pts.size(); i++) {
            var a = pts.get(i);
            var b = pts.get((i + 1) % pts.size());
            // Each step adds x_i*y_(i+1) - y_i*x_(i+1) in double. The unit square taken
            // counterclockwise sums to 2, giving 1.
            area = Math.fma(a.x, b.y, area);
            area = Math.fma(-a.y, b.x, area);
        }
        return (float) (area * 0.5);
    }

    // |normal| 최대 축을 제거해 2D 정사영. 결과의 i번째는 points의 i번째 점.
    private static @NotNull List<Vector2f> projectTo2D(@NotNull List<MeshPoint> points) {
        var n = computePolygonNormal(points);
        var ax = Math.abs(n.x);
        var ay = Math.abs(n.y);
        var az = Math.abs(n.z);
        var result = new ArrayList<Vector2f>(points.size());
        // Ties go to the earlier axis, so a normal of (1,1,0) drops x.
        if (ax >= ay && ax >= az) { // YZ 평면
            for (var p : points) result.add(new Vector2f(p.position().y, p.position().z));
        } else if (ay >= ax && ay >= az) { // XZ 평면
            for (var p : points) result.add(new Vector2f(p.position().x, p.position().z));
        } else { // XY 평면 (Z drop)
            for (var p : points) result.add(new Vector2f(p.position().x, p.position().y));
        }
        return result;
    }

    // Newell 법으로 다각형 법선을 구한다. 퇴화 다각형이면 예외.
    private static @NotNull Vector3f computePolygonNormal(@NotNull List<MeshPoint> points) {
        var normal = new Vector3f();
        for (var i = 0; i < points.size(); i++) {
            var cur = points.get(i).position();
            var next = points.get((i + 1) % points.size()).position();
            normal.x += (cur.y - next.y) * (cur.z + next.z);
            normal.y += (cur.z - next.z) * (cur.x + next.x);
            normal.z += (cur.x - next.x) * (cur.y + next.y);
        }
        // The unnormalized Newell vector is twice the polygon area in length, so this throws for
        // an area below about 0.0005.
        if (normal.lengthSquared() < EPS) {
            throw new IllegalArgumentException("Degenerate polygon: cannot compute normal");
        }
        return normal.normalize();
    }
}
