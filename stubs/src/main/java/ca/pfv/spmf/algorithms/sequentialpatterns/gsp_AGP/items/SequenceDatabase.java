/*
 * Stand-in for SPMF's GSP (package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP), which no
 * package registry serves: only what the project calls, written from its callers.
 */
package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items;

import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators.AbstractionCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Sequences of itemsets, each itemset a sorted set of item codes. */
public class SequenceDatabase
{
    private final List<List<TreeSet<Integer>>> sequences = new ArrayList<List<TreeSet<Integer>>>();

    /** Qualitative sequences are all that is read, so the creator changes nothing here. */
    public SequenceDatabase(AbstractionCreator abstractionCreator)
    {
    }

    /**
     * Reads one sequence a line: items as integers, -1 closes an itemset and -2 ends the sequence,
     * e.g. "3 7 -1 5 -1 -2". All items are kept: AlgoGSP applies the support threshold.
     */
    public void loadData(String data, double minSup)
    {
        for (String line : data.split("\n"))
        {
            if (line.trim().isEmpty()) continue;
            List<TreeSet<Integer>> sequence = new ArrayList<TreeSet<Integer>>();
            TreeSet<Integer> itemset = new TreeSet<Integer>();
            for (String token : line.trim().split("\\s+"))
            {
                int item = Integer.parseInt(token);
                if (item == -2) break;
                if (item == -1)
                {
                    sequence.add(itemset);
                    itemset = new TreeSet<Integer>();
                }
                else itemset.add(item);
            }
            sequences.add(sequence);
        }
    }

    public List<List<TreeSet<Integer>>> getSequences()
    {
        return sequences;
    }
}
