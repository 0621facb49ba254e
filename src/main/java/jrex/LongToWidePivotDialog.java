/*
 * Modal dialog that asks which columns drive a long-to-wide pivot. mapColumns fills the list with
 * the model's header names and opens the dialog, which blocks until it is disposed. The Header
 * Column and Value Column buttons move the selected name out of the list into the matching text
 * field. OK then records every name still in the list as repeating, together with the two chosen
 * names, and closes. Cancel or closing the window leaves the result field as it was, so the caller
 * gets null if OK was never pressed.
 */
package jrex;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class LongToWidePivotDialog extends JDialog {

  /**
   * Candidate repeating columns shown in the list; because header and value picks are removed from
   * it, whatever remains at OK is what gets reported under the repeating key.
   */
  private final SimpleListModel repeatingModel = new SimpleListModel();
  /**
   * Result returned by mapColumns; it stays null until OK is pressed and keeps its last value
   * between calls.
   */
  private ListMultimap<String, String> columns;
  private JButton btnCancel;
  private JButton btnHeaders;
  private JButton btnOk;
  private JButton btnValues;
  private JLabel lblRepeating;
  private JList<String> lstRepeating;
  private JScrollPane scrollPane;
  private JTextField txtHeaders;
  private JTextField txtValues;

  public LongToWidePivotDialog(Window parent) {
    super(parent);
    // Modal, so setVisible in mapColumns does not return until dispose runs.
    setModal(true);
    setLocationRelativeTo(parent);
    initComponents();
    // Set only after initComponents, which is where the list is created.
    lstRepeating.setModel(repeatingModel);
  }

  private void initComponents() {

    lblRepeating = new javax.swing.JLabel();
    btnOk = new javax.swing.JButton();
    btnCancel = new javax.swing.JButton();
    scrollPane = new javax.swing.JScrollPane();
    lstRepeating = new javax.swing.JList<>();
    btnHeaders = new javax.swing.JButton();
    btnValues = new javax.swing.JButton();
    txtHeaders = new javax.swing.JTextField();
    txtValues = new javax.swing.JTextField();

    // Closing the window disposes it, which ends the modal wait the same way Cancel does and
    // leaves columns unchanged.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    lblRepeating.setText("Repeating Columns");
    lblRepeating.setName("lblRepeating"); // NOI18N

    btnOk.setText("OK");
    btnOk.setName("btnOk"); // NOI18N
    btnOk.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnOkActionPerformed(evt);
      }
    });

    btnCancel.setText("Cancel");
    btnCancel.setName("btnCancel"); // NOI18N
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelActionPerformed(evt);
      }
    });

    scrollPane.setName("scrollPane"); // NOI18N

    lstRepeating.setName("lstRepeating"); // NOI18N
    scrollPane.setViewportView(lstRepeating);

    btnHeaders.setText("Header Column");
    btnHeaders.setName("btnHeaders"); // NOI18N
    btnHeaders.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnHeadersActionPerformed(evt);
      }
    });

    btnValues.setText("Value Column");
    btnValues.setName("btnValues"); // NOI18N
    btnValues.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnValuesActionPerformed(evt);
      }
    });

    txtHeaders.setName("txtHeaders"); // NOI18N

    txtValues.setName("txtValues"); // NOI18N

    // Puts the list on the left, the two picker buttons beside it and their text fields on the
    // right, and the label above. Cancel and OK sit in a row under the list, with OK pushed to the
    // right edge; the numbers are pixel sizes.
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                            .addComponent(btnHeaders, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(btnValues, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(txtHeaders)
                                            .addComponent(txtValues, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)))
                            .addGroup(layout.createSequentialGroup()
                                    .addComponent(lblRepeating, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                                    .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                    .addComponent(btnCancel)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(btnOk)))
                    .addContainerGap())
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblRepeating)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                            .addComponent(btnOk)
                                            .addComponent(btnCancel)))
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                            .addComponent(btnHeaders)
                                            .addComponent(txtHeaders, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                            .addComponent(btnValues)
                                            .addComponent(txtValues, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
    );

    // Sizes the dialog to its components' preferred sizes.
    pack();
  }

  private void btnCancelActionPerformed(ActionEvent evt) {
    dispose();
  }

  private void btnOkActionPerformed(ActionEvent evt) {
    // A fresh multimap each time, so pressing OK never adds to an earlier result. Under repeating
    // it holds one entry per name left in the list; under header and value it holds one entry
    // each, the text field contents, which may be empty.
    columns = ArrayListMultimap.create();
    columns.putAll("repeating", repeatingModel.getAll());
    columns.put("header", txtHeaders.getText());
    columns.put("value", txtValues.getText());
    dispose();
  }

  private void btnHeadersActionPerformed(java.awt.event.ActionEvent evt) {
    // Takes the current list selection, drops it from the candidates so it is not also counted as
    // repeating, and shows it as the header column. An earlier choice goes back to the list.
    String headers = lstRepeating.getSelectedValue();
    repeatingModel.removeElement(headers);
    if (!txtHeaders.getText().isEmpty()) {
      repeatingModel.addElement(txtHeaders.getText());
    }
    txtHeaders.setText(headers);
  }

  private void btnValuesActionPerformed(java.awt.event.ActionEvent evt) {
    // Same move as the header button, applied to the value column.
    String values = lstRepeating.getSelectedValue();
    repeatingModel.removeElement(values);
    if (!txtValues.getText().isEmpty()) {
      repeatingModel.addElement(txtValues.getText());
    }
    txtValues.setText(values);
  }

  public ListMultimap<String, String> mapColumns(PivotTableModel model) {
    // Header names come from the pivot model's row 0.
    Collection<String> headers = model.getHeaders();
    repeatingModel.updateItems(headers);
    // Blocks here until OK, Cancel or a window close disposes the dialog.
    setVisible(true);
    return columns;
  }
}
