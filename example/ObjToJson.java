/*
 * Example: converts an OBJ file, and optionally its MTL file, to the composite JSON model and prints
 * it. Each texture that the MTL names (map_Kd) is read from the file of that name beside the OBJ; a
 * name whose file is absent is skipped, so the library tints it white.
 */
import io.github.meltetro.javamesh.MeshBuilder;
import io.github.meltetro.javamesh.MeshImage;
import io.github.meltetro.javamesh.MeshTriangleName;
import io.github.meltetro.javamesh.parser.MeshParseContext;
import io.github.meltetro.javamesh.parser.MeshParseResult;
import io.github.meltetro.javamesh.parser.obj.ObjParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.imageio.ImageIO;

public final class ObjToJson {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ObjToJson <file.obj> [file.mtl]");
            System.exit(2);
        }
        final var obj = Path.of(args[0]);
        final var context = MeshParseContext.builder(obj.getFileName().toString())
                .asset("obj", () -> Files.newInputStream(obj));
        if (args.length > 1) {
            final var mtl = Path.of(args[1]);
            context.asset("mtl", () -> Files.newInputStream(mtl));
        }
        final MeshParseResult result;
        try {
            result = ObjParser.INSTANCE.parse(context.build());
        } catch (IOException e) {
            System.err.println("error: cannot read " + e.getMessage());
            System.exit(1);
            return;
        }

        final var images = new HashMap<String, MeshImage>();
        for (final var shape : result.toShape()) {
            final var texture = shape.texture();
            if (texture == null || images.containsKey(texture)) continue;
            final var file = obj.resolveSibling(texture);
            if (Files.isRegularFile(file)) images.put(texture, MeshImage.from(ImageIO.read(file.toFile())));
        }

        final var json = MeshBuilder.of(MeshTriangleName.of("javamesh:triangle", "javamesh:triangle_duplex"))
                .image(images)
                .load(result)
                .toJson();
        System.out.println(json);
    }
}
