/*
 * main runs the whole step in a fixed order: it wipes the old output, unpacks every AAR, patches
 * each library's res with fixRes, runs aapt once over all res folders, and only then calls
 * writeLibraryRs, because that reads the R.txt aapt has just written. fixRes hands any file with
 * inline aapt attributes to extractInline, which splits it into sibling files. Class files from
 * AARs share target/classes and target/test-classes with the compiler's own output, while each
 * main AAR gets its own numbered folder under target/aar. Any failure, from a missing argument to
 * a nonzero aapt exit, ends the run with an exception.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by the pom (exec-maven-plugin, generate-sources), since Maven knows no AAR:
 * 1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes);
 * 2. copies each AAR's res/ under target/aar/ and fixes what Debian's aapt 1 (framework API 29) rejects;
 * 3. runs aapt over the app's res and the libraries' res: the app's R.java and target/aapt/resources.ap_;
 * 4. writes an R class for each library package (its R.txt's symbols with the final ids; absent ones 0);
 * 5. writes com/android/tools/test_config.properties for Robolectric.
 * Args: targetDir manifest appResDir framework-res.apk appPackage rDir.
 * Reads targetDir/aars-main.txt and aars-test.txt (written by dependency:build-classpath).
 */
public class AndroidPrep {
    /**
     * Namespace of inline aapt:attr elements; fixRes searches file text for it and extractInline
     * finds elements by it.
     */
    static final String AAPT_NS = "http://schemas.android.com/aapt";

    public static void main(String[] a) throws Exception {
        // The manifest and the aapt output paths end up in test_config.properties, so they are
        // made absolute to stay valid wherever that file is read.
        Path target = Path.of(a[0]).toAbsolutePath(), manifest = Path.of(a[1]).toAbsolutePath();
        Path appRes = Path.of(a[2]).toAbsolutePath(), framework = Path.of(a[3]), rDir = Path.of(a[5]);
        String appPackage = a[4];
        List<String> mainAars = readPaths(target.resolve("aars-main.txt"));
        List<String> testAars = readPaths(target.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked once, with its res, into target/classes and not again
        // into test-classes.
        testAars.removeAll(mainAars);

        Path work = target.resolve("aar"), aaptOut = target.resolve("aapt");
        // Both outputs are wiped first; res folders or library R.java files left from an earlier
        // run would otherwise reach aapt or the compiler again.
        delete(work);
        delete(rDir);
        Files.createDirectories(aaptOut);
        Files.createDirectories(rDir);

        List<Path> libDirs = new ArrayList<>();
        for (String aar : mainAars) {
            // The running index keeps folders apart when two AARs share a file name, e.g. the
            // first foo.aar unpacks to 0-foo and a second foo.aar from another folder to 1-foo; it
            // also fixes the order of the -S arguments below.
            Path dir = work.resolve(libDirs.size() + "-" + Path.of(aar).getFileName().toString().replace(".aar", ""));
            unpack(Path.of(aar), target.resolve("classes"), dir);
            libDirs.add(dir);
        }
        // A null libDir means test-only AARs contribute only classes; their res, R.txt and
        // manifest reach neither aapt nor writeLibraryRs.
        for (String aar : testAars) unpack(Path.of(aar), target.resolve("test-classes"), null);

        // -m with -J writes the app's R.java under rDir in package folders, and
        // --output-text-symbols writes R.txt into aaptOut, which writeLibraryRs reads.
        // --auto-add-overlay lets library folders add resources the app lacks; aapt gives the
        // first -S precedence, so the app's res wins over a library resource of the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString(), "--custom-package", appPackage,
                "-J", rDir.toString(), "--output-text-symbols", aaptOut.toString(),
                "-F", aaptOut.resolve("resources.ap_").toString(), "-S", appRes.toString()));
        for (Path dir : libDirs) {
            // A library without res adds no -S, though its R.txt still gets an R class later.
            if (Files.isDirectory(dir.resolve("res"))) {
                // fixRes rewrites files in place, so it works on the copies under target/aar and
                // never on the AAR itself.
                fixRes(dir.resolve("res"));
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
        }
        // inheritIO sends aapt's messages straight to the build log; the exception repeats the
        // whole command so it can be rerun by hand.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        writeLibraryRs(libDirs, aaptOut.resolve("R.txt"), rDir, appPackage);

        // Written into test-classes so the file is on the test classpath, where Robolectric looks
        // for it under com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The three keys name the manifest, the resource package aapt built and the package of R,
        // which together let Robolectric load the app's resources.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + aaptOut.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * A missing list file gives an empty list. Entries are split on the platform path separator
     * and trimmed, so a.aar:b.aar followed by a newline gives [a.aar, b.aar] on Unix; blank
     * entries are skipped.
     */
    static List<String> readPaths(Path file) throws IOException {
        List<String> paths = new ArrayList<>();
        if (!Files.exists(file)) return paths;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) paths.add(s.trim());
        return paths;
    }

    /**
     * Reverse order puts every file before the directory holding it, since Files.delete fails on a
     * non-empty directory; a missing path is a no-op.
     */
    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    /** Classes (classes.jar, libs/*.jar) into classesDir; res/, R.txt and the manifest into libDir (if not null). */
    static void unpack(Path aar, Path classesDir, Path libDir) throws IOException {
        // Entries are copied under their own path names, so a later entry at an equal path
        // replaces an earlier one.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // All jars of an AAR land in one classes tree; with two jars holding the same
                // class, the one unpacked last wins.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Manifests and signature files are skipped because every jar is
                            // merged into one tree; && binds tighter than ||, so the .SF/.RSA/.DSA
                            // test applies only under META-INF/.
                            if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.startsWith("META-INF/") && cn.matches(".*\\.(SF|RSA|DSA)")) continue;
                            copy(jar, classesDir.resolve(cn));
                        }
                    }
                } else if (libDir != null && (name.startsWith("res/") && apiOk(name) || name.equals("R.txt") || name.equals("AndroidManifest.xml"))) {
                    // Only res entries accepted by apiOk, R.txt and AndroidManifest.xml reach this
                    // copy, and only for main AARs; all other AAR entries are left out.
                    try (InputStream in = zip.getInputStream(e)) {
                        copy(in, libDir.resolve(name));
                    }
                }
            }
        }
    }

    /**
     * Parent folders are created first, since zip entries arrive in any order.
     */
    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Resource dirs for API levels above the framework's 29 (values-v31, color-v31, ...) are left out. */
    static boolean apiOk(String resEntry) {
        // Only the first -vN followed by - or / counts: res/values-v31/values.xml gives 31 and is
        // refused, res/drawable-anydpi-v24/a.xml gives 24 and is kept, and res/layout/a.xml has no
        // match and is kept.
        Matcher m = Pattern.compile("-v(\\d+)(-|/)").matcher(resEntry);
        return !m.find() || Integer.parseInt(m.group(1)) <= 29;
    }

    /** Rewrites the copy of a library's res/ into what aapt 1 accepts. */
    static void fixRes(Path res) throws Exception {
        List<Path> files;
        try (var walk = Files.walk(res)) {
            files = walk.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        // <macro name="x">text</macro> (material): referenced as @macro/x, expanded as text.
        Map<String, String> macros = new HashMap<>();
        // The body may hold no '<', so a macro containing markup is neither collected here nor
        // removed below.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        // Every definition is gathered before any file is rewritten, because a file using @macro/x
        // may be walked before the file defining x; a later definition of the same name replaces
        // an earlier one.
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            // The folder name selects the rules: values* files get the value rewrites, layout*
            // files the id rewrite, and every XML file the macro expansion.
            String dir = f.getParent().getFileName().toString();
            String s = Files.readString(f), t = s;
            if (dir.startsWith("values")) {
                // Definitions are removed from values files once collected, since aapt 1 does not
                // accept them.
                t = macro.matcher(t).replaceAll("");
                t = t.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Both attribute orders are handled, for framework attrs only: <attr
                // name="android:x" format="color"/> and <attr format="color" name="android:x"/>
                // both become <attr name="android:x"/>, a plain use of the framework attr.
                t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                t = t.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // A percent dimen such as <dimen name="w">50%</dimen> becomes an item of type
                // dimen with format fraction holding 50%.
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // API 31's android:lStar: a plain float attr, so that R.styleable.ColorStateListItem_android_lStar exists.
                t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            // Each @id/ reference becomes @+id/, which declares the id if no other file does, so a
            // reference alone satisfies aapt.
            if (dir.startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            // Up to ten rounds expand macros whose text names other macros. An unknown name stays
            // as @macro/x, so the loop then ends after the tenth round. quoteReplacement keeps $
            // and backslashes in macro text literal.
            for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                t = m.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            // A file is written only when something changed.
            if (!t.equals(s)) Files.writeString(f, t);
            // Runs after the write because extractInline parses the file from disk.
            if (t.contains(AAPT_NS)) extractInline(f);
        }
    }

    /** Each inline <aapt:attr name="android:x"><child/></aapt:attr> becomes a sibling file, referenced by the attribute. */
    static void extractInline(Path f) throws Exception {
        var dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets aapt:attr be found by URI, whatever prefix the file binds to
        // it.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        Element root = doc.getDocumentElement();
        NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        // Copied into a list because the NodeList is live and would shift as elements are removed
        // below.
        List<Element> inline = new ArrayList<>();
        // Document order puts an outer aapt:attr before those nested in it; once reversed, each
        // inner one is replaced by a reference before its outer one's child is copied out, so no
        // written file keeps an aapt:attr.
        for (int i = 0; i < list.getLength(); i++) inline.add((Element) list.item(i));
        Collections.reverse(inline); // innermost first
        String base = f.getFileName().toString().replace(".xml", "");
        // The resource type comes from the folder: drawable-v24 gives drawable, so the reference
        // reads @drawable/name.
        String type = f.getParent().getFileName().toString().split("-")[0];
        for (int i = 0; i < inline.size(); i++) {
            Element attr = inline.get(i), parent = (Element) attr.getParentNode();
            Element child = null;
            // Takes the last element child and skips text and comments; an aapt:attr is expected
            // to hold one.
            for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) child = (Element) n;
            // Names follow the reversed order: in icon.xml the last aapt:attr in document order
            // becomes icon_inline_0.xml.
            String name = base + "_inline_" + i;
            Document out = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) out.importNode(child, true);
            // The new root gets every xmlns declaration of the source root, since the copied child
            // may use prefixes declared only there.
            NamedNodeMap ns = root.getAttributes();
            for (int j = 0; j < ns.getLength(); j++) {
                Attr x = (Attr) ns.item(j);
                if (x.getName().startsWith("xmlns")) copy.setAttributeNS("http://www.w3.org/2000/xmlns/", x.getName(), x.getValue());
            }
            out.appendChild(copy);
            write(out, f.resolveSibling(name + ".xml"));
            String qname = attr.getAttribute("name");
            String prefix = qname.contains(":") ? qname.substring(0, qname.indexOf(':')) : null;
            // The attribute takes the namespace its prefix has on the source root, e.g.
            // android:drawable is set in the android namespace to @drawable/icon_inline_0, and the
            // aapt:attr element is then removed.
            parent.setAttributeNS(prefix == null ? null : root.lookupNamespaceURI(prefix), qname, "@" + type + "/" + name);
            parent.removeChild(attr);
        }
        // The source file is rewritten once, after all inline parts have been moved out.
        write(doc, f);
    }

    static void write(Document doc, Path to) throws Exception {
        try (OutputStream out = Files.newOutputStream(to)) {
            // A Transformer made without a stylesheet copies the DOM to the stream as it is.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    /** One R class per library package: the symbols of its R.txt, with the values of the final R.txt. */
    static void writeLibraryRs(List<Path> libDirs, Path finalRTxt, Path rDir, String appPackage) throws IOException {
        // Maps "type name" to the final value, e.g. the line int id title 0x7f080001 gives "id
        // title" -> 0x7f080001. The split limit of 4 keeps a styleable's array, spaces and all, as
        // one value such as { 0x7f010001, 0x7f010002 }.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(finalRTxt)) {
            String[] w = line.split(" ", 4);
            if (w.length == 4) values.put(w[1] + " " + w[2], w[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> packages = new TreeMap<>(); // package -> type -> "int name value"
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : libDirs) {
            Path rTxt = dir.resolve("R.txt");
            if (!Files.exists(rTxt) || !Files.exists(dir.resolve("AndroidManifest.xml"))) continue;
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // No package attribute, or the app's own package, gives no class, since a second R
            // there would overwrite the one aapt wrote.
            if (!m.find() || m.group(1).equals(appPackage)) continue;
            // AARs that share a package fill one map and so one R; TreeMap and TreeSet sort
            // packages, classes and fields and drop identical lines.
            var types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] w = line.split(" ", 4);
                if (w.length < 3) continue;
                // A symbol missing from the final R.txt, e.g. one whose resource sat in a dropped
                // -v31 folder, still compiles: an int becomes 0 and an int[] an empty array.
                String value = values.getOrDefault(w[1] + " " + w[2], w[0].equals("int[]") ? "{ }" : "0");
                types.computeIfAbsent(w[1], k -> new TreeSet<>()).add(w[0] + " " + w[2] + " = " + value + ";");
            }
        }
        for (var e : packages.entrySet()) {
            // One nested static class per resource type (id, string, styleable and so on), each
            // holding the fields gathered for it.
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String field : t.getValue()) sb.append("    public static final ").append(field).append('\n');
                sb.append("  }\n");
            }
            // Package com.foo.bar goes to rDir/com/foo/bar/R.java, beside the app's R.java that
            // aapt wrote there.
            Path file = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("}\n").toString());
        }
    }
}
