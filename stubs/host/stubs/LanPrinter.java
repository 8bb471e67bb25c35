// Stand-in for a LAN printer (a device): listens on an address and port and saves the bytes of each
// connection as a new numbered file (job-0001.bin, …) in a folder.
// Run: java stubs/host/stubs/LanPrinter.java 127.0.0.1 9100 target/printer-receipt
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class LanPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final File folder;
    private int count;

    public LanPrinter(String address, int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread thread = new Thread(this::acceptLoop, "LanPrinter-" + address + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] data = in.readAllBytes();
                File file;
                synchronized (this) {
                    file = new File(folder, String.format("job-%04d.bin", ++count));
                }
                Files.write(file.toPath(), data);
                System.out.println("LanPrinter: " + data.length + " bytes -> " + file);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("LanPrinter: " + e);
                }
            }
        }
    }

    /** The port listened on (useful when 0 was asked for). */
    public int port() {
        return server.getLocalPort();
    }

    /** The files received so far, oldest first. */
    public File[] jobs() {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("job-"));
        java.util.Arrays.sort(files);
        return files;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: LanPrinter <address> <port> <folder>");
            System.exit(2);
        }
        new LanPrinter(args[0], Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("LanPrinter listening on " + args[0] + ":" + args[1] + ", saving to " + args[2]);
        Thread.currentThread().join();
    }
}
