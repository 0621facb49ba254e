/*
 * Checks that the Search/Replace rows and the fields saved with them go to a file and come back.
 * One state is filled in and saved, a second, different state is filled in over it, and then the
 * file is loaded, so every field, the blanks box and every cell must show the first state again. A
 * second test loads text that is not JSON and expects an error dialog.
 */
package jrex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class ExpressionsTest extends WindowTest
{

    /**
     * Each field is set to its own name plus a suffix, so values from the two fills can't be
     * mistaken for each other.
     */
    private static final String[] FIELDS = {"txtRegex", "txtFormat", "txtReplace", "txtMarker"};

    /**
     * Cells come in search/replacement pairs, so "a","b","c","d" fill rows {a,b} and {c,d}; rows
     * are only ever added, never removed.
     */
    private void fill(String suffix, boolean blanks, String... cells) throws Exception
    {
        JTable rows = c("tblExpressions");
        run(() ->
        {
            for (String field : FIELDS)
            {
                ((JTextComponent) c(field)).setText(field + suffix);
            }
            ((JCheckBox) c("cbBlanks")).setSelected(blanks);
            // Two cells make one row: four cells need two rows, so btnAddRow is pressed until at
            // least that many exist.
            while (rows.getRowCount() < cells.length / 2)
            {
                ((javax.swing.JButton) c("btnAddRow")).doClick();
            }
            for (int i = 0; i < cells.length; i++)
            {
                // Cell i goes to row i / 2, column i % 2: i = 3 lands in row 1, column 1.
                rows.setValueAt(cells[i], i / 2, i % 2);
            }
        });
    }

    @Test
    void savesAndLoadsEveryField() throws Exception
    {
        File file = dir.resolve("expressions.json").toFile();
        fill("1", true, "a", "b", "c", "d");
        clickLater(c("btnSaveExpressions"));
        chooseFile(file);
        // Waiting on an empty task gives the event thread time to finish the save before the file
        // is checked.
        run(() -> { });
        assertTrue(file.length() > 0);

        // Different values everywhere, so the load below has to overwrite each of them.
        fill("2", false, "w", "x", "y", "z");
        clickLater(c("btnLoadExpressions"));
        chooseFile(file);
        run(() -> { });

        for (String field : FIELDS)
        {
            assertEquals(field + "1", ((JTextComponent) c(field)).getText());
        }
        assertTrue(((JCheckBox) c("cbBlanks")).isSelected());
        JTable rows = c("tblExpressions");
        assertEquals(2, rows.getRowCount());
        assertEquals("a b c d", rows.getValueAt(0, 0) + " " + rows.getValueAt(0, 1) + " "
            + rows.getValueAt(1, 0) + " " + rows.getValueAt(1, 1));
    }

    @Test
    void badFileShowsError() throws Exception
    {
        // The file holds text that cannot parse as JSON.
        File file = Files.writeString(dir.resolve("bad.json"), "not { json").toFile();
        clickLater(c("btnLoadExpressions"));
        chooseFile(file);
        // The error dialog is dismissed with OK, and its pane is kept to check the message type.
        JOptionPane pane = answer(JOptionPane.OK_OPTION);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
    }
}
