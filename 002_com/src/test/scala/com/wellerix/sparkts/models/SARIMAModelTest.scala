/*
 * Checks SARIMAModel diagnostics on a 40-point series and a perturbed fit.
 */
package com.wellerix.sparkts.models

import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class SARIMAModelTest {
  val ts = Vectors.dense(Array.tabulate(40)(i => 10 + math.sin(i) + 0.1 * (i % 3)))
  val fitted = Vectors.dense(ts.toArray.map(x => x + 0.2 * math.cos(7 * x)))
  val model = new SARIMAModel(ts, ts, fitted, fitted, 0, 1, 0, 1, true, 5, 2, 5, false, 0, 0.0, Array())

  @Test def testsGiveProbabilitiesAndDurbinWatson(): Unit = {
    model.gettest(5)
    assertTrue(model.adfp >= 0 && model.adfp <= 1)
    assertTrue(model.lbp >= 0 && model.lbp <= 1)
    assertTrue(model.dwp > 0 && model.dwp < 4)
  }

  @Test def adfFailureFallsBackToDanielTest(): Unit = {
    // A lag as long as the series makes the ADF step fail, and adfp then equals the Daniel result
    // exactly.
    model.gettest(40)
    assertEquals(new TsAssess().danielTest(ts.toArray), model.adfp, 0.0)
  }

  @Test def errorAssessSkipsZeroActuals(): Unit = {
    // The zero actual is dropped, leaving errors 1, 0 and 2, so MAE = 1; the relative errors 1, 0
    // and 0.5 average 0.5; and the signed errors -1, 0 and 2 have population variance 14/9.
    val (mae, mre, rootMse, errorVar) = model.errorAssess(Array(1.0, 2.0, 0.0, 4.0), Array(2.0, 2.0, 5.0, 2.0))
    assertEquals(1.0, mae, 1e-12)
    assertEquals(0.5, mre, 1e-12)
    assertEquals(math.sqrt(5.0 / 3), rootMse, 1e-12)
    assertEquals(14.0 / 9, errorVar, 1e-12)
  }

  @Test def kurtosisAndSkewnessOfASymmetricSample(): Unit = {
    val kS = model.kurtosisSkewness(ArrayBuffer(1.0, 2.0, 3.0, 4.0, 5.0))
    // The fourth central moment 6.8 is divided by the square of the n-1 variance, 2.5.
    assertEquals(6.8 / 6.25 - 3, kS("kurtosis"), 1e-12)
    assertEquals(0.0, kS("skewness"), 1e-12)
  }
}
