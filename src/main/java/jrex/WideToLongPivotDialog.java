/*
 * Modal dialog that asks which columns a wide-to-long pivot keeps. mapColumns fills the list with
 * the model's header names and opens the dialog, which blocks until it is disposed. The Preserve
 * button moves the selected name out of that list into the preserved list. OK then records the
 * preserved names and every name still in the first list as values, and closes. Cancel or closing
 * the window leaves the result null.
 */
package jrex;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

public class WideToLongPivotDialog extends JDialog {

  /**
   * Candidate value columns; whatever remains at OK is reported under the values key.
   */
  private final SimpleListModel valueModel = new SimpleListModel();
  private final SimpleListModel preservedModel = new SimpleListModel();
  private ListMultimap<String, String> columns;
  private JButton btnCancel;
  private JButton btnOk;
  private JButton btnPreserve;
  private JLabel lblValues;
  private JLabel lblPreserved;
  private JList<String> lstPreserved;
  private JList<String> lstValues;
  private JScrollPane scrollPreserved;
  private JScrollPane scrollValues;

  public WideToLongPivotDialog(Window parent) {
    super(parent);
    // Modal, so setVisible in mapColumns does not return until dispose runs.
    setModal(true);
    setLocationRelativeTo(parent);
    initComponents();
    lstValues.setModel(valueModel);
    lstPreserved.setModel(preservedModel);
  }

  private void initComponents() {

    lblValues = new javax.swing.JLabel();
    lblPreserved = new javax.swing.JLabel();
    btnOk = new javax.swing.JButton();
    btnCancel = new javax.swing.JButton();
    btnPreserve = new javax.swing.JButton();
    scrollValues = new javax.swing.JScrollPane();
    lstValues = new javax.swing.JList<>();
    scrollPreserved = new javax.swing.JScrollPane();
    lstPreserved = new javax.swing.JList<>();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    lblValues.setText("Value Columns");
    lblValues.setName("lblValues"); // NOI18N

    lblPreserved.setText("Preserved Columns");
    lblPreserved.setName("lblPreserved"); // NOI18N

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

    btnPreserve.setText("Preserve >");
    btnPreserve.setName("btnPreserve"); // NOI18N
    btnPreserve.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnPreserveActionPerformed(evt);
      }
    });

    scrollValues.setName("scrollValues"); // NOI18N

    lstValues.setName("lstValues"); // NOI18N
    scrollValues.setViewportView(lstValues);

    scrollPreserved.setName("scrollPreserved"); // NOI18N

    lstPreserved.setName("lstPreserved"); // NOI18N
    scrollPreserved.setViewportView(lstPreserved);

    // The value list on the left, the Preserve button between, the preserved list on the right,
    // each list under its label; Cancel and OK sit in a row below, OK at the right edge.
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(lblValues)
                                            .addComponent(scrollValues, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(btnPreserve)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(lblPreserved)
                                            .addComponent(scrollPreserved, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)))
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
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(lblValues)
                            .addComponent(lblPreserved))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                            .addComponent(scrollValues, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                            .addComponent(btnPreserve)
                            .addComponent(scrollPreserved, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(btnOk)
                            .addComponent(btnCancel))
                    .addContainerGap())
    );

    pack();
  }

  private void btnCancelActionPerformed(ActionEvent evt) {
    dispose();
  }

  private void btnOkActionPerformed(ActionEvent evt) {
    columns = ArrayListMultimap.create();
    columns.putAll("preserved", preservedModel.getAll());
    columns.putAll("values", valueModel.getAll());
    dispose();
  }

  private void btnPreserveActionPerformed(ActionEvent evt) {
    // Moves the selection only when there is one, so no empty name reaches the pivot.
    String preserved = lstValues.getSelectedValue();
    if (valueModel.removeElement(preserved)) {
      preservedModel.addElement(preserved);
    }
  }

  public ListMultimap<String, String> mapColumns(PivotTableModel model) {
    valueModel.updateItems(model.getHeaders());
    // Blocks here until OK, Cancel or a window close disposes the dialog.
    setVisible(true);
    return columns;
  }
}
