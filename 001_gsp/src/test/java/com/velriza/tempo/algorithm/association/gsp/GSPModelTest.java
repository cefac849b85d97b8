/*
 * Tests GSPModel and GSPAlg end to end: whole programs are run through their main methods with
 * standard output captured, and GSPModel is also driven directly. One test feeds raw date,id,item
 * rows to buildAssociation, one feeds rule text to parseReules, and one feeds malformed rows.
 * Together they check mining, rule filtering and failure on bad input.
 */
package com.velriza.tempo.algorithm.association.gsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class GSPModelTest
{
    /**
     * Swaps System.out for a UTF-8 buffer and calls the static main by reflection. The finally
     * block restores the real stream even when main throws, so later tests still print normally.
     */
    private static String run(String mainClass) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            // The cast to Object passes the empty array as main's single argument instead of
            // spreading it as varargs.
            Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    @Test
    public void mainMinesDataFileIntoRulesPatternsAndPairs() throws Exception
    {
        String output = run(GSPModel.class.getName());
        assertTrue(output.contains("\u5927\u98ce  ===> \u6811\u7ebf\u77db\u76fe  #SUP: 0.5 #CONF: 1.0\n"));
        assertTrue(output.contains("\u5927\u98ce\t\u6811\u7ebf\u77db\u76fe  0.5  1.0\n"));
        assertTrue(output.contains("\u5927\u98ce\t\u6811\u7ebf\u77db\u76fe  5\n"));
    }

    @Test
    public void algMainPrintsTheWeekday() throws Exception
    {
        assertEquals("5", run(GSPAlg.class.getName()).trim());
    }

    @Test
    public void rulesFollowDateOrderWithSupportAndConfidence() throws Exception
    {
        // Rows are out of date order, so this passes only if each id's rows are sorted by date. D1
        // then reads {a,c} then {b}, and D2 reads {a}, {b}, {}. That gives a before b in 2 of 3
        // ids (support 2/3), and a,c before b only in D1 (1/3). c then b has support 1/3 and
        // confidence 0.5, below 0.6, so it is not kept.
        ArrayList<String> rows = new ArrayList<String>(Arrays.asList(
                "2014/01/02 0:0,D1,F,T,F",
                "2014/01/01 0:0,D1,T,F,T",
                "2014/01/04 0:0,D2,F,T,F",
                "2014/01/03 0:0,D2,T,F,F",
                "2014/01/05 0:0,D2,F,F,F",
                "2014/01/01 0:0,D3,F,F,T"));
        String rules = new GSPModel("id", "d", 0.3, 0.6).buildAssociation("d,id,a,b,c", rows);
        assertEquals(new HashSet<String>(Arrays.asList(
                "a  ===> b  #SUP: 0.6666666666666666 #CONF: 1.0",
                "a,c  ===> b  #SUP: 0.3333333333333333 #CONF: 1.0")),
                new HashSet<String>(Arrays.asList(rules.split("\n"))));
    }

    @Test
    public void parseKeepsSingleConsequentRulesWithinItemMaxAndCountsPairs()
    {
        HashMap<String, Integer> webData = new HashMap<String, Integer>();
        // With an item limit of 3, the five-item rule and the two-item consequent are rejected.
        // Pairs are counted only from the kept rules, with names sorted: B,A→C adds A-B, A-C and
        // B-C, and B→C adds B-C again.
        HashMap<String, List<Double>> patterns = new GSPModel("id", "d", 0.1, 0.1).parseReules(
                "B,A  ===> C  #SUP: 0.5 #CONF: 0.8\n"
                + "A,B,C,D  ===> E  #SUP: 0.5 #CONF: 0.8\n"
                + "A  ===> B,C  #SUP: 0.5 #CONF: 0.8\n"
                + "A  ===> D  #SUP: 1.5 #CONF: 0.8\n"
                + "B  ===> C  #SUP: 0.4 #CONF: 1.0\n", 3, webData);
        assertEquals(2, patterns.size());
        assertEquals(Arrays.asList(0.5, 0.8), patterns.get("B,A\tC"));
        assertEquals(Arrays.asList(0.4, 1.0), patterns.get("B\tC"));
        HashMap<String, Integer> pairs = new HashMap<String, Integer>();
        pairs.put("A\tB", 1);
        pairs.put("A\tC", 1);
        pairs.put("B\tC", 2);
        assertEquals(pairs, webData);
    }

    @Test
    public void missingColumnsAndOtherDateFormatsFail()
    {
        final ArrayList<String> rows = new ArrayList<String>(Arrays.asList("2014/01/01 0:0,D1,T"));
        // The first header lacks the id column and the second lacks the d column.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new GSPModel("id", "d", 0.1, 0.1).buildAssociation("d,dev,a", rows));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new GSPModel("id", "d", 0.1, 0.1).buildAssociation("day,id,a", rows));
        final ArrayList<String> dashed = new ArrayList<String>(Arrays.asList("2014-01-01 0:0,D1,T"));
        // Dates must use slashes; a dashed date fails to parse.
        assertThrows(ParseException.class, () -> new GSPModel("id", "d", 0.1, 0.1).buildAssociation("d,id,a", dashed));
    }
}
