/*
 * Lets a group report its own id and its parent's id for ordering.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

public interface IParentGroup {

    Long currentId();

    Long parentGroupId();

}
