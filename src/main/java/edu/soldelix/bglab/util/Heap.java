package edu.soldelix.bglab.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/** A binary Heap data structure. Neither 
 * <code>null</code> nor non-comparable objects will be accepted
 * by a Heap. The head of this structure is arranged according to an 
 * appropriate element order imposed by the comparator specified.
 */
public class Heap {
	private static final int INIT_CAPACITY = 10;
	public static final int MIN_HEAP = -1;
	public static final int MAX_HEAP = 1;
	private Comparator<? super Object> comp;
	private Object[] theHeap;
	private int heapSize;
	/**
	 * When a bounded max heap is full, only items smaller than the top get in, evicting the top;
	 * with cap 3 holding 5, 7, 9, adding 6 evicts 9, so it keeps the cap smallest.
	 */
	private int maxSize;
	private int sign;

	public Heap(){
		heapSize = 0;
		maxSize = Integer.MAX_VALUE;
		sign = MAX_HEAP;
		// One extra slot because index 0 is never used.
		theHeap = new Object[INIT_CAPACITY+1];
	}

	public Heap(int type){
		heapSize = 0;
		maxSize = Integer.MAX_VALUE;
		sign = MAX_HEAP;
		if (type == MIN_HEAP)
			sign = MIN_HEAP;
		theHeap = new Object[INIT_CAPACITY+1];
	}

	public Heap(int cap,int type){
		heapSize = 0;
		maxSize = cap;
		sign = MAX_HEAP;
		if (type == MIN_HEAP)
			sign = MIN_HEAP;
		theHeap = new Object[maxSize+1];
	}

	public Heap(Comparator<? super Object> c){
		heapSize = 0;
		maxSize = Integer.MAX_VALUE;
		sign = MAX_HEAP;
		theHeap = new Object[INIT_CAPACITY+1];
		comp = c;
	}

	public Heap(Comparator<? super Object> c,int cap){
		heapSize = 0;
		maxSize = cap;
		sign = MAX_HEAP;
		theHeap = new Object[maxSize+1];
		comp = c;
	}

	public Heap(Comparator<? super Object> c,int cap,int type){
		heapSize = 0;
		maxSize = cap;
		sign = MAX_HEAP;
		if (type == MIN_HEAP)
			sign = MIN_HEAP;
		theHeap = new Object[maxSize+1];
		comp = c;
	}

	/**Add an object to the Heap. Note that in the event that this
	 * list already has maxCapacity number of items, there can be 
	 * a healthy number of comparisons here.
	 * 
	 * @param o the object to add
	 * @return true if successfully added, else false
	 */
	public boolean add(Object o){
		if (o == null)
			throw new NullPointerException("The object reference is null.");
		if (comp == null & !(o instanceof Comparable))
			throw new IllegalArgumentException("This object is not comparable, and " +
			"you do not have a comparator specified.");
		if (heapSize == maxSize){
			//if this is bigger than the top, don't add it
			if (compare(o,getTop()) >= 0)
				return false;
			//if this is smaller than the top, extract top and add the new object
			extractTop();
		}
		heapSize++;
		// Only unbounded heaps grow; a bounded heap's array already holds cap + 1 slots.
		if (heapSize >= theHeap.length){
			theHeap = MoreArrays.doubleLengthOf(theHeap);
		}
		theHeap[heapSize] = o;
		int i = heapSize; 
		// Sift up while the parent ranks below the new element.
		while (i > 1 && (compare(theHeap[parent(i)],theHeap[i]) < 0)){
			exchange(i,parent(i));
			i = parent(i);
		}
		return true;
	}

	public int capacity(){
		return theHeap.length-1;
	}

	public void clear(){
		// Restores the starting capacity: cap for a bounded heap, otherwise INIT_CAPACITY.
		int initCapacity = maxSize;
		if (maxSize == Integer.MAX_VALUE)
			initCapacity = INIT_CAPACITY;
		theHeap = new Object[initCapacity+1];
		heapSize = 0;
	}

	@SuppressWarnings("unchecked")
	private int compare(Object o1, Object o2){
		int result;
		// Multiplying by sign reverses every comparison, so a min heap reuses the max-heap logic.
		if (comp == null)
			result = sign*((Comparable)o1).compareTo(o2);
		else
			result = sign*comp.compare(o1, o2);
		return result;
	}

	private void exchange(int i, int j){
		Object temp = theHeap[i];
		theHeap[i] = theHeap[j];
		theHeap[j] = temp;
	}

	/**Return the top of the Heap and remove it
	 * @return the top of the heap
	 * @throws NoSuchElementException if there is no top to return
	 */
	public Object extractTop() throws NoSuchElementException
	{
		if (heapSize < 1)
			throw new NoSuchElementException("The heap is currently empty.");
		Object top = theHeap[1];
		// Moves the last element to the root and sifts it down.
		theHeap[1] = theHeap[heapSize--];
		heapify(1);
		return top;
	}

	/**Return the top of the heap without removing it from the Heap.
	 * Returns null if there is no top
	 * @return the top of the heap
	 */	
	public Object getTop()
	{
		if (heapSize < 1 && theHeap.length > 1)
			return null;
		return theHeap[1];
	}

	/**
	 * Sift down; assumes both subtrees of i are already heaps.
	 */
	private void heapify(int i){
		final int l = left(i); final int r = right(i);
		int largest;
		if (l <= heapSize && (compare(theHeap[l],theHeap[i]) > 0))
			largest = l;
		else
			largest = i;
		if (r <= heapSize && (compare(theHeap[r],theHeap[largest]) > 0))
			largest = r;
		if (largest != i){
			exchange(i, largest);
			heapify(largest);
		}
	}

	/**Tests to see if this heap is empty
	 * @return true if there are no elements in this list, otherwise false
	 */
	public boolean isEmpty()
	{
		return heapSize == 0;
	}

	private int left(int i){
		return 2*i;
	}

	public int maxCapacity(){
		return maxSize;
	}

	private int parent(int i){
		return i/2;
	}

	private int right(int i){
		return (2*i)+1;
	}

	public int size(){
		return heapSize;
	}

	/**
	 * Elements in heap order, not sorted.
	 */
	public Object[] toArray(){
		Object[] temp = new Object[heapSize];
		for (int i = 1; i <= heapSize; i++)
			temp[i-1] = theHeap[i];
		return temp;
	}

	public Object[] toArray(Object[] a){
		// a supplies only the runtime component type; it is not filled.
		Object[] temp = (Object[])Array.newInstance(a.getClass().getComponentType(), heapSize);
		for (int i = 1; i <= heapSize; i++)
			temp[i-1] = theHeap[i];
		return temp;
	}

	public Object[] toSortedArray(){
		Object[] temp = new Object[heapSize];
		for (int i = 1; i <= heapSize; i++)
			temp[i-1] = theHeap[i];
		// Sorts by natural ordering, ignoring comp and sign, so elements must be Comparable even
		// with a comparator.
		Arrays.sort(temp);
		return temp;
	}

	public Object[] toSortedArray(Object[] a){
		Object[] temp = (Object[])Array.newInstance(a.getClass().getComponentType(), heapSize);
		for (int i = 1; i <= heapSize; i++)
			temp[i-1] = theHeap[i];
		Arrays.sort(temp);
		return temp;
	}

}
