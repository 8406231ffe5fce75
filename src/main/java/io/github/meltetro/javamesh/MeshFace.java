/*
 * Decides for each polygon whether it can be rendered one-sided by checking the mesh topology
 * around it. Polygons that share an edge are merged with a union-find, and each connected piece
 * collects flags for open edges, edges with more than two owners, neighbours walking a shared edge
 * the same way, and zero-length or non-finite edges. Only pieces that end up with no flags get
 * SINGLE; every polygon of a flagged piece gets DOUBLE.
 */
package io.github.meltetro.javamesh;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public enum MeshFace {
    SINGLE,
    DOUBLE;

    private static final int BOUNDARY = 0x1, NON_MANIFOLD = 0x2, WINDING = 0x4, DEGENERATE = 0x8;

    /**
     * Infers orientation by component, then grants double-sided rendering if any conflict exists
     *
     * @param consumer {@code ⟨shape ↬ inferred face⟩}
     */
    static void inferAndBuild(final @NotNull List<MeshShape> polygons,
                              final @NotNull BiConsumer<MeshShape, MeshFace> consumer) {
        if (polygons.isEmpty()) return;
        final var size = polygons.size();
        final var parent = IntStream.range(0, size).toArray();
        final var componentSize = new int[size];
        Arrays.fill(componentSize, 1);
        final var defects = new int[size];
        final class DisjointSet {
            int find(final int i) {
                if (parent[i] == i) return i;
                // Path compression: each node visited on the way is re-pointed straight at the
                // root.
                return parent[i] = find(parent[i]);
            }

            void union(final int i, final int j) {
                var a = find(i);
                var b = find(j);
                if (a == b) return;
                // Union by size; the absorbed root's defect flags are merged so that the surviving
                // root speaks for the whole piece.
                if (componentSize[a] < componentSize[b]) {
                    final var swap = a;
                    a = b;
                    b = swap;
                }
                parent[b] = a;
                componentSize[a] += componentSize[b];
                defects[a] |= defects[b];
            }
        }
        final var ds = new DisjointSet();

        // Edges with both endpoints fixed to float bits are used as is;
        // adjacent faces require bitwise positional match.
        final var edgeToPolygons = new Object2ObjectOpenHashMap<Edge, IntArrayList>();

        for (var i = 0; i < size; ++i) {
            final var points = polygons.get(i).points();
            // Starts from the last point so the walk also covers the closing edge back to the
            // first point.
            var previous = points.getLast().position();
            for (final var point : points) {
                var next = point.position();
                if (!previous.isFinite() || !next.isFinite()) {
                    // These flags are written before any union, while each index is still its own
                    // root, and union later carries them into the merged root.
                    defects[i] |= DEGENERATE;
                    previous = next;
                    continue;
                }
                final var a = VectorKey.from(previous);
                final var b = VectorKey.from(next);
                final int direction = a.compareTo(b);
                if (direction == 0) {
                    defects[i] |= DEGENERATE;
                } else {
                    // The smaller key goes first so both neighbours hit the same map entry; the
                    // owner is stored as i when the polygon walks the edge forward and as ~i when
                    // backward, so the sign records direction.
                    final var edge = direction < 0 ? new Edge(a, b) : new Edge(b, a);
                    edgeToPolygons.computeIfAbsent(edge, ignored -> new IntArrayList(2))
                            .add(direction < 0 ? i : ~i);
                }
                previous = next;
            }
        }

        for (final var owners : edgeToPolygons.values()) {
            final var first = owners.getInt(0);
            final var face = faceIndex(first);
            var defect = 0;
            // Example: triangles 0 and 1 share edge A-B with A<B, and 0 walks A→B while 1 walks
            // B→A, giving owners [0, ~1]; the signs differ, so there is no flag. If both walk A→B,
            // the owners are [0, 1] and the edge gets WINDING. One owner marks an open edge; three
            // owners, or two entries from one polygon, count as non-manifold.
            if (owners.size() == 1) defect = BOUNDARY;
            else if (owners.size() <= 2 && faceIndex(owners.getInt(1)) != face) {
                if ((first < 0) == (owners.getInt(1) < 0)) defect = WINDING;
                // else manifold
            } else defect = NON_MANIFOLD;
            for (var i = 1; i < owners.size(); ++i)
                ds.union(face, faceIndex(owners.getInt(i)));
            defects[ds.find(face)] |= defect;
        }
        for (var i = 0; i < size; ++i)
            consumer.accept(polygons.get(i), defects[ds.find(i)] == 0 ? SINGLE : DOUBLE);
    }

    private static int faceIndex(final int owner) {
        return owner < 0 ? ~owner : owner;
    }

    private record Edge(@NotNull VectorKey a, @NotNull VectorKey b) {
    }

    /**
     * Keys vertices by their float bits, with both signed zeros mapped to the same key
     */
    private record VectorKey(int x, int y, int z) implements Comparable<VectorKey> {
        static @NotNull VectorKey from(final @NotNull Vector3f v) {
            return new VectorKey(bits(v.x), bits(v.y), bits(v.z));
        }

        private static int bits(final float value) {
            // Signed zeros compare equal yet have different bits.
            return value == 0F ? 0 : Float.floatToIntBits(value);
        }

        @Override
        public int compareTo(final @NotNull VectorKey other) {
            // Compares raw bit patterns, not numeric values; a consistent total order is all that
            // is needed to pick the canonical edge direction.
            var c = Integer.compare(x, other.x);
            if (c == 0) c = Integer.compare(y, other.y);
            return c == 0 ? Integer.compare(z, other.z) : c;
        }
    }

}
