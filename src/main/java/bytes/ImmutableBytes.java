package bytes;

import java.util.Arrays;

/** A copied byte string, equal by content. */
public final class ImmutableBytes {

    private final byte[] bytes;

    private ImmutableBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Copies the bytes; null is the empty string. */
    public static ImmutableBytes of(byte[] bytes) {
        return new ImmutableBytes(bytes == null ? new byte[0] : bytes.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ImmutableBytes && Arrays.equals(bytes, ((ImmutableBytes) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Lower-case hex. */
    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
