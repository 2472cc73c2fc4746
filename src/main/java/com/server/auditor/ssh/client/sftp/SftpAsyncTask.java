package com.server.auditor.ssh.client.sftp;

import android.os.AsyncTask;

/**
 * Background task of the SFTP browser: runs a file operation on the controller's executor and reports its
 * progress and result on the main thread.
 */
public abstract class SftpAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
