/*
 * Panel holding an ordered list of regex search/replace pairs in an editable two-column table. The
 * Replace button reads the text from the input area set through setComponents. It runs every row
 * with a non-empty search through performReplace in table order, each on the previous row's
 * result, and writes the final text to the output area. The row buttons add, delete and reorder
 * rows via MutableTableModel and keep the selection on the affected row. setComponents must be
 * called before Replace is used.
 */
package jrex;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class ReplacePanel extends JPanel {
    /**
     * Column names for the table; every row holds a search pattern in column 0 and its replacement
     * in column 1.
     */
    private final MutableTableModel model = new MutableTableModel(Arrays.asList("Search","Replace"));
    private JTextArea txtInput;
    private JTextArea txtOutput;
    private JButton btnAddRow;
    private JButton btnDelete;
    private JButton btnDown;
    private JButton btnReplace;
    private JButton btnUp;
    private JLabel lblHelp;
    private JScrollPane scrlTable;
    private JTable tblExpressions;

    public ReplacePanel() {
        initComponents();
        tblExpressions.setModel(model);
        // Starts with one blank row so there is a cell to type into.
        model.addRow(new String[]{"",""});
        // The model derives its column count from the cells present, so it had 0 columns when it
        // was set on the table. After the first row there are 2, and a structure change makes the
        // table build those columns.
        model.fireTableStructureChanged();
        tblExpressions.setShowHorizontalLines(true);
        // Commits a cell still being edited when focus leaves the table, for example to the
        // Replace button, so the typed text reaches the model before it is read.
        tblExpressions.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
    
    public List<Pair> getReplacements(){
        List<Pair> replacements = new ArrayList<>();
        for (Map<Integer, String> row : model.getTable().rowMap().values()){
            replacements.add(new Pair(row.get(0), row.get(1)));
        }
        return replacements;
    }

    public void setReplacements(List<Pair> replacements){
        while (model.getRowCount() > 0){
            model.deleteRow(0);
        }
        for (Pair pair : replacements){
            model.addRow(new String[]{pair.getSearch(), pair.getReplacement()});
        }
    }
    
    public void setComponents(JTextArea input, JTextArea output){
        txtInput = input;
        txtOutput = output;
    }
    
    private void initComponents() {

        scrlTable = new javax.swing.JScrollPane();
        tblExpressions = new javax.swing.JTable();
        btnAddRow = new javax.swing.JButton();
        btnReplace = new javax.swing.JButton();
        btnUp = new javax.swing.JButton();
        btnDown = new javax.swing.JButton();
        btnDelete = new javax.swing.JButton();
        lblHelp = new javax.swing.JLabel();

        setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Search/Replace", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12))); // NOI18N

        scrlTable.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);
        scrlTable.setName("scrlTable"); // NOI18N

        tblExpressions.setFillsViewportHeight(true);
        tblExpressions.setName("tblExpressions"); // NOI18N
        // Single selection keeps the row buttons working on exactly one row.
        tblExpressions.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        scrlTable.setViewportView(tblExpressions);

        btnAddRow.setText("Add Row");
        btnAddRow.setName("btnAddRow"); // NOI18N
        btnAddRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowActionPerformed(evt);
            }
        });

        btnReplace.setText("Replace");
        btnReplace.setName("btnReplace"); // NOI18N
        btnReplace.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReplaceActionPerformed(evt);
            }
        });

        btnUp.setText("Move Up");
        btnUp.setName("btnUp"); // NOI18N
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });

        btnDown.setText("Move Down");
        btnDown.setName("btnDown"); // NOI18N
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });

        btnDelete.setText("Delete Row");
        btnDelete.setName("btnDelete"); // NOI18N
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        // Replacement strings follow Matcher.replaceAll, where $n refers to group n and a
        // backslash escapes the next character.
        lblHelp.setText("<html>Accepts regular expressions.  Use '$' as the prefix for capture references.  Literal '$' characters will need to be escaped with a backslash.</html>");
        lblHelp.setName("lblHelp"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(btnReplace, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(scrlTable, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(btnAddRow, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
                    .addComponent(btnUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnDown, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
                    .addComponent(btnDelete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addComponent(lblHelp, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblHelp, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrlTable, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnAddRow)
                    .addComponent(btnDelete))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnUp)
                    .addComponent(btnDown))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnReplace))
        );
    }

    private void btnAddRowActionPerformed(java.awt.event.ActionEvent evt) {
        model.addRow(new String[]{"",""});
    }

    private void btnReplaceActionPerformed(java.awt.event.ActionEvent evt) {
        String data = txtInput.getText();
        Table<Integer,Integer,String> table = model.getTable();
        // Rows come back in index order, so their order in the table is the order in which
        // replacements apply. Example: input a1b2 with rows (\d, #) then (#, X) yields aXbX.
        for (Map<Integer, String> row : table.rowMap().values()){
            // Rows with an empty search are skipped; an empty pattern would match at every
            // position.
            if (!row.get(0).isEmpty()){
                String search = row.get(0);
                String replace = row.get(1);
                data = performReplace(data,search,replace);
            }
        }
        txtOutput.setText(data);
    }

    private void btnUpActionPerformed(java.awt.event.ActionEvent evt) {
        int row = tblExpressions.getSelectedRow();
        // Row 0 cannot move up and -1 means nothing is selected; the selection follows the moved
        // row.
        if (row > 0){
            model.moveUp(row);
            tblExpressions.setRowSelectionInterval(row-1,row-1);
        }
    }

    private void btnDownActionPerformed(java.awt.event.ActionEvent evt) {
        int row = tblExpressions.getSelectedRow();
        // Excludes the no-selection case and the last row.
        if (row >= 0 && row < model.getRowCount()-1){
            model.moveDown(row);
            tblExpressions.setRowSelectionInterval(row+1,row+1);
        }
    }

    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {
        int row = tblExpressions.getSelectedRow();
        if (row >= 0){
            model.deleteRow(row);
            // Keeps the same index selected when a row still sits there, otherwise selects the new
            // last row; for example, deleting row 2 of 3 selects row 1. With no rows left nothing
            // is selected.
            if (model.getRowCount() > 0){
                if (row < model.getRowCount()-1){
                    tblExpressions.setRowSelectionInterval(row,row);
                } else tblExpressions.setRowSelectionInterval(model.getRowCount()-1, model.getRowCount()-1);
            }
        }
    }

    public String performReplace(String input,String search,String replace){
        try {
            // MULTILINE makes ^ and $ match at each line break as well as at the ends of the
            // input.
            Pattern pattern = Pattern.compile(search, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(input);
            return matcher.replaceAll(replace);
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }
}
