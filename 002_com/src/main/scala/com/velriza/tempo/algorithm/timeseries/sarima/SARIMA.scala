/*
 * Fits a seasonal ARIMA-style model to an array of observations and fills arrays with fitted
 * values, forecasts and a band around each. buildTimeSeries is the entry point. When isPeriod is
 * set, it splits the series into period interleaved sub-series, fits each one separately and
 * interleaves the results; otherwise it fits the whole series once. Each fit first differences the
 * data until a Daniel trend test passes, then fits an ARMA model from sample autocorrelations
 * using the innovations algorithm, and finally undoes the differencing. The stages talk through
 * mutable fields such as d, acf, maxM, p, q, faiValue, thetaValue, sigmaValue and xVar, which each
 * stage writes for the next, so the calls must run in that order. modelAsscess reads
 * xTimeSeriesTrue and xTimeSeriesHat, so it only works after buildTimeSeries.
 */
package com.velriza.tempo.algorithm.timeseries.sarima

import flanagan.analysis.Stat
import flanagan.math.Matrix

import scala.collection.mutable.ArrayBuffer
import scala.math.pow

class SARIMA  extends  Serializable {
  /**
   * Significance level for checkStability: a series counts as trending when the t CDF from
   * danielTest falls below 0.025 or above 0.975. It is also echoed in the modelAsscess result.
   */
  val NOTABLE_LEVEL = 0.05
  /**
   * Used by calConfidence to choose the quantile Utils.normalInverse(1 - CONF_LEVEL/2) for the ACF
   * and PACF bands.
   */
  var CONF_LEVEL = 0.05
  /**
   * Highest lag kept for the ACF/PACF bands and the PACF recursion, so those arrays have MAX_LAG+1
   * entries.
   */
  var MAX_LAG = 10
  var MAX_DIFF_NUM = 5
  val CONFIDENCE_LEVER = 0.05

  /**
   * Overwritten by calMaxM on each ARMA fit; it sets the size of the innovations table and which
   * row the coefficients are read from.
   */
  var maxM = 14
  /**
   * Forecast error variance for each step from calVar. Index 0 also sets the band width for every
   * fitted point.
   */
  var xVar: Array[Double] = null

  /**
   * When true, every order (i,j) with i ≤ MaxP and j ≤ MaxQ except (0,0) is tried and the lowest
   * AIC wins. The chosen order is written back into p and q.
   */
  var isAutoOrder: Boolean = false
  var MaxP: Int = 5
  var MaxQ: Int = 5

  /**
   * The AR and MA orders. In auto mode they end up holding the order picked by the last fit that
   * ran the search.
   */
  var p: Int = 5
  var q: Int = 0
  var isPeriod: Boolean = false
  var period: Int = 5//周期
  var foreCastStepNum: Int =3//预测步数
  val kStep = 10

  /**
   * Number of differences taken by the most recent makeStableSequenceByDiff call; ARIMAForecat
   * reads it to integrate back.
   */
  var d: Int =0
  var acovf:Array[Double]=null
  var acf:Array[Double]=null
  var acfUpHat: Array[Double] = null
  var acfDownHat: Array[Double] = null
  var pacf:Array[Double]=null
  var pacfUpHat: Array[Double] = null
  var pacfDownHat: Array[Double] = null

  /**
   * AR coefficients phi(1..p) and MA coefficients theta(1..q) of the chosen model, in the minus
   * form used by the forecast. sigmaValue is that model's mean squared one-step residual.
   */
  private var faiValue : Array[Double] = null
  private var thetaValue:Array[Double] = null
  private var sigmaValue:Double = _

  /**
   * Result arrays of length n+foreCastStepNum: fitted values for the observed indices, then
   * forecasts.
   */
  var xTimeSeriesHat: Array[Double] = null
  var xTimeSeriesUpHat : Array[Double] = null
  var xTimeSeriesDownHat : Array[Double] = null
  var xTimeSeriesSeq: Array[String] = null
  var resultList: Array[String] = null
  var xTimeSeriesTrue: Array[Double] = null
  /**
   * Chooses the label format for xTimeSeriesSeq through SARIMA.buildSeq; seqDate is the start and
   * seqStep the spacing.
   */
  var seqType: Int = SARIMA.SEQ_TYPE_SERIES
  var seqDate: String = "1"
  var seqStep: Int = 1

  def buildTimeSeries(insts: Array[Double]): Unit = {
    // One slot per observation plus one per forecast step; 12 points and 3 steps give 15.
    val arrLeng = insts.length + foreCastStepNum
    xTimeSeriesSeq = SARIMA.buildSeq(seqType, seqDate, seqStep, arrLeng)

    xTimeSeriesTrue = new Array[Double](insts.length)
    for(i <- 0 until insts.length){
      xTimeSeriesTrue(i) = insts(i)
    }
    xTimeSeriesHat  = new Array[Double](arrLeng)
    xTimeSeriesUpHat  = new Array[Double](arrLeng)
    xTimeSeriesDownHat  = new Array[Double](arrLeng)
    var tempPeriod = period
    if(!isPeriod){
      tempPeriod=1
    }
    var tempP = p
    if(isAutoOrder){
      tempP=MaxP
    }
    // The fit needs at least the largest AR order times the period. For example, p=5 with period 5
    // needs 25 points; with isPeriod false the period counts as 1, so 5 points are enough.
    tempP = tempP*tempPeriod
    if(insts.length < tempP){
      throw new Exception("\u6570\u636e\u6ca1\u6709\u5468\u671f\u6027")
    }
    // Sized with period*foreCastStepNum so that every sub-series' shifted slots stay inside the
    // buffer and the first n+foreCastStepNum slots are always written.
    val xSIhat = new Array[Double](insts.length+tempPeriod*foreCastStepNum)
    val xSIuphat = new Array[Double](insts.length+tempPeriod*foreCastStepNum)
    val xSIdownhat = new Array[Double](insts.length+tempPeriod*foreCastStepNum)

    SARIMAForecat(insts,xSIhat,xSIuphat,xSIdownhat)

    // With order (0,0), the band is rebuilt as the fit ±2 times the population standard deviation
    // of the in-sample residuals. Residuals 1 and -1 give a band of ±2.
    if(p == 0 && q == 0){
      val error = new Array[Double](insts.length)
      for(i <- 0 until insts.length){
        error(i) = insts(i) - xSIhat(i)
      }
      val fc = calcStdev(error)
      for(i <- 0 until insts.length+foreCastStepNum) {
        xTimeSeriesHat(i) = xSIhat(i)
        xTimeSeriesUpHat(i) = xSIhat(i)+2*fc
        xTimeSeriesDownHat(i) =  xSIhat(i)-2*fc
      }
    }else{
      for(i <- 0 until insts.length+foreCastStepNum) {
        xTimeSeriesHat(i) = xSIhat(i)
        xTimeSeriesUpHat(i) =  xSIuphat(i)
        xTimeSeriesDownHat(i) =  xSIdownhat(i)
      }
    }

    }

    // Population standard deviation, dividing by n rather than n-1; 0 for null or empty input. For
    // 2 and 4 the mean is 3 and the result is 1.
    def calcStdev(data: Array[Double]): Double ={
      if (data == null || data.length == 0) {
        0.0
      } else {
        // 计算rmse
        val mean = data.sum / data.length
        var stdev = data.map(value => pow(value - mean, 2)).sum
        stdev = stdev / data.length
        stdev = math.sqrt(stdev)
        return stdev
      }
    }

    // Writes into the caller's buffers. In seasonal mode, slot i+k*period takes step k of
    // sub-series i. With period 5 and 12 points, sub-series 2 holds indices 2 and 7, so its first
    // forecast lands at index 12.
    def SARIMAForecat(data: Array[Double],xSIhat:Array[Double],xSIuphat:Array[Double],xSIdownhat:Array[Double]): Unit ={
      if(isPeriod){
        for(i <- 0 until period) {
          val instances =ArrayBuffer[Double]()
           var j = 0
          // Collects data(i), data(i+period), …; with period 4 and 10 points, i=1 collects indices
          // 1, 5 and 9.
          while((j*period + i) < data.length){
            instances += data(i+j*period)
            j = j + 1
          }

          // Sized from the full series length, which is more than a sub-series fills; the unfilled
          // tail stays zero and lands past the slots the caller reads.
          val xIhat = new Array[Double](data.length+foreCastStepNum)
          val xIuphat = new Array[Double](data.length+foreCastStepNum)
          val xIdownhat = new Array[Double](data.length+foreCastStepNum)

          ARIMAForecat(instances.toArray[Double], xIhat, xIuphat, xIdownhat)
          for(k <- 0 until xIhat.length ){
            // Drops slots that would fall past the end of the combined buffer.
            if((i + k*period) < xSIhat.length) {
              xSIhat(i + k * period) = xIhat(k)
              // Each slot takes the band of its own sub-series' fit and forecast step.
              xSIuphat(i + k * period) = xIuphat(k)
              xSIdownhat(i + k * period) = xIdownhat(k)
            }
          }

        }
      }else{
        // Non-seasonal path: one ARIMA fit whose results are copied one for one.
        val xIhat = new Array[Double](data.length+foreCastStepNum)
        val xIuphat = new Array[Double](data.length+foreCastStepNum)
        val xIdownhat = new Array[Double](data.length+foreCastStepNum)

        ARIMAForecat(data,xIhat,xIuphat,xIdownhat)
        for(i <- 0 until xIhat.length){
          xSIhat(i)=xIhat(i)
          xSIuphat(i)=xIuphat(i)
          xSIdownhat(i)=xIdownhat(i)
        }
      }
    }

  /**
   * 求组合数C（n，m）
   *
   * @param n
   * @param m
   * @return
   */
  def math_zuheshu(n: Int, m: Int): Int = {
    // C(n,m) from Int factorials, exact only while n! fits in an Int (n ≤ 12). Gives 0 when m > n;
    // for example, C(5,2) = 120/(2*6) = 10. It is only called with n = d, which is at most
    // MAX_DIFF_NUM.
    if(n<m){
      0
    }else if (n == m) {
      1
    } else {
      math_jiecheng(n) / (math_jiecheng(m) * math_jiecheng(n - m))
    }
  }

  /**
   *
   * 求阶乘
   *
   */
  def math_jiecheng(num: Int): Int = {
    // Recursive factorial that returns 0 for negative input; math_zuheshu never passes one because
    // it returns 0 first when n < m.
    if (num == 0) {
      1
    } else if (num < 0) {
      0
    } else
      num * math_jiecheng(num - 1)
  }

  // 将值限制在[min, max]范围内
  def reData(tmp: Double, max: Double, min: Double): Double = {
    // When min exceeds max the result is max, because the upper test runs last.
    var res = tmp
    if(tmp < min){
      res = min
    }
    if(tmp > max){
      res = max
    }
    res
  }
    // Differences the data (this sets d), fits ARMA to the differences, then rebuilds values on
    // the original scale into the caller's buffers of length data.length+foreCastStepNum.
    def ARIMAForecat (data: Array[Double],xIhat:Array[Double],xIuphat:Array[Double],xIdownhat:Array[Double]):Unit={

      val instances: Array[Double] = makeStableSequenceByDiff(data)
      // Length is data.length-d+foreCastStepNum, because every difference drops one point.
      val xhat  = new Array[Double](instances.length+foreCastStepNum)
      val xuphat  = new Array[Double](instances.length+foreCastStepNum)
      val xdownhat  = new Array[Double](instances.length+foreCastStepNum)
      ARMAForecast(instances, xhat, xuphat, xdownhat)
     if(d==0){
       for( i <- 0 until data.length+foreCastStepNum){
         xIhat(i) = xhat(i)
         xIuphat(i) = xuphat(i)
         xIdownhat(i) = xdownhat(i)
       }
     }else{
       // Differencing removes the first d points, so their fitted values are the observations
       // themselves.
       for( i <- 0 until d){
         xIhat(i) = data(i)
       }
       // Differenced index j-d lines up with original index j; the integration loop below then
       // adds the lagged terms.
       for( i <- d until data.length+foreCastStepNum){
         xIhat(i) = xhat(i-d)
       }
      // Bounds for clamping the lagged values used in the integration.
      val  DataMax = data.max
      val  DataMin = data.min
       for( j <- d until data.length+foreCastStepNum) {
         for (i <- 1 to d) {
           if( j< data.length) {
             // Undoes d rounds of differencing with x(j) = diff(j) + sum over i of
             // C(d,i)*(-1)^(i+1)*x(j-i). For d=1 that is diff(j) + x(j-1); for d=2 it is diff(j) +
             // 2*x(j-1) - x(j-2). Each lagged value is clamped to the observed range. Fitted
             // points use observed lags and forecast points use earlier reconstructed values.
             xIhat(j) = xIhat(j) + math_zuheshu(d, i) * pow(-1, i + 1) * reData(data(j - i), DataMax, DataMin)
           }else{
             xIhat(j) = xIhat(j) + math_zuheshu(d, i) * pow(-1, i + 1) * reData(xIhat(j - i), DataMax, DataMin)
           }
         }
         }
        // Every fitted point gets the one-step band of ±1.96 times the square root of xVar(0);
        // xVar(0)=4 gives ±3.92.
        for( i <- 0 until data.length) {
          xIuphat(i) = xIhat(i) + 1.96 * math.sqrt(xVar(0))
          xIdownhat(i) = xIhat(i) - 1.96 * math.sqrt(xVar(0))
        }
       // Forecast step i uses xVar(i), so the band widens with the horizon as calVar accumulates
       // terms.
       for( i <- 0 until foreCastStepNum){
          xIuphat(i+data.length) = xIhat(i+data.length) + 1.96 * math.sqrt(xVar(i))
          xIdownhat(i+data.length) = xIhat(i+data.length) - 1.96 * math.sqrt(xVar(i))
       }
     }
    }



  /**
   *
   * 预测
   *
   * @param data 平稳化的序列
   * @param xhat 预测出平稳化序列的预测值
   * @param xuphat 预测值的置信上限
   * @param xdownhat 预测值的置信下限
   */
  def ARMAForecast(data: Array[Double],xhat:Array[Double],xuphat:Array[Double],xdownhat:Array[Double]) = {
   //判断差分平稳序列是否是白噪声序列
    calSampleACFAndPACF(data)
   //剔除自相关系数中的第一个元素
    val acfSquareSum= acf.map(value =>value*value).sum -acf(0)*acf(0)
    // acfSquareSum adds the squared autocorrelations at every lag from 1 up. A constant series
    // leaves all of acf at zero, so it takes this branch and every slot gets data(0).
    if(Utils.eq(acfSquareSum,0.0)){
      //那么序列就是白噪声序列
      for( i <- 0 until xhat.length){
        xhat(i)=data(0)
      }
      // An all-zero variance array, so the band code below makes both bounds equal to xhat.
      xVar = new Array[Double](foreCastStepNum)
    }else{
      // Must run before Innovations, because the size of the innovations table and the row read
      // later both come from maxM.
      calMaxM(data)
      //Innovations求参
      val thetas: Array[Array[Double]] = Innovations()
      //迭代法确定ARMA(p,q)模型的p阶和q阶,这里thetas是一个二维的数组
     //initialize parameters
      var bestAR_P = 0
      var bestMA_Q = 0
      // Starting at MaxValue makes the first finite AIC the best so far.
      var  bestAIC = Double.MaxValue
      var iStart = 0
      var jStart = 0
      var iEnd=MaxP
      var jEnd=MaxQ

      // The full AIC and sigma tables are only filled in auto mode; cell (0,0) is set to NaN
      // because that order is never fitted.
      var AIC: Array[Array[Double]] = Array.ofDim[Double](1,1)
      var ALL_SIGMA: Array[Array[Double]]= Array.ofDim[Double](1,1)
      var ar_BestFaiVal: Array[Array[Double]]= null
      var ma_BestThetaVal: Array[Array[Double]]= null

      if (isAutoOrder) {
        AIC = Array.ofDim[Double](MaxP+1,MaxQ+1)
        ALL_SIGMA = Array.ofDim[Double](MaxP+1,MaxQ+1)
        AIC(0)(0) = Double.NaN
        ALL_SIGMA(0)(0) = Double.NaN
      }else{
        // Fixed order: both loops run exactly once, for (p,q).
        iStart=p
        iEnd=p
        jStart=q
        jEnd=q
      }
      // Row maxM-1 of thetas is read up to lag MAq+ARp when the AR system is built, so maxM must
      // exceed p+q or the lookup runs past the row.
      if(maxM <= iEnd+jEnd){
        throw new Exception("\u9636\u6570\u8bbe\u7f6e\u4e0d\u5408\u7406")
      }
      for(i <- iStart to iEnd) {
        for(j <- jStart to jEnd) {
          // Order (0,0) is skipped; it has no coefficients to estimate.
          if(i!=0 || j!=0) {
            //"calculate" coefficient of AR model,ar_FaiVal is 2-D array
            val ar_FaiVal = calARCoefficientBasedInnovation(i,j,thetas)
            //"calculate" coefficient of MA model
            val ma_ThetaVal = calMACoefficientBasedInnovation(i,j,thetas,ar_FaiVal)

            if(ar_FaiVal == null && ma_ThetaVal == null) {
              throw new Exception("\u56de\u5f52\u9879\u7cfb\u6570\u548c\u5e73\u5747\u9879\u7cfb\u6570\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a\uff01")
            }
           //计算sigma值
           val sigmaVal = calSigmatVariance(data,i,j,ar_FaiVal,ma_ThetaVal)
            if (isAutoOrder) {
              ALL_SIGMA(i)(j) = sigmaVal
              //"calculate" AIC based on sigma
             val aicVal = calAIC(data,i,j,sigmaVal)
              AIC(i)(j) = aicVal
              //find the min AIC, then record this MA(q) and AR(p),
              // orelse keep iterating
              if (aicVal < bestAIC) {
                bestAIC = aicVal
                bestAR_P = i
                bestMA_Q = j
                ar_BestFaiVal = ar_FaiVal
                ma_BestThetaVal = ma_ThetaVal
                sigmaValue = sigmaVal
              //为了预测时方便
                p = i
                // Stores the winning order in the fields read by the forecast loop and by
                // calGelin.
                q = j
              }
            } else {//非自动定阶时,根据(p,q)参数值直接求AIC值即可
              //直接根据AIC公式计算
              bestAIC = calAIC(data,i,j,sigmaVal)
              bestAR_P = p
              bestMA_Q = q
              ar_BestFaiVal = ar_FaiVal
              ma_BestThetaVal = ma_ThetaVal
              //将计算出sigma的值记录下来
              sigmaValue = sigmaVal
            }
          }
        }
      }
      // Coefficients come back as p×1 and q×1 matrices; their single columns are flattened here.
      if ( ar_BestFaiVal != null) {
        faiValue = new Array[Double](ar_BestFaiVal.length)
        for(i <- 0 until ar_BestFaiVal.length) {faiValue(i)=ar_BestFaiVal(i)(0)}
      }
      if (ma_BestThetaVal != null) {
        thetaValue = new Array[Double](ma_BestThetaVal.length)
        for(i <- 0 until ma_BestThetaVal.length) {thetaValue(i)=ma_BestThetaVal(i)(0)}
      }

      //calculate the fitted values and the next foreCastStepNum values in timeSeries
      //记数序列的均值
      val mean = data.sum / data.length
      // Each AR/MA term is a deviation from the mean, so it is clamped to the data's own deviations.
      val DataMax = data.max - mean
      val DataMin = data.min - mean
      // One-step fitted values. k=0 copies the first observation. Later points add clamped AR
      // terms on deviations from the mean and subtract clamped MA terms on earlier residuals.
      for(k <- 0 until data.length) {
        xhat(k)=0.0
        if(k == 0) {
          xhat(k) = data(k)
        } else {
          // At step k at most min(p,k-1) AR lags are used, so k=1 gets no lag terms and xhat(1)
          // equals the mean.
          for(i <- 0 until Math.min(p,k-1)) {
            xhat(k) += reData(faiValue(i)*(data(k-i-1)-mean), DataMax, DataMin)
          }
          for(i <- 0 until Math.min(q,k-1)) {
            xhat(k) -= reData(thetaValue(i)*(data(k-i-1)-xhat(k-i-1)), DataMax, DataMin)
          }
          xhat(k) += mean
        }
      }
      var i=0
      // Forecasts past the end of the data. MA terms only apply while a lag still reaches an
      // observed residual. AR lags before the end use the data and later lags use earlier
      // forecasts: with p=2 and i=1, j=0 reads xhat(n) and j=1 reads data(n-1).
      while(i < foreCastStepNum) {
        if (i < q) {
          for(j <- i until q) {
            // Starting j at i keeps the index below data.length; with q=2 and i=1, only j=1 runs
            // and it uses the residual at n-1.
            xhat(data.length+i) -= reData(thetaValue(j)*(data(data.length+i-j-1)-xhat(data.length+i-j-1)), DataMax, DataMin)
          }
        }
        if (p > 0) {
          for(j<- 0 until p) {
            if (i-j-1 < 0) {
              xhat(data.length+i) += reData(faiValue(j)*(data(data.length+i-j-1)-mean), DataMax, DataMin)
            } else {
              xhat(data.length+i) += reData(faiValue(j)*(xhat(data.length+i-j-1)-mean), DataMax, DataMin)
            }
          }
        }
        xhat(data.length+i) = xhat(data.length+i) + mean
        i +=1
      }
      //计算预测值方差
    xVar = calVar()
          println("===============================1221")
            xVar.map(println)

    }
    // In-sample points all use the one-step variance xVar(0); forecasts use the variance for their
    // step.
    for( i<- 0 until data.length) {
      xuphat(i) = xhat(i) + 1.96*math.sqrt(xVar(0))
      xdownhat(i) = xhat(i) - 1.96*math.sqrt(xVar(0))
    }
      for( i<- 0 until foreCastStepNum) {
        xuphat(data.length+i) = xhat(data.length+i) + 1.96*math.sqrt(xVar(i))
        xdownhat(data.length+i) = xhat(data.length+i) - 1.96*math.sqrt(xVar(i))
      }

  }
  /**
   * Innovations algorithm
   *
   * 功能：根据给定的n个观测值,确定使用的AR模型或者MA模型的系数值.
   * ---------------------------------------------------------------
   * 参数：
   * 1.输入参数
   * params maxM: int型，AR模型或者MA模型的阶数m.
   * -----------------------------------------------------------------
   * 2.输出参数
   *
   * @return thetas[m-1][i]: 新息算法求得的第m步系数
   */
  def Innovations(): Array[Array[Double]] = {
    // thetas(m-1)(l-1) holds the lag-l coefficient after m steps, and vhats(m) the matching
    // innovation variance relative to acf(0). Filling row m reads acf up to lag m, so acf must
    // have more than maxM entries; calMaxM caps maxM at n-1.
    val thetas: Array[Array[Double]] = Array.ofDim[Double](maxM, maxM)
    val vhats = new Array[Double](maxM + 1)
    // acf(0) is 1 here: a zero variance takes the white-noise branch in ARMAForecast before this
    // method is called.
    vhats(0) = acf(0)

    var m = 1
    while (m <= maxM){
      var k=0
      while(k<m){
        thetas(m - 1)(m-1-k) = acf(m - k)
        for (j <- 0 until k) {
          // theta(m,m-k) = (acf(m-k) - sum over j<k of theta(m,m-j)*theta(k,k-j)*v(j)) / v(k); for
          // k=0 this is just acf(m)/v(0).
          thetas(m - 1)(m-1-k) = thetas(m - 1)(m-1-k) - thetas(m - 1)(m-1-j) * thetas(k - 1)(k-1-j) * vhats(j)
        }
        thetas(m - 1)(m-1-k) = thetas(m - 1)(m-1-k) / vhats(k)
        k+=1
      }
      vhats(m) = acf(0)
      for (j <- 0 until m) {
        vhats(m) = vhats(m) - thetas(m - 1)(m-1-j) * thetas(m - 1)(m-1-j) * vhats(j)
      }
      m+=1
    }
    thetas
  }
  /**
   * Delta algorithm
   */
  def calARCoefficientBasedInnovation(ARp: Int, MAq: Int, thetas: Array[Array[Double]]): Array[Array[Double]] = {
    // A pure MA model has no AR terms, so an empty matrix comes back.
    if(ARp == 0) {
      return  Array.ofDim[Double](0,0)
    }
    // Builds A*phi = b with A(i)(j) = psi(q+i-j) and b(i) = psi(q+i+1), psi taken from the last
    // innovations row. For p=q=1 this is psi(1)*phi = psi(2), so phi = psi(2)/psi(1).
    val Athetas =  Array.ofDim[Double](ARp,ARp)
    for(i <- 0 until ARp) {
      for(j <- 0 until ARp) {
        // thetas(maxM-1)(l-1) holds lag l; lag 0 is 1 and negative lags are 0.
        if(MAq+i-j > 0) {
          Athetas(i)(j) = thetas(maxM -1)(MAq+i-j-1)
        } else if(MAq+i-j == 0) {
          Athetas(i)(j) = 1.0
        } else {
          Athetas(i)(j) = 0.0
        }
      }
    }

    val A = new Matrix(Athetas)
    val bthetas = new Array[Double](ARp)
    for(i <- 0 until ARp) {
      bthetas(i) = thetas(maxM -1)(MAq+i)
    }
    val bhat = Array.ofDim[Double](ARp,1)
    for(i <- 0 until ARp) {
      bhat(i)(0) = bthetas(i)
    }
    val b = new Matrix(bhat)
    // Solved by explicit inversion; the result is a p×1 column of AR coefficients.
    val x = A.inverse().times(b)
    x.getArrayCopy
  }
  /**
   * Delta algorithm
   */
  def calMACoefficientBasedInnovation(ARp: Int, MAq: Int, thetas: Array[Array[Double]], phi: Array[Array[Double]]): Array[Array[Double]] = {
    // Returns a q×1 column; q=0 yields an empty array. For p=q=1 the loop gives -phi(1), then
    // theta = -(-phi(1) + psi(1)) = phi(1) - psi(1).
    val qthetas =  Array.ofDim[Double](MAq,1)
    for(i <- 0 until MAq) {
      qthetas(i)(0) = 0.0
    }
    // theta(l) = psi(l) - sum over k = 1..min(l,p) of phi(k)*psi(l-k), psi(0) = 1, with the sign
    // turned for the minus form x(t) = ... + e(t) - theta*e(t-1) that the forecast uses.
    for(i<-0 until MAq) {
      for(j <- 0 until Math.min(i+1,ARp)) {
        qthetas(i)(0) = qthetas(i)(0)-phi(j)(0)*(if(i-j >= 1) thetas(maxM-1)(i-j-1) else 1.0)
      }
      qthetas(i)(0) = -(qthetas(i)(0) + thetas(maxM-1)(i))
    }

    qthetas
  }
  /**
   * Delta algorithm
   *
   * @return sigmaVal=sigma*sigma，即为sigma平方（方差）
   */
  def calSigmatVariance(data: Array[Double],ARp: Int, MAq: Int, ar_FaiVal: Array[Array[Double]], ma_ThetaVal: Array[Array[Double]]): Double = {
    // Mean squared one-step residual over all n points, using the same recursion as the fitted
    // values but without clamping. The k=0 point always contributes zero; residuals 0, 1 and -1
    // give 2/3.
    var result = 0.0
    val numInstances = data.length
    val foreData = new Array[Double](numInstances)
    val mean = data.sum / numInstances
    for(k <- 0 until numInstances) {
      foreData(k) = 0.0
      if(k == 0) {
        foreData(k) = data(k)
      } else {
        for(i <- 0 until Math.min(ARp,k-1)) {
          foreData(k) += ar_FaiVal(i)(0)*(data(k-i-1)-mean)
        }
        for(i <- 0 until Math.min(MAq,k-1)) {
          foreData(k) -= ma_ThetaVal(i)(0)*(data(k-i-1)- foreData(k-i-1))
        }
        foreData(k) += mean
      }
    }
    for(i <- 0 until numInstances) {
      result += Math.pow((data(i)-foreData(i)),2.0)
    }
    result /= numInstances

    result
  }
  /**
   * 计算模型的AIC参数
   *
   * @return AIC值
   */
  def calAIC(data: Array[Double],ARp: Int, MAq: Int, sigma: Double): Double = {
    // AIC = n*ln(sigma) + 2*(p+q+1). With n=100, sigma=1 and p=q=1 this is 6; sigma 0 gives
    // negative infinity.
    Math.log(sigma)*(data.length)+2*(ARp+MAq+1)
  }
  /**
   * estimate the variance of predictiion error 误差估计方差
   */
  def calVar(): Array[Double] = {
    // The step-h variance is sigmaValue times the sum of G(0..h)^2. With G = 1, 0.5 the two steps
    // give sigma and 1.25*sigma.
    val G: Array[Double] = calGelin()
    val result = new Array[Double](foreCastStepNum)
    for(i <- 0 until foreCastStepNum) {
      result(i) = 0.0
      for(j <- 0 to i) {
        result(i) += Math.pow(G(j),2.0)
      }
      result(i) *= sigmaValue
    }
    result
  }
  /**
   * according to the prediction formula to caculate the G,i.e. coefficient makes for the variance of the predicting error
   * 求格林系数，用来求系数的估计方差
   */
  def calGelin(): Array[Double] = {
    // Psi weights of the fitted model, one per forecast step. G(i) = sum over j ≤ min(i,p) of
    // phi(j)*G(i-j), minus theta(i) while i ≤ q. With phi=0.5 and theta=0.2, G(1)=0.3 and
    // G(2)=0.15.
    val G = new Array[Double](foreCastStepNum)
    G(0)=1.0

    // Pure MA: the weights are the MA coefficients and zero after lag q. Only their squares are
    // used, so their sign does not change the variance.
    if(p == 0) {
      var i=1
      while(i < foreCastStepNum) {
        if(i <= q) {
          G(i) = thetaValue(i-1)
        } else {
          G(i) = 0.0
        }
        i +=1
      }
    } else {
      var i=1
      while(i<foreCastStepNum) {
        G(i) = 0.0
        for(j <- 1 to Math.min(i,p)) {
          G(i) += faiValue(j-1)*G(i-j)
        }
        if(i <= q) {
          G(i) -= thetaValue(i-1)
        }
        i += 1
      }
    }
    G
  }
  /**
   * caculate ACF(z) and PACF(z)
   */
  def calSampleACFAndPACF(data: Array[Double]): Unit = {
    // Fills acovf, acf and pacf for the given data plus their bands. acovf divides each lag sum by
    // n rather than n-k. O(n^2) over every lag.
    var numInstances = data.length
    //计算序列的自相关系数和偏自相关系数,MAX_LAG=10,表示延迟长度
    this.acovf = new Array[Double](numInstances)
    this.acf = new Array[Double](numInstances)
    this.pacf = new Array[Double](numInstances)

    //计算序列的协方差函数和自相关系数,序列均值
    val sampleMean=data.sum/numInstances
      for(i<-0 until acf.length) {
        for(j<-0 until acf.length-i){
         acf(i)+=(data(j)-sampleMean)*(data(j+i)-sampleMean)
        }
      }
    //序列协方差函数值
    acovf=acf.map(value => value/acf.length)
    //序列自相关函数值
    if(acovf(0) != 0) {
      acf=acovf.map(value =>value/acovf(0))
    }else{
      acovf(0)=1.0
    }

    // Lags beyond n-1 stay zero, so short series add less to the Bartlett sums in calConfidence.
    val acfLag = new Array[Double](MAX_LAG+1)
    for(i<-0 to Math.min(numInstances-1,MAX_LAG)){
      acfLag(i)=acf(i)
    }
    var interval=calConfidence(acfLag,data)
    acfUpHat = new Array[Double](MAX_LAG+1)
    acfDownHat = new Array[Double](MAX_LAG+1)
    var mn: Double = 0.0
    for(i <- 0 to Math.min(numInstances-1,MAX_LAG)){
      acfUpHat(i)=acf(i)+interval(i)
      acfDownHat(i)=acf(i)-interval(i)
      //将序列的上限和下限都减去上下限的均值，转换为以0为中心的置信区间。下同
      mn = (acfUpHat(i)+acfDownHat(i))/2.0
      acfUpHat(i) -=mn
      acfDownHat(i) -=mn
    }
    //************************计算偏自相关函数开始**************************
    numInstances = Math.min(numInstances, MAX_LAG + 1);
    var faiV = Array.ofDim[Double](numInstances,numInstances)
    faiV(1)(1) = acf(1)
    this.pacf(0) = 1.0
    this.pacf(1) = faiV(1)(1)
    var i: Int = 1
    var temp: Double= 0.0
    while ( i < (numInstances - 1)) {
      var k = 1
      temp = 1.0
      // phi(i+1,i+1) = (r(i+1) - sum phi(i,k)*r(i+1-k)) / (1 - sum phi(i,k)*r(k)); for i=1 this is
      // (r2 - r1^2)/(1 - r1^2).
      faiV(i+1)(i+1) = acf(i+1)
      while(k <= i) {
        temp -= acf(k)*faiV(i)(k)
        faiV(i+1)(i+1) -= acf(i+1-k)*faiV(i)(k)
        k +=1
      }
      faiV(i+1)(i+1) /= temp
      k=1
      while(k <=i){
        // Updates the lower coefficients with phi(i+1,k) = phi(i,k) - phi(i+1,i+1)*phi(i,i+1-k).
        faiV(i+1)(k) = faiV(i)(k)-faiV(i+1)(i+1)*faiV(i)(i+1-k)
        k +=1
      }
      this.pacf(i+1) = faiV(i+1)(i+1)
      i +=1
    }
    //************************计算偏自相关函数结束**************************

    //置信区间: 偏自相关系数各阶均为 ±z/sqrt(n)
    interval=calConfidence(new Array[Double](MAX_LAG+1),data)
    //置信上限
    pacfUpHat = new Array[Double](MAX_LAG+1)
    //置信下限
    pacfDownHat = new Array[Double](MAX_LAG+1)
    // Centering cancels the first term, so the bounds come out as ±z/sqrt(n) for lags from 1 and 0
    // at lag 0.
    for( i <- 0 until numInstances) {
      pacfUpHat(i)=acf(i)+interval(i)
      pacfDownHat(i)=acf(i)-interval(i)
      mn = (pacfUpHat(i)+pacfDownHat(i)) / 2.0
      pacfUpHat(i) -= mn
      pacfDownHat(i) -= mn
    }
  }
  /**
   * 模型检验
   * @return 返回map类型参数
   */
  def modelAsscess():Map[String,Any] = {
    // Residuals cover only the observed indices; the forecast slots have no true value.
    val resid = new ArrayBuffer[Double]()
    for(i <- 0 until xTimeSeriesTrue.length){
      resid +=(xTimeSeriesTrue(i)-xTimeSeriesHat(i))
    }

    // The Daniel statistic is computed on the raw observations, not on the residuals.
    val tValue = danielTest(xTimeSeriesTrue)
    // p, q and sigmaValue hold the most recent fit that ran the order search, which in seasonal
    // mode is the last sub-series; the length is the full series.
    val aic = calAIC(xTimeSeriesTrue,p,q,sigmaValue)
    //残差序列Box.test检验（LB检验）
    //H0：残差序列相互无关   H1：残差序列不相互独立（存在相关性）
    val LBValues=LBTest(resid)

    //Durbin-Watson检验
    val durbinValues=durbinTest(resid)

    //峰度（kurtosis）偏度（skewness）检验
    val kS = kurtosisSkewness(resid)
    val errorAssessValue = errorAssess(xTimeSeriesTrue,xTimeSeriesHat)
    val Daniel = Map("tValue"->tValue,"NOTABLE_LEVEL"->NOTABLE_LEVEL)

    // Nested result: "Daniel" maps to its own map, and errorAssessValue is a 4-tuple.
    Map("Daniel"->Daniel,"aic" -> aic, "errorAssessValue" -> errorAssessValue,
      "durbinValues" -> durbinValues,"LBValues"->LBValues,
      "kurtosisSkewnessValues" -> kS)
  }

  /**
   * 对序列进行平稳化处理,计算d值
   *
   * @return
   */
  def makeStableSequenceByDiff(data: Array[Double]):Array[Double] = {
    // The raw series is tested first, so a series that already passes returns unchanged with d=0.
    var cycle =0
    var instances: Array[Double] = data
    if(checkStability(instances)) {
      d = cycle
      return instances
    }
    //一阶差分
    instances=difference(instances, 1)
    cycle +=1
    // Differences at most MAX_DIFF_NUM times, and d holds how many were taken. A series still
    // unstable after that throws.
    while(!checkStability(instances) && cycle < MAX_DIFF_NUM) {
      instances=difference(instances, 1)
      cycle +=1
    }
    // One last test, because the loop can also stop by reaching the limit.
    if(!checkStability(instances)) {
      //序列经过差分后仍不是平稳序列
      throw new Exception("\u5dee\u5206\u5df2\u7ecf\u8d85\u8fc7\u9884\u5b9a\u9636\u6570\uff085\uff09\uff0c\u4ecd\u65e7\u4e0d\u662f\u5e73\u7a33\u5e8f\u5217\uff0c\u4e0d\u80fd\u7528\u8be5\u65b9\u6cd5\u8fdb\u884c\u5206\u6790")
    }
    d = cycle
    instances
  }
  /**
    * Check whether the time series is stable based on Daniel test.
    * 利用Daniel检验判断序列是否平稳，平稳返回true，不平稳返回false.
    *
    */
  def checkStability(data: Array[Double]): Boolean = {
    // Spearman rank correlation between values and time index (danielTest), tested two-sided: a
    // rising or a falling trend counts as unstable. Two or fewer points, or perfect rank agreement,
    // make T infinite or NaN.
    val tValue = danielTest(data)
    // A NaN statistic fails both comparisons and is therefore treated as stable.
    if(tValue > 1-NOTABLE_LEVEL / 2.0 || tValue < NOTABLE_LEVEL / 2.0) false else true
  }
  /**
   * calculate the max number of the AR(p) MA(q) ARMA(p)
   */
  private def calMaxM(data: Array[Double])= {
    // maxM is three times the order sum, raised to at least 14 and capped at n-1. MaxP=MaxQ=5
    // gives 30, which becomes 29 for 30 points.
    val minM = 14
    if(isAutoOrder) {
      maxM = 3*(MaxP+MaxQ)
    }else{
      maxM = 3*(p+q)
    }

    if(maxM < minM) {
      maxM = minM
    }
    // The cap keeps Innovations inside acf, which has n entries.
    if(maxM >= data.length) {
      maxM = data.length - 1
    }
  }
  /**
   * 计算自相关函数、偏自相关函数的置信区间
   */
  private def  calConfidence(coefs: Array[Double],data: Array[Double]): Array[Double]={
    //varacf(var of acf)求自相关函数的方差

    val varacf = Array.fill[Double](MAX_LAG+1)(1.0/data.length)
    varacf(0)=0.0
    varacf(1)=1.0/data.length
    // Bartlett: lag k has variance (1+2*sum of squared coefs at lags 1..k-1)/n. With n=100 and
    // that sum 0.5 the interval is sqrt(0.02)*1.96, about 0.277. Lag 0 gets a zero interval.
    var tvalue=0.0
    //s-e公式求它的置信区间
    for(i <- 2 to MAX_LAG) {
      tvalue += Math.pow(coefs(i-1),2.0)
      varacf(i) *= 1+2*tvalue
    }
    val norm = Utils.normalInverse(1-CONF_LEVEL/2.0)
    varacf.map(value =>Math.sqrt(value)*norm)
  }

  /**
   * 进行step步差分
   */
  private def difference(instances: Array[Double], step: Int): Array[Double]= {
    // A step below 1, or too few points, returns the input array unchanged. [1,4,9] with step 1
    // gives [3,5].
    if(step<1 || instances.length <= step) {
      instances
    }else{
      val diffInstances = new ArrayBuffer[Double]()
      for(i <-step until instances.length){
        diffInstances +=(instances(i)-instances(i-step))
      }
      diffInstances.toArray
    }
  }

  /**
   * DW test
   * @return dW值
   */
  private def durbinTest(resid: ArrayBuffer[Double]):Double = {
    //计算Durbin-Watson统计

    val residDiff=difference(resid.toArray,1)
    // Durbin-Watson = sum of squared successive residual differences / sum of squared residuals,
    // from 0 to 4 with 2 meaning no lag-one correlation. Residuals 1 and -1 give 4/2 = 2; all-zero
    // residuals give NaN.
    var residDiffSum=0.0
    residDiff.foreach{ item=>
      residDiffSum += item*item
    }

    var residSum=0.0
    resid.foreach{ item=>
      residSum += item*item
    }
    residDiffSum/residSum
  }

  /**
   * LB检验
   * @return 返回检验值
   */
  private def LBTest(data: ArrayBuffer[Double]):Double={
    // Raw lag sums are used without dividing by n; only their ratio to lag 0 enters the statistic.
    val numInstances = data.length
    val acfResid = new Array[Double](numInstances)
    val sampleMeanResid=data.sum/numInstances
    for(i<-0 until acfResid.length) {
      for(j<-0 until acfResid.length-i){
        acfResid(i)+=(data(j)-sampleMeanResid)*(data(j+i)-sampleMeanResid)
      }
    }
    // Ljung-Box Q = n(n+2) * sum over k = 1..h of r(k)^2/(n-k), with h = 11, or n-1 for short series.
    val h = if(numInstances>12) 11 else numInstances-1
    var sum = 0.0
    for(k <- 1 to h) {
      sum += Math.pow(acfResid(k)/acfResid(0),2)/(numInstances-k)
    }
    numInstances*(numInstances+2)*sum
  }
  /**
   * Daniel test for autocorrelation
   * @return
   */
  def danielTest(data: Array[Double]):Double ={
    // Ranks each value by treating Utils.sort's result as positions in ascending order, then takes
    // Spearman's rho against time. Returns the Student t CDF of T with n-2 degrees of freedom.
    // Values 3, 1, 2 give rank gaps 2, -1, -1, so rho = 1 - 36/24 = -0.5.
    val numInstances = data.length
    val rankValue  = new Array[Int](numInstances)
    val ind = Utils.sort(data)
    for(j <- 0 until numInstances) {
      rankValue(ind(j)) = j+1
    }
    var sum = 0.0
    for(j <- 0 until (numInstances)) {
      sum += Math.pow(rankValue(j)-j-1,2.0)
    }
    // Math.pow returns Double, so 6/(...) is floating-point division.
    val Qs = 1-6/(numInstances*(Math.pow(numInstances,2.0)-1))*sum
    val T = Qs*Math.sqrt(numInstances-2)/Math.sqrt(1-Math.pow(Qs,2.0))
    Stat.studentTcdf(T, numInstances-2)
  }
  /**
    * 序列预测结果分析
    * @param data 真实值
    * @param predict 预测值
    * @return MAE MRE RMSE( mean absolute error,  mean relative error, root mean square error) 及误差方差
    */
  private def errorAssess(data: Array[Double],predict: Array[Double])
  : (Double, Double, Double,Double)={
    var MAE=0.0
    var MRE=0.0
    var MSE=0.0
    var le = data.length.toDouble
    val error = new ArrayBuffer[Double]
    for(i <- 0 until data.length){
      val k=data(i)
      val l=predict(i)
      // Zero actual values are skipped and reduce the count. The third value is sqrt(sum of
      // squared errors/count), so errors 3 and 4 give sqrt(12.5).
      if (k==0) le = le -1 else {
        MAE += Math.abs(l-k)
        MRE += Math.abs((l-k)/k)
        MSE += Math.pow(l-k,2)
        error.append(k-l)
      }
    }
    val mean = (error.sum)/ error.length
    // Population variance of (actual - predicted) over points whose actual value is nonzero; if
    // there are none it is 0/0, which is NaN.
    val errorVar = error.foldLeft(0.0)((sums, itm) => sums + Math.pow(itm-mean, 2))/error.length
    // With no usable points the count is set to 1, so the first three results are 0 instead of
    // NaN.
    if(le == 0){
      le = 1
    }
    (MAE/le, MRE/le, Math.pow(MSE/le,0.5),errorVar)
  }

  /**
    * 峰度（kurtosis）偏度（skewness）检验
    * @return 返回检验值
    */
  private def kurtosisSkewness(data: ArrayBuffer[Double]): Map[String,Double]={
    // Excess kurtosis m4/s^4 - 3 and skewness m3/s^3, with central moments m over n and variance
    // s^2 over n-1; normal data gives values near 0 for both.
    val mean = data.sum / data.length
    def pow(x :Double,p:Int,center:Double) = Math.pow(x-center,p.toDouble)
    val s2 = data.map(pow(_,2,mean))
    val s3 = data.map(pow(_,3,mean))
    val s4 = data.map(pow(_,4,mean))
    val kurtosis =( s4.sum / s4.length )/ Math.pow(s2.sum/(s2.length-1),2)-3
    val skewness = (s3.sum / s3.length)/Math.pow(Math.sqrt(s2.sum/(s2.length-1)),3)

    Map("kurtosis" -> kurtosis ,"skewness" -> skewness)
  }
}

/**
 * Companion object holding the sequence-type constants and the label builder, plus a small demo.
 */
object SARIMA {
  def main(args:Array[String]):Unit ={
  /**
   * Demo: fits 12 values with automatic order selection and prints each entry of the assessment
   * map.
   */
  val model=new SARIMA()
  model.isAutoOrder = true
  model.seqDate = "20140301"
  model.seqStep = 2
  model.buildTimeSeries(Array(1.2,1.4,1.9,1.6,1.8,1.7,2.0,1.65,1.69,0.88,0.96,1.3))
    println("==============================")
    model.modelAsscess.map(println)
    println("==============================")
  }

  /** 按序列类型 seqType 生成 count 个序号或日期，未知类型抛出异常 */
  def buildSeq(seqType: Int, seqDate: String, seqStep: Int, count: Int): Array[String] = {
    if (SEQ_TYPE_SERIES == seqType) {
      DateCompute.calcSeries(seqDate, seqStep, count)
    } else if (SEQ_TYPE_YYYY == seqType) {
      DateCompute.calcY(seqDate, seqStep, count)
    } else if (SEQ_TYPE_YYYYMM == seqType) {
      DateCompute.calcYM(seqDate, seqStep, count)
    } else if (SEQ_TYPE_YYYYMMDD == seqType) {
      DateCompute.calcYMD(seqDate, seqStep, count)
    } else {
      throw new Exception("\u5e8f\u5217\u7c7b\u578b\u9519\u8bef")
    }
  }

  /**
   * Codes for seqType; the class defaults to SEQ_TYPE_SERIES.
   */
  val SEQ_TYPE_SERIES: Int = 0
  val SEQ_TYPE_YYYYMMDD: Int = 1
  val SEQ_TYPE_YYYYMM: Int = 2
  val SEQ_TYPE_YYYY: Int = 3
}
