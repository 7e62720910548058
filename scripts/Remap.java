// Rewrites a pre-AndroidX library jar (Glide 4.9.0, LeakCanary 1.6.3, Iconify 2.2.2 refer to
// android.support.*) to the AndroidX names, as Android's Jetifier does in a Gradle build.
// Usage: java -cp asm.jar:asm-commons.jar scripts/Remap.java in.jar out.jar
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Remap {
    static final String[][] PREFIXES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/graphics/drawable/", "androidx/vectordrawable/graphics/drawable/"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/util/Pools", "androidx/core/util/Pools"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v7/content/res/", "androidx/appcompat/content/res/"},
        {"android/support/v7/view/", "androidx/appcompat/view/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            // ClassRemapper calls this with slash-form internal names found in descriptors,
            // signatures and type references. A name matching no prefix is returned unchanged.
            @Override public String map(String name) {
                for (String[] p : PREFIXES)
                    if (name.startsWith(p[0])) return p[1] + name.substring(p[0].length());
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Each entry is read whole and then written under a new entry that carries only the
            // old name, so directory entries and resources are kept as well.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                // Only .class entries are rewritten; other entries, such as resources and the
                // manifest, are copied byte for byte.
                if (e.getName().endsWith(".class")) {
                    // With flags 0, no max sizes or frames are recomputed. The frames read from
                    // the input pass through with their type names remapped, which is enough
                    // because only names change.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(w, remapper), 0);
                    bytes = w.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
            }
        }
    }
}
