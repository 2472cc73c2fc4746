/*
 * Generic spinner adapter that shows items as cards. setItems copies the given items into a
 * private list, and getView inflates a tagged card view when no reusable one exists. Subclasses
 * bind rows through the overridable getViewHolder hook and supply ids through getStableId.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.viewholders.CardViewHolder;
import com.server.auditor.ssh.client.models.viewholders.SpinnerCardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ItemCardAdapter<T> extends BaseAdapter {
	private List<T> items = new ArrayList<T>();
	protected final LayoutInflater inflater;

	public ItemCardAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns 0 for every item unless overridden, so by default all rows share one id.
	 */
	protected long getStableId(T item) {
		return 0;
	}

	protected View createView(LayoutInflater inflater, ViewGroup parent) {
		View convertView = inflater.inflate(R.layout.spinner_card_item, parent, false);

		SpinnerCardViewHolder viewHolder = new SpinnerCardViewHolder();
		viewHolder.headerText = (TextView) convertView.findViewById(R.id.header_text);
		viewHolder.footerText = (TextView) convertView.findViewById(R.id.footer_text);
		viewHolder.additionalInfo = (TextView) convertView.findViewById(R.id.additional_clickable_info);
		viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);

		convertView.setTag(viewHolder);
		return convertView;
	}

	protected CardViewHolder getViewHolder(int index, View view) {
		return (CardViewHolder) view.getTag();
	}

	/**
	 * Copies the items instead of keeping the list, so later changes to the caller's list do not
	 * reach the adapter.
	 */
	public void setItems(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return getStableId(items.get(index));
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// A recycled view without a tag is also rebuilt, because getViewHolder reads the holder
		// from the tag.
		if (convertView == null || convertView.getTag() == null) {
			convertView = this.createView(inflater, parent);
		}

		// Whatever holder getViewHolder returns, possibly bound by a subclass, is stored back as
		// the view's tag.
		convertView.setTag(this.getViewHolder(index, convertView));

		return convertView;
	}

}
