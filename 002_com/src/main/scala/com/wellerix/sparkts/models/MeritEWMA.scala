/*
 * Smooths or forecasts a numeric series by one of three exponential methods chosen by ewtype and
 * set through chainable setters. fit sends "single" to a local weighted loop, "double" to a
 * sparkts ARIMA(0,2,2) model and "triangle" to additive Holt-Winters. Each method uses the stored
 * params, or parameters fitted from the data when isauto is set. The auto paths overwrite params
 * (Holt-Winters also overwrites period), so the returned model and later calls see the fitted
 * values.
 */
package com.wellerix.sparkts.models

import breeze.linalg.{DenseVector => BDV}
import com.cloudera.sparkts.models.{ARIMA, ARIMAModel, EWMA, HoltWinters, HoltWintersModel}
import org.apache.spark.mllib.linalg.{DenseVector, Vector, Vectors}

class MeritEWMA ( var params: Array[Double],
                  var nFuture: Int,
                  var ewtype: String,
                  var isauto: Boolean,
                  var period: Int,
                  var seqType: Int,
                  var seqDate: String,
                  var seqStep: Int
                ) extends Serializable {
  def this()=this(Array(0.5,0.5,0.5),2,"single",false,4,0,"1",1)

  def setParams(params:Array[Double]): this.type = {
    this.params = params
    this
  }

  def setnFuture(nFuture:Int):this.type = {
    this.nFuture = nFuture
    this
  }
  def setEwtype(ewtype:String):this.type = {
    this.ewtype = ewtype
    this
  }
  def setIsauto(isauto:Boolean):this.type= {
    this.isauto = isauto
    this
  }
  def setPeriod(period:Int):this.type ={
    this.period = period
    this
  }
  def setSeqType(seqType:Int): this.type ={
    this.seqType = seqType
    this
  }
  def setSeqDate(seqDate:String): this.type ={
    this.seqDate = seqDate
    this
  }
  def setSeqStep(seqStep:Int): this.type ={
    this.seqStep = seqStep
    this
  }
  def fsmooth(ts: Vector,smoothing: Double): Vector ={
    //对序列进行一次平滑
    val origdata = ts.toArray
    val n = origdata.size
    val arr = Array.fill(n)(0.0)
    // Output starts at the first observation. An empty vector would fail here with an index error,
    // but fit rejects input shorter than 4 first.
    arr(0) = origdata(0)
    for (i <- 1 until n) {
      // smoothing weights the new point, as in sparkts' EWMA: 0.3, x=10, prev=4 gives
      // 0.3*10+0.7*4=5.8.
      arr(i) = smoothing * origdata(i) + (1 - smoothing) * arr(i-1)
    }
    Vectors.dense(arr)
  }
  /**
   * Lets sparkts fit the smoothing weight, then reuses the local loop, so params shrinks to that
   * single value.
   */
  def autofsmooth(ts: Vector):Vector ={
    val model = EWMA.fitModel(ts)
    val em = fsmooth(ts,model.smoothing)
    params = Array(model.smoothing)
    setParams(params)
    em
  }
  def holtwinters(ts: Vector):Vector={
    // Reads params in the order alpha, beta, gamma. The output buffer holds ts.size + nFuture
    // points, e.g. 12 + 2 = 14.
    val winterModel = new HoltWintersModel("additive",period,params(0),params(1),params(2))
    val n = ts.size+nFuture
    val forecasted = new DenseVector(new Array[Double](n))
    winterModel.forecast(ts,forecasted)
  }
  def autoholtwinters(ts: Vector):Vector={
    val winterModel = HoltWinters.fitModel(ts,period,"additive","BOBYQA")
    val n = ts.size+nFuture
    val forecasted = new DenseVector(new Array[Double](n))
    val pre = winterModel.forecast(ts,forecasted)
    params = Array(winterModel.alpha,winterModel.beta,winterModel.gamma)
    setParams(params)
    period = winterModel.period
    setPeriod(period)
    pre
  }
  def holt(ts: Vector):Vector={
    // Double smoothing is run as ARIMA(0,2,2) without an intercept, with params(0) and params(1)
    // as the two MA coefficients.
    val holtModel = new ARIMAModel(0,2,2,Array(params(0),params(1)),false)
    val pre =holtModel.forecast(ts,nFuture).toArray
    Vectors.dense(pre)
  }
  def autoholt(ts: Vector):Vector={
    val holtModel = ARIMA.fitModel(0,2,2,ts,true,"css-cgd")
    val pre = holtModel.forecast(ts,nFuture).toArray
    // This fit includes an intercept at coefficients(0), so indices 1 and 2 are the MA terms that
    // holt expects.
    params = Array(holtModel.coefficients(1),holtModel.coefficients(2))
    setParams(params)
    Vectors.dense(pre)
  }
  def fit(ts:Vector):MeritEWMAmodel={
    if(ts.size<4){
      throw new UnsupportedOperationException(s"数据量太少无法平滑'")
    }
    val pre = ewtype match {
      case "single"=> isauto match {
        case true =>autofsmooth(ts)
        case false =>fsmooth(ts,params(0))
      }
      case "double"=>{
        // Library failures are rethrown as UnsupportedOperationException, and the original cause
        // is dropped.
        try{
          isauto match {
            case true =>autoholt(ts)
            case false =>holt(ts)
          }
        }catch {
          case e:Exception=>throw new UnsupportedOperationException(s"数据不支持此种平滑方式")
        }
      }
      case "triangle"=>{
        try{
          isauto match{
            case true =>autoholtwinters(ts)
            case false => holtwinters(ts)
          }
        }catch {
          case e:Exception=>throw new UnsupportedOperationException(s"数据不支持此种平滑方式")
        }
      }
    }
    val tsAssess = new TsAssess
    val timesp = tsAssess.buildTimeSeries(pre.toArray,0,seqType,seqDate,seqStep)
    // Keeps only the in-sample part: with 10 points and nFuture 2, the 12 outputs are cut to
    // indices 0 to 9.
    val ev = Vectors.dense(BDV(pre.toArray)(0 until(ts.size)).toArray)
    new MeritEWMAmodel(ts,params,period,nFuture,isauto,pre,ev,timesp)
  }
}
