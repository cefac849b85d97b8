/*
 * Generates fixed-length series of strings that step forward from a start value. calcSeries steps
 * plain numbers, while calcY, calcYM and calcYMD step years, year-months or dates. The date
 * methods parse the start with a shared formatter, then add i * step units through a fresh
 * Calendar for each position. Each generator first fills count empty strings, so input that fails
 * the checks or throws still yields count entries, left empty from the failure on. Exceptions
 * inside the try are printed, not rethrown.
 */
package com.velriza.tempo.algorithm.timeseries.sarima

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

/**
  * 时序日期处理
  * 日期处理一般都利用java自动的方法
  */
class DateCompute {

}

object DateCompute {
  /**
   * These formatters are shared by every call; only the yyyyMM and yyyyMMdd ones are set strict,
   * so calcY relies on its four-digit regex alone.
   */
  val yyyy = new SimpleDateFormat("yyyy")
  val yyyymm = new SimpleDateFormat("yyyyMM")
  val yyyymmdd = new SimpleDateFormat("yyyyMMdd")
  // 月份、日期越界（如 201913）不顺延到下一年，按格式错误处理
  yyyymm.setLenient(false)
  yyyymmdd.setLenient(false)

  /**
    * 序列计算
    * 系列通常用于横截面/年初始序号，计算通常是累加等差数列
    *
    * @param beginNo 初始序号
    * @param step    步长
    * @param count   生成数量
    * @return 生成的数列数组
    */
  def calcSeries(beginNo: String, step: Int, count: Int): Array[String] = {
    // The array is allocated before the try, so a negative count throws out of the method instead
    // of being caught.
    val result = new Array[String](count)
    for (i <- 0 until count) {
      result(i) = ""
    }

    try {
      // The guard passes whenever count is positive, so a zero step yields count copies of the
      // start.
      if (beginNo != null && (step > 0 || count > 0)) {
        // A non-numeric beginNo fails here and is caught, leaving every entry empty; "10" with
        // step 5 and count 3 gives 10, 15, 20.
        val startNum = beginNo.toLong
        for (i <- 0 until count) {
          result(i) = (startNum + i * step).toString
        }
      }
    } catch {
      case e: Exception => e.printStackTrace()
    }
    return result
  }

  /**
    * 年计算函数，padding插补形式为yyyy
    *
    * @param date  计算的起始年份，以yyyy的形式
    * @param step  计算步长，以年为基本单位
    * @param count 计算的数量
    * @return 计算生成的序列，长度为count
    */
  def calcY(date: String, step: Int, count: Int): Array[String] = {
    val result = new Array[String](count)
    for (i <- 0 until count) {
      result(i) = ""
    }

    try {
      if (date != null && (step > 0 || count > 0) && date.length == 4 && Pattern.matches("^[0-9]{4}$", date)) {
        val parse = yyyy.parse(date)
        for (i <- 0 until count) {
          val instance = Calendar.getInstance()
          instance.setTime(parse)
          instance.add(Calendar.YEAR, i * step)
          val year = instance.get(Calendar.YEAR)
          result(i) = year + ""
        }
      }
    } catch {
      case e: Exception => e.printStackTrace();
    }
    return result
  }

  /**
    * 年月计算函数，padding插补形式为yyyyMM
    *
    * @param date  计算的起始年月，以yyyyMM的形式
    * @param step  计算步长，以月为基本单位
    * @param count 计算的数量
    * @return 计算生成的序列，长度为count
    */
  def calcYM(date: String, step: Int, count: Int): Array[String] = {
    val result = new Array[String](count)
    for (i <- 0 until count) {
      result(i) = ""
    }

    try {
      if (date != null && (step > 0 || count > 0) && date.length == 6 && Pattern.matches("^[0-9]{6}$", date)) {
        val parse = yyyymm.parse(date)
        for (i <- 0 until count) {
          val instance = Calendar.getInstance()
          instance.setTime(parse)
          // Calendar carries month overflow into the year: "201911" with step 2 and count 3 gives
          // 201911, 202001, 202003.
          instance.add(Calendar.MONTH, i * step)
          val year = instance.get(Calendar.YEAR)
          // Calendar中月份存在0-11
          val month = instance.get(Calendar.MONTH) + 1
          // Months below 10 get a leading zero so each entry keeps the yyyyMM shape.
          result(i) = year + "" + (if (month < 10) "0" + month else "" + month)
        }
      }
    } catch {
      case e: Exception => e.printStackTrace();
    }
    return result
  }

  /**
    * 年月日计算函数，padding插补形式为yyyyMMdd
    *
    * @param date  计算的起始年月日，以yyyyMMdd的形式
    * @param step  计算步长，以天为基本单位
    * @param count 计算的数量
    * @return 计算生成的序列，长度为count
    */
  def calcYMD(date: String, step: Int, count: Int): Array[String] = {
    val result = new Array[String](count)
    for (i <- 0 until count) {
      result(i) = ""
    }

    try {
      if (date != null && (step > 0 || count > 0) && date.length == 8 && Pattern.matches("^[0-9]{8}$", date)) {
        val parse = yyyymmdd.parse(date)
        for (i <- 0 until count) {
          val instance = Calendar.getInstance()
          instance.setTime(parse)
          // Day steps cross month ends and leap days: "20200227" with step 1 and count 3 gives
          // 20200227, 20200228, 20200229.
          instance.add(Calendar.DAY_OF_MONTH, i * step)
          val year = instance.get(Calendar.YEAR)
          // Calendar中月份存在0-11
          val month = instance.get(Calendar.MONTH) + 1
          val day = instance.get(Calendar.DAY_OF_MONTH)
          result(i) = year + "" + (if (month < 10) "0" + month else "" + month) + "" + (if (day < 10) "0" + day else "" + day)
        }
      }
    } catch {
      case e: Exception => e.printStackTrace();
    }
    return result
  }

  /**
    * 打印数组
    *
    * @param arr 待打印数组，可以为string形式
    */
  def printArray(arr: Array[String]): Unit = {
    if (arr != null) {
      // Each element goes on its own line; a null array prints only the trailing blank line.
      arr.map(println)
    }
    println("")
  }

  def main(args: Array[String]): Unit = {
  }
}
