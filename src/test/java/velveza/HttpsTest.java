/*
 * Runs against a NAS started with --tls. It sends one upload and one download with isHttps=1,
 * waits until both are listed as finished, and then compares the bytes on each side.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transfers over TLS, isHttps=1 (job 11), with the JDK's own security settings. */
class HttpsTest {

    @TempDir
    Path temp;

    @Test
    void uploadAndDownloadGoOverTls() throws Exception {
        try (Nas nas = new Nas(Files.createDirectories(temp.resolve("nas")), "--tls")) {
            Path share = Files.createDirectories(nas.file("/volume1/Public"));
            Files.writeString(share.resolve("from-nas.txt"), "down over TLS");
            Path local = Files.createDirectories(temp.resolve("local"));
            Files.writeString(local.resolve("to-nas.txt"), "up over TLS");
            Hosted applet = new Hosted("velveza.AsFileTransferApplet");

            // isHttps=1 is relayed before the server settings and before any task is added.
            applet.call("isHttps=1");
            applet.call(nas.settings());
            // localPhypath gives the folder the download is written into, and isDir=0 marks the
            // NAS path as a file.
            applet.call("serverPhypath=/volume1/Public", "addUploadTasks 0" + local.resolve("to-nas.txt"),
                    "localPhypath=" + local, "isDir=0", "addDownloadTask /volume1/Public/from-nas.txt");
            // Two "DONE" entries split the finished list into three pieces.
            Hosted.await("both transfers", () -> applet.call("getAllFinishedList").split("\"DONE\"").length == 3);

            assertEquals("up over TLS", Files.readString(share.resolve("to-nas.txt")));
            assertEquals("down over TLS", Files.readString(local.resolve("from-nas.txt")));
        }
    }
}
