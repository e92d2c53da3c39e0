package com.galreto.cloud;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class will zip a bunch of files.
 */
public class Zipper {
    /**
     * tag for logging
     */
    private static final String TAG = "Zipper";

    /**
     * size of the buffer
     */
    private static final int BUFFER = 2048;

    /**
     * the instance of this static singleton class
     */
    private static final Zipper theInstance = new Zipper();

    /**
     * Get the relative path from a path
     *
     * @param fullName the name to remove the common path from
     * @param path     the common path that will be removed from the fullName
     * @return the relative path (if possible)
     */
    private String getRelativePath(String fullName, String path) {
        if (fullName.contains(path)) {
            // Only a match at position 0 that is strictly longer than the base is cut, so an equal
            // string or a base found mid-path keeps the full name.
            if (fullName.length() > path.length() && fullName.indexOf(path) == 0) {
                // The +1 skips the separator after the base, e.g. "/sd/app/a.txt" with base
                // "/sd/app" gives "a.txt"; a base given with its own trailing separator would lose
                // the first character instead.
                return fullName.substring(path.length() + 1);
            }
        }
        return fullName;
    }

    /**
     * Make one zip-file out of the given files
     *
     * @param files    the files to put in a zip file
     * @param zipname  the name of the zip-file
     * @param basepath the part of the path that's in all files of the zipfile
     * @return an asynchronous Task with the raw bytes of the file
     */
    public Task<byte[]> zip(String[] files, String zipname, final String basepath) {
        // first create a task that does this tedious work
        TaskCompletionSource<byte[]> taskCompletionSource = new TaskCompletionSource<>();
        // Each call starts its own single-thread executor, shut down once its one job is handed
        // over, so separate zips run in parallel and the caller gets the result only through the
        // returned task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // making the zipfile
                    FileOutputStream dest = new FileOutputStream(zipname);
                    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

                    byte data[] = new byte[BUFFER];

                    // add all the files to the zip file
                    String relative_file_name;
                    for (int i = 0; i < files.length; i++) {
                        // make the path relative
                        relative_file_name = getRelativePath(files[i], basepath);
                        Log.d(TAG, "Adding: " + relative_file_name);
                        // open the file that we want to add and get a buffer
                        FileInputStream fi = new FileInputStream(files[i]);
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                        // get an entry in the zip file
                        ZipEntry entry = new ZipEntry(relative_file_name);
                        // add the entry
                        out.putNextEntry(entry);

                        // now add the file to the zip file
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        // Each source is closed before the next opens, so at most one input file
                        // is held at a time.
                        origin.close();
                    }
                    // finish writing the zip file
                    out.finish();
                    // Closing flushes the buffered stream, so the file length read next is the
                    // final size.
                    out.close();

                    // get the bytes of the file that was just created
                    File f = new File(zipname);
                    FileInputStream fin = new FileInputStream(f);
                    // The zip is read back whole into memory, so its size must fit in an int; one
                    // read call is relied on to fill the array.
                    byte[] bytes = new byte[(int) f.length()];
                    fin.read(bytes);
                    fin.close();

                    // give the rawfile-bytes to the taskCompletionSource
                    taskCompletionSource.setResult(bytes);

                } catch (IOException e) { // if anything fails, at least know why
                    // Only IOException is caught; any other exception ends the thread and the task
                    // never completes.
                    taskCompletionSource.setException(e);
                }
            }
        });
        executor.shutdown();
        // give back the task to execute
        return taskCompletionSource.getTask();
    }

    /**
     * Unpacks a zipfile, and overwrites those files with unbuffered filewrites
     *
     * @param unpack_path path for the unpacking of the zip-file
     * @param zipname     name of the zip-file (full path)
     * @return an asynchronous Task that can be listened to for finishing, and success/failure
     */
    public Task<Set<String>> unpackZip(final String unpack_path, final String zipname) {
        TaskCompletionSource<Set<String>> taskCompletionSource = new TaskCompletionSource<>();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // open a zipfile to read from
                    FileInputStream fis = new FileInputStream(zipname);
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

                    // buffer to read the entries from the zipfile
                    byte[] buffer = new byte[BUFFER];
                    // to return what files ended up in the unzip directory
                    Set<String> unzipped_files = new HashSet<>();
                    // the canonical unzip directory, ending with a separator
                    String canonicalBase = new File(unpack_path + File.separator).getCanonicalPath();
                    // getCanonicalPath drops the trailing separator, so it is put back here for
                    // the prefix test below to compare whole directory names.
                    if (!canonicalBase.endsWith(File.separator)) {
                        canonicalBase = canonicalBase + File.separator;
                    }

                    // for each entry
                    ZipEntry zipEntry;
                    int count;
                    while ((zipEntry = zis.getNextEntry()) != null) {
                        // name of the zipentry
                        String filename = zipEntry.getName();
                        // The name is recorded before the path check, so an entry that fails it is
                        // still in the set, though the set is only handed back when every entry
                        // succeeds.
                        unzipped_files.add(filename);
                        // where the zipentry must end up
                        File out_path = new File(unpack_path + File.separator + filename);

                        // make sure this file is not written outside of the unzip path
                        String canonicalPath = out_path.getCanonicalPath();
                        // Resolving ".." and symlinks before the prefix test rejects entries such
                        // as "../x" that would land outside the unzip path; the trailing separator
                        // keeps a sibling like "/data/out2" from passing a check for "/data/out".
                        if (!canonicalPath.startsWith(canonicalBase)) {
                            // Thrown as unchecked so it leaves the loop at once; it is caught
                            // below and fails the task, leaving entries already written on disk.
                            throw new SecurityException();
                        }

                        if (zipEntry.isDirectory()) {
                            out_path.mkdirs();
                            continue;
                        }
                        // make sure the parent directory exists
                        File par_dir = new File(out_path.getParent());
                        // The result of mkdirs is ignored; a directory that cannot be made shows
                        // up as an IOException from the FileOutputStream.
                        par_dir.mkdirs();
                        // unbuffered write to the correct directory
                        FileOutputStream fos = new FileOutputStream(out_path);
                        // read the zip file to the unbuffered copy to the correct directory
                        while ((count = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        // close this entry and open the next
                        fos.close();
                        // Closing the entry moves the stream to the next one; read returns -1 at
                        // each entry's end, not the archive's.
                        zis.closeEntry();
                    }
                    // close the zip file
                    zis.close();
                    // give all names of the unzipped files back
                    taskCompletionSource.setResult(unzipped_files);

                } catch (IOException e) { // if anything fails, at least know why
                    taskCompletionSource.setException(e);
                } catch (SecurityException e) {
                    taskCompletionSource.setException(e);
                }
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    /**
     * Get the singleton instance of the zipper class.
     *
     * @return instance of the zipper class.
     */
    public static Zipper getInstance() {
        // One shared instance suffices because the class keeps no state between calls.
        return theInstance;
    }
}
