package unnamed;

/**
 * Starts a StringBuilder with a first piece, for labels and messages built by appending.
 */
public final class LabelBuilder {
    public static StringBuilder of(String first) {
        return new StringBuilder(first);
    }
}
