/*
 * Chart geometry shared by the chart views, in dp: 42 rows each 38 tall, a top margin of 19, no
 * bottom margin, and columns 34 wide.
 */
package jp.co.mivavio.vaccine.chart

class ChartLayoutParams {

    companion object {

        const val periodCount = 42
        const val periodHeight = 38
        const val topMargin = 19
        const val bottomMargin = 0
        const val width = 34
    }
}
