package unnamed;

public final class ComponentHolder {
    public final WrapperDelegate delegate;

    public ComponentHolder() {
        // Tag 18 makes the delegate hold a lazily created value.
        WrapperDelegate wrapperDelegate = new WrapperDelegate((byte) 18);
        this.delegate = wrapperDelegate;
    }
}
