/*
 * Turns CSV fault records into SPMF sequence input, mines sequential rules with SPMF's GSP and
 * maps the rules back to column names. buildAssociation drives the pipeline. getAttMaps numbers
 * the columns that are neither the ID nor the date column, and preProc groups rows by ID, orders
 * each group by date and encodes the columns flagged "T" as items. After mining, postProc turns
 * the item codes in each rule back into names. getAttMaps must run before preProc and postProc,
 * because codes, atts and both column indices are the state they share.
 */
package com.velriza.tempo.algorithm.association.gsp;

import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.AlgoGSP;
import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.SequenceDatabase;
import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators.AbstractionCreator;
import ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators.AbstractionCreator_Qualitative;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 基于spmf的GSP算法挖掘故障序列的关联规则
 */
public class GSPAlg
{
   private String ID;        /* spmf的输入首属性*/
   private int IDIndex;      /* 该属性序号*/ 
   private String date;      /* spmf的输入序数*/
   private int dateIndex;    /* 该属性序号*/ 
   private HashMap<Integer,String> atts;  /* spmf属性对应的真实属性值*/
   /**
    * Indexed by column position; the ID and date columns keep 0 and are never read as items.
    */
   private int[] codes;                   /* spmf的属性对应的自定义字符编码*/ 
   private double minSup;         /* spmf的最小支持度*/ 
   private double minConf;        /* spmf的最小置信度*/
   
   public GSPAlg(String ID, String date,
           double minSup, double minConf)
   {
        this.ID = ID;
        this.IDIndex = -1;
        this.date = date;
        this.dateIndex = -1;
        this.atts = new HashMap<Integer,String>();
        this.codes = null;
        this.minSup = minSup;
        this.minConf = minConf;
   }
   
   private void getAttMaps(String header)
   {
       // Codes start at 1: for header "date,id,A,B" with ID "id" and date "date", A gets code 1
       // and B gets code 2.
       int idx = 1;
       String[] headers = header.split(",");
       codes = new int[headers.length];
       for(int i=0;i<headers.length;i++)    // 建立项名对应的整数序号
       {
           if(headers[i].equals(this.ID))
        	   this.IDIndex = i;
           if(headers[i].equals(this.date))
        	   this.dateIndex = i;
           // Each index is set before this check at its own position, so the ID and date columns
           // are skipped wherever they sit in the header.
           if(i!=this.IDIndex && i!=this.dateIndex)
           {
        	   atts.put(idx, headers[i]);
        	   codes[i] = idx;
        	   idx++;
           }
       }
   }
   
   /**
    * Builds SPMF text with one line per ID: each record is written as its item codes followed by
    * -1, and the line is closed by -2.
    */
   private String preProc(ArrayList<String> datas) throws Exception
   {
	   /****************获取ID下所有的故障report，并按时间小到大排序*****************/
       HashMap<String,ArrayList<String>> data = new HashMap<String,ArrayList<String>>();
       HashMap<String,ArrayList<String>> dates =new HashMap<String,ArrayList<String>>();
	   for(int idd=0;idd<datas.size();idd++)
	   {
		   String line = datas.get(idd); 
	       String[] split = line.split(",");
	       String id = split[this.IDIndex];
	       String dd = split[this.dateIndex];
	       // cc collects ",code" for every column whose value is exactly "T"; a row with no "T"
	       // adds nothing, and its date is dropped with it.
	       String cc ="";
	       for(int i=0;i<split.length;i++)
	       {
	    	   if(i!=this.IDIndex && i!=this.dateIndex && split[i].equals("T"))
	    	       cc += "," + codes[i];
	       }
	       // Lists are created only when a first non-empty row arrives, so every list in data and
	       // dates has at least one entry and the two lists stay the same length.
	       if(data.get(id) == null)
	       {
		       if( !cc.equals("") )
		       {
		           ArrayList<String> arr = new ArrayList<String>();
		           arr.add(cc.substring(1));
			       data.put(id, arr);
			       
			       ArrayList<String> arrd = new ArrayList<String>();
		           arrd.add(dd);
			       dates.put(id,arrd);
		       }
	       }
	       else
	       {
	           if( !cc.equals("") )
	           {
		       data.get(id).add(cc.substring(1));
		       dates.get(id).add(dd);
	           }
	       }
	   }
	   
	   /* 针对单一设备*/
       Iterator<String> it = data.keySet().iterator();
       StringBuilder sb = new StringBuilder();
       while(it.hasNext())
       {
           String key = it.next();
           ArrayList<String> arrlist = data.get(key);
           ArrayList<String> datelist = dates.get(key);
           // Sorts the records and their dates together so each record keeps its own date; a date
           // not matching "yyyy/MM/dd H:m" throws and aborts the whole call.
           sort(arrlist, datelist);
           String tmpt = "";
           for(String val : arrlist)
           {
        	   // Example: stored records "1,2" then "3" give the line "1 2 -1 3 -1 -2".
        	   String[] spl = val.split(",");
        	   for(int i=0; i<spl.length; i++) tmpt += spl[i] + " ";  /* 故障项*/
        	   tmpt += "-1 ";                                    /* 项分割*/
           }
           if( !tmpt.equals("") )
           {
                tmpt += "-2\n";                                  /* 故障序*/
                sb.append(tmpt);
           }
       }
       return sb.toString();
   }
   
   public String buildAssociation(String header, ArrayList<String> data)
                                               throws Exception
   {
            getAttMaps(header);                    /* 获取属性序号及对应名的map*/
        String procData = preProc(data);           /* spmf的输入预处理, 自定义编码*/
        double mingap = 0.0;                  /* spmf的项间时间间隔下限*/
        double maxgap = Integer.MAX_VALUE;    /* spmf的项间时间间隔上限*/ 
        double windowSize = 0.0;              /* spmf的滑动窗口，小于自定义的, 若为0则不采用*/ 
        boolean keepPatterns = true;          /* spmf的输出频繁项集*/ 
        boolean verbose = false;              /* spmf的交互显示频繁项集*/ 
        boolean outputSequenceIdentifiers = false;  /* spmf的输出频繁项集的序号*/ 
        AbstractionCreator abstractionCreator = AbstractionCreator_Qualitative.getInstance();
                                              /* spmf的关联规则类型，采用定性*/
        SequenceDatabase sequenceDatabase = new SequenceDatabase(abstractionCreator);
        // The same minSup is used for loading and for mining, and minConf is passed both to
        // runAlgorithm and to getRules.
        sequenceDatabase.loadData(procData,this.minSup);
        AlgoGSP algorithm = new AlgoGSP(this.minSup,mingap,maxgap,windowSize,abstractionCreator);
        algorithm.runAlgorithm(sequenceDatabase, keepPatterns, verbose, null, outputSequenceIdentifiers,
                 this.minConf);
        String rules = algorithm.getRules(this.minConf);
        String result = "";
        // An empty rule string is returned unchanged, so postProc never gets empty input.
        if(!rules.equals("")) result = postProc(rules);    //spmf的结果后处理，获得关联项的文字描述
        return result;
   }
   
   /**
    * Each rule line is split at its first '#'. Antecedent codes come before the first '=',
    * consequent codes start two characters past the first '>', and the '#' tail is copied
    * unchanged.
    */
   private String postProc(String allRules)
   {
       String[] rules = allRules.split("\n");
       StringBuilder sb = new StringBuilder();
       for(String rule: rules)
       {
           String tmp = "";
           int idx = rule.indexOf("#");
           String substring = rule.substring(0, idx);
           String end = rule.substring(idx);
           int idx2 = substring.indexOf("=");
           // idx2-1 drops the one character before '=', so the code list must be followed by
           // exactly one separator before the arrow.
           String parents = substring.substring(0, idx2-1);
           String[] split = parents.split(",");
           for(int i=0;i<split.length;i++)
           {
               tmp += "," + atts.get(Integer.parseInt(split[i]));
           }
           int idx3 = substring.indexOf(">");
           String childs = substring.substring(idx3+2).trim();
           String[] split2 = childs.split(",");
           tmp += "  ===> ";
           for(int i=0;i<split2.length;i++)
           {
               tmp += (atts.get(Integer.parseInt(split2[i])) +",");
           }
           // tmp starts and ends with a comma, and cutting both off gives, for codes 1,2 then 3
           // named A, B, C, "A,B  ===> C" plus two spaces and the tail.
           sb.append(tmp.substring(1,tmp.length()-1) + "  " + end + "\n");
       }
       return sb.toString();
   }
   
   private void swap( ArrayList<String> data, int i, int j )
   {
        String t = data.get(i);
        data.set(i,data.get(j));
        data.set(j,t);
   }
   /**
    * Hoare-style quicksort on parsed timestamps that applies every swap to both lists, so record i
    * stays paired with date i; records with equal times may change order.
    */
   private void sort1( ArrayList<String> data, ArrayList<String> dates, int l, int r ) throws Exception
   {
        int i = l, j = r;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd H:m");
        // The middle element is the pivot; this needs l<=r, which holds because the lists are
        // never empty.
        long pivot = format.parse(dates.get((l+r)/2)).getTime();
        while (i <= j) 
        {
            while ( format.parse(dates.get(i)).getTime()<pivot ) i++;
            while ( format.parse(dates.get(j)).getTime()>pivot ) j--;
            if (i<=j)
            { swap(data,i,j); swap(dates,i,j); i++; j--; }
        }
        // After partitioning, the ranges l..j and i..r are sorted recursively.
        if (l<j) sort1(data,dates,l,j);
        if (j<r) sort1(data,dates,i,r);
   }
   
   // quick sort data into increasing order of dates
   private void sort( ArrayList<String> data, ArrayList<String> dates ) throws Exception
   {
       sort1(data, dates, 0, data.size()-1);
   }
   
   public String getID()
   {
       return ID;
   }

   public void setID( String iD )
   {
       ID = iD;
   }

   public String getDate()
   {
       return date;
   }

   public void setDate( String date )
   {
       this.date = date;
   }

   public double getMinSup()
   {
       return minSup;
   }

   public void setMinSup( double minSup )
   {
       this.minSup = minSup;
   }

   public double getMinConf()
   {
       return minConf;
   }

   public void setMinConf( double minConf )
   {
       this.minConf = minConf;
   }
   
   public static void main( String[] args ) throws Exception
   {
      SimpleDateFormat format = new SimpleDateFormat ("yyyy/MM/dd H:m"); 
      String date = "2014/01/03 0:0";
      Date pd = format.parse(date);
      // Prints the weekday index from Date.getDay (0 is Sunday) for a sample string in the format
      // sort1 parses.
      System.out.println(pd.getDay());
   }

}
