/*
 * Runs the Downloader as a separate JVM against the HTTPS and plain HTTP servers returned by
 * ReportServer.start, then checks its exit code, its merged console output and the files it leaves
 * in the temporary folder. The servers start once before all tests and stop after them, while each
 * test runs in its own fresh temporary folder. The run helper stores the child's output in a
 * field, so each assertion on output refers to the most recent run. One test builds a separate
 * HTTPS server whose Content-MD5 header does not match its body.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

public class DownloaderTest {

    private static HttpServer[] servers; // the report server stand-in: HTTPS, then plain HTTP

    /**
     * JUnit injects a new temporary folder for each test, and run uses it as the child's working
     * directory, so files() sees only what that test's run wrote.
     */
    @TempDir
    Path dir;

    /**
     * Holds the merged stdout and stderr of the latest run and is replaced by every call.
     */
    private String output;

    @BeforeAll
    static void startReportServer() throws Exception {
        // Port 0 makes each server pick a free port, so tests learn the address through host().
        servers = ReportServer.start(0, 0);
    }

    @AfterAll
    static void stopReportServer() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static String host(HttpServer server) {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Runs the Downloader as a user does, in its own JVM in the temporary folder; returns its exit code. */
    private int run(String... args) throws Exception {
        // The relative paths resolve against the test JVM's working directory, which is why they
        // are made absolute before the child is moved into the temporary folder. The trust store
        // holds the key the HTTPS server presents, so the child accepts its certificate.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + new File(ReportServer.KEY_STORE).getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=" + ReportServer.KEY_STORE_PASSWORD,
                "-cp", new File("target/classes").getAbsolutePath(), "Downloader"));
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream sends stderr into the same stream, and reading that stream to its
        // end before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private String[] files() {
        return dir.toFile().list();
    }

    @Test
    public void argumentChecks() throws Exception {
        // With only two positional arguments and no program code, the Downloader prints its usage
        // and exits with 1.
        assertEquals(1, run("user", "pass"));
        assertTrue(output.contains("Usage: Downloader"), output);

        assertEquals(1, run("-format", "XML", "user", "pass", "PGM1"));
        assertTrue(output.contains("XML is an invalid format"), output);

        assertEquals(1, run("-reportRequest", "reportAlias:report3", "user", "pass", "PGM1"));
        assertTrue(output.contains("reportAlias:report3 is an invalid report alias string"), output);

        // The existing file must come through unchanged: the run exits with 1 and the file still
        // reads "keep me".
        Path existing = Files.writeString(dir.resolve("scores.txt"), "keep me");
        assertEquals(1, run("-file", "scores.txt", "user", "pass", "PGM1"));
        assertTrue(output.contains("scores.txt already exists"), output);
        assertEquals("keep me", Files.readString(existing));
    }

    @Test
    public void downloadsTxtReportWithGeneratedFileName() throws Exception {
        assertEquals(0, run("-host", host(servers[0]), "alice", "alice-pass", "PGM100"), output);
        String[] names = files();
        assertEquals(1, names.length);
        // No dates were given, so the server takes the range from the matching GMAT PGM100 rows:
        // the earliest is 2026-01-12 and the latest is 2026-05-08. The saved name uses that range,
        // followed by digits and .scoredata.
        assertTrue(names[0].matches("Scores-2026-01-12-2026-05-08-\\d+\\.scoredata"), names[0]);
        // TXT output is the stored rows with commas turned into tabs and no header line.
        assertEquals("GMAT\tPGM100\treport1\t2026-01-12\tC1001\tAdams\tAnn\t655\n"
                + "GMAT\tPGM100\treport2\t2026-02-03\tC1002\tBrown\tBen\t605\n"
                + "GMAT\tPGM100\treport1\t2026-03-20\tC1003\tClark\tCara\t705\n"
                + "GMAT\tPGM100\treport2\t2026-05-08\tC1004\tLee\tLu\t625\n",
                Files.readString(dir.resolve(names[0])));
        assertTrue(output.contains("MD5 sums match"), output);
        assertTrue(output.contains("Number of Records received: 4"), output);
    }

    @Test
    public void downloadsCsvReportForExamDatesAndReport() throws Exception {
        // Both bounds equal row dates, 2026-02-14 and 2026-03-05, so the server's inclusive
        // comparisons keep both report2 rows. The header line in the CSV shows that the server got
        // no removeHeaders=Yes.
        assertEquals(0, run("-host", host(servers[0]), "-format", "CSV", "-file", "pte.csv", "-exam", "PTE",
                "-reportRequest", "reportAlias:report2", "alice", "alice-pass", "PGM100", "2026-02-14", "2026-03-05"),
                output);
        assertEquals("exam,pgmCode,report,publishedDate,candidateId,lastName,firstName,totalScore\n"
                + "PTE,PGM100,report2,2026-02-14,C1102,Green,Gia,65\n"
                + "PTE,PGM100,report2,2026-03-05,C1103,Hill,Hal,81\n",
                Files.readString(dir.resolve("pte.csv")));
        // The server builds this header name from the examname parameter, so its presence shows
        // the request carried PTE.
        assertTrue(output.contains("PTE-Published-Date-Range-Start: 2026-02-14"), output);
        assertTrue(output.contains("Number of Records received: 2"), output);
    }

    @Test
    public void refusedDownloadLogsReasonAndLeavesNoFile() throws Exception {
        // A wrong password gets a 401 whose HTML body holds the reason. The Downloader logs both,
        // exits with 1 and creates no file even though -file was given.
        assertEquals(1, run("-host", host(servers[0]), "-file", "scores.txt", "alice", "wrong", "PGM100"));
        assertTrue(output.contains("Response Code=401"), output);
        assertTrue(output.contains("Unknown username or password."), output);
        assertArrayEquals(new String[0], files());
    }

    @Test
    public void contentMd5MismatchFailsAndLeavesNoFile() throws Exception {
        HttpsServer server = ReportServer.https(0);
        server.createContext("/entry/gmat/download.jsp", exchange -> {
            byte[] body = "GMAT\tPGM100\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-MD5", "AAAAAAAAAAAAAAAAAAAAAA==");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The finally block stops this extra server even when the assertion fails.
        try {
            assertEquals(1, run("-host", host(server), "alice", "alice-pass", "PGM100"));
        }
        finally {
            server.stop(0);
        }
        assertTrue(output.contains("not equal to expected MD5Base64=AAAAAAAAAAAAAAAAAAAAAA=="), output);
        assertArrayEquals(new String[0], files());
    }

    @Test
    public void plainHttpDownloadLogsToLogFile() throws Exception {
        // The line already in the log must survive the run, so the Downloader appends to the log
        // file.
        Path log = Files.writeString(dir.resolve("downloader.log"), "earlier line\n");
        assertEquals(0, run("-secure", "false", "-log", "downloader.log", "-host", host(servers[1]), "-file",
                "scores.txt", "bob", "bob-pass", "PGM200"), output);
        assertEquals("GMAT\tPGM200\treport1\t2026-01-15\tC2001\tDiaz\tDan\t585\n"
                + "GMAT\tPGM200\treport2\t2026-04-02\tC2002\tEvans\tEve\t675\n",
                Files.readString(dir.resolve("scores.txt")));
        String logged = Files.readString(log);
        assertTrue(logged.startsWith("earlier line\n"), logged);
        assertTrue(logged.contains("Opening URL: http://"), logged);
        assertTrue(logged.contains("MD5 sums match"), logged);
        // With -log set, the start message goes only to the file and not to the console.
        assertFalse(output.contains("Downloader started"), output);
    }
}
