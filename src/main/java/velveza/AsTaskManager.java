/*
 * Queues upload and download requests in two priority queues, each drained by its own dispatcher
 * thread that hands one task at a time to a transfer worker and then files the task as finished or
 * aborted. A single shared manager holds the queues, the currently running task of each direction,
 * the finished and aborted lists and the server and user settings that every new Task copies.
 * Public methods let the UI add, reprioritise, remove, restart and list tasks, and run local file
 * operations outside the queues. Progress travels through each task's TaskReport, and events go to
 * two UI listeners kept in a fixed order. startTaskThreads must run before any queued task is
 * taken up.
 */
package velveza;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.PriorityQueue;

public class AsTaskManager
{
    // Tag
    static final String DOWNLOAD_DISPATCHER = "Download_Dispatcher";
    /**
     * Dispatcher names; run and its catch blocks compare against them, ignoring case, to choose
     * which worker field and which listener a thread uses.
     */
    static final String UPLOAD_DISPATCHER = "Upload_Dispatcher";

    // Exception Output Message
    static final String NULL_EX_MSG = "The element from Task Queue is NULL";
    static final String INTERRUPT_EX_MSG = "Thread is interrupted";

    // Status output message
    static final String NEWLINE = "\n";
    static final String SPACE = " ";
    /**
     * Sizes dispatcherSet, which holds one download and one upload dispatcher.
     */
    static final int NUM_DISPATCHER = 2;

    // Listener order in ArrayList
    static final int DOWNLOAD = 0;
    /**
     * These indices also select slots in dispatcherSet. The constructor adds the download listener
     * first and the upload listener second, so the values 0 and 1 must keep that order.
     */
    static final int UPLOAD = 1;

    // Socket port
    static final int SOCKET_PORT = 8000;

    // Status
    public enum RequestType
    {
        DOWNLOAD,
        UPLOAD,
        FILE_DELETE,
        FILE_RENAME,
        FILE_PROPERTY,
        NONE;
    }

    /**
     * NONE is ignored by TaskReport.setState, so it never replaces a state that is already set.
     */
    public enum TaskStateType
    {
        PENDING,
        STARTED,
        DONE,
        INTERRUPT,
        NONE;
    }

    /**
     * Declaration order sets Task.compareTo, because enums compare by ordinal: HIGH ranks lowest,
     * so it comes out of the priority queue first, then MEDIUM, LOW and NONE.
     */
    public enum TaskPriority
    {
        HIGH,
        MEDIUM,
        LOW,
        NONE;
    }

    public enum TransferDataType
    {
        FILE,
        DIRECTORY,
        LOCAL,
        NONE;
    }

    // private static member
    private static AsTaskManager taskmgr;
    /**
     * These static settings are copied into each Task as it is constructed, so a change reaches
     * only tasks built after it.
     */
    private static UserInfo userAccount;
    /**
     * Set by setServerInfo and reset to empty by the constructor; held in a static field, so every
     * manager instance sees the same value.
     */
    private static String serverAddr;
    private static String serverUri;
    private static int serverPort;
    private static boolean enAccessLog;
    private static boolean enHttpsProto;

    // Debug flag
    private boolean debug;

    // Queue
    private TaskQueue tqUpload;
    /**
     * Each queue is drained by its own dispatcher; callers lock the queue object itself, which is
     * also the monitor of its synchronized methods.
     */
    private TaskQueue tqDownload;
    /**
     * Filled by the worker listeners when a task's report ends in DONE; the abort lists receive
     * tasks whose report ends in INTERRUPT.
     */
    private List<Task> upFinishedList;      // finished task list
    private List<Task> downFinishedList;    // finished task list
    private List<Task> upAbortList;         // aborted task list
    private List<Task> downAbortList;       // aborted task list
    /**
     * Each entry is the report given to a local worker; it stays here until
     * removeLocalFileOpStatus, even after the worker is cancelled.
     */
    private List<TaskReport> fileOpList;    // local file operation finished task list
    private List<AsFileOperationWorker> fileOpWorkerList;    // local file operation Worker list

    // Running task
    private Task curUpload;
    /**
     * Set when a dispatcher starts a worker and cleared by that worker's listener on DONE or
     * INTERRUPT; getCurrent*Status returns null while it is unset.
     */
    private Task curDownload;

    // Activity Listener
    List<AsUIManager.Listener> listeners;

    // (Upload/Download) Workers
    private AsTransferWorker uploadWorker;
    /**
     * At most one live worker per direction; a dispatcher replaces the field each time it starts a
     * task, and the cancel methods act on whichever worker it holds.
     */
    private AsTransferWorker downloadWorker;

    // Interface for Task
    interface StatusBuffer
    {
        /**
         * Writers are the worker threads, readers the UI; TaskReport implements these methods as
         * synchronized so both sides can use one report at once.
         */
        void setProgress(int progress);
        void setState(TaskStateType state);
        void setFileName(String fileName);
        void setSpeed(float spdRate);
        void setRemainTime(float remainTime);
        void setEventMessage(String message);
        void setErrorCode(int errno);
        String getFormatProgress();
        int getProgress();
        TaskStateType getState();
        String getFileName();
        String getSpeed();
        String getRemainTime();
        int getTaskID();
        String getEventMessage();
        int getErrorCode();
    }

    // Socket server info
    class ServerInfo
    {
        String host;
        String uri;
        int port;

        /**
         * Defaults are an empty host and uri and SOCKET_PORT; Task constructors overwrite all
         * three straight away with the static settings.
         */
        public ServerInfo()
        {
            host = "";
            uri = "";
            port = SOCKET_PORT;
        }
    }

    class UserInfo
    {
        /**
         * Holds the account name that the dispatcher passes to each transfer worker it creates.
         */
        String user;

        public UserInfo()
        {
            user = "";
        }

        public UserInfo(String user)
        {
            this.user = user;
        }
    }


    /**
     * Holds the live status of one task or local operation: progress, state, speed, time
     * remaining, counts and messages. Workers write these fields while UI code reads them, so
     * every accessor is synchronized on the report. It also converts raw numbers into display
     * strings: speed in kB/s, MB/s, GB/s or Dir/s, size in B, KB, MB or GB, and time as hours,
     * minutes and seconds.
     */
    class TaskReport implements StatusBuffer
    {
        // Member variables
        private int progress;
        private String filename;
        private float speed;
        private float remain;
        private TaskStateType state;
        private int taskID;
        private TaskPriority priority;
        private String eventMessage;
        private int errno;
        private String dstpath;
        private TransferDataType type;
        private long totalSize;
        private int totalFiles;
        private int totalFolder;
        private boolean isFolderVisited;
        private String modifyDate;

        // Constructor
        public TaskReport(int id, TransferDataType type)
        {
            // This constructor gives MEDIUM priority; Task always uses the other one, so a
            // Task-owned report takes the task's priority instead.
            progress = 0;
            filename = null;
            speed = 0;
            remain = 0;
            state = TaskStateType.PENDING;
            taskID = id;
            eventMessage = "";
            errno = 0;
            dstpath = "";
            priority = TaskPriority.MEDIUM;
            this.type = type;
            totalSize = 0L;
            totalFiles = 0;
            totalFolder = 0;
            isFolderVisited = false;
            modifyDate = "";
        }
        // Constructor
        public TaskReport(int id, TaskPriority priority, TransferDataType type)
        {
            // Starts in PENDING with zero counters, an empty destination and a null file name; the
            // wait-queue getters fill the file name later.
            progress = 0;
            filename = null;
            speed = 0;
            remain = 0;
            state = TaskStateType.PENDING;
            taskID = id;
            eventMessage = "";
            errno = 0;
            dstpath = "";
            this.priority = priority;
            this.type = type;
            totalSize = 0L;
            totalFiles = 0;
            totalFolder = 0;
            isFolderVisited = false;
            modifyDate = "";
        }

        // Member function
        public synchronized int getTaskID() { return taskID; }

        public synchronized void setProgress(int progress) { this.progress = progress; }

        /**
         * Only the four real states are stored; NONE falls through to default and leaves the
         * previous state in place.
         */
        public synchronized void setState(TaskStateType type)
        {
            switch (type)
            {
                case PENDING:
                    state = TaskStateType.PENDING;
                    break;
                case STARTED:
                    state = TaskStateType.STARTED;
                    break;
                case DONE:
                    state = TaskStateType.DONE;
                    break;
                case INTERRUPT:
                    state = TaskStateType.INTERRUPT;
                    break;
                default:
                    break;
            }
        }

        public synchronized void setFileName(String fileName) { filename = fileName; }

        public synchronized void setSpeed(float spdRate) { speed = spdRate; }

        public synchronized void setRemainTime(float remainTime) { remain = remainTime; }

        public synchronized void setEventMessage(String message) { eventMessage = message; }

        public synchronized void setErrorCode(int errno) { this.errno = errno; }

        public synchronized void setDestinationPath(String path) { dstpath = path; }

        public synchronized void setTransferDataType(TransferDataType type) { this.type = type; }

        public synchronized void setTotalSize(long totalSize) { this.totalSize = totalSize; }
        public synchronized void setFolderVisitState(boolean state) { isFolderVisited = state; }
        public synchronized void setEvalFileNumber(int files) { totalFiles = files; }
        public synchronized void setEvalDirNumber(int folder) { totalFolder = folder; }
        public synchronized void setFileModifyDate(String date) { modifyDate = date; }

        /**
         * Pads to three digits, so 7 gives "  7%" and 100 gives "100%".
         */
        public synchronized String getFormatProgress() { return String.format("%3d%%", progress); }

        public synchronized int getProgress() { return progress; }

        public synchronized TaskStateType getState() { return state; }

        public synchronized String getFileName() { return filename; }

        /**
         * Treats speed as bytes per second. With 3145728 it divides once to 3072 KB, which is
         * above 1024, so it divides again and returns "3.00 MB/s".
         */
        public synchronized String getSpeed()
        {
            String unit = "";
            float spd = speed;

            // Invalid speed is shown as zero
            if (Float.isInfinite(spd) || Float.isNaN(spd))
                return String.format("%.2f", 0f);

            // Only folders counted: rate in directories
            if (totalSize == 0L && totalFolder > 0)
            {
                // Reached when no bytes were counted but folders were, so the rate counts
                // directories and is printed with no decimals, for example "12 Dir/s".
                unit = " Dir/s";
                return String.format("%.0f", spd) + unit;
            }

            // Convert unit from bytes to KB
            spd = spd / 1024;
            // The value is in KB here, so more than 1024*1024 KB means more than 1 GB per second,
            // and the second division brings it to GB.
            if (spd > 1024 * 1024)
            {
                unit = " GB/s";
                spd = spd / (1024 * 1024);
            }
            else if (spd > 1024)
            {
                unit = " MB/s";
                spd = spd / 1024;
            }
            else
                unit = " kB/s";

            return String.format("%.2f", spd) + unit;
        }

        /**
         * Rounds the seconds left and splits them. For 3725.4: it rounds to 3725, h = 1 leaves
         * 125, m = 2 leaves 5, giving "   1:02:05" with hours padded to four places.
         */
        public synchronized String getRemainTime()
        {
            int lefttime = Math.round(remain);

            int h = lefttime / 3600;
            lefttime -= h * 3600;
            int m = lefttime / 60;
            lefttime -= m * 60;
            int s = lefttime;

            return String.format("%4d:%02d:%02d", h, m, s);
        }

        public synchronized String getPriority() { return priority.toString(); }

        public synchronized String getEventMessage() { return eventMessage; }

        public synchronized int getErrorCode() { return errno; }

        public synchronized String getDestinationPath() { return dstpath; }

        public synchronized TransferDataType getTransferDataType() { return type; }

        public synchronized long getTotalSize() { return totalSize; }
        public synchronized int getTotalFile() { return totalFiles; }
        /**
         * Picks the largest unit that the size strictly exceeds. 1572864 bytes is above 1048576,
         * so it returns "1.5MB"; exactly 1024 bytes is not above 1024 and gives "1024.0B".
         */
        public synchronized String getUnitTotalSize()
        {
            String unit = "";
            double sz = 0.0;

            if (totalSize > 1073741824L)
            {
                sz = totalSize / 1073741824.0;
                unit = "GB";
            }
            else if (totalSize > 1048576L)
            {
                sz = totalSize / 1048576.0;
                unit = "MB";
            }
            else if (totalSize > 1024L)
            {
                sz = totalSize / 1024.0;
                unit = "KB";
            }
            else
            {
                sz = totalSize;
                unit = "B";
            }

            return String.format("%.1f", sz) + unit;
        }
        public synchronized int getTotalFolder() { return totalFolder; }
        public synchronized boolean isFolderVisited() { return isFolderVisited; }
        /**
         * Example: 12 files and 3 folders give "File:12/Dir:3".
         */
        public synchronized String getFileVisitorStatus()
        {
            return String.format("File:%d/Dir:%d", totalFiles, totalFolder);
        }
        public synchronized String getFileModifyDate() { return modifyDate; }
    }

    /**
     * Describes one queued request: what to do, the source and destination paths, the server it
     * targets and its priority. The ID is the object's hashCode, so a restarted task is a new
     * object with a new ID. Its report carries the same ID and priority and is what the UI sees.
     * Tasks are ordered only by priority, which is how the priority queues rank them.
     */
    class Task implements Comparable<Task>
    {
        public RequestType request;
        private String srcpath;
        private String dstpath;
        private ServerInfo srvInfo;
        private int taskID;
        private TaskPriority priority;
        public TaskReport report;
        public TransferDataType transferType;
        private boolean skipFile;

        public Task()
        {
            // A default task has LOW priority and no request; like the other constructors it
            // copies the current static server settings.
            request = RequestType.NONE;
            srcpath = "";
            dstpath = "";
            srvInfo = new ServerInfo();
            srvInfo.host = serverAddr;
            srvInfo.uri = serverUri;
            srvInfo.port = serverPort;
            taskID = this.hashCode();
            priority = TaskPriority.LOW;
            transferType = TransferDataType.NONE;
            report = new TaskReport(taskID, priority, transferType);
            skipFile = false;
        }

        /**
         * Same as the six-argument constructor with skipping of files turned off.
         */
        public Task(RequestType req, String srcspec, String dstspec, TaskPriority priority, TransferDataType type)
        {

            request = req;
            srcpath = srcspec;
            dstpath = dstspec;
            srvInfo = new ServerInfo();
            srvInfo.host = serverAddr;
            srvInfo.uri = serverUri;
            srvInfo.port = serverPort;
            taskID = this.hashCode();
            this.priority = priority;
            transferType = type;
            report = new TaskReport(taskID, this.priority, transferType);
            report.setDestinationPath(dstpath);
            skipFile = false;
        }

        /**
         * Restart methods use this constructor, passing on the old task's request, paths,
         * priority, type and skip flag; the server info and ID come out fresh.
         */
        public Task(RequestType req, String srcspec, String dstspec, TaskPriority priority,
                TransferDataType type, boolean enableSkip)
        {

            request = req;
            srcpath = srcspec;
            dstpath = dstspec;
            srvInfo = new ServerInfo();
            srvInfo.host = serverAddr;
            srvInfo.uri = serverUri;
            srvInfo.port = serverPort;
            taskID = this.hashCode();
            this.priority = priority;
            transferType = type;
            report = new TaskReport(taskID, this.priority, transferType);
            report.setDestinationPath(dstpath);
            skipFile = enableSkip;
        }

        public String getSourcePath() { return srcpath; }

        public String getDestinationPath() { return dstpath; }

        public ServerInfo getServerInfo() { return srvInfo; }

        public void setTaskID(int id) { taskID = id; }

        public int getTaskID() { return taskID; }

        /**
         * Updates the report as well, so the UI shows the new priority. The priority queue does
         * not reorder an element in place, which is why the callers remove the task first and add
         * it again.
         */
        public void setPriority(TaskPriority priority) { this.priority = priority; report.priority = priority; }

        public String getPriority() { return priority.toString(); }

        @Override
        public int compareTo(Task other)
        {
            // Ordinal comparison: HIGH against LOW gives a negative value, so HIGH sorts first
            // both in the PriorityQueue and in Arrays.sort.
            return priority.compareTo(other.priority);
        }

        public boolean canSkipFile() { return skipFile; }
    }

    /**
     * Thread-safe wrapper around a PriorityQueue whose synchronized methods let dispatcher threads
     * block until work arrives. Callers that iterate hold the wrapper's monitor so no task is
     * added or taken while they walk it.
     */
    class TaskQueue
    {
        private PriorityQueue<Task> queue;

        public TaskQueue()
        {
            queue = new PriorityQueue<Task>();
        }

        /**
         * The iterator runs in heap order, not priority order, and stays valid only while the
         * caller holds this object's monitor, as every caller here does with synchronized (tq...).
         */
        public synchronized Iterator<Task> getIterator()
        {
            return queue.iterator();
        }

        public synchronized void addTask(Task obj)
        {
            queue.offer(obj);
            // Wakes one thread blocked in getTask; each queue has one dispatcher, so one notify is
            // enough to hand it the new task.
            notify();
        }

        /**
         * Blocks the calling dispatcher until a task is present and then removes the head, which
         * is the task with the highest priority. wait releases the monitor, so addTask can still
         * get in.
         */
        public synchronized Task getTask() throws InterruptedException
        {
            // The while loop, not an if, rechecks emptiness after each wakeup, so poll never runs
            // on an empty queue and null is not returned.
            while (queue.isEmpty())
                wait();
            return queue.poll();
        }

        public synchronized int getSize()
        {   // Get the size of Task queue
            return queue.size();
        }

        /**
         * A snapshot taken under the lock; the sorted getters sort this copy, leaving the queue's
         * heap untouched.
         */
        public synchronized Object[] toArray()
        {
            return queue.toArray();
        }

        public synchronized void removeAll()
        {
            queue.clear();
        }
    }

    /**
     * One thread per direction pulls tasks from its queue and starts an AsTransferWorker for each
     * upload or download. It shares a semaphore with every worker it creates and waits on it
     * before checking whether the current task has left STARTED, so a new task begins only after
     * the previous one is done or interrupted. A listener on each worker forwards messages to the
     * UI and moves the task to the finished or abort list once its state settles.
     */
    class TaskDispatcher extends Thread
    {
        TaskQueue queue;
        TaskReport report;
        String name;
        /**
         * With WORKINGROW at 0, bWorkingRow is false and status starts true; these two flags
         * decide where in the loop the next task is taken.
         */
        final int WORKINGROW = 0;
        /**
         * The same semaphore is handed to each worker this dispatcher creates, so each later
         * acquireLock waits on the current worker.
         */
        AsSemaphore semaphore;

        TaskDispatcher(TaskQueue tq, String name)
        {
            queue = tq;
            report = null;
            this.name = name;
            semaphore = new AsSemaphore();
        }

        @Override
        public void run()
        {
            boolean bWorkingRow = !(WORKINGROW == 0);
            boolean status = WORKINGROW == 0;
            Task task = null;

            try
            {
                while (true)
                {
                    // True only on the first pass, when status is still true: the task is taken
                    // here because no worker exists yet and the lock step is skipped.
                    if (status == !bWorkingRow)
                    {   // get the task from the task queue (internal)
                        task = queue.getTask();
                        report = task.report;
                    }

                    // First pass: no worker yet, so there is nothing to wait on. Later passes
                    // always have a worker set, so the thread waits here before looking at the
                    // task's state.
                    if (name.equalsIgnoreCase(UPLOAD_DISPATCHER)
                            && uploadWorker != null)
                    {
                        semaphore.acquireLock();    // wait for unlock
                    }
                    else if (name.equalsIgnoreCase(DOWNLOAD_DISPATCHER)
                            && downloadWorker != null)
                    {
                        semaphore.acquireLock();    // wait for unlock
                    }

                    // A task still STARTED means the last worker has not finished, so the loop
                    // goes round to wait again. Trace: the first pass takes task A and starts it;
                    // the next pass waits, sees A DONE, takes B and starts it.
                    if (report.getState() != TaskStateType.STARTED)
                    {
                        // Once status has been set to false, every later task is taken here, after
                        // the wait, rather than at the top of the loop.
                        if (status == bWorkingRow)
                        {
                            task = queue.getTask();
                            report = task.report;
                        }

                        // The anonymous listener needs an effectively final reference, and task is
                        // reassigned each pass; constTask keeps the listener tied to the task it
                        // was made for.
                        Task constTask = task;
                        switch (task.request)
                        {
                            case UPLOAD:
                                // Clears the field holding the previous worker, posting a message
                                // to the listener, before the new worker is stored in it.
                                cleanUploadWorker();
                                uploadWorker = new AsTransferWorker(task, semaphore);
                                uploadWorker.setUserAccount(userAccount.user);
                                uploadWorker.setFileAccessLog(enAccessLog);
                                uploadWorker.setHttpsConnection(enHttpsProto);
                                // Recorded before execute so getCurrentUploadStatus can return
                                // this task's report as soon as the worker starts writing to it.
                                curUpload = task;
                                // Add listener for event notification
                                uploadWorker.addPropertyChangeListener(new PropertyChangeListener() {
                                    public void propertyChange(PropertyChangeEvent evt)
                                    {
                                        // Only "msg" events are handled; each forwards the text to
                                        // the upload listener and then checks whether the task has
                                        // reached a final state.
                                        if ("msg".equals(evt.getPropertyName()))
                                        {
                                            listeners.get(UPLOAD).onMessageEvent(evt.getNewValue().toString() + NEWLINE);
                                            // The report's state is read right after the message,
                                            // so a task lands in a list only when a message
                                            // arrives after the worker has set DONE or INTERRUPT.
                                            if (constTask.report.state == TaskStateType.DONE)
                                            {
                                                upFinishedList.add(constTask);
                                                curUpload = null;
                                            }
                                            else if (constTask.report.state == TaskStateType.INTERRUPT)
                                            {
                                                upAbortList.add(constTask);
                                                curUpload = null;
                                            }
                                        }
                                    }
                                });
                                // Runs the worker off this thread; the dispatcher goes straight
                                // back to the loop and then waits on the semaphore.
                                uploadWorker.execute();
                                break;
                            case DOWNLOAD:
                                // Mirrors the upload case with the download worker field,
                                // curDownload, the download listener and the download lists.
                                cleanDownloadWorker();
                                downloadWorker = new AsTransferWorker(task, semaphore);
                                downloadWorker.setUserAccount(userAccount.user);
                                downloadWorker.setFileAccessLog(enAccessLog);
                                downloadWorker.setHttpsConnection(enHttpsProto);
                                curDownload = task;
                                // Add listener for event notification
                                downloadWorker.addPropertyChangeListener(new PropertyChangeListener() {
                                    public void propertyChange(PropertyChangeEvent evt)
                                    {
                                        if ("msg".equals(evt.getPropertyName()))
                                        {
                                            listeners.get(DOWNLOAD).onMessageEvent(evt.getNewValue().toString() + NEWLINE);
                                            if (constTask.report.state == TaskStateType.DONE)
                                            {
                                                downFinishedList.add(constTask);
                                                curDownload = null;
                                            }
                                            else if (constTask.report.state == TaskStateType.INTERRUPT)
                                            {
                                                downAbortList.add(constTask);
                                                curDownload = null;
                                            }
                                        }
                                    }
                                });
                                downloadWorker.execute();
                                break;
                            default:
                                break;
                        }   // end of switch ~
                        // From here on, tasks are taken only after the wait on the semaphore.
                        status = bWorkingRow;
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Either dispatcher reaching this point empties both queues and both finished
                // lists, then reports the interrupt to its own listener; the thread then ends.
                tqUpload.removeAll();
                tqDownload.removeAll();
                upFinishedList.clear();
                downFinishedList.clear();
                if (name.equalsIgnoreCase(UPLOAD_DISPATCHER))
                    listeners.get(UPLOAD).onMessageEvent(UPLOAD_DISPATCHER + SPACE + INTERRUPT_EX_MSG + NEWLINE);
                else if (name.equalsIgnoreCase(DOWNLOAD_DISPATCHER))
                    listeners.get(DOWNLOAD).onMessageEvent(DOWNLOAD_DISPATCHER + SPACE + INTERRUPT_EX_MSG + NEWLINE);
            }
            catch (NullPointerException e)
            {
                // Same clean-up as for an interrupt, with the NULL message, followed by a stack
                // trace; this dispatcher thread does not restart itself.
                tqUpload.removeAll();
                tqDownload.removeAll();
                upFinishedList.clear();
                downFinishedList.clear();
                if (name.equalsIgnoreCase(UPLOAD_DISPATCHER))
                    listeners.get(UPLOAD).onMessageEvent(UPLOAD_DISPATCHER + SPACE + NULL_EX_MSG + NEWLINE);
                else if (name.equalsIgnoreCase(DOWNLOAD_DISPATCHER))
                    listeners.get(DOWNLOAD).onMessageEvent(DOWNLOAD_DISPATCHER + SPACE + NULL_EX_MSG + NEWLINE);

                e.printStackTrace();
            }
        }
    }   // End of class TaskDispatcher


    /**
     * Indexed by DOWNLOAD and UPLOAD; filled by startTaskThreads.
     */
    private TaskDispatcher[] dispatcherSet = new TaskDispatcher[NUM_DISPATCHER];

    // Private function
    private AsTaskManager()
    {
        // Built only through getInstance. The listener list, server settings and account are set
        // up here, so a manager created after release starts with empty settings.
        debug = false;
        tqUpload = new TaskQueue();
        tqDownload = new TaskQueue();
        uploadWorker = null;
        downloadWorker = null;
        curUpload = null;
        curDownload = null;
        upFinishedList = new ArrayList<Task>();
        downFinishedList = new ArrayList<Task>();
        upAbortList = new ArrayList<Task>();
        downAbortList = new ArrayList<Task>();
        fileOpList = new ArrayList<TaskReport>();
        fileOpWorkerList = new ArrayList<AsFileOperationWorker>();
        listeners = new ArrayList<AsUIManager.Listener>();
        // Download listener first, at index 0, then upload at index 1, matching the DOWNLOAD and
        // UPLOAD constants.
        listeners.add(AsUIManager.getInstance().new EventListener("download listener"));
        listeners.add(AsUIManager.getInstance().new EventListener("upload listener"));
        serverAddr = "";
        serverUri = "";
        serverPort = SOCKET_PORT;
        userAccount = new UserInfo();
    }

    // Clean worker object
    private void cleanUploadWorker()
    {
        // When a worker exists, the listener is told before the reference is dropped; with no
        // worker the call does nothing.
        if (uploadWorker != null)
        {
            listeners.get(UPLOAD).onMessageEvent("cleanUploadWorker");
            uploadWorker = null;
        }
    }

    private void cleanDownloadWorker()
    {
        if (downloadWorker != null)
        {
            listeners.get(DOWNLOAD).onMessageEvent("cleanDownloadWorker");
            downloadWorker = null;
        }
    }

    // Private function
    private void debugPrintf(String format, Object args)
    {
        // Takes a single format argument; prints only when setDebugFlag has turned debug on.
        if (debug)
            System.out.format(format, args);
    }

    // Public function
    public static void release()
    {
        // Drops the shared instance so the next getInstance builds a new one with fresh queues and
        // settings; System.gc only asks the JVM to collect.
        if (taskmgr != null)
            taskmgr = null;
        System.gc();
    }

    static public AsTaskManager getInstance()
    {
        // Created lazily on the first call; later calls return the same manager until release.
        if (taskmgr == null)
            taskmgr = new AsTaskManager();
        return taskmgr;
    }

    public Object clone() throws CloneNotSupportedException
    {   // Singleton pattern
        // Refusing to clone keeps the manager a single shared instance.
        throw new CloneNotSupportedException();
    }

    public void setServerInfo(String host, int port, boolean enHTTPS)
    {   // Set socket server info
        // These fields are static, so the values apply to every Task created after this call;
        // queued tasks keep the ServerInfo they copied when built.
        this.serverAddr = host;
        this.serverUri = "";
        this.serverPort = port;
        this.enHttpsProto = enHTTPS;
    }

    public void setServerInfo(String host, String uri, int port, boolean enHTTPS)
    {   // Set socket server info
        this.serverAddr = host;
        this.serverUri = uri;
        this.serverPort = port;
        this.enHttpsProto = enHTTPS;
    }

    public void setUserInfo(String userName)
    {   // Set NAS UserName
        // Changes the static account's name; dispatchers read it when they create each worker.
        this.userAccount.user = userName;
    }

    public void setDebugFlag(boolean status)
    {
        // One switch sets this manager's flag and the static debug flags of the worker, visitor,
        // connection and file-operation classes.
        debug = status;
        AsTransferWorker.debug = status;
        AsFileVisitor.debug = status;
        AsHttpConnection.debug = status;
        AsFileOperationWorker.debug = status;
    }

    public void startTaskThreads()
    {
        // Start dispatcher thread
        dispatcherSet[DOWNLOAD] = new TaskDispatcher(tqDownload, DOWNLOAD_DISPATCHER);
        // Each dispatcher blocks in getTask until its queue has work; tasks added before this call
        // wait in the queue and are taken up once it has run.
        dispatcherSet[DOWNLOAD].start();

        dispatcherSet[UPLOAD] = new TaskDispatcher(tqUpload, UPLOAD_DISPATCHER);
        dispatcherSet[UPLOAD].start();
    }

    public void addUlTask(RequestType req, String srcpath, String dstpath, TaskPriority priority, TransferDataType dataType, boolean skipFile)
    {
        // Locks the queue object itself, the same monitor addTask uses, so adding cannot
        // interleave with a caller that is iterating the queue.
        synchronized (tqUpload)
        {
            tqUpload.addTask(new Task(req, srcpath, dstpath, priority, dataType, skipFile));
        }
    }

    public void addDlTask(RequestType req, String srcpath, String dstpath, TaskPriority priority, TransferDataType dataType, boolean skipFile)
    {
        synchronized (tqDownload)
        {
            tqDownload.addTask(new Task(req, srcpath, dstpath, priority, dataType, skipFile));
        }
    }

    public void setUlTaskPriority(int taskID, TaskPriority priority)
    {
        // IDs below zero are rejected before the queue is locked.
        debugPrintf("set Upload Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        synchronized (tqUpload)
        {
            // Searched in heap order; the first task with a matching ID is the one changed.
            Iterator<Task> itr = tqUpload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                if (tmpTask.getTaskID() == taskID)
                {
                    itr.remove();   // the queue orders a task as it goes in
                    tmpTask.setPriority(priority);
                    // Re-inserting puts the task back in its new priority position, and the notify
                    // in addTask wakes the dispatcher if it was waiting.
                    tqUpload.addTask(tmpTask);
                    listeners.get(UPLOAD).onMessageEvent("setUlTaskPriority");
                    return;
                }
            }
        }
    }

    public void setDlTaskPriority(int taskID, TaskPriority priority)
    {
        debugPrintf("set Download Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        synchronized (tqDownload)
        {
            Iterator<Task> itr = tqDownload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                if (tmpTask.getTaskID() == taskID)
                {
                    itr.remove();   // the queue orders a task as it goes in
                    tmpTask.setPriority(priority);
                    tqDownload.addTask(tmpTask);
                    listeners.get(DOWNLOAD).onMessageEvent("setDlTaskPriority");
                    return;
                }
            }
        }
    }

    public void setUlAbortTaskPriority(int taskID, TaskPriority priority)
    {
        debugPrintf("set Upload Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        // Aborted tasks are in a plain list, so the new priority is just stored; it takes effect
        // when restartUlAbortTask copies it into a new task.
        synchronized (upAbortList)
        {
            ListIterator<Task> itr = upAbortList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    tmpTask.setPriority(priority);
                    listeners.get(UPLOAD).onMessageEvent("setUlAbortTaskPriority");
                    return;
                }
            }
        }
    }

    public void setDlAbortTaskPriority(int taskID, TaskPriority priority)
    {
        debugPrintf("set Upload Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        synchronized (downAbortList)
        {
            ListIterator<Task> itr = downAbortList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    tmpTask.setPriority(priority);
                    listeners.get(DOWNLOAD).onMessageEvent("setUlAbortTaskPriority");
                    return;
                }
            }
        }
    }

    /**
     * Only tasks still waiting in the queue can be removed this way; a running task is not in the
     * queue and is stopped by cancelUploadThread.
     */
    public void removeUlTask(int taskID)
    {
        debugPrintf("remove Upload Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        synchronized (tqUpload)
        {
            Iterator<Task> itr = tqUpload.getIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    // Iterator.remove on the PriorityQueue keeps the heap ordered; the method
                    // returns after the first match.
                    itr.remove();
                    listeners.get(UPLOAD).onMessageEvent("removeUlTask");
                    return;
                }
            }
        }
    }

    public void removeUlAbortTask(int taskID)
    {
        if (taskID < 0)
        {
            return;
        }

        synchronized (upAbortList)
        {
            ListIterator<Task> itr = upAbortList.listIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                    listeners.get(UPLOAD).onMessageEvent("removeUlAbortTask");
                    return;
                }
            }
        }
    }

    /**
     * Empties the waiting queue and the abort list, then cancels any running worker; finished
     * tasks stay in upFinishedList.
     */
    public void removeUlAllTask()
    {
        synchronized (tqUpload)
        {
            tqUpload.removeAll();
            listeners.get(UPLOAD).onMessageEvent("removeUlAllTask");
        }
        synchronized (upAbortList)
        {
            upAbortList.clear();
        }
        // Called outside the queue lock, after the queue is empty, so the dispatcher finds nothing
        // to start once the worker stops.
        cancelUploadThread();
    }

    public void removeDlTask(int taskID)
    {
        debugPrintf("remove Download Task %s", "tid:" + taskID);
        if (taskID < 0)
        {
            return;
        }

        synchronized (tqDownload)
        {
            Iterator<Task> itr = tqDownload.getIterator();

            while (itr.hasNext())
            {
                // The scan continues after a match, so every queued task with this ID is removed
                // and the listener is told once for each.
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                    listeners.get(DOWNLOAD).onMessageEvent("removeDlTask");
                }
            }
        }
    }

    public void removeDlAbortTask(int taskID)
    {
        if (taskID < 0)
        {
            return;
        }

        synchronized (downAbortList)
        {
            ListIterator<Task> itr = downAbortList.listIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                    listeners.get(DOWNLOAD).onMessageEvent("removeDlAbortTask");
                    return;
                }
            }
        }
    }

    public void removeDlAllTask()
    {
        synchronized (tqDownload)
        {
            tqDownload.removeAll();
            listeners.get(DOWNLOAD).onMessageEvent("removeDlAllTask");
        }
        synchronized (downAbortList)
        {
            downAbortList.clear();
        }
        cancelDownloadThread();
    }

    public void cancelUploadThread()
    {
        if (uploadWorker != null)
        {
            // Cancels the worker, stops its file visitor thread, then blocks until the worker
            // reports it has cancelled.
            uploadWorker.cancel(true);
            uploadWorker.terminateVisitorThread();
            uploadWorker.waitThreadCancelled();
        }
    }

    public void cancelDownloadThread()
    {
        // Cancels the worker and stops its visitor thread but, unlike the upload path, returns
        // without waiting for the cancel to finish.
        if (downloadWorker != null)
        {
            downloadWorker.cancel(true);
            downloadWorker.terminateVisitorThread();
        }
    }

    public Iterator<Task> getUploadFinishList()
    {
        // Returns an iterator over the live list, not a copy, so removing through it changes
        // upFinishedList itself.
        return upFinishedList.listIterator();
    }

    public Iterator<Task> getDownloadFinishList()
    {
        return downFinishedList.listIterator();
    }

    public Iterator<Task> getUploadAbortList()
    {
        return upAbortList.listIterator();
    }

    public Iterator<Task> getDownloadAbortList()
    {
        return downAbortList.listIterator();
    }

    /**
     * Clears without taking the list's lock, unlike removeUlFinishTask.
     */
    public void removeUlAllFinishTask()
    {
        upFinishedList.clear();
    }

    public void removeDlAllFinishTask()
    {
        downFinishedList.clear();
    }

    public void removeUlFinishTask(int taskID)
    {
        // The empty check runs before the lock is taken; with an empty list or a negative ID
        // nothing happens.
        if (upFinishedList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (upFinishedList)
        {
            ListIterator<Task> itr = upFinishedList.listIterator();

            while (itr.hasNext())
            {
                // There is no return after a match, so every entry with this ID is removed.
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                }
            }
        }
    }

    public void removeDlFinishTask(int taskID)
    {
        if (downFinishedList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (downFinishedList)
        {
            ListIterator<Task> itr = downFinishedList.listIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Restarting builds a new Task from the finished one, so the copy gets a new ID, a fresh
     * PENDING report and the current server settings; the old entry is then removed from the
     * finished list.
     */
    public void restartUlTask(int taskID)
    {
        if (upFinishedList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (upFinishedList)
        {
            ListIterator<Task> itr = upFinishedList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    synchronized (tqUpload)
                    {
                        // The finished list's lock is held while the queue lock is taken;
                        // addTask's notify can wake the upload dispatcher immediately.
                        tqUpload.addTask(new Task(tmpTask.request, tmpTask.srcpath,
                                tmpTask.dstpath, tmpTask.priority, tmpTask.transferType, tmpTask.skipFile));
                    }
                    itr.remove();
                    return;
                }
            }
        }
    }

    /**
     * Same steps as restartUlTask, but taken from the abort list; a priority set with
     * setUlAbortTaskPriority is carried into the new task.
     */
    public void restartUlAbortTask(int taskID)
    {
        if (upAbortList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (upAbortList)
        {
            ListIterator<Task> itr = upAbortList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    synchronized (tqUpload)
                    {
                        tqUpload.addTask(new Task(tmpTask.request, tmpTask.srcpath,
                                tmpTask.dstpath, tmpTask.priority, tmpTask.transferType, tmpTask.skipFile));
                    }
                    itr.remove();
                    return;
                }
            }
        }
    }

    public void restartDlTask(int taskID)
    {
        if (downFinishedList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (downFinishedList)
        {
            ListIterator<Task> itr = downFinishedList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    synchronized (tqDownload)
                    {
                        tqDownload.addTask(new Task(tmpTask.request, tmpTask.srcpath,
                                tmpTask.dstpath, tmpTask.priority, tmpTask.transferType, tmpTask.skipFile));
                    }
                    itr.remove();
                    return;
                }
            }
        }
    }

    public void restartDlAbortTask(int taskID)
    {
        if (downAbortList.isEmpty() || taskID < 0)
        {
            return;
        }

        synchronized (downAbortList)
        {
            ListIterator<Task> itr = downAbortList.listIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();

                if (tmpTask.getTaskID() == taskID)
                {
                    synchronized (tqDownload)
                    {
                        tqDownload.addTask(new Task(tmpTask.request, tmpTask.srcpath,
                                tmpTask.dstpath, tmpTask.priority, tmpTask.transferType, tmpTask.skipFile));
                    }
                    itr.remove();
                    return;
                }
            }
        }
    }

    public int getUploadQueueSize()
    {   // Get the size of Task queue
        return tqUpload.getSize();
    }

    public int getDownloadQueueSize()
    {   // Get the size of Task queue
        return tqDownload.getSize();
    }

    /**
     * Returns the live report, which the worker keeps updating, or null when no upload is running.
     */
    public TaskReport getCurrentUploadStatus()
    {
        return (curUpload != null)? curUpload.report : null;
    }

    public TaskReport getCurrentDownloadStatus()
    {
        return (curDownload != null)? curDownload.report : null;
    }

    /**
     * Returns null, not an empty array, when nothing is waiting. Entries come in heap order, and
     * each report's file name is set from the last element of its source path, e.g. "/data/a.txt"
     * gives "a.txt".
     */
    public TaskReport[] getUploadWaitQueue()
    {
        int index = 0;
        TaskReport report[];

        if (getUploadQueueSize() <= 0)
            return null;

        // The array is sized from the count read before the lock; the loop then fills it while
        // holding the queue's monitor.
        report = new TaskReport[getUploadQueueSize()];

        synchronized (tqUpload)
        {
            Iterator<Task> itr = tqUpload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                // Get file name from source path
                Path p = Paths.get(tmpTask.srcpath);
                tmpTask.report.setFileName(p.getFileName().toString());
                report[index++] = tmpTask.report;
            }
        }
        return report;
    }

    // Sort upload wait list by priority
    public TaskReport[] getSortedUploadWaitQueue()
    {
        Object[] taskQueue = tqUpload.toArray();
        TaskReport report[] = new TaskReport[taskQueue.length];

        // Sorts with Task.compareTo, so HIGH tasks lead the result. Unlike getUploadWaitQueue, an
        // empty queue gives an empty array, not null.
        Arrays.sort(taskQueue);

        for (int i = 0; i < taskQueue.length; i++)
        {
            Task task = (Task)taskQueue[i];
            Path p = Paths.get(task.srcpath);
            task.report.setFileName(p.getFileName().toString());
            report[i] = task.report;
        }

        return report;
    }

    public TaskReport[] getDownloadWaitQueue()
    {
        int index = 0;
        TaskReport report[];

        if (getDownloadQueueSize() <= 0)
            return null;

        report = new TaskReport[getDownloadQueueSize()];

        synchronized (tqDownload)
        {
            Iterator<Task> itr = tqDownload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                String path = tmpTask.getSourcePath();
                // Takes the text after the last "/": "dir/sub/b.bin" gives "b.bin", and a path
                // with no slash gives lastIndexOf -1, so the whole string is kept.
                String name = path.substring(path.lastIndexOf("/") + 1);
                tmpTask.report.setFileName(name);
                report[index++] = tmpTask.report;
            }
        }
        return report;
    }

    public TaskReport[] getSortedDownloadWaitQueue()
    {
        Object[] taskQueue = tqDownload.toArray();
        TaskReport report[] = new TaskReport[taskQueue.length];

        Arrays.sort(taskQueue);

        for (int i = 0; i < taskQueue.length; i++)
        {
            Task task = (Task)taskQueue[i];
            String path = task.getSourcePath();
            String name = path.substring(path.lastIndexOf("/") + 1);
            task.report.setFileName(name);
            report[i] = task.report;
        }

        return report;
    }

    /**
     * IDs come in the queue's heap order; null is returned when the queue is empty.
     */
    public int[] getUploadTaskID()
    {
        int index = 0;
        int[] taskIDList;

        if (getUploadQueueSize() <= 0)
            return null;

        taskIDList = new int[getUploadQueueSize()];

        synchronized (tqUpload)
        {
            Iterator<Task> itr = tqUpload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                taskIDList[index++] = tmpTask.getTaskID();
            }
        }
        return taskIDList;
    }

    public int[] getDownloadTaskID()
    {
        int index = 0;
        int[] taskIDList;

        if (getDownloadQueueSize() <= 0)
            return null;

        taskIDList = new int[getDownloadQueueSize()];

        synchronized (tqDownload)
        {
            Iterator<Task> itr = tqDownload.getIterator();
            Task tmpTask;

            while (itr.hasNext())
            {
                tmpTask = itr.next();
                taskIDList[index++] = tmpTask.getTaskID();
            }
        }
        return taskIDList;
    }

    public void printQueuePriority()
    {   // This function is for debugging purpose
        synchronized (tqUpload)
        {
            Task task = null;

            try
            {
                // Each getTask call removes the task it prints, so this drains the upload queue in
                // priority order; getTask waits rather than returning null when the queue is
                // empty.
                while ((task = tqUpload.getTask()) != null)
                {
                    debugPrintf("%s", task.getTaskID() + " Priority: " + task.priority);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void enableFileAccessLog()
    {
        // Stored statically; the dispatcher passes it to each worker when it is created, so
        // running workers keep their setting.
        enAccessLog = true;
    }

    public void disableFileAccessLog()
    {
        enAccessLog = false;
    }

    // Local file operation
    public void removeLocalFileOpStatus(int taskID)
    {
        // Removes only the first report with this ID; the matching worker is removed separately
        // with removeLocalFileOpWorker.
        if (taskID < 0)
        {
            return;
        }

        synchronized (fileOpList)
        {
            Iterator<TaskReport> itr = fileOpList.listIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                    return;
                }
            }
        }
    }

    public void removeLocalFileOpWorker(int taskID)
    {
        if (taskID < 0)
        {
            return;
        }

        synchronized (fileOpWorkerList)
        {
            Iterator<AsFileOperationWorker> itr = fileOpWorkerList.listIterator();

            while (itr.hasNext())
            {
                if (itr.next().getTaskID() == taskID)
                {
                    itr.remove();
                    return;
                }
            }
        }
    }

    /**
     * Linear search by ID; returns null both for a negative ID and when no report matches.
     */
    public TaskReport findLocalFileOpStatus(int taskID)
    {
        if (taskID < 0)
        {
            return null;
        }

        synchronized (fileOpList)
        {
            Iterator<TaskReport> itr = fileOpList.listIterator();

            while (itr.hasNext())
            {
                TaskReport tmpReport = itr.next();

                if (tmpReport.getTaskID() == taskID)
                {
                    return tmpReport;
                }
            }
        }

        return null;
    }

    /**
     * Live iterator over the list; executeLocalFileOperation can add to the list while the caller
     * is iterating it.
     */
    public Iterator<TaskReport> getLocalFileOpList()
    {
        return fileOpList.listIterator();
    }

    public Iterator<AsFileOperationWorker> getLocalFileOpWorkerList()
    {
        return fileOpWorkerList.listIterator();
    }

    /**
     * Runs a local operation outside the task queues, so it starts at once, not waiting for a
     * dispatcher.
     */
    public int executeLocalFileOperation(RequestType req, String[] args)
    {
        // The worker's hashCode becomes the ID of its report, so cancel, find and remove look the
        // operation up by this value.
        AsFileOperationWorker localWorker = new AsFileOperationWorker(req, args);
        int taskID = localWorker.hashCode();
        TaskReport statusReport = new TaskReport(taskID, TransferDataType.LOCAL);

        fileOpList.add(statusReport);
        fileOpWorkerList.add(localWorker);
        // The report is attached before execute so the worker can update it from its first step.
        localWorker.setTaskReport(statusReport);
        localWorker.execute();

        return taskID;
    }

    public void cancelLocalFileOperation(int taskID)
    {
        if (taskID < 0)
        {
            return;
        }

        // Stops the worker and drops it from the worker list; its report stays in fileOpList until
        // removeLocalFileOpStatus is called.
        synchronized (fileOpWorkerList)
        {
            Iterator<AsFileOperationWorker> itr = fileOpWorkerList.listIterator();

            while (itr.hasNext())
            {
                AsFileOperationWorker worker = itr.next();

                if (worker.getTaskID() == taskID)
                {
                    // cancel(true) asks the worker to stop, interrupting it if it is running;
                    // terminateVisitorThread also ends the worker's file visitor thread.
                    worker.cancel(true);
                    worker.terminateVisitorThread();
                    itr.remove();
                    return;
                }
            }
        }
    }
}   // End of class AsTaskManager
