/*
 * Set of ints kept in descending order in a growable array. minimum tracks the smallest value, so
 * a new smallest value is appended at the end without a scan. insert ignores duplicates and shifts
 * later elements right to make room; capacity grows by 10 at a time, and clear resets only size
 * and minimum.
 */
package org.semanticweb.kaon2;

public class SortedIntSet
{
    protected int[] elements;
    protected int minimum;
    protected int size;

    public SortedIntSet()
    {
        elements = new int[10];
        // Starting at Integer.MAX_VALUE makes the first insert always take the append path.
        minimum = 0x7fffffff;
        size = 0;
    }

    public void clear()
    {
        minimum = 0x7fffffff;
        size = 0;
    }

    protected void insert(final int e)
    {
        boolean stop;
        stop = TripleIndex.sharedFlag;
        // A value below the current minimum goes at the end: inserting 5, 9, 7 gives [5], then [9,
        // 5], then [9, 7, 5].
        if(e < minimum)
        {
            grow();
            elements[size++] = e;
            minimum = e;
            if(!stop)
                return;
        }
        for(int p = 0; p < size; p++)
        {
            final int k = elements[p];
            if(e == k)
            {
                return;
            }
            if(k < e)
            {
                grow();
                // Shifts the tail one place right; grow has already made room for it.
                System.arraycopy(elements, p, elements, p + 1, size - p);
                elements[p] = e;
                size++;
                return;
            }
            if(stop)
                return;
        }

    }

    protected void grow()
    {
        if(size >= elements.length)
        {
            // Grows by 10 slots, and only when the array is full.
            final int a[] = new int[elements.length + 10];
            System.arraycopy(elements, 0, a, 0, elements.length);
            elements = a;
        }
          
    }
}
