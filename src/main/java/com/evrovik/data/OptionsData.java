package com.evrovik.data;

import java.util.ArrayList;

/**
 * One answer option with its question type and answer list.
 */
public class OptionsData {
    String option;
    ArrayList<Integer> question_Answer;
    int q_type;
    int r;


    public OptionsData() {
    }

    /**
     * question_Answer is stored directly, so changes the caller makes to it appear through
     * getAnswers().
     */
    public OptionsData(String option, ArrayList<Integer> question_Answer,  int q_type, int r) {
        this.option = option;
        this.question_Answer = question_Answer;
        this.q_type = q_type;
        this.r = r;
    }
    public String getoption(){ return option; }

    public ArrayList<Integer> getAnswers(){ return question_Answer; }

    public int getqtype(){ return q_type; }

    public int getr(){ return r; }

}
