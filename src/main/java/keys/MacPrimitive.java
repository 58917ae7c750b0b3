package keys;

/** The MAC primitive a checked MAC keyset is wrapped as. */
public interface MacPrimitive {}
