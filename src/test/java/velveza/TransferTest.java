/*
 * Checks uploads and downloads against the NAS folder by comparing the local and NAS trees. All
 * tests share one applet and one NAS, and each test uses folders of its own. The applet's fields
 * keep their values between calls, so later calls set only what changes. A second, single-file
 * transfer with skipFile=1 must leave an existing target as it was.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Uploads and downloads of files and folders the page names (jobs 3 and 5). */
class TransferTest extends NasTest {

    @BeforeAll
    static void start() throws Exception {
        startApplet("velveza.AsFileTransferApplet");
    }

    /** A file of random bytes and a folder tree with an empty file and an empty folder. */
    static void makeFileAndTree(Path folder) throws Exception {
        // The fixed seed 7 gives the same 300000 bytes on every run.
        byte[] bytes = new byte[300000];
        new Random(7).nextBytes(bytes);
        Files.write(Files.createDirectories(folder).resolve("big.bin"), bytes);
        Files.writeString(Files.createDirectories(folder.resolve("tree/sub")).resolve("two.txt"), "two");
        Files.writeString(folder.resolve("tree/one.txt"), "one");
        Files.createFile(folder.resolve("tree/sub/empty"));
        Files.createDirectories(folder.resolve("tree/emptydir"));
    }

    static JSONArray finished(String way) throws Exception {
        return applet.json("getAllFinishedList").getJSONArray("task" + way + "FinList");
    }

    static void awaitFinished(String way, int count) throws Exception {
        Hosted.await(count + " finished", () -> finished(way).length() == count);
    }

    static String firstRow(String way, String key) throws Exception {
        JSONArray rows = applet.json("get" + way + "Status").getJSONArray("taskStatus");
        // Gives null while the list is still empty, so an await can poll before any task appears.
        return rows.isEmpty() ? null : rows.getJSONObject(0).getString(key);
    }

    @Test
    void uploadPutsTheSameFileAndTreeOnTheNasAndSkipsAnExistingFileWhenAsked() throws Exception {
        Path local = temp.resolve("up");
        makeFileAndTree(local);
        Path share = Files.createDirectories(nas.file("/volume1/Public"));

        nas.freeze(true);
        try {
            applet.call("serverPhypath=/volume1/Public", "priority=1", "skipFile=0",
                    "addUploadTasks 0" + local.resolve("big.bin") + ",1" + local.resolve("tree"));
            Hosted.await("the running upload",
                    () -> "STARTED".equals(firstRow("Upload", "state")) && "big.bin".equals(firstRow("Upload", "filename")));
        } finally {
            nas.freeze(false);
        }
        // One finished entry for each listed item, the file and the whole tree.
        awaitFinished("Upload", 2);

        // Checks that the applet sent this script to the page.
        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('openUpTaskMonitor', null) } catch(e) {}"));
        Hosted.await("both uploads", () -> Nas.tree(local).equals(Nas.tree(share)));
        // destpath is given from the share down, without /volume1.
        assertEquals("/Public", finished("Upload").getJSONObject(0).getString("destpath"));

        // serverPhypath and priority stay from the call above, so only skipFile is sent again.
        Files.writeString(share.resolve("big.bin"), "kept");
        applet.call("skipFile=1", "addUploadTasks 0" + local.resolve("big.bin"));
        // The count is 3 because the finished list still holds the first two entries.
        awaitFinished("Upload", 3);
        assertEquals("kept", Files.readString(share.resolve("big.bin")));
    }

    @Test
    void downloadBringsTheSameFileAndTreeHomeAndSkipsAnExistingFileWhenAsked() throws Exception {
        Path share = nas.file("/volume1/Public/dl");
        makeFileAndTree(share);
        Path local = Files.createDirectories(temp.resolve("down"));

        // isDir=0,1 pairs with the two comma-separated paths: the first is a file and the second a
        // folder.
        applet.call("localPhypath=" + local, "isDir=0,1", "priority=1", "skipFile=0",
                "addDownloadTask /volume1/Public/dl/big.bin,/volume1/Public/dl/tree");
        awaitFinished("Download", 2);

        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('openDownTaskMonitor', null) } catch(e) {}"));
        assertEquals(Nas.tree(share), Nas.tree(local));
        // sourcepath, like destpath, leaves out /volume1.
        assertEquals("/Public/dl/big.bin", finished("Download").getJSONObject(0).getString("sourcepath"));

        Files.writeString(local.resolve("big.bin"), "kept");
        // isDir goes back to 0 because the earlier value 0,1 still stands and would not match a
        // single path.
        applet.call("skipFile=1", "isDir=0", "addDownloadTask /volume1/Public/dl/big.bin");
        awaitFinished("Download", 3);
        assertEquals("kept", Files.readString(local.resolve("big.bin")));
    }

    @Test
    void aFolderNamedLikeOneAboveItComesHomeUnderItsNameAndAFileThatFailsSparesTheRest() throws Exception {
        // The share has a folder named box inside another folder named box.
        Path share = Files.createDirectories(nas.file("/volume1/Public/box/box"));
        Files.writeString(share.resolve("a"), "a");
        Files.writeString(share.resolve("b"), "b");
        // a local folder stands where the file a would go
        Path local = Files.createDirectories(temp.resolve("boxes/box/a")).getParent().getParent();

        applet.call("localPhypath=" + local, "isDir=1", "priority=1", "skipFile=0",
                "addDownloadTask /volume1/Public/box/box");
        Hosted.await("the failed download", () -> "INTERRUPT".equals(firstRow("Download", "state")));

        // The failed file a leaves error 5028 on the task's first status row.
        assertEquals(5028, applet.json("getDownloadStatus").getJSONArray("taskStatus").getJSONObject(0).getInt("errorCode"));
        // b still arrives even though a failed.
        assertEquals("b", Files.readString(local.resolve("box/b")));
        // The local folder that stood in a's place is left there.
        assertTrue(Files.isDirectory(local.resolve("box/a")));
    }
}
