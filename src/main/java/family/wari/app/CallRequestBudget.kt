/*
 * Bundles three integer limits for a call request: total, connect and read.
 */
package family.wari.app

data class CallRequestBudget(val totalMillis: Int, val connectMillis: Int, val readMillis: Int)
