/*
 * Builds its own comma-tokenized autocomplete field and keeps a map from title to tag. The map is
 * filled from the tags in the database that are not deleted and from any tags passed to setTags.
 * Each text change rebuilds the list through getTagsList and writes it into the attached
 * HostEditModel, so the model follows the text only once setHostEditModel has been called.
 * getConnectionTags is a separate static lookup that collects a connection's tags through the
 * tag-host links.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.editor.HostEditModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags of the edited host, typed as a comma separated list; titles of the existing tags are suggested.
 * Titles that match an existing tag reuse it, the others become new tags.
 */
public class TagsEditorLayout extends LinearLayout {

    private MultiAutoCompleteTextView tagsEditText;
    private FragmentManager fragmentManager;
    private HostEditModel hostEditModel;
    /**
     * Maps title to tag. LinkedHashMap keeps insertion order for the suggestion list, and a later
     * tag with the same title replaces the earlier one.
     */
    private final Map<String, TagDBModel> knownTags = new LinkedHashMap<>();

    public TagsEditorLayout(Context context) {
        super(context);
        init();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        tagsEditText = new MultiAutoCompleteTextView(getContext());
        tagsEditText.setHint("Tags");
        tagsEditText.setSingleLine(true);
        tagsEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        addView(tagsEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tagsEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before a model is attached are not recorded anywhere.
                if (hostEditModel != null) {
                    hostEditModel.tags = getTagsList();
                }
            }
        });
        // Skipped in the layout editor preview, so the preview does not query the database.
        if (!isInEditMode()) {
            loadKnownTags();
        }
    }

    private void loadKnownTags() {
        knownTags.clear();
        List<TagDBModel> tags = AdapterRegistry.getInstance().getTagDbAdapter().getItemListWhichNotDeleted();
        for (TagDBModel tag : tags) {
            // Titles are the keys, so when two stored tags share a title only the later one can be
            // reached.
            knownTags.put(tag.getTitle(), tag);
        }
        // The adapter gets a copy of the titles taken now, so tags added later through setTags are
        // not suggested.
        tagsEditText.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(knownTags.keySet())));
    }

    // Tags linked to the host of the connection.
    public static List<TagDBModel> getConnectionTags(Connection connection) {
        List<TagDBModel> tags = new ArrayList<>();
        for (TagHostDBModel tagHost : AdapterRegistry.getInstance().getTagHostDbAdapter().getItemListWhichNotDeleted()) {
            // Links without a host id are skipped.
            if (tagHost.getHostId() != null && tagHost.getHostId() == connection.getId()) {
                TagDBModel tag = AdapterRegistry.getInstance().getTagDbAdapter().getItemByLocalId(tagHost.getTagId());
                // contains drops repeats when several links point to one tag, as far as
                // TagDBModel.equals treats those tags as equal.
                if (tag != null && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setTags(List<TagDBModel> tags) {
        StringBuilder text = new StringBuilder();
        if (tags != null) {
            for (TagDBModel tag : tags) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(tag.getTitle());
                // Registering each given tag lets getTagsList return this same object for its
                // title instead of a new TagDBModel.
                knownTags.put(tag.getTitle(), tag);
            }
        }
        // setText fires the text watcher, so an attached model gets the parsed list at once.
        tagsEditText.setText(text);
    }

    public List<TagDBModel> getTagsList() {
        List<TagDBModel> tags = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Splits on commas and trims each piece: "a, b,,a , c" gives a, b, c. Empty pieces and
        // repeated titles are dropped, and titles keep the order in which they first appear.
        for (String part : tagsEditText.getText().toString().split(",")) {
            String title = part.trim();
            if (TextUtils.isEmpty(title) || titles.contains(title)) {
                continue;
            }
            titles.add(title);
            TagDBModel tag = knownTags.get(title);
            // For a title not in knownTags, a new TagDBModel is built on every call, so repeated
            // calls return different objects for it.
            tags.add(tag != null ? tag : new TagDBModel(title));
        }
        return tags;
    }
}
