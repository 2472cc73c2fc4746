/*
 * Holds a root S3FileNode with an empty name and key, and adds each object key to it split on "/";
 * isEmpty2 is true while the root has no children.
 */
package com.valmenex.terminal.transport.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

public class S3ObjectTree {
    private S3FileNode root = null;

    public S3ObjectTree() {
        root = new S3FileNode("", "");
    }

    public void addKey(String key, S3ObjectSummary summary) {
        String[] parts = key.split("/");
        root.addObject(root.getFullKey(), parts, summary);
    }

    public S3FileNode getRoot() {
        return root;
    }

    public boolean isEmpty2() {
        return root.getChildren().isEmpty();
    }
}
