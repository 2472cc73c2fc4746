package com.server.auditor.ssh.client.fragments.editor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.layout.BaseFragmentWithBg;

/**
 * Base of the editor screens: puts a save action into the options menu, dims it while the
 * input is empty and saves when it is tapped.
 */
public abstract class EditorFragment extends BaseFragmentWithBg {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound after the view exists so subclasses can reach their fields.
        bindInput();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem saveItem = menu.add(Menu.NONE, R.id.save, Menu.NONE, R.string.save);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_checker_circle);
        if (icon != null) {
            // mutate() keeps the alpha change from reaching other drawables that share the same
            // resource state.
            saveItem.setIcon(icon.mutate());
        }
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem saveItem = menu.findItem(R.id.save);
        if (saveItem != null && saveItem.getIcon() != null) {
            // Applied each time the menu is prepared, so the dimming follows isInputEmpty at that
            // moment.
            int alpha = getResources().getInteger(isInputEmpty()
                    ? R.integer.save_item_alpha_50 : R.integer.save_item_alpha_100);
            saveItem.getIcon().setAlpha(alpha);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dimming does not disable the item, so save() runs even with empty input.
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected View setWhiteBackground(View view) {
        return wrapContent(view);
    }

    // Whether the form lacks what saving needs; the save action is dimmed then.
    public abstract boolean isInputEmpty();

    // Attaches the listeners that refresh the save action when the input changes.
    public abstract void bindInput();

    protected abstract void save();
}
