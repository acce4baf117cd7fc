/*
 * Reports a parsing error, keeping the underlying failure as its cause.
 */
package com.quavivex.eclypsesky.exceptions

class ParsingException(innerException: Throwable) : Exception(innerException)
