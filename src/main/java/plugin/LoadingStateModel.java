/*
 * Tracks one region's progress as a step count out of a total, keyed by an index fixed at
 * construction; only the counts change afterwards.
 */
package plugin;

/**
 * How far the loading of one region has come: current of total steps.
 */
public class LoadingStateModel
{
    private int currentValue;
    private int total;
    private final int index;

    public LoadingStateModel(int currentValue, int total, int index)
    {
        this.currentValue = currentValue;
        this.total = total;
        this.index = index;
    }

    /**
     * current / total, or 0 while total is 0.
     */
    public double getProgress()
    {
        // The cast avoids integer division, which would turn 1 of 2 into 0. For example, 1 of 2
        // gives 0.5 and 1 of 1 gives 1.0.
        return total == 0 ? 0 : (double) currentValue / total;
    }

    public int getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(int currentValue)
    {
        this.currentValue = currentValue;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getIndex()
    {
        return index;
    }
}
