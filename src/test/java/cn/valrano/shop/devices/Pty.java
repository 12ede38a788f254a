/*
 * Runs `script` with a shell that prints its terminal's name and then sleeps. The first output
 * line becomes the device path, and the process's stdin and stdout act as the master side. read
 * polls that pipe without blocking until n bytes arrive or time runs out, and close kills the
 * process, which ends the terminal.
 */
package cn.valrano.shop.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pseudo-terminal for the serial tests: `script` runs a shell holding the slave side open and
 * relays its master side to this process. The app opens {@link #path}; {@link #write} is what the
 * device sends, {@link #read} what the app wrote to it.
 */
final class Pty implements AutoCloseable {

    final String path;
    private final Process process;
    private final InputStream fromApp;
    private final OutputStream toApp;

    Pty() throws IOException {
        // -q keeps script's banner out, so the first line is the tty name, and -f flushes each
        // write; the log goes to /dev/null. exec sleep 600 holds the slave open for up to 600 s.
        process = new ProcessBuilder("script", "-qfc", "tty; exec sleep 600", "/dev/null").start();
        fromApp = process.getInputStream();
        toApp = process.getOutputStream();
        StringBuilder line = new StringBuilder();
        // Stops at the first newline, or at end of stream if script died before printing anything.
        for (int c; (c = fromApp.read()) != '\n' && c != -1; ) line.append((char) c);
        path = line.toString().trim();
        // A failed start prints something else here, such as "not a tty", so the constructor
        // throws instead of handing the tests a bad path.
        if (!path.startsWith("/dev/")) throw new IOException("no pty: " + path);
    }

    void write(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /** What the app has written within the given time (stops early once n bytes came). */
    byte[] read(int n, long millis) throws IOException, InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        while (out.size() < n && System.currentTimeMillis() < end) {
            // Checking available() first keeps the loop from blocking past the deadline; each
            // round then moves one byte.
            if (fromApp.available() > 0) out.write(fromApp.read());
            else Thread.sleep(10);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
