/*
 * A growable object array that grows by a fixed step. add and append store the same way, with
 * append also returning the item. pop removes from the end, so the list also serves as a stack.
 */
package unnamed;

public final class ObjectList {

	private Object[] items;
	private int size = 0;
	private int capacity;
	private int growth;

	public ObjectList() {
		growth = 32;
		capacity = growth;
		items = new Object[growth];
	}

	public ObjectList(int growth) {
		this.growth = growth;
		capacity = growth;
		items = new Object[growth];
	}

	/**
	 * The target array must hold at least size entries.
	 */
	public final void copyTo(Object[] array) {
		System.arraycopy(items, 0, array, 0, size);
	}

	public final int size() {
		return size;
	}

	public final void add(Object item) {
		// Grows one slot early, so a free slot always remains. With growth 32, adding when size is
		// 31 raises capacity to 64.
		if (size + 1 >= capacity) {
			capacity += growth;
			Object[] newItems = new Object[capacity];
			System.arraycopy(items, 0, newItems, 0, size + 1);
			items = newItems;
		}
		items[size] = item;
		size++;
	}

	public final void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}

	public final void set(Object item, int index) {
		items[index] = item;
	}

	public final Object get(int index) {
		return items[index];
	}

	public final Object append(Object item) {
		if (size + 1 >= capacity) {
			capacity += growth;
			Object[] newItems = new Object[capacity];
			System.arraycopy(items, 0, newItems, 0, size + 1);
			items = newItems;
		}
		items[size] = item;
		size++;
		return item;
	}

	public final Object pop() {
		// The list must not be empty, or the index becomes -1. The vacated slot is cleared so the
		// list holds no reference to the item.
		Object item = items[--size];
		items[size] = null;
		return item;
	}

	public final boolean isEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}
}
