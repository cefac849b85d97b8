/*
 * initialEngine must run first: it fills the slot map, compiles each pattern into one regex whose
 * groups follow its slot names, and keeps the ignore list. informationExtract then cleans the text
 * and converts the groups of the first full match through slotValue.
 */
package com.velriza.tempo.nlp.engine

import java.text.SimpleDateFormat
import java.util.regex.Pattern

import scala.collection.JavaConversions._
import scala.util.Try

/**
  * 信息抽取引擎：去掉无关词后，取第一个与整句相符的模式，把其中各槽的文字转为槽的类型
  *
  * 槽（slot.txt）每行：槽名<TAB>类型<TAB>取值。类型为 String、Boolean、Double 或 Date；
  * Date 的取值是以 | 分隔的日期格式（如 yyyy/MM/dd），其余类型的取值是不含捕获组的正则表达式，
  * Boolean 槽匹配即为 true。
  * 模式（pat.txt）每行一个，以 {槽名} 引用槽，其余文字照原样匹配。
  * 无关词（ign.txt）每行一个，匹配前从文本中删去。
  */
class InformationExtractor {
  private var slots = Map[String, (String, String)]()
  private var patterns = Seq[(Pattern, Seq[String])]()
  private var ignored = Seq[String]()

  def initialEngine(slotList: java.util.List[String], patList: java.util.List[String], ignoList: java.util.List[String]): Unit = {
    slots = slotList.filter(_.trim.nonEmpty).map { line =>
      // The line is split into at most three fields so tabs may appear in the value; a line with
      // fewer than three fields throws MatchError, and a repeated slot name keeps its last line.
      val Array(name, kind, value) = line.split("\t", 3)
      name -> (kind, value)
    }.toMap
    patterns = patList.filter(_.trim.nonEmpty).map { line =>
      val names = "\\{([^}]+)\\}".r.findAllMatchIn(line).map(_.group(1)).toList
      // The -1 limit keeps empty pieces, so texts always has one more entry than names; "{a}元"
      // gives texts "" and "元".
      val texts = line.split("\\{[^}]+\\}", -1).map(Pattern.quote)
      val groups = names.map(name => "(" + slotRegex(name) + ")")
      (Pattern.compile(texts.head + groups.zip(texts.tail).map { case (g, t) => g + t }.mkString), names)
    }
    ignored = ignoList.filter(_.trim.nonEmpty)
  }

  /** 各槽名对应其类型的值；没有相符的模式时为空 */
  def informationExtract(text: String): Map[String, Any] = {
    val cleaned = ignored.foldLeft(text)(_.replace(_, "")).trim
    patterns.map { case (pattern, names) => (pattern.matcher(cleaned), names) }
      .collectFirst { case (m, names) if m.matches() =>
        // Group i + 1 belongs to the i-th name only while slot regexes have no groups of their
        // own.
        names.zipWithIndex.map { case (name, i) => name -> slotValue(name, m.group(i + 1)) }.toMap
      }.getOrElse(Map())
  }

  /** Date 槽的各日期格式中，字母换成数字，其余照原样 */
  private def slotRegex(name: String): String = slots(name) match {
    case ("Date", formats) =>
      formats.split("\\|").map(_.map(c => if (c < 128 && c.isLetter) "\\d" else Pattern.quote(c.toString)).mkString).mkString("|")
    case (_, regex) => regex
  }

  private def slotValue(name: String, text: String): Any = slots(name) match {
    // Formats are tried in order and the first one that parses wins; if none does, head throws.
    case ("Date", formats) => formats.split("\\|").view.flatMap(f => Try(new SimpleDateFormat(f).parse(text)).toOption).head
    case ("Double", _) => text.toDouble
    case ("Boolean", _) => true
    case _ => text
  }
}
