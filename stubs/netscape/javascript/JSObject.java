/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject (the page's window and
 * its script objects). There is no page here: each script and call that the applet sends
 * to the page is printed on one line, "[page] ...", so that whoever runs the applet sees
 * what the page would receive.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

public class JSObject {

    private final String path;  // the page object's name, as the script would write it

    private JSObject(String path) {
        this.path = path;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("");
    }

    public Object eval(String script) {
        System.out.println("[page] eval " + script);
        return null;
    }

    public Object getMember(String name) {
        return new JSObject(path.isEmpty() ? name : path + "." + name);
    }

    public Object call(String method, Object... args) {
        String list = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        System.out.println("[page] " + getMember(method) + "(" + list + ")");
        return null;
    }

    @Override
    public String toString() {
        return path;
    }
}
