/*
 * Unit tests of the table models on their own, with no window: moving and deleting rows in
 * MutableTableModel, and wide-to-long, long-to-wide and transposing in PivotTableModel. The first
 * row built by pivotModel holds the column names that the pivots are given.
 */
package jrex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

class TableModelTest
{

    /**
     * Joins each row's cells with commas; a null cell prints as "null", so it can be told apart
     * from an empty string, which prints as nothing.
     */
    private static List<String> rows(TableModel model)
    {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++)
        {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < model.getColumnCount(); c++)
            {
                row.append(c == 0 ? "" : ",").append(model.getValueAt(r, c));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Each line, split on commas, becomes one row.
     */
    private static PivotTableModel pivotModel(String... lines)
    {
        PivotTableModel model = new PivotTableModel();
        for (String line : lines)
        {
            model.addRow(line.split(","));
        }
        return model;
    }

    @Test
    void mutableModelMovesAndDeletesRows()
    {
        MutableTableModel model = new MutableTableModel();
        for (String s : new String[] {"a", "b", "c"})
        {
            model.addRow(new String[] {s, s.toUpperCase()});
        }
        // Moving the first row up or the last row down changes nothing.
        model.moveUp(0);
        model.moveDown(2);
        assertEquals(Arrays.asList("a,A", "b,B", "c,C"), rows(model));

        // Row 2 and row 1 swap, giving a, c, b; then row 0 moving down swaps it with row 1, giving
        // c, a, b.
        model.moveUp(2);
        assertEquals(Arrays.asList("a,A", "c,C", "b,B"), rows(model));
        model.moveDown(0);
        assertEquals(Arrays.asList("c,C", "a,A", "b,B"), rows(model));

        // Deleting renumbers the rows after it, so a row added next goes to the end.
        model.deleteRow(1);
        model.addRow(new String[] {"d", "D"});
        assertEquals(Arrays.asList("c,C", "b,B", "d,D"), rows(model));
    }

    @Test
    void pivotModelReshapes()
    {
        PivotTableModel model = pivotModel("id,n,a,b", "1,p,x,y", "2,q,z,w");
        // Each data row becomes one row per value column: "1,p,x,y" gives "1,p,a,x" and "1,p,b,y".
        model.pivotWideToLong(Arrays.asList("id", "n"), Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("id,n,Key,Value", "1,p,a,x", "1,p,b,y", "2,q,a,z", "2,q,b,w"), rows(model));

        // Rows that agree on every repeating column become one row.
        model.pivotLongToWide(Arrays.asList("id", "n"), "Key", "Value");
        assertEquals(Arrays.asList("id,n,a,b", "1,p,x,y", "2,q,z,w"), rows(model));

        // Each column becomes a row, so the "id" column turns into "id,1,2".
        model.transpose();
        assertEquals(Arrays.asList("id,1,2", "n,p,q", "a,x,z", "b,y,w"), rows(model));

        // A key that a row lacks leaves its cell empty, and the cells after it stay in place.
        model = pivotModel("id,k,v", "1,a,x", "2,b,y");
        model.pivotLongToWide(Arrays.asList("id"), "k", "v");
        assertEquals(Arrays.asList("id,a,b", "1,x,null", "2,null,y"), rows(model));

        // An empty cell pivots back as an empty value.
        model.pivotWideToLong(Arrays.asList("id"), Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("id,Key,Value", "1,a,x", "1,b,", "2,a,", "2,b,y"), rows(model));
    }
}
