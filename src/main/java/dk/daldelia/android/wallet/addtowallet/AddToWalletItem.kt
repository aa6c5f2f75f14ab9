/*
 * Pairs a WalletEnrollable with a Card in one Serializable data-class value.
 */
package dk.daldelia.android.wallet.addtowallet

import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.WalletEnrollable

import java.io.Serializable

data class AddToWalletItem(var walletEnrollable: WalletEnrollable, var card: Card) : Serializable
