import java.io.IOException;
import java.nio.file.*;
import java.util.*;

/**
 * Runs Debian's aapt over the app's resources and each library's: R classes for the app and for
 * every library that reads its own R, and the resource APK that Robolectric loads.
 * Arguments: manifest, app res, library res, framework-res.apk, R source folder, APK file.
 */
public class RunAapt {
    public static void main(String[] args) throws IOException, InterruptedException {
        Path libraryRes = Paths.get(args[2]), sources = Paths.get(args[4]), apk = Paths.get(args[5]);
        String packages = Files.readString(libraryRes.resolveSibling(libraryRes.getFileName() + ".packages")).trim();
        Files.createDirectories(sources);
        Files.createDirectories(apk.getParent());
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", args[0], "-S", args[1], "-I", args[3],
                "-J", sources.toString(), "-F", apk.toString(), "--extra-packages", packages));
        try (var libraries = Files.list(libraryRes)) {
            libraries.filter(Files::isDirectory).sorted().forEach(library -> {
                command.add("-S");
                command.add(library.toString());
            });
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", command));
    }
}
