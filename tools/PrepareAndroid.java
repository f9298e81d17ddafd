// Build step run by Maven (exec-maven-plugin) before kotlinc: a JDK-only program, no dependencies.
// 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes)
//    and sets its res/ aside, rewriting <id name="x"/> (which aapt 1 rejects) to <item type="id" name="x"/>.
// 2. Writes public.xml from the committed R.java files, so aapt gives each resource the id R.java holds.
// 3. Runs aapt 1 over the app's res/ and every AAR's res/ into target/aapt/resources.ap_, with the library R
//    classes in target/generated-sources/aapt; aapt's own R.java for the committed R classes is deleted.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * aapt reads this APK through -I in both aapt runs, and android-extra.apk adds the attributes
     * that are newer than it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * These are paths under src/main/java. publicXml reads their nested classes to get the ids to
     * pin, and runAapt deletes aapt's regenerated copies so the committed sources stay the only
     * definitions of these classes.
     */
    static final List<String> COMMITTED_R = List.of("com/sysanor/offline/R.java", "com/google/android/gms/nearby/R.java");

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and is also the working directory for every aapt
        // call. Unpacking depends on the stamp, but aapt always runs again.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path stamp = target.resolve("aar/.unpacked");
        Path res = target.resolve("aar-res");
        // An AAR in aar/all whose file name is not also in aar/main is treated as a test AAR: its
        // classes go to test-classes and its res is left out of aapt.
        Set<String> mainAars = names(target.resolve("aar/main"));
        String aars = String.join("\n", names(target.resolve("aar/all")));
        // The stamp holds the sorted names joined by newlines, so adding, removing or renaming an
        // AAR forces a fresh unpack. A changed AAR that keeps its name does not.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(aars)) {
            // Only aar-res is cleared here, so res from a removed AAR cannot reach aapt. Classes
            // already unpacked into target/classes stay there.
            deleteTree(res);
            for (Path aar : list(target.resolve("aar/all"))) {
                String name = aar.getFileName().toString();
                // For example, foo.aar has its res, manifest and R.txt written under aar-res/foo.
                unpackAar(aar, mainAars.contains(name) ? target.resolve("classes") : target.resolve("test-classes"),
                        res.resolve(name.replaceAll("\\.aar$", "")));
            }
            // The stamp is written only after every AAR has unpacked, so a failure partway through
            // repeats the whole unpack on the next run.
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, aars);
        }
        runAapt(base, target, res, mainAars);
    }

    static void unpackAar(Path aar, Path classes, Path resOut) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every libs jar go into the same directory, so a later jar
                // overwrites any file path that an earlier one already wrote.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unpackJar(zip.getInputStream(e), classes);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = resOut.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // Only values XML is rewritten. For example, <id name="a"/> becomes <item
                    // type="id" name="a"/>, and the rest of the tag is kept as written.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        bytes = new String(bytes, "UTF-8").replaceAll("<id\\s+name=", "<item type=\"id\" name=").getBytes("UTF-8");
                    }
                    Files.write(out, bytes);
                }
            }
        }
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        // The nested jar is read as a stream straight out of the AAR, with no temporary file.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files and the manifest belong to a single jar, and they would collide when
            // many jars are merged into one classes directory.
            if (e.isDirectory() || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void runAapt(Path base, Path target, Path res, Set<String> mainAars) throws Exception {
        Path aapt = target.resolve("aapt");
        Path gen = target.resolve("generated-sources/aapt");
        // The generated sources are rebuilt from empty each run, so R classes for libraries that
        // were dropped do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path appRes = base.resolve("src/main/res");
        // Attributes newer than the framework-res.apk that aapt reads (API 29), with their real ids.
        Path extra = aapt.resolve("android-extra");
        Files.createDirectories(extra.resolve("res/values"));
        Files.writeString(extra.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>");
        Files.writeString(extra.resolve("res/values/attrs.xml"), "<resources>\n"
                + "  <attr name=\"lStar\" format=\"float\"/>\n  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
                + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n"
                + "  <attr name=\"localeConfig\" format=\"reference\"/>\n  <public type=\"attr\" name=\"localeConfig\" id=\"0x0101065b\"/>\n</resources>\n");
        exec(base, "aapt", "package", "-f", "-x", "-M", extra.resolve("AndroidManifest.xml").toString(),
                "-S", extra.resolve("res").toString(), "-I", FRAMEWORK, "-F", aapt.resolve("android-extra.apk").toString());
        Path pub = aapt.resolve("public-res/values");
        Files.createDirectories(pub);
        // public.xml gets its own res directory, which is passed as the first -S below.
        Files.writeString(pub.resolve("public.xml"), publicXml(base, appRes));
        // With -m, aapt writes R.java into package directories under -J. With --auto-add-overlay,
        // resources that exist only in later -S directories are added rather than rejected.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", aapt.resolve("android-extra.apk").toString(),
                "-F", aapt.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "-S", aapt.resolve("public-res").toString()));
        // Both are optional, so a project without res or assets still packages.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Set<String> packages = new TreeSet<>();
        for (Path lib : list(res)) {
            // Adding ".aar" undoes the suffix that main stripped when naming the res directory, so
            // only main AARs are compared here.
            if (!mainAars.contains(lib.getFileName() + ".aar")) continue;
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            Path rtxt = lib.resolve("R.txt");
            // Only libraries with a non-empty R.txt get an R class, under the first package
            // attribute found in their manifest.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // This package is always requested, whether or not any AAR declares it.
        packages.add("com.google.android.gms.nearby");
        // The TreeSet gives a sorted list without duplicates, which is joined with colons.
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        exec(base, cmd.toArray(new String[0]));
        for (String r : COMMITTED_R) Files.deleteIfExists(gen.resolve(r));
    }

    // <public> entries for every resource that R.java names and res/ defines.
    static String publicXml(Path base, Path appRes) throws IOException {
        // Keys take the form type/name, for example string/app_name or drawable/icon.
        Set<String> defined = new HashSet<>();
        if (Files.isDirectory(appRes)) {
            try (Stream<Path> files = Files.walk(appRes)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Qualifiers are stripped from the directory name: values-en becomes values,
                    // and drawable-hdpi becomes drawable.
                    String dir = f.getParent().getFileName().toString().replaceAll("-.*", "");
                    if (dir.equals("values")) {
                        Matcher m = Pattern.compile("<(string|style|color|dimen|bool|integer|array|string-array|integer-array|plurals)\\s+name=\"([^\"]+)\"")
                                .matcher(Files.readString(f));
                        // string-array and integer-array count as array, and dots become
                        // underscores to match the R field names, so a style named Theme.App gives
                        // style/Theme_App.
                        while (m.find()) defined.add(m.group(1).replace("string-array", "array").replace("integer-array", "array")
                                + "/" + m.group(2).replace('.', '_'));
                    } else {
                        // Everything from the first dot onward is dropped, so icon.9.png gives
                        // drawable/icon.
                        defined.add(dir + "/" + f.getFileName().toString().replaceAll("\\..*", ""));
                    }
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
        Pattern field = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(-?\\w+)\\s*;");
        for (String r : COMMITTED_R) {
            String type = null;
            for (String line : Files.readAllLines(base.resolve("src/main/java").resolve(r))) {
                Matcher c = cls.matcher(line);
                // The outer class R is skipped, so the type comes from the nested class whose
                // header was seen most recently. The type resets to null at the start of each
                // file.
                if (c.find() && !c.group(1).equals("R")) type = c.group(1);
                Matcher f = field.matcher(line);
                // Only resources that appear both in R.java and in the app's res get a public
                // entry. aapt assigns every other id itself.
                if (type != null && f.find() && defined.contains(type + "/" + f.group(1))) {
                    // For styles, underscores turn back into dots, so Theme_App becomes Theme.App,
                    // the name aapt expects.
                    String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                    // Long.decode accepts hex and decimal, and intValue keeps the low 32 bits. For
                    // example, 0x7f0b0001 prints as 0x7f0b0001, and -1 prints as 0xffffffff.
                    out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, Long.decode(f.group(2)).intValue()));
                }
            }
        }
        return out.append("</resources>\n").toString();
    }

    static void exec(Path dir, String... cmd) throws Exception {
        // stderr is merged into stdout, so a single reader drains all output and the process
        // cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // aapt warns once per lookup of the attributes that android-extra.apk adds: noise, left out.
            out.lines().filter(l -> !l.contains("entryCount") && !l.contains("entry count inconsistent")
                    && !l.contains("larger than entry count") && !l.contains("Package not found for resource #0101")).forEach(System.out::println);
        }
        // The exit code is checked only after the output has been read to the end.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static Set<String> names(Path dir) throws IOException {
        // The TreeSet sorts the names, so the stamp string does not depend on directory listing
        // order.
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory counts as empty: if aar/main is absent, every AAR is treated as a
        // test AAR.
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting fixes the unpack order, which decides which jar wins an overwrite, and it fixes
        // the order of the -S directories.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
