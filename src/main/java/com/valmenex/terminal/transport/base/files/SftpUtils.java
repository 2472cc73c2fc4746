/*
 * Helpers for a file browser. sortFiles reorders a listing in place. fromFile turns a local File
 * into a FileModel whose long line FileModel.getField can parse. calcTotalSize and listAllFiles
 * walk local directories, and copyFile copies one entry. Directory entries are resolved as parent
 * path plus "/" plus model name, and listAllFiles renames nested entries to paths relative to src
 * so that this join still works at any depth.
 */
package com.valmenex.terminal.transport.base.files;

import android.annotation.SuppressLint;
import android.os.Build;

import com.valmenex.terminal.transport.base.types.SortMode;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SftpUtils {
    /**
     * Rebuilds models as directories, then non-directory links, then other files, each group
     * ordered by the mode. "." and ".." are taken out. Unless directory is "/", a ".." entry goes
     * back at the front, so it survives even the hide modes; one is made up if the listing had
     * none.
     */
    public static void sortFiles(List<FileModel> models, String directory, SortMode sortMode) {
        List<FileModel> folders = new ArrayList<>();
        List<FileModel> files = new ArrayList<>();
        List<FileModel> symlinks = new ArrayList<>();
        List<FileModel> hidden = new ArrayList<>();

        FileModel currentDir = null;
        FileModel prevDir = null;
        for (FileModel fileModel : models) {
            // A hidden entry is any name starting with a dot, which includes "." and "..".
            if (fileModel.getName().startsWith(".")) hidden.add(fileModel);
            if (fileModel.getName().equals(".")) currentDir = fileModel;
            if (fileModel.getName().equals("..")) prevDir = fileModel;

            // The directory flag is checked first, so an entry flagged as both directory and link
            // is grouped with folders.
            if (fileModel.isDirectory()) folders.add(fileModel);
            else if (fileModel.isLink()) symlinks.add(fileModel);
            else files.add(fileModel);
        }

        models.clear();

        switch (sortMode) {
            case Abc_show:
            case Abc_hide:
                Collections.sort(folders);
                Collections.sort(symlinks);
                Collections.sort(files);

                models.addAll(folders);
                models.addAll(symlinks);
                models.addAll(files);
                break;
            case Size_show:
            case Size_hide:
                Collections.sort(files, new Comparator<FileModel>() {
                    @Override
                    public int compare(FileModel lhs, FileModel rhs) {
                        // The negated sign of the difference puts larger files first. Sizes 100
                        // and 50 give signum(50) = 1, negated to -1, so the 100-byte file comes
                        // first. signum also keeps a large long difference from being cut down by
                        // the int cast.
                        return (int) -Math.signum(lhs.getSize() - rhs.getSize());
                    }
                });

                Collections.sort(folders);
                Collections.sort(symlinks);

                models.addAll(folders);
                models.addAll(symlinks);
                models.addAll(files);
                break;
            default:
                break;
        }

        // FileModel does not override equals, so these calls remove the exact instances found
        // above; removing null when none was found leaves the list unchanged.
        models.remove(currentDir);
        models.remove(prevDir);

        switch (sortMode) {
            case Abc_hide:
            case Size_hide:
                models.removeAll(hidden);
                break;
        }

        if (!directory.equals("/")) {
            // The made-up entry is a directory with an empty long name, size 0 and no permission
            // bits.
            models.add(0, prevDir == null ? new FileModel("..", "", 0, true, 0) : prevDir);
        }
    }

    @SuppressLint("NewApi")
    public static FileModel fromFile(File file) {
        StringBuilder builder = new StringBuilder();
        int permissionInt = 0;

        if (file.isDirectory()) {
            builder.append('d');
        } else builder.append('-');

        if (file.canRead()) {
            builder.append('r');
            permissionInt = permissionInt + 0400;
        } else builder.append('-');

        if (file.canWrite()) {
            builder.append('w');
            permissionInt = permissionInt + 0200;
        } else builder.append('-');

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (file.canExecute()) {
                builder.append('x');
                permissionInt = permissionInt + 0100;
            } else builder.append('-');
        } else builder.append('-');
        // For a directory the link-count slot holds its number of children, or 0 when listFiles
        // returns null; plain files get 1.
        if (file.isDirectory()) {
            builder.append(" ");
            if (file.listFiles() != null) builder.append(file.listFiles().length);
            else builder.append(0);
            builder.append(" ");
        } else {
            builder.append(" ");
            builder.append(1);
            builder.append(" ");
        }

        // The spacing and the "-" fillers for owner and group put each value at its ls token
        // position. A 1234-byte file yields "-rw-", "1", "-", "-", "1234", "Mar", "05", "2021", so
        // getField finds the size at token 4 and the date at tokens 5 to 7. The double-brace
        // subclass sets the formatter to UTC before it formats.
        builder.append(" ").append("-").append(" ").append(" ").append("-").append(" ").append("  ").append(file.length()).append("  ").append(new SimpleDateFormat("MMM dd yyyy", Locale.getDefault()) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date(file.lastModified())));

        return new FileModel(file.getName(), builder.toString(), file.length(), file.isDirectory(), permissionInt);
    }

    /**
     * Files count their model size; directories are measured recursively on local disk at
     * destination/name.
     */
    public static long calcTotalSize(String destination, List<FileModel> models) {
        long size = 0;
        for (FileModel model : models) {
            if (model.isDirectory()) {
                String fullPath = String.format("%s/%s", destination, model.getName());
                size += calcDirSize(fullPath);
            } else size += model.getSize();
        }

        return size;
    }

    /**
     * Returns 0 when listFiles gives null, as for a path that is not a readable directory;
     * subdirectories recurse and everything else adds its length.
     */
    private static long calcDirSize(String absolutePath) {
        File[] fileList = new File(absolutePath).listFiles();
        long sum = 0;
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    sum += calcDirSize(file.getAbsolutePath());
                } else sum += file.length();
            }
        } else return 0;

        return sum;
    }


    /**
     * Copies in 1024-byte chunks and reports each chunk to the monitor as a PUT. When count
     * returns false the copy stops early and leaves a partial dest, but the streams are still
     * closed and end is still called. A directory src only creates dest with mkdir, which needs
     * dest's parent to exist.
     */
    public static void copyFile(File src, File dest, SftpProgressMonitor monitor) throws IOException {
        if (!src.isDirectory()) {
            InputStream in = new FileInputStream(src);
            monitor.init(SftpProgressMonitor.PUT, src.getAbsolutePath(), dest.getAbsolutePath(), src.length());
            OutputStream out = new FileOutputStream(dest);

            int len;
            byte[] buf = new byte[1024];

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);

                if (!monitor.count(len)) {
                    in.close();
                    out.close();
                    monitor.end();

                    return;
                }
            }

            in.close();
            out.close();

            monitor.end();
        } else if (!dest.exists()) dest.mkdir();
    }

    /**
     * Flattens models so that each directory comes before everything under it, with nested names
     * relative to src. For example, src "/sdcard" with model "a" holding "b.txt" and folder "c",
     * which holds "d", gives "a", "a/b.txt", "a/c", "a/c/d"; order among siblings follows
     * listFiles. A directory that cannot be listed still appears but adds nothing beneath it.
     */
    public static List<FileModel> listAllFiles(String src, List<FileModel> models) {
        List<FileModel> files = new ArrayList<>();

        for (FileModel model : models) {
            if (model.isDirectory()) {
                files.add(model);

                List<FileModel> innerDirList = new ArrayList<>();
                List<FileModel> localInnerDirList = new ArrayList<>();

                String dirPath = String.format("%s/%s", src, model.getName());
                File innerSrc = new File(dirPath);

                if (innerSrc.listFiles() == null) continue;

                for (File file : innerSrc.listFiles()) {
                    innerDirList.add(SftpUtils.fromFile(file));
                }

                for (FileModel m : innerDirList) {
                    if (".".equals(m.getName()) || "..".equals(m.getName())) continue;

                    m.setName(String.format("%s/%s", model.getName(), m.getName()));
                    localInnerDirList.add(m);
                }

                // Recursing with the same src works because the names now carry their relative
                // prefix, so the next level opens src/a/c.
                files.addAll(SftpUtils.listAllFiles(src, localInnerDirList));
            } else files.add(model);
        }

        return files;
    }
}
