package com.velriza.tempo.algorithm.timeseries.sarima

import org.apache.commons.math3.distribution.NormalDistribution

/**
  * 数值工具：浮点比较、排序下标、标准正态分布的分位数
  */
object Utils {
  val EPSILON = 1e-10

  /** a 与 b 相差不超过 EPSILON 时视为相等 */
  def eq(a: Double, b: Double): Boolean = Math.abs(a - b) <= EPSILON

  /** 按值升序排列的下标：sort(Array(3.0, 1.0, 2.0)) 为 Array(1, 2, 0)，相等值保持原顺序 */
  def sort(data: Array[Double]): Array[Int] = data.indices.sortBy(data(_)).toArray

  /** 标准正态分布的 p 分位数：normalInverse(0.975) 约为 1.96 */
  def normalInverse(p: Double): Double = new NormalDistribution().inverseCumulativeProbability(p)
}
