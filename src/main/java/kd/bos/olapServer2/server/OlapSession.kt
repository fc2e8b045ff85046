/*
 * Holds the cube name, optional sandbox identity and a settable command context for one session.
 */
package kd.bos.olapServer2.server

import java.util.Locale

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.performanceStatistics.ICommandContext

open class OlapSession(val cubeName: String,val sandBoxIdentity: String? = null) {
    var context : ICommandContext? = null

    companion object {
        /**
         * Uses the Locale stored in the current OlapContext, else the JVM default.
         */
        val  currentLocale:Locale get() =  OlapContext.tryGetContext(Locale::class.java) ?: Locale.getDefault()
    }
}
