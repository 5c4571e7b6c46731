/*
 * Sets up one applet with six transfers that should each fail in a different way. It then waits
 * until every one of them shows as interrupted and compares the error code recorded for each file
 * name. After that it removes one failed upload and checks the count. A separate test checks that
 * a host name that does not resolve makes the connection constructor throw, both with and without
 * TLS.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transfer failures, reported in the status rows with their ECGI codes (job 10). */
class FailureTest {

    @TempDir
    Path temp;

    /**
     * Keyed by file name in a TreeMap, so a name that appears in two rows keeps only the code of
     * the later row.
     */
    static Map<String, Integer> codes(JSONArray rows) {
        Map<String, Integer> codes = new TreeMap<>();
        rows.forEach(row -> codes.put(((JSONObject) row).getString("filename"), ((JSONObject) row).getInt("errorCode")));
        return codes;
    }

    @Test
    void refusedMissingUnwritableAndFullAreEachReported() throws Exception {
        // The NAS is started with a 4000-byte volume. The 100-byte files fit in it, but the
        // 5000-byte big.bin does not.
        try (Nas nas = new Nas(Files.createDirectories(temp.resolve("nas")), "--volume-size", "4000")) {
            Files.writeString(Files.createDirectories(nas.file("/volume1/Public")).resolve("afile"), "a file");
            // getParent returns local itself, which now holds an empty folder named folder for the
            // folder upload below.
            Path local = Files.createDirectories(temp.resolve("local/folder")).getParent();
            Files.write(local.resolve("small.bin"), new byte[100]);
            Files.write(local.resolve("far.bin"), new byte[100]);
            Files.write(local.resolve("big.bin"), new byte[5000]);
            int closed;
            // Binding port 0 gives a free port, and the try block closes the socket again. Nothing
            // listens there afterwards, so connecting to it is refused.
            try (ServerSocket free = new ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            Hosted applet = new Hosted("velveza.AsFileTransferApplet");

            applet.call("serverAddress=127.0.0.1", "port=" + closed, "applyServerInfo",
                    "serverPhypath=/volume1/Public", "addUploadTasks 0" + local.resolve("small.bin"));
            // Names under .invalid never resolve in DNS, so this upload cannot reach any host.
            applet.call("serverAddress=nowhere.invalid", "applyServerInfo", "addUploadTasks 0" + local.resolve("far.bin"));
            // Points the applet at the real NAS for the tasks that follow.
            applet.call(nas.settings());
            // missing.bin is never created and big.bin is larger than the volume. afile is a plain
            // file, so the folder upload's target path is a file. The download's local folder
            // nowhere does not exist.
            applet.call("addUploadTasks 0" + local.resolve("missing.bin") + ",0" + local.resolve("big.bin"),
                    "serverPhypath=/volume1/Public/afile", "addUploadTasks 1" + local.resolve("folder"),
                    "localPhypath=" + local.resolve("nowhere"), "isDir=0", "addDownloadTask /volume1/Public/afile");
            // Splitting on "INTERRUPT" gives one piece more than the number of matches when the
            // text does not end with it. Six pieces means five interrupted uploads, and two pieces
            // means one interrupted download.
            Hosted.await("five failed uploads and a failed download",
                    () -> applet.call("getUploadStatus").split("INTERRUPT").length == 6
                            && applet.call("getDownloadStatus").split("INTERRUPT").length == 2);
            JSONArray uploads = applet.json("getUploadStatus").getJSONArray("taskStatus");

            assertEquals(Map.of("small.bin", 5606, "far.bin", 5606, "missing.bin", 5028, "big.bin", 5605, "folder", 5025),
                    codes(uploads));
            assertEquals(Map.of("afile", 5028), codes(applet.json("getDownloadStatus").getJSONArray("taskStatus")));
            // The upload that did not fit must not leave a partial big.bin on the NAS.
            assertFalse(Files.exists(nas.file("/volume1/Public/big.bin")));

            int aborted = uploads.getJSONObject(0).getInt("taskID");
            applet.call("removeTaskType=2", "removeTaskId=" + aborted, "removeUpSelectedTask");
            // Removing one of the five failed upload rows leaves four.
            assertEquals(4, applet.json("getUploadStatus").getJSONArray("taskStatus").length());
        }
    }

    @Test
    void aHostThatDoesNotResolveFailsTheConnectionWithItsOwnError() {
        // Both the plain port 80 and the TLS port 443 constructors must throw an IOException.
        assertThrows(IOException.class, () -> new AsHttpConnection("nowhere.invalid", 80, false));
        assertThrows(IOException.class, () -> new AsHttpConnection("nowhere.invalid", 443, true));
    }
}
