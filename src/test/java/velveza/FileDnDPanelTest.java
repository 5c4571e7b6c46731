package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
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
        BufferedImage painted = Hosted.painted(panel.host.applet);
        Hosted.drop(panel.host.applet, file, folder);
        int mark = Hosted.outputMark();
        panel.host.close();

        assertTrue(Hosted.pageGot("AS.ARC.appletManager.dndIsReady(null)"));
        assertEquals(0x336699, painted.getRGB(1, 1) & 0xffffff);
        assertEquals(Color.RED.getRGB(), painted.getRGB(painted.getWidth() / 2, painted.getHeight() / 2));
        assertTrue(Hosted.pageGot("eval AS.ARC.appletManager.dragDropJavaPanel([\"0" + file + "\",\"1" + folder + "\"]);"));
        assertTrue(Hosted.printedSince(mark, "DND close called."));
    }
}
