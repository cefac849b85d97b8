/*
 * Fits MeritEWMA to the first 48 values of a CSV file with parameters 0.3, 0.2 and 0.1, three
 * forecast steps and period 12. It checks output sizes and timestamps for every smoothing type,
 * compares single smoothing with the library EWMAModel, and checks the errors for short input, an
 * unknown smoothing type or an unknown sequence type.
 */
package com.wellerix.sparkts.models

import com.cloudera.sparkts.models.EWMAModel
import org.apache.spark.mllib.linalg.{DenseVector, Vectors}
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class MeritEWMATest {
  val data = Source.fromFile("data/timedata.csv").getLines.map(_.toDouble).toArray.take(48)
  val ts = Vectors.dense(data)

  def fit(ewtype: String, isauto: Boolean, seqType: Int = 2, points: Array[Double] = data): MeritEWMAmodel =
    new MeritEWMA(Array(0.3, 0.2, 0.1), 3, ewtype, isauto, 12, seqType, "202001", 1).fit(Vectors.dense(points))

  @Test def everySmoothingKeepsInputLengthAndTimestampsThePrediction(): Unit = {
    for (ewtype <- Seq("single", "double", "triangle"); isauto <- Seq(false, true)) {
      val model = fit(ewtype, isauto)
      assertEquals(48, model.ewma.size)
      // Single smoothing adds no forecast points; double and triangle add three.
      assertEquals(if (ewtype == "single") 48 else 51, model.pre.size)
      assertEquals(model.pre.size, model.timesp.length)
      assertEquals("202001", model.timesp(0))
      assertEquals(12, model.period)
      // With automatic fitting, the parameter count follows the smoothing order: one, two or
      // three.
      assertEquals(if (!isauto) 3 else Map("single" -> 1, "double" -> 2, "triangle" -> 3)(ewtype), model.params.length)
    }
  }

  @Test def singleSmoothingWeightsTheNewPoint(): Unit = {
    // The first parameter weights the newest point: 0.3 * x1 + 0.7 * x0.
    assertEquals(0.3 * data(1) + 0.7 * data(0), fit("single", false).ewma(1), 1e-9)
    val auto = fit("single", true)
    val expected = new DenseVector(new Array[Double](48))
    new EWMAModel(auto.params(0)).addTimeDependentEffects(ts, expected)
    assertArrayEquals(expected.toArray, auto.ewma.toArray, 1e-9)
  }

  @Test def refusedInputs(): Unit = {
    try { fit("single", false, points = data.take(3)); fail() } catch { case e: UnsupportedOperationException => }
    try { fit("quadruple", false); fail() } catch { case e: MatchError => }
    try { fit("single", false, seqType = 7); fail() } catch { case e: Exception => assertEquals("\u5e8f\u5217\u7c7b\u578b\u9519\u8bef", e.getMessage) }
  }
}
