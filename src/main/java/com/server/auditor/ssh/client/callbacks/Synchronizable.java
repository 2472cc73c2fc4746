/*
 * Entity with a local database id, a server id and a status that can be set.
 */
package com.server.auditor.ssh.client.callbacks;

public interface Synchronizable {

    void setStatus(int status);

    long getIdInDatabase();

    long getIdOnServer();

    void setIdInDatabase(long id);

}
