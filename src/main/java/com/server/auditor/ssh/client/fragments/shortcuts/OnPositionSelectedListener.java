/*
 * Single-method callback that receives one target position.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

interface OnPositionSelectedListener {
    void onPositionSelected(int to);
}
