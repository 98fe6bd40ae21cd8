/*
 * Declares LoginDataSource as a class with no fields or methods.
 */
package com.garmetra.mobile.learning.features.login.data

class LoginDataSource {

}
