/*
 * Pairs an item's id, title and subtitle with a position and a rank, and orders items by ascending
 * rank.
 */
package com.brimevan.android.models;

public class RankedItem implements Comparable {

    private int id;
    private String title;
    private String subtitle;
    private int rank;
    /**
     * Package-private, so classes in this package can change it directly; other code can only read
     * it through getPosition.
     */
    int position;

    public RankedItem(final int id, final String title, final String subtitle, final int position, final int rank) {

        this.id = id;
        this.title = title;
        this.rank = rank;
        this.subtitle = subtitle;
        this.position = position;
    }

    public String getTitle() {

        return this.title;
    }

    public void setRank(final int rank) {

        this.rank = rank;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    public int getRank() {

        return this.rank;
    }

    public int getId() {

        return this.id;
    }

    /**
     * Returns this rank minus the other's: ranks 3 and 5 give -2, so the rank-3 item sorts first.
     * Any object that is not a RankedItem compares as equal and returns 0.
     */
    @Override
    public int compareTo(Object other) {
        // use the rank for comparison
        int compareRank = 0;
        if(other instanceof RankedItem) {
            compareRank = ((RankedItem) other).getRank();

            return this.rank - compareRank;
        }
        return compareRank;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPosition() {
        return position;
    }
}
