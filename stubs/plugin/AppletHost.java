/*
 * Stand-in for the browser's Java plug-in, the host that loads these applets. It does the
 * plug-in's part and no more: it gives the applet an AppletStub with the page's parameters,
 * calls init() and start(), then shows it in a window, as the plug-in shows an applet once it
 * is initialised and started. It then relays the page's script from standard input, one line
 * each, from its own thread (not the event-dispatch thread):
 *   field=value          sets a public field (int, String, comma-separated String[] or int[])
 *   method [argument]    calls a public method (no argument, an int, a String or a
 *                        comma-separated String[]) and prints what it returns
 * At the end of input it calls stop() and destroy() and exits.
 *
 *   java --limit-modules java.se -cp ... plugin.AppletHost velveza.AsFileTransferApplet [name=value ...]
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {

    public final Applet applet;
    private final Map<String, String> parameters = new HashMap<>();
    private final Frame frame;

    public AppletHost(String className, String... parameters) throws Exception {
        for (String p : parameters) {
            int eq = p.indexOf('=');
            this.parameters.put(p.substring(0, eq), p.substring(eq + 1));
        }
        applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(className);
        frame.setUndecorated(true);
        frame.add(applet);
        frame.setSize(400, 300);
        applet.init();
        applet.start();
        frame.setVisible(true);
    }

    /** Runs one line of the page's script; returns what a method returns, or null for a field or a void method. */
    public String relay(String line) throws Exception {
        String head = line.split(" ", 2)[0];
        int eq = head.indexOf('=');
        if (eq > 0) {
            Field field = applet.getClass().getField(line.substring(0, eq));
            field.set(applet, convert(field.getType(), line.substring(eq + 1)));
            return null;
        }
        String argument = line.length() > head.length() ? line.substring(head.length() + 1) : null;
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(head) && method.getParameterCount() == (argument == null ? 0 : 1)) {
                Object result = argument == null ? method.invoke(applet)
                        : method.invoke(applet, convert(method.getParameterTypes()[0], argument));
                return method.getReturnType() == void.class ? null : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(line);
    }

    private static Object convert(Class<?> type, String value) {
        String[] items = value.isEmpty() ? new String[0] : value.split(",");
        if (type == int.class) {
            return Integer.parseInt(value.trim());
        } else if (type == String[].class) {
            return items;
        } else if (type == int[].class) {
            return Arrays.stream(items).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        }
        return value;
    }

    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                String result = host.relay(line);
                if (result != null) {
                    System.out.println(result);
                }
            } catch (Exception e) {
                System.out.println("[host] " + line + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        host.close();
        System.exit(0);
    }

    // AppletStub: what the plug-in tells the applet about its page
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }
}
