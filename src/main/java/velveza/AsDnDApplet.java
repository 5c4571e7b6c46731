/*
 * Applet that connects a drag-and-drop handler and the page's JavaScript to the shared
 * AsUIManager. init configures the manager and starts its service thread. start installs the drop
 * target and tells the page the applet is ready. Drops, upload requests and download requests
 * become manager tasks. Dropped files reach the page as JSON strings whose first character marks a
 * directory, and addUploadTasks expects that same encoding. The two dialog-driven jobs are queued
 * onto the AWT event thread and end by asking the page to release the window that was blocked for
 * them.
 */
package velveza;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;

public class AsDnDApplet extends AsFileTransferApplet implements DnDHandler.Receiver {

	private DnDHandler handler;
	private Image m_imgBg = null;
	private Color background = Color.WHITE;

	public void init() {
		try {
			System.setProperty("file.encoding", "UTF8");
			debugPrintln("Velveza File Transfer init...");
			// The existing manager is released before getInstance, and the service thread is
			// initialised before it is run; any failure is only printed.
			AsUIManager.release();
			AsUIManager instance = AsUIManager.getInstance();
			instance.setMainApplet(this);
			instance.setLookAndFeel(AsUIManager.STYLE_SYSTEM);
			instance.initServiceThread();
			instance.runServiceThread();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void start() {
		try {
			handler = new DnDHandler(this);
			// Background parameters are read before the drop target goes live and before the page
			// is told the applet is ready.
			this.asDaopPane();
			setDropTarget(handler);
			handler.setActive(true);
			CallJs("appletIsReady");
			System.out.println("[DNDApplet]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hasInited() {
	}

	public void HandleDrop(List obj){
		try {
			JSONArray jsonArray = null;
			if (obj != null) {				
				// for multi-files
				jsonArray = new JSONArray();
				for (int i = 0; i < obj.size(); i++) {
					File file = (File) obj.get(i);
					// Each entry is "1" for a directory or "0" for a file, followed by the path; a
					// folder /tmp/a becomes "1/tmp/a".
					jsonArray.put(i, ((file.isDirectory()) ? "1" : "0") + file.getPath());
				}
			}
			
			JSONArray arguments = new JSONArray();
			// The list is wrapped as the only element of an argument array, so the page receives
			// one JSON text such as [["0/tmp/a.txt"]].
			arguments.put(0, jsonArray);
			CallJs("dragDropJavaPanel", arguments.toString());
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void asDaopPane() {

		String bgcolor = getParameter("background-color");
		if (bgcolor != null) {
			try {
				// Expects #RRGGBB: #336699 gives red 0x33=51, green 0x66=102 and blue 0x99=153. A
				// short string or bad hex leaves the default white.
				background = new Color(Integer.valueOf(bgcolor.substring(1, 3), 16).intValue(), Integer.valueOf(bgcolor.substring(3, 5), 16).intValue(), Integer.valueOf(bgcolor.substring(5, 7), 16).intValue());
			} catch (Exception e) {
			}
		}

		String bg = getParameter("background-image");
		if (bg != null) {
			try {
				// A URL that fails to load leaves no image, so paint draws only the colour.
				m_imgBg = ImageIO.read(new URL(bg));
			} catch (Exception e) {
			}
		}

	}

	public void paint(Graphics g) {
		g.setColor(background);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (m_imgBg != null) {
			// Subtracting half the image size puts the image's centre on the computed midpoint.
			int x = getX() + getWidth() / 2 - m_imgBg.getWidth(null) / 2;
			int y = getY() + getHeight() / 2 - m_imgBg.getHeight(null) / 2;
			g.drawImage(m_imgBg, x, y, null);
		}
	}

	public boolean doUploadJob(String windowID) {
		try {
			final HashMap params = new HashMap();
			params.put("blocked_window_id", windowID);
			params.put("type", "upload");
			// The chooser runs later on the event thread, so true only means the job was
			// scheduled, not that any upload was added.
			EventQueue.invokeLater(new UITask(params) {
				public void run() {
					try {
						AsUIManager p = AsUIManager.getInstance();
						String[] paths = p.uploadBrowser();
						if (paths != null) {
							for (String path : paths) {
								File file = new File(path);
								// Each chosen path becomes one task, with flag 1 for a directory;
								// serverPhypath, priority and skipFile are read when this runs,
								// not when it was queued.
								p.addUploadTask(path, serverPhypath, priority, (file.isDirectory()) ? 1 : 0, skipFile);
							}
							CallJs("openUpTaskMonitor");
						}
					} catch (Exception e) {
						System.out.println(e);
					}
					// Reached after success, a cancelled chooser or an exception, so the blocked
					// window is released in every case; the ID is put into a one-element JSON
					// array by string concatenation.
					CallJs("releaseWindow", "[\"" + params.get("blocked_window_id") + "\"]");
				}
			});
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
		return true;
	}

	public boolean doDownloadJob(String windowID) {
		try {
			final HashMap params = new HashMap();
			params.put("blocked_window_id", windowID);
			params.put("type", "upload");
			EventQueue.invokeLater(new UITask(params) {
				public void run() {
					try {
						AsUIManager p = AsUIManager.getInstance();
						String path = p.downloadBrowser();
						if (path != null) {
							// With no multi-path list, the single server path is used with
							// isDir[0]; otherwise isDir needs an entry for every index of
							// serverMultiPhypath.
							if (serverMultiPhypath.length == 0) {
								p.addDownloadTask(serverPhypath, path, priority, isDir[0], skipFile);
							} else {
								for (int i = 0; i < serverMultiPhypath.length; i++) {
									p.addDownloadTask(serverMultiPhypath[i], path, priority, isDir[i], skipFile);
								}
							}
							CallJs("openDownTaskMonitor");
						}
					} catch (Exception e) {
						System.out.println(e);
					}
					CallJs("releaseWindow", "[\"" + params.get("blocked_window_id") + "\"]");
				}
			});
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
		return true;
	}

	public void addUploadTasks(final String[] paths) {
		final HashMap params = new HashMap();
		params.put("type", "upload");
		params.put("paths", paths);
		EventQueue.invokeLater(new UITask(params) {
			public void run() {
				try {
					AsUIManager p = AsUIManager.getInstance();
					for (String tmp : (String[]) params.get("paths")) {
						// Reverses HandleDrop's encoding: charAt(0)-'0' gives the 1/0 directory
						// flag and substring(1) gives the path, so "1/tmp/a" becomes path /tmp/a
						// with flag 1.
						p.addUploadTask(tmp.substring(1), serverPhypath, priority, tmp.charAt(0) - '0', skipFile);
					}
				} catch (Exception e) {
					System.out.println(e);
				}
				// The monitor is opened even if adding a task threw.
				CallJs("openUpTaskMonitor");
			}
		});
	}

	public String applyServerInfo() {
		String ret = "";
		try {
			AsUIManager.getInstance().setUserAccount(username);
			// Returns the manager's result, or the exception text if anything fails, so callers
			// get a string either way.
			ret = AsUIManager.getInstance().applyServerSettings(serverAddress, port, isHttps);
		} catch (Exception e) {
			ret = e.toString();
		}
		return ret;
	}
}
