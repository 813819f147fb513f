/*
 * Labels that name groups in a CollapsibleList and keep their display order across sessions.
 * Static initialization loads the saved order of names from SessionConfig into groupOrder. Each
 * constructor registers its group in groupsByName, places a new name in groupOrder by priority,
 * saves the order, and bubble-sorts the list items to match. expand starts a move mode in which
 * keys swap the group with its neighbours in both the list and groupOrder; collapse restores the
 * colours and saves the order again. getOrCreateGroup maps names to groups and builds missing ones
 * as RosterGroup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class ItemGroup extends Label {
	private int priority = 1;
	
	static Strings s = Strings.getInstance();
	public static String ungroupedName = s.get(733);
	private static String topGroupName;
	
	protected CollapsibleList container2 = null;
	
	public static Label infoLabel;
	public static Label titleLabel;
	
	public String groupName;
	public boolean hidden = false;
	
	/**
	 * Every constructed group is stored here under its name; a later group replaces an earlier one
	 * with the same name.
	 */
	public static Hashtable groupsByName;
	/**
	 * Group names in display order, loaded during static initialization and written back by
	 * saveGroupOrder as group elements that each hold a name child.
	 */
	private static Vector groupOrder;
	
	public static ItemGroup expandedGroup;
	private int defaultSize = Layout.adjustColor(Theme.colorBackground, -50);
	private int expandedForeground;
	
	private static MenuList emptyTitle = null;
	public static MenuList titleField = null;
	static {
		s.get(77);
		topGroupName = s.get(735);
		
		infoLabel = new Label(s.get(740));
		titleLabel = new Label(s.get(741));
		
		// Both collections are created here, before loadGroupOrder fills groupOrder.
		groupsByName = new Hashtable();
		groupOrder = new Vector();
		
		expandedGroup = null;
		
		loadGroupOrder();
		
		emptyTitle = new MenuList("");
		
		titleField = new MenuList(s.get(37));
		emptyTitle.add(titleField);
	}
	
	private static void loadGroupOrder() {
		groupOrder.removeAllElements();
		
		byte[] serializedGroupOrder = SessionConfig.getInstance().load(SessionConfig.groupsKey.getBytes());
		// Nothing is loaded when no bytes are stored, and a name stored twice is kept only once.
		if(serializedGroupOrder != null && serializedGroupOrder.length > 0) {
			Element xml = XmlWriter.parse(serializedGroupOrder);
			Element[] groupEls = xml.getChildren(null, "group");
			for(int i = 0; i < groupEls.length; i++) {
				String groupName = groupEls[i].getChild(null, "name").getText();
				if(!groupOrder.contains(groupName))
					groupOrder.addElement(groupName);
			}
		}
	}
	
	protected ItemGroup(String pName, CollapsibleList pList, int ptPriority) {
		super(pName);
		
		expandedForeground = Layout.adjustColor(Theme.colorBackground, -25);
		
		setMinSize(42);
		
		priority = ptPriority;
		
		// A group named like the hidden group (by value, as names come from contacts and storage)
		// is marked hidden.
		if(pName.equals(Room.hiddenGroupName))
			hidden = true;
		
		new StringBuffer().append("groupName ").append(pName).toString();
		DebugLog.reset();
		groupName = pName;
		container2 = pList;
		
		if(!Display.getCanvas().hasPointerEvents())
			setFrame(emptyTitle);
		
		TextFont inputFont = Theme.fontSmall;
		TextFont f = TextFont.createFont(inputFont.font.getFace(), Font.STYLE_BOLD, inputFont.font.getSize());
		this.font = f;
		
		Vector groupItems = new Vector();
		
		ItemGroup.groupsByName.put(pName, this);
		
		// Only a name not yet in the order is placed and saved. A priority other than 0, 1 or 2
		// leaves the name out of the order, but the order is still saved.
		if(!ItemGroup.groupOrder.contains(pName)) {
			if(ptPriority == 2) {
				ItemGroup.groupOrder.addElement(pName);
				
			} else if(ptPriority == 0) {
				ItemGroup.groupOrder.insertElementAt(pName, 0);
			} else if(ptPriority == 1) {
				// Scans from the end for the last ordered group with priority below 2 and inserts
				// after it, skipping names that have no live group; if none qualifies, the name
				// goes last. Example: order Top(0), A(1), Z(2) plus new B(1) gives Top, A, B, Z.
				int nextIndex = ItemGroup.groupOrder.size();
				for(int i = ItemGroup.groupOrder.size() - 1; i >= 0; i--) {
					String existingGroupLabel = (String) ItemGroup.groupOrder.elementAt(i);
					ItemGroup existingGroup = ItemGroup.getGroup(existingGroupLabel, pList, false);
					if(existingGroup == null)
						continue;
					
					// insert after the last group with a priority below 2
					if(existingGroup.priority < 2) {
						nextIndex = i + 1;
						break;
					}
				}
				ItemGroup.groupOrder.insertElementAt(pName, nextIndex);
			}
			
			saveGroupOrder();
		}
			
		pList.setGroupItems(this, groupItems);
		
		sortByOrder();
		applyCollapse();
	}
	
	@Override
	protected final void paintContent(final PaintContext c, final int width, final int height) {
		final int prevForegroundColor = this.foregroundColor;
	
		final TextFont prevFont = this.font;
		
		if(isFocused()) {
			TextFont f = TextFont.createFont(prevFont.font.getFace(), Font.STYLE_BOLD, prevFont.font.getSize());
			this.font = f;
			this.setForegroundColor(Theme.colorMuted);
		}
		
		super.paintContent(c, width, height);
		
		this.setForegroundColor(prevForegroundColor);
		this.font = prevFont;
	}
	
	public static void resetLabels() {
		s.get(77);
		topGroupName = s.get(735);
		
		titleLabel.setText(s.get(741));
	}
	
	/**
	 * Only hidden groups change: their background and divider colours are darkened by 13 through
	 * Layout.adjustColor.
	 */
	public final void applyCollapse() {
		if(hidden) {
			int prevBackgroundColor = this.backgroundColor;
			final int prevMarginLeft = this.dividerColor;
			this.setBackgroundColor(Layout.adjustColor(prevBackgroundColor, -13));
			this.dividerColor = Layout.adjustColor(prevMarginLeft, -13);
		}
	}
	
	static void saveGroupOrder() {
		final SessionConfig session = SessionConfig.getInstance();
		final Element xml = new Element("groups", "groups");
		for(Enumeration e = groupOrder.elements(); e.hasMoreElements(); ) {
			String groupNamee = (String) e.nextElement();
			Element groupEl = xml.addChild(null, "group");
			Element nameTextEl = groupEl.addChild(null, "name");
			nameTextEl.setText(groupNamee);
		}
		
		session.store(SessionConfig.groupsKey.getBytes(), XmlWriter.serialize(xml));
		session.commit();
	}
	
	/**
	 * Bubble sort by position in groupOrder, repeating passes until one makes no swap. Every list
	 * item must be an ItemGroup, and a name missing from groupOrder has index -1, so it sorts
	 * first.
	 */
	private void sortByOrder() {
		boolean swapped = true;
		while(swapped == true) {
			swapped = false;
			Widget[] groupItems = container2.getItems();
			for(int i = 0; i < groupItems.length - 1; i++) {
				final ItemGroup group1 = (ItemGroup) groupItems[i];
				final ItemGroup group2 = (ItemGroup) groupItems[i + 1];
				if(groupOrder.indexOf(group1.groupName) > groupOrder.indexOf(group2.groupName)) {
					container2.reorderItems(i, i + 1);
					swapped = true;
				}
			}
		}
	}

	/**
	 * Stores the divider, focus, text and foreground colours in tag so that collapse can restore
	 * them. collapse must therefore follow expand.
	 */
	public final void expand() {
		container2.toggleGroup(this);
		if(this == container2.expandedItem)
			container2.setExpanded(this);
		
		expandedGroup = this;
		this.tag = new int[] {this.dividerColor, this.focusColor, this.getTextColor(), this.foregroundColor };
		
		this.dividerColor = defaultSize;
		this.focusColor = defaultSize;
		this.textColor = defaultSize;
		this.setForegroundColor(expandedForeground);
	}
	
	public final void collapse() {
		this.setDirty(true);
		expandedGroup = null;
		
		int[] prevSize = (int[]) this.tag;
		
		this.dividerColor = prevSize[0];
		this.focusColor = prevSize[1];
		this.textColor = prevSize[2];
		this.setForegroundColor(prevSize[3]);
		
		// Saving here keeps any moves made while the group was expanded.
		saveGroupOrder();
	}
	
	public final boolean handleKey(int keyCode) {
		// There are three cases. With no group expanded, the key passes to the superclass. A key
		// reaching another group while one is expanded swaps the two and ends the move. Otherwise
		// the key acts on this expanded group.
		if(expandedGroup == null) {
			return super.handleKey(keyCode);
		} else if(expandedGroup != null && expandedGroup != this) {
			int selfIndex = 0, shiftIndex = 0;
			Widget[] groupItems = container2.getItems();
			final boolean layoutLocked = RosterScreen.getInstance().isLayoutLocked();
			// The layout stays locked during the swap and collapse, then returns to its earlier
			// state.
			RosterScreen.getInstance().setLayoutLocked(true);
			for(int i = 0; i < groupItems.length; i++) {
				if(groupItems[i] == this) {
					selfIndex = i;
				} else if(groupItems[i] == expandedGroup) {
					shiftIndex = i;
				}
			}
			
			ItemGroup.swapGroups(container2, shiftIndex, selfIndex, false);
			expandedGroup.collapse();
			((Group) this.parent).setSelectedIndex(-1);
			((Group) ((Group) this.parent).parent).setSelectedIndex(-1);
			this.setFocused(false);
			RosterScreen.getInstance().setLayoutLocked(layoutLocked);
			this.requestRepaint();
			return true;
		}
		
		// Every key is consumed here: UP and DOWN move the group one place within bounds, FIRE
		// ends the move mode, and other keys do nothing.
		final int gameKey = Display.getCanvas().getGameAction(keyCode);
			
		switch (gameKey) {
			case Canvas.DOWN:
				int i = 0;
				Widget[] groupItems = container2.getItems();
				for(int j = 0; j < groupItems.length; j++) {
					if(groupItems[j] == this) {
						i = j;
						break;
					}
				}
				if(i < container2.getItems().length - 1)
					ItemGroup.swapGroups(container2, i, i + 1, true);
				break;
				
			case Canvas.UP:
				int i2 = 0;
				Widget[] groupItems2 = container2.getItems();
				for(int j = 0; j < groupItems2.length; j++) {
					if(groupItems2[j] == this) {
						i2 = j;
						break;
					}
				}
				if(i2 > 0)
					ItemGroup.swapGroups(container2, i2, i2 - 1, true);
				break;
			case Canvas.FIRE:
				collapse();
				break;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				break;
		}
		
		return true;
	}

	/**
	 * Swaps the two names where they sit in groupOrder, then reorders the list. Example: order A,
	 * B, C with indices 0 and 1 gives B, A, C.
	 */
	private static void swapGroups(CollapsibleList container, int fromIndex, int toIndex, boolean animate) {
		Widget[] groupItems = container.getItems();
		final ItemGroup group1 = (ItemGroup) groupItems[fromIndex];
		final ItemGroup group2 = (ItemGroup) groupItems[toIndex];
	
		int index1 = groupOrder.indexOf(group1.groupName);
		int index2 = groupOrder.indexOf(group2.groupName);
		
		groupOrder.setElementAt(group2.groupName, index1);
		groupOrder.setElementAt(group1.groupName, index2);
		
		if(animate)
			container.reorderItems(fromIndex, toIndex);
		else {
			container.reorderItems(fromIndex, toIndex);
			// Marks the items between the two indices dirty; when fromIndex is greater than
			// toIndex, the loop marks none.
			for(int j = fromIndex; j <= toIndex; j++) {
				groupItems[j].setDirty(true);
			}
		}
	}

	public MenuList createTitleField() {
		// A menu ten pixels from the left, as wide as the canvas minus twenty, placed at the
		// frame's scroll offset and registered as a sub-screen of the roster.
		MenuList c = Layout.createMenu(s.get(15), 10, getFrame().getScrollTop(), Display.getCanvas().getWidth() - (10 * 2), ItemGroup.titleLabel);
		
		RosterScreen.getInstance().addSubScreen(c);
		
		return c;
	}
	
	public static ItemGroup getGroup(String label, CollapsibleList list, boolean create) {
		return getOrCreateGroup(label, list, create, -1);
	}
	
	// looks up a group by label and, if asked to, creates a missing one
	public static ItemGroup getOrCreateGroup(String groupLabel, CollapsibleList list, boolean create, int priority) {
		// The noGroup key is stored under ungroupedName, so both names lead to the same group.
		if(groupLabel.equals(Keys.noGroup)) {
			groupLabel = ungroupedName;
		}
		
		ItemGroup g = (ItemGroup) groupsByName.get(groupLabel);
		if(g == null && create) {
			new StringBuffer().append("getGroup groupLabel == null ").append(groupLabel).toString();
			DebugLog.reset();
			// A missing group gets the given priority; otherwise the top group name gets priority
			// 0 and other names get 1. The hidden group name is never created and yields null. The
			// constructor adds each new group to groupsByName.
			if(priority != -1) {
				g = new RosterGroup(groupLabel, list, priority);
			} else if(groupLabel.equals(ItemGroup.topGroupName)) {
				g = new RosterGroup(ItemGroup.topGroupName, list, 0);
			} else if(groupLabel.equals(Room.hiddenGroupName)){
				g = null;
			} else {
				g = new RosterGroup(groupLabel, list, 1);
			}
		}
		return g;
	}
}
