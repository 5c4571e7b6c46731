package velveza;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Tests with the NAS stand-in over a temp folder, and an applet pointed at it. */
abstract class NasTest {

    /**
     * Static, so one folder, one NAS and one applet serve every test of a class; no test may
     * expect an empty share.
     */
    @TempDir
    static Path temp;
    static Nas nas;
    static Hosted applet;

    @BeforeAll
    static void startNas() throws Exception {
        nas = new Nas(Files.createDirectories(temp.resolve("nas")));
    }

    @AfterAll
    static void stopNas() {
        nas.close();
    }

    static void startApplet(String className, String... parameters) throws Exception {
        applet = new Hosted(className, parameters);
        applet.call(nas.settings());
    }
}
