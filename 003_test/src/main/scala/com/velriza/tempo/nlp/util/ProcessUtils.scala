/*
 * Reads a whole file as lines in a named charset, throwing on an unknown charset name or
 * undecodable bytes.
 */
package com.velriza.tempo.nlp.util

import java.nio.charset.Charset
import java.nio.file.{Files, Paths}

/**
  * 文件处理工具
  */
object ProcessUtils {

  /** 以 charset（如 utf8、gb18030）读取 path 文件的各行 */
  def readFileLines(path: String, charset: String): java.util.List[String] =
    Files.readAllLines(Paths.get(path), Charset.forName(charset))
}
