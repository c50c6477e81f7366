import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Downloader {
    private static final String HOSTNAME = "reports.example";
    private static final String GMAT_RELATIVE_URL = "/entry/gmat/download.jsp";
    private static final String PTE_RELATIVE_URL = "/entry/pte/download.jsp";
    private static final DateFormat logDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss: ");
    private static final String DEFAULT_EXAM = "GMAT";
    private static final String EXAM_PTE = "PTE";
    
    public static final String TLSV1_2 = "TLSv1.2";

    private static PrintStream logStream = System.out;

    private enum ReportFormat {
        TXT, CSV
    };

    private Downloader() {
    }

    private static void emitUsageAndExit() {
        log("Usage: Downloader"
                + " [-file filename]"
                + " [-log log-file]"
                + " [-host hostname]"
                + " [-format [TXT | CSV]]"
                + " [-exam examname]"
                + " [-removeHeaders removeHeaders]"
                + " [-reportRequest params]"
                + " username password GMAT-program-code [start-date end-date]");
        System.exit(1); // Return a non-zero value since code has not
        // successfully completed processing.
    }

    public static void main(String[] args) {

        if (args.length < 3) {
            emitUsageAndExit();
        }

        // Process command line arguments from the command line arguments array.
        // First deal with keyword/parm pairs which can appear in any order
        // (starting at index 0).
        File file = null;
        String host = HOSTNAME;
        String scheme = "https";
        String reportRequest = null;
        ReportFormat format = ReportFormat.TXT;
        String examName = DEFAULT_EXAM;
        String removeHeaders = "No"; // No is Default
        String relativeUrl = GMAT_RELATIVE_URL;
        int firstPositionalParm = 0;

        for (int idx = 0; idx < args.length; idx++) {

            if (!args[idx].startsWith("-")) {
                continue;// A parameter that does not start with "-" is not
                // a keyword; skip it.
            }

            if (idx + 1 >= args.length) {
                emitUsageAndExit();
            }
            String keyword = args[idx++];
            String parm = args[idx];

            firstPositionalParm = idx + 1;

            if ("-file".equals(keyword)) {
                file = new File(parm);
                // Do not overwrite an existing file.
                if (file.exists()) {
                    log("Error: " + file + " already exists");
                    // Return a non-zero value since code has not
                    // successfully completed processing.
                    System.exit(1);
                }
            }

            else if ("-log".equals(keyword)) {
                setLogFile(parm); // Defaults to System.out
            }

            else if ("-host".equals(keyword)) {
                host = parm;
            }

            else if ("-format".equals(keyword)) {
                if ("txt".equalsIgnoreCase(parm)) {
                    format = ReportFormat.TXT;
                } else if ("csv".equalsIgnoreCase(parm)) {
                    format = ReportFormat.CSV;
                } else {
                    log("Error: " + parm + " is an invalid format (use either TXT or CSV.");
                    // Return a non-zero value since code has not
                    // successfully completed processing.
                    System.exit(1);
                }
            } else if ("-reportRequest".equals(keyword)) {
                if ("reportAlias:report1".equalsIgnoreCase(parm) || "reportAlias:report2".equalsIgnoreCase(parm)) {
                    reportRequest = parm;
                } else {
                    log("Error: "
                            + parm
                            + " is an invalid report alias string (must either be: reportAlias:report1 or reportAlias:report2");
                    // Return a non-zero value since code has not
                    // successfully completed processing.
                    System.exit(1);
                }
            } else if ("-secure".equals(keyword)) {
                // Default to to secure mode https, verify not false
                if (Boolean.valueOf(parm).booleanValue()) {
                    scheme = "https";
                } else {
                    // If -secure is false then must change to http
                    scheme = "http";
                }
            } else if ("-exam".equals(keyword)) {
                examName = parm;
                if (examName.equalsIgnoreCase(EXAM_PTE)) {
                    relativeUrl = PTE_RELATIVE_URL;
                }
            } else if ("-removeHeaders".equals(keyword)) {
                removeHeaders = parm;
            } else {
                emitUsageAndExit();
            }
        }

        // Reality-check number of parms.
        if (args.length < firstPositionalParm + 3) {
            emitUsageAndExit();
        }

        // Parse the first three arguments after the last keyword/parm pair.
        String username = args[firstPositionalParm];
        String password = args[firstPositionalParm + 1];
        String pgmCode = args[firstPositionalParm + 2];

        String startDate = null;
        String endDate = null;

        if (args.length > firstPositionalParm + 3) {
            if (firstPositionalParm + 5 != args.length) {
                emitUsageAndExit();
            }
            startDate = args[firstPositionalParm + 3];
            endDate = args[firstPositionalParm + 4];
        }

        int exitCode = 0;
        log("Downloader started.");

        // Connect and download response content
        try {

            // Build the URL string.
            String urlString = scheme + "://" + host + relativeUrl + "?format="
                    + URLEncoder.encode(format.toString(), "UTF-8") + "&username="
                    + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&pgmCode=" + URLEncoder.encode(pgmCode, "UTF-8");

            if (null != examName) {
                urlString += "&examname=" + URLEncoder.encode(examName, "UTF-8");
            }

            if (null != startDate) {
                urlString += "&publishedStartDate=" + URLEncoder.encode(startDate, "UTF-8") + "&publishedEndDate="
                        + URLEncoder.encode(endDate, "UTF-8");
            }

            urlString += "&removeHeaders=" + URLEncoder.encode(removeHeaders, "UTF-8");

            if (null != reportRequest) {
                urlString += "&reportRequest=" + URLEncoder.encode(reportRequest, "UTF-8");
            }

            exitCode = downloadFile(new URL(urlString), file, format, examName);
        }
        catch (Exception e) {
            log("Error: Exception received: " + getRootCause(e));
            exitCode = 1; // non-zero value
        }

        System.exit(exitCode); // Success => 0, failure => non-zero

    }

    private static int downloadFile(URL url, File file, ReportFormat format, String examName) throws Exception {

        log("Opening URL: " + url.toString().replaceAll("&password=[^&]*", "&password=XXXXXXXX"));

        // create a TLSv1.2 context
        SSLContext ctx = SSLContext.getInstance(TLSV1_2);
        ctx.init(null, null, null);

        // get the connection
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // set the socket factory to the TLSv1.2 socket factory
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        }

        // Build a read-write buffer
        byte[] buf = new byte[1024];

        // Verify server response code in order to generate
        // relevant messages for common error scenarios.
        log("Response Code=" + conn.getResponseCode());
        if ((conn.getResponseCode() / 100) > 2) { // anything above 2xx is an error
            InputStream is = conn.getErrorStream();
            String msg = conn.getResponseMessage(); // fallback message if none
                                                    // is in errorstream
            if (null != is) { // extract html text from errorstream
                try {
                    msg += ": ";
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        msg += new String(buf, 0, n);
                    }
                    // Clean up received text for more readable logging.
                    msg = msg.replaceAll("<[^>]*>", " ").replaceAll("[\\r\\n ]+", " ");
                }
                finally {
                    is.close();
                }
            }
            // Note that a stack trace is not generated since we are not
            // dealing with an exception.
            log("ERROR: Response indicated an error. Message: " + msg);
            // Return non-zero value as a message was already
            // generated to the log.
            return 1;
        }

        // Dump some headers to the log
        log("Content-Type: " + conn.getContentType());
        long contentLength = conn.getContentLength();
        log("Content-Length: " + contentLength);
        String contentMD5Base64 = conn.getHeaderField("Content-MD5");
        log("Content-MD5: " + contentMD5Base64);

        String publishedDateRangeStart = conn.getHeaderField(examName + "-Published-Date-Range-Start");
        log(examName + "-Published-Date-Range-Start: " + publishedDateRangeStart);

        String publishedDateRangeEnd = conn.getHeaderField(examName + "-Published-Date-Range-End");
        log(examName + "-Published-Date-Range-End: " + publishedDateRangeEnd);

        String attachmentFileName = conn.getHeaderField("Content-Disposition");
        log("Content-Disposition: " + attachmentFileName);

        // Generate a file name if not already specified.
        if (null == file) {
            long t = (new Date()).getTime(); // Milliseconds since Jan. 1, 1970
            // UTC
            while (true) {
                String fileName = "Scores-" + publishedDateRangeStart + '-' + publishedDateRangeEnd + "-" + t
                        + ".scoredata";
                if (ReportFormat.CSV == format) {
                    fileName = fileName + ".csv";
                }
                file = new File(fileName);
                if (file.getParentFile() != null || !fileName.equals(file.getName())) {
                    log("Error: " + fileName + " is not a valid file name");
                    // Return a non-zero value since code has not
                    // successfully completed processing.
                    return 1;
                }
                if (!file.exists()) {
                    break; // Done if file name does not exist.
                }
                t++; // Go back and test again for non-existence.
            }
        }

        log("Downloading " + file.getAbsolutePath() + "...");

        InputStream is = conn.getInputStream();
        MessageDigest md = MessageDigest.getInstance("MD5");
        OutputStream os = new DigestOutputStream(new FileOutputStream(file), md);

        long n = 0; // Bytes read
        byte[] md5 = null; // MD5 checksum from content
        boolean success = false; // Has the download been sucessful?
        int numberOfRecordsReceived = 0;
        boolean newLine = true; // true until a data char is seen on the
                                // current line
        try {
            // Compute the record counts on the fly while transferring
            // the content to a file. We ONLY want to count the lines
            // that actually contain data target data.
            int len;
            while ((len = is.read(buf)) >= 0) {
                os.write(buf, 0, len);
                n += len;
                // Look for new line characters; be sure to ignore
                // 1) sequences of new lines, and 2) lines with only
                // whitespace and 3) CSV files with all lines with
                // all commas - since these do not contain data.
                for (int i = 0; i < len; i++) {
                    if (buf[i] == '\n') { // new line char (0x0a)
                        if (!newLine) {
                            numberOfRecordsReceived++;
                        }
                        newLine = true;
                    } else { // count only 1 record if previous chars had not
                             // contained data
                        if (!(buf[i] == ',' || buf[i] == '\r' || buf[i] == ' ')) { // commas
                                                                                   // (0x2c),
                                                                                   // '\r'
                                                                                   // or
                                                                                   // '
                                                                                   // '
                            newLine = false;
                        }
                    }
                }
            }
            os.flush();
            md5 = md.digest(); // Get MD5 checksum.

            // Sucessful processing if we reach here.
            success = true;
        }
        finally {
            os.close();
            is.close();
            if (!success) {
                file.delete(); // Delete file if problem occurred.
            }
        }

        // For CSV format, subtract one for the header when reporting
        // the number of records.
        if (ReportFormat.CSV == format && numberOfRecordsReceived > 0) {
            numberOfRecordsReceived--;
        }

        // Validate file length, when the server sent one (-1 if not known)
        if (contentLength >= 0 && n != contentLength) {
            file.delete();
            log("Download failed. Received length of " + n + " not equal to expected length of " + contentLength);
            // return a non-zero value
            return 1;
        }

        // Validate MD5. Some data may not have a MD5 header, so skip the check
        // if the header was not found or not set.
        if (contentMD5Base64 != null) {
            String calculatedMD5Base64 = Base64.encodeBytes(md5);
            if (!contentMD5Base64.equals(calculatedMD5Base64)) {
                file.delete();
                log("Download failed. Calculated MD5Base64=" + calculatedMD5Base64
                        + " not equal to expected MD5Base64=" + contentMD5Base64);
                return 1;
            }
            log("File integrity verified. MD5 sums match.");
        }

        log("Downloaded " + file + " length=" + n);
        log("Number of Records received: " + numberOfRecordsReceived);
        return 0; // Success!
    }

    private static void log(String msg) {
        logStream.println(logDateFmt.format(new Date()) + msg);
    }

    private static void setLogFile(String filename) {
        try {
            logStream = new PrintStream(new FileOutputStream(filename, true));
        }
        catch (IOException ioe) {
            log("ERROR opening log file: " + filename + ". Aborting.");
            System.exit(1);
        }
    }

    /**
     * Gets the root cause <code>Throwable</code> for the specified <code>Exception</code>.
     * <p/>
     * This <code>Throwable</code> is retrieved by traversing the cause chain. The root cause is the first
     * <code>Throwable</code> in the cause chain whose getCause() return null.
     * 
     * @param ex -
     *            The <code>Exception</code> object.
     * @return The root cause.
     */
    private static Throwable getRootCause(Exception ex) {
        Throwable cause = ex;

        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        return cause;
    }

    /**
     * Encodes a byte array to base64 encoding. This class uses "UTF-8" as its preferred encoding scheme.
     */
    static public final class Base64 {

        /**
         * Causes the encoded string to be broken into individual lines, each 76 characters long.
         */
        static final int NO_OPTIONS = 0;

        /**
         * Do not break when forming each line of characters.
         */
        static final int DONT_BREAK_LINES = 8;

        /* ********************** P R I V A T E **************************** */

        /**
         * The maximum number of characters per line allowed.
         */
        private static final int MAX_LINE_LENGTH = 76;

        /**
         * The equals sign ('=') is used to pad the end of an encoded byte array. The location for the first padding character is the final
         * character of the string if the array length was evenly divisible into 4 character chunks. If the length was evenly to 1 or 2 characters, then
         * the respective padding occurs as 2 or 3 characters, respectively.
         */
        private static final byte EQUALS_SIGN = (byte) '=';

        /**
         * This constant represents a new line character no matter what the platform.
         */
        private static final byte NEW_LINE = (byte) '\n';

        /**
         * This constant represents the preferred encoding format "UTF-8".
         */
        private static final String PREFERRED_ENCODING = "UTF-8";

        /** The 64 valid Base64 values. */
        private final static byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                .getBytes();

        /**
         * Prevents instantiation of this class.
         */
        private Base64() {

        }

        /**
         * <p>
         * Encodes up to three bytes of the array <var>source</var> and writes the resulting four Base64 bytes to <var>destination</var>. The source and
         * destination arrays can be manipulated anywhere along their length by specifying <var>srcOffset</var> and <var>destOffset</var>. This method
         * does not check to make sure your arrays are large enough to accomodate <var>srcOffset</var> + 3 for the <var>source</var> array or
         * <var>destOffset</var> + 4 for the <var>destination</var> array. The necessary4 bytes in the destination array are guaranteed to be filled.
         * The style of encoding used does not break the lines or append a newline character to the end of the bytes to be encoded.
         * </p>
         * 
         * @param source
         *            the array to convert
         * @param srcOffset
         *            the index where conversion begins
         * @param numSigBytes
         *            the number of significant bytes in your array
         * @param destination
         *            the array to hold the conversion
         * @param destOffset
         *            the index where output will be put
         * @return the <var>destination</var> array
         */
        private static byte[] encode3to4(byte[] source, int srcOffset, int numSigBytes, byte[] destination, int destOffset) {

            int inBuff = // Transfer bytes to int...
            (numSigBytes > 0 ? // ... by left-shifting the bytes.
            (source[srcOffset] << 24) >>> 8
                    : 0)
                    | (numSigBytes > 1 ? (source[srcOffset + 1] << 24) >>> 16 : 0)
                    | (numSigBytes > 2 ? (source[srcOffset + 2] << 24) >>> 24 : 0);

            switch (numSigBytes) {
                case 3:
                    destination[destOffset] = ALPHABET[(inBuff >>> 18)];
                    destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                    destination[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
                    destination[destOffset + 3] = ALPHABET[(inBuff) & 0x3f];
                    return destination;

                case 2:
                    destination[destOffset] = ALPHABET[(inBuff >>> 18)];
                    destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                    destination[destOffset + 2] = ALPHABET[(inBuff >>> 6) & 0x3f];
                    destination[destOffset + 3] = EQUALS_SIGN;
                    return destination;

                case 1:
                    destination[destOffset] = ALPHABET[(inBuff >>> 18)];
                    destination[destOffset + 1] = ALPHABET[(inBuff >>> 12) & 0x3f];
                    destination[destOffset + 2] = EQUALS_SIGN;
                    destination[destOffset + 3] = EQUALS_SIGN;
                    return destination;

                default:
                    return destination;
            }
        }

        /**
         * Encodes a byte array into Base64 notation. Does not GZip-compress data. Uses the default breaking of lines option
         * 
         * @param source
         *            The data to convert
         * @return String representing the Base64 equivalent
         */
        public static String encodeBytes(byte[] source) {
            return encodeBytes(source, 0, source.length, NO_OPTIONS);
        }

        /**
         * Encodes a byte array into Base64 notation. Does not GZip-compress data.
         * 
         * @param source
         *            The data to convert
         * @param off
         *            Offset in array where conversion should begin
         * @param len
         *            Length of data to convert
         * @param options
         *            Specified options, e.g. DONT_BREAK_LINES
         * @return String representing the Base64 equivalent
         */
        public static String encodeBytes(byte[] source, int off, int len, int options) {
            // Determine how to handle breaking lines.
            boolean breakLines = (options & DONT_BREAK_LINES) == 0;

            int len43 = len * 4 / 3;
            byte[] outBuff = new byte[(len43) // Main 4:3
                    + ((len % 3) > 0 ? 4 : 0) // Account for padding
                    + (breakLines ? (len43 / MAX_LINE_LENGTH) : 0)]; // New lines

            int d = 0;
            int e = 0;
            int len2 = len - 2;
            int lineLength = 0;
            for (; d < len2; d += 3, e += 4) {
                encode3to4(source, d + off, 3, outBuff, e);

                lineLength += 4;
                if (breakLines && lineLength == MAX_LINE_LENGTH) {
                    outBuff[e + 4] = NEW_LINE;
                    e++;
                    lineLength = 0;
                } // end if: end of line
            } // end for: each piece of array

            if (d < len) {
                encode3to4(source, d + off, len - d, outBuff, e);
                e += 4;
            } // end if: some padding needed

            try {
                return new String(outBuff, 0, e, PREFERRED_ENCODING);
            }
            catch (UnsupportedEncodingException uue) {
                return new String(outBuff, 0, e);
            }
        }
    }
}
