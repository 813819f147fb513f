/*
 * A group named by string 77 with priority 1 that accepts every contact and removes itself from
 * its list and from the name registry once it is empty.
 */
package unnamed;

public final class DefaultGroup extends RosterGroup {
	private static Strings s = Strings.getInstance();
	
	DefaultGroup(CollapsibleList pList) {
		super(s.get(77), pList, 1);
	}
	
	public static RosterGroup find(CollapsibleList pList) {
		return (RosterGroup) ItemGroup.getGroup(s.get(77), pList, false);
	}
										
	protected final boolean isAllowed(Contact c) {
		return true;
	}
	
	/**
	 * The roster layout stays locked while the invite and info entries are removed from the
	 * superclass menu, then it is unlocked and repainted once.
	 */
	public final MenuList createTitleField() {
		final MenuScreen menu;
		(menu = RosterScreen.getInstance()).setLayoutLocked(true);
		MenuList c = super.createTitleField();
		c.remove(RosterGroup.inviteLabelEntry);
		c.remove(RosterGroup.infoLabelEntry);
		menu.setLayoutLocked(false);
		requestRepaint();
		return c;
	}
	
	public final boolean refresh(Contact c) {
		ContactItem item = (ContactItem) contactItems.get(c);
		
		boolean changed = false;
		final RosterScreen menu = RosterScreen.getInstance();
		int prevGroupSize = container2.getGroupSize(this);
		
		final boolean createItem = item == null;
		
		// An existing item is refreshed even when its contact is invisible; a new item is created
		// only when the contact is visible or the roster shows all contacts.
		if(item != null || c.isVisible() || menu.isShowingAll()) {
			if(createItem) {
				item = createContactItem(c);
				contactItems.put(c, item);
				changed = true;
				container2.insertItem(this, item, 0);
			}
			
			changed |= item.refreshItems();
		}
			
		// drop the group once it has no items left
		if(container2.getGroupSize(this) == 0) {
			container2.removeItem(this);
			ItemGroup.groupsByName.remove(this.text);
			
			if(prevGroupSize != 0) changed = true;
		}
		
		return changed;
	}
}
