/*
 * Drives the main window end to end: capturing lines with a pattern into the table, formatting
 * rows into Output, the CSV and TSV shortcuts, transposing and both pivots, loading and saving
 * files, the dark colours and the shared right-click menu. Most tests set text fields, press a
 * button, then compare the whole table through cells or the Output text. Buttons that open a modal
 * dialog are pressed with clickLater, and the dialog is then worked from the test thread.
 */
package jrex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.Test;

class JRexFrameTest extends WindowTest
{

    /** Types the input and the capture expression and presses Apply. */
    private JTable capture(String input, String regex) throws Exception
    {
        set("txtInput", input);
        set("txtRegex", regex);
        click(c("btnMatch"));
        return c("jTable");
    }

    /**
     * Copies every cell of the result table, row by row, on the event thread, so a whole table can
     * be compared with assertArrayEquals; an empty cell stays null.
     */
    private Object[][] cells() throws Exception
    {
        JTable table = c("jTable");
        return onEdt(() ->
        {
            Object[][] rows = new Object[table.getRowCount()][table.getColumnCount()];
            for (int r = 0; r < rows.length; r++)
            {
                for (int col = 0; col < rows[r].length; col++)
                {
                    rows[r][col] = table.getValueAt(r, col);
                }
            }
            return rows;
        });
    }

    @Test
    void startsWithNimbusAndDarkColours() throws Exception
    {
        assertTrue(frame.isShowing());
        assertInstanceOf(NimbusLookAndFeel.class, UIManager.getLookAndFeel());

        // A second frame started with the "dark" argument must set the UI "control" colour to (50,
        // 50, 50) and paint the input panel with it.
        JRexFrame dark = start("dark");
        Color control = new Color(50, 50, 50);
        assertEquals(control, UIManager.getColor("control"));
        assertEquals(control.getRGB(), ((JPanel) find(dark, "pnlInput")).getBackground().getRGB());
        // This frame is closed here, since the after-each step closes only the frame opened before
        // the test.
        run(dark::dispose);
    }

    @Test
    void opensFileIntoInputAndClears() throws Exception
    {
        // Files.write ends every line with the platform line separator, so the loaded text ends in
        // one too.
        File file = Files.write(dir.resolve("in.txt"), Arrays.asList("a", "b")).toFile();
        clickLater(c("btnLoad"));
        chooseFile(file);
        String sep = System.lineSeparator();
        assertEquals("a" + sep + "b" + sep, text("txtInput"));

        click(c("btnClear"));
        assertEquals("", text("txtInput"));
    }

    @Test
    void captureKeepsWholeLineMatches() throws Exception
    {
        // Only lines the pattern matches in full are kept: "xx" fails and "c=3x" fails because of
        // its trailing x, while "B=2" matches through (?i), so 2 of 4 lines match.
        JTable table = capture("a=1\nxx\nc=3x\nB=2", "(?i)([a-z])=(\\d)");
        assertArrayEquals(new Object[][] {{"a", "1"}, {"B", "2"}}, cells());
        assertEquals(2, table.getColumnCount());
        assertEquals("a=1\nB=2\n\nMatched 2 line(s) out of 4 line(s) of input.\n\nFlags: CASE_INSENSITIVE",
            text("txtOutput"));
    }

    @Test
    void badPatternTurnsFieldRedUntilKeyPressed() throws Exception
    {
        JTextField regex = c("txtRegex");
        Color normal = regex.getBackground();
        capture("a", "(a");
        assertTrue(text("txtOutput").startsWith("Unclosed group"));
        // The field turns this red when the pattern fails to compile.
        assertEquals(new Color(1f, 0.3f, 0.3f), regex.getBackground());

        // Any key press in the field brings back its normal colour.
        run(() -> regex.dispatchEvent(new KeyEvent(regex, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')));
        assertEquals(normal, regex.getBackground());
    }

    @Test
    void optionalGroupLeavesEmptyCell() throws Exception
    {
        // "12" leaves the optional group unmatched, so its cell is null, and formatting "?1?2"
        // prints that cell as nothing.
        capture("12\n13,x", "(\\d+)(,x)?");
        assertArrayEquals(new Object[][] {{"12", null}, {"13", ",x"}}, cells());
        assertTrue(text("txtOutput").endsWith("Matched 2 line(s) out of 2 line(s) of input."));
        assertEquals("12\n13,x\n", format("?1?2"));
    }

    @Test
    void csvAndTsvInputWriteTheExpression() throws Exception
    {
        JSpinner columns = c("spnColumns");
        // Scrolling up raises the count; scrolling down stops at 0.
        run(() -> columns.dispatchEvent(new MouseWheelEvent(columns, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0,
            false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -9)));
        run(() -> columns.dispatchEvent(new MouseWheelEvent(columns, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0,
            false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 12)));
        // Twelve steps down outweigh nine steps up, and the count rests at 0 rather than going
        // negative.
        assertEquals(0, columns.getValue());
        // Three columns give an expression with three groups.
        run(() -> columns.setValue(3));

        // Lines may end in CR LF, as in a file loaded on Windows.
        set("txtInput", "a,b,c\r\nd,e,f");
        click(c("btnCsvInput"));
        assertEquals("(.*?),(.*?),(.*)", text("txtRegex"));
        // The last cell reads "c", not "c" with a CR after it.
        assertArrayEquals(new Object[][] {{"a", "b", "c"}, {"d", "e", "f"}}, cells());

        set("txtInput", "a\tb\tc,d");
        click(c("btnTsvInput"));
        assertEquals("(.*?)\\t(.*?)\\t(.*)", text("txtRegex"));
        // Only tabs split the line, and the greedy last group keeps "c,d" as one cell.
        assertArrayEquals(new Object[][] {{"a", "b", "c,d"}}, cells());
    }

    @Test
    void transposesTable() throws Exception
    {
        // Transpose moves cell (r, c) to (c, r).
        capture("a,b\nc,d", "(.*),(.*)");
        click(c("btnTranspose"));
        assertArrayEquals(new Object[][] {{"a", "c"}, {"b", "d"}}, cells());
    }

    @Test
    void pivotsWideToLong() throws Exception
    {
        // The table must look exactly like this again after Cancel.
        Object[][] wide = {{"id", "a", "b"}, {"1", "x", "y"}, {"2", "z", "w"}};
        capture("id,a,b\n1,x,y\n2,z,w", "(.*),(.*),(.*)");
        // The dialog is modal, so the click is queued rather than waited on.
        clickLater(c("btnPivotWideToLong"));
        click(find(awaitDialog(WideToLongPivotDialog.class), "btnCancel"));
        assertArrayEquals(wide, cells());

        clickLater(c("btnPivotWideToLong"));
        WideToLongPivotDialog dialog = (WideToLongPivotDialog) awaitDialog(WideToLongPivotDialog.class);
        // Index 0 is "id", which Preserve moves to the kept columns, leaving "a" and "b" as
        // values; each data row then becomes one row per value column, holding that column's name
        // and its cell.
        run(() -> ((JList<?>) find(dialog, "lstValues")).setSelectedIndex(0));
        click(find(dialog, "btnPreserve"));
        click(find(dialog, "btnOk"));
        assertArrayEquals(new Object[][] {{"id", "Key", "Value"}, {"1", "a", "x"}, {"1", "b", "y"},
            {"2", "a", "z"}, {"2", "b", "w"}}, cells());
    }

    @Test
    void pivotsLongToWideAndFormatsMissingCellAsBlank() throws Exception
    {
        capture("id,k,v\n1,a,x\n1,b,y\n2,a,z", "(.*),(.*),(.*)");
        clickLater(c("btnPivotLongToWide"));
        // "v" is chosen as headers and then replaced by "k", and "v" becomes the values column;
        // "id" repeats, and because row 2 has no "b" its cell is null.
        LongToWidePivotDialog dialog = (LongToWidePivotDialog) awaitDialog(LongToWidePivotDialog.class);
        JList<?> list = find(dialog, "lstRepeating");
        // A second choice of header column puts the first back in the list.
        run(() -> list.setSelectedValue("v", false));
        click(find(dialog, "btnHeaders"));
        run(() -> list.setSelectedValue("k", false));
        click(find(dialog, "btnHeaders"));
        run(() -> list.setSelectedValue("v", false));
        click(find(dialog, "btnValues"));
        click(find(dialog, "btnOk"));
        assertArrayEquals(new Object[][] {{"id", "a", "b"}, {"1", "x", "y"}, {"2", "z", null}}, cells());

        // With blanks replaced, the null cell prints as "-".
        replaceBlanksWith("-");
        assertEquals("id a b\n1 x y\n2 z -\n", format("?1 ?2 ?3"));
    }

    /**
     * Ticks the blanks box and sets the text that stands in for empty cells.
     */
    private void replaceBlanksWith(String text) throws Exception
    {
        run(() -> ((JCheckBox) c("cbBlanks")).setSelected(true));
        set("txtReplace", text);
    }

    /** Types the format expression and presses its Apply, giving Output. */
    private String format(String expression) throws Exception
    {
        set("txtFormat", expression);
        click(c("btnFormat"));
        return text("txtOutput");
    }

    @Test
    void formatsRowsWithColumnPrefix() throws Exception
    {
        // "=2" matches with an empty first group, an empty string rather than null, which first
        // prints as nothing.
        capture("a=1\n=2", "(\\w*)=(\\d)");
        assertEquals("1;a\n2;\n", format("?2;?1"));

        replaceBlanksWith("-");
        set("txtMarker", "$");
        // The blank setting also covers that empty string, and "$" now marks the columns in place
        // of "?".
        assertEquals("1;a\n2;-\n", format("$2;$1"));
    }

    @Test
    void csvAndTsvOutputFormatAllColumns() throws Exception
    {
        capture("a b\nc d", "(.) (.)");
        // The CSV button writes one "?n" per column joined by commas and applies it right away.
        click(c("btnCsvOutput"));
        assertEquals("?1,?2", text("txtFormat"));
        assertEquals("a,b\nc,d\n", text("txtOutput"));

        // TSV does the same with a tab between columns.
        click(c("btnTsvOutput"));
        assertEquals("?1\t?2", text("txtFormat"));
        assertEquals("a\tb\nc\td\n", text("txtOutput"));
    }

    @Test
    void outputGoesToInput() throws Exception
    {
        set("txtOutput", "done");
        // Swap copies Output into Input.
        click(c("btnSwap"));
        assertEquals("done", text("txtInput"));
    }

    @Test
    void savesOutputAskingBeforeOverwrite() throws Exception
    {
        File file = dir.resolve("out.txt").toFile();
        set("txtOutput", "first");
        // No overwrite question is expected the first time, since the file does not exist yet.
        assertEquals("first", save(file, null));
        set("txtOutput", "second");
        // Answering No must leave the file as it was.
        assertEquals("first", save(file, JOptionPane.NO_OPTION));
        assertEquals("second", save(file, JOptionPane.YES_OPTION));
    }

    /** Saves Output to the file, answering the overwrite question where one is given. */
    private String save(File file, Integer overwrite) throws Exception
    {
        clickLater(c("btnSave"));
        chooseFile(file);
        if (overwrite != null)
        {
            answer(overwrite);
        }
        // Waiting on an empty task gives the event thread time to write the file before it is
        // read.
        run(() -> { });
        return Files.readString(file.toPath());
    }

    @Test
    void rightClickMenuEditsTheFocusedField() throws Exception
    {
        JTextField regex = c("txtRegex");
        JTextField format = c("txtFormat");
        // Items are read in menu order, so index 0 is Cut, 1 Copy, 2 Paste and 3 Insert Tab.
        JMenuItem[] items = onEdt(() -> Arrays.stream(regex.getComponentPopupMenu().getComponents())
            .map(JMenuItem.class::cast).toArray(JMenuItem[]::new));
        assertEquals(Arrays.asList("Cut", "Copy", "Paste", "Insert Tab"),
            Arrays.stream(items).map(JMenuItem::getText).toList());
        for (String field : new String[] {"txtInput", "txtOutput", "txtFormat", "txtReplace"})
        {
            // The fields share one menu, so each item has to act on whichever field has focus.
            assertSame(regex.getComponentPopupMenu(), ((JComponent) c(field)).getComponentPopupMenu());
        }

        set("txtRegex", "ab");
        focus(regex);
        run(regex::selectAll);
        // Copy takes "ab" and Paste at the end gives "abab"; Cut of the first two characters
        // leaves "ab", with "ab" still on the clipboard.
        click(items[1]);
        run(() -> regex.setCaretPosition(2));
        click(items[2]);
        assertEquals("abab", regex.getText());
        run(() -> regex.select(0, 2));
        click(items[0]);
        assertEquals("ab", regex.getText());

        set("txtFormat", "");
        focus(format);
        // Paste puts "ab" into the empty format field and Insert Tab adds a tab after it.
        click(items[2]);
        click(items[3]);
        assertEquals("ab\t", format.getText());
    }

    /**
     * Focus arrives asynchronously, so ownership is checked every 50 ms for up to 100 tries, about
     * 5 seconds, before failing.
     */
    private void focus(JTextField field) throws Exception
    {
        run(field::requestFocusInWindow);
        for (int i = 0; i < 100 && !onEdt(field::isFocusOwner); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(field.isFocusOwner());
    }
}
