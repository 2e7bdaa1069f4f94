/*
 * Copies each .jar in the first folder, and the classes.jar inside each other library archive,
 * into the class folder. Where an archive's manifest names a package and its R.txt is non-empty,
 * it also writes an R.java under an androidx-r folder beside that class folder. One javac run then
 * compiles every generated source into the same class folder, and its status becomes the exit
 * code. TYPES and NEXT last the whole run, so each rClass call continues the numbering of the one
 * before.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step, not library code: puts the androidx libraries that Maven copied into the class
 * folder, where the Kotlin compiler and Surefire both see them. An .aar's classes.jar is unpacked,
 * and its R class, which androidx code loads, is written from R.txt and compiled. R.txt gives every
 * id 0, so ids are renumbered uniquely as 0x7fTTNNNN; styleable indices stay.
 * Usage: java Androidx.java FOLDER_OF_AARS_AND_JARS CLASSES_FOLDER
 */
public class Androidx {
    /**
     * TYPES gives each resource type its TT byte in first-seen order, starting at 1, and NEXT
     * holds the last NNNN handed out per type. Both outlast a single library, so an id written for
     * one package does not repeat in another.
     */
    static final Map<String, Integer> TYPES = new TreeMap<>(), NEXT = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[1]), sources = classes.resolveSibling("androidx-r");
        List<String> rFiles = new ArrayList<>();
        for (Path lib : Files.newDirectoryStream(Paths.get(args[0]))) {
            if (lib.toString().endsWith(".jar")) {
                unpack(Files.newInputStream(lib), classes);
                continue;
            }
            try (ZipFile zip = new ZipFile(lib.toFile())) {
                unpack(zip.getInputStream(zip.getEntry("classes.jar")), classes);
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, "AndroidManifest.xml"));
                ZipEntry rTxt = zip.getEntry("R.txt");
                // A library with no package attribute, or with a missing or empty R.txt, gets no R
                // class, though its classes.jar has already been unpacked. find() must succeed
                // before group(1) is read below.
                if (!pkg.find() || rTxt == null || rTxt.getSize() == 0) continue;
                Path r = sources.resolve(pkg.group(1).replace('.', '/')).resolve("R.java");
                Files.createDirectories(r.getParent());
                Files.writeString(r, rClass(pkg.group(1), read(zip, "R.txt")));
                rFiles.add(r.toString());
            }
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString()));
        javac.addAll(rFiles);
        System.exit(ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
    }

    static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void unpack(InputStream in, Path to) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // A jar's module-info.class sits at its root, so the ones from different jars would
            // all land on one path in the shared folder.
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            Path out = to.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copying from the ZipInputStream reads only the current entry, so a class present in
            // two libraries ends up as the copy unpacked last.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** R.txt lines read "int type name value" or "int[] styleable name { values }". */
    static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            // The limit of 4 keeps a styleable array's whole brace list in f[3]. Blank or shorter
            // lines give fewer fields and are skipped.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String value = f[3];
            if (f[0].equals("int") && !f[1].equals("styleable")) {
                // TYPES.size() is read before the new key goes in, so the first type seen gets 1
                // and the second gets 2.
                int type = TYPES.computeIfAbsent(f[1], t -> TYPES.size() + 1);
                // merge stores 1 for a type's first id and adds 1 after that; if anim got type 1
                // and attr type 2, the third attr id becomes 0x7f020003. Styleable ints are
                // indices into their array and keep R.txt's value.
                value = String.format("0x7f%02x%04x", type, NEXT.merge(f[1], 1, Integer::sum));
            }
            byType.computeIfAbsent(f[1], t -> new StringBuilder())
                .append("    public static ").append(f[0]).append(' ').append(f[2])
                .append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        byType.forEach((type, fields) ->
            java.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }
}
