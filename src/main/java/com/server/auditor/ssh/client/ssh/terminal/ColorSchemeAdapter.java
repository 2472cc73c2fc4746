/*
 * List adapter for a colour-scheme picker. Each row shows a scheme name drawn in that scheme's own
 * foreground and background colours, using the terminal font. The row at selectedIndex shows a
 * selection marker. Rows come straight from the static ColorSchemes name list, so positions map
 * directly onto scheme names.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;

public class ColorSchemeAdapter extends BaseAdapter {
	/**
	 * This is the list position whose selection layout is shown; it is not a scheme name.
	 */
	private int selectedIndex;
    private Typeface typeface;

	public ColorSchemeAdapter(Context context, int selectedIndex) {
		this.selectedIndex = selectedIndex;

        AdapterRegistry ar = AdapterRegistry.getInstance();
        SharedPreferences sharedPreferences = ar.getSharedPreferences();

        String fileNameFontTerminal = sharedPreferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");
        // The font is loaded once per adapter and reused for every row.
        typeface = Typeface.createFromAsset(context.getAssets(), fileNameFontTerminal);
	}

	/**
	 * This does not notify the list, so the marker moves only when rows are redrawn.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	@Override
	public int getCount() {
		return ColorSchemes.schemeNames.size();
	}

	@Override
	public Object getItem(int i) {
		return ColorSchemes.schemeNames.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = ColorSchemes.schemeNames.get(position);
		ColorScheme currentScheme = ColorSchemes.findScheme(name);
		View currentView = convertView;
		// A recycled row is reused as is; only a new row is inflated.
		if (currentView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            currentView = inflater.inflate(R.layout.color_scheme_dialog_item, null);
		}

		TextView text = (TextView) currentView.findViewById(R.id.text);

        if (typeface != null) {
            text.setTypeface(typeface);
        }

        View selectedLayout = currentView.findViewById(R.id.selected_layout);

		// Every row sets the marker visibility explicitly, because a recycled row may still show
		// an earlier state.
		if (selectedIndex == position) {
			selectedLayout.setVisibility(View.VISIBLE);
		} else {
			selectedLayout.setVisibility(View.GONE);
		}
        // The preview text takes the scheme's default colours, requested with -1.
        text.setTextColor(currentScheme.getForegroundColor(-1, false));
		text.setBackgroundColor(currentScheme.getBackgroundColor(-1));

		return currentView;
	}
}
