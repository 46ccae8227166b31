/*
 * Supplies the rows of the field menu list from items. A leading "." marks a header row, which is
 * disabled and drawn smaller and bold, in white on dark grey, with the dot cut off. Field rows
 * keep their text unchanged.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** List of the field menu: rows starting with "." are section headers (not clickable), the others field names. */
public final class SettingsListAdapter extends BaseAdapter {
	public Context context;
	public List<String> items;

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row, which is how header rows
		// become unclickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !items.get(position).startsWith(".");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call; convertView is not reused.
		TextView t = new TextView(context);
		String s = items.get(position);
		boolean header = s.startsWith(".");
		// Padding is 4 dp for headers and 10 dp for fields. For example, at density 2 a header
		// gets 8 px, and its left side is doubled to 16 px so it is indented.
		int pad = (int) (context.getResources().getDisplayMetrics().density * (header ? 4 : 10));
		t.setPadding(pad * (header ? 2 : 1), pad, pad, pad);
		t.setText(header ? s.substring(1) : s);
		t.setTextSize(header ? 14 : 18);
		t.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		if (header) {
			t.setBackgroundColor(0xFF404040);
			t.setTextColor(0xFFFFFFFF);
		}
		return t;
	}
}
