/*
 * Runs one queue scenario per direction, with Way hiding how the upload and the download page
 * calls differ. Setup puts six one-letter files both in a local folder and in the NAS Public
 * share, and creates the folders that transfers land in. Each step sends a call through the shared
 * applet, then reads its status or finished list as JSON and finds rows by filename. The scenario
 * first holds a transfer while others queue, then lets them finish, then clears the lists, then
 * holds one more transfer.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Watching and managing the upload and the download queue (jobs 7 and 8). */
class QueueTest extends NasTest {

    static Path local;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(nas.file("/volume1/Public/up"));
        // local is the parent of local/down, so the source files sit in local and downloads land
        // in its down subfolder.
        local = Files.createDirectories(temp.resolve("local/down")).getParent();
        for (String name : List.of("a", "b", "c", "d", "e", "f")) {
            Files.writeString(local.resolve(name), name);
            Files.writeString(nas.file("/volume1/Public/" + name), name);
        }
        startApplet("velveza.AsFileTransferApplet");
    }

    /** The page's calls for one way; they differ in "Up"/"Upload" and "Down"/"Download" only. */
    enum Way {
        UP("Up", "Upload"), DOWN("Down", "Download");

        final String shortName;
        final String name;

        Way(String shortName, String name) {
            this.shortName = shortName;
            this.name = name;
        }

        void add(String file, int priority) throws Exception {
            if (this == UP) {
                // The 0 in front of the path marks the entry as a file, as the 1 before a folder
                // does in TransferTest.
                applet.call("serverPhypath=/volume1/Public/up", "priority=" + priority,
                        "addUploadTasks 0" + local.resolve(file));
            } else {
                applet.call("localPhypath=" + local.resolve("down"), "isDir=0", "priority=" + priority,
                        "addDownloadTask /volume1/Public/" + file);
            }
        }

        JSONArray status() throws Exception {
            return applet.json("get" + name + "Status").getJSONArray("taskStatus");
        }

        JSONArray finished() throws Exception {
            return applet.json("getAllFinishedList").getJSONArray("task" + name + "FinList");
        }
    }

    static List<String> column(JSONArray rows, String key) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns numbers and strings alike into text, so a column can be compared
        // with a List of String.
        rows.forEach(row -> values.add(String.valueOf(((JSONObject) row).get(key))));
        return values;
    }

    static JSONObject row(JSONArray rows, String file) {
        for (Object row : rows) {
            if (((JSONObject) row).getString("filename").equals(file)) {
                return (JSONObject) row;
            }
        }
        // null when no row has this filename, so callers must check before reading from it.
        return null;
    }

    static void awaitRow(String what, Way way, String file, String key, Object value) throws Exception {
        Hosted.await(what, () -> {
            // The label picks the list: a label starting with "finished" reads the finished list
            // and any other reads the status list.
            JSONArray rows = what.startsWith("finished") ? way.finished() : way.status();
            // value.equals needs the same type as the JSON value, for example an Integer 6103 and
            // not the String "6103".
            return row(rows, file) != null && value.equals(row(rows, file).get(key));
        });
    }

    int id(JSONArray rows, String file) {
        JSONObject row = row(rows, file);
        // Uses taskID when the row has it and falls back to index otherwise.
        return row.has("taskID") ? row.getInt("taskID") : row.getInt("index");
    }

    JSONObject act(Way way, String method, String... fields) throws Exception {
        applet.call(fields);
        // For UP, "remove$shortSelectedTask" becomes "removeUpSelectedTask" and "cancel$longTask"
        // becomes "cancelUploadTask".
        return applet.json(method.replace("$short", way.shortName).replace("$long", way.name));
    }

    @ParameterizedTest
    @EnumSource(Way.class)
    void queueIsWatchedAndManagedWhileATransferRuns(Way way) throws Exception {
        // The finally unfreezes even when an assertion fails, so the second enum run and any later
        // test start with the NAS unfrozen.
        nas.freeze(true);
        try {
            way.add("a", 1);
            awaitRow("status", way, "a", "state", "STARTED");
            way.add("b", 2);
            way.add("c", 0);
            way.add("d", 1);

            JSONArray rows = way.status();
            // The running task a stays first and the rest follow priority 0, then 1, then 2,
            // giving c, d, b; the next line shows that 0, 1 and 2 read as HIGH, MEDIUM and LOW.
            assertEquals(List.of("a", "c", "d", "b"), column(rows, "filename"));
            assertEquals(List.of("MEDIUM", "HIGH", "MEDIUM", "LOW"), column(rows, "priority"));
            assertTrue(act(way, "remove$shortSelectedTask", "removeTaskType=1", "removeTaskId=" + id(rows, "b"))
                    .getBoolean("success"));
            assertEquals(List.of("a", "c", "d"), column(way.status(), "filename"));
            // The running task a cannot be removed or reprioritised; these calls answer with error
            // codes instead.
            assertEquals(6107, act(way, "remove$shortSelectedTask", "removeTaskId=" + id(rows, "a")).getInt("error_code"));
            assertEquals(6113, act(way, "set$shortSelTaskPriority", "setTaskType=1", "setTaskId=" + id(rows, "a"),
                    "priority=0").getInt("error_code"));
            // The ids read at the step above still apply after b's removal, so a task keeps its id
            // while others leave the queue.
            act(way, "set$shortSelTaskPriority", "setTaskId=" + id(rows, "d"), "priority=0");
            assertEquals("HIGH", row(way.status(), "d").getString("priority"));
            // c drops to LOW while d is now HIGH, which is why d finishes before c below.
            act(way, "set$shortSelTaskPriority", "setTaskId=" + id(rows, "c"), "priority=2");

            assertTrue(act(way, "cancel$longTask").getBoolean("success"));
            // After the cancel, a's status row stays with errorCode 6103 rather than disappearing.
            awaitRow("status", way, "a", "errorCode", 6103);
        } finally {
            nas.freeze(false);
        }
        awaitRow("finished", way, "c", "state", "DONE");
        awaitRow("finished", way, "d", "state", "DONE");
        assertEquals(List.of("d", "c"), column(way.finished(), "filename"));

        // a is restarted from the status list; after c is cleared the finished order reads d, a.
        act(way, "restart$longAbortTask", "restartTaskId=" + id(way.status(), "a"));
        awaitRow("finished", way, "a", "state", "DONE");
        act(way, "clear$shortSelFinishTask", "removeFinishTaskId=" + id(way.finished(), "c"));
        assertEquals(List.of("d", "a"), column(way.finished(), "filename"));
        act(way, "restart$longTask", "restartTaskId=" + id(way.finished(), "d"));
        // Awaited because the restart runs in the background; the finished d then comes again
        // after a.
        Hosted.await("d again", () -> column(way.finished(), "filename").equals(List.of("a", "d")));
        assertTrue(act(way, "clear$shortAllFinishTask").getBoolean("success"));
        assertEquals(0, way.finished().length());

        nas.freeze(true);
        try {
            way.add("e", 1);
            awaitRow("status", way, "e", "state", "STARTED");
            way.add("f", 1);
            assertTrue(act(way, "remove$shortAllTask").getBoolean("success"));
            awaitRow("status", way, "e", "errorCode", 6103);
            // Removing all drops the queued f, but the running e stays, with error 6103.
            assertEquals(List.of("e"), column(way.status(), "filename"));
        } finally {
            nas.freeze(false);
        }
    }
}
