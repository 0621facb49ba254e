/*
 * Runs a regular expression over typed or loaded text, puts each whole-line match's capture groups
 * into a table, and writes the table back out as text through a format expression. The input Apply
 * calls match(), which fills a fresh PivotTableModel set on jTable. Transpose and the pivot
 * dialogs then reshape that same model. The output Apply calls format(), which turns marker
 * references into String.format positional specifiers and writes one line per row. The CSV and TSV
 * buttons first write an expression into a field and then run the matching or formatting step, so
 * each run uses the text just written.
 */
package jrex;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultEditorKit;

/**
 * The window keeps all its state in its Swing fields: the table model shared by match and format,
 * the marker field read by format() and the CSV/TSV output buttons, and the regex field's starting
 * background.
 */
public class JRexFrame extends JFrame
{

    /**
     * Holds the regex field's background as it was at construction; a failed compile paints the
     * field red, and a key press in the field puts this color back.
     */
    private final Color defaultTextColor;

    /**
     * initComponents() runs first because every later step here uses fields it creates; the popup
     * menu, the replace panel and the icons are attached afterwards.
     */
    public JRexFrame()
    {
        initComponents();
        // An empty table to start with, so Transpose and the pivots work before the first match.
        jTable.setModel(new PivotTableModel());
        // When the window is resized, the top (input) pane gets 66% of the extra height and the
        // output pane the rest; the divider's starting place is set in initComponents().
        splitPane.setResizeWeight(0.66);
        // The column count starts at 0 and can't go below it; csv() and tsv() treat 0 and 1 alike,
        // giving one group that takes the whole line.
        spnColumns.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

        // One popup serves all five text fields. The DefaultEditorKit actions act on the focused
        // or last focused text component, not on the menu item, so each entry works on whichever
        // field is in use.
        JPopupMenu rightClickMenu = new JPopupMenu();
        Action cut = new DefaultEditorKit.CutAction();
        cut.putValue(Action.NAME, "Cut");
        cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
        rightClickMenu.add(cut);
        Action copy = new DefaultEditorKit.CopyAction();
        copy.putValue(Action.NAME, "Copy");
        copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
        rightClickMenu.add(copy);
        Action paste = new DefaultEditorKit.PasteAction();
        paste.putValue(Action.NAME, "Paste");
        paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        rightClickMenu.add(paste);
        // Insert Tab has no accelerator; it puts a tab character at the caret, which helps when
        // typing tab-separated input or a tab into an expression.
        Action tab = new DefaultEditorKit.InsertTabAction();
        tab.putValue(Action.NAME, "Insert Tab");
        rightClickMenu.add(tab);
        txtInput.setComponentPopupMenu(rightClickMenu);
        txtOutput.setComponentPopupMenu(rightClickMenu);
        txtRegex.setComponentPopupMenu(rightClickMenu);
        txtFormat.setComponentPopupMenu(rightClickMenu);
        txtReplace.setComponentPopupMenu(rightClickMenu);

        // Read here, after initComponents() and before any match has run, so it is the
        // look-and-feel default and not the red error color.
        defaultTextColor = txtRegex.getBackground();

        // setup Search/Replace panel
        pnlReplace.setVisible(false);
        // The panel is handed both text areas and starts hidden; only the Search/Replace checkbox
        // shows it.
        pnlReplace.setComponents(txtInput, txtOutput);

        // use grayscale versions of the look-and-feel file icons
        Icon folderIcon = desaturateIcon(UIManager.getIcon("FileView.directoryIcon"));
        // Each icon goes through desaturateIcon(), which throws NullPointerException if the look
        // and feel supplies no icon under that key.
        Icon floppyIcon = desaturateIcon(UIManager.getIcon("FileView.floppyDriveIcon"));
        Icon fileIcon = desaturateIcon(UIManager.getIcon("FileView.fileIcon"));
        btnSave.setIcon(floppyIcon);
        btnLoad.setIcon(folderIcon);
        btnClear.setIcon(fileIcon);
    }

    /**
     * Paints the icon at full size into a translucent image compatible with the default screen,
     * converts that image to the gray color space, and wraps the result in a new ImageIcon,
     * leaving the given Icon unchanged. Because it queries the local graphics environment, it
     * needs a screen, as the window itself does.
     */
    private Icon desaturateIcon(Icon icon)
    {
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        BufferedImage iconImage = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        Graphics2D g2d = iconImage.createGraphics();
        // Painting at 0,0 into an image of the icon's own width and height makes the image hold
        // exactly the icon.
        icon.paintIcon(null, g2d, 0, 0);
        ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(
            ColorSpace.CS_GRAY), null);
        // Source and destination are the same image, so the gray pixels overwrite the colored
        // ones.
        op.filter(iconImage, iconImage);
        return new ImageIcon(iconImage);
    }

    /**
     * Creates every component, names it, connects each button, checkbox, key and wheel listener to
     * its handler method below, and lays out the input panel over the output panel in a vertical
     * split, with the replace panel to the right of the split.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        splitPane = new JSplitPane();
        pnlInput = new JPanel();
        btnClear = new JButton();
        btnLoad = new JButton();
        scrollInput = new JScrollPane();
        txtInput = new JTextArea();
        lblExpression = new JLabel();
        txtRegex = new JTextField();
        spnColumns = new JSpinner();
        btnTsvInput = new JButton();
        btnCsvInput = new JButton();
        btnMatch = new JButton();
        scrollTable = new JScrollPane();
        jTable = new JTable();
        cbReplace = new JCheckBox();
        btnPivotWideToLong = new JButton();
        btnPivotLongToWide = new JButton();
        btnTranspose = new JButton();
        lblColumns = new JLabel();
        btnSaveExpressions = new JButton();
        btnLoadExpressions = new JButton();
        pnlOutput = new JPanel();
        lblFormat = new JLabel();
        txtFormat = new JTextField();
        btnFormat = new JButton();
        scrollOutput = new JScrollPane();
        txtOutput = new JTextArea();
        lblArgumentMarker = new JLabel();
        cbBlanks = new JCheckBox();
        txtReplace = new JTextField();
        btnSwap = new JButton();
        btnCsvOutput = new JButton();
        btnTsvOutput = new JButton();
        txtMarker = new JTextField();
        btnSave = new JButton();
        pnlReplace = new ReplacePanel();

        // Closing this window ends the whole program, not only the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        splitPane.setBorder(null);
        // The divider starts 366 pixels from the top of the split; later resizes follow the
        // constructor's resize weight.
        splitPane.setDividerLocation(366);
        splitPane.setDividerSize(15);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setName("splitPane");
        // One-touch arrows on the divider let either panel be collapsed with a click.
        splitPane.setOneTouchExpandable(true);

        pnlInput.setBorder(BorderFactory.createTitledBorder(null, "Input", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12)));
        pnlInput.setName("pnlInput");

        btnClear.setText("Clear");
        btnClear.setName("btnClear");
        btnClear.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnClearActionPerformed(evt);
            }
        });

        btnLoad.setText("Open");
        btnLoad.setName("btnLoad");
        btnLoad.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnLoadActionPerformed(evt);
            }
        });

        scrollInput.setName("scrollInput");

        txtInput.setColumns(20);
        txtInput.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        txtInput.setRows(5);
        txtInput.setName("txtInput");
        scrollInput.setViewportView(txtInput);

        lblExpression.setHorizontalAlignment(SwingConstants.RIGHT);
        lblExpression.setText("Capture Expression: ");
        lblExpression.setName("lblExpression");

        txtRegex.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        txtRegex.setName("txtRegex");
        // Any key pressed in the regex field, not only an edit, resets its background after a
        // compile error.
        txtRegex.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent evt)
            {
                txtRegexKeyPressed(evt);
            }
        });

        spnColumns.setName("spnColumns");
        // The handler sets the spinner value itself, so the wheel works over the spinner without
        // using its arrows.
        spnColumns.addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent evt)
            {
                spnColumnsMouseWheelMoved(evt);
            }
        });

        btnTsvInput.setText("TSV");
        btnTsvInput.setName("btnTsvInput");
        btnTsvInput.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTsvInputActionPerformed(evt);
            }
        });

        btnCsvInput.setText("CSV");
        btnCsvInput.setName("btnCsvInput");
        btnCsvInput.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCsvInputActionPerformed(evt);
            }
        });

        btnMatch.setText("Apply");
        btnMatch.setName("btnMatch");
        btnMatch.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnMatchActionPerformed(evt);
            }
        });

        scrollTable.setName("scrollTable");

        jTable.setName("jTable");
        scrollTable.setViewportView(jTable);

        cbReplace.setText("Search/Replace ");
        cbReplace.setName("cbReplace");
        cbReplace.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cbReplaceActionPerformed(evt);
            }
        });

        btnPivotWideToLong.setText("Pivot Wide to Long");
        btnPivotWideToLong.setName("btnPivotWideToLong");
        btnPivotWideToLong.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnPivotWideToLongActionPerformed(evt);
            }
        });

        btnPivotLongToWide.setText("Pivot Long to Wide");
        btnPivotLongToWide.setName("btnPivotLongToWide");
        btnPivotLongToWide.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnPivotLongToWideActionPerformed(evt);
            }
        });

        btnTranspose.setText("Transpose");
        btnTranspose.setName("btnTranspose");
        btnTranspose.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTransposeActionPerformed(evt);
            }
        });

        lblColumns.setText("Columns: ");
        lblColumns.setName("lblColumns");

        btnSaveExpressions.setText("Save Expressions");
        btnSaveExpressions.setName("btnSaveExpressions");
        btnSaveExpressions.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSaveExpressionsActionPerformed(evt);
            }
        });

        btnLoadExpressions.setText("Load Expressions");
        btnLoadExpressions.setName("btnLoadExpressions");
        btnLoadExpressions.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnLoadExpressionsActionPerformed(evt);
            }
        });

        // Rows of the input panel, top to bottom: file and expression buttons, the input text, the
        // column spinner with CSV and TSV, the capture expression with Apply, the table, and the
        // pivot buttons.
        GroupLayout pnlInputLayout = new GroupLayout(pnlInput);
        pnlInput.setLayout(pnlInputLayout);
        pnlInputLayout.setHorizontalGroup(
            pnlInputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlInputLayout.createSequentialGroup()
                .addComponent(lblColumns)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnColumns, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnCsvInput)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnTsvInput)
                .addGap(0, 0, Short.MAX_VALUE))
            .addComponent(scrollInput)
            .addGroup(pnlInputLayout.createSequentialGroup()
                .addComponent(btnLoad)
                .addGap(18, 18, 18)
                .addComponent(cbReplace)
                .addGap(18, 18, 18)
                .addComponent(btnSaveExpressions)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnLoadExpressions)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnClear))
            .addComponent(scrollTable, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 711, Short.MAX_VALUE)
            .addGroup(pnlInputLayout.createSequentialGroup()
                .addGroup(pnlInputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlInputLayout.createSequentialGroup()
                        .addComponent(btnPivotWideToLong)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPivotLongToWide)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnTranspose))
                    .addGroup(pnlInputLayout.createSequentialGroup()
                        .addComponent(lblExpression)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtRegex)))
                .addGap(18, 18, 18)
                .addComponent(btnMatch)));

        // The three pivot buttons share one width, that of the widest.
        pnlInputLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnPivotLongToWide, btnPivotWideToLong, btnTranspose});

        // Only the input text and the table stretch vertically; every row of buttons keeps its
        // preferred height.
        pnlInputLayout.setVerticalGroup(
            pnlInputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlInputLayout.createSequentialGroup()
                .addGroup(pnlInputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnLoad, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnClear, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbReplace)
                    .addComponent(btnSaveExpressions)
                    .addComponent(btnLoadExpressions))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollInput, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlInputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnTsvInput)
                    .addComponent(btnCsvInput)
                    .addComponent(spnColumns, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblColumns))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblExpression)
                    .addComponent(txtRegex, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnMatch))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollTable, GroupLayout.DEFAULT_SIZE, 82, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlInputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnPivotWideToLong)
                    .addComponent(btnPivotLongToWide)
                    .addComponent(btnTranspose))));

        splitPane.setTopComponent(pnlInput);

        pnlOutput.setBorder(BorderFactory.createTitledBorder(null, "Output", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12)));
        pnlOutput.setName("pnlOutput");

        lblFormat.setHorizontalAlignment(SwingConstants.RIGHT);
        lblFormat.setText("Format Expression: ");
        lblFormat.setName("lblFormat");

        txtFormat.setName("txtFormat");

        btnFormat.setText("Apply");
        btnFormat.setName("btnFormat");
        btnFormat.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnFormatActionPerformed(evt);
            }
        });

        scrollOutput.setName("scrollOutput");

        txtOutput.setColumns(20);
        txtOutput.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        txtOutput.setRows(5);
        txtOutput.setName("txtOutput");
        scrollOutput.setViewportView(txtOutput);

        lblArgumentMarker.setText("Column Prefix: ");
        lblArgumentMarker.setName("lblArgumentMarker");

        cbBlanks.setText("Replace blanks? ");
        cbBlanks.setName("cbBlanks");

        // The default replacement for blank cells is the literal text null, not a Java null.
        txtReplace.setText("null");
        txtReplace.setName("txtReplace");

        btnSwap.setText("Output to Input");
        btnSwap.setName("btnSwap");
        btnSwap.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSwapActionPerformed(evt);
            }
        });

        btnCsvOutput.setText("CSV");
        btnCsvOutput.setName("btnCsvOutput");
        btnCsvOutput.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCsvOutputActionPerformed(evt);
            }
        });

        btnTsvOutput.setText("TSV");
        btnTsvOutput.setName("btnTsvOutput");
        btnTsvOutput.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTsvOutputActionPerformed(evt);
            }
        });

        // Default column marker, so a format such as ?1,?2 refers to the first two columns.
        txtMarker.setText("?");
        txtMarker.setName("txtMarker");

        btnSave.setText("Save");
        btnSave.setName("btnSave");
        btnSave.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSaveActionPerformed(evt);
            }
        });

        // Rows of the output panel: marker, blank replacement, CSV, TSV, swap and save on top; the
        // format expression with Apply in the middle; the output text at the bottom, which takes
        // the extra height.
        GroupLayout pnlOutputLayout = new GroupLayout(pnlOutput);
        pnlOutput.setLayout(pnlOutputLayout);
        pnlOutputLayout.setHorizontalGroup(
            pnlOutputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollOutput)
            .addGroup(pnlOutputLayout.createSequentialGroup()
                .addComponent(lblArgumentMarker)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtMarker, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cbBlanks)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtReplace, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnCsvOutput)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnTsvOutput, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnSwap)
                .addGap(18, 18, 18)
                .addComponent(btnSave))
            .addGroup(pnlOutputLayout.createSequentialGroup()
                .addComponent(lblFormat)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtFormat)
                .addGap(18, 18, 18)
                .addComponent(btnFormat)));

        // The CSV and TSV buttons share a width, and on the next line so do the marker and
        // replacement fields.
        pnlOutputLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCsvOutput, btnTsvOutput});

        pnlOutputLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {txtMarker, txtReplace});

        pnlOutputLayout.setVerticalGroup(
            pnlOutputLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlOutputLayout.createSequentialGroup()
                .addGroup(pnlOutputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblArgumentMarker)
                    .addComponent(cbBlanks)
                    .addComponent(txtReplace, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSwap)
                    .addComponent(txtMarker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnCsvOutput)
                    .addComponent(btnTsvOutput)
                    .addComponent(btnSave))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlOutputLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFormat)
                    .addComponent(txtFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnFormat))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollOutput, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)));

        // In a vertical split the right component is drawn as the bottom one, so the output panel
        // sits under the input panel.
        splitPane.setRightComponent(pnlOutput);

        pnlReplace.setName("pnlReplace");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The replace panel sits to the right of the split and can take extra width; while hidden
        // it takes no space, because GroupLayout leaves out invisible components by default.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(splitPane)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(pnlReplace, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)));

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlReplace, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(splitPane))
                    .addContainerGap()));

        // Sizes the window to its components' preferred sizes, so it must follow the layout setup.
        pack();
    }

    /**
     * Rebuilds the table from scratch. It compiles the capture expression and splits the input
     * into lines unless DOTALL is on. For each line it adds one row holding groups 1 to n of a
     * match that covers the whole line. The output gets each matching line, then a summary and any
     * flags. A syntax error leaves the old table in place, shows the error text and turns the
     * regex field red.
     */
    private void match()
    {
        txtOutput.setText("");

        String regex = this.txtRegex.getText();
        String text = txtInput.getText();
        String[] input = null;
        try
        {
            // Compiling comes before the new model is set, so a bad pattern throws before the
            // table is touched.
            Pattern pattern = Pattern.compile(regex);

            // compile() is given no flags, so any flag reported here can only come from the
            // pattern text itself, such as a leading (?s).
            int flagsMask = pattern.flags();
            StringBuilder flags = new StringBuilder();
            boolean dotall = false;
            if ((flagsMask & Pattern.DOTALL) == Pattern.DOTALL)
            {
                flags.append("DOTALL ");
                dotall = true;
            }
            if ((flagsMask & Pattern.MULTILINE) == Pattern.MULTILINE)
            {
                flags.append("MULTILINE ");
            }
            if ((flagsMask & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE)
            {
                flags.append("CASE_INSENSITIVE ");
            }

            // A new model for each run drops any earlier transpose or pivot; transpose() and the
            // pivot methods cast the table's model to this type.
            PivotTableModel model = new PivotTableModel();
            jTable.setModel(model);

            int numMatches = 0;

            // With DOTALL the whole text is one entry, so the full-match rule below means the
            // expression must cover the entire text, and the summary reports 1 line of input.
            if (dotall)
            {
                input = new String[1];
                input[0] = text;
            }
            else
            {
                // A "\r" before each "\n", as in text loaded on Windows, goes with the line break.
                input = text.split("\r?\n");
            }

            // split drops trailing empty strings, so blank lines at the end are not counted, while
            // an empty input still gives one empty line.
            for (String line : input)
            {
                Matcher matcher = pattern.matcher(line);

                while (matcher.find())
                {
                    // A match counts only if its length equals the line's, which for a substring
                    // means it is the whole line. With (.*) on abc, the first find is abc and is
                    // kept; the next find is the empty match at the end and is skipped. An empty
                    // line is kept when the expression can match empty, so at most one match per
                    // line counts.
                    if (matcher.group().length() != line.length())
                    {
                        continue;
                    }

                    numMatches++;

                    // output the matched group
                    txtOutput.append(matcher.group(0) + "\n");

                    // store the captures for formatting
                    String[] groups = new String[matcher.groupCount()];
                    // Group 0 is the whole line and goes only to the output; the row holds groups
                    // 1 to n, so an expression with no groups adds rows with no cells, and a group
                    // that took no part in the match is stored as null.
                    for (int j = 1; j <= matcher.groupCount(); j++)
                    {
                        groups[j - 1] = matcher.group(j);
                    }

                    model.addRow(groups);
                }
            }

            // Rows were added after the model was set on the table, so the table is told that its
            // structure changed and rebuilds its columns from the filled model.
            model.fireTableStructureChanged();

            // Since at most one match counts per line, the first figure is a count of matching
            // lines, and the total leaves out trailing blank lines that split dropped.
            txtOutput.append("\nMatched " + numMatches + " line(s) out of " + input.length + " line(s) of input.");
            if (!flags.toString().isEmpty())
            {
                txtOutput.append("\n\nFlags: " + flags.toString().trim());
            }
        } catch (PatternSyntaxException ex)
        {
            txtOutput.setText("");
            // The exception message holds the error description, the pattern and the place of the
            // error, and it replaces the output.
            txtOutput.append(ex.getMessage());
            // The red stays until a key is pressed in the field; text set by csv() or tsv() does
            // not clear it.
            txtRegex.setBackground(new Color(1f, 0.3f, 0.3f));
        }
    }

    /**
     * Turns the format expression into a String.format template and applies it to each table row
     * in order, writing one line per row. The marker is read on every call, so a change to the
     * marker field applies on the next run. An empty table gives empty output.
     */
    private void format()
    {
        String marker = txtMarker.getText();
        txtOutput.setText("");

        TableModel model = jTable.getModel();
        // Each marker plus optional digits becomes a positional specifier. With marker "?",
        // "?1,?2" becomes "%1$s,%2$s". A marker with no digits, as in "?", becomes "%$s". The
        // marker is quoted, so any text can serve as one.
        String formatter = txtFormat.getText().replaceAll(Pattern.quote(marker) + "(\\d*)", "%$1\\$s");

        // A percent sign typed in the format is kept as it is, so String.format reads it as the
        // start of a specifier; a literal one has to be typed as %%.
        for (int row = 0; row < model.getRowCount(); row++)
        {
            Object[] values = new Object[model.getColumnCount()];
            for (int col = 0; col < model.getColumnCount(); col++)
            {
                // The cast assumes the model holds only String cells. A null cell, such as a group
                // that did not take part in the match, counts as blank.
                String val = Strings.nullToEmpty((String) model.getValueAt(row, col));
                // With the checkbox set, an empty or null cell becomes the replacement text, null
                // by default; otherwise it stays empty.
                if (cbBlanks.isSelected() && val.isEmpty())
                {
                    val = txtReplace.getText();
                }
                values[col] = val;
            }

            // Values are passed in column order, so index N in the format takes column N. A column
            // index above the column count makes String.format throw, and its message becomes the
            // output.
            String formatted;
            try
            {
                // Example: marker ?, format ?2-?1, row [a, b] gives b-a. String.format ignores
                // extra arguments, so columns the format does not name are simply left out.
                formatted = String.format(formatter, values);
            } catch (IllegalFormatException ex)
            {
                // setText replaces all the text, so lines already written for earlier rows are
                // dropped as well.
                txtOutput.setText(ex.getMessage());
                return;
            }
            txtOutput.append(formatted + "\n");
        }
    }

    /**
     * Asks the table's current model to transpose itself; the table keeps the same model object,
     * so no new one is set.
     */
    private void transpose()
    {
        // The constructor puts an empty PivotTableModel in place, and each match a new one.
        PivotTableModel model = (PivotTableModel) jTable.getModel();
        model.transpose();
    }

    /**
     * The dialog is asked which columns to keep and which to turn into values, and the current
     * model is then pivoted; a null result leaves the table as it was.
     */
    private void pivotWideToLong()
    {
        PivotTableModel model = (PivotTableModel) jTable.getModel();
        ListMultimap<String, String> columns = new WideToLongPivotDialog(this).mapColumns(model);
        if (columns != null)
        {
            // The keys preserved and values must be the ones the dialog fills; Guava's
            // ListMultimap.get returns an empty list, never null, for a key with no entries.
            model.pivotWideToLong(columns.get("preserved"), columns.get("values"));
        }
    }

    /**
     * The dialog picks the repeating columns plus one header column and one value column, and the
     * current model is pivoted with them; a null result changes nothing.
     */
    private void pivotLongToWide()
    {
        PivotTableModel model = (PivotTableModel) jTable.getModel();
        ListMultimap<String, String> columns = new LongToWidePivotDialog(this).mapColumns(model);
        if (columns != null)
        {
            // repeating may list several columns, but header and value are read with get(0), which
            // throws IndexOutOfBoundsException if either list is empty.
            model.pivotLongToWide(columns.get("repeating"),
                columns.get("header").get(0),
                columns.get("value").get(0));
        }
    }

    /**
     * Writes a capture expression for comma-separated lines: one lazy group followed by a comma
     * for each column but the last, then a greedy group for the rest. For 3 columns this gives
     * (.*?),(.*?),(.*), so a,b,c,d splits into a, b and c,d. A count of 0 or 1 gives the single
     * group (.*).
     */
    private void csv()
    {
        Integer cols = (Integer) spnColumns.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols - 1; i++)
        {
            sb.append("(.*?),");
        }
        sb.append("(.*)");
        txtRegex.setText(sb.toString());
    }

    /**
     * Same shape as csv() with tab separators: the Java string \\t is the regex escape for a tab,
     * so 2 columns give (.*?)\t(.*).
     */
    private void tsv()
    {
        Integer cols = (Integer) spnColumns.getValue();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols - 1; i++)
        {
            sb.append("(.*?)\\t");
        }
        sb.append("(.*)");
        txtRegex.setText(sb.toString());
    }

    /**
     * Replaces the input with the chosen file's text. A read failure shows its message and leaves
     * the input as it was, and cancelling the chooser does nothing.
     */
    private void load()
    {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                String data = readFile(jfc.getSelectedFile());
                txtInput.setText(data);
            } catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the output text to the chosen file. An existing file is written only after Yes in the
     * confirm dialog; No, Cancel or closing the dialog writes nothing. FileWriter truncates the
     * file and uses the platform's default charset.
     */
    private void save()
    {
        JFileChooser jfc = new JFileChooser();

        int result = jfc.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File f = jfc.getSelectedFile();

            if (f.exists())
            {
                int confirm = JOptionPane.showConfirmDialog(this, "Overwrite existing file?");
                if (confirm == JOptionPane.YES_OPTION)
                {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(f)))
                    {
                        writer.write(txtOutput.getText());
                    } catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            else
            {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(f)))
                {
                    writer.write(txtOutput.getText());
                } catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Stores the capture expression, the format, the blank replacement and its checkbox, the
     * marker and the replace panel's entries as one JSON object. Unlike save(), it writes over an
     * existing file without asking.
     */
    private void saveExpressions()
    {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            Expressions expressions = new Expressions();
            expressions.setCapture(txtRegex.getText());
            expressions.setFormat(txtFormat.getText());
            expressions.setBlanks(txtReplace.getText());
            expressions.setBlanksEnabled(cbBlanks.isSelected());
            expressions.setPrefix(getPrefix());
            expressions.setReplacements(pnlReplace.getReplacements());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(jfc.getSelectedFile())))
            {
                // Gson writes the Expressions object's fields, and loadExpressions() reads them
                // back into the same widgets.
                writer.write(new Gson().toJson(expressions));
            } catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads a JSON file in the form saveExpressions() writes and puts each value back into its
     * widget. If a step fails, the widgets set before it keep their new values and the rest keep
     * their old ones.
     */
    private void loadExpressions()
    {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                // An empty file parses to null, and a missing blanksEnabled throws on unboxing, so
                // both end in the error dialog as text that is not JSON does.
                Expressions expressions = new Gson().fromJson(readFile(jfc.getSelectedFile()), Expressions.class);
                // Being first, a throw here, from a null result or from unboxing, leaves every
                // widget unchanged.
                cbBlanks.setSelected(expressions.getBlanksEnabled());
                txtRegex.setText(expressions.getCapture());
                txtFormat.setText(expressions.getFormat());
                txtReplace.setText(expressions.getBlanks());
                txtMarker.setText(expressions.getPrefix());
                pnlReplace.setReplacements(expressions.getReplacements());
            } catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Reads the file line by line with the platform's default charset. readLine strips each line
     * ending, whether \n, \r or \r\n, and the system line separator is added after every line, the
     * last included. A non-empty file therefore always ends with a separator, and an empty file
     * gives an empty string.
     */
    public String readFile(File file) throws Exception
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            String line = null;
            StringBuilder fileContents = new StringBuilder();

            while ((line = reader.readLine()) != null)
            {
                fileContents.append(line);
                fileContents.append(System.getProperty("line.separator"));
            }

            return fileContents.toString();
        }
    }

    private void btnFormatActionPerformed(ActionEvent evt)
    {
        format();
    }

    private void btnTransposeActionPerformed(ActionEvent evt)
    {
        transpose();
    }

    private void btnMatchActionPerformed(ActionEvent evt)
    {
        match();
    }

    /**
     * The expression must be written before matching, since match() reads the regex field.
     */
    private void btnCsvInputActionPerformed(ActionEvent evt)
    {
        csv();
        match();
    }

    /**
     * The same order as the CSV handler: build the tab expression, then match with it.
     */
    private void btnTsvInputActionPerformed(ActionEvent evt)
    {
        tsv();
        match();
    }

    private void btnLoadActionPerformed(ActionEvent evt)
    {
        load();
    }

    /**
     * Clears only the input; the table, the format and the output stay as they were.
     */
    private void btnClearActionPerformed(ActionEvent evt)
    {
        txtInput.setText("");
    }

    /**
     * getUnitsToScroll is negative when the wheel turns away from the user, so that direction
     * raises the value. From 2, scrolling 3 units toward the user gives -1, which is clamped to 0.
     */
    private void spnColumnsMouseWheelMoved(MouseWheelEvent evt)
    {
        Integer value = (Integer) spnColumns.getValue();
        value = value - evt.getUnitsToScroll();
        spnColumns.setValue(value > 0 ? value : 0);
    }

    private void btnPivotWideToLongActionPerformed(ActionEvent evt)
    {
        pivotWideToLong();
    }

    /**
     * Restores the background saved in the constructor; the key itself still reaches the field as
     * usual.
     */
    private void txtRegexKeyPressed(KeyEvent evt)
    {
        txtRegex.setBackground(defaultTextColor);
    }

    /**
     * Shows or hides the replace panel to match the checkbox, and the layout closes the gap while
     * it is hidden.
     */
    private void cbReplaceActionPerformed(ActionEvent evt)
    {
        pnlReplace.setVisible(cbReplace.isSelected());
    }

    /**
     * Copies the whole output, including any summary and flags from match(), into the input so
     * that it can be matched again.
     */
    private void btnSwapActionPerformed(ActionEvent evt)
    {
        txtInput.setText(txtOutput.getText());
    }

    /**
     * Writes a format that joins every table column with commas, then runs format(). With marker ?
     * and 3 columns the loop builds ?1,?2,?3, and format() turns the trimmed text into
     * %1$s,%2$s,%3$s. Numbering starts at 1, matching String.format's first argument index.
     */
    private void btnCsvOutputActionPerformed(ActionEvent evt)
    {
        String marker = txtMarker.getText();
        // This is the table view's column count, which follows the model after each structure
        // change.
        int cols = jTable.getColumnCount();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cols; i++)
        {
            sb.append(marker).append(i + 1).append(",");
        }

        String format = sb.toString();
        // This drops the trailing separator. With zero columns the string is empty and stays so.
        txtFormat.setText(format.substring(0, Math.max(0, format.length() - 1)));
        format();
    }

    /**
     * As for CSV but with tab separators; a tab in the format passes through String.format
     * unchanged.
     */
    private void btnTsvOutputActionPerformed(ActionEvent evt)
    {
        String marker = txtMarker.getText();
        int cols = jTable.getColumnCount();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cols; i++)
        {
            sb.append(marker).append(i + 1).append("\t");
        }

        String format = sb.toString();
        // This drops the trailing tab. With zero columns the string stays empty, as for CSV.
        txtFormat.setText(format.substring(0, Math.max(0, format.length() - 1)));
        format();
    }

    private void btnSaveActionPerformed(ActionEvent evt)
    {
        save();
    }

    private void btnPivotLongToWideActionPerformed(ActionEvent evt)
    {
        pivotLongToWide();
    }

    private void btnSaveExpressionsActionPerformed(ActionEvent evt)
    {
        saveExpressions();
    }

    private void btnLoadExpressionsActionPerformed(ActionEvent evt)
    {
        loadExpressions();
    }

    /**
     * Returns the current marker text, which saveExpressions() stores as the prefix.
     */
    public String getPrefix()
    {
        return txtMarker.getText();
    }

    /**
     * The look and feel is set before any component exists, so every component is built with
     * Nimbus; if it can't be set, main throws and no window opens.
     */
    public static void main(String args[]) throws Exception
    {
        // Nimbus is named by its public class in javax.swing, which every JDK since 7 holds.
        UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");

        // A first argument of dark, in any letter case, overrides Nimbus base colors before the
        // frame is built; any other arguments are ignored.
        if (args.length > 0 && "dark".equalsIgnoreCase(args[0]))
        {
            // below is an example of setting
            // overrides of Nimbus component colors to produce
            // a dark theme.

            // Set the Nimbus base color
            UIManager.put("control", new Color(50, 50, 50));
            UIManager.put("nimbusBase", new Color(60, 60, 60));
            UIManager.put("nimbusBlueGrey", new Color(60, 60, 60));
            UIManager.put("nimbusFocus", new Color(90, 90, 90));
            UIManager.put("nimbusLightBackground", new Color(70, 70, 70));
            UIManager.put("text", new Color(230, 230, 230));
        }

        // The frame is built and shown on the event dispatch thread, as Swing requires for its
        // components.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new JRexFrame().setVisible(true);
            }
        });
    }

    private JButton btnClear;
    private JButton btnCsvInput;
    private JButton btnCsvOutput;
    private JButton btnFormat;
    private JButton btnLoad;
    private JButton btnMatch;
    private JButton btnPivotLongToWide;
    private JButton btnPivotWideToLong;
    private JButton btnSave;
    private JButton btnSwap;
    private JButton btnTranspose;
    private JButton btnTsvInput;
    private JButton btnTsvOutput;
    /**
     * Decides whether format() writes txtReplace's text in place of blank cells.
     */
    private JCheckBox cbBlanks;
    private JCheckBox cbReplace;
    private JButton btnSaveExpressions;
    private JButton btnLoadExpressions;
    /**
     * Holds a PivotTableModel from construction on; match() sets a new one on each run, and
     * transpose() and the pivots cast it.
     */
    private JTable jTable;
    private JLabel lblArgumentMarker;
    private JLabel lblColumns;
    private JLabel lblExpression;
    private JLabel lblFormat;
    private JPanel pnlInput;
    private JPanel pnlOutput;
    /**
     * Starts hidden; its entries are saved and loaded along with the expressions.
     */
    private ReplacePanel pnlReplace;
    private JScrollPane scrollInput;
    private JScrollPane scrollOutput;
    private JScrollPane scrollTable;
    private JSplitPane splitPane;
    /**
     * Column count for csv() and tsv(), never below 0.
     */
    private JSpinner spnColumns;
    private JTextField txtFormat;
    private JTextArea txtInput;
    /**
     * Marker text that format() turns into positional specifiers; the CSV/TSV output buttons also
     * read it.
     */
    private JTextField txtMarker;
    private JTextArea txtOutput;
    /**
     * Capture expression read by match() and written by csv() and tsv().
     */
    private JTextField txtRegex;
    /**
     * Text written in place of blank cells when cbBlanks is selected.
     */
    private JTextField txtReplace;
}
