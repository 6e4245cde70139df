package com.evrovik.data;

/**
 * One rank-list entry. imageURL is the text "null" when the student has no picture.
 */
public class RankData {
    private final String name;
    private final String rank;
    private final String imageURL;
    private final String marks;

    public RankData(String name, String rank, String imageURL, String marks) {
        this.name = name;
        this.rank = rank;
        this.imageURL = imageURL;
        this.marks = marks;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getMarks() {
        return marks;
    }
}
