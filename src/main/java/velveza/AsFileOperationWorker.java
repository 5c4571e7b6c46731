/*
 * Background worker that, for a list of local paths, either totals their files, folders and bytes
 * or deletes them. Counts, progress, error code and state are written into a shared TaskReport.
 * setTaskReport must be called before the worker runs, because doInBackground, done and getTaskID
 * all use that report. doInBackground records file-system and null-pointer failures in errno
 * rather than throwing. done turns errno and cancellation into the report's final state and a
 * "msg" property change, and three seconds later removes the task's status and worker from
 * AsTaskManager.
 */
package velveza;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingWorker;

import velveza.AsTaskManager.RequestType;
import velveza.AsTaskManager.TaskReport;
import velveza.AsTaskManager.TaskStateType;

public class AsFileOperationWorker extends SwingWorker<Void, Integer>{
		
	final static int RESULT_OK = 0;
			
	static boolean debug = false;
	
	private TaskReport status = null;
	private String msg = "";
	
	private int errno= RESULT_OK;
	private int cnTotalFiles = 0;
	private int cnTotalFolders = 0;
	private long cbTotalSize = 0;
	private AsFileVisitor fileVisitor= null;
	private List<String> localPathList = null;
	private RequestType request = RequestType.NONE;

	/**
	 * Copies the paths into a private list, so later changes to the array are not seen; a null
	 * array throws.
	 */
	public AsFileOperationWorker(RequestType req, String[] filePath) {
		this.localPathList = new ArrayList<String>();
			
		this.request = req;
			
		// Add all source file path
		for(int idx=0;idx<filePath.length;idx++){
			this.localPathList.add(filePath[idx]);
		}
	}

	private void debugPrintf(String fmt, Object... args) {
		if (AsFileOperationWorker.debug) System.out.format(fmt, args);
	}
	
	/**
	 * Totals build up in the worker's counters and reach the report only after the loop ends,
	 * either when all paths are done or on cancellation; a missing path throws with
	 * ERRNO_FS_NOT_FOUND before any totals are written.
	 */
	private void calculateTotalSize() throws IOException {
		Iterator<String> ite = this.localPathList.listIterator();
					
		while (ite.hasNext() && !isCancelled()) {
			String filename = ite.next();
			File fp = new File(filename);
				
			if (!fp.exists()) {
				// File not found
				this.errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
				throw new IOException(AsFileTransferException.FS_NOT_FOUND_EX_MSG);
			}

			if (fp.isFile()){
				this.cnTotalFiles += 1;
				this.cbTotalSize +=fp.length();
			} else {
				// Visiting the folder and calculate total file (total) size
				this.fileVisitor = new AsFileVisitor(filename, this.status);
				// The visitor shares the report and fills in its file, folder and size totals; the
				// loop below polls the report until it marks the folder as visited.
				this.fileVisitor.start();
					
				// Wait until the visit procedure is done
				while (!this.status.isFolderVisited() && !isCancelled());
					
				this.cnTotalFiles += this.status.getTotalFile();
				this.cnTotalFolders += this.status.getTotalFolder();
					
				if (fp.exists() && fp.isDirectory()) {
					// Counts the top folder itself on top of the visitor's figures: a visitor
					// result of 2 files, 1 folder and 30 bytes adds 2 files, 2 folders and 30
					// bytes.
					this.cnTotalFolders += 1;
				}
					
				this.cbTotalSize += this.status.getTotalSize();
					
				this.fileVisitor = null;
				// Resetting the visited flag stops the next folder's wait from ending at once on
				// the old value.
				this.status.setFolderVisitState(false);
			}
		}
		
		this.status.setEvalFileNumber(this.cnTotalFiles);
		this.status.setEvalDirNumber(this.cnTotalFolders);
		this.status.setTotalSize(this.cbTotalSize);
	}

	// Delete folder
	private boolean deleteFolder(String folder) throws IOException {
		// A null path throws, which doInBackground maps to ERRNO_FS_OPERATION_FAIL; a missing path
		// or a cancellation returns false without deleting anything.
		AsFileManager fm = AsFileManager.getInstance();
		if (folder == null) {
			throw new NullPointerException("The file path can't be NULL");
		}
		
		boolean ret = false;
		File folderObj = new File(folder);
		if ((folderObj == null) || !folderObj.exists() || isCancelled())
			return ret;
		
		ret = deleteDirectoryContent(folderObj);
		
		// The folder itself is deleted and counted only when all of its contents were removed.
		if (ret) {
			ret = ret && fm.delete(folderObj.getAbsolutePath());
			this.cnTotalFolders += 1;
			evalDeleteProgress();
		}
		
		return ret;
	}
	
	// The recursive procedure for delete the folder
	private boolean deleteDirectoryContent(File folderObj) throws IOException {
		// Works depth-first: each subfolder is emptied before fm.delete is called on it.
		AsFileManager fm = AsFileManager.getInstance();
		
		boolean ret = false;

		if (isCancelled())
			return ret;
		
		if ((folderObj != null) && folderObj.isDirectory()) {
			File[] entryArray = folderObj.listFiles();
			
			if (entryArray != null) {
				ret = true;
				for (File entry : entryArray) {
					// Symbolic links to directories are not followed; they take the file branch
					// and go to fm.delete as a single entry.
					if (entry.isDirectory() && !Files.isSymbolicLink(entry.toPath())) {
						if (deleteDirectoryContent(entry)) {
							// fm.delete comes before && ret, so every entry is still attempted
							// after an earlier failure while ret keeps that failure.
							ret = fm.delete(entry.getAbsolutePath()) && ret;
							this.cnTotalFolders += 1;
							evalDeleteProgress();
						} else {
							// A subfolder whose contents could not all be removed is left in place
							// and not counted.
							ret = false;
						}
					} else {
						// Delete the file
						ret = fm.delete(entry.getAbsolutePath()) && ret;
						this.cnTotalFiles += 1;
						evalDeleteProgress();
					}
				}
			} else {
				// Folder with no content
				ret = true;
			}
		}
		
		return ret;
	}
	
	private void clearGlobalFileStat() {
		// Clears the counts left by calculateTotalSize so they count deletions instead.
		this.cnTotalFolders = 0;
		this.cnTotalFiles = 0;
	}
	
	private void evalDeleteProgress() {
		int completed = (this.cnTotalFolders + this.cnTotalFiles);
		int totalNumber = (this.status.getTotalFile() + this.status.getTotalFolder());
		// Percentage of entries handled so far against the report's file and folder totals; 3 done
		// out of 12 gives 25.
		this.status.setProgress((int) (100.0 * completed / totalNumber));
	}
	
	// Sequentially delete the selected paths
	private void seqDeleteFilePath() throws IOException {
		
		AsFileManager fm = AsFileManager.getInstance();
		Iterator<String> ite = this.localPathList.listIterator();
		
		clearGlobalFileStat();
		
		while (ite.hasNext() && !isCancelled()) {
			String filename = ite.next();
			File fp = new File(filename);

			if (!fp.exists()) {
				// Path not found
				this.errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
				throw new IOException(AsFileTransferException.FS_NOT_FOUND_EX_MSG);
			}

			// Real folders go through the recursive delete, while files and symbolic links are
			// removed as one entry.
			if (fp.isDirectory() && !Files.isSymbolicLink(fp.toPath())) {
				// Delete folder
				if (!deleteFolder(filename)) {
					this.errno = AsFileTransferException.ERRNO_FS_OPERATION_FAIL;
				}
				// Progress is updated here as well, so it also moves when deleteFolder returns
				// false.
				evalDeleteProgress();
			} else {
				// Delete single file
				fm.delete(filename);
				this.cnTotalFiles += 1;
				evalDeleteProgress();
			}
		}
	}
	
	@Override
	protected Void doInBackground() throws Exception {

		// FileSystemException is caught before IOException because it is a subclass of it; the
		// IOException branch keeps an errno that was already set, such as ERRNO_FS_NOT_FOUND.
		try {
			this.status.setState(TaskStateType.STARTED);
			switch (request) {
			case FILE_DELETE:
				debugPrintf("%s%n", "FILE_DELETE");
				calculateTotalSize();
				seqDeleteFilePath();
				break;
			case FILE_PROPERTY:
				debugPrintf("%s%n", "FILE_PROPERTY");
				calculateTotalSize();
				break;
			// Any other request leaves errno at RESULT_OK, so done reports the task as DONE.
			default:
				break;
			}
		} catch (FileSystemException e){
			this.errno = AsFileTransferException.ERRNO_FS_OPERATION_FAIL;
		} catch (NullPointerException e){
			e.printStackTrace();
			this.errno = AsFileTransferException.ERRNO_FS_OPERATION_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			if (this.errno == RESULT_OK) {
				this.errno = AsFileTransferException.ERRNO_FS_OPERATION_FAIL;
			}
		}
		
		return null;
	}

	@Override
	protected void done() {
			
		// Check cancel first
		if (this.isCancelled()) {
			// Cancel
			this.errno = AsFileTransferException.ERRNO_USER_CANCEL;
			// Cancellation takes precedence over any errno the background pass set.
			this.status.setErrorCode(this.errno);
			this.status.setState(TaskStateType.INTERRUPT);
			this.status.setEventMessage("Worker is cancelled");
			setMessage("Worker is cancelled");
		} else {
			// An errno outside the handled values is stored, but the state is left unchanged.
			this.status.setErrorCode(this.errno);
			if (this.errno == RESULT_OK) {
				// Done
				this.status.setState(TaskStateType.DONE);
				this.status.setEventMessage("Worker done");
				setMessage("Worker done");
			} else if (this.errno == AsFileTransferException.ERRNO_FS_NOT_FOUND) {
				// Path not found 
				this.status.setState(TaskStateType.INTERRUPT);
				this.status.setEventMessage("Worker interrupt by path not found");
				setMessage("Worker interrupt by path not found");
			} else if (this.errno == AsFileTransferException.ERRNO_FS_PATH_EXIST) {
				// Path existed
				this.status.setState(TaskStateType.INTERRUPT);
				this.status.setEventMessage("Worker interrupt by path existed");
				setMessage("Worker interrupt by path existed");
			} else if (this.errno == AsFileTransferException.ERRNO_FS_OPERATION_FAIL) {
				// File system operation failed
				this.status.setState(TaskStateType.INTERRUPT);
				this.status.setEventMessage("Worker interrupt by file system operation failed");
				setMessage("Worker interrupt by file system operation failed");
			} 
		}
		
		// The page reads the outcome for three seconds; done() runs on the event thread, so wait on another
		new Thread() {
			public void run() {
				try{
					Thread.sleep(3000);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
				// Removal happens even if the sleep is interrupted; after it, AsTaskManager no
				// longer tracks this task.
				AsTaskManager.getInstance().removeLocalFileOpStatus(status.getTaskID());
				AsTaskManager.getInstance().removeLocalFileOpWorker(status.getTaskID());
			}
		}.start();
	}

	private void setMessage(String value) {
		String oldVal = this.msg;
		this.msg = value;
		// Listeners on this worker see the change as property "msg"; no event fires when the
		// message is unchanged.
		firePropertyChange("msg", oldVal, value);
	}
	

	public void terminateVisitorThread(){
		// Affects only a folder visit in progress, because calculateTotalSize clears fileVisitor
		// after each folder.
		if(this.fileVisitor != null)
			this.fileVisitor.cancel();
	}
	
	public void setTaskReport(TaskReport status){
		this.status = status;
	}
	
	public int getTaskID(){
		// Requires setTaskReport to have been called first.
		return this.status.getTaskID();
	}
}
