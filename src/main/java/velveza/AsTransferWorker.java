/*
 * Runs one upload or download task against a server in the background, speaking a line protocol of
 * tab-separated tokens ended by "\r\n" over a connection that opens with an HTTP GET line.
 * doInBackground connects and sends the opening request. An upload then walks the local tree and
 * streams each file with a SACK handshake, a BEGIN line, raw bytes and END. A folder download
 * starts a listing thread that fills a blocking queue and a stats thread that fills the task
 * report, while the worker drains the queue and fetches each file. Shared counters feed progress,
 * speed and remaining time into the report and SwingWorker progress, and the errno field decides
 * in done() which final state the report gets.
 */
package velveza;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import velveza.AsTaskManager.RequestType;
import velveza.AsTaskManager.Task;
import velveza.AsTaskManager.TaskStateType;
import velveza.AsTaskManager.TransferDataType;

/**
 * Publishes progress through setProgress and a "msg" property change. Three inner thread classes
 * each open their own connection and write the outer errno and counters, so that state is shared
 * across threads.
 */
@SuppressWarnings("serial")
public class AsTransferWorker extends SwingWorker<Void, Integer> {
	
	// 
	// Constants
	// 
	final static int BUFFER_LEN = 64 * 1024;
	/**
	 * Size of readSocket's receive buffer, so every length passed to readSocket must be at most
	 * this; each reply read with this length arrives from a single read call.
	 */
	final static int HEADER_LEN = 512;
	/**
	 * Length of the "\r\n" terminator; added to a command word's length, it gives the exact byte
	 * count of a short reply, e.g. "RACK\r\n" is 4 + 2 = 6 bytes.
	 */
	final static int CMD_EOF_LEN = 2;
	
	/**
	 * Value errno holds while nothing has failed; done() treats it as normal completion.
	 */
	final static int RESULT_OK = 0;
	/**
	 * These negated Linux errno values arrive in "ErrorCode:" reply tokens and are also stored
	 * directly in errno, where done() matches them to user messages.
	 */
	final static int LINUX_ERRNO_EACCES = -13;

	/**
	 * A MKDIR reply with this code counts as success in createUploadFolder, so an existing folder
	 * is reused.
	 */
	final static int LINUX_ERRNO_EEXIST = -17;
	final static int LINUX_ERRNO_ENOSPC = -28;
	final static int LINUX_ERRNO_ENAMETOOLONG = -36;
	final static int LINUX_ERRNO_EDQUOT = -122;
	
	final static long MAX_FILE_SIZE = Long.MAX_VALUE;
	
	/**
	 * Command words are the first token of each protocol line; the server's reply format depends
	 * on which one was sent.
	 */
	final static String CMD_GET_REQUEST = "GET";
	final static String CMD_PUT_REQUEST = "PUT";
	final static String CMD_MKDIR = "MKDIR";
	final static String CMD_BEGIN = "BEGIN"; // open file
	final static String CMD_GET_FILEINFO = "GETFILEINFO"; // get file info when downloading
	final static String CMD_OPEN_FILE = "OPENFILE";
	final static String CMD_GET_FILE = "GETFILE"; // Get file from the server
	final static String CMD_SEND_ACK = "SACK";
	final static String CMD_RESP_ACK = "RACK";
	final static String CMD_END = "END"; // close file
	final static String CMD_FIN = "FIN";
	final static String CMD_LOG = "LOG";
	final static String CMD_DIR_STAT = "GETDIRSTAT";
	final static String CMD_POLL_STAT = "POLLSTAT";
	final static String CMD_FILE_LIST = "GETFILELIST";
	final static String CMD_MOVE_FOLDER = "MOVE";
	final static String CMD_GET_ERRNO = "GETERRCODE";

	/**
	 * Tags prefix each value in a command line, e.g. "MKDIR\tFILEPATH:/volume1/share/a\r\n".
	 */
	final static String TAG_REQPATH = "REQPATH:";
	final static String TAG_FROM = "FROM:";
	final static String TAG_USER = "USER:";
	final static String TAG_VOLPATH = "VOLPATH:";
	final static String TAG_FILEPATH = "FILEPATH:";
	final static String TAG_FILE_SIZE = "LENGTH:";            
	final static String TAG_FILE_SKIP = "SKIP:";
	final static String TAG_TAB = "\t";
	final static String TAG_LOG_TYPE = "LOGTYPE:";
	final static String TAG_OLDPATH = "OLDPATH:";
	final static String TAG_NEWPATH = "NEWPATH:";
	final static String TAG_ISDIR = "ISDIR:";
	
	/**
	 * Request path in the GET line that opens each helper-thread connection (stats, listing and
	 * error query).
	 */
	final static String HTTPURL_GET_TASK_INFO = "/QXN1c3Rvcl9OYXNfRmlsZV9UcmFuc2Zlcl9Nb2R1bGVfR2V0X0RpcnM=";
	/**
	 * Request path in the GET line of the worker's own connection; initConnection copies it into
	 * URL.
	 */
	final static String HTTPURL_RUN = "/QXN1c3Rvcl9OYXNfRmlsZV9UcmFuc2Zlcl9Nb2R1bGVfUnVuX1Rhc2s=";
	
	/**
	 * Volume and external-disk name prefixes that getVolumePath recognises in the first two
	 * components of a server path.
	 */
	final static String DEFAULT_VOLUME = "volume";
	final static String DEFAULT_USB = "USB";
	final static String DEFAULT_ESATA = "eSATA";
	
	/**
	 * A folder upload is built under <destination>/<this name><task ID>/ and then moved into place
	 * by moveFolder, so partial uploads stay inside this staging folder.
	 */
	final static String DEFAULT_TEMP_DIR = ".java_generated_tmp.@folder";
	
	/**
	 * Prints only when the static debug flag is set; the format uses java.util.Formatter syntax.
	 */
	private void debugPrintf(String message, Object... params) {
		if(debug) {
			System.out.format(message, params);
		}
	}

	// 
	// Internal classes
	//
	class InternalTask {
		/**
		 * Each instance is one file for the download consumer: srcpath is the full server path of
		 * the file and dstpath the local directory it is written into.
		 */
		private String srcpath;
		private String dstpath;
		private boolean isValid;
		
		/**
		 * Invalid marker task; FsDirectoryInfo queues one when it ends so that a consumer blocked
		 * in getTask wakes up and can stop.
		 */
		public InternalTask() {
			srcpath = "";
			dstpath = "";
			isValid = false;
		}
		
		public InternalTask(String share, String target) {
			srcpath = share;
			dstpath = target;
			isValid = true;
		}
		
		public String getSourcePath() {
			return srcpath;
		}
		
		public String getDestinationPath() {
			return dstpath;
		}
		
		public boolean checkValid() {
			return isValid;
		}
	}
	
	/**
	 * FIFO guarded by this object's monitor. FsDirectoryInfo adds tasks, and downloadFolder takes
	 * them on the worker thread.
	 */
	class InternalTaskQueue {
		private Queue<InternalTask> queue;
		
		public InternalTaskQueue() {
			queue = new LinkedList<InternalTask>();
		}
		
		public synchronized Iterator getIterator() {
			return queue.iterator();
		}
		
		public synchronized void addTask(InternalTask t) {
			queue.offer(t);
			// Wakes one thread blocked in getTask; the worker thread is the only caller of getTask
			// in this class.
			notify(); // For notifying threads which are waiting for task
		}
		
		/**
		 * Blocks until a task is present; the while loop re-checks after each wake-up, and an
		 * interrupt surfaces as InterruptedException, which downloadFolder handles.
		 */
		public synchronized InternalTask getTask() throws InterruptedException {
			while(queue.isEmpty()) {
				wait(); // Wait until task come
			}
			return queue.poll();
		}
		
		public synchronized int getSize() {
			return queue.size();
		}
		
		public synchronized Object[] toArray() {
			return queue.toArray();
		}

		public synchronized void removeAll() {
			queue.clear();
		}		
	}
	
	/**
	 * Counts folders, files and total bytes under a server path on a separate connection. It polls
	 * until the server reports Done:1, then marks the report as folder-visited, which
	 * evaluateTaskReport requires before it computes any progress.
	 */
	class FsDirectoryStat extends Thread {
		private AsHttpConnection connection = null;
		private InputStream inSObj = null;
		private PrintStream outPSObj = null;
		private AsTaskManager.TaskReport report = null;
		private String httpUrl = "";
		private String rootPath = "";
		private boolean isAborted = false;
		
		FsDirectoryStat(String host, int port, String root, AsTaskManager.TaskReport rpt) throws AsFileTransferException {
			report = rpt;
			rootPath = root;
			initConnection(host, port);
			httpUrl = HTTPURL_GET_TASK_INFO;
		}
		
		/**
		 * A SocketException sets the outer errno to connection refused and is rethrown. Other
		 * exceptions are only printed, which leaves the streams null.
		 */
		private void initConnection(String host, int port) throws AsFileTransferException {
			try {
				connection = new AsHttpConnection(host, port, enHttpsConn);
				outPSObj = new PrintStream(connection.getOutputStream(), true, "UTF-8");
				inSObj = connection.getInputStream();
			}
			catch (SocketException e) {
				errno = AsFileTransferException.ERRNO_CONNECT_REFUSED;
				throw new AsFileTransferException(e.getMessage());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends a bare GET request line plus the blank line that ends the header, then reads one
		 * reply. A null read (end of stream, nothing read, timeout or I/O error) becomes a
		 * connection-reset failure.
		 */
		private void sendHttpRequest() throws AsFileTransferException {
			debugPrintf("[TS]URL: %s%n", httpUrl);
			
			String out = "GET " + httpUrl + " HTTP/1.0\r\n";
			outPSObj.print(out);
			outPSObj.print("\r\n"); // finish HTTP header
			outPSObj.flush();	
			
			// receive HTTP Response
			String recvMsg = readSocket(inSObj, HEADER_LEN);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}
			debugPrintf("[TS]Recv from server=>%n%s%n", recvMsg);			
		}
		
		private void disconnect() {
			// Sends FIN on the still-open stream before close() tears the connection down.
			outPSObj.print(CMD_FIN + "\r\n"); // Close the connection normally	
		}
		
		private void close() {			
			if (outPSObj != null) {
				outPSObj.close();
			}

			if (inSObj != null) {
				try {
					inSObj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (connection != null) {
				connection.closeHttpConnection();
			}
		}

		private void getTotalStat() {
			// Asks the server to start counting under rootPath for this user; the results are
			// fetched afterwards with POLLSTAT.
			outPSObj.print(CMD_DIR_STAT + TAG_TAB + TAG_USER + user + TAG_TAB + TAG_FILEPATH + rootPath + "\r\n");
			outPSObj.flush();
		}
		
		private void pollStat() {
			outPSObj.print(CMD_POLL_STAT + "\r\n");
			outPSObj.flush();
		}
		
		public void cancel() {
			isAborted = true;
		}
		
		/**
		 * Loop: POLLSTAT, read one reply, parse the tokens, copy the counts into the report, and
		 * stop on Done:1, on cancel() or on a failure. FIN and close run in every case.
		 */
		public void run() {
			String recvMsg = "";
			String[] resp = null;
			int done = 0;
			int file = 0;
			int folder = 0;
			long size = 0;
			
			try {
				sendHttpRequest();
				getTotalStat();
				
				// Polling for retrieving directory info
				while(true) {
					// isAborted is set by cancel() from the worker thread and is checked once per
					// poll, so cancellation takes effect before the next POLLSTAT.
					if(isAborted) {
						break;
					}
					
					pollStat();
		
					recvMsg = readSocket(inSObj, HEADER_LEN);
					if(recvMsg == null) {
						errno = AsFileTransferException.ERRNO_CONNECT_RESET;
						throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
					}
		
					// A reply looks like "Done:0\tFile:12\tDir:3\tSize:40960\r\n". Tokens are
					// matched by prefix, and values not present in a reply keep their previous
					// value.
					resp = recvMsg.split(TAG_TAB);
					for(String ret: resp) {
						debugPrintf("[TS]Getline: %s%n", ret);
						if( ret.startsWith("Done:") ) {
							ret = ret.substring(ret.indexOf(":")+1);
							done = Integer.parseInt(ret);
						} 
						else if( ret.startsWith("File:") ) {
							ret = ret.substring(ret.indexOf(":")+1);
							file = Integer.parseInt(ret);
						} 
						else if( ret.startsWith("Dir:") ) {
							ret = ret.substring(ret.indexOf(":")+1);
							folder = Integer.parseInt(ret);
						}
						else if( ret.startsWith("Size:") ) {
							// The Size value is cut at '\r', so the token must contain it; for
							// "Size:40960\r\n" this yields 40960.
							ret = ret.substring(ret.indexOf(":")+1, ret.indexOf("\r"));
							size = Long.parseLong(ret);
						}
					}
					
					// The counts are pushed every poll, but evaluateTaskReport ignores them until
					// the folder-visited flag below is set.
					report.setTotalSize(size);
					report.setEvalFileNumber(file);
					report.setEvalDirNumber(folder);
					
					// Done:1 means the totals are final; from then on evaluateTaskReport computes
					// percentages against them.
					if(done == 1) {
						report.setFolderVisitState(true);
						break;
					}
				}							
			}
			catch (AsFileTransferException e) {
				e.printExceptionMessage();
				e.printStackTrace();				
			}
			finally {
				disconnect();
				close();
			}
			
			debugPrintf("[TS]Get DirStat Summary:%n");
			debugPrintf("[TS]Total folder:%d%n", report.getTotalFolder());
			debugPrintf("[TS]Total file:%d%n", report.getTotalFile());
			debugPrintf("[TS]Total size:%d%n", report.getTotalSize());
		}
	}
	
	/**
	 * Lists a server folder tree depth-first over its own connection. It creates each local folder
	 * as it is found and queues one InternalTask per file for downloadFolder. It always finishes
	 * by queuing an invalid marker task.
	 */
	class FsDirectoryInfo extends Thread {
		private AsHttpConnection connection = null;
		private InputStream inSObj = null;
		private PrintStream outPSObj = null;
		private String httpUrl = "";
		private String rootPath = "";
		private String destPath = "";
		private boolean isListDone;
		private boolean isAborted;
		private InternalTaskQueue tqueue;
		private int rootDirIndex = 0;

		FsDirectoryInfo(String host, int port, String root, String dest, InternalTaskQueue queue) throws AsFileTransferException {
			isAborted = false;
			isListDone = false;
			initSocket(host, port);
			httpUrl = HTTPURL_GET_TASK_INFO;
			rootPath = root;
			destPath = dest;
			Path rootDir = Paths.get(rootPath);
			// Start of the root folder's own name inside rootPath, so substring(rootDirIndex)
			// keeps the root name and everything below it. Example: "/volume1/share/photos" gives
			// 15, and substring(15) is "photos".
			rootDirIndex = rootPath.lastIndexOf( rootDir.getFileName().toString() );
			
			// Guarantees the separator between destPath and the server-derived part, e.g. "C:\dl"
			// becomes "C:\dl\".
			if( !destPath.endsWith(File.separator) ) {
				destPath += File.separator;
			}
			
			tqueue = queue;
		}	
		
		private void initSocket(String host, int port) throws AsFileTransferException {
			try {
				connection = new AsHttpConnection(host, port, enHttpsConn);
				outPSObj = new PrintStream(connection.getOutputStream(), true, "UTF-8");
				inSObj = connection.getInputStream();
			}
			catch (SocketException e) {
				errno = AsFileTransferException.ERRNO_CONNECT_REFUSED;
				throw new AsFileTransferException(e.getMessage());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void sendHttpRequest() throws AsFileTransferException {
			debugPrintf("[TL] socket checkError:%b%n", outPSObj.checkError() );
			debugPrintf("[TL]URL: %s%n", httpUrl);
			
			String out = "GET " + httpUrl + " HTTP/1.0\r\n";
			outPSObj.print(out);
			outPSObj.print("\r\n"); // finish HTTP header
			outPSObj.flush();
			
			// receive HTTP Response
			String recvMsg = readSocket(inSObj, HEADER_LEN);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}
			debugPrintf("[TL]Recv from server=>%n%s%n", recvMsg);			
		}
		
		private void disconnect() {
			outPSObj.print(CMD_FIN + "\r\n"); // Close the connection normally
		}
		
		private void close() {			
			if (outPSObj != null) {
				outPSObj.close();
			}

			if (inSObj != null) {
				try {
					inSObj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (connection != null) {
				connection.closeHttpConnection();
			}
		}
		
		public void cancel() {
			isAborted = true;
		}
		
		public boolean isFinished() {
			return isListDone;
		}
		
		/**
		 * Accepts only a single non-empty path component other than "." or "..", so a listed name
		 * joined to a parent path stays one level below it.
		 */
		private boolean isPlainName(String name) {
			return !name.isEmpty() && !name.equals(".") && !name.equals("..")
					&& !name.contains("/") && !name.contains(File.separator);
		}
		
		/**
		 * Asks for the entries of one server folder; the replies come in batches, each
		 * acknowledged with SACK.
		 */
		private void getFileList(String path) {
			outPSObj.print(CMD_FILE_LIST + TAG_TAB + TAG_USER + user + TAG_TAB + TAG_FILEPATH + path + "\r\n");
			outPSObj.flush();
		}
		
		/**
		 * The parent must already exist as an absolute local directory, so folders have to be
		 * created top-down in listing order. Every successful call counts toward cnListedMkdirs,
		 * even when the folder already existed.
		 */
		private void createFolder(String target) throws IOException {
			Path targetPath = Paths.get(target);
			debugPrintf("[TL]parent dir: %s%n", targetPath.getParent().toString() );
			File targetDir = targetPath.getParent().toFile();
			
			if( !(targetDir.isAbsolute() && targetDir.isDirectory() && targetDir.exists()) ) {
                throw new IOException("The path " + targetDir.getAbsolutePath() + " is invalid or not existed ");
			}

			File createdDir = new File(target);
			if( !createdDir.exists() ) {
				if( !createdDir.mkdirs() ) {
					throw new IOException("Unable to create " + createdDir.getAbsolutePath());
				}
			}
			cnListedMkdirs += 1;
		}
		
		/**
		 * parent is the server folder being listed. folderList is a stack of folder names: a name
		 * is pushed bare when it is found and rewritten as "/"+name once it has been entered. That
		 * marker is what lets the walk climb back up after a subtree is done.
		 */
		public void run() {
			String response = "";
			String fType = "";
			String fName = "";
			String tmp = "";
			String parent = "";
			String child = "";
			String sTargetFolder = "";
			String absTargetPath = "";
			String[] recvArray = null;
			int rel = 0;
			long fsz = 0;
			LinkedList<String> folderList = new LinkedList<String>();

			// Starts at the root on the server side and at destPath on the local side.
			parent = rootPath;
			sTargetFolder = destPath;
			
			try {
				sendHttpRequest();
				
				// Trailing "/" lets child names be appended directly, e.g.
				// "/volume1/share/photos/" + "a.jpg".
				if(!parent.endsWith("/")) {
					parent += "/";
				}				

				// Creates the local root folder first, e.g. "C:\dl\" + "photos". Every later
				// createFolder depends on it existing.
				absTargetPath = destPath +  rootPath.substring(rootDirIndex);
				
				createFolder(absTargetPath);
				
				// One iteration lists one folder, then either climbs out of finished subtrees or
				// descends into the next pending folder.
				while(true) {
					if(isAborted) {
						break;
					}
					
					debugPrintf("[TL]treePath = [%s]%n", parent);
					
					getFileList(parent);
					
					while(true) {
						
						// Each reply holds one or more entries. Tokens such as "Type:", "Name:"
						// and "Size:" accumulate until an "END" token completes an entry.
						response = readSocket(inSObj, HEADER_LEN);
						if(response == null) {
							errno = AsFileTransferException.ERRNO_CONNECT_RESET;
							throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
						}
						debugPrintf("[TL]recvMsg = [%s]%n", response);
			
						recvArray = response.split(TAG_TAB);
						for(String ret: recvArray) {
							if( ret.startsWith("EOF:") ) {
								tmp = ret.substring( ret.indexOf(":")+1 );
								rel = Integer.parseInt(tmp);
							}
							else if( ret.startsWith("Type:") ) {
								fType = ret.substring( ret.indexOf(":")+1 );							
							}
							else if( ret.startsWith("Name:") ) {
								fName = ret.substring( ret.indexOf(":")+1 );						
							}
							else if( ret.startsWith("Size:") ) {
								tmp = ret.substring( ret.indexOf(":")+1 );
								fsz = Long.parseLong(tmp);
							}
							else if( ret.startsWith("END") ) {
								debugPrintf("[TL]===== File node info =====%n");	
								debugPrintf("[TL]type: %s%n", fType);
								debugPrintf("[TL]dname: %s%n", fName);
								
								if( fType.startsWith("file") ) {
									//    File
									if( !isPlainName(fName) ) {
										// Skips only this entry; later tokens in the same reply
										// are still processed.
										continue;
									}
									debugPrintf("[TL]filesize: %d%n", fsz);

									child = parent.concat(fName);
									
									// The target is the local directory mirroring parent, e.g.
									// parent "/volume1/share/photos/2020/" with index 15 gives
									// "C:\dl\photos/2020/", then "C:\dl\photos\2020\" after the
									// separator swap.
									absTargetPath = destPath + parent.substring(rootDirIndex);
									absTargetPath = absTargetPath.replace("/", File.separator);
									
									// internal task: [srcpath, dstpath]
									debugPrintf("[TL]add task src: %s%n", child);
									debugPrintf("[TL]add task dst: %s%n", absTargetPath);
									tqueue.addTask( new InternalTask(child, absTargetPath) );
								}
								else {
									//   Folder
									if( !isPlainName(fName) ) {
										continue;
									}
									// Pushed so that it is entered after the current folder's
									// listing ends. Entries found later are entered first, which
									// keeps the walk depth-first.
									folderList.addFirst( fName );
									
									child = parent.concat(fName);

									// Creates the folder now, while its parent is known to exist,
									// so that queued files under it later find their directory.
									absTargetPath = destPath + child.substring(rootDirIndex);
									absTargetPath = absTargetPath.replace("/", File.separator);
									
									// Create folder
									debugPrintf("[TL]create folder: %s%n", absTargetPath);
									createFolder(absTargetPath);
								}
							}
						}
						
						// Acknowledges every reply, including the final one, which makes the
						// server send the next batch.
						outPSObj.print(CMD_SEND_ACK + "\r\n"); // Send SACK for server getting next file info
						outPSObj.flush();

						// "EOF:-1" marks the last batch of this folder's listing.
						if(rel == -1) {
							break;
						}
					}

					// Pops every finished folder ("/"-prefixed) from the top and trims parent back
					// once per pop. It stops at the first bare name, which is the next folder to
					// enter.
					while(!folderList.isEmpty()) {

						tmp = folderList.getFirst();
						
						debugPrintf("[TL]dirname = [%s]%n", tmp);
						if(tmp.startsWith("/")) {
							// Example: parent "/r/a/b/" with top "/b" gives lastIndexOf 4, so
							// parent becomes "/r/a/".
							parent = parent.substring(0, parent.lastIndexOf(tmp) + 1);
							folderList.removeFirst();
						}
						else {
							break;
						}
					}
					
					debugPrintf("[TL]stack size = [%d]%n", folderList.size());
					if(folderList.isEmpty()) {
						break;
					}
					
					// Descends into the pending folder on top, e.g. "/r/a/" plus "c" gives
					// "/r/a/c/".
					tmp = folderList.peek(); //get the top element
					debugPrintf("[TL]pop dirname = [%s]%n", tmp);
					
					parent = parent.concat(tmp).concat("/");
					
					// Marks the entry as entered so the pop loop removes it and trims parent after
					// its listing.
					folderList.set(0, "/" + tmp);
				}

			}
			catch (AsFileTransferException e) {
				e.printExceptionMessage();
				e.printStackTrace();
			}
			catch (IOException e) {
				// A local folder that cannot be created stops the listing and sets the outer errno
				// to not-found.
				System.out.println(e.getMessage());
				e.printStackTrace();
				errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
			}
			finally {
				disconnect();
				close();
				// Set before queuing the marker, so when downloadFolder takes that marker,
				// isFinished() already returns true.
				isListDone = true;
				tqueue.addTask( new InternalTask() );
			}
		}
	}
	
	/**
	 * Sends a single GETERRCODE query on a new connection. Only the quota-exceeded and
	 * access-denied codes are copied into errno and the report; any other code is left unused.
	 */
	class ServerErrStatus extends Thread {
		private AsHttpConnection connection = null;
		private InputStream inSObj = null;
		private PrintStream outPSObj = null;
		private AsTaskManager.TaskReport report = null;
		private String httpUrl = "";
		private boolean isAborted = false;
		
		ServerErrStatus(String host, int port, AsTaskManager.TaskReport rpt) throws AsFileTransferException {
			report = rpt;
			initConnection(host, port);
			httpUrl = HTTPURL_GET_TASK_INFO;
		}
		
		private void initConnection(String host, int port) throws AsFileTransferException {
			try {
				connection = new AsHttpConnection(host, port, enHttpsConn);
				outPSObj = new PrintStream(connection.getOutputStream(), true, "UTF-8");
				inSObj = connection.getInputStream();
			}
			catch (SocketException e) {
				errno = AsFileTransferException.ERRNO_CONNECT_REFUSED;
				throw new AsFileTransferException(e.getMessage());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void sendHttpRequest() throws AsFileTransferException {
			debugPrintf("[TE]URL: %s%n", httpUrl);
			
			String out = "GET " + httpUrl + " HTTP/1.0\r\n";
			outPSObj.print(out);
			outPSObj.print("\r\n"); // finish HTTP header
			outPSObj.flush();	
			
			// receive HTTP Response
			String recvMsg = readSocket(inSObj, HEADER_LEN);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}
			debugPrintf("[TE]Recv from server=>%n%s%n", recvMsg);			
		}
		
		private void disconnect() {
			outPSObj.print(CMD_FIN + "\r\n"); // Close the connection normally	
		}
		
		private void close() {			
			if (outPSObj != null) {
				outPSObj.close();
			}

			if (inSObj != null) {
				try {
					inSObj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (connection != null) {
				connection.closeHttpConnection();
			}
		}

		private void pollErrStatus() {
			outPSObj.print(CMD_GET_ERRNO + "\r\n");
			outPSObj.flush();
		}
		
		public void cancel() {
			isAborted = true;
		}
		
		public void run() {
			String recvMsg = "";
			String[] resp = null;
			int errcode = 0;
			String status = "";
			
			try {
				sendHttpRequest();

				// A cancel() before the request was sent skips the query, but FIN and close still
				// run.
				if(!isAborted) {
					pollErrStatus();
		
					recvMsg = readSocket(inSObj, HEADER_LEN);
					if(recvMsg == null) {
						errno = AsFileTransferException.ERRNO_CONNECT_RESET;
						throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
					}
		
					resp = recvMsg.split(TAG_TAB);
					for(String ret: resp) {
						
						debugPrintf("[TE]Getline: %s%n", ret);
						
						if( ret.startsWith("ErrorCode:") ) {
							ret = ret.substring(ret.indexOf(":")+1);
							errcode = Integer.parseInt(ret);
						} 
						else if( ret.startsWith("Status:") ) {
							status = ret.substring(ret.indexOf(":")+1);
						}	
					}
									
					// Each branch stores the server's code as-is, so done() matches it against the
					// LINUX_ERRNO constants.
					if( 0 > errcode && errcode == LINUX_ERRNO_EDQUOT ) {
						errno = LINUX_ERRNO_EDQUOT;
						report.setErrorCode(errno);
					}
					else if( 0 > errcode && errcode == LINUX_ERRNO_EACCES ) {
						errno = LINUX_ERRNO_EACCES;
						report.setErrorCode(errno);
					}
				}
			}
			catch (AsFileTransferException e) {
				e.printExceptionMessage();
				e.printStackTrace();				
			}
			finally {
				disconnect();
				close();
			}
			
			debugPrintf("[TE]Get Error Code:%d%n", report.getErrorCode() );
			debugPrintf("[TE]Get Error Status:%s%n", status);
		}
	}
		
	/**
	 * Static, so turning debug on affects every worker in the process.
	 */
	static boolean debug = false;
	private Task task = null;
	private String msg = "";
	private AsHttpConnection connection = null;
	private InputStream inSObj = null;
	private PrintStream outPSObj = null;
	private String URL = "";
	/**
	 * Bytes moved so far across all files of the task, including the full length of skipped files.
	 * It is the numerator of byte-based progress.
	 */
	private long cbTransferred = 0;
	/**
	 * Written by the worker and by all three helper threads; the value left when done() runs picks
	 * the final state and message.
	 */
	private int errno = RESULT_OK;
	/**
	 * Released in done() whether the task succeeded, failed or was cancelled.
	 */
	private AsSemaphore semaphore;
	private String user = "";
	private boolean enAccessLog = false;
	private boolean enHttpsConn = false;
	/**
	 * Free space from the PUT reply's "Free space:" line. uploadRequest is the only place that
	 * sets it, so each file is compared against that initial figure.
	 */
	private long volumeAvail = 0;
	/**
	 * Reference time for speed and remaining-time estimates, set just before the transfer phase.
	 */
	private long starttime = 0;
	private AsFileVisitor fileVisitor = null;
	/**
	 * Folders and files handled so far; they drive count-based progress when the total byte size
	 * is zero.
	 */
	private int cnMkdirs = 0;
	private int cnMkFiles = 0;
	/**
	 * Local folders created by the listing thread; for downloads evaluateTaskReport copies this
	 * into cnMkdirs.
	 */
	private int cnListedMkdirs = 0;
	private FsDirectoryStat fsDirStatThread = null;
	private FsDirectoryInfo fsDirInfoThread = null;
	private ServerErrStatus getSrvErrThread = null;
	/**
	 * Created only for DOWNLOAD tasks in the constructor.
	 */
	private InternalTaskQueue itqDownload;
	private String oriFolderUploadPath = "";
	private String tmpFolderUploadPath = "";
	/**
	 * Released at the end of done(); waitThreadCancelled waits on it.
	 */
	private AsSemaphore sCancelled;
	private String httpHeaderHost = "";
	/**
	 * Carried between fixTargetPath calls: it is set when the source root itself is mapped, then
	 * reused for every descendant, so the root must be mapped first.
	 */
	private int beginFixTargetIdx = 0;
	
	/**
	 * Sets the report's display name and marks the task STARTED. A download also gets the queue
	 * that the listing thread and the worker share.
	 */
	public AsTransferWorker(Task task, AsSemaphore lock) {
		this.task = task;
		
		switch (this.task.request) {
		case UPLOAD:
			Path sourcePath = Paths.get(task.getSourcePath());
			
			// A root path has no file name
			if(sourcePath.getFileName() == null) {
				// A drive root such as "C:\" has no file name, so its root string is shown
				// instead.
				task.report.setFileName( sourcePath.getRoot().toString() );
			} 
			else {
				task.report.setFileName( sourcePath.getFileName().toString() );
			}

			break;
		
		case DOWNLOAD:
			// Server paths use '/', so the name is the text after the last '/', e.g.
			// "/volume1/share/a.txt" gives "a.txt".
			int idx = task.getSourcePath().lastIndexOf("/");
			String fileName = task.getSourcePath().substring(idx+1);
			
			task.report.setFileName( fileName );
			itqDownload = new InternalTaskQueue();
			break;
		default:
			break;	
		}
		
		task.report.setState(TaskStateType.STARTED);

		this.semaphore = lock;
		
		sCancelled = new AsSemaphore();
	}
	
	public void setUserAccount(String user) {
		setMessage("user = " + user);
		this.user = user;
	}
	
	public void setFileAccessLog(boolean enabled) {
		this.enAccessLog = enabled;
	}
	
	public void setHttpsConnection(boolean enable) {
		this.enHttpsConn = enable;
	}
	
	/**
	 * Fires a "msg" property change so listeners see each status text.
	 */
	private void setMessage(String msg) {
		String oldValue = this.msg;
		this.msg = msg;
		firePropertyChange("msg", oldValue, msg);
	}

	/**
	 * Returns the volume prefix of a server path: the first component if it starts with "volume",
	 * plus the second if that starts with USB or eSATA. Examples: "/volume1/USB3/docs" gives
	 * "/volume1/USB3", "/volume1/share/x" gives "/volume1", and "/home/x" gives "". It returns
	 * null only when the path does not start with '/'.
	 */
	private String getVolumePath(String vPath) {
		int cn = 0;
		String ret = "";

		String target = vPath;
		if( target.charAt(0) != '/' )
			return null;
		
		// A leading '/' makes toks[0] empty, so index 1 is the first real component.
		String[] toks = target.split("/");
		
		for(String t1: toks) {
			if( cn == 1 && t1.startsWith(DEFAULT_VOLUME) ) {
				ret = vPath.substring(0, 1).concat(t1);
			}
			else if( cn == 2 && t1.startsWith(DEFAULT_USB) || (cn == 2 && t1.startsWith(DEFAULT_ESATA)) ) {
				ret = ret.concat("/").concat(t1);
				break;
			}
			else if(cn > 1) {
				break;
			}
			cn++;
		}		
		return ret;
	}

	/**
	 * Backslash-escapes '$' and '`'; moveFolder applies it to both MOVE paths, e.g. "a$b" becomes
	 * "a\$b".
	 */
	private String processEscapeCharacter(String src) {
		String ret = src;
		if( src.contains("$") ) {
			ret = ret.replace("$", "\\$");
		}
		if( src.contains("`") ) {
			ret = ret.replace("`", "\\`");
		}
		return ret;
	}

	/**
	 * Maps a local path to its server location inside the staging folder. Example: source
	 * "C:\data\photos", target "/volume1/share"; mapping the source gives beginFixTargetIdx 2 and
	 * "/volume1/share/.java_generated_tmp.@folder<ID>/photos/". A file "C:\data\photos\a.jpg" maps
	 * to the same folder, because files drop their last component.
	 */
	private String fixTargetPath(boolean isFile, String currentPath, String targetPath) {
		String sourcePath = task.getSourcePath();
		String next = "";
		
		File file = new File(sourcePath);
		String[] tempList = currentPath.split(Pattern.quote(File.separator));
		Path firstPath = null;
		
		next = "";
		firstPath = Paths.get(sourcePath);
		
		// A drive-root source has no name, so the drive letter becomes a "LOCAL_DISK_<letter>/"
		// folder and mapping starts after the drive component.
		if( firstPath.getFileName() == null ) {
			next = "LOCAL_DISK_" + firstPath.toString().substring(0, 1) + "/";
			beginFixTargetIdx = 1;
		}
		else {
			// The start index is recomputed only for the source root, searching from the end for
			// its name; every other path reuses the stored index.
			if ( 0 == sourcePath.compareToIgnoreCase(currentPath) ) {
				for(int i=tempList.length-1; i>0; i--) {
					if ( 0 == tempList[i].compareTo( file.getName() ) ) {
						beginFixTargetIdx = i;
						break;
					}
				}
			}
		} 

		if(isFile) {
			for(int i=beginFixTargetIdx; i<tempList.length-1; i++) {
				next += tempList[i] + "/";
			}
		} else {
			for(int i=beginFixTargetIdx; i<tempList.length; i++) {
				next += tempList[i] + "/";
			}
		}		
		
		// Handles a target with or without a trailing '/' so that exactly one '/' precedes the
		// staging folder name.
		if( targetPath.length() == (targetPath.lastIndexOf('/')+1) ) {
			next = targetPath  + DEFAULT_TEMP_DIR + task.getTaskID() + "/"  +  next;
		}
		else {
			next = targetPath + "/" + DEFAULT_TEMP_DIR + task.getTaskID() + "/"  +  next;
		}
		
		return next.replace(Pattern.quote(File.separator), "/");
	}

	/**
	 * Asks the server to move the staged folder to its final name under the destination. Example:
	 * destination "/volume1/share" and source "C:\data\photos" give OLDPATH
	 * ".../.java_generated_tmp.@folder<ID>/photos" and NEWPATH "/volume1/share/photos/". No reply
	 * is read here.
	 */
	private void moveFolder() {
		String tempTaskDir = "";
		String targetDestPath = task.getDestinationPath();
		String oldPath = "";
		String newPath = "";
		
		if( targetDestPath.length() == (targetDestPath.lastIndexOf('/')+1) ) {
			tempTaskDir = targetDestPath  + DEFAULT_TEMP_DIR + task.getTaskID() + "/";
			targetDestPath = task.getDestinationPath();
		}
		else {
			tempTaskDir = targetDestPath + "/" + DEFAULT_TEMP_DIR + task.getTaskID() + "/";
			targetDestPath = task.getDestinationPath() + "/";
		}
		
		String src = task.getSourcePath();
		Path pSrc = Paths.get(src);

		String name = pSrc.getFileName().toString();
		
		oldPath = tempTaskDir.concat(name);
		newPath = targetDestPath + name + "/";
		
		outPSObj.print(CMD_MOVE_FOLDER + TAG_TAB + 
				TAG_OLDPATH + processEscapeCharacter(oldPath) + TAG_TAB + 
				TAG_NEWPATH + processEscapeCharacter(newPath) + TAG_TAB + "\r\n");
		
		outPSObj.flush();
	}

	/**
	 * Creates one server folder: a SACK/RACK exchange, a disk-space guard, MKDIR, then a mapping
	 * from the reply's ErrorCode to errno. isCount is false for the staging and root folders, so
	 * only subfolders count toward progress.
	 */
	private void createUploadFolder(String ori, boolean isCount) throws AsFileTransferException, IOException {
		int errCode = RESULT_OK;
		String uploadCreateFolder = "";
		String retStatus = "";
		int hasStatus = 0;
		int hasConnClose = 0;
		
		outPSObj.print(CMD_SEND_ACK + "\r\n");
		outPSObj.flush();
		
		// Reads exactly the 6 bytes of "RACK\r\n", so the MKDIR reply that follows is not consumed
		// here.
		int recvlen = CMD_RESP_ACK.length() + CMD_EOF_LEN;
		String recvMsg = readSocket(inSObj, recvlen);
		if(recvMsg == null) {
			errno = AsFileTransferException.ERRNO_CONNECT_RESET;
			throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
		}
		
		uploadCreateFolder = ori;

		// Zero free space, including a PUT reply without a "Free space:" line, logs type 4 for
		// this path and ends the task as disk full.
		if(volumeAvail == 0) {
			outPSObj.print(CMD_LOG + TAG_TAB + TAG_FILEPATH + ori + TAG_TAB + TAG_LOG_TYPE + "4\r\n"); // LOG_TYPE_DISK_FULL
			outPSObj.flush();
			errno = AsFileTransferException.ERRNO_IO_DISKFULL;
			throw new AsFileTransferException(AsFileTransferException.IO_DISK_FULL_EX_MSG);
		}
		
		outPSObj.print(CMD_MKDIR + TAG_TAB + TAG_FILEPATH + uploadCreateFolder + "\r\n");
		outPSObj.flush();
		
		// receive HTTP Response
		recvMsg = readSocket(inSObj, HEADER_LEN);
		System.out.println("recvMsg: " + recvMsg);
		if(recvMsg == null) {
			errno = AsFileTransferException.ERRNO_CONNECT_RESET;
			throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
		}		
		
		String[] recvArray = recvMsg.split(TAG_TAB);
		for(String ret: recvArray) {
			
			debugPrintf("Getline: %s%n", ret);
			
			if( ret.startsWith("ErrorCode:") ) {
				ret = ret.substring(ret.indexOf(":")+1);
				errCode = Integer.parseInt(ret);
			} 
			else if( ret.startsWith("Status:") ) {
				// The Status value is cut at '\r', so that token must contain one; hasStatus
				// records that a normal reply arrived.
				retStatus = ret.substring(ret.indexOf(":")+1, ret.indexOf("\r"));
				hasStatus = 1;
			}
			else if( ret.contains("Connection: close") ) {
				hasConnClose = 1;
			}
		}

		// A reply with "Connection: close" but no Status means the server ended the session
		// instead of answering.
		if(hasStatus==0 && hasConnClose!=0) {
			errno = AsFileTransferException.ERRNO_SOCKET_CLOSE;
			throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
		}
		
		debugPrintf("MKDIR ErrorCode = %d, Status = %s%n", errCode, retStatus);
		// ENOSPC maps to disk full, ENAMETOOLONG stays as is, and any other negative code except
		// EEXIST maps to permission denied.
		if( 0 > errCode && errCode == LINUX_ERRNO_ENOSPC ) {
			errno = AsFileTransferException.ERRNO_IO_DISKFULL;
			throw new AsFileTransferException(AsFileTransferException.IO_DISK_FULL_EX_MSG);
		}
		else if ( 0 > errCode && errCode == LINUX_ERRNO_ENAMETOOLONG ) {
			errno = LINUX_ERRNO_ENAMETOOLONG;
			throw new AsFileTransferException(AsFileTransferException.FS_FILENAME_TOO_LONG_EX_MSG);
		}
		else if( 0 > errCode && errCode != LINUX_ERRNO_EEXIST ) {
			errno = LINUX_ERRNO_EACCES;
			throw new AsFileTransferException(AsFileTransferException.FS_PERMISSION_EX_MSG);
		}

		// Each counted folder advances count-based progress.
		if (isCount) {
			cnMkdirs += 1;
		}
		evaluateTaskReport();
	}
	
	/**
	 * Uploads a local folder recursively. The top-level call creates the staging folder and the
	 * root folder first; every call then creates each subfolder before recursing into it and
	 * uploads each file into its parent's mapped path. The same dst is passed down, because
	 * fixTargetPath derives the nesting.
	 */
	private void uploadFolder(String src, String dst) throws AsFileTransferException, IOException {
		String absTargetPath = "";
		File tmpSrc = new File(src);
		
		// Check is cancelled
		if(isCancelled()) {
			// Cancellation is reported as a peer-close error, which stops the whole recursion.
			errno = AsFileTransferException.ERRNO_CLOSE_BYPEER;
			throw new AsFileTransferException(AsFileTransferException.SOCKET_CLOSE_BYPEER_EX_MSG); 
		}
		
		// True only for the top-level call, which sees the task's own source path.
		if( 0 == src.compareToIgnoreCase(task.getSourcePath()) ) {
			String tempTaskDir = "";
			if( dst.length() == (dst.lastIndexOf('/')+1) ) {
				tempTaskDir = dst  + DEFAULT_TEMP_DIR + task.getTaskID();
			}
			else {
				tempTaskDir = dst + "/" + DEFAULT_TEMP_DIR + task.getTaskID();
			}
			
			debugPrintf("create temp folder =%s%n", tempTaskDir);
			
			createUploadFolder(tempTaskDir, false);
			
			// Mapping the source root here sets beginFixTargetIdx for all later calls.
			absTargetPath = fixTargetPath(false, src, dst);
			
			debugPrintf("root =%s%n", absTargetPath);
			createUploadFolder(absTargetPath, false);
		}
		
		// listFiles returns null for an unreadable directory; that folder is skipped silently.
		File[] childList = tmpSrc.listFiles();
		if( childList == null ) {
			debugPrintf("childList is NULL!!%n");
			return;
		}
		
		for(File visitor: childList) {
			
			// Check is cancelled
			if(isCancelled()) {
				errno = AsFileTransferException.ERRNO_CLOSE_BYPEER;
				throw new AsFileTransferException(AsFileTransferException.SOCKET_CLOSE_BYPEER_EX_MSG);
			}
		
			if(visitor == null) {
				debugPrintf("visitor is NULL!!%n");
			}
			else if(visitor.isDirectory()) {
				
				debugPrintf("Dir:%s%n", visitor.getAbsoluteFile());
				debugPrintf("DirName:%s%n", visitor.getName());
				
				// The folder is created on the server before its contents, matching the order
				// MKDIR needs.
				absTargetPath = fixTargetPath(false, visitor.getAbsolutePath(), dst);							
				debugPrintf("absTargetPath =%s%n", absTargetPath);
				
				createUploadFolder(absTargetPath, true);
				uploadFolder(visitor.getAbsolutePath(), dst);
			}
			else if(visitor.isFile()) {
			
				debugPrintf("File:%s%n", visitor.getAbsoluteFile());
				absTargetPath = fixTargetPath(true, visitor.getAbsolutePath(), dst);
				debugPrintf("absTargetPath =%s%n", absTargetPath);
				
				uploadFile( visitor.getAbsolutePath(), absTargetPath);
				continue;
			}
		}
	}
	
	/**
	 * Sends one file: SACK/RACK, local checks, a BEGIN line carrying path, length and skip flag,
	 * then reply parsing, raw bytes in 64 KB chunks and END. A timeout, missing file or interrupt
	 * is recorded and swallowed, so a folder walk goes on with the next file.
	 */
	@SuppressWarnings("resource")
	private void uploadFile(String src, String dst) throws AsFileTransferException, IOException {
		String recvMsg = "";
		String childPath = "";
		RandomAccessFile streamObj = null;
		long size = 0;
		int cn = 0;
		String isSkip = "";
		int intIsSkip = 0;
		int hasIsSkip = 0;
		int hasConnClose = 0;
		
		try {
			// send 'send ack' to server 
			outPSObj.print(CMD_SEND_ACK + "\r\n");
			// The ack exchange keeps client and server in step before each BEGIN.
			outPSObj.flush();
			
			int recvlen = CMD_RESP_ACK.length() + CMD_EOF_LEN;
			recvMsg = readSocket(inSObj, recvlen);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}
			debugPrintf("Recv from server=>%n%s%n", recvMsg);

			Path sourceFile = Paths.get(src);
			// Joins the directory and file name with exactly one '/', e.g. "/v/s/tmp/photos/" +
			// "a.jpg".
			if(dst.length() == (dst.lastIndexOf("/")+1)) {
				childPath = dst + sourceFile.getFileName();
			}
			else {
				childPath = dst + "/" + sourceFile.getFileName().toString();
			}
				
			debugPrintf("source path: %s%n", sourceFile.toAbsolutePath());
			debugPrintf("destination path: %s%n", childPath );

			streamObj = new RandomAccessFile( src, "r");
			byte[] data = new byte[BUFFER_LEN]; //64KB
			
			debugPrintf("file length = %d%n", streamObj.length());
			
			// Exception handle
			if( streamObj.length() > MAX_FILE_SIZE ) {
				throw new AsFileTooBigException(streamObj.length());
			}
			
			// A file at least as large as the free space reported at the start is logged with type
			// 1 and fails the task as disk full. A zero free space therefore rejects every file.
			if( streamObj.length() >= volumeAvail ) {
				outPSObj.print(CMD_LOG + TAG_TAB + TAG_FILEPATH + childPath + TAG_TAB + TAG_LOG_TYPE + "1\r\n");
				outPSObj.flush();
				
				errno = AsFileTransferException.ERRNO_IO_DISKFULL;
				throw new AsFileTransferException(AsFileTransferException.IO_DISK_FULL_EX_MSG);
			}
			
			if( streamObj.length() < 0 && task.transferType == TransferDataType.FILE ) {
				outPSObj.print(CMD_LOG + TAG_TAB + TAG_FILEPATH + childPath + TAG_TAB + TAG_LOG_TYPE + "1\r\n");
				outPSObj.flush();

				errno = AsFileTransferException.ERRNO_IO_NULLFILE;
				throw new AsFileTransferException(AsFileTransferException.IO_NULL_FILE_EX_MSG);
			}
			
			cn = 0;

			// BEGIN request
			outPSObj.print(CMD_BEGIN + TAG_TAB + 
					TAG_FILEPATH + childPath + TAG_TAB + 
					TAG_FILE_SIZE + streamObj.length() + TAG_TAB + 
					TAG_FILE_SKIP + (task.canSkipFile() ? 1 : 0) + "\r\n");
			
			// The server answers BEGIN with tokens such as IsSkip, ErrorCode or a connection
			// close.
			outPSObj.flush();
			
			// receive HTTP Response, retrying while the server is busy
			int max = 10;
			// Retries the read up to 10 more times, one second apart, while readSocket returns
			// null. An exception during the wait ends the retries and is ignored.
			try {
				while( (recvMsg=readSocket(inSObj, HEADER_LEN)) == null && max > 0 ) {
					Thread.sleep(1000);
					max--;
				}
			} catch (Exception e) {
			}
			
			// check socket timeout
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}				
			
			// errno is reassigned here for each file, so an earlier timeout survives only if no
			// later file reaches this point. An ErrorCode token then overwrites it, and only
			// ENAMETOOLONG aborts at once.
			errno = 0;
			String[] recvArray = recvMsg.split(TAG_TAB);
			for(String ret: recvArray) {
				debugPrintf("Getline: %s%n", ret);
				
				if( ret.startsWith("Path:") ) {
					//Not used
					ret.substring(ret.indexOf(":")+1);
				} 
				else if( ret.startsWith("IsSkip:") ) {
					// "IsSkip:1\r\n" means the server will not accept data for this file; the
					// value is cut at '\r'.
					ret = ret.substring(ret.indexOf(":")+1, ret.indexOf("\r"));
					intIsSkip = Integer.parseInt(ret);
					hasIsSkip = 1;
				}
				else if( ret.contains("Connection: close") ) {
					hasConnClose = 1;
				}
				else if( ret.startsWith("ErrorCode:")) {
					ret = ret.substring(ret.indexOf(":")+1);
					errno = Integer.parseInt(ret);
					if( errno == LINUX_ERRNO_ENAMETOOLONG ) {
						throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
					}
				} 		
			}
			
			// A close without an IsSkip answer ends the task as a socket close.
			if(hasIsSkip==0 && hasConnClose!=0) {
				errno = AsFileTransferException.ERRNO_SOCKET_CLOSE;
				throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
			}

			// With skip set, no bytes are sent. Otherwise the loop reads up to 64 KB, checks
			// cancellation, and stops at end of file; checkError catches a failed earlier write,
			// because PrintStream does not throw on write errors.
			boolean isTransfer = true;
			if(intIsSkip == 1) {
				// The server skips this file, so no data is sent
				isTransfer = false;
			}
			
			// three request & response are done, let's transfer data
			while( ((cn = streamObj.read(data)) != -1) && !isCancelled() && isTransfer) {
				// Check whether the client socket stream was abnormally closed
				if(outPSObj.checkError()) {
					errno = AsFileTransferException.ERRNO_SOCKET_BPIPE;
					throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
				}
				
				// Raw file bytes go on the same stream as the command lines; the server knows
				// where they end from the LENGTH sent in BEGIN.
				outPSObj.write(data, 0, cn);
				outPSObj.flush();
				
				cbTransferred += cn;
				size += cn;
				
				// Directory tasks report aggregate progress; file tasks report against this file's
				// length.
				if( task.transferType == TransferDataType.DIRECTORY) {
					evaluateTaskReport();
				}
				else if( task.transferType == TransferDataType.FILE ) {
					evaluateTaskReport( streamObj.length() );
				}
			}

			//
			// Count a skipped file as transferred
			//
			if( isTransfer != true) {
				// A skipped file still adds its full length so byte progress can reach the total.
				cbTransferred += streamObj.length();
				if( task.transferType == TransferDataType.DIRECTORY) {
					evaluateTaskReport();
				} else if( task.transferType == TransferDataType.FILE ) {
					task.report.setProgress(100);
				}
			}
			
			if(isCancelled()) {
				errno = AsFileTransferException.ERRNO_CLOSE_BYPEER;
				
				throw new AsFileTransferException(AsFileTransferException.SOCKET_CLOSE_BYPEER_EX_MSG);
			}

			// A short count means the loop ended early: a shut-down connection maps to socket
			// close, anything else to connection reset.
			if( (size != streamObj.length()) && isTransfer ) {
				if(connection.isConnectionShutdown()) {
					errno = AsFileTransferException.ERRNO_SOCKET_CLOSE;
					throw new AsFileTransferException(AsFileTransferException.SOCKET_NORMALCLOSE_EX_MSG);
				}
				else {
					errno = AsFileTransferException.ERRNO_CONNECT_RESET;
					throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
				}
				
			}
			else {
				// transmit data successful, let's send CMD_END to server
				outPSObj.print(CMD_END + "\r\n");
				// No reply to END is read during upload; the next file's SACK/RACK exchange
				// follows directly.
				outPSObj.flush();
				
				if( enHttpsConn ) {
					// Over HTTPS the worker pauses 300 ms after END before issuing the next
					// command.
					Thread.sleep(300);
				}
				
				debugPrintf("%s%n", "File Upload Finished" );		
			}
		}
		catch (SocketTimeoutException e) {
			// Swallowed after setting errno, so the caller continues; done() reports it only if
			// errno is not overwritten later.
			errno = AsFileTransferException.ERRNO_SOCKET_TIMEOUT;
		}
		catch (FileNotFoundException e) {
			System.out.println("file " + src + " not found");
			errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
			e.printStackTrace();
		}
		catch (AsFileTooBigException e) {
			e.printExceptionMessage();
		}
		catch (InterruptedException e) {	
			e.printStackTrace();
		}
		finally {
			// Counts the file as handled even when it failed, so count-based progress still
			// advances.
			cnMkFiles += 1;
			
			// A zero-length file in a folder never enters the data loop, so the report is
			// refreshed here instead.
			if( streamObj != null && streamObj.length() == 0 && task.transferType == TransferDataType.DIRECTORY ) {
				evaluateTaskReport();
			}
			
			if( streamObj != null ) {
				streamObj.close();
			}
		}
	}
	
	/**
	 * Consumer side of the download: takes queued files and downloads each in turn until the
	 * listing thread's end marker arrives or the task is cancelled. The src and dst arguments are
	 * not read.
	 */
	private void downloadFolder(String src, String dst) throws AsFileTransferException, IOException {
		InternalTask iTask = null;
		
		try {
			while(true) {
				iTask = itqDownload.getTask();
				// Continues while the task is valid or the lister has not finished, and the worker
				// is not cancelled. An invalid task taken before the lister finishes is simply
				// skipped.
				if( !(iTask.checkValid() == false && fsDirInfoThread.isFinished()) ) {
					if( !isCancelled() ) {
						debugPrintf("iTask.getDestinationPath():%s%n", iTask.getDestinationPath());
						if(iTask.checkValid()) {
							downloadFile(iTask.getSourcePath(), iTask.getDestinationPath());
						}
						continue;
					}
				}
				
				// On cancellation both helper threads are told to stop their loops.
				if(isCancelled()) {
					fsDirStatThread.cancel();
					fsDirInfoThread.cancel();
				}
				break;
			}
		}
		catch (InterruptedException e) {	
			// An interrupt while waiting drops all pending files.
			itqDownload.removeAll();
		}
	}
	
	/**
	 * OPENFILE selects the server file and GETFILE starts streaming it; the raw bytes read by
	 * downloadFile follow, with no separate reply in between.
	 */
	private void openServerFile(String src) {
		outPSObj.print(CMD_OPEN_FILE + TAG_TAB + TAG_USER + user + TAG_TAB + TAG_FILEPATH + src + "\r\n");
		outPSObj.flush();
		
		outPSObj.print(CMD_GET_FILE + TAG_TAB + TAG_USER + user + "\r\n");
		outPSObj.flush();
	}

	/**
	 * Joins the kept characters back into a String in their original order.
	 */
	private String getStringRepresentation(ArrayList<Character> list)
	{    
	    StringBuilder builder = new StringBuilder(list.size());
	    for(Character ch: list)
	    {
	        builder.append(ch);
	    }
	    return builder.toString();
	}
	
	/**
	 * Downloads one server file into the directory target. It exchanges SACK/RACK, asks
	 * GETFILEINFO for the size, cleans the local name and skips existing files when allowed.
	 * Otherwise it reads exactly size bytes and then the "END\r\n" line, and on failure it deletes
	 * a partly written file.
	 */
	private void downloadFile(String src, String target) throws AsFileTransferException, IOException {

		String recvMsg = "";
		String fType = "";
		long size = 0;
		long dataRcv = 0;
		int cn = 0;
		long transferSize = 0;
		FileOutputStream streamObj = null;
		File f = null;
		Path path;
		byte[] data = new byte[BUFFER_LEN];
		// Characters listed here are dropped from the local name once the pattern below matches,
		// e.g. "a:b?.txt" becomes "ab.txt".
		String invalidChars = "\\/*?:\"<>|";
		Pattern r = Pattern.compile("[\\/*?:\"<>|]");
		boolean isReceived = false;
		
		try {
			// send 'send ack' to server 
			outPSObj.print(CMD_SEND_ACK + "\r\n");
			outPSObj.flush();
			
			int recvlen = CMD_RESP_ACK.length() + CMD_EOF_LEN;
			// Consumes exactly "RACK\r\n" so the GETFILEINFO reply starts clean.
			recvMsg = readSocket(inSObj, recvlen);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}
			debugPrintf("Recv from server=>%n%s%n", recvMsg);

			int idx = src.lastIndexOf("/");
			boolean find = false;
			
			path = Paths.get(target);
			String fileName = src.substring(idx+1);
			ArrayList<Character> keptChars = new ArrayList<Character>();

			Matcher m = r.matcher(fileName);
			
			// Drop characters that are not allowed in local file names
			find = m.find();
			if(find) {
				for(int i=0; i < fileName.length(); i++) {
					if(invalidChars.indexOf(fileName.charAt(i)) == -1) {
						keptChars.add(fileName.charAt(i));
					}
				}
			}
			
			String refinedName = "";
			if(find) {
				refinedName = getStringRepresentation(keptChars);
			} else {
				refinedName = fileName;
			}
			
			// The local file is placed directly in the target directory under the cleaned name.
			String filePath = path.toAbsolutePath() + File.separator + refinedName;
			
			debugPrintf("filename: %s%n", fileName);
			debugPrintf("source path: %s%n", src);
			debugPrintf("destination path: %s%n", filePath);
			
			// Request file information
			outPSObj.print(CMD_GET_FILEINFO + TAG_TAB + TAG_USER + user + TAG_TAB + TAG_FILEPATH + src + "\r\n");
			outPSObj.flush();
			
			// receive HTTP Response
			recvMsg = readSocket(inSObj, HEADER_LEN);
			if(recvMsg == null) {
				errno = AsFileTransferException.ERRNO_CONNECT_RESET;
				throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
			}		
			
			String[] recvArray = recvMsg.split(TAG_TAB);
			for(String ret: recvArray) {
				debugPrintf("Getline: %s%n", ret);
				
				if( ret.startsWith("Type:") ) {
					fType = ret.substring(ret.indexOf(":")+1);
				} 
				else if( ret.startsWith("Size:") ) {
					// The Size value is cut at '\r', so that token must contain one.
					ret = ret.substring(ret.indexOf(":")+1, ret.indexOf("\r"));
					size = Long.parseLong(ret);
				} 		
			}		

			// Exception handle
			if( size > MAX_FILE_SIZE ) {
				throw new AsFileTooBigException(size);
			}
			
			cn = 0;
			transferSize = 0;
			// Each read asks for at most the remaining bytes, so the END line that follows the
			// data is never read as file content.
			long remain = size;
			int length = 0;
			// Example: size 100000 asks first for 65536 bytes, then for 34464, and remain reaches
			// 0. A zero size asks for 0 bytes, and the loop ends after one empty read.
			if( remain >= BUFFER_LEN )
				length = (BUFFER_LEN);
			else
				length = (int)remain;
			
			// Open server file
			boolean isTransfer = true;
			Path fileObj = Paths.get(filePath);
			// An existing local file is kept when skipping is allowed; no OPENFILE/GETFILE is
			// sent, and no data is read for it.
			if( task.canSkipFile() ) {		
				debugPrintf("The path exist:%b%n",fileObj.toFile().exists());
				if(fileObj.toFile().exists()) {
					isTransfer = false;
				} 
				else {
					streamObj = new FileOutputStream(filePath);
					f = new File(filePath);
					openServerFile(src);
				}
			}
			else {
				streamObj = new FileOutputStream(filePath);
				f = new File(filePath);
				openServerFile(src);
			}
			
			// Open local file and then receive data from server
			debugPrintf("remain = %d%n%n", remain);
			while( isTransfer == true && !isCancelled() && ((cn = inSObj.read(data, 0, length)) != -1) ) {
				
				cbTransferred += cn;
				dataRcv += cn;
				remain -= cn;
				
				if( task.transferType == TransferDataType.DIRECTORY) {
					evaluateTaskReport();
				}
				else if( task.transferType == TransferDataType.FILE ) {
					evaluateTaskReport( size );
				}
				
				// The write happens before the remain check, so the last chunk is saved before the
				// loop exits.
				streamObj.write(data, 0, cn);
				if (remain == 0)
					break;
				
				// remain is recomputed after every read, because a read can return fewer bytes
				// than requested.
				if( remain >= BUFFER_LEN )
					length = (BUFFER_LEN);
				else
					length = (int)remain;
			}
			
			//Finish receiving file data
			if(task.canSkipFile() && isTransfer==false) {
				//
				// Count a skipped file as transferred
				//
				cbTransferred += size;
				// Skipped files add their full size so byte progress still reaches the total.
				if( task.transferType == TransferDataType.DIRECTORY) {
					evaluateTaskReport();
				} else if( task.transferType == TransferDataType.FILE ) {
					task.report.setProgress(100);
				}
			}
			
			if(isCancelled()) {
				errno = AsFileTransferException.ERRNO_CLOSE_BYPEER;
				throw new AsFileTransferException(AsFileTransferException.SOCKET_CLOSE_BYPEER_EX_MSG);
			}
			
			// Fewer bytes than announced means the stream ended early: a shut-down connection maps
			// to socket close, anything else to connection reset.
			if( (dataRcv != size) && isTransfer ) {
				if(connection.isConnectionShutdown()) {
					errno = AsFileTransferException.ERRNO_SOCKET_CLOSE;
					throw new AsFileTransferException(AsFileTransferException.SOCKET_NORMALCLOSE_EX_MSG);
				}
				else {
					errno = AsFileTransferException.ERRNO_CONNECT_RESET;
					throw new AsFileTransferException(AsFileTransferException.SOCKET_ABNORMALCLOSE_EX_MSG);
				}
			}
			else if(isTransfer) {
				// Reads exactly the 5 bytes of "END\r\n" that the server sends after the data.
				recvlen = CMD_END.length() + CMD_EOF_LEN;
				recvMsg = readSocket(inSObj, recvlen);
				if(recvMsg == null) {
					errno = AsFileTransferException.ERRNO_CONNECT_RESET;
					throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
				}
				debugPrintf("Recv from server=>%n%s%n", recvMsg);
				if(recvMsg.startsWith(CMD_END)) {
					debugPrintf("%s%n", "File Download Finished" );
				}				
			}
			// Marks success so the finally block keeps the file.
			isReceived = true;
		}
		catch (SocketTimeoutException e) {
			errno = AsFileTransferException.ERRNO_SOCKET_TIMEOUT;
		}
		catch (AsFileTooBigException e) {
			e.printExceptionMessage();
		}
		catch (FileNotFoundException e) {
			errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
		}
		catch (AsFileTransferException e) {
			// Rethrown so the folder loop and doInBackground stop; the other handlers here return
			// normally.
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(streamObj != null) {
				streamObj.close();
			}
			
			// Remove the partial file on failure
			if( (RESULT_OK != errno) && !isReceived && f != null && f.exists() ) {
				f.delete();
			}
		}
	}

	/**
	 * Performs one read of up to length bytes (at most HEADER_LEN) and decodes them as UTF-8. It
	 * returns whatever that single call delivers, or null at end of stream, on a timeout (which
	 * also sets errno) or on another I/O error.
	 */
	private String readSocket(InputStream inStream, int length) {
		int cb = -1;
		String recvMsg = null;
		byte[] msg = new byte[HEADER_LEN];
		
		try {
			// receive HTTP Response
			for(int i=0; i<HEADER_LEN; i++) {
				// A new buffer is created on every call, so the loop has no effect on the result.
				msg[i] = 0;
			}
		
			cb = inStream.read(msg, 0, length);
			
			// Only a positive count makes a string; zero bytes or end of stream leave null.
			if(cb > 0) {
				recvMsg = new String(msg, 0, cb, "UTF-8");				
			}
		}
		catch (SocketTimeoutException e) {
			errno = AsFileTransferException.ERRNO_SOCKET_TIMEOUT;
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return recvMsg;
	}
	
	/**
	 * Returns the local host address for the FROM tag, or null when the lookup fails.
	 */
	private String getHostIP() {
		String ip = null;
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}
	
	/**
	 * Opens the worker's own connection. Every failure, not only a refused socket, is reported as
	 * connection refused and rethrown so doInBackground stops.
	 */
	private void initConnection(String host, int port, String randUrl) throws AsFileTransferException {
		try {
			debugPrintf("Connect Nas address: %s port: %d%n", host, port);
			
			connection = new AsHttpConnection(host, port, enHttpsConn);
			outPSObj = new PrintStream(connection.getOutputStream(), true, "UTF-8");
			inSObj = connection.getInputStream();
			
			// Stored as "host:port".
			httpHeaderHost = host + ":" + port;
			
			URL = HTTPURL_RUN;
		}
		catch (SocketException e) {
			errno = AsFileTransferException.ERRNO_CONNECT_REFUSED;
			throw new AsFileTransferException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			errno = AsFileTransferException.ERRNO_CONNECT_REFUSED;
			throw new AsFileTransferException(e.getMessage());
		}
	}

	/**
	 * The first exchange on the worker connection; its reply is only checked for presence before
	 * the task request is sent.
	 */
	private void sendHttpRequest() throws AsFileTransferException {
		debugPrintf("URL: %s%n", URL);
		
		String out = "GET " + URL + " HTTP/1.0\r\n";
		outPSObj.print(out);
		outPSObj.print("\r\n"); // finish HTTP header
		outPSObj.flush();
		
		// receive HTTP Response
		String recvMsg = readSocket(inSObj, HEADER_LEN);
		if(recvMsg == null) {
			errno = AsFileTransferException.ERRNO_CONNECT_RESET;
			throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
		}
		debugPrintf("Recv from server=>%n%s%n", recvMsg);
	}
	
	/**
	 * Flushes FIN explicitly before close() shuts the streams.
	 */
	private void disconnect() {
		outPSObj.print(CMD_FIN + "\r\n"); // Close the connection normally
		outPSObj.flush();
	}
	
	private void close() {
		if (outPSObj != null) {
			outPSObj.close();
		}

		if (inSObj != null) {
			try {
				inSObj.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (connection != null) {
			connection.closeHttpConnection();
		}
	}

	/**
	 * Sends the PUT request for a volume path and reads the free space from the reply. Example: a
	 * line "Free space:1048576#..." sets volumeAvail to 1048576. Without that line volumeAvail
	 * stays 0, which later fails every folder and file as disk full.
	 */
	private void uploadRequest(String uPath, boolean isDir) throws AsFileTransferException {
		String recvMsg = "";
		String[] recvArray = null;
		
		String out = CMD_PUT_REQUEST + TAG_TAB + 
			TAG_VOLPATH + uPath + TAG_TAB + 
			TAG_FROM + getHostIP()  + TAG_TAB + 
			TAG_USER + user + TAG_TAB + 
			TAG_ISDIR + (isDir==true ? 1 : 0) + TAG_TAB +
			"\r\n";

		outPSObj.print(out);
		outPSObj.print("\r\n"); // finish HTTP header
	
		// receive HTTP Response
		recvMsg = readSocket(inSObj, HEADER_LEN);
		if(recvMsg == null) {
			errno = AsFileTransferException.ERRNO_CONNECT_RESET;
			throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
		}
		debugPrintf("Recv Resp from server=>%n%s%n", recvMsg);
		
		// Unlike the tab-separated command replies, this reply is split into CRLF-terminated
		// lines.
		recvArray = recvMsg.split("\r\n");
		for(String ret: recvArray) {
			debugPrintf("Getline: %s%n", ret);
			
			if( ret.startsWith("Free space:") ) {
				int idx = ret.indexOf(":");
				String num = ret.substring(idx+1, ret.indexOf("#"));
				volumeAvail = Long.parseLong(num);
				break;
			} 
		}
		debugPrintf("volumeAvail = %d%n", volumeAvail);	
	}
	
	/**
	 * Sends the GET request for the server path; the reply is only checked for presence.
	 */
	private void downloadRequest(String path) throws AsFileTransferException {
		String recvMsg = "";

		String out = CMD_GET_REQUEST + TAG_TAB + 
			TAG_REQPATH + path + TAG_TAB + 
			TAG_FROM + getHostIP()  + TAG_TAB + 
			TAG_USER + user + TAG_TAB + 
			"\r\n";

		outPSObj.print(out);
		outPSObj.print("\r\n"); // finish HTTP header

		// receive HTTP Response
		recvMsg = readSocket(inSObj, HEADER_LEN);
		if(recvMsg == null) {
			errno = AsFileTransferException.ERRNO_CONNECT_RESET;
			throw new AsFileTransferException(AsFileTransferException.NULL_EX_MSG);
		}
		debugPrintf("Recv Resp from server=>%n%s%n", recvMsg);

	}
	
	/**
	 * Aggregate progress for folder tasks. It does nothing until the report is marked
	 * folder-visited, then uses item counts when the total size is 0 and bytes otherwise.
	 * SwingWorker.setProgress accepts only 0 to 100, so the counters must not exceed the totals.
	 */
	private void evaluateTaskReport() {
		long timeDiff = 0;
		long totalSize = 0;
		int totalFile = 0;
		int totalFolder = 0;
		int progress = 0;
		float speedf = 0f;
		float remainf = 0f;
	
		// Take the folder count from the download listing
		if(RequestType.DOWNLOAD == task.request) {
			// Downloads take their folder count from the listing thread's counter rather than from
			// createUploadFolder.
			cnMkdirs = cnListedMkdirs;
		}
		
		if( task.report.isFolderVisited() ) {
			totalSize = task.report.getTotalSize();
			totalFile = task.report.getTotalFile();
			totalFolder = task.report.getTotalFolder();
			timeDiff = System.currentTimeMillis() - starttime;
			
			// Item mode example: 3 folders and 5 files with 4 items done after 2000 ms gives 2
			// items/s, 2 s remaining and 50%.
			if(totalSize == 0 && totalFolder > 0) {
				speedf = ((float)(cnMkdirs+cnMkFiles)*1000) / (float)(timeDiff); // items per second
				remainf = (float)(totalFolder - cnMkdirs + totalFile - cnMkFiles) / speedf;
				
				task.report.setRemainTime( remainf );
				task.report.setSpeed(speedf);
				
				
				debugPrintf("current number = %d, total number = %d%n", (cnMkdirs+cnMkFiles), (totalFolder+totalFile) );
				debugPrintf("progress = %f%n", (float)((cnMkdirs + cnMkFiles) * 100.0 / (totalFolder + totalFile)) );
				progress = (cnMkdirs + cnMkFiles == totalFolder + totalFile) ? 100 : (int) ((cnMkdirs + cnMkFiles) * 100.0 / (totalFolder + totalFile));				
			}
			else {
				// Byte mode example: 250000 of 1000000 bytes after 2000 ms gives 125000 B/s, 6 s
				// remaining and 25%.
				speedf = ((float)(cbTransferred)*1000) / timeDiff; // bytes per second
				remainf = (float)(totalSize - cbTransferred) / speedf;
				
				task.report.setRemainTime( remainf );
				task.report.setSpeed(speedf);
				progress = (cbTransferred == totalSize) ? 100 : (int) ((cbTransferred * 100.0) / totalSize);
			}
			task.report.setProgress(progress);
			
			// update UI
			setProgress(progress);
		}
	}

	/**
	 * Progress for a single-file task, measured against that file's size. Example: 50000 of 200000
	 * bytes after 1000 ms gives 50000 B/s, 3 s remaining and 25%.
	 */
	private void evaluateTaskReport(long sizeTotal) {
		long timeDiff = 0;
		int progress = 0;
		float speedf = 0f;
		float remainf = 0f;
	
		timeDiff = System.currentTimeMillis() - starttime;

		speedf = ((float)(cbTransferred)*1000) / timeDiff; // bytes per second
		remainf = (float)(sizeTotal - cbTransferred) / speedf;
		
		task.report.setRemainTime( remainf );
		task.report.setSpeed(speedf);
		progress = (int) ( (cbTransferred == sizeTotal) ? 100 : ((cbTransferred * 100.0) / sizeTotal) );
		task.report.setProgress(progress);
		
		// update UI
		setProgress(progress);
	}
	
	/**
	 * Must run before the first progress update, since every estimate divides by the time elapsed
	 * since this point.
	 */
	private void setReportStartTime() {
		starttime = System.currentTimeMillis();
	}
	

	/**
	 * Checks only the local side: an upload needs its source to exist, a download its destination
	 * directory.
	 */
	private void checkRequestPath(Task task) throws AsFileTransferException {
		if( this.task.request == RequestType.UPLOAD ) {
			File f = new File( this.task.getSourcePath() );
			
			if( ! f.exists() ) {
				errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
				throw new AsFileTransferException(AsFileTransferException.FS_NOT_FOUND_EX_MSG);
			}
		}
		else if( this.task.request == RequestType.DOWNLOAD ) {
			File f = new File( this.task.getDestinationPath() );
			if( ! f.exists() ) {
				errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
				throw new AsFileTransferException(AsFileTransferException.FS_NOT_FOUND_EX_MSG);
			}
		}
	}
	
	/**
	 * Runs the task once: check, connect, opening GET, then PUT or GET handling. On failure the
	 * finally block moves any staged upload folder, queries the server error code, stops the
	 * helper threads and closes the connection. isDone is set in finally, so the loop never
	 * retries.
	 */
	@Override
	protected Void doInBackground() throws Exception {
		boolean isDone = false;
		String recvMsg = "";
		
		/* Task starts */
		while(isDone == false && !isCancelled()) {

			try {
				checkRequestPath(task);
				
				AsTaskManager.ServerInfo srvInfo = task.getServerInfo();				
				// Host and port come from the task's server info; the third argument is not used
				// by initConnection.
				initConnection(srvInfo.host, srvInfo.port, srvInfo.uri);

				
				// first contact HTTP service on the server
				
				sendHttpRequest();
				
				switch( task.request ) {
				
				case UPLOAD:
					String uploadPath = getVolumePath( task.getDestinationPath() );
					if( uploadPath == null ) {
						// Caught by the generic handler below, which leaves errno unchanged.
						throw new NullPointerException("volumePath can't be NULL");
					}
					
					if( task.transferType == TransferDataType.DIRECTORY ) {
						uploadRequest( uploadPath, true );
						
						// Started on the local source with the task report, before the upload
						// walk; terminateVisitorThread can cancel it.
						fileVisitor = new AsFileVisitor(task.getSourcePath(), task.report);
						fileVisitor.start();
						
						setReportStartTime();						
						uploadFolder(task.getSourcePath(), task.getDestinationPath() );
						
						// Runs only after the whole tree has been staged without an exception.
						moveFolder();
					}
					else if( task.transferType == TransferDataType.FILE ) {
						uploadRequest( uploadPath, false );
						setReportStartTime();
						uploadFile( task.getSourcePath(), task.getDestinationPath() );
					}

					isDone = true; // done procedure
					break;
					
				case DOWNLOAD:
				
					downloadRequest( task.getSourcePath() );
					
					if( task.transferType == TransferDataType.DIRECTORY ) {
						
						// Both helper threads open separate connections to the same server, so
						// counting, listing and downloading overlap.
						fsDirStatThread = new FsDirectoryStat(
								srvInfo.host, srvInfo.port, 
								task.getSourcePath(), task.report);
						fsDirStatThread.start();
						
						fsDirInfoThread = new FsDirectoryInfo(
								srvInfo.host, srvInfo.port, 
								task.getSourcePath(), task.getDestinationPath(), itqDownload);
						fsDirInfoThread.start();
						
						// The timer starts after both helpers start, just before the worker begins
						// draining the queue.
						setReportStartTime();
						
						downloadFolder(task.getSourcePath(), task.getDestinationPath());	
					}
					else if( task.transferType == TransferDataType.FILE ) {
						setReportStartTime();
						downloadFile(task.getSourcePath(), task.getDestinationPath());
					}
					
					isDone = true; // done procedure
					break;
				}
			
			} catch (AsFileTransferException e) {
				e.printExceptionMessage();
				e.printStackTrace();		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// A failed folder upload still asks the server to move whatever was staged.
				if( isDone == false && task.request == RequestType.UPLOAD && task.transferType == TransferDataType.DIRECTORY ) { 
					moveFolder();
				}
				
				if( isDone == false ) {
					AsTaskManager.ServerInfo srvInfo = task.getServerInfo();
					getSrvErrThread = new ServerErrStatus(
														srvInfo.host, srvInfo.port, task.report);
					getSrvErrThread.start();
					// Joining makes sure any quota or permission code from the server lands in
					// errno before done() reads it.
					getSrvErrThread.join();
				}
				
				if( fsDirStatThread != null && fsDirStatThread.isAlive() ) {
					fsDirStatThread.cancel();					
				}
				
				if( fsDirInfoThread != null && fsDirInfoThread.isAlive() ) {
					fsDirInfoThread.cancel();
				}
				
				disconnect();
				close();
				// Ends the loop after one attempt, whether it succeeded or failed.
				isDone = true;
			}
		}
		
		return null;
	}
	
	@Override
	protected void done() {
		// Cancellation overrides any errno and is always reported as a user cancel.
		if(isCancelled()) {
			//abnormal termination
			errno = AsFileTransferException.ERRNO_USER_CANCEL;
			task.report.setErrorCode(errno);
			task.report.setState(TaskStateType.INTERRUPT);
			task.report.setEventMessage("Worker is cancelled");
			setMessage("Worker is cancelled");
		}
		else {
			// Every non-zero errno is copied to the report, but only the codes tested below change
			// the state to INTERRUPT and set a message.
			task.report.setErrorCode(errno);
			if(errno == RESULT_OK) {
				//normal termination
				task.report.setState(TaskStateType.DONE);
				task.report.setEventMessage("Worker done");
				setMessage("Worker done");
			}
			else if(errno == AsFileTransferException.ERRNO_CONNECT_REFUSED) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by connection refused");
				setMessage("Worker interrupt by connection refused");
			}
			else if(errno == AsFileTransferException.ERRNO_CONNECT_RESET) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by connection reset");
				setMessage("Worker interrupt by connection reset");
			}
			else if(errno == AsFileTransferException.ERRNO_SOCKET_TIMEOUT) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by socket timeout");
				setMessage("Worker interrupt by socket timeout");
			}
			else if(errno == AsFileTransferException.ERRNO_SOCKET_BPIPE) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by broken pipe");
				setMessage("Worker interrupt by broken pipe");
			}
			else if(errno == AsFileTransferException.ERRNO_SOCKET_CLOSE) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by socket close");
				setMessage("Worker interrupt by socket close");
			}
			else if(errno == AsFileTransferException.ERRNO_IO_DISKFULL) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by not enough diskspace");
				setMessage("Worker interrupt by not enough diskspace");
			}
			else if(errno == AsFileTransferException.ERRNO_IO_NULLFILE) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by zero file size");
				setMessage("Worker interrupt by zero file size");
			}
			else if(errno == LINUX_ERRNO_EACCES) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by access permission denied");
				setMessage("Worker interrupt by access permission denied");
			}
			else if(errno == LINUX_ERRNO_ENAMETOOLONG) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by filename too long");
				setMessage("Worker interrupt by filename too long");
			}
			else if(errno == AsFileTransferException.ERRNO_FS_NOT_FOUND) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by file not found");
				setMessage("Worker interrupt by file not found");
			}
			else if(errno == LINUX_ERRNO_EDQUOT) {
				task.report.setState(TaskStateType.INTERRUPT);
				task.report.setEventMessage("Worker interrupt by user quota exceeded");
				setMessage("Worker interrupt by user quota exceeded");
			}
		}

		// Both locks are released on every path through done(), after the report holds its final
		// state.
		semaphore.releaseLock();
		sCancelled.releaseLock();
	}
	
	/**
	 * Stops the local folder visitor started for folder uploads; it does nothing for other tasks.
	 */
	public void terminateVisitorThread() {
		if( fileVisitor != null ) {
			fileVisitor.cancel();
		}
	}
	
	/**
	 * Blocks until done() releases sCancelled; an interrupt is printed and the method returns.
	 */
	public void waitThreadCancelled() {
		try {
			sCancelled.acquireLock();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
};
