/*
 * Part of the stand-in for the PaperBridge native library (the core engine): what its parts share.
 */
package stubs.core

import org.json.JSONObject

/** A refusal, with words for the reader. */
class Refused(words: String) : Exception(words)

/** The host's reply to one of the core's own requests. */
class HostAnswer(val result: JSONObject, val blob: ByteArray?)

/** Asks the host a method and waits for its reply; a refusal throws [Refused]. */
typealias Ask = (method: String, params: JSONObject) -> HostAnswer
