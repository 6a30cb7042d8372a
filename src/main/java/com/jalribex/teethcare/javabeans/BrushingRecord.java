package com.jalribex.teethcare.javabeans;

import java.util.Calendar;

/**
 * One brushing as the toothbrush reported it. type 1 is a timed record, 0 a record by area, whose
 * area1 to area6 hold bit sets of the surfaces brushed. count is the number of records of a day when
 * the record stands for that day.
 */
public class BrushingRecord {
    private int totalTime;
    private int percent;
    private int count;
    private Calendar startTime;
    private int type;
    private int area1;
    private int area2;
    private int area3;
    private int area4;
    private int area5;
    private int area6;

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getArea1() {
        return area1;
    }

    public void setArea1(int area1) {
        this.area1 = area1;
    }

    public int getArea2() {
        return area2;
    }

    public void setArea2(int area2) {
        this.area2 = area2;
    }

    public int getArea3() {
        return area3;
    }

    public void setArea3(int area3) {
        this.area3 = area3;
    }

    public int getArea4() {
        return area4;
    }

    public void setArea4(int area4) {
        this.area4 = area4;
    }

    public int getArea5() {
        return area5;
    }

    public void setArea5(int area5) {
        this.area5 = area5;
    }

    public int getArea6() {
        return area6;
    }

    public void setArea6(int area6) {
        this.area6 = area6;
    }
}
