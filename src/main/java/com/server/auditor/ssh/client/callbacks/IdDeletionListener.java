/*
 * Notified after a single id or a whole array of ids has been deleted.
 */
package com.server.auditor.ssh.client.callbacks;

public interface IdDeletionListener {

    void onIdDeleted(long id);

    void onIdsDeleted(long[] ids);

}
