/*
 * Build step run by Maven in generate-sources (single-file Java program):
 * unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}, puts their
 * classes on the class path (target/classes, target/test-classes), rewrites the few aapt2-only
 * resource forms for Debian's aapt, runs aapt to link the app's and the libraries' resources,
 * writes the app's R and a small R for each library package, and Robolectric's test config.
 *
 * Usage: java AndroidPrep.java <project-dir> <target-dir>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String APP_PACKAGE = "com.wellelio.nutapp";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path unpacked = target.resolve("aar-unpacked");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("classes"));
        Files.createDirectories(target.resolve("test-classes"));

        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = unpacked.resolve(name);
                unzip(aar, out);
                Path classesJar = out.resolve("classes.jar");
                if (Files.exists(classesJar)) unzipClasses(classesJar, classesOut);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                            unzipClasses(jar, classesOut);
                        }
                    }
                }
                Path res = out.resolve("res");
                if (scope.equals("main") && Files.isDirectory(res)) {
                    rewriteResources(res);
                    resDirs.add(res);
                }
                Path manifest = out.resolve("AndroidManifest.xml");
                if (scope.equals("main") && Files.exists(manifest)) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                    if (m.find() && !m.group(1).equals(APP_PACKAGE) && Files.isDirectory(res)) libPackages.add(m.group(1));
                }
            }
        }

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Path appRes = project.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path rFile = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        String r = Files.readString(rFile).replace("public static final class", "public static class");
        Files.writeString(rFile, r);
        List<String> kinds = new ArrayList<>();
        Matcher km = Pattern.compile("public static class (\\w+)").matcher(r);
        while (km.find()) kinds.add(km.group(1));
        for (String pkg : libPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String k : kinds) {
                sb.append("    public static final class ").append(k).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(k).append(" {}\n");
            }
            sb.append("}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the aapt2-only forms in a library's res folder so that aapt1 links them. */
    static void rewriteResources(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Pattern idItem = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        Pattern androidAttrFormat = Pattern.compile("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
        Pattern formatFirst = Pattern.compile("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")");
        Pattern idRef = Pattern.compile("\"@id/([A-Za-z0-9_]+)\"");
        Set<String> usedIds = new TreeSet<>();
        for (Path f : xmls) {
            String dirName = f.getParent().getFileName().toString();
            Matcher v = Pattern.compile("-v(\\d+)").matcher(dirName);
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) { Files.delete(f); continue; }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String rewritten = idItem.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
            rewritten = androidAttrFormat.matcher(rewritten).replaceAll("$1");
            rewritten = formatFirst.matcher(rewritten).replaceAll("<attr $1");
            if (dirName.startsWith("layout")) {
                Matcher m = idRef.matcher(rewritten);
                while (m.find()) usedIds.add(m.group(1));
            }
            if (!rewritten.equals(text)) Files.writeString(f, rewritten, StandardCharsets.UTF_8);
        }
        // aapt1 wants an id declared before a layout uses it as @id/x: declare them all up front.
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : usedIds) ids.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/prep_ids.xml"), ids.append("</resources>\n").toString());
    }
}
