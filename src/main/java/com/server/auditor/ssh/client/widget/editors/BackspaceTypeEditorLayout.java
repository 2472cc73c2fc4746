/*
 * Binds one checkbox to the backspaceType field of a HostEditModel. A tap on the whole row flips
 * the checkbox, the checkbox listener passes the new state to setBackspaceType, and that method
 * writes it into the model. setHostEditModel has to run before the box can change, because every
 * change path ends in a write to the model.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editor.HostEditModel;

public class BackspaceTypeEditorLayout extends LinearLayout {

    private final Context context;
    private HostEditModel hostEditModel;

    private View contentView;

    private CheckBox backspaceCheckBox;

    public BackspaceTypeEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.backspace_type_editor_item_layout, this);
        LinearLayout backspaceTypeLayout = contentView.findViewById(R.id.backspace_type_layout);
        backspaceCheckBox = (CheckBox) contentView.findViewById(R.id.backspace_type_value);

        // When setBackspaceType runs from this listener, its own setChecked call passes the value
        // the box already holds, which CompoundButton ignores, so the listener does not fire again
        // and loop.
        backspaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                setBackspaceType(checked);
            }
        });

        backspaceTypeLayout.setOnClickListener(getLayoutClickListener());
    }

    @NonNull
    private OnClickListener getLayoutClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                backspaceCheckBox.setChecked(!backspaceCheckBox.isChecked());
            }
        };
    }

    /**
     * A null argument unchecks the box but is stored as null in the model, so the model keeps the
     * difference between unset and false that the checkbox itself cannot show.
     */
    public void setBackspaceType(Boolean backspaceType) {
        backspaceCheckBox.setChecked(backspaceType != null && backspaceType);
        hostEditModel.backspaceType = backspaceType;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

}
