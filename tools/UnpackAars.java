import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path: this copies the entries of each AAR's classes.jar and
 * libs/*.jar into a classes folder. Usage: java tools/UnpackAars.java AAR_DIR CLASSES_DIR
 */
public class UnpackAars {
  public static void main(String[] args) throws Exception {
    Path out = Path.of(args[1]);
    try (var aars = Files.list(Path.of(args[0]))) {
      // The cast lets the Stream's iterator drive a for-each loop.
      for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
          for (ZipEntry jar : java.util.Collections.list(zip.entries())) {
            String name = jar.getName();
            // Also matches jars in subfolders of libs/, such as libs/a/b.jar.
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
              unpack(zip.getInputStream(jar), out);
            }
          }
        }
      }
    }
  }

  private static void unpack(InputStream jar, Path out) throws Exception {
    try (ZipInputStream in = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path target = out.resolve(e.getName()).normalize();
        // Normalizing first means a name like ../x resolves outside out and is skipped.
        if (e.isDirectory() || !target.startsWith(out) || e.getName().startsWith("META-INF/")) {
          continue;
        }
        Files.createDirectories(target.getParent());
        // Reads only the current entry, and a later jar's file replaces an earlier one at the same
        // path.
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
