/*
 * Edits one port-knocking snippet: a title, an optional attached remote host, and an ordered list
 * of knock rules shown in a RecyclerView. onCreate takes the model from the arguments or makes a
 * blank one, builds the host picker, and parses the stored comma-separated expression into the
 * rules list. The adapter and the listeners set up in onCreateView all work on that same list in
 * place, and ItemTouchHelper reorders it through ItemMoveCallback. save checks every knock row,
 * rebuilds the expression and the model, stores it through the port-knocking API adapter, leaves
 * the screen, starts a full sync and posts a SnippetCreatedEvent.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.fragments.editor.EditorMenuFragment;
import com.server.auditor.ssh.client.fragments.groups.BaseGroupsFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.AliasOrHostLabel;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.portknocking.CustomKnock;
import com.server.auditor.ssh.client.portknocking.KnockType;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import java.util.ArrayList;
import java.util.List;

public class PortKnockingEditorFragment extends EditorMenuFragment implements com.server.auditor.ssh.client.callbacks.TitledFragment {
    private RecyclerView rulesRecycler;
    private EditText titleEditText;
    private PortKnockingDBModel portKnockingModel;
    private PortKnockingAdapter rulesAdapter;
    /**
     * Shared with PortKnockingAdapter by reference. parseRules puts a "Knock sequence" header
     * first and a footer row from the no-argument constructor last. save and buildExpression treat
     * item type 0 as a knock row.
     */
    private List<PortKnockingAdapter.PortKnockingItem2> rules = new ArrayList<>();
    private ItemTouchHelper touchHelper;
    /**
     * The remote host chosen in the picker, or loaded from the model's host id; null means no host
     * is attached.
     */
    private Host host;
    /**
     * Built in onCreate, so it exists before onCreateView inflates it and the detach button uses
     * it.
     */
    private HostPicker hostPicker;
    private View detachHostView;

    /**
     * With a null model no arguments are set, and onCreate then falls back to a blank model.
     */
    public static PortKnockingEditorFragment newInstance(@Nullable PortKnockingDBModel portKnockingModel) {
        PortKnockingEditorFragment fragment = new PortKnockingEditorFragment();
        if (portKnockingModel != null) {
            Bundle args = new Bundle();
            // This key must match the one onCreate reads back.
            args.putParcelable("bundle_snippet_key", portKnockingModel);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    private void setupHintView(View root) {
        TextView overheadHintView = (TextView) root.findViewById(R.id.overhead_hint_view);
        SpannableString readMoreLink = new SpannableString(getString(R.string.port_knocking_create_hint));
        // The clickable span and the bold span both run from this phrase to the end of the hint
        // text.
        int defineColorIndex = readMoreLink.toString().indexOf("More information");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // If no app can handle ACTION_VIEW, startActivity throws
                // ActivityNotFoundException, and two long toasts then show the message and the
                // address instead.
                try {
                    Intent openNewTab = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org/wiki/Port_knocking"));
                    startActivity(openNewTab);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No application can handle this request." + "\nPlease install a webbrowser", Toast.LENGTH_LONG).show();
                    Toast.makeText(getContext(), "https://en.wikipedia.org/wiki/Port_knocking", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the underline that ClickableSpan draws by default but keeps the link
                // colour.
                ds.setUnderlineText(false);

            }
        };
        readMoreLink.setSpan(clickableSpan, defineColorIndex, readMoreLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        readMoreLink.setSpan(boldSpan, defineColorIndex, readMoreLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        overheadHintView.setText(readMoreLink);
        // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan; without
        // it onClick never fires.
        overheadHintView.setMovementMethod(LinkMovementMethod.getInstance());
        // Hides the coloured flash that would otherwise mark the tapped link.
        overheadHintView.setHighlightColor(Color.TRANSPARENT);

    }

    private void updateDetachHostVisibility() {
        // Pushes the held host into the picker and shows the detach button only while a host is
        // set.
        if (host != null) {
            hostPicker.setHost(host);
            detachHostView.setVisibility(View.VISIBLE);
        } else {
            detachHostView.setVisibility(View.GONE);
        }
    }

    private void setupHostPicker() {
        hostPicker = new HostPicker(getActivity(), getActivity().getSupportFragmentManager(),
                R.id.content_frame, BaseGroupsFragment.HostPickerMode.PortKnocking, new OnSelectComplete() {
            @Override
            public void selected(Host host) {
                // A null pick leaves the current host unchanged. Only remote hosts are accepted,
                // and any other type throws.
                if (host != null) {
                    if (host.getHostType() != ConnectionHostType.remote) {
                        throw new IllegalArgumentException("Selected host has invalid type");
                    }
                    PortKnockingEditorFragment.this.host = host;
                }
            }
        });
        hostPicker.setLabelProvider(new AliasOrHostLabel());
    }

    private void refreshViews() {
        // Fills the title only while the field is empty, so text typed before onStart runs again
        // is kept.
        if (portKnockingModel != null && TextUtils.isEmpty(titleEditText.getText())) {
            titleEditText.setText(portKnockingModel.getTitle());
        }

        // Posted to the recycler's message queue, so the full rebind runs after any layout pass
        // already in progress.
        rulesRecycler.post(() -> {
            rulesAdapter.notifyDataSetChanged();
        });
    }

    private void parseRules() {
        // With no model the expression is empty, which gives header, one port-0 row and footer.
        String expression = portKnockingModel != null ? portKnockingModel.getExpression() : "";
        rules.clear();
        rules.add(new PortKnockingAdapter.PortKnockingItem2("Knock sequence"));

        // Example: "22:TCP, 80:udp,5" loses its whitespace and splits into "22:TCP", "80:udp" and
        // "5", giving TCP 22, UDP 80 and TCP 5 between the header and the footer.
        String[] items = expression.replaceAll("\\s", "").split(",");
        for (String knockItem : items) {
            // Empty pieces, such as those from ",," or a trailing comma, are skipped.
            if (knockItem.isEmpty()) continue;

            String[] knockItemData = knockItem.split(":");
            if (knockItemData.length > 0) {
                // A port that is not a decimal integer makes parseInt throw NumberFormatException.
                int portNo = Integer.parseInt(knockItemData[0].trim());
                // A piece without exactly two colon-separated fields, such as "5" or "22:TCP:x",
                // becomes a TCP knock on its first field.
                if (knockItemData.length == 2) {
                    String knockItemType = knockItemData[1].trim();
                    if (knockItemType.equalsIgnoreCase("TCP")) {
                        rules.add(new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(portNo, KnockType.TCP)));
                    } else if (knockItemType.equalsIgnoreCase("UDP")) {
                        rules.add(new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(portNo, KnockType.UDP)));
                    } else if (knockItemType.equalsIgnoreCase("P")) {
                        rules.add(new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(portNo, KnockType.Pause)));
                    } else {
                        // An unknown type stops parsing here. rules keeps the rows added so far
                        // and gets neither the placeholder row nor the footer.
                        return;
                    }
                } else {
                    rules.add(new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(portNo, KnockType.TCP)));
                }
            }
        }

        // A size of 1 means only the header was added, so one blank TCP row with port 0 is
        // supplied for the user to fill in.
        if (rules.size() == 1) {
            rules.add(new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(0, KnockType.TCP)));
        }

        // The footer row goes last; onAddClicked inserts new knock rows just before it, at index
        // size-1.
        rules.add(new PortKnockingAdapter.PortKnockingItem2());
    }

    @Override
    protected void save() {
        // Port 0 marks an unfilled knock row. The first such row turns on error display and aborts
        // the save; with no knock rows at all, save returns without feedback.
        int notEmptyRules = 0;
        for (int i = 0; i < rules.size(); ++i) {
            PortKnockingAdapter.PortKnockingItem2 currentItem = rules.get(i);
            if (currentItem.getItemType() == 0) {
                if (currentItem.host.getPort() == 0) {
                    rulesAdapter.setShowErrors(true);
                    rulesAdapter.notifyDataSetChanged();
                    return;
                } else {
                    notEmptyRules += 1;
                }
            }
        }

        if (notEmptyRules == 0) return;

        rulesAdapter.setShowErrors(false);
        rulesAdapter.notifyDataSetChanged();

        PortKnockingDBModel newModel = buildModel();
        // A null model, or one whose database id is 0 like the blank model from onCreate, goes
        // through postItem; any other model goes through putItem.
        if (portKnockingModel == null || portKnockingModel.getIdInDatabase() == 0) {
            AdapterRegistry.getInstance().getPortKnockingApiAdapter().postItem(newModel);
        } else {
            AdapterRegistry.getInstance().getPortKnockingApiAdapter().putItem(newModel);
        }

        // The editor is popped before the sync starts and before the event is posted.
        getFragmentManager().popBackStack();

        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        // Listeners receive the saved model wrapped as a PortKnockingItem.
        EventBusProvider.getEventBus().post(new SnippetCreatedEvent(new com.server.auditor.ssh.client.models.PortKnockingItem(newModel)));
    }

    private PortKnockingDBModel buildModel() {
        String title = titleEditText.getText().toString();
        String expression = buildExpression();
        PortKnockingDBModel result = new PortKnockingDBModel(title, expression, null);
        // Carries over the server id, the update time and the database id from the model being
        // edited, so the rebuilt model keeps its identity.
        if (portKnockingModel != null) {
            result.setIdOnServer(portKnockingModel.getIdOnServer());
            result.setUpdatedAtTime(portKnockingModel.getUpdatedAtTime());
            result.setIdInDatabase(portKnockingModel.getIdInDatabase());
        }

        // Connect host to model
        if (host != null) {
            // Looks up the stored row for the host's local id; if none is found, or no host is
            // held, the model is saved with a null host id.
            HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(host.getId());
            if (hostDBModel != null) {
                result.setHostId(hostDBModel.getIdInDatabase());
            } else {
                result.setHostId(null);
            }
        } else {
            result.setHostId(null);
        }

        return result;
    }

    private String buildExpression() {
        StringBuilder knockExpression = new StringBuilder();
        for (PortKnockingAdapter.PortKnockingItem2 item : rules) {
            // Only knock rows with a nonzero port are joined, using each knock's toString and
            // separating them with commas. Header and footer rows are skipped, and there is no
            // leading comma.
            if (item.getItemType() == 0 && item.host.getPort() != 0) {
                if (knockExpression.length() > 0) {
                    knockExpression.append(",");
                }

                knockExpression.append(item.host.toString());
            }
        }

        return knockExpression.toString();
    }
    protected void hideFloatingMenu() {
        // Does nothing if the activity has no floating action menu; otherwise its buttons are
        // removed and the menu button is hidden without animation.
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) getActivity()
                .findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.hideMenuButton(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when newInstance received a model.
        if (getArguments() != null) {
            portKnockingModel = getArguments().getParcelable("bundle_snippet_key");

        }
        if (portKnockingModel == null) {
            // From here on portKnockingModel is non-null, so parseRules reads an empty expression
            // for a new snippet.
            portKnockingModel = new PortKnockingDBModel("", "", Long.valueOf(0));
        }
        // Both steps must run before onCreateView, which inflates the picker and hands rules to
        // the adapter.
        setupHostPicker();
        parseRules();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int save_color = getResources().getInteger(R.integer.save_item_alpha_100);
        // Takes the first menu item to be the save icon and sets its alpha from an integer
        // resource.
        menu.getItem(0).getIcon().setAlpha(save_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.port_knocking_edit_fragment, container, false);

        rulesRecycler = (RecyclerView) root.findViewById(R.id.portKnockingRuleRecycler);
        rulesRecycler.setHasFixedSize(true);
        rulesAdapter = new PortKnockingAdapter(rules, new PortKnockingAdapter.PortKnockingListener() {
            @Override
            public void onAddClicked() {
                // Example: with header, two knocks and footer (size 4), the new TCP row with port
                // 0 goes to index 3, just ahead of the footer.
                rules.add(rules.size() - 1, new PortKnockingAdapter.PortKnockingItem2(new CustomKnock(0, KnockType.TCP)));
                rulesAdapter.notifyItemInserted(rules.size() - 1);
            }

            @Override
            public void onRemoveClicked(int position) {
                // Nothing is removed when the list holds one row or fewer, and the footer at index
                // size-1 can never be removed.
                if (rules.size() <= 1) return;
                if (position >= rules.size() - 1) return;
                rules.remove(position);
                rulesAdapter.notifyItemRemoved(position);
            }

            @Override
            public void onPortChanged(int position, int port) {
                if (position < 0 || position >= rules.size()) return;

                // A nonzero port is always stored. A zero is stored only above the last knock row:
                // with header, three knocks and footer (size 5), positions 1 and 2 accept 0, but
                // position 3 keeps its old port.
                if (port != 0 && rules.get(position).host.getPort() != 0) {
                    rules.get(position).host.setPort(port);
                } else if (port != 0 && rules.get(position).host.getPort() == 0) {
                    rules.get(position).host.setPort(port);
                } else if (port == 0 && position < rules.size() - 2) {
                    rules.get(position).host.setPort(port);
                }

                rulesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTypeChanged(int position, KnockType type) {
                if (position < 0 || position >= rules.size()) return;

                CustomKnock host = rules.get(position).host;
                // Only TCP, UDP and Pause are handled; any other KnockType leaves the row's type
                // unchanged.
                switch (type) {
                    case TCP:
                        host.setType(KnockType.TCP);
                        break;
                    case UDP:
                        host.setType(KnockType.UDP);
                        break;
                    case Pause:
                        host.setType(KnockType.Pause);
                        break;
                }

                rulesAdapter.notifyDataSetChanged();
            }
        }, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // This listener is the only way a drag begins, because ItemMoveCallback turns off
                // long-press dragging.
                touchHelper.startDrag(viewHolder);
            }
        });

        rulesRecycler.setAdapter(rulesAdapter);
        rulesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The callback forwards each move to rulesAdapter, which works on the same rules list this
        // fragment saves.
        ItemMoveCallback itemMoveCallback = new ItemMoveCallback(rulesAdapter);
        touchHelper = new ItemTouchHelper(itemMoveCallback);
        touchHelper.attachToRecyclerView(rulesRecycler);

        detachHostView = root.findViewById(R.id.detachHost);

        titleEditText = (EditText) root.findViewById(R.id.editForTitleOfSnippet);
        // The host is loaded from the model's host id only when none is held, so a host picked
        // earlier survives when the view is rebuilt.
        if (host == null && portKnockingModel != null && portKnockingModel.getHostId() != null) {
            host = AdapterRegistry.getInstance().getHostsDbAdapter()
                    .getApplicationModel(portKnockingModel.getHostId());
        }

        detachHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the host in the field, in the picker and on the model; buildModel then
                // saves a null host id, because the field is null.
                PortKnockingEditorFragment.this.host = null;
                hostPicker.setHost((Host) null);
                if (portKnockingModel != null) {
                    portKnockingModel.setHostId(0L);
                }

                // The picker is inflated again into an emptied container so that it shows its
                // empty state.
                ViewGroup container = (ViewGroup) root.findViewById(R.id.host_picker_root);
                container.removeAllViews();
                hostPicker.inflateInto(container);

                detachHostView.setVisibility(View.GONE);
            }
        });

        setupHintView(root);

        onViewsReady();

        // The picker is inflated after the host has been resolved, and updateDetachHostVisibility
        // then passes that host to it.
        hostPicker.inflateInto((ViewGroup) root.findViewById(R.id.host_picker_root));
        updateDetachHostVisibility();

        hideFloatingMenu();

        return wrapWithLayout(root);
    }

    @Override
    public void addChangeListeners() {

    }

    @Override
    public int getTitleResId() {
        return R.string.port_knocking_new;
    }

    private void onViewsReady() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the fragment becomes visible, not only the first time.
        refreshViews();
    }
}
