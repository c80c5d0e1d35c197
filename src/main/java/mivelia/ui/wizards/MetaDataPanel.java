/*
 * A Swing option panel for an encryption's metadata. It holds one text component per UserMeta key,
 * currently AUTHOR and COMMENTS. Callers may prefill the fields through putPrevious and add
 * populating buttons that write into the same components. A toggle button shows or hides the row
 * of those buttons. After the panel closes, getInputs reads the texts back as a new map.
 */
package mivelia.ui.wizards;

import mivelia.io.WzdMeta.UserMeta;
import mivelia.ui.bits.OptionPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Asks for the metadata of an encryption: an author and comments. Populating buttons, in a row
 * that a small toggle shows or hides, fill the fields.
 */
@SuppressWarnings("serial")
public class MetaDataPanel extends OptionPanel {

  /**
   * Holds only the AUTHOR and COMMENTS components created in the constructor. Populators and
   * putPrevious edit these components directly.
   */
  private final Map<UserMeta, JTextComponent> fields = new EnumMap<>(UserMeta.class);
  /**
   * The populating buttons go in this row. It is visible at start, which is why the toggle's first
   * icon is the expanded one.
   */
  private final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

  private MetaDataPanel() {
    fields.put(UserMeta.AUTHOR, new JTextField(30));
    fields.put(UserMeta.COMMENTS, new JTextArea(6, 30));

    JPanel top = new JPanel(new BorderLayout(8, 8));
    top.add(new JLabel("Author:"), BorderLayout.WEST);
    top.add(fields.get(UserMeta.AUTHOR), BorderLayout.CENTER);
    top.add(new JLabel("Comments:"), BorderLayout.SOUTH);
    // The icon shows the row's state. icon(true) matches the row being visible on first display.
    JButton toggle = new JButton(icon(true));
    toggle.setToolTipText("Show or hide the buttons that fill in the fields");
    toggle.setBorderPainted(false);
    toggle.setContentAreaFilled(false);
    // The row's visibility is flipped first, and the icon is then picked from the new state. With
    // the row visible, one click hides it and shows the collapsed icon.
    toggle.addActionListener(e -> {
      buttonRow.setVisible(!buttonRow.isVisible());
      toggle.setIcon(icon(buttonRow.isVisible()));
      // Re-lays out the panel, because hiding or showing the row changes the space the other parts
      // get.
      revalidate();
    });
    JPanel toggled = new JPanel(new BorderLayout());
    toggled.add(toggle, BorderLayout.WEST);
    toggled.add(buttonRow, BorderLayout.CENTER);

    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.add(top, BorderLayout.NORTH);
    content.add(new JScrollPane(fields.get(UserMeta.COMMENTS)), BorderLayout.CENTER);
    content.add(toggled, BorderLayout.SOUTH);
    setupPanel("MetaData", "Describe this encryption", null, content,
        Arrays.asList(CANCEL_BUTTONER.clickFor(this), OKAY_BUTTONER.clickFor(this)));
  }

  private static Icon icon(boolean expanded) {
    // Uses the current look and feel's tree icons. When the look and feel has no icon under that
    // key, FallbackECIcon is used instead.
    Icon ic = UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon");
    return ic != null ? ic : new FallbackECIcon(!expanded);
  }

  /**
   * Creates the panel.
   *
   * @return the panel
   */
  public static MetaDataPanel getPanel() {
    return new MetaDataPanel();
  }

  /**
   * Fills the fields with earlier answers.
   *
   * @param previous the answers by field
   */
  public void putPrevious(Map<UserMeta, String> previous) {
    // Every key in previous must be one of the keys in fields. Any other key finds no component
    // and the call fails.
    previous.forEach((k, v) -> fields.get(k).setText(v));
  }

  /**
   * Adds a button that fills the fields.
   *
   * @param label the button's label
   * @param populator called with the fields when the button is pressed
   */
  public void addPopulatingButton(String label, Consumer<Map<UserMeta, JTextComponent>> populator) {
    JButton b = new JButton(label);
    // The populator gets the live map, so text it sets appears in the fields at once.
    b.addActionListener(e -> populator.accept(fields));
    buttonRow.add(b);
    // Buttons may be added after the panel is built, so the layout is refreshed to show the new
    // button.
    revalidate();
  }

  /**
   * The texts of the fields.
   *
   * @return the texts by field
   */
  public Map<UserMeta, String> getInputs() {
    // A new map is built each time, so editing the result does not change the fields.
    Map<UserMeta, String> result = new EnumMap<>(UserMeta.class);
    fields.forEach((k, v) -> result.put(k, v.getText()));
    return result;
  }
}
