/*
 * A focusable roster row for one contact: an avatar column beside a two-row grid that holds the
 * display name and, below it, small icons (unread marker, presence, SMS) followed by status text.
 * Shared labels, menu widgets and presence bitmaps live in static fields that the static
 * initializer fills once. Avatars load lazily: the first paint calls activate, which queues the
 * row in loadedChats and schedules a timer task whose flushPending calls updateAvatar. getAvatar
 * then reads the loader cache or starts a request that AvatarCallback completes. RosterList
 * activates and deactivates rows around the painted range, and rebuildItems builds the static
 * popup menu that openChat and findRowItem later read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle lets RosterList switch avatar loading on and off for each row; EventListener delivers
 * status text through onEvent.
 */
public class ContactItem extends FlowContainer implements EventListener, Lifecycle {
    /**
     * Replaced in the constructor by a label showing the scaled default avatar; updateAvatar and
     * deactivate swap its icon.
     */
    public Label avatarItem = new Label("");
    /**
     * Created on the first refreshItems call that finds an SMS account for the contact, then
     * reused on later rebuilds.
     */
    private Label smsItem = null;
    private Label iconItem = new Label("");
    private Label nameText = new Label("");
    private Label textItem = new Label("");
    /**
     * Rebuilt by every refreshItems call, so the constructor's version is replaced by the
     * refreshItems call at the end of the constructor.
     */
    private FlowContainer contentRow = null;
    private FixedGrid layoutGrid;
    public Contact contact;
    /**
     * Unread marker, created once and added to the icon row only while the contact has unread
     * messages.
     */
    private Label pendingIcon;
    /**
     * True from activate until deactivate; updateAvatar shows a real avatar only while it is set.
     */
    private boolean loaded = false;
    static Strings  strings;
    public static Label sendSmsLabel;
    public static Label addNumberLabel;
    private static Bitmap[] presenceIconsDesktop;
    private static Bitmap[] presenceIconsPhone;
    private static Bitmap defaultAvatar;
    private static Bitmap smsIcon;
    public static Bitmap messageIcon;
    public static int tickCount;
    public static int tickRate;
    /**
     * Entries are Object[]{menu widget, template label, address}. rebuildItems clears and refills
     * the vector on pointer-motion devices, and findRowItem searches it. Because it is static, it
     * describes only the most recently built menu.
     */
    private static Vector pendingRows = new Vector();
    /**
     * Used as the focused row's background in paintContent and as the row's textColor.
     */
    private static int highlightColor = 0x627aad;
    /**
     * The popup menu last built by rebuildItems, shared by all rows; openChat reads its tag.
     */
    public static MenuList chatView = null;
    /**
     * Non-null only when rebuildItems built the collapsible per-resource list; openChat then
     * prefers the tag of its expanded group over chatView's tag.
     */
    public static CollapsibleList chatList = null;
    private static Label lastItem = null;
    private static Vector rowItems = null;
    private static Bootstrap session;
    public static MenuList headerBar;
    public static Label headerTitle;
    public static int bubbleLimit;
    public static Label labelSubject;
    public static Label labelWrite;
    public static Label labelChat;
    public static Label labelForward;
    public static Label labelProfile;
    public static Label labelCopy;
    private static Label labelJoin;
    /**
     * Side length in pixels to which the default avatar is scaled.
     */
    public static int rowHeight;
    private static Label fromLabel;

    static {
        strings = Strings.getInstance();
        sendSmsLabel = new Label(strings.get(57));
        addNumberLabel = new Label(strings.get(55));
        Layout.adjustColor(Theme.colorBackground, -20);
        session = Bootstrap.instance();
        Layout.adjustColor(Theme.colorDark, 20);
        labelSubject = new Label(strings.get(736));
        labelWrite = new Label(strings.get(700));
        labelChat = new Label(strings.get(701));
        labelForward = new Label(strings.get(920));
        labelProfile = new Label(strings.get(754));
        labelCopy = new Label(strings.get(916));
        labelJoin = new Label(strings.get(250));
        fromLabel = new Label(strings.get(759) + ":");
        rowHeight = 40;
        // headerBar becomes each row's frame on devices without pointer events (see the
        // constructor).
        headerBar = new MenuList("");
        headerTitle = new Label(strings.get(37));
        headerBar.add(headerTitle);

        // Both arrays are indexed by presence index. Desktop slots 6 and 7 hold the room icons
        // pickIcon returns for Room contacts; the phone array leaves 6 and 7 null. Writing
        // slot 7 needs presenceTokens to have at least eight entries.
        presenceIconsDesktop = new Bitmap[PresenceNames.presenceTokens.length];
        presenceIconsPhone = new Bitmap[PresenceNames.presenceTokens.length];
        presenceIconsDesktop[0] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[1]+".png");
        presenceIconsPhone[0] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[1]+"_phone.png");
        presenceIconsDesktop[1] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[1]+".png");
        presenceIconsPhone[1] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[1]+"_phone.png");
        presenceIconsDesktop[2] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[2]+".png");
        presenceIconsPhone[2] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[2]+"_phone.png");
        presenceIconsDesktop[3] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[3]+".png");
        presenceIconsPhone[3] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[3]+"_phone.png");
        presenceIconsDesktop[4] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[3]+".png");
        presenceIconsPhone[4] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[3]+"_phone.png");
        presenceIconsDesktop[5] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[5]+".png");
        presenceIconsPhone[5] = Display.loadImage("/presence_"+PresenceNames.presenceTokens[5]+"_phone.png");
        presenceIconsDesktop[6] = Display.loadImage("/muc.png");
        presenceIconsDesktop[7] = Display.loadImage("/muc-offline.png");
        Display.loadImage("/menuarrow.png");

        defaultAvatar = Display.loadImage("/user.png");
        if (Display.getCurrent().getWidth()>Display.getCurrent().getHeight()) {if (Display.getCurrent().getWidth()<300) rowHeight=40;} else {if (Display.getCurrent().getHeight()<300) rowHeight=40;}
        // The default avatar is scaled once to a rowHeight square and shared by every row.
        defaultAvatar = defaultAvatar.scale(rowHeight,rowHeight);
        smsIcon = Display.loadImage("/sms_16.png");
        messageIcon = Display.loadImage("/message.png");
    }


    /**
     * Rooms (Room) get icon 6 if findPresence(null) finds an item, else icon 7, whatever
     * presenceIndex is. Otherwise an item of kind 1 picks the phone icon, and kind 0 or no item
     * picks the desktop icon. Any other kind returns null.
     */
    public static Bitmap pickIcon(Contact contact, String jid, int presenceIndex) {
        Presence item = null;
        if (contact != null) {
            if (contact instanceof Room) {
                if (contact.findPresence(null) != null)
                    return presenceIconsDesktop[6];
                else
                    return presenceIconsDesktop[7];
            }
        }
        if (contact != null) {
            // A given address selects the presence of that resource; without one,
            // findPresence(null) is asked instead.
            if (jid != null) item = contact.findPresence(jid);
            else item = contact.findPresence(null);
        }
        // An index outside the arrays returns null. refreshItems then falls back to pickIcon(null,
        // null, 5), which with no contact leaves item null and so yields desktop icon 5.
        if (presenceIndex >= 0 && presenceIndex < presenceIconsDesktop.length) {
            if (item != null && item.kind == 1)
                return presenceIconsPhone[presenceIndex];
            else if (item == null || item.kind == 0)
                return presenceIconsDesktop[presenceIndex];
        }
        return null;
    }


    /**
     * super(2) creates two columns: the avatar at index 0 and the name/status grid at index 1.
     */
    public ContactItem(Contact contact) {
        super(2);
        this.contact = contact;

        avatarItem = new Label(defaultAvatar, (byte)0);
        avatarItem.setFocusable(false);
        avatarItem.alignment = Graphics.TOP | Graphics.LEFT;
        iconItem = new Label(buildIcon());
        iconItem.setFocusable(false);
        iconItem.alignment = Graphics.LEFT;

        textItem.font = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textItem.setForegroundColor(11184810);
        textItem.setFocusable(false);
        contentRow = new FlowContainer(2);
        // Initial icon row: a 16-wide presence icon and the status text at width 100. refreshItems
        // replaces this row.
        contentRow.addChild(iconItem, 0, 16, 0);
        contentRow.addChild(textItem, 1, 100, 1);
        contentRow.setFocusable(false);
        contentRow.showBorder = false;
        // Two rows: nameText on top, with the icon and status row below it.
        layoutGrid = new FixedGrid(2, 42);
        layoutGrid.setItem(nameText, 0, 100, 1);
        layoutGrid.setItem(contentRow, 1, 100, 1);
        layoutGrid.showBorder = false;
        layoutGrid.setFocusable(false);
        SessionStore store = SessionStore.getInstance();
        int requestedWidth = 0;
        // Without avatars, the avatar column is given width 0.
        if (store.showAvatars) {
            requestedWidth = 48;
        }
        addChild(avatarItem, 0, requestedWidth, 0);
        addChild(layoutGrid, 1, 100, 1);

        nameText.setFocusable(false);
        setFocusable(true);
        this.showBorder=false;
        this.container = RosterScreen.getInstance();

        // Rows on non-touch devices get headerBar as their frame.
        if (!Display.getCurrent().hasPointerEvents()) {
            setFrame(headerBar);
        }

        textColor=highlightColor;
        // Fills in the icon and the name. The avatar stays the default here because loaded is
        // still false, so updateAvatar changes nothing.
        refreshItems();
    }


    public final int getPreferredSize(PaintContext pc) {
        return super.getPreferredSize(pc);
    }


    /**
     * The focused highlight applies only to this paint. The saved background is restored
     * afterwards, so backgroundColor keeps the unfocused value.
     */
    protected final void paintContent(PaintContext pc, int width, int height) {
        int bg = backgroundColor;
        if (isFocused()) {
            this.setBackgroundColor(highlightColor);
        }
        super.paintContent(pc, width, height);
        boolean pendingLoad = false;
        // The first paint of an unloaded row activates it and requests another repaint, so the row
        // is drawn again once avatar loading has started.
        if (!loaded) {
            pendingLoad = true;
            activate();
        }
        // Separator line across the last pixel row of the row.
        pc.setColor(0xcccccc);
        pc.drawLine(0, (height)-1, width, (height)-1);
        this.setBackgroundColor(bg);
        if (pendingLoad) {
            this.setDirty(true);
            this.requestRepaint();
        }
    }


    /**
     * Returns true when anything visible changed, and always true while the contact has unread
     * messages. The icon row is rebuilt on every call, whether or not anything changed.
     */
    public final boolean refreshItems() {
        boolean result = false;
        result |= updateAvatar();
        Bitmap bmp = buildIcon();
        if (bmp == null)
            bmp = pickIcon(null, null, 5);
        if (iconItem.icon != bmp) {
            result = true;
            iconItem.setIcon(bmp);
        }
        String text = contact.getDisplayName();
        if (!nameText.text.equals(text)) {
            result = true;
            nameText.setText(text);
            TextFont font = TextFont.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            nameText.font = font;
        }
        // Icon order: unread marker, presence icon, SMS icon, then status text. An unread contact
        // with an SMS account gives four entries: three 16-wide slots at indexes 0 to 2 and the
        // text at index 3 with width 100.
        Vector icons = new Vector(5);
        if (contact.hasUnread()) {
            result = true;
            if (pendingIcon == null)
                pendingIcon = new Label(messageIcon);
            icons.addElement(pendingIcon);
        }
        icons.addElement(iconItem);
        String smsAccount = AccountStore.getInstance().lookup(contact.id);
        if (smsAccount != null) {
            if (smsItem == null) {
                smsItem = new Label(smsIcon);
            }
            icons.addElement(smsItem);
        }
        icons.addElement(textItem);
        contentRow = new FlowContainer(icons.size());
        for (int i = 0; i < icons.size() - 1; i++) {
            contentRow.addChild((Widget)icons.elementAt(i), i, 16, 0);
        }
        contentRow.addChild((Widget)icons.elementAt(icons.size()-1), icons.size() - 1, 100, 1);
        contentRow.showBorder = false;
        contentRow.setFocusable(false);
        layoutGrid.setItem(contentRow, 1, 100, 1);

        // The combined result is passed to setDirty, overriding the value that updateAvatar set.
        this.setDirty(result);
        return result;
    }


    /**
     * TransportItem overrides this method. refreshItems replaces a null result with desktop icon
     * 5.
     */
    protected Bitmap buildIcon() {
        int pIndex = contact.getPresenceIndex();
        return pickIcon(contact, null, pIndex);
    }


    /**
     * Called from refreshItems, flushPending, AvatarCallback and AvatarRetryTask. While loaded is
     * false it never touches the icon. Otherwise it swaps in getAvatar's bitmap when that bitmap
     * differs by equals. A call that changes nothing passes false to setDirty.
     */
    public final boolean updateAvatar() {
        boolean result = false;
        if (loaded) {
            Bitmap bmp = getAvatar();
            if (!bmp.equals(avatarItem.icon)) {
                result = true;
                avatarItem.setIcon(bmp);
            }
        }
        this.setDirty(result);
        return result;
    }


    /**
     * On a cache miss this returns the default avatar and fires a new request on every call until
     * the cache is filled. AvatarCallback then calls updateAvatar again.
     */
    protected Bitmap getAvatar() {
        Bitmap result = defaultAvatar;
        if (contact.avatarKey != null) {
            Loader loader = session.getLoader();
            Object[] cacheEntry = loader.lookup(contact.avatarKey);
            if (cacheEntry == null) {
                result = defaultAvatar;
                loader.request(contact.id).addListener(new AvatarCallback(this, loader));
            } else {
                // The second slot of the cache entry is decoded as the image bytes.
                byte[] bytes = (byte[]) cacheEntry[1];
                try {
                    result = Bitmap.fromBytes(bytes, bytes.length);
                } catch (OutOfMemoryError oome) {
                    session.showError(1, 35, 35, strings.get(923));
                }
            }
        } else {
            result = defaultAvatar;
        }
        return result;
    }

    
    /**
     * Opens the chat for this row's contact. The row is pushed onto the history only when the
     * screen is switching to a different contact.
     */
    public final void openChat() {
        RosterScreen display = RosterScreen.getInstance();
        Contact selected = this.contact;
        if (display.getContact() != selected) {
            display.history.push(this);
        }
        if (selected != null) {
            // With unread messages, the first conversation whose message vector is non-empty is
            // opened by its tag; each entry is Object[]{tag, Vector}.
            if (selected.hasUnread()) {
                Enumeration rows = selected.getConversations().elements();
                while (rows.hasMoreElements()) {
                    Object[] tagAndRows = (Object[]) rows.nextElement();
                    if (((Vector)tagAndRows[1]).size()>0) {
                        display.showChat((String)tagAndRows[0]);
                        return;
                    }
                }
            }
            // A room that the session is not in (it holds no presences of it) is joined, as the
            // room form joins it.
            if (selected instanceof Room)
                if (selected.getPresences()==null) {
                    RoomForm.join(selected.id, false);
                    return;
                }
            // The picked resource: the menu's tag, or on the non-touch layout the open group's
            // header; the most available one when it has left.
            Presence item = selected.findPresence((String) (chatList != null && chatList.expandedItem != null ? chatList.expandedItem.tag : chatView.tag));
            if (item == null) item = selected.findPresence(null);
            // With no presence at all, the bare contact id is opened.
            display.showChat(item != null ? item.getAttribute("from") : selected.id);
        }
    }

    
    /**
     * Builds the static popup menu for this contact and adds it as a sub screen. Pointer-motion
     * devices get a flat menu, and other devices get a collapsible list with one group per
     * resource. Contacts with at most one resource, and rooms, use layoutTitle in both cases.
     */
    public void rebuildItems() {
        if (Display.getCurrent().hasPointerMotionEvents()) {        
            Contact selected = contact;
            RosterScreen display = RosterScreen.getInstance();
            // Cleared on each rebuild so that findRowItem sees only this menu's copies.
            pendingRows.removeAllElements();
            if (selected != null) {
                boolean showKind = RosterScreen.isDetailed();
                boolean isRoomRow = selected instanceof Room;

                // The menu opens 2 px below the row's top, where Widget.paint places a focused
                // row's frame; rows on pointer devices have none.
                chatView = Layout.createMenu(selected.getDisplayName(), 10, bounds[1] + 2, Display.getCurrent().getWidth()-20, null);
                chatView.clearReady();
                chatList = null;
                Presence[] items = selected.getPresences();
                if (items==null || items.length<=1 || isRoomRow) {
                    layoutTitle(selected, showKind, isRoomRow, items);
                } else {
                    String smsAccount = AccountStore.getInstance().lookup(contact.id);
                    // sendSmsLabel is shared by every row, so its color and focusability are reset
                    // for each contact. It is greyed out and unfocusable when no SMS account is
                    // found.
                    chatView.add(sendSmsLabel);
                    if (smsAccount==null) {
                        sendSmsLabel.setForegroundColor(Theme.colorBackgroundDark);
                        sendSmsLabel.setFocusable(false);
                    } else {
                        sendSmsLabel.setForegroundColor(-1);  // white
                        sendSmsLabel.setFocusable(true);
                    }
                    chatView.add(addNumberLabel);
                    // For each resource: a non-focusable header labelled with the resource, a copy
                    // of Chat, and in the detailed view a copy of Write, each recorded with the
                    // resource's address.
                    for (int i=0; i<items.length; i++) {
                        // The label shows the resource, or the whole address when it has no
                        // resource.
                        String smsKey = PresenceNames.resourceOf(items[i].getAttribute("from"));
                        if (smsKey==null) smsKey = items[i].getAttribute("from");
                        Bitmap icon = pickIcon(selected, items[i].getAttribute("from"), selected.getPresenceIndex());
                        String tag = items[i].getAttribute("from");

                        lastItem = new Label(icon, smsKey);
                        lastItem.setWrapping(true, Display.getCurrent().getWidth()-30);
                        lastItem.tag = items[i].getAttribute("from");
                        lastItem.alignment = Graphics.HCENTER;
                        chatView.add(lastItem);
                        lastItem.setBackgroundColor(Theme.colorDark);
                        lastItem.setForegroundColor(Theme.colorMuted);
                        lastItem.setFocusable(false);
                        Label replyItem = new Label(labelChat);
                        // replyItem is a copy of labelChat; this entry lets findRowItem map the
                        // copy back to the template and its address.
                        Object[] o = new Object[] {replyItem, labelChat, tag};
                        pendingRows.addElement(o);
                        chatView.add(replyItem);
                        if (showKind) {
                            Label editItem = new Label(labelWrite);
                            o = new Object[] {labelWrite, labelWrite, tag};
                            pendingRows.addElement(o);
                            chatView.add(editItem);
                            o = new Object[] {editItem, labelWrite, tag};
                            pendingRows.addElement(o);
                        }
                    }
                }
                display.addSubScreen(chatView);
            }
            // Skips the non-pointer layout below.
            return;
        }

        
        Contact selected = contact;
        RosterScreen display = RosterScreen.getInstance();
        if (selected != null) {
            boolean showKind = RosterScreen.isDetailed();
            boolean isRoomRow = selected instanceof Room;

            chatView = Layout.createMenu(selected.getDisplayName(), 10, bounds[1] + 2, Display.getCurrent().getWidth()-20, null);
            chatView.clearReady();
            chatList = null;
            Presence[] items = selected.getPresences();
            if (items==null || items.length<=1 || isRoomRow) {
                layoutTitle(selected, showKind, isRoomRow, items);
            } else {
                // A cyclic list that starts expanded with the first item selected. Each group
                // header carries its resource's address as tag, and openChat reads that tag from
                // chatList.expandedItem.
                chatList = new CollapsibleList();
                chatList.setFocusable(true);
                chatList.setSelectedIndex(0);
                chatList.setBackgroundColor(Theme.colorPanel);
                chatList.collapsed = false;
                chatList.cyclic = true;
                String smsAccount = AccountStore.getInstance().lookup(contact.id);
                chatList.addPlainItem(sendSmsLabel);
                if (smsAccount==null) {
                    sendSmsLabel.setForegroundColor(Theme.colorBackgroundDark);
                    sendSmsLabel.setFocusable(false);
                } else {
                    sendSmsLabel.setForegroundColor(-1);  // white
                    sendSmsLabel.setFocusable(true);
                }
                chatList.addPlainItem(addNumberLabel);
                // A non-focusable heading placed before the resource groups.
                chatList.addPlainItem(fromLabel);
                fromLabel.setFocusable(false);
                for (int i=0; i<items.length; i++) {
                    // A new vector per resource; each group holds the same shared labelChat
                    // widget.
                    rowItems = new Vector();
                    String smsKey = PresenceNames.resourceOf(items[i].getAttribute("from"));
                    if (smsKey==null) smsKey = items[i].getAttribute("from");
                    Bitmap icon = pickIcon(selected, items[i].getAttribute("from"), selected.getPresenceIndex());
                    lastItem = new Label(icon, smsKey);
                    lastItem.setWrapping(true, Display.getCurrent().getWidth()-30);
                    lastItem.tag = items[i].getAttribute("from");
                    rowItems.addElement(labelChat);
                    chatList.setGroupItems(lastItem, rowItems);
                }
                chatView.add(chatList);
                chatList.setSelectedIndex(0);
            }
            display.addSubScreen(chatView);
        }
    }


    /**
     * Builds the single-list menu and sets chatView.tag to the first presence's address, or to the
     * contact id when there are no presences; openChat uses that tag.
     */
    private void layoutTitle(Contact contact, boolean showKind, boolean isRoomRow, Presence[] items) {
        String personalJid = (items!=null && items.length>0) ? items[0].getAttribute("from") : contact.id;
        chatView.tag = personalJid; 
        chatView.add(labelChat);
        String smsAccount = AccountStore.getInstance().lookup(this.contact.id);
        chatView.add(sendSmsLabel);
        if (smsAccount==null) {
            sendSmsLabel.setForegroundColor(Theme.colorBackgroundDark);
            sendSmsLabel.setFocusable(false);
        } else {
            sendSmsLabel.setForegroundColor(-1);  // white
            sendSmsLabel.setFocusable(true);
        }
        chatView.add(addNumberLabel);

        // Detailed room menus get extra entries. With presences, the order becomes Chat, Profile,
        // Copy, Forward, SMS, Add number. Without presences, Chat is removed and Join is inserted
        // relative to the first child, as captured before that removal.
        if (isRoomRow && showKind) {
            chatView.insert(chatView.indexOf(labelChat)+1, labelProfile);
            chatView.insert(chatView.indexOf(labelProfile)+1, labelForward);
            Label extraItem;
            Widget anchor;
            if (contact.getPresences()!=null) {
                extraItem = labelCopy;
                anchor = labelProfile;
            } else {
                labelJoin.tag = contact.id; 
                extraItem = labelJoin;
                anchor = (Widget)chatView.getChildren().elementAt(0);
                chatView.remove(labelChat);
            }
            chatView.insert(chatView.indexOf(anchor)+1, extraItem);
        }
        chatView.selectChild(labelChat);
    }


    /**
     * Maps a widget from the flat menu back to its template label by identity and stores the
     * matching resource address in field.tag. Returns null when the widget has no entry.
     */
    public static Widget findRowItem(Widget refLabel, MenuList field) {
        Enumeration rows = pendingRows.elements();
        while (rows.hasMoreElements()) {
            Object[] o = (Object[])rows.nextElement();
            Widget item = (Widget)o[0];
            Widget replacedItem = (Widget)o[1];
            String jid = (String)o[2];
            if (item==refLabel) {
                field.tag = jid;
                return replacedItem;
            }
        }
        return null;
    }


    /**
     * STATUS_TEXT data is Object[]{contact id, text}. Only the row whose contact id matches
     * exactly takes the text and marks itself dirty.
     */
    public final void onEvent(String event, Object data) {
        if (event.equals(ChatScreen.STATUS_TEXT)) {
            String tag = (String)((Object[])data)[0];
            if (tag.compareTo(contact.id)==0) {
                String text = (String)((Object[])data)[1];
                this.setDirty(true);
                textItem.setText(text);
            }
        }
    }


    public final boolean isActive() {
        return loaded;
    }


    /**
     * Marks the row loaded and, when avatars are shown, queues it once in loadedChats and
     * schedules a ChatFlushTask 10 ms later. Several activations before the task runs schedule
     * several tasks; the first drains the queue, and the rest find it empty and return.
     */
    public final void activate() {
        if (!loaded) {
            loaded = true;
            if (SessionStore.getInstance().showAvatars && !loadedChats.contains(this)) {
                loadedChats.addElement(this);
                Display.getTimer().schedule(new ChatFlushTask(), 10L);
            }
        }
    }


    /**
     * Acts only when free memory is at most 500000 bytes. The row then shows the default avatar
     * and leaves the queue.
     */
    public final void deactivate() {
        if (loaded) {
            // keep the avatar loaded while memory is plentiful
            if (Runtime.getRuntime().freeMemory() > 500000L) {
                return;
            }
            new StringBuffer().append("unloading: ").append(this.nameText.text).toString();
            DebugLog.reset();
            // Clearing loaded lets the next paint or RosterList pass call activate again.
            loaded = false;
            avatarItem.setIcon(defaultAvatar);
            loadedChats.removeElement(this);
            // ChatUnloadTask runs flushPending, which updates any other rows that are still
            // queued.
            Display.getTimer().schedule(new ChatUnloadTask(), 10L);
        }
    }

    
    /**
     * Rows waiting for flushPending to load their avatars; shared by all rows and drained under
     * Display.lock() in flushPending.
     */
    private static Vector loadedChats = new Vector();
    static void flushPending() {
        ContactItem[] panels;
        int pending;
        // Copies and clears the queue under the lock, so rows activated while avatars load go into
        // a fresh queue for the next task.
        synchronized (Display.lock()) {
            panels = new ContactItem[loadedChats.size()];
            loadedChats.copyInto(panels);
            pending = loadedChats.size();
            loadedChats.removeAllElements();
        }
        // Nothing queued means no avatar work and no refresh.
        if (pending <= 0) {
            return;
        }
        for (int i = 0; i < panels.length; i++) {
            ContactItem panel = panels[i];
            // Runs outside the lock; each call may decode a cached avatar or start a loader
            // request.
            panel.updateAvatar();
        }
        synchronized (Display.lock()) {
            // A single display refresh covers every updated row.
            Display.refresh();
        }
    }

}
