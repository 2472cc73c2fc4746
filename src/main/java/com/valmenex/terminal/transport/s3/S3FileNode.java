/*
 * Builds and queries an in-memory tree of S3 object keys, where each node is a folder or a file
 * named by one path segment. addObject receives the slash-split segments of one key and walks or
 * creates folder nodes segment by segment, then attaches the object's summary to the last node.
 * Lookups, sizes and dates come from recursing over each node's folder list and then its file
 * list. An existing folder is reused when equals matches its full key and name.
 */
package com.valmenex.terminal.transport.s3;

import android.support.annotation.NonNull;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class S3FileNode {
    /**
     * Children are kept in two lists, so getChildren and the recursive walks visit folders before
     * files.
     */
    private List<S3FileNode> subDirectories = new ArrayList<>();
    private List<S3FileNode> files = new ArrayList<>();
    private S3FileNode parent = null;
    private S3ObjectSummary summary = null;
    private String name = null;
    private String label = null;
    /**
     * Starts with "/" and joins segments with "/", so key "docs/a.txt" gives fullKey
     * "/docs/a.txt"; the root's is empty.
     */
    private String fullKey = null;
    private boolean directory = false;

    public S3FileNode(@NonNull String name, String parentKey) {
        this.fullKey = parentKey;
        this.name = name;
    }

    public void addObject(String parentKey, String[] parts, S3ObjectSummary summary) {

        // Leading empty segments, as from a key starting with "/" or containing "//", are dropped.
        // When only one empty segment is left, the summary belongs to this node.
        while (parts[0] == null || parts[0].equals("")) {
            if (parts.length <= 1) {
                this.summary = summary;
                return;
            }
            parts = Arrays.copyOfRange(parts, 1, parts.length);
        }

        S3FileNode currentNode = new S3FileNode(parts[0], parentKey + "/" + parts[0]);
        // String.split drops trailing empty strings, so "docs/" and "docs" both give ["docs"].
        // Only the raw key's trailing slash marks a folder marker object.
        if (parts.length == 1 && !summary.getKey().endsWith("/")) {
            currentNode.setSummary(summary);
            files.add(currentNode);
        } else if (parts.length == 1 && summary.getKey().endsWith("/")) {
            currentNode.setSummary(summary);
            currentNode.setDirectory(true);

            subDirectories.add(currentNode);
        } else {
            // indexOf relies on equals, so an existing child with the same fullKey and name is
            // recursed into instead of adding a duplicate.
            int currentNodeIndex = subDirectories.indexOf(currentNode);
            currentNode.setDirectory(true);
            if (currentNodeIndex == -1) {
                subDirectories.add(currentNode);
                currentNode.addObject(currentNode.getFullKey(), Arrays.copyOfRange(parts, 1, parts.length), summary);
            } else {
                subDirectories.get(currentNodeIndex).addObject(currentNode.getFullKey(),
                        Arrays.copyOfRange(parts, 1, parts.length), summary);
            }
        }

    }

    @Override
    public boolean equals(Object o) {
        S3FileNode another = (S3FileNode) o;
        return this.fullKey.equals(another.fullKey) && this.name.equals(another.name);
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isDirectory() {
        return directory;
    }

    public List<S3FileNode> getChildren() {
        List<S3FileNode> result = new ArrayList<>();
        result.addAll(subDirectories);
        result.addAll(files);
        return result;
    }

    public String toString() {
        return name;
    }

    public String getFullKey() {
        return fullKey;
    }

    public S3ObjectSummary getSummary() {
        return summary;
    }

    public void setSummary(S3ObjectSummary summary) {
        this.summary = summary;
    }

    public String getName() {
        return name;
    }

    /**
     * A directory matches only a path with a trailing "/", and fullKey's leading "/" is ignored:
     * "docs/" finds folder "/docs", and the root matches "". The search is depth-first, folders
     * before files, and returns null when nothing matches.
     */
    public S3FileNode findNode(String path) {
        String fullPath = this.fullKey;
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        if (this.isDirectory()) {
            fullPath += "/";
        }
        if (fullPath.equals(path)) {
            return this;
        }
        S3FileNode result = null;
        for (S3FileNode node : subDirectories) {
            result = node.findNode(path);
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            for (S3FileNode file : files) {
                result = file.findNode(path);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public long getTotalSize() {
        long size = 0;
        if (summary != null) {
            size += summary.getSize();
        }
        for (S3FileNode file : files) {
            size += file.getTotalSize();
        }
        for (S3FileNode dir : subDirectories) {
            size += dir.getTotalSize();
        }
        return size;
    }

    /**
     * A node with its own summary, folder markers included, reports that object's date. Any other
     * node reports the newest non-null date among its children, or null when there is none.
     */
    public Date getLastModified() {
        Date modified = null;
        if (summary != null) {
            modified = summary.getLastModified();
        } else {
            for (S3FileNode file : files) {
                if (modified == null) {
                    modified = file.getLastModified();
                    continue;
                }
                final Date fileModified = file.getLastModified();
                if (fileModified != null) {
                    if (fileModified.after(modified)) {
                        modified = fileModified;
                    }
                }
            }
            for (S3FileNode dir : subDirectories) {
                if (modified == null) {
                    modified = dir.getLastModified();
                    continue;
                }
                final Date dirModified = dir.getLastModified();
                if (dirModified != null) {
                    if (dirModified.after(modified)) {
                        modified = dirModified;
                    }
                }
            }
        }
        return modified;
    }
}
