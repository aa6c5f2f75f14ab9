/*
 * Lists the user's cards that can still be added to the Google Pay wallet and starts push
 * provisioning for the one the user picks. On resume the GooglePayWalletManager is asked for the
 * active wallet. Its listener stores the wallet and hardware ids and calls fetchCards, which loads
 * cards from WalletService, fills googlePayEnrollableCards and shows them through
 * EnrollableCardAdapter or an empty view. Later token status callbacks add or remove entries for
 * single cards while holding a lock on that list. fetchCards and initPushProvisioning return early
 * while a task runs, and the task state also switches swipe-to-refresh off and on.
 */
package dk.daldelia.android.wallet.addtowallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.googlepay.GooglePayPushTokenizeListener
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManager
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManagerListener
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse
import dk.daldelia.android.wallet.model.WalletEnrollable
import dk.daldelia.android.wallet.service.WalletService

import kotlin.LazyThreadSafetyMode

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

/**
 * The hosting activity must implement AddToWalletFragmentListener, because onAttach casts to it
 * and Google Pay errors close the screen through it.
 */
class AddToWalletFragment : AbstractTaskFragment() {

    /**
     * This list object is passed to EnrollableCardAdapter, and the adapter is notified after
     * entries are cleared or removed here; only onTokenStatus locks on it.
     */
    private val googlePayEnrollableCards = ArrayList<AddToWalletItem>()
    private var listener: AddToWalletFragmentListener? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var googlePayWalletManager: GooglePayWalletManager? = null
    /**
     * This id and the hardware id below are set only in onActiveWallet and are passed unchanged to
     * the enrolment check and the tokenization request.
     */
    private var googlePayActiveWalletId: String? = null
    private var googlePayStableHardwareId: String? = null
    /**
     * The last card array from WalletService; until the first successful fetch it is null and is
     * passed as null to the view model lookups.
     */
    private var cards: Array<Card>? = null

    /**
     * LazyThreadSafetyMode.NONE does no synchronization when the shared view model is first
     * created.
     */
    private val addToWalletViewModel: AddToWalletViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<AddToWalletViewModel>()
    }

    /**
     * Adapter items call this for the tapped entry.
     */
    private val pushProvisioningListener = object : PushProvisioningListener {
        override fun startPushProvisioning(walletItem: AddToWalletItem) {
            initPushProvisioning(walletItem)
        }
    }

    private val googlePlayWalletManagerListener = object : GooglePayWalletManagerListener {
        override fun onWalletDataChanged() {
            Log.d(TAG, "onWalletDataChanged() - updating data ")
            // The wallet content changed, so the list is fetched again with the cache cleared; the
            // stored wallet ids are kept.
            fetchCards(true)
        }

        override fun onActiveWallet(
            walletId: String?,
            stableHardwareId: String?
        ) {
            // The ids are stored before fetching, because shouldAddToEnrollableCards checks
            // virtual cards against them.
            googlePayActiveWalletId = walletId
            googlePayStableHardwareId = stableHardwareId
            fetchCards(false)
        }

        override fun onNoActiveWallet() {
            // The stored ids are not reset here, so any ids from an earlier onActiveWallet stay in
            // use.
            fetchCards(false)
        }

        override fun onTokenStatus(
            tokenReferenceId: String?,
            tokenStatus: Int,
            isDefaultCardInWallet: Boolean
        ) {

            // Status updates are applied one at a time under this lock; fetchCards and refreshList
            // do not take it.
            synchronized(googlePayEnrollableCards) {
                Log.d(
                    TAG,
                    "onTokenStatus: $tokenReferenceId - $tokenStatus - $isDefaultCardInWallet"
                )
                when (tokenStatus) {
                    // token not found
                    99 -> {
                        // Returns true when the token maps to no card or the card is already
                        // listed; either way nothing after the when runs.
                        if (handleCardTokenStatusNotFound(
                                tokenReferenceId,
                                googlePayEnrollableCards
                            )
                        ) return
                    }
                    // token active
                    5 -> {
                        handleTokenStatusActive(tokenReferenceId, googlePayEnrollableCards)
                    }
                }
            }
        }

        override fun onGoogleApiClientConnectionFailure() {
            DefaultToast.showShortToast(R.string.wallet_googlepay_connection_error)
            listener?.finishActivity()
        }

        override fun onApiUnavailable() {
            onWalletError()
        }

        override fun onWalletError() {
            DefaultToast.showShortToast(R.string.wallet_googlepay_generic_error)
            listener?.finishActivity()
        }
    }

    /**
     * A token the wallet reports as not found means its card can be offered again. The token is
     * first mapped to a card id. If no card matches, or the list already holds that card, it
     * returns true and changes nothing. Otherwise it scans every virtual card of every fetched
     * card. For each virtual card whose tokenReferenceId equals the non-empty token, it reruns the
     * full-fetch enrolment check on the owning card and rebuilds the adapter. Example: card A has
     * a virtual card with token t1 and is not listed, so a not-found status for t1 adds A's
     * entries again.
     */
    private fun handleCardTokenStatusNotFound(
        tokenReferenceId: String?,
        googlePayEnrollableCards: MutableList<AddToWalletItem>
    ): Boolean {
        val cardId = addToWalletViewModel.getCardIdByTokenReferenceId(tokenReferenceId, cards)
        //Proceed only if TokenStatus was associated to an actual card
        if (cardId != null) {
            val contains = googlePayEnrollableCards.any { cardId == it.card.id }
            if (!contains) {
                val cardList = cards ?: emptyArray()
                cardList.forEach { cardDto ->
                    val associatedVirtualCard = cardDto.virtualCards ?: emptyList()
                    associatedVirtualCard.forEach {
                        if (tokenReferenceId == null) {
                            throw NullPointerException()
                        } else if (tokenReferenceId.isNotEmpty() && tokenReferenceId == it.tokenReferenceId) {
                            updateWalletEnrollmentCards(
                                cardDto.walletEnrollable?.filterNotNull()
                                    ?: emptyList(),
                                cardDto.virtualCards
                                    ?: emptyList(),
                                cardDto
                            )
                            // This runs once for each matching virtual card and sets a new adapter
                            // each time.
                            refreshList()
                        }
                    }
                }
            } else {
                Log.d(TAG, "OnTokenStatus - card already added - skipping...")
                return true
            }
        } else {
            return true
        }
        return false
    }

    /**
     * A card whose token is active is already in the wallet, so every entry for it is dropped. The
     * adapter is notified after the removal.
     */
    private fun handleTokenStatusActive(
        tokenReferenceId: String?,
        googlePayEnrollableCards: MutableList<AddToWalletItem>
    ) {
        val cardId = addToWalletViewModel.getCardIdByTokenReferenceId(tokenReferenceId, cards)
        if (cardId != null) {
            // filter builds a separate list first, so removing from googlePayEnrollableCards
            // inside forEach does not disturb the iteration.
            googlePayEnrollableCards.filter { cardId == it.card.id }.forEach {
                googlePayEnrollableCards.remove(it)
            }
            recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.add_to_wallet_fragment, container, false)

    /**
     * If a task is still running, only the disabled refresh and the progress indicator are
     * restored. Otherwise the active-wallet lookup starts the callback chain that fetches cards.
     */
    override fun onResume() {
        super.onResume()
        if (isRunning()) {
            swipeRefreshLayout!!.isEnabled = false
            runAndShowProgressIndicator()
        } else {
            googlePayWalletManager!!.getActiveWalletId()
        }
    }

    /**
     * These four overrides keep swipe-to-refresh off while a task runs and on once it stops, then
     * defer to the base class.
     */
    override fun running() {
        swipeRefreshLayout?.isEnabled = false
        super.running()
    }

    override fun stopped() {
        swipeRefreshLayout?.isEnabled = true
        super.stopped()
    }

    override fun runAndShowProgressIndicator() {
        swipeRefreshLayout?.isEnabled = false
        super.runAndShowProgressIndicator()
    }

    override fun stopAndHideProgressIndicator() {
        swipeRefreshLayout?.isEnabled = true
        super.stopAndHideProgressIndicator()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // push tokenize request
        if (requestCode == 30313 && resultCode == Activity.RESULT_OK)
            // Listeners are notified only for an OK result on this request code. super still
            // receives every result.
            handlePushTokenize(requestCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Logs the issuer token id extra, then passes GenericListener.notify a visitor that calls
     * creditCardEnrolledToGooglePayWallet on GooglePayPushTokenizeListener listeners. The list
     * here is not refetched.
     */
    private fun handlePushTokenize(requestCode: Int, data: Intent?) {
        Log.d(TAG, "Result Code: $requestCode intent: ${data?.getStringExtra("extra_issuer_token_id")}")
        GenericListener.notify(object : GenericListener.Visitor<GooglePayPushTokenizeListener> {
            override fun visit(pushTokenizeListener: GooglePayPushTokenizeListener) {
                pushTokenizeListener.creditCardEnrolledToGooglePayWallet()
            }
        }, GooglePayPushTokenizeListener::class.java)
    }

    /**
     * Whenever there are entries it sets a new EnrollableCardAdapter instead of notifying the old
     * one. The no-wallet toast is shown only when there is something to add.
     */
    private fun refreshList() {
        if (googlePayEnrollableCards.isNotEmpty()) {
            if (googlePayActiveWalletId == null) {
                DefaultToast.showShortToast(R.string.wallet_googlepay_nowallet_error)
            }
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
            recyclerView?.adapter = EnrollableCardAdapter(googlePayEnrollableCards, pushProvisioningListener)
        } else {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
    }

    /**
     * Entries are cleared first because updateWalletEnrollmentCards only appends, so a refetch
     * would otherwise list cards twice. The progress indicator is shown only when the
     * pull-to-refresh spinner is not already showing. clearCache is true for pull-to-refresh and
     * wallet changes, and false after the active-wallet lookup.
     */
    private fun fetchCards(clearCache: Boolean) {
        if (isRunning()) return
        runAndShowProgressIndicator()
        if (googlePayEnrollableCards.isNotEmpty()) {
            googlePayEnrollableCards.clear()
            recyclerView?.adapter?.notifyDataSetChanged()
        }

        if (swipeRefreshLayout?.isRefreshing == false) {
            showProgressIndicator()
        }

        WalletService.getWalletCards(object : AbstractResponseListener<Array<Card>>(this) {
            override fun success(result: Array<Card>?) {
                // On a null result, cards keeps its old value and refreshList is not called.
                result?.let {
                    cards = it
                    getWalletEnrollableCardsFromCardList(it)
                    refreshList()
                }
            }

            // stopped() clears the running state and switches swipe-to-refresh back on, so the
            // next fetch or provisioning can start.
            override fun done() {
                hideProgressIndicator()
                swipeRefreshLayout?.isRefreshing = false
                stopped()
            }
        }, clearCache)
    }

    /**
     * Appends entries for each card in array order and does not clear first; fetchCards does the
     * clearing.
     */
    private fun getWalletEnrollableCardsFromCardList(cards: Array<Card>) {
        cards.forEach {
            updateWalletEnrollmentCards(
                it.walletEnrollable?.filterNotNull()
                    ?: emptyList(),
                it.virtualCards
                    ?: emptyList(),
                it
            )
        }
    }

    /**
     * Each WalletEnrollable that passes isWalletEnrollableForGooglePay leads to its own check. A
     * card with two such entries can therefore appear twice.
     */
    private fun updateWalletEnrollmentCards(
        walletCards: List<WalletEnrollable>,
        virtualCards: List<Card?>,
        card: Card
    ) {
        if (walletCards.isWalletNotEmpty()) {
            Log.d(TAG, "Wallet not empty for ${card.cardName}")
            walletCards.filter { it.isWalletEnrollableForGooglePay() }.forEach {
                Log.d(TAG, "Wallet is enrollable for Google Pay${card.cardName}")
                shouldAddToEnrollableCards(card, virtualCards, it)
            }
        }
    }

    /**
     * A card with no virtual cards is always added. Otherwise it is added only if none of its
     * virtual cards counts as enrolled for the stored wallet and hardware ids. Example: with
     * virtual cards V1 and V2, where V2 is already enrolled, isEnrolled becomes true and nothing
     * is added.
     */
    private fun shouldAddToEnrollableCards(card: Card, virtualCards: List<Card?>, walletEnrollable: WalletEnrollable) {
        if (virtualCards.cardHasNoVirtualCards()) {
            Log.d(TAG, "Card has no virtual cards - Adding card to enrollable list")
            googlePayEnrollableCards.add(
                AddToWalletItem(
                    walletEnrollable,
                    card
                )
            )
        } else {
            Log.d(TAG, "Card has virtual cards - Checking if can be enrolled for Google Pay")
            var isEnrolled = false
            virtualCards.filter {
                it.isCardAlreadyEnrolledForGooglePay(
                    googlePayActiveWalletId,
                    googlePayStableHardwareId
                )
            }.forEach {
                Log.d(
                    TAG,
                    "WalletId: $googlePayActiveWalletId - virtualCard already present"
                )
                isEnrolled = true
            }
            if (!isEnrolled) {
                Log.d(TAG, "${card.cardName} Card not present in wallet, adding it...")
                googlePayEnrollableCards.add(
                    AddToWalletItem(
                        walletEnrollable,
                        card
                    )
                )
            }
        }
    }

    /**
     * Builds a tokenization request from the item, the location service and the stored wallet ids,
     * then asks WalletService for encrypted card data. A response that the wallet manager accepts
     * goes to the view model for provisioning; otherwise an error dialog opens. The provisioning
     * result comes back through onActivityResult.
     */
    private fun initPushProvisioning(item: AddToWalletItem) {
        if (isRunning()) return
        runAndShowProgressIndicator()

        val locationManager =
            requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val request = addToWalletViewModel.buildTokenizationRequest(
            item,
            locationManager,
            googlePayActiveWalletId,
            googlePayStableHardwareId
        )

        WalletService.getEncryptedCardData(object :
            AbstractResponseListener<GoogleTokenizationResponse>(this) {
            override fun success(response: GoogleTokenizationResponse) {
                if (googlePayWalletManager?.isGoogleTokenizationValid(response) == true) {
                    addToWalletViewModel.provisionCardToGoogleWallet(
                        response,
                        googlePayWalletManager
                    )
                } else {
                    context.commitErrorDialog("Google Pay error", "Please try again.", false, 1, 2)
                }
            }

            override fun error(networkError: NetworkError, result: GoogleTokenizationResponse?) {
                super.error(networkError, result)
            }

            // Ends the task and hides progress, so another tap can start a new request.
            override fun done() {
                stopAndHideProgressIndicator()
            }
        }, request)
    }

    /**
     * The cast throws ClassCastException if the activity does not implement
     * AddToWalletFragmentListener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        listener = activity as AddToWalletFragmentListener
    }

    /**
     * Views and the wallet manager are created here. onResume uses both with !!, so it relies on
     * this running first.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView = findViewById(R.id.enrollableCardlist) as RecyclerView
        emptyView = findViewById(R.id.empty_view) as TextView

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh fetches again with the cache cleared and is ignored while a task
                // runs.
                if (isRunning()) return
                fetchCards(true)
            }
        })

        googlePayWalletManager = GooglePayWalletManager(googlePlayWalletManagerListener,
            requireActivity())
    }

    /**
     * Called on connection failure and on wallet errors to close the screen.
     */
    interface AddToWalletFragmentListener {
        fun finishActivity()
    }

    companion object {
        internal val TAG = AddToWalletFragment::class.java.simpleName
        /**
         * Sets an empty arguments Bundle; nothing in this fragment reads arguments.
         */
        fun newInstance(): AddToWalletFragment {
            val fragment = AddToWalletFragment()

            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
