/*
 * Chooses how interactive text is read and written: the JVM console when one is attached,
 * otherwise buffered standard input and an auto-flushing writer over standard output. Both sit
 * behind the same TextDevice calls, so callers need not know which one they have.
 */
package com.weldero.connectivity.etx.utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * TextDevice implementations: the system console, or standard input and output when there is
 * none (passwords are then read as plain lines).
 */
public final class TextDevices {

    private TextDevices() {
    }

    public static TextDevice defaultTextDevice() {
        // System.console() returns null when the JVM has no interactive terminal, for example when
        // input or output is redirected.
        Console console = System.console();
        if (console != null) {
            return new ConsoleDevice(console);
        }
        // Input is decoded with the platform default charset.
        return new StreamDevice(new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())),
                new PrintWriter(System.out, true));
    }

    private static class ConsoleDevice extends TextDevice {
        private final Console console;

        ConsoleDevice(Console console) {
            this.console = console;
        }

        @Override
        public String readLine() {
            return console.readLine();
        }

        @Override
        public char[] readPassword(String fmt, Object... args) {
            // The console does not echo what is typed, and it returns null at end of input.
            return console.readPassword(fmt, args);
        }

        @Override
        public char[] readPassword() {
            return console.readPassword();
        }

        @Override
        public PrintWriter writer() {
            return console.writer();
        }

        @Override
        public Reader reader() {
            return console.reader();
        }

        @Override
        public TextDevice printf(String fmt, Object... args) {
            console.format(fmt, args);
            return this;
        }
    }

    private static class StreamDevice extends TextDevice {
        private final BufferedReader reader;
        private final PrintWriter writer;

        StreamDevice(BufferedReader reader, PrintWriter writer) {
            this.reader = reader;
            this.writer = writer;
        }

        @Override
        public String readLine() {
            try {
                return reader.readLine();
            } catch (IOException e) {
                throw new ConsoleException(e);
            }
        }

        @Override
        public char[] readPassword(String fmt, Object... args) {
            // The prompt is written and flushed before the read, so it shows even without a
            // trailing newline. On a stream the typed password is echoed like any other line.
            printf(fmt, args);
            return readPassword();
        }

        @Override
        public char[] readPassword() {
            String line = readLine();
            // End of input gives null, not an empty array.
            return line == null ? null : line.toCharArray();
        }

        @Override
        public PrintWriter writer() {
            return writer;
        }

        @Override
        public Reader reader() {
            return reader;
        }

        @Override
        public TextDevice printf(String fmt, Object... args) {
            writer.printf(fmt, args);
            writer.flush();
            return this;
        }
    }
}
