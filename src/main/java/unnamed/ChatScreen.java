/*
 * Shows one contact's conversation and handles its input. The constructor stacks a header, a
 * separator, an optional ad banner, the message list, an input box and a send row, and sizes the
 * list from the screen height. Messages live in a per-contact Vector in the shared
 * conversationCache, so they outlive the screen. onEnter replays them into the list once and
 * subscribes to message stanzas, then pulls the contact's pending rows through loadMessages;
 * handleStanza reacts to later messages the same way. Menu, item and key actions funnel into
 * handleCommand, and leaving goes through closeChat, which drops the screen from the roster's chat
 * map and cancels the subscription.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import weltano.LampiroFB;

/**
 * The chat screen of one contact: a header (status text and presence icon), the messages, an
 * inline input with a send button, and a menu of reply, clear, back and the links found in the
 * messages. GroupChatScreen builds the room screen on it.
 */
public class ChatScreen extends MenuScreen implements ResultListener, CommandListener
{
    /**
     * Event of a contact's status line; the data is Object[]{contact id, text}.
     */
    public static final String STATUS_TEXT = "_status_text";
    /**
     * Config key of the number of messages a chat keeps (30 when unset).
     */
    static final short HISTORY_SIZE_KEY = 6;
    /**
     * Shared string table, set by the static initializer at the end of the class.
     */
    static Strings strings;
    /**
     * The last headline updateHeader delivered; an identical headline is not delivered again.
     */
    private String lastHeadline;
    /**
     * Set after the first onEnter, which is the only one that replays stored messages and
     * subscribes.
     */
    private boolean loaded;
    // Tallest a single message may be drawn before it is cut off
    protected int maxHeight;
    /**
     * Child 0 is the title label and child 1 the icon label; onEnter and handleStanza reach the
     * icon through getChild(1).
     */
    FlowContainer headerBar;
    Contact contact;
    private Label backItem;
    private Label replyItem;
    private Label clearItem;
    private Label chatItem;
    private MenuList contentForm;
    Label backCommand;
    /**
     * URL to its menu Label, one entry per distinct link found in the shown messages; also used to
     * tell link entries apart from other menu entries.
     */
    private Hashtable linkItems;
    private static Bitmap alertIcon;
    /**
     * Holds two entries per message, the text row and a separator, which is why indices step by
     * two and the last message sits at size minus 2.
     */
    UIPanel messageList;
    /**
     * The message subscription made in onEnter; closeChat cancels it.
     */
    Subscription notifier;
    /**
     * Contact id to the Vector of ChatMessage shown for it, shared by all chat screens so that
     * reopening a chat finds the same list; Chat.clearHistory removes entries.
     */
    static Hashtable conversationCache;
    private Vector messages;
    /**
     * Entries kept in messageList, twice the configured message count because each message takes
     * two entries.
     */
    int maxRows;
    MenuList viewMenu;
    private Label viewCommand;
    /**
     * Address messages are sent to; it may carry a resource, so isPeerJid compares bare addresses.
     */
    String peerJid;
    Label avatarView;
    Label titleItem;
    String titleText;
    private AdManager adBanner;
    /**
     * Event dispatched with {contact id, text} for incoming messages.
     */
    String messageEvent = STATUS_TEXT;
    /**
     * First message row the history trim removes.
     */
    int trimIndex = 0;
    /**
     * Kind of the last message shown: -2 none yet, -1 notice or error, 0 incoming, 1 outgoing.
     */
    int lastMessageType = -2;
    boolean pointerEnabled = false;
    final TextPrompt inputBox;
    /**
     * strings is already set here because the static initializer runs when the class is
     * initialised, before any instance is built.
     */
    final UIButton sendCommand = new UIButton(ChatScreen.strings.get(11));
    final Label invitesCommand = new Label("", 42);
    /**
     * Menu entry that subclasses insert their own entries in front of.
     */
    Widget anchorItem;
    /**
     * Loaded once per screen; loadAvatar hands it out.
     */
    Bitmap defaultAvatar = Display.loadImage("/user.png");
    Bitmap selfAvatar = this.defaultAvatar;
    /**
     * Label that showStatus writes the latest message to; none by default.
     */
    Object statusDisplay = null;
    Label statusLabel = null;
    TextFont bodyFont = Theme.fontSmall;
    /**
     * Padding given to message rows by MessageItem.setRowStyle.
     */
    int rowStyle = 2;
    
    /**
     * Row order matters: header at 0, separator at 1, then either the banner or the message list
     * at 2, which select(2) relies on.
     */
    public ChatScreen(final Contact contact, final String address) {
        this.inputBox = new TextPrompt(ChatScreen.strings.get(249), "", 50, 0);
        this.lastHeadline = "";
        this.loaded = false;
        this.maxHeight = -1;
        this.backItem = new Label(ChatScreen.strings.get(1));
        new Command(ChatScreen.strings.get(2), Command.BACK, 1);
        this.replyItem = new Label(ChatScreen.strings.get(100));
        new Command(ChatScreen.strings.get(100), Command.SCREEN, 1);
        this.clearItem = new Label(ChatScreen.strings.get(102));
        new Command(ChatScreen.strings.get(102), Command.SCREEN, 1);
        this.chatItem = new Label(ChatScreen.strings.get(212));
        this.linkItems = new Hashtable();
        this.notifier = null;
        this.messages = null;
        // A missing key falls back to "30", giving maxRows 60, that is 30 messages; a value that
        // is not a number makes parseShort throw out of the constructor.
        final String historySize = Config.getInstance().get(ChatScreen.HISTORY_SIZE_KEY);
        this.maxRows = 2 * Short.parseShort(historySize != null ? historySize : "30");
        this.viewMenu = new MenuList("");
        this.viewCommand = new Label(ChatScreen.strings.get(106).toUpperCase());
        this.avatarView = null;
        this.titleItem = null;
        this.titleText = "";
        // The banner is a shared instance; this resets its width and starts its fetching when the
        // handshake allows banners.
        this.adBanner = AdManager.create(Display.getInstance().getWidth() - 7);
        this.contentForm = new MenuList("");
        this.backCommand = new Label(ChatScreen.strings.get(1));
        this.contentForm.append(this.backCommand);
        this.contact = contact;
        this.peerJid = address;
        this.anchorItem = this.clearItem;
        this.setOverlay(new MenuList(""));
        this.setTitle(ChatScreen.strings.get(101) + " " + this.contact.getName());
        // Reuses the list an earlier screen for the same contact filled, so its messages reappear.
        this.messages = (Vector)ChatScreen.conversationCache.get(contact.id);
        if (this.messages == null) {
            this.messages = new Vector();
            ChatScreen.conversationCache.put(contact.id, this.messages);
        }
        (this.messageList = new UIPanel()).setSelectedIndex(-1);
        this.messageList.setFocusable(true);
        // FIRE on the message list opens contentForm, whose only entry is Back.
        this.messageList.setFrame(this.contentForm);
        final Bitmap image = ContactItem.pickIcon(this.contact, address, this.contact.getPresenceIndex());
        this.headerBar = new FlowContainer(2);
        this.headerBar.showBorder = false;
        final String title = this.headerTitle();
        this.headerBar.addChild(this.titleItem = new Label(title), 0, 50, 1);
        this.avatarView = new Label(image);
        this.avatarView.setBackgroundColor(Theme.colorDark);
        this.avatarView.setForegroundColor(Theme.colorMuted);
        this.titleItem.setBackgroundColor(Theme.colorDark);
        this.titleItem.setForegroundColor(Theme.colorMuted);
        this.headerBar.addChild(this.avatarView, 1, image.getWidth() + 2, 0);
        this.headerBar.setFocusable(false);
        this.append(this.headerBar);
        final FillBox separator = new FillBox(2);
        separator.setForegroundColor(13421772);
        this.append(separator);
        // The same test guards the height deduction below, so the list is only shortened by a
        // banner that was actually added.
        if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            this.append(this.adBanner);
        }
        this.append(this.messageList);
        this.append(this.inputBox);
        final FlowContainer sendRow = Layout.wrap(this.sendCommand, 75);
        this.append(sendRow);
        // Selects the banner when it was added, else the message list.
        this.select(2);
        final PaintContext graphics = Display.getInstance().paintContext;
        // Height left under the header, command bar and footer; for example 320 - 10 - 20 - 30 -
        // 20 = 240 with those bar heights.
        this.maxHeight = Display.getInstance().getHeight() - 10 - this.headerBar.getPreferredSize(graphics) - super.commandBar.getPreferredSize(graphics) - super.footer.getPreferredSize(graphics);
        // The list takes the height the input rows leave, so they stay on screen below it, but
        // shows at least three lines: on a small screen the rows below it then scroll into view
        int listHeight = this.maxHeight - this.inputBox.getPreferredSize(graphics) - sendRow.getPreferredSize(graphics);
        if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            listHeight -= this.adBanner.getPreferredSize(graphics);
        }
        // With a font height of 14 the floor is 3 * 16 = 48, even if the rows above and below
        // leave less.
        this.messageList.setFixedHeight(Math.max(listHeight, 3 * (Theme.fontSmall.font.getHeight() + 2)));
        // A message taller than the list is cut, so that its view mark shows
        this.maxHeight = this.messageList.getPreferredSize(graphics);
        this.addMenuItems();
    }
    
    /**
     * A selected banner opens its ad link and fetches the next ad; other widgets only act when
     * their menu starts with a link or the view entry.
     */
    public void onItemSelected(final Widget widget) {
        if (widget == this.adBanner && !AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            try {
                LampiroFB.instance.openUrl(AdManager.getAdView(this.adBanner).getText());
            }
            catch (Exception ex) {
                ex.getClass().getName();
            }
            this.adBanner.next();
            return;
        }
        // The first label of the widget's menu decides the action, so a message row whose menu was
        // given a link or the view entry acts on it directly.
        final MenuList menu = widget.getFrame();
        if (menu != null && menu.getChildren().size() > 0) {
            final Label label = (Label)menu.getChildren().elementAt(0);
            if (this.linkItems.contains(label) || label == this.viewCommand) {
                this.handleCommand(menu, label);
            }
            return;
        }
    }
    
    /**
     * FIRE on an item: the send button sends, other items act as onItemSelected says.
     */
    public void onItemActivated(final Widget widget) {
        // The send button sends without a menu; everything else goes through onItemSelected.
        if (widget == this.sendCommand) {
            this.handleCommand(null, widget);
        }
        else {
            this.onItemSelected(widget);
        }
    }
    
    public void onSubItemSelected(final MenuList menu, final Widget widget) {
        this.handleCommand(menu, widget);
    }
    
    /**
     * Any command clears the current displayable under the display lock and marks the screen for
     * repainting.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        synchronized (Display.getLock()) {
            Display.setCurrent(null);
            this.setDirty(true);
        }
    }
    
    /**
     * Shown: the first time the stored messages are shown and the screen starts listening for
     * messages; every time, the header icon is refreshed and the unread rows are shown.
     */
    public void onEnter() {
        // Only the first entry replays stored messages and subscribes; later entries just refresh
        // the icon and pull unread rows.
        if (!this.loaded) {
            for (int i = 0; i < this.messages.size(); ++i) {
                this.appendMessage((ChatMessage)this.messages.elementAt(i));
            }
            if (this.messageList.getChildren().size() > 0) {
                // Minus 2 selects the last message text, skipping its trailing separator.
                this.messageList.setSelectedIndex(this.messageList.getChildren().size() - 2);
                this.messageList.setDirty(true);
            }
            this.viewMenu.append(this.viewCommand);
            this.viewCommand.alignment = Graphics.HCENTER;
            this.viewMenu.setAvailableWidth(super.availableWidth - 30);
            // Matches message stanzas that carry a body child.
            final ElementPattern pattern = new ElementPattern("message", null, null);
            pattern.child = new ElementPattern("body", null, null);
            // Subscribes at most once and only while a connection exists.
            if (this.notifier == null && Bootstrap.instance().getConnection() != null) {
                this.notifier = Bootstrap.instance().getConnection().subscribe(pattern, this, false);
            }
            this.showLoadingItem();
        }
        final Bitmap icon;
        // The icon is compared by identity and replaced only when pickIcon returns a different
        // bitmap.
        if ((icon = ContactItem.pickIcon(this.contact, this.peerJid, this.contact.getPresenceIndex())) != ((Label)this.headerBar.getChild(1)).icon) {
            ((Label)this.headerBar.getChild(1)).setIcon(icon);
        }
        this.loadMessages();
        // Tells the roster row the chat has been seen, after the unread rows were moved in.
        RosterScreen.getInstance().updateContact(this.contact, 1);
        this.loaded = true;
        this.requestRepaint();
    }
    
    /**
     * The contact's status text when some presence is found; otherwise the name, or the presence's
     * from address when the name is empty and a presence exists.
     */
    private String headerTitle() {
        String title = "";
        final Presence[] resources = this.contact.getPresences();
        Presence resource = null;
        if (resources != null) {
            resource = this.contact.findPresence(null);
            if (resource != null) {
                title = this.contact.status;
            }
        }
        if (title == null || title.length() == 0) {
            // findPresence is asked again because the first lookup only ran when the contact had
            // presences.
            if ((this.contact.name == null || this.contact.name.length() <= 0) && (resource = this.contact.findPresence(null)) != null) {
                title = resource.getAttribute("from");
            }
            else {
                title = this.contact.getName();
            }
        }
        return title;
    }
    
    /**
     * Refreshes the icon and title, and delivers a headline message naming the contact and its
     * presence into the conversation.
     */
    final void updateHeader() {
        if (this.peerJid == null) {
            return;
        }
        final Bitmap icon = ContactItem.pickIcon(this.contact, this.peerJid, this.contact.getPresenceIndex());
        this.avatarView.setIcon(icon);
        this.titleItem.setText(this.headerTitle());
        String status;
        // Presence index 5 takes its own string; any other index shows a label with the status
        // text, "" when there is none.
        if (this.contact.getPresenceIndex() == 5) {
            status = ChatScreen.strings.get(746);
        }
        else {
            String description = this.contact.status;
            if (description == null) {
                description = "";
            }
            status = ChatScreen.strings.get(745) + ": " + description;
        }
        final String headline = this.contact.getName() + " " + ChatScreen.strings.get(744) + " " + status;
        // Stops a presence update that changes nothing from adding the same headline row twice.
        if (headline.equals(this.lastHeadline)) {
            return;
        }
        this.lastHeadline = headline;
        // Addressed to and from the peer and delivered through the contact, so it lands in the
        // conversation like a received message and appendMessage draws it in the headline colour.
        final Message packet = new Message(this.peerJid, "headline");
        packet.setAttribute("from", this.peerJid);
        packet.setBody(headline);
        this.contact.deliver(this.peerJid, packet);
    }
    
    /**
     * Paints the screen, then what paintOverlay adds.
     */
    public void paintContent(final PaintContext graphics, final int x, final int y) {
        super.paintContent(graphics, x, y);
        this.paintOverlay(graphics, x);
    }
    
    /**
     * Draws over the painted screen; nothing here.
     */
    protected void paintOverlay(final PaintContext graphics, final int width) {
    }
    
    /**
     * Shows the contact's unread rows and marks them read.
     */
    final boolean loadMessages() {
        // Pending rows are String arrays kept by the contact; null or empty means nothing to show
        // and no repaint.
        final Vector pending = this.contact.getPendingMessages(this.contact.id);
        if (pending == null || pending.size() == 0) {
            return false;
        }
        boolean added = false;
        // Holding the Vector's lock makes other threads' Vector calls wait until the rows are
        // shown and cleared, so none is cleared without being shown.
        synchronized (pending) {
            final Enumeration elements = pending.elements();
            while (elements.hasMoreElements()) {
                final String[] entry = (String[])elements.nextElement();
                final ChatMessage msg2 = this.buildMessage(entry);
                this.appendMessage(msg2);
                this.messages.addElement(msg2);
                added = true;
            }
            this.contact.clearPendingMessages(this.contact.id);
        }
        // Moves the selection to the newest message.
        this.messageList.setSelectedIndex(this.messageList.getChildren().size() - 2);
        this.messageList.setDirty(true);
        return added;
    }
    
    /**
     * A stored row {from, body, role, type, nick, senderId} as a message: own (1) when it is from
     * this user's address, else received (0).
     */
    ChatMessage buildMessage(final String[] entry) {
        // For example "me@host/phone" becomes "me@host", equals this user's jid and gives 1, drawn
        // on the right.
        final byte direction = (byte)(Chat.bare(entry[0]).equals(Bootstrap.instance().jid) ? 1 : 0);
        final ChatMessage msg = new ChatMessage(entry[1], direction);
        // The third field becomes the shown sender and the fourth the type that picks the colour.
        msg.sender = entry[2];
        msg.type = entry[3];
        return msg;
    }
    
    /**
     * Adds a message row and its separator, registers its links in the menu, and trims the oldest
     * rows past maxRows.
     */
    protected void appendMessage(final ChatMessage message) {
        final String text = message.text;
        String prefix = "";
        // A non-empty sender becomes a prefix, as in "[bob] hi".
        if (message.sender.length() > 0) {
            prefix = "[" + message.sender + "] ";
        }
        final String line = prefix + text;
        // New links get menu entries now; known ones are not added twice.
        addLinks(this.linkItems, line, super.overlay);
        final MessageItem messageItem = new MessageItem(this, line);
        messageItem.setWrapping(true, super.availableWidth - 10);
        messageItem.setFocusable(true);
        // Level 1 (own messages) is right aligned; others are left aligned on a slightly shifted
        // background.
        if (message.level == 1) {
            messageItem.alignment = Graphics.RIGHT;
        }
        else {
            messageItem.alignment = Graphics.LEFT;
            messageItem.setBackgroundColor(Layout.adjustColor(Theme.colorBackground, -10));
        }
        messageItem.tag = message;
        if (message.type.equals("error")) {
            messageItem.setForegroundColor(13369344);
        }
        else if (message.type.equals("headline")) {
            messageItem.setForegroundColor(52224);
        }
        this.messageList.addItem(messageItem);
        messageItem.setFrame(this.contentForm);
        final FillBox separator = new FillBox(1);
        separator.setForegroundColor(13421772);
        this.messageList.addItem(separator);
        // Each message takes two entries: the text and its separator
        while (this.messageList.getChildren().size() > this.maxRows) {
            this.messageList.removeItemAt(this.trimIndex);
            this.messageList.removeItemAt(this.trimIndex);
        }
    }
    
    /**
     * Rebuilds the menu.
     */
    void createMenuItems() {
        // Clears the menu and refills it, link entries included, for when the connection or
        // presence changed.
        super.overlay.clear();
        this.addMenuItems();
    }
    
    private void addMenuItems() {
        final MenuList menu = super.overlay;
        // Reply needs a connection; the chat entry also needs a presence of the contact.
        if (Bootstrap.instance().getConnection() != null) {
            menu.append(this.replyItem);
            if (this.contact.findPresence(null) != null) {
                menu.append(this.chatItem);
            }
        }
        menu.append(this.clearItem);
        menu.append(this.backItem);
        // Link entries follow in the Hashtable's enumeration order, not the order they were found.
        final Enumeration elements = this.linkItems.elements();
        while (elements.hasMoreElements()) {
            final Label label = (Label)elements.nextElement();
            menu.append(label);
        }
    }
    
    private static void addLinks(final Hashtable hashtable, final String text, final MenuList menu) {
        final Vector urls = ChatScreen.findUrls(text);
        final Enumeration elements = urls.elements();
        while (elements.hasMoreElements()) {
            final String url = (String)elements.nextElement();
            // Keyed by URL, so a link repeated across messages gets one menu entry.
            if (!hashtable.containsKey(url)) {
                final Label label = new Label(url);
                hashtable.put(url, label);
                menu.append(label);
            }
        }
    }
    
    /**
     * The links in text: the words that start with http://, https:// or www. (given http://),
     * without the brackets, quotes and punctuation around them.
     */
    static Vector findUrls(final String text) {
        final Vector urls = new Vector();
        final int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            while (end < length && text.charAt(end) > ' ') {
                ++end;
            }
            int first = start;
            while (first < end && "([<\"'".indexOf(text.charAt(first)) >= 0) {
                ++first;
            }
            int last = end;
            while (last > first && ".,;:!?)]>\"'".indexOf(text.charAt(last - 1)) >= 0) {
                --last;
            }
            final String word = text.substring(first, last);
            if (word.startsWith("http://") || word.startsWith("https://")) {
                urls.addElement(word);
            }
            else if (word.startsWith("www.") && word.length() > 4) {
                urls.addElement("http://" + word);
            }
            // Skips the separator character that ended the word.
            start = end + 1;
        }
        return urls;
    }
    
    public void handleCommand(final MenuList parent, final Widget widget) {
        // The banner's menu entry opens the ad
        if (parent != null && parent == this.adBanner.getFrame()) {
            this.onItemSelected(this.adBanner);
            return;
        }
        if (widget == this.backItem || widget == this.backCommand) {
            this.closeChat();
        }
        else if (widget == this.replyItem) {
            this.openReply();
        }
        else if (widget == this.sendCommand) {
            // Empty text or no connection leaves the box untouched.
            final String text = this.inputBox.getText();
            if (text.length() > 0 && Bootstrap.instance().getConnection() != null) {
                final Message msg = new Message(this.peerJid, "chat");
                msg.setBody(text);
                // Bootstrap.send routes room addresses to the room service, others to the server.
                Bootstrap.instance().send(msg);
                this.inputBox.setText("");
                // Delivered locally as well so the sent text joins the conversation.
                this.contact.deliver(this.peerJid, msg);
            }
            return;
        }
        else if (widget == this.clearItem) {
            // messages is the Vector shared through conversationCache, so this also empties the
            // history later screens for this contact see.
            this.messages.removeAllElements();
            final Enumeration elements = this.linkItems.elements();
            final MenuList menu = super.overlay;
            while (elements.hasMoreElements()) {
                final Object nextElement = elements.nextElement();
                menu.remove((Label)nextElement);
            }
            // The list is emptied with layout locked, and the link entries are removed from the
            // menu and from linkItems.
            super.layoutLocked = true;
            this.messageList.clear();
            super.layoutLocked = false;
            this.linkItems.clear();
            this.setDirty(true);
            return;
        }
        // The chat entry does nothing here.
        if (widget == this.chatItem) {
            return;
        }
        if (widget == this.viewCommand) {
            // Shows the full text of the focused message, read-only, on its own screen whose Back
            // returns here.
            final String text = ((MessageItem)this.messageList.getTarget()).text;
            final TextPrompt textArea = new TextPrompt("", text, text.length(), TextField.UNEDITABLE);
            textArea.expand();
            // Without pointer motion the view gets a fixed height of the screen minus the bars.
            if (!Display.getInstance().hasPointerMotionEvents()) textArea.setHeight(Display.getInstance().getHeight() - 10 - super.commandBar.getPreferredSize(Display.getInstance().paintContext) - super.footer.getPreferredSize(Display.getInstance().paintContext));
            final MenuList menu = new MenuList("");
            menu.append(this.backCommand);
            final TextViewScreen textViewScreen = new TextViewScreen(this);
            final UIPanel panel = new UIPanel(false, false);
            textViewScreen.append(panel);
            panel.addItem(textArea);
            textArea.setFrame(menu);
            textViewScreen.select(0);
            panel.selectChild(textArea);
            Display.getInstance().showScreen(textViewScreen, this);
            textArea.setFocused(true);
            return;
        }
        // Anything left must be a link label to be opened.
        if (!this.linkItems.contains(widget)) {
            return;
        }
        final String url = ((Label)widget).text;
        try {
            // Hands the link to the platform; a link it can't open shows an error alert.
            LampiroFB.instance.platformRequest(url);
        }
        catch (ConnectionNotFoundException ex) {
            Display.showAlert(AlertType.ERROR, "URL Error", "Can't open URL:" + ex.getMessage());
        }
    }
    
    /**
     * Leaves the chat: it is no longer open, stops listening and goes back.
     */
    void closeChat() {
        // Every key that maps to this screen is dropped from the roster's open chats.
        final Hashtable openChats = RosterScreen.getChatMap();
        final Enumeration keys = openChats.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            if (openChats.get(key) == this) {
                openChats.remove(key);
            }
        }
        final RosterScreen contactList = RosterScreen.getInstance();
        contactList.updateContact(this.contact, 1);
        if (this.notifier != null) {
            this.notifier.cancel();
            this.notifier = null;
        }
        contactList.setDirty(true);
        // With full-screen ads on, the ad screen opens with this chat's parent menu as the screen
        // to go back to, before this chat closes.
        if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled()) {
            Display.getInstance().showScreen(AdScreen.getInstance(), this.getParentMenu());
            Display.getInstance().closeScreen(this);
        }
        else {
            Display.getInstance().closeScreen(this);
        }
    }
    
    /**
     * Whether the input box or the send button is the chosen row.
     */
    private boolean isInputFocused() {
        // Compares targets, so a wrapping row such as the send row still counts.
        final Widget row = super.selected >= 0 ? (Widget)this.getChildren().elementAt(super.selected) : null;
        return row != null && (row.getTarget() == this.inputBox || row.getTarget() == this.sendCommand);
    }
    
    public boolean handleKey(final int keyCode) {
        // Keys go straight to the base class while a sub-screen or the menu is open.
        if (super.subScreens.size() == 0 && !super.overlay.visible) {
            final int gameAction = Display.getInstance().getGameAction(keyCode);
            int digitKey = -1;
            // Any digit key counts like FIRE for opening a reply.
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9: {
                    digitKey = keyCode;
                    break;
                }
            }
            // Fire or a digit key opens the reply composer unless a link, the banner or an input has focus
            if ((digitKey != -1 || Display.getInstance().getGameAction(keyCode) == Canvas.FIRE || gameAction == Canvas.FIRE) && !this.isInputFocused()) {
                final int fire = (gameAction == Canvas.FIRE) ? 1 : 0;
                boolean shouldReply;
                // FIRE on the banner is left to the base class so the ad opens.
                if (super.selected >= 0 && this.getChildren().elementAt(super.selected) == this.adBanner && fire != 0) {
                    shouldReply = false;
                }
                else if (this.messageList.getSelectedIndex() >= 0) {
                    final Widget selected;
                    // A selected text prompt keeps the key.
                    if ((selected = (Widget)this.messageList.getChildren().elementAt(this.messageList.getSelectedIndex())) instanceof TextPrompt) {
                        shouldReply = false;
                    }
                    else {
                        final MenuList menu;
                        // A row whose menu starts with a link or the view entry keeps FIRE for
                        // that menu instead of replying.
                        shouldReply = ((menu = selected.getFrame()) == null || menu.getChildren().size() < 0 || !(this.linkItems.contains((Label)menu.getChildren().elementAt(0)) || menu.getChildren().elementAt(0) == this.viewCommand));
                    }
                }
                else {
                    shouldReply = true;
                }
                if (shouldReply) {
                    if (Bootstrap.instance().getConnection() != null) {
                        this.openReply();
                    }
                    // The key is consumed even without a connection, when no composer opens.
                    return true;
                }
            }
            // LEFT and RIGHT move to the previous or next open chat; if the roster ends up current
            // and full-screen ads are on, the ad screen is shown over it.
            switch (gameAction) {
                case Canvas.LEFT: {
                    RosterScreen.getInstance().updateContact(this.contact, 1);
                    RosterScreen.showPreviousChat(this);
                    if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled() && Display.getInstance().getMenuScreen() instanceof RosterScreen) {
                        Display.getInstance().showScreen(AdScreen.getInstance(), RosterScreen.getInstance());
                    }
                    return true;
                }
                case Canvas.RIGHT: {
                    RosterScreen.getInstance().updateContact(this.contact, 1);
                    RosterScreen.showNextChat(this);
                    if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled() && Display.getInstance().getMenuScreen() instanceof RosterScreen) {
                        Display.getInstance().showScreen(AdScreen.getInstance(), RosterScreen.getInstance());
                    }
                    return true;
                }
                default: {
                    return super.handleKey(keyCode);
                }
            }
        }
        else {
            return super.handleKey(keyCode);
        }
    }
    
    /**
     * Opens the composer with this chat as the screen to return to.
     */
    protected final void openReply() {
        Display.getInstance().showScreen(new ChatComposer(this.contact, this.peerJid, 0), this);
    }
    
    /**
     * A message: when it is this chat's and the chat is shown, its unread rows are shown; a
     * message from someone else puts the message icon in the header.
     */
    public void handleStanza(final Element stanza) {
        boolean changed = false;
        String from = stanza.getAttribute("from");
        // A message without from is one this user sent, to the address in to
        if (from == null) {
            from = stanza.getAttribute("to");
        }
        final boolean fromContact = from != null && this.isPeerJid(from);
        // Unread rows are moved in only while this chat is the current screen; otherwise they stay
        // pending for onEnter.
        if (fromContact && this.contact.getPendingMessages(this.contact.id).size() > 0 && this == Display.getInstance().getMenuScreen()) {
            synchronized (Display.getLock()) {
                changed = this.loadMessages();
                RosterScreen.getInstance().updateContact(this.contact, 1);
                // Nothing new was shown, so no repaint.
                if (!changed) {
                    return;
                }
            }
        }
        else if (!fromContact && stanza.getAttribute("from") != null) {
            ((Label)this.headerBar.getChild(1)).setIcon(ChatScreen.alertIcon);
            changed = true;
        }
        if (changed) {
            this.requestRepaint();
        }
    }
    
    /**
     * Whether the address (any resource) is this chat's peer.
     */
    boolean isPeerJid(final String from) {
        // Any resource of the peer matches, as "bob@x/a" and "bob@x/b" both give "bob@x".
        return Chat.bare(from).equals(Chat.bare(this.peerJid));
    }
    
    /**
     * Gives the label the avatar of the sender id: the default avatar here.
     */
    protected void loadAvatar(final Label label, final String id) {
        // Subclasses can override this to show other avatars.
        label.setIcon(this.defaultAvatar);
    }
    
    /**
     * Called before the unread messages are loaded the first time; marks the list for repainting.
     */
    void showLoadingItem() {
        this.messageList.setDirty(true);
        this.requestRepaint();
    }
    
    /**
     * Writes text to display when it is a label and the menu is not open.
     */
    void showStatus(final Object display, final String text, final MenuList menu) {
        // Leaves the label alone while the given menu is open.
        if (display instanceof Label && (menu == null || !menu.visible)) {
            ((Label)display).setText(text);
        }
    }
    
    public final Vector getMessages() {
        return this.messages;
    }
    
    static {
        // Runs when the class is initialised, before the instance field initializers that read
        // strings.
        ChatScreen.strings = Strings.getInstance();
        ChatScreen.alertIcon = Display.loadImage("/message.png");
        ChatScreen.conversationCache = new Hashtable();
    }
}
