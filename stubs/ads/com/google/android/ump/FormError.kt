// Stand-in for the User Messaging Platform SDK (com.google.android.ump), for running the app here.
// This is not the real SDK.
package com.google.android.ump

/** An error from a consent update or form. */
class FormError(val errorCode: Int, val message: String)
