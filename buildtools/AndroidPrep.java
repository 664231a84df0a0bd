// The Android steps of the Maven build (run by exec-maven-plugin as a JDK single-file program):
// unpacks the aars, runs Debian's aapt over the app's and the libraries' resources (R, resource apk,
// Robolectric's test_config.properties) and gathers the sources listed in sources.list.
// Usage: java AndroidPrep.java <project dir> <framework-res.apk> <build dir> <sources list>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Keep the steps in main in this order. The unpack calls fill resDirs and libRTxt, which the aapt
 * command and the library R step read. The aapt run must finish before its R.java and R.txt are
 * read.
 */
public class AndroidPrep {
    /**
     * This is the package aapt writes R.java into (through --custom-package). The merged manifest
     * swaps it for the application id, and it is prefixed to relative android:name values.
     */
    static final String APP_PACKAGE = "com.meldelia";
    /** Packages that the first commit imports the app's R under. */
    static final String[] APP_R_ALIASES = {"com.SixtyFourRoofing.sixtyfourroofing", "abbi.io.abbisdk"};

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        Path target = Paths.get(args[2]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path libRes = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        // Output from an earlier run is cleared first, so the resources or R classes of a library
        // that is no longer listed do not remain. The class folders are only created, never
        // cleared.
        deleteTree(libRes);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libRTxt = new TreeMap<>();
        // list returns the files sorted by name, so the -S folders are added in that order. If two
        // aars share a manifest package, the later one replaces the earlier one's R.txt in
        // libRTxt.
        for (Path aar : list(target.resolve("aar"))) unpack(aar, classes, libRes, resDirs, libRTxt);
        Set<String> mainAars = list(target.resolve("aar")).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test aar is skipped when a main aar has the same file name. The others pass null
        // outputs, so unpack extracts only their classes, into test-classes.
        for (Path aar : list(target.resolve("aar-test")))
            if (!mainAars.contains(aar.getFileName().toString())) unpack(aar, testClasses, null, null, null);

        Path symbols = target.resolve("r-txt");
        Files.createDirectories(symbols);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // -m makes aapt write R.java under package folders inside -J. --auto-add-overlay lets a
        // later -S folder add resources the app does not define. The app's own res folder is given
        // first, ahead of the library folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", root.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", root.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(root.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(root.resolve("src/main/assets").toString()); }
        // --rename-manifest-package sets the packaged manifest's package to the application id.
        // --custom-package keeps the generated R in the app's own package.
        cmd.addAll(List.of("--rename-manifest-package", applicationId(root), "--custom-package", APP_PACKAGE));
        // One run writes R.java into gen, R.txt into r-txt and the resource apk to resources.ap_.
        // This gives one id per resource for the app and every library.
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-J", gen.toString(),
                "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the build here, before any step reads aapt's output.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R under the other packages the code imports it from
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Because of -m, aapt places this file at gen/com/meldelia/R.java.
        String appRSource = Files.readString(appR);
        for (String alias : APP_R_ALIASES)
            write(gen, alias, appRSource.replaceFirst("package " + Pattern.quote(APP_PACKAGE) + ";", "package " + alias + ";"));
        // Each library's R: its own symbols, the app's values
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libRTxt.entrySet()) {
            // No R is generated for the app's own package, because that would overwrite the one
            // aapt wrote. No R is generated for the one named library package either.
            if (lib.getKey().equals(APP_PACKAGE) || lib.getKey().equals("androidx.lifecycle.ktx")) continue;
            // Each library R keeps only the names in the library's own R.txt, with the ids from
            // the app's single aapt run.
            write(gen, lib.getKey(), libraryR(lib.getKey(), lib.getValue(), values));
        }

        // As the Android build does: the merged manifest carries the application id (BuildConfig.APPLICATION_ID)
        // as its package, while R stays in the app's own package
        Path merged = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        // A relative name gets the app package prefixed, so it still points at the right class
        // after the package attribute changes. For example, ".MainActivity" becomes
        // "com.meldelia.MainActivity".
        Files.writeString(merged, Files.readString(root.resolve("src/main/AndroidManifest.xml"))
                .replaceFirst("package=\"" + Pattern.quote(APP_PACKAGE) + "\"", "package=\"" + applicationId(root) + "\"")
                .replace("android:name=\".", "android:name=\"" + APP_PACKAGE + "."));
        Properties config = new Properties();
        config.setProperty("android_merged_manifest", merged.toString());
        config.setProperty("android_resource_apk", apk.toString());
        config.setProperty("android_custom_package", APP_PACKAGE);
        // The file is written under test-classes, so it is on the test classpath at that resource
        // path.
        Path configFile = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(configFile.getParent());
        try (OutputStream out = Files.newOutputStream(configFile)) { config.store(out, null); }

        gatherSources(root, Paths.get(args[3]), target.resolve("listed-src"));
    }

    /** BuildConfig.APPLICATION_ID: the package the app runs as. */
    static String applicationId(Path root) throws IOException {
        // This takes the quoted value of the first "APPLICATION_ID = " match in the app's
        // BuildConfig.java.
        Matcher id = Pattern.compile("APPLICATION_ID = \"([^\"]+)\"")
                .matcher(Files.readString(root.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/BuildConfig.java")));
        if (!id.find()) throw new IllegalStateException("no APPLICATION_ID in BuildConfig.java");
        return id.group(1);
    }

    /** Copies each file or folder that sources.list names into one source root, by package path. */
    static void gatherSources(Path root, Path list, Path out) throws IOException {
        // The output folder is rebuilt on every run, so entries removed from the list do not
        // linger.
        deleteTree(out);
        Files.createDirectories(out);
        for (String line : Files.readAllLines(list)) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped. Every other line is a path
            // relative to the project directory.
            if (line.isEmpty() || line.startsWith("#")) continue;
            Path from = root.resolve(line);
            if (!Files.exists(from)) throw new FileNotFoundException("sources.list: " + line);
            // Files keep their path relative to stubs/lib or src/main/java. For example,
            // src/main/java/abbi/io/abbisdk/ABBI.java is copied to
            // listed-src/abbi/io/abbisdk/ABBI.java.
            Path base = root.resolve(line.startsWith("stubs/lib") ? "stubs/lib" : "src/main/java");
            // Walking a single file yields just that file, so files and folders are handled alike.
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    Path to = out.resolve(base.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    // When two entries copy to the same package path, the later entry in the list
                    // wins.
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The aar name without its ".aar" suffix names its folder under resOut. A null resOut means
     * only classes are extracted, and resDirs and rTxt are never touched.
     */
    static void unpack(Path aar, Path classesOut, Path resOut, List<Path> resDirs, Map<String, Path> rTxt) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resDir = resOut == null ? null : resOut.resolve(name);
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Classes come from classes.jar and from every jar under libs/. All of them go
                // into the same classes folder.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, classesOut); }
                } else if (resDir != null && n.startsWith("res/")) {
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // XML resources are decoded and re-encoded as UTF-8 around the aapt v1
                    // rewrite. Other resources are copied byte for byte.
                    if (n.endsWith(".xml")) data = fixForAapt1(n, new String(data, "UTF-8")).getBytes("UTF-8");
                    Path to = resDir.resolve(n);
                    Files.createDirectories(to.getParent());
                    Files.write(to, data);
                } else if (resDir != null && n.equals("R.txt")) {
                    Path to = resDir.resolve("R.txt");
                    Files.createDirectories(to.getParent());
                    Files.write(to, zip.getInputStream(e).readAllBytes());
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        if (resDir == null) return;
        // The res folder is registered only if the aar had at least one res/ file.
        if (Files.isDirectory(resDir.resolve("res"))) resDirs.add(resDir.resolve("res"));
        // R.txt is registered only when both the package and the file are known. Otherwise no
        // library R is generated for this aar.
        if (pkg != null && Files.exists(resDir.resolve("R.txt"))) rTxt.put(pkg, resDir.resolve("R.txt"));
    }

    /** aapt v1 does not read some aapt2-era forms found in library resources. */
    static String fixForAapt1(String entry, String xml) {
        // Self-closing <id name="x"/> elements become <item type="id" name="x"/>.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // In values files, only inside declare-styleable blocks, the format attribute is dropped
        // from attrs whose name starts with android:. Both attribute orders are handled. For
        // example, <attr name="android:textSize" format="dimension"/> becomes <attr
        // name="android:textSize"/>.
        if (entry.startsWith("res/values")) {
            Matcher m = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")));
            m.appendTail(sb);
            xml = sb.toString();
        }
        // In layouts, every "@id/ reference becomes "@+id/, so the id is declared wherever it is
        // used.
        if (entry.startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static void unzipClasses(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Folders and every META-INF entry are skipped. Everything else lands under out by its
            // entry path, and a same-named file from an earlier jar is replaced.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path to = out.resolve(e.getName());
            Files.createDirectories(to.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes.
            Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** "type name" -> "int|int[] value" from an R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // An R.txt line reads "kind type name value". The limit of 4 keeps spaces inside int[]
        // values. For example, "int string app_name 0x7f010000" maps "string app_name" to "int
        // 0x7f010000".
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) m.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        return m;
    }

    /**
     * A symbol the app's R.txt lacks is dropped. Types are sorted by the TreeMap. For example, "{
     * 0x1, 0x2 }" loses its braces, is stripped and rewrapped, giving "public static final int[]
     * Foo = { 0x1, 0x2 };".
     */
    static String libraryR(String pkg, Path rTxt, Map<String, String> values) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String v = values.get(f[1] + " " + f[2]);
            if (v == null) continue;
            String[] tv = v.split(" ", 2);
            String value = tv[0].equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").strip() + " }" : tv[1];
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(tv[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> sb.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
        return sb.append("}\n").toString();
    }

    static void write(Path gen, String pkg, String source) throws IOException {
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, source);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list. Entries are sorted so the order does not depend
        // on the file system.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting paths in reverse order puts children before their parent folder, so each
            // folder is empty by the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
