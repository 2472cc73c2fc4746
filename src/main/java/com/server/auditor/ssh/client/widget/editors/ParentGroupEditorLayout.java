/*
 * Shows the host's parent group as a breadcrumb path and lets the user pick another group in a
 * replacement fragment. init loads every non-deleted group once and enables the picker only if
 * there is at least one. setCallbacks and setHostEditModel must be called before any tap or
 * setParentGroup, because both use the fragment manager and the edit model. When a group is
 * chosen, setParentGroup renders its ancestor path from the loaded list and stores the group on
 * the edit model. It then has the SSH and Telnet editors reload properties for it and reports it
 * to the applied listener.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.groups.GroupSelectFragment;
import com.server.auditor.ssh.client.fragments.editor.HostEditModel;
import com.server.auditor.ssh.client.fragments.hostedit.SshEditor;
import com.server.auditor.ssh.client.fragments.hostedit.TelnetEditor;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {

    private List<GroupDBModel> groups;
    private ImageButton chooserButton;
    private TextView groupTextView;
    private LinearLayout container;
    private TelnetEditor groupCallback;
    private SshEditor groupChangeListener;
    private FragmentManager fragmentManager;
    private HostEditModel hostEditModel;
    private Long currentGroupId = null;
    private Context context;
    private OnGroupAppliedListener appliedListener;

    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /** Собираем все родительские группы (от корневой до текущей). */
    private void collectParentChain(GroupDBModel currentGroup, List<GroupDBModel> chain) {
        // Walks up by parent id through the cached group list, prepending each level so the root
        // ends up first. For group C whose parent is B whose parent is A, the chain grows from [C]
        // to [B, C] to [A, B, C]. A group with no parent id ends the walk, and so does a parent id
        // absent from the list.
        if (groups == null || currentGroup == null) return;

        // Добавляем текущую группу в начало цепочки
        chain.add(0, currentGroup);

        // Рекурсивно ищем родительские группы
        for (GroupDBModel dbModel : groups) {
            // The loop scans every group rather than stopping at a match, so each entry whose id
            // equals the parent id is followed.
            if (currentGroup.getParentGroupId() != null &&
                    dbModel.getIdInDatabase() == currentGroup.getParentGroupId()) {
                collectParentChain(dbModel, chain);
            }
        }
    }

    /** Инициализация разметки и начального состояния. */
    private void init() {
        container = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.parent_group_item_layout, this);
        chooserButton = container.findViewById(R.id.group_chooser_image_button);
        groupTextView = container.findViewById(R.id.group_text_view);
        groups = AdapterRegistry.getInstance().getGroupDbAdapter().getItemListWhichNotDeleted();
        // Goes through the overridden setEnabled, which needs the views found above, so this call
        // must stay after the lookups.
        setEnabled(groups.size() > 0);
    }

    /** Показ экрана выбора группы. */
    private void showGroupChooser() {
        // The current group's id is passed only when its database id is not 0; otherwise the
        // chooser gets null.
        Long id = null;
        if (hostEditModel.group != null && hostEditModel.group.getIdInDatabase() != 0)
            id = hostEditModel.group.getIdInDatabase();
        
        GroupSelectFragment fragment;
        // When currentGroupId is set, it is passed to the chooser alongside the selected id.
        if (currentGroupId != null) {
            fragment = GroupSelectFragment.newInstance(currentGroupId, id);
        } else {
            fragment = GroupSelectFragment.newInstance(id);
        }
        
        // After applying the pick, popping the back stack removes the chooser added by the
        // transaction below.
        fragment.setOnGroupSelectedListener(group -> {
            setParentGroup(group);
            fragmentManager.popBackStack();
        });
        
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    /** Установка колбэков для отслеживания изменения группы. */
    public void setCallbacks(FragmentManager fm,
                             @Nullable SshEditor onChangeListener,
                             @Nullable TelnetEditor groupCallback) {
        this.fragmentManager = fm;
        groupChangeListener = onChangeListener;
        this.groupCallback = groupCallback;
    }

    public void setCurrentGroupId(Long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling wires all three views to open the chooser and uses the active hint color and
        // button background. Disabling removes the click listeners, so taps do nothing.
        if (enabled) {
            groupTextView.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_selector);
            container.setOnClickListener((e) -> showGroupChooser());
            chooserButton.setOnClickListener((e) -> showGroupChooser());
            groupTextView.setOnClickListener((e) -> showGroupChooser());
        } else {
            groupTextView.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            chooserButton.setOnClickListener(null);
            groupTextView.setOnClickListener(null);
        }
    }

    /** Сохранить модель редактируемого хоста. */
    public void setHostEditModel(HostEditModel model) {
        hostEditModel = model;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener appliedListener) {
        this.appliedListener = appliedListener;
    }

    /** Установка выбранной группы: обновляем текст и передаём группу редакторам SSH/Telnet. */
    public void setParentGroup(GroupDBModel group) {
        if (groupTextView != null) {
            // The tag holds the selected group object, or null when cleared.
            groupTextView.setTag(group);
            if (group == null) {
                groupTextView.setText("");
            } else {
                // Построить список всех родительских групп
                List<GroupDBModel> dependent = new ArrayList<>();
                collectParentChain(group, dependent);

                // Отобразить группы в виде "Group1 ❯ Group2 ❯ ..."
                StringBuffer names = new StringBuffer();
                for (GroupDBModel item : dependent) {
                    if (names.length() != 0) {
                        names.append(" ❯ ");
                    }
                    names.append(item.getTitle());
                }
                groupTextView.setText(names);
                // Groups with a positive database id get a fixed text color; others use the hint
                // color.
                if (group.getIdInDatabase() > 0) {
                    groupTextView.setTextColor(0xFF000000);
                } else {
                    groupTextView.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }
            }
        }
        // Runs even when the text view is missing, so hostEditModel must already be set; a null
        // group is stored as is.
        hostEditModel.group = group;
        // Both editors reload only when both were given through setCallbacks; if either is null,
        // neither is updated.
        if (context != null && groupChangeListener != null && groupCallback != null) {
            groupChangeListener.loadProperties(group);
            groupCallback.loadProperties(group);
        }
        if (appliedListener != null) {
            appliedListener.onGroupApplied(group);
        }
    }

    public interface OnGroupAppliedListener {
        void onGroupApplied(GroupDBModel selectedGroup);
    }
}
