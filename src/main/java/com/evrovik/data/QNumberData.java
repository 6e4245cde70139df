/*
 * Holds a question number together with a col value and a status code. The number is fixed at
 * construction, while setCol and setstatus can change the other two.
 */
package com.evrovik.data;

public class QNumberData {
    int qn;
    int col;
    int status;

    public QNumberData() {
    }

    /**
     * The qno argument is stored in the field qn, which getQnum reads.
     */
    public QNumberData(int qno, int col, int status) {
        this.qn = qno;
        this.col = col;
        this.status = status;
    }

    public int getQnum() {
        return qn;
    }

    public int getCol() {
        return col;
    }
    public int getstatus() {
        return status;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setstatus(int status) {
        this.status = status;
    }

}
