/*
 * Raised when the free trial is used up, always with the same message.
 */
package com.cyvivan.poster

class TrialExpiredException : Exception("Free trial used. Subscribe and enter your unlock code to continue.")
