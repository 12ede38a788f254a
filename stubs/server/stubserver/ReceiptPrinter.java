package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network receipt printer (raw TCP printing, port 9100): it listens on 127.0.0.1,
 * takes each connection's bytes as one job, keeps the jobs in memory and appends them to a file,
 * so a run can read what was printed. Connections that send nothing (the app's reachability
 * probe) are only counted. Start: {@code mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubserver.ReceiptPrinter -Dexec.args="[PORT [FILE]]"} (9100 and
 * target/receipt-printer.bin by default). Tests: {@code new ReceiptPrinter(null).start(9100)},
 * {@code jobs()}, {@code stop()}.
 */
public class ReceiptPrinter {

    private final File file;
    private final List<byte[]> jobs = new ArrayList<>();
    private int connections;
    private ServerSocket server;

    /** @param file where the received bytes are appended, or null to keep them in memory only */
    public ReceiptPrinter(File file) {
        this.file = file;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File file = new File(args.length > 1 ? args[1] : "target/receipt-printer.bin");
        new ReceiptPrinter(file).start(port);
        System.out.println("receipt printer on 127.0.0.1:" + port + ", printing into " + file);
    }

    public ReceiptPrinter start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        // not a daemon: the command keeps running until it is stopped
        new Thread(this::acceptLoop, "receipt-printer").start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** the connections accepted so far, empty ones included */
    public synchronized int connections() {
        return connections;
    }

    /** the jobs received so far, in order */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    connections++;
                }
                Thread reader = new Thread(() -> receive(socket), "receipt-printer-job");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void receive(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            s.setSoTimeout(10000);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                job.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // a reset or a silent peer ends the job with what came in
        }
        if (job.size() > 0) {
            keep(job.toByteArray());
        }
    }

    private synchronized void keep(byte[] job) {
        jobs.add(job);
        if (file != null) {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(job);
            } catch (IOException e) {
                System.err.println("receipt printer: " + e);
            }
        }
        System.out.println("receipt printer: job " + jobs.size() + ", " + job.length + " bytes");
    }
}
