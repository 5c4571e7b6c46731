/*
 * Checks the drag-and-drop panel applet. It waits for the background colour and the centred red
 * image to appear on screen, drops a file and a folder, and then closes the host. Finally it
 * checks the scripts the page received and the line printed on close.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drag-and-drop panel applet (job 18). */
class FileDnDPanelTest {

    @TempDir
    Path temp;

    @Test
    void panelIsReadyPaintsItsBackgroundHandsDropsToThePageAndStops() throws Exception {
        File image = Hosted.redImage(temp);
        File file = Files.createFile(temp.resolve("a.txt")).toFile();
        File folder = Files.createDirectory(temp.resolve("folder")).toFile();

        Hosted panel = new Hosted("velveza.AsFileDnDPanel", "background-color=#336699",
                "background-image=" + image.toURI());
        Applet shown = panel.host.applet;
        Hosted.awaitShown(shown, 10, 10, new Color(0x336699));
        Hosted.awaitShown(shown, shown.getWidth() / 2, shown.getHeight() / 2, Color.RED);
        Hosted.drop(shown, file, folder);
        // The mark is taken just before closing, so printedSince looks only at output from the
        // close onward.
        int mark = Hosted.outputMark();
        panel.host.close();

        // pageGot searches all output since the start of the run, so the ready call may have come
        // at any point before this check.
        assertTrue(Hosted.pageGot("AS.ARC.appletManager.dndIsReady(null)"));
        // The file is sent with a leading 0 and the folder with a leading 1, in the order they
        // were dropped.
        assertTrue(Hosted.pageGot("eval AS.ARC.appletManager.dragDropJavaPanel([\"0" + file + "\",\"1" + folder + "\"]);"));
        assertTrue(Hosted.printedSince(mark, "DND close called."));
    }
}
