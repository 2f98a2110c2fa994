import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Unpacks the copied AARs and jars: classes into one folder, each AAR's resources into a folder of its own under another. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), classes = Paths.get(args[1]), mergedRes = Paths.get(args[2]);
        Set<String> packages = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(in)) { dir.forEach(files::add); }
        Collections.sort(files);
        // Unpacking takes a while: it is done again only when the list of libraries has changed.
        Path stamp = classes.resolve("META-INF/android-libs.unpacked");
        String list = String.join("\n", files.stream().map(Path::toString).toList());
        if (Files.exists(stamp) && Files.readString(stamp).equals(list)) return;
        deleteTree(classes);
        deleteTree(mergedRes);
        Files.createDirectories(classes);
        for (Path file : files) {
            String name = file.getFileName().toString();
            if (name.endsWith(".jar")) {
                try (InputStream stream = Files.newInputStream(file)) { unpackClasses(stream, classes); }
            } else if (name.endsWith(".aar")) {
                try (ZipFile aar = new ZipFile(file.toFile())) {
                    for (ZipEntry entry : Collections.list(aar.entries())) {
                        String path = entry.getName();
                        if (entry.isDirectory()) continue;
                        if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                            try (InputStream stream = aar.getInputStream(entry)) { unpackClasses(stream, classes); }
                        } else if (path.startsWith("res/")) {
                            copyResource(aar, entry, mergedRes, name.substring(0, name.length() - 4));
                        } else if (path.equals("R.txt") && entry.getSize() != 0) {
                            packages.add(packageOf(aar));
                        }
                    }
                }
            }
        }
        // The packages whose own code reads its R: aapt makes an R class for each (--extra-packages).
        Files.writeString(mergedRes.resolveSibling(mergedRes.getFileName() + ".packages"), String.join(":", packages));
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, list);
    }

    /**
     * Debian's aapt is the older one and knows API 29's framework: it reads {@code <item type="id">} but not
     * {@code <id>}, nor the framework symbols of API 31 and later. Folders for API 31 and later other than
     * layouts name those symbols, so they are left out; Glance's layouts for API 31 and 33 stay, as Glance
     * reads them on SDK 35. Each library's resources go to a folder of its own, for aapt's overlays.
     */
    private static void copyResource(ZipFile aar, ZipEntry entry, Path res, String library) throws IOException {
        String[] parts = entry.getName().split("/");
        if (parts.length != 3 || API_31_AND_LATER.matcher(parts[1]).find()) return;
        Path target = res.resolve(library).resolve(parts[1]).resolve(parts[2]);
        if (!parts[1].startsWith("values")) {
            copy(aar.getInputStream(entry), target);
            return;
        }
        String text = new String(aar.getInputStream(entry).readAllBytes(), "UTF-8")
                .replace("<id name=", "<item type=\"id\" name=")
                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
        copy(new ByteArrayInputStream(text.getBytes("UTF-8")), target);
    }

    private static final java.util.regex.Pattern API_31_AND_LATER = java.util.regex.Pattern.compile("^(?!layout-).*-v(3[1-9]|[4-9][0-9]|[1-9][0-9]{2,})$");

    private static String packageOf(ZipFile aar) throws IOException {
        String manifest = new String(aar.getInputStream(aar.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!matcher.find()) throw new IOException("no package in " + aar.getName());
        return matcher.group(1);
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    private static void unpackClasses(InputStream jar, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String path = entry.getName();
            if (entry.isDirectory() || path.endsWith("module-info.class") || path.startsWith("META-INF/versions/")
                    || path.endsWith(".SF") || path.endsWith(".RSA") || path.endsWith(".DSA")
                    || path.equals("META-INF/MANIFEST.MF")) continue;
            copy(zip, out.resolve(path));
        }
    }

    private static void copy(InputStream stream, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
