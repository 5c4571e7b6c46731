/*
 * Drives the drag-and-drop applet set up once for the class through the inherited temp, nas and
 * applet fields. The first test checks that the applet reports itself ready, paints its colour and
 * image, and passes dropped paths to the page. The second test checks that the applet's own upload
 * and download calls, both direct and by way of the file dialog, run tasks against the NAS.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The drag-and-drop applet (job 17). */
class DnDAppletTest extends NasTest {

    @BeforeAll
    static void start() throws Exception {
        // The colour is checked at (10,10) and the 20x10 red image at the applet's centre. The
        // image can only make the centre pixel red when it is drawn over the middle of the applet.
        startApplet("velveza.AsDnDApplet", "background-color=#336699",
                "background-image=" + Hosted.redImage(temp).toURI());
    }

    @Test
    void appletIsReadyPaintsItsBackgroundAndHandsDropsToThePage() throws Exception {
        File file = Files.createFile(temp.resolve("a.txt")).toFile();
        File folder = Files.createDirectory(temp.resolve("folder")).toFile();

        Applet shown = applet.host.applet;
        // awaitShown reads pixels off the screen, so both checks pass only once the applet's
        // window is really showing and painted.
        Hosted.awaitShown(shown, 10, 10, new Color(0x336699));
        Hosted.awaitShown(shown, shown.getWidth() / 2, shown.getHeight() / 2, Color.RED);
        // Dropping the file and then the folder should give the page one list, in drop order. Each
        // path is prefixed with 0 for the file and 1 for the folder, as the expected script below
        // spells out.
        Hosted.drop(shown, file, folder);

        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('appletIsReady', null) } catch(e) {}"));
        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('dragDropJavaPanel', [[\"0" + file
                + "\",\"1" + folder + "\"]]) } catch(e) {}"));
    }

    @Test
    void itsOwnTransferCallsGoThroughTheEventQueueAndAddTasks() throws Exception {
        Path local = temp.resolve("local");
        TransferTest.makeFileAndTree(local);
        Path up = Files.createDirectories(nas.file("/volume1/Public/up"));
        Path offer = nas.file("/volume1/Public/offer");
        TransferTest.makeFileAndTree(offer);
        Path down = Files.createDirectories(temp.resolve("down"));

        // settings() is an array, so it goes in as the varargs lines. The result is what its last
        // line, applyServerInfo, returns.
        assertEquals("{\"success\":true}", applet.call(nas.settings()));
        // The target folder and priority are relayed before addUploadTasks. The 0 in front of the
        // path marks it as a file.
        applet.call("serverPhypath=/volume1/Public/up", "priority=1", "addUploadTasks 0" + local.resolve("big.bin"));
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('openUpTaskMonitor', null) } catch(e) {}");
        // The call returns "true" while the file dialog is still open. The folder picked next is
        // uploaded only after the dialog is approved.
        assertEquals("true", applet.call("doUploadJob up-window"));
        Hosted.pickInFileDialog(local.resolve("tree").toFile());
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('releaseWindow', [\"up-window\"]) } catch(e) {}");
        // Nas.tree compares relative paths and file contents. The two sides are equal only once
        // big.bin and the whole tree have arrived intact.
        Hosted.await("both uploads", () -> Nas.tree(up).equals(Nas.tree(local)));

        // osType is a static field, and it is not reset here, so later code in the same JVM sees
        // "mac os x".
        AsFileManager.osType = "mac os x";
        // isDir=0,1 lines up with the two paths: big.bin is a file and tree is a folder.
        applet.call("serverMultiPhypath=/volume1/Public/offer/big.bin,/volume1/Public/offer/tree", "isDir=0,1",
                "doDownloadJob down-window");
        Hosted.pickInFileDialog(down.toFile());
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('releaseWindow', [\"down-window\"]) } catch(e) {}");
        Hosted.await("both downloads", () -> Nas.tree(down).equals(Nas.tree(offer)));
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('openDownTaskMonitor', null) } catch(e) {}");
    }
}
