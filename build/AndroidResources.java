/*
 * Unpacks each AAR under target/aars into target/aar and merges its jars into target/classes,
 * collecting its package, the ids in its R.txt and its res folder along the way. Test AARs that
 * are not also main AARs only add classes to target/test-classes. Macros from all libraries are
 * gathered before any res folder is rewritten, so a reference resolves whichever library declared
 * it. A generated ids folder and a stub apk declaring lStar are then fed to a single aapt link
 * with the app's manifest, res and assets, which writes the R.java sources and resources.ap_. The
 * Robolectric config is written last and points at that apk and that manifest.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks the AAR libraries (their classes into the
 * class output folders, their res/ rewritten for Debian's aapt v1), links the app's resources with
 * aapt into R.java for the app and each library package and the resource apk that Robolectric
 * loads, and writes Robolectric's test_config.properties.
 * Arguments: the project's base folder and the framework-res.apk to link against.
 */
public class AndroidResources {

    /**
     * base is the absolute project folder and target is its target folder; main sets both once and
     * every later step resolves paths from them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String framework = args[1];
        Path work = target.resolve("aar");
        // The work folder is wiped so libraries dropped since the last run leave nothing behind;
        // the class folders are not wiped, so unpacked classes overwrite earlier ones there.
        delete(work);
        Files.createDirectories(target.resolve("classes"));
        Files.createDirectories(target.resolve("test-classes"));
        Set<String> mainAars = new TreeSet<>();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        Set<String> ids = new TreeSet<>();
        Map<String, String> macros = new HashMap<>();
        // list sorts the AARs, so the processing order stays the same between runs, and so do the
        // order of the -S folders and which jar's copy of a clashing file wins.
        for (Path aar : list(target.resolve("aars"))) {
            mainAars.add(aar.getFileName().toString());
            Path dir = work.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            unpackClasses(dir, target.resolve("classes"));
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            Path rtxt = dir.resolve("R.txt");
            // Only a library with a package attribute and a non-empty R.txt adds its package to
            // --extra-packages. A line such as "int id toolbar X" splits so that p[1] is "id" and
            // p[2] is "toolbar".
            if (m.find() && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                packages.add(m.group(1));
                for (String line : Files.readAllLines(rtxt)) {
                    String[] p = line.split(" ");
                    if (p.length > 2 && p[1].equals("id")) ids.add(p[2]);
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res"));
                collectMacros(dir.resolve("res"), macros);
            }
        }
        for (Path aar : list(target.resolve("test-aars"))) {
            // Matched by file name: a test AAR already unpacked as a main AAR would only duplicate
            // classes already in target/classes.
            if (mainAars.contains(aar.getFileName().toString())) continue;
            Path dir = work.resolve("test-" + aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            unpackClasses(dir, target.resolve("test-classes"));
        }
        // Rewriting waits until every library has been read, so macros holds all their
        // definitions.
        for (Path res : resDirs) rewrite(res, macros);
        // forward @id references of the libraries
        Path idsDir = work.resolve("ids/res/values");
        Files.createDirectories(idsDir);
        // ids is a TreeSet, so each id is declared once and in sorted order.
        Files.writeString(idsDir.resolve("ids.xml"), "<resources>\n" + ids.stream()
            .map(id -> "<item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        // Adds work/ids/res, the parent of the values folder just written.
        resDirs.add(idsDir.getParent());
        // the framework attribute lStar (API 31) that androidx.core uses, kept at its real id
        Path ext = work.resolve("ext");
        Files.createDirectories(ext.resolve("res/values"));
        Files.writeString(ext.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(ext.resolve("res/values/attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
            + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        // The stub is linked on its own into ext.apk, which the main link then takes as a second
        // -I include so that lStar references resolve.
        aapt("package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(), "-S", ext.resolve("res").toString(),
            "-F", ext.resolve("ext.apk").toString());

        Path gen = target.resolve("generated-sources/r");
        delete(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-J", gen.toString(),
            "-F", target.resolve("resources.ap_").toString(), "-I", framework, "-I", ext.resolve("ext.apk").toString(),
            "--min-sdk-version", "21", "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        aapt(cmd.toArray(new String[0]));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=com.bralebex.cea\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list, so a project without libraries or test libraries
        // still builds.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpackClasses(Path dir, Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) unzip(jar, out);
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directories are skipped because their files create them, and jar manifests are
                // skipped so none of them lands among the classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
                Path p = out.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves out, such as "../x", is skipped.
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                // Copies from the stream up to the end of the current entry; a later jar replaces
                // a file of the same name.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            // A macro defined twice keeps the definition read last.
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
    }

    /** Rewrites aapt2-only syntax into what aapt v1 reads; drops folders for API 31 and up. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                // "values-v31" or "drawable-night-v33" is deleted, while "values-v21" is kept.
                Matcher v = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) >= 31) delete(d);
            }
        }
        for (Path f : xmlFiles(res)) {
            String t = Files.readString(f);
            // For example, <dimen name="a">50%</dimen> becomes <item type="dimen"
            // name="a">50%</item>, and <id name="x"/> becomes an id item.
            String n = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // Drops the format attribute from any attr that redeclares an android: attribute.
            n = replace(n, "<attr [^>]*name=\"android:[^>]*>", a -> a.replaceAll("\\s+format=\"[^\"]+\"", ""));
            // substring(7) strips "@macro/", so "@macro/m_x" looks up "m_x"; an unknown macro is
            // left as written.
            n = replace(n, "@macro/([A-Za-z0-9_.]+)", a -> macros.getOrDefault(a.substring(7), a));
            if (!n.equals(t)) Files.writeString(f, n);
        }
    }

    static String replace(String text, String regex, java.util.function.UnaryOperator<String> by) {
        Matcher m = Pattern.compile(regex).matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(by.apply(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void aapt(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("aapt");
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends aapt's output to the build log, and a nonzero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their folders, because Files.delete fails on a
            // folder that is not empty.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
