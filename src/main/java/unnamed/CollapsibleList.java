/*
 * Shows a vertical list of group headers: each header is wrapped in a grid row with an arrow icon
 * and an optional separator, and its group of widgets stays outside the child list until the group
 * is opened. itemGroups maps each header to its GroupEntry, which holds the row grid and the item
 * vector, while items keeps the headers in display order. At most one group is open at a time.
 * expandGroup inserts the group's widgets into the children right after the header's row,
 * collapseGroup takes them out, and expandedItem records the open header. The removal, insertion,
 * move and swap methods keep selectedIndex and expandedItem in step with the children, closing the
 * open group before shifting rows and reopening it afterwards.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// List of group headers; selecting a header expands the items of its group below it.
public class CollapsibleList
  extends UIPanel
{
  /**
   * Keys are the header widgets passed to addItem, not their grid rows.
   */
  private Hashtable itemGroups = new Hashtable(5);
  public int selectedColor;
  public int indent;
  public int gap;
  /**
   * applyStyles copies a header color onto headers and icons only when it is above zero, so the -1
   * starting values leave the widgets' own colors.
   */
  private int headerBackground;
  private int headerDividerColor;
  public boolean collapsed;
  /**
   * Header whose items are currently among the children, or null when every group is closed.
   */
  public Widget expandedItem;
  /**
   * Icon shown beside a header while its group is closed; downImage replaces it while the group is
   * open.
   */
  public Bitmap background;
  private Bitmap downImage;
  private Vector items;
  private int headerTextColor ;
  private int headerFocusColor ;

  public CollapsibleList()
  {
    selectedColor = 0x00bbbbbb;
    indent = 0;
    gap = 2;
    headerBackground = 0x00aaaaaa;
    headerDividerColor = -1;
    collapsed = false;
    expandedItem = null;
    background = MenuList.arrowImage;
    downImage = Display.loadImage("/downimage.png");
    items = new Vector();
    headerTextColor = -1;
    headerFocusColor = -1;
    children = new Vector();
  }

  /**
   * With no fixed height, the result is the sum of the children's preferred heights, capped at two
   * thirds of the screen. For example, twelve 22 px rows (264) on a 300 px screen become 200.
   * Items of an open group count because they are children.
   */
  public final int getPreferredSize(PaintContext paintcontext)
  {
    if (fixedHeight == 0)
    {
      int i = 0;
      for (Enumeration e1 = getChildren().elements(); e1.hasMoreElements();)
      {
        Widget widget = (Widget)e1.nextElement();
        i += widget.getPreferredSize(paintcontext);
      }

      int i1 = 2 * Display.getInstance().getScreenHeight() / 3;
      if (i > i1)
        i = i1;
      measuredSize = i;
    }
    else
    {
      measuredSize = super.getPreferredSize(paintcontext);
    }
    return measuredSize;
  }

  protected void paintContent(PaintContext paintcontext, int i, int j)
  {
    super.paintContent(paintcontext, i, j);
  }

  public final void addPlainItem(Widget widget)
  {
    super.addItem(widget);
  }

  // Wraps the header in a row holding the arrow icon and, if gap > 0, a separator line below it.
  public final void addItem(Widget widget)
  {
    int columns = gap > 0 ? 2 : 1;
    MenuScreen screen = container;
    // Measuring needs a PaintContext, so before the list joins a screen it borrows the graphics of
    // the first registered screen.
    PaintContext paintcontext = (screen == null ? (MenuScreen)Display.getInstance().getScreens().elementAt(0) : screen).getGraphics();
    // Row height is the header's height plus gap. A 20 px header with gap 2 gives a 22 px grid:
    // slot 0 holds the icon row at 20 px and slot 1 holds the 2 px separator.
    FixedGrid grid = new FixedGrid(columns, widget.getPreferredSize(paintcontext) + (gap >= 0 ? gap : 0));
    grid.showBorder = false;
    FlowContainer row = new FlowContainer(2);
    row.showBorder = false;
    grid.setItem(row, 0, widget.getPreferredSize(paintcontext), 0);
    if (gap > 0)
    {
      FillBox separator = new FillBox(gap);
      separator.setForegroundColor(selectedColor);
      grid.setItem(separator, 1, gap, 0);
    }
    Label icon = new Label(background, "");
    // The icon column is as wide as the arrow bitmap, or zero when there is none.
    row.addChild(icon, 0, background != null ? background.getWidth() : 0, 0);
    widget.setFocusable(true);
    row.addChild(widget, 1, 100, 1);
    applyStyles(icon, widget);
    // The grid, not the header, becomes the panel child; the header itself is reached through
    // itemGroups and items.
    super.addItem(grid);
    items.addElement(widget);
    itemGroups.put(widget, new GroupEntry(grid));
  }

  /**
   * The vector is stored as is, so insertItem and removeItem later edit it directly. Items get
   * this list as parent but stay out of the children until their group is expanded.
   */
  public final void setGroupItems(Widget label, Vector vector)
  {
    addItem(label);
    GroupEntry groupentry = (GroupEntry)itemGroups.get(label);
    groupentry.items = vector;
    for (Enumeration enum1 = vector.elements(); enum1.hasMoreElements();)
    {
      Widget widget = (Widget)enum1.nextElement();
      widget.setFocusable(true);
      widget.setParent(this);
    }

  }

  /**
   * An open group is closed first so its items leave the children before the header's row goes.
   * Returns super.removeItem's result for the grid, or -1 when widget is not a header.
   */
  public final int removeItem(Widget widget)
  {
    GroupEntry groupentry = (GroupEntry)itemGroups.get(widget);
    if (expandedItem == widget)
      collapseGroup(widget);
    itemGroups.remove(widget);
    items.removeElement(widget);
    if (expandedItem == widget)
      expandedItem = null;
    if (groupentry != null)
    {
      return super.removeItem(groupentry.container);
    } else
    {
      return -1;
    }
  }

  public final void clear()
  {
    super.clear();
    itemGroups.clear();
    items.removeAllElements();
    expandedItem = null;
  }

  public final Vector getGroupItems(Widget widget)
  {
    GroupEntry groupentry = (GroupEntry)itemGroups.get(widget);
    if (groupentry != null)
      return groupentry.items;
    else
      return null;
  }

  public final int getGroupSize(Widget widget)
  {
    Vector vector = getGroupItems(widget);
    if (vector == null)
    {
      return 0;
    } else
    {
      return vector.size();
    }
  }

  /**
   * Does nothing when widget is not a header. If the group is open the item is also a child, so a
   * selection at or after it moves down one: selected 5 with the item removed at 3 becomes 4. An
   * open group that becomes empty is closed.
   */
  public final void removeItem(Widget widget, Widget widget1)
  {
    Vector vector = getGroupItems(widget);
    if (vector == null)
      return;
    if (expandedItem == widget)
    {
      int i = getChildren().indexOf(widget1);
      if (selectedIndex >= i && i >= 0)
        selectedIndex--;
      widget1.setFocused(false);
    }
    vector.removeElement(widget1);
    getChildren().removeElement(widget1);
    if (container != null)
      container.forgetItem(widget1);
    if (widget == expandedItem && vector.size() == 0)
      collapseGroup(widget);
    setDirty(true);
  }

  /**
   * When the group is open, the item also goes into the children at the grid's index + 1 + i; a
   * grid at 2 with i = 0 puts it at 3. A selection at or past the new child moves up by one so it
   * stays on its widget.
   */
  public final void insertItem(Widget widget, Widget widget1, int i)
  {
    Vector vector = getGroupItems(widget);
    if (vector != null)
      vector.insertElementAt(widget1, i);
    if (expandedItem == widget)
      getChildren().insertElementAt(widget1, getChildren().indexOf(((GroupEntry)itemGroups.get(widget)).container) + 1 + i);
    widget1.setParent(this);
    if (expandedItem == widget && selectedIndex >= getChildren().indexOf(widget1))
      selectedIndex++;
    widget1.setContainer(container);
    setDirty(true);
  }

  private void applyStyles(Widget widget, Widget widget1)
  {
    if (headerBackground > 0)
    {
      widget.setBackgroundColor(headerBackground);
      widget1.setBackgroundColor(headerBackground);
    }
    if (headerDividerColor > 0)
    {
      widget.dividerColor = headerDividerColor;
      widget1.dividerColor = headerDividerColor;
    }
    if (headerTextColor > 0)
    {
      widget.textColor = headerTextColor;
      widget1.textColor = headerTextColor;
    }
    if (headerFocusColor > 0)
    {
      widget.focusColor = headerFocusColor;
      widget1.focusColor = headerFocusColor;
    }
  }

  /**
   * Inside a MenuList that is not a MenuScreen, a selected header is reported as this list, so the
   * enclosing list treats it as one entry; other targets pass through.
   */
  public final Widget getTarget()
  {
    Widget widget = super.getTarget();
    if ((parent instanceof MenuList) && !(parent instanceof MenuScreen))
    {
      if (itemGroups.containsKey(widget))
        return this;
    }
    return widget;
  }

  public boolean handleKey(int i)
  {
    Display display = Display.getInstance();
    // FIRE on a header toggles its group unless the selected child consumes the key; the
    // key counts as handled either way.
    if (display.getGameAction(i) == Canvas.FIRE)
    {
      Widget widget = super.getTarget();
      if (itemGroups.containsKey(widget))
      {
        // The range check keeps elementAt from failing when nothing is selected.
        if (selectedIndex >= 0 && selectedIndex < getChildren().size() && !((Widget)getChildren().elementAt(selectedIndex)).handleKey(i))
        {
          setExpanded(widget);
          requestRepaint();
        }
        return true;
      } else
      {
        return false;
      }
    } else
    {
      return super.handleKey(i);
    }
  }

  /**
   * The comparison is taken before collapsing because collapseGroup clears expandedItem. Passing
   * the open header therefore just closes it, while passing another header closes the open one and
   * opens the new one.
   */
  public final void setExpanded(Widget widget)
  {
    boolean flag = widget != expandedItem;
    if (expandedItem != null)
      collapseGroup(expandedItem);
    if (flag)
      expandGroup(widget);
  }

  /**
   * Only opens a header that is not already open; calling it with the open header leaves that
   * group open.
   */
  public final void toggleGroup(Widget widget)
  {
    boolean flag = widget != expandedItem;
    if (!flag)
      return;
    setExpanded(widget);
  }

  /**
   * Non-headers are ignored. The selection is cleared before rows are removed so selectedIndex
   * never points past them. Afterwards the closed icon is restored, the header row is selected and
   * the list scrolls back to its first row.
   */
  private void collapseGroup(Widget widget)
  {
    GroupEntry groupentry = (GroupEntry)itemGroups.get(widget);
    if (groupentry == null)
    {
      return;
    } else
    {
      Vector vector = groupentry.items;
      setSelectedIndex(-1);
      int i = getChildren().indexOf(groupentry.container) + 1;
      for (int k = 0; k < vector.size(); k++)
        getChildren().removeElement(vector.elementAt(k));
      updateIndices(i);
      groupentry.getLabel().setIcon(background);
      selectChild(groupentry.container);
      expandedItem = null;
      firstVisible = 0;
      return;
    }
  }

  /**
   * Marks the panel and every child from index i onward dirty so that the shifted rows are laid
   * out and painted again.
   */
  private void updateIndices(int i)
  {
    dirty = true;
    int j = 0;
    for (Enumeration enum1 = getChildren().elements(); enum1.hasMoreElements();)
    {
      Widget widget = (Widget)enum1.nextElement();
      if (j >= i)
        widget.setDirty(true);
      j++;
    }

  }

  /**
   * When the painted child is the row of the currently targeted header, a FillBox strip is drawn
   * at the row's top and again one pixel above its bottom edge j, then the translation is undone.
   */
  protected void paintChild(PaintContext paintcontext, int i, Widget widget, int j, int k)
  {
    super.paintChild(paintcontext, i, widget, j, k);
    Widget widget1;
    GroupEntry groupentry;
    if ((widget1 = getTarget()) != null && (groupentry = (GroupEntry)itemGroups.get(widget1)) != null && groupentry.container == widget)
    {
      FillBox fillbox = new FillBox(1, indent);
      fillbox.paintContent(paintcontext, i, gap);
      paintcontext.translate(0, j - 1);
      fillbox.paintContent(paintcontext, i, gap);
      paintcontext.translate(0, -j + 1);
    }
  }

  /**
   * Items of closed groups are not among the children, so each group's items are given the screen
   * here explicitly.
   */
  public final void setContainer(MenuScreen menuscreen)
  {
    super.setContainer(menuscreen);
    for (Enumeration enum1 = itemGroups.elements(); enum1.hasMoreElements();)
    {
      GroupEntry groupentry = (GroupEntry)enum1.nextElement();
      Enumeration enum2 = groupentry.items.elements();
      while (enum2.hasMoreElements()) 
      {
        Widget widget = (Widget)enum2.nextElement();
        widget.setContainer(menuscreen);
      }
    }

  }

  /**
   * widget must be a header registered through addItem. An empty group is not opened; its header
   * row is just selected.
   */
  private void expandGroup(Widget widget)
  {
    GroupEntry groupentry = (GroupEntry)itemGroups.get(widget);
    Vector vector = groupentry.items;
    if (vector.size() > 0)
    {
      expandedItem = widget;
      setSelectedIndex(-1);
      groupentry.getLabel().setIcon(downImage);
      int i = getChildren().indexOf(groupentry.container) + 1;
      // The items go in as rows right after the header's row, where collapseGroup takes them out.
      for (int k = 0; k < vector.size(); k++)
        getChildren().insertElementAt(vector.elementAt(k), i + k);
      updateIndices(i);
    }
    selectChild(groupentry.container);
  }

  /**
   * Items of every group, open or closed, receive the new color too.
   */
  public final void setBackgroundColor(int i)
  {
    super.setBackgroundColor(i);
    for (Enumeration enum1 = itemGroups.elements(); enum1.hasMoreElements();)
    {
      GroupEntry groupentry = (GroupEntry)enum1.nextElement();
      Enumeration enum2 = groupentry.items.elements();
      while (enum2.hasMoreElements()) 
      {
        Widget widget = (Widget)enum2.nextElement();
        widget.setBackgroundColor(i);
      }
    }

  }

  /**
   * Returns a fresh array of the headers in display order.
   */
  public final Widget[] getItems()
  {
    Widget headers[] = new Widget[items.size()];
    items.copyInto(headers);
    return headers;
  }

  public final void setHeaderBackground(int i1)
  {
    headerBackground = i1;
    refreshStyles();
  }
  public final void setHeaderDividerColor(int i)
  {
    headerDividerColor = i;
    refreshStyles();
  }
  public final void setHeaderFocusColor(int i)
  {
    headerFocusColor = i;
    refreshStyles();
  }
  public final void setHeaderTextColor(int i)
  {
    headerTextColor = i;
    refreshStyles();
  }
  /**
   * Relies on the layout built by addItem: grid child 0 is the row, whose child 0 is the icon and
   * child 1 is the header.
   */
  private void refreshStyles()
  {
    for (Enumeration e1 = itemGroups.elements(); e1.hasMoreElements();)
    {
      GroupEntry ge = (GroupEntry)e1.nextElement();
      FlowContainer flowcontainer = (FlowContainer)ge.container.children[0];
      applyStyles(flowcontainer.children[0], flowcontainer.children[1]);
    }

  }

  /**
   * Moves the header at index i to index j in both items and children. The open group is closed
   * first so its items do not take up child indices, then reopened, and the moved row is selected.
   * Any exception, including an out-of-range index, ends the move silently.
   */
  public final void moveItem(int i, int j)
  {
    try
    {
      // Throws when nothing is selected, which ends the move without changes.
      ((Widget)(selectedIndex >= 0 ? getChildren().elementAt(selectedIndex) : null)).setFocused(false);
      Widget widget = expandedItem;
      if (expandedItem != null)
        collapseGroup(expandedItem);
      Widget widget2 = (Widget)items.elementAt(i);
      items.removeElement(widget2);
      items.insertElementAt(widget2, j);
      Widget widget3 = (Widget)getChildren().elementAt(i);
      getChildren().removeElement(widget3);
      getChildren().insertElementAt(widget3, j);
      if (widget != null)
        expandGroup(widget);
      selectChild(widget3);
    }
    catch (Exception exception)
    {}
  }
  /**
   * Swaps headers i and j in items and children. With i=1 and j=3 on [A,B,C,D], D moves to 1
   * giving [A,D,B,C], then B moves to 3 giving [A,D,C,B]. The earlier selection is restored only
   * if it was one of the two swapped rows.
   */
  public final void reorderItems(int i, int j)
  {
    try
    {
      // Putting i below j makes the second insert land correctly after the first one has shifted
      // the list.
      if (i > j)
      {
        int k = i;
        i = j;
        j = k;
      }
      Widget widget = null;
      if (selectedIndex >= 0 && selectedIndex < getChildren().size())
        widget = (Widget)getChildren().elementAt(selectedIndex);
      Widget widget1 = expandedItem;
      if (expandedItem != null)
        collapseGroup(expandedItem);
      Widget widget2 = (Widget)items.elementAt(j);
      Widget widget3 = (Widget)items.elementAt(i);
      items.removeElement(widget2);
      items.insertElementAt(widget2, i);
      items.removeElement(widget3);
      items.insertElementAt(widget3, j);
      Widget widget4 = (Widget)getChildren().elementAt(j);
      Widget widget5 = (Widget)getChildren().elementAt(i);
      getChildren().removeElement(widget4);
      getChildren().insertElementAt(widget4, i);
      getChildren().removeElement(widget5);
      getChildren().insertElementAt(widget5, j);
      if (widget1 != null)
        expandGroup(widget1);
      if ((widget == widget5 || widget == widget4) && getChildren().contains(widget))
        selectChild(widget);
    }
    catch (Exception exception)
    {}
  }
}
