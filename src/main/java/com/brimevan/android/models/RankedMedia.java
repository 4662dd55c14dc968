/*
 * Wraps a Media with a mutable rank and orders the wrappers by rank, lowest first.
 */
package com.brimevan.android.models;

public class RankedMedia implements Comparable {

    private Media media;
    private int rank;

    public RankedMedia(Media media, int rank) {

        this.media = media;
        this.rank = rank;
    }

    public Media getMedia() {
        return this.media;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }

    @Override
    public int compareTo(Object other) {

        // use the rank for comparison
        int compareRank = 0;

        // Any object other than a RankedMedia compares as equal. For two wrappers the result is
        // the rank difference: 7 against 2 gives 5, so the rank-2 wrapper sorts first.
        if(other instanceof RankedMedia) {

            compareRank = ((RankedMedia) other).getRank();

            return this.rank - compareRank;
        }

        return compareRank;
    }
}
