package unnamed;

/**
 * Helpers for chat addresses (user@domain/resource).
 */
public final class Chat {
    private static final String SPECIAL = " \"&'/:<>@\\_";

    private Chat() {
    }

    /**
     * Escapes the characters an address part can't hold, and '_', as \xx (hex), so that
     * "a_b@c" becomes "a\5fb\40c".
     */
    public static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SPECIAL.indexOf(c) >= 0) {
                sb.append('\\').append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescape(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 2 < s.length()) {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (RuntimeException e) {
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The address without its resource.
     */
    public static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    /**
     * The part before '@', or the whole bare address when there is none.
     */
    public static String getLocalPart(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at >= 0 ? b.substring(0, at) : b;
    }

    public static String roomName(String jid) {
        return getLocalPart(jid);
    }

    /**
     * The part after '/', or "" when there is none.
     */
    public static String resource(String jid) {
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(slash + 1) : "";
    }

    /**
     * Drops the conversations kept for a contact, and the messages its chat screen keeps.
     */
    public static void clearHistory(String id) {
        Contact c = Bootstrap.instance().getRoster().find(id);
        if (c != null) c.getConversations().removeAllElements();
        ChatScreen.conversationCache.remove(id);
    }
}
