/*
 * Runs the spark-ts based SARIMA on all 120 values of a CSV file, asking for 10 forecasts. It
 * checks sizes, daily timestamps, the forecast range and the ACF and PACF confidence bands for
 * automatic order, for seasonal period 12, and for a fixed order without intercept compared with
 * the library ARIMA.
 */
package com.wellerix.sparkts.models

import com.cloudera.sparkts.models.ARIMA
import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SARIMATest {
  val data = Source.fromFile("data/timedata.csv").getLines.map(_.toDouble).toArray

  def check(model: SARIMAModel, period: Int): Unit = {
    assertEquals(period, model.period)
    // 120 fitted points plus 10 forecasts; at a one-day step the last timestamp is 129 days after
    // the first.
    assertEquals(130, model.predict.size)
    assertEquals(120, model.origdatapre.size)
    assertEquals(130, model.timesp.length)
    assertEquals("20200101", model.timesp(0))
    assertEquals("20200509", model.timesp(129))
    for (x <- model.predict.toArray.drop(120)) assertTrue(x > data.min - 20 && x < data.max + 20)
    val (acf, acfDown, acfUp, pacf, pacfDown, pacfUp) = model.calSampleACFAndPACF(model.traindata.toArray)
    assertEquals(model.traindata.size, acf.length)
    assertEquals(1.0, acf(0), 1e-12)
    assertEquals(1.0, pacf(0), 1e-12)
    for (bounds <- Seq(acfDown, acfUp, pacfDown, pacfUp)) assertEquals(25, bounds.length)
    val z = 1.959963984540054 / math.sqrt(model.traindata.size)
    for (i <- 1 until 25) {
      assertEquals(-acfDown(i), acfUp(i), 1e-12)
      // This is Bartlett's band: 1.96/sqrt(n) scaled by sqrt(1 + 2 times the sum of squared
      // autocorrelations below lag i), while the PACF band stays at 1.96/sqrt(n).
      assertEquals(z * math.sqrt(1 + 2 * (1 until i).map(k => acf(k) * acf(k)).sum), acfUp(i), 1e-9)
      assertEquals(z, pacfUp(i), 1e-9)
    }
  }

  @Test def arimaWithAutomaticOrder(): Unit = {
    val model = new SARIMA(0, 0, 2, 2, true, 8, 2, 8, true, 10, 1, "20200101", 1).predict(Vectors.dense(data))
    assertTrue(model.p <= 8 && model.d <= 2 && model.q <= 8)
    check(model, 0)
  }

  @Test def seasonalDecompositionWithAutomaticAndFixedOrder(): Unit = {
    check(new SARIMA(12, 0, 0, 0, true, 8, 2, 8, true, 10, 1, "20200101", 1).predict(Vectors.dense(data)), 12)
    // With the automatic flag off, the second to fourth arguments become p, d and q as given.
    val fixed = new SARIMA(12, 2, 1, 0, true, 8, 2, 8, false, 10, 1, "20200101", 1).predict(Vectors.dense(data))
    assertEquals((2, 1, 0), (fixed.p, fixed.d, fixed.q))
    check(fixed, 12)
  }

  @Test def fixedOrderWithoutIntercept(): Unit = {
    val model = new SARIMA(0, 2, 1, 0, false, 8, 2, 8, false, 10, 1, "20200101", 1).predict(Vectors.dense(data))
    val expected = ARIMA.fitModel(2, 1, 0, Vectors.dense(data), false, "css-cgd").forecast(Vectors.dense(data), 10)
    assertArrayEquals(expected.toArray, model.predict.toArray, 1e-9)
    check(model, 0)
  }
}
