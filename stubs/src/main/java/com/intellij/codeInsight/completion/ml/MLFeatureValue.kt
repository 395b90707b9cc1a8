// Stand-in for the platform's MLFeatureValue: the value of one feature that completion's ranking model reads: a yes/no,
// a number or one of an enum's constants.
package com.intellij.codeInsight.completion.ml

sealed class MLFeatureValue {
  data class BinaryValue(val value: Boolean) : MLFeatureValue()
  data class FloatValue(val value: Double) : MLFeatureValue()
  data class CategoricalValue(val value: Enum<*>) : MLFeatureValue()

  companion object {
    @JvmStatic
    fun binary(value: Boolean): MLFeatureValue = BinaryValue(value)

    @JvmStatic
    fun float(value: Int): MLFeatureValue = FloatValue(value.toDouble())

    @JvmStatic
    fun float(value: Float): MLFeatureValue = FloatValue(value.toDouble())

    @JvmStatic
    fun categorical(value: Enum<*>): MLFeatureValue = CategoricalValue(value)
  }
}
