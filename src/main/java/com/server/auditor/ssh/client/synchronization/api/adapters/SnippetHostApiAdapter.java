/*
 * Links snippet-to-host associations in the local database to the sync API. The same
 * SnippetHostDBAdapter serves as the base class's storage and, inside the default converter,
 * produces each SnippetHostWithForeign through getApiModel. Building the API form is therefore
 * left entirely to that adapter. The second constructor accepts a converter built elsewhere.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostWithForeign;

public class SnippetHostApiAdapter extends ApiAdapterAbstract<SnippetHostDBModel, SnippetHostWithForeign> {

    private SnippetHostDBAdapter mSnippetHostDBAdapter;

    public SnippetHostApiAdapter(SnippetHostDBAdapter snippetHostDBAdapter) {
        mSnippetHostDBAdapter = snippetHostDBAdapter;
        setDBAdapter(mSnippetHostDBAdapter);
        setToApiConverter(new SnippetHostToApiConverter(mSnippetHostDBAdapter));
    }

    /**
     * The supplied converter carries its own SnippetHostDBAdapter, which is not required to be the
     * one passed to this constructor.
     */
    public SnippetHostApiAdapter(SnippetHostDBAdapter snippetHostDBAdapter,
                                 SnippetHostToApiConverter converter) {
        mSnippetHostDBAdapter = snippetHostDBAdapter;
        setDBAdapter(mSnippetHostDBAdapter);
        setToApiConverter(converter);
    }

    public static class SnippetHostToApiConverter implements ConverterToApi<SnippetHostDBModel, SnippetHostWithForeign> {

        private SnippetHostDBAdapter mSnippetHostDBAdapter;

        public SnippetHostToApiConverter(SnippetHostDBAdapter mSnippetHostDBAdapter) {
            this.mSnippetHostDBAdapter = mSnippetHostDBAdapter;
        }

        @Override
        public SnippetHostWithForeign toApiModel(SnippetHostDBModel model) {
            return mSnippetHostDBAdapter.getApiModel(model);
        }

    }
}
