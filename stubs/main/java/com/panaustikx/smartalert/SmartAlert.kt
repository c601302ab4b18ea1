/*
 * Stand-in for the SmartAlert dialog library (outside code that cannot be had here): a small
 * working replacement on the platform's AlertDialog, with only the members the app calls.
 */
package com.panaustikx.smartalert

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

enum class SmartAlertType { Normal, Warning, Progress, CustomImage }

/**
 * A dialog with a title, a message, up to two buttons whose click handler returns true to close
 * it, a dismiss listener, and a check box, a progress bar or an image.
 */
open class SmartAlert @JvmOverloads constructor(
    private val context: Context,
    private val type: SmartAlertType? = null,
    private val cancelable: Boolean = true,
    private val cancelOnTouchOutside: Boolean = true,
    private val showTypeIcon: Boolean = false
) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var imageRes = 0
    private var indeterminate = false
    private var positive: Pair<CharSequence, ((SmartAlert) -> Boolean)?>? = null
    private var negative: Pair<CharSequence, ((SmartAlert) -> Boolean)?>? = null
    private var checkBox: Pair<Boolean, (SmartAlert, Boolean) -> Unit>? = null
    private var onDismiss: ((SmartAlert) -> Unit)? = null

    private var dialog: AlertDialog? = null

    var titleResource: Int = 0
        set(value) {
            field = value
            title = context.getString(value)
        }

    var textResource: Int = 0
        set(value) {
            field = value
            message = context.getString(value)
        }

    fun setTitle(text: CharSequence) {
        title = text
    }

    fun setTitleText(text: CharSequence) = setTitle(text)

    fun setTitleRes(res: Int) {
        titleResource = res
    }

    fun setMessage(text: CharSequence) {
        message = text
    }

    fun setMessageRes(res: Int) {
        textResource = res
    }

    fun setImageRes(res: Int) {
        imageRes = res
    }

    fun setIndeterminate(value: Boolean) {
        indeterminate = value
    }

    /**
     * Shows a "Don't show again" box when [visible], initially [checked]; [onChecked] gets each change.
     */
    fun setCheckBox(visible: Boolean, checked: Boolean, onChecked: (SmartAlert, Boolean) -> Unit) {
        checkBox = if (visible) Pair(checked, onChecked) else null
    }

    @JvmOverloads
    fun setPositiveButton(text: CharSequence, onClick: ((SmartAlert) -> Boolean)? = null) {
        positive = Pair(text, onClick)
    }

    @JvmOverloads
    fun setNegativeButton(text: CharSequence, onClick: ((SmartAlert) -> Boolean)? = null) {
        negative = Pair(text, onClick)
    }

    /** A button that closes the dialog. */
    fun addButton(textRes: Int) = setPositiveButton(context.getString(textRes))

    fun setOnDismissListener(listener: (SmartAlert) -> Unit) {
        onDismiss = listener
    }

    fun setOnDismiss(listener: (SmartAlert) -> Unit) = setOnDismissListener(listener)

    fun onClose(listener: (SmartAlert) -> Unit) = setOnDismissListener(listener)

    fun show() {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
        if (imageRes != 0) builder.setIcon(imageRes)
        else if (showTypeIcon && type == SmartAlertType.Warning) builder.setIcon(android.R.drawable.ic_dialog_alert)
        if (type == SmartAlertType.Progress) builder.setView(ProgressBar(context).apply { isIndeterminate = indeterminate })
        checkBox?.let { (checked, onChecked) ->
            builder.setView(CheckBox(context).apply {
                text = "Don't show again"
                isChecked = checked
                setOnCheckedChangeListener { _, value -> onChecked(this@SmartAlert, value) }
            })
        }
        positive?.let { builder.setPositiveButton(it.first, null) }
        negative?.let { builder.setNegativeButton(it.first, null) }
        val shown = builder.create()
        shown.setCanceledOnTouchOutside(cancelOnTouchOutside)
        shown.setOnDismissListener { onDismiss?.invoke(this) }
        dialog = shown
        shown.show()
        wire(shown, DialogInterface.BUTTON_POSITIVE, positive)
        wire(shown, DialogInterface.BUTTON_NEGATIVE, negative)
    }

    fun showAlert() = show()

    fun cancel() {
        dialog?.cancel()
    }

    private fun wire(shown: Dialog, which: Int, button: Pair<CharSequence, ((SmartAlert) -> Boolean)?>?) {
        if (button == null) return
        (shown as AlertDialog).getButton(which).setOnClickListener {
            if (button.second?.invoke(this) != false) shown.dismiss()
        }
    }
}

/**
 * The library's dialog class; it works as [SmartAlert] does.
 */
class SmartDialog @JvmOverloads constructor(
    context: Context,
    type: SmartAlertType? = null,
    cancelable: Boolean = true,
    cancelOnTouchOutside: Boolean = true,
    showTypeIcon: Boolean = false
) : SmartAlert(context, type, cancelable, cancelOnTouchOutside, showTypeIcon)
