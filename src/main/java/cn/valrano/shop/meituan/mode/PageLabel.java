/*
 * Holds a page position made of day, day_seq and page ints, each paired with a boolean flag. The
 * value setters never touch the flags: setDay(5) leaves isSetDay() false until setSetDay(true) is
 * called. Callers must therefore set both the value and its flag.
 */
package cn.valrano.shop.meituan.mode;

public class PageLabel {

    private int day;
    private int day_seq;
    private int page;

    private boolean setDay;
    private boolean setDay_seq;
    private boolean setPage;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay_seq() {
        return day_seq;
    }

    public void setDay_seq(int day_seq) {
        this.day_seq = day_seq;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isSetDay_seq() {
        return setDay_seq;
    }

    public void setSetDay_seq(boolean setDay_seq) {
        this.setDay_seq = setDay_seq;
    }

    public boolean isSetPage() {
        return setPage;
    }

    public void setSetPage(boolean setPage) {
        this.setPage = setPage;
    }

    public boolean isSetDay() {
        return setDay;
    }

    public void setSetDay(boolean setDay) {
        this.setDay = setDay;
    }
}
