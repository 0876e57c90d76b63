/*
 * Flattens a list of captioned adapters into one list, where each section takes its adapter's
 * count plus one row for the header. locate maps a flat position to a section and an offset within
 * it. getItem, getItemViewType and getView all go through locate: offset 0 gives the caption or
 * header view, and any other offset goes to the section's adapter at offset minus one. Counts are
 * read live from the adapters, so they follow changes without re-adding sections.
 */
package jp.co.quatefen.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of sections, each a header followed by the rows of its adapter. A section without
 * rows still shows its header.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final ArrayList<String> captions = new ArrayList<String>();
	private final ArrayList<Adapter> adapters = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		adapters.add(adapter);
	}

	public void clearSection() {
		captions.clear();
		adapters.clear();
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : adapters)
			count += adapter.getCount() + 1;
		return count;
	}

	/** The section that holds the position, and the position within it (0 = its header). */
	private int[] locate(int position) {
		for (int section = 0; section < adapters.size(); section++) {
			// Example: with sections of 2 and 0 rows, positions 0 to 2 fall in section 0 (0 is its
			// header) and position 3 is section 1's header.
			int size = adapters.get(section).getCount() + 1;
			if (position < size)
				return new int[] { section, position };
			position -= size;
		}
		// Reached for any position at or past getCount().
		throw new IndexOutOfBoundsException();
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] == 0 ? captions.get(at[0]) : adapters.get(at[0]).getItem(at[1] - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return locate(position)[1] == 0 ? TYPE_HEADER : TYPE_ROW;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] == 0)
			return getHeaderView(captions.get(at[0]), at[0], convertView, parent);
		return adapters.get(at[0]).getView(at[1] - 1, convertView, parent);
	}
}
