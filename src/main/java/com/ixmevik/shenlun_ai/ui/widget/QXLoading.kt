/*
 * A loading dialog that shows one message over a transparent window. Builder keeps the message and
 * two cancel flags and applies them to a new dialog in create; isDismiss turns true on the first
 * dismiss and nothing resets it.
 */
package com.ixmevik.shenlun_ai.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.ixmevik.shenlun_ai.R

/**
 * 加载中弹窗
 */
class QXLoading(context: Context) : Dialog(context) {

    private val messageView: TextView

    var isDismiss = false
        private set

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        messageView = view.findViewById(R.id.message_tv)
        setContentView(view)
        // A transparent window background leaves only the inflated layout visible.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }

    override fun dismiss() {
        super.dismiss()
        isDismiss = true
    }

    class Builder(private val context: Context) {
        private var message: String? = null
        /**
         * Both flags default to true, so a built dialog closes on back or an outside tap unless
         * told otherwise.
         */
        private var cancelable = true
        private var cancelOutside = true

        fun setMessage(message: String?) = apply { this.message = message }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setCancelOutside(cancelOutside: Boolean) = apply { this.cancelOutside = cancelOutside }

        fun create(): QXLoading {
            val loading = QXLoading(context)
            loading.setMessage(message)
            loading.setCancelable(cancelable)
            loading.setCanceledOnTouchOutside(cancelOutside)
            return loading
        }
    }
}
