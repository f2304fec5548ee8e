/*
 * Prepares Android inputs for a plain Java build. main unpacks each runtime AAR, then each
 * test-only AAR not already unpacked as a runtime one, runs aapt once over the app's and the
 * libraries' resource folders, and then resolves each library's R.txt symbols against the R.txt
 * aapt wrote. unpack and fixResources build into a ".partial" path and move it into place, so a
 * finished directory is reused on later runs. symbolKey matches library lines to linked lines, and
 * writeR turns the matched lines into Java source. The steps must run in this order, because the
 * library symbols are resolved only after aapt has written R.txt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run from the project root by exec-maven-plugin in
 * generate-sources (java tools/AndroidBuild.java FRAMEWORK_RES_APK).
 *
 * Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied to
 * target/aars (and the test-only ones in target/test-aars) so that their classes stand in
 * target/classes (target/test-classes), links the app's resources with theirs through Debian's
 * aapt into target/resources.ap_ (read by Robolectric) and R.java, and writes an R class for each
 * library package from the library's own R.txt with the ids aapt gave.
 */
public class AndroidBuild {

    static final Path TARGET = Paths.get("target");
    /**
     * Library manifests naming this package get no R class from writeR.
     */
    static final String APP_PACKAGE = "com.rennoto.calculateandearn";

    public static void main(String[] args) throws Exception {
        // The framework resource APK, passed to aapt with -I; running without an argument throws
        // ArrayIndexOutOfBoundsException.
        String frameworkRes = args[0];
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(Paths.get("src/main/res"));
        // Keyed by AAR file name without ".aar", so libraries are visited in name order.
        Map<String, Path> libraries = new TreeMap<>();
        List<String> runtimeAars = new ArrayList<>();
        for (Path aar : list(TARGET.resolve("aars"))) {
            String name = stripExtension(aar);
            runtimeAars.add(name);
            Path dir = unpack(aar, TARGET.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(fixResources(dir));
            }
            libraries.put(name, dir);
        }
        for (Path aar : list(TARGET.resolve("test-aars"))) {
            // Its classes already sit in target/classes, so it is not copied into test-classes
            // again.
            if (!runtimeAars.contains(stripExtension(aar))) {
                unpack(aar, TARGET.resolve("test-classes"));
            }
        }

        Path generated = TARGET.resolve("generated-sources/r");
        Path symbols = TARGET.resolve("r-txt");
        Files.createDirectories(generated);
        Files.createDirectories(symbols);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes));
        for (Path res : resDirs) {
            command.add("-S");
            command.add(res.toString());
        }
        command.addAll(List.of("-J", generated.toString(), "--output-text-symbols", symbols.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        // A non-zero exit stops the build before any library R class is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Maps each symbol's kind, type and name to aapt's full line with the linked id, e.g. "int
        // id title" to "int id title 0x7f0a0001".
        Map<String, String> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            ids.put(symbolKey(line), line);
        }
        Map<String, List<String>> symbolsByPackage = new TreeMap<>();
        for (Path dir : libraries.values()) {
            Path rTxt = dir.resolve("R.txt");
            if (!Files.exists(rTxt)) {
                continue;
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // A library without R.txt, without a manifest, without a package attribute, or
            // declaring the app's package gets no R class.
            if (pkg == null || pkg.equals(APP_PACKAGE)) {
                continue;
            }
            List<String> own = symbolsByPackage.computeIfAbsent(pkg, k -> new ArrayList<>());
            for (String line : Files.readAllLines(rTxt)) {
                String linked = ids.get(symbolKey(line));
                // Lines aapt did not link are dropped. The contains check keeps a symbol listed by
                // two libraries of the same package from being written twice.
                if (linked != null && !own.contains(linked)) {
                    own.add(linked);
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : symbolsByPackage.entrySet()) {
            // A package with no matched symbols gets no file.
            if (!entry.getValue().isEmpty()) {
                writeR(generated, entry.getKey(), entry.getValue());
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // An absent directory yields no AARs rather than an error, and sorting keeps the
        // processing order the same from run to run.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static String stripExtension(Path aar) {
        String name = aar.getFileName().toString();
        // e.g. "foo-1.0.aar" gives "foo-1.0". list supplies only names ending in ".aar".
        return name.substring(0, name.length() - ".aar".length());
    }

    /** Unpacks the AAR once into target/aar/NAME, then its jars' classes into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        Path dir = TARGET.resolve("aar").resolve(stripExtension(aar));
        // An existing directory counts as complete, since it appears only through the move after
        // extraction ends.
        if (!Files.isDirectory(dir)) {
            Path partial = Paths.get(dir + ".partial");
            extract(Files.newInputStream(aar), partial);
            Files.move(partial, dir, StandardCopyOption.REPLACE_EXISTING);
        }
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // Classes are extracted on every run, even from a cached directory. A later jar overwrites
        // entries of the same name from an earlier one.
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                extract(Files.newInputStream(jar), classesDir);
            }
        }
        return dir;
    }

    static void extract(InputStream in, Path into) throws IOException {
        // Closing the ZipInputStream also closes in.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                // An entry whose normalized path lands outside into, such as "../x", is skipped.
                Path out = into.resolve(name).normalize();
                if (!out.startsWith(into)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    // Copies only the current entry, since the stream reports its end at each
                    // entry's end.
                    zip.transferTo(os);
                }
            }
        }
    }

    /**
     * Matches both &lt;id name="foo"/&gt; and &lt;id name="foo"&gt;&lt;/id&gt;, capturing foo.
     */
    static final Pattern ID_ITEM = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches only when format comes before name, e.g. &lt;attr format="color"
     * name="android:textColor" becomes &lt;attr name="android:textColor", and the rest of the tag
     * is kept.
     */
    static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"");

    /**
     * Copies the AAR's res with the forms aapt 1 rejects rewritten: forward id references in
     * layouts, &lt;id name=".."/&gt; items, and formats on android: attributes in a styleable.
     */
    static Path fixResources(Path dir) throws IOException {
        Path fixed = dir.resolve("res-fixed");
        if (Files.isDirectory(fixed)) {
            return fixed;
        }
        Path res = dir.resolve("res");
        Path partial = dir.resolve("res-fixed.partial");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path out = partial.resolve(res.relativize(file).toString());
            Files.createDirectories(out.getParent());
            // The resource folder name, e.g. "values-v21" or "layout"; only folders starting with
            // "values" get the values rewrites.
            String folder = file.getParent().getFileName().toString();
            if (!file.toString().endsWith(".xml")) {
                Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            if (folder.startsWith("values")) {
                xml = ID_ITEM.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                xml = ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("<attr name=\"$1\"");
            } else {
                // e.g. android:layout_below="@id/title" becomes "@+id/title", so an id used before
                // its definition is declared where it is used. Only references right after a
                // double quote change.
                xml = xml.replace("\"@id/", "\"@+id/");
            }
            Files.write(out, xml.getBytes(StandardCharsets.UTF_8));
        }
        // Moved only after every file is written, so an existing res-fixed is always complete.
        Files.move(partial, fixed, StandardCopyOption.REPLACE_EXISTING);
        return fixed;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        // The first package attribute anywhere in the file wins.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** "int[] styleable Name { ... }" and "int type name 0x.." are keyed by kind, type and name. */
    static String symbolKey(String line) {
        // e.g. "int[] styleable Foo { 0x1, 0x2 }" gives "int[] styleable Foo". A line with fewer
        // than three tokens keys as itself.
        String[] parts = line.trim().split("\\s+");
        return parts.length < 3 ? line : parts[0] + " " + parts[1] + " " + parts[2];
    }

    static void writeR(Path generated, String pkg, List<String> lines) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            // A limit of 4 keeps the whole value, braces and spaces included, in parts[3].
            String[] parts = line.trim().split("\\s+", 4);
            StringBuilder type = types.computeIfAbsent(parts[1], k -> new StringBuilder());
            String value = parts[3].trim();
            if (parts[0].equals("int[]")) {
                // e.g. "{ 0x1, 0x2 }" becomes "{0x1, 0x2}", a Java array initializer.
                value = "{" + value.substring(1, value.length() - 1).trim() + "}";
            }
            type.append("        public static ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(value).append(";\n");
        }
        // The nested classes come out in type-name order from the TreeMap, each holding its fields
        // in line order.
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        }
        java.append("}\n");
        // e.g. package a.b writes a/b/R.java under generated.
        Path out = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, java.toString().getBytes(StandardCharsets.UTF_8));
    }
}
