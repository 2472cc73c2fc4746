/*
 * Unpacks a bash binary, bundled as a zipped raw resource, into the app's files/bin directory and
 * makes it executable. It also returns paths to that directory and to the terminfo directory.
 * install decides from a stored version number and from whether the file exists whether to run
 * installBinary. installBinary copies the archive out, extracts it, moves the build for the device
 * ABI into bin, removes the leftovers and runs chmod. The version is stored only when every
 * checked step succeeds, so a failed install is tried again on the next call.
 */
package com.server.auditor.ssh.client.utils.binaries;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BinaryInstaller {

    /**
     * Set by install and used by isOutdated and saveVersion, so those two only work after install
     * has run.
     */
    private static SharedPreferences preferences;

    /**
     * Uses the application context rather than a passed one, and returns the path whether or not
     * the directory exists.
     */
    public static String getTerminfoPath() {
        File filesDir = TermiusApplication.getTermiusAppContext().getFilesDir();
        File terminfo = new File(filesDir, "terminfo");
        return terminfo.getAbsolutePath();
    }

    public static String resolvePath(Context context, String binary) {
        // Returns <filesDir>/bin/<binary> without checking that the file exists.
        return String.format("%s/%s", getBinDir(context), binary);
    }

    public static void install(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Reinstalls when the stored version is below 1 (an unset key reads as 0) or when
        // bin/bash_bin is missing, so deleting the file triggers a fresh install.
        if (isOutdated("com.server.auditor.ssh.client.BASH_BIN_VERSION_KEY", 1)
                || !isInstalled(context, "bash_bin")) {
            if (installBinary(context, "bash.zip", "/bash", "bash_bin", R.raw.bash)) {
                saveVersion("com.server.auditor.ssh.client.BASH_BIN_VERSION_KEY", 1);
            }
        }
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies and then deletes instead of renaming. Both paths are joined to inputFile by plain
     * concatenation, so each must end with a separator. Errors are logged but not rethrown, and
     * installBinary then depends on chmod failing when the file is absent.
     */
    private static void moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in;
        OutputStream out;
        try {
            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            // delete the original file
            new File(inputPath + inputFile).delete();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each step depends on the one before: copy the archive to bin/<zipName>, extract it in place,
     * delete the archive, move the ABI build into bin, remove the extracted tree, then chmod.
     * Returns false at the first failing step it checks.
     */
    private static boolean installBinary(Context context, String zipName, String deleteDir, String binairyName, int resourceID) {
        File dir = new File(context.getFilesDir(), "bin");
        if (!dir.exists() && !dir.mkdirs()) {
            Crashlytics.logException(new FileNotFoundException("Can't create dir for binaries"));
            return false;
        }

        InputStream is = context.getResources().openRawResource(resourceID);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(dir + "/" + zipName);
            copyStream(is, os);
            is.close();
            os.flush();
            os.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }

        String zipPath = dir.getAbsolutePath();
        if (!unzip(zipPath, zipName)) return false;

        //delete the archive
        deleteRecursively(dir + "/" + zipName);

        //move binary for this ABI into the bin directory
        String abi = AbiResolver.getInstance().getAbiPath();

        // The source path is built by concatenation, so the ABI path must supply the separators.
        // For example, deleteDir /bash gives bin/bash<abi>bash_bin.
        moveFile(dir.getAbsolutePath() + deleteDir + abi, binairyName, dir.getAbsolutePath() + "/");

        //delete the extracted directory
        deleteRecursively(dir.getAbsolutePath() + deleteDir);

        //add exec permissions
        if (!makeExecutable(new File(dir + "/" + binairyName).getAbsolutePath())) return false;

        return true;
    }

    private static boolean makeExecutable(String binary) {
        int result;
        try {
            File file = new File("/system/bin/chmod");
            if (!file.exists()) {
                file =  new File("/system/xbin/chmod");
                if (!file.exists()) return false;
            }
            // Runs chmod 755 on the binary and blocks until the process exits.
            result = Runtime.getRuntime().exec(file.getPath() + " 755 " + binary).waitFor();
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
        // An exit code of 0 counts as success. If chmod is missing from both locations, or any
        // exception occurs, the method returns false.
        return result <= 0;
    }

    private static boolean isOutdated(String versionKey, int currentVersion) {
        return preferences.getInt(versionKey, 0) < currentVersion;
    }

    /**
     * Writes each entry under zipRoot using its stored name. Directory entries create folders, and
     * file entries expect their parent folder to exist already. Any IOException is reported and
     * the method returns false.
     */
    private static boolean unzip(String zipRoot, String zipName) {
        try {
            FileInputStream fis = new FileInputStream(zipRoot + "/" + zipName);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                if (ze.isDirectory()) {
                    File fmd = new File(zipRoot + "/" + filename);
                    fmd.mkdirs();
                } else {
                    FileOutputStream fout = new FileOutputStream(zipRoot + "/" + filename);
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getBinDir(Context context) {
        File dir = new File(context.getFilesDir(), "bin");
        return dir.getAbsolutePath();
    }

    private static void saveVersion(String versionKey, int version) {
        preferences.edit().putInt(versionKey, version).apply();
    }

    private static boolean isInstalled(Context context, String binary) {
        String bin = resolvePath(context, binary);
        File file = new File(bin);
        return file.exists();
    }

    /**
     * Deletes the children before the folder itself, because a non-empty directory cannot be
     * deleted. A plain file is deleted directly, and a missing path returns false.
     */
    private static boolean deleteRecursively(String folder) {
        File dir = new File(folder);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(new File(dir, children[i]).getAbsolutePath());
            }
        }
        return dir.delete();
    }
}
