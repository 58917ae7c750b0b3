package core;

/**
 * Marker shared by the callback interfaces and their holders.
 */
public interface CallbackMarker {}
