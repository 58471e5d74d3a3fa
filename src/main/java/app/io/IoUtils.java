/*
 * Closes streams while tolerating null and swallowing IOException. Two constants are computed once
 * at class load: the line separator that PrintWriter.println writes and the platform file
 * separator character.
 */
package app.io;

import app.text.StringBuilderWriter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class IoUtils
{
    /**
     * Captured by letting PrintWriter.println write into an in-memory writer, so it equals exactly
     * what println emits.
     */
    public static final String lineSeparator;
    public static final char separatorChar;

    /**
     * Null input is ignored, and an IOException from close is discarded, so callers cannot tell
     * whether closing failed.
     */
    public static void closeQuietly( Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {

            }
        }
    }

    public static void closeInputStream( InputStream in)
    {
        closeQuietly(in);
    }

    public static void closeOutputStream( OutputStream out)
    {
        closeQuietly(out);
    }


    static {
        // A capacity of 4 already covers any usual line separator, which is at most two
        // characters.
        StringBuilderWriter buffer = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buffer);
        out.println();
        lineSeparator = buffer.toString();
        out.close();
        separatorChar = File.separatorChar;
    }
}
