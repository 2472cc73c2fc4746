/*
 * Shows the chain of groups from the top level down to the current group as a row of tappable
 * titles inside a horizontal scroll bar added to a container. setCurrentGroup hands the id to
 * buildPath, which walks parent links in the database to fill pathIds top-first. rebuildPath then
 * loads each group and redraws the row as a top-level entry followed by a separator and title per
 * group. Every title's tag carries its group id, and taps go to the listener given at
 * construction. goBack moves up by clicking the parent's title, and the container animates the bar
 * in and out as it is added or removed.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.tags.ViewTag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupPathView {
    private final Context context;
    private final ViewGroup container;
    /**
     * Group ids ordered from the outermost ancestor down to the current group, so the last element
     * is the current group; empty means the top level.
     */
    private final LinkedList<Long> pathIds = new LinkedList<>();
    private final LinearLayout itemsLayout;
    private final View scrollView;
    private View.OnClickListener clickListener;
    private final GroupDBAdapter groupDbAdapter;
    /**
     * While false, a null or -1 group hides the bar and the leading entry reads as all hosts; when
     * true the leading entry reads as root groups and stays visible.
     */
    private boolean showRoot = false;

    public GroupPathView(Context context, ViewGroup container, View.OnClickListener listener) {
        this.context = context;
        this.container = container;

        // Because a root is passed, the layout is attached to container and the returned view is
        // container itself, so the lookups below search inside it.
        View scrollView = View.inflate(context, R.layout.path_view, container);

        this.itemsLayout = (LinearLayout) scrollView.findViewById(R.id.path_items_lin_lay);
        this.scrollView = scrollView.findViewById(R.id.host_group_path_horizontal_ScrollView);
        this.scrollView.setVisibility(View.VISIBLE);

        clickListener = listener;
        groupDbAdapter = AdapterRegistry.getInstance().getGroupDbAdapter();
        // The transition is installed in a later main-thread pass via post, not during
        // construction.
        this.scrollView.post(() -> setupLayoutTransition(container));
    }

    /**
     * A null model builds the leading top-level entry. Entries that are not last get the accent
     * colour and the last one gets gray, marking the current group.
     */
    private View createHeaderView(GroupDBModel groupModel, boolean isLastItem) {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        if (groupModel != null && !TextUtils.isEmpty(groupModel.getTitle())) {
            TextView textView = (TextView) view.findViewById(R.id.header_text);
            textView.setText(groupModel.getTitle());
            textView.setTypeface(null, Typeface.NORMAL);
            if (!isLastItem) {
                textView.setTextColor(context.getResources().getColor(R.color.accent));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
            }
        } else if (groupModel == null) {
            if (!this.showRoot) {
                TextView textView = (TextView) view.findViewById(R.id.header_text);
                textView.setText(R.string.all_hosts);
                textView.setTextColor(context.getResources().getColor(R.color.accent));
            } else {
                TextView textView = (TextView) view.findViewById(R.id.header_text);
                textView.setText(R.string.root_groups);
                if (!isLastItem) {
                    textView.setTextColor(context.getResources().getColor(R.color.accent));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
                }
            }
        } else {
            ((TextView) view.findViewById(R.id.header_text)).setText(R.string.default_string);
        }
        // The top-level entry keeps the tag's default groupId, because no model supplies an id.
        ViewTag tag = new ViewTag();
        view.setOnClickListener(clickListener);
        if (groupModel != null) {
            tag.groupId = groupModel.getIdInDatabase();
        }
        view.setTag(tag);
        return view;
    }

    /**
     * Children end up as the top-level entry, then a separator and title for each group, so n
     * groups give 1 + 2n children. For example, path [A, B] gives top, separator, A, separator, B,
     * which is 5 children. goBack depends on this layout.
     */
    private void rebuildPath() {
        List<GroupDBModel> groupModelPath = loadPathGroups();
        if (context == null) {
            return;
        }
        if (this.itemsLayout != null) {
            this.itemsLayout.removeAllViews();
            // The top-level entry is drawn as current only when the path is empty.
            this.itemsLayout.addView(createHeaderView(null, groupModelPath.size() < 1));

            int groupCount = groupModelPath.size();
            for (int i = 0; i < groupCount; i++) {
                GroupDBModel dbModel = groupModelPath.get(i);
                boolean isLastItem = i == (groupCount - 1);
                View headerView = createHeaderView(dbModel, isLastItem);
                this.itemsLayout.addView(createSeparator());
                this.itemsLayout.addView(headerView);
                // getWidth reports the width from the last layout pass, not counting the views
                // just added. Each pass scrolls the bar toward its right end.
                final Animator animator = ObjectAnimator.ofInt(scrollView, "scrollX", itemsLayout.getWidth());
                animator.start();
            }

            // The bar is re-attached at index 0 if setCurrentGroup removed it, which runs the
            // APPEARING animation.
            if (this.scrollView.getParent() == null) {
                this.container.addView(this.scrollView, 0);
            }
        }
    }

    /**
     * Both animator sets target scrollView itself, fading and scaling it vertically over 300 ms.
     */
    private void setupLayoutTransition(ViewGroup group) {

        LayoutTransition layoutTransition = new LayoutTransition();

        AnimatorSet appearingSet = new AnimatorSet();
        appearingSet.setDuration(300).playTogether(
                ObjectAnimator.ofFloat(scrollView, "alpha", 0.5f, 1f),
                ObjectAnimator.ofFloat(scrollView, "scaleY", 0f, 1f)
        );
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appearingSet);

        AnimatorSet disappearingSet = new AnimatorSet();
        disappearingSet.setDuration(300).playTogether(
                ObjectAnimator.ofFloat(scrollView, "alpha", 1f, 0.5f),
                ObjectAnimator.ofFloat(scrollView, "scaleY", 1f, 0f)
        );
        disappearingSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the bar has animated out, its titles are cleared. rebuildPath must refill
                // them before the bar is shown again.
                if (itemsLayout != null) {
                    itemsLayout.removeAllViews();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, disappearingSet);

        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

        group.setLayoutTransition(layoutTransition);
    }

    /**
     * Each id is placed at the front, so the list ends up top-first. For example, C under B under
     * A gives pathIds [A, B, C]. The walk ends at a group with no parent, or at an id with no row,
     * and that id stays in the list.
     */
    private void buildPath(Long groupId) {
        this.pathIds.clear();
        if (groupId == null) {
            return;
        }
        while (groupId != null) {
            pathIds.add(0, groupId);
            GroupDBModel currentGroupItem = this.groupDbAdapter.getItemByLocalId(groupId);
            if (currentGroupItem != null) {
                groupId = currentGroupItem.getParentGroupId();
            } else {
                groupId = null;
            }
        }
    }

    /**
     * Looks up every id in order. A missing row adds null, and createHeaderView draws a null as
     * the top-level entry.
     */
    private List<GroupDBModel> loadPathGroups() {
        List<GroupDBModel> result = new ArrayList<GroupDBModel>();
        for (Long id : pathIds) {
            GroupDBModel groupModel = AdapterRegistry.getInstance().getGroupDbAdapter().getItemByLocalId(id);
            result.add(groupModel);
        }
        return result;
    }

    /**
     * The separator reuses the title layout but is not clickable. Its vertical padding is 10 dp in
     * pixels, so at density 2.0 it is 20 px. context must be an Activity for the cast below.
     */
    private View createSeparator() {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        view.setClickable(false);
        TextView textView = (TextView) view.findViewById(R.id.header_text);
        textView.setText("❯");
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(context.getResources().getColor(R.color.accent));

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int padding = (int) (10 * metrics.density);
        textView.setPadding(0, padding, 0, padding);
        return view;
    }

    /**
     * null or -1 means the top level. With showRoot false the bar is removed and the method stops.
     * Otherwise the path is rebuilt from the given id.
     */
    public void setCurrentGroup(Long groupId) {
        if (groupId == null || groupId == -1) {
            // Removing the bar from the container runs the DISAPPEARING animation.
            if (itemsLayout != null && scrollView.getParent() != null && showRoot == false) {
                container.removeView(scrollView);
            }
            this.pathIds.clear();
            if (!showRoot) {
                return;
            }
        }
        buildPath(groupId);
        rebuildPath();
    }

    /**
     * Goes back to parent of current group
     *
     * @return true is if already on root level and false if moving up
     */
    public boolean goBack() {
        if (this.pathIds.size() == 0) {
            return true;
        }

        // The third child from the end is the parent's title. With 5 children the index is 2,
        // which is A in top, separator, A, separator, B. With 3 children it is index 0, the
        // top-level entry. Clicking it sends that id through the listener.
        if (this.itemsLayout.getChildCount() >= 3) {
            this.itemsLayout.getChildAt(this.itemsLayout.getChildCount() - 3).performClick();
            return false;
        } else {
            return true;
        }
    }
}
