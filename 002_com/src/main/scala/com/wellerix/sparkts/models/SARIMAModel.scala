/*
 * Holds a fitted SARIMA result and computes diagnostics on it. At construction it differences the
 * training series d times into traindata, and it subtracts the fitted values from the training
 * series to get in-sample residuals. gettest runs stationarity and residual tests on these and
 * stores the results in adfp, lbp and dwp, which stay 0.0 until it is called. calSampleACFAndPACF,
 * errorAssess and kurtosisSkewness compute statistics over arrays the caller passes in, with
 * calConfidence giving the Bartlett bands for the first.
 */
package com.wellerix.sparkts.models

import breeze.linalg._
import com.cloudera.sparkts.UnivariateTimeSeries
import com.cloudera.sparkts.stats.TimeSeriesStatisticalTests._
import com.velriza.tempo.algorithm.timeseries.sarima.Utils
import org.apache.spark.mllib.linalg.{Vector, Vectors}

import scala.collection.mutable.ArrayBuffer

class SARIMAModel(var ts:Vector,var rest_traindata:Vector,var origdatapre:Vector,var predict:Vector,
                  var period:Int,
                  var p: Int,
                  var d: Int,
                  var q: Int,
                  var includeIntercept: Boolean,
                  var maxP: Int = 5,
                  var maxD: Int = 2,
                  var maxQ: Int = 5,
                  var autofit: Boolean,
                  var forecastLag:Int,
                  var AIC:Double,
                  var timesp:Array[String]
                 )extends Serializable {

  var adfp = 0.0
  var lbp = 0.0
  var dwp = 0.0
  /**
   * traindata is what the ADF test in gettest sees, and what the main program passes to
   * calSampleACFAndPACF.
   */
  val traindata = UnivariateTimeSeries.differencesOfOrderD(rest_traindata,this.d)
  /**
   * rest_traindata and origdatapre must have equal length, or this element-wise subtraction fails
   * at construction.
   */
  val residual_train = DenseVector(rest_traindata.toArray) - DenseVector(origdatapre.toArray)
  def gettest(maxLag:Int=24) = {
    val tsAssess = new TsAssess
    // If adftest throws, danielTest on the same series supplies adfp instead.
    this.adfp = try{
      adftest(Vectors.dense(traindata.toArray),maxLag)._2
    }catch {
      case e: Exception=>
        println("进入丹尼尔检验...")
        tsAssess.danielTest(traindata.toArray)
    }

    // Ljung-Box and Durbin-Watson run on the residuals, not on traindata; lbp keeps the p-value
    // from the lbtest result.
    this.lbp = lbtest(Vectors.dense(residual_train.toArray),maxLag)._2
    this.dwp = dwtest(Vectors.dense(residual_train.toArray))
  }

  def calSampleACFAndPACF(data:Array[Double]):(Array[Double],Array[Double],Array[Double],Array[Double],
  Array[Double],Array[Double]) = {
    //该方法用来计算指定序列的样本自相关系数和偏自相关系数
    //参数：
    //@data：这是一个数组，为指定的序列值
    //输出值
    //@acf,@acfUpHat,@acfDownHat即样本自相关系数值、样本自相关系数置信区间上界和置信区间下界
    //@pacf,@pacfUpHat,@pacfDownHat即样本偏相关系数值、样本偏相关系数置信区间上界和置信区间下界

    val CONF_LEVEL = 0.05
    val MAX_LAG = 24
    var numInstances = data.length

    var acovf = new Array[Double](numInstances)
    var acf = new Array[Double](numInstances)
    var pacf = new Array[Double](numInstances)

    val sampleMean = data.sum / numInstances

    // Calculate acf
    for (i <- 0 until acf.length) {
      // Lag i sums n - i products but is divided by n below. For data 1, 2, 3, lag 1 sums (-1)(0)
      // + (0)(1) = 0.
      for (j <- 0 until (acf.length - i)) {
        acf(i) = acf(i) + (data(j) - sampleMean) * (data(j + i) - sampleMean)
      }
    }
    acovf = acf.map(value => value / acf.length)

    // Lag-0 variance is zero only for a constant series, where every product is zero and acf stays
    // all zeros.
    if (acovf(0) != 0) {
      acf = acovf.map(value => value / acovf(0))
    } else {
      acovf(0) = 1
    }

    //acf置信区间处理，取最大延迟
    var acfLag = new Array[Double](MAX_LAG + 1)
    // Series shorter than 25 leave the higher lags at zero, which calConfidence treats as zero
    // coefficients.
    for (i <- 0 to Math.min(numInstances - 1, MAX_LAG)) {
      acfLag(i) = acf(i)
    }

    var interval = calConfidence(acfLag,data,CONF_LEVEL,MAX_LAG)

    //置信区间均值处理，从数组的第1个元素到最大延迟
    val acfUpHat = new Array[Double](MAX_LAG + 1)
    val acfDownHat = new Array[Double](MAX_LAG + 1)
    for (i <- 0 to Math.min(numInstances - 1, MAX_LAG)) {
      acfUpHat(i) = acf(i) + interval(i)
      acfDownHat(i) = acf(i) - interval(i)

      // Subtracting the midpoint, which equals acf(i), re-centres the band on zero: acf 0.3 with
      // half-width 0.2 gives bounds 0.2 and -0.2.
      val mn = (acfUpHat(i) + acfDownHat(i)) / 2.0
      acfUpHat(i) = acfUpHat(i) - mn
      acfDownHat(i) = acfDownHat(i) - mn
    }

    // Calculate pacf
    numInstances = Math.min(numInstances, MAX_LAG + 1)
    var faiV = Array.ofDim[Double](numInstances, numInstances)

    // The Durbin-Levinson recursion starts at lag 1, so data needs at least two points or this
    // index fails.
    faiV(1)(1) = acf(1)
    pacf(0) = 1
    pacf(1) = faiV(1)(1)
    // Row i holds the order-i autoregression coefficients. The new diagonal is (acf(i+1) - sum of
    // faiV(i)(j) * acf(i+1-j)) / (1 - sum of faiV(i)(j) * acf(j)), and the rest of row i+1 is
    // updated from row i.
    for (i <- 1 until numInstances - 1) {
      var temp = 1.0
      faiV(i + 1)(i + 1) = acf(i + 1)
      for (j <- 1 to i) {
        temp = temp - acf(j) * faiV(i)(j)
        faiV(i + 1)(i + 1) = faiV(i + 1)(i + 1) - acf(i + 1 - j) * faiV(i)(j)
      }
      faiV(i + 1)(i + 1) = faiV(i + 1)(i + 1) / temp

      for (j <- 1 to i) {
        faiV(i + 1)(j) = faiV(i)(j) - faiV(i + 1)(i + 1) * faiV(i)(i + 1 - j)
      }
      pacf(i + 1) = faiV(i + 1)(i + 1)
    }

    // Every pacf lag gets plus or minus z/sqrt(n): zero coefficients leave Bartlett's sum empty.
    interval = calConfidence(new Array[Double](MAX_LAG + 1),data,CONF_LEVEL,MAX_LAG)

    //置信区间均值处理，从数组的第1个元素到最大延迟
    //pacf置信区间上下限和acf置信区间上下限不同
    val pacfUpHat = new Array[Double](MAX_LAG + 1)
    val pacfDownHat = new Array[Double](MAX_LAG + 1)
    for (i <- 0 until numInstances) {
      // Reading acf here does not change the result, because the midpoint step removes it and
      // leaves plus and minus the interval around zero.
      pacfUpHat(i) = acf(i) + interval(i)
      pacfDownHat(i) = acf(i) - interval(i)

      val mn = (pacfUpHat(i) + pacfDownHat(i)) / 2.0
      pacfUpHat(i) = pacfUpHat(i) - mn
      pacfDownHat(i) = pacfDownHat(i) - mn
    }

    (acf,acfDownHat,acfUpHat,pacf,pacfDownHat,pacfUpHat)
  }

  /**
   * The predict parameter shadows the predict field and must be at least as long as data. Points
   * whose actual value is zero are dropped from every measure.
   */
  def errorAssess(data: Array[Double], predict: Array[Double]) = {
    var le = data.length.toDouble
    var MAE: Double = 0.0
    var MRE: Double = 0.0
    var MSE: Double = 0.0
    val error =  ArrayBuffer[Double]()
    var i = 0

    while (i < data.length) {
      val k = data(i)
      val l = predict(i)

      if (k == 0)
      {
        //实际值为0的点跳过，不计入误差
        le -= 1
        i = i + 1
      }
      else {
        MAE += Math.abs(l - k)
        MRE += Math.abs((l - k) / k)
        MSE += Math.pow(l - k, 2)
        error.append(k-l)
        i = i + 1
      }
    }
    // If every actual value is zero, error is empty and mean and errorVar come out NaN, while the
    // other three measures become 0.
    val mean = error.sum / error.length
    // The variance of actual minus predicted divides by the count, not by the count minus one.
    val errorVar = error.fold(0.0)((sums,itm) => sums + Math.pow((itm-mean),2)) / error.length
    // Guards the divisions when every actual is zero. The third value is the root of the mean
    // square: errors 3 and 4 give sqrt(25 / 2).
    if(le == 0){le = 1.0}
    (MAE / le, MRE / le, Math.pow(MSE / le, 0.5),errorVar)
  }

  def kurtosisSkewness(data: ArrayBuffer[Double]): Map[String, Double] = {

    val mean = data.sum / data.length
    //定义pow函数
    def pow(x:Double,p:Int):Double = {
      Math.pow(x-mean,p)
    }
    val s2 = data.map(pow(_,2))
    val s3 = data.map(pow(_,3))
    val s4 = data.map(pow(_,4))
    // Fourth central moment over n, divided by the square of the n-1 variance, minus 3. For 1, 2,
    // 3 this is 2/3 / 1 - 3; skewness is 0 because the cubes cancel.
    val kurtosis = s4.sum / s4.length / (Math.pow(s2.sum / (s2.length-1), 2)) - 3
    val skewness = (s3.sum / s3.length) / Math.pow(Math.sqrt(s2.sum/(s2.length-1)),3)
    Map("kurtosis"->kurtosis,"skewness"->skewness)
  }

  /**
    * 根据待检验的序列及样本自相关系数计算样本自相关系数的置信区间
    * @param coefs序列的样本自相关系数值
    * @param data样本序列的值
    * @return样本自相关系数的置信区间
    */
  private def calConfidence(coefs: Array[Double], data: Array[Double],CONF_LEVEL:Double,MAX_LAG:Int): Array[Double] = {
    // Every lag starts at variance 1/n; lag 0 is then set to 0, which gives it a zero-width band.
    val varacf = new Array[Double](MAX_LAG + 1).map(value => 1.0/data.length)

    varacf(0) = 0
    varacf(1) = 1.0 / data.length
    // Bartlett: lag k has variance (1 + 2 * sum of squared coefficients at lags 1 to k-1) / n.
    var tvalue = 0.0
    // coefs needs at least MAX_LAG entries. With n 100 and coefs(1) 0.5, lag 2 gets variance (1 +
    // 2 * 0.25) / 100 = 0.015.
    for (i <- 2 to MAX_LAG) {
      tvalue = tvalue + Math.pow(coefs(i - 1), 2)
      varacf(i) = varacf(i) * (1 + 2 * tvalue)
    }

    // Each variance becomes a half-width, its square root times this multiplier, taken at 1 -
    // CONF_LEVEL / 2, which is 0.975 for the 0.05 passed in.
    val norm = Utils.normalInverse(1 - CONF_LEVEL / 2)
    varacf.map(value => Math.sqrt(value) * norm)
  }

}
