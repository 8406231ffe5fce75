/*
 * Collects triangles, indexes each undirected edge with the triangles that touch it, and later
 * pairs triangles into parallelogram models. Every add call must come before emit, because an
 * edge's owner count is complete only once all triangles are recorded. emit walks triangles in
 * insertion order and asks merge for a partner. Only the earlier owner of a shared edge may claim
 * the later one, which is then marked taken and skipped. A triangle whose transformation is not
 * finite is neither emitted nor merged.
 */
package io.github.meltetro.javamesh;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

// 변을 공유하는 인접 삼각형 두 개를 하나의 평행사변형 모델로 병합한다. 공유 변이 반대 방향이고 shading(MeshFace)·텍스처·머터리얼·tint가 일치할 때만 병합하며, 병합할 수 없으면 삼각형으로 emit 한다.
final class MeshParallelograms {

    private final MeshNamedImage images;
    private final MeshTriangleName name;
    /**
     * A triangle's position in this list is the id stored in Owners.first and Owners.second.
     */
    private final List<Triangle> faces = new ArrayList<>();
    /**
     * Keyed by undirected edge, so both windings of a side reach the same Owners.
     */
    private final Map<Edge, Owners> edges = new HashMap<>();
    int shapeCount;

    MeshParallelograms(@NotNull MeshNamedImage images, @NotNull MeshTriangleName name) {
        this.images = images;
        this.name = name;
    }

    /**
     * Endpoints are sorted by x, then y, then z, so (1,0,0)-(0,0,0) and (0,0,0)-(1,0,0) give the
     * same key.
     */
    private record Edge(@NotNull Vector3f a, @NotNull Vector3f b) {
        static @NotNull Edge of(@NotNull Vector3f p, @NotNull Vector3f q) {
            var c = Float.compare(p.x, q.x);
            if (c == 0) c = Float.compare(p.y, q.y);
            if (c == 0) c = Float.compare(p.z, q.z);
            return c <= 0 ? new Edge(p, q) : new Edge(q, p);
        }
    }

    /**
     * count may go past 2, but only the first two owner ids are kept. The same instance sits in
     * the map and in each owner's eo array, so merge matches edges by identity.
     */
    private static final class Owners {
        int count, first, second;
    }

    /**
     * eo[k] is the owner record of the side from pts[k] to pts[(k + 1) % 3].
     */
    private record Triangle(MeshPoint @NotNull [] pts, Owners @NotNull [] eo, @NotNull MeshMatrix mat, @NotNull MeshFace face,
                            @Nullable String tex, @Nullable String mtl) {
    }

    // shape 1개를 삼각형으로 분해해 대기열에 적재하고 변 소유 카운트를 갱신한다.
    void add(@NotNull MeshShape shape, @NotNull MeshFace face, @Nullable String material) {
        shapeCount++;
        var points = shape.points();
        var image = images.get(shape.texture());
        if (points.size() == 3) {
            add(points.get(0), points.get(1), points.get(2), image, shape.texture(), material, face);
            return;
        }
        var idx = shape.triangulateEarClipping();
        for (var i = 0; i < idx.size(); i += 3) {
            add(points.get(idx.getInt(i)), points.get(idx.getInt(i + 1)), points.get(idx.getInt(i + 2)),
                    image, shape.texture(), material, face);
        }
    }

    // 삼각형 1개를 대기열에 적재/소유카운트 갱신. 공유 변 추적&mat 계산.
    private void add(@NotNull MeshPoint a, @NotNull MeshPoint b, @NotNull MeshPoint c, @NotNull MeshImage image,
                     @Nullable String tex, @Nullable String mtl, @NotNull MeshFace face) {
        var pts = new MeshPoint[]{a, b, c};
        var eo = new Owners[3];
        for (var e = 0; e < 3; e++) {
            var key = Edge.of(pts[e].position(), pts[(e + 1) % 3].position());
            var o = edges.computeIfAbsent(key, k -> new Owners());
            // The id is faces.size() because this triangle is appended to faces just below.
            if (o.count == 0) o.first = faces.size();
            if (o.count == 1) o.second = faces.size();
            o.count++;
            eo[e] = o;
        }
        faces.add(new Triangle(pts, eo, MeshMath.triangleMat(a, b, c, image), face, tex, mtl));
    }

    void emit(@NotNull List<MeshModel> models) {
        var taken = new boolean[faces.size()];
        for (var i = 0; i < faces.size(); i++) {
            var t = faces.get(i);
            if (taken[i] || !t.mat.transformation().isFinite()) continue;
            var par = merge(i, t, taken);
            var modelName = t.face == MeshFace.SINGLE ? name.single() : name.duplex();
            if (par != null) models.add(new MeshModel(modelName, t.mat.tint(), par));
            else MeshModel.create(modelName, t.mat, models);
        }
    }

    private @Nullable Matrix4f merge(int i, @NotNull Triangle t, boolean @NotNull [] taken) {
        // An edge shared by three or more triangles blocks merging for this triangle.
        for (var o : t.eo) {
            if (o.count > 2) return null;
        }
        for (var k = 0; k < 3; k++) {
            var ownedBy = t.eo[k];
            // first != i means t is the later owner and waits to be claimed. second == i rejects a
            // triangle that repeats its own side.
            if (ownedBy.count != 2 || ownedBy.first != i || ownedBy.second == i || taken[ownedBy.second]) continue;
            var o = faces.get(ownedBy.second);
            // shading 일치 필수 — 명암/조명 깨짐 방지. mat.tint() 도 일치 강제.
            if (o.face != t.face || !Objects.equals(t.tex, o.tex) || !Objects.equals(t.mtl, o.mtl) ||
                    o.mat.tint() != t.mat.tint() || !o.mat.transformation().isFinite()) continue;
            var a = t.pts[k]; // 공유 변은 a→c, 인접면에서는 c→a 방향이어야 한다.
            var c = t.pts[(k + 1) % 3];
            var d = t.pts[(k + 2) % 3];
            for (var j = 0; j < 3; j++) {
                if (o.eo[j] != ownedBy) continue;
                if (o.eo[(j + 1) % 3].count > 2 || o.eo[(j + 2) % 3].count > 2) continue; // 인접면의 다른 변도 삼각형 2개 이하만 공유.
                // MeshPoint equality includes uv. Example: t = [p,q,r] and o = [q,p,s]. k = 0
                // gives a = p, c = q, d = r. j = 0 matches q then p, so b = s.
                if (!c.equals(o.pts[j]) || !a.equals(o.pts[(j + 1) % 3])) continue; // 공유 변이 반대 방향이 아님.
                var b = o.pts[(j + 2) % 3];
                var m = MeshMath.parallelogramMat(a.position(), b.position(), c.position(), d.position());
                // A null result moves on to the triangle's other sides.
                if (m != null) {
                    taken[ownedBy.second] = true;
                    return m;
                }
            }
        }
        return null;
    }
}
