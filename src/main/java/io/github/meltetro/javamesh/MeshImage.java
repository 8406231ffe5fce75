/*
 * Minimal pixel source for colour sampling, with a fixed placeholder and an adapter over a
 * BufferedImage.
 */
package io.github.meltetro.javamesh;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

public interface MeshImage {

    /**
     * A 16 by 16 image whose every pixel reads -1, so each colour channel sampled from it comes
     * out 255.
     */
    MeshImage EMPTY = new MeshImage() {
        @Override
        public int height() {
            return 16;
        }

        @Override
        public int width() {
            return 16;
        }

        @Override
        public int rgb(int x, int y) {
            return -1;
        }
    };

    int height();

    int width();

    int rgb(int x, int y);

    static @NotNull MeshImage from(@NotNull BufferedImage image) {
        return new Awt(image);
    }

    record Awt(@NotNull BufferedImage image) implements MeshImage {

        @Override
        public int height() {
            return image.getHeight();
        }

        @Override
        public int width() {
            return image.getWidth();
        }

        @Override
        public int rgb(int x, int y) {
            // The second argument is used as the row index.
            return image.getRGB(x, y);
        }
    }
}
