/*
 * Gives the terminal a file-system transport over the device's own storage. It keeps a current
 * directory that starts at the external storage root. Most operations build their file path as
 * that directory, a slash and a bare name, so their results depend on the last successful
 * resolvePath. Success is reported as an empty string and failure as a message, except in the
 * methods that throw UnsupportedOperationException or return null. The connect and disconnect
 * methods do nothing, and isConnected is fixed at true.
 */
package com.valmenex.terminal.transport.local;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.files.SftpUtils;
import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.AbstractSftpController.StorageClassCallback;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LocalSftpChannel extends FileSystemTransport {
    /**
     * Read once when the class loads; it is both the starting current directory and the value
     * getHomePath returns.
     */
    private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Cleared and refilled by each formatFiles call over a directory; nothing else in this class
     * writes it.
     */
    private List<FileModel> cachedFiles = new ArrayList<>();
    /**
     * Absolute path that names are joined onto; only resolvePath changes it, and only to a path
     * that is an existing directory.
     */
    private String currentDir;

    public LocalSftpChannel() {
        currentDir = EXTERNAL_STORAGE_PATH;
    }

    @Override
    public String getCurrentPath() {
        return currentDir;
    }

    @Override
    public String getHomePath() {
        return EXTERNAL_STORAGE_PATH;
    }

    @Override
    public String resolvePath(String path) {
        // A path ending in ".." is rebuilt without its last two segments; for example
        // "/sdcard/Download/.." splits into "", "sdcard", "Download" and "..", so the length is 4
        // and the loop runs for i 0 and 1, skips the empty first piece and gives "/sdcard", with
        // no trailing slash because i equals length - 3.
        if (path.endsWith("..")) {
            // Going up: rebuild the path without its last segment and the trailing ".."
            String[] paths = path.split("/");
            int length = paths.length;

            // "/.." splits into "" and "..", so the loop never runs and the result is "/".
            if (length != 0 ) {
                path = "/";

                for (int i = 0; i < paths.length - 2; i++) {
                    if (!TextUtils.isEmpty(paths[i])) {
                        path += paths[i];

                        if (i != length - 3) {
                            path += "/";
                        }
                    }
                }
            }
        } else if (path.startsWith("//")) {
            path = path.substring(1);
        }

        // Any path that is not an existing directory leaves currentDir unchanged and comes back as
        // an empty string, which callers must treat as "not moved".
        if (new File(path).isDirectory()) {
            currentDir = path;
        } else {
            path = "";
        }

        return path;
    }

    @SuppressLint("NewApi")
    @Override
    public String createFileWithMode(String path, String name, int mode) {
        // The file is found by name under currentDir; only the owner bits of mode are applied, so
        // 0644 gives readable and writable but not executable. Each setter's result is only
        // logged, and the method returns an empty string either way.
        String filepath = String.format("%s/%s", currentDir, name);

        File file = new File(filepath);

        // Owner permission bits: execute 0100, read 0400, write 0200 (octal)
        if (file.setExecutable((mode & 0b1_000_000)!= 0)) {
            Timber.d("SftpSessionLocalChannel setExecutable");
        } else {
            Timber.e("SftpSessionLocalChannel setExecutable");
        }

        if (file.setReadable((mode & 0b1_00_000_000)!= 0)) {
            Timber.d("SftpSessionLocalChannel setReadable");
        } else {
            Timber.e("SftpSessionLocalChannel setReadable");
        }

        if (file.setWritable((mode & 0b10_000_000)!= 0)) {
            Timber.d("SftpSessionLocalChannel setWritable");
        } else {
            Timber.e("SftpSessionLocalChannel setWritable");
        }

        return "";
    }

    @Override
    public String formatFiles(SortMode sortMode, List<FileModel> files, String path) {
        String result = "";

        // The caller's list is filled in place, so new entries are appended after whatever it
        // already holds; the whole list is then sorted and cached. The return value is an empty
        // string on both branches.
        List<FileModel> list = files;

        File dir = new File(currentDir);
        if (!dir.isDirectory()) {
            result = "";
        } else {
            // File.listFiles returns null on an I/O error, in which case the list is still sorted
            // and cached with no new entries.
            File[] files1 = dir.listFiles();

            if (null != files1) {
                for (File file : files1) {
                    list.add(SftpUtils.fromFile(file));
                }
            }

            SftpUtils.sortFiles(list, currentDir, sortMode);

            cachedFiles.clear();
            cachedFiles.addAll(list);
        }

        return result;
    }

    @Override
    public String copyFile(String path, String name, boolean isPath) {
        String result = "";
        String filepath = String.format("%s/%s", currentDir, name);
        File file = new File(filepath);

        if (file.delete()) {
            result = "";
        } else {
            result = "Unable to delete file " + filepath;
        }

        return result;
    }

    @Override
    public String copyFileWithProgress(String newPath, String name, boolean isPath,
                                       String sourcePath, SftpProgressMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String uploadFileWithProgress(String newPath, boolean isPath, String sourcePath,
                                         SftpProgressMonitor monitor) {
        String result = "";

        try {
            String fileName = sourcePath;
            // When isPath is false, sourcePath is taken as a directory and the last segment of
            // newPath is appended to it; for example, newPath "/a/b.txt" with sourcePath "/sdcard"
            // gives "/sdcard/b.txt". The copy then runs between newPath and that file.
            if (!isPath) {
                String[] paths = newPath.split(File.separator);
                fileName = paths[paths.length-1];
                fileName = sourcePath + File.separator + fileName;
            }

            SftpUtils.copyFile(new File(newPath), new File(fileName), monitor);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            result = e.getMessage();
        }

        return result;
    }

    @Override
    public String getParentPath(String path) {
        String result = "";

        File file = new File(path);
        // Succeeds if the path already exists, whether or not it is a directory; otherwise mkdir
        // creates only the last level, so a missing parent leads to the error message.
        boolean isCreated = file.exists() || file.mkdir();

        if (!isCreated) {
            result = "Unable to create folder " + path;
        }

        return result;
    }

    @Override
    public String renameFile(String newPath, String oldPath, String name) {
        // Both names resolve under currentDir, so this renames within the current directory.
        String oldFilepath = String.format("%s/%s", currentDir, oldPath);
        String newFilepath = String.format("%s/%s", currentDir, name);

        String result = "";
        if (new File(oldFilepath).renameTo(new File(newFilepath))) {
            result = "";
        } else {
            result = "Unable to rename " + oldFilepath;
        }

        return result;
    }

    @Override
    public long calculateSize(String name, List<FileModel> models) {
        return SftpUtils.calcTotalSize(name, models);
    }

    @Override
    public long countItems(String path, List<FileModel> files) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FileModel> listFiles(String base, List<FileModel> root) {
        // Flattens a tree recursively: every entry is kept, and each directory's children are read
        // from disk under currentDir and renamed with the parent's relative name as a prefix. For
        // example, child "x" of "docs" becomes "docs/x", and the recursion then turns "docs/sub"
        // into entries such as "docs/sub/y".
        List<FileModel> files = new ArrayList<>();

        for (FileModel file : root) {
            if (!file.isDirectory()) {
                files.add(file);
            } else {
                files.add(file);
                List<FileModel> rFiles = new ArrayList<>();
                List<FileModel> pFiles = new ArrayList<>();

                File folder = new File(String.format("%s/%s",
                        currentDir, file.getName()));
                // A directory whose listing is null stays in the result, but it is not descended
                // into.
                if (folder.listFiles() == null) {
                    continue;
                }

                for(File f : folder.listFiles()) {
                    rFiles.add(SftpUtils.fromFile(f));
                }

                if (rFiles != null) {
                    for (FileModel rFile : rFiles) {
                        // Children named "" or "src/main" are left out of the output.
                        if ("".equals(rFile.getName()) || "src/main".equals(rFile.getName())){
                            continue;
                        }
                        rFile.setName(String.format("%s/%s", file.getName(), rFile.getName()));
                        pFiles.add(rFile);
                    }
                    files.addAll(listFiles(base, pFiles));
                }
            }
        }

        return files;
    }

    @Override
    public List<FileModel> filterFiles(String filter, List<FileModel> files) {
        return SftpUtils.listAllFiles(filter, files);
    }

    @Override
    public String selectStorageClass(String path, StorageClass storageClass, StorageClassCallback callback) {
        // Local storage has no storage classes, so both storage-class methods return null instead
        // of a message.
        return null;
    }

    @Override
    public String chooseStorageClass(String path, StorageClassCallback callback) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void connect() throws Exception {}

    @Override
    public void disconnect() throws Exception {}

    @Override
    public SessionLogger getLogger() {
        // Each call returns a new SessionLogger rather than a shared one.
        return new SessionLogger();
    }
}
