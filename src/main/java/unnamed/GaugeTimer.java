/*
 * Task run by the Display timer for an indefinite mode 2 Gauge: each tick, under Display's lock,
 * it adds 10 to value, wraps past 100 to minValue and repaints; with minValue 10 the value goes
 * 90, 100, then 10.
 */
package unnamed;

import java.util.TimerTask;

final class GaugeTimer extends TimerTask
{
    private final Gauge gauge;

    private GaugeTimer(Gauge gaugeform, byte unused)
    {
        super();
        gauge = gaugeform;
    }

    public final void run()
    {
        if(gauge.mode == 2){
            synchronized (Display.getLock()){
                try
                {
                    gauge.value += 10;
                    if(gauge.value > 100)
                    {
                        gauge.value = gauge.minValue;
                    }
                    gauge.dirty = true;
                    gauge.requestRepaint();
                } catch (Exception e)
                {
                }
            }
        }

    }

    GaugeTimer(Gauge gauge)
    {
        this(gauge, (byte) 0);
    }
}
