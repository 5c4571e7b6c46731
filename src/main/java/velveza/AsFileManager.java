/*
 * Provides one shared local file manager that describes files as FileInfo records and serves
 * directory listings and file operations. getLocalFileList reads a folder's child names once per
 * path into filteredChildList, dropping system, hidden, unreadable and keyword-mismatched entries,
 * then rebuilds and sorts FileInfo records and returns the page from startIndex up to
 * limitsPerPage entries. setSortType and setSortDirection must run before the first listing, and
 * setSourceRoot before copyFolder or moveFolder, because fixTargetPath keeps beginFixTargetIdx
 * between its recursive calls. skipOverwrite decides how moveFile, copyFile and moveFolder treat a
 * destination that already exists.
 */
package velveza;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

public class AsFileManager
{
    /**
     * Access codes kept in FileInfo.access, worked out from canRead, canWrite and canExecute by
     * the constructors that read the file system.
     */
    static final int FILE_ACCESS_UNKNOWN = 0;
    static final int FILE_ACCESS_READ_ONLY = 1;
    static final int FILE_ACCESS_RW = 2;
    static final int FILE_ACCESS_DENY = 3;

    /**
     * Codes that setSortDirection and setSortType accept; any other string leaves the current
     * setting unchanged.
     */
    static final String FILE_SORT_INC = "ASC";
    static final String FILE_SORT_DEC = "DESC";
    static final String FILE_SORT_FILENAME = "FN";
    static final String FILE_SORT_FILESIZE = "FS";
    static final String FILE_SORT_DATETIME = "DT";
    static final String FILE_SORT_EXTENSION = "ET";

	/**
	 * A digit run of this length or more is never passed to Long.parseLong in the name
	 * comparators, so any parsed run has at most 18 digits and always fits in a long.
	 */
	static final int MAX_LONG_DIGIT_STR_SIZE = 19;
    
    /**
     * When true, copyFile(String, String) and moveFile leave an existing destination untouched and
     * return; when false, moveFile first renames the existing target out of the way.
     */
    private boolean skipOverwrite;
    /**
     * Makes getLocalFileList read the folder again even when the path has not changed; only
     * setRefreshFileList assigns it, so it stays set until changed there.
     */
    private boolean refreshFileList;
    /**
     * Set only by rename, to one of the AsFileTransferException codes; later calls do not clear
     * it.
     */
    private int errno;
    
	/**
	 * Top folder of a copy or move. copyFolder and moveDirectoryContent compare srcPath to it
	 * exactly to decide when to create the mapped root folder, and fixTargetPath recomputes
	 * beginFixTargetIdx only when given this path.
	 */
	private String sourceRoot;
    /**
     * Path of the folder listed last; used as the cache key for filteredChildList.
     */
    private String preSourcePath;
    /**
     * Case-insensitive literal substring that a child name must contain to be listed; null or
     * empty disables the filter.
     */
    private String filterKeyword;
    /**
     * Position, in the separator-split source path, of the source root's own name. Segments from
     * this index on are appended to the target. The value persists across calls, so children reuse
     * the value set when the root itself was mapped.
     */
    private int beginFixTargetIdx;
    /**
     * Number of names in filteredChildList after filtering; it bounds the record building in
     * sortFileList and the paging window in getLocalFileList.
     */
    private int totalFiles;
    private int startIndex; //for up-page, down-page function
    /**
     * Entries returned per page; defaults to 500 in the constructor.
     */
    private int limitsPerPage;
    /**
     * Number of entries in the page returned last by getLocalFileList.
     */
    private int pageFiles;
    /**
     * Child names that passed every filter, in the order dir.list() produced them; reused while
     * the listed path stays the same.
     */
    private List<String> filteredChildList;
    /**
     * Full sorted record list for the current folder; rebuilt on every getLocalFileList call and
     * sliced for paging.
     */
    private List<FileInfo> sortedFileList;
    
    /**
     * Sort key chosen by setSortType; NONE, like any unmatched value, falls to the default case of
     * sortFileList and yields an empty list.
     */
    public enum FileListColumnType 
    {
        FILENAME,
        EXTENSION,
        FILESIZE,
        DATETIME,
        NONE,
    }  

    /**
     * Sort direction chosen by setSortDirection; setSortDirection never assigns NONE, and
     * sortFileList adds entries in neither-direction cases only for the EXTENSION key.
     */
    public enum FileListSortDirection 
    {
        ASC,
        DESC,
        NONE,
    }  

    /**
     * Inner, non-static class so the MIME lookup can use the owning manager's mimeTypesMap; every
     * constructor starts from initFileProperty defaults and fills only what it can read.
     */
    public class FileInfo
    {
        private String name;
        private String type;
        private String modifyTime;
        private String changeTime;
        private String accessTime;
        private String permission;
        private String owner;
        private String group;
    	/**
    	 * One of the FILE_ACCESS_* codes; stays FILE_ACCESS_UNKNOWN when the file did not exist at
    	 * construction.
    	 */
    	private int access;
    	private int hasChildDirs;
        /**
         * 1 for a directory, 0 for anything else, used as an int flag rather than a boolean.
         */
        private int isDir;
    	/**
    	 * Set only for regular files; folders and missing paths keep 0, which convertFileSizeUnit
    	 * renders as 0.00 kB.
    	 */
    	private long length; // in bytes
        private Path path;
        /**
         * Modification date captured at construction; null when the file was not read, in which
         * case getModifyDate asks the file system.
         */
        private Date mdate;

        /**
         * Builds a record with only a display name; path stays null, so getAbsPath and getFileName
         * return empty strings.
         */
        public FileInfo(String n) 
        {
            initFileProperty();            
            name = n;
        }

        /**
         * Stores name and path without touching the file system, so type, times and access keep
         * their defaults.
         */
        public FileInfo(String n, String p)
        {
            if (p == null) {
                throw new NullPointerException("The file path can't be NULL");
            }

            initFileProperty();            
            name = n;
            path = Paths.get(p);
        }

        /**
         * Reads type, size, times and access from the file system; withName takes the last path
         * segment as the display name, otherwise the name is empty.
         */
        public FileInfo(String p, boolean withName)
        {
            if (p == null) {
                throw new NullPointerException("The file path can't be NULL");
            }

            initFileProperty();            
            path = Paths.get(p); 
            if (withName) {
                name = path.getFileName().toString();
            }
            else {
                name = "";
            }

            // When the path does not exist, every attribute keeps its initFileProperty default.
            File file = new File(p);
            if(file.exists()) { 
    			if (file.isDirectory()) {
    				type = "Folder";
                    isDir = 1;
                } 
                else if (file.isFile()) {
    				// Type is the MIME type that MimetypesFileTypeMap derives from the file name,
    				// unlike the other reading constructor, which stores the fixed word File.
    				type =  String.format("%s",mimeTypesMap.getContentType(file));
                    length = file.length();
                }
                else {
                    type = "Unknown";
                }

                mdate = new Date(file.lastModified()); 
                // Pattern gives month/day/year, then the AM/PM marker, then 24-hour time.
                modifyTime = (new SimpleDateFormat("MM/dd/yyyy a HH:mm:ss")).format(mdate);
                // Access and change times repeat the modification time because File exposes only
                // lastModified.
                accessTime = modifyTime;
                changeTime = modifyTime;
                permission = "";
                owner = "";
                group = "";
               
                // Checks run in order: nothing allowed gives DENY; readable but not writable gives
                // READ_ONLY; readable and writable gives RW. Writable-only or execute-only files
                // fall through to UNKNOWN.
                if (file.canExecute() == false && file.canRead() == false && file.canWrite() == false) {
                    access = FILE_ACCESS_DENY; 
                }
                else if (file.canRead() == true && file.canWrite() == false) {
                    access = FILE_ACCESS_READ_ONLY; 
                }
                else if (file.canRead() == true && file.canWrite() == true) {
                    access = FILE_ACCESS_RW; 
                }
                else {
                    access = FILE_ACCESS_UNKNOWN;
                }
            }
        }

        /**
         * Same file-system reading as the path-only constructor, but the caller supplies the
         * display name and File object, and a regular file's type is the fixed word File rather
         * than a MIME lookup.
         */
        public FileInfo(String n, String p, File f)
        {
            if (p == null || f == null) {
                throw new NullPointerException("The file path or file object can't be NULL");
            }

            initFileProperty();
            name = n;
            path = Paths.get(p); 
            
            if(f.exists()) { 
    			if (f.isDirectory()) {
    				type = "Folder";
                    isDir = 1;
                } 
                else if (f.isFile()) {
    				type = "File";
                    length = f.length();
                }
                else {
                    type = "Unknown";
                }

                mdate = new Date(f.lastModified()); 
                modifyTime = (new SimpleDateFormat("MM/dd/yyyy a HH:mm:ss")).format(mdate);
                accessTime = modifyTime;
                changeTime = modifyTime;
                permission = "";
                owner = "";
                group = "";
               
                if (f.canExecute() == false && f.canRead() == false && f.canWrite() == false) {
                    access = FILE_ACCESS_DENY; 
                }
                else if (f.canRead() == true && f.canWrite() == false) {
                    access = FILE_ACCESS_READ_ONLY; 
                }
                else if (f.canRead() == true && f.canWrite() == true) {
                    access = FILE_ACCESS_RW; 
                }
                else {
                    access = FILE_ACCESS_UNKNOWN;
                }
            }
        }

        /**
         * Resets every field a constructor may later fill; mdate is not listed and starts null
         * from the field default.
         */
        private void initFileProperty()
        {
            name = "";
            type = "";
            modifyTime = "";
            changeTime = "";
            accessTime = "";
            permission = "";
            owner = "";
            group = "";
            access = FILE_ACCESS_UNKNOWN;
            hasChildDirs = 0;
            isDir = 0;
            length = 0;
            path = null;
        }

        public String getFilename()
        {
            return name;
        }
        
        public String getType()
        {
            return type;
        }
        
        public String getModifyTime()
        {
            return modifyTime;
        }
        
        public String getChangeTime()
        {
            return changeTime;
        }
        
        public String getAccessTime()
        {
            return accessTime;
        }
        
        public String getPermission()
        {
            return permission;
        }
        
        public String getOwner()
        {
            return owner;
        }
        
        public String getGroup()
        {
            return group;
        }
        
    	public int getAccess()
        {
            return access;
        }
        
        public int getIsDir()
        {
            return isDir;
        }
        
        public int getHasChildDirs()
        {
            return hasChildDirs;
        }

        /**
         * Converts bytes to kB with float division, then moves to MB or GB only when strictly
         * above 1024 of the smaller unit. Example: 5,242,880 bytes is 5120 kB, which is above
         * 1024, so 5120/1024 gives 5.00 MB; exactly 1,048,576 bytes stays 1024.00 kB.
         */
        public String convertFileSizeUnit()
        {
            String unit = "";
            float fsizeInKB = (float)length/1024;

            if (fsizeInKB > (1024*1024))  {
                //unit is GB
                fsizeInKB /= (1024*1024); 
                unit = " GB";
            }
            else if (fsizeInKB > 1024) {
                //unit is MB
                fsizeInKB /= 1024;
                unit = " MB";
            }
            else {
                //unit is kB
                unit = " kB";
            }

            // String.format uses the default locale, so the decimal separator follows it.
            return String.format("%.2f",fsizeInKB) +unit; 
        }

        /**
         * Returns the stored display name, not the path, so list views show name as given to the
         * constructor.
         */
        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Relative paths resolve against the process working directory; returns an empty string
         * when no path was set.
         */
        public String getAbsPath()
        {
            if (path != null) {
                return path.toAbsolutePath().toString();
            }

            return "";
        }
        
        /**
         * Takes the name from the path's last segment rather than the stored display name; the
         * sort comparators use this one.
         */
        public String getFileName()
        {
            if (path != null) {
                return path.getFileName().toString();
            }

            return "";
        }
        
        /**
         * Falls back to reading lastModified through the path when no date was captured, which
         * requires path to be set.
         */
        public Date getModifyDate()
        {
            if (mdate != null) {
                return mdate;
            }

            File file = path.toFile();
            return new Date(file.lastModified());
        }
    };
 
    /**
     * Maps a source path under targetPath by appending the path segments from beginFixTargetIdx
     * on. Example: root /data/photos splits into ["", "data", "photos"], so the index becomes 2;
     * the root maps to /backup/photos/, and the file /data/photos/a/b.jpg maps to
     * /backup/photos/a/ because a file's own last segment is left out.
     */
    private String fixTargetPath(String srcPath, String targetPath)
    {
        if((srcPath == null) || (targetPath == null)) {
            throw new NullPointerException("The file path can't be NULL");
        }

        String root = sourceRoot;
        String fixTargetName = "";
        // Pattern.quote is needed because on Windows the separator is a backslash, which split
        // would otherwise read as a regex escape.
        String[] seqNameArray = srcPath.split(Pattern.quote(File.separator));
        int dirs = 0;

        File myFile = new File(srcPath);
        Path pathRoot = Paths.get(root);

        // The index is recomputed only when srcPath is the root itself (case ignored); for any
        // other path the stored value is used, so the root must be mapped before its children.
        if (0 == root.compareToIgnoreCase(srcPath)) {
            // Scans from the end and stops before index 0, so the last segment equal to the root's
            // name wins: root /a/x/x gives index 3.
            for (int i = seqNameArray.length-1; i > 0; i--) {
                /* Correct check : source root in [source parent dir/ to the dir name(This is fixed target path beginning fix index)]*/
                if (0 == seqNameArray[i].compareTo(pathRoot.getFileName().toString())) {
                    beginFixTargetIdx = i;
                    break;
                }
            }
        }

        // For a regular file the loop stops one short of the end, dropping the file's own name
        // from the result.
        if (myFile.isFile()) {
            for (int i = beginFixTargetIdx; i < seqNameArray.length-1; i++) {
                fixTargetName += seqNameArray[i] + File.separator;
            }

            // Adds a separator only when targetPath lacks a trailing one: /backup/ has its last
            // separator at 7 and length 8, so it is used as is. An empty targetPath gives -1 + 1
            // == 0, so the bare relative segments are returned.
            if (targetPath.length() == targetPath.lastIndexOf(File.separatorChar)+1) {
                return targetPath + fixTargetName;
            }

            return targetPath + File.separator + fixTargetName; 
        }

        // Directories, including paths that do not exist, keep every segment from the index on.
        for (int i = beginFixTargetIdx; i < seqNameArray.length; i++) {
            fixTargetName += seqNameArray[i] + File.separator;
        }

        if (targetPath.length() == targetPath.lastIndexOf(File.separatorChar)+1) {
            return targetPath + fixTargetName;
        }

        return targetPath + File.separator + fixTargetName; 
    }
    
 	/**
 	 * Shared by every FileInfo created through this manager for MIME type lookups.
 	 */
 	private MimetypesFileTypeMap mimeTypesMap;
    /**
     * Gates all output of debugPrintf.
     */
    static boolean debug = false; 
    /**
     * Lower-cased os.name, filled by the constructor; until getInstance first runs it is empty and
     * isWindows, isMac and isUnix return false.
     */
    static String osType = ""; 
    
    /**
     * Plain substring checks on osType, for example a name containing win.
     */
    public static boolean isWindows()
    {
        return (osType.indexOf("win") >= 0);
    }
 
    public static boolean isMac() 
    {
        return (osType.indexOf("mac") >= 0);
    }
 
    public static boolean isUnix()
    {
        return (osType.indexOf("nix") >= 0 || osType.indexOf("nux") >= 0);
    }

    /**
     * Hides well-known Windows profile folders and any path ending in .sys. Each test is an exact,
     * case-sensitive string match against paths joined with a backslash, so forward-slash paths
     * only match on the suffix rule; filePath must not be null.
     */
    public static boolean systemFilter(String filePath)
    {
        String userHomeDir = System.getProperty("user.home");
        String osRootDev = System.getenv("SystemDrive");

        if (0 == filePath.compareTo(userHomeDir+"\\"+"Application Data")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"Cookies")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"Local Settings")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"My Documents")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"NetHood")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"PrintHood")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"SendTo")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"Templates")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"Recent")) return true;
        if (0 == filePath.compareTo(userHomeDir+"\\"+"Cookies")) return true;
        if (0 == filePath.compareTo(osRootDev+"\\"+"Documents and Settings")) return true;
        // Suffix check is case-sensitive, so a name ending in .SYS is not filtered.
        if (filePath.endsWith(".sys")) return true;

        return false;
    }

    /**
     * Leaves sortType and sortDirection null and refreshFileList false; listing requires the sort
     * setters to run first.
     */
    private AsFileManager()
    {
        errno = 0;
        /*-----------------------------------------------------
         * Default false, overwrite is the prior option.
         -----------------------------------------------------*/
        skipOverwrite = false; 
        sourceRoot = "";
        preSourcePath = "";
        startIndex = 0;
        limitsPerPage = 500;
        filteredChildList = new ArrayList();

        mimeTypesMap =  new MimetypesFileTypeMap();
		// Fills the static osType from the instance constructor, tying the OS helpers to singleton
		// creation.
		osType = System.getProperty("os.name").toLowerCase();
    }    

    /**
     * Lazy holder idiom: the JVM creates INSTANCE once, on first use of the holder class. All
     * paging, sort and filter fields on it are shared by every caller.
     */
    public static AsFileManager getInstance()       
    {
        return AsFileManagerHolder.INSTANCE;
    }

    private static class AsFileManagerHolder 
    { 
        private static final AsFileManager INSTANCE = new AsFileManager();

    }
 
    /**
     * Each createFileNode overload builds a FileInfo bound to this manager, which the inner class
     * needs for its mimeTypesMap.
     */
    public FileInfo createFileNode(String name)
    {
        return new FileInfo(name);
    }
    
    public FileInfo createFileNode(String name, String path)
    {
        return new FileInfo(name, path);
    }
        
    public FileInfo createFileNode(String path, boolean withName)
    {
        return new FileInfo(path, withName);
    }

    public FileInfo createFileNode(String name, String path, File file)
    {
        return new FileInfo(name, path, file);
    }

    /**
     * Prints to standard output only when the static debug flag is set.
     */
    public void debugPrintf(String msg)
    {
        if(debug)  {
            System.out.println(msg);  
        }
    }

    public int getTotalFiles()
    {
        return totalFiles;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getLimitPerPage()
    {
        return limitsPerPage;
    }

    public int getPageFiles()
    {
        return pageFiles;
    }

    public String getSourceRoot()
    {
        return sourceRoot;
    }

	/**
	 * Takes effect on the next copy or move call; see skipOverwrite for the behaviour.
	 */
	public void setSkipOverwriteOption(boolean value) 
    {
        skipOverwrite = value;
	}

    /**
     * Zero-based index of the first sorted entry returned by getLocalFileList; not checked here,
     * so it must lie between 0 and totalFiles.
     */
    public void setStartIndex(int idx)
    {
        startIndex = idx;
    }
    
    /**
     * Number of entries per page, not a page count; used to cap the window in getLocalFileList.
     */
    public void setLimitPerPage(int pages)
    {
        limitsPerPage = pages;
    }

    public void setSourceRoot(String root)
    {
        sourceRoot = root;
    }
    
    public int getErrorCode()
    {
        return errno;
    }
    
    /**
     * Only 1 turns refreshing on; any other value turns it off.
     */
    public void setRefreshFileList(int value)
    {
        refreshFileList = (value==1)?true:false;
    }

    private FileListSortDirection sortDirection;
    /**
     * Exact, case-sensitive match against ASC or DESC; anything else keeps the previous direction,
     * and null throws from compareTo.
     */
    public void setSortDirection(String direction)
    {
        if (0 == direction.compareTo(FILE_SORT_INC)) {
            sortDirection = FileListSortDirection.ASC;
        }
        else if (0 == direction.compareTo(FILE_SORT_DEC)) {
            sortDirection = FileListSortDirection.DESC;
        }
    }
    
    private FileListColumnType sortType;
    /**
     * Exact match against FN, FS, DT or ET; any other code keeps the previous sort key.
     */
    public void setSortType(String type)
    {
        if (0 == type.compareTo(FILE_SORT_FILENAME)) {
            sortType = FileListColumnType.FILENAME;
        }
        else if (0 == type.compareTo(FILE_SORT_FILESIZE)) {
            sortType = FileListColumnType.FILESIZE;
        }
        else if (0 == type.compareTo(FILE_SORT_DATETIME)) {
            sortType = FileListColumnType.DATETIME;
        }
        else if (0 == type.compareTo(FILE_SORT_EXTENSION)) {
            sortType = FileListColumnType.EXTENSION;
        }
    }

	/**
	 * The keyword is applied only while getLocalFileList re-reads a folder, so after changing it
	 * for the same path the refresh flag must be set.
	 */
	public void setFilterKeyword(String keyword)
	{
        filterKeyword = keyword;
	}     
 
	public String getFilterKeyword()
	{
        return filterKeyword;
	}
     
	/**
	 * Creates the folder only when its parent is an absolute, existing directory. mkdirs then
	 * creates just the last level, and an existing folder is left as is. A path without a parent
	 * throws from the debug message line.
	 */
	public void createFolder(String path) throws IOException
	{
        if(path == null)
            throw new NullPointerException("The file path can't be NULL");

        Path myFile = Paths.get(path); 
        debugPrintf("parent dir:"+myFile.getParent().toString());

        File pDirFile = myFile.getParent().toFile();
        // Relative parents fail isAbsolute, so the path must be absolute.
        if (!(pDirFile.isAbsolute() && pDirFile.isDirectory() && pDirFile.exists())) {
            throw new IOException("The path " + pDirFile.getAbsolutePath() + " is invalid or not existed "); 
        }

        File file = new File(path);
        if ((!file.exists()) && (!file.mkdirs())) { 
 			throw new IOException("Unable to create " + file.getAbsolutePath()); 
		}
	}

	/**
	 * Removes contents first because File.delete fails on a non-empty directory; returns false
	 * when the path is missing, is a plain file, or any child could not be removed.
	 */
	public boolean deleteFolder(String path)
	{
        if(path == null)
            throw new NullPointerException("The file path can't be NULL");

        boolean success = false; // Either directory does not exist or is not a directory
        File dir = new File(path);
        if(dir != null && dir.exists()) {
            // The folder itself is deleted only when every child was removed; an empty folder
            // passes because its listing is an empty array.
            if (deleteDirectoryContent(dir)) {
                success = true && dir.delete();
            }
        }

        return success;
    }

	/**
	 * Recursively removes everything inside dir but not dir itself. Symbolic links to directories
	 * are deleted as links rather than followed. Returns false if dir is not a directory or cannot
	 * be listed.
	 */
	public boolean deleteDirectoryContent(File dir)
	{
        boolean success = false; // Either directory does not exist or is not a directory
        if(dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles(); 
            if(children != null) {
                success = true; // All files deleted successfully
                for (File child : children) {
                    //Recursive delete
                    if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                        if(deleteDirectoryContent(child)) {
                            // delete() is evaluated before success, so every remaining child is
                            // still attempted after one fails.
                            success = child.delete() && success;
                        }else {
                            success = false;
                        }
                    } else { // is file
                        success = child.delete() && success;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Files.deleteIfExists returns false for a missing path, which is turned into an IOException,
     * so a normal return is always true; a non-empty directory makes it throw
     * DirectoryNotEmptyException.
     */
    public boolean delete(String path) throws IOException
    {
        if(path == null)
            throw new NullPointerException("The file path can't be NULL");
        
        boolean success;
        if ((success=Files.deleteIfExists(Paths.get(path))) == false) {
            throw new IOException("Unable to delete " + path);
        }

        return success;
    }

	public void rename(String srcPath, String dstPath) throws IOException
	{
        if (srcPath == null || dstPath == null) {
            throw new NullPointerException("The file path can't be NULL");
        }       

		/*-----------------------------------------------------
		 * An existing destination is rejected, unless only the letter case of the name changes
		 -----------------------------------------------------*/  
		Path pathSrc = Paths.get(srcPath);
		// Both Path and File forms are built: Path for the no-follow existence check, File for
		// renameTo.
		Path pathDst = Paths.get(dstPath);
        File src = new File(srcPath);
		File dst = new File(dstPath);

        // A missing source records ERRNO_FS_NOT_FOUND before throwing, so callers can read the
        // reason through getErrorCode.
        if (!src.exists()) {
            errno = AsFileTransferException.ERRNO_FS_NOT_FOUND;
            throw new IOException("The source path does not exist");
        }

		// A destination equal to the source apart from letter case skips the existence check,
		// which would otherwise find the source itself on a case-insensitive file system. Example:
		// Photo.jpg to photo.jpg. Otherwise a destination that exists, including a dangling link
		// because links are not followed, is refused.
		if (src.getAbsolutePath().equalsIgnoreCase(dst.getAbsolutePath())) {
            
		}
        else if (Files.exists(pathDst, LinkOption.NOFOLLOW_LINKS)) { 
			debugPrintf(pathDst + " is existed");
            errno = AsFileTransferException.ERRNO_FS_PATH_EXIST;
            throw new IOException("The destination path has already existed");
		}

		// File.renameTo reports failure only as false, so the reason is lost and recorded as
		// ERRNO_FS_OPERATION_FAIL.
		if (false == src.renameTo(dst)) {
            errno = AsFileTransferException.ERRNO_FS_OPERATION_FAIL;
            throw new IOException("Unable to rename " + srcPath + " to " + dstPath);
        }
	} 
 
	/**
	 * Moves every entry under the target first, then removes the source tree; the boolean from
	 * deleteFolder is ignored.
	 */
	public void moveFolder(String srcPath, String dstPath) throws IOException
	{
        if (srcPath == null || dstPath == null) {
            throw new NullPointerException("The file path can't be NULL");
        }

        // Requires sourceRoot to equal srcPath so the root's target folder is created and
        // beginFixTargetIdx is set before children are mapped.
        moveDirectoryContent(srcPath, dstPath); 
        if (!skipOverwrite) {
            deleteFolder(srcPath);  // with skip-overwrite the skipped files stay in the source
        }
    } 

	/**
	 * Walks the source depth-first, creating each mapped folder before recursing into it, because
	 * createFolder needs an existing parent. Regular files go through moveFile with the path
	 * fixTargetPath returns. A missing source does nothing.
	 */
	public void moveDirectoryContent(String srcPath, String dstPath) throws IOException
	{
        if((srcPath == null) || (dstPath==null)) {
            throw new NullPointerException("The file path can't be NULL");
        }

        File dir = new File(srcPath); 
		String fixTargetName = "";

        if (dir.exists()) {
			// Exact, case-sensitive string match with sourceRoot, so the top-level call must pass
			// the same string that was set as the root.
			if (0 == srcPath.compareTo(sourceRoot)) {
				fixTargetName = fixTargetPath(srcPath, dstPath);
				debugPrintf("Before create dir, fix Target to "+fixTargetName);
				createFolder(fixTargetName);
			}
			
            // listFiles returns null when the folder cannot be read, in which case nothing below
            // it is moved.
            File[] children = dir.listFiles(); 
            if(children != null) {
                for (File child : children) {

                    if(child == null) {
                        continue;
                    }
                    
                    // Children are addressed by absolute path, so fixTargetPath sees the same
                    // separator-split layout for every level.
                    if (child.isDirectory()) {
						fixTargetName = fixTargetPath(child.getAbsolutePath(), dstPath);
						debugPrintf("Before create dir, fix Target to "+fixTargetName);
						createFolder(fixTargetName);
                        moveDirectoryContent(child.getAbsolutePath(), dstPath);
                    }
					else if (child.isFile()){
						fixTargetName = fixTargetPath(child.getAbsolutePath(), dstPath);
						debugPrintf("Before move file, fix Target to "+fixTargetName);
						// The destination is the path fixTargetPath builds for a regular file.
						moveFile(child.getAbsolutePath(), fixTargetName);
					}
                }

            }
        }
    }

	/**
	 * Moves by rename when possible and falls back to copy then delete. A missing source is
	 * ignored. An existing destination is either renamed aside as old_N_name (overwrite mode) or
	 * left alone, with the source kept, when skipOverwrite is set.
	 */
	public void moveFile(String srcPath, String dstPath) throws IOException
	{
        if (srcPath == null || dstPath == null) {
            throw new NullPointerException("The file path can't be NULL");
        }	

        File src = new File(srcPath);
        File dst = new File(dstPath);

        if (src.exists()) {
			/*-----------------------------------------------------
			 * check skipOverwrite is false/true and target has already existed
			 * -----------------------------------------------------*/
			if (dst.exists() && (skipOverwrite == false)) {
				// The old destination is kept under a numbered old_ name in the same folder rather
				// than deleted.
				renameToTemporaryName(dst, "old"); 
			}
			else if (dst.exists() && (skipOverwrite == true)) {
				return;
			}

			File destParent = dst.getParentFile();
			// exists() is checked again after a failed mkdirs so a folder created concurrently
			// still counts as success.
			if((destParent != null) && !destParent.exists() && !destParent.mkdirs() && !destParent.exists()) {
				throw new IOException("Unable to create directory " + destParent);
			}

            // renameTo fails across file systems, among other cases, so the copy path is the
            // fallback.
            if(!src.renameTo(dst)) {
				copyFile(src,dst);

				// If the source cannot be removed after copying, the copy is deleted so the file
				// does not exist in both places.
				if (!src.delete()) {
					dst.delete();
					throw new IOException("Unable to delete original file " + src);
				}
			}
        }
    }

	/**
	 * Finds the first free name of the form prefix_N_name in the same folder, counting from 1.
	 * Example: with old_1_report.txt present, report.txt becomes old_2_report.txt.
	 */
	private void renameToTemporaryName(File file, String prefix) throws IOException
	{
		int lcount = 0;

        if (prefix == null) {
            throw new NullPointerException("The prefix can't be NULL");
        }

		StringBuffer sb = new StringBuffer();
		String parent = file.getParent();
		File c = null;

		do {
			lcount++;
			// The buffer is cleared each pass so candidates do not accumulate.
			sb.delete(0, sb.length());

			if (parent != null) {
				sb.append(parent).append(File.separatorChar);
			}

			sb.append(prefix).append("_").append(lcount).append("_").append(file.getName());
			c = new File(sb.toString());
		}
		while (c.exists() == true);

		// The free name is checked before renaming, but the rename can still fail, which becomes
		// an IOException.
		if (file.renameTo(c) == false) {
			throw new IOException("Unable to rename " + file.getAbsoluteFile() + " to " + c.getAbsolutePath());
		}
	}
	
    /**
     * Copies the tree using the same root mapping as moveDirectoryContent and leaves the source
     * untouched; sourceRoot must equal srcPath for the top-level call.
     */
    public void copyFolder(String srcPath, String dstPath) throws IOException
    {
        if (srcPath == null || dstPath == null) {
            throw new NullPointerException("The file path can't be NULL");
        }

        File dir = new File(srcPath); 
		String fixTargetName = "";

        if (dir.exists()) {
			if (0 == srcPath.compareTo(sourceRoot)) {
				fixTargetName = fixTargetPath(srcPath, dstPath);
				debugPrintf("Before create dir, fix Target to "+fixTargetName);
				createFolder(fixTargetName);
			}
			
            File[] children = dir.listFiles(); 
            if(children != null) {
                for (File child : children) {

                    if(child == null) {
                        continue;
                    }
                    
                    // The mapped folder is created before recursing, since createFolder requires
                    // its parent to exist.
                    if (child.isDirectory()) {
						fixTargetName = fixTargetPath(child.getAbsolutePath(), dstPath);
						debugPrintf("Before create dir, fix Target to "+fixTargetName);
						createFolder(fixTargetName);
                        copyFolder(child.getAbsolutePath(), dstPath);
                    }
					else if (child.isFile()){
						fixTargetName = fixTargetPath(child.getAbsolutePath(), dstPath);
						debugPrintf("Before copy file, fix Target to "+fixTargetName);
						// Goes through the String overload, so skipOverwrite is honoured for every
						// file in the tree.
						copyFile(child.getAbsolutePath(), fixTargetName);
					}
                }

            }
        }
	}

	/**
	 * Only this overload checks skipOverwrite; the File overload always writes the destination.
	 */
	public void copyFile(String srcPath, String dstPath) throws IOException
    {
        if(srcPath == null || dstPath == null) {
            throw new NullPointerException("The file path can't be NULL");
        }

        File src  = new File(srcPath);
		File dst =  new File(dstPath);

		// With overwrite allowed, an existing destination is replaced by the copy, unlike
		// moveFile, which keeps it under an old_ name.
		if (dst.exists() && skipOverwrite == true) { 		   
			return;
		}

        copyFile(src, dst);
	}

	/**
	 * Creates missing parent folders, opens the source and hands it to copyStreamToFile, which
	 * owns and closes it from then on.
	 */
	public void copyFile(File srcFile, File destFile) throws IOException
    {
        File destParent = destFile.getParentFile();
        if ((destParent != null) && 
			!(destParent.exists()) && !destParent.mkdirs() && !destParent.exists()) {
            throw new IOException("Unable to create directory " + destParent);
        }

        FileInputStream  in = null;
        try {
            in = new FileInputStream(srcFile);
        } 
        catch(IOException e) {
            if(in != null) {
                try {
                    in.close();
                } catch (Throwable t) { 
                }
            }
            throw(e);
        }

        // The opened input stream is closed by copyStreamToStream, even when copying fails.
        copyStreamToFile(in, destFile);
    }

    /**
     * Opens the file for writing, truncating any existing content, and passes both streams on; if
     * the output cannot be opened the input is closed here, so the input is closed on every path.
     */
    public void copyStreamToFile(InputStream input, File file) throws IOException
    {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
        } catch(IOException e) {
            if(input != null) {
				try {
                    input.close();
				} catch (IOException ignore) {
				}
            }
            throw(e);
        }

        // Both streams are owned by copyStreamToStream from here and closed there.
        copyStreamToStream(input, out);
    }

    /**
     * Copies byte by byte through buffered wrappers, reusing streams that are already buffered,
     * then closes output and input in finally. Closing a wrapper also closes the stream it wraps.
     */
    public void copyStreamToStream(InputStream input, OutputStream output) throws IOException
    {
        InputStream   in = null;
		OutputStream out = null;
		IOException  ioe0=null, ioe1=null;

		try {
			if (input instanceof BufferedInputStream) {
				in = input;
			}
			else {
				in = new BufferedInputStream(input);
			}

			if (output instanceof BufferedOutputStream) {
				out = output;
			}
			else {
				out = new BufferedOutputStream(output);
			}

			// Single-byte reads are cheap here because both sides go through buffers.
			int b = 0;
			while ((b = in.read()) != -1) 
            	out.write(b);

            // Flushes before close so a write error surfaces inside the try rather than only from
            // close.
            out.flush();
        } 
		finally {
			// Nested try/finally ensures the input is closed even when closing the output throws.
			try {
				try {
					if (out != null) out.close();
				}
				catch (IOException io) {
					ioe0 = io;
				}
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException io) {
						ioe1 = io;
					}
				}
			}

			// When both closes fail the output's error is thrown. A throw from this finally
			// replaces any exception already raised by the copy loop.
			if (ioe0 != null && ioe1 != null) throw ioe0; 
			else if (ioe0 != null) throw ioe0;
			else if (ioe1 != null) throw ioe1;
		}
    }

    /**
     * Returns the user's home folder first, then one entry per file-system root, as FileInfo
     * records.
     */
    public List getLocalTreeList()
    {
        List localList = new ArrayList();
        String userHomeDir = System.getProperty("user.home"); 
        // Built with the name flag, so the entry's name is the home folder's last segment.
        localList.add(new FileInfo(userHomeDir, true));

        // The root's own string form is used as its display name because a root has no last
        // segment.
        File[] roots = File.listRoots();
        for(int rootIndex=0; rootIndex < roots.length; rootIndex++) {
            File myDisk = new File(roots[rootIndex].getAbsolutePath());
            localList.add(new FileInfo(roots[rootIndex].toString(), roots[rootIndex].getAbsolutePath(), myDisk));
        }

        return localList;
    }

    /**
     * True only when the file exists and can be read.
     */
    public static boolean isPermission(File file)
    {
        if(!file.canRead() || !file.exists()) {
            return false;
        }

        return true; 
    }

    /**
     * Joins the collected characters into a String; the comparators call it repeatedly to get run
     * lengths and numeric text.
     */
    private String getStringRepresentation(ArrayList<Character> list)  
    {    
        StringBuilder builder = new StringBuilder( list.size() );    
        for(Character ch: list)  
        {    
            builder.append(ch);    
        }    
        return builder.toString();    
    }   

    /**
     * Natural-order name comparison. Equal digit runs compare by numeric value (file2 before
     * file10), a digit sorts before a non-digit, ASCII letters compare case-insensitively, and
     * other letters compare one char at a time with the default-locale Collator. Positions where
     * the chars are neither digits nor letters are stepped over without deciding, so a-b and a_b
     * compare equal.
     */
    private int compareFileNameWithGeneralRule(String str1, String str2)
    {
        String s1 = str1;
        String s2 = str2;
        int ex1 = 0, ex2 = 0;
        int rc = 0;
        // The loop stops at the shorter length; any remaining tie is settled by the prefix checks
        // after it.
        int loopEnd = (s1.length() > s2.length())?s2.length():s1.length();

        int i=0, j=0;
        while(i < loopEnd && j < loopEnd) {
            /*-------------------------------------------------------
             * if two chars are digits, need get all digit and do comparing
             -------------------------------------------------------*/
            if(Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
                // Collects the full digit run from each string so numbers of different widths
                // compare by value.
                ArrayList<Character> v1 = new ArrayList();
                ArrayList<Character> v2 = new ArrayList();

                // ex1 and ex2 end up at the index after each digit run
                ex1 = i;
                for (int k = i; k < s1.length() && Character.isDigit(s1.charAt(k)); k++) {
                    v1.add(s1.charAt(k));
                    ex1++;
                }
		 
                ex2 = j;
                for (int k = j; k < s2.length() && Character.isDigit(s2.charAt(k)); k++) {
                    v2.add(s2.charAt(k));
                    ex2++;
                }

                debugPrintf("[i]="+i+", 1->" + getStringRepresentation(v1));
                debugPrintf("[j]="+j+", 2->" + getStringRepresentation(v2));

                /*-------------------------------------------------------
                 * To sort string of extra long digits 
                 -------------------------------------------------------*/
				if ((getStringRepresentation(v1).length() >= MAX_LONG_DIGIT_STR_SIZE) && 
					(getStringRepresentation(v2).length() >= MAX_LONG_DIGIT_STR_SIZE)) {
                    // Two runs of 19 or more digits: the longer run is greater, and equal lengths
                    // compare digit by digit.
                    if(getStringRepresentation(v1).length() > getStringRepresentation(v2).length()) {
                        return 1;
                    }
                    else if(getStringRepresentation(v1).length() < getStringRepresentation(v2).length()) {
                        return -1;
                    }
                    else {
                        for (int idx = 0; idx < getStringRepresentation(v1).length(); idx++) {
                            if(Character.toLowerCase(v1.get(idx)) > Character.toLowerCase(v2.get(idx))) {
                                return 1;
                            }
                            else if(Character.toLowerCase(v1.get(idx)) < Character.toLowerCase(v2.get(idx))) {
                                return -1;
                            }

                            // digit equal, check next character
                            i = (ex1-1);
                            j = (ex2-1);
                        }
                    } 
				} 
				else {
					// A run that is too long for a long always sorts after a shorter one.
					if (getStringRepresentation(v1).length() >= MAX_LONG_DIGIT_STR_SIZE && 
							getStringRepresentation(v2).length() < MAX_LONG_DIGIT_STR_SIZE) {
						return 1;
					}
					if (getStringRepresentation(v1).length() < MAX_LONG_DIGIT_STR_SIZE && 
							getStringRepresentation(v2).length() >= MAX_LONG_DIGIT_STR_SIZE) {
						return -1;
					}            
                
	                /*-------------------------------------------------------
	                 * To sort pure string of nature digits 
	                 -------------------------------------------------------*/
	                long t1 = Long.parseLong(getStringRepresentation(v1));
	                long t2 = Long.parseLong(getStringRepresentation(v2));

					// Leading zeros vanish in parsing, so 007 and 7 are equal and comparison
					// continues after the runs.
					if (t1 > t2) {
						return 1;
					}

					if (t1 < t2) {
						return -1;
					}

					// digit equal, check next character
					i = (ex1-1);
					j = (ex2-1);
				}
            }
            else if (Character.isDigit(s1.charAt(i)) && !Character.isDigit(s2.charAt(j))) {
                // Digit against non-digit: the name with the digit sorts first, so 1a comes before
                // ab.
                return -1;
            }
            else if (!Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
                return 1;
            } 
            /*-------------------------------------------------------
             * If two strings containing sequence of english characters, sort from A~ Z
             -------------------------------------------------------*/
            else if ((('A' <= s1.charAt(i) && 'Z' >= s1.charAt(i)) || ('a' <= s1.charAt(i) && 'z' >= s1.charAt(i)))
                    && (('A' <= s2.charAt(j) && 'Z' >= s2.charAt(j)) || ('a' <= s2.charAt(j) && 'z' >= s2.charAt(j)))) {
                // Only ASCII letters are compared case-insensitively here; equal letters fall
                // through to the next position.
                if(Character.toLowerCase(s1.charAt(i)) > Character.toLowerCase(s2.charAt(j))) {
                    return 1;
                }
                else if(Character.toLowerCase(s1.charAt(i)) < Character.toLowerCase(s2.charAt(j))) {
                    return -1;
                }
            }
            else if (Character.isLetter(s1.charAt(i)) && Character.isLetter(s2.charAt(j))) {
                /*---------------------------------------------------------------------------------
                 * if two locale string, make them the same locale and then do comparing
                 -----------------------------------------------------------------------------------*/
                String source = s1.substring(i,i+1);
                String target = s2.substring(j,j+1);
                // A fresh Collator per character pair; the single-char comparison may return any
                // sign, not just -1 or 1.
                Collator collator = Collator.getInstance(Locale.getDefault());
                int result = collator.compare(source, target);

                if(result != 0) {
                    return result;
                }
            }

            // Positions that decided nothing, such as two symbols, advance both strings together.
            i++; j++;
        }

        /*-------------------------------------------------------
         * the length of s1 and the length of s2 are equal, 
         * or sub-string s1 or substring s2 are equal
         -------------------------------------------------------*/ 
        if(s1.length() > s2.length() && s1.startsWith(s2)) {
            // Prefix rule: abc before abcd. startsWith is case-sensitive, so ABC against abcd ends
            // the loop tied and returns 0.
            return 1;
        }
        else if(s1.length() < s2.length() && s2.startsWith(s1)) {
            return -1;
        } 

        return rc;
    }    
    
    /**
     * Same natural order as the general rule, with extra rules for the characters in specialChars:
     * a special char sorts before a non-special one, and two specials follow the dot and at-sign
     * rules below. Used when both names start with a run of special chars.
     */
    private int compareFileNameWithSpecialRule(String str1, String str2)
    {
        String s1 = str1;
        String s2 = str2;
        int ex1 = 0, ex2 = 0;
        int rc = 0;
        int loopEnd = (s1.length() > s2.length())?s2.length():s1.length();
        // Membership set for indexOf checks, not a regex.
        String specialChars = "();@#$%&!,'\\[\\]^_`{}~+-.=";
        int i=0, j=0;

        // i and j can be reset to -1 inside the loop when leading symbol runs are stripped,
        // restarting the scan from the first character.
        while(i < loopEnd && j < loopEnd) {
            /*-------------------------------------------------------
             * if two chars are digits, need get all digit and do comparing
             -------------------------------------------------------*/
            if(Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
                ArrayList<Character> v1 = new ArrayList();
                ArrayList<Character> v2 = new ArrayList();

                // ex1 and ex2 end up at the index after each digit run
                ex1 = i;
                for (int k = i; k < s1.length() && Character.isDigit(s1.charAt(k)); k++) {
                    v1.add(s1.charAt(k));
                    ex1++;
                }
		 
                ex2 = j;
                for (int k = j; k < s2.length() && Character.isDigit(s2.charAt(k)); k++) {
                    v2.add(s2.charAt(k));
                    ex2++;
                }

                debugPrintf("[i]="+i+", 1->" + getStringRepresentation(v1));
                debugPrintf("[j]="+j+", 2->" + getStringRepresentation(v2));

                /*-------------------------------------------------------
                 * To sort string of extra long digits 
                 -------------------------------------------------------*/
				if ((getStringRepresentation(v1).length() >= MAX_LONG_DIGIT_STR_SIZE) && 
					(getStringRepresentation(v2).length() >= MAX_LONG_DIGIT_STR_SIZE)) {
                    if(getStringRepresentation(v1).length() > getStringRepresentation(v2).length()) {
                        return 1;
                    }
                    else if(getStringRepresentation(v1).length() < getStringRepresentation(v2).length()) {
                        return -1;
                    }
                    else {
                        for (int idx = 0; idx < getStringRepresentation(v1).length(); idx++) {
                            if(Character.toLowerCase(v1.get(idx)) > Character.toLowerCase(v2.get(idx))) {
                                return 1;
                            }
                            else if(Character.toLowerCase(v1.get(idx)) < Character.toLowerCase(v2.get(idx))) {
                                return -1;
                            }

                            // digit equal, check next character
                            i = (ex1-1);
                            j = (ex2-1);
                        }
                    } 
				} 
				else {
					if (getStringRepresentation(v1).length() >= MAX_LONG_DIGIT_STR_SIZE && 
							getStringRepresentation(v2).length() < MAX_LONG_DIGIT_STR_SIZE) {
						return 1;
					}
					if (getStringRepresentation(v1).length() < MAX_LONG_DIGIT_STR_SIZE && 
							getStringRepresentation(v2).length() >= MAX_LONG_DIGIT_STR_SIZE) {
						return -1;
					}            
                
	                /*-------------------------------------------------------
	                 * To sort pure string of nature digits 
	                 -------------------------------------------------------*/
	                long t1 = Long.parseLong(getStringRepresentation(v1));
	                long t2 = Long.parseLong(getStringRepresentation(v2));

					if (t1 > t2) {
						return 1;
					}

					if (t1 < t2) {
						return -1;
					}

					// digit equal, check next character
					i = (ex1-1);
					j = (ex2-1);
				}
            }
			else if (Character.isDigit(s1.charAt(i)) && !Character.isDigit(s2.charAt(j))) {
				// Digit against non-digit decides exactly as in the general rule.
				return -1;
			}
			else if (!Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
				return 1;
			} 
            /*-------------------------------------------------------
             * If two strings containing sequence of english characters, sort from A~ Z
             -------------------------------------------------------*/
            else if ((('A' <= s1.charAt(i) && 'Z' >= s1.charAt(i)) || ('a' <= s1.charAt(i) && 'z' >= s1.charAt(i)))
                    && (('A' <= s2.charAt(j) && 'Z' >= s2.charAt(j)) || ('a' <= s2.charAt(j) && 'z' >= s2.charAt(j)))) {
                if(Character.toLowerCase(s1.charAt(i)) > Character.toLowerCase(s2.charAt(j))) {
                    return 1;
                }
                else if(Character.toLowerCase(s1.charAt(i)) < Character.toLowerCase(s2.charAt(j))) {
                    return -1;
                }
            }
            /*-------------------------------------------------------
             * special characters comparing
             -------------------------------------------------------*/
			else if (specialChars.indexOf(s1.charAt(i)) != -1 &&
                     specialChars.indexOf(s2.charAt(j)) != -1) {
                // Chars that are not dots and sit among the dot rules: a dot sorts after any
                // special except + and -, and before + and -.
                String dotChars = "+-.";
       			Pattern p = Pattern.compile("^[();@#$&!,'\\[\\]^_`{}~+-.=]+[0-9]");
                Matcher s1matcher = p.matcher(s1);
                Matcher s2matcher = p.matcher(s2);

                // Example: . against _ returns 1, so the underscore name comes first.
                if (s1.charAt(i) == '.' && dotChars.indexOf(s2.charAt(j)) == -1) {
                    return 1;
                }
                else if (s2.charAt(j) == '.' && dotChars.indexOf(s1.charAt(i)) == -1) {
                    return -1;
                }
                else if (s1.charAt(i) != '.' && s2.charAt(j) == '.') {
                    // Reached only when the s1 char is + or -, which sorts after a dot.
                    return 1;
                }
                else if (s1.charAt(i) == '.' && s2.charAt(j) != '.') {
                    return -1;
                }            
                else if (s1.charAt(i) != '@' && s2.charAt(j) == '@') {
                    // Next an at-sign sorts before any other special char that is not a dot.
                    return 1;
                }
                else if (s1.charAt(i) == '@' && s2.charAt(j) != '@') {
                    return -1;
                }
			    else if (s1matcher.find() && s2matcher.find()) 
                {
                    // When both names begin with symbols followed by a digit, the first symbol run
                    // is removed from each and the scan restarts. Example: #2 against !10 becomes
                    // 2 against 10, so the result is -1.
                    s1 = s1.replaceFirst(Pattern.compile("[();@#$&!,'\\[\\]^_`{}~+-.=]+").pattern(), "");
                    s2 = s2.replaceFirst(Pattern.compile("[();@#$&!,'\\[\\]^_`{}~+-.=]+").pattern(), "");
                    loopEnd = (s1.length() > s2.length())?s2.length():s1.length();
                    // -1 because the loop's i++ brings both indexes to 0 of the stripped strings;
                    // loopEnd was recomputed for their new lengths.
                    i=-1;
                    j=-1;
                } 
				else {
					// Remaining special pairs compare by char code.
					if (s1.charAt(i) > s2.charAt(j)) {
						return 1;
					}
					else if (s1.charAt(i) < s2.charAt(j)) {
						return -1;
					}
				}
			}
			else if (specialChars.indexOf(s1.charAt(i)) != -1 && specialChars.indexOf(s2.charAt(j)) == -1) {
				// A special char against a non-special char: the special one sorts first.
				return -1;
			}
			else if (specialChars.indexOf(s1.charAt(i)) == -1 && specialChars.indexOf(s2.charAt(j)) != -1) {
				return 1;
			}
            else if (Character.isLetter(s1.charAt(i)) && Character.isLetter(s2.charAt(j))) {
                /*---------------------------------------------------------------------------------
                 * if two locale string, make them the same locale and then do comparing
                 -----------------------------------------------------------------------------------*/
                 String source = s1.substring(i,i+1);
                 String target = s2.substring(j,j+1);
                 Collator collator = Collator.getInstance(Locale.getDefault());
                 int result = collator.compare(source, target);

                 if(result != 0) {
                    return result;
                 }
            }

            i++; j++;
        }

        /*-------------------------------------------------------
         * the length of s1 and the length of s2 are equal, 
         * or sub-string s1 or substring s2 are equal
         -------------------------------------------------------*/ 
        if(s1.length() > s2.length() && s1.startsWith(s2)) {
            // The prefix checks see the stripped strings when a restart happened.
            return 1;
        }
        else if(s1.length() < s2.length() && s2.startsWith(s1)) {
            return -1;
        } 

        return rc;
    }    
    
    /**
     * Text after the last dot, or empty when there is none: archive.tar.gz gives gz, .bashrc gives
     * bashrc, name. gives an empty string.
     */
    private String getFileExtension(String fileName)
    {
        return (fileName.lastIndexOf('.') == -1)?"":fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    /**
     * Chooses the comparison rule. File names lose their extension first (a.b.txt becomes a.b);
     * folder names are compared whole. Names that start with symbols followed by a letter or digit
     * sort before names that do not, so _readme comes before abc.
     */
    private int compareFileName(String f1, String f2, boolean isFolder)
    {
        int rc = 0;
		String s1;
		String s2;
        Pattern rulePattern = Pattern.compile("^[();@#$%&!,'\\[\\]^_`{}~+-.=]+[0-9A-Za-z\\p{L}]");

		if (isFolder) {
			s1 = f1;
			s2 = f2;
		}
		else {
			// Only the part after the last dot is dropped, so a.tar.gz compares as a.tar.
			s1 = (f1.lastIndexOf('.') == -1)?f1:f1.substring(0, f1.lastIndexOf('.'));
			s2 = (f2.lastIndexOf('.') == -1)?f2:f2.substring(0, f2.lastIndexOf('.'));
		}
        
        debugPrintf("Enter compareFileName...");
        Matcher s1Match = rulePattern.matcher(s1);
        Matcher s2Match = rulePattern.matcher(s2);
        boolean m1 = s1Match.find();
        boolean m2 = s2Match.find();

        // Both names start with symbols, so the special rule orders them; neither does, so the
        // general rule does.
        if (m1 == true && m2 == true) {
            rc = compareFileNameWithSpecialRule(s1, s2);
        } 
        else if (m1 == true) {
            return -1; 
        } 
        else if (m2 == true) {
            return 1;
        } 
        else { 
            rc = compareFileNameWithGeneralRule(s1, s2);        
        }
        debugPrintf("Leave compareFileName...");

        return rc;
    }
 
    /**
     * Builds the same folder and file records as sortFileList but keeps them in listing order,
     * only applying the direction: ASC gives folders then files, DESC gives reversed files then
     * reversed folders.
     */
    private List testFileList(File dir)
    {
        List localList = new ArrayList();
        List folderList = new ArrayList();
        List fileList = new ArrayList();

        // Reads the first totalFiles names from filteredChildList, so the two must stay in step.
        for (int i = 0; i < totalFiles; i++) {
            File myFile = new File(dir, filteredChildList.get(i));
                       
            if (myFile.isFile()) {
                fileList.add(new FileInfo(filteredChildList.get(i), myFile.getAbsolutePath(), myFile));
            }
            else {
                folderList.add(new FileInfo(filteredChildList.get(i), myFile.getAbsolutePath(), myFile));
            }
        }

        if(sortDirection == FileListSortDirection.ASC) {
            for (int i=0; i < folderList.size(); i++) {
                localList.add(folderList.get(i));
            }

            for (int i=0; i < fileList.size(); i++) { 
                localList.add(fileList.get(i));
            }
        }
        else if(sortDirection == FileListSortDirection.DESC) {
            Collections.reverse(folderList);
            Collections.reverse(fileList);

            for (int i=0; i < fileList.size(); i++) {
                //List helper: copies every element from the source to the destination 
                localList.add(fileList.get(i));
            }

            for (int i=0; i < folderList.size(); i++) { 
                localList.add(folderList.get(i));
            }
        }

        return localList;
    }

    /**
     * Builds a FileInfo for each filtered name, splits them into folders (anything that is not a
     * regular file) and files, sorts each group by the chosen key and joins them. sortType must be
     * set: a switch on a null enum throws NullPointerException.
     */
    private List sortFileList(File dir) 
    {
        List localList = new ArrayList();
        List folderList = new ArrayList();
        List fileList = new ArrayList();

        for (int i = 0; i < totalFiles; i++) {
            File myFile = new File(dir, filteredChildList.get(i));
                       
            // The File-based constructor reads size and date here, so records reflect the file
            // system at each listing call.
            if (myFile.isFile()) {
                fileList.add(new FileInfo(filteredChildList.get(i), myFile.getAbsolutePath(), myFile));
            }
            else {
                folderList.add(new FileInfo(filteredChildList.get(i), myFile.getAbsolutePath(), myFile));
            }
        }

        switch(sortType) {
            // Name order: ASC lists folders then files; DESC reverses each group and lists files
            // first. With neither direction the result is empty.
            case FILENAME:

                Collections.sort(folderList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        return compareFileName(o1.getFileName(), o2.getFileName(), true);    
                    }
                });

                Collections.sort(fileList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        return compareFileName(o1.getFileName(), o2.getFileName(), false);    
                    }
                });
              
                if(sortDirection == FileListSortDirection.ASC) {
                    for (int i=0; i < folderList.size(); i++) {
                        localList.add(folderList.get(i));
                    }

                    for (int i=0; i < fileList.size(); i++) { 
                        localList.add(fileList.get(i));
                    }
                }
                else if(sortDirection == FileListSortDirection.DESC) {
                    // Reversing the ascending sort gives descending order, including for ties
                    // already settled by name.
                    Collections.reverse(folderList);
                    Collections.reverse(fileList);

                    for (int i=0; i < fileList.size(); i++) {
                        //List helper: copies every element from the source to the destination 
                        localList.add(fileList.get(i));
                    }

                    for (int i=0; i < folderList.size(); i++) { 
                        localList.add(folderList.get(i));
                    }
                }
                break;
            // Extension order: folders by name, files by Collator comparison of extensions with
            // name as tie-breaker. Folders always come first here, and the groups are added
            // whatever the direction.
            case EXTENSION:
                Collections.sort(folderList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        return compareFileName(o1.getFileName(), o2.getFileName(), true);    
                    }
                });

                //Different from sorting filename, 
                //we sort by the file extension first and then cascade to comparing the file name
                Collator collator = Collator.getInstance(Locale.getDefault());
                Collections.sort(fileList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {

                        // Files with no extension compare with an empty string, which the Collator
                        // puts before non-empty extensions.
                        int rc = (collator.compare(getFileExtension(o1.getFileName()), getFileExtension(o2.getFileName())));

                        if(rc == 0) {
                            //compare file name
                            return compareFileName(o1.getFileName(), o2.getFileName(), false);    
                        }

                        return rc; 
                    }
                });
 
                // ASC needs no change because both lists are already ascending.
                if(sortDirection == FileListSortDirection.ASC) {
                }
                else if(sortDirection == FileListSortDirection.DESC) {
                    Collections.reverse(folderList);
                    Collections.reverse(fileList);
                }

                //folder order
                for (int i=0; i < folderList.size(); i++) { 
                    localList.add(folderList.get(i));
                }

                //file order
                for (int i=0; i < fileList.size(); i++) {
                    //List helper: copies every element from the source to the destination 
                    localList.add(fileList.get(i));
                }
                break;
            // Size order: folders are always sorted by name ascending and are not reversed in
            // DESC. ASC lists folders then files; DESC lists files, then folders. With neither
            // direction the result is empty.
            case FILESIZE:
                Collections.sort(folderList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        return compareFileName(o1.getFileName(), o2.getFileName(), true);    
                    }
                });

                if(sortDirection == FileListSortDirection.ASC) {
                    //Different from sorting filename, 
                    //we sort by the file size first and then cascade to comparing the file name
                    Collections.sort(fileList, new Comparator<FileInfo>() {
                        @Override
                        public  int  compare(FileInfo o1, FileInfo o2) {

                            // Ascending by byte length; equal sizes fall back to ascending name
                            // order.
                            int rc = (Long.valueOf(o1.length).compareTo(o2.length));

                            if(rc == 0) {
                                //compare file name
                                return compareFileName(o1.getFileName(), o2.getFileName(), false);    
                            }

                            return rc; 
                        }
                    });

                    //folder order
                    for (int i=0; i < folderList.size(); i++) { 
                        localList.add(folderList.get(i));
                    }

                    //file order
                    for (int i=0; i < fileList.size(); i++) {
                        //List helper: copies every element from the source to the destination 
                        localList.add(fileList.get(i));
                    }
                }
                else if(sortDirection == FileListSortDirection.DESC) {
                    //Different from sorting filename, 
                    //we sort by the file size first and then cascade to comparing the file name
                    Collections.sort(fileList, new Comparator<FileInfo>() {
                        @Override
                        public  int  compare(FileInfo o1, FileInfo o2) {
                            //comparing o2 first gives the descending size order
                            Long thisLen = o1.length;
                            // In DESC, equal sizes still tie-break by ascending name, unlike the
                            // other keys where the whole list is reversed.
                            int rc = (Long.valueOf(o2.length).compareTo(thisLen));

                            if(rc == 0) {
                                //compare file name
                                return compareFileName(o1.getFileName(), o2.getFileName(), false);    
                            }

                            return rc; 
                        }
                    });

                    //file order
                    for (int i=0; i < fileList.size(); i++) {
                        //List helper: copies every element from the source to the destination 
                        localList.add(fileList.get(i));
                    }

                    //folder order
                    for (int i=0; i < folderList.size(); i++) { 
                        localList.add(folderList.get(i));
                    }
                }
                break;
            case DATETIME:
                //order by modify date, then by file name
                Collections.sort(folderList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        // Older dates sort first; equal dates fall back to name order.
                        if (o1.getModifyDate().equals(o2.getModifyDate())) {
                            return compareFileName(o1.getFileName(), o2.getFileName(), true);    
                        }
                        else if (o1.getModifyDate().after(o2.getModifyDate())) {
                            return 1;
                        }

                        return -1;
                    }
                });

                Collections.sort(fileList, new Comparator<FileInfo>() {
                    @Override
                    public  int  compare(FileInfo o1, FileInfo o2) {
                        if (o1.getModifyDate().equals(o2.getModifyDate())) {
                            return compareFileName(o1.getFileName(), o2.getFileName(), false);    
                        }
                        else if (o1.getModifyDate().after(o2.getModifyDate())) {
                            return 1;
                        }

                        return -1;
                    }
                });

                // Same direction handling as the name key: DESC reverses both groups and puts
                // files first.
                if(sortDirection == FileListSortDirection.ASC) {
                    for (int i=0; i < folderList.size(); i++) {
                        localList.add(folderList.get(i));
                    }

                    for (int i=0; i < fileList.size(); i++) { 
                        localList.add(fileList.get(i));
                    }
                }
                else if(sortDirection == FileListSortDirection.DESC) {
                    Collections.reverse(folderList);
                    Collections.reverse(fileList);

                    for (int i=0; i < fileList.size(); i++) {
                        //List helper: copies every element from the source to the destination 
                        localList.add(fileList.get(i));
                    }

                    for (int i=0; i < folderList.size(); i++) { 
                        localList.add(folderList.get(i));
                    }
                }
                break;
            default:
                break;
        }

        return localList;
    }
    
	/**
	 * Returns one page of the sorted listing of srcPath. The names are cached per path: the folder
	 * is read again only when the path changes or refresh is set, but records are rebuilt and
	 * sorted on every call. Paging uses startIndex and limitsPerPage and records the page size in
	 * pageFiles.
	 */
	public List getLocalFileList(String srcPath)
   	{
        List localList = new ArrayList();
        File dir = new File(srcPath);

        int pageCount = 0;
        int skippedCount = 0;
        int selectable = 0;
        int filterCount = 0;
        
        // A path that is not a readable directory returns an empty list and leaves all cached
        // state and pageFiles unchanged.
        if (!dir.isDirectory() || !isPermission(dir)) {
            return localList;
        }
        
        // String compare against the last path, so a differently spelled path to the same folder
        // triggers a re-read.
        if((0 != preSourcePath.compareTo(srcPath)) || (refreshFileList == true)) {  
            //When source path change, re-get file list
            String[] children = dir.list();
            // Starts from the raw count and subtracts every skipped entry below, so totalFiles
            // ends equal to the size of filteredChildList.
            totalFiles = children.length; 

            //clear container when entering a new source path
            if (!filteredChildList.isEmpty()) {
                // The old names are dropped so entries from a previous folder cannot mix in.
                filteredChildList.clear();
            }

            for (int i = 0; i < children.length; i++) {
                File myFile = new File(dir, children[i]);
                /*-------------------------------------------------------
                 * File filter function, to eliminating unnecessary files
                 -------------------------------------------------------*/ 
                if (systemFilter(myFile.getAbsolutePath())) {
                    // Entries hidden by systemFilter are removed from the count.
                    skippedCount++;
                    continue;
                }

                // Hidden entries are skipped as defined by File.isHidden on this platform.
                if (myFile.isHidden()) {
                    skippedCount++;
                    continue;
                }

                if(myFile.isDirectory()) {
                    // A folder whose list() returns null cannot be read and is left out.
                    if (myFile.list() == null) {
                        skippedCount++;
                        continue;
                    }
                }

                /*-------------------------------------------------------
                 * Enable filter function, filter keyword <=> file name
                 -------------------------------------------------------*/ 
                if ((filterKeyword != null) && (0 < filterKeyword.length())) {
					// Pattern.quote makes regex characters in the keyword literal; both case flags
					// give case-insensitive matching beyond ASCII. The pattern is recompiled for
					// each entry.
					Pattern p = Pattern.compile(Pattern.quote(filterKeyword), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					Matcher s1matcher = p.matcher(myFile.getName());

					if (s1matcher.find()) {
                        // filterCount always equals the list size here, so the indexed add
                        // appends.
                        filteredChildList.add(filterCount++, children[i]);
                    }
					else {
						skippedCount++;
					}
                }
                else {
                    filteredChildList.add(filterCount++, children[i]);
                }
            }

            // After filtering, totalFiles equals the number of names kept.
            totalFiles -= skippedCount;
            preSourcePath = srcPath; 
        }

		// Sorting runs on every call so sort key and direction changes apply without a re-read.
		sortedFileList = sortFileList(dir);
       
        // Window end. Example: 1200 entries, 500 per page, startIndex 1000 gives 200, not above
        // 500, so entries 1000 to 1199 are returned; startIndex 0 gives 1200 > 500, so the end is
        // 500.
        if (totalFiles-startIndex >  limitsPerPage) {
            selectable = startIndex+limitsPerPage; 
        }
        else {
            selectable =  totalFiles;
        }

        // pageFiles is updated only when the sorted list has entries, so an empty folder keeps the
        // previous page size.
        if (sortedFileList != null && !sortedFileList.isEmpty()) {
            for (int i = startIndex; i < selectable; i++) {
                localList.add(sortedFileList.get(i));
                pageCount++;
           	}

			pageFiles = pageCount;
        }

        return localList;
    }

	/**
	 * Lists only readable subfolders of srcPath, applying the same system and hidden filters as
	 * getLocalFileList but no keyword, sorting, paging or caching, and without touching the shared
	 * listing state.
	 */
	public List getLocalFolderList(String srcPath)
   	{
        List localList = new ArrayList();
        File dir = new File(srcPath);

        if (!dir.isDirectory() || !isPermission(dir)) {
            return localList;
        }
        
        // Entries come back in the order dir.list() produces them.
        String[] children = dir.list();

        for (int i = 0, n=children.length; i < n; i++) {
            File myFile = new File(dir, children[i]);

            /*-------------------------------------------------------
             * File filter function, to eliminating unnecessary files
             -------------------------------------------------------*/ 
            if (systemFilter(myFile.getAbsolutePath())) {
                continue;
            }

            if (myFile.isHidden()) {
                continue;
            }

            // Plain files are excluded, as are unreadable folders on the next check.
            if(!myFile.isDirectory()) {
                continue;
            }

            if (myFile.list() == null) {
                continue;
            }

            // Each record reads the folder's date and access from the file system at this point.
            localList.add(new FileInfo(children[i], myFile.getAbsolutePath(), myFile)); 
        }

        return localList;
    }

}
