/*
 * Keeps one display predicate per class and decides whether an object is hidden by testing it
 * against the predicates registered for its runtime class, every superclass and every implemented
 * interface. Registering or removing a predicate marks this observable changed and fires a
 * notification carrying the affected class, so observers can redraw.
 */
package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.theObservable;

public class DisplayFilter extends theObservable
{
	public static final Predicate FILTER_ALL = Filters.rejectAll();
	
	private final Map<Class,Predicate> d_filters = new HashMap<>();
	
	protected void changed(Class forWhichClass)
	{
		setChanged();
		tryFireNotification(forWhichClass);
	}
	
	public <T> void registerFilter(Class<T> cls, Predicate<? extends T> filter)
	{
		assert (filter != null) :
			"Filter must not be null. To remove a filter, use the method, removeFilter.";
		
		final Predicate old = d_filters.put(cls, filter);
		
		// Notifies only when the stored predicate differs from the one it replaced, so
		// re-registering an equal predicate is silent.
		if (!filter.equals(old)) changed(cls);
	}
	
	public <T> void filterAllOfType(Class<T> cls)
	{
		registerFilter(cls, Filters.rejectAll(cls));
	}
	
	public void removeFilter(Class cls)
	{
		if (d_filters.remove(cls) != null) changed(cls);
	}
	
	public boolean isFilteringAllOf(Class cls)
	{
		if (d_filters.get(cls) == Filters.rejectAll()) return true;
		
		final Class superCls = cls.getSuperclass();
		
		if (superCls != null)
		{
			if (isFilteringAllOf(superCls)) return true;
		}
		
		for (Class i : cls.getInterfaces())
		{
			if (isFilteringAllOf(i)) return true;
		}
		
		return false;
	}
	
	public boolean filter(Object o)
	{
		return filter(o, o.getClass());
	}
	
	/**
	 * Returns true, meaning hidden, as soon as any predicate along the class hierarchy rejects the
	 * object; e.g. a predicate registered on an interface hides objects of every class
	 * implementing it.
	 */
	private boolean filter(Object o, Class oc)
	{
		final Predicate f = d_filters.get(oc);
		
		if (f != null  &&  !f.test(o)) return true;
		
		final Class superCls = oc.getSuperclass();
		
		if (superCls != null)
		{
			if (filter(o, superCls)) return true;
		}
		
		for (Class i : oc.getInterfaces())
		{
			if (filter(o, i)) return true;
		}
		
		return false;
	}
}
