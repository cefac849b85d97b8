/*
 * Checks DateCompute generators: from a start string, a step and a count they return that many
 * strings counting up, or that many empty strings if the start is malformed.
 */
package com.velriza.tempo.algorithm.timeseries.sarima

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class DateComputeTest {
  @Test def seriesAndDatesStepFromTheStart(): Unit = {
    assertArrayEquals(Array[AnyRef]("100", "105", "110"), DateCompute.calcSeries("100", 5, 3).toArray[AnyRef])
    assertArrayEquals(Array[AnyRef]("2019", "2021", "2023"), DateCompute.calcY("2019", 2, 3).toArray[AnyRef])
    // A two-month step rolls over into the next year.
    assertArrayEquals(Array[AnyRef]("201911", "202001", "202003"), DateCompute.calcYM("201911", 2, 3).toArray[AnyRef])
    // A one-day step passes through a leap day before reaching the next month.
    assertArrayEquals(Array[AnyRef]("20200227", "20200228", "20200229", "20200301"), DateCompute.calcYMD("20200227", 1, 4).toArray[AnyRef])
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { DateCompute.printArray(Array("a", "b")) }
    // printArray writes each element on its own line, then one extra empty line.
    assertEquals("a\nb\n\n", out.toString)
  }

  @Test def malformedStartGivesEmptyEntries(): Unit = {
    for (result <- Seq(DateCompute.calcSeries("x1", 1, 2), DateCompute.calcY("19", 1, 2),
                       DateCompute.calcYM("2019-1", 1, 2), DateCompute.calcYMD("2020022a", 1, 2))) {
      assertEquals(Seq("", ""), result.toSeq)
    }
  }
}
