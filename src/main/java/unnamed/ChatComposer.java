/*
 * Screen for writing one message to a contact, with a type choice, an optional subject and a body.
 * The send button and the send menu item both build the message, hand it to Bootstrap, record it
 * on the contact and close the screen. Type index 0 builds a plain message that may carry a
 * subject child, and index 1 builds a chat message. Choosing index 1 removes the subject field
 * from the form, and choosing index 0 again puts it back at position 1.
 */
package unnamed;

public class ChatComposer extends MenuScreen {
    protected static Strings strings = Strings.getInstance();
    private Contact contact = null;
    private ComboBox typeChoice = new ComboBox("Type");
    private TextPrompt subjectField = new TextPrompt("Subject", "", 100, 0);
    public TextPrompt messageField = new TextPrompt("Message", "", 1000, 0);
    private UIButton sendCommand = new UIButton("Send");
    protected Label sendItem = new Label(strings.get(11));
    private Label cancelItem = new Label(strings.get(18));
    private String recipient = null;


    /**
     * Creates the message composing screen.
     *
     * @param contact   Chat that is used as parent contact
     * @param recipient custom JID used to deliver the message (may be <code>null</code>)
     */
    public ChatComposer(Contact contact, String recipient, int flags) {
        setTitle(strings.get(300) + " " + contact.getName());
        this.contact = contact;
        this.recipient = recipient;

        typeChoice.appendItem("message");
        typeChoice.appendItem("chat");
        typeChoice.selectIndex(0);

        append(typeChoice);
        append(subjectField);
        append(messageField);

        messageField.expand();
        messageField.setHeight(60);

        append(Layout.wrap(sendCommand, 75));
        setOverlay(new MenuList(""));
        overlay.add(sendItem);
        overlay.add(cancelItem);
    }

    /**
     * Handles the send and cancel menu items.
     */
    public void onSubItemSelected(MenuList menu, Widget item) {
        if (item == sendItem) {
            // A non-null recipient takes precedence over the contact's jid, and the same recipient
            // value, possibly null, is passed to contact.deliver below.
            Message message = buildMessage(recipient != null ? recipient : contact.jid);
            String text = messageField.getText();
            // An empty or never-edited body is sent as an empty string rather than null.
            if (text == null) text = "";
            message.setBody(text);

            Bootstrap.instance().send(message);

            contact.deliver(recipient, message);
            Display.getInstance().closeScreen(this);
        }
        else if (item == cancelItem) {
            Display.getInstance().closeScreen(this);
        }
    }

    /**
     * Builds Message object suitable for the selected type
     *
     * @param jid Jabber ID of the message addressee
     * @return Message object built
     */
    final Message buildMessage(String jid) {

        Message msg;
        if (typeChoice.getSelectedIndex() == 0) {
            msg = new Message(jid, null);
            String subj = subjectField.getText();
            // The subject child is added only for a non-empty subject, under the jabber:client
            // namespace; the chat branch adds none.
            if (subj != null && !"".equals(subj)) {
                Element subjElm = msg.addChild("jabber:client", "subject");
                subjElm.setText(subj);
            }
        }
        else {

            msg = new Message(jid, "chat");
        }
        return msg;
    }

    public final void onItemActivated(Widget item) {
        if (item == sendCommand) {
            onSubItemSelected(null, sendItem);
        }
        else if (item == typeChoice) {
            if (typeChoice.getSelectedIndex() == 0) {
                if (indexOf(subjectField) < 0) {
                    // Index 1 puts it back directly below the type combo, in the order the
                    // constructor appended them.
                    insert(1, subjectField);
                }
            }
            else if (typeChoice.getSelectedIndex() == 1) {
                remove(subjectField);
            }

            typeChoice.getSelectedIndex();
        }
    }


}
