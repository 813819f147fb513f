package unnamed;

/**
 * A chat-history entry. body and direction are the constructor's text and level under the names
 * GroupChatScreen reads; nick is "" until set.
 */
final class ChatMessage
{
    public String type;
    public byte level;
    public String text;
    public String sender;
    public String nick = "", role, senderId, body;
    public int direction;
    
    public ChatMessage(final String text, final byte level) {
        this.sender = "";
        this.level = level;
        this.text = text;
        this.body = text;
        this.direction = level;
    }
}
