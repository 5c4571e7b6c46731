package velveza;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The NAS file-transfer stand-in, started as the README starts it, on a free port over a folder. */
final class Nas implements AutoCloseable {

    final Path folder;
    final int port;
    private final Process process;

    Nas(Path folder, String... options) throws Exception {
        this.folder = folder;
        // This takes a port that is free now and releases it so the NAS process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The same java and class path as the tests, so nas.TransferService is loaded from the
        // test class path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "nas.TransferService", String.valueOf(port), folder.toString()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the NAS process prints its first line; if it prints none, the
        // constructor never returns.
        System.out.println(out.readLine());
        // A daemon thread echoes the rest into System.out, where Hosted records it, and it does
        // not keep the JVM alive.
        Thread echo = new Thread(() -> out.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
    }

    /** The stand-in's own file for a NAS path such as /volume1/Public/x. */
    Path file(String nasPath) {
        // Drops the leading "/" so the path resolves inside folder; nasPath must start with "/".
        return folder.resolve(nasPath.substring(1));
    }

    /** Stops or resumes the NAS process, so that a transfer hangs as on a stalled NAS. */
    void freeze(boolean frozen) throws Exception {
        // kill -STOP and -CONT need a Unix system.
        new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    /** The lines that point the applet at this NAS. */
    String[] settings() {
        return new String[] {"serverAddress=127.0.0.1", "port=" + port, "username=admin", "applyServerInfo"};
    }

    @Override
    public void close() {
        // destroy does not wait for the process to end.
        process.destroy();
    }

    /** A folder's tree: each path below it, with a file's bytes. */
    static Map<String, String> tree(Path folder) throws Exception {
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // ISO-8859-1 maps each byte to one char, so any bytes compare exactly; folders are
                // marked "/".
                tree.put(folder.relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p, StandardCharsets.ISO_8859_1));
            }
        }
        return tree;
    }
}
