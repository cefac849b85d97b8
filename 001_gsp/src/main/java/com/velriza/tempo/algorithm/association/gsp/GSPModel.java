/*
 * Wraps GSPAlg to mine rules, then filters the rule text into a map from pattern to support and
 * confidence. While filtering, it counts how often each pair of items appears together across the
 * kept rules. parseReules depends on the layout postProc writes: names joined by commas, "  ===> "
 * between the sides, and two '#' fields after the rule.
 */
package com.velriza.tempo.algorithm.association.gsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GSPModel
{
    private GSPAlg gsp = null;

    public GSPModel( String ID, String date, double minSup, double minConf )
    {
        this.gsp = new GSPAlg( ID, date, minSup, minConf );
    }

    public String buildAssociation( String header, ArrayList<String> data ) throws Exception
    {
        return this.gsp.buildAssociation(  header,  data );
    }
    
    /**
     * Pre and post items are merged in a TreeSet, which removes duplicates and sorts them, and
     * each unordered pair adds 1 under "smaller\tlarger". For pre {B,A} and post C this adds to
     * "A\tB", "A\tC" and "B\tC"; a post item equal to a pre item is not paired with itself.
     */
    public void updateWebData( HashMap<String, Integer> webData, String[] preItems, String postItems )
    {
        Set<String> itemSet = new TreeSet<String>();
        for(String x : preItems)  itemSet.add(x);
        itemSet.add(postItems);
        String[] items = itemSet.toArray(new String[itemSet.size()]);
        for( int i=0; i<items.length; i++ )
             for( int j=i+1; j<items.length; j++ )
             {
                  String web = "";
                  if(items[i].compareTo(items[j])<0) web = items[i] + "\t" +items[j];
                  else web = items[j] + "\t" +items[i];
                  if( webData.containsKey(web) ) webData.put(web, webData.get(web)+1);
                  else webData.put(web, 1);
            }
    }
    
    public HashMap<String, List<Double>> parseReules( String rules, int itemMax,
                                                      HashMap<String, Integer> webData )
    {
         HashMap<String, List<Double>> ret = new HashMap<String, List<Double>>();
         
         String[] ruleSets = rules.split("\n");
         for(String x : ruleSets)
         {
             String[] elemSets = x.split("#");
             // Lines without exactly two '#' fields are skipped, and so are rules with more than
             // itemMax antecedents or more than one consequent.
             if(elemSets.length!=3)  continue;
             else
             {
                  // The trim removes the two spaces postProc puts before '#', so the consequent
                  // name carries no trailing blanks.
                  String[] items = elemSets[0].trim().split("  ===> ");   /* 规则*/
                  if(items.length!=2) continue;
                  else if( items[0].split(",").length > itemMax ) continue;
                  else if( items[1].split(",").length > 1 ) continue;
                  else
                  {
                       String[] preItems = items[0].split(",");
                       String[] postItems = items[1].split(",");
                       String pattern = items[0] + "\t" +items[1];
                       // Each field is trimmed and its first five characters are dropped before
                       // parsing; a malformed number throws NumberFormatException out of the
                       // method.
                       double sup = Double.valueOf(elemSets[1].trim().substring(5));    /* 支持度*/
                       double conf = Double.valueOf(elemSets[2].trim().substring(5));   /* 置信度*/
                       // Rules with support or confidence above 1 are skipped before webData
                       // changes, so pair counts come only from kept rules.
                       if(sup>1 || conf>1) continue;
                       updateWebData( webData, preItems, postItems[0] );
                       List<Double> supConf = new ArrayList<Double>();
                       supConf.add(sup);
                       supConf.add(conf);
                       // If the same pattern appears twice, the later support and confidence
                       // overwrite the earlier ones, but webData has counted both.
                       ret.put(pattern, supConf);
                  }
             }
         }
         return ret;
    }

    public static void main( String[] args ) throws Exception
    {
         String file = "./data2.csv";
         boolean hasHeader = true;
         ArrayList<String> data = new ArrayList<String>(); 
         BufferedReader bf = new BufferedReader(new FileReader(new File(file)));
         // Reads ./data2.csv into memory and skips its first line as the header.
         while(bf.ready())
         {
              String line = bf.readLine(); 
              if(hasHeader){ hasHeader = false; continue;}
              else data.add(line);
         }
         bf.close();
         // "QXZSB" is the ID column and "发现日期" the date column, with both thresholds at 0.01; the
         // header string must follow the CSV's column order because preProc reads row values by
         // position.
         GSPModel alg = new GSPModel("QXZSB","发现日期",0.01,0.01);
         String rules = alg.buildAssociation("发现日期,QXZSB,保护装置故障,被盗,材质不良,产品结构设计不合理," +
                  "产品零部件不合格,错装错接,大风,大雾含霾,大雨,地面塌陷,地震,电讯影响,动物影响," +
                  "短路容量增大,二次回路故障,反措不力,封堵不严,负荷电流增大,覆冰,高温,工器具失效," +
                  "工艺不佳,工艺不良,规划设计标准低,过电压,洪水,火灾,技术改造不到位,监视和调整不当," +
                  "检修漏项,建设施工,绝缘老化,雷害,零部件老化,流沙,漏装错装,密封圈老化,泥石流," +
                  "农业生产,其他,沙尘暴,山体滑坡,设备,设备超役运行,设备老化,设备选型不当," +
                  "设计结构不合理,试验不符合标准,树线矛盾,调试不当,土建基础不良,未按设计施工," +
                  "误操作,误整定,消缺不及时,巡检不到位,异物影响,用户影响,有遗留物,原因不明," +
                  "运行维护,粘雪,制度落实不到位,中低压短路", data);
         System.out.println(rules);
         HashMap<String, Integer> webData = new HashMap<String, Integer> ();
         // Keeps rules with at most 3 antecedent items and fills webData with their pair counts.
         HashMap<String, List<Double>> pattern = alg.parseReules(rules,3,webData);
         Iterator<Map.Entry<String, List<Double>>> iterPattern = pattern.entrySet().iterator();
         while(iterPattern.hasNext())
         {
              Map.Entry<String, List<Double>> entry = iterPattern.next();
              System.out.println(entry.getKey() + "  " + entry.getValue().get(0)+"  "+entry.getValue().get(1));
         }
         Iterator<Map.Entry<String, Integer>> iterWebFreq = webData.entrySet().iterator();
         while(iterWebFreq.hasNext())
         {
              Map.Entry<String, Integer> entry = iterWebFreq.next();
              System.out.println(entry.getKey() + "  " + entry.getValue());
         }
    }

}
