package common;

/**
 * The one value a callback answers when it has nothing to answer.
 */
public enum VoidResult {
    INSTANCE
}
