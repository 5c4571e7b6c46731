/*
 * Checks that creating the hosted transfer applet runs its start-up: the page is asked to enable
 * Java upload, the worker thread runs and two task-dispatcher threads are alive. Then it checks
 * that stop ends the worker, start brings it back, and closing the host ends it again.
 */
package velveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppletLifecycleTest {

    @Test
    void initStartsTheTaskManagerAndWorkerAndStopEndsTheWorker() throws Exception {
        Hosted applet = new Hosted("velveza.AsFileTransferApplet");
        AsFileTransferApplet transfer = (AsFileTransferApplet) applet.host.applet;

        assertTrue(Hosted.pageGot("eval try { AS.ARC.appletManager.appletProxy('enableJavaUpload', null) } catch(e) {}"));
        assertTrue(transfer.worker.isAlive());
        // The count covers every thread in the JVM, so a TaskDispatcher still alive from another
        // applet in the same run would raise it above two.
        assertEquals(2, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof AsTaskManager.TaskDispatcher && t.isAlive()).count());

        applet.call("stop");
        // The bounded join makes a worker that never ends fail the assertion below instead of
        // hanging the test.
        transfer.worker.join(5000);
        assertFalse(transfer.worker.isAlive());
        applet.call("start");
        assertTrue(transfer.worker.isAlive());

        applet.host.close();
        transfer.worker.join(5000);
        assertFalse(transfer.worker.isAlive());
    }
}
