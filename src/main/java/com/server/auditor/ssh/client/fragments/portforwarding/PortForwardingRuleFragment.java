/*
 * Builds and saves the editor screen for one port-forwarding rule, either a new rule or one passed
 * in through the arguments. onCreate reads that rule into a RuleFormModel and prepares the host
 * picker. onCreateView binds the model to the layout, fills the picker, and wires up the rule-type
 * popup, the help images and four validated text fields. The form model is the shared state: the
 * picker, the type menu and data binding write into it, validation reads it, and buildRule turns
 * it into a RuleDBModel. save validates with visible errors, then posts or puts the rule through
 * the API adapter, starts a full sync and leaves the screen.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.bindings.PortForwardingBinding;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.editor.EditorMenuFragment;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.forms.RuleFormModel;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.PopupMenuHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.SshUriUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.animation.CollapseExpandAnimator;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.net.URI;
import java.util.List;

public class PortForwardingRuleFragment extends EditorMenuFragment implements TitledFragment {
    /**
     * Port value used when the form holds none or a non-positive one; toPortOrDefault returns it.
     */
    private static final Integer DEFAULT_VALUE = 0;

    private HostPicker hostPicker;
    private PopupMenuHelper popupMenuHelper;

    private EditTextValidator localPortValidator;
    private EditTextValidator remotePortValidator;
    private EditTextValidator hostValidator;
    private EditTextValidator boundAddressValidator;

    /**
     * Rule being edited, or null while creating. It decides the title, the save path, and whether
     * buildRule builds a new model or updates this same object.
     */
    private RuleDBModel rule;
    /**
     * Form state shared by data binding, the host picker listener, the rule-type menu and both
     * validation passes. onCreate replaces it when a rule is passed in.
     */
    private RuleFormModel formModel = new RuleFormModel();

    private SimpleDraweeView boundAddressImage;

    private View helpImageView;
    private View ruleTypeLayout;
    private View ruleTypeTitle;
    private View ruleTypeAbout;

    private LinearLayout boundAddressLayout;
    private LinearLayout underHelpLayout;
    private LinearLayout parentLayout;

    private MaterialEditText boundAddressEdit;
    private MaterialEditText localPortEdit;
    private MaterialEditText remotePortEdit;
    private MaterialEditText hostEdit;

    private long mStartTime = 0L;

    /**
     * Sets the view to full width and to a height scaled from the screen width, and returns that
     * height for the animators. Tablets use a fixed 550 dp width; phones use the right edge of the
     * visible window frame. Example: a phone frame ending at 1080 px with ratio 800 gives 800 *
     * 1080 / 1200 = 720 px. A tablet at density 2 is 1100 px wide, so ratio 430 gives 394 px.
     */
    private int adjustHeightForScreen(final View view, final float ratio) {
        final Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int screenWidth = getResources().getBoolean(R.bool.isTablet)
                ? (int) ((550 * getResources().getDisplayMetrics().density))
                : rectangle.right;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // ratio is the image height for a 1200 px wide screen
        params.height = (int) (ratio * (screenWidth / 1200f));
        view.setLayoutParams(params);
        return params.height;
    }

    /**
     * Null, zero and negative ports all become DEFAULT_VALUE, so buildRule never unboxes a null. A
     * port of 22 stays 22, while -5 becomes 0.
     */
    private int toPortOrDefault(Integer port) {
        return port != null && port > 0 ? port : DEFAULT_VALUE;
    }

    private View inflateContent(LayoutInflater inflater, ViewGroup container) {
        PortForwardingBinding binding = DataBindingUtil.inflate(inflater, R.layout.port_forwarding_create_fragment, container, false);
        // New rules have no type yet. Setting one before binding matters because bindRuleTypeImage
        // switches on it, and a Java string switch throws on null.
        if (formModel.getType() == null) {
            formModel.setType("Local Rule");
        }
        binding.setViewModel(formModel);
        binding.setHandler(new BoundAddressHelpToggle());
        return binding.getRoot();
    }

    /**
     * The rule goes into the argument bundle under the key that onCreate reads back. With null, no
     * arguments are set and the fragment opens in create mode.
     */
    public static PortForwardingRuleFragment newInstance(@Nullable RuleDBModel rule) {
        PortForwardingRuleFragment fragment = new PortForwardingRuleFragment();
        if (rule != null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("bundle_pf_key", rule);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Null or empty addresses fall back to the loopback address. This applies both when the bound
     * address is validated and when buildRule fills in the host and bound address.
     */
    private String defaultHostIfEmpty(@Nullable String host) {
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return "127.0.0.1";
    }


    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Data binding adapter that picks the help drawable for a rule type. Unknown types fall
     * through to the local-rule image, but a null type throws in the switch.
     */
    @BindingAdapter("actualImageResource")
    public static void bindRuleTypeImage(final SimpleDraweeView imageView, String type) {
        switch (type) {
            case "Remote Rule":
                imageView.setActualImageResource(R.drawable.pf_help_remote);
                break;
            case "Dynamic Rule":
                imageView.setActualImageResource(R.drawable.pf_help_dynamic);
                break;
            case "Local Rule":
            default:
                imageView.setActualImageResource(R.drawable.pf_help_local);
                break;
        }
    }

    /**
     * Click handler bound into the layout; it shows or hides the bound-address help image with a
     * 500 ms animation.
     */
    public class BoundAddressHelpToggle {

        public void toggle(View v) {
            boundAddressImage.setActualImageResource(R.drawable.pf_help_bound_address);
            // The height is computed now for the animation and once more on the next pre-draw
            // pass, after layout has run. The listener removes itself first so it fires only once,
            // and returns true so the frame is still drawn.
            boundAddressImage.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            boundAddressImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            adjustHeightForScreen(boundAddressImage, 430f);
                            return true;
                        }
                    });
            int height = adjustHeightForScreen(boundAddressImage, 430f);
            // isShown acts as the toggle state: a visible image collapses, and a hidden one
            // expands to the height just computed.
            if (boundAddressImage.isShown()) {
                CollapseExpandAnimator.collapse(boundAddressImage, boundAddressLayout, parentLayout, height, 500L);
            } else {
                CollapseExpandAnimator.expand(boundAddressImage, boundAddressLayout, parentLayout, height, 500L);
            }
        }
    }

    /**
     * Caches the views used by the help toggles and the rule-type popup. It must run before
     * setAboutClickListener, which dereferences ruleTypeAbout.
     */
    private void bindViews(@NonNull View v) {
        popupMenuHelper = new PopupMenuHelper(getContext());
        ruleTypeLayout = v.findViewById(R.id.rule_type_layout);
        ruleTypeTitle = v.findViewById(R.id.rule_type_title);
        boundAddressLayout = (LinearLayout) v.findViewById(R.id.bound_address_layout);
        underHelpLayout = (LinearLayout) v.findViewById(R.id.pf_under_help);
        parentLayout = (LinearLayout) v.findViewById(R.id.pf_parent_layout);
        boundAddressImage = (SimpleDraweeView) v.findViewById(R.id.pf_help_bound_address_imgage_view);
        helpImageView = v.findViewById(R.id.pf_help_image_view);
        ruleTypeAbout = v.findViewById(R.id.pf_rule_type_about);
        ruleTypeLayout.setOnClickListener(createRuleTypeClickListener());
    }

    /**
     * Each validator wraps one field. Both validation passes read them, so they must exist before
     * save or isEmpty runs.
     */
    private void initEditTexts(@NonNull View view) {
        localPortEdit = (MaterialEditText) view.findViewById(R.id.editForLPort);
        remotePortEdit = (MaterialEditText) view.findViewById(R.id.editForRPort);
        hostEdit = (MaterialEditText) view.findViewById(R.id.editForHost);
        boundAddressEdit = (MaterialEditText) view.findViewById(R.id.editForBoundAddress);
        localPortValidator = new EditTextValidator(localPortEdit);
        remotePortValidator = new EditTextValidator(remotePortEdit);
        hostValidator = new EditTextValidator(hostEdit);
        boundAddressValidator = new EditTextValidator(boundAddressEdit);
    }

    private void setAboutClickListener() {
        ruleTypeAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRuleHelp();
            }
        });
    }

    private void initHostPicker() {
        // The picker is created in onCreate, before any view exists, because onCreateView inflates
        // it into the layout. Its listener stores the chosen host id, or null when none is chosen,
        // and rebuilds the options menu so the menu follows the choice.
        hostPicker = new HostPicker(getActivity(), getFragmentManager(), R.id.content_frame, BaseGroupsFragment.HostPickerMode.PortForwarding, new HostListFragment.HostSelectionListener() {
            @Override
            public void onHostSelected(Host host) {
                if (host != null) {
                    formModel.setHostId(host.getId());
                } else {
                    formModel.setHostId(null);
                }
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * When editing, shows the stored host in the picker. This must run after
     * hostPicker.inflateInto.
     */
    private void loadSelectedHost() {
        if (formModel.getHostId() != null) {
            Host h = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(formModel.getHostId());
            hostPicker.setHost(h);
        }
    }

    private View.OnClickListener createRuleTypeClickListener() {
        // Opens the rule-type popup anchored on the title view.
        return view -> popupMenuHelper.showPopupMenu(R.menu.pf_rule_type_popup_menu, ruleTypeTitle, createRuleTypeMenuListener());
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createRuleTypeMenuListener() {
        return item -> {
            // Items other than the three known ids leave the type unchanged. The listener returns
            // true either way, which consumes the click.
            switch (item.getItemId()) {
                case R.id.local_rule_type:
                    formModel.setType("Local Rule");
                    break;

                case R.id.remote_rule_type:
                    formModel.setType("Remote Rule");
                    break;

                case R.id.dynamic_rule_type:
                    formModel.setType("Dynamic Rule");
                    break;
            }
            return true;
        };
    }

    /**
     * Checks the form field by field, shows a toast or a field error for each failure, and returns
     * whether the rule may be saved. A missing host stops the check at once. Within a field,
     * checks are chained with &&, so a required-field error hides the format check. The trailing
     * && valid puts each field's own check first, so every field is still checked after an earlier
     * one has failed.
     */
    private boolean validateAndShowErrors() {
        if (formModel.getHostId() == null) {
            showToast(R.string.toast_incorrect_chosen_host);
            return false;
        }

        boolean valid;

        Validator<String> filled = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return !TextUtils.isEmpty(value);
            }
        };

        // An empty value passes here because the filled check reports it. Otherwise the text must
        // parse to a number below 65536: 65535 passes and 65536 fails.
        Validator<String> validPort = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
            }
        };

        // host errors are only shown, they do not block saving
        if(!formModel.getType().equals("Dynamic Rule") && hostValidator.validate(R.string.required_field, filled)) {
            hostValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
                @Override
                public boolean test(String value) {
                    return SshUriUtils.sshUri("root", value, 22) != null;
                }
            });
        }

        valid = localPortValidator.validate(R.string.required_field, filled)
                && localPortValidator.validate(R.string.error_incorrect_port, validPort);

        // Dynamic rules have no remote port, so this field is only checked for local and remote
        // rules.
        if (!formModel.getType().equals("Dynamic Rule")) {
            valid = remotePortValidator.validate(R.string.required_field, filled)
                    && remotePortValidator.validate(R.string.error_incorrect_port, validPort) && valid;
        }

        if(!formModel.getType().equals("Remote Rule")) {
            valid = boundAddressValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
                @Override
                public boolean test(String value) {
                    String host = defaultHostIfEmpty(formModel.getBoundAddress());
                    URI uri = SshUriUtils.sshUri("root", host, 22);
                    return "*".equals(host) || uri != null;
                }
            }) && valid;
        }

        return valid;
    }

    /**
     * Applies the same rules as validateAndShowErrors, but through the validate overloads that
     * take no message resource. isEmpty uses the result.
     */
    private boolean isFormValid() {
        boolean valid;

        if (formModel.getHostId() == null) {
            return false;
        }

        Validator<String> filled = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return !TextUtils.isEmpty(value);
            }
        };

        Validator<String> validPort = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
            }
        };

        if(!formModel.getType().equals("Dynamic Rule") && hostValidator.validate(filled)) {
            hostValidator.validate(new Validator<String>() {
                @Override
                public boolean test(String value) {
                    return SshUriUtils.sshUri("root", value, 22) != null;
                }
            });
        }

        valid = localPortValidator.validate(filled) && localPortValidator.validate(validPort);

        if (!formModel.getType().equals("Dynamic Rule")) {
            valid = remotePortValidator.validate(filled) && remotePortValidator.validate(validPort) && valid;
        }

        if(!formModel.getType().equals("Remote Rule")) {
            valid = boundAddressValidator.validate(new Validator<String>() {
                @Override
                public boolean test(String value) {
                    String host = defaultHostIfEmpty(formModel.getBoundAddress());
                    URI uri = SshUriUtils.sshUri("root", host, 22);
                    return "*".equals(host) || uri != null;
                }
            }) && valid;
        }

        return valid;
    }

    /**
     * Turns the form into a rule. For a remote rule the two ports swap: a form with local 8080 and
     * remote 22 gives a rule with local 22 and remote 8080. A new rule writes the swapped ports
     * and defaulted addresses back into formModel and builds from it. An existing rule is updated
     * in place; for a dynamic rule, its host and remote port keep their old values.
     */
    private RuleDBModel buildRule() {
        int localPort = toPortOrDefault(formModel.getLocalPort());
        int remotePort = toPortOrDefault(formModel.getRemotePort());
        // remote rules keep the two ports the other way round
        if (formModel.getType().equals("Remote Rule")) {
            localPort = toPortOrDefault(formModel.getRemotePort());
            remotePort = toPortOrDefault(formModel.getLocalPort());
        }

        String host = defaultHostIfEmpty(formModel.getHost());
        String boundAddress = defaultHostIfEmpty(formModel.getBoundAddress());

        if (rule == null) {
            formModel.setLocalPort(localPort);
            formModel.setHost(host);
            formModel.setRemotePort(remotePort);
            formModel.setBoundAddress(boundAddress);
            return formModel.build();
        }

        rule.setType(formModel.getType());
        // When called from save, validation has already rejected a null host id, so this unboxing
        // does not meet null.
        rule.setHostId(formModel.getHostId().intValue());
        rule.setLocalPort(localPort);
        if(!formModel.getType().equals("Dynamic Rule")) {
            rule.setHost(host);
            rule.setRemotePort(remotePort);
        }
        rule.setBoundAddress(boundAddress);
        return rule;
    }


    @Override
    public boolean isEmpty() {
        return !isFormValid();
    }

    @Override
    public void addChangeListeners() {
        // Every keystroke in any of the four fields rebuilds the options menu, so the menu tracks
        // the current input.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        };
        localPortEdit.addTextChangedListener(watcher);
        remotePortEdit.addTextChangedListener(watcher);
        hostEdit.addTextChangedListener(watcher);
        boundAddressEdit.addTextChangedListener(watcher);
    }

    @Override
    public int getTitleResId() {
        return rule == null ? R.string.create_new_rule : R.string.edit_pf_rule;
    }

    @Override
    protected void save() {
        // A failed insert or update returns an id or count below 1. It is turned into
        // SQLiteConstraintException and reported with the duplicate-rule toast, and the screen
        // stays open.
        try {
            if(!validateAndShowErrors()) {
                return;
            }

            if (this.rule == null) {
                // For a new rule, the returned id is stored on the model after the insert. Then a
                // full sync starts, the fragment pops itself, and analytics records how many rules
                // are not deleted.
                this.rule = buildRule();
                long idInDatabase = AdapterRegistry.getInstance().getPfApiAdapter().postItem(this.rule);
                if (idInDatabase < 1) {
                    throw new SQLiteConstraintException();
                }
                rule.setIdInDatabase(idInDatabase);
                AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                getFragmentManager().popBackStack();
                AnalyticsTracker.getInstance().setIntProperty("PF", AdapterRegistry.getInstance().getPfRulesDbAdapter().getItemListWhichNotDeleted().size());
            } else {
                // When editing, a session already running under this rule's id is stopped before
                // the update is written.
                rule = buildRule();
                long idInDatabase = rule.getIdInDatabase();
                List<Integer> rules = SessionManager.getInstance().getActiveRuleIds();
                for (int id : rules) {
                    if(id == idInDatabase) {
                        SessionManager.getInstance().stopRule(idInDatabase);
                    }
                }
                if(AdapterRegistry.getInstance().getPfApiAdapter().putItem(rule) < 1) {
                    throw new SQLiteConstraintException();
                }
                AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                getFragmentManager().popBackStack();
            }

        } catch (SQLiteConstraintException ex) {
            showToast(R.string.toast_this_rule_has_already_existed);
        }
    }

    public void toggleRuleHelp() {
        // Unlike the bound-address toggle, this adds the pre-draw resize only when expanding, and
        // it uses ratio 800.
        int height = adjustHeightForScreen(helpImageView, 800);

        if (helpImageView.isShown()) {
            CollapseExpandAnimator.collapse(helpImageView, underHelpLayout, parentLayout, height, 500L);
        } else {
            CollapseExpandAnimator.expand(helpImageView, underHelpLayout, parentLayout, height, 500L);
            helpImageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            helpImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            adjustHeightForScreen(helpImageView, 800);
                            return true;
                        }
                    });
        }
    }

    public boolean isHostPickerHidden() {
        // True exactly when hostPicker.hideHostList() returns false.
        return !hostPicker.hideHostList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both help image heights come from the screen width, so any open image is hidden on a
        // configuration change instead of staying at its old size.
        super.onConfigurationChanged(newConfig);
        if (boundAddressImage.isShown()) {
            boundAddressImage.setVisibility(View.GONE);
        }
        if (helpImageView.isShown()) {
            helpImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only arguments set by newInstance with a rule switch the fragment to edit mode;
        // formModel is then rebuilt from that rule.
        if(getArguments() != null && getArguments().containsKey("bundle_pf_key")) {
            rule = (RuleDBModel) getArguments().getParcelable("bundle_pf_key");
            formModel = new RuleFormModel(rule);
        }

        initHostPicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflateContent(inflater, container);

        ViewGroup hostPickerRoot = (ViewGroup) content.findViewById(R.id.host_picker_root);
        hostPicker.inflateInto(hostPickerRoot);
        loadSelectedHost();

        bindViews(content);
        setAboutClickListener();
        initEditTexts(content);
        return wrapWithLayoutAndMargin(content, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStartTime = System.currentTimeMillis();
    }
}
