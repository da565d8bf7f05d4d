package com.bralavik.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.bralavik.core.utilType.ABFileName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Various file handling utility functions
 *
 */
public class ABFileUtils {

    private static final boolean DEBUG_LOGGING_ENABLED = false;

    public static boolean isExtStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available here; use isExtStorageWritable() before writing.
        boolean available = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        return available;
    }

    public static boolean isExtStorageWritable() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        }
        return writable;
    }

    /**
     * Returns the name of the cache file for a URL (without the extension).
     *
     * @param url
     * @return cache file name
     */
    public static String getCacheFileNameForUrl(String url) {
        return getCacheFileNameForUrl(url, null);
    }

    /**
     * Returns the name of the cache file for a URL, with the extension appended if one is given.
     *
     * @param url
     * @param extension
     * @return cache file name
     */
    public static String getCacheFileNameForUrl(String url, String extension) {
        String file = Utils.getMd5Hash(url);

        // Blank or whitespace-only extensions are dropped, so "" and " " give the bare hash with
        // no trailing dot.
        if (extension != null && !extension.trim().equals("")) {
            file = file + "." + extension;
        }

        return file;
    }

    /**
     * Returns the file extension of the specified file
     *
     * @param fileName
     * @return file extention
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        if (fileName != null) {
            int pos = fileName.lastIndexOf('.');
            // pos > 0 skips names that only start with a dot, like ".nomedia", which give "". A
            // trailing dot, as in "file.", also gives "".
            if (pos > 0 && pos < fileName.length()) {
                extension = fileName.substring(pos + 1);
            }
        }

        return extension;
    }

    /**
     * Cache directories types / locations
     */
    public enum FileStorage {
        DATA,      // - data directory, internal memory (Context.getFilesDir())
        CACHE,     // - cache directory, internal memory (Context.getCacheDir()),
        EXT_CACHE, // - external cache directory (Context.getExternalCacheDir())
        EXT_DATA  //  - external files directory (Context.getExternalFilesDir())
    }

    /**
     * Returns the relative path for a bundle file (bundle/app<appId>/<fileName>)
     * Note: This function doesn't check if the file actually exists, use fileExists() method for that.
     *
     * @param fileName Bundle file name, relative to bundle directory
     * @param appId    AppID
     * @return Relative filename/path for the specified bundle file.
     */
    public static String getBundleFile(String fileName, int appId) {
        String bundleFile = "bundle" + File.separator + "app" + appId + File.separator + fileName;
        return bundleFile;
    }

    /**
     * Returns absolute path for the specified file/path
     * Note: This function doesn't check if the resulting absolute paths actually exist
     *
     * @param path
     * @param file
     * @return absolute path for the given file
     */
    public static String getAbsoluteFile(String path, String file) {
        String absFile = path;

        // The separator is added only when missing, so "dir" and "dir/" both give "dir/file".
        if (!absFile.endsWith(File.separator)) {
            absFile += File.separator;
        }

        absFile = absFile + file;

        return absFile;
    }

    /**
     * Returns absolute path for the specified file/path
     * Note: This function doesn't check if the resulting absolute paths actually exist
     *
     * @param context
     * @param file
     * @param fileStorage
     * @return absolute path for the given file
     */
    public static String getAbsoluteFile(Context context, String file, FileStorage fileStorage) {
        String absFile = file;
        // A null file returns null as is, not a directory path.
        if (file != null) {
            switch (fileStorage) {
                case CACHE:
                    absFile = context.getCacheDir() + File.separator + file;
                    break;

                case DATA:
                    absFile = context.getFilesDir() + File.separator + file;
                    break;

                case EXT_CACHE:
                    // getExternalCacheDir() and getExternalFilesDir() can return null when
                    // external storage isn't mounted; string concatenation then gives a path
                    // starting with "null".
                    absFile = context.getExternalCacheDir() + File.separator + file;
                    break;

                case EXT_DATA:
                    absFile = context.getExternalFilesDir(null) + File.separator + file;
                    break;
            }
        }

        return absFile;
    }


    /**
     * Create a directory at the specified path
     *
     * @param dirName path to the directory
     * @return if successful
     */
    public synchronized static boolean createDirectory(String dirName) {
        File newDir = new File(dirName);

        logMsg("createDirectory, going to create directory:" + dirName);

        return newDir.mkdirs();
    }

    /**
     * Saves a input stream to a file
     *
     * @param fileName
     * @return true if successful
     */
    public static boolean saveToFile(String fileName, BufferedInputStream data) {
        return saveToFile(fileName, data, null);
    }

    /**
     * Saves a bitmap to a file
     *
     * @param fileName
     * @param bmp
     * @return True is successful
     */
    public static boolean saveToFile(String fileName, Bitmap bmp) {

        // JPEG at quality 90 is the default; JPEG has no alpha, so transparent areas are not kept.
        return saveToFile(fileName, bmp, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * Saves a bitmap to a file
     *
     * @param fileName
     * @param bmp
     * @param quality
     * @return True is successful
     */
    public static boolean saveToFile(String fileName, Bitmap bmp, Bitmap.CompressFormat compressFormat, int quality) {
        ABFileName fileNameParsed = new ABFileName(fileName);
        boolean success;
        FileOutputStream out = null;
        try {
            logMsg("saveToFile, going to write to:" + fileName);

            // create directory if it doesn't exist
            ABFileUtils.createDirectory(fileNameParsed.path());

            //now create the file
            File newFile = new File(fileName);
            // If compress() throws, the finally block below closes this stream.
            out = new FileOutputStream(newFile);

            // A bitmap that fails to encode makes compress() return false, and so this method.
            boolean compressed = bmp.compress(compressFormat, quality, out);

            //flush
            out.flush();

            //close
            out.close();


            success = compressed;
        } catch (FileNotFoundException e) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = " + e.getMessage());

            success = false;
        } catch (IOException e) {
            logWarning("saveToFile, unable to save to file (IOException) exception = " + e.getMessage());

            success = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return success;
    }

    /**
     * Saves a input stream to a file with the possibility of passing an ABMethodCommunicator
     * object to send progress and check if the method has been cancelled
     *
     * @param fileName
     * @return true if successful
     */
    public static boolean saveToFile(String fileName, BufferedInputStream data, ABMethodCommunicator methodComm) {
        BufferedOutputStream fileOutput = null;
        byte[] contents = new byte[1024];
        boolean success = false;
        boolean updateProgress = false;

        // Should we send "processing" to ABMethodCommunicator
        if (methodComm != null) {
            updateProgress = true;

        }


        ABFileName fileNameParsed = new ABFileName(fileName);
        File newFile = null;
        int bytesProcessed = 0;

        try {
            logMsg("saveToFile, going to write to:" + fileName);

            // create directory if it doesn't exist
            ABFileUtils.createDirectory(fileNameParsed.path());

            // written beside the file and renamed when complete, so a reader of fileName (another
            // download of the same url into the same cache file) never sees it half written
            newFile = new File(fileName + ".part");
            fileOutput = new BufferedOutputStream(new FileOutputStream(newFile));

            int bytesRead = 0;
            // Each chunk is written before the cancel check, so a cancelled download has already
            // written its last chunk; that partial file is deleted further down.
            while ((bytesRead = data.read(contents)) != -1) {
                fileOutput.write(contents, 0, bytesRead);

                if (updateProgress) {
                    bytesProcessed += bytesRead;
                    // The count passed is the total bytes so far, not this chunk; e.g. after
                    // chunks of 1024 and 512 bytes it reports 1536.
                    methodComm.updateProgress(bytesProcessed);

                    if (methodComm.isCancelled()) {
                        break;
                    }
                }
            }

            // flush
            fileOutput.flush();

            success = true;

            logMsg("saveToFile success!, bytesProcessed = " + bytesProcessed);

            // Check if cancelled
            if (methodComm != null && methodComm.isCancelled()) {
                success = false;
                // The stream is still open at this point, so the file is deleted before it is
                // closed in the finally block.
                newFile.delete();
                newFile = null;
            }
        } catch (FileNotFoundException e) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = " + e.getMessage());

            success = false;
        } catch (IOException e) {
            logWarning("saveToFile, unable to save to file (IOException) exception = " + e.getMessage());

            success = false;
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is caught here rather than passed up, so the downloader is told
            // memory is low and the method returns false instead of crashing.
            BitmapDownloader.setMemoryLow();

            logWarning("saveToFile, unable to save to file (OutOfMemoryError) exception = " + e.getMessage());

            success = false;
        } finally {
            try {
                // A file left partly written by a failed or cancelled write is removed so no
                // truncated cache file stays behind; on cancel newFile was already deleted and set
                // to null, so it isn't deleted twice.
                if (!success && newFile != null) {
                    newFile.delete();
                }
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException e) {
                // A failed close can mean buffered bytes never reached the file, so even a
                // finished write is reported as failed.
                success = false;
                logWarning("saveToFile, unable to close output stream (IOException) exception = " + e.getMessage());
            }
        }
        if (success && !newFile.renameTo(new File(fileName))) {
            success = false;
        }

        return success;
    }

    /**
     * Move a file from an origin to a destination file
     *
     * @param srcFile
     * @param dstFile
     * @return true if success
     */
    public static boolean moveFile(String srcFile, String dstFile) {
        // The source is deleted only after a copy that returned true; if the copy fails both files
        // stay. The delete's own result is not checked, so true can come back with the source
        // still present.
        boolean success = copyFile(srcFile, dstFile);
        if (success) {
            deleteFile(srcFile);
        }

        return success;
    }

    /**
     * Copy a file from an origin to a destination file
     *
     * @param srcFile
     * @param dstFile
     * @return true if success
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        InputStream in = null;
        OutputStream out = null;

        // create the directories if not existing
        ABFileName inFileParsed = new ABFileName(srcFile);
        // This also creates the source's parent directory, so if it is missing an empty directory
        // appears even though the copy then fails with FileNotFoundException.
        createDirectory(inFileParsed.path());

        ABFileName outFileParsed = new ABFileName(dstFile);
        createDirectory(outFileParsed.path());

        boolean success = false;

        try {
            in = new FileInputStream(new File(srcFile));
            out = new FileOutputStream(new File(dstFile));

            byte[] buf = new byte[1024];
            int len;
            // The loop stops on any read of 0 or fewer bytes; a FileInputStream over a non-empty
            // buffer gives -1 at end of file, not 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Streams are closed and set to null inside the try so that a close failure here
            // counts as an error, while the finally block only closes what is still open after an
            // exception.
            in.close();
            in = null;
            out.close();
            out = null;

            // if we've come this far copying has been successful
            success = true;
        } catch (FileNotFoundException ex) {
            logError("copyFile FileNotFoundException ex:" + ex.getMessage());
        } catch (IOException e) {
            logError("copyFile IOException ex:" + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return success;
    }

    /**
     * Saves a string to a file
     *
     * @param fileName Full path to the file
     * @param data     Data the string to save
     * @return True is successful
     * @throws IOException
     */
    public static boolean saveToFile(String fileName, String data) throws IOException {
        BufferedWriter fileOutput = null;
        boolean success = false;

        ABFileName fileNameParsed = new ABFileName(fileName);

        try {
            logMsg("saveToFile, going to write to:" + fileName);

            // create directory if it doesn't exist
            File newDir = new File(fileNameParsed.path());
            // The result of mkdirs() is ignored because it also returns false when the directory
            // already exists; a real failure shows up as FileNotFoundException on open.
            newDir.mkdirs();

            //now write the file
            File newFile = new File(fileName);
            // FileWriter uses the platform default charset and replaces any existing file instead
            // of appending.
            fileOutput = new BufferedWriter(new FileWriter(newFile));

            //write data
            fileOutput.write(data);

            //flush
            fileOutput.flush();

            success = true;
        } catch (FileNotFoundException e) {
            logWarning("saveToFile, unable to save to file (FileNotFoundException) exception = " + e.getMessage());

            success = false;
        } catch (IOException e) {
            logWarning("saveToFile, unable to save to file (IOException) exception = " + e.getMessage());

            success = false;
        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException e) {
                // The close failure counts as a failed write because BufferedWriter may still hold
                // unflushed data.
                success = false;
                logWarning("saveToFile, unable to close output stream (IOException) exception = " + e.getMessage());
            }
        }

        return success;
    }

    /**
     * Verifies if an asset file exists
     *
     * @param context
     * @param fileName
     * @return True / false
     */
    public static boolean assetFileExists(Context context, String fileName) {
        InputStream assetFile = null;
        boolean exists = false;
        try {
            assetFile = context.getAssets().open(fileName);

            exists = true;
        } catch (IOException e) {
            exists = false;
        } finally {
            if (assetFile != null) {
                try {
                    assetFile.close();
                } catch (IOException e) {
                    logWarning("assetFileExists, Error for file" + fileName + " while trying to close input stream");
                }
            }
        }

        return exists;
    }

    /**
     * Opens an asset file (of assets folder) and returns it as 'BufferedInputStream'
     *
     * @param context
     * @param fileName : Asset file name
     * @return the stream, or null if the asset can't be opened
     */
    public static BufferedInputStream readAssetFileContentsAsStream(Context context, String fileName) {
        BufferedInputStream fileContents = null;
        try {
            fileContents = new BufferedInputStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            logWarning("readAssetFileContentsAsStream: Error whiel trying to open asset " + fileName + ", error:" + e.getMessage());
        }


        return fileContents;
    }

    /**
     * Reads the contents of a file and returns as a 'BufferedInputStream' object
     *
     * @param fileName : Filename to read - full file path with directory
     * @return the stream, or null if the file isn't found
     */
    public static BufferedInputStream readFileContentsAsStream(String fileName) {
        BufferedInputStream fileContent = null;

        try {
            File file = new File(fileName);
            // The returned stream owns this file handle; the caller must close it.
            FileInputStream in = null;
            in = new FileInputStream(file);

            fileContent = new BufferedInputStream(in);
        } catch (FileNotFoundException e) {
            logError("readFileContentsAsStream, FileNotFoundException " + e.getMessage());
        }

        return fileContent;
    }

    /**
     * Reads the contents of a file
     * Note: DO NOT USE THIS METHOD TO READ LARGE FILES AS WE MIGHT GET OUT OF MEMORY ERROR
     *
     * @param fileName : Filename to read - full file path with directory
     * @return File content
     */
    public static String readFileContents(String fileName) {
        // Stays null on any error, so callers can tell a failed read from an empty file, which
        // gives "".
        String fileContent = null;
        StringBuilder sbFileContent = new StringBuilder();

        BufferedReader br = null;

        try {
            File file = new File(fileName);
            FileInputStream in = null;
            in = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(in);
            br = new BufferedReader(inputStreamReader);
            String line;
            while ((line = br.readLine()) != null) {
                sbFileContent.append(line);
                // Every line, the last one too, ends with the platform separator, so a file
                // without a trailing newline comes back with one and "\r\n" endings become the
                // local separator.
                sbFileContent.append(System.getProperty("line.separator"));
            }


            fileContent = sbFileContent.toString();
        } catch (FileNotFoundException e) {
            logError("readFileContents, FileNotFoundException " + e.getMessage());
        } catch (IOException e) {
            logError("readFileContents, IOException " + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logWarning("readFileContents, error while closing the input stream, error:" + e.getMessage());
                }
            }
        }

        return fileContent;
    }

    /**
     * Delete the specified file
     *
     * @param fileName : Full absolute path of the file to delete
     */
    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        file.delete();
    }

    /**
     * Delete a directory and all of its contents
     *
     * @param dir : absolute path to the directory to be deleted
     */
    public static void deleteDirectoryRecursive(String dir) {
        File dirFile = new File(dir);
        deleteDirectoryRecursive(dirFile);
    }

    /**
     * Delete a directory and all of its contents
     *
     * @param dir
     */
    public static void deleteDirectoryRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // dir.list() returns null if the directory can't be read or vanishes between the
            // isDirectory() check and this call; then there are no children to delete.
            for (int i = 0; children != null && i < children.length; i++) {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory()) {
                    deleteDirectoryRecursive(temp);
                } else {
                    boolean result = temp.delete();
                    if (!result) {
                        logError("deleteDirRecursive, delete failed while deleting file: path=" + temp.getPath() + ", name=" + temp.getName());
                    }
                }
            }
        }

        // The final delete fails silently if any child could not be removed, since a non-empty
        // directory can't be deleted.
        dir.delete();
    }

    /**
     * Returns true if the passed file name exists
     *
     * @param fileName
     * @return
     */
    public static boolean fileExists(String fileName) {
        File file = new File(fileName);
        boolean exists = file.exists();

        logMsg("FileExists ? " + fileName + " = " + exists);

        return exists;
    }


    /**
     * Returns the size of the files contained in the directory
     * Size is returned in bytes and corresponds to the physical size
     * of the files on stored on the disk not the "real" size of the files.
     */
    public static long getDirectoryPhysicalSize(String directory) {
        return getDirectorySize(new File(directory));
    }

    /**
     * Returns the size of the files contained in the directory
     * Size is returned in bytes and corresponds to the physical size
     * of the files on stored on the disk not the "real" size of the files.
     */
    public static long getDirectorySize(File directory) {
        return getDirectoryPhysicalSize(directory, getBlockSize(directory));
    }

    /**
     * @param directory
     * @return The size of the specified directory in bytes
     */
    public static long getDirectoryPhysicalSize(File directory, long blockSize) {
        File[] files = directory.listFiles();
        long length = 0;
        // listFiles() returns null for a plain file or an unreadable directory, and the result is
        // then 0, with no entry for the directory itself.
        if (files != null) {
            // The directory's own entry size is counted as is, not rounded to whole blocks like
            // the files below.
            length = directory.length();
            for (File file : files) {
                if (file.isDirectory()) {
                    // The block size is read once at the top and passed down, so every
                    // subdirectory is measured with the block size of the starting partition.
                    length += getDirectoryPhysicalSize(file, blockSize);
                } else {
                    // Size is multiple of blockSize: 0-4095 -> 4096, 4096-8191 -> 8192, etc...
                    long blocksUsed = (long) Math.ceil((double) file.length() / blockSize);
                    length += (blocksUsed * blockSize);
                }
            }
        }
        return length;
    }

    /**
     * @param directory
     * @return Size of a single block of the specified directory partition
     */
    @SuppressWarnings("deprecation")
    public static long getBlockSize(File directory) {
        StatFs statFs = new StatFs(directory.getAbsolutePath());
        long blockSize;
        // getBlockSizeLong() only exists from API 18; older devices use the int version, which the
        // warning suppression above covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
        } else {
            blockSize = statFs.getBlockSize();
        }

        return blockSize;
    }

    public static Bitmap getBitmapFromAsset(Context context, String assetFile) {
        Bitmap bmp = null;

        try {
            // decodeStream returns null for data it can't decode.
            InputStream in = context.getAssets().open(assetFile);
            bmp = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException ex) {
            logError("getBitmapFromAsset, IOException:" + ex.getMessage());
            bmp = null;
        }

        return bmp;
    }

    private static void logMsg(String msg) {
        // Debug messages pass the class-wide flag, so they are only printed when
        // DEBUG_LOGGING_ENABLED is true.
        Utils.logMsg("ABFileUtils", msg, DEBUG_LOGGING_ENABLED);
    }

    private static void logError(String msg) {
        Utils.logError("ABFileUtils", msg);
    }

    private static void logWarning(String msg) {
        Utils.logWarning("ABFileUtils", msg);
    }
}
