package diagram.view;

import javax.swing.Icon;

import v.geom.Box;

/**
 * A label of an edge view: its text, icon, the box it takes and whether it is shown.
 */
public class EdgeLabel {
  private final String text;
  private final Icon icon;
  private final Box box;
  /**
   * All fields are fixed at construction; to change the text, icon, box or visibility, build a new
   * label.
   */
  private final boolean visible;

  public EdgeLabel(String text, Icon icon, Box box, boolean visible) {
    this.text = text;
    this.icon = icon;
    this.box = box;
    this.visible = visible;
  }

  public String getText() {
    return text;
  }

  public Icon getIcon() {
    return icon;
  }

  public Box getBox() {
    return box;
  }

  public boolean isVisible() {
    return visible;
  }
}
