/*
 * Pairs a name with a number as an immutable value with data-class equality.
 */
package dk.daldelia.android.wallet.model

data class CallHolder(val name: String, val number: String)
