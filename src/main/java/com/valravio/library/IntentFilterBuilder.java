/*
 * Builds an IntentFilter by chaining addAction calls, each of which returns the builder; getFilter
 * hands out the same filter instance.
 */
package com.valravio.library;

import android.content.IntentFilter;

public class IntentFilterBuilder
{
	IntentFilter filter;
	public IntentFilterBuilder()
	{
		filter = new IntentFilter();
	}
	public IntentFilterBuilder addAction(String action)
	{
		filter.addAction(action);
		return this;
	}
	public IntentFilter getFilter(){return filter;}
}
