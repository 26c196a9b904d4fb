/*
 * Exercises FileUtil's readers over a small UTF-8 file. Block reading must rejoin into the exact
 * bytes. Forward readers start at the first line or at a marker line whose part before ":" equals
 * a key. Reverse readers walk from the last line. CRLF endings, empty lines and multibyte text
 * must come out as Guava reads them.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;

    /** collects the lines it gets, the first one marked with '*', and stops after the line stopAt */
    static class LineCollector implements FileUtil.FileLineProcessor<List<String>> {
        private final List<String> lines = new ArrayList<String>();
        private final String stopAt;

        LineCollector(String stopAt) {
            this.stopAt = stopAt;
        }

        @Override
        public boolean processLine(String line, boolean isfirst) {
            lines.add(isfirst ? "*" + line : line);
            // Returning false stops reading after the stopAt line; a null stopAt never matches, so
            // the whole rest is read.
            return !line.equals(stopAt);
        }

        @Override
        public List<String> getResult() {
            return lines;
        }
    }

    @Before
    public void writeFile() throws Exception {
        file = folder.newFile("lines.txt");
        // Five lines of 6+10+6+11+6 = 39 bytes.
        Files.asCharSink(file, StandardCharsets.UTF_8).write("alpha\nbeta:mark\ngamma\ndelta:mark\nomega\n");
    }

    @Test
    public void readsBlocksThatJoinIntoTheFile() throws Exception {
        final ByteArrayOutputStream joined = new ByteArrayOutputStream();
        final List<Boolean> lastFlags = new ArrayList<Boolean>();
        // With 8-byte blocks, 39 bytes arrive as 8, 8, 8, 8 and 7, so five calls and only the last
        // flagged as last.
        FileUtil.readFile(file, 8, new FileUtil.FileBlockProcessor<Void>() {
            @Override
            public boolean processBlock(byte[] block, int offset, boolean isLastBlock) {
                // Each block's offset must equal the bytes joined so far, and block.length must be
                // the bytes actually read, or the rejoin below fails.
                assertEquals(joined.size(), offset);
                joined.write(block, 0, block.length);
                lastFlags.add(isLastBlock);
                return true;
            }

            @Override
            public Void getResult() {
                return null;
            }
        });
        assertArrayEquals(Files.toByteArray(file), joined.toByteArray());
        assertEquals(Arrays.asList(false, false, false, false, true), lastFlags);
    }

    @Test
    public void readsLinesForwardFromAMarker() throws Exception {
        // The star shows which line is flagged first. For a plain read that is the file's first
        // line, and reading stops once "gamma" is handled.
        assertEquals(Arrays.asList("*alpha", "beta:mark", "gamma"), FileUtil.readFile(file, new LineCollector("gamma")));
        assertEquals(Arrays.asList("*beta:mark", "gamma", "delta:mark", "omega"),
                FileUtil.readFileRemainLinesInclusive(file, new LineCollector(null), "beta"));
        assertEquals(Arrays.asList("gamma", "delta:mark", "omega"),
                FileUtil.readFileRemainLinesExclusive(file, new LineCollector(null), "beta"));
        assertEquals(Arrays.asList("*delta:mark", "omega"),
                FileUtil.readFileRemainLines(file, new LineCollector(null), "delta", true, true, ":"));
        // "mark" only occurs after the ":" separator, so no line's key matches and nothing is
        // read.
        assertEquals(Arrays.asList(), FileUtil.readFileRemainLines(file, new LineCollector(null), "mark", true, true, ":"));
    }

    @Test
    public void readsLinesLastFirst() throws Exception {
        // Without a marker, reverse reading starts at the last line and flags none as first.
        assertEquals(Arrays.asList("omega", "delta:mark", "gamma", "beta:mark", "alpha"),
                FileUtil.readFileReversely(file, new LineCollector(null), null));
        // With a marker, reading starts at beta:mark, flagged first, and runs back to alpha.
        assertEquals(Arrays.asList("*beta:mark", "alpha"), FileUtil.readFileReversely(file, new LineCollector(null), "beta"));
        // Two lines carry "mark"; the last one in the file, delta:mark, is answered.
        assertEquals("delta:mark", FileUtil.readFileLastTargetLine(file, "mark"));
    }

    @Test
    public void readsEmptyCrlfAndMultibyteLines() throws Exception {
        File crlf = folder.newFile("crlf.txt");
        // Uses the default charset with CRLF endings, an empty second line and multibyte text.
        Files.asCharSink(crlf, Charset.defaultCharset()).write("第一行\r\n\r\nmark:第三行\r\n");
        List<String> lines = Files.readLines(crlf, Charset.defaultCharset());
        // The only result is the marker line, flagged first, with its CR stripped as in Guava's
        // reading.
        assertEquals(Arrays.asList("*" + lines.get(2)),
                FileUtil.readFileRemainLines(crlf, new LineCollector(null), "mark", true, true, ":"));
        List<String> reversed = FileUtil.readFileReversely(crlf, new LineCollector(null), null);
        Collections.reverse(reversed);
        // Reversing the reverse read must give Guava's forward lines, including the empty one.
        assertEquals(lines, reversed);
    }
}
