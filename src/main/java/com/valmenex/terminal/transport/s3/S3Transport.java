/*
 * Presents one S3 bucket as a browsable file system. The whole bucket listing is fetched into an
 * S3ObjectTree, and directory listings, downloads and storage class reads look nodes up in that
 * cached tree. formatFiles reloads the tree when it is empty, and on every listing after the first
 * since resolvePath, which resets the counter it checks. Deletes, renames, folder creation and
 * storage class changes call the S3 client directly. Transfers run through TransferUtility while
 * the calling thread blocks until they end. Incoming paths carry a leading "/", which is stripped
 * before they are used as object keys.
 */
package com.valmenex.terminal.transport.s3;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.files.SftpUtils;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.sftp.AbstractSftpController.StorageClassCallback;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class S3Transport extends FileSystemTransport {
    /**
     * Always begins with "/" as set by resolvePath; "/" alone is the bucket root.
     */
    private String currentPath = "/";

    private AmazonS3Client s3Client;
    private Bucket bucket;
    /**
     * Bucket location looked up once by loadBucketObjects and reused for every later reload.
     */
    private String bucketRegion = null;
    /**
     * Counts formatFiles calls since the last resolvePath; a value above 1 forces a fresh bucket
     * listing.
     */
    private int listCalls = 0;

    /**
     * Cached copy of the full bucket listing, read by formatFiles, copyFileWithProgress and the
     * storage class methods.
     */
    private S3ObjectTree objectTree = new S3ObjectTree();
    /**
     * Renders the listing's date column as abbreviated month, two-digit day and year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());

    public S3Transport(AmazonS3Client s3Client, Bucket bucket) {
        super();
        // Listing dates are shown in UTC whatever the device time zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.s3Client = s3Client;
        this.bucket = bucket;
    }

    @Override
    public void connect() throws Exception {
        // initialize only replaces the tree with an empty one, so the next formatFiles call sees
        // it empty and loads the bucket.
        initialize();
    }

    @Override
    public void disconnect() throws Exception {
        if (s3Client != null) {
            s3Client.shutdown();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public SessionLogger getLogger() {
        return new SessionLogger();
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public String getHomePath() {
        return "/";
    }

    @Override
    public String resolvePath(String path) {
        // Leading slashes are stripped and exactly one is put back, so "//a/b" and "a/b" both
        // become "/a/b".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        String parent = "/" + path;

        // a trailing ".." steps up one level
        if (parent.endsWith("..")) {
            // Example: "a/b/.." becomes "/a/b/.." and splits to ["", "a", "b", ".."]. The loop
            // drops the last two segments and the empty ones and joins the rest, giving "/a". ".."
            // alone yields "/".
            String[] cwds = parent.split("/");
            if (cwds.length != 0) {
                parent = "/";
                for (int i = 0; i < cwds.length - 2; i++) {
                    if (!TextUtils.isEmpty(cwds[i])) {
                        parent += cwds[i];
                        // No slash follows the final kept segment, so only the root path ends with
                        // "/".
                        if (i != cwds.length - 3) {
                            parent += "/";
                        }
                    }
                }
            }
        }
        currentPath = parent;
        // Resetting the counter lets the next formatFiles call reuse the cached tree instead of
        // reloading.
        listCalls = 0;
        return currentPath;
    }

    private void loadBucketObjects() {
        // The location is asked for only once per transport, and that query is sent through the
        // default region.
        if (bucketRegion == null) {
            s3Client.setRegion(Region.getRegion(Regions.DEFAULT_REGION));
            if (System.getProperty("aws.s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("aws.s3.endpoint"));
            bucketRegion = s3Client.getBucketLocation(bucket.getName());
        }
        s3Client.setRegion(Region.getRegion(Regions.fromName(bucketRegion)));
        // setRegion points the client at that region's endpoint, so the aws.s3.endpoint system
        // property override is applied again after it.
        if (System.getProperty("aws.s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("aws.s3.endpoint"));
        // One listing call returns a single page, so further pages are fetched while the listing
        // reports itself truncated.
        ObjectListing objectListing = s3Client.listObjects(bucket.getName());
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(objectListing.getObjectSummaries());
        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            summaries.addAll(objectListing.getObjectSummaries());
        }
        // The tree is rebuilt from scratch, so objects deleted since the last load disappear from
        // it.
        buildTree(summaries);
    }

    private void resetTree() {
        objectTree = new S3ObjectTree();
    }

    private void buildTree(List<S3ObjectSummary> summaries) {
        objectTree = new S3ObjectTree();
        for (S3ObjectSummary summary : summaries) {
            objectTree.addKey(summary.getKey(), summary);
        }
    }

    @Override
    public String formatFiles(SortMode sorter, List<FileModel> entries, String path) {
        listCalls++;
        try {
            // Reloads when the tree is empty or this is not the first listing since resolvePath;
            // otherwise the cached tree is used.
            if (objectTree == null || objectTree.isEmpty2() || listCalls > 1) {
                loadBucketObjects();
            }
        } catch (AmazonS3Exception e) {
            // The S3 error message is returned in place of a listing, and entries is left
            // untouched.
            return e.getErrorMessage();
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The root stays "" while any other path gets a trailing "/", because findNode matches
        // folders only with one; "/docs" becomes "docs/".
        if (!TextUtils.isEmpty(path)) {
            path += "/";
        }
        final S3FileNode dirNode = objectTree.getRoot().findNode(path);
        if (dirNode != null) {
            List<S3FileNode> children = dirNode.getChildren();
            for (S3FileNode child : children) {
                StringBuilder info = new StringBuilder();

                final S3ObjectSummary summary = child.getSummary();
                if (summary == null || child.isDirectory()) {
                    //folder
                    info.append('-');
                } else if (summary != null) {
                    // The storage class is lower-cased with spaces turned into underscores, so
                    // "STANDARD" shows as "standard".
                    info.append(summary.getStorageClass().replace(" ", "_").toLowerCase());
                }
                // A folder reports its child count, so an empty folder marker shows 0; a file
                // shows 1.
                int links = 1;
                if (child.getChildren().size() > 0 || child.isDirectory()) {
                    links = child.getChildren().size();
                }
                // ls-like line: storage class, links, owner, group, size
                info.append(' ').append(links).append(' ').append(' ').append('-').append(' ').append(' ').append('-')
                        .append(' ').append(' ').append(' ').append(child.getTotalSize());
                // last modified date
                if (summary != null) {
                    // A node with its own object uses that object's date. An implied folder falls
                    // back to the newest date among its descendants, or to "? ? ?" when none has
                    // one.
                    info.append(' ').append(' ').append(dateFormat.format(summary.getLastModified()));
                } else {
                    final Date modified = child.getLastModified();
                    if (modified == null) {
                        info.append(' ').append(' ').append("? ? ?");
                    } else {
                        info.append(' ').append(' ').append(dateFormat.format(modified));
                    }

                }

                // The FileModel size is the node's own object size only, 0 for implied folders,
                // while the text column shows the recursive total.
                FileModel fileModel = new FileModel(child.getName(), info.toString(), child.getSummary() != null ? child.getSummary().getSize() : 0, child.isDirectory(), 0);
                entries.add(fileModel);
            }
        }
        // Entries are sorted in place after all children have been appended.
        SftpUtils.sortFiles(entries, currentPath, sorter);
        return "";
    }

    @Override
    public String copyFile(String sourceName, String targetName, boolean overwrite) {
        // Joins sourceName and targetName with "/" and strips leading slashes, so "/docs" and
        // "a.txt" give "docs/a.txt", then deletes that object.
        String key = sourceName + "/" + targetName;
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (!overwrite) {
            s3Client.deleteObject(bucket.getName(), key);
        } else {
            // With overwrite set, the key is treated as a folder marker and given a trailing "/",
            // so "docs/sub" deletes the object "docs/sub/" and leaves keys under it in place.
            if (!key.endsWith("/")) {
                key += "/";
            }
            s3Client.deleteObject(bucket.getName(), key);
        }
        return "";
    }

    @Override
    public String getParentPath(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // A trailing "/" and an empty body make a zero-byte folder marker, which addObject later
        // turns into a directory node.
        if (!path.endsWith("/")) {
            path += "/";
        }
        final PutObjectResult putObjectResult = s3Client.putObject(bucket.getName(), path, "");
        if (putObjectResult != null) {
            return "";
        } else {
            return "not applicable";
        }
    }

    @Override
    public String renameFile(String dir, String oldName, String newName) {
        // Both keys are built from currentPath. "/docs" with "a.txt" gives "docs/a.txt", and at
        // the root "//a.txt" is stripped to "a.txt".
        String sourcePath = String.format("%s/%s", currentPath, oldName);
        String destPath = String.format("%s/%s", currentPath, newName);

        while (sourcePath.startsWith("/")) {
            sourcePath = sourcePath.substring(1);
        }

        while (destPath.startsWith("/")) {
            destPath = destPath.substring(1);
        }

        // S3 has no rename, so the object is copied to the new key in the same bucket, and the
        // source is deleted only after the copy returns a result.
        final CopyObjectResult obj = s3Client.copyObject(bucket.getName(), sourcePath, bucket.getName(), destPath);
        if (obj != null) {
            s3Client.deleteObject(bucket.getName(), sourcePath);
            return "";
        } else {
            return "Error copy";
        }
    }

    @Override
    public String copyFileWithProgress(String sourceDir, String sourceName, boolean isDirectory, String targetPath, final SftpProgressMonitor progressMonitor) {
        if (isDirectory) {
            // A folder download only creates the local directory; its contents are not fetched
            // here.
            File dir = new File(String.format("%s/%s", targetPath, sourceName));
            // isWithin rejects names that resolve outside targetPath, such as "../x".
            if (!isWithin(new File(targetPath), dir)) {
                return "Unable create dir with name " + sourceName;
            }
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();
            // mkdir's result is ignored and existence is checked instead, so a directory that
            // already exists also counts as success.
            if (!dir.exists()) {
                return "Unable create dir with name " + sourceName;
            }
        } else {
            File localDest = new File(targetPath);
            File localFile = new File(localDest, sourceName);
            if (!isWithin(localDest, localFile)) {
                return "Unable download file with name " + sourceName;
            }
            // sourceDir is expected to start with "/". "/docs" with "a.txt" gives key
            // "docs/a.txt", while "/" gives "a.txt".
            String path = sourceDir.substring(1);
            if (!TextUtils.isEmpty(path)) {
                path += "/";
            }
            path = path + sourceName;
            // The object must be present in the cached tree, because its total size sets the byte
            // count the progress monitor expects.
            S3FileNode objectSource = objectTree.getRoot().findNode(path);
            progressMonitor.init(SftpProgressMonitor.GET, sourceDir + "/" + sourceName, localDest + "/" + sourceName, objectSource.getTotalSize());

            final Object monitor = new Object();
            // The lock is held while the transfer starts and the listener is attached, and wait
            // releases it. A state change reported early therefore blocks until this thread is
            // waiting, so the notify is not lost.
            synchronized (monitor) {
                final AtomicBoolean completedOperation = new AtomicBoolean(false);
                TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(TermiusApplication.getAppContext()).build();
                TransferObserver observer = transferUtility.download(bucket.getName(), path, localFile);
                observer.setTransferListener(new TransferListener() {
                    long transferred = 0;

                    @SuppressWarnings("Duplicates")
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Any finished, cancelled, failed or paused state ends the progress
                        // monitor and wakes the waiting thread.
                        switch (state) {
                            case COMPLETED:
                            case CANCELED:
                            case FAILED:
                            case PAUSED:
                                progressMonitor.end();
                                synchronized (monitor) {
                                    completedOperation.set(true);
                                    monitor.notifyAll();
                                }
                                break;
                        }
                        Timber.d("State changed: %s", state.name());
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Timber.d("bytes current %s", bytesCurrent);
                        // The SDK reports a running total, while count takes increments, so only
                        // the difference from the last value is passed. Totals of 1000 then 2500
                        // count 1000, then 1500.
                        progressMonitor.count(bytesCurrent - transferred);
                        transferred = bytesCurrent;
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        Timber.e(ex);
                        synchronized (monitor) {
                            monitor.notify();
                        }

                    }
                });
                try {
                    // Waiting in a loop guards against spurious wakeups; the method returns only
                    // once the flag is set.
                    while (completedOperation.get() == false) {
                        monitor.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the method still returns "".
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return "";
    }

    @Override
    public String uploadFileWithProgress(String sourceDir, boolean isDirectory, String targetPath, SftpProgressMonitor progressMonitor) {
        if (isDirectory) {
            File dir = new File(sourceDir);
            if (dir.exists()) {
                final String[] list = dir.list();
                if (list == null) {
                    return "Error ls put folder";
                } else {
                    // A local folder with contents returns "" without any request; only an empty
                    // folder is created remotely, as a marker object.
                    if (list.length > 0) {
                        return "";
                    } else {
                        if (!targetPath.endsWith("/")) {
                            targetPath += "/";
                        }
                        // The monitor gets the path with its leading slash; the slash is stripped
                        // afterwards to form the key.
                        progressMonitor.init(SftpProgressMonitor.PUT, sourceDir, targetPath, 0);
                        while (targetPath.startsWith("/")) {
                            targetPath = targetPath.substring(1);
                        }
                        final PutObjectResult putObjectResult = s3Client.putObject(bucket.getName(), targetPath, "");
                        if (putObjectResult != null) {
                            return "";
                        } else {
                            return "Error create folder";
                        }
                    }
                }
            }
        } else {
            File file = new File(sourceDir);
            if (file.exists()) {
                if (!targetPath.endsWith("/")) {
                    targetPath += "/";
                }
                // The object key is targetPath plus the local file's name, so "/docs" and "a.txt"
                // become "docs/a.txt" once stripped.
                targetPath = targetPath + file.getName();
                progressMonitor.init(SftpProgressMonitor.PUT, sourceDir, targetPath, file.length());
                while (targetPath.startsWith("/")) {
                    targetPath = targetPath.substring(1);
                }
                final Object monitor = new Object();
                // Same waiting scheme as the download: the lock is held while the upload starts
                // and is released by wait until a state change sets the flag.
                synchronized (monitor) {
                    final AtomicBoolean completedOperation = new AtomicBoolean(false);
                    TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(TermiusApplication.getAppContext()).build();
                    TransferObserver observer = transferUtility.upload(bucket.getName(), targetPath, file);
                    observer.setTransferListener(new TransferListener() {
                        long transferred = 0;

                        @SuppressWarnings("Duplicates")
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            switch (state) {
                                case COMPLETED:
                                case CANCELED:
                                case FAILED:
                                case PAUSED:
                                    progressMonitor.end();
                                    synchronized (monitor) {
                                        completedOperation.set(true);
                                        monitor.notifyAll();
                                    }
                                    break;
                            }
                            Timber.d("State changed: %s", state.name());
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            Timber.d("bytes current %s", bytesCurrent);
                            progressMonitor.count(bytesCurrent - transferred);
                            transferred = bytesCurrent;
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Timber.e(ex);
                            synchronized (monitor) {
                                monitor.notify();
                            }
                        }
                    });

                    try {
                        while (completedOperation.get() == false) {
                            monitor.wait();
                        }
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }

        return "";
    }

    @Override
    public String chooseStorageClass(String source, final StorageClassCallback storageClassCallback) {
        while (source.startsWith("/")) {
            source = source.substring(1);
        }
        // The class is read from the cached tree. The callback runs synchronously, and only when
        // both the node and its storage class are known.
        S3FileNode sourceNode = objectTree.getRoot().findNode(source);
        if (sourceNode != null) {
            if (sourceNode.getSummary() != null && sourceNode.getSummary().getStorageClass() != null) {
                storageClassCallback.onStorageClassSelected(StorageClass.fromValue(sourceNode.getSummary().getStorageClass()));
            }
        }
        return "";
    }

    @Override
    public String selectStorageClass(String source, final StorageClass newStorageClass, final StorageClassCallback callback) {
        while (source.startsWith("/")) {
            source = source.substring(1);
        }

        S3FileNode sourceNode = objectTree.getRoot().findNode(source);
        final String key;
        if (sourceNode != null) {
            key = source;
            // The change runs on a background thread, and the callback fires from onPostExecute
            // after it completes. The cached tree keeps the old class until the next reload.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    s3Client.changeObjectStorageClass(bucket.getName(), key, newStorageClass);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    callback.onStorageClassSelected(newStorageClass);
                }
            }.execute();
        }
        return null;
    }

    @Override
    public long calculateSize(String sourceDir, List<FileModel> records) {
        return SftpUtils.calcTotalSize(sourceDir, records);
    }

    @Override
    public long countItems(String sourceDir, List<FileModel> records) {
        long count = 0;
        // Adds up getSize of every entry listFiles returns, nested entries and directory entries
        // included.
        for (FileModel record : listFiles(sourceDir, records)) {
            count += record.getSize();
        }
        return count;
    }

    @Override
    public String createFileWithMode(String currentDir, String name, int fileMode) {
        return null;
    }

    @Override
    public List<FileModel> listFiles(String sourceDir, List<FileModel> records) {
        // Flattens a listing: each directory entry is kept, then its contents are listed and added
        // after it, recursively.
        List<FileModel> files = new ArrayList<>();
        for (FileModel file : records) {
            if (!file.isDirectory()) {
                files.add(file);
            } else {
                files.add(file);
                List<FileModel> folderFiles = new ArrayList<>();
                List<FileModel> fileList = new ArrayList<>();
                // Resetting the counter stops formatFiles from reloading the whole bucket for each
                // folder visited.
                listCalls = 0;
                formatFiles(SortMode.Abc_show, folderFiles, String.format("%s/%s", sourceDir, file.getName()));
                for (FileModel fileModel : folderFiles) {
                    if (".".equals(fileModel.getName()) || "..".equals(fileModel.getName()))
                        continue;
                    // Prefixing child names with the folder name lets the recursive call keep the
                    // same sourceDir. In "/photos", folder "trips" lists "/photos/trips"; its
                    // subfolder "raw" becomes "trips/raw" and is then listed as
                    // "/photos/trips/raw".
                    fileModel.setName(String.format("%s/%s", file.getName(), fileModel.getName()));
                    fileList.add(fileModel);
                }

                files.addAll(listFiles(sourceDir, fileList));
            }
        }
        return files;
    }

    @Override
    public List<FileModel> filterFiles(String sourceDir, List<FileModel> records) {
        return SftpUtils.listAllFiles(sourceDir, records);
    }

    private void initialize() {
        resetTree();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
     * prefix keeps "/dl2/x" from passing as inside "/dl", and the base itself does not count as
     * within. An IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
