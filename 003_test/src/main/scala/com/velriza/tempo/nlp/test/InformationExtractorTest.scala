package com.velriza.tempo.nlp.test

import java.util.Date

import com.velriza.tempo.nlp.engine.InformationExtractor
import com.velriza.tempo.nlp.util.ProcessUtils._

import scala.collection.JavaConversions._

/**
  * Function: test Information Extractor
  */
object InformationExtractorTest {

  /**
   * Dictionary paths are relative, so run from the directory containing dict; slot and ignore
   * files are gb18030, patterns utf8.
   */
  def main(args: Array[String]): Unit = {
    // 槽
    val slotList = readFileLines("./dict/slot.txt", "gb18030")
    // 模式
    val patList = readFileLines("./dict/pat.txt", "utf8")
    // 无关词
    val ignoList = readFileLines("./dict/ign.txt", "gb18030")

    // 训练集
    val str1 = "已在支付宝的2016/01/13成功还款10000元--金融摘要"
    val str2 = "2016年09月09日08:39 中国财经网 作者：王明 "

    val ie = new InformationExtractor
    // The engine is loaded with all three lists before any extraction call.
    ie.initialEngine(slotList, patList, ignoList)
    println(">>> Start ===================================================")

    // Only str2 is extracted here.
    val res = ie.informationExtract(str2)

    res.map(x => {
      // Each value is printed with its type label; a value of any other type raises a MatchError.
      x._2 match {
        case s: String => println(s"【${x._1}】String:【${x._2}】")
        case b: Boolean => println(s"【${x._1}】Boolean:【${x._2}】")
        case d: Double => println(s"【${x._1}】Double:【${x._2}】")
        case d: Date => println(s"【${x._1}】Date:【${x._2}】")
      }
    })

  }

}
