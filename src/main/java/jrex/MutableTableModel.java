/*
 * Editable Swing table model of string cells kept in a Guava table keyed by row and column index,
 * with the row and column counts taken from the keys present. addRow appends at the next row
 * index. deleteRow, moveUp and moveDown rewrite rows in place and handle only columns 0 and 1, so
 * those operations assume a two-column table. Column names come from the headers list.
 */
package jrex;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public final class MutableTableModel extends AbstractTableModel {
    /**
     * HashBasedTable iterates keys in insertion order, so rows added by addRow come back in index
     * order; deleteRow replaces this field with a rebuilt table.
     */
    private Table<Integer,Integer,String> table = HashBasedTable.create();
    private List<String> headers;
    
    public MutableTableModel() {
        headers = null;
    }
    
    public MutableTableModel(List<String> headers) {
        this.headers = headers;
    }
    
    @Override
    public int getRowCount() {
        return table.rowKeySet().size();
    }

    @Override
    public int getColumnCount() {
        return table.columnKeySet().size();
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        // Needs headers set, by the constructor or setHeaders, with an entry for each column.
        return headers.get(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return table.get(rowIndex,columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        table.put(rowIndex, columnIndex, aValue.toString());
        fireTableCellUpdated(rowIndex,columnIndex);
    }
    
    public void addRow(List<String> values){
        // Appending at the current count keeps row keys contiguous; for example, with rows 0 to 2
        // present the new row goes to key 3.
        int rowCount = getRowCount();
        for (int i = 0; i<values.size(); i++){
            table.put(rowCount,i,values.get(i));
        }
        fireTableRowsInserted(rowCount, rowCount);
    }
    
    public void addRow(String[] values){
        addRow(Arrays.asList(values));
    }
    
    public void deleteRow(int rowIndex){
        // Clearing the row view also drops its key, so the loop below sees only the survivors and
        // renumbers them from 0; deleting row 1 of rows 0, 1, 2 turns old row 2 into row 1.
        table.row(rowIndex).clear();
        Set<Integer> rowKeySet = table.rowKeySet();
        Table<Integer,Integer,String> newTable = HashBasedTable.create();
        int idx = 0;
        for (Integer key : rowKeySet){
            Map<Integer, String> row = table.row(key);
            newTable.put(idx, 0, row.get(0));
            newTable.put(idx, 1, row.get(1));
            idx++;
        }
        table = newTable;
        fireTableDataChanged();
    }

    public Table<Integer,Integer,String> getTable() {
        return table;
    }
    
    public void moveUp(int rowIndex){
        if (rowIndex <= 0){
            // Nothing to do, can't move above the first row or before rows exist
            return;
        }
        Map<Integer,String> selected = table.row(rowIndex);
        Map<Integer,String> previous = table.row(rowIndex-1);
        // Copy taken before the writes below, because selected is a live view of the table and
        // would otherwise already hold the previous row's values.
        Map<Integer,String> clone = new HashMap<>(selected);
        
        selected.put(0, previous.get(0));
        selected.put(1, previous.get(1));
        
        previous.put(0,clone.get(0));
        previous.put(1,clone.get(1));
        
        fireTableDataChanged();
    }

    public void moveDown(int rowIndex) {
        if (rowIndex < 0 || rowIndex == getRowCount()-1){
            // Nothing to do, can't move below the last row or before rows exist
            return;
        }
        Map<Integer,String> selected = table.row(rowIndex);
        Map<Integer,String> next = table.row(rowIndex+1);
        Map<Integer,String> clone = new HashMap<>(selected);
        
        selected.put(0, next.get(0));
        selected.put(1, next.get(1));
        
        next.put(0,clone.get(0));
        next.put(1,clone.get(1));
        
        fireTableDataChanged();
    }
    
    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }
}
