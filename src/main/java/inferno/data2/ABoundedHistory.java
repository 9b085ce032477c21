package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import thunderheadeng.util.theUtil;

/**
 * Time history that keeps at most one entry per record period. Values that fall inside the latest
 * period are merged with combine(). Once maxData entries exist, the oldest is overwritten.
 */
public abstract class ABoundedHistory<T> implements Serializable
{
	static final long serialVersionUID = 1L;

	private final BoundedArrayList<Entry<T>> d_history;

	private final double d_tPeriod;


	public ABoundedHistory(double maxTime, double rFreq)
	{
		// Capacity is whole records over the span, e.g. maxTime 60 and rFreq 2 give 120 entries.
		this((int)Math.ceil(maxTime * rFreq), rFreq);
	}

	public ABoundedHistory(int maxData, double rFreq)
	{
		d_history = new BoundedArrayList<Entry<T>>(maxData, 1);
		d_tPeriod = 1.0 / rFreq;
	}

	public double getRecordFrequency()
	{
		return 1.0 / d_tPeriod;
	}

	public double getTMin()
	{
		if(d_history.isEmpty())
			return Double.NaN;

		return d_history.get(0).t;
	}

	public double getTLength(double t)
	{
		if(d_history.isEmpty())
			return 0;

		return t - getTMin();
	}

	protected int getCount()
	{
		return d_history.size();
	}

	protected Entry<T> getEntry(int i)
	{
		return d_history.get(i);
	}

	protected boolean isOverflowed()
	{
		return d_history.isOverflowed();
	}

	public void record(double t, T val)
	{
		if(d_history.isEmpty())
		{
			d_history.add(new Entry<T>(t, val));
			return;
		}

		Entry<T> e = d_history.get(d_history.size() - 1);

		// A sample that comes less than one period (within 1E-4) after the last entry is merged
		// into that entry instead of added.
		if(theUtil.lt(t, e.t + d_tPeriod, 1E-4))
			e.set(combine(e.val, val));
		else if(canAddEntry(e, t, val))
			d_history.add(new Entry<T>(t, val));
	}

	protected abstract boolean canAddEntry(Entry<T> prev, double t, T val);

	protected int findEntry(double t, boolean before)
	{
		if(d_history.isEmpty())
			return -1;

		if(t <= getTMin())
			return 0;

		// Relies on entries being in ascending t in logical order, which the ring's overridden
		// get() provides.
		int idx = Collections.binarySearch(d_history, t);

		if(idx < 0)
		{
			// On a miss, "before" gives the last entry earlier than t and otherwise the first
			// later one. For times 0, 1, 2 and t = 1.5 this is 1 or 2; the later index can equal
			// the count.
			if(before)
				idx = -idx - 2;
			else
				idx = -idx - 1;
		}

		return idx;
	}

	public boolean isEmpty()
	{
		return d_history.isEmpty();
	}

	protected abstract T combine(T val1, T val2);

	protected static final class Entry<T> implements Serializable, Comparable<Double>
	{
		static final long serialVersionUID = 1L;

		public final double t;
		public T val;

		public Entry(double t, T val)
		{
			this.t = t;
			this.val = val;
		}

		public void set(T val2)
		{
			val = val2;
		}

		@Override
		public int compareTo(Double t)
		{
			return Double.compare(this.t, t);
		}
	}

	protected static final class BoundedArrayList<T> extends ArrayList<T>
	{
		static final long serialVersionUID = 1L;

		private final int d_max;
		private int d_start;
		private boolean d_overflowed;

		public BoundedArrayList(int maxSize)
		{
			d_max = maxSize;
			d_start = 0;
			d_overflowed = false;
		}

		public BoundedArrayList(int maxSize, int initSize)
		{
			super(initSize);
			d_max = maxSize;
			d_start = 0;
			d_overflowed = false;
		}

		public int getMax()
		{
			return d_max;
		}

		public boolean isOverflowed()
		{
			return d_overflowed;
		}

		@Override public boolean add(T element)
		{
			if(size() == d_max)
			{
				// full: overwrite the oldest element and advance the ring start
				d_overflowed = true;
				// When full, (d_start + size) % d_max equals d_start, so the oldest slot is
				// overwritten. With max 3 and start 0, slot 0 is written and start becomes 1.
				super.set((d_start + size()) % d_max, element);
				d_start = (d_start + 1) % d_max;
				return true;
			}

			boolean ok = super.add(element);

			if(!ok)
				return ok;

			// The list never grows past d_max, so spare capacity is released once it is reached.
			if(size() == d_max)
				trimToSize();

			return true;
		}

		/**
		 * Removal and insertion at an index are refused because they would break the d_start ring
		 * mapping.
		 */
		@Override public T remove(int index) { throw new UnsupportedOperationException(); }
		@Override public boolean remove(Object o) { throw new UnsupportedOperationException(); }
		@Override public void add(int index, T element) { throw new UnsupportedOperationException(); }

		@Override public void clear()
		{
			super.clear();
			d_start = 0;
		}

		@Override public T get(int index)
		{
			// Maps a logical index (0 is the oldest) to its physical slot; d_start stays 0 until
			// the first overflow.
			return super.get((d_start + index) % size());
		}

		@Override public T set(int index, T element)
		{
			return super.set((d_start + index) % size(), element);
		}

		@Override public int indexOf(Object o)
		{
			int idx = super.indexOf(o);
			if(idx < 0)
				return idx;
			// Converts the physical slot back to a logical index relative to d_start.
			return idx < d_start ? idx - d_start + size() : idx - d_start;
		}
	}
}
