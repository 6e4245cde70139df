package com.evrovik.data;

/**
 * Holder for one exam entry; the no-argument constructor leaves every string null and the status
 * 0.
 */
public class ExamData {

    String examname, examDate,  date, month;

    String testTime;
    String testID;
    String syllabus;
    String starttime;
    String endtime;

    int examstatus;



    public ExamData() {
    }

    /**
     * Argument order differs from field order: the status eS comes fifth, after month, and the
     * start and end times come last.
     */
    public ExamData(String exaName, String examDate, String date, String month, int eS, String testTime,
                    String testID, String syllabus,
                    String stime, String etime) {
        this.examname = exaName;
        this.examDate = examDate;
        this.examstatus = eS;
        this.date = date;
        this.month = month;
        this.testTime = testTime;
        this.testID = testID;
        this.syllabus = syllabus;
        this.starttime = stime;
        this.endtime = etime;
    }

    /**
     * Status and exam date are the only values that can change after construction.
     */
    public void setexamStatus(int i)
    {
        this.examstatus = i;
    }

    public void setexamDate(String d)
    {
        this.examDate = d;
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
