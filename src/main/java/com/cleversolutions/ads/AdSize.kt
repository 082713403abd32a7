/*
 * Banner dimensions as a data class, so equal sizes compare equal.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int)
