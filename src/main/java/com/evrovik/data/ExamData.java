/*
 * Holds one exam entry as strings plus an int status code: a name, an exam date, a date, a month,
 * a test time and ID, a syllabus, and start and end times. The ten-argument constructor sets
 * everything. Afterwards only the status and the exam date can change, through the two setters,
 * and the empty constructor leaves every string null and the status 0.
 */
package com.evrovik.data;

public class ExamData {

    /**
     * The fields have package access, so other classes in com.evrovik.data can read and write them
     * directly, bypassing the getters.
     */
    String examname, examDate,  date, month;

    String testTime;
    String testID;
    String syllabus;
    String starttime;
    String endtime;

    /**
     * This is an integer code whose values are not given a meaning here; callers decide what each
     * one stands for.
     */
    int examstatus;



    public ExamData() {
    }

    /**
     * Argument order differs from field order: the status comes fifth, after month, and the
     * start and end times come last.
     */
    public ExamData(String examname, String examDate, String date, String month, int examstatus, String testTime,
                    String testID, String syllabus,
                    String starttime, String endtime) {
        this.examname = examname;
        this.examDate = examDate;
        this.examstatus = examstatus;
        this.date = date;
        this.month = month;
        this.testTime = testTime;
        this.testID = testID;
        this.syllabus = syllabus;
        this.starttime = starttime;
        this.endtime = endtime;
    }

    /**
     * The setter names keep the lowercase "set" prefix, in the same style as the getters.
     */
    public void setexamStatus(int examstatus)
    {
        this.examstatus = examstatus;
    }

    public void setexamDate(String examDate)
    {
        this.examDate = examDate;
    }

    public String getexamName() {
        return examname;
    }
    public String getstarttime() { return starttime; }
    public String getendtime() { return endtime; }

    public String getexamDate() {
        return examDate;
    }

    public String getDate() {
        return date;
    }

    public String getMonth() {
        return month;
    }


    public int getexamStatus() {
        return examstatus;
    }

    public String gettestTime() {
        return testTime;
    }
    public String gettestID() {
        return testID;
    }
    public String getsyllabus() {
        return syllabus;
    }

}
