/*
 * Stand-in for Michael Flanagan's Java library (flanagan.analysis.Stat), which no package
 * registry serves: only the member that the project calls, computed by commons-math3.
 */
package flanagan.analysis;

import org.apache.commons.math3.distribution.TDistribution;

public class Stat
{
    /** Cumulative distribution function of Student's t with the given degrees of freedom. */
    public static double studentTcdf(double tValue, int df)
    {
        return new TDistribution(df).cumulativeProbability(tValue);
    }
}
