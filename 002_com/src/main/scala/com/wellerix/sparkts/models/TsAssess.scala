package com.wellerix.sparkts.models

import com.velriza.tempo.algorithm.timeseries.sarima.{SARIMA => VelrizaSARIMA}

/**
  * 时序模型的辅助计算：时间戳序列与丹尼尔检验，均交给 velriza 的 SARIMA
  */
class TsAssess extends Serializable {

  /** data 与其后 forecastLag 个预测点的序号或日期，按 seqType 生成 */
  def buildTimeSeries(data: Array[Double], forecastLag: Int, seqType: Int, seqDate: String, seqStep: Int): Array[String] =
    VelrizaSARIMA.buildSeq(seqType, seqDate, seqStep, data.length + forecastLag)

  /** 丹尼尔检验的 t 分布累积概率 */
  def danielTest(data: Array[Double]): Double = new VelrizaSARIMA().danielTest(data)
}
