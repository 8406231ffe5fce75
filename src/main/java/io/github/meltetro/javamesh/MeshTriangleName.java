/*
 * MeshParallelograms uses single for MeshFace.SINGLE faces and duplex for every other face.
 */
package io.github.meltetro.javamesh;

import org.jetbrains.annotations.NotNull;

// 삼각형 면에 쓰는 모델 이름 쌍. 단면(single)/양면(duplex).
public record MeshTriangleName(@NotNull String single, @NotNull String duplex) {

    public static @NotNull MeshTriangleName of(@NotNull String single, @NotNull String duplex) {
        return new MeshTriangleName(single, duplex);
    }
}
