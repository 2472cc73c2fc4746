/*
 * Links snippets in the local database to the sync API by wrapping each SnippetDBModel in a
 * SnippetBulk for upload. The first constructor uses a converter with no state, while the second
 * takes one from the caller. Both register the same SnippetDBAdapter as storage.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;

public class SnippetApiAdapter extends ApiAdapterAbstract<SnippetDBModel, SnippetBulk> {

    private SnippetDBAdapter mSnippetDBAdapter;

    public SnippetApiAdapter(SnippetDBAdapter snippetDBAdapter) {
        mSnippetDBAdapter = snippetDBAdapter;
        setDBAdapter(mSnippetDBAdapter);
        setToApiConverter(new SnippetToApiConverter());
    }

    public SnippetApiAdapter(SnippetDBAdapter snippetDBAdapter, SnippetToApiConverter converter) {
        mSnippetDBAdapter = snippetDBAdapter;
        setDBAdapter(mSnippetDBAdapter);
        setToApiConverter(converter);
    }

    public static class SnippetToApiConverter implements ConverterToApi<SnippetDBModel, SnippetBulk> {

        @Override
        public SnippetBulk toApiModel(SnippetDBModel model) {
            return new SnippetBulk(model);
        }

    }

}
