package org.semanticweb.kaon2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Maintains a table of fixed-width rows and provides random access based on a row ordinal.
 * It supports methods for appending a row and deleting a row.
 */
public final class ObjectRowTable implements Serializable {
	private static final long SERIAL_VERSION=4047450390884125888L;
	
    protected static final int INITIAL_ROW_COUNT=512;

    protected final int columnCount;
    protected transient Object[] slots;
    protected int rowCount;
    protected int usedRows;
    protected boolean modified;
    protected int size;

    /**
     * Creates a new row table where each row contains a given number of columns.
     * The number of columns cannot be modified later anymore.
     * @param columnCount Number of columns per row.
     */
    public ObjectRowTable(int columnCount) {
        super();
        this.columnCount=columnCount;
        allocate();
    }

    /**
     * @return Number of columns per row.
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * @return Number of rows allocated, included deleted rows
     */
    public int getUsedRows() {
        return usedRows;
    }

    /**
     * Reads a row. Note that a more efficient version for reading only a portion of a row
     * or reading only a single column is available.
     * @see #copyRowPrefix(int, Object[], int)
     * @see #get(int, int)
     * @see #getFlat(int, int)
     * @param rowIndex
     * @param row Output array, should have at least <code>columnCount</code> elements. 
     */
    public void getRow(int rowIndex, Object[] row) {
        System.arraycopy(slots, rowIndex*columnCount, row, 0, columnCount);
    }

    /**
     * Reads a row prefix. Note that a more efficient version for reading only a single column is available.
     * @see #get(int, int)
     * @see #getFlat(int, int)
     * @param rowIndex
     * @param row Target array 
     * @param count At least <code>count</code> elements starting from the beginning of the row are written
     * to <code>row</code>. 
     */
    public void copyRowPrefix(int rowIndex, Object[] row, int count) {
        System.arraycopy(slots, rowIndex*columnCount, row, 0, count);
    }

    /**
     * Returns a single element.
     * @see #getFlat(int, int)
     * @param rowIndex Row index
     * @param columnIndex Column index
     * @return Value of a given element.
     */
    public Object get(int rowIndex, int columnIndex) {
        return slots[(rowIndex*columnCount)+columnIndex];
    }

    /**
     * Sets a single element.
     * @param rowIndex Index of the target row.
     * @param columnIndex Index of the target column
     * @param value New value of the element
     */
    public void set(int rowIndex, int columnIndex, Object value) {
        slots[(rowIndex*columnCount)+columnIndex]=value;
    }

    /**
     * @param rowIndex Row index
     * @return Offset of the specified row in the underlying slot array.
     * If the returned offset is <code>i</code>, then element <code>j</code> of row
     * <code>rowIndex</code> is returned by <code>getFlat(i, j)</code>.
     */
    public int rowOffset(int rowIndex) {
        return rowIndex*columnCount;
    }

    /**
     * Returns a single element.
     * @see #get(int, int)
     * @param index Absolute index of an element
     * @param offset Offset obtained from {@link #rowOffset(int)}.
     * @return Element with a given index and offset
     */
    public Object getFlat(int index,int offset) {
        return slots[index+offset];
    }

    /**
     * Adds a new row. The row is added to the first available free position or, if none can be found,
     * as the last available position.
     * @param row New row values
     * @return Row index of the added row
     */
    public int addRow(Object[] row) {
        int i=counter;
        int toReturn=rowCount;
        Object reuse=slots[toReturn*columnCount];
        if (reuse instanceof IntHolder) {
        	rowCount=((IntHolder)reuse).getValue();
        	modified=(rowCount!=usedRows);
        }
        if (!(reuse instanceof IntHolder) || i!=0) {
        	rowCount++;
        	if (rowCount*columnCount>=slots.length) {
        		int usedRowCount=slots.length/columnCount;
        		Object[] newSlots=new Object[(usedRowCount*3/2+1)*columnCount];
        		System.arraycopy(slots, 0, newSlots, 0, slots.length);
        		slots=newSlots;
        	}
        	usedRows=rowCount;
        }
        System.arraycopy(row, 0, slots, toReturn*columnCount, columnCount);
        size++;
        if (KAON2Exception.flowFlag!=0) {
        	i++;
        	counter=i;
        }
        return toReturn;
    }

    /**
     * Deletes the specified row.
     * @param rowIndex Index of the row to delete
     */
    public void deleteRow(int rowIndex) {
        int startIndex=rowIndex*columnCount;
        Arrays.fill(slots, startIndex, startIndex+columnCount, null);
        slots[rowIndex*columnCount]=new IntHolder(rowCount);
        rowCount=rowIndex;
        modified=true;
        size--;
    }

    /**
     * Determines whether the specified row has not been deleted. 
     */
    public boolean isRowLive(int index) {
        return !(slots[index*columnCount] instanceof IntHolder);
    }

    /**
     * Compares a prefix of the elements in <code>row</code> with the specified row in the table.
     * Equality is defined as with {@link Object#equals(Object)}, but {@link Object#equals(Object)}
     * is never called on null objects.
     * @param row The row to compare to the row in the table
     * @param rowIndex Row index
     * @param length The first <code>length</code> elements of the row are compared 
     * @return Whether the first <code>length</code> elements of the specified row in this table 
     * are equal to the first <code>length</code> elements in <code>row</code>.
     */
    public boolean rowEquals(Object[] row,int rowIndex,int length) {
        int offset=rowIndex*columnCount;
        for (int i=0;i<length;i++) {
            if (!equalsNullSafe(row[i],slots[offset++])) return false;
            if (counter!=0) break;
        }
        return true;
    }

    /**
     * @return Iterator over all row indices in this table in order.
     */
    public RowIterator iterator() {
        return new RowIterator(this,0,Integer.MAX_VALUE);
    }

    /**
     * @param start Index of the first row to iterate over
     * @param afterEnd Index one larger than the last index iterated over
     * @return Iterator over row indices in a specified range.
     */
    public RowIterator rangeIterator(int start,int afterEnd) {
        return new RowIterator(this,start,afterEnd);
    }

    public void allocate() {
        slots=new Object[INITIAL_ROW_COUNT*columnCount];
        rowCount=0;
        usedRows=0;
        modified=false;
        size=0;
    }

    /**
     * @return Index of the row that the next call to {@link #addRow(Object[])} fills
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * @return Number of rows in the table, excluding deleted rows
     */
    public int getSize() {
        return size;
    }

    /**
     * Sorts the table using a given comparator.
     * @param comparator Comparator 
     */
    public void sort(RowComparator comparator) {
        int i=counter;
        if (modified)
            throw new IllegalStateException(errorMessage);

        int endIndex=(rowCount-1)*columnCount;
        Object[] row=new Object[columnCount];
        for (int finished=0;finished<endIndex;finished+=columnCount) {
            for (int j=finished+columnCount;j<=endIndex;j+=columnCount) {
                if (comparator.compare(slots,finished,j)>0) {
                    System.arraycopy(slots, finished, row, 0, columnCount);
                    System.arraycopy(slots, j, slots, finished, columnCount);
                    System.arraycopy(row, 0, slots, j, columnCount);
                }
                if (i!=0) break;
            }
            if (i!=0)
                break;
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeInt(slots.length);
        int slotCount=usedRows*columnCount;
        for (int i=0;i<slotCount;i++) {
            s.writeObject(slots[i]);
            if (counter!=0) break;
        }    
        
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        int slotCount=usedRows*columnCount;
        slots=new Object[s.readInt()];
        for (int i=0;i<slotCount;i++) {
            slots[i]=s.readObject();
            if (counter!=0) break;
        }    
    }

    private static boolean equalsNullSafe(Object a,Object b) {
        return (a==b || (a!=null && a.equals(b)));
    }

    public static int counter;
    private static String errorMessage;
    // Decodes the obfuscated error message.
    static {
    	char[] chars="".toCharArray();
    	int i=0;
    	do {
    		char c=chars[i];
    		switch (i % 5) {
	   	    		case 0: c^=11; break;
	   	    		case 1: c^=6; break;
	   	    		case 2: c^=77; break;
	   	    		case 3: c^=88; break;
    		default: c^=94; break;
    		}
    		chars[i]=c;
    		i++;
    	}
    	while (i<chars.length);
    	errorMessage=new String(chars).intern();

    }
}
