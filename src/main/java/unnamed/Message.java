package unnamed;

final class Message
{
    public String type;
    public byte level;
    public String text;
    public String sender;
    
    public Message(final String text, final byte level) {
        this.sender = "";
        this.level = level;
        this.text = text;
    }
}
