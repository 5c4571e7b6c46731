/*
 * Tests the applet's local-file calls. The calls cover listing, paging, sorting and filtering a
 * folder, renaming, deleting and cancelling, measuring, opening files and the debug log. All tests
 * share one applet and one folder made once. Relayed parameter lines stay set from one call to the
 * next, so some calls pass only the lines that change. Long-running calls return a taskID, and the
 * test polls a status call with that id until the wanted field appears.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Browsing, renaming, deleting, measuring and opening local files (jobs 2, 12 to 16). */
class LocalFilesTest {

    /**
     * The static temp folder is shared by every test in the class. Each test works in its own
     * subfolder so the entries of the list folder do not change.
     */
    @TempDir
    static Path temp;
    static Path folder;
    static Hosted applet;

    @BeforeAll
    static void start() throws Exception {
        applet = new Hosted("velveza.AsFileTransferApplet");
        folder = Files.createDirectories(temp.resolve("list"));
        Files.createDirectory(folder.resolve("sub"));
        Files.createDirectory(folder.resolve(".hiddendir"));
        Files.write(folder.resolve("a.log"), new byte[30]);
        Files.write(folder.resolve("b2.txt"), new byte[10]);
        Files.write(folder.resolve("b10.txt"), new byte[20]);
        // Names starting with a dot are expected to stay out of the lists. The visible entries are
        // sub, a.log (30 bytes), b2.txt (10) and b10.txt (20).
        Files.write(folder.resolve(".hid"), new byte[1]);
        // The times are set relative to now and 10 seconds apart. From oldest to newest they run
        // b10.txt, a.log, b2.txt, which the DT sort checks below depend on.
        long now = System.currentTimeMillis();
        Files.setLastModifiedTime(folder.resolve("b10.txt"), FileTime.fromMillis(now - 30000));
        Files.setLastModifiedTime(folder.resolve("a.log"), FileTime.fromMillis(now - 20000));
        Files.setLastModifiedTime(folder.resolve("b2.txt"), FileTime.fromMillis(now - 10000));
    }

    static List<String> names(JSONObject list) {
        List<String> names = new ArrayList<>();
        for (Object entry : list.getJSONArray("data")) {
            names.add(((JSONObject) entry).getString("filename"));
        }
        return names;
    }

    /**
     * Relays every list parameter and then getLocalFileList. limit is the page size and index is
     * the first entry returned.
     */
    JSONObject fileList(String sortclass, String direction, int limit, int index, int refresh, String filter)
            throws Exception {
        return applet.json("localPhypath=" + folder, "sortclass=" + sortclass, "direction=" + direction,
                "fileListLimited=" + limit, "fileListIndex=" + index, "refresh=" + refresh, "filter=" + filter,
                "getLocalFileList");
    }

    @Test
    void treeListsTheHomeFolderAndTheRoots() throws Exception {
        JSONArray data = applet.json("getLocalTreeList").getJSONArray("data");

        assertEquals(System.getProperty("user.home"), data.getJSONObject(0).getString("physical_path"));
        assertEquals("/", data.getJSONObject(1).getString("physical_path"));
        assertEquals(1, data.getJSONObject(1).getInt("is_dir"));
    }

    @Test
    void fileListPagesTheVisibleEntriesAlikeOnTheFirstListingAndAfter() throws Exception {
        // The first page is read with refresh=1 and then again with refresh=0. Both must give the
        // same names, and a second page is read from index 3.
        JSONObject first = fileList("FN", "ASC", 3, 0, 1, "");
        JSONObject again = fileList("FN", "ASC", 3, 0, 0, "");
        JSONObject next = fileList("FN", "ASC", 3, 3, 0, "");

        assertEquals(List.of("sub", "a.log", "b2.txt"), names(first));
        // all counts the four visible entries. total counts the three returned on this page. The
        // page from index 3 holds the one remaining entry and reports start 3.
        assertEquals(4, first.getInt("all"));
        assertEquals(3, first.getInt("total"));
        assertEquals(names(first), names(again));
        assertEquals(List.of("b10.txt"), names(next));
        assertEquals(3, next.getInt("start"));
    }

    @Test
    void fileListSortsByNameSizeDateAndTypeBothWays() throws Exception {
        // The folder comes first, and b2 sorts before b10, so numbers in names are compared by
        // value. In DESC the whole order flips and the folder ends up last.
        assertEquals(List.of("sub", "a.log", "b2.txt", "b10.txt"), names(fileList("FN", "ASC", 10, 0, 1, "")));
        assertEquals(List.of("b10.txt", "b2.txt", "a.log", "sub"), names(fileList("FN", "DESC", 10, 0, 0, "")));
        // Sorting by size gives b2 (10 bytes), then b10 (20), then a.log (30). The folder still
        // comes first in ASC.
        assertEquals(List.of("sub", "b2.txt", "b10.txt", "a.log"), names(fileList("FS", "ASC", 10, 0, 0, "")));
        assertEquals(List.of("a.log", "b10.txt", "b2.txt", "sub"), names(fileList("FS", "DESC", 10, 0, 0, "")));
        // Sorting by date runs oldest to newest from the set times, with the folder first. DESC
        // reverses the whole list.
        assertEquals(List.of("sub", "b10.txt", "a.log", "b2.txt"), names(fileList("DT", "ASC", 10, 0, 0, "")));
        assertEquals(List.of("b2.txt", "a.log", "b10.txt", "sub"), names(fileList("DT", "DESC", 10, 0, 0, "")));
        // Sorting by extension puts log before txt, and within txt b2 comes before b10. In DESC,
        // unlike the other sorts, the folder stays first while txt moves ahead of log and b10
        // ahead of b2.
        assertEquals(List.of("sub", "a.log", "b2.txt", "b10.txt"), names(fileList("ET", "ASC", 10, 0, 0, "")));
        assertEquals(List.of("sub", "b10.txt", "b2.txt", "a.log"), names(fileList("ET", "DESC", 10, 0, 0, "")));

        Path other = Files.createDirectories(temp.resolve("names"));
        for (String name : List.of("c.log", "_1xyz.txt", "_01.txt")) {
            Files.write(other.resolve(name), new byte[1]);
        }
        // A fresh folder of names that start with an underscore is read with refresh=1. Both
        // underscore names must come before c.log.
        assertEquals(List.of("_01.txt", "_1xyz.txt", "c.log"), names(applet.json("localPhypath=" + other, "sortclass=FN",
                "direction=ASC", "fileListLimited=10", "fileListIndex=0", "refresh=1", "filter=", "getLocalFileList")));
        // Only sortclass is relayed. The folder and the other parameters stay from the previous
        // call, so this lists the names folder by extension, with log before txt.
        assertEquals(List.of("c.log", "_01.txt", "_1xyz.txt"), names(applet.json("sortclass=ET", "getLocalFileList")));
    }

    @Test
    void fileListFilterKeepsNamesThatHoldTheKeywordInAnyCase() throws Exception {
        // The upper-case keyword matches the .txt names. all then counts only the two matching
        // entries.
        JSONObject filtered = fileList("FN", "ASC", 10, 0, 1, "TXT");

        assertEquals(List.of("b2.txt", "b10.txt"), names(filtered));
        assertEquals(2, filtered.getInt("all"));
    }

    @Test
    void folderListHoldsTheVisibleFoldersOnly() throws Exception {
        // .hiddendir is left out and the files are not listed, so only sub remains.
        assertEquals(List.of("sub"), names(applet.json("localPhypath=" + folder, "getLocalFolderList")));
    }

    @Test
    void renameMovesTheEntryAndRefusesAMissingSourceOrAnExistingTarget() throws Exception {
        Path old = Files.write(temp.resolve("old.txt"), new byte[1]);
        Files.write(temp.resolve("taken.txt"), new byte[1]);

        // The source and target are relayed as separate lines before the rename call.
        JSONObject renamed = applet.json("localPhypath=" + old, "localDstPath=" + temp.resolve("new.txt"),
                "getRenameLocalFile");
        // No lines are relayed here, so localPhypath still points at old.txt, which is gone now.
        // The call fails with 5028.
        JSONObject missing = applet.json("getRenameLocalFile");
        JSONObject taken = applet.json("localPhypath=" + temp.resolve("new.txt"),
                "localDstPath=" + temp.resolve("taken.txt"), "getRenameLocalFile");
        Files.writeString(Files.createDirectories(temp.resolve("elsewhere")).resolve("new.txt"), "theirs");
        // localPhypath is still new.txt from the call before. Only the target changes, to an
        // existing file in another folder.
        JSONObject takenElsewhere = applet.json("localDstPath=" + temp.resolve("elsewhere/new.txt"), "getRenameLocalFile");

        assertTrue(renamed.getBoolean("success"));
        assertTrue(Files.exists(temp.resolve("new.txt")) && !Files.exists(old));
        assertEquals(5028, missing.getInt("error_code"));
        assertEquals(5008, taken.getInt("error_code"));
        assertEquals(5008, takenElsewhere.getInt("error_code"));
        // The refused rename must leave the existing target's contents unchanged and new.txt in
        // place.
        assertEquals("theirs", Files.readString(temp.resolve("elsewhere/new.txt")));
        assertTrue(Files.exists(temp.resolve("new.txt")));
    }

    /**
     * Polls the status method for the id until the key holds the value. It returns the last status
     * read, which is the one that matched.
     */
    JSONObject awaitStatus(String method, int id, String key, Object value) throws Exception {
        JSONObject[] status = new JSONObject[1];
        Hosted.await(method + " " + key + "=" + value, () -> {
            status[0] = applet.json(method + " " + id);
            return value.equals(status[0].opt(key));
        });
        return status[0];
    }

    @Test
    void deleteRemovesFilesAndFoldersAndOnlyTheLinksToOthersAndReportsAMissingPath() throws Exception {
        Path tree = Files.createDirectories(temp.resolve("del/tree/inner"));
        Files.write(tree.resolve("f1"), new byte[5]);
        Path other = Files.createDirectories(temp.resolve("other"));
        Files.write(other.resolve("kept"), new byte[5]);
        Path links = Files.createDirectories(temp.resolve("links"));
        // links holds a symbolic link to other. Deleting links must remove the link itself and not
        // follow it into other.
        Files.createSymbolicLink(links.resolve("inner"), other);
        Path link = Files.createSymbolicLink(temp.resolve("link"), other);
        Path single = Files.write(temp.resolve("del/single"), new byte[5]);

        // Several paths are joined with commas into one delete call, which returns a single
        // taskID.
        int id = applet.json("deleteLocalFile " + tree.getParent() + "," + single).getInt("taskID");
        JSONObject done = awaitStatus("getDeleteLocalStatus", id, "eventMsg", "Worker done");
        int linked = applet.json("deleteLocalFile " + links + "," + link).getInt("taskID");
        awaitStatus("getDeleteLocalStatus", linked, "eventMsg", "Worker done");
        int missing = applet.json("deleteLocalFile " + temp.resolve("nothing")).getInt("taskID");
        JSONObject notFound = awaitStatus("getDeleteLocalStatus", missing, "error_code", 5028);

        assertTrue(done.getBoolean("success"));
        assertEquals(100, done.getInt("progress"));
        assertFalse(Files.exists(tree.getParent()) || Files.exists(single));
        assertFalse(Files.exists(links) || Files.exists(link, LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(other.resolve("kept")));
        assertFalse(notFound.getBoolean("success"));
    }

    @Test
    void cancelStopsADeletionHalfwayAndAMeasureForGood() throws Exception {
        Path many = Files.createDirectories(temp.resolve("many"));
        List<String> paths = new ArrayList<>();
        // 4000 files make the deletion long enough that the cancel sent right after it arrives
        // while the deletion is still running.
        for (int i : IntStream.range(0, 4000).toArray()) {
            paths.add(Files.write(many.resolve("f" + i), new byte[1]).toString());
        }

        int id = applet.json("deleteLocalFile " + String.join(",", paths)).getInt("taskID");
        JSONObject cancelled = applet.json("cancelLocalFileOp " + id);
        JSONObject status = awaitStatus("getDeleteLocalStatus", id, "error_code", 6103);

        assertTrue(cancelled.getBoolean("success"));
        assertEquals("Worker is cancelled", status.getString("eventMsg"));
        // Files left in the folder show the deletion stopped partway through.
        assertTrue(many.toFile().list().length > 0);

        Path tree = Files.createDirectories(temp.resolve("tree"));
        // 100 folders with 100 files each, 10,000 files in all, keep the measure busy for a while.
        for (int i : IntStream.range(0, 100).toArray()) {
            for (int j : IntStream.range(0, 100).toArray()) {
                Files.write(Files.createDirectories(tree.resolve("d" + i)).resolve("f" + j), new byte[1]);
            }
        }
        int measure = applet.json("requestLocalFileProperty " + tree).getInt("taskID");
        // The status must leave PENDING before the cancel is sent, so the cancel reaches a measure
        // that has already started.
        Hosted.await("the measure", () -> !applet.call("getLocalFilePropertyStatus " + measure).contains("PENDING"));
        applet.call("cancelLocalFileOp " + measure);
        // Checks every live thread's stack. No frame in calculateTotalSize means the cancelled
        // measure's thread has ended.
        Hosted.await("the cancelled measure's thread to end", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(frame -> frame.getMethodName().equals("calculateTotalSize")));
    }

    @Test
    void propertyCountsFilesFoldersAndBytesAndReportsAMissingPath() throws Exception {
        Path tree = Files.createDirectories(temp.resolve("prop/tree/inner"));
        Files.write(tree.resolve("f1"), new byte[100]);
        Files.write(tree.getParent().resolve("f2"), new byte[2000]);
        Path single = Files.write(temp.resolve("prop/single"), new byte[48]);

        int id = applet.json("requestLocalFileProperty " + tree.getParent() + "," + single).getInt("taskID");
        JSONObject done = awaitStatus("getLocalFilePropertyStatus", id, "state", "DONE");
        int missing = applet.json("requestLocalFileProperty " + temp.resolve("nothing")).getInt("taskID");

        // The files are f1, f2 and single, which makes 3. The folders are tree and inner, which
        // makes 2. The bytes add up as 100 + 2000 + 48 = 2148, and 2148 / 1024 ≈ 2.10 is shown as
        // "2.1KB".
        assertEquals(3, done.getInt("totalFiles"));
        assertEquals(2, done.getInt("totalFolders"));
        assertEquals(2148, done.getLong("totalSize"));
        assertEquals("2.1KB", done.getString("formatedTotalSize"));
        long held = System.currentTimeMillis();
        // An empty invokeAndWait returns only after the event thread runs it. Taking a second or
        // more means that thread was still blocked.
        EventQueue.invokeAndWait(() -> { });
        assertTrue(System.currentTimeMillis() - held < 1000, "the event thread is held after the measure");
        // A path that does not exist ends its measure task as INTERRUPT.
        awaitStatus("getLocalFilePropertyStatus", missing, "state", "INTERRUPT");
    }

    @Test
    void openStartsTheApplicationOfEachFileWhetherExecutableOrNot() throws Exception {
        // the desktop's default application for these files (XDG_DATA_HOME points here in the build)
        Path applications = Files.createDirectories(Paths.get("target/xdg/applications"));
        // The entry runs touch on "$1.opened" for the file it is given. mimeapps.list makes this
        // entry the default for shell scripts, so the marker file shows that the application ran.
        Files.writeString(applications.resolve("velveza-open.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Open\nExec=sh -c 'touch \"$1.opened\"' sh %f\nMimeType=application/x-shellscript;\n");
        Files.writeString(applications.resolve("mimeapps.list"),
                "[Default Applications]\napplication/x-shellscript=velveza-open.desktop\n");
        Path script = Files.writeString(temp.resolve("run.sh"), "#!/bin/sh\n");
        Path plain = Files.writeString(temp.resolve("plain.sh"), "#!/bin/sh\n");
        // Only run.sh is marked executable. Both files must still be opened with the application
        // rather than executed.
        script.toFile().setExecutable(true);

        // Both comma-separated paths are opened by a single call, and that call returns "null".
        assertEquals("null", applet.call("openFileWithApplication " + script + "," + plain));
        Hosted.await("the application", () -> new File(script + ".opened").exists() && new File(plain + ".opened").exists());
    }

    @Test
    void debugLogPrintsTheTaskManagersMessagesOnlyWhileEnabled() throws Exception {
        int enabled = Hosted.outputMark();
        // removeUpAllTask is only a call that makes the task manager log a message. That message
        // names it removeUlAllTask.
        applet.call("enableDebugLog", "removeUpAllTask");
        int disabled = Hosted.outputMark();
        applet.call("disableDebugLog", "removeUpAllTask");

        assertTrue(Hosted.printedSince(enabled, "onMessageEvent: removeUlAllTask"));
        // After disableDebugLog, no onMessageEvent line may appear past the second mark.
        assertFalse(Hosted.printedSince(disabled, "onMessageEvent"));
    }
}
