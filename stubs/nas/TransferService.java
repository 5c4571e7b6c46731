/*
 * Stand-in for the NAS's file-transfer service, the server that AsTransferWorker talks to.
 * A small working server over a local folder that holds the NAS volumes (NAS path
 * /volume1/Public/x is <folder>/volume1/Public/x), one thread per connection, written from
 * the client's side of the exchange and doing the real file work.
 *
 *   java -cp target/classes nas.TransferService <port> <folder> [--tls] [--volume-size <bytes>]
 *
 * --tls serves TLS with a key that keytool makes at the start; --volume-size answers free
 * space from that size less what the folder holds, instead of the folder's usable space.
 */
package nas;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TransferService implements Runnable {

    private static Path root;
    private static long volumeSize;          // 0: the folder's real usable space
    private static volatile int lastError;   // the last command's error, until GETERRCODE tells it

    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private Path statPath;                   // set by GETDIRSTAT, measured by POLLSTAT
    private Path openFile;                   // set by OPENFILE, sent by GETFILE

    private TransferService(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toAbsolutePath();
        boolean tls = false;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--tls")) {
                tls = true;
            } else if (args[i].equals("--volume-size")) {
                volumeSize = Long.parseLong(args[++i]);
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket server = tls ? tlsContext().getServerSocketFactory().createServerSocket(port, 50, local)
                : new ServerSocket(port, 50, local);
        System.out.println("NAS file-transfer service on " + local.getHostAddress() + ":" + port
                + (tls ? " (TLS)" : "") + " over " + root);
        while (true) {
            new Thread(new TransferService(server.accept())).start();
        }
    }

    private static SSLContext tlsContext() throws Exception {
        System.setProperty("jsse.enableCBCProtection", "false");  // one answer, one TLS record
        char[] password = "velveza".toCharArray();
        Path store = Files.createTempDirectory("nas").resolve("key.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the key");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream s = Files.newInputStream(store)) {
            keys.load(s, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            for (String line; (line = nextLine()) != null; ) {
                if (!command(line)) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Carries out one command line; false when the client is done. */
    private boolean command(String line) throws IOException {
        String[] fields = line.split("\t");
        Map<String, String> tag = new HashMap<>();
        for (String f : fields) {
            int colon = f.indexOf(':');
            if (colon > 0) {
                tag.put(f.substring(0, colon), f.substring(colon + 1));
            }
        }
        if (fields[0].startsWith("GET ")) {      // the HTTP request that opens each connection
            answer("HTTP/1.0 200 OK\r\n\r\n");
            return true;
        }
        switch (fields[0]) {
            case "PUT":
                lastError = 0;
                answer("Free space:" + freeSpace() + "#\r\n");
                break;
            case "GET":
                lastError = 0;
                answer("OK\r\n");
                break;
            case "SACK":
                answer("RACK\r\n");
                break;
            case "MKDIR":
                int code = 0;
                try {
                    Files.createDirectory(nas(tag.get("FILEPATH")));
                } catch (IOException e) {
                    code = error(e);
                }
                answer("ErrorCode:" + code + "\tStatus:" + (code == 0 ? "OK" : "Failed") + "\r\n");
                break;
            case "BEGIN":
                receiveFile(nas(tag.get("FILEPATH")), Long.parseLong(tag.get("LENGTH")), "1".equals(tag.get("SKIP")));
                break;
            case "MOVE":
                Path from = nas(unescape(tag.get("OLDPATH")));
                if (Files.exists(from)) {
                    try {
                        move(from, nas(unescape(tag.get("NEWPATH"))));
                        Files.deleteIfExists(from.getParent());
                    } catch (IOException e) {
                        error(e);
                    }
                }
                break;
            case "LOG":
                System.out.println("[nas] log " + line);
                break;
            case "GETFILEINFO":
                Path info = nas(tag.get("FILEPATH"));
                try {
                    answer("Type:" + (Files.isDirectory(info) ? "dir" : "file") + "\tSize:" + Files.size(info) + "\r\n");
                } catch (IOException e) {
                    answer("ErrorCode:" + error(e) + "\tStatus:Failed\r\n");
                }
                break;
            case "OPENFILE":
                openFile = nas(tag.get("FILEPATH"));
                break;
            case "GETFILE":
                try {
                    Files.copy(openFile, out);
                } catch (IOException e) {
                    error(e);
                }
                answer("END\r\n");
                break;
            case "GETDIRSTAT":
                statPath = nas(tag.get("FILEPATH"));
                break;
            case "POLLSTAT":
                long files = 0, dirs = -1, size = 0;
                try (Stream<Path> tree = Files.walk(statPath)) {
                    for (Path p : (Iterable<Path>) tree::iterator) {
                        if (Files.isDirectory(p)) {
                            dirs++;
                        } else {
                            files++;
                            size += Files.size(p);
                        }
                    }
                } catch (IOException e) {
                    error(e);
                }
                answer("Done:1\tFile:" + files + "\tDir:" + Math.max(dirs, 0) + "\tSize:" + size + "\r\n");
                break;
            case "GETFILELIST":
                sendFileList(nas(tag.get("FILEPATH")));
                break;
            case "GETERRCODE":
                int last = lastError;
                lastError = 0;
                answer("ErrorCode:" + last + "\tStatus:" + (last == 0 ? "OK" : "Failed") + "\r\n");
                break;
            case "FIN":
                return false;
            default:                             // END, and what this stand-in does not know
                break;
        }
        return true;
    }

    /** BEGIN: answers, then takes the file's bytes (unless skipped or the name is too long). */
    private void receiveFile(Path target, long length, boolean skip) throws IOException {
        skip = skip && Files.exists(target);
        OutputStream file = null;
        int code = 0;
        if (!skip) {
            try {
                file = Files.newOutputStream(target);
            } catch (IOException e) {
                code = error(e);
            }
        }
        answer("ErrorCode:" + code + "\tIsSkip:" + (skip ? 1 : 0) + "\r\n");
        if (skip || code == -36) {
            return;
        }
        byte[] buffer = new byte[65536];
        long left = length;
        try {
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                if (file != null) {
                    file.write(buffer, 0, n);
                }
            }
        } finally {
            if (file != null) {
                file.close();
                if (left > 0) {                  // the client stopped: no half file stays
                    Files.deleteIfExists(target);
                }
            }
        }
    }

    /** GETFILELIST: one entry at a time, the next after each SACK; one more SACK follows the last. */
    private void sendFileList(Path dir) throws IOException {
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            entries = list.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            error(e);
            entries = List.of();
        }
        if (entries.isEmpty()) {
            answer("EOF:-1\t\r\n");
        }
        for (int i = 0; i < entries.size(); i++) {
            Path p = entries.get(i);
            boolean isDir = Files.isDirectory(p);
            answer("EOF:" + (i == entries.size() - 1 ? -1 : 0) + "\tType:" + (isDir ? "dir" : "file")
                    + "\tName:" + p.getFileName() + "\tSize:" + (isDir ? 0 : Files.size(p)) + "\tEND\r\n");
            if (i < entries.size() - 1) {
                nextLine();
            }
        }
        nextLine();
    }

    /** MOVE: puts a folder in place, merging it into one that is there already. */
    private static void move(Path from, Path to) throws IOException {
        if (!Files.isDirectory(to) || !Files.isDirectory(from)) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (Stream<Path> children = Files.list(from)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                move(child, to.resolve(child.getFileName().toString()));
            }
        }
        Files.delete(from);
    }

    private long freeSpace() throws IOException {
        if (volumeSize == 0) {
            return root.toFile().getUsableSpace();
        }
        try (Stream<Path> tree = Files.walk(root)) {
            long used = tree.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            return Math.max(0, volumeSize - used);
        }
    }

    private static Path nas(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }

    private static String unescape(String path) {
        return path.replace("\\$", "$").replace("\\`", "`");
    }

    /** The negative errno of a failed file operation, kept as the last error. */
    private static int error(IOException e) {
        int code = -5;                           // EIO
        if (e instanceof FileAlreadyExistsException) {
            code = -17;
        } else if (e instanceof NoSuchFileException) {
            code = -2;
        } else if (e instanceof AccessDeniedException) {
            code = -13;
        } else if (e instanceof FileSystemException) {
            code = Map.of("Not a directory", -20, "No space left on device", -28, "File name too long", -36,
                    "Disk quota exceeded", -122).getOrDefault(String.valueOf(((FileSystemException) e).getReason()), -5);
        }
        lastError = code;
        return code;
    }

    /** Each answer goes in one write: the client reads it with one read(). */
    private void answer(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line that is not empty, without its line end; null at the end of input. */
    private String nextLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b == -1) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            } else if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8).replace("\r", "");
                if (!text.isEmpty()) {
                    return text;
                }
                line.reset();
            } else {
                line.write(b);
            }
        }
    }
}
