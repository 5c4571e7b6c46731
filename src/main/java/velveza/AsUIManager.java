/*
 * Bridges the Swing GUI layer to two other singletons: the transfer task manager (AsTaskManager)
 * and the local file manager (AsFileManager). Most public methods take the task manager instance
 * and turn small int arguments (priority 0/1/2, isDir 0/1, list type 1/2) into its enums. They
 * then call it and serialize either a success holder or a JsonFault with an ECGI code through
 * AsJson, catching exceptions rather than letting them reach the caller. The status methods build
 * one ordered list from the running task, the sorted wait queue and the aborted tasks. The
 * finished-list method strips a "/volumeN" prefix from remote paths. AsUIManager itself is a
 * lazily created singleton whose debug flag is pushed into the task manager together with its own
 * copy. It also opens upload and download choosers and switches the Swing look and feel.
 */
package velveza;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFileChooser;

/**
 * 管理 UI Layer 和 ASTaskManager Layer 的 API 提供介面
 */
public class AsUIManager {
    /**
     * Names that setLookAndFeel recognises; a string matching none of these five leaves the
     * installed look and feel as it is, with nothing logged.
     */
    static final String STYLE_METAL = "Metal";
    static final String STYLE_SYSTEM = "System";
    static final String STYLE_MOTIF = "Motif";
    static final String STYLE_GTK = "GTK";
    static final String STYLE_NIMBUS = "Nimbus";
    /**
     * Appended to every debug message; because logDebugMessage prints with println, each message
     * shows up followed by an empty line.
     */
    static final String NEWLINE = "\n";
    static final String HTTPURL = "/QXN1c3Rvcl9OYXNfRmlsZV9UcmFuc2Zlcl9Nb2R1bGVfUnVuX1Rhc2s=";
    /**
     * Values for finishType in clearSelectedFinishTask and clearAllFinishTask: UPLOAD is 1 and
     * DOWNLOAD is 0. Any other value skips the removal but the method still returns a success
     * envelope.
     */
    static final int DOWNLOAD = 0;
    static final int UPLOAD = 1;
    /**
     * Values for listType/queueType in the remove and priority methods: 1 targets the waiting
     * queue, 2 targets the aborted-task list. Other values call nothing and still report success.
     */
    static final int TASKTYPE_QUEUE = 1;
    static final int TASKTYPE_ULIST = 2;
    /**
     * Codes 6105 to 6121 name the facade operation that failed; each one is placed into
     * JsonFault.error_code by the catch block of the method that uses it, so one code can be
     * shared by several methods (for example ECGI_CANT_REMOVE_ALLTASK by both remove-all and
     * clear-all).
     */
    static final int ECGI_CANT_ADDTASK = 6105;
    static final int ECGI_CANT_CANCEL = 6106;
    static final int ECGI_CANT_REMOVE_CURTASK = 6107;
    static final int ECGI_CANT_REMOVE_QTASK = 6108;
    static final int ECGI_CANT_REMOVE_ALLTASK = 6109;
    static final int ECGI_CANT_REMOVE_FTASK = 6110;
    static final int ECGI_CANT_RESTART_TASK = 6111;
    static final int ECGI_CANT_GET_TASKSTATUS = 6112;
    static final int ECGI_CANT_SET_CURTASK = 6113;
    static final int ECGI_CANT_SET_TASK_PRI = 6114;
    static final int ECGI_CANT_GET_LOCALTREE = 6115;
    static final int ECGI_CANT_GET_LOCALFLIST = 6116;
    static final int ECGI_CANT_GET_LOCALDIRLIST = 6117;
    static final int ECGI_CANT_GET_LOCALFILESTATUS = 6118;
    static final int ECGI_CANT_DEL_LOCALFILE = 6119;
    static final int ECGI_CANT_RENAME_LOCALFILE = 6120;
    static final int ECGI_CANT_OPEN_LOCALFILE = 6121;
    
    /**
     * Codes from here to ECGI_SYSIO_FAIL are the targets of translateExCode. They describe why a
     * transfer or local operation failed, as opposed to the 61xx codes above that describe which
     * facade call failed.
     */
    static final int ECGI_ERR_CONNECTION_REFUSE = 5606;
    static final int ECGI_ERR_CONNECTION_BROKEN = 5607;
    static final int ECGI_ERR_CONNECTION_TIMEOUT = 5608;
    static final int ECGI_NO_PRIVILEGE = 5025;
    static final int ECGI_ERR_CONNECTION_CLOSE = 6101;
    static final int ECGI_ERR_CONNECTION_RESET = 6102;    
    static final int ECGI_ERR_IO_FILENAME_TOO_LONG = 5602;
    static final int ECGI_ERR_IO_DISK_FULL = 5605;
    static final int ECGI_ERR_IO_ZERO_FILE = 6104;
    static final int ECGI_ERR_USER_CANCEL = 6103;
    static final int ECGI_ERR_FILE_NOT_FOUND = 5028;
    static final int ECGI_CANT_APPLY = 5401;
    static final int ECGI_NO_QUOTA = 5045;
    static final int ECGI_ALREADY = 5008;
    static final int ECGI_SYSIO_FAIL = 5011;
    
    private AsFileTransferApplet parent; // UIManager 掌控 GUI 啟動流程 (no practical)
    /**
     * Local copy of the flag set by setDebugEnableOption; only logDebugMessage reads it, so
     * EventListener output and chooser path logging depend on it.
     */
    private boolean debug = false; // debug log 開啟選項

    /**
     * Callback contract for task events; the boolean passed to the two flush callbacks is
     * forwarded unchanged into the debug log by EventListener.
     */
    interface Listener {

        public void onMessageEvent(String message); // UIManager 內部事件 (debug)

        public void onFlushUploadUIEvent(boolean errorAlert); // 通知 GUI 更新 upload 列表

        public void onFlushDownloadUIEvent(boolean errorAlert); // 通知 GUI 更新 download 列表
    }

    /**
     * Default listener whose three handlers only turn each event into a debug line through
     * logDebugMessage, so nothing is shown unless debug was enabled with setDebugEnableOption.
     */
    class EventListener implements Listener {

        String name;

        public EventListener(String s) {
            name = s;
        }

        @Override
        public void onMessageEvent(String s) {
            logDebugMessage("onMessageEvent: " + s + NEWLINE);
        }

        @Override
        public void onFlushUploadUIEvent(boolean errorAlert) {
            logDebugMessage("onFlushUploadUIEvent: " + errorAlert + NEWLINE);
        }

        @Override
        public void onFlushDownloadUIEvent(boolean errorAlert) {
            logDebugMessage("onFlushDownloadUIEvent: " + errorAlert + NEWLINE);
        }
    }

    /**
     * Checked exception raised inside the remove and priority methods to carry a specific ECGI
     * code out of the try block. Their dedicated catch turns errno and exMessage into a JsonFault,
     * while any other exception falls through to the method's generic code. The text lives in
     * exMessage, not in the Exception message, so it must be read through getExMessage.
     */
    class TaskException extends Exception {

        int errno;
        String exMessage;

        TaskException(int errno, String str) {
            this.errno = errno;
            this.exMessage = str;
        }

        public int getErrno() {
            return errno;
        }

        public String getExMessage() {
            return exMessage;
        }
    }
    
    /**
     * One row of the task list built by getUploadStatusToJson and getDownloadStatusToJson;
     * errorCode holds an ECGI code already mapped by translateExCode, 0 when no mapping matched.
     */
    public class TaskStatusForJson {  
        private int taskID;
        private String priority;
        private String filename;
        private String remainTime;           
        private String speed;
        private int progress;
        private String state;
        private int errorCode;       
        private String eventMsg;
        private String destpath;
        
        /**
         * priority is passed as the string the task report gives; state is the enum name of the
         * task state, and it must not be null because the constructor calls equals on it.
         */
        public TaskStatusForJson(
                int taskID,             
                String priority,
                String filename,
                String remainTime,               
                String speed,
                int progress,
                String state,
                int errorCode,                
                String eventMsg,
                String destpath
                ) {  
            this.taskID = taskID;             
            this.priority = priority;
            this.filename = filename;
            this.remainTime = remainTime;        
            this.state = state;
            this.errorCode = errorCode;           
            this.eventMsg = eventMsg;
            this.destpath = destpath;
            
            // Rows in state "INTERRUPT" have their speed and progress blanked: an aborted task
            // last seen at progress 40 with speed "1 MB/s" is reported with progress 0 and speed
            // "". A null state throws NullPointerException, which the callers' catch turns into
            // ECGI_CANT_GET_TASKSTATUS.
            if (state.equals("INTERRUPT")){
                this.speed = "";
                this.progress = 0;
            }else{
                this.speed =  speed;
                this.progress = progress;
            }
            
        }
            
        public int getTaskID(){
            return this.taskID;
        }
        public String getPriority(){
            return this.priority;
        }
        public String getFilename(){
            return this.filename;
        }
        public String getRemainTime(){
            return this.remainTime;
        }
        public String getSpeed(){
            return this.speed;
        }
        public int getProgress(){
            return this.progress;
        }
        public String getState(){
            return this.state;
        }
        public int getErrorCode(){
            return this.errorCode;
        }
        public String getEventMsg(){
            return this.eventMsg;
        }
        public String getDestpath() {
            return destpath;
        }
    } 
    
    /**
     * Success envelope carrying only the flag; it is the result of the task commands, the
     * server-settings call, rename and cancelLocalFileOperation.
     */
    public class ApplyForJsonSuccess {
        private boolean success;
        public ApplyForJsonSuccess(boolean success){
            this.success = success;
        }   
        public boolean getSuccess(){
            return this.success;
        }
    }
    
    /**
     * Success envelope for the status lists; taskStatus stays null until setList is called, which
     * the status methods do just before serializing.
     */
    public class TaskStatusForJsonSuccess {
        private boolean success;
        private ArrayList<TaskStatusForJson> taskStatus;
        public TaskStatusForJsonSuccess(boolean success){
            this.success = success;
        } 
        public void setList(ArrayList<TaskStatusForJson> taskStatus){
            this.taskStatus = taskStatus;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public ArrayList getTaskStatus(){
            return this.taskStatus;
        }
    }
    
    /**
     * Failure envelope: success is fixed to false, error_code carries an ECGI code and errorMsg
     * either a fixed English sentence or an exception's toString.
     */
    public class JsonFault {
        private boolean success;
        private int error_code; 
        private String errorMsg;
        public JsonFault(int error_code, String errorMsg ){
            this.success = false;
            this.error_code = error_code;        
            this.errorMsg = errorMsg;
        }   
        public boolean getSuccess(){
            return this.success;
        } 
        public int getError_code(){
            return this.error_code;
        } 
        public String getErrorMsg(){
            return this.errorMsg;
        } 
    }
    
    /**
     * One finished-task row; state, progress and speed are set to "DONE", 100 and "" here rather
     * than copied from the task, so the row reads as complete whatever the last report said.
     */
    public class TaskFinishForJson {  
        private int index;             
        private String priority;
        private String filename;
        private String sourcepath;
        private String destpath;
        private String state;
        private int progress;
        private String speed;
        
        public TaskFinishForJson(
                int index,             
                String priority,
                String filename,
                String sourcepath,               
                String destpath
                ) {  
            // index receives the task id from getAllFinishedList, so the id is what
            // clearSelectedFinishTask expects back.
            this.index = index;             
            this.priority = priority;
            this.filename = filename;
            this.sourcepath = sourcepath;
            this.destpath = destpath;
            this.state = "DONE";
            this.progress = 100;
            this.speed = "";
            
        }
            
        public int getIndex(){
            return this.index;
        }
        public String getPriority(){
            return this.priority;
        }
        public String getFilename(){
            return this.filename;
        }
        public String getSourcepath(){
            return this.sourcepath;
        }
        public String getDestpath(){
            return this.destpath;
        }
        public String getState(){
            return this.state;
        }
        public int getProgress(){
            return this.progress;
        }
        public String getSpeed(){
            return this.speed;
        }
    } 
    
    /**
     * Holds the upload and download finished lists separately; getAllFinishedList fills both
     * before serializing, and an exception while building either one replaces the whole result
     * with a JsonFault.
     */
    public class TaskFinishForJsonSuccess {
        private boolean success;
        private ArrayList<TaskFinishForJson> taskUploadFinList;
        private ArrayList<TaskFinishForJson> taskDownloadFinList;
        public TaskFinishForJsonSuccess(boolean success){
            this.success = success;
        } 
        public void setUploadFinList(ArrayList<TaskFinishForJson> taskUploadFinList){
            this.taskUploadFinList = taskUploadFinList;
        }
        public void setDownloadFinList(ArrayList<TaskFinishForJson> taskDownloadFinList){
            this.taskDownloadFinList = taskDownloadFinList;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public ArrayList getTaskUploadFinList(){
            return this.taskUploadFinList;
        }
        public ArrayList getTaskDownloadFinList(){
            return this.taskDownloadFinList;
        }
    }
    
    
    /**
     * Tree node holder with display text, id, class, physical path and two int flags; every field
     * is set once in the constructor and only read through getters.
     */
    public class LocalTreeListForJson {  
        private String text;             
        private String id;
        private int cls;
        private String phy_path;
        private int hasdir;
        private int type;
        
        public LocalTreeListForJson(
                String text,             
                String id,
                int cls,
                String phy_path, 
                int hasdir,
                int type
                ) {  
            
            this.text = text;             
            this.id = id;
            this.cls = cls;
            this.phy_path = phy_path;
            this.hasdir = hasdir;
            this.type = type;
            
        }
            
        public String getText(){
            return this.text;
        }
        public String getId(){
            return this.id;
        }
        public int getCls(){
            return this.cls;
        }
        public String getPhy_path(){
            return this.phy_path;
        }
        public int getHasdir(){
            return this.hasdir;
        }
        public int getType(){
            return this.type;
        }
    } 
    
    /**
     * haslargefiles has no setter, so it keeps its default of false; the node list stays null
     * until setLocalTreeList is called.
     */
    public class LocalTreeListForJsonSuccess {
        private boolean success;
        private boolean haslargefiles;
        private ArrayList<LocalTreeListForJson> local_my_computer;
        public LocalTreeListForJsonSuccess(boolean success){
            this.success = success;
        } 
        public void setLocalTreeList(ArrayList<LocalTreeListForJson> local_my_computer){
            this.local_my_computer = local_my_computer;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public boolean getHaslargefiles(){
            return this.haslargefiles;
        }
        public ArrayList getLocal_my_computer(){
            return this.local_my_computer;
        }
    }
    
    /**
     * One entry in the local listings. getLocalTreeList, getLocalFileList and getLocalFolderList
     * fill owner, group and share_folder_type with the fixed strings "local_pc", "local_user" and
     * "local_share". They pass the absolute path as both file_path and physical_path.
     */
    public class LocalFileListForJson {  
        private String filename;             
        private String extension_type;
        private int is_dir;
        private String filesize;
        private String modify_time;
        private String change_time;
        private String access_time;
        private String file_permission;       
        private String owner;
        private String group;
        private int access_permission;
        private String file_path;
        private int exist_subdir;
        private String physical_path;
        private String share_folder_type;

        public LocalFileListForJson(
                String filename,             
                String extension_type,
                int is_dir,
                String filesize,
                String modify_time,
                String change_time,
                String access_time,
                String file_permission,
                String owner,
                String group,
                int access_permission,
                String file_path,
                int exist_subdir,
                String physical_path,
                String share_folder_type
        ) {  
            this.filename = filename;             
            this.extension_type = extension_type;
            this.is_dir = is_dir;
            this.filesize = filesize;
            this.modify_time = modify_time;        
            this.change_time = change_time;
            this.access_time = access_time;
            this.file_permission = file_permission; 
            this.owner = owner;
            this.group = group;
            this.access_permission = access_permission;
            this.file_path = file_path;
            this.exist_subdir = exist_subdir;
            this.physical_path = physical_path;
            this.share_folder_type = share_folder_type;            
        }
            
        public String getFilename(){
            return this.filename;
        }
        public String getExtension_type(){
            return this.extension_type;
        }
        public int getIs_dir(){
            return this.is_dir;
        }
        public String getFilesize(){
            return this.filesize;
        }
        public String getModify_time(){
            return this.modify_time;
        }
        public String getChange_time(){
            return this.change_time;
        }
        public String getAccess_time(){
            return this.access_time;
        }
        public String getFile_permission(){
            return this.file_permission;
        }
        public String getOwner(){
            return this.owner;
        }        
        public String getGroup(){
            return this.group;
        }
        public int getAccess_permission(){
            return this.access_permission;
        }
        public String getFile_path(){
            return this.file_path;
        }
        public int getExist_subdir(){
            return this.exist_subdir;
        }
        public String getPhysical_path(){
            return this.physical_path;
        }
        public String getShare_folder_type(){
            return this.share_folder_type;
        }        
    }
    
    /**
     * Paged-list envelope: All is the file count reported by AsFileManager, total the count on the
     * current page, start and limit the offset and page size. Callers copy all four after building
     * the list; haslargefiles has no setter and stays false.
     */
    public class LocalFileListForJsonSuccess {
        private boolean success;
        private int All;
        private int start;
        private int limit;
        private int total;
        private boolean haslargefiles;
        private ArrayList<LocalFileListForJson>  data;
        public LocalFileListForJsonSuccess(boolean success){
            this.success = success;
        } 
        public void setLocalFileList(ArrayList<LocalFileListForJson> data){
            this.data = data;
        }
        public void setAll(int all){
            this.All = all;
        }
        public void setTotal(int total){
            this.total = total;
        }
        public void setStartIndex(int start){
            this.start = start;
        }
        public void setLimit(int limit){
            this.limit = limit;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public int getAll(){
            return this.All;
        }
        public int getStart(){
            return this.start;
        }
        public int getLimit(){
            return this.limit;
        }
        public int getTotal(){
            return this.total;
        }
        public boolean getHaslargefiles(){
            return this.haslargefiles;
        }
        public ArrayList getData(){
            return this.data;
        }
    }
    /**
     * Summary for a property operation: counts of files and folders, the raw total size in a long,
     * the same size as formatted text, and the task state name.
     */
    public class LocalFileStatusForJsonSuccess {
        private boolean success;
        private int totalFiles;
        private int totalFolders;
        private long totalSize;
        private String formatedTotalSize;
        private String state;
        public LocalFileStatusForJsonSuccess(boolean success){
            this.success = success;
        }
        public void setTotalFiles(int totalFiles){
            this.totalFiles = totalFiles;
        }
        public void setTotalFolders(int totalFolders){
            this.totalFolders = totalFolders;
        }
        public void setTotalSize(long totalSize){
            this.totalSize = totalSize;
        }
        public void setFormatedTotalSize(String formatedTotalSize){
            this.formatedTotalSize = formatedTotalSize;
        }
        public void setState(String state){
            this.state = state;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public int getTotalFiles(){
            return this.totalFiles;
        }
        public int getTotalFolders(){
            return this.totalFolders;
        }
        public long getTotalSize(){
            return this.totalSize;
        }
        public String getFormatedTotalSize(){
            return this.formatedTotalSize;
        }
        public String getState(){
            return this.state;
        }
    }
    /**
     * Progress and error envelope for a local delete task; success starts as the constructor
     * argument and can only be turned off, through setError_code.
     */
    public class LocalDeleteStatusForJsonSuccess {
        private boolean success;
        private int progress;
        private int error_code;
        private String eventMsg;        
        public LocalDeleteStatusForJsonSuccess(boolean success){
            this.success = success;
        }
        public void setProgress(int progress){
            this.progress = progress;
        }
        public void setError_code(int error_code){
            this.error_code = error_code;
            // Any nonzero code clears success, so a mapped 5605 (disk full) yields success false,
            // while 0 (no mapping found in translateExCode) leaves it true even if the task
            // reported an unmapped error.
            if (error_code != 0){
                this.success = false;
            }                  
        }
        public void setEventMsg(String eventMsg){
            this.eventMsg = eventMsg;
        } 
        public boolean getSuccess(){
            return this.success;
        }
        public int getProgress(){
            return this.progress;
        }
        public int getError_code(){
            return this.error_code;
        }
        public String getEventMsg(){
            return this.eventMsg;
        }
    }
    /**
     * Returned when a local operation is started; taskID is the handle to pass back to
     * getLocalFileProperty, getLocalFileDeleteStatus or cancelLocalFileOperation.
     */
    public class LocalTaskForJsonSuccess {
        private boolean success;
        private int taskID;
        public LocalTaskForJsonSuccess(boolean success){
            this.success = success;
        }
        public void setTaskID(int taskID){
            this.taskID = taskID;
        }
        public boolean getSuccess(){
            return this.success;
        }
        public int getTaskID(){
            return this.taskID;
        }
    }

    // for ASTaskManager
    private AsUIManager() {
        // Installs the platform look and feel when the singleton is first built; any failure is
        // swallowed so the current look and feel stays and construction always succeeds.
        try {
            javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }
    }

    /**
     * Initialization-on-demand holder: the instance is created when AsUIManagerHolder is first
     * loaded, and JVM class initialization guarantees a single construction even with concurrent
     * first calls.
     */
    public static AsUIManager getInstance() {
        return AsUIManagerHolder.INSTANCE;
    }

    public static void release() {
        // Only asks the JVM for a garbage collection; the holder still references the singleton,
        // so getInstance keeps returning the same object afterwards.
        System.gc();
    }

    private static class AsUIManagerHolder {

        private static final AsUIManager INSTANCE = new AsUIManager();
    }

    /**
     * 參數 AsFileTransferApplet 主設定來源
     */
    public void setMainApplet(AsFileTransferApplet parent) {
        this.parent = parent;
    }
    
    /**
     * Reset the task manager
     */
    public void initServiceThread() {
        // Delegates to AsTaskManager.release; the facade keeps no task state of its own, and each
        // method fetches AsTaskManager.getInstance() again when it runs.
        AsTaskManager.release();
    }
    
    /**
     * Run task thread
     */
    public void runServiceThread() {
        // Starts the task manager's worker threads.
        AsTaskManager.getInstance().startTaskThreads();
    }

    /**
     * 設定 look and feel
     */
    public void setLookAndFeel(String str) {
        try {
            // str must not be null: equals would throw NullPointerException, which is not among
            // the caught exceptions and so reaches the caller.
            if (str.equals(STYLE_SYSTEM)) {
                 javax.swing.UIManager.setLookAndFeel(
                     javax.swing.UIManager.getSystemLookAndFeelClassName());
            } else if (str.equals(STYLE_METAL)) {
                javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            } else if (str.equals(STYLE_MOTIF)) {
                javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
            } else if (str.equals(STYLE_GTK)) {
                javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
            } else if (str.equals(STYLE_NIMBUS)) {
                // Nimbus is found by its display name among the installed look and feels instead
                // of by a fixed class name; if none is named "Nimbus" the loop ends without
                // changing anything.
                for (javax.swing.UIManager.LookAndFeelInfo info :
                        javax.swing.UIManager.getInstalledLookAndFeels()) {
                    if ("Nimbus".equals(info.getName())) {
                        javax.swing.UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            }

        } catch (ClassNotFoundException ex) {
            // Each of the four failure types is logged at SEVERE through java.util.logging and the
            // previous look and feel remains installed; no error is returned to the caller.
            java.util.logging.Logger.getLogger(AsUIManager.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(AsUIManager.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(AsUIManager.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(AsUIManager.class.getName()).
                    log(java.util.logging.Level.SEVERE, null, ex);
        }
    }
    
    /**
     * debug 訊息開啟選項
     * @param debug - true 開啟
     */
    public void setDebugEnableOption(boolean debug) {
        // The task manager gets the flag first, then this class keeps its own copy, so both layers
        // switch debug output together.
        AsTaskManager.getInstance().setDebugFlag(debug);
        this.debug = debug;
    }

    /**
     * 必須透過此判斷是否顯示 debug 訊息，才能開啟 cmd 顯示文字檢視 debug
     */
    public void logDebugMessage(String str) {
        if (debug) {
            // Goes to standard output, so it is only visible when the program runs with a console
            // attached.
            System.out.println(str);
        }
    }

    /**
     * 開啟 Uploader 對話框
     */
    public String[] uploadBrowser() {
        String[] sourcePathBuffer;

        // Start folder is the separator plus "tmp", e.g. "/tmp" on Unix-like systems and "\tmp" on
        // Windows.
        String currentPath = File.separator + "tmp";
        JFileChooser browser = new JFileChooser(new File(currentPath));
        browser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        browser.setMultiSelectionEnabled(true);
        browser.setDialogTitle("Upload - Select file(s)");
        // Passing null as parent gives the dialog no owner window; showOpenDialog blocks until the
        // user closes it.
        int userOption = browser.showOpenDialog(null);

        // On approval each selected file or folder becomes its absolute path, in the order the
        // chooser returns them. Cancel or closing the dialog yields null rather than an empty
        // array, so callers must check for null.
        if (JFileChooser.APPROVE_OPTION == userOption) {
            File[] selectedFiles = browser.getSelectedFiles();
            sourcePathBuffer = new String[selectedFiles.length];
            for (int index = 0; index < selectedFiles.length; index++) {
                sourcePathBuffer[index] = selectedFiles[index].getAbsolutePath();
                logDebugMessage("upload path:" + selectedFiles[index].getAbsolutePath() + NEWLINE);
            }

        } else {
            sourcePathBuffer = null;
        }

        return sourcePathBuffer;
    }

    /**
     * 開啟 Downloader 對話框
     */
    public String downloadBrowser() {
        // Remains null when the dialog is cancelled or closed, which is the value returned in that
        // case.
        String userDestinationPath = null;

        String currentPath = File.separator + "tmp";
        JFileChooser browser = new JFileChooser(new File(currentPath));
        browser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        browser.setDialogTitle("Download - Select destination to save");

        // On Windows a Save dialog in directories-only mode is used; on other systems an Open
        // dialog with its button relabelled "Save".
        if (AsFileManager.isWindows()) {
            int userOption = browser.showSaveDialog(null);

            if (JFileChooser.APPROVE_OPTION == userOption) {
                File selectedFile = browser.getSelectedFile();
                userDestinationPath = selectedFile.getAbsolutePath();
                logDebugMessage("download path:" + userDestinationPath + NEWLINE);
            }
        } else {
            browser.setApproveButtonText("Save");
            int userOption = browser.showOpenDialog(null);

            if (JFileChooser.APPROVE_OPTION == userOption) {
                File selectedFile = browser.getSelectedFile();
                
                // If the non-Windows chooser returns something that is not a directory, its parent
                // folder is used instead: selecting "/home/u/notes.txt" gives "/home/u".
                if (selectedFile.isDirectory()) {
                    userDestinationPath = selectedFile.getAbsolutePath();
                    logDebugMessage("download path:" + userDestinationPath + NEWLINE);
                }
                else {
                    userDestinationPath = selectedFile.getParent();
                    logDebugMessage("download path:" + userDestinationPath + NEWLINE);                        
                }                
                
            }
        }

        return userDestinationPath;
    }

    /**
     * 加入待傳送 upload list 的使用者工作
     */
    public String addUploadTask (String sourcePath, String destinationPath,
            int priorityLevel, int isDir, int skipFile) {
        // Maps the UI's numeric arguments to task-manager enums, queues the task, and answers with
        // a success or ECGI_CANT_ADDTASK envelope.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = new ApplyForJsonSuccess(true);
        AsTaskManager taskManager = AsTaskManager.getInstance();
        // Defaults apply when an argument is out of range: priorityLevel 5 keeps LOW, and isDir 2
        // keeps NONE, which is passed to addUlTask as it is.
        AsTaskManager.TaskPriority priority = AsTaskManager.TaskPriority.LOW;
        AsTaskManager.TransferDataType dataType = AsTaskManager.TransferDataType.NONE;
        boolean canSkipFile = false;
        String sJson;
        try {
            // Thrown on purpose so a null path goes through the same catch and returns
            // ECGI_CANT_ADDTASK instead of reaching the task manager.
            if (sourcePath == null || destinationPath == null) {
                throw new NullPointerException();
            }
            if (priorityLevel == 0) {
                priority = AsTaskManager.TaskPriority.HIGH;
            } else if (priorityLevel == 1) {
                priority = AsTaskManager.TaskPriority.MEDIUM;
            } else if (priorityLevel == 2) {
                priority = AsTaskManager.TaskPriority.LOW;
            }
            if (isDir == 0) {
                dataType = AsTaskManager.TransferDataType.FILE;
            } else if (isDir == 1) {
                dataType = AsTaskManager.TransferDataType.DIRECTORY;
            }
            // Only 1 enables skipping; 0, 2 or any other value disables it.
            if (skipFile == 1) {
                canSkipFile = true;
            } else {
                canSkipFile = false;
            }         
            // Any exception from addUlTask is reduced to the generic ECGI_CANT_ADDTASK fault; the
            // exception text is not passed on.
            taskManager.addUlTask(AsTaskManager.RequestType.UPLOAD,
                    sourcePath, destinationPath, priority, dataType, canSkipFile);
            sJson = json.toJson(jsonSuccess);           
            
        } catch (Exception e) {  
            sJson = json.toJson(new JsonFault(ECGI_CANT_ADDTASK, "Can't add a task"));
        }
        return sJson;
    }
    
    /**
     * 加入待傳送 download list 的使用者工作
     */
    public String addDownloadTask (String sourcePath, String destinationPath,
            int priorityLevel, int isDir, int skipFile) {
        // Same mapping and null handling as addUploadTask, but the task goes to addDlTask with a
        // DOWNLOAD request type.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = new ApplyForJsonSuccess(true);
        AsTaskManager taskManager = AsTaskManager.getInstance();
        AsTaskManager.TaskPriority priority = AsTaskManager.TaskPriority.LOW;
        AsTaskManager.TransferDataType dataType = AsTaskManager.TransferDataType.NONE;
        boolean canSkipFile = false;
        String sJson;
        try {
            if (sourcePath == null || destinationPath == null) {
                throw new NullPointerException();
            }
            if (priorityLevel == 0) {
                priority = AsTaskManager.TaskPriority.HIGH;
            } else if (priorityLevel == 1) {
                priority = AsTaskManager.TaskPriority.MEDIUM;
            } else if (priorityLevel == 2) {
                priority = AsTaskManager.TaskPriority.LOW;
            }
            if (isDir == 0) {
                dataType = AsTaskManager.TransferDataType.FILE;
            } else if (isDir == 1) {
                dataType = AsTaskManager.TransferDataType.DIRECTORY;
            }
            if (skipFile == 1) {
                canSkipFile = true;
            } else {
                canSkipFile = false;
            }            
            taskManager.addDlTask(AsTaskManager.RequestType.DOWNLOAD,
                    sourcePath, destinationPath, priority, dataType, canSkipFile);
            sJson = json.toJson(jsonSuccess);           
            
        } catch (Exception e) {  
            sJson = json.toJson(new JsonFault(ECGI_CANT_ADDTASK, "Can't add a task"));
        }
        return sJson;
    }
    
    /**
     * Cancel the running task
     */
    public String cancelUploadTask () {
        // Cancellation is delegated whole to cancelUploadThread; success means only that the call
        // returned without throwing.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            taskManager.cancelUploadThread();
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);           
            
        } catch (Exception e) {  
            sJson = json.toJson(new JsonFault(ECGI_CANT_CANCEL, "Can't cancel a task"));
        }
        return sJson;
    }
    
    /**
     * Cancel the running task
     */
    public String cancelDownloadTask () {
        // Download counterpart of cancelUploadTask, using cancelDownloadThread and the same
        // ECGI_CANT_CANCEL code on failure.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            taskManager.cancelDownloadThread();
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess); 
            
        } catch (Exception e) {  
            sJson = json.toJson(new JsonFault(ECGI_CANT_CANCEL, "Can't cancel a task"));
        }
        return sJson;
    }

    /**
     * 刪除 upload queue 裡指定 taskId 的項目，
     * @param listType - [ TASKTYPE_QUEUE | TASKTYPE_ULIST ]
     * @param deleteTaskId - 指定 id
     * 假如 deleteTaskId 為正在執行中，將無法刪除
     */
    public String removeUploadTask(int listType, int deleteTaskId) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // 檢查 id 是否為執行中
            AsTaskManager.TaskReport uTask = taskManager.getCurrentUploadStatus();
            if (uTask != null) {
                if (deleteTaskId == uTask.getTaskID()
                        && uTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                    throw new TaskException(ECGI_CANT_REMOVE_CURTASK, "Can't remove current task");
                }
            }
            // listType 1 removes from the waiting queue and 2 from the aborted list, both by task
            // id.
            if (listType == TASKTYPE_QUEUE) {
                taskManager.removeUlTask(deleteTaskId);
            } else if (listType == TASKTYPE_ULIST) {
                taskManager.removeUlAbortTask(deleteTaskId);
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess); 
            
        } catch (TaskException eq) {
            // The specific code from the guard (ECGI_CANT_REMOVE_CURTASK) is kept here instead of
            // being masked by the generic ECGI_CANT_REMOVE_QTASK below.
            sJson = json.toJson(new JsonFault(eq.getErrno(), eq.getExMessage()));
        } catch (Exception e) {        
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_QTASK, "Can't remove a task"));
        }
        return sJson;
    }
   
    /**
     * 開啟刪除全部 upload queue 裡的 waiting list 項目
     */
    public String removeAllUploadTask() {
        // Unlike removeUploadTask there is no running-task check here; the whole operation is left
        // to removeUlAllTask, and any exception becomes ECGI_CANT_REMOVE_ALLTASK.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            taskManager.removeUlAllTask();
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) { 
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_ALLTASK, "Can't remove all tasks"));
        }
        return sJson;
    }

    /**
     * 刪除 download queue 裡指定 taskId 的項目，
     * @param listType - [ TASKTYPE_QUEUE | TASKTYPE_ULIST ]
     * @param deleteTaskId - 指定 id
     * 假如 deleteTaskId 為正在執行中，將無法刪除
     */
    public String removeDownloadTask(int listType, int deleteTaskId) {
        // Download counterpart of removeUploadTask: same STARTED guard against the current
        // download and the same list-type routing.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // 檢查 id 是否為執行中
            AsTaskManager.TaskReport dTask = taskManager.getCurrentDownloadStatus();
            if (dTask != null) {
                if (deleteTaskId == dTask.getTaskID()
                        && dTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                    throw new TaskException(ECGI_CANT_REMOVE_CURTASK, "Can't remove current task");
                }
            }
            if (listType == TASKTYPE_QUEUE) {
                taskManager.removeDlTask(deleteTaskId);
            } else if (listType == TASKTYPE_ULIST) {
                taskManager.removeDlAbortTask(deleteTaskId);
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);          
            
        } catch (TaskException eq) {
            sJson = json.toJson(new JsonFault(eq.getErrno(), eq.getExMessage()));
        } catch (Exception e) {            
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_QTASK, "Can't remove a task"));
        }        
        return sJson;
    }
    
    /**
     * 開啟刪除全部 download queue 裡的 waiting list 項目
     */
    public String removeAllDownloadTask() {
        // Download counterpart of removeAllUploadTask, delegating to removeDlAllTask.
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            taskManager.removeDlAllTask();
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) {   
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_ALLTASK, "Can't remove all tasks"));
        }
        return sJson;
    }
    
    /**
     * 刪除 Upload / Download 完成任務 list 的項目
     * @param finishType - [ UPLOAD | DOWNLOAD ]
     * @param clearTaskId - 指定 id
     */
    public String clearSelectedFinishTask(int finishType, int clearTaskId) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();       
        String sJson;
        try {
            // clearTaskId is the index carried in the finished-list rows from getAllFinishedList.
            if (finishType == AsUIManager.UPLOAD) {
                taskManager.removeUlFinishTask(clearTaskId);
            } else if (finishType == AsUIManager.DOWNLOAD) {
                taskManager.removeDlFinishTask(clearTaskId);
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) {        
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_FTASK, "Can't clear selected task"));
        }      
        return sJson;        
    }
    
    /**
     * 開啟刪除合格任務 list 的 finished item 項目
     */
    public String clearAllFinishTask(int finishType) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();       
        String sJson;
        try {
            // Same type routing as clearSelectedFinishTask: 1 clears uploads, 0 clears downloads,
            // other values clear nothing but still report success.
            if (finishType == AsUIManager.UPLOAD) {
                taskManager.removeUlAllFinishTask();
            } else if (finishType == AsUIManager.DOWNLOAD) {
                taskManager.removeDlAllFinishTask();
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) {       
            // Shares ECGI_CANT_REMOVE_ALLTASK with the remove-all methods, so the caller can tell
            // the two apart only by the message text.
            sJson = json.toJson(new JsonFault(ECGI_CANT_REMOVE_ALLTASK, "Can't clear all tasks"));
        }   
        return sJson;    
    }

    /**
     * 開啟重新執行 Upload 任務 list 裡的項目
     * @param restartTaskID - 指定重新任務 id
     */
    public String restartUploadTask(int restartTaskID) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // Restarts a task identified by id in the upload task list; the aborted list has its
            // own method below.
            taskManager.restartUlTask(restartTaskID);
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_RESTART_TASK, "Can't restart a task"));
        }
        return sJson;
    }
    
    /**
     * 開啟重新執行 Upload 中斷任務 list 裡的項目
     * @param restartTaskID - 指定重新任務 id
     */
    public String restartUploadAbortTask(int restartTaskID) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;  
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // Takes the task from the aborted upload list, the list shown last in
            // getUploadStatusToJson.
            taskManager.restartUlAbortTask(restartTaskID);
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);           
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_RESTART_TASK, "Can't restart a task"));
        }
        return sJson;
    }

    /**
     * 開啟重新執行 Download 任務 list 裡的項目
     * @param restartTaskID - 指定重新任務 id
     */
    public String restartDownloadTask(int restartTaskID) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;       
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // Download counterpart of restartUploadTask.
            taskManager.restartDlTask(restartTaskID);
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);            
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_RESTART_TASK, "Can't restart a task"));
        }
        return sJson;
    }
    
    /**
     * 開啟重新執行 Download 中斷任務 list 裡的項目
     * @param restartTaskID - 指定重新任務 id
     */
    public String restartDownloadAbortTask(int restartTaskID) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null; 
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {
            // Download counterpart of restartUploadAbortTask.
            taskManager.restartDlAbortTask(restartTaskID);
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);             
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_RESTART_TASK, "Can't restart a task"));
        }
        return sJson;
    }

    /**
     * 修改現有的 server 主設定
     */
    public String applyServerSettings(String ip, int port, int ssl) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;      
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        try {            
            // Only ssl == 1 turns SSL on; 0, 2 or any other value sets a plain connection.
            taskManager.setServerInfo(ip, port, (1 == ssl));
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_APPLY, "Can't apply this settings"));
        }
        return sJson;
    }
    
    /**
     * 設定 upload 待傳清單 task 的優先權（不包含執行中 task）
     * @param queueType - 清單型態
     * @param priorityTaskID - 修改指定的 task id
     * @param priorityLevel - 建議選擇 0(HIGH)|1(MEDIUM)|2(LOW)
     */
    public String setUpTaskPriority(int queueType, int priorityTaskID, int priorityLevel) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;        
        AsTaskManager taskManager = AsTaskManager.getInstance();
        AsTaskManager.TaskPriority priority = AsTaskManager.TaskPriority.LOW;
        String sJson;
        try {
            AsTaskManager.TaskReport uTask = taskManager.getCurrentUploadStatus();
            // Same guard as removeUploadTask: the running upload cannot change priority while
            // STARTED, and the null check comes first so an idle manager passes.
            if (uTask != null && priorityTaskID == uTask.getTaskID()
                    && uTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                throw new TaskException(ECGI_CANT_SET_CURTASK, "Can't set current task");
            }
            // Out-of-range levels fall back to the LOW default set above, e.g. priorityLevel 3
            // becomes LOW.
            if (priorityLevel == 0) {
                priority = AsTaskManager.TaskPriority.HIGH;
            } else if (priorityLevel == 1) {
                priority = AsTaskManager.TaskPriority.MEDIUM;
            } else if (priorityLevel == 2) {
                priority = AsTaskManager.TaskPriority.LOW;
            }
            if (queueType == TASKTYPE_QUEUE) {
                taskManager.setUlTaskPriority(priorityTaskID, priority);
            } else if (queueType == TASKTYPE_ULIST) {
                taskManager.setUlAbortTaskPriority(priorityTaskID, priority);
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);
            
        } catch (TaskException eq) { 
            // Keeps ECGI_CANT_SET_CURTASK from the guard; other exceptions become
            // ECGI_CANT_SET_TASK_PRI.
            sJson = json.toJson(new JsonFault(eq.getErrno(), eq.getExMessage()));
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_SET_TASK_PRI, "Can't set a task"));
        }
        return sJson;
    }
    
    /**
     * 設定 download 待傳清單 task 的優先權（不包含執行中 task）
     * @param queueType - 清單型態
     * @param priorityTaskID - 修改指定的 task id
     * @param priorityLevel - 建議選擇 0(HIGH)|1(MEDIUM)|2(LOW)
     */
    public String setDownTaskPriority(int queueType, int priorityTaskID, int priorityLevel) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = null;
        AsTaskManager taskManager = AsTaskManager.getInstance();
        AsTaskManager.TaskPriority priority = AsTaskManager.TaskPriority.LOW;
        String sJson;
        try {
            // Download counterpart of the running-task guard in setUpTaskPriority, checked against
            // getCurrentDownloadStatus.
            AsTaskManager.TaskReport dTask = taskManager.getCurrentDownloadStatus();
            if (dTask != null && priorityTaskID == dTask.getTaskID()
                    && dTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                throw new TaskException(ECGI_CANT_SET_CURTASK, "Can't set current task");
            }
            if (priorityLevel == 0) {
                priority = AsTaskManager.TaskPriority.HIGH;
            } else if (priorityLevel == 1) {
                priority = AsTaskManager.TaskPriority.MEDIUM;
            } else if (priorityLevel == 2) {
                priority = AsTaskManager.TaskPriority.LOW;
            }
            if (queueType == TASKTYPE_QUEUE) {
                taskManager.setDlTaskPriority(priorityTaskID, priority);
            } else if (queueType == TASKTYPE_ULIST) {
                taskManager.setDlAbortTaskPriority(priorityTaskID, priority);
            }
            jsonSuccess = new ApplyForJsonSuccess(true);
            sJson = json.toJson(jsonSuccess);
            
        } catch (TaskException eq) {   
            sJson = json.toJson(new JsonFault(eq.getErrno(), eq.getExMessage()));
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_SET_TASK_PRI, "Can't set a task"));
        }
        return sJson;
    }
    
    /**
     * 將任務的負值錯誤碼換成 ECGI 代碼，未知錯誤回傳 0
     * @param errorCode
     */
    private int translateExCode(int errorCode){  
        // Returns 0 when errorCode matches none of the constants below, so an unmapped task error
        // reaches the JSON as error code 0.
        int etype = 0;      
        // The chain compares against AsFileTransferException constants in order and the first
        // match wins.
        if (errorCode == AsFileTransferException.ERRNO_CONNECT_REFUSED){
            etype = ECGI_ERR_CONNECTION_REFUSE;
        }else if (errorCode == AsFileTransferException.ERRNO_CONNECT_RESET){
            etype = ECGI_ERR_CONNECTION_RESET;
        }else if (errorCode == AsFileTransferException.ERRNO_SOCKET_TIMEOUT){
            etype = ECGI_ERR_CONNECTION_TIMEOUT;
        }else if (errorCode == AsFileTransferException.ERRNO_SOCKET_BPIPE){
            etype = ECGI_ERR_CONNECTION_BROKEN;
        }else if (errorCode == AsFileTransferException.ERRNO_SOCKET_CLOSE){
            etype = ECGI_ERR_CONNECTION_CLOSE;
        }else if (errorCode == AsFileTransferException.ERRNO_IO_DISKFULL){
            etype = ECGI_ERR_IO_DISK_FULL;
        }else if (errorCode == AsFileTransferException.ERRNO_IO_NULLFILE){
            etype = ECGI_ERR_IO_ZERO_FILE;
        }else if (errorCode == AsFileTransferException.ERRNO_USER_CANCEL){
            etype = ECGI_ERR_USER_CANCEL;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_PERMISSION){
            etype = ECGI_NO_PRIVILEGE;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_NOT_FOUND){
            etype = ECGI_ERR_FILE_NOT_FOUND;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_QUOTA_EXCEED){
            etype = ECGI_NO_QUOTA;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_OPERATION_FAIL){
            etype = ECGI_SYSIO_FAIL;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_PATH_EXIST){
            etype = ECGI_ALREADY;
        }else if (errorCode == AsFileTransferException.ERRNO_FS_FILENAME_TOO_LONG){
            etype = ECGI_ERR_IO_FILENAME_TOO_LONG;
        }
        return etype;
    }
    
    /**
     * 取得當下所有 upload 任務列表，包含三個項目區塊：執行中、待傳遞、中斷 taskId 區別
     */
    public String getUploadStatusToJson() {
        // Builds one list in a fixed order: the running task (if STARTED), the waiting queue in
        // sorted order, then the aborted list.
        AsJson json = new AsJson();
        // Created before the try; if anything throws, this partly filled envelope is dropped and
        // only the JsonFault is returned.
        TaskStatusForJsonSuccess jsonSuccess = new TaskStatusForJsonSuccess(true); 
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        
        try {           
            AsTaskManager.TaskReport uTask = taskManager.getCurrentUploadStatus();
            ArrayList<TaskStatusForJson> taskStatus = new ArrayList<TaskStatusForJson>();
            
            // 取得執行中任務                     
            if (uTask != null) {
                // A current report in any state other than STARTED is left out of this section.
                if (uTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                    // Error code is translated to ECGI before it goes into the row; unmapped codes
                    // become 0.
                    int errno = translateExCode(uTask.getErrorCode());
                    taskStatus.add(new TaskStatusForJson(uTask.getTaskID(),
                                uTask.getPriority(),
                                uTask.getFileName(),
                                uTask.getRemainTime(),
                                uTask.getSpeed(),
                                uTask.getProgress(),
                                uTask.getState().toString(),
                                errno, uTask.getEventMessage(), uTask.getDestinationPath() ));
                }
            }
            
            // 取得待傳遞任務
            if (taskManager.getUploadQueueSize() > 0) {
                // Waiting rows get blank remain time and speed and progress 0 whatever their
                // report holds; the array order from getSortedUploadWaitQueue is kept as it is.
                AsTaskManager.TaskReport tasks[] = taskManager.getSortedUploadWaitQueue();
                for (int j = 0; j < tasks.length; j++) {
                    AsTaskManager.TaskReport rQ = tasks[j];
                    
                    int errno = translateExCode(rQ.getErrorCode());
                    taskStatus.add(new TaskStatusForJson(rQ.getTaskID(),
                                rQ.getPriority(),
                                rQ.getFileName(),
                                "",
                                "",
                                0,
                                rQ.getState().toString(),
                                errno, rQ.getEventMessage(), rQ.getDestinationPath() ));      
                }
            }
            
            // 取得中斷任務
            for (Iterator<AsTaskManager.Task> iterator = taskManager.getUploadAbortList();
                    iterator.hasNext();) {
                // Aborted tasks are read through the Task's report field; a state named
                // "INTERRUPT" makes TaskStatusForJson blank their speed and progress.
                AsTaskManager.Task uAbortTask = iterator.next();
                int errno = translateExCode(uAbortTask.report.getErrorCode());                
                taskStatus.add(new TaskStatusForJson(uAbortTask.getTaskID(),
                                uAbortTask.getPriority(),
                                uAbortTask.report.getFileName(),
                                uAbortTask.report.getRemainTime(),
                                uAbortTask.report.getSpeed(),
                                uAbortTask.report.getProgress(),
                                uAbortTask.report.getState().toString(),
                                errno, uAbortTask.report.getEventMessage(), uAbortTask.getDestinationPath() ));                         
            } 
            // The list is attached only after all three sections have been added.
            jsonSuccess.setList(taskStatus);
            sJson = json.toJson(jsonSuccess); 
            
        } catch (Exception e) { 
            // Any exception while reading the three sections, including one raised by a row
            // constructor, discards the partial list.
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_TASKSTATUS, "Can't get upload status"));
        }
        return sJson;
    }
    
    
    /**
     * 取得當下所有 download 任務列表，包含三個項目區塊：執行中、待傳遞、中斷 taskId 區別
     */
    public String getDownloadStatusToJson(){          
        // Same three-section order as getUploadStatusToJson.
        AsJson json = new AsJson();
        TaskStatusForJsonSuccess jsonSuccess = new TaskStatusForJsonSuccess(true); 
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;
        
        try {           
            AsTaskManager.TaskReport dTask = taskManager.getCurrentDownloadStatus();
            ArrayList<TaskStatusForJson> taskStatus = new ArrayList<TaskStatusForJson>();
            
            // 取得執行中任務                     
            if (dTask != null) {
                if (dTask.getState() == AsTaskManager.TaskStateType.STARTED) {
                    int errno = translateExCode(dTask.getErrorCode());
                    // Download rows pass "" as destpath, whereas upload rows pass the task's
                    // destination path.
                    taskStatus.add(new TaskStatusForJson(dTask.getTaskID(),
                                dTask.getPriority(),
                                dTask.getFileName(),
                                dTask.getRemainTime(),
                                dTask.getSpeed(),
                                dTask.getProgress(),
                                dTask.getState().toString(),
                                errno, dTask.getEventMessage(), ""));
                }
            }
            
            // 取得待傳遞任務
            if (taskManager.getDownloadQueueSize() > 0) {
                AsTaskManager.TaskReport tasks[] = taskManager.getSortedDownloadWaitQueue();
                for (int j = 0; j < tasks.length; j++) {
                    AsTaskManager.TaskReport rQ = tasks[j];
                    
                    int errno = translateExCode(rQ.getErrorCode());
                    // Waiting download rows are blanked the same way as waiting upload rows.
                    taskStatus.add(new TaskStatusForJson(rQ.getTaskID(),
                                rQ.getPriority(),
                                rQ.getFileName(),
                                "",
                                "",
                                0,
                                rQ.getState().toString(),
                                errno, rQ.getEventMessage(), "" ));                    
                }
            }
            
            // 取得中斷任務
            for (Iterator<AsTaskManager.Task> iterator = taskManager.getDownloadAbortList();
                    iterator.hasNext();) {
                AsTaskManager.Task dAbortTask = iterator.next();
                int errno = translateExCode(dAbortTask.report.getErrorCode());                
                taskStatus.add(new TaskStatusForJson(dAbortTask.getTaskID(),
                                dAbortTask.getPriority(),
                                dAbortTask.report.getFileName(),
                                dAbortTask.report.getRemainTime(),
                                dAbortTask.report.getSpeed(),
                                dAbortTask.report.getProgress(),
                                dAbortTask.report.getState().toString(),
                                errno, dAbortTask.report.getEventMessage(), "" ));                         
            } 
            jsonSuccess.setList(taskStatus);
            sJson = json.toJson(jsonSuccess); 
            
        } catch (Exception e) { 
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_TASKSTATUS, "Can't get download status"));
        }
        return sJson;
    }
    
    // 去掉 "/volumeN" 前綴，轉成使用者看到的路徑
    private String physToVirtPath(String sourcePath){       
        // Example: "/volume1/share/a.txt" has its next '/' at index 8, giving "/share/a.txt"; a
        // path without the prefix is returned as is.
        String virtualPath = "";    
        // Any path starting with "/volume" is cut, so "/volumes/x" also becomes "/x". A path like
        // "/volume1" with no later '/' makes indexOf return -1 and substring throw, and
        // getAllFinishedList's catch turns that into a fault.
        if (sourcePath.startsWith("/volume")){ 
            virtualPath = sourcePath.substring(sourcePath.indexOf('/', 1));
        } else {
            virtualPath = sourcePath;  
        }        
        return virtualPath;
    }
    
   /**
    * 取得所有 Upload & Download Finished list 的合格任務列表，包含兩個項目區塊：Upload Finished、Download Finished item
    */
    public String getAllFinishedList(){
        // Returns both finished lists in one envelope; the remote side of each task is shown with
        // the "/volumeN" prefix removed.
        AsJson json = new AsJson();
        TaskFinishForJsonSuccess jsonSuccess = new TaskFinishForJsonSuccess(true);
        ArrayList<TaskFinishForJson> taskUploadFinList = null;
        ArrayList<TaskFinishForJson> taskDownloadFinList = null;
        String virtualPath = null;
        AsTaskManager taskManager = AsTaskManager.getInstance();
        String sJson;       
        
        try {
                    
            taskUploadFinList = new ArrayList<TaskFinishForJson>();
            // Upload TYPE
            for (Iterator<AsTaskManager.Task> iterator = taskManager.getUploadFinishList();
                    iterator.hasNext();) {
                AsTaskManager.Task finishTask = iterator.next();
                
                // For uploads the destination is the remote path, so it is converted; the local
                // source path is kept as it is.
                virtualPath = physToVirtPath(finishTask.getDestinationPath());
                
                taskUploadFinList.add(new TaskFinishForJson(finishTask.getTaskID(),
                            finishTask.getPriority(),
                            finishTask.report.getFileName(),
                            finishTask.getSourcePath(),                         
                            virtualPath ));              
                
            }           
            jsonSuccess.setUploadFinList(taskUploadFinList);
            
            taskDownloadFinList = new ArrayList<TaskFinishForJson>();
            // DOWNLOAD TYPE
            for (Iterator<AsTaskManager.Task> iterator = taskManager.getDownloadFinishList();
                    iterator.hasNext();) {
                AsTaskManager.Task finishTask = iterator.next();
                
                // For downloads the source is the remote path, so it is converted; the local
                // destination stays unchanged.
                virtualPath = physToVirtPath(finishTask.getSourcePath());
                
                taskDownloadFinList.add(new TaskFinishForJson(finishTask.getTaskID(),
                            finishTask.getPriority(),
                            finishTask.report.getFileName(),
                            virtualPath,
                            finishTask.getDestinationPath() ));              
                
            }           
            jsonSuccess.setDownloadFinList(taskDownloadFinList);            
            
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) { 
            // Reuses ECGI_CANT_GET_TASKSTATUS, the same code the status lists use when they fail.
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_TASKSTATUS, "Can't get finished list"));
        }
        return sJson;
        
    }

    /**
     * 設定 account 帳號資訊
     * @param acct - 帳號
     */
    public void setUserAccount(String acct) {
        // Passes the account name straight to the task manager.
        AsTaskManager.getInstance().setUserInfo(acct);
    }
    
    /**
     * 設定 log file 開啟選項
     * @param logSwitch - 1 開啟
     * @param logSwitch - 0 關閉
     */
    public void setLogEnableOption(int logSwitch) {        
        AsTaskManager taskManager = AsTaskManager.getInstance();
        // Only 1 enables the access log; 0 or any other value disables it.
        if (logSwitch == 1) {
            taskManager.enableFileAccessLog();
        } else {
            taskManager.disableFileAccessLog();
        }
    }
    
    // for AsFIleManager
    public int getLocalTotalPages(){
        int totalPages = 0;
        // Ceiling division: 45 files with 20 per page gives 45 / 20 = 2 and remainder 5, so 3
        // pages; 40 files give exactly 2. A page size of 0 throws ArithmeticException, which is
        // not caught here.
        totalPages = AsFileManager.getInstance().getTotalFiles() / AsFileManager.getInstance().getLimitPerPage();
        if (AsFileManager.getInstance().getTotalFiles() % AsFileManager.getInstance().getLimitPerPage() != 0){
            totalPages++;
        }                
        return totalPages;
    }
    
    /**
     * 取得 TreeList 架構資訊
     */
    public String getLocalTreeList(){
        // Wraps the file manager's tree listing in the same paged envelope as the file list, with
        // paging values read from the shared AsFileManager state.
        AsJson json = new AsJson();
        LocalFileListForJsonSuccess jsonSuccess = new LocalFileListForJsonSuccess(true);
        AsFileManager fileManager = AsFileManager.getInstance();
        String sJson;
        
        try {            
            // Get TreeLIST INFO
            ArrayList<LocalFileListForJson> fileList = new ArrayList<LocalFileListForJson>();
            Iterator iter = fileManager.getLocalTreeList().listIterator();
            while (iter.hasNext()) {
                AsFileManager.FileInfo  f = (AsFileManager.FileInfo) iter.next();
                
                // The FileInfo's toString becomes the filename column, and getType fills
                // extension_type.
                fileList.add(new LocalFileListForJson(f.toString(),
                        f.getType(),
                        f.getIsDir(),
                        f.convertFileSizeUnit(),
                        f.getModifyTime(),
                        f.getChangeTime(),
                        f.getAccessTime(),
                        f.getPermission(),
                        "local_pc",
                        "local_user",
                        f.getAccess(),
                        f.getAbsPath(),
                        f.getHasChildDirs(),                     
                        f.getAbsPath(),
                        "local_share")                     
                     );               
            }
            // Paging fields are read after the listing, so they reflect the values the file
            // manager holds once the list has been produced.
            jsonSuccess.setAll(fileManager.getTotalFiles());   
            jsonSuccess.setTotal(fileManager.getPageFiles());
            jsonSuccess.setLimit(fileManager.getLimitPerPage());
            jsonSuccess.setStartIndex(fileManager.getStartIndex());
            
            jsonSuccess.setLocalFileList(fileList);
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            // The fault message is the exception's toString, i.e. its class name followed by its
            // message.
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALTREE, e.toString()));
        }
        return sJson;
    }
    
    /**
     * 取得所有檔案列表
     * @param linePerPage  - 顯示行設定
     * @param offset - 起始行移動
     * @param dir - 路徑
     * @param refresh - 更新旗標
     * @param sort_reverse - 講序
     * @param sort_by - 排序欄位
     * @param filter - 搜尋關鍵字
     * 
     */
    public String getLocalFileList(
            int linePerPage, 
            int offset, 
            String dir, 
            int refresh, 
            String sort_reverse, 
            String sort_by, 
            String filter){
        
        AsJson json = new AsJson();
        LocalFileListForJsonSuccess jsonSuccess = new LocalFileListForJsonSuccess(true);
        AsFileManager fileManager = AsFileManager.getInstance();
        // Used only to ask the platform for a type description of each file, which fills
        // extension_type here instead of FileInfo.getType as in the tree and folder lists.
        JFileChooser browser = new JFileChooser();
        String sJson;
        
        // Set Property for AsFileManager
        fileManager.setLimitPerPage(linePerPage);
        // Paging, sort and filter settings are written to the shared file-manager singleton before
        // the try, so they stay in effect for later calls such as getLocalTotalPages and
        // getLocalFolderList, and they remain set even if the listing fails.
        fileManager.setStartIndex(offset);
        fileManager.setRefreshFileList(refresh);
        fileManager.setSortDirection(sort_reverse);
        fileManager.setSortType(sort_by);        
        fileManager.setFilterKeyword(filter);
        
        try {
            
            //Get File List INFO
            ArrayList<LocalFileListForJson> fileList = new ArrayList<LocalFileListForJson>();
            // dir is the folder to list; the result is cast element by element to FileInfo, so any
            // other element type throws and the method returns ECGI_CANT_GET_LOCALFLIST.
            Iterator iter = fileManager.getLocalFileList(dir).listIterator();
            while (iter.hasNext()) {
                AsFileManager.FileInfo  f = (AsFileManager.FileInfo) iter.next();                    
                    
                File theCurrentFile = new File(f.getAbsPath());
                    
                fileList.add(new LocalFileListForJson(f.toString(),
                        browser.getTypeDescription(theCurrentFile),
                        f.getIsDir(),
                        f.convertFileSizeUnit(),
                        f.getModifyTime(),
                        f.getChangeTime(),
                        f.getAccessTime(),
                        f.getPermission(),
                        "local_pc",
                        "local_user",
                        f.getAccess(),
                        f.getAbsPath(),
                        f.getHasChildDirs(),                     
                        f.getAbsPath(),
                        "local_share")                     
                     );                    
                        
            }
               
            jsonSuccess.setAll(fileManager.getTotalFiles());   
            jsonSuccess.setTotal(fileManager.getPageFiles());
            jsonSuccess.setLimit(fileManager.getLimitPerPage());
            jsonSuccess.setStartIndex(fileManager.getStartIndex());
            
            jsonSuccess.setLocalFileList(fileList);
            sJson = json.toJson(jsonSuccess);
            
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALFLIST, e.toString()));
        } 
        return sJson;        
    }
    
    /**
     * 取得所有目錄列表
     * @param dir - 路徑
     */
    public String getLocalFolderList(
            String dir){
        
        // Sets no paging or sort options, so the start and limit it reports are whatever an
        // earlier getLocalFileList call left in AsFileManager.
        AsJson json = new AsJson();
        LocalFileListForJsonSuccess jsonSuccess = new LocalFileListForJsonSuccess(true);
        AsFileManager fileManager = AsFileManager.getInstance();        
        String sJson;
        
        try {
            
            //Get Folder List INFO
            ArrayList<LocalFileListForJson> folderList = new ArrayList<LocalFileListForJson>();
            Iterator iter = fileManager.getLocalFolderList(dir).listIterator();
            while (iter.hasNext()) {
                AsFileManager.FileInfo  f = (AsFileManager.FileInfo) iter.next();                    
                
                folderList.add(new LocalFileListForJson(f.toString(),
                        f.getType(),
                        f.getIsDir(),
                        f.convertFileSizeUnit(),
                        f.getModifyTime(),
                        f.getChangeTime(),
                        f.getAccessTime(),
                        f.getPermission(),
                        "local_pc",
                        "local_user",
                        f.getAccess(),
                        f.getAbsPath(),
                        f.getHasChildDirs(),                     
                        f.getAbsPath(),
                        "local_share")                     
                     );
                
            }
               
            jsonSuccess.setAll(fileManager.getTotalFiles());   
            jsonSuccess.setTotal(fileManager.getPageFiles());
            jsonSuccess.setLimit(fileManager.getLimitPerPage());
            jsonSuccess.setStartIndex(fileManager.getStartIndex());
            
            jsonSuccess.setLocalFileList(folderList);
            sJson = json.toJson(jsonSuccess);
            
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALDIRLIST, e.toString()));
        } 
        return sJson;        
               
    }
    
    /**
     * 取得檔案操作狀態
     * @param taskID 
     */
    public String getLocalFileProperty(int taskID) {
        AsJson json = new AsJson();
        LocalFileStatusForJsonSuccess jsonSuccess = new LocalFileStatusForJsonSuccess(true);
        AsTaskManager taskManager = AsTaskManager.getInstance();        
        String sJson;        
        try {
            // taskID is the value returned by requestLocalFileProperty. If the lookup yields null,
            // the first getter throws NullPointerException, which becomes an
            // ECGI_CANT_GET_LOCALFILESTATUS fault.
            AsTaskManager.TaskReport task = taskManager.findLocalFileOpStatus(taskID);            
            jsonSuccess.setTotalFiles(task.getTotalFile());
            jsonSuccess.setTotalFolders(task.getTotalFolder());
            jsonSuccess.setTotalSize(task.getTotalSize());
            jsonSuccess.setFormatedTotalSize(task.getUnitTotalSize());
            jsonSuccess.setState(task.getState().toString());
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALFILESTATUS, e.toString()));
        }
        return sJson;        
    }
    
    /**
     * 執行檔案屬性操作
     * @param selectedSourcePaths 
     */
    public String requestLocalFileProperty(String[] selectedSourcePaths) {
        AsJson json = new AsJson();
        LocalTaskForJsonSuccess jsonSuccess = new LocalTaskForJsonSuccess(true);
        int taskID = 0;
        AsTaskManager taskManager = AsTaskManager.getInstance();        
        String sJson;        
        try {            
             // Starts a FILE_PROPERTY operation over the given paths; the id returned is then
             // polled with getLocalFileProperty.
             taskID = taskManager.executeLocalFileOperation(
                     AsTaskManager.RequestType.FILE_PROPERTY, selectedSourcePaths);       
            jsonSuccess.setTaskID(taskID);           
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALFILESTATUS, e.toString()));
        }
        return sJson;        
    }
    
    /**
     * 取得檔案/目錄刪除狀態
     * @param taskID 
     */
    public String getLocalFileDeleteStatus(int taskID) {
        AsJson json = new AsJson();
        LocalDeleteStatusForJsonSuccess jsonSuccess = new LocalDeleteStatusForJsonSuccess(true);
        AsTaskManager taskManager = AsTaskManager.getInstance();        
        String sJson;        
        try {
            AsTaskManager.TaskReport task = taskManager.findLocalFileOpStatus(taskID);           
            jsonSuccess.setProgress(task.getProgress());
            // The raw task code goes through translateExCode, and setError_code then clears
            // success for any nonzero result.
            int errno = translateExCode(task.getErrorCode());
            jsonSuccess.setError_code(errno);
            jsonSuccess.setEventMsg(task.getEventMessage());
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_GET_LOCALFILESTATUS, e.toString()));
        }
        return sJson;        
    }
    
    /**
     * 執行檔案/目錄刪除操作
     * @param selectedSourcePaths 
     */
    public String deleteLocalFile(String[] selectedSourcePaths) {
        AsJson json = new AsJson();
        LocalTaskForJsonSuccess jsonSuccess = new LocalTaskForJsonSuccess(true);
        int taskID = 0;
        AsTaskManager taskManager = AsTaskManager.getInstance();        
        String sJson;        
        try {            
             // Starts a FILE_DELETE operation; its progress and errors are polled with
             // getLocalFileDeleteStatus using the returned id.
             taskID = taskManager.executeLocalFileOperation(
                     AsTaskManager.RequestType.FILE_DELETE, selectedSourcePaths);       
            jsonSuccess.setTaskID(taskID);           
            sJson = json.toJson(jsonSuccess);
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_DEL_LOCALFILE, e.toString()));
        }
        return sJson;        
    }
    
    /**
     * 檔案/目錄重新命名
     * @param oldfilename
     * @param newfilename
     */
    public String renameLocalFile(
            String oldfilename, 
            String newfilename){
        int errno = 0;
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = new ApplyForJsonSuccess(true);
        AsFileManager fileManager = AsFileManager.getInstance();
        String sJson;
        
         try {
             
            fileManager.rename(oldfilename, newfilename); 
            sJson = json.toJson(jsonSuccess);
            
        } catch (IOException ioe) {
            // errno starts at 0, so this branch runs only when the file manager's code is
            // negative, and translateExCode maps it (unlisted codes become 0). A code of 0 or
            // above gives ECGI_CANT_RENAME_LOCALFILE.
            if (errno > fileManager.getErrorCode()) {
                errno = translateExCode(fileManager.getErrorCode());
            } else {
                errno = ECGI_CANT_RENAME_LOCALFILE;
            }
            sJson = json.toJson(new JsonFault(errno , ioe.toString())); 
            
        } catch (Exception e) {
            sJson = json.toJson(new JsonFault(ECGI_CANT_RENAME_LOCALFILE, e.toString()));
        }   
        return sJson;        
    }
    
    /**
     * 取消檔案/目錄操作
     * @param taskID 
     */
    public String cancelLocalFileOperation(int taskID) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = new ApplyForJsonSuccess(true);
        AsTaskManager taskManager = AsTaskManager.getInstance(); 
        // Not wrapped in try: an exception from cancelLocalFileOperation reaches the caller,
        // otherwise success is returned without checking whether the id existed.
        taskManager.cancelLocalFileOperation(taskID);
        return json.toJson(jsonSuccess);          
    }
    
    /**
     * 以系統預設程式開啟檔案，成功時回傳 null
     * @param filepaths 
     */
    public String openFileWithApplication(String[] filepaths) {
        AsJson json = new AsJson();
        ApplyForJsonSuccess jsonSuccess = new ApplyForJsonSuccess(true);
        
        String sJson = null;
        
        try {
            
            // Entries that do not exist, are not regular files or cannot be read are skipped
            // silently, and the result stays null as if they had opened.
            File[] selectedFiles = new File[filepaths.length];
            
            // Desktop.getDesktop throws when the platform has no desktop support; that exception
            // lands in the catch below.
            Desktop dt = Desktop.getDesktop();
            
            for (int i = 0; i < selectedFiles.length; i++) {

                selectedFiles[i] = new File(filepaths[i]);
                if (selectedFiles[i].exists()) {                    
                    if (selectedFiles[i].isFile()) {
                        if (selectedFiles[i].canRead()) {
                            // The loop stops at the first failing open, so files earlier in the
                            // array have already been opened when the fault is returned.
                            dt.open(selectedFiles[i]); 
                        }                       
                    }
                }
            }
            
        } catch (Exception ex) {
            // Printed to standard output whether or not debug is enabled, unlike logDebugMessage.
            System.out.println("Oops: " + ex.getMessage());
            sJson = json.toJson(new JsonFault(ECGI_CANT_OPEN_LOCALFILE, ex.toString()));
        }
        return sJson; 
    }

    
}
