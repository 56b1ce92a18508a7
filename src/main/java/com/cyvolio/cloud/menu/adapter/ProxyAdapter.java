/*
 * Forwards every adapter call to wrapped. A subclass overrides only what it changes and inherits
 * the wrapped adapter's count, ids, view types and enabled state.
 */
package com.cyvolio.cloud.menu.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter 代理基类，仅把响应方法都交由传入的 Adapter 处理
 */
public abstract class ProxyAdapter extends BaseAdapter {

	/**
	 * Every method dereferences it, so it must be assigned before the adapter is used.
	 */
	protected BaseAdapter wrapped;

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return wrapped.getDropDownView(position, convertView, parent);
	}

	/**
	 * View types come from the wrapped adapter, so the list groups recycled rows by those types.
	 */
	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void notifyDataSetChanged() {
		wrapped.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		wrapped.notifyDataSetInvalidated();
	}

	/**
	 * Observers are registered on the wrapped adapter, so notifyDataSetChanged on either object
	 * reaches the same listeners.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

}
