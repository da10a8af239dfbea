import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven with `java build/AarPrep.java`): Maven puts no AAR on a class path and
 * Debian's aapt (Android 10) reads neither newer resource syntax nor API 35 framework resources.
 * This step unpacks each AAR's classes into the class folder, rewrites the AAR resources into forms
 * aapt accepts, adds a resource-only "android" package with the API 35 framework resources that
 * framework-res.apk lacks, and links the app's resources into the resource APK and R classes that
 * Robolectric loads (through com/android/tools/test_config.properties).
 *
 * Arguments: buildDir aarDir aapt frameworkRes androidAllJar manifest appRes
 */
public final class AarPrep {
    /** Packages whose R class the project keeps in its own source. */
    private static final Set<String> OWN_R = Set.of("androidx.recyclerview", "androidx.core.telecom");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    private static final Pattern ANDROID_REF = Pattern.compile("(\\?|@)(\\*?)android:(attr|color|dimen|drawable|style|string|id|integer|bool|anim|interpolator)/([A-Za-z0-9_.]+)");
    private static final Pattern ANDROID_ATTR = Pattern.compile("(?<![\\w.:])android:([A-Za-z0-9_]+)(?==\")|name=\"android:([A-Za-z0-9_]+)\"");
    private static final Pattern ID_REF = Pattern.compile("@id/([A-Za-z0-9_]+)");

    public static void main(String[] args) throws Exception {
        Path build = Paths.get(args[0]);
        Path aars = Paths.get(args[1]);
        String aapt = args[2];
        Path frameworkRes = Paths.get(args[3]);
        Path androidAll = Paths.get(args[4]);
        Path manifest = Paths.get(args[5]);
        Path appRes = Paths.get(args[6]);

        Path classes = build.resolve("classes");
        if (upToDate(build.resolve("resources.ap_"), List.of(aars, manifest, appRes, Paths.get("build/AarPrep.java")))) {
            System.out.println("AarPrep: up to date");
            return;
        }
        Path resRoot = build.resolve("aar-res");
        deleteTree(resRoot);
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) {
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : files) {
            Path out = resRoot.resolve(aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes);
                        }
                    } else if (n.startsWith("res/")) {
                        Path target = out.resolve(n);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                String rTxt = read(zip, "R.txt");
                Matcher m = PACKAGE.matcher(read(zip, "AndroidManifest.xml"));
                if (!rTxt.isBlank() && m.find() && !OWN_R.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
            if (Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res"));
            }
        }

        // Rewrite the newer resource forms into their aapt1 equivalents.
        Map<String, String> macros = new LinkedHashMap<>();
        List<Path> xmls = new ArrayList<>();
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
            }
        }
        for (Path x : xmls) {
            Matcher m = MACRO.matcher(Files.readString(x));
            while (m.find()) {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        Set<String> usedIds = new LinkedHashSet<>();
        Map<String, Set<String>> frameworkUse = new TreeMap<>();
        for (Path x : xmls) {
            String text = Files.readString(x);
            String fixed = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) {
                fixed = fixed.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            }
            fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                    .replaceAll("(<attr name=\"android:[A-Za-z0-9_]+\") format=\"[^\"]*\"", "$1")
                    .replaceAll("(<attr) format=\"[^\"]*\"( name=\"android:[A-Za-z0-9_]+\")", "$1$2");
            if (!fixed.equals(text)) {
                Files.writeString(x, fixed);
            }
            collect(fixed, usedIds, frameworkUse);
        }
        try (Stream<Path> s = Files.walk(appRes)) {
            for (Path x : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                collect(Files.readString(x), usedIds, frameworkUse);
            }
        }
        // Every id named with @id/ is declared in values: aapt wants it before the layout's @+id.
        Path extraValues = resRoot.resolve("zz-ids/res/values/ids.xml");
        Files.createDirectories(extraValues.getParent());
        StringBuilder ids = new StringBuilder("<resources>\n");
        for (String id : usedIds) {
            ids.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        Files.writeString(extraValues, ids.append("</resources>\n"));
        resDirs.add(extraValues.getParent().getParent());

        // A resource-only "android" package with the API 35 public resources framework-res.apk lacks.
        Path includeExtra = frameworkExtra(build, aapt, frameworkRes, androidAll, frameworkUse);

        Path gen = build.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = build.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(), "-S", appRes.toString()));
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-I", includeExtra.toString(), "-J", gen.toString(),
                "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        run(cmd);
        Path testConfig = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(testConfig.getParent());
        Files.writeString(testConfig, "android_merged_manifest=" + manifest.toAbsolutePath()
                + "\nandroid_resource_apk=" + apk.toAbsolutePath()
                + "\nandroid_custom_package=org.jalnorix.messenger\n");
        System.out.println("AarPrep: " + files.size() + " AARs, " + resDirs.size() + " resource folders, R for "
                + packages.size() + " library packages");
    }

    private static void collect(String text, Set<String> usedIds, Map<String, Set<String>> frameworkUse) {
        Matcher m = ID_REF.matcher(text);
        while (m.find()) {
            usedIds.add(m.group(1));
        }
        m = ANDROID_REF.matcher(text);
        while (m.find()) {
            frameworkUse.computeIfAbsent(m.group(3), k -> new java.util.TreeSet<>()).add(m.group(4));
        }
        m = ANDROID_ATTR.matcher(text);
        while (m.find()) {
            frameworkUse.computeIfAbsent("attr", k -> new java.util.TreeSet<>()).add(m.group(1) != null ? m.group(1) : m.group(2));
        }
    }

    private static Path frameworkExtra(Path build, String aapt, Path frameworkRes, Path androidAll,
            Map<String, Set<String>> used) throws Exception {
        Set<String> present = new java.util.HashSet<>();
        Process dump = new ProcessBuilder(aapt, "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+):").matcher(
                new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            present.add(m.group(1) + "/" + m.group(2));
        }
        dump.waitFor();
        Path dir = build.resolve("android-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder values = new StringBuilder("<resources>\n");
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, null)) {
            for (Map.Entry<String, Set<String>> e : used.entrySet()) {
                Class<?> type;
                try {
                    type = Class.forName("android.R$" + e.getKey(), false, loader);
                } catch (ClassNotFoundException missing) {
                    continue;
                }
                for (String name : e.getValue()) {
                    String field = name.replace('.', '_');
                    if (present.contains(e.getKey() + "/" + name)) {
                        continue;
                    }
                    int id;
                    try {
                        id = type.getField(field).getInt(null);
                    } catch (NoSuchFieldException notPublic) {
                        continue;
                    }
                    values.append("    <public type=\"").append(e.getKey()).append("\" name=\"").append(name)
                            .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
                    values.append("    ").append(definition(e.getKey(), name)).append("\n");
                }
            }
        }
        Files.writeString(dir.resolve("res/values/public.xml"), values.append("</resources>\n"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("android-extra.apk");
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    private static String definition(String type, String name) {
        switch (type) {
            case "attr":
                return "<attr name=\"" + name + "\" format=\"reference|color|dimension|float|integer|boolean|string|fraction\"/>";
            case "color":
                return "<color name=\"" + name + "\">#ff808080</color>";
            case "dimen":
                return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "style":
                return "<style name=\"" + name + "\"/>";
            default:
                return "<item type=\"" + type + "\" name=\"" + name + "\"/>";
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            return "";
        }
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }

    private static boolean upToDate(Path apk, List<Path> inputs) throws IOException {
        if (!Files.exists(apk)) {
            return false;
        }
        long built = Files.getLastModifiedTime(apk).toMillis();
        for (Path input : inputs) {
            try (Stream<Path> s = Files.walk(input)) {
                if (s.anyMatch(p -> p.toFile().lastModified() > built)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module")) {
                    continue;
                }
                Path target = classes.resolve(e.getName());
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
