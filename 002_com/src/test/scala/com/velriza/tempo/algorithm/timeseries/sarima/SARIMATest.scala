/*
 * Fits SARIMA through its public fields and buildTimeSeries, then reads the chosen orders, the
 * fitted values and forecasts with their bounds and timestamps, the forecast variances and the
 * assessment map. The tests cover automatic and fixed orders, splitting by period, differencing of
 * linear and quadratic trends, recovering ARMA coefficients from innovation weights, and the
 * errors for a bad sequence type or a constant series.
 */
package com.velriza.tempo.algorithm.timeseries.sarima

import org.junit.Assert._
import org.junit.Test

class SARIMATest {
  val data = Array(1.2, 1.4, 1.9, 1.6, 1.8, 1.7, 2.0, 1.65, 1.69, 0.88, 0.96, 1.3)

  /**
   * setup runs before buildTimeSeries so that the fit sees the chosen fields.
   */
  def fitted(insts: Array[Double], setup: SARIMA => Unit): SARIMA = {
    val model = new SARIMA()
    setup(model)
    model.buildTimeSeries(insts)
    model
  }

  @Test def autoOrderFitsForecastsAndAssesses(): Unit = {
    val model = fitted(data, m => { m.isAutoOrder = true; m.seqType = SARIMA.SEQ_TYPE_YYYYMMDD; m.seqDate = "20140301"; m.seqStep = 2 })
    assertEquals(0, model.d)
    assertTrue(model.p <= model.MaxP && model.q <= model.MaxQ && model.p + model.q > 0)
    // 12 fitted points plus 3 forecasts; at a two-day step the fifteenth timestamp is 28 days
    // after the first.
    assertEquals(15, model.xTimeSeriesHat.length)
    assertEquals("20140301", model.xTimeSeriesSeq(0))
    assertEquals("20140329", model.xTimeSeriesSeq(14))
    assertEquals(data(0), model.xTimeSeriesHat(0), 1e-12)
    for (i <- 0 until 15) {
      assertTrue(model.xTimeSeriesDownHat(i) < model.xTimeSeriesHat(i) && model.xTimeSeriesHat(i) < model.xTimeSeriesUpHat(i))
      assertTrue(model.xTimeSeriesHat(i) >= data.min && model.xTimeSeriesHat(i) <= data.max)
    }
    val assessment = model.modelAsscess()
    val resid = data.indices.map(i => data(i) - model.xTimeSeriesHat(i))
    val centred = resid.map(_ - resid.sum / 12)
    def r(k: Int) = (0 until 12 - k).map(j => centred(j) * centred(j + k)).sum / centred.map(e => e * e).sum
    // This is the Ljung-Box statistic of the centred residuals over lags 1 to 11, where n = 12
    // gives the factor n(n+2) = 12 * 14.
    assertEquals(12 * 14 * (1 to 11).map(k => r(k) * r(k) / (12 - k)).sum, assessment("LBValues").asInstanceOf[Double], 1e-9)
    assertEquals(Set("Daniel", "aic", "errorAssessValue", "durbinValues", "LBValues", "kurtosisSkewnessValues"), assessment.keySet)
    val tValue = assessment("Daniel").asInstanceOf[Map[String, Double]]("tValue")
    assertTrue(tValue > 0.025 && tValue < 0.975)
  }

  @Test def fixedOrderAndSeasonalSeries(): Unit = {
    val fixed = fitted(data, m => { m.p = 2; m.q = 1; m.seqType = SARIMA.SEQ_TYPE_YYYYMM; m.seqDate = "201911"; m.seqStep = 2 })
    assertEquals((2, 1), (fixed.p, fixed.q))
    assertEquals(Seq("201911", "202001", "202003"), fixed.xTimeSeriesSeq.take(3).toSeq)

    val seasonal = fitted(data ++ data.map(_ + 0.5) ++ data, m => {
      m.isPeriod = true; m.period = 4; m.p = 1; m.q = 1; m.seqType = SARIMA.SEQ_TYPE_YYYY; m.seqDate = "2001"
    })
    // 36 points plus 3 forecasts give 39 values; the last label is 38 steps after the first.
    assertEquals(39, seasonal.xTimeSeriesHat.length)
    assertEquals("2039", seasonal.xTimeSeriesSeq(38))
    // Each of the 4 sub-series starts from its own first value.
    for (i <- 0 until 4) assertEquals(data(i), seasonal.xTimeSeriesHat(i), 1e-12)
  }

  @Test def risingAndFallingTrendsAreDifferenced(): Unit = {
    val rising = (data ++ data).zipWithIndex.map { case (v, i) => 2 + 1.5 * i + v }
    // A slope of 1.5 needs one difference, whether the trend rises or falls; with no seqType set,
    // timestamps count up from 1, so index 26 is 27.
    val risingModel = fitted(rising, _.isAutoOrder = true)
    assertEquals(1, risingModel.d)
    assertEquals(Seq("1", "2", "27"), Seq(0, 1, 26).map(risingModel.xTimeSeriesSeq(_)))
    assertEquals(1, fitted(rising.reverse, _.isAutoOrder = true).d)
  }

  @Test def twiceDifferencedFitFollowsTheData(): Unit = {
    val quadratic = Array.tabulate(30)(i => 0.5 * i * i + 3 + (if (i % 2 == 0) 0.4 else -0.4) + 0.3 * math.sin(1.7 * i))
    // d is still chosen from the data when p and q are fixed; the 0.5 i² trend needs two
    // differences.
    val model = fitted(quadratic, m => { m.p = 1; m.q = 0 })
    assertEquals(2, model.d)
    for (i <- 0 until 30) assertEquals(quadratic(i), model.xTimeSeriesHat(i), 2.0)
  }

  @Test def movingAverageFitBeatsTheMeanAndWidensOneStep(): Unit = {
    val random = new scala.util.Random(2)
    val noise = Array.fill(121)(random.nextGaussian())
    val series = Array.tabulate(120)(t => 5 + noise(t + 1) + 0.6 * noise(t))
    val model = fitted(series, m => { m.p = 0; m.q = 1 })
    assertEquals(0, model.d)
    val mean = series.sum / 120
    assertTrue(model.xVar(0) < series.map(x => (x - mean) * (x - mean)).sum / 120)
    // For an MA(1), the forecast error variance grows once, by θ² times the noise variance, and
    // then stays flat because all later psi weights are zero.
    assertTrue(model.xVar(1) > model.xVar(0))
    assertEquals(model.xVar(1), model.xVar(2), 1e-12)
  }

  @Test def innovationsGiveBackTheArmaCoefficients(): Unit = {
    // psi weights of x(t) = 0.7x(t-1) - 0.3x(t-2) + e(t) + theta*e(t-1), lag l in column l-1
    for ((theta, q) <- Seq((0.4, 1), (0.0, 0))) {
      val psi = new Array[Double](15)
      psi(0) = 1.0
      psi(1) = 0.7 + theta
      for (l <- 2 until 15) psi(l) = 0.7 * psi(l - 1) - 0.3 * psi(l - 2)
      val model = new SARIMA()
      // Every row holds the psi weights of lags 1 to maxM, as if the innovations had converged;
      // with θ = 0.4, psi(1) = 1.1 and psi(2) = 0.7 * 1.1 - 0.3 = 0.47.
      val thetas = Array.fill(model.maxM)(psi.slice(1, model.maxM + 1))
      val phi = model.calARCoefficientBasedInnovation(2, q, thetas)
      assertArrayEquals(Array(0.7, -0.3), phi.map(_(0)), 1e-9)
      // The MA coefficient comes back as -θ, and as an empty array when q = 0.
      assertArrayEquals(Array.fill(q)(-theta), model.calMACoefficientBasedInnovation(2, q, thetas, phi).map(_(0)), 1e-9)
    }
  }

  @Test def unknownSeqTypeAndConstantSeriesFail(): Unit = {
    val seqError = try { fitted(data, _.seqType = 9); "" } catch { case e: Exception => e.getMessage }
    assertEquals("\u5e8f\u5217\u7c7b\u578b\u9519\u8bef", seqError)
    val constant = try { fitted(Array.fill(12)(3.0), _.isAutoOrder = true); "" } catch { case e: Exception => e.getMessage }
    assertTrue(constant.startsWith("\u5dee\u5206"))
  }
}
