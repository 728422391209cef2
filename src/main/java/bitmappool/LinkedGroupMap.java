/*
 * A key belongs to the map once handed over: put() and get() keep the first key of each group and
 * free() any equal key passed later, and removeLast() frees the key of every group it drops. Each
 * group sits both in keyToGroup, for lookup by equality, and in the ring anchored at head, for
 * order; every method changes both together, so each mapped group is always in the ring.
 */
package bitmappool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups values by equal key. The groups form a doubly linked list ordered by use: the head side
 * holds the most recently used group, the tail side the least recently used one. get() moves a
 * group to the head; removeLast() takes values from the tail side first.
 */
class LinkedGroupMap<K extends Poolable, V>
{
	// Sentinel: head.next is the most recently used group, head.prev the least recently used.
	private final Group<K, V> head = new Group<K, V>(null);
	
	/**
	 * Lookup uses the keys' equals and hashCode; the key stored is the first one seen for its
	 * group.
	 */
	private final Map<K, Group<K, V>> keyToGroup = new HashMap<K, Group<K, V>>();
	
	/**
	 * A new group joins at the tail as least recently used, so a key that is only put and never
	 * read is the first one removeLast() empties.
	 */
	public void put(K key, V value)
	{
		Group<K, V> group = keyToGroup.get(key);
		if (group == null)
		{
			group = new Group<K, V>(key);
			makeTail(group);
			keyToGroup.put(key, group);
		}
		else
		{
			// An equal key is already stored, so the passed lookup key is not needed any more.
			key.free();
		}
		group.add(value);
	}
	
	/**
	 * A new key still gets an empty group and a place in the order, and the result is then null.
	 * Either way the group moves to the head and gives its most recently added value: after put(k,
	 * a) and put(k, b), get(k) returns b, then a, then null.
	 */
	public V get(K key)
	{
		Group<K, V> group = keyToGroup.get(key);
		if (group == null)
		{
			group = new Group<K, V>(key);
			keyToGroup.put(key, group);
		}
		else
		{
			key.free();
		}
		makeHead(group);
		return group.removeLast();
	}
	
	/**
	 * Returns a value of the least recently used group that has one. Empty groups passed on the way
	 * are dropped and their keys freed. Returns null when no value is left.
	 */
	public V removeLast()
	{
		// Walks from the least recently used group towards the head until one gives a value.
		Group<K, V> last = head.prev;
		while (last != head)
		{
			V removed = last.removeLast();
			if (removed != null)
			{
				return removed;
			}
			// previous is read before unlink, which resets the group's own links to itself.
			Group<K, V> previous = last.prev;
			unlink(last);
			keyToGroup.remove(last.key);
			// The dropped group's key goes back through free().
			last.key.free();
			last = previous;
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
		boolean any = false;
		for (Group<K, V> current = head.next; current != head; current = current.next)
		{
			any = true;
			sb.append('{').append(current.key).append(':').append(current.size()).append("}, ");
		}
		if (any)
		{
			// Drops the trailing ", " after the last entry.
			sb.delete(sb.length() - 2, sb.length());
		}
		return sb.append(" )").toString();
	}
	
	private void makeHead(Group<K, V> group)
	{
		// Unlinking first lets a group already in the ring move without sitting in two places; for
		// a new, self-linked group it does nothing.
		unlink(group);
		group.prev = head;
		group.next = head.next;
		link(group);
	}
	
	private void makeTail(Group<K, V> group)
	{
		unlink(group);
		group.prev = head.prev;
		group.next = head;
		link(group);
	}
	
	private static <K, V> void link(Group<K, V> group)
	{
		// prev and next must already be set; this points both neighbours at the group.
		group.next.prev = group;
		group.prev.next = group;
	}
	
	private static <K, V> void unlink(Group<K, V> group)
	{
		group.prev.next = group.next;
		group.next.prev = group.prev;
		// An unlinked group points at itself, so unlinking it again changes nothing.
		group.prev = group;
		group.next = group;
	}
	
	private static final class Group<K, V>
	{
		final K key;
		/**
		 * Created on first add, so a group that get() made for a new key has no list.
		 */
		private List<V> values;
		Group<K, V> next;
		Group<K, V> prev;
		
		Group(K key)
		{
			this.key = key;
			// A fresh group links to itself, the same state unlink leaves, so it counts as outside
			// the ring.
			next = prev = this;
		}
		
		V removeLast()
		{
			int valueSize = size();
			// Takes from the end of the list, so within a group values come back last in, first
			// out.
			return valueSize > 0 ? values.remove(valueSize - 1) : null;
		}
		
		int size()
		{
			return values != null ? values.size() : 0;
		}
		
		void add(V value)
		{
			if (values == null)
			{
				values = new ArrayList<V>();
			}
			values.add(value);
		}
	}
}
