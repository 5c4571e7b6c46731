/*
 * Uses one applet against the class's NAS to check that the file dialog the applet opens drives
 * both directions. Files picked for an upload become upload tasks into the chosen share folder. A
 * folder picked for a download receives the listed NAS file and folder.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Uploads and downloads by way of the file dialog the applet opens (jobs 4 and 6). */
class FileDialogTest extends NasTest {

    @BeforeAll
    static void start() throws Exception {
        startApplet("velveza.AsFileTransferApplet");
    }

    @Test
    void theFilesPickedForUploadBecomeTasks() throws Exception {
        Path local = temp.resolve("pick");
        TransferTest.makeFileAndTree(local);
        Path share = Files.createDirectories(nas.file("/volume1/Public/picked"));

        // doUploadJob opens the dialog. pickInFileDialog waits for the showing JFileChooser, sets
        // the selection and approves it on the event thread.
        applet.call("serverPhypath=/volume1/Public/picked", "priority=0", "doUploadJob up-window");
        Hosted.pickInFileDialog(local.resolve("big.bin").toFile(), local.resolve("tree").toFile());
        // Here the window name reaches releaseWindow as a plain string, not inside an array as in
        // the drag-and-drop applet's test.
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('releaseWindow', \"up-window\") } catch(e) {}");
        // Succeeds only when the share holds big.bin and the whole tree with the same contents as
        // the local copies.
        Hosted.await("both uploads", () -> Nas.tree(share).equals(Nas.tree(local)));

        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('openUpTaskMonitor', null) } catch(e) {}");
    }

    @Test
    void theFolderPickedForDownloadTakesTheTasks() throws Exception {
        Path share = nas.file("/volume1/Public/offer");
        TransferTest.makeFileAndTree(share);
        Path local = Files.createDirectories(temp.resolve("chosen"));

        // isDir=0,1 pairs with the two paths in order: big.bin is a file and tree is a folder.
        applet.call("serverMultiPhypath=/volume1/Public/offer/big.bin,/volume1/Public/offer/tree", "isDir=0,1",
                "priority=1", "doDownloadJob down-window");
        Hosted.pickInFileDialog(local.toFile());
        Hosted.awaitPage("eval try { AS.ARC.appletManager.appletProxy('releaseWindow', \"down-window\") } catch(e) {}");
        Hosted.await("both downloads", () -> Nas.tree(share).equals(Nas.tree(local)));
        // Checked once, after the downloads have been awaited, rather than polled.
        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('openDownTaskMonitor', null) } catch(e) {}"));
    }
}
