package velveza;

import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import plugin.AppletHost;

/** An applet loaded by the plug-in stand-in, driven line by line as the page drives it. */
final class Hosted {

    /** All that was printed, the page's "[page] ..." lines among it. */
    private static final StringBuffer output = new StringBuffer();

    static {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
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
        String result = null;
        for (String line : lines) {
            result = host.relay(line);
        }
        return result;
    }

    JSONObject json(String... lines) throws Exception {
        return new JSONObject(call(lines));
    }

    static int outputMark() {
        return output.length();
    }

    static boolean printedSince(int mark, String text) {
        return output.substring(mark).contains(text);
    }

    static boolean pageGot(String script) {
        return printedSince(0, "[page] " + script);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
}
