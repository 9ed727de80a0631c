/*
 * Models a pie arc in degrees on a 24-hour clock, at 15 degrees per hour from a base of 270, and
 * animates it toward a target arc. Each b() call moves start and end 5 degrees toward the target
 * until a() reports that both match.
 */
package im.dacer.androidcharts;

public class ClockPieHelper {
    private float a;
    private float b;
    int e = 5;//default step per update
    private float c;
    private float d;

    ClockPieHelper(float start, float end, ClockPieHelper target) {
        this.a = start;
        this.b = end;
        this.c = target.getStart();
        this.d = target.getEnd();
    }

    ClockPieHelper a(ClockPieHelper target) {
        c = target.getStart();
        d = target.getEnd();
        return this;
    }

    void b() {
        a = a(a, c, e);
        b = a(b, d, e);
    }

    public float getEnd() {
        return b;
    }

    public float getStart() {
        return a;
    }

    public float getSweep() {
        return b - a;
    }

    boolean a() {
        return a == c && b == d;
    }

    private float a(float current, float target, int step) {
        if (current < target) {
            current += step;
        } else if (current > target) {
            current -= step;
        }

        // Snaps to the target once within one step. For example, 322 heading to 330 becomes 327
        // and then 330.
        if (Math.abs(target - current) < step) {
            current = target;
        }
        return current;
    }

    public ClockPieHelper(int startHour, int startMin, int endHour, int endMin) {
        // Integer arithmetic truncates: 3:30 gives 270+45+7=322, not 322.5, and in the
        // six-argument form seconds below 240 add nothing.
        this.a = 270 + (startHour * 15) + (startMin * 15 / 60);
        this.b = 270 + (endHour * 15) + (endMin * 15 / 60);
        // Pushes the end past the start when the arc crosses midnight. For 23:00 to 1:00 the start
        // is 615 and the end is 285, which becomes 645, a 30-degree sweep.
        while (this.b<this.a) {
            this.b += 360;
        }
    }

    public ClockPieHelper(int startHour, int startMin, int startSec, int endHour, int endMin, int endSec) {
        this.a = 270 + (startHour * 15) + (startMin * 15 / 60) + (startSec * 15 / 3600);
        this.b = 270 + (endHour * 15) + (endMin * 15 / 60) + (endSec * 15 / 3600);
        while (this.b<this.a) {
            this.b += 360;
        }
    }


}
