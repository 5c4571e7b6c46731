/*
 * Stand-alone drop-target applet that forwards dropped files to the page's AS.ARC.appletManager
 * and paints an optional background colour and centred image. init reads the background
 * parameters, activates the drop handler and then sends dndIsReady through CallJs.
 */
package velveza;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.json.JSONArray;

/**
 * 
 * Applet : Draggable starting point
 * 
 */
public class AsFileDnDPanel extends Applet implements DnDHandler.Receiver {

	private DnDHandler handler;
	private Image m_imgBg = null;
	private Color background = Color.WHITE;

	public void CallJs(String command) {
		CallJs(command, null);
	}

	/**
	 * Walks window.AS.ARC.appletManager in the page and calls the named function with one
	 * argument; the one-argument form passes null.
	 */
	public void CallJs(String command, Object message) {
		JSObject as = (JSObject) JSObject.getWindow(this).getMember("AS");
		JSObject arc = (JSObject) as.getMember("ARC");
		JSObject appManager = (JSObject) arc.getMember("appletManager");
		appManager.call(command, message);
	}

	public void HandleDrop(List obj) {

		try {
			JSONArray jsonArray = null;
			if (obj != null) {
				// for multi-files
				jsonArray = new JSONArray();
				for (int i = 0; i < obj.size(); i++) {
					File file = (File) obj.get(i);
					jsonArray.put(i, ((file.isDirectory()) ? "1" : "0") + file.getPath());
				}
			}
			JSObject window = JSObject.getWindow(this);
			// The array's JSON text is spliced into script source; a null list concatenates as the
			// literal null, so the page receives null.
			String script = "AS.ARC.appletManager.dragDropJavaPanel(" + jsonArray + ");";
			window.eval(script);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All setup happens in init rather than start, so it runs once when the applet loads, not on
	 * each start.
	 */
	public void init() {

		System.out.println("== AsFileDnDPanel::init() as asDaopPane ==");
		try {
			handler = new DnDHandler(this);
			this.asDaopPane();
			setDropTarget(handler);
			handler.setActive(true);
			CallJs("dndIsReady");
			System.out.println("[DNDPanel]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void asDaopPane() {

		String bg = getParameter("background-image");
		// A failed image load or colour parse is ignored, leaving no image or white respectively.
		try {
			if (bg != null)
				m_imgBg = ImageIO.read(new URL(bg));
		} catch (Exception e) {
		}
		String bgcolor = getParameter("background-color");
		if (bgcolor != null) {
			try {
				background = new Color(Integer.valueOf(bgcolor.substring(1, 3), 16).intValue(), Integer.valueOf(bgcolor.substring(3, 5), 16).intValue(), Integer.valueOf(bgcolor.substring(5, 7), 16).intValue());
			} catch (Exception e) {
			}
		}
	}

	public void paint(Graphics g) {
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (m_imgBg != null) {
			int x = getX() + getWidth() / 2 - m_imgBg.getWidth(null) / 2;
			int y = getY() + getHeight() / 2 - m_imgBg.getHeight(null) / 2;
			g.drawImage(m_imgBg, x, y, null);
		}
	}

	public void stop() {
		System.out.println("DND close called.");
	}
}
