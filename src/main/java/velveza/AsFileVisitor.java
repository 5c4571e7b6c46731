/*
 * Walks a folder tree on its own thread to count subfolders and files and to sum file sizes,
 * passing running counts to a TaskReport as it goes. run does a depth-first recursive walk from
 * the start path, then writes the totals and a visit state: true when the walk finished, false
 * when cancel was called. cancel only sets a volatile flag, which is checked before each folder
 * and each entry, so the walk stops soon after. Counts reported before the stop stay in the
 * report.
 */
package velveza;

import java.io.File;

public class AsFileVisitor extends Thread
{
    private AsTaskManager.TaskReport report = null;  
    private String path;
    private long cbFileSize = 0;
    private int cnFolders = 0;
    private int cnFiles = 0;
    private volatile boolean isAborted;
    static boolean debug = false;
    
    AsFileVisitor(String path,AsTaskManager.TaskReport taskReport)
    {
        this.path = path;
        this.isAborted = false;
        this.report = taskReport;
    }
    
    public void cancel()
    {
        this.isAborted = true;
    }
    
    public void fileVisit(String strPath)
    {
        if(this.isAborted)
            return;
      
        // listFiles returns null for a path that is not a readable directory. Such a folder is
        // skipped, and the walk goes on with its siblings.
        File[] fileList = new File(strPath).listFiles();
        
        if(fileList == null){
            System.out.println("path[" + strPath + "] ---> Children List is empty!!");
            return;
        }
          
        for( File f : fileList )
        {
            if(this.isAborted)
                return;
            
            if( f != null )
            {
                if( f.isDirectory() )
                {
                    ++cnFolders;
                    this.report.setEvalDirNumber(cnFolders);
                    fileVisit(f.getAbsolutePath());
                }
                else
                {
                    // Only files add to the size; folders add nothing but their count.
                    cbFileSize += f.length(); 
                    ++cnFiles;
                    this.report.setEvalFileNumber(cnFiles);
                }
            }
        }

    }
    
    @Override
    public void run() 
    {
        if(!this.isAborted)
        {
            fileVisit(this.path);
            this.report.setTotalSize(cbFileSize);
            this.report.setEvalDirNumber(cnFolders);
            this.report.setEvalFileNumber(cnFiles);
        }
        
        if(isAborted)
        {
            System.out.println("File Visitor Thread is aborted...");
            this.report.setFolderVisitState(false);
        }
        else 
            this.report.setFolderVisitState(true);
        
        if(debug)
        {
            System.out.println("Visit Summary:");
            System.out.println("Total folder = " + cnFolders);
            System.out.println("Total file = " + cnFiles);
            System.out.println("Total Size = " + cbFileSize);
        }
    }
}
