package velveza;

/**
 * Carries only a message. The ERRNO codes are negative and are not stored in the instance. They
 * are not contiguous (there is no -10), so one value cannot be derived from another.
 */
public class AsFileTransferException extends Exception
{
    static final int ERRNO_CONNECT_REFUSED                          = -1;
    static final int ERRNO_SOCKET_CLOSE                             = -2;
    static final int ERRNO_CONNECT_RESET                             = -3;
    static final int ERRNO_SOCKET_BPIPE                             = -4;
    static final int ERRNO_SOCKET_TIMEOUT                           = -5;
    static final int ERRNO_CLOSE_BYPEER                             = -6;
    static final int ERRNO_IO_DISKFULL                              = -7;  
    static final int ERRNO_IO_NULLFILE                              = -8;
    static final int ERRNO_USER_CANCEL                              = -9;
    static final int ERRNO_FS_NOT_FOUND                            = -11;
    static final int ERRNO_FS_PATH_EXIST                           = -12;
    static final int ERRNO_FS_PERMISSION                           = -13; 
    static final int ERRNO_FS_OPERATION_FAIL                       = -14; 
    static final int ERRNO_FS_FILENAME_TOO_LONG                    = -36;
    static final int ERRNO_FS_QUOTA_EXCEED                        = -122;
 
    static final String NULL_EX_MSG                  = "Received message from socket is NULL, May be socket disconnection";
    static final String SOCKET_NORMALCLOSE_EX_MSG    = "Socket is normally closed";
    static final String SOCKET_ABNORMALCLOSE_EX_MSG  = "Socket is abnormally closed";
    static final String SOCKET_CLOSE_BYPEER_EX_MSG   = "Socket is closed by peer";
    static final String IO_DISK_FULL_EX_MSG          = "Not enough space on Disk";  
    static final String IO_NULL_FILE_EX_MSG          = "File is zero-byte size";
    static final String FS_PERMISSION_EX_MSG         = "Access Permission is denied"; 
    static final String FS_NOT_FOUND_EX_MSG          = "The specific path is not existed";
    static final String FS_FILENAME_TOO_LONG_EX_MSG  = "File name is too long";
    static final String TASK_INCOMPLETE_EX_MSG       = "Task is incomplete";
    static final String FS_QUOTA_EXCEED_EX_MSG       = "User has no quota for writing a file";
    
    /**
     * Same text as getMessage().
     */
    String exMessage;
    
    AsFileTransferException(String msg)
    {
        super(msg);
        exMessage = msg;
    }
    
    /**
     * Writes to standard output, not standard error, between two separator lines.
     */
    public void printExceptionMessage()
    {
        String ex = "\n" + "=====================================================================\n" +
                    "\t\tFile Transfer Exception\n" + "==> " + exMessage + "\n" +
                    "The file transfer protocol error, and this request will be terminated" + "\n" +
                    "=====================================================================\n";
        
        System.out.println(ex);
    }
}
