/*
 * Holds one WrapperDelegate made with tag 18, whose delegate is a lazy value.
 */
package unnamed;

public final class ComponentHolder {
    public final WrapperDelegate delegate;

    public ComponentHolder() {
        this.delegate = new WrapperDelegate((byte) 18);
    }
}
