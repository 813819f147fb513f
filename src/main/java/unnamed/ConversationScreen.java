package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import weltano.SMidlet;

public final class ConversationScreen extends BaseScreen implements PacketListener, CommandListener
{
    static StringTable strings;
    private String lastHeadline;
    private boolean loaded;
    // Tallest a single message may be drawn before it is cut off
    protected int maxHeight;
    private ColumnLayout layout;
    private Contact chat;
    private Label replyItem;
    private Label contactsItem;
    private Label closeItem;
    private Label archiveItem;
    private Label deleteItem;
    private Container contentForm;
    Label backCommand;
    private Hashtable linkItems;
    private static Image alertIcon;
    private ListPanel history;
    private PacketSubscription messageTask;
    private static Hashtable conversationCache;
    private Vector messages;
    private int maxHistory;
    Container messageList;
    private Label viewCommand;
    protected String address;
    Label avatarItem;
    Label titleItem;
    String titleText;
    private AdBanner adBanner;
    
    public final void deactivate() {
    }
    
    public ConversationScreen(final Contact chat, final String address) {
        new TextArea(ConversationScreen.strings.get(249), "", 50, 0);
        new Caption(ConversationScreen.strings.get(17));
        this.lastHeadline = "";
        this.loaded = false;
        this.maxHeight = -1;
        this.replyItem = new Label(ConversationScreen.strings.get(1));
        new Command(ConversationScreen.strings.get(2), 2, 1);
        this.contactsItem = new Label(ConversationScreen.strings.get(100));
        new Command(ConversationScreen.strings.get(100), 4, 1);
        this.closeItem = new Label(ConversationScreen.strings.get(102));
        new Command(ConversationScreen.strings.get(102), 4, 1);
        this.archiveItem = new Label(ConversationScreen.strings.get(212));
        this.deleteItem = new Label(ConversationScreen.strings.get(232));
        this.linkItems = new Hashtable();
        this.messageTask = null;
        this.messages = null;
        this.maxHistory = 2 * Short.parseShort(Settings.getInstance().get(Settings.HISTORY_SIZE_KEY, "30"));
        this.messageList = new Container("");
        this.viewCommand = new Label(ConversationScreen.strings.get(106).toUpperCase());
        this.avatarItem = null;
        this.titleItem = null;
        this.titleText = "";
        this.adBanner = AdBanner.create(DisplayManager.getInstance().getWidth() - 7);
        new TextArea(null);
        this.contentForm = new Container("");
        this.backCommand = new Label(ConversationScreen.strings.get(1));
        this.contentForm.add(this.backCommand);
        this.chat = chat;
        this.address = address;
        this.setSoftMenu(new Container(""));
        this.setTitle(ConversationScreen.strings.get(101) + " " + this.chat.getName());
        this.messages = (Vector)ConversationScreen.conversationCache.get(address);
        if (this.messages == null) {
            this.messages = new Vector();
            ConversationScreen.conversationCache.put(address, this.messages);
        }
        final ContactManager contacts = ContactManager.getInstance();
        (this.history = new ListPanel()).setSelectedIndex(-1);
        this.history.setFocusable(true);
        this.history.setMenu(this.contentForm);
        if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            this.history.setFillHeight(false);
        }
        else {
            this.history.setFillHeight(true);
        }
        final Image image = contacts.getStatusIcon(this.chat, address, this.chat.getResourceStatus(address));
        this.layout = new ColumnLayout(2);
        this.layout.bordered = false;
        final String title = this.getTitle();
        this.layout.setCell(this.titleItem = new Label(title), 0, 50, 1);
        this.avatarItem = new Label(image);
        this.avatarItem.setBackgroundColor(Theme.headerBackground);
        this.avatarItem.setForegroundColor(Theme.headerForeground);
        this.titleItem.setBackgroundColor(Theme.headerBackground);
        this.titleItem.setForegroundColor(Theme.headerForeground);
        this.layout.setCell(this.avatarItem, 1, image.getWidth() + 2, 0);
        this.layout.setFocusable(false);
        this.add(this.layout);
        final Separator separator = new Separator(2);
        separator.setForegroundColor(13421772);
        this.add(separator);
        if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            this.add(this.adBanner);
        }
        this.add(this.history);
        this.setFocusIndex(2);
        final Graphics graphics = DisplayManager.getInstance().getActiveScreen().graphics;
        this.maxHeight = super.height - 10 - this.layout.measureHeight(graphics) - super.titleBar.measureHeight(graphics) - super.commandBar.measureHeight(graphics);
    }
    
    @Override
    public final void onItemSelected(final Widget widget) {
        final Container menu = widget.getMenu();
        if (menu != null && menu.getItems().size() > 0) {
            final Label label = (Label)menu.getItems().elementAt(0);
            if (this.linkItems.contains(label) || label == this.viewCommand) {
                this.onItemAction(label);
            }
            return;
        }
        if (widget == this.adBanner && !AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isBannerEnabled()) {
            try {
                SMidlet.instance.openUrl(this.adBanner.ad.getTargetUrl());
                SMidlet.handleUrlOpened();
            }
            catch (Exception ex) {
                ex.getClass().getName();
            }
            this.adBanner.next();
        }
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            DisplayManager.lock();
            DisplayManager.setCurrent((Displayable)null);
            super.needsRepaint = true;
        }
        finally {
            DisplayManager.unlock();
        }
    }
    
    public final void activate() {
        for (int i = 0; i < this.messages.size(); ++i) {
            this.appendMessage((Message)this.messages.elementAt(i));
        }
        if (this.history.getItems().size() > 0) {
            this.history.scrollTo(this.history.getItems().size() - 2);
            this.history.invalidate(true);
        }
        this.messageList.add(this.viewCommand);
        this.viewCommand.alignment = 1;
        this.messageList.verticalPadding = 10;
        this.messageList.horizontalPadding = 10;
        this.messageList.width = super.width - 30;
        final PacketPattern pattern = new PacketPattern("message", null, null);
        pattern.child = new PacketPattern("body", null, null);
        if (this.messageTask == null) {
            this.messageTask = PacketRouter.subscribe(pattern, this);
        }
        this.loadMessages();
        ContactListScreen.getInstance().updateContact(this.chat, 1);
        this.loaded = true;
        this.relayout();
    }
    
    private String getTitle() {
        String title = "";
        final ContactResource[] resources = this.chat.getResources();
        ContactResource resource = null;
        if (resources != null) {
            resource = this.chat.getResource(this.address);
            if (resource != null) {
                title = resource.getDescription();
            }
        }
        if (title == null || title.length() == 0) {
            if (this.chat.alias.length() <= 0 && (resource = this.chat.getResource(this.address)) != null) {
                title = resource.getAttribute("from");
            }
            else {
                title = this.chat.getName();
            }
        }
        return title;
    }
    
    final void updateHeader() {
        if (this.address == null) {
            return;
        }
        final Image icon = ContactManager.getInstance().getStatusIcon(this.chat, this.address, this.chat.getResourceStatus(this.address));
        this.avatarItem.setImage(icon);
        this.titleItem.setText(this.getTitle());
        String status;
        if (this.chat.getResourceStatus(this.address) == 5) {
            status = ConversationScreen.strings.get(746);
        }
        else {
            String description = this.chat.getResource(this.address).getDescription();
            if (description == null) {
                description = "";
            }
            status = ConversationScreen.strings.get(745) + ": " + description;
        }
        final String headline = this.chat.getName() + " " + ConversationScreen.strings.get(744) + " " + status;
        if (headline.equals(this.lastHeadline)) {
            return;
        }
        this.lastHeadline = headline;
        final MessagePacket packet = new MessagePacket(this.address, "headline");
        packet.setAttribute("from", this.address);
        packet.setBody(headline);
        this.chat.addMessage(this.address, packet);
    }
    
    protected final void paint(final Graphics graphics, final int x, final int y) {
        super.paint(graphics, x, y);
    }
    
    final boolean loadMessages() {
        final String address = this.address;
        final Vector pending = this.chat.getPendingMessages(address);
        if (pending == null || pending.size() == 0) {
            return false;
        }
        final Enumeration<String[]> elements = (Enumeration<String[]>)pending.elements();
        boolean added = false;
        while (elements.hasMoreElements()) {
            final String[] entry = elements.nextElement();
            // 0 marks a message sent from this account, 1 a received one
            final byte direction = (byte)(Contact.bareAddress(entry[0]).equals(Contact.bareAddress(ContactManager.getInstance().ownAddress)) ? 0 : 1);
            final Message msg = new Message(entry[1], direction);
            msg.sender = entry[2];
            msg.type = entry[3];
            final Message msg2 = msg;
            this.appendMessage(msg2);
            this.messages.addElement(msg2);
            added = true;
        }
        this.chat.clearPendingMessages(address);
        this.history.scrollTo(this.history.getItems().size() - 2);
        this.history.invalidate(true);
        return added;
    }
    
    private void appendMessage(final Message message) {
        final String text = message.text;
        String prefix = "";
        if (message.sender.length() > 0) {
            prefix = "[" + message.sender + "] ";
        }
        final String line = prefix + text;
        addLinks(this.linkItems, line, super.optionsMenu);
        final MessageItem messageItem = new MessageItem(this, line);
        messageItem.setWrap(true, super.width - 10);
        messageItem.setFocusable(true);
        if (message.level == 1) {
            messageItem.alignment = 8;
        }
        else {
            messageItem.alignment = 4;
            messageItem.setBackgroundColor(ColorUtil.adjust(Theme.messageBackground, -10));
        }
        messageItem.data = message;
        if (message.type.equals("error")) {
            messageItem.setForegroundColor(13369344);
        }
        else if (message.type.equals("headline")) {
            messageItem.setForegroundColor(52224);
        }
        this.history.append(messageItem);
        messageItem.setMenu(this.contentForm);
        final Separator separator = new Separator(1);
        separator.setForegroundColor(13421772);
        this.history.append(separator);
        // Each message takes two entries: the text and its separator
        while (this.history.getItems().size() > this.maxHistory) {
            this.history.removeAt(0);
            this.history.removeAt(0);
        }
    }
    
    @Override
    public final void onRefresh() {
        final Container menu = super.optionsMenu;
        menu.removeAll();
        if (ContactListScreen.isConnected()) {
            menu.add(this.contactsItem);
            if (ContactListScreen.getInstance().session != null && this.chat.isAvailable(this.chat.getResource(this.address))) {
                menu.add(this.archiveItem);
            }
        }
        menu.add(this.closeItem);
        menu.add(this.replyItem);
        final Enumeration<Label> elements = (Enumeration<Label>)this.linkItems.elements();
        while (elements.hasMoreElements()) {
            final Label label = elements.nextElement();
            menu.add(label);
        }
        final Image icon;
        if ((icon = ContactManager.getInstance().getStatusIcon(this.chat, this.address, this.chat.getStatus())) != ((Label)this.layout.getCell(1)).image) {
            ((Label)this.layout.getCell(1)).setImage(icon);
            this.relayout();
        }
        if (this.loaded && this.loadMessages()) {
            this.relayout();
        }
        if (!AdManager.getInstance().getProvider().equals("NONE")) {
            AdManager.getInstance().isBannerEnabled();
        }
    }
    
    private static void addLinks(final Hashtable hashtable, final String text, final Container menu) {
        final Vector urls = TextUtil.findUrls(text);
        final Enumeration<Object> elements = urls.elements();
        while (elements.hasMoreElements()) {
            final String url = (String)elements.nextElement();
            if (!hashtable.containsKey(url)) {
                final Label label = new Label(url);
                hashtable.put(url, label);
                menu.add(label);
            }
        }
    }
    
    @Override
    public final void onItemAction(final Widget widget) {
        if (widget == this.replyItem || widget == this.backCommand) {
            final Hashtable openChats = ContactListScreen.getOpenChats();
            final Enumeration keys = openChats.keys();
            while (keys.hasMoreElements()) {
                final Object key = keys.nextElement();
                if (openChats.get(key) == this) {
                    openChats.remove(key);
                }
            }
            final ContactListScreen contactList = ContactListScreen.getInstance();
            contactList.updateContact(this.chat, 1);
            if (this.messageTask != null) {
                this.messageTask.cancel();
                this.messageTask = null;
            }
            contactList.invalidate(true);
            if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled()) {
                DisplayManager.getInstance().replace(this, AdScreen.getInstance());
            }
            else {
                DisplayManager.getInstance().close(this);
            }
        }
        else if (widget == this.contactsItem) {
            this.openReply();
        }
        else if (widget == this.deleteItem) {
            ContactListScreen.getInstance().updateContact(this.chat, 1);
            ContactListScreen.deleteSelected();
        }
        else if (widget == this.closeItem) {
            this.messages.removeAllElements();
            final Enumeration<Object> elements = this.linkItems.elements();
            final Container menu = super.optionsMenu;
            while (elements.hasMoreElements()) {
                final Object nextElement = elements.nextElement();
                menu.remove((Label)nextElement);
            }
            super.updating = true;
            this.history.clear();
            super.updating = false;
            this.linkItems.clear();
            this.invalidate(true);
            return;
        }
        if (widget == this.archiveItem) {
            return;
        }
        if (widget == this.viewCommand) {
            final String text = ((MessageItem)this.history.getSelectedItem()).text;
            final TextArea textArea = new TextArea("", text, text.length(), 131072);
            textArea.prepare();
            textArea.scrollToTop();
            textArea.setMaxHeight(DisplayManager.getInstance().getContentHeight() - 10 - super.titleBar.measureHeight(super.graphics) - super.commandBar.measureHeight(super.graphics));
            final Container menu = new Container("");
            menu.add(this.backCommand);
            final TextViewScreen textViewScreen = new TextViewScreen(this);
            final ListPanel panel = new ListPanel(false, false);
            ((BaseScreen)textViewScreen).add(panel);
            panel.append(textArea);
            ((Widget)textArea).setMenu(menu);
            textViewScreen.setFocus(panel);
            panel.setFocus(textArea);
            DisplayManager.getInstance().show(textViewScreen, true);
            textArea.setActive(true);
            textArea.beginEdit();
            return;
        }
        if (!this.linkItems.contains(widget)) {
            return;
        }
        final String url = ((Label)widget).text;
        try {
            SMidlet.instance.platformRequest(url);
        }
        catch (ConnectionNotFoundException ex) {
            DisplayManager.showAlert(AlertType.ERROR, "URL Error", "Can't open URL:" + ex.getMessage());
        }
    }
    
    @Override
    public final boolean onKeyPressed(final int keyCode) {
        if (super.popups.size() == 0 && !super.optionsMenu.open) {
            final int gameAction = DisplayManager.getInstance().getGameAction(keyCode);
            int digitKey = -1;
            switch (keyCode) {
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57: {
                    digitKey = keyCode;
                    break;
                }
            }
            // Fire or a digit key opens the reply composer unless a link, the banner or an input has focus
            if ((digitKey != -1 || DisplayManager.getInstance().getGameAction(keyCode) == 8 || gameAction == 8) && (this.history.getSelectedIndex() < 0 || !(this.history.getItems().elementAt(this.history.getSelectedIndex()) instanceof EditableItem))) {
                final int fire = (gameAction == 8) ? 1 : 0;
                boolean shouldReply;
                if (((Container)this).getItems().elementAt(super.focusIndex) == this.adBanner && fire != 0) {
                    shouldReply = false;
                }
                else if (this.history.getSelectedIndex() >= 0) {
                    final Widget selected;
                    if ((selected = (Widget)this.history.getItems().elementAt(this.history.getSelectedIndex())) instanceof EditableItem) {
                        shouldReply = false;
                    }
                    else {
                        final Container menu;
                        shouldReply = ((menu = selected.getMenu()) == null || menu.getItems().size() < 0 || !(this.linkItems.contains((Label)menu.getItems().elementAt(0)) || menu.getItems().elementAt(0) == this.viewCommand));
                    }
                }
                else {
                    shouldReply = true;
                }
                if (shouldReply) {
                    if (ContactListScreen.isConnected()) {
                        this.openReply();
                    }
                    return true;
                }
            }
            switch (gameAction) {
                case 2: {
                    ContactListScreen.getInstance().updateContact(this.chat, 1);
                    ContactListScreen.showPreviousChat(this);
                    if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled() && DisplayManager.getInstance().getActiveScreen() instanceof ContactListScreen) {
                        DisplayManager.getInstance().show(AdScreen.getInstance(), true);
                    }
                    return true;
                }
                case 5: {
                    ContactListScreen.getInstance().updateContact(this.chat, 1);
                    ContactListScreen.showNextChat(this);
                    if (!AdManager.getInstance().getProvider().equals("NONE") && AdManager.getInstance().isFullscreenEnabled() && DisplayManager.getInstance().getActiveScreen() instanceof ContactListScreen) {
                        DisplayManager.getInstance().show(AdScreen.getInstance(), true);
                    }
                    return true;
                }
                default: {
                    return super.onKeyPressed(keyCode);
                }
            }
        }
        else {
            return super.onKeyPressed(keyCode);
        }
    }
    
    protected final void openReply() {
        DisplayManager.setCurrent(new ComposeScreen(this, this.chat, this.address));
    }
    
    @Override
    public final void onMessageReceived(final Packet packet) {
        boolean changed = false;
        super.updating = true;
        final boolean fromContact = packet.getAttribute("from").equals(this.address);
        if (fromContact && this.chat.getPendingCount(this.address) > 0 && this == DisplayManager.getInstance().getActiveScreen()) {
            try {
                DisplayManager.lock();
                changed = this.loadMessages();
                ContactListScreen.getInstance().updateContact(this.chat, 1);
                if (!changed) {
                    super.updating = false;
                    return;
                }
            }
            finally {
                DisplayManager.unlock();
            }
        }
        else if (!fromContact) {
            ((Label)this.layout.getCell(1)).setImage(ConversationScreen.alertIcon);
            changed = true;
        }
        try {
            DisplayManager.lock();
            super.updating = false;
            if (changed) {
                this.relayout();
            }
        }
        catch (Exception ex) {}
        finally {
            DisplayManager.unlock();
        }
    }
    
    public final Vector getMessages() {
        return this.messages;
    }
    
    static {
        ConversationScreen.strings = StringTable.getInstance();
        if ((ConversationScreen.alertIcon = DisplayManager.loadImage("/message.png")) == null) {
            ConversationScreen.alertIcon = Image.createImage(16, 16);
        }
        ConversationScreen.conversationCache = new Hashtable();
    }
}
