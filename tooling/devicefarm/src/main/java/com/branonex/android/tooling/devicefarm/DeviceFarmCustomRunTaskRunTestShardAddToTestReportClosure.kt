package com.branonex.android.tooling.devicefarm

internal class DeviceFarmCustomRunTaskRunTestShardAddToTestReportClosure(private val shardTestReport: MutableList<String>) : (String) -> Unit {

  override fun invoke(message: String) {
    shardTestReport.add(message)
  }

}
