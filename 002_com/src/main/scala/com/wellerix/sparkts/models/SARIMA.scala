/*
 * Fits a seasonal forecasting model on top of the spark-ts ARIMA and Holt-Winters code and packs
 * the result into a SARIMAModel. predict is the entry point. A period of 0 fits ARIMA straight to
 * the series. Any other period first removes an additive Holt-Winters level and repeating seasonal
 * pattern, fits ARIMA to what remains, and adds pattern and level back onto the forecast. Orders
 * come from Autofit when autofit is true and from fit with the fixed p, d, q otherwise; the fields
 * are mutable, so changes made before predict take effect.
 */
package com.wellerix.sparkts.models

import breeze.linalg._
import com.cloudera.sparkts.models.{ARIMA, ARIMAModel, HoltWinters}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.{SparkContext, SparkConf}
/**
 * seqType, seqDate and seqStep are only handed to TsAssess.buildTimeSeries to build the time
 * labels. maxP, maxD and maxQ bound the Autofit search and are otherwise just copied into the
 * result.
 */
class SARIMA(var period: Int = 1,
             var p: Int,
             var d: Int,
             var q: Int,
             var includeIntercept: Boolean,
             var maxP: Int = 5,
             var maxD: Int = 2,
             var maxQ: Int = 5,
             var autofit: Boolean,
             var forecastLag: Int,
             var seqType:Int = 1,
             var seqDate:String = "1",
             var seqStep:Int = 1) extends Serializable{

  /**
   * Searches ARIMA orders up to maxP, maxD and maxQ; p, d, q and includeIntercept play no part on
   * this path.
   */
  def Autofit(ts: Vector): ARIMAModel = {
    //该方法用来计算SARIMA模型的阶数，会在时序预测前被调用
    //参数：
    //@ts:需要进行拟合的序列，应是一个Vector类型
    ARIMA.autoFit(ts,maxP, maxD, maxQ)
  }

  /**
   * Uses the fixed p, d and q with the css-cgd method named in the call; unlike Autofit, this path
   * passes includeIntercept.
   */
  def fit(ts: Vector): ARIMAModel = {
    //该方法用来计算SARIMA模型的阶数，会在时序预测前被调用
    //参数：
    //@ts:需要进行拟合的序列，应是一个Vector类型
    ARIMA.fitModel(p,d,q,ts,includeIntercept,"css-cgd")
  }

  def seasonal_decompose(ts:Vector):(DenseVector[Double],Double,Double,Array[Double],DenseVector[Double]) = {
    /**该方法为对季节性序列的预处理操作，会自动调用
      *参数含义同上
      * 该方法输出五个值，rest是非季节性残差序列，Level为水平项的值，Trend为趋势项的值，Season为季节项的值,array为将Season扩展的序列，长度和原序列一样
      */
    val ts_length = ts.toArray.length
    // The Holt-Winters fit is only used to obtain initial components; its smoothing parameters are
    // not used afterwards.
    val season = HoltWinters.fitModel(ts,period,"additive","BOBYQA")
    val components = season.initHoltWinters(ts)
    val Season = components._3
    // Trend is returned but never subtracted from the series, so any slope stays in the residual
    // for ARIMA to model.
    val Trend = components._2
    val Level = components._1

    //将季节项扩展，要索要预测的时间如果在周期内则取出对应的值，超出周期则在周期内取模，再取值
    val seasonArray = DenseVector.tabulate(ts_length){
      i=>{
        val yu = i % period
        // Both branches read the same element, because i % period equals i whenever i < period;
        // with period 4, index 6 reads Season(2).
        if(i < period){
          Season(i)
        }else{
          Season(yu)
        }
      }
    }
    // Level is a scalar, so :+ adds it to every element; a value of 10 with level 8 and seasonal
    // term 1 leaves a residual of 1.
    val rest = DenseVector(ts.toArray) - (seasonArray :+Level)
    (rest,Level,Trend,Season,seasonArray)
  }

  def predict(ts: Vector):SARIMAModel = {
    /** 该方法为模型对外的接口方法，完成模型的训练和预测
      *参数：
      *@ts:训练该预测模型的序列，Vector类型
      * PS:该模型会根据是否含有季节性因子自动选择模型结构
      */

    val model = this.period match {
      case 0 => {//不含有季节性因子，直接使用ARIMA模型

        // A failure in fitting is rethrown as a plain Exception with a fixed message, and the
        // original exception is not attached as its cause.
        val arimaModel =if(autofit == true){
          //自动选择阶数，需要给出最大阶数
          try{
            Autofit(ts)
          } catch{
            case ex: Exception =>{
              throw new Exception("自动定阶失败，请选择手动设置参数...")
            }
          }
        }
        else{
          try{
            fit(ts)
          }catch{
            case ex:Exception =>{
              throw new Exception("设置参数不合理，请重新设置参数...")
            }
          }
        }
        // The spark-ts forecast returns the in-sample fitted values followed by forecastLag future
        // values, so the first ts.length entries are sliced off as the fitted values.
        val pre = arimaModel.forecast(ts,this.forecastLag)
        //获取拟合值
        val len = ts.toArray.length-1
        val origdatapre =Vectors.dense(DenseVector(pre.toArray)(0 to len).toArray)
        //获取模型的aic值
        val aic = arimaModel.approxAIC(ts)
        val tsAssess = new TsAssess
        val timesp = tsAssess.buildTimeSeries(ts.toArray,this.forecastLag,seqType,seqDate,seqStep)
        // With no seasonal step, the original series is passed both as the series and as its
        // residual series.
        new SARIMAModel(ts,ts,origdatapre,pre,period,arimaModel.p,arimaModel.d,arimaModel.q,
          this.includeIntercept,this.maxP,this.maxD,this.maxQ,this.autofit,this.forecastLag,aic,timesp)
      }

      // Any non-zero period takes this branch, negative values included.
      case other: Int => { //如果含有季节性因子，则对数据先进行分解，然后建模，最后再进行序列还原
        val decompose =try{
          seasonal_decompose(ts) //对原始序列开始分解，获得非季节残差序列，Level,Trend,Season，还有将Season扩展到和原序列一样长度的数组
        } catch{
          case ex:Exception =>{
            throw new Exception("周期设置不合理，请重新设置参数...")
          }
        }

        val season = decompose._4
        val Level = decompose._2
        // sumlength covers history plus horizon, so the seasonal pattern can be added to every
        // entry of rest_pre.
        val sumlength = ts.toArray.length + this.forecastLag
        val rest = Vectors.dense(decompose._1.toArray)
        val arimaModel =if(autofit == true){
          try{
            Autofit(rest)
          } catch{
            case ex: Exception =>{
              throw new Exception("自动定阶失败，请选择手动设置参数...")
            }
          }
        }
        else{
          try{
            fit(rest)
          }catch{
            case ex:Exception =>{
              throw new Exception("设置参数不合理，请重新设置参数...")
            }
          }
        }
        //获取模型的aic值
        val aic = arimaModel.approxAIC(rest)
        val rest_pre = arimaModel.forecast(rest,this.forecastLag)

        //获取拟合值
        val len = rest.toArray.length-1
        // These fitted values belong to the residual series and are not re-seasonalised, which
        // keeps them aligned with rest when SARIMAModel computes residuals.
        val origdatapre =Vectors.dense(DenseVector(rest_pre.toArray)(0 to len).toArray)

        val seasonArray = DenseVector.tabulate(sumlength){
          i=>{
            val yu = i % period
            if(i < period){
              season(i)
            }else{
              season(yu)
            }
          }
        }
        // Only the forecast gets level and season added back: a residual value 0.5 at index 9 with
        // period 4 becomes 0.5 + season(1) + Level.
        val pre = DenseVector(rest_pre.toArray) + (seasonArray :+ Level)
        val preend = Vectors.dense(pre.toArray)
        val tsAssess = new TsAssess
        val timesp = tsAssess.buildTimeSeries(ts.toArray,this.forecastLag,seqType,seqDate,seqStep)
        new SARIMAModel(ts,rest,origdatapre,preend,period,arimaModel.p,arimaModel.d,arimaModel.q,
          this.includeIntercept,this.maxP,this.maxD,this.maxQ,this.autofit,this.forecastLag,aic,timesp)
      }
    }
    model
  }

}

object SARIMA{
  def main(args: Array[String]) {
    val conf = new SparkConf().setAppName("fc").setMaster("local")
    val sc = new SparkContext(conf)

    val data2 = sc.textFile("data/timedata.csv").map(_.toDouble).collect()
    val data = Vectors.dense(data2)
    // Period 0 selects plain ARIMA. Because autofit is true, the orders 0, 2, 2 are replaced by a
    // search bounded by 8, 2 and 8, with a horizon of 10.
    val arma = new SARIMA(0,0,2,2,true,8,2,8,true,10,1,"1",1)
    val model = arma.predict(data)
    // The tuple comes back as values, lower bounds and upper bounds, first for acf and then for
    // pacf, so the third and sixth entries printed below are the upper bounds.
    val all = model.calSampleACFAndPACF(model.traindata.toArray)

    println(all._1.toVector.size)
    println(all._2.toVector.size)
    println(all._3.toVector)

    println(all._4.toVector.size)
    println(all._5.toVector.size)
    println(all._6.toVector)

  }
}
