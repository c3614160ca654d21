/*
 * Each message it is invoked with is appended to the given shard report list.
 */
package com.branonex.android.tooling.devicefarm

internal class AddToTestReport(private val shardTestReport: MutableList<String>) : (String) -> Unit {

  override fun invoke(message: String) {
    shardTestReport.add(message)
  }

}
