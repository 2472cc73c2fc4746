/*
 * Binds the port-forwarding rule form's views to a RuleFormModel in both directions. Setting the
 * view model or handler, or a change notice from the model routed through onFieldChange to
 * markDirty, ORs a bit into mDirtyFlags and requests a rebind. executeBindings later takes and
 * clears those bits and pushes only the affected model values into the views. Text edits flow the
 * other way through four InverseBindingListeners, which write field contents back into the current
 * view model. The rule type string sets the labels, hints, visibility and IME action of the host
 * and port fields, and help button clicks go to the BoundAddressHelpToggle handler.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment;
import com.server.auditor.ssh.client.models.forms.RuleFormModel;

public class PortForwardingBinding extends ViewDataBinding  {

    /**
     * There are no included layouts, so mapBindings gets null for them.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have an id but no bound expression; the values 11 to 19 are their slots in the
     * array from mapBindings, which the constructor reads as bindings[11] to bindings[19].
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.pf_card_view, 11);
        sViewsWithIds.put(R.id.pf_parent_layout, 12);
        sViewsWithIds.put(R.id.rule_type_layout, 13);
        sViewsWithIds.put(R.id.rule_type_title, 14);
        sViewsWithIds.put(R.id.pf_rule_type_about, 15);
        sViewsWithIds.put(R.id.pf_under_help, 16);
        sViewsWithIds.put(R.id.host_picker_root, 17);
        sViewsWithIds.put(R.id.bound_address_layout, 18);
        sViewsWithIds.put(R.id.pf_help_bound_address_imgage_view, 19);
    }

    @Nullable
    private com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment.BoundAddressHelpToggle handler;
    @Nullable
    private RuleFormModel viewModel;
    @Nullable
    private android.widget.ArrayAdapter adapter;
    @NonNull
    public final android.widget.ImageView helpButton;
    @NonNull
    public final android.widget.LinearLayout boundAddressLayout;
    @NonNull
    public final com.rengwuxian.materialedittext.MaterialEditText boundAddressInput;

    /**
     * Created on the first bind that sees a handler and reused after that; a rebind only swaps the
     * handler inside it.
     */
    private PickerClickListener clickListener;

    /**
     * Forwards every click to the handler from the last bind call. bind returns null for a null
     * handler, so a listener without a handler is never passed to setOnClickListener.
     */
    public static class PickerClickListener implements android.view.View.OnClickListener{
        @Override
        public void onClick(android.view.View arg0) {
            handler.toggle(arg0);
        }
        public PickerClickListener bind(com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment.BoundAddressHelpToggle handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }
        private com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment.BoundAddressHelpToggle handler;
    }

    @NonNull
    public final com.rengwuxian.materialedittext.MaterialEditText destHostInput;
    @NonNull
    public final com.rengwuxian.materialedittext.MaterialEditText localPortInput;
    @NonNull
    public final com.rengwuxian.materialedittext.MaterialEditText destPortInput;
    @NonNull
    public final android.widget.FrameLayout hostPickerRoot;
    @NonNull
    public final android.widget.LinearLayout hostPickerLayout;

    @Nullable
    private com.server.auditor.ssh.client.database.models.RuleDBModel rule;
    @NonNull
    private final android.widget.ScrollView scrollView;
    @NonNull
    private final android.support.design.widget.TextInputLayout portInputLayout;
    @NonNull
    public final android.support.v7.widget.CardView cardView;
    @NonNull
    public final com.facebook.drawee.view.SimpleDraweeView boundAddressHelpImage;
    @NonNull
    public final com.facebook.drawee.view.SimpleDraweeView hostIcon;
    @NonNull
    public final android.widget.LinearLayout parentLayout;
    @NonNull
    public final android.widget.ImageView ruleTypeAbout;
    @NonNull
    public final android.widget.LinearLayout underHelpLayout;
    @NonNull
    public final android.widget.LinearLayout ruleTypeLayout;
    @NonNull
    public final android.widget.TextView ruleTypeTitle;
    @NonNull
    public final android.widget.TextView ruleTypeText;
    @NonNull
    public final android.widget.TextView hostLabel;

    /**
     * Runs when boundAddressInput's text changes and copies that text into the current view model;
     * with no view model the edit is dropped. The other three listeners follow the same pattern
     * for their fields.
     */
    private InverseBindingListener boundAddressListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            java.lang.String boundAddressTextStr = android.databinding.adapters.TextViewBindingAdapter.getTextString(boundAddressInput);
            RuleFormModel viewModel = PortForwardingBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setBoundAddress(boundAddressTextStr);
            }
        }
    };
    private InverseBindingListener destHostListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            java.lang.String destHostTextStr = android.databinding.adapters.TextViewBindingAdapter.getTextString(destHostInput);
            RuleFormModel viewModel = PortForwardingBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setDestHost(destHostTextStr);
            }
        }
    };
    private InverseBindingListener localPortListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Port fields go through RuleFormModel.getPort rather than getTextString, so the model
            // receives an Integer instead of a String.
            java.lang.Integer localPortInt = RuleFormModel.getPort(localPortInput);
            RuleFormModel viewModel = PortForwardingBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setLocalPort(localPortInt);
            }
        }
    };
    private InverseBindingListener destPortListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            java.lang.Integer destPortInt = RuleFormModel.getPort(destPortInput);
            RuleFormModel viewModel = PortForwardingBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.setDestPort(destPortInt);
            }
        }
    };

    /**
     * Starts with every bit set; the constructor's invalidateAll replaces this with 0x200, the
     * full-rebind bit. Bit 0x1 marks a new or wholly changed view model, 0x2 a new handler, and
     * 0x10 to 0x100 single model properties, as mapped in markDirty.
     */
    private long mDirtyFlags = -1L;

    public PortForwardingBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 is the number of observable fields this binding tracks; only the view model, at
        // local field id 0, is registered.
        super(bindingComponent, root, 1);
        // Looks up the layout's 20 views. Slots 0 to 10 come from tags on views that carry
        // bindings, and slots 11 to 19 come from the ids in sViewsWithIds.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.helpButton = (android.widget.ImageView) bindings[10];
        // Clears the lookup tag on each tagged view once it is captured; views found by id are
        // left as they are.
        this.helpButton.setTag(null);
        this.boundAddressLayout = (android.widget.LinearLayout) bindings[18];
        this.boundAddressInput = (com.rengwuxian.materialedittext.MaterialEditText) bindings[9];
        this.boundAddressInput.setTag(null);
        this.destHostInput = (com.rengwuxian.materialedittext.MaterialEditText) bindings[6];
        this.destHostInput.setTag(null);
        this.localPortInput = (com.rengwuxian.materialedittext.MaterialEditText) bindings[4];
        this.localPortInput.setTag(null);
        this.destPortInput = (com.rengwuxian.materialedittext.MaterialEditText) bindings[8];
        this.destPortInput.setTag(null);
        this.hostPickerRoot = (android.widget.FrameLayout) bindings[17];
        this.hostPickerLayout = (android.widget.LinearLayout) bindings[7];
        this.hostPickerLayout.setTag(null);
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.portInputLayout = (android.support.design.widget.TextInputLayout) bindings[5];
        this.portInputLayout.setTag(null);
        this.cardView = (android.support.v7.widget.CardView) bindings[11];
        this.boundAddressHelpImage = (com.facebook.drawee.view.SimpleDraweeView) bindings[19];
        this.hostIcon = (com.facebook.drawee.view.SimpleDraweeView) bindings[2];
        this.hostIcon.setTag(null);
        this.parentLayout = (android.widget.LinearLayout) bindings[12];
        this.ruleTypeAbout = (android.widget.ImageView) bindings[15];
        this.underHelpLayout = (android.widget.LinearLayout) bindings[16];
        this.ruleTypeLayout = (android.widget.LinearLayout) bindings[13];
        this.ruleTypeTitle = (android.widget.TextView) bindings[14];
        this.ruleTypeText = (android.widget.TextView) bindings[1];
        this.ruleTypeText.setTag(null);
        this.hostLabel = (android.widget.TextView) bindings[3];
        this.hostLabel.setTag(null);
        setRootTag(root);
        // Sets the full-rebind bit so the first executeBindings fills every view, attaches the
        // text watchers and installs the help click listener.
        invalidateAll();
    }
    /**
     * Maps a property change from the view model to a dirty bit. BR._all gives 0x1 (everything
     * from the model), 23 gives 0x10 (read by the rule type block), 12 gives 0x20 (local port), 9
     * gives 0x40 (destination host), 17 gives 0x80 (destination port) and 3 gives 0x100 (bound
     * address). Any other id returns false, so no rebind is requested.
     */
    private boolean markDirty(RuleFormModel model, int fieldId) {
        if (fieldId == com.server.auditor.ssh.client.BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 23) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
    return false;
    }

    /**
     * Only stores the reference; unlike setHandler and setViewModel it sets no dirty bit and
     * requests no rebind. setRule below behaves the same way.
     */
    public void setAdapter(@Nullable android.widget.ArrayAdapter adapter) {

        this.adapter = adapter;
    }

    public void setRule(@Nullable com.server.auditor.ssh.client.database.models.RuleDBModel rule) {

        this.rule = rule;
    }

    /**
     * Bit 0x2 makes the next executeBindings rebuild the help button's click listener. The 8
     * passed to notifyPropertyChanged is the same id setVariable uses for the handler.
     */
    public void setHandler(@Nullable com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment.BoundAddressHelpToggle handler) {

        this.handler = handler;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public void setViewModel(@Nullable RuleFormModel viewModel) {
        // Registers the new model under local field id 0, so its property notices reach
        // onFieldChange and markDirty. Without this step, later model edits would not refresh the
        // views.
        updateRegistration(0, viewModel);


        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x1 is in every model-reading mask (0x211, 0x221, 0x241, 0x281, 0x301), so a new
            // model refreshes every field from it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the pending bits and resets them under the lock. A change that arrives while views
        // are being updated then sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PortForwardingRuleFragment.BoundAddressHelpToggle handler = this.handler;
        RuleFormModel viewModel = this.viewModel;
        PickerClickListener helpClickListener = null;
        // 0x202 means either the handler bit or a full rebind. With a null handler the listener
        // stays null, and setOnClickListener below removes any earlier one.
        if ((dirtyFlags & 0x202L) != 0 && handler != null) {
            helpClickListener = ((clickListener == null) ? (clickListener = new PickerClickListener()) : clickListener).bind(handler);
        }

        String boundAddress = null;
        String destHost = null;
        Integer localPort = null;
        Integer destPort = null;
        String ruleType = null;
        boolean isLocal = false;
        boolean isRemote = false;
        String hostLabelText = null;
        String destPortHint = null;
        String destPortLabel = null;
        int dynamicVisibility = 0;
        int destPortImeOptions = 0;
        // 0x3f1 is the union of every bit that needs data from the view model: 0x1, 0x10 to 0x100,
        // and the full-rebind bit 0x200.
        if ((dirtyFlags & 0x3f1L) != 0) {
            if ((dirtyFlags & 0x221L) != 0 && viewModel != null) {
                localPort = viewModel.getLocalPort();
            }
            if ((dirtyFlags & 0x281L) != 0 && viewModel != null) {
                destPort = viewModel.getDestPort();
            }
            if ((dirtyFlags & 0x301L) != 0 && viewModel != null) {
                boundAddress = viewModel.getBoundAddress();
            }
            if ((dirtyFlags & 0x211L) != 0) {
                if (viewModel != null) {
                    ruleType = viewModel.getRuleType();
                }
                boolean isDynamic = false;
                // Matches are exact and case-sensitive. A null or unrecognised type leaves all
                // three flags false, which gives the non-dynamic host label and visibility and the
                // dynamic local-port hint below.
                if (ruleType != null) {
                    isDynamic = ruleType.equals("Dynamic Rule");
                    isLocal = ruleType.equals("Local Rule");
                    isRemote = ruleType.equals("Remote Rule");
                }
                // Bits above 0x200 record which rule type branch applies; 0x1000 and 0x4000 are read below
                if((dirtyFlags & 0x211L) != 0) {
                    if(isDynamic) {
                            dirtyFlags |= 0x800L;
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                            dirtyFlags |= 0x10000L;
                    }
                }
                if((dirtyFlags & 0x211L) != 0) {
                    if(isLocal) {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x8000L;
                            dirtyFlags |= 0x800000L;
                            dirtyFlags |= 0x8000000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x4000L;
                            dirtyFlags |= 0x400000L;
                            dirtyFlags |= 0x4000000L;
                    }
                }
                if((dirtyFlags & 0x1000L) != 0) {
                    if(isRemote) {
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                    }
                }
                if((dirtyFlags & 0x211L) != 0) {
                    if(isRemote) {
                            dirtyFlags |= 0x200000L;
                    }
                    else {
                            dirtyFlags |= 0x100000L;
                    }
                }
                if((dirtyFlags & 0x4000L) != 0) {
                    if(isRemote) {
                            dirtyFlags |= 0x2000000L;
                    }
                    else {
                            dirtyFlags |= 0x1000000L;
                    }
                }

                // For "Remote Rule" this gives host label host_from, visible host picker and port
                // layout, destination hint hint_local_port with label port_from, and IME option 6.
                // "Dynamic Rule" gives dynamic_host and hides both layouts.
                hostLabelText = isDynamic ? hostLabel.getResources().getString(R.string.dynamic_host) : hostLabel.getResources().getString(R.string.host_from);
                dynamicVisibility = isDynamic ? View.GONE : View.VISIBLE;
                destPortHint = isLocal ? destPortInput.getResources().getString(R.string.hint_dest_port) : destPortInput.getResources().getString(R.string.hint_local_port);
                destPortLabel = isLocal ? destPortInput.getResources().getString(R.string.port_to) : destPortInput.getResources().getString(R.string.port_from);
                // 6 and 5 are the platform EditorInfo actions Done and Next, so the keyboard
                // finishes at the destination port only for remote rules.
                destPortImeOptions = isRemote ? 6 : 5;
            }
            if ((dirtyFlags & 0x241L) != 0 && viewModel != null) {
                destHost = viewModel.getDestHost();
            }
        }

        // Bit 0x1000 is set only when the type is not local; then remote rules get hint_dest_port
        // and every other type gets hint_pf_dynamic_local. For "Dynamic Rule", isLocal is false,
        // so 0x1000 is set, and isRemote is false, so the hint is hint_pf_dynamic_local.
        String localPortHint = (dirtyFlags & 0x1000L) != 0
                ? (isRemote ? localPortInput.getResources().getString(R.string.hint_dest_port)
                : localPortInput.getResources().getString(R.string.hint_pf_dynamic_local)) : null;
        String nonLocalPortLabel = null;
        // Bit 0x4000 is set in the same not-local case; remote rules label the local port port_to
        // and all others port.
        if ((dirtyFlags & 0x4000L) != 0) {
            nonLocalPortLabel = isRemote ? localPortInput.getResources().getString(R.string.port_to) : localPortInput.getResources().getString(R.string.port);
        }
        String localPortLabel = null;
        // A local rule overrides both values, with hint hint_local_port and label port_from.
        // Outside a rule type refresh the hint is reset to null, and it is not applied because the
        // setters below share the 0x211 check.
        if ((dirtyFlags & 0x211L) != 0) {
            if (isLocal) {
                localPortHint = localPortInput.getResources().getString(R.string.hint_local_port);
            }
            localPortLabel = isLocal ? localPortInput.getResources().getString(R.string.port_from) : nonLocalPortLabel;
        } else {
            localPortHint = null;
        }

        if ((dirtyFlags & 0x202L) != 0) {
            this.helpButton.setOnClickListener(helpClickListener);
        }
        // Runs only on a full rebind: it sets the fixed hints and labels and attaches the four
        // inverse listeners as after-text-changed callbacks, so user edits reach the view model.
        if ((dirtyFlags & 0x200L) != 0) {
            this.boundAddressInput.setHint(boundAddressInput.getResources().getString(R.string.hint_pf_bound_address));
            this.boundAddressInput.setFloatingLabelText(boundAddressInput.getResources().getString(R.string.bound_address_text));
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.boundAddressInput, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, boundAddressListener);

            this.destHostInput.setHint(destHostInput.getResources().getString(R.string.hint_dest_host));
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.destHostInput, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, destHostListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.localPortInput, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, localPortListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.destPortInput, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, destPortListener);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            // TextViewBindingAdapter.setText leaves the view alone when its text already equals
            // the value, so text written back by a listener does not loop into another change.
            TextViewBindingAdapter.setText(this.boundAddressInput, boundAddress);
        }
        if ((dirtyFlags & 0x241L) != 0) {
            TextViewBindingAdapter.setText(this.destHostInput, destHost);
        }
        if ((dirtyFlags & 0x211L) != 0) {
            this.localPortInput.setHint(localPortHint);
            this.localPortInput.setFloatingLabelText(localPortLabel);
            this.destPortInput.setHint(destPortHint);
            this.destPortInput.setFloatingLabelText(destPortLabel);
            // Dynamic rules hide the host picker and the port input layout; all other types show
            // them.
            this.hostPickerLayout.setVisibility(dynamicVisibility);
            this.portInputLayout.setVisibility(dynamicVisibility);
            // The helper receives the raw rule type, including null.
            PortForwardingRuleFragment.bindRuleTypeImage(this.hostIcon, ruleType);
            TextViewBindingAdapter.setText(this.ruleTypeText, ruleType);
            TextViewBindingAdapter.setText(this.hostLabel, hostLabelText);
            // setImeOptions is applied only when the build SDK level is at least 3.
            if (getBuildSdkInt() >= 3) {
                this.destPortInput.setImeOptions(destPortImeOptions);
            }
        }
        if ((dirtyFlags & 0x221L) != 0) {
            // Ports are written back through RuleFormModel.setPort, which pairs with the getPort
            // read used in the port listeners.
            RuleFormModel.setPort(this.localPortInput, localPort);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            RuleFormModel.setPort(this.destPortInput, destPort);
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, so other pending bits are replaced. That is
                // enough because 0x200 alone is in every mask executeBindings checks, such as
                // 0x202, 0x3f1 and 0x211.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the initial all-ones value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts id 8 for the handler, 20 for the adapter, 19 for the rule and 18 for the view
        // model. Any other id returns false, so the caller knows the variable was not applied.
        boolean variableSet = true;
        if (8 == variableId) {
            setHandler((com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleFragment.BoundAddressHelpToggle) variable);
        }
        else if (20 == variableId) {
            setAdapter((android.widget.ArrayAdapter) variable);
        }
        else if (19 == variableId) {
            setRule((com.server.auditor.ssh.client.database.models.RuleDBModel) variable);
        }
        else if (18 == variableId) {
            setViewModel((RuleFormModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the registered view model, is observed; any other id is ignored.
        switch (localFieldId) {
            case 0 :
                return markDirty((RuleFormModel) object, fieldId);
        }
        return false;
    }
}
