/*
 * A RuntimeException for unsupported operations, created with or without a message.
 */
package kd.bos.olapServer2.common

class NotSupportedException : RuntimeException {

	companion object {
		private const val serialVersionUID: Long = 234199996006267687L
	}

	constructor()
		: super()

	constructor(s: String)
		: super(s)

}
