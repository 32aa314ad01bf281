/*
 * Routes android.util.Log calls through a level check: each d, e, i, v, w and wtf overload asks
 * isLoggable with the tag and the matching Log priority, then either forwards to the same-named
 * Log method and returns its result or returns 0. The wtf overloads check against Log.ERROR.
 * Because isLoggable returns false, every gated method writes nothing and returns 0; the
 * three-argument println is the one path that reaches Log unchecked.
 */
package component.droidassist

import android.util.Log

object LogTransform {

    fun d(args: String?, tag: String?, msg: String?): Int {
        // msg!! is evaluated only on the logging branch, so a null message throws
        // NullPointerException only when isLoggable allows the call.
        return if (isLoggable(tag, Log.DEBUG)) Log.d(tag, msg!!) else 0
    }

    fun e(args: String?, tag: String?, msg: String?): Int {
        return if (isLoggable(tag, Log.ERROR)) Log.e(tag, msg!!) else 0
    }

    fun i(args: String?, tag: String?, msg: String?): Int {
        return if (isLoggable(tag, Log.INFO)) Log.i(tag, msg!!) else 0
    }

    /**
     * Unlike every other method here, this overload skips isLoggable and returns Unit, so it
     * always reaches Log.println, and a null msg throws NullPointerException.
     */
    fun println(priority: Int, tag: String?, msg: String?) {
        Log.println(priority, tag, msg!!)
    }

    fun v(args: String?, tag: String?, msg: String?): Int {
        return if (isLoggable(tag, Log.VERBOSE)) Log.v(tag, msg!!) else 0
    }

    fun w(args: String?, tag: String?, msg: String?): Int {
        return if (isLoggable(tag, Log.WARN)) Log.w(tag, msg!!) else 0
    }

    fun wtf(args: String?, tag: String?, msg: String?): Int {
        return if (isLoggable(tag, Log.ERROR)) Log.wtf(tag, msg) else 0
    }

    fun d(
        args: String?,
        tag: String?,
        msg: String?,
        throwable: Throwable?
    ): Int {
        return if (isLoggable(tag, Log.DEBUG)) Log.d(tag, msg, throwable) else 0
    }

    fun e(
        args: String?,
        tag: String?,
        msg: String?,
        throwable: Throwable?
    ): Int {
        return if (isLoggable(tag, Log.ERROR)) Log.e(tag, msg, throwable) else 0
    }

    fun i(args: String?, tag: String?, msg: String?, throwable: Throwable?): Int {
        return if (isLoggable(tag, Log.INFO)) Log.i(tag, msg, throwable) else 0
    }

    fun println(args: String?, priority: Int, tag: String?, msg: String?): Int {
        // The level checked is the caller's priority, so println(null, Log.WARN, tag, msg) tests
        // isLoggable(tag, Log.WARN).
        return if (isLoggable(tag, priority)) Log.println(priority, tag, msg!!) else 0
    }

    fun v(
        args: String?,
        tag: String?,
        msg: String?,
        throwable: Throwable?
    ): Int {
        return if (isLoggable(tag, Log.VERBOSE)) Log.v(tag, msg, throwable) else 0
    }

    fun w(
        args: String?,
        tag: String?,
        msg: String?,
        throwable: Throwable?
    ): Int {
        return if (isLoggable(tag, Log.WARN)) Log.w(tag, msg, throwable) else 0
    }

    fun wtf(
        args: String?,
        tag: String?,
        msg: String?,
        throwable: Throwable?
    ): Int {
        return if (isLoggable(tag, Log.ERROR)) Log.wtf(tag, msg, throwable) else 0
    }

    fun w(args: String?, tag: String?, throwable: Throwable?): Int {
        return if (isLoggable(tag, Log.WARN)) Log.w(tag, throwable) else 0
    }

    fun wtf(args: String?, tag: String?, throwable: Throwable?): Int {
        return if (isLoggable(tag, Log.ERROR)) Log.wtf(tag, throwable!!) else 0
    }

    // Logging is always disabled.
    fun isLoggable(tag: String?, level: Int): Boolean {
        // Changing this result to true makes every gated method forward to Log.
        return false
    }
}
