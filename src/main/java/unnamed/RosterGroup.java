package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A roster group: its header in the roster list, and a row for each roster contact in the group.
 */
public class RosterGroup extends ItemGroup {
    /**
     * Group menu entries the default group leaves out. No group menu holds an invite entry, and
     * ItemGroup's menu does not hold infoLabel, so removing them changes nothing.
     */
    static final Widget inviteLabelEntry = null;
    static final Widget infoLabelEntry = ItemGroup.infoLabel;
    /**
     * The rows by contact.
     */
    Hashtable contactItems = new Hashtable();
    private Hashtable subscriptions = new Hashtable();

    RosterGroup(String name, CollapsibleList list, int priority) {
        super(name, list, priority);
    }

    /**
     * The contact's row in this group, or null.
     */
    ContactItem getPanel(Contact c) {
        return (ContactItem) contactItems.get(c);
    }

    /**
     * A new row, told of the contact's status texts. A gateway (an address without '@') gets a
     * transport row, named by the first part of its address: "icq" for icq.example.org.
     */
    ContactItem createContactItem(Contact c) {
        ContactItem item;
        if (c.id.indexOf('@') < 0 && !(c instanceof Room)) {
            int dot = c.id.indexOf('.');
            item = new TransportItem(c, dot > 0 ? c.id.substring(0, dot) : c.id);
        } else {
            item = new ContactItem(c);
        }
        subscriptions.put(item, EventBus.subscribe(new ElementPattern(ChatScreen.STATUS_TEXT, null, null), item));
        return item;
    }

    /**
     * A roster contact belongs here when it names this group, or names none and this is the
     * ungrouped group.
     */
    protected boolean isAllowed(Contact c) {
        if (!c.active) return false;
        if (c.groups.length == 0) return groupName.equals(ungroupedName);
        for (int i = 0; i < c.groups.length; i++) {
            if (groupName.equals(c.groups[i])) return true;
        }
        return false;
    }

    /**
     * Adds the contact's row (in name order, with its status text), refreshes it, or removes it
     * when the contact no longer belongs here; the group goes once it has no rows. Returns true if
     * anything changed.
     */
    public boolean refresh(Contact c) {
        ContactItem item = getPanel(c);
        boolean changed = false;
        if (isAllowed(c)) {
            if (item == null) {
                item = createContactItem(c);
                contactItems.put(c, item);
                Vector rows = container2.getGroupItems(this);
                String name = c.getName().toLowerCase();
                int i = 0;
                while (i < rows.size() && ((ContactItem) rows.elementAt(i)).contact.getName().toLowerCase().compareTo(name) < 0) {
                    i++;
                }
                container2.insertItem(this, item, i);
                if (c.status != null) item.onEvent(ChatScreen.STATUS_TEXT, new Object[] {c.id, c.status});
                changed = true;
            }
            changed |= item.refreshItems();
        } else if (item != null) {
            contactItems.remove(c);
            ((Subscription) subscriptions.remove(item)).cancel();
            container2.removeItem(this, item);
            changed = true;
        }
        if (container2.getGroupSize(this) == 0) {
            container2.removeItem(this);
            ItemGroup.groupsByName.remove(groupName);
            changed = true;
        }
        return changed;
    }
}
