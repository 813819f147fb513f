package unnamed;

/**
 * Receives the stanzas that match the pattern it was registered with.
 */
public interface ResultListener {
    void handleStanza(Element stanza);
}
