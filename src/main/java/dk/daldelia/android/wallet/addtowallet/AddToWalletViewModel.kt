/*
 * Turns an AddToWalletItem into a Google tokenization request and hands the backend's tokenization
 * response to Google Pay push provisioning. The request picks up device details at call time: the
 * first non-loopback IPv4 address and the newer of the last GPS or network fix, as a "lat,lng"
 * string. Provisioning converts the response's address into a Tap and Pay UserAddress and maps its
 * network and token service provider through GooglePayVendorMapper. The class keeps no state
 * between calls.
 */
package dk.daldelia.android.wallet.addtowallet

import android.location.Location
import android.location.LocationManager
import android.util.Log

import androidx.lifecycle.ViewModel

import com.google.android.gms.tapandpay.issuer.UserAddress

import dk.daldelia.android.wallet.googlepay.GooglePayVendorMapper
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManager
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.GoogleTokenizationRequest
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

class AddToWalletViewModel : ViewModel() {

    // Tokenization Request model
    fun buildTokenizationRequest(item: AddToWalletItem, locationManager: LocationManager,
                                 googlePayActiveWalletId: String?, googlePayStableHardwareId: String?
    ) : GoogleTokenizationRequest {
        // Destructuring takes the first two components of walletEnrollable in declaration order,
        // so reordering its properties changes what lands here.
        val (cardId, providerId) = item.walletEnrollable
        // The address and location are read fresh on every call and may come back as null or
        // "0,0".
        return GoogleTokenizationRequest(item.card.id, cardId, providerId,
            deviceLocalIPAddress, getLastBestLocation(locationManager), googlePayActiveWalletId, googlePayStableHardwareId)
    }

    // Returns the id of the first card owning a virtual card with the given token reference id
    fun getCardIdByTokenReferenceId(tokenReferenceId: String?, cards: Array<Card>?): String? {
        var cardId: String? = null
        // A null array skips the search and gives null.
        if (cards != null) {
            val cardIds = ArrayList<String>()
            for (card in cards) {
                val virtualCards = card.virtualCards
                var id: String? = null
                if (virtualCards != null) {
                    for (virtualCard in virtualCards) {
                        // Plain equality, so a null tokenReferenceId matches virtual cards whose
                        // tokenReferenceId is also null.
                        if (tokenReferenceId == virtualCard.tokenReferenceId) {
                            id = card.id
                            // One match per card is enough; its remaining virtual cards are not
                            // checked.
                            break
                        }
                    }
                }
                if (id != null) {
                    cardIds.add(id)
                }
            }

            // When several cards own a matching token, the earliest in the array wins; no match
            // gives null.
            cardId = cardIds.firstOrNull()
        }

        return cardId
    }

    fun provisionCardToGoogleWallet(tokenizationInput: GoogleTokenizationResponse,
                                    googlePayWalletManager: GooglePayWalletManager?
    ) {

        Log.d(AddToWalletFragment.TAG, "Tokenization Input received")
        val userAddress = getUserAddress(tokenizationInput.userAddress)

        val vendorMapper = GooglePayVendorMapper()
        val mappedCardNetwork = vendorMapper.mapToCardNetwork(tokenizationInput.cardNetwork)
        // Mapping runs even when the manager is null, and the safe call then does nothing.
        // displayName and lastDigits must be present, or the !! below throws NullPointerException
        // before provisioning starts.
        val mappedTokenServiceProvider =
            vendorMapper.mapToTokenServiceProvider(tokenizationInput.tokenServiceProvider)

        // Hands the backend tokenization data to GooglePay 'initPushProvisioning'
        googlePayWalletManager?.initPushProvisioning(
            tokenizationInput.opc?.toByteArray(),
            mappedCardNetwork,
            mappedTokenServiceProvider,
            tokenizationInput.displayName!!,
            tokenizationInput.lastDigits!!,
            userAddress)
    }

    /**
     * A null input still builds an address, with each setter given null.
     */
    private fun getUserAddress(inputUserAddress: dk.daldelia.android.wallet.model.UserAddress?): UserAddress {
        return UserAddress.newBuilder()
            .setName(inputUserAddress?.name)
            .setAddress1(inputUserAddress?.address1)
            .setAddress2(inputUserAddress?.address2)
            .setPostalCode(inputUserAddress?.postalCode)
            .setLocality(inputUserAddress?.locality)
            .setAdministrativeArea(inputUserAddress?.administrativeArea)
            .setCountryCode(inputUserAddress?.countryCode)
            .setPhoneNumber(inputUserAddress?.phoneNumber).build()
    }

    // Get deviceLocalIPAddress
    private val deviceLocalIPAddress: String?
        get() {
            try {
                // Interfaces and their addresses are scanned in enumeration order, and IPv6
                // addresses are skipped.
                val interfaces: List<NetworkInterface> = ArrayList(Collections.list(
                    NetworkInterface.getNetworkInterfaces()))
                for (intf in interfaces) {
                    val addrs: List<InetAddress> = ArrayList(Collections.list(intf.inetAddresses))
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            if (addr is Inet4Address) return addr.getHostAddress()
                        }
                    }
                }
            } catch (ex: SocketException) {
                // After a SocketException the getter falls through to null.
                ex.printStackTrace()
            }
            return null
        }

    // Get GPSLocation; the network location is queried even when the GPS query failed
    private fun getLastBestLocation(locationManager: LocationManager): String {
        var locationGPS: Location? = null
        var locationNet: Location? = null
        // Without location permission getLastKnownLocation throws SecurityException. Each provider
        // is queried on its own, so a failure leaves only that reading null.
        try {
            locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (ignore: SecurityException) {
        }
        try {
            locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (ignore: SecurityException) {
        }
        // A missing fix counts as time 0, so any real fix is newer.
        val gpsLocationTime = locationGPS?.time ?: 0
        val netLocationTime = locationNet?.time ?: 0
        // GPS is used only when it is strictly newer. For example, GPS at 5000 ms and network at
        // 3000 ms gives 2000 > 0, so GPS wins. A tie goes to network, and with neither fix both
        // times are 0, giving "0,0".
        return if (0 < gpsLocationTime - netLocationTime) {
            if (locationGPS != null) {
                formatLocation(locationGPS.latitude, locationGPS.longitude)
            } else {
                "0,0"
            }
        } else {
            if (locationNet != null) {
                formatLocation(locationNet.latitude, locationNet.longitude)
            } else {
                "0,0"
            }
        }
    }

    /**
     * Each coordinate's Double.toString form is cut to at most 17 characters, sign and point
     * included, and joined as "lat,lng" with no space. For example, 55.6761 stays as it is, while
     * an 18-character value loses its last character.
     */
    private fun formatLocation(lat: Double, lng: Double): String {
        var latAsStr = lat.toString()
        var lngAsStr = lng.toString()
        val builder = StringBuilder()
        var len = minOf(latAsStr.length, 17)
        latAsStr = latAsStr.substring(0, len)
        latAsStr = latAsStr.trim { it <= ' ' }
        builder.append(latAsStr).append(",")
        len = minOf(lngAsStr.length, 17)
        lngAsStr = lngAsStr.substring(0, len)
        lngAsStr = lngAsStr.trim { it <= ' ' }
        builder.append(lngAsStr)
        return builder.toString()
    }
}
