// Stand-in for the registration service of the device's messaging services (an app this machine lacks): bound
// through the registration intent, it answers each request message, under the request's id, with a token made
// from the installation id (or, without one, the app's package) and the sender.
package com.google.android.gms

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

class RegistrationService : Service() {
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        val request = message.data
        val reply = Message.obtain(null, message.what, message.arg1, 0)
        reply.data = Bundle()
        reply.data.putString("token", (request.getString("appid") ?: request.getString("app")) + ":" + request.getString("sender"))
        message.replyTo.send(reply)
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder
}
