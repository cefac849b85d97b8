package com.velriza.tempo.algorithm.timeseries.sarima

import org.junit.Assert._
import org.junit.Test

class SARIMATest {
  val data = Array(1.2, 1.4, 1.9, 1.6, 1.8, 1.7, 2.0, 1.65, 1.69, 0.88, 0.96, 1.3)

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
    assertEquals(15, model.xTimeSeriesHat.length)
    assertEquals("20140301", model.xTimeSeriesSeq(0))
    assertEquals("20140329", model.xTimeSeriesSeq(14))
    assertEquals(data(0), model.xTimeSeriesHat(0), 1e-12)
    for (i <- 0 until 15) {
      assertTrue(model.xTimeSeriesDownHat(i) < model.xTimeSeriesHat(i) && model.xTimeSeriesHat(i) < model.xTimeSeriesUpHat(i))
    }
    val assessment = model.modelAsscess()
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
    assertEquals(39, seasonal.xTimeSeriesHat.length)
    assertEquals("2039", seasonal.xTimeSeriesSeq(38))
    // Each of the 4 sub-series starts from its own first value.
    for (i <- 0 until 4) assertEquals(data(i), seasonal.xTimeSeriesHat(i), 1e-12)
  }

  @Test def risingAndFallingTrendsAreDifferenced(): Unit = {
    val rising = (data ++ data).zipWithIndex.map { case (v, i) => 2 + 1.5 * i + v }
    val risingModel = fitted(rising, _.isAutoOrder = true)
    assertEquals(1, risingModel.d)
    assertEquals(Seq("1", "2", "27"), Seq(0, 1, 26).map(risingModel.xTimeSeriesSeq(_)))
    assertEquals(1, fitted(rising.reverse, _.isAutoOrder = true).d)
  }

  @Test def unknownSeqTypeAndConstantSeriesFail(): Unit = {
    val seqError = try { fitted(data, _.seqType = 9); "" } catch { case e: Exception => e.getMessage }
    assertEquals("\u5e8f\u5217\u7c7b\u578b\u9519\u8bef", seqError)
    val constant = try { fitted(Array.fill(12)(3.0), _.isAutoOrder = true); "" } catch { case e: Exception => e.getMessage }
    assertTrue(constant.startsWith("\u5dee\u5206"))
  }
}
