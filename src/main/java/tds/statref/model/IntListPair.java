/*
 * Holds two parallel integer lists. The constructor takes indexes first, then sizes. The no-arg
 * constructor leaves both lists null.
 */
package tds.statref.model;

import java.util.ArrayList;

public final class IntListPair {
    public ArrayList<Integer> sizes;
    public ArrayList<Integer> indexes;

    public IntListPair(ArrayList<Integer> indexes, ArrayList<Integer> sizes) {
        this.indexes = indexes;
        this.sizes = sizes;
    }

    public IntListPair() {
    }
}
