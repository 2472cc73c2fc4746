/*
 * Binds the chain-host database adapter to the generic sync adapter base. One adapter instance
 * serves both for item writes and, by default, as the source of API models. The converter does no
 * mapping of its own and hands each item to the adapter's getApiModel.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostWithForeign;

public class ChainHostApiAdapter extends ApiAdapterAbstract<ChainHostsDBModel, ChainHostWithForeign> {

    private ChainHostsDBAdapter mChainHostsDBAdapter;

    public ChainHostApiAdapter(ChainHostsDBAdapter adapter) {
        mChainHostsDBAdapter = adapter;
        setDBAdapter(mChainHostsDBAdapter);
        setToApiConverter(new ChainHostToApiConverter(mChainHostsDBAdapter));
    }

    /**
     * Takes a supplied converter instead of building one, so another conversion can be plugged in
     * while item writes still go through the given adapter.
     */
    public ChainHostApiAdapter(ChainHostsDBAdapter adapter, ChainHostToApiConverter converter) {
        mChainHostsDBAdapter = adapter;
        setDBAdapter(mChainHostsDBAdapter);
        setToApiConverter(converter);
    }

    public static class ChainHostToApiConverter implements ConverterToApi<ChainHostsDBModel, ChainHostWithForeign> {

        private ChainHostsDBAdapter mChainHostsDBAdapter;

        public ChainHostToApiConverter(ChainHostsDBAdapter adapter) {
            mChainHostsDBAdapter = adapter;
        }

        @Override
        public ChainHostWithForeign toApiModel(ChainHostsDBModel itemFrom) {
            return mChainHostsDBAdapter.getApiModel(itemFrom);
        }
    }
}
