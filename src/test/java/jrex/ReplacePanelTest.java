/*
 * Checks the Search/Replace panel: cbReplace shows it, rows are added, deleted and moved, and each
 * row's replacement is applied in table order to the result of the row before. A pattern that does
 * not compile gives its error message as the result.
 */
package jrex;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class ReplacePanelTest extends WindowTest
{

    @Test
    void replacesInRowOrder() throws Exception
    {
        ReplacePanel panel = c("pnlReplace");
        JTable rows = c("tblExpressions");
        JTextArea input = c("txtInput");
        JTextArea output = c("txtOutput");
        assertFalse(panel.isVisible());
        click(c("cbReplace"));
        assertTrue(panel.isVisible());

        run(() ->
        {
            input.setText("a1b2");
            rows.setValueAt("\\d", 0, 0);
            rows.setValueAt("#", 0, 1);
        });
        click(c("btnAddRow"));
        click(c("btnAddRow"));
        run(() ->
        {
            rows.setValueAt("#", 1, 0);
            rows.setValueAt("X", 1, 1);
            rows.setValueAt("b", 2, 0);
            rows.setValueAt("B", 2, 1);
            rows.setRowSelectionInterval(2, 2);
        });
        // Deleting the selected last row leaves the row above it selected.
        click(c("btnDelete"));
        assertEquals(2, rows.getRowCount());
        assertEquals(1, rows.getSelectedRow());

        click(c("btnReplace"));
        // "\d" turns "a1b2" into "a#b#", then "#" turns that into "aXbX".
        assertEquals("aXbX", output.getText());

        // After Move Up the # row runs first and finds nothing yet.
        click(c("btnUp"));
        assertEquals(0, rows.getSelectedRow());
        click(c("btnReplace"));
        assertEquals("a#b#", output.getText());

        click(c("btnDown"));
        assertEquals(1, rows.getSelectedRow());
        click(c("btnReplace"));
        assertEquals("aXbX", output.getText());
    }

    @Test
    void badPatternReplacesWithItsMessage()
    {
        // Called straight on the panel with "(" as the pattern, which cannot compile.
        assertTrue(((ReplacePanel) c("pnlReplace")).performReplace("a", "(", "b").startsWith("Unclosed group"));
    }
}
