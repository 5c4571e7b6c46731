package velveza;

import java.applet.Applet;
import java.io.File;
import java.nio.charset.Charset;

import netscape.javascript.JSObject;

public class AsFileTransferApplet extends Applet 
{   
    static
    {
        System.setSecurityManager(null);
    }
    
    public String serverAddress;                                                //server address
    public String serverPhypath;                                               //server physical path
    /**
     * When this array is empty, the worker downloads serverPhypath alone with isDir[0]. Otherwise
     * it downloads each entry, paired with the isDir value at the same index.
     */
    public String[] serverMultiPhypath;                                         //multiple server physical paths
    public String username;                                                     //login username
    public String localPhypath;                                                 //local physical path
    public String localDstPath;                                                 //local destination path
    public int port;                                                            //server port
    public int priority;                                                        //priority
    public int setTaskType;                                                     //task type, upload or download
    public int setTaskId;                                                       //task id
    public int removeTaskId;                                                    //task id to remove
    public int removeFinishTaskId;                                              //finished task id to remove
    public int restartTaskId;                                                   //task id to restart
    public int removeTaskType;                                                  //type, upload or download
    public int enableAccessLog;                                                 //access log option
    public int skipFile;                                                        //skip files
    /**
     * Read in parallel with src in addDownloadTask and with serverMultiPhypath in the worker, so
     * it must be at least as long as whichever array it is paired with.
     */
    public int[] isDir;                                                         //folder or file
    public int isHttps;                                                         //Http protocol or Https
    public int fileListLimited;                                                 //file list limit
    public int fileListIndex;                                                   //file list index
    public int refresh;                                                         //refresh file list?
    public String direction;                                                    //"asc" or "desc"
    public String sortclass;                                                    //sort class
    public String filter;                                                       //set filter
    public Thread worker;
    /**
     * Holds at most one pending command: 'U' or 'D' followed by an id that is echoed back to the
     * page. It is volatile because the page thread writes it and the worker thread reads and
     * clears it.
     */
    public volatile String todo=null;
    /**
     * Static, so it is shared by every instance of the applet. stop clears it so that the worker
     * loop ends.
     */
    public static boolean keepRunning=true;

    /**
     * Returned by addDownloadTask when it has nothing to queue.
     */
    static final String JSON_SUCCESS_NOTHING=
            "{\"success\":true}";
    
    /**
     * A compile-time false, so debugPrintln never prints in this build.
     */
    final static boolean debugEnable=false;

    public void CallJs(String command){
        CallJs(command,null);
    }
    /**
     * cmd is placed inside single quotes, but json is spliced in raw, so it must already be a
     * valid JavaScript expression; a null json becomes the literal null. Errors are swallowed on
     * both the JavaScript and the Java side, so a failed call has no effect.
     */
    public void CallJs(String cmd,String json){
        try {
            JSObject.getWindow(this).eval
                ("try { AS.ARC.appletManager.appletProxy('"+cmd+"', "+json+") } catch(e) {}");
        } catch (Exception ex) {
        }
    }

    /**
     * Each entry starts with a digit flag followed by the path. For example, "1C:\data" gives
     * isFolder 1 and the path "C:\data". The task monitor is opened once, after all entries have
     * been queued.
     */
    public void addUploadTasks(String[] src) {
        for(String s: src)
        {
            // first character carries the folder flag, the rest is the local path
            int isFolder=Character.getNumericValue(s.charAt(0));
            String localPath=s.substring(1);
            AsUIManager.getInstance().addUploadTask(localPath,serverPhypath,priority,isFolder,skipFile);
        }
        CallJs("openUpTaskMonitor");
    }
    /**
     * The log option is applied first so that it covers the tasks queued below. If there is no
     * local path or src is empty, nothing is queued. Otherwise the manager's result for the last
     * entry is the only one returned.
     */
    public String addDownloadTask(String[] src)
    {
        String result ="";
        AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
        if( localPhypath==null ||src.length<=0){
            return JSON_SUCCESS_NOTHING;
        }

        for (int i = 0, n = src.length; i < n; ++i) {
            result = AsUIManager.getInstance().addDownloadTask(src[i],localPhypath,priority,isDir[i],skipFile);
        }

        CallJs("openDownTaskMonitor");
        return result;
    }
    
    /**
     * Only one command can wait at a time. While one is pending, a new request is dropped and only
     * printed, yet the method still returns true. A free slot stores, for example, "Uabc" for dst
     * "abc".
     */
    public boolean doUploadJob(String dst){
        if(todo!=null){
            System.out.println("doUploadJob: ["+todo+"]");
            return true;
        }
        todo="U"+dst;
        return true;
    }

    /**
     * Same single-slot rule as doUploadJob, but it stores a 'D' prefix, which the worker treats as
     * a download.
     */
    public boolean doDownloadJob(String dst){
        if(todo!=null){
            System.out.println("doDownloadJob: ["+todo+"]");
            return true;
        }
        todo="D"+dst;
        return true;
    }

    public String cancelUploadTask()
    {
        return AsUIManager.getInstance().cancelUploadTask();
    }
    public String removeUpSelectedTask()
    {
        return AsUIManager.getInstance().removeUploadTask(removeTaskType,removeTaskId);
    }
    public String setUpSelTaskPriority()
    {
        return AsUIManager.getInstance().setUpTaskPriority(setTaskType,setTaskId,priority);
    }
    public String removeUpAllTask()
    {
         return AsUIManager.getInstance().removeAllUploadTask();
    }
    /**
     * The log option is refreshed before the restart so that the restarted task uses the page's
     * current setting.
     */
    public String restartUploadAbortTask()
    {
        AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
        return AsUIManager.getInstance().restartUploadAbortTask(restartTaskId);
    }
    public String cancelDownloadTask()
    {
        return AsUIManager.getInstance().cancelDownloadTask();
    }
    public String removeDownSelectedTask()
    {
        return AsUIManager.getInstance().removeDownloadTask(removeTaskType,removeTaskId);
    }
    public String setDownSelTaskPriority()
    {
        return AsUIManager.getInstance().setDownTaskPriority(setTaskType,setTaskId,priority);
    }
    public String removeDownAllTask()
    {
         return AsUIManager.getInstance().removeAllDownloadTask();
    }
    public String restartDownloadAbortTask()
    {
        AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
        return AsUIManager.getInstance().restartDownloadAbortTask(restartTaskId);
    }
    public String clearUpAllFinishTask()
    {
        return AsUIManager.getInstance().clearAllFinishTask(AsUIManager.UPLOAD);
    }
    public String clearUpSelFinishTask()
    {
        return AsUIManager.getInstance().clearSelectedFinishTask(AsUIManager.UPLOAD,removeFinishTaskId);
    }
    public String restartUploadTask()
    {
        AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
         return AsUIManager.getInstance().restartUploadTask(restartTaskId);
    }
    public String clearDownAllFinishTask()
    {
        return AsUIManager.getInstance().clearAllFinishTask(AsUIManager.DOWNLOAD);
    }
    public String clearDownSelFinishTask()
    {
        return AsUIManager.getInstance().clearSelectedFinishTask(AsUIManager.DOWNLOAD,removeFinishTaskId);
    }
    public String restartDownloadTask()
    {
        AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
        return AsUIManager.getInstance().restartDownloadTask(restartTaskId);
    }

    public String getUploadStatus()
    {
         return AsUIManager.getInstance().getUploadStatusToJson();
    }
    public String getDownloadStatus()
    {
         return AsUIManager.getInstance().getDownloadStatusToJson();
    }
    public String getAllFinishedList()
    {
        return AsUIManager.getInstance().getAllFinishedList();
    }
    /**
     * The account name is set before the server settings are applied, and the result of applying
     * them is what the page receives.
     */
    public String applyServerInfo()
    {
        AsUIManager.getInstance().setUserAccount(username);
        return AsUIManager.getInstance().applyServerSettings(serverAddress,port,isHttps);
    }

    public void enableAccessLogOption()
    {
         AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
    }

    public void enableDebugLog()
    {
         AsUIManager.getInstance().setDebugEnableOption(true);
    }

    public void disableDebugLog()
    {
         AsUIManager.getInstance().setDebugEnableOption(false);
    }

    public String getLocalTreeList(){
        return AsUIManager.getInstance().getLocalTreeList();
    }

    public String getLocalFileList(){
        // Paging (limit and index), refresh, sort direction, sort class and filter all come from
        // fields the page sets before calling.
        return AsUIManager.getInstance().getLocalFileList(fileListLimited,fileListIndex,localPhypath,refresh,direction,sortclass,filter);
    }

    public String getLocalFolderList(){
        return AsUIManager.getInstance().getLocalFolderList(localPhypath);
    }
    
    public String getRenameLocalFile(){
        return AsUIManager.getInstance().renameLocalFile(localPhypath,localDstPath);
    }
    
    public String deleteLocalFile(String[] src){
        return AsUIManager.getInstance().deleteLocalFile(src);
    }
    
    public String getDeleteLocalStatus(int taskID){
        return AsUIManager.getInstance().getLocalFileDeleteStatus(taskID);
    }
    
    public String requestLocalFileProperty(String[] src){
        return AsUIManager.getInstance().requestLocalFileProperty(src);
    }
    
    public String getLocalFilePropertyStatus(int taskID){
        return AsUIManager.getInstance().getLocalFileProperty(taskID);
    }
    
    public String cancelLocalFileOp(int taskID){
        return AsUIManager.getInstance().cancelLocalFileOperation(taskID);
    }

    public String openFileWithApplication(String[] src){
        return AsUIManager.getInstance().openFileWithApplication(src);
    }

    public void debugPrintln(String str){
        if(debugEnable){
            System.out.println(str);
        }
    }

    /**
     * Any exception is printed and init returns normally. In that case the page may never receive
     * enableJavaUpload.
     */
    @Override
    public void init() {
        try {
            Package p=getClass().getPackage();
            System.out.println("Velveza File Manager Version: "+p.getImplementationVersion());
            
            System.setProperty("file.encoding","UTF8");
            debugPrintln("default Charset: "+Charset.defaultCharset());
            String fileEncoding = System.getProperty("file.encoding");
            debugPrintln("file.encoding:"+fileEncoding);

            debugPrintln("Velveza File Transfer init...");
            // Releasing first means a reloaded applet gets a fresh manager rather than one still
            // tied to an earlier instance.
            AsUIManager.release();
            AsUIManager manager=AsUIManager.getInstance();
            manager.setMainApplet(this);
            manager.setLookAndFeel(AsUIManager.STYLE_SYSTEM);
            manager.initServiceThread();
            // The manager's service thread is running before the worker is created, so the
            // worker's first command can already reach it.
            manager.runServiceThread();
            initWorker();
            // Tells the page that Java upload is ready. This is only sent once every step above
            // has succeeded.
            CallJs("enableJavaUpload");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initWorker(){
        worker = new Thread(){
            public void run() {
                while (keepRunning) {
                    try {
                        if(todo!=null){
                            System.out.println("worker: ["+todo+"]");
                            AsUIManager.getInstance().setLogEnableOption(enableAccessLog);
                            // Only 'U' means upload; any other first character takes the download
                            // branch.
                            if(todo.charAt(0)=='U'){
                                String[] results=AsUIManager.getInstance().uploadBrowser();
                                if(results!=null){
                                    for (String s: results) {
                                        // Here the folder flag is read from the file system,
                                        // whereas addUploadTasks reads it from the entry's first
                                        // digit.
                                        AsUIManager.getInstance().addUploadTask(s,serverPhypath,priority, new File(s).isDirectory()?1:0,skipFile);
                                    }
                                    CallJs("openUpTaskMonitor");
                                }
                            }else{
                                String result=AsUIManager.getInstance().downloadBrowser();
                                if(result!=null){                                    
                                    // In this branch the download monitor opens before the tasks
                                    // are queued, which is the reverse of the upload branch.
                                    CallJs("openDownTaskMonitor");
                                    if(serverMultiPhypath.length==0){
                                        AsUIManager.getInstance().addDownloadTask(serverPhypath,result,priority,isDir[0],skipFile);
                                    }else{
                                        for(int i=0;i<serverMultiPhypath.length;i++){
                                            AsUIManager.getInstance().addDownloadTask(serverMultiPhypath[i],result,priority,isDir[i],skipFile);
                                        }
                                    }                                        
                                }
                            }
                            CallJs("releaseWindow",'"'+todo.substring(1)+'"');
                            todo=null;
                        }else{
                            Thread.sleep(300);
                        }
                    } catch (final InterruptedException e) {
                        // stop interrupts the worker. The pending command is dropped, and the loop
                        // then sees keepRunning as false and ends.
                        todo=null;
                    } catch (final Exception e) {
                        // For any other failure the command is dropped without calling
                        // releaseWindow, and the loop continues.
                        todo=null;
                        System.out.println("worker Thread exception: "+e);
                        e.printStackTrace();
                    }
                }
            }
        };
        worker.start();
    }

    @Override
    public void start() {
        debugPrintln("Velveza File Transfer start...");
        keepRunning=true;
        // The worker is only re-created when one existed and has ended. The first start after init
        // leaves the running worker alone.
        if(worker!=null && !worker.isAlive())initWorker();   // stop() ended it
    }

    @Override
    public void stop() {
        try{
            keepRunning=false;                            
            // The interrupt cuts the 300 ms sleep short so that the loop can see the cleared flag
            // without delay.
            if(worker!=null)worker.interrupt();
        }catch(Exception e){}
        debugPrintln("Velveza File Transfer stop...");
    }

    @Override
    public void destroy() {
        // Only prints a debug line; the manager and its service thread are not released here.
        debugPrintln("Velveza File Transfer destroy...");
    }
    
}
