/*
 * Read-only table model that treats row 0 of its integer-indexed Guava table as a header row and
 * reshapes the data in place. Rows are loaded with addRow. transpose, pivotWideToLong and
 * pivotLongToWide each replace the table and fire a structure change so the view rebuilds its
 * columns. Both pivots look up columns by the header names in row 0 and assume data rows are keyed
 * 1, 2, 3 and so on.
 */
package jrex;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class PivotTableModel extends AbstractTableModel {
    private Table<Integer,Integer,String> table = HashBasedTable.create();
    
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
        // Columns are shown as 1, 2, 3 and so on, because the real header names sit in row 0 of
        // the data.
        return String.valueOf(columnIndex+1);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Object.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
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
    
    public void addRow(String[] values){
        int rowCount = getRowCount();
        for (int i = 0; i<values.length; i++){
            // A group that did not take part in the match has no cell, which reads back as null.
            if (values[i] != null){
                table.put(rowCount,i,values[i]);
            }
        }
        fireTableRowsInserted(rowCount, rowCount);
    }
    
    public Collection<String> getHeaders(){
        // Values of row 0 in column-key order; these are the names that the pivot methods look up.
        return table.row(0).values();
    }
    
    public void transpose(){
        table = Tables.transpose(table);
        fireTableStructureChanged();
    }
    
    public void pivotWideToLong(List<String> preservedColumns, List<String> valueColumns){
        Table<Integer,Integer,String> pivoted = HashBasedTable.create();
        
        // Maps each header name to that column's cells from every data row, in row order, an empty
        // cell as ""; two columns with the same header would share one list.
        ListMultimap<String,String> allMap = ArrayListMultimap.create();
        Map<Integer, String> headers = table.row(0);
        for (Map.Entry<Integer,String> col : headers.entrySet()){
            for (Integer row : table.rowKeySet()){
                if (!row.equals(0)){
                    allMap.put(col.getValue(), Strings.nullToEmpty(table.get(row,col.getKey())));
                }
            }
        }
        
        ListMultimap<String,String> preservedMap = ArrayListMultimap.create();
        for (String preservedColumn : preservedColumns){
            preservedMap.putAll(preservedColumn, allMap.get(preservedColumn));
        }
        
        ListMultimap<String,String> valueMap = ArrayListMultimap.create();
        for (String valueColumn : valueColumns){
            valueMap.putAll(valueColumn, allMap.get(valueColumn));
        }
        
        int col = 0;
        for (String preservedColumn : preservedColumns){
            pivoted.put(0,col,preservedColumn);
            col++;
        }
        // Output header: the preserved column names followed by Key and Value.
        pivoted.put(0,col,"Key");
        pivoted.put(0,col+1,"Value");
        
        int row = 1;
        int pCol = 0;
        int pColSize = preservedColumns.size();
        int index=0;
        // Each output row pairs one preserved value with one value column, so the output has data
        // rows times value-column count rows. Example: header id,a,b with rows 1,x,y and 2,z,w,
        // preserving id over a and b, gives 1,a,x / 1,b,y / 2,a,z / 2,b,w.
        for (String preservedCol : preservedColumns){
            for (String preservedVal : preservedMap.get(preservedCol)){
                for (String valueColumn : valueColumns){
                    pivoted.put(row,pCol,preservedVal);
                    String value = valueMap.get(valueColumn).get(index);
                    pivoted.put(row,pColSize,valueColumn);
                    pivoted.put(row++,pColSize+1,value);
                }
                index++;
            }
            index=0;
            // Restarting at row 1 lets each further preserved column fill its own column of the
            // same rows.
            row=1;
            pCol++;
        }
        table = pivoted;
        fireTableStructureChanged();
    }
    
    public void pivotLongToWide(List<String> repeatingColumns, String headerColumn, String valueColumn){
        ListMultimap<String,String> allMap = ArrayListMultimap.create();
        Map<Integer, String> headers = table.row(0);
        for (Map.Entry<Integer,String> col : headers.entrySet()){
            for (Integer row : table.rowKeySet()){
                if (!row.equals(0)){
                    allMap.put(col.getValue(), Strings.nullToEmpty(table.get(row,col.getKey())));
                }
            }
        }
        
        Table<List<String>, String, String> unique = HashBasedTable.create();
        for (Integer row : table.rowKeySet()){
            if (row == 0) continue;
            // Rows with the same values in every repeating column are merged into one output row.
            List<String> key = new ArrayList<>();
            for (String repeatingColumn : repeatingColumns){
                key.add(allMap.get(repeatingColumn).get(row-1));
            }
            for (String repeatingColumn : repeatingColumns){
                unique.put(key,repeatingColumn, allMap.get(repeatingColumn).get(row-1));
            }
            // The header column's value becomes a column name that holds the value column's value.
            // Example: header id,k,v with rows 1,a,x / 1,b,y / 2,a,z, repeating id, header k and
            // value v, gives id,a,b / 1,x,y / 2,z.
            unique.put(key, allMap.get(headerColumn).get(row-1), allMap.get(valueColumn).get(row-1));
        }
        
        Table<Integer,Integer,String> pivoted = HashBasedTable.create();
        // The header row holds every column of the unique rows, in the order they first appear.
        List<String> colHeaders = new ArrayList<>(unique.columnKeySet());
        int rowIdx=0;
        for (Map.Entry<List<String>, Map<String,String>> row : unique.rowMap().entrySet()){
            if (rowIdx == 0){
                int colIdx = 0;
                for (String header : colHeaders){
                    pivoted.put(rowIdx,colIdx,header);
                    colIdx++;
                }
            }
            // Each cell goes under its own header, so a row without some header keeps that cell
            // empty instead of moving the cells after it to the left.
            for (Map.Entry<String,String> entry : row.getValue().entrySet()){
                pivoted.put(rowIdx+1,colHeaders.indexOf(entry.getKey()),entry.getValue());
            }
            rowIdx++;
        }
        
        table = pivoted;
        fireTableStructureChanged();
    }
    
    public Table<Integer,Integer,String> getTable(){
        return table;
    }
}
