/*
 * Holds a fixed path prefix together with an AssetResponder, and compares and hashes pairs by both
 * values, so two pairs with equal responders are equal.
 */
package detail;

import app.webview.AssetResponder;

import java.util.Objects;

public final class DetailPair {

    public final Object prefix;
    public final Object value;


    // Constructor for a Pair.
    public DetailPair(AssetResponder value) {
        // The prefix is the same constant for every pair, so equality between pairs depends only
        // on their responders.
        this.prefix = "/__app_android_detail__/";
        this.value = value;
    }


    // Checks the two objects for equality by delegating to their respective
    // {@link Object#equals(Object)} methods.
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof DetailPair)) {
            return false;
        }
        DetailPair another = (DetailPair) o;
        return Objects.equals(another.prefix, this.prefix)
                && Objects.equals(another.value, this.value);
    }


    @Override
    public final int hashCode() {
        // XOR of the two hashes, with null counting as 0; pairs that are equal by equals always
        // get the same hash.
        return (prefix == null ? 0 : prefix.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    /**
     * Convenience method for returning a readable representation of the pair.
     *
     * @return The pair in the form {@code "Pair{prefix value}"}.
     */
    @Override
    public final String toString() {
        return ("Pair{" + prefix + " " + value + "}");
    }
}
