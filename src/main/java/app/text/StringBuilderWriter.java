/*
 * A Writer that collects all output in an in-memory StringBuilder and returns it through toString;
 * close and flush do nothing, so writing can continue after close.
 */
package app.text;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
    private final StringBuilder buffer;

    /**
     * capacity only sizes the initial buffer, which grows as text is added.
     */
    public StringBuilderWriter(final int capacity) {
        this.buffer = new StringBuilder(capacity);
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {

    }

    @Override
    public void write(final String value) {
        // Null strings and arrays are skipped here, while the append methods pass null on to
        // StringBuilder, which appends the text "null".
        if (value != null) {
            buffer.append(value);
        }
    }
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            // StringBuilder checks offset and length and throws IndexOutOfBoundsException when
            // they reach outside the array.
            buffer.append(value, offset, length);
        }
    }

    @Override
    public Writer append(final char value) {
        buffer.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        buffer.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        buffer.append(value, start, end);
        return this;
    }

    /**
     * Returns the text written so far.
     *
     * @return The contents of the underlying builder
     */
    @Override
    public String toString() {
        return buffer.toString();
    }

}
