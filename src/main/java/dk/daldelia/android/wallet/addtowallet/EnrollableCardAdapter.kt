/*
 * Shows one RecyclerView row per AddToWalletItem, filling colour, logo, name, subtitle, status and
 * expiry from the item's Card. Each bind points the row's Google Pay button at that row's item
 * through the PushProvisioningListener. The adapter reads the caller's own list rather than a
 * copy, so changes to it appear only after the caller notifies the adapter.
 */
package dk.daldelia.android.wallet.addtowallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import dk.daldelia.android.wallet.R

class EnrollableCardAdapter(enrollableCards: ArrayList<AddToWalletItem>,
                            var pushProvisioningListener: PushProvisioningListener) : RecyclerView.Adapter<EnrollableCardAdapter.EnrollableCardViewHolder>() {
    /**
     * Same ArrayList object as enrollableCards, assigned in init; count and positions come
     * straight from it.
     */
    private val list: ArrayList<AddToWalletItem>

    // Holder class to contain inflated views
    inner class EnrollableCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val addToGooglePayButton: View = view.findViewById(R.id.addToGooglePayButton)
        val cardName: TextView = view.findViewById(R.id.cardTitle)
        val subtitle: TextView = view.findViewById(R.id.cardSubTitle)
        val cardExpire: TextView = view.findViewById(R.id.cardExpire)
        val cardActive: TextView = view.findViewById(R.id.cardActive)
        val cardLogo: ImageView = view.findViewById(R.id.enrollableCardLogoImage)
        val headerSection: LinearLayout = view.findViewById(R.id.cardLayout)
    }

    // inflate the item Layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EnrollableCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.add_to_wallet_cardview, parent, false)
        return EnrollableCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: EnrollableCardViewHolder, position: Int) {
        // set the data in items
        val item = list[position]

        // Every item needs a cardType, or the !! throws NullPointerException while binding. Its
        // colorId and virtualCardResId are used as resource ids.
        holder.headerSection.setBackgroundColor(ContextCompat.getColor(holder.itemView.context,
            item.card.cardType!!.colorId))
        holder.cardLogo.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context,
            item.card.cardType!!.virtualCardResId))
        holder.cardName.text = item.card.cardName
        holder.subtitle.text = item.card.subtitle
        holder.cardActive.text = item.card.cardStatusLocalized
        if (item.card.expiresDate != null) {
            // Show the expiry date only when one exists.
            holder.cardExpire.text = item.card.expiresDate!!.displayValue
        } else {
            // Cleared because holders are reused; without this, a recycled row would keep the
            // previous card's expiry.
            holder.cardExpire.text = ""
        }

        // The listener is replaced on each bind, so a recycled row always starts provisioning for
        // the item it currently shows.
        holder.addToGooglePayButton
            .setOnClickListener {
                pushProvisioningListener.startPushProvisioning(item)
            }
    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        return list.size
    }

    // Constructor of the class
    init {
        list = enrollableCards
    }
}
