/*
 * Loads the rows matching a selection, each built in its external-reference form.
 */
package com.server.auditor.ssh.client.database.adapters;

import java.util.List;

public interface AdapterInterface<T> {

    List<T> getItemListWithExternalReferences(String selection);
}
