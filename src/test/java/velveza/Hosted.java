package velveza;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.json.JSONObject;

import plugin.AppletHost;

/** An applet loaded by the plug-in stand-in, driven line by line as the page drives it. */
final class Hosted {

    /** All that was printed, the page's "[page] ..." lines among it. */
    private static final StringBuffer output = new StringBuffer();

    static {
        // This runs when the class loads, so everything printed afterwards is recorded. Only
        // println(String) is captured; print and println(Object) are not.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // StringBuffer is synchronized, and lines arrive here from the applet's threads,
                // the event thread and the NAS echo thread.
                output.append(line).append('\n');
                super.println(line);
            }
        });
    }

    final AppletHost host;

    Hosted(String className, String... parameters) throws Exception {
        host = new AppletHost(className, parameters);
    }

    /** Relays the lines; returns what the last one returns. */
    String call(String... lines) throws Exception {
        // Gives null when no lines are passed.
        String result = null;
        for (String line : lines) {
            result = host.relay(line);
        }
        return result;
    }

    JSONObject json(String... lines) throws Exception {
        return new JSONObject(call(lines));
    }

    /**
     * A mark is an offset into output, which only grows, so a mark stays valid.
     */
    static int outputMark() {
        return output.length();
    }

    static boolean printedSince(int mark, String text) {
        return output.substring(mark).contains(text);
    }

    static boolean pageGot(String script) {
        // This searches from the start, so a script printed during an earlier test in this JVM
        // also counts.
        return printedSince(0, "[page] " + script);
    }

    static void awaitPage(String script) throws Exception {
        await(script, () -> pageGot(script));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 30 s. The condition is checked before the deadline, so it is
        // always checked at least once.
        for (long end = System.currentTimeMillis() + 30000; !holds(condition); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** A folder that changes while the condition reads it, as when the NAS moves an upload into place, is not there yet. */
    private static boolean holds(Condition condition) throws Exception {
        try {
            return condition.holds();
        } catch (NoSuchFileException | UncheckedIOException e) {
            return false;
        }
    }

    /** Picks the files in the file dialog the applet shows, as the user would, and approves them. */
    static void pickInFileDialog(File... files) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        JFileChooser[] chooser = new JFileChooser[1];
        await("a file dialog", () -> {
            for (Window window : Window.getWindows()) {
                // Hidden windows are skipped, so a dialog that has been closed but kept is not
                // picked.
                chooser[0] = window.isShowing() ? find(window) : null;
                if (chooser[0] != null) {
                    return true;
                }
            }
            return false;
        });
        // Swing state is changed on the event thread, and invokeAndWait returns only after the
        // selection is approved.
        EventQueue.invokeAndWait(() -> {
            chooser[0].setSelectedFiles(files);
            chooser[0].approveSelection();
        });
    }

    private static JFileChooser find(Component component) {
        if (component instanceof JFileChooser) {
            return (JFileChooser) component;
        }
        // Components that are not containers have no children to search.
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
            JFileChooser found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drops the files on the applet's drop target, as a drag from the desktop ends. */
    static void drop(Applet applet, File... files) {
        Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            // The flavor is ignored; the list is always returned.
            public Object getTransferData(DataFlavor flavor) {
                return List.of(files);
            }
        };
        // The drop target is called directly, with no real drag behind it, so the data must come
        // from the overridden getTransferable.
        applet.getDropTarget().drop(new DropTargetDropEvent(applet.getDropTarget().getDropTargetContext(),
                new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return fileList;
            }
        });
    }

    /** A 20x10 red PNG in the folder, for a background-image parameter. */
    static File redImage(Path folder) throws Exception {
        // TYPE_INT_RGB has no alpha, so screen pixels can equal Color.RED exactly.
        BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics pen = red.getGraphics();
        pen.setColor(Color.RED);
        pen.fillRect(0, 0, 20, 10);
        File image = folder.resolve("red.png").toFile();
        ImageIO.write(red, "png", image);
        return image;
    }

    /** Waits until the applet's window shows the colour at x,y of the applet, as read off the screen. */
    static void awaitShown(Applet applet, int x, int y, Color color) throws Exception {
        // Pixels are read off the real screen, so the window must be showing and not covered.
        Robot screen = new Robot();
        await(color + " at " + x + "," + y, () -> {
            // The location is read on each try, since the window may still be appearing or moving.
            Point at = applet.getLocationOnScreen();
            return screen.getPixelColor(at.x + x, at.y + y).equals(color);
        });
    }
}
