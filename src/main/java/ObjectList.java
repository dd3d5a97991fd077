/**
 * A growable array of objects.
 */
public class ObjectList
{
    /**
     * The array buffer into which the elements of the list are stored.
     */
    public Object[] elements;

    /**
     * The number of elements in the list
     */
    public int size;

    /**
     * Growth amount
     */
    protected int growth;

    /** Constructs a list.
     * @param initialCapacity  the initial capacity of the list
     * @param growth  the amount to grow by, or 0 or less to double the capacity
     */
    public ObjectList(int initialCapacity, int growth)
    {
        super();
        // With a negative capacity and debug off, elements stays null and growth stays 0, so a
        // later add or indexOf on this list throws NullPointerException.
        if (initialCapacity < 0)
	{
            if (SWGGApp.debug)
                throw new IllegalArgumentException("Illegal Capacity: "+initialCapacity);
            return;
	}
        this.elements = new Object[initialCapacity];
        this.growth = growth;
    }

    /** Constructs a list.
     */
    public ObjectList()
    {
        this(10, 0);
    }

    /**
     * Increases the capacity of this list, if necessary, to ensure 
     * that it can hold at least the number of elements specified by 
     * the minimum capacity argument. 
     * @param      minCapacity   the desired minimum capacity.
     */
    private void grow(int minCapacity)
    {
        // Capacity grows by doubling when growth is 0 or less, otherwise by the fixed step; a
        // capacity of 0 doubles to 0, so minCapacity is the floor that still makes room.
        int oldCapacity = this.elements.length;
        Object[] old = this.elements;
        int newCapacity = growth <= 0 ? 2 * oldCapacity : oldCapacity + growth;
        if (newCapacity < minCapacity)
	{
            // With growth 0 and 10 slots, adding the 11th element gives a capacity of 20; from an
            // empty array it gives exactly minCapacity.
            newCapacity = minCapacity;
	}
        this.elements = new Object[newCapacity];
        // Only the first size slots are copied; slots past size are always null, so nothing is
        // lost.
        System.arraycopy(old, 0, this.elements, 0, this.size);
    }

    /** Returns true if this list contains the specified element.
     * More formally, returns true if and only if this list contains 
     * at least one element e such that (o==null ? e==null : o.equals(e)).
     *
     *
     * @param o element whose presence in this List is to be tested.
     * @return true if the specified element is present
     *
     */
    public boolean contains(Object o)
    {
        return this.indexOf(o, 0) >= 0;
    }

    /** Returns the index in this list of the first occurence of the specified 
     * element, or -1 if the List does not contain this element.
     * More formally, returns the lowest index i such that (o==null ? 
     * get(i)==null : o.equals(get(i))), or -1 if there is no such index.
     *
     *
     * @param o element to search for.
     * @param index the index to start searching from.
     * @return  the index in this list of the first occurrence of the specified element, or -1 if the list does not contain this element
     *
     */
    public int indexOf(Object o, int index)
    {
        if (o==null)
	{
            // Null is matched by identity, while other values use equals on the argument, so a
            // null slot never reaches equals.
            for (int i = index; i<this.size; i++)
	    {
	        if (this.elements[i]==null)
		{
       		    return i;
	                   }
	    }
	}
        else
	{
            // Starting at index lets callers step through duplicates by passing the last hit plus
            // one; an index of size or more returns -1.
            for (int i = index; i <this.size; i++)
	    {
                if (o.equals(this.elements[i]))
		{
                    return i;
                }
            }
        }
        return -1;
    }

    /** Returns the last element in the list. 
     * This method does not throw exceptions, rather it returns a null
     * if there are no elements. 
     * Warning: if a null element is stored in this list, 
     * it is indistinguishable from an empty list.
     *
     * @return  a reference to the last element in the list.
     */
    public Object getLast()
    {
        if (this.size==0)
	{
            if (SWGGApp.debug)
                System.out.println("No last element");
            return null;
	}
        // A stored null at the end reads the same as an empty list.
        return this.elements[this.size-1];
    }
    
    /** Removes from this list the element at the specified position in the list. Shifts any subsequent elements to the left(subtracts one from their indices).
     * Throws ArrayIndexOutOfBoundsException 
     *     if the specified index is out of range (index >= size() or index < 0).
     *
     * @param   index   the index of the element to removed.
     * 
     */
    public void removeAt(int index)
    {
        if (index >= this.size)
        throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        else if (index < 0)
        throw new ArrayIndexOutOfBoundsException(index);

        // Removing the last element moves nothing, so numMoved is 0 and the copy is skipped.
        int numMoved = this.size - index - 1;
        if (numMoved > 0) {
        System.arraycopy(this.elements, index+1, this.elements, index,
                 numMoved);
        }
        
        --this.size;
        // The freed tail slot is cleared so the list keeps no reference to the removed object.
        this.elements[this.size] = null; /* Let gc do its work */
    }
    
    /** Appends the specified element to the end of the List 
     *
     * @param o element to be appended to this list.
     * 
     */
    public void add(Object o)
    {
        int newSize = this.size+1;
        // Capacity is checked against size plus one before writing, so the store below never runs
        // past the array.
        if (newSize>this.elements.length)
        {
            this.grow(newSize);
        }
        
        this.elements[this.size++] = o;
    }
    
    /** Removes a single instance of the specified element from this list.
     * More formally, removes the element i such that (o==null ? get(i)==null :
     * o.equals(get(i))), if this list contains the specified element.
     *
     * @param o element to be removed from this list, if present.
     * @return  true if this collection changed as a result of the call.
     * 
     */
    public boolean remove(Object o)
    {
        // Only the first match is removed; later equal elements stay.
        int i = indexOf(o, 0);
        if (i>=0)
        {
            this.removeAt(i);
            return true;
        }
        
        return false;
    }
    
    /** Removes all of the elements from this list. The list should be emtpy 
     * after this call returns. 
     *
     */
    public void clear()
    {
        // Capacity is kept for reuse; only the used slots are cleared so their objects can be
        // collected.
        for (int i=0; i<this.size; ++i)
        {
            this.elements[i] = null;
        }
        this.size = 0;
    }
}
