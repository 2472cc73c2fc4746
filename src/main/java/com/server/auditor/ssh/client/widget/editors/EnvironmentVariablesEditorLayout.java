/*
 * Edits an SSH host's environment variables and lists them as "name = value" rows in a
 * RecyclerView. The config keeps them as one JSON object that maps names to values. setVariables
 * is the single write path: it stores the JSON in the config, parses it again into the shared
 * variables list and refreshes the adapter. Adding and editing go through VariableEditFragment,
 * whose result is merged into a list parsed from the config and then serialized back. Removing
 * works on the displayed list instead. Premium users can add variables and others are sent to
 * onboarding; config and the FragmentManager must be set before any of these actions.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.variables.VariableEditFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout {

	private static Gson gson = new Gson();
	private final Context context;
	private FragmentManager fragmentManager;
	private List<Pair<String, String>> variables;
	private VariablesAdapter adapter;
	private SshProperties config;
    private TextView premiumTitle;

    public EnvironmentVariablesEditorLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	/**
	 * Goes through a HashMap, so a repeated name keeps only its last value and list order is not
	 * kept; for example [(A,1),(A,2)] becomes {"A":"2"}.
	 */
	private String toJson(List<Pair<String, String>> values) {
		Map<String, String> hashMap = new HashMap<>();

		for (Pair<String, String> value : values) {
			hashMap.put(value.first, value.second);
		}
		return gson.toJson(hashMap);
	}

	/**
	 * Never returns null. Malformed JSON is logged and yields an empty list, and so does a null or
	 * empty map from Gson.
	 */
	@NonNull
	public static List<Pair<String, String>> parseVariables(String variables) {

		List<Pair<String, String>> result = new ArrayList<>();

		try {
			Type type = new TypeToken<HashMap<String, String>>() {
			}.getType();
			Map<String, String> hashMap = gson.fromJson(variables, type);
			if (hashMap != null && hashMap.size() > 0) {
				for (Map.Entry<String, String> entry : hashMap.entrySet()) {
					result.add(new Pair<>(entry.getKey(), entry.getValue()));
				}
			}
		} catch (IllegalStateException | JsonSyntaxException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		return result;
	}

	private void init() {

		LinearLayout containerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.env_variables_editor_item_layout, this);

		// Animates size changes of the container over 200 ms on a linear curve, on API 16 and
		// later where the CHANGING transition type exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			containerView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
			containerView.getLayoutTransition().setDuration(200);
			containerView.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
		}

		TextView addButton = (TextView) containerView.findViewById(R.id.add_new_env_variable);
        premiumTitle = containerView.findViewById(R.id.premium_title);
        RecyclerView variablesView = (RecyclerView) containerView.findViewById(R.id.variables_list);

		variables = new ArrayList<>();
		// The adapter holds the same list object that setVariables clears and refills, so
		// notifyDataSetChanged is enough to show the new contents.
		adapter = new VariablesAdapter(variables, index -> openEditDialog(index), index -> removeVariable(index));
		variablesView.setAdapter(adapter);
		variablesView.setItemAnimator(new DefaultItemAnimator());
		variablesView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isPremium()) {
            premiumTitle.setVisibility(GONE);
            addButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            addButton.setOnClickListener(view -> openAddDialog());
        } else {
            premiumTitle.setVisibility(VISIBLE);
            addButton.setTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            // Non-premium users never reach openAddDialog; 107 is passed as given to
            // OnboardingActivity.start.
            addButton.setOnClickListener(view -> OnboardingActivity.start((Activity)view.getContext(), 107));
        }
	}

	private void openAddDialog() {
		VariableEditFragment fragment = new VariableEditFragment();
		// A null result leaves the variables unchanged.
		fragment.setListener(newVariable -> {
			if (newVariable == null) return;

			// Starts from the JSON stored in config, not from the displayed list. Adding a name
			// that already exists overwrites that entry once toJson collapses the list into a map.
			List<Pair<String, String>> list = getEnvironmentVariablesList();
			list.add(newVariable);

			setVariables(toJson(list));
		});
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack((String) null).commit();
	}

	private void openEditDialog(int index) {
		// A position that is no longer in the list is ignored, so a click on a row bound before
		// the list shrank opens nothing.
		if (index >= variables.size()) return;

		VariableEditFragment fragment = VariableEditFragment.newInstance(gson.toJson(variables.get(index)));
		fragment.setListener(newVariable -> {
			if (newVariable == null) return;

			List<Pair<String, String>> list = getEnvironmentVariablesList();
			// The index comes from the displayed list and is applied to a list parsed from the
			// same stored JSON, which is what keeps positions in the two lists matched.
			list.set(index, newVariable);

			setVariables(toJson(list));
		});
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack((String) null).commit();
	}

	/**
	 * Unlike add and edit, this changes the displayed list directly, then sends it through JSON
	 * again so the config and the list agree.
	 */
	private void removeVariable(int index) {
		variables.remove(index);
		setVariables(toJson(variables));
	}

	@NonNull
	private List<Pair<String, String>> getEnvironmentVariablesList() {
		return parseVariables(config.getEnvironmentVariables());
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	@Override
	protected void onDetachedFromWindow() {
		// With the listeners dropped, a row clicked after detachment does nothing instead of
		// calling back into this layout.
		adapter.clearListeners();
		super.onDetachedFromWindow();
	}

	public void setConfig(SshProperties config) {
		this.config = config;
	}

	/**
	 * Requires setConfig first. Malformed JSON is still stored in config exactly as given, while
	 * the list shows no rows.
	 */
	public void setVariables(String json) {
		config.setEnvironmentVariables(json);
		variables.clear();
		variables.addAll(parseVariables(json));
		adapter.notifyDataSetChanged();
	}

	private static class VariablesAdapter extends RecyclerView.Adapter<VariablesAdapter.VariableViewHolder> {

		private List<Pair<String, String>> items;
		private OnEditListener editListener;
		private OnRemoveListener removeListener;

		VariablesAdapter(List<Pair<String, String>> items, OnEditListener editListener, OnRemoveListener removeListener) {
			this.items = items;
			this.editListener = editListener;
			this.removeListener = removeListener;
			// Stable ids come from getItemId, which hashes the name joined with the value, so the
			// item animator can follow rows across notifyDataSetChanged.
			setHasStableIds(true);
		}

		@Override
		public VariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.variable_list_item, parent, false);
			return new VariableViewHolder(contentView);
		}

		void clearListeners() {
			editListener = null;
			removeListener = null;
		}

		@Override
		public void onBindViewHolder(VariableViewHolder holder, int position) {
			Pair<String, String> variable = items.get(position);
			String variableDescription = String.format(Locale.getDefault(), "%s = %s", variable.first, variable.second);
			holder.text.setText(variableDescription);
			// The position is captured at bind time and handed to the layout's callbacks, which
			// check the list against it or index into it.
			holder.text.setOnClickListener(view -> {
				if (editListener != null) {
					editListener.onEdit(position);
				}
			});
			holder.removeButton.setOnClickListener(view -> {
				if (removeListener != null) {
					removeListener.onRemove(position);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			Pair<String, String> variable = items.get(position);
			return (variable.first + variable.second).hashCode();
		}

		interface OnRemoveListener {
			void onRemove(int position);
		}

		interface OnEditListener {
			void onEdit(int position);
		}

		static class VariableViewHolder extends RecyclerView.ViewHolder {

			TextView text;
			View removeButton;

			VariableViewHolder(View itemView) {
				super(itemView);
				text = (TextView) itemView.findViewById(R.id.text1);
				removeButton = itemView.findViewById(R.id.close_button);
			}
		}
	}
}
