/*
 * Lays out the shell that cloud import screens share: a scrolling vertical form with the id
 * R.id.container, and a centred spinner over it that stays hidden until showProgress(true).
 * Subclasses fill the form in initViews, run the provider call in startImport, and turn the
 * provider's items into CloudHost objects in toHostModels. importSettings holds the group and tags
 * picked on the form, and the two label fields carry the text shown for those picks.
 */
package com.server.auditor.ssh.client.iaas.base.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that import servers from a cloud provider: the provider's form goes into the
 * container, the servers it lists (of type T) become {@link CloudHost}s put in the import group with the
 * import tags.
 */
public abstract class HostImportFragment<T> extends Fragment {

    /** Where imported hosts go: their group and the tags given to each. */
    public static class ImportSettings {
        public GroupDBModel group;
        public List<TagDBModel> tags = new ArrayList<>();
    }

    /**
     * Final, so one settings object lasts for the whole fragment; subclasses change its fields
     * rather than replace it.
     */
    protected final ImportSettings importSettings = new ImportSettings();
    protected String groupChosenLabel;
    protected String tagsChosenLabel;

    private ProgressBar progressBar;
    private View formContainer;

    public abstract int getTitleResource();

    protected abstract void startImport();

    protected abstract void initViews(LayoutInflater inflater, View rootView);

    protected abstract List<CloudHost> toHostModels(List<T> items);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout form = new LinearLayout(inflater.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setId(R.id.container);
        scrollView.addView(form);
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The scroll view, not the inner form, is what showProgress dims, so the whole form area
        // fades at once.
        formContainer = scrollView;

        progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Filled before initViews so a subclass that shows groupChosenLabel already sees the title
        // of a group set earlier; with no group the label keeps its previous value.
        if (importSettings.group != null) {
            groupChosenLabel = importSettings.group.getTitle();
        }
        initViews(inflater, root);
        return root;
    }

    protected void showProgress(boolean show) {
        // Both views are set only in onCreateView, so a call before it changes nothing.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (formContainer != null) {
            formContainer.setEnabled(!show);
            formContainer.setAlpha(show ? 0.5f : 1f);
        }
    }
}
