/*
 * Recycler row holder that finds the header, footer, icon, checker and progress views by id. When
 * the row has a flip-animation area, it reports taps and long presses to an ItemActionCallback.
 * Each report carries an ItemCheckListener; calling that listener flips between icon and checker
 * and records the selection, so the callback decides when the flip runs and how long it takes.
 * bind lets the subclass fill the row first, then sets selection and icon-or-checker visibility
 * from the select mode.
 */
package com.server.auditor.ssh.client.fragments.n;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;

public abstract class SelectableViewHolder<T> extends BaseViewHolder<T> {
    private TextView headerText, footerText;
    private ImageView iconImage;
    private View checkerImage;

    private FlipAnimation flipAnimation;
    private View progressView;
    private boolean selected;

    public SelectableViewHolder(View view, final ItemActionCallback callback) {
        super(view);
        setHeaderText((TextView) view.findViewById(R.id.header_text));
        setFooterText((TextView) view.findViewById(R.id.footer_text));
        setIconImage((ImageView) view.findViewById(R.id.icon_image));
        setCheckerImage(view.findViewById(R.id.checkerImage));
        progressView = view.findViewById(R.id.gridProgressView);

        // All three listeners are wired only when the flip area exists; rows without it get no
        // click handling here.
        if (view.findViewById(R.id.checkLayoutFlipAnimation) != null) {
            View flipAnimLayoutView = view.findViewById(R.id.checkLayoutFlipAnimation);
            flipAnimLayoutView.setOnClickListener(v -> {
                int i = getAdapterPosition();
                // NO_POSITION means the holder has no current adapter position, so the tap is
                // dropped.
                if (callback != null && i != RecyclerView.NO_POSITION) {
                    callback.onItemSelect(i, createFlipAnimation(getIconImage(), getCheckerImage()));
                }
            });

            // Layouts that have the flip area must also have clickable_layout, since its lookup is
            // used without a null check.
            View clickableLayout = view.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(v -> {
                int i = getAdapterPosition();
                if (callback != null && i >= 0) {
                    callback.onClick(getAdapterPosition(), createFlipAnimation(
                            getIconImage(), getCheckerImage()));
                }
            });

            clickableLayout.setOnLongClickListener(v -> {
                int i = getAdapterPosition();
                // Returns false, leaving the long press unconsumed, when there is no callback or
                // no position; otherwise it returns whatever the callback decides.
                return callback != null && i != RecyclerView.NO_POSITION && callback.onItemLongClick(
                        i, createFlipAnimation(getIconImage(), getCheckerImage()));
            });
        }
    }

    public TextView getHeaderText() {
        return headerText;
    }

    ItemCheckListener createFlipAnimation(final View icon, final View checkIcon) {
        // Each call builds a fresh FlipAnimation and keeps it in the field, so a later
        // setSelected(false) reverses the most recent one; the animation is started on the icon's
        // parent view.
        return (selected, duration) -> {
            flipAnimation = new FlipAnimation(icon, checkIcon);
            flipAnimation.setDuration(duration);
            setSelected(selected);

            ((ViewGroup) icon.getParent()).startAnimation(flipAnimation);
        };
    }

    public void setCheckerImage(View checkerImage) {
        this.checkerImage = checkerImage;
    }

    public void setIconImage(ImageView iconImage) {
        this.iconImage = iconImage;
    }

    public void setHeaderText(TextView headerText) {
        this.headerText = headerText;
    }

    @Override
    public final void bind(T item, boolean selectMode) {
        bindItem(item, selectMode);
        // Outside select mode this clears selection, which reverses any flip animation kept from
        // an earlier bind of this recycled holder.
        setSelected(selectMode);
        if (selectMode) {
            getIconImage().setVisibility(View.GONE);
            getCheckerImage().setVisibility(View.VISIBLE);
        } else {
            getIconImage().setVisibility(View.VISIBLE);
            getCheckerImage().setVisibility(View.GONE);
        }
    }

    public void setSelected(boolean selected) {
        if (!selected && flipAnimation != null) {
            flipAnimation.reverse();
        }
        this.selected = selected;
    }

    public TextView getFooterText() {
        return footerText;
    }

    public void setFooterText(TextView footerText) {
        this.footerText = footerText;
    }

    protected abstract void bindItem(T item, boolean selectMode);

    public ImageView getIconImage() {
        return iconImage;
    }

    public View getCheckerImage() {
        return checkerImage;
    }

    public View getProgressView() {
        return progressView;
    }
}
