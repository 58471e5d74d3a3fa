/*
 * Checks three small helpers: quiet closing of closeables and streams along with the platform
 * separator constants, a Writer that collects text into a builder, and a strategy that attaches
 * one exception to another as suppressed. Each test builds its inputs inline and asserts on what
 * can be seen from outside, such as a shared counter, the collected string or the suppressed
 * array.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.io.IoUtils;
import app.suppress.AddSuppressedStrategy;
import app.text.StringBuilderWriter;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class UtilityClassesTest {

    @Test
    public void ioUtilsClosesQuietlyAndKnowsTheSeparators() throws IOException {
        // A one-element array lets the anonymous classes below increment a counter that belongs to
        // this method; each close() adds one.
        final int[] closed = {0};
        IoUtils.closeQuietly(new Closeable() {
            @Override
            public void close() throws IOException {
                closed[0]++;
                // closeQuietly must swallow this exception, or the test would stop here before the
                // count is checked.
                throw new IOException("ignored");
            }
        });
        // A null closeable is passed, and the test expects no exception from it.
        IoUtils.closeQuietly(null);
        IoUtils.closeInputStream(new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[0]++;
            }
        });
        IoUtils.closeOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void close() {
                closed[0]++;
            }
        });

        // The three counted closes are the throwing closeable, the input stream and the output
        // stream; the null call adds nothing.
        assertEquals(3, closed[0]);
        assertEquals(System.lineSeparator(), IoUtils.lineSeparator);
        assertEquals(File.separatorChar, IoUtils.separatorChar);
    }

    @Test
    public void stringBuilderWriterCollectsTextAndSkipsNulls() throws IOException {
        // The initial capacity of 4 is smaller than the final text, so the builder must grow past
        // it.
        StringBuilderWriter writer = new StringBuilderWriter(4);
        writer.write("ab");
        writer.write((String) null);
        writer.write("xcdx".toCharArray(), 1, 2);
        writer.write((char[]) null, 0, 3);
        writer.append('e').append("fg").append("xhix", 1, 3);
        writer.close();
        writer.append((CharSequence) null);

        // Trace: "ab", then nothing for the null string, "cd" from offset 1 length 2 of "xcdx",
        // nothing for the null array, "e", "fg", "hi" from the range 1 to 3 of "xhix", and finally
        // "null" for the null CharSequence appended after close(), so closing does not stop later
        // writes.
        assertEquals("abcdefghinull", writer.toString());
    }

    @Test
    public void addSuppressedStrategyAttachesTheSecondException() {
        Exception main = new Exception("main");
        Exception suppressed = new Exception("suppressed");

        new AddSuppressedStrategy().addSuppressed(main, suppressed);

        assertArrayEquals(new Throwable[]{suppressed}, main.getSuppressed());
    }

    @Test
    public void addSuppressedStrategyRejectsNullArguments() {
        Exception main = new Exception("main");
        try {
            new AddSuppressedStrategy().addSuppressed(main, null);
            fail("a null suppressed exception must be refused");
        } catch (NullPointerException e) {
            // Only the end of each message is checked, so the wording before "exception" or
            // "cause" is free to change.
            assertTrue(e.getMessage().endsWith("exception"));
        }
        try {
            new AddSuppressedStrategy().addSuppressed(null, main);
            fail("a null main exception must be refused");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().endsWith("cause"));
        }
        // Neither refused call attached anything. assertSame on 0 passes because autoboxing reuses
        // the cached Integer for small values.
        assertSame(0, main.getSuppressed().length);
    }
}
