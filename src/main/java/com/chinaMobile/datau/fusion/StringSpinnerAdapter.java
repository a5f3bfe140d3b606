/*
 * Feeds a list of strings to a spinner, inflating a fresh platform spinner layout for each closed
 * or drop-down row and setting its text from the list entry at that position.
 */
package com.chinaMobile.datau.fusion;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class StringSpinnerAdapter implements SpinnerAdapter {

	private ArrayList items  = null;
	private Context   context = null;

	/**
	* spinner填充信息
	* @param context
	* @param items
	*/
	public StringSpinnerAdapter(Context context, ArrayList items) {
		this.items  = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so no row view is
		// reused.
		CheckedTextView  checkedTextView = 
		(CheckedTextView)LayoutInflater.from(context).inflate(
														android.R.layout.simple_spinner_dropdown_item, null);
		// Each item must be a CharSequence; any other type fails the cast.
		checkedTextView.setText((CharSequence)items.get(position));
		return checkedTextView;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView  textView = 
		(TextView)LayoutInflater.from(context).inflate(
												android.R.layout.simple_spinner_item, null);
		textView.setText((CharSequence)items.get(position));
		return textView;
	}

	@Override
	public int getViewTypeCount() {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Observers are not stored, so nothing is notified when the list changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}
}
