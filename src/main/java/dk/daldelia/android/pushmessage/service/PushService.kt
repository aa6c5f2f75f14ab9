/*
 * Keeps the device's push messaging token in preferences and registers it with the backend.
 * refreshMessageServiceToken asks FirebaseInstanceId for the current instance ID result and leaves
 * its handling to the caller's listeners, which can save a token through the messageServiceToken
 * setter. registerMessageServiceToken posts the stored token, the service name and the device
 * model in an AbstractAsync task. On success the posted token is copied into
 * synchronizedMessageServiceToken; on failure that field is set to a marker, and in both cases the
 * registered OnMessageServiceTokenRegistration listeners are notified through GenericListener.
 * syncRequired compares the two stored values to tell whether another registration is needed.
 */
package dk.daldelia.android.pushmessage.service

import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.pushmessage.MessageService
import dk.daldelia.android.pushmessage.OnMessageServiceTokenRegistration
import dk.daldelia.android.pushmessage.model.DeviceInformation
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener

object PushService {
    private const val REGISTER_MESSAGE_SERVICE_TOKEN_REST_API = "devices/tokens/"
    private const val MESSAGE_SERVICE_KEY = "messageService"
    private const val MESSAGE_SERVICE_TOKEN_KEY = "messageServiceToken"
    private const val MESSAGE_LABEL_KEY = "label"
    const val MESSAGE_SERVICE_TOKEN = "MESSAGESERVICETOKEN"
    /**
     * Marker that registrationError writes to synchronizedMessageServiceToken, also used as its
     * default when nothing is stored, so syncRequired reports true until a registration succeeds.
     */
    private const val SYNCHRONIZATION_REQUIRED = "synchronization required"
    private const val DEFAULT_EMPTY_TOKEN = ""

    /**
     * Adds a listener that registrationSuccess and registrationError notify; pair each call with
     * the unregister method below to stop notifications.
     */
    @JvmStatic
    fun registerOnMessageServiceTokenRegistrationListener(listener: OnMessageServiceTokenRegistration) {
        GenericListener.registerListener(listener, OnMessageServiceTokenRegistration::class.java)
    }

    @JvmStatic
    fun unregisterOnMessageServiceTokenRegistrationListener(listener: OnMessageServiceTokenRegistration) {
        GenericListener.unregisterListener(
            listener,
            OnMessageServiceTokenRegistration::class.java
        )
    }

    @JvmStatic
    fun updateDeviceInformation(
        listener: IResponseListener<Void?>?,
        deviceInformation: DeviceInformation
    ): AbstractAsync.AsyncTaskWrapper<Void?, Void?> {
        // Wraps the blocking post in an AbstractAsync task, hands it the listener and returns the
        // wrapper from execute.
        return object : AbstractAsync<Void?, Void?>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return updateDeviceInformation(deviceInformation)
            }
        }.execute()
    }

    private fun updateDeviceInformation(deviceInformation: DeviceInformation): Void? {
        // Posts to "devices/" followed by the id from MobilebankApplication.getDeviceId_2, with
        // Void as the result type, so no response body is read.
        return AbstractService.restApiPostJson(
            "devices/" + MobilebankApplication.getDeviceId_2(),
            1,
            deviceInformation,
            Void::class.java,
            false
        )
    }

    @JvmStatic
    fun registerMessageServiceToken(
        listener: IResponseListener<Void?>?,
        messageService: MessageService
    ): AbstractAsync.AsyncTaskWrapper<Void?, Void?> {
        return object : AbstractAsync<Void?, Void?>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return registerMessageServiceToken(messageService)
            }
        }.execute()
    }

    private fun registerMessageServiceToken(messageService: MessageService): Void? {
        // Reads the stored token once, so the value posted is the same one that
        // registrationSuccess records even if the preference is rewritten during the request.
        val messageServiceToken = this.messageServiceToken

        val parameters: HashMap<String, String> = HashMap()
        parameters[MESSAGE_SERVICE_KEY] = messageService.name
        parameters[MESSAGE_SERVICE_TOKEN_KEY] = messageServiceToken
        // The label sent to the backend is the device model string from Build.MODEL.
        parameters[MESSAGE_LABEL_KEY] = Build.MODEL

        try {
            val result = AbstractService.restApiPostJson(
                REGISTER_MESSAGE_SERVICE_TOKEN_REST_API + MobilebankApplication.getDeviceId_2(),
                2,
                parameters,
                Void::class.java,
                false
            )
            // Reached only when the post returns without throwing, so syncRequired turns false
            // only after the backend took this exact token.
            this.registrationSuccess(messageServiceToken)
            return result
        } catch (exception: Exception) {
            // Marks the token as unsynchronized and notifies listeners before rethrowing, so the
            // caller's task still receives the original exception.
            registrationError()
            throw exception
        }
    }

    private fun registrationSuccess(messageServiceToken: String) {
        // Storing the posted token before notifying means a listener that calls syncRequired from
        // onRegistrationSuccess sees false while the preference still holds that token.
        synchronizedMessageServiceToken = messageServiceToken
        GenericListener.notify(object : GenericListener.Visitor<OnMessageServiceTokenRegistration> {
            override fun visit(listener: OnMessageServiceTokenRegistration?) {
                listener?.onRegistrationSuccess()
            }
        }, OnMessageServiceTokenRegistration::class.java)
    }

    private fun registrationError() {
        synchronizedMessageServiceToken = SYNCHRONIZATION_REQUIRED
        GenericListener.notify(object : GenericListener.Visitor<OnMessageServiceTokenRegistration> {
            override fun visit(listener: OnMessageServiceTokenRegistration) {
                listener.onRegistrationError()
            }
        }, OnMessageServiceTokenRegistration::class.java)
    }

    @JvmStatic
    fun refreshMessageServiceToken(listener: OnSuccessListener<InstanceIdResult>?, failureListener: OnFailureListener) {
        // Only subscribes to the instance ID task; saving a new token or starting a registration
        // is left to the two listeners.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(listener!!).addOnFailureListener(failureListener)
    }

    @JvmStatic
    fun syncRequired(): Boolean {
        // Example: a stored token "abc" and a synchronized "abc" give false; after a failed post
        // the synchronized value becomes the marker, so the same stored token gives true.
        return messageServiceToken != synchronizedMessageServiceToken
    }

    @JvmStatic
    var messageServiceToken: String
        get() = PreferenceUtils.getString(
            PreferenceUtils.PreferenceKeys.messageServiceToken,
            DEFAULT_EMPTY_TOKEN
        )
        set(value) {
            // Empty values are ignored, so a blank token never overwrites a stored one; a value
            // equal to the last synchronized token is also not written.
            if (!TextUtils.isEmpty(value) && value != synchronizedMessageServiceToken) {
                PreferenceUtils.editPreferences(object : PreferenceUtils.PreferenceEditor {
                    override fun edit(editor: SharedPreferences.Editor) {
                        editor.putString(PreferenceUtils.PreferenceKeys.messageServiceToken.name, value).apply()
                    }
                })
            }
        }

    @JvmStatic
    var synchronizedMessageServiceToken: String
        get() = PreferenceUtils.getString(
            PreferenceUtils.PreferenceKeys.synchronizedMessageServiceToken,
            SYNCHRONIZATION_REQUIRED
        )
        /**
         * Private, so only registrationSuccess and registrationError change the synchronization
         * state.
         */
        private set(value) {
            PreferenceUtils.editPreferences(object : PreferenceUtils.PreferenceEditor {
                override fun edit(editor: SharedPreferences.Editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.synchronizedMessageServiceToken.name, value)
                        .apply()
                }
            })
        }
}
