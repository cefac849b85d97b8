/*
 * Holds one fit's input, final parameters and period, horizon, auto flag, full output, its
 * in-sample part and point labels.
 */
package com.wellerix.sparkts.models

import org.apache.spark.mllib.linalg.Vector

case class MeritEWMAmodel(var ts:Vector,
                          var params:Array[Double],
                          var period:Int,
                          var nFuture:Int,
                          var isauto:Boolean,
                          var pre:Vector,
                          var ewma:Vector,
                          var timesp:Array[String]){
}
