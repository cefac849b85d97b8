/*
 * Stand-in for SPMF's GSP (package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP), which no
 * package registry serves: only what the project calls, written from its callers.
 */
package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators;

/** Qualitative sequences: itemsets only follow each other, and the items of one itemset carry no time. */
public class AbstractionCreator_Qualitative extends AbstractionCreator
{
    private static final AbstractionCreator_Qualitative INSTANCE = new AbstractionCreator_Qualitative();

    private AbstractionCreator_Qualitative()
    {
    }

    public static AbstractionCreator_Qualitative getInstance()
    {
        return INSTANCE;
    }
}
