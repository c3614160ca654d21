/*
 * Reruns a failing action up to maxRetries times; retry drops the last failure, while
 * retryWithBackoff rethrows it.
 */
package com.branonex.android.tooling.devicefarm

import java.lang.Thread.sleep

fun retry(maxRetries: Int, action: () -> Unit) {
  for (retry in 1..maxRetries) {
    try {
      action()
      break
    } catch (e: Throwable) {
      if (retry == maxRetries) break
    }
  }
}

fun <T> retryWithBackoff(maxRetries: Int, runnable: () -> T): T {
  var result: T? = null
  var error: Throwable? = null
  for (retry in 1..maxRetries) {
    try {
      result = runnable()
      break
    } catch (e: Throwable) {
      error = e
      // Waits 20 s after the first failure and 40 s after the second, even after the final
      // attempt.
      sleep((retry * 2) * 1000L * 10)
      if (retry == maxRetries) break
    }
  }

  if (result != null) {
    return result
  } else if (error != null) {
    throw error
  } else {
    throw RuntimeException("Unable to get result after retrying $maxRetries times")
  }
}
