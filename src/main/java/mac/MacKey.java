package mac;

import bytes.ImmutableBytes;

import keys.CryptoKey;

/** A MAC key: its parameters and the output prefix its tags start with. */
public final class MacKey implements CryptoKey {

    private final Object parameters;
    private final ImmutableBytes outputPrefix;

    public MacKey(Object parameters, ImmutableBytes outputPrefix) {
        this.parameters = parameters;
        this.outputPrefix = outputPrefix;
    }

    public Object getParameters() {
        return parameters;
    }

    public ImmutableBytes getOutputPrefix() {
        return outputPrefix;
    }
}
