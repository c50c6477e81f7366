import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DownloaderTest {

    @TempDir
    Path dir;

    private String output;

    /** Runs the Downloader as a user does, in its own JVM in the temporary folder; returns its exit code. */
    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(), "Downloader"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    public void argumentChecks() throws Exception {
        assertEquals(1, run("user", "pass"));
        assertTrue(output.contains("Usage: Downloader"), output);

        assertEquals(1, run("-format", "XML", "user", "pass", "PGM1"));
        assertTrue(output.contains("XML is an invalid format"), output);

        assertEquals(1, run("-reportRequest", "reportAlias:report3", "user", "pass", "PGM1"));
        assertTrue(output.contains("reportAlias:report3 is an invalid report alias string"), output);

        Path existing = Files.writeString(dir.resolve("scores.txt"), "keep me");
        assertEquals(1, run("-file", "scores.txt", "user", "pass", "PGM1"));
        assertTrue(output.contains("scores.txt already exists"), output);
        assertEquals("keep me", Files.readString(existing));
    }
}
