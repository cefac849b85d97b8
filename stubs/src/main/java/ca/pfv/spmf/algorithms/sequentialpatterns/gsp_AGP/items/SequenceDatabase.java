/*
 * Stand-in for SPMF's GSP (package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP), which no
 * package registry serves: only what the project calls, written from its callers.
 */
package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items;

import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators.AbstractionCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
     * e.g. "3 7 -1 5 -1 -2". Items found in fewer than minSup of the sequences can be in no
     * frequent pattern, so they are dropped, and itemsets left empty with them.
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
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (List<TreeSet<Integer>> sequence : sequences)
        {
            Set<Integer> items = new HashSet<Integer>();
            for (TreeSet<Integer> itemset : sequence) items.addAll(itemset);
            for (Integer item : items) counts.put(item, counts.containsKey(item) ? counts.get(item) + 1 : 1);
        }
        for (List<TreeSet<Integer>> sequence : sequences)
        {
            for (TreeSet<Integer> itemset : sequence)
            {
                for (Integer item : new ArrayList<Integer>(itemset))
                    if (counts.get(item) < minSup * sequences.size()) itemset.remove(item);
            }
            sequence.removeIf(TreeSet::isEmpty);
        }
    }

    public List<List<TreeSet<Integer>>> getSequences()
    {
        return sequences;
    }
}
