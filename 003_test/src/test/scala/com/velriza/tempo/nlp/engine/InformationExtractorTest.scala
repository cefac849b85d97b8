/*
 * Builds one engine from the dict files, reading slots and ignore words in gb18030 and patterns in
 * UTF-8. It checks typed extraction on sample sentences, the output of a separate main, and the
 * empty result when no pattern matches.
 */
package com.velriza.tempo.nlp.engine

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat

import com.velriza.tempo.nlp.util.ProcessUtils.readFileLines
import org.junit.Assert._
import org.junit.Test

class InformationExtractorTest {
  val engine = new InformationExtractor
  engine.initialEngine(readFileLines("./dict/slot.txt", "gb18030"), readFileLines("./dict/pat.txt", "utf8"),
    readFileLines("./dict/ign.txt", "gb18030"))

  /**
   * Minute-resolution Date used for comparison; a pattern without a time yields midnight.
   */
  def date(text: String) = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text)

  @Test def mainPrintsTheTypedSlotsOfTheSample(): Unit = {
    val out = new ByteArrayOutputStream()
    // Captures what the sample main prints and checks two of its lines, one with a String slot and
    // one with a Date slot shown through Date.toString.
    Console.withOut(out) { com.velriza.tempo.nlp.test.InformationExtractorTest.main(Array()) }
    val lines = new String(out.toByteArray, "UTF-8").split("\n").toSet
    assertTrue(lines.contains("\u3010\u6765\u6e90\u3011String:\u3010\u4e2d\u56fd\u8d22\u7ecf\u7f51\u3011"))
    assertTrue(lines.contains("\u3010\u65e5\u671f\u3011Date:\u3010" + date("2016-09-09 08:39") + "\u3011"))
  }

  @Test def bothSamplesGiveTypedValues(): Unit = {
    assertEquals(Map("日期" -> date("2016-09-09 08:39"), "来源" -> "中国财经网", "作者" -> "王明"),
      engine.informationExtract("2016年09月09日08:39 中国财经网 作者：王明 "))
    assertEquals(Map("平台" -> "支付宝", "日期" -> date("2016-01-13 00:00"), "还款" -> true, "金额" -> 10000.0),
      engine.informationExtract("已在支付宝的2016/01/13成功还款10000元--金融摘要"))
  }

  @Test def otherDateFormatAndIgnoredWordsStillMatch(): Unit = {
    assertEquals(Map("平台" -> "京东金融", "日期" -> date("2017-03-05 10:20"), "还款" -> true, "金额" -> 2500.5),
      engine.informationExtract("已在京东金融的2017年03月05日10:20已还款2500.5元"))
    assertEquals(Map("日期" -> date("2018-05-06 00:00"), "来源" -> "新华网", "作者" -> "李华"),
      engine.informationExtract("【原创】2018/05/06 新华网 作者：李华"))
  }

  @Test def sentenceMatchingNoPatternGivesNothing(): Unit = {
    // Changing the final word breaks the full-sentence match, so nothing is extracted.
    assertEquals(Map(), engine.informationExtract("已在支付宝的2016/01/13成功还款10000元--金融新闻"))
    assertEquals(Map(), engine.informationExtract("今天天气很好"))
  }
}
