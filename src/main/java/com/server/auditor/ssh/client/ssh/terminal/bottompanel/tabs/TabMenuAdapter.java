/*
 * Supplies the four fixed tab-menu rows, in the order clone, colour scheme, rename and close, as
 * themed text views, and forwards a row tap to the listener as its position. TabBarController's
 * menu switch depends on this row order.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.ArrayList;
import java.util.List;

public class TabMenuAdapter extends BaseAdapter {

    public interface MenuItemClickListener {

        void onItemClick(int position);

    }

    private LayoutInflater inflater;
    private List<String> items;
    private Context context;
    private String theme;
    private MenuItemClickListener listener;

    /**
     * The theme must not be null, because applyTheme compares it with equals.
     */
    public TabMenuAdapter(Context c, String theme, MenuItemClickListener l) {
        context = c;
        inflater = LayoutInflater.from(context);
        this.theme = theme;
        this.listener = l;
        this.items = new ArrayList<>();
        items.add(context.getString(R.string.clone_tab));
        items.add(context.getString(R.string.chooseColorScheme));
        items.add(context.getString(R.string.change_page_title_menu_item));
        items.add(context.getString(R.string.close));
    }

    /**
     * A light theme sets only the background; any other theme sets a dark background and uses the
     * light background colour for the text.
     */
    private void applyTheme(TextView textView) {
        if (theme.equals("Material Light")) {
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light));
        } else {
            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
            textView.setTextColor(ContextCompat.getColor(context,
                    R.color.additional_keyboard_background_color_light));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter creates is a TextView inflated below.
        TextView item = (TextView) convertView;

        if (item == null) {
            item = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            // Theming is applied only to newly inflated rows, so recycled rows keep the colours
            // they got then.
            applyTheme(item);
        }
        // The click listener is set on every call because a recycled row may have shown another
        // position.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

        item.setText(items.get(position));
        return item;
    }
}
