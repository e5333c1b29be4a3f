/*
 * Declares an empty class that has no fields or methods.
 */
package com.belnenex.registration;

public class RegistrationFlags {
}
