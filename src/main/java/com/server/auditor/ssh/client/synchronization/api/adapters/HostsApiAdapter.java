/*
 * Binds the host database adapter to the generic sync adapter base so host changes are written
 * through it. By default the same adapter also produces API models: the converter passes each host
 * to the adapter's getModelForApi, not to the getApiModel that the group and chain-host converters
 * call.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;

public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel, HostWithForeign> {

    private HostsDBAdapter mHostsDBAdapter;

    public HostsApiAdapter(HostsDBAdapter hostAdapter) {
        mHostsDBAdapter = hostAdapter;
        setDBAdapter(mHostsDBAdapter);
        setToApiConverter(new ConnectionToApiConverter(mHostsDBAdapter));
    }

    /**
     * Uses the caller's converter in place of the default one built over hostAdapter; item writes
     * still go through hostAdapter.
     */
    public HostsApiAdapter(HostsDBAdapter hostAdapter, SyncServiceHelper helper, ConnectionToApiConverter converter) {
        mHostsDBAdapter = hostAdapter;
        setDBAdapter(mHostsDBAdapter);
        setToApiConverter(converter);
    }

    public static class ConnectionToApiConverter implements ConverterToApi<HostDBModel, HostWithForeign> {

        HostsDBAdapter mHostDBAdapter;

        public ConnectionToApiConverter(HostsDBAdapter hostDBAdapter) {
            mHostDBAdapter = hostDBAdapter;
        }

        @Override
        public HostWithForeign toApiModel(HostDBModel itemFrom) {
            return mHostDBAdapter.getModelForApi(itemFrom);
        }
    }

}
