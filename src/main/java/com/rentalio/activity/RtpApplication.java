/*
 * Declares an empty class with no fields or methods.
 */
package com.rentalio.activity;

public class RtpApplication {
}
