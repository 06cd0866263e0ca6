/*
 * Signals that a generation limit was reached, carrying a message supplied by the caller.
 */
package com.cyvivan.poster

class GenerationCapException(message: String) : Exception(message)
