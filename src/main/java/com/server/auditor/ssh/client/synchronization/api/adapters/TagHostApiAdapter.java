/*
 * Links tag-to-host associations in the local database to the sync API. The default converter
 * wraps the same TagHostDBAdapter that the base class uses for storage, and builds each
 * TagHostWithForeign by calling that adapter's getApiModel. A caller can instead supply its own
 * converter through the second constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostWithForeign;

public class TagHostApiAdapter extends ApiAdapterAbstract<TagHostDBModel, TagHostWithForeign> {

    private TagHostDBAdapter mTagHostDBAdapter;

    public TagHostApiAdapter(TagHostDBAdapter tagHostDBAdapter) {
        mTagHostDBAdapter = tagHostDBAdapter;
        setDBAdapter(mTagHostDBAdapter);
        setToApiConverter(new TagHostToApiConverter(mTagHostDBAdapter));
    }

    public TagHostApiAdapter(TagHostDBAdapter tagHostDBAdapter, TagHostToApiConverter converter) {
        mTagHostDBAdapter = tagHostDBAdapter;
        setDBAdapter(mTagHostDBAdapter);
        setToApiConverter(converter);
    }

    public static class TagHostToApiConverter implements ConverterToApi<TagHostDBModel, TagHostWithForeign> {

        private TagHostDBAdapter mTagHostDBAdapter;

        public TagHostToApiConverter(TagHostDBAdapter tagHostDBAdapter) {
            mTagHostDBAdapter = tagHostDBAdapter;
        }

        @Override
        public TagHostWithForeign toApiModel(TagHostDBModel model) {
            return mTagHostDBAdapter.getApiModel(model);
        }
    }
}
