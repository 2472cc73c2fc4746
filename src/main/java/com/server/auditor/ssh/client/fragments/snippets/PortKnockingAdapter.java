/*
 * Backs an editable RecyclerView list of port-knocking rules. Each row is a PortKnockingItem2 that
 * is a header, an editable knock or an add row, depending on which of its fields are set. The
 * adapter creates a view holder for each row kind, binds knock values into the spinner and value
 * field, and reorders the shared rules list in place when ItemTouchAdapter.onItemMove is called
 * during a drag. The holders never change the list themselves: they report add, remove, type and
 * value edits to PortKnockingListener by adapter position. Drags start from a per-row handle
 * through OnStartDragListener.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.portknocking.CustomKnock;
import com.server.auditor.ssh.client.portknocking.Knock;
import com.server.auditor.ssh.client.portknocking.KnockType;

import java.util.Collections;
import java.util.List;

public class PortKnockingAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Spinner labels indexed by KnockType ordinal. Binding selects by ordinal and the selection
     * callback maps the index back through KnockType.values(), so this order must match the enum
     * order.
     */
    private static final String[] typeLabels;

    static {
        typeLabels = new String[3];
        typeLabels[0] = KnockType.TCP.name() + " Packet";
        typeLabels[1] = KnockType.UDP.name() + " Packet";
        typeLabels[2] = KnockType.Pause.name();
    }

    private List<PortKnockingItem2> rules;
    private PortKnockingListener listener;
    private OnStartDragListener dragListener;

    /**
     * Last stable id handed out; the first id assigned is 1, because the counter is incremented
     * before use.
     */
    private int nextId = 0;
    /**
     * When true, bound knock rows with no value show a required-field error; set through
     * setShowErrors.
     */
    private boolean showErrors = false;

    public PortKnockingAdapter(@NonNull List<PortKnockingItem2> rules,
                               PortKnockingListener listener,
                               OnStartDragListener dragListener) {
        this.rules = rules;
        this.listener = listener;
        this.dragListener = dragListener;

        // Stable ids let RecyclerView track rows across moves; getItemId supplies them lazily.
        setHasStableIds(true);
    }

    private void setupDragHandle(PortKnockingEditableViewHolder holder){
        holder.dragAnchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Only the initial ACTION_DOWN starts a drag, and only when a drag listener was
                // given.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                        dragListener != null) {
                    dragListener.onStartDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so the view's other touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Picks the layout by view type. Knock rows get the editable holder with its drag handle
     * wired, and headers get the header layout. Every other type, which is only
     * ITEM_TYPE_ADDITIONAL from getItemType, gets the add layout; the base holder connects that
     * layout's button to onAddClicked.
     */
    public PortKnockingViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == PortKnockingItem2.ITEM_TYPE_HOST){
            View view = inflater.inflate(R.layout.port_knocking_editable_item_layout, parent, false);
            PortKnockingEditableViewHolder holder = new PortKnockingEditableViewHolder(view, listener);
            setupDragHandle(holder);

            return holder;
        }else if (viewType == PortKnockingItem2.ITEM_TYPE_HEADER){
            View view = inflater.inflate(R.layout.port_knocking_header_layout, parent, false);
            return new PortKnockingViewHolder(view, listener);
        }else{
            View view = inflater.inflate(R.layout.add_port_knocking_item_layout, parent, false);
            return new PortKnockingViewHolder(view, listener);
        }
    }

    public void bindItemViewHolder(PortKnockingViewHolder holder, int position) {
        // Only knock rows carry data to bind; header and add rows are fully set up when they are
        // created.
        if (getItemViewType(position) == PortKnockingItem2.ITEM_TYPE_HOST){
            Knock host = rules.get(position).host;
            // Holders are recycled, so an error left over from a previous row must be cleared
            // before binding.
            holder.portField.setError(null);

            // A stored value of zero counts as unset and is shown as an empty field.
            if (host.getDelay() != 0){
                holder.portField.setText(String.valueOf(host.getDelay()));
            }else{
                holder.portField.setText("");

                // The error appears only while showErrors is on and the row is not the last one;
                // with five rows, positions 0 to 3 qualify.
                if (showErrors && position < rules.size() - 1 /* last item */){
                    holder.portField.setError(holder.itemView.getContext().getString(R.string.required_field));
                }
            }

            // Selects the label whose index equals the knock type's ordinal, matching the order of
            // typeLabels.
            holder.typeSpinner.setSelection(host.getType().ordinal());
            // Pause rows take a duration and the other types take a port, so the label and hint
            // follow the type.
            if (host.getType() != KnockType.Pause){
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_port_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_port_title));
            }else{
                holder.portField.setFloatingLabelText(holder.portField.getContext().getString(R.string.port_knocking_time_title));
                holder.portField.setHint(holder.portField.getContext().getString(R.string.port_knocking_duration_text));
            }
        }
    }

    /**
     * Does not notify the adapter, so the new setting shows only when rows are next bound.
     */
    public void setShowErrors(boolean showErrors){
        this.showErrors = showErrors;
    }

    /**
     * Moves the row by swapping neighbours one step at a time, which keeps the order of the rows
     * in between. Moving from 1 to 3 swaps (1,2) then (2,3), so the dragged row lands at 3 and the
     * two rows it passed shift up by one. Returns false and leaves the list untouched when the
     * target is position 0 or the last position.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Do not permit dragging onto the header or the last item
        if (toPosition <= 0 || toPosition >= rules.size() - 1){
            return false;
        }

        // Otherwise, pull from the list, swap, and notify.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(rules, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(rules, i, i - 1);
            }
        }

        // The list already holds the new order; this tells RecyclerView about the single move.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public long getItemId(int position) {
        // Items get a stable id the first time it is requested
        if (rules.get(position).getId() < 0) {
            // Ids are unique only within this adapter instance, because the counter lives here and
            // starts again with each new adapter.
            nextId++;
            rules.get(position).setId(nextId);
        }
        return rules.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return rules.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((PortKnockingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    /**
     * Holder for knock rows. It finds the spinner, value field, remove button and drag handle, and
     * wires their listeners once at creation, so each listener reads the row's current position
     * through getAdapterPosition when it fires.
     */
    static class PortKnockingEditableViewHolder extends PortKnockingViewHolder{

        View dragAnchorView;

        PortKnockingEditableViewHolder(View view, PortKnockingListener listener) {
            super(view, listener);
            typeSpinner = (AppCompatSpinner) view.findViewById(R.id.typeSpinner);
            portField = (MaterialEditText) view.findViewById(R.id.portValue);
            removeButton = view.findViewById(R.id.removeRule);

            // Each holder gets its own label adapter over the shared typeLabels array.
            typeAdapter = new ArrayAdapter<>(view.getContext(), R.layout.port_knocking_type_spinner_item, typeLabels);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dragAnchorView = view.findViewById(R.id.drag_anchor_view);

            typeSpinner.setAdapter(typeAdapter);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // get actual position, not layouts.
                    int pos = getAdapterPosition();

                    if (itemListener != null && pos != RecyclerView.NO_POSITION) { // else: no more elements.
                        // The spinner index is mapped back to a KnockType through values(),
                        // relying on the typeLabels order.
                        itemListener.onTypeChanged(pos, KnockType.values()[position]);
                    }
                    // Index 2 is the Pause label in typeLabels. The field's label and hint change
                    // at once, without waiting for a rebind.
                    if (typeSpinner.getSelectedItemPosition() != 2){
                        portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_port_title));
                        portField.setHint(portField.getContext().getString(R.string.port_knocking_port_title));
                    }else{
                        portField.setFloatingLabelText(portField.getContext().getString(R.string.port_knocking_time_title));
                        portField.setHint(portField.getContext().getString(R.string.port_knocking_duration_text));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            removeButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (itemListener != null && position != RecyclerView.NO_POSITION) { // else: no more elements.
                    itemListener.onRemoveClicked(getAdapterPosition());
                }
            });

            // Tapping the value field opens a dialog prefilled with the current text; only a valid
            // value is written back to the row and reported.
            portField.setOnClickListener(v -> {
                // The position is captured when the field is tapped and reused when the dialog is
                // confirmed.
                int position = getAdapterPosition();

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.port_knocking_edit_field, null);
                final MaterialEditText editText = (MaterialEditText) linearLayout.findViewById(R.id.text1);
                editText.setText(portField.getText());

                builder.setTitle(portField.getContext().getString(R.string.set_value))
                        .setView(linearLayout)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            editText.setError(null);
                            String value = editText.getText().toString();
                            // Checks run in order. An empty value gives the required-field error.
                            // More than five characters, any non-digit or a number above 65535
                            // gives the item error, so "70000" fails the range check and "8080"
                            // passes. The length check comes first, so Integer.valueOf only ever
                            // sees at most five digits and cannot overflow.
                            if (TextUtils.isEmpty(value)){
                                editText.setError(editText.getContext().getString(R.string.required_field));
                            }else if (value.length() > 5 || !TextUtils.isDigitsOnly(value) // Сombined with the maximum port number == 65535
                                    || Integer.valueOf(value) > 65535){
                                editText.setError(editText.getContext().getString(R.string.port_knocking_item_error_text));
                            } else{
                                // The row field is updated directly, and the listener receives the
                                // parsed number.
                                portField.setText(editText.getText());
                                itemListener.onPortChanged(position, Integer.valueOf( // Text is restricted to digits
                                        editText.getText().toString()));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
                // Focuses the dialog field and forces the soft keyboard open so the value can be
                // typed at once.
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        }
    }

    /**
     * Base holder shared by all rows. Header and add rows use only this class, so for them every
     * field except itemListener stays null.
     */
    static class PortKnockingViewHolder extends RecyclerView.ViewHolder{

        AppCompatSpinner typeSpinner;
        ArrayAdapter<String> typeAdapter;

        MaterialEditText portField;

        View removeButton;

        PortKnockingListener itemListener;

        PortKnockingViewHolder(View view, PortKnockingListener listener) {
            super(view);

            // Layouts without this button get null and skip the wiring; where the button exists,
            // it calls onAddClicked.
            View addButton = view.findViewById(R.id.add_line_button);
            if (addButton != null){
                addButton.setOnClickListener(v -> {
                    listener.onAddClicked();
                });
            }

            itemListener = listener;
        }
    }

    /**
     * Row model with no explicit kind field; the kind follows from which constructor filled it.
     * For example, new PortKnockingItem2("Rules") is a header, one built from a CustomKnock is a
     * knock row, and the no-argument one is the add row.
     */
    static class PortKnockingItem2{

        /**
         * Minus one means no stable id yet; getItemId replaces it on the first request.
         */
        int id = -1;
        CustomKnock host;
        String text;

        static final int ITEM_TYPE_ADDITIONAL = 2;
        static final int ITEM_TYPE_HEADER = -1;
        static final int ITEM_TYPE_HOST = 0;

        public PortKnockingItem2(){}

        public PortKnockingItem2(CustomKnock host){
            this.host = host;
        }

        public PortKnockingItem2(String string){
            text = string;
        }

        int getItemType(){
            // Text takes priority over host, so an item with both set is still a header.
            if (!TextUtils.isEmpty(text)){
                return ITEM_TYPE_HEADER;
            }else{
                return (host != null) ? ITEM_TYPE_HOST : ITEM_TYPE_ADDITIONAL;
            }
        }

        void setId(int id){
            this.id = id;
        }

        int getId(){
            return id;
        }
    }

    /**
     * Row edits reported by adapter position; the adapter itself does not change rules for any of
     * these events.
     */
    public interface PortKnockingListener {

        void onAddClicked();

        void onRemoveClicked(int position);

        void onTypeChanged(int position, KnockType newType);

        void onPortChanged(int position, int value);
    }
}
