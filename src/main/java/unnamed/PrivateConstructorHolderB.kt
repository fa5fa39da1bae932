/*
 * Declares a member-less class whose only constructor is private.
 */
package unnamed

class PrivateConstructorHolderB private constructor()
