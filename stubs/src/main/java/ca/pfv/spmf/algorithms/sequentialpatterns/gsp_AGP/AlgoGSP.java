/*
 * Stand-in for SPMF's GSP (package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP), which no
 * package registry serves: only what the project calls, written from its callers.
 */
package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP;

import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.SequenceDatabase;
import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators.AbstractionCreator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Generalized Sequential Patterns: level by level, each frequent pattern is extended by each
 * frequent item, as a new itemset or inside its last itemset, and the candidates are counted
 * against the database. In the qualitative form (mingap 0, maxgap unbounded, windowSize 0) no
 * time constraint applies.
 */
public class AlgoGSP
{
    private final double minSup;
    /** Each frequent pattern with its support, the share of the sequences that contain it. */
    private final Map<List<TreeSet<Integer>>, Double> patterns = new LinkedHashMap<List<TreeSet<Integer>>, Double>();

    public AlgoGSP(double minSup, double mingap, double maxgap, double windowSize, AbstractionCreator abstractionCreator)
    {
        this.minSup = minSup;
    }

    /** Finds every frequent pattern; the patterns are kept for getRules, and no file is written. */
    public void runAlgorithm(SequenceDatabase database, boolean keepPatterns, boolean verbose, String outputFilePath,
                             boolean outputSequenceIdentifiers, double minConf)
    {
        List<List<TreeSet<Integer>>> sequences = database.getSequences();
        TreeSet<Integer> items = new TreeSet<Integer>();
        for (List<TreeSet<Integer>> sequence : sequences)
            for (TreeSet<Integer> itemset : sequence) items.addAll(itemset);
        List<List<TreeSet<Integer>>> candidates = new ArrayList<List<TreeSet<Integer>>>();
        for (Integer item : items) candidates.add(extend(new ArrayList<TreeSet<Integer>>(), item, false));
        while (!candidates.isEmpty())
        {
            List<List<TreeSet<Integer>>> frequent = new ArrayList<List<TreeSet<Integer>>>();
            for (List<TreeSet<Integer>> candidate : candidates)
            {
                int count = 0;
                for (List<TreeSet<Integer>> sequence : sequences)
                    if (contains(sequence, candidate)) count++;
                if (count > 0 && count >= minSup * sequences.size())
                {
                    patterns.put(candidate, (double) count / sequences.size());
                    frequent.add(candidate);
                }
            }
            items.removeIf(item -> !patterns.containsKey(extend(new ArrayList<TreeSet<Integer>>(), item, false)));
            candidates = new ArrayList<List<TreeSet<Integer>>>();
            for (List<TreeSet<Integer>> pattern : frequent)
            {
                for (Integer item : items)
                {
                    candidates.add(extend(pattern, item, false));
                    if (item > pattern.get(pattern.size() - 1).last()) candidates.add(extend(pattern, item, true));
                }
            }
        }
    }

    /**
     * One line "a,b ==> c #SUP: s #CONF: c" for each cut of each frequent pattern of two or more
     * itemsets into a leading part and the rest, kept when the confidence (support of the pattern
     * over support of the leading part) is at least minConf; "" when there is none.
     */
    public String getRules(double minConf)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<List<TreeSet<Integer>>, Double> entry : patterns.entrySet())
        {
            List<TreeSet<Integer>> pattern = entry.getKey();
            for (int cut = 1; cut < pattern.size(); cut++)
            {
                double conf = entry.getValue() / patterns.get(pattern.subList(0, cut));
                if (conf < minConf) continue;
                sb.append(join(pattern.subList(0, cut))).append(" ==> ").append(join(pattern.subList(cut, pattern.size())))
                  .append(" #SUP: ").append(entry.getValue()).append(" #CONF: ").append(conf).append("\n");
            }
        }
        return sb.toString();
    }

    /** A copy of pattern with item added to its last itemset (inside) or as a new itemset. */
    private static List<TreeSet<Integer>> extend(List<TreeSet<Integer>> pattern, Integer item, boolean inside)
    {
        List<TreeSet<Integer>> extended = new ArrayList<TreeSet<Integer>>();
        for (TreeSet<Integer> itemset : pattern) extended.add(new TreeSet<Integer>(itemset));
        if (!inside) extended.add(new TreeSet<Integer>());
        extended.get(extended.size() - 1).add(item);
        return extended;
    }

    /** Whether the itemsets of pattern are subsets of itemsets of sequence, in the same order. */
    private static boolean contains(List<TreeSet<Integer>> sequence, List<TreeSet<Integer>> pattern)
    {
        int next = 0;
        for (TreeSet<Integer> itemset : sequence)
            if (next < pattern.size() && itemset.containsAll(pattern.get(next))) next++;
        return next == pattern.size();
    }

    private static String join(List<TreeSet<Integer>> itemsets)
    {
        StringBuilder sb = new StringBuilder();
        for (TreeSet<Integer> itemset : itemsets)
            for (Integer item : itemset) sb.append(sb.length() == 0 ? "" : ",").append(item);
        return sb.toString();
    }
}
