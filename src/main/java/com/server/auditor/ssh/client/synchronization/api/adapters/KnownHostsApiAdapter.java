/*
 * Connects known-host records in the local database to the sync API by converting each
 * KnownHostsDBModel into a KnownHostBulk for upload. The first constructor builds a converter with
 * no state, and the second accepts one from the caller.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;

public class KnownHostsApiAdapter extends ApiAdapterAbstract<KnownHostsDBModel, KnownHostBulk> {

    private KnownHostsDBAdapter mKnownHostsDBAdapter;

    public KnownHostsApiAdapter(KnownHostsDBAdapter knownHostsDBAdapter) {
        mKnownHostsDBAdapter = knownHostsDBAdapter;
        setDBAdapter(mKnownHostsDBAdapter);
        setToApiConverter(new KnownHostToApiConverter());
    }

    public KnownHostsApiAdapter(KnownHostsDBAdapter knownHostsDBAdapter, KnownHostToApiConverter converter) {
        mKnownHostsDBAdapter = knownHostsDBAdapter;
        setDBAdapter(mKnownHostsDBAdapter);
        setToApiConverter(converter);
    }

    public static class KnownHostToApiConverter implements ConverterToApi<KnownHostsDBModel, KnownHostBulk> {

        @Override
        public KnownHostBulk toApiModel(KnownHostsDBModel model) {
            return new KnownHostBulk(model);
        }
    }
}
