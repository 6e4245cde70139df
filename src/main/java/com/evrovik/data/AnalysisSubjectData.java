/*
 * Stores one subject's name, total, negative marks and marks obtained; the constructor sets each
 * field once and the getters return them unchanged, without parsing or checks.
 */
package com.evrovik.data;

/**
 * Marks of one subject in an analysis, kept as the server's strings.
 */
public class AnalysisSubjectData {
    private final String name;
    private final String total;
    private final String negative_marks;
    private final String marks_obtained;

    /**
     * The arguments are four Strings in the order name, total, negative_marks, marks_obtained, so
     * swapping two of them still compiles.
     */
    public AnalysisSubjectData(String name, String total, String negative_marks, String marks_obtained) {
        this.name = name;
        this.total = total;
        this.negative_marks = negative_marks;
        this.marks_obtained = marks_obtained;
    }

    public String getName() {
        return name;
    }

    public String getTotal() {
        return total;
    }

    public String getNegative_marks() {
        return negative_marks;
    }

    public String getMarks_obtained() {
        return marks_obtained;
    }
}
